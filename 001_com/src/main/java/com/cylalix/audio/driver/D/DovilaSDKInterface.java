/*
 * Static front over DovilaApi for a reader driven through audio. It checks and forwards commands,
 * changes baudrate and sample rate, and detects the reader. Loading the class turns logging on and
 * initializes the SDK once with code 3 (14700) and 44100 Hz. transCommand rebuilds a reply that
 * arrives in several parts by sending follow-up commands until the remaining length is zero or res
 * is full. Detection runs through handleHeadSet, which blocks on a single-thread executor running
 * AutoCheckTask, or directly through runAutoCheck and runConfigCheck. These record their outcome
 * in the shared static flags checking and connected, and baudrate keeps the code 0 or 3 last
 * applied.
 */
package com.cylalix.audio.driver.D;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.D.DovilaConfig;
import com.cylalix.audio.config.D.MobileConfig;
import com.cylalix.audio.driver.core.D.DovilaApi;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 读卡器SDK接口类。
 */
public class DovilaSDKInterface {
	public final static String TAG = "DovilaSDKInterface";

	public static final String DOVILA_STATE_KEY = "Dovila State";

	public static final String HEADSET_PLUG_STATE_KEY = "Headset Plug State";

	public static final String AUTO_CHECK_ACTION = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";

	/**
	 * 无效的命令
	 */
	public static final int ERR_CMD_NULL = -11;

	/**
	 * 空的回应
	 */
	public static final int ERR_RES_NULL = -12;
	
	/**
	 * 命令长度错误
	 */
	public static final int ERR_CMD_LEN = -13;
	
	/**
	 * 没有初始化
	 */
	public static final int ERR_SDK_NOT_INIT = -14;

	/**
	 * 未知错误
	 */
	public static final int ERR_UNKNOWN = -15;

	/**
	 * 波特率 3675
	 */
	public static final int BAUDRATE_3675 = 0;

	/**
	 * 波特率 14700
	 */
	public static final int BAUDRATE_14700 = 3;

	/**
	 * 采样率 44100
	 */
	public static final int SAMPLE_RATE_44100 = 44100;

	/**
	 * 采样率 22050
	 */
	public static final int SAMPLE_RATE_22050 = 22050;

	/**
	 * 采样率 11025
	 */
	public static final int SAMPLE_RATE_11025 = 11025;

	/**
	 * 结果 无效的
	 */
	public static final int RESULT_DISABLED = 1000;

	/**
	 * 结果 出现问题
	 */
	public static final int RESULT_FAILED = 1001;

	/**
	 * 结果 成功
	 */
	public static final int RESULT_SUCCESS = 1002;

	/**
	 * 波特率。
	 */
	public static int baudrate = BAUDRATE_14700;

	/**
	 * 采样率
	 */
	public static int sampleRate = SAMPLE_RATE_44100;

	/**
	 * 自动配置启用标记
	 */
	public static boolean autoConfigEnabled = true;

	/**
	 * 自动检测启用标记
	 */
	public static boolean autoCheckEnabled = true;


	/**
	 * 文件保存模式
	 */
	public static int fileSaveMode = 0;

	/**
	 * Set true by initDovilaSDK so that later calls to it return at once; the initSDK wrapper
	 * further down never touches it.
	 */
	public static boolean initialized = false;

	/**
	 * Outcome of the last detection: true only after a reply ending in 0x90 0x00, false after a
	 * failed baudrate switch or a reply without that ending.
	 */
	public static boolean connected = false;

	/**
	 * True while a detection runs; each detection method that sets it clears it again on every
	 * return path, and setAutoCheck(false) sets it true with no check running.
	 */
	public static boolean checking = false;

	/**
	 * One worker thread, so AutoCheckTask runs queue up instead of overlapping;
	 * handleHeadSet(false) shuts it down and handleHeadSet(true) creates a new one when needed.
	 */
	public static ExecutorService headsetExecutor = Executors.newFixedThreadPool(1);

	static{
        // Runs once, when the class is first used, so any static call finds logging on and the SDK
        // initialized with the default baudrate and sample rate.
        setLog(true);
		initDovilaSDK();
	}

