/*
 * Wraps the card audio driver in static calls and keeps the state they share: the current baudrate
 * and sample rate, the auto-config and auto-check switches, and the headsetReady and
 * autoCheckRunning flags. Loading the class turns logging on and initializes the SDK at 14700 baud
 * and 44100 Hz. transCommand checks the buffers and joins multi-part responses into one result.
 * runAutoCheck and runAutoCheckWithConfig pick a baudrate, send a fixed probe and count a response
 * ending 0x90 0x00 as success. handleHeadSet runs that check through DovilaAutoCheckTask on a
 * one-thread executor and waits for it, while most other methods pass one setting to DovilaApi,
 * logging and swallowing exceptions.
 */
package com.cylalix.audio.driver.III;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.III.DovilaConfig;
import com.cylalix.audio.config.III.MobileConfig;
import com.cylalix.audio.driver.core.III.DovilaApi;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DovilaSDKInterface {
	
	public static final String TAG = "DovilaSDKInterface";
	public static final String AUTO_CHECK_ACTION = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";
	public static final String STATE_KEY = "Dovila State";
	public static final String HEADSET_STATE_KEY = "Headset Plug State";
	/**
	 * The first three codes are what transCommand returns when its arguments fail validation,
	 * before anything is sent.
	 */
	public static final int ERR_CMD_NULL = -11;
	public static final int ERR_RES_NULL = -12;
	public static final int ERR_CMD_LEN = -13;
	public static final int ERR_NOT_READY = -14;
	public static final int ERR_FAILED = -15;
    /**
     * These are codes passed to DovilaApi.changeBaudrate, not rates: 14700 baud is stored as 3.
     */
    public static final int BAUDRATE_3675 = 0;
    public static final int BAUDRATE_14700 = 3;
    public static final int SAMPLE_RATE_44100 = 44100;
    public static final int SAMPLE_RATE_22050 = 22050;
    public static final int SAMPLE_RATE_11025 = 11025;
    /**
     * These are the outcomes of the auto-check methods. DovilaAutoCheckTask treats anything but
     * RESULT_SUCCESS, including a skip, as failure.
     */
    public static final int RESULT_SKIPPED = 1000;
	public static final int RESULT_FAILED = 1001;
	public static final int RESULT_SUCCESS = 1002;
    /**
     * Each is updated only after DovilaApi accepts a change or a probe succeeds at that baudrate.
     */
    public static int baudrate = BAUDRATE_14700;
    public static int sampleRate = SAMPLE_RATE_44100;
	/**
	 * autoConfigEnabled gates runAutoConfig. When autoCheckEnabled is false, both auto-check
	 * methods return RESULT_SKIPPED.
	 */
	public static boolean autoConfigEnabled = true;
	public static boolean autoCheckEnabled = true;
	public static int reserved = 0x00;
	/**
	 * sdkInitialized is set at the end of initDovilaSDK; headsetReady and autoCheckRunning are
	 * written by the auto-check methods and by setAutoCheck.
	 */
	public static boolean sdkInitialized = false;
	public static boolean headsetReady = false;
	public static boolean autoCheckRunning = false;
	/**
	 * With one worker thread, headset checks run one at a time; handleHeadSet makes a new pool
	 * after a plug-out has shut this one down.
	 */
	public static ExecutorService executor = Executors.newFixedThreadPool(1);
	
	//静态加载
	static{
		// setLog runs first so LogUtil is enabled before initDovilaSDK's debug calls; both run
		// once, when the class is first loaded.
		DovilaSDKInterface.setLog(true);
		DovilaSDKInterface.initDovilaSDK();
	}
	
	/**********************************************
	 * 
	 * APIs for interacting with the card.
	 * 
	**********************************************/
	/**
	 * 转发命令。<br>
	 * 当响应以0x88 0x81结尾时，会根据响应中的状态继续取后续数据，并把各段数据拼接到res中。<br>
	 * 以下是几个特殊的返回值：<br>
	 * ERR_CMD_NULL: cmd数组为空或长度不足5。<br>
	 * ERR_RES_NULL: res数组为空或长度不足250。<br>
	 * ERR_CMD_LEN: cmdLen不大于0，或大于cmd数组的长度。<br>
	 * 
	 * @param cmd 命令数组。
	 * @param cmdLen 命令数组长度。
	 * @param res 响应数组。
	 * @return 响应的长度。
	 */
	public static int transCommand(byte[] cmd, int cmdLen, byte[] res) {
		
		LogUtil.debug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
		int length = 0;
		// The order of checks decides which code comes back: a null or short cmd wins over a bad
		// res, and both win over a bad cmdLen.
		if (cmd == null || cmd.length < 5) {
			LogUtil.error(TAG, "cmd is null, or too short.");
			length = ERR_CMD_NULL;
			return length;
		} else if (res == null || res.length < 250) {
			LogUtil.error(TAG, "res is null, or too short.");
			length = ERR_RES_NULL;
			return length;
		}
		
		if (cmdLen <= 0 || cmdLen > cmd.length) {
			LogUtil.error(TAG, "cmdLen is less than 0, or larger than length of cmd.");
			length = ERR_CMD_LEN;
			return length;
		}
		
		// i counts the bytes of res already filled; it grows by one segment for each chained
		// response.
		int i = 0;
		
		while (true) {
			
			/**
			 * 直接通过DovilaApi发起API的请求
			 */
			byte[] tempRes = new byte[300];
			// Each round uses a fresh 300-byte buffer. A length of zero or below from DovilaApi is
			// returned as is, even if segments were already copied into res.
			int tempLen = DovilaApi.transCommand(cmd, cmdLen, tempRes);
			Log.d(TAG, "complete Dovila Api transCommand...");
			
			if (tempLen <= 0) {
				return tempLen;
			}
			
			// A response ending 0x88 0x81 carries two status bytes before that trailer. For
			// tempLen 100 the data is bytes 0 to 95, offset is 96, and sw is built from bytes 96
			// and 97.
			if (tempRes[tempLen - 2] == (byte) 0x88
					&& tempRes[tempLen - 1] == (byte) 0x81) {
				
				int offset = tempLen - 4;
				int sw = tempRes[offset] << 8 | (tempRes[offset + 1] & 0xFF);
				// An sw above zero means more data follows, so this segment is appended and the
				// loop asks for the rest with a five-byte command whose last byte is the low byte
				// of sw.
				if (sw > 0) {
					
					// If the segment would fill res, only res.length - i bytes are copied and that
					// total is returned. With res of 250, i=96 and offset=200 give 46, so 154
					// bytes are copied and 250 is returned.
					if (i + offset - res.length >= 0) {
						
						int Len = res.length - i;
						System.arraycopy(tempRes, 0, res, i, Len);
						
						return i + Len;
					} else {
						System.arraycopy(tempRes, 0, res, i, offset);
						i = i + offset;
					}
					
					// 请求后续数据
					cmd = new byte[] { (byte) 0xF0, (byte) 0x80, 0x00, 0x00,
							(byte) sw };
					cmdLen = cmd.length;
				} else if (sw == 0) {
					
					// An sw of zero marks the last segment. It is copied, cut to the room left in
					// res, and the total length is returned.
					if (i + offset - res.length >= 0) {
						
						int Len = res.length - i;
						System.arraycopy(tempRes, 0, res, i, Len);
						
						return i + Len;
					}
					
					System.arraycopy(tempRes, 0, res, i, offset);
					return i + offset;
				}
			} else {
				
				// A response without the trailer is copied, as far as res has room, starting at
				// position i.
				int Len = Math.min(tempLen, res.length - i);
				System.arraycopy(tempRes, 0, res, i, Len);
				return i + Len;
			}
		}
	}
	
	/**
	 * 应用改变波特率的设置。
	 * 可以采用3675或14700的波特率。
	 * 
	 * @param baudrate 波特率
	 * @return 是否成功应用设置。
	 */
	public static boolean applyBaudrate(int baudrate) {
		
		LogUtil.debug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");
		// Only the two baudrate codes are accepted. The stored code changes only when DovilaApi
		// reports success, so after a failure getBaudrate still returns the old code.
		if (baudrate != BAUDRATE_3675 && baudrate != BAUDRATE_14700) {
			LogUtil.error(TAG, "Wrong baudrate.");
			return false;
		}
		if (DovilaApi.changeBaudrate(baudrate)) {
			LogUtil.debug(TAG, "Change baudrate success.");
			DovilaSDKInterface.baudrate = baudrate;
			return true;
		} else {
			LogUtil.error(TAG, "Change baudrate failed.");
			return false;
		}
	}
	
	/**
	 * 获取当前的波特率。
	 */
	public static int getBaudrate(){
		// Returns the stored code, such as 3 for 14700, not a rate in baud.
		return baudrate;
	}
	
	/**
	 * 应用改变采样率的设置。
	 * 可以选用44100、22050或11025。
	 * 
	 * @param sampleRate 采样率。
	 * @return 是否成功应用设置。
	 */
	public static boolean applySampleRate(int sampleRate) {
		
		LogUtil.debug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");
		// Anything but the three rates is rejected before DovilaApi is called. sampleRate is
		// updated only after a successful change.
		if (sampleRate != SAMPLE_RATE_44100 && sampleRate != SAMPLE_RATE_22050
				&& sampleRate != SAMPLE_RATE_11025) {
			LogUtil.error(TAG, "Wrong samplerate.");
			return false;
		}
		if (DovilaApi.changeSampleRate(sampleRate)) {
			LogUtil.debug(TAG, "Change samplerate success.");
			DovilaSDKInterface.sampleRate = sampleRate;
			return true;
		} else {
			LogUtil.error(TAG, "Change samplerate failed.");
			return false;
		}
	}
	
	/**
	 * 获取当前的采样率。
	 */
	public static int getSampleRate(){
		return sampleRate;
	}
	
	/**
	 * 设置是否启用自动配置。
	 * 
	 * @param autoConfig 是否启用自动配置。
	 */
	public static void setAutoConfig(boolean autoConfig) {
		if(autoConfig == true){
			LogUtil.debug(TAG, "openAutoConfig");
			autoConfigEnabled = true;
		}else{
			LogUtil.debug(TAG, "closeAutoConfig");
			autoConfigEnabled = false;
		}
	}
	
	/**
	 * 设置是否启用自动检测。
	 * 
	 * @param autoCheck 是否启用自动检测。
	 */
	public static void setAutoCheck(boolean autoCheck){
		// Besides the switch, autoCheckRunning is set to the opposite value: cleared when checks
		// are enabled, set when they are disabled.
		if(autoCheck){
			LogUtil.debug(TAG, "openAutoCheck");
			autoCheckEnabled = true;
			autoCheckRunning = false;
		}else{
			LogUtil.debug(TAG, "closeAutoCheck");
			autoCheckEnabled = false;
			autoCheckRunning = true;
		}
	}
	
	/**
     * 初始化音频的I/O流。
     */
	
    public static void initAudio(){
    	
    	DovilaApi.initAudio();
    	
    }
    
	/**
     * 停止音频的I/O流。
     */
	
    public static void uninitAudio(){
    	
    	DovilaApi.uninitAudio();
    	
    }
    
	/**
     * 设置是否开启日志。<br/>
     * @param enabled 是否开启日志。
	 */
    
	public static void setLog(boolean enabled){
		
	  // Turns DovilaApi's debug mode and LogUtil on or off together.
	  if (enabled) {
		  
		 DovilaApi.debugModel(true);
		 LogUtil.enable();
		 
	   	}else{
	   		
	   	 DovilaApi.debugModel(false);
	   	 LogUtil.disable();
	   	
	    }
	}
    
	/**
	 * 初始化SDK。
	 */
	public static void initDovilaSDK(){
		
		LogUtil.debug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");
		
		//默认波特率和采样率
		baudrate = 3;
		// The value 3 above is BAUDRATE_14700. The stored fields are set before initSDK so they
		// match the values the driver is started with.
		sampleRate = 44100;
		DovilaApi.initSDK(baudrate, sampleRate);
		// Prefix on is the normal state; DovilaAutoCheckTask turns it off only for its probe.
		DovilaApi.setCmdPrefix(true);
		DovilaApi.debugModel(true);
		DovilaApi.setFileSaveMode(0);
		
		LogUtil.debug(TAG, "initDovilaSDK() finished.");
		// Set only after every call above returns; an exception leaves it false.
		sdkInitialized = true;
		
	}
	
	/**
	 * 运行自动配置。
	 * 如果未启用自动配置，不执行任何操作。
	 * 
	 * @param baudrate 需要被配置的波特率。
	 * @param context 上下文Context。
	 */
	public static void runAutoConfig(int baudrate, Context context){
		// The auto-check methods call this right after switching baudrate and before the probe;
		// while auto-config is disabled it does nothing.
		if(autoConfigEnabled == false){
			
		}else{
			LogUtil.debug(TAG, "Call DovilaSDKInterface.autoConfig(int).");
			DovilaConfig.autoConfig(baudrate, context);
		}
		
	}
	
	/**
	 * 运行自动检测。
	 * 先用14700的波特率检测，失败后再用3675检测。
	 * 如果未启用自动检测，返回RESULT_SKIPPED。
	 * 
	 * @param context 上下文Context。
	 * @return RESULT_SKIPPED、RESULT_FAILED或RESULT_SUCCESS
	 */
	public static int runAutoCheck(Context context){
		
		if(autoCheckEnabled == false){
			return RESULT_SKIPPED;
		}else{
			// Every exit after this point clears autoCheckRunning and sets headsetReady to whether
			// a probe passed.
			LogUtil.debug(TAG, "Call DovilaSDKInterface.autoCheck().");
			
			//检测前配置参数，先使用14700
			autoCheckRunning = true;
			
			// The same five-byte probe is used at both baudrates. It goes to
			// DovilaApi.transCommand directly, so the 0x88 0x81 chaining of this class's
			// transCommand does not apply.
			byte[] cmd = new byte[]{(byte)0xf0,(byte)0xc3,0x00,0x00,0x00};
			
			byte[] res = new byte[260];
			
			//设置波特率
			if(!applyBaudrate(BAUDRATE_14700)){
				// If 14700 can't be applied, 3675 is not tried.
				autoCheckRunning = false;
				headsetReady = false;
				return RESULT_FAILED;
			}else{
				//设置参数，选定需要被配置的方法
				runAutoConfig(BAUDRATE_14700, context);
				//设置超时
				DovilaApi.setTimeOut(1000);
				int len = DovilaApi.transCommand(cmd, cmd.length, res);
				// len >= 2 keeps both indexes in range when the driver returns a short or negative
				// length. The one second timeout is still set when the method returns.
				if (len >= 2 && res[len - 1] == 0x00 && res[len - 2] == (byte)0x90) {
					LogUtil.debug(TAG, "autoCheck() success. Current baudrate = 14700.");
					autoCheckRunning = false;
					headsetReady = true;
					baudrate = BAUDRATE_14700;
					return RESULT_SUCCESS;
				} else {
					//第一次使用14700的波特率未检测成功，再用3675测一次
					if(applyBaudrate(BAUDRATE_3675)){
						// Same steps as the 14700 attempt: config, one second timeout, then the
						// probe. res is reused, and only the last two bytes within the new length
						// are read.
						runAutoConfig(BAUDRATE_3675, context);
						DovilaApi.setTimeOut(1000);
						len = DovilaApi.transCommand(cmd, cmd.length, res);
						if (len >= 2 && res[len - 1] == 0x00 && res[len - 2] == (byte)0x90) {
							LogUtil.debug(TAG, "autoCheck() success. Current baudrate = 3675.");
							autoCheckRunning = false;
							headsetReady = true;
							baudrate = BAUDRATE_3675;
							return RESULT_SUCCESS;
						}else{
							LogUtil.error(TAG, "autoCheck() failed. Current baudrate = 3675.");
							autoCheckRunning = false;
							headsetReady = false;
							return RESULT_FAILED;
						}
					}else{
						// Failing to apply 3675 ends the check without a second probe.
						autoCheckRunning = false;
						headsetReady = false;
						return RESULT_FAILED;
					}
				}
			}
		}
	}

	/**
	 * 通过已保存的配置参数进行检测。
	 * 如果未启用自动检测，返回RESULT_SKIPPED。
	 * 
	 * @param context 上下文Context。
	 * @return RESULT_SKIPPED、RESULT_FAILED或RESULT_SUCCESS
	 */
	public static int runAutoCheckWithConfig(Context context) {
		if (autoCheckEnabled == false) {
			return RESULT_SKIPPED;
		} else {
			// Both saved configurations are loaded. With neither saved, the check fails before
			// touching the driver or the flags.
			MobileConfig config3675 = DovilaConfig.loadConfig(
					BAUDRATE_3675, context);
			MobileConfig config14700 = DovilaConfig.loadConfig(
					BAUDRATE_14700, context);
			
			if (config3675 == null && config14700 == null) {
				return RESULT_FAILED;
			} else {
				
				// A saved 14700 configuration takes precedence, and 3675 is used only when it is
				// the only one saved. Unlike runAutoCheck, only one baudrate is probed and
				// runAutoConfig is not called.
				if (config14700 != null) {
					//设置波特率
					if (applyBaudrate(BAUDRATE_14700)) {
						DovilaSDKInterface.baudrate = BAUDRATE_14700;
					}else{
						autoCheckRunning = false;
						headsetReady = false;
						return RESULT_FAILED;
					}
				} else if (config3675 != null) {
					//设置波特率
					if (applyBaudrate(BAUDRATE_3675)) {
						DovilaSDKInterface.baudrate = BAUDRATE_3675;
					}else{
						autoCheckRunning = false;
						headsetReady = false;
						return RESULT_FAILED;
					}
				}
			}

			autoCheckRunning = true;
			byte[] cmd = new byte[]{(byte)0xf0,(byte)0xc3,0x00,0x00,0x00};
			byte[] res = new byte[260];
			DovilaApi.setTimeOut(1000);
			// Same probe and 0x90 0x00 test as runAutoCheck, and the one second timeout stays set
			// afterwards.
			int len = DovilaApi.transCommand(cmd, cmd.length, res);

			if (len >= 2 && res[len - 1] == 0x00 && res[len - 2] == (byte)0x90) {
				// The baudrate here only chooses the log line.
				if (DovilaSDKInterface.baudrate == BAUDRATE_3675) {
					LogUtil.debug(TAG, "autoCheck() success. Current baudrate = 3675.");
				} else if (DovilaSDKInterface.baudrate == BAUDRATE_14700) {
					LogUtil.debug(TAG, "autoCheck() success. Current baudrate = 14700.");
				}
				autoCheckRunning = false;
				headsetReady = true;
				return RESULT_SUCCESS;
			} else {
				return RESULT_FAILED;
			}
		}
	}

	/**
	 * 发送检测指令，响应以0x90 0x00结尾时视为检测成功。
	 * 
	 * @param cmd 检测指令。
	 * @param res 响应数组。
	 * @param successMessage 检测成功时输出的日志。
	 * @return RESULT_FAILED或RESULT_SUCCESS
	 */
	public static int sendCheckCommand(byte[] cmd, byte[] res, String successMessage) {
		// Sends all of cmd with whatever timeout is current. The len >= 2 guard keeps the indexes
		// in range, and both outcomes clear autoCheckRunning and set headsetReady.
		int len = DovilaApi.transCommand(cmd, cmd.length, res);
		if (len >= 2 && res[len - 1] == 0x00 && res[len - 2] == (byte)0x90) {
			LogUtil.debug(TAG, successMessage);
			autoCheckRunning = false;
			headsetReady = true;
			return RESULT_SUCCESS;
		}
		autoCheckRunning = false;
		headsetReady = false;
		return RESULT_FAILED;
	}

	/**
	 * 处理耳机插入与拔出。
	 * 插入时把音乐音量调到最大，并在后台线程中进行设备检测。
	 * 
	 * @param context 上下文。
	 * @param state 耳机插入状态（true插入，false拔出）。
	 * @return 插入时返回检测是否成功，拔出时返回true。
	 */
	public static boolean handleHeadSet(Context context, boolean state) {
		try {
			LogUtil.debug(TAG, "handleHeadSet to " + state);
			if (state) {
				// On plug-in the music stream is raised to its maximum, with no flags, before the
				// check runs.
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
				int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,maxVolume,0); 			
				LogUtil.debug(TAG, "Set music volumn to max."); 	

				// A plug-out shuts the executor down, so the first plug-in after it needs a new
				// one; a shut-down executor rejects new tasks.
				if (executor.isShutdown()) {
					executor = Executors.newFixedThreadPool(1);
				}
				
				// Prepares a Looper on the calling thread if it has none; the check itself runs on
				// the executor's thread.
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
				
				Callable<Boolean> task = new DovilaAutoCheckTask(context);
				// get() blocks the caller until the check ends: at least the 1.5 second wait, plus
				// up to two probes. A skipped check is not RESULT_SUCCESS, so this returns false.
				Future<Boolean> result = executor.submit(task);
				if (result.get()) {
					LogUtil.error(TAG, "handleHeadSet() success.");
					return true;
				} else {
					LogUtil.error(TAG, "handleHeadSet() failed.");
					return false;
				}
			} else {
				// shutdownNow interrupts the worker, which cuts short a check still in its wait.
				// The audio streams are then stopped, and a plug-out always returns true.
				executor.shutdownNow();
				DovilaApi.uninitAudio();
				return true;
			}
		} catch (Throwable e) {
			// Any failure, including ExecutionException or InterruptedException from get(), is
			// rethrown as is without a checked-exception declaration.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 取得本地配置。
	 * @param context 上下文。
	 * @return 本地配置。
	 */
	public static String getDeviceConfig(Context context) {
		return DovilaConfig.readVersion(context);
	}
	
	/**
	 * 保存配置。
	 * @param config 配置内容。
	 * @param baudrate 被配置的波特率。
	 * @param context 上下文Context。
	 */
	public static void saveConfig(String config, int baudrate, Context context){
		// Passes the string and the baudrate code to DovilaConfig; runAutoCheckWithConfig later
		// loads configurations per baudrate through DovilaConfig.loadConfig.
		DovilaConfig.loadConfigFromString(config, baudrate, context);
	}
		
	/**
	 * 更改波特率
     *  
     * @param baudrate  
     * 
     * @return true/false
     */
    public static boolean changeBaudrate(int baudrate){
    	boolean flag = true;
    	
    	try {
			
    		// There is no range check here, unlike applyBaudrate. The stored baudrate follows only
    		// a true result, and the method returns false only when DovilaApi throws.
    		boolean result = DovilaApi.changeBaudrate(baudrate);   		
    		if(result){
    			DovilaSDKInterface.baudrate = baudrate;
    		}
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success:change baudrate to " + String.valueOf(baudrate));
    	
		return flag;
		
    }
    
	/**
	 * 更改采样率
	 * 
	 * @param samplerate
	 * 
	 * @return true/false
     */
    public static boolean changeSampleRate(int samplerate){
    	
    	boolean flag = true;
    	
    	try {
			
    		// Same pattern as changeBaudrate: sampleRate changes only on a true result, and the
    		// return value shows only whether an exception was thrown.
    		boolean result = DovilaApi.changeSampleRate(samplerate);
    		if(result){
    			DovilaSDKInterface.sampleRate = samplerate;
    		}
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success:change samplerate to " + String.valueOf(samplerate));
    	
		return flag;
		
    }
    
	/**
	 * 开启文件保存
	 * 
	 * @param isTrackSave 是否保存播放的文件
     * @param isRecordSave 是否保存录音的文件
     * @param isRexSave 是否保存解码的文件
     * @param isFixSave 是否保存波形修复的文件
     * @param savePath 保存文件的路径
     */
    public static void debugFile(boolean isTrackSave, boolean isRecordSave, boolean isRexSave, boolean isFixSave,
            String savePath){
    	
    	try {
			
    		// Exceptions are printed and swallowed, so the caller gets no sign of failure.
    		DovilaApi.debugFile(isTrackSave, isRecordSave, isRexSave, isFixSave,savePath);
    		
		} catch (Exception e) {
			e.printStackTrace();
			
		}
    	
    }
    
	/**
	 * 开启debug模式
	 * 
	 * @param debugModel
	 */
    public static void debugModel(boolean debugModel){
    	
    	try {
			
    		// Unlike setLog, this leaves LogUtil as it is.
    		DovilaApi.debugModel(debugModel);
    		
		} catch (Exception e) {
			e.printStackTrace();
			
		}
    	
    }
    
	/**
	 * 开启debug模式
	 * 
	 * @param debugModel
	 * @param isLogSave
	 * @param isLogShow
	 */
    public static void debugModel(boolean debugModel,boolean isLogSave,boolean isLogShow){
    	
    	try {
			
    		DovilaApi.debugModel(debugModel,isLogSave,isLogShow);
    		
		} catch (Exception e) {
			e.printStackTrace();
			
		}
    	
    }
    
	/**
	 * 设置是否进行波形修复
	 * 
	 * @param b
	 * 
	 * @return true/false
     */
    public static boolean fixWave(boolean b){
    	
    	boolean flag = true;
    	
    	try {
			
    		// Returns false only if DovilaApi throws.
    		DovilaApi.fixWave(b);
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			
		}
    	
		return flag;
		
    }
    
	/**
	 * 获得版本号
     * 
     * @return versionName
	 */
    public static String getSdkVersion(){
    	String versionName = "";
    	
    	try {
			
    		// If DovilaApi throws, the value set before the try is returned.
    		versionName = DovilaApi.getSdkVersion();
    		
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG, "Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
		}
    	
    	return versionName;
    	
    }
    
	/**
	 * 初始化
	 * 
	 * @param well_baudrate
	 * @param well_samplerate
	 * 
	 * @return true/false
	 */
    public static boolean initSDK(int well_baudrate,int well_samplerate){
    	
    	boolean flag = true;
    	
    	try {
			
    		// Unlike initDovilaSDK, this leaves the stored baudrate, sampleRate and sdkInitialized
    		// unchanged and sets neither the prefix nor the save mode.
    		DovilaApi.initSDK(well_baudrate, well_samplerate);
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success: InitSDK Success, baudrate = "+String.valueOf(well_baudrate)+", samplerate = "+String.valueOf(well_samplerate));
    	
		return flag;
		
    }
    
	/**
	 * 修改FileUtils的类
	 * 
	 * @param clazz
	 * 
	 * @return true/false
     */
    public static boolean registerFileUtils(Class clazz){
    	
    	boolean flag = true;
    	
    	try {
			
    		// Returns false only when DovilaApi throws on the given class.
    		DovilaApi.registerFileUtils(clazz);
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success: RegisterFileUtils Success");
    	
		return flag;
		
    }
    
	/**
	 * 是否开启绝对零点模式
	 * 
	 * @param pAbsZero
     */
    public static void setAbsZero(boolean pAbsZero){
    	
    	try {
			
    		// Exceptions are printed and ignored, and nothing is returned.
    		DovilaApi.setAbsZero(pAbsZero);
    		
		} catch (Exception e) {
			e.printStackTrace();

		}
    	
    }
    
	/**
	 * 是否开启指令前缀
	 * 
	 * @param b
	 * 
	 * @return true/false
     */
    public static boolean setCmdPrefix(boolean b){
    	
    	boolean flag = true;
    	
    	try {
			
    		// This is the same prefix flag DovilaAutoCheckTask changes; a run of that task sets it
    		// back to true when it ends.
    		DovilaApi.setCmdPrefix(b);
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success: Set CmdPrefix to "+String.valueOf(b));
    	
		return flag;
		
    }
  
	/**
	 * 设置文件保存的模式
	 * 
	 * @param mode
	 * 
	 * @return true/false
     */
    public static boolean setFileSaveMode(int mode){
    	
    	boolean flag = true;
    	
    	try {
			
    		// initDovilaSDK sets mode 0 at startup, and this call replaces it.
    		DovilaApi.setFileSaveMode(mode);
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success: set FileSaveMode to "+String.valueOf(mode));
    	
		return flag;
		
    }
    
	/**
	 * 更改播放音频的buffer大小，并重新初始化音频流
	 * 
	 * @param bufferSize
	 * 
	 * @return true/false
     */
    public static boolean reinitTrackBuffer(int bufferSize){
    	
    	boolean flag = true;
    	
    	try {
			
    		// The new size is set first, then the audio streams are stopped and started. An
    		// exception in any of the three calls returns false, possibly after the size was
    		// already set.
    		DovilaApi.setInitTrackBufferArgs(bufferSize);
    		DovilaApi.uninitAudio(); 
    		DovilaApi.initAudio(); 
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success: set AudioTrackBuffer to "+String.valueOf(bufferSize));
    	
		return flag;
		
    }
    
	/**
	 * 更改录音buffer的大小，并重新初始化音频流
	 * 
	 * @param bufferSize
	 * 
	 * @return true/false
     */
    public static boolean reinitRecordBuffer(int bufferSize){
    	
    	boolean flag = true;
    	
    	try {
			
    		// Same order as reinitTrackBuffer, using the record buffer setting.
    		DovilaApi.setInitBufferArgs(bufferSize);
    		DovilaApi.uninitAudio(); 
    		DovilaApi.initAudio(); 
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success: set AudioRecordBuffer to "+String.valueOf(bufferSize));
    	
		return flag;
		
    }
    
	/**
	 * 设置PreLength
	 * 
	 * @param preLength
	 * 
	 * @return true/false
     */
    public static boolean setPreLength(int preLength){
    	
    	boolean flag = true;
    	
    	try {
			
    		// Like the setters that follow, this passes one value to DovilaApi and returns false
    		// only when that call throws.
    		DovilaApi.setPreLength(preLength);
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success: set setPreLength to "+String.valueOf(preLength));
    	
		return flag;
    }
    
	/**
	 * 设置EndLength
	 * 
	 * @param endLength
	 * 
	 * @return true/false
     */
    public static boolean setEndLength(int endLength){
    	
    	boolean flag = true;
    	
    	try {
			
    		DovilaApi.setEndLength(endLength);
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success: set setEndLength to "+String.valueOf(endLength));
    	
		return flag;
    }
    
	/**
	 * 设置播放延迟
	 * 
	 * @param playDelay
	 * 
	 * @return true/false
     */
    public static boolean setPlayDelay(int playDelay){
    	
    	boolean flag = true;
    	
    	try {
			
    		// The delay is passed through without a range check.
    		DovilaApi.setPlayDelay(playDelay);
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success: set PlayDelay to "+String.valueOf(playDelay));
    	
		return flag;
    }
    
	/**
	 * 设置MaxAmplitude
	 * 
	 * @param rate
	 * 
	 * @return true/false
     */
    public static boolean setMaxAmplitude(int rate){
    	
    	boolean flag = true;
    	
    	try {
			
    		// Exceptions are logged and turned into a false result.
    		DovilaApi.setMaxAmplitude(rate);
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success: set MaxAmplitude to "+String.valueOf(rate));
    	
		return flag;
    }
    
	/**
	 * 设置MinAvailableAmplitude
	 * 
	 * @param rate
	 * 
	 * @return true/false
     */
    public static boolean setMinAvailableAmplitude(int rate){
    	
    	boolean flag = true;
    	
    	try {
			
    		DovilaApi.setMinAvailableAmplitude(rate);
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
			return false;
		}
    	
    	LogUtil.info(TAG, "Success: set MinAvailableAmplitude to "+String.valueOf(rate));
    	
		return flag;
    }
    
	/**
	 * 超时时间的设置
	 * 
	 * @param timeout
	 * 
	 * @return true/false
     */
	public static boolean setTimeOut(int timeout) {

		boolean flag = true;

		try {
			
    		// The auto-check code sets the timeout on DovilaApi directly, so a value set here
    		// becomes 1000 during a check and 3000 after a DovilaAutoCheckTask run.
    		DovilaApi.setTimeOut(timeout);
    		
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
			return false;
		}

    	LogUtil.info(TAG, "Success: set Timeout to " + String.valueOf(timeout));

		return flag;

	}
	
	/**
	 *更改录音时的buffer
	 * 
	 * @param bufferSize
	 * 
	 * @return true/false
     */
	public static boolean setInitBufferArgs(int bufferSize) {

		boolean flag = true;

		try {

			// Sets the record buffer size without restarting audio; reinitRecordBuffer does both.
			DovilaApi.setInitBufferArgs(bufferSize);

		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
			return false;
		}

    	LogUtil.info(TAG, "Success: setInitBuffer ");

		return flag;

	}
	
	/**
	 *更改播放时的buffer
	 * 
	 * @param bufferSize
	 * 
	 * @return true/false
     */
	public static boolean setInitTrackBufferArgs(int bufferSize) {

		boolean flag = true;

		try {

			// Sets the playback buffer size without restarting audio; reinitTrackBuffer does both.
			DovilaApi.setInitTrackBufferArgs(bufferSize);

		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			LogUtil.error(TAG, "Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
			return false;
		}

    	LogUtil.info(TAG, "Success: setInitTrackBuffer ");

		return flag;

	}

	/**
	 * 不经包装地重新抛出任意异常。
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so any Throwable leaves without wrapping. The
		// RuntimeException return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
