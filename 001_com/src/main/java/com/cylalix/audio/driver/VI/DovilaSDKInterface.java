/*
 * Wraps DovilaApi in a static facade whose fields hold the current baud rate, sample rate and
 * check flags. Most setters forward to DovilaApi, catch exceptions and turn them into a boolean.
 * transCommand sends a command and, while replies end in the segment marker, keeps asking for the
 * rest and joins the pieces in the caller's buffer. performAutoCheck and performConfigAutoCheck
 * pick a baud rate, send a fixed probe command and record the outcome in checkPassed and
 * autoChecking. handleHeadSet reacts to plug events by raising the media volume and running
 * HeadsetCheckTask on a single-thread executor, or by shutting that executor down on unplug.
 */
package com.cylalix.audio.driver.VI;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.VI.DovilaConfig;
import com.cylalix.audio.config.VI.MobileConfig;
import com.cylalix.audio.driver.core.VI.DovilaApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DovilaSDKInterface {
    public static final String TAG = "DovilaSDKInterface";
    
    // 状态常量
    public static final String AUTO_CHECK_ACTION = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";
    public static final String DOVILA_STATE_KEY = "Dovila State";
    public static final String HEADSET_PLUG_STATE_KEY = "Headset Plug State";

    // 错误码
    public static final int ERR_CMD_NULL = -11;
    public static final int ERR_RES_NULL = -12;
    public static final int ERR_CMD_LEN = -13;
    public static final int ERR_RESERVED_14 = -14;
    public static final int ERR_RESERVED_15 = -15;
    
    // 波特率
    public static final int BAUDRATE_LOW = 0;
    /**
     * Only BAUDRATE_LOW and BAUDRATE_HIGH pass setBaudrate's check, while changeBaudrate forwards
     * any value to DovilaApi.
     */
    public static final int BAUDRATE_HIGH = 3;
    
    // 采样率
    public static final int SAMPLE_RATE_44K = 44100;
    public static final int SAMPLE_RATE_22K = 22050;
    public static final int SAMPLE_RATE_11K = 11025;
    
    // Flow函数的执行结果
    public static final int RESULT_NOT_ENABLED = 1000;
    public static final int RESULT_FAILED = 1001;
    public static final int RESULT_SUCCESS = 1002;
    
    /**
     * Cached copy of the value last accepted by DovilaApi; setBaudrate and changeBaudrate write it
     * only after DovilaApi reports success, and the check methods and initDovilaSDK also assign
     * it.
     */
    public static int baudRate = BAUDRATE_HIGH;
    public static int sampleRate = SAMPLE_RATE_44K;
    
    /**
     * When false, runAutoConfig returns without touching DovilaConfig.
     */
    public static boolean autoConfigEnabled = true;              // 自动配置开关
    public static boolean autoCheckEnabled = true;               // 自动检测开关   
    
    public static int pendingState = 0;
    
    public static boolean initialized = false;                   // 是否已初始化
    public static boolean checkPassed = false;                   // 最近一次检测是否通过
    /**
     * Set true while a probe is running; setAutoCheck keeps it the inverse of autoCheckEnabled.
     */
    public static boolean autoChecking = false;                  // Dovila是否工作处于自动侦测的状态
    
    static{       
        // The static block runs once at class load, after the field initializers above and before
        // executor below is created, so initDovilaSDK must not use executor.
        setLog(true);                                             // 默认开启日志
        DovilaSDKInterface.initDovilaSDK();                       // 初始化基本参数
    }       
    
    /**
     * Not final, because handleHeadSet replaces it with a new pool after a shutdownNow.
     */
    public static ExecutorService executor = Executors.newFixedThreadPool(1); // 处理耳机检查状态的进程管理器    
    
    /** 指令传送通道，返回结果以0x88 0x81结尾时继续发送后续指令获取剩余数据
     * @param cmd 执行指令
     * @param cmdLen 指令的有效长度
     * @param res 返回的结果
     * @return 返回结果的长度；
     *          ERR_CMD_NULL 表示cmd为空或长度不足
     *          ERR_RES_NULL 表示res为空或长度不足
     *          ERR_CMD_LEN 表示cmdLen不合法
     *          其他不大于0的值表示指令传送失败*/
    public static int transCommand(byte[] cmd, int cmdLen, byte[] res) {
    	LogUtil.debug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
    	
    	// cmd must be at least 5 bytes long, the size of the follow-up command built below.
    	if (cmd == null || cmd.length < 5) {
    		LogUtil.error(TAG,"cmd is null, or too short.");
    		return ERR_CMD_NULL;
        }
        
    	// res must hold at least 250 bytes; longer collected replies are cut to res.length.
    	if (res == null || res.length < 250) {
    		LogUtil.error(TAG,"res is null, or too short.");
    		return ERR_RES_NULL;
        }
        
        // cmdLen is checked against cmd only; after the first round it is reset to 5 for the
        // follow-up command.
        if (cmdLen <= 0 || cmdLen > cmd.length) {
            LogUtil.error(TAG,"cmdLen is less than 0, or larger than length of cmd.");
            return ERR_CMD_LEN;
        }
                
        int length = 0;
        int remain = 0;                                       // 剩余数据的长度
        int all = 0;                                          // 已拷贝进res的长度
        // Starts with the caller's command; each later round sends a follow-up built from the
        // remaining length instead.
        byte[] tempCmd = cmd;                                 // 当前正在处理的cmd
        byte[] temp;                                          // 用于存储中间结果，再拷贝进res
         
        while (true) {
	   		// A fresh 300-byte buffer per round; the last one is still in temp when the loop
	   		// breaks, so its reply is copied after the loop.
	   		temp = new byte[300];
	   		length = DovilaApi.transCommand(tempCmd, cmdLen, temp);
	   		Log.d(TAG,"complete Dovila Api transCommand...");
	               
	   		// Any zero or negative result from DovilaApi is returned as is, even if earlier
	   		// segments were already written into res.
	   		if (length <= 0) {
		    	return length;                                    // 返回报错
		    }
	   		
	   		// A reply counts as a segment only when its last two bytes are 0x88 0x81; any other
	   		// reply, trailer included, is copied after the loop.
	   		if (temp[length-2] != (byte) 0x88 || temp[length-1] != (byte) 0x81) {   // 不是分段返回的数据
	   			break;
	   		}
            	
	   		// A segment ends with a two-byte big-endian remaining count before the marker, e.g.
	   		// bytes 0x01 0x2C give 256 + 44 = 300. The high byte is sign-extended, so a high byte
	   		// of 0x80 or more gives a negative count, which matches neither branch and makes the
	   		// loop send tempCmd again.
	   		remain = temp[length-4]<<8 | temp[length-3]&0xff;    // 获取剩余数据的长度
	   		if (remain > 0) {                                     // 还有数据需要获取
		    	// over is how far this segment's payload (length minus the 4 trailer bytes) would
		    	// run past res; e.g. all = 240, length = 20 and res.length = 250 give 240 + 16 -
		    	// 250 = 6, so only 10 bytes are copied and 250 is returned.
		    	int over = all + length-4 - res.length;
		    	if (over >= 0) {
			    	System.arraycopy(temp, 0, res, all, length-4 - over);
			    	return res.length;
			    }
		    	// The payload fits, so it is appended at offset all and all advances past it.
		    	System.arraycopy(temp, 0, res, all, length-4);
		    	all += length-4;

		    	// The follow-up command carries only the low 8 bits of remain in its last byte;
		    	// e.g. remain = 300 sends 0x2C.
		    	tempCmd = new byte[5];
		    	tempCmd[0] = (byte) 0xF0;
		    	tempCmd[1] = (byte) 0x80;
		    	tempCmd[2] = 0x00;
		    	tempCmd[3] = 0x00;
		    	tempCmd[4] = (byte)remain;
		    	// The next round sends exactly the 5 bytes of the follow-up.
		    	cmdLen = 5;
		   } else if (remain == 0) {                              // 数据已全部获取
		    	// Last segment: total counts all collected payload bytes; the trailer is never
		    	// copied, and the result is truncated to res.length if it would overflow.
		    	int total = all + length-4;
		    	int over = total - res.length;
		    	if (over < 0) {
		    		System.arraycopy(temp, 0, res, all, length-4);
		    		return total;
		    	}
		    	System.arraycopy(temp, 0, res, all, length-4 - over);
		    	return res.length;
		    }
	   		// 长度为负时重新发送当前指令
       }
        
        // Reached only through the break. A plain reply is copied, as far as res has room, at
        // offset all, behind any segments already collected.
        int copy = Math.min(length, res.length - all);
        // With no segments collected, all is 0, so a 12-byte plain reply into a 250-byte res
        // copies 12 bytes and returns 12.
        System.arraycopy(temp, 0, res, all, copy);
        return all + copy;
	}
    
    /** 设置比特率  
     * @param baudrate 波特率类型
     * @return true 表示修改成功
     *          false 表示修改失败   */
    public static boolean setBaudrate(int baudrate) {
        LogUtil.debug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");

        // Other values are rejected before DovilaApi is called, and the cached baudRate stays as
        // it was.
        if (baudrate == BAUDRATE_LOW || baudrate == BAUDRATE_HIGH) {
            // 修改波特率
            if (DovilaApi.changeBaudrate(baudrate)) {
                LogUtil.debug(TAG,"Change baudrate success.");
                baudRate = baudrate;
                return true;
            } else {
                LogUtil.error(TAG,"Change baudrate failed.");
                return false;
            }
        } else {
            LogUtil.error(TAG,"Wrong baudrate.");
            return false;
        }
        
    }
    
    /** 获取比特率
     * @return 返回当前比特率类型 */
    public static int getBaudrate() {
        return baudRate;
    }
    
    /** 设置采样率大小
     * @param sampleRate  采样率
     * @return true 表示设置成功
     * false 表示设置失败   */
    public static boolean setSampleRate(int sampleRate) {
    	LogUtil.debug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");
    	
        // Only the three SAMPLE_RATE_ constants are forwarded; any other value returns false and
        // leaves the cached sampleRate unchanged.
        if (sampleRate == SAMPLE_RATE_44K || sampleRate == SAMPLE_RATE_22K || sampleRate == SAMPLE_RATE_11K) {
            // 修改采样率
            if (DovilaApi.changeSampleRate(sampleRate)) {
                LogUtil.debug(TAG,"Change samplerate success.");
                DovilaSDKInterface.sampleRate = sampleRate;
                return true;
            } else {
                LogUtil.error(TAG,"Change samplerate failed.");
                return false;
            }
        } else {
            LogUtil.error(TAG,"Wrong samplerate.");
            return false;
        }
        
    }
    
    /** 获取采样率
     * @return 返回当前采样率 */
    public static int getSampleRate() {
        return sampleRate;
    }
    
    /** 开启/关闭自动配置
     * @param flag  开启/关闭标志位 */
    public static void setAutoConfig(boolean flag)
    {
    	if(flag)
    	{
    		LogUtil.debug(TAG, "openAutoConfig");
    		autoConfigEnabled = true;
    	}
    	else		
    	{
    		LogUtil.debug(TAG, "closeAutoConfig");
			autoConfigEnabled = false;
    	}
    }
    
    /** 开启/关闭自动检测
     * @param flag  开启/关闭标志位 */
    public static void setAutoCheck(boolean flag)
    {
    	// autoChecking is set to the opposite of the new flag.
    	if(flag)
    	{
    		LogUtil.debug(TAG, "openAutoCheck");
    		autoCheckEnabled = true;
    		autoChecking = false;
    	}
    	else
    	{
    		LogUtil.debug(TAG, "closeAutoCheck");
    		autoCheckEnabled = false;
    		autoChecking = true;
    	}
    }
    
    /** 初始化音频处理 */
    public static void initAudio()
    {
    	DovilaApi.initAudio();
    }
    
    /** 资源释放 */
    public static void uninitAudio()
    {
    	DovilaApi.uninitAudio();
    }
    
    /** 设置log输出打开还是关闭
     * @param flag  开启/关闭log输出  */
    public static void setLog(boolean flag)
    {
    	// Keeps DovilaApi's debug output and LogUtil switched together; the static block calls
    	// this with true before anything else.
    	if(flag)
    	{
    		DovilaApi.debugModel(true);
    		LogUtil.enable();
    	}
    	else
    	{
    		DovilaApi.debugModel(false);
    		LogUtil.disable();
    	}
    }
    /** 使用默认参数初始化SDK */
    public static void initDovilaSDK(){
    	
    	LogUtil.debug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");	
    	
    	// The fields are reset first so the cached values match what is passed to
    	// DovilaApi.initSDK next.
    	baudRate  = BAUDRATE_HIGH;
    	sampleRate = SAMPLE_RATE_44K;
    	DovilaApi.initSDK(baudRate,sampleRate);          // 默认波特率和采样率
    	DovilaApi.setCmdPrefix(true);                    // 开启指令前缀
    	DovilaApi.debugModel(true);                      // 开启调试log的输出
    	DovilaApi.setFileSaveMode(0);                    // 设置文件保存模式
    	
    	LogUtil.debug(TAG, "initDovilaSDK() finished.");
    	
    	// Set only after every DovilaApi call above has returned without throwing.
    	initialized = true;
    }
    
    /** 根据比特率执行自动配置
     * @param baudRate 对应比特率 */
    public static void runAutoConfig(int baudRate, Context context)
    {
    	// The baudRate parameter shadows the static field, so this call never changes the cached
    	// rate.
    	if(!autoConfigEnabled)
    		return;
    	
    	LogUtil.debug(TAG, "Call DovilaSDKInterface.autoConfig(int).");
    	DovilaConfig.autoConfig(baudRate, context);
    }
    
	/** 自动检测当前手机是否能够为Dovila正常工作，需要确保在Dovila可以工作的状态下调用
     * @return 运行结果：
     * RESULT_NOT_ENABLED   未开启自动检测
     * RESULT_FAILED        检测失败
     * RESULT_SUCCESS       检测成功 */
    public static int performAutoCheck(Context context) 
    {
    	// A disabled check returns at once and changes no flags.
    	if(!autoCheckEnabled)
    		return RESULT_NOT_ENABLED;
    	
    	LogUtil.debug(TAG, "Call DovilaSDKInterface.autoCheck().");
    	
    	autoChecking = true;
    	int length = 0;
    	byte[] cmd = new byte[5];
		cmd[0] = (byte) 0xf0;
		cmd[1] = (byte) 0xc3;
		cmd[2] = 0x00;
		cmd[3] = 0x00;
		cmd[4] = 0x00;
		// The probe goes straight to DovilaApi.transCommand, so a segmented reply is not
		// reassembled here; 260 bytes is the buffer handed to it.
		byte[] res = new byte[260];  
		
		// 选择高速通路
		if (setBaudrate(BAUDRATE_HIGH)) 
		{
			// 对高速通路设置对应的配置文件
			runAutoConfig(BAUDRATE_HIGH, context);

			// 发送检查指令
			DovilaApi.setTimeOut(1000);
			length = DovilaApi.transCommand(cmd, cmd.length, res);
			// A pass needs a reply of at least two bytes ending in 0x90 0x00. If it fails at high
			// speed, control falls through to the low-speed attempt below; if switching to high
			// speed fails, the method returns RESULT_FAILED without trying low speed. The timeout
			// is left at 1000 ms on return.
			if (length >= 2 && res[length - 1] == 0x00 && res[length - 2] == (byte) 0x90) 
			{
				LogUtil.debug(TAG, "autoCheck() success. Current baudrate = 14700.");
				autoChecking = false;
				checkPassed = true;
				DovilaSDKInterface.baudRate = BAUDRATE_HIGH;
				return RESULT_SUCCESS;
			} 
		}
		else
		{
			autoChecking = false;
			checkPassed = false;
			return RESULT_FAILED;
		}

		// 如果在高速通路下不通，选择慢速通路
		if (setBaudrate(BAUDRATE_LOW)) 
		{
			// 对慢速通路设置对应的配置文件
			runAutoConfig(BAUDRATE_LOW, context);

			// 发送检查指令
			DovilaApi.setTimeOut(1000);
			// Same probe and pass test as the high-speed attempt, after switching to BAUDRATE_LOW
			// and applying its configuration.
			length = DovilaApi.transCommand(cmd, cmd.length, res);
			if (length >= 2 && res[length - 1] == 0x00 && res[length - 2] == (byte) 0x90) 
			{
				LogUtil.debug(TAG, "autoCheck() success. Current baudrate = 3675.");
				autoChecking = false;
				checkPassed = true;
				baudRate = BAUDRATE_LOW;
				return RESULT_SUCCESS;
			}
		}
		else
		{
			autoChecking = false;
			checkPassed = false;
			return RESULT_FAILED;
		}
			
		// Reached only when both baud rates could be set but neither probe passed.
		LogUtil.error(TAG, "autoCheck() failed. Current baudrate = 3675.");
    	autoChecking = false;
    	checkPassed = false;
		return RESULT_FAILED;
	}
	
	
	/** 根据已有的配置文件选择通路，检测当前手机是否能够为Dovila正常工作
     * @return 运行结果：
     * RESULT_NOT_ENABLED   未开启自动检测
     * RESULT_FAILED        检测失败
     * RESULT_SUCCESS       检测成功 */
    public static int performConfigAutoCheck(Context context) 
    {
    	// Unlike performAutoCheck, no configuration is applied here; a stored configuration only
    	// decides which baud rate to use.
    	if(!autoCheckEnabled)
    		return RESULT_NOT_ENABLED;
    	
    	// 找到当前存在的config
  
    		MobileConfig configLow = DovilaConfig.loadConfig(BAUDRATE_LOW,context);
    		// Both configurations are loaded; a null result means none is stored for that baud
    		// rate.
    		MobileConfig configHigh = DovilaConfig.loadConfig(BAUDRATE_HIGH,context);
    		
			// 如果高速通路可以，使用高速通路。否则使用低速通路
			if(configLow == null && configHigh == null)
			{  
				// With neither configuration stored, the method fails before any flag or baud rate
				// is touched.
				return RESULT_FAILED;
			}
			else
			{
				// High speed wins when both configurations exist; low speed is used only when just
				// the low one is present.
				if( configHigh != null)
				{	
    				if(!setBaudrate(BAUDRATE_HIGH))
    				{
		    			autoChecking = false;
		    			checkPassed = false;
		    			return RESULT_FAILED;
    				}
    				baudRate = BAUDRATE_HIGH;
    				
				}
				else if( configLow != null)
				{	
				
    				if(!setBaudrate(BAUDRATE_LOW))
    				{
		    			autoChecking = false;
		    			checkPassed = false;
		    			return RESULT_FAILED;
    				}
    				baudRate = BAUDRATE_LOW;
				
				}
			}
		
    	autoChecking = true;
    	int length = 0;
    	byte[] cmd = new byte[5];
		cmd[0] = (byte) 0xf0;
		cmd[1] = (byte) 0xc3;
		cmd[2] = 0x00;
		cmd[3] = 0x00;
		cmd[4] = 0x00;
		byte[] res = new byte[260];  
		
		// 发送检查指令
		DovilaApi.setTimeOut(1000);
		length = DovilaApi.transCommand(cmd, cmd.length, res);
		// Same pass test as performAutoCheck: a reply of at least two bytes ending in 0x90 0x00.
		if (length >= 2 && res[length - 1] == 0x00 && res[length - 2] == (byte) 0x90) 
		{
			if(baudRate == BAUDRATE_LOW)
				LogUtil.debug(TAG, "autoCheck() success. Current baudrate = 3675.");
			else if(baudRate == BAUDRATE_HIGH)	
				LogUtil.debug(TAG, "autoCheck() success. Current baudrate = 14700.");
				
			autoChecking = false;
			checkPassed = true;
			return RESULT_SUCCESS;
		} 
		
		return RESULT_FAILED;
	}
	
	/** 发送检查指令并检测获取到的返回结果
     * @param cmd 用于检查的指令
     * @param res 传递返回结果的buffer
     * @param message 检测成功时输出的日志
     * @return 运行结果：
     * RESULT_FAILED        检测失败
     * RESULT_SUCCESS       检测成功 */
    public static int checkResponse(byte[] cmd, byte[] res, String message) 
    {
    	// 发送检查指令
		int length = DovilaApi.transCommand(cmd, cmd.length, res);
		// Sends cmd.length bytes, so cmd must not be null. Unlike performConfigAutoCheck, both
		// outcomes clear autoChecking and set checkPassed.
		if (length >= 2 && res[length - 1] == 0x00 && res[length - 2] == (byte) 0x90) 
		{
			LogUtil.debug(TAG, message);
			autoChecking = false;
			checkPassed = true;
			return RESULT_SUCCESS;
		} 

		autoChecking = false;
		checkPassed = false;
		return RESULT_FAILED;
	}
	   
	   
    /** 对耳机接入情况的反应
     * @param headsetPlugged 耳机是否插入 */
    public static boolean handleHeadSet(Context context, final boolean headsetPlugged)
    {
    	try
    	{
    		LogUtil.debug(TAG, "handleHeadSet to " + headsetPlugged);
    		if(headsetPlugged) 
            {
	        	// 让媒体音量调至最大
	        	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);                                
	            // Raises the music stream to its maximum with no flags, so no volume UI is shown.
	            audioManager.setStreamVolume(
	            		AudioManager.STREAM_MUSIC, 
	            		audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 
	            		0);                                   
	            
	            LogUtil.debug(TAG, "Set music volumn to max.");  
	                        
	            // 等待耳机稳定后进行设备检查
	            if(executor.isShutdown())
	            	executor = Executors.newFixedThreadPool(1);
	     
	            // Prepares a Looper on the calling thread, not on the executor's thread, if it has
	            // none yet.
	            if(Looper.myLooper() == null)
                	Looper.prepare();
	            
	            // get() blocks the caller until HeadsetCheckTask finishes, at least its 1.5 s wait
	            // plus the probe. The Boolean result is unboxed here.
	            if( (Boolean)executor.submit(new HeadsetCheckTask(context)).get() )	
	            {
	            	LogUtil.error(TAG, "handleHeadSet() success.");
	            	return true;
	            }
	            else
	            {
	            	LogUtil.error(TAG, "handleHeadSet() failed.");
	            	return false;
	            }
            }
            else
            {
            	// 停止运行耳机检查任务
                executor.shutdownNow(); 
        	    // On unplug, shutdownNow interrupts a running check task, so a caller blocked in
        	    // get() receives an exception rather than a result.
        	    DovilaApi.uninitAudio();
        	    return true;
            }
    	}
    	catch(Throwable e)
    	{
    		// Rethrows any Throwable, including the checked InterruptedException or
    		// ExecutionException from get(), without wrapping it.
    		throw rethrow(e);
    	}    
    }
    
    /** 获取配置文件版本号
     * @return 配置文件版本号 */
    public static String getConfigPath(Context context)
    {
    	// Returns whatever DovilaConfig.getConfigVersion reports for this context.
    	return DovilaConfig.getConfigVersion(context);
    }
        
    /** 保存配置文件
     * @param configString 配置文件的内容字符串 */
    public static void saveConfig(String configString, int baudRate, Context context) 
    {
        // Stores the configuration for the given baud rate through DovilaConfig; the cached
        // baudRate field is not changed.
        DovilaConfig.applyConfigString(configString, baudRate, context);
    }
    
	/**
	 * 更改波特率
	 * 
	 * @param baudrateType
	 *            波特率类型
	 * @return 出现异常时返回false，否则返回true
	 */
	public static boolean changeBaudrate(int baudrateType) {
		// Unlike setBaudrate there is no range check, and true is returned whenever DovilaApi does
		// not throw; a false result from DovilaApi leaves baudRate unchanged but still returns
		// true.
		boolean result = false;
		try {
			result = DovilaApi.changeBaudrate(baudrateType);
			if (result) {
				baudRate = baudrateType;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
			return false;
		}
		LogUtil.info(TAG, "Success:change baudrate to " + baudrateType);
		return true;
	}
	
	/**
	 * 更改采样率
	 * 
	 * @param sampleRate
	 *            11025, 22050, 44100
	 * @return 出现异常时返回false，否则返回true
	 */
	public static boolean changeSampleRate(int sampleRate) {
		// Same pattern as changeBaudrate: no range check, and true unless DovilaApi throws.
		boolean result = false;
		try {
			result = DovilaApi.changeSampleRate(sampleRate);
			if (result) {
				DovilaSDKInterface.sampleRate = sampleRate;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
			return false;
		}
		LogUtil.info(TAG, "Success:change samplerate to " + sampleRate);
		return true;
	}
	
	/**
	 * The debug helpers below print and swallow any exception, so callers get no sign of failure.
	 */
	public static void debugFile(boolean isExCreate, boolean isInnerCreate,
			boolean isExSave, boolean isInnerSave, String globalCmd) {
		try {
			DovilaApi.debugFile(isExCreate, isInnerCreate, isExSave,
					isInnerSave, globalCmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void debugModel(boolean isOpenLog) {
		try {
			DovilaApi.debugModel(isOpenLog);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void debugModel(boolean isOpenLog, boolean isWriteLogToFile,
			boolean isUpdateUI) {
		try {
			DovilaApi.debugModel(isOpenLog, isWriteLogToFile, isUpdateUI);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only when DovilaApi.fixWave throws.
	 */
	public static boolean fixWave(boolean isFix) {
		try {
			DovilaApi.fixWave(isFix);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 获取Dovila SDK 的版本信息
	 * 
	 * @return SDK版本号
	 */
	public static String getSdkVersion() {
		// On an exception an empty string is returned instead of throwing.
		String version = "";
		try {
			version = DovilaApi.getSdkVersion();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
			return "";
		}
		return version;
	}
	
	/**
	 * 根据配置参数来初始化SDK
	 * 
	 * @param baudrateType
	 *            波特率类型
	 * @param sampleRate
	 *            11025, 22050, 44100
	 * @return true 表示初始化成功, false 表示初始化失败
	 */
	public static boolean initSDK(int baudrateType, int sampleRate) {
			// Unlike initDovilaSDK, this leaves the cached baudRate and sampleRate fields
			// unchanged.
			try {
				DovilaApi.initSDK(baudrateType, sampleRate);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.error(TAG,
						"Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
				return false;
			}
			LogUtil.info(TAG, "Success: InitSDK Success, baudrate = " + baudrateType
					+ ", samplerate = " + sampleRate);
			return true;
		}
		
	/**
	 * 注册文件运行时所需要工具类，以便运行时使用工具类中定义的函数
	 * 
	 * @param fileUtilsClass
	 *            定义的文件操作类
	 * @return true 注册成功, false 注册失败
	 */
	public static boolean registerFileUtils(Class fileUtilsClass) {

			try {
				DovilaApi.registerFileUtils(fileUtilsClass);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.error(TAG,
						"Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
				return false;
			}
			LogUtil.info(TAG, "Success: RegisterFileUtils Success");
			return true;

		}

	/**
	 * Exceptions are printed and swallowed; no result is reported.
	 */
	public static void setAbsZero(boolean isFirstResult) {
		try {
			DovilaApi.setAbsZero(isFirstResult);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置是否为指令添加前缀
	 * 
	 * @param ifAddPrefix
	 *            true = 启用 false = 不启用
	 * @return true 函数修改成功, false 函数修改失败
	 */
	public static boolean setCmdPrefix(boolean ifAddPrefix) {

			try {
				DovilaApi.setCmdPrefix(ifAddPrefix);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.error(TAG,
						"Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
				return false;
			}
			LogUtil.info(TAG, "Success: Set CmdPrefix to " + ifAddPrefix);
			return true;
		}
		
	/**
	 * The remaining setters share one pattern: forward the value, return false only if DovilaApi
	 * throws, otherwise log and return true.
	 */
	public static boolean setFileSaveMode(int mode) {
		try {
			DovilaApi.setFileSaveMode(mode);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
			return false;
		}
		LogUtil.info(TAG, "Success: set FileSaveMode to " + mode);
		return true;
	}

	/**
	 * Stores the size, then tears audio down and starts it again; setInitTrackBufferArgs performs
	 * only the first step.
	 */
	public static boolean setAudioTrackBuffer(int bufferSize) {
		try {
			DovilaApi.setInitTrackBufferArgs(bufferSize);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
			return false;
		}
		LogUtil.info(TAG, "Success: set AudioTrackBuffer to " + bufferSize);
		return true;
	}

	/**
	 * Record-buffer counterpart of setAudioTrackBuffer: store the size, then run uninitAudio and
	 * initAudio.
	 */
	public static boolean setAudioRecordBuffer(int bufferSize) {
		try {
			DovilaApi.setInitBufferArgs(bufferSize);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
			return false;
		}
		LogUtil.info(TAG, "Success: set AudioRecordBuffer to " + bufferSize);
		return true;
	}

	public static boolean setPreLength(int length) {
		try {
			DovilaApi.setPreLength(length);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
			return false;
		}
		LogUtil.info(TAG, "Success: set setPreLength to " + length);
		return true;
	}

	public static boolean setEndLength(int length) {
		try {
			DovilaApi.setEndLength(length);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
			return false;
		}
		LogUtil.info(TAG, "Success: set setEndLength to " + length);
		return true;
	}

	public static boolean setPlayDelay(int length) {
		try {
			DovilaApi.setPlayDelay(length);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
			return false;
		}
		LogUtil.info(TAG, "Success: set PlayDelay to " + length);
		return true;
	}

	public static boolean setMaxAmplitude(int recordMaxAmplitude) {
		try {
			DovilaApi.setMaxAmplitude(recordMaxAmplitude);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
			return false;
		}
		LogUtil.info(TAG, "Success: set MaxAmplitude to " + recordMaxAmplitude);
		return true;
	}

	public static boolean setMinAvailableAmplitude(int recordMinAmplitude) {
		try {
			DovilaApi.setMinAvailableAmplitude(recordMinAmplitude);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
			return false;
		}
		LogUtil.info(TAG, "Success: set MinAvailableAmplitude to " + recordMinAmplitude);
		return true;
	}

	/**
	 * The check paths overwrite this: performAutoCheck sets 1000 ms and HeadsetCheckTask sets 3000
	 * ms afterwards.
	 */
	public static boolean setTimeOut(int timeOutMilliSecond) {
		try {
			DovilaApi.setTimeOut(timeOutMilliSecond);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
			return false;
		}
		LogUtil.info(TAG, "Success: set Timeout to " + timeOutMilliSecond);
		return true;
	}

	/**
	 * 设置录音缓冲区的初始化参数
	 * 
	 * @param BufferArgs
	 * @return true：配置成功，false：配置失败
	 */
	public static boolean setInitBufferArgs(int BufferArgs) {
		// Stores the record-buffer size without restarting audio, unlike setAudioRecordBuffer.
		try {
			DovilaApi.setInitBufferArgs(BufferArgs);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
			return false;
		}
		LogUtil.info(TAG, "Success: setInitBuffer ");
		return true;
	}

	/**
	 * Stores the track-buffer size without restarting audio, unlike setAudioTrackBuffer.
	 */
	public static boolean setInitTrackBufferArgs(int TrackBufferArgs) {
		try {
			DovilaApi.setInitTrackBufferArgs(TrackBufferArgs);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG,
					"Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
			return false;
		}
		LogUtil.info(TAG, "Success: setInitTrackBuffer ");
		return true;
	}

	// 不声明受检异常而将其原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked Throwable escape, with T inferred as RuntimeException
		// at the call site, so callers need no throws clause. It always throws; the return type
		// exists only so callers can write throw rethrow(e).
		throw (T) thrown;
	}
}