	/**
	 * 获取读卡器回应
	 *
	 * @param cmd
	 *            命令
	 * @param cmdLen
	 *            命令长度
	 * @param res
	 *            回应缓冲
	 * @return 回应长度，或错误码
	 */
	public static int transCommand(byte[] cmd, int cmdLen, final byte[] res) {
		DovilaLogger.debug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");

		// Rejects commands shorter than 5 bytes and reply buffers shorter than 250 bytes before
		// the SDK is called, each with its own negative code.
		if ((cmd == null)||cmd.length < 5) {
			DovilaLogger.error(TAG, "cmd is null, or too short.");
			return ERR_CMD_NULL;
		}

		if ((res == null)||res.length < 250) {
			DovilaLogger.error(TAG, "res is null, or too short.");
			return ERR_RES_NULL;
		}

		// cmdLen must lie in 1..cmd.length; for example, a 5-byte cmd with cmdLen 6 returns
		// ERR_CMD_LEN.
		if (cmdLen <= 0||cmdLen > cmd.length) {
			DovilaLogger.error(TAG, "cmdLen is less than 0, or larger than length of cmd.");
			return ERR_CMD_LEN;
		}

		// index is the write offset into res across rounds and grows by dataLen for each chained
		// part copied.
		int resOfCommand = 0;
		byte[] tempRes = null;
		int index = 0;

		do {

			// A fresh 300-byte buffer is used for each round, so bytes from an earlier part never
			// remain in it.
			tempRes = new byte[300];
			resOfCommand = DovilaApi.transCommand(cmd, cmdLen, tempRes);
			Log.d(TAG, "complete Dovila Api transCommand...");

			if (resOfCommand > 0) {
				if ((tempRes[resOfCommand - 2] == -120)
						&& (tempRes[resOfCommand - 1] == -127)) {
					// 回应末尾4字节为：剩余长度(2字节) + 0x88 0x81，其前为数据
					int dataLen = resOfCommand - 4;
					// mlen is the remaining length, with its high byte at dataLen and its low byte
					// just before the trailer. Example: resOfCommand 10 with bytes 6..9 = 00 20 88
					// 81 gives dataLen 6 and mlen 32.
					int mlen = (tempRes[dataLen] << 8) | (tempRes[resOfCommand - 3] & 0xFF);
					if (mlen > 0) {
						// If this part would reach or pass the end of res, only res.length - index
						// bytes are copied and res.length is returned, ending the chain while data
						// is still pending. Example: index 246, dataLen 6, res length 250 copies 4
						// bytes and returns 250.
						if ( (index + dataLen) - res.length >= 0) {
							System.arraycopy(tempRes, 0, res, index, res.length - index);
							return res.length;
						}
						System.arraycopy(tempRes, 0, res, index, dataLen);
						index += dataLen;
						// The loop resends with this 5-byte follow-up command; its last byte is
						// (byte) mlen, so only the low 8 bits of the remaining length are sent.
						cmd = new byte[]{(byte) 0xF0, (byte) 0x80, 0x00, 0x00, (byte) mlen};
						cmdLen = cmd.length;
					} else if (mlen == 0) {
						// Last part: it is copied whole when it fits and index + dataLen is
						// returned, otherwise res is filled to its end. Example: index 6, dataLen
						// 4, res length 250 returns 10.
						if ((index + dataLen) - res.length < 0) {
							System.arraycopy(tempRes, 0, res, index, dataLen);
							return index + dataLen;
						}
						System.arraycopy(tempRes, 0, res, index, res.length - index);
						return res.length;
					}
				} else {
					// A response without the trailer is copied, as far as res has room, at the
					// current offset, and the total length is returned.
					int copy = Math.min(resOfCommand, res.length - index);
					System.arraycopy(tempRes, 0, res, index, copy);
					return index + copy;
				}
			} else {
				// A result of zero or below from DovilaApi goes back as is, even when earlier
				// parts were already copied into res.
				return resOfCommand;
			}
		} while (true);
	}

