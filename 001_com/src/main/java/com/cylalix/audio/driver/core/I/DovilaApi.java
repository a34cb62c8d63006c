/*
 * Static entry point that sets up one shared DecodeManager, tracks the global status code, baud
 * rate and sample rate, and sends commands through it. An initSDK overload must run first: it
 * creates the manager if there is none, sets the encoder frame fields, opens the manager, and sets
 * initialized only when open returns 1. Later calls with a different baud or sample rate go to the
 * change methods instead. transCommand sends only while statusCode is 1, so initAudio (sets 1) and
 * uninitAudio (sets -4) control whether sending is possible. The setters write directly into the
 * Config and SignalEncoder statics.
 */
package com.cylalix.audio.driver.core.I;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.audio2.AudioUtils;
import com.cylalix.audio.driver.core.decode2.DecodeManager;
import com.cylalix.audio.driver.core.decode2.SignalEncoder;
import com.cylalix.audio.driver.core.input2.AudioSource;
import com.cylalix.audio.driver.core.reflect2.FileUtilsBridge;
import com.cylalix.audio.driver.core.util2.Config;
import com.cylalix.audio.driver.core.util2.Logger;
import com.cylalix.audio.driver.core.util2.ProtocolUtils;

/**
 * Dovila语音cpu读头SDK,支持交互通信，支持文件解析
 */

public class DovilaApi
{
	public static final String TAG = "DovilaApi";

	/**
	 * Becomes true only when device.open returns 1; after that, initSDK calls no longer reopen the
	 * device and only switch rates.
	 */
	public static boolean initialized = false;

	/**
	 * Starts at -9. It later holds device.open's result, 1 after initAudio or a successful rate
	 * change, or -4 after uninitAudio or a failed sample-rate change. transCommand returns it as
	 * the error whenever it is not 1.
	 */
	public static int statusCode = -9;

	/**
	 * Set by the three-argument initSDK before it opens the device. While this stays true, that
	 * overload skips all setup, so a failed open there is not retried by it.
	 */
	public static boolean initStarted = false;

	/**
	 * isValidConfig accepts only 44100, 22050 or 11025 here.
	 */
	public static int sampleRate = 44100;

	/**
	 * The only values that pass isValidConfig are 0 and 3, and all the frame-length formulas
	 * branch on these two.
	 */
	public static int baudrate = 0;

	/**
	 * Built lazily by whichever initSDK runs first, using the sample rate stored at that moment;
	 * later init calls reuse it.
	 */
	public static DecodeManager device = null;

	/**
	 * 根据传入的采样率、帧头、波特率进行采用初始化，及其相关的参数预计算；
	 * 
	 * @param samplerate
	 *            采样率
	 * @param preset
	 *            帧头长度
	 * @param baudrate
	 *            此处可选值0或3
	 */
	public static void initSDK(int samplerate, int preset, int baudrate)
	{
		Logger.debug(TAG, " call initSDK(" + samplerate + "," + preset + ", " + baudrate + ") ");
		if (!initialized)
		{
			if (!initStarted)
			{
				initStarted = true;
				sampleRate = samplerate;
				DovilaApi.baudrate = baudrate;
				if (device == null)
				{
					device = new DecodeManager(sampleRate);
				}
				// The frame fields are sized from preset and baud rate before open, and the stored
				// baud rate is set just above so later length updates branch correctly.
				computeFrameSizes(preset, baudrate);
				statusCode = device.open(baudrate, sampleRate);
				if (statusCode == 1)
				{
					initialized = true;
				}
				Logger.debug(TAG, "init:" + initialized);
			}
		}
		else
		{
			// Once initialized, this overload applies only a baud change; a different samplerate
			// is ignored here, unlike the two-argument overload.
			if (DovilaApi.baudrate != baudrate)
			{
				changeBaudrate(baudrate);
			}
		}
	}