	/**
	 * 更改 读卡器波特率。
	 *
	 * @param baudrate
	 *            波特率。 只能为 0 (3675) 或 3 (14700)
	 * @return 是否设置成功。
	 */
	public static boolean setBaudrate(int baudrate) {
		DovilaLogger.debug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");

		// Only codes 0 and 3 pass. The cached field changes only after DovilaApi reports success,
		// so a failed change keeps the old code.
		if ((baudrate == 0) || (baudrate == 3)) {
			if (DovilaApi.changeBaudrate(baudrate)) {
				DovilaLogger.debug(TAG, "Change baudrate success.");
				DovilaSDKInterface.baudrate = baudrate;
				return true;
			} else {
				DovilaLogger.error(TAG, "Change baudrate failed.");
				return false;
			}
		} else {
			DovilaLogger.error(TAG, "Wrong baudrate.");
			return false;
		}
	}

	/**
	 * 获取波特率
	 *
	 * @return 波特率
	 */
	public static int getBaudrate(){
		return baudrate;
	}

	/**
	 * 更改 读卡器采样率。
	 *
	 * @param sampleRate
	 *            采样率。只能为 44100、22050 或 11025
	 *
	 * @return 是否设置成功。
	 */
	public static boolean setSampleRate(int sampleRate) {
		DovilaLogger.debug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");

		// Any rate other than the three listed, for example 48000, returns false without calling
		// the SDK; the field changes only on SDK success.
		if ((sampleRate == 44100) || (sampleRate == 22050) || (sampleRate == 11025)) {
			if (DovilaApi.changeSampleRate(sampleRate)) {
				DovilaLogger.debug(TAG, "Change samplerate success.");
				DovilaSDKInterface.sampleRate = sampleRate;
				return true;
			} else {
				DovilaLogger.error(TAG, "Change samplerate failed.");
				return false;
			}
		} else {
			DovilaLogger.error(TAG, "Wrong samplerate.");
			return false;
		}
	}

	/**
	 * 获取采样率
	 *
	 * @return 采样率
	 */
	public static int getSampleRate(){
		return sampleRate;
	}

	/**
	 * 设置是否启用自动配置。
	 *
	 * @param enabled
	 *            是否启用自动配置
	 */
	public static void setAutoConfig(boolean enabled) {
		if (enabled) {
			DovilaLogger.debug(TAG, "openAutoConfig");
			autoConfigEnabled = true;
		} else {
			DovilaLogger.debug(TAG, "closeAutoConfig");
			autoConfigEnabled = false;
		}
	}

	/**
	 * 设置是否启用自动检测。
	 *
	 * @param enabled
	 *            是否启用自动检测
	 */
	public static void setAutoCheck(boolean enabled) {
		// Disabling also sets checking true and enabling clears it, so checking holds the opposite
		// of autoCheckEnabled until a detection runs.
		if (enabled) {
			DovilaLogger.debug(TAG, "openAutoCheck");
			autoCheckEnabled = true;
			checking = false;
		} else {
			DovilaLogger.debug(TAG, "closeAutoCheck");
			autoCheckEnabled = false;
			checking = true;
		}
	}

	/********************************************* Audio Api start ****************************************************/

	/**
	 * 初始化音频资源
	 */
	public static void initAudio() {
		DovilaApi.initAudio();
	}

	/**
	 * 停止音频输出
	 */
	public static void uninitAudio() {
		DovilaApi.uninitAudio();
	}

	/**
	 * Switches the SDK debug mode and DovilaLogger together, so both stay in the same state.
	 */
	public static void setLog(boolean enable){
		if(enable) {
			DovilaApi.debugModel(true);
			DovilaLogger.enable();
		}else{
			DovilaApi.debugModel(false);
			DovilaLogger.disable();
		}
	}

	/********************************************** Audio Api end ***************************************************/

	
	/********************************************** DovilaApi start ***************************************************/

	/**
	 * 初始化SDK。
	 */
	public static void initDovilaSDK() {
		DovilaLogger.debug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");

		// Only the first call does any work. The static block makes that call, so explicit calls
		// after class load only log.
		if(initialized) return;

		// The cached fields are reset to the defaults and those same values go to the SDK, so
		// fields and SDK agree after init.
		DovilaSDKInterface.baudrate = BAUDRATE_14700;

		DovilaSDKInterface.sampleRate = SAMPLE_RATE_44100;
		DovilaApi.initSDK(baudrate, sampleRate);

		DovilaApi.setCmdPrefix(true);

		DovilaApi.debugModel(true);
		DovilaApi.setFileSaveMode(0);

		DovilaLogger.debug(TAG, "initDovilaSDK() finished.");
		initialized = true;

	}

	/**
	 * 自动配置。
	 *
	 * @param baudrate
	 *            波特率。 0 (3675) 或 3 (14700)
	 */
	public static void autoConfig(int baudrate, Context context) {
		// Returns before any logging or config work when auto config is off; runAutoCheck calls
		// this after each successful baudrate switch.
		if (!autoConfigEnabled)
			return;

		DovilaLogger.debug(TAG, "Call DovilaSDKInterface.autoConfig(int).");

		DovilaConfig.autoConfigTimed(baudrate, context);
	}

	/**
	 * <p>
	 * 自动读卡器检测。
	 * </p>
	 * <p>
	 * 此方法可以用于检测是否找到读卡器。SDK会先使用14700的波特率发送检测命令，如果得到正确的回应，视为正常。<br>
	 * 如果未得到正常回应，则会切换到3675波特率，并再次尝试上述过程。如果仍然无回应，则判断本机未找到符合要求的读卡器。<br>
	 * 如需更快地判断读卡器状态，可以使用 runConfigCheck这个方法来进行检测。
	 * </p>
	 *
	 * @return 检测结果。 RESULT_DISABLED : 检测被停用； RESULT_FAILED : 出现问题；
	 *         RESULT_SUCCESS ：成功。
	 */
	public static int runAutoCheck(Context context){
		// When disabled, it returns without touching checking, connected or the baudrate.
		if (!autoCheckEnabled)
			return RESULT_DISABLED;

		DovilaLogger.debug(TAG, "Call DovilaSDKInterface.autoCheck().");

		checking = true;

		// 依次检测14700 和 3675
		byte[] headSetMsg = new byte[]{(byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00};
		byte[] mResponse = new byte[260];
		// Each attempt first switches the baudrate and applies its config. A failed switch ends
		// the whole check with RESULT_FAILED instead of trying the other rate.
		if (setBaudrate(BAUDRATE_14700)) {
			autoConfig(BAUDRATE_14700, context);
		} else {
			checking = false;
			connected = false;
			return RESULT_FAILED;
		}

		// This 2000 ms timeout is still set after return. AutoCheckTask sets 3000 in its finally
		// block; direct callers get no such reset.
		DovilaApi.setTimeOut(2000); // 设置命令超时时间
		// Calls DovilaApi directly rather than this class's transCommand, so no length checks and
		// no follow-up rounds apply. The res >= 2 test keeps the two index reads inside the
		// buffer.
		int res = DovilaApi.transCommand(headSetMsg, headSetMsg.length, mResponse);
		if ((res >= 2)
				&& (mResponse[res - 1] == (byte) 0x00)
				&& (mResponse[res - 2] == (byte) 0x90)) {
			DovilaLogger.debug(TAG, "autoCheck() success. Current baudrate = 14700.");
			checking = false;
			connected = true;
			DovilaSDKInterface.baudrate = BAUDRATE_14700;
			return RESULT_SUCCESS;
		}

		// Falls back to code 0 (3675) when the 14700 attempt returned an error or a reply without
		// the 0x90 0x00 ending.
		if (setBaudrate(BAUDRATE_3675)) {
			autoConfig(BAUDRATE_3675, context);
		} else {
			checking = false;
			connected = false;
			return RESULT_FAILED;
		}

		DovilaApi.setTimeOut(2000); // 设置命令超时时间
		res = DovilaApi.transCommand(headSetMsg, headSetMsg.length, mResponse);
		if ((res >= 2)
				&& (mResponse[res - 1] == (byte) 0x00)
				&& (mResponse[res - 2] == (byte) 0x90)) {
			DovilaLogger.debug(TAG, "autoCheck() success. Current baudrate = 3675.");
			checking = false;
			connected = true;
			DovilaSDKInterface.baudrate = BAUDRATE_3675;
			return RESULT_SUCCESS;
		} else {
			DovilaLogger.error(TAG, "autoCheck() failed. Current baudrate = 3675.");
			checking = false;
			connected = false;
			return RESULT_FAILED;
		}
	}

	/**
	 * 基于配置文件，快速检测读卡器。
	 *
	 * @return 检测结果。 RESULT_DISABLED : 检测被停用； RESULT_FAILED : 出现问题；
	 *         RESULT_SUCCESS ：成功。
	 */
	public static int runConfigCheck(Context context) {
		if (!autoCheckEnabled) {
			return RESULT_DISABLED;
		}

		// Both configs are loaded. When both exist 14700 is chosen, and 3675 only when its config
		// is the only one found.
		MobileConfig config_3675 = DovilaConfig.loadConfig(BAUDRATE_3675, context);
		MobileConfig config_14700 = DovilaConfig.loadConfig(BAUDRATE_14700, context);

		if((config_3675 == null)&&(config_14700 == null)){
			// With neither config present it fails without updating checking or connected.
			return RESULT_FAILED;
		}else if(config_14700 != null){
			if(setBaudrate(BAUDRATE_14700)) {
				baudrate = BAUDRATE_14700;
			}else{
				checking = false;
				connected = false;
				return RESULT_FAILED;
			}
		}else if(config_3675 != null){
			if(setBaudrate(BAUDRATE_3675)) {
				baudrate = BAUDRATE_3675;
			}else{
				checking = false;
				connected = false;
				return RESULT_FAILED;
			}
		}

		// checking is set only after a baudrate was chosen.
		checking = true;

		// Five-byte probe, shorter than the nine-byte one runAutoCheck sends.
		byte[] msgBuffer = new byte[]{(byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x00};
		byte[] mResponse = new byte[260];

		// A 1000 ms timeout, half of runAutoCheck's, which stays set for later commands after this
		// method returns.
		DovilaApi.setTimeOut(1000); // 设置命令超时时间
		int res = DovilaApi.transCommand(msgBuffer, msgBuffer.length, mResponse);

		if ((res >= 2)
				&& (mResponse[res - 1] == (byte) 0x00)
				&& (mResponse[res - 2] == (byte) 0x90)) {
			if(baudrate == BAUDRATE_3675) {
				DovilaLogger.debug(TAG, "autoCheck() success. Current baudrate = 3675.");
			}else if(baudrate == BAUDRATE_14700){
				DovilaLogger.debug(TAG, "autoCheck() success. Current baudrate = 14700.");
			}
			checking = false;
			connected = true;
			return RESULT_SUCCESS;
		}
		checking = false;
		connected = false;
		return RESULT_FAILED;
	}

	/**
	 * 发送 消息，并验证回应。
	 *
	 * @param msgBuffer
	 *            消息缓冲。
	 * @param mResponse
	 *            回应。
	 * @param msg
	 *            动作信息，将通过Logger打印出来。
	 * @return RESULT_SUCCESS ：成功； RESULT_FAILED : 失败。
	 */
	public static int sendAndVerify(byte[] msgBuffer, byte[] mResponse,
			String msg) {
		// Sends msgBuffer.length bytes and applies the same 0x90 0x00 ending test as the detection
		// methods; both outcomes clear checking and set connected.
		int res = DovilaApi.transCommand(msgBuffer, msgBuffer.length,
				mResponse);
		if ((res >= 2)
				&& (mResponse[res - 1] == (byte) 0x00)
				&& (mResponse[res - 2] == (byte) 0x90)) {
			DovilaLogger.debug(TAG, msg);
			checking = false;
			connected = true;
			return RESULT_SUCCESS;
		} else {
			checking = false;
			connected = false;
			return RESULT_FAILED;
		}
	}


	/**
	 * 启动或停止消息段。
	 *
	 * @param enable
	 *            是否启动消息端。
	 * @return 是否成功。
	 */
	public static boolean handleHeadSet(final Context context, boolean enable) {
		DovilaLogger.debug(TAG, "handleHeadSet to " + enable);

		if (enable) {
			// Music stream volume is raised to its maximum before the check, with flags 0 so no
			// volume UI is requested.
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			DovilaLogger.debug(TAG, "Set music volumn to max.");

			// A shut-down executor rejects new tasks, so one left by handleHeadSet(false) is
			// replaced before submit.
			if (headsetExecutor.isShutdown()) {
				headsetExecutor =  Executors.newFixedThreadPool(1);
			}

			// Gives the calling thread a Looper if it has none; the check itself runs on the
			// executor's thread.
			if (Looper.myLooper() == null) Looper.prepare();
			// future.get() below blocks the calling thread for the whole check, at least the
			// task's 1500 ms pause.
			Future<Boolean> future = headsetExecutor.submit(new AutoCheckTask(context));

			// InterruptedException and ExecutionException are rethrown through sneakyThrow without
			// being declared; ExecutionException still wraps the task's own exception.
			try {
				if (future.get()) {
					DovilaLogger.error(TAG, "handleHeadSet() success.");
					return true;
				} else {
					DovilaLogger.error(TAG, "handleHeadSet() failed.");
					return false;
				}
			} catch (InterruptedException | ExecutionException e) {
				// 检查型异常不做处理，原样抛给调用者
				throw DovilaSDKInterface.<RuntimeException>sneakyThrow(e);
			}

		}else{

			// Disabling stops audio and interrupts any running check through shutdownNow, then
			// returns true whatever state the task was in.
			DovilaApi.uninitAudio();

			headsetExecutor.shutdownNow();

			return true;
		}
	}

	/**
	 * 读取 配置OBJ
	 * 
	 * @return 当前配置
	 */
	public static String readConfig(Context context) {
		return DovilaConfig.getConfigVersion(context);
	}

	/**
	 * 保存配置
	 * 
	 * @param carriageCode
	 *            配置
	 * @param baudrate
	 *            波特率，0 (3675) 或 3 (14700)
	 *
	 */
	public static void saveConfig(String carriageCode, int baudrate, Context context) {
		DovilaConfig.applyConfigXml(carriageCode, baudrate, context);
	}

	/**
	 * Unlike setBaudrate, it accepts any code. True only means no exception was thrown: a false
	 * result from DovilaApi leaves the field unchanged but still logs success and returns true.
	 */
	public static boolean changeBaudrate(int baudrate) {
		try {
			if (DovilaApi.changeBaudrate(baudrate)) {
				DovilaSDKInterface.baudrate = baudrate;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success:change baudrate to "+String.valueOf(baudrate));
		return true;
	}

	/**
	 * Same pattern as changeBaudrate, with no check against the three supported rates.
	 */
	public static boolean changeSampleRate(int sampleRate) {
		try {
			if(DovilaApi.changeSampleRate(sampleRate)) {
				DovilaSDKInterface.sampleRate = sampleRate;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success:change samplerate to "+String.valueOf(sampleRate));
		return true;
	}

	public static void debugFile(boolean permanent, boolean or_wave, boolean con_wave, boolean dip_wave, String stamp) {
		try {
			DovilaApi.debugFile(permanent, or_wave, con_wave,
					dip_wave, stamp);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void debugModel(boolean isDebug) {
		try {
			DovilaApi.debugModel(isDebug);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void debugModel(boolean debug, boolean recog, boolean wave) {
		try {
			DovilaApi.debugModel(debug, recog, wave);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns true whenever fixWave does not throw.
	 */
	public static boolean fixWave(boolean fix) {
		try {
			DovilaApi.fixWave(fix);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * An exception yields an empty string instead of a version.
	 */
	public static String getSdkVersion() {
		try {
			return DovilaApi.getSdkVersion();
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
			return "";
		}
	}
	
	/**
	 * Values go straight to the SDK; unlike initDovilaSDK it updates neither baudrate, sampleRate
	 * nor initialized.
	 */
	public static boolean initSDK(int baudrate, int sampleRate) {
		try {
			DovilaApi.initSDK(baudrate, sampleRate);
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
			return false;
		}
		DovilaLogger.info(TAG, "Success: InitSDK Success, baudrate = "+String.valueOf(baudrate)+", samplerate = "+String.valueOf(sampleRate));
		return true;
	}
	
	@SuppressWarnings("rawtypes")
	public static boolean registerFileUtils(Class util) {
		try {
			DovilaApi.registerFileUtils(util);
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
			return false;
		}
		DovilaLogger.info(TAG, "Success: RegisterFileUtils Success");
		return true;
	}

	public static void setAbsZero(boolean absZero) {
		try {
			DovilaApi.setAbsZero(absZero);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static boolean setCmdPrefix(boolean cmdPrefix) {
		try {
			DovilaApi.setCmdPrefix(cmdPrefix);
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success: Set CmdPrefix to "+String.valueOf(cmdPrefix));
		return true;
	}
	
	public static boolean setFileSaveMode(int fileSaveMode) {
		try {
			DovilaApi.setFileSaveMode(fileSaveMode);
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success: set FileSaveMode to "+String.valueOf(fileSaveMode));
		return true;
	}
	
	/**
	 * The size is stored, then audio is torn down and set up again; setInitTrackBufferArgs below
	 * stores the size without that restart.
	 */
	public static boolean setAudioTrackBuffer(int audioTrackBuffer) {
		try {
			DovilaApi.setInitTrackBufferArgs(audioTrackBuffer);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success: set AudioTrackBuffer to "+String.valueOf(audioTrackBuffer));
		return true;
	}

	/**
	 * Record-buffer counterpart of setAudioTrackBuffer with the same restart; setInitBufferArgs
	 * stores the size without restarting audio.
	 */
	public static boolean setAudioRecordBuffer(int audioRecordBuffer) {
		try {
			DovilaApi.setInitBufferArgs(audioRecordBuffer);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success: set AudioRecordBuffer to "+String.valueOf(audioRecordBuffer));
		return true;
	}

	public static boolean setPreLength(int preLength) {
		try {
			DovilaApi.setPreLength(preLength);
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success: set setPreLength to "+String.valueOf(preLength));
		return true;
	}

	public static boolean setEndLength(int endLength) {
		try {
			DovilaApi.setEndLength(endLength);
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success: set setEndLength to "+String.valueOf(endLength));
		return true;
	}

	public static boolean setPlayDelay(int playDelay) {
		try {
			DovilaApi.setPlayDelay(playDelay);
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success: set PlayDelay to "+String.valueOf(playDelay));
		return true;
	}
	
	public static boolean setMaxAmplitude(int maxAmplitude) {
		try {
			DovilaApi.setMaxAmplitude(maxAmplitude);
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success: set MaxAmplitude to "+String.valueOf(maxAmplitude));
		return true;
	}
	
	public static boolean setMinAvailableAmplitude(int minAvailableAmplitude) {
		try {
			DovilaApi.setMinAvailableAmplitude(minAvailableAmplitude);
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success: set MinAvailableAmplitude to "+String.valueOf(minAvailableAmplitude));
		return true;
	}
	
	/**
	 * This is the same SDK timeout that runAutoCheck, runConfigCheck and AutoCheckTask set, so the
	 * next detection can overwrite a value set here.
	 */
	public static boolean setTimeOut(int timeOut) {
		try {
			DovilaApi.setTimeOut(timeOut);
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success: set Timeout to "+String.valueOf(timeOut));
		return true;
	}
	
	public static boolean setInitBufferArgs(int initBuffer) {
		try {
			DovilaApi.setInitBufferArgs(initBuffer);
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success: setInitBuffer ");
		return true;
	}

	public static boolean setInitTrackBufferArgs(int initTrackBuffer) {
		try {
			DovilaApi.setInitTrackBufferArgs(initTrackBuffer);
		} catch (Exception ex) {
			ex.printStackTrace();
			DovilaLogger.error(TAG, "Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
			return false;
		}
		DovilaLogger.info(TAG, "Success: setInitTrackBuffer ");
		return true;
	}

	/**
	 * Has no try block, so an exception from the SDK reaches the caller; the same holds for the
	 * two setters below.
	 */
	public static int getMinAmplitude() {
		return DovilaApi.getMinAvailableAmplitude();
	}

    /**
     * Forwards to the SDK's extra-time setter; setEnableAmpDecode does the same for the extra
     * flag.
     */
    public static void setMaxAmpDecodeTime(long time) {
        DovilaApi.setExtraTime(time);
    }

    public static void setEnableAmpDecode(boolean enable) {
        DovilaApi.setExtraFlag(enable);
    }

	/**
	 * 不经包装地抛出任意异常（包括检查型异常）。
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so the compiler needs no throws clause,
		// and the erased cast lets the original exception through unchanged. It never returns; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