	/**
	 * Note the argument order: baud rate first, the reverse of the three-argument overload. Before
	 * initialization it stores both rates, recomputes the preamble and silence lengths, and opens
	 * the device. Afterwards it switches baud rate and sample rate separately, and only when they
	 * differ.
	 */
	public static void initSDK(int baudrate, int samplerate)
	{
		Logger.debug(TAG, " call initSDK(" + baudrate + "," + samplerate + ") ");
		try
		{
			// 初始化前短暂等待
			Thread.sleep(100);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		if (!initialized)
		{
			DovilaApi.baudrate = baudrate;
			// This must follow the baudrate assignment, because the length formulas read the
			// stored baudrate, not the argument.
			applyFrameLengths(baudrate);
			DovilaApi.sampleRate = samplerate;
			if (device == null)
			{
				device = new DecodeManager(DovilaApi.sampleRate);
			}
			statusCode = device.open(baudrate, samplerate);
			if (statusCode == 1)
			{
				initialized = true;
			}
			Logger.debug(TAG, "init:" + initialized);
		}
		else
		{
			if (DovilaApi.baudrate != baudrate)
			{
				changeBaudrate(baudrate);
			}
			// The baud rate is switched first, so if that change succeeded, changeSampleRate
			// reopens with the new baud value.
			if (DovilaApi.sampleRate != samplerate)
			{
				changeSampleRate(samplerate);
			}
		}
	}

	/**
	 * 采样率切换
	 * 
	 * @param samplerate
	 *            新的采样率
	 * @return 成功返回true
	 */
	public synchronized static boolean changeSampleRate(int samplerate)
	{
		Logger.debug(TAG, " call changeSampleRate(" + samplerate + ")");
		boolean ret = false;
		// Audio is stopped first, which sets statusCode to -4 if initialized. The status then
		// becomes 1 on success or stays -4 on failure, so transCommand refuses to send until a
		// change succeeds or initAudio runs.
		uninitAudio();
		if (device != null)
		{
			// The new rate is stored before the device call, so it remains even if the change
			// fails. With no device, nothing changes and false is returned.
			DovilaApi.sampleRate = samplerate;
			int result = device.changeSampleRate(DovilaApi.baudrate, DovilaApi.sampleRate);
			if (result == 1)
			{
				statusCode = 1;
				ret = true;
			}
			else
			{
				statusCode = -4;
			}
		}
		return ret;
	}

	/**
	 * 波特率切换
	 * 
	 * @param baudrate
	 *            新的波特率
	 * @return 成功返回true
	 */
	public synchronized static boolean changeBaudrate(int baudrate)
	{
		Logger.debug(TAG, " call changeBaudrate(" + baudrate + ")");
		boolean ret = false;
		if (device != null)
		{
			// The stored baud rate and frame lengths change only after the device accepts the new
			// rate, so a failure keeps the previous mode. The stored sampleRate is passed
			// unchanged.
			ret = device.changeBaudrate(baudrate, sampleRate);
			if (ret)
			{
				DovilaApi.baudrate = baudrate;
				applyFrameLengths(baudrate);
			}
		}
		return ret;
	}

	/**
	 * 按波特率初始化，采样率使用当前设置
	 * 
	 * @param baudrate
	 *            波特率
	 */
	public static void initSDK(int baudrate)
	{
		Logger.debug(TAG, " call initSDK(" + baudrate + ") ");
		// Uses the stored sampleRate, which is 44100 unless set by an earlier call.
		if (!initialized)
		{
			DovilaApi.baudrate = baudrate;
			applyFrameLengths(baudrate);
			if (device == null)
			{
				device = new DecodeManager(sampleRate);
			}
			statusCode = device.open(baudrate, sampleRate);
			if (statusCode == 1)
			{
				initialized = true;
			}
			Logger.debug(TAG, "init:" + initialized);
		}
		else
		{
			if (DovilaApi.baudrate != baudrate)
			{
				changeBaudrate(baudrate);
			}
		}
	}

	/**
	 * 设置编码波形的最大幅值
	 * 
	 * @param maxAmplitude
	 *            最大幅度
	 */
	public static void setMaxAmplitude(int maxAmplitude)
	{
		Logger.debug(TAG, " call setMaxAmplitude(" + maxAmplitude + ") ");
		// The encoder swings between +max and -max. The int is cast to short, so for example 40000
		// becomes -25536.
		SignalEncoder.setHighLevel((short) maxAmplitude);
		SignalEncoder.setLowLevel((short) (-maxAmplitude));
	}

	/**
	 * 设置是否需要命令前缀
	 * 
	 * @param cmdPrefix
	 *            命令前缀
	 */
	public static void setCmdPrefix(boolean cmdPrefix)
	{
		Logger.debug(TAG, " call setCmdPrefix(" + cmdPrefix + ") ");
		Config.cmdPrefix = cmdPrefix;
	}

	/**
	 * 设置是否消除零点偏移
	 * 
	 * @param absZero
	 */
	public static void setAbsZero(boolean absZero)
	{
		Logger.debug(TAG, " call setAbsZero(" + absZero + ") ");
		Config.absZero = absZero;
	}

	/**
	 * 设置是否修正波形
	 * 
	 * @param wavehead
	 */
	public static void fixWave(boolean wavehead)
	{
		Logger.debug(TAG, " call fixWave(" + wavehead + ") ");
		Config.fixWave = wavehead;
	}

	/**
	 * 设置可用电平阈值
	 * @param val
	 */
	public static void setMinAvailableAmplitude(int val)
	{
		Logger.debug(TAG, " call setMinAvailableAmplitude(" + val + ") ");
		Config.minAvailableAmplitude = val;
	
	}				
	
	/**
	 * 设置录音缓存大小（KB）
	 * @param val
	 */
	public static void setInitBufferArgs(int val)
	{
		Logger.debug(TAG, " call setInitBufferArgs(" + val + ") ");
		Config.initBufferArgs = val;		
	}
	
	/**
	 * 设置audiotrack缓存相对最小缓存的倍数
	 * @param val
	 */
	public static void setInitTrackBufferArgs(int val)
	{
		Logger.debug(TAG, " call setInitTrackBufferArgs(" + val + ") ");
		Config.initTrackBufferArgs = val;		
	}

	/**
	 * 获取sdk版本信息
	 */
	public static String getSdkVersion()
	{
		return "V3.00.00.R3430";
	}
	
	/**
	 * 开启或关闭调试
	 * false	关闭所有调试
	 * true 	开启调试	
	 * 
	 * @param flag
	 */
	public static void debugModel(boolean flag)
	{
		Config.debugMode = flag;
	}
	
	/**
	 * 开启或关闭调试，并设置调试文件保存方式
	 * false	关闭所有调试
	 * true 	开启调试	
	 * 
	 * @param flag
	 * @param dumpMp3
	 * @param dumpWav
	 */
	public static void debugModel(boolean flag,boolean dumpMp3,boolean dumpWav)
	{
		Logger.debug(TAG, " call debugModel(" + flag + "," + dumpMp3 + "," + dumpWav + ") ");
		Config.debugMode = flag;
		// If neither dump flag is set, fileSaveMode keeps its previous value.
		if (dumpMp3 && dumpWav)
		{
			Config.fileSaveMode = Config.saveModeBoth;
		}
		else if (dumpMp3)
		{
			Config.fileSaveMode = Config.saveModeMp3;
		}
		else if (dumpWav)
		{
			Config.fileSaveMode = Config.saveModeWav;
		}
	}

	
	/**
	 * Same as the three-flag debugModel, plus it stores deviceCode in ProtocolUtils; printVolume
	 * is only written to the log.
	 */
	public static void debugFile(boolean flag,boolean dumpMp3,boolean dumpWav,boolean printVolume,String deviceCode)
	{
		Logger.debug(TAG, " call debugModel(" + flag + "," + dumpMp3 + "," + dumpWav + "," + printVolume+","+deviceCode + ") ");
		Config.debugMode = flag;
		if (dumpMp3 && dumpWav)
		{
			Config.fileSaveMode = Config.saveModeBoth;
		}
		else if (dumpMp3)
		{
			Config.fileSaveMode = Config.saveModeMp3;
		}
		else if (dumpWav)
		{
			Config.fileSaveMode = Config.saveModeWav;
		}
		ProtocolUtils.deviceCode = deviceCode;
	}
	
	/**
	 * 按当前帧头、帧尾长度重新计算前导与静音长度
	 * 
	 * @param preset
	 */
	public static void applyFrameLengths(int preset)
	{
		// The argument is only logged. Both lengths are recomputed from the stored syncCycles and
		// pauseCycles percentages under the current baudrate, so call this after the baudrate is
		// updated.
		Logger.debug(TAG, " call setEncodePreLength(" + preset + ") ");
		setPreLength(SignalEncoder.syncCycles);
		setEndLength(SignalEncoder.pauseCycles);
	}

	/**
	 * 启动录音和播放
	 */
	public static void initAudio()
	{
		Logger.debug(TAG, " call initAudio()");
		// Does nothing before initialization. Otherwise it recreates the released track and
		// recorder and sets statusCode to 1, which re-enables transCommand.
		if (initialized)
		{
			Logger.debug(TAG, "Do initSDK!");		
			
			AudioUtils.startPlayback();
			statusCode = 1;
		}
	}

	/**
	 * 结束录音播放
	 */
	public static void uninitAudio()
	{
		Logger.debug(TAG, " call uninitAudio()");
		if (initialized)
		{
			Logger.debug(TAG, "Do uninitSDK!");
			AudioUtils.stopPlayback();
			// lastTime is moved back by Config.timeout, so the time elapsed since it already
			// equals the timeout.
			device.retryCount = 0;
			AudioUtils.lastTime = SystemClock.elapsedRealtime() - Config.timeout;
			statusCode = -4;
		}
	}

	/**
	 * 设置命令应答超时
	 * 
	 * @param timeout
	 *            超时时间（毫秒）
	 */
	public static void setTimeOut(int timeout)
	{
		Logger.debug(TAG, " call setTimeOut(" + timeout + ")");
		Config.timeout = timeout;
	}

	/**
	 * 读写卡片的电平缓冲延时
	 * 
	 * @param delay
	 *            延时量
	 */
	public static void setPlayDelay(int delay)
	{
		Config.playDelay = delay;
	}

	/**
	 * 调试文件保存方式
	 * 
	 * @param mode
	 */
	public static void setFileSaveMode(int mode)
	{
		Logger.debug(TAG, " call setFileSaveMode(" + mode + ")");
		Config.fileSaveMode = mode;
	}

	/**
	 * 通过此api将文件操作工具类注册进入系统
	 * 
	 * @param clazz
	 *            文件操作类
	 */
	public static void registerFileUtils(Class clazz)
	{
		Logger.debug(TAG, " call registerFileUtils(" + clazz + ")");
		FileUtilsBridge.register(clazz);
	}

	/**
	 * 根据帧头长度与波特率计算帧长度、前导长度及静音长度
	 */
	public static void computeFrameSizes(int preset, int baudrate)
	{
		if (baudrate == 0)
		{
			// Example at baud 0 with preset 40: frameCount = 184 - 20 + 18 = 182, and errorCount =
			// 182 * 14700 / 3675 = 728. The preamble copies frameCount. Any baud other than 0 or 3
			// leaves all four fields unchanged.
			SignalEncoder.frameCount = (int) ( 46*4 - preset/2 + 18 );
			SignalEncoder.errorCount = SignalEncoder.frameCount * 14700 / 3675;
			SignalEncoder.preambleCycles = SignalEncoder.frameCount;
			SignalEncoder.silenceCycles = 184;
			
		}
		else if (baudrate == 3)
		{
			 // Example at baud 3 with preset 40: errorCount = 735 - 20 + 73 = 788, and frameCount
			 // = 788 * 3675 / 14700 = 197. Here the preamble copies errorCount instead of
			 // frameCount.
			 SignalEncoder.errorCount = 735 - preset / 2 + 73;
			 SignalEncoder.frameCount = SignalEncoder.errorCount * 3675 / 14700;
			 SignalEncoder.preambleCycles = SignalEncoder.errorCount ;
			 SignalEncoder.silenceCycles = 735;
		}
	}

	/**
	 * 发送命令并接收应答
	 * 
	 * @param command
	 *            : byte数组 传入字节数据命令
	 * @param cmdLen
	 *            : command有效长度
	 * @param response
	 *            : 字节数组，传出应答字节数据
	 * @return 结果或错误码
	 * 
	 */
	public static int transCommand(byte[] command, int cmdLen, byte[] response)
	{
		Logger.debug(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
		// Baud 0 here only selects the validation rule; the device is sent the stored baud rate.
		return transCommand(command, cmdLen, response, 0, 3000);
	}

	public static int transCommand(byte[] command, int cmdLen, byte[] response, int baudrate)
	{
		return transCommand(command, cmdLen, response, baudrate, 3000);
	}

	// 从音频文件解码
	public static int decodeFromFile(String inputfile, byte[] result)
	{
		byte[] command = new byte[1];
		// cmdPrefix is cleared for the file decode and restored afterwards, so the caller's
		// setting survives. AudioSource is switched to mode 1 with the opened file for the
		// transfer, then back to mode 0.
		boolean hasPrefix = false;
		if (Config.cmdPrefix)
		{
			hasPrefix = true;
			Config.cmdPrefix = false;
		}
		// filepath
		AudioSource.openFile(inputfile);
		// mode
		AudioSource.setMode(1);

		int ret = transCommand(command, 1, result);

		// 恢复命令前缀设置
		if (hasPrefix)
		{
			Config.cmdPrefix = true;
		}
		AudioSource.setMode(0);
		return ret;
	}

	/**
	 * 发送命令并接收应答
	 * 
	 * @param command
	 *            : byte数组 传入字节数据命令
	 * @param cmdLen
	 *            : command有效长度
	 * @param response
	 *            : 字节数组，传出应答字节数据
	 * @param baudrate
	 *            仅用于参数校验，发送使用当前波特率
	 * @param timeout
	 *            未使用，固定使用3000毫秒
	 * @return 结果或错误码
	 */
	
	
	public static synchronized int transCommand(byte[] command, int cmdLen, byte[] response,
			int baudrate, long timeout)
	{
		Logger.debug(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
		int ret;
		// Returns the stored statusCode when not ready (for example -9 before init, -4 after
		// uninitAudio), or -5 for a bad rate pair. Otherwise it returns the device's result, which
		// the receive log also uses as the response byte count.
		if (isReady())
		{
			if (isValidConfig(sampleRate, baudrate))
			{
				// The log dumps the whole command array, not just the first cmdLen bytes.
				Logger.debug(TAG, "send->" + ProtocolUtils.toHex(command, command.length));
				//执行发送核心
				ret = device.sendCommand(command, cmdLen, response, DovilaApi.baudrate, 3000);
				Logger.debug(TAG, "receive->" + ProtocolUtils.toHex(response, ret));
			}
			else
			{
				ret = -5;
			}
		}
		else
		{
			ret = statusCode;
		}
		return ret;
	}

	/**
	 * True only when statusCode is exactly 1.
	 */
	public static boolean isReady()
	{
		boolean ret = true;
		if (statusCode != 1)
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * Accepts baud 0 with 44100, 22050 or 11025, and baud 3 only with 44100. For example, (22050,
	 * 3) fails the last check and (11025, 0) passes.
	 */
	public static boolean isValidConfig(int samplerate, int baudrate)
	{
		boolean ret = true;
		if (baudrate != 3 && baudrate != 0)
		{
			ret = false;
		}
		if (samplerate != 44100
				&& samplerate != 22050
				&& samplerate != 11025)
		{
			ret = false;
		}
		if (samplerate != 44100
				&& baudrate == 3)
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * 设置帧头长度百分比，并按当前波特率更新前导长度
	 * 
	 * @param percent
	 */
	public static void setPreLength(int percent)
	{
		Logger.debug(TAG, " call setPreLength(" + percent + ") ");
		// The percent is kept in syncCycles so applyFrameLengths can reapply it later. The
		// preamble is that percent of 184 or 735 cycles, truncated: 50 gives 92 at baud 0 and 367
		// at baud 3. Any other baud leaves preambleCycles unchanged.
		SignalEncoder.syncCycles = percent;
		if (baudrate == 0)
		{
			SignalEncoder.preambleCycles = percent * 184 / 100;
		}
		else if (baudrate == 3)
		{
			SignalEncoder.preambleCycles = percent * 735 / 100;
		}
	}

	/**
	 * 设置帧尾长度百分比，并按当前波特率更新静音长度
	 * 
	 * @param percent
	 */
	public static void setEndLength(int percent)
	{
		Logger.debug(TAG, " call setEndLength(" + percent + ") ");
		// Same scheme as setPreLength: pauseCycles keeps the percent, and silenceCycles becomes
		// percent * 184 / 100 or percent * 735 / 100, truncated.
		SignalEncoder.pauseCycles = percent;
		if (baudrate == 0)
		{
			SignalEncoder.silenceCycles = percent * 184 / 100;
		}
		else if (baudrate == 3)
		{
			SignalEncoder.silenceCycles = percent * 735 / 100;
		}
	}

}
