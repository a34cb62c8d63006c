/*
 * Static facade over DovilaApi that checks arguments, keeps the current baud-rate code, sample
 * rate and headset state in static fields, and turns driver exceptions into boolean results.
 * Loading the class runs the static initializer, which enables logging and initializes the SDK
 * before any method is called. transCommand reassembles a response that arrives in chunks by
 * asking for the rest until it has it all. runAutoCheck and runAutoCheckFromConfig probe the
 * device with a fixed command and record the baud rate that worked. handleHeadSet runs that probe
 * on the single-thread executor through HeadsetCheckTask and waits for its answer; the static
 * state is shared without locking.
 */
package com.cylalix.audio.driver.IV;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.IV.DovilaConfig;
import com.cylalix.audio.config.IV.MobileConfig;
import com.cylalix.audio.driver.core.IV.DovilaApi;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DovilaSDKInterface 
{
	public static final String TAG = "DovilaSDKInterface";
	
	public static final String AUTO_CHECK_ACTION = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";
	public static final String DOVILA_STATE_KEY = "Dovila State";
	public static final String HEADSET_PLUG_STATE_KEY = "Headset Plug State";
	/**
	 * Negative codes returned by transCommand when an argument check fails; any positive return
	 * from that method is instead a byte count.
	 */
	public static final int ERR_CMD_NULL = -11;
	public static final int ERR_RES_NULL = -12;
	public static final int ERR_CMD_LEN = -13;
	public static final int ERR_BAUDRATE_INVALID = -14;
	public static final int ERR_SAMPLERATE_INVALID = -15;
	/**
	 * Baud-rate codes handed unchanged to DovilaApi.changeBaudrate; they are the selector values 0
	 * and 3, not bit rates, and switchBaudrate accepts only these two.
	 */
	public static final int BAUDRATE_3675 = 0;
	public static final int BAUDRATE_14700 = 3;
	/**
	 * The only sample rates switchSampleRate accepts.
	 */
	public static final int SAMPLERATE_44100 = 44100;
	public static final int SAMPLERATE_22050 = 22050;
	public static final int SAMPLERATE_11025 = 11025;
	/**
	 * Outcomes of runAutoCheck and runAutoCheckFromConfig; DISABLED is returned before any I/O
	 * when autoCheckEnabled is false.
	 */
	public static final int RESULT_DISABLED = 1000;
	public static final int RESULT_FAILED = 1001;
	public static final int RESULT_SUCCESS = 1002;
	/**
	 * Last baud-rate code the driver accepted; it starts as 3 here and initDovilaSDK overwrites it
	 * with the same code.
	 */
	public static int baudrate;
	public static int sampleRate;
	/**
	 * When false, autoConfig does nothing, and runAutoCheck probes with whatever driver settings
	 * are current.
	 */
	public static boolean autoConfigEnabled;
	public static boolean autoCheckEnabled;
	public static int defaultSaveMode;
	public static boolean sdkInitialized;
	/**
	 * True after the last probe got a reply ending in -112, 0, and cleared when a probe fails.
	 */
	public static boolean headsetReady;
	/**
	 * Set while an auto check is in progress; setAutoCheck(false) also sets it.
	 */
	public static boolean autoCheckRunning;
	/**
	 * A single worker thread, so headset checks submitted by handleHeadSet run one at a time;
	 * handleHeadSet replaces it once it has been shut down.
	 */
	public static ExecutorService executor;
	
	static 
	{
		baudrate = 3;
		sampleRate = SAMPLERATE_44100;
		autoConfigEnabled = true;
		autoCheckEnabled = true;
		defaultSaveMode = 0;
		sdkInitialized = false;
		headsetReady = false;
		autoCheckRunning = false;
		executor = Executors.newFixedThreadPool(1);
		
		// Runs once on class load: logging is switched on first so the debug lines written by
		// initDovilaSDK are logged, then the SDK is initialized with the 14700 code and 44100 Hz.
		setLog(true);
		initDovilaSDK();
	}
	
	/**
	 * Sends cmd[0..cmdLen) and copies the response into res. It returns the number of bytes
	 * stored, a negative ERR_ code for bad arguments, or the driver's own non-positive result; in
	 * that last case, bytes already copied in earlier rounds are not counted. cmd must hold at
	 * least 5 bytes and res at least 250.
	 */
	public static int transCommand(byte[] cmd, int cmdLen, byte[] res)
	{
		DovilaLog.debug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
		
		if (cmd == null || cmd.length < 5)
		{
			DovilaLog.error(TAG, "cmd is null, or too short.");
			return ERR_CMD_NULL;
		}
		
		if (res == null || res.length < 250)
		{
			DovilaLog.error(TAG, "res is null, or too short.");
			return ERR_RES_NULL;
		}
		
		if (cmdLen <= 0 || cmdLen > cmd.length)
		{
			DovilaLog.error(TAG, "cmdLen is less than 0, or larger than length of cmd.");
			return ERR_CMD_LEN;
		}
		
		// Number of bytes of res filled by earlier chunks; each new chunk is written starting
		// here.
		int posResult = 0;
		
		// A response ending in 0x88 0x81 carries the remaining length before the trailer;
		// keep fetching chunks until the whole response has been read.
		while (true)
		{
	        // A fresh 300-byte buffer for each round; the driver's count is clamped to this size
	        // below, so a larger count cannot index past it.
	        byte[] buffer = new byte[300];
			int ret = DovilaApi.transCommand(cmd, cmdLen, buffer);
			Log.d(TAG, "complete Dovila Api transCommand...");
			if (ret <= 0)
			{
				return ret;
			}
			ret = Math.min(ret, buffer.length);
			
			// ret >= 4 keeps the four reads from the end of the chunk inside the buffer.
			if (ret >= 4 && buffer[ret - 2] == -120 && buffer[ret - 1] == -127)
			{
				// Big-endian length taken from the two bytes before the trailer. The high byte is
				// not masked, so a high byte of 0x80 or more sign-extends and gives a negative
				// length. For example, the bytes 0x00 0x20 give 32.
				int dataLen = (buffer[ret - 4] << 8) | (buffer[ret - 3] & 255);
				if (dataLen > 0)
				{
					// Bytes held so far plus this chunk without its 4-byte length-and-trailer
					// tail; if that reaches res.length, the chunk is cut to fit and the call ends
					// with res full.
					int length = posResult + (ret - 4);
					if (length - res.length >= 0)
					{
						int count = res.length - posResult;
						System.arraycopy(buffer, 0, res, posResult, count);
						return posResult + count;
					}
					else
					{
						System.arraycopy(buffer, 0, res, posResult, ret - 4);
						posResult += ret - 4;
						// The next round sends the 5-byte request -16, -128, 0, 0 followed by the
						// low byte of dataLen, in a new array, so the caller's cmd is never
						// written. Trace: a 100-byte chunk ending 0x00 0x20 0x88 0x81 stores 96
						// bytes, sets posResult to 96 and asks for 32 more; a following 36-byte
						// chunk ending 0x00 0x00 0x88 0x81 stores 32 and returns 128.
						cmdLen = 5;
						cmd = new byte[5];
						cmd[0] = -16;
						cmd[1] = -128;
						cmd[2] = 0;
						cmd[3] = 0;
						cmd[4] = (byte)dataLen;
					}
				}
				else if (dataLen == 0)
				{
					// A zero length marks the last chunk: its data without the tail is appended
					// and the running total is returned.
					int length = posResult + (ret - 4);
					if (length - res.length >= 0)
					{
						int count = res.length - posResult;
						System.arraycopy(buffer, 0, res, posResult, count);
						return posResult + count;
					}
					else
					{
						System.arraycopy(buffer, 0, res, posResult, ret - 4);
						return posResult + ret - 4;
					}
				}
				// a negative length resends the same command
			}
			else
			{
				// Without the trailer, the whole chunk is taken as the final data, cut to the
				// space left in res.
				int count = Math.min(ret, res.length - posResult);
				System.arraycopy(buffer, 0, res, posResult, count);
				return posResult + count;
			}
		}
	}
	
	/**
	 * Only the two BAUDRATE_ codes are tried. The field changes only when the driver reports
	 * success, so a false return leaves the previous code in place.
	 */
	public static boolean switchBaudrate(int baudrate)
	{
		DovilaLog.debug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");
		
		if (baudrate != BAUDRATE_3675 && baudrate != BAUDRATE_14700)
		{
			DovilaLog.error(TAG, "Wrong baudrate.");
			return false;
		}
		else if (DovilaApi.changeBaudrate(baudrate))
		{
			DovilaLog.debug(TAG, "Change baudrate success.");
			DovilaSDKInterface.baudrate = baudrate;
			return true;
		}
		else
		{
			DovilaLog.error(TAG, "Change baudrate failed.");
			return false;
		}
	}
	
	public static int getBaudrate()
	{
		return baudrate;
	}
	
	/**
	 * Same pattern as switchBaudrate, for the three SAMPLERATE_ values.
	 */
	public static boolean switchSampleRate(int sampleRate)
	{
		DovilaLog.debug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");
		
		if (sampleRate != SAMPLERATE_44100
				&& sampleRate != SAMPLERATE_22050
				&& sampleRate != SAMPLERATE_11025)
		{
			DovilaLog.error(TAG, "Wrong samplerate.");
			return false;
		}
		else if (DovilaApi.changeSampleRate(sampleRate))
		{
			DovilaLog.debug(TAG, "Change samplerate success.");
			DovilaSDKInterface.sampleRate = sampleRate;
			return true;
		}
		else
		{
			DovilaLog.error(TAG, "Change samplerate failed.");
			return false;
		}
	}
	
	public static int getSampleRate()
	{
		return sampleRate;
	}
	
	public static void setAutoConfig(boolean flag)
	{
		if (flag)
		{
			DovilaLog.debug(TAG, "openAutoConfig");
			autoConfigEnabled = true;
		}
		else
		{
			DovilaLog.debug(TAG, "closeAutoConfig");
			autoConfigEnabled = false;
		}
	}
	
	/**
	 * Enabling clears autoCheckRunning; disabling sets it to true.
	 */
	public static void setAutoCheck(boolean flag)
	{
		if (flag)
		{
			DovilaLog.debug(TAG, "openAutoCheck");
			autoCheckEnabled = true;
			autoCheckRunning = false;
		}
		else
		{
			DovilaLog.debug(TAG, "closeAutoCheck");
			autoCheckEnabled = false;
			autoCheckRunning = true;
		}
	}
	
	public static void initAudio()
	{
		DovilaApi.initAudio();
	}
	
	public static void uninitAudio()
	{
		DovilaApi.uninitAudio();
	}
	
	/**
	 * Keeps the driver's debug mode and DovilaLog output switched together.
	 */
	public static void setLog(boolean flag)
	{
		if (flag)
		{
			DovilaApi.debugModel(true);
			DovilaLog.enable();
		}
		else
		{
			DovilaApi.debugModel(false);
			DovilaLog.disable();
		}
	}
	
	/**
	 * Resets the stored rates to the 14700 code and 44100 Hz and passes them to the driver. It
	 * then turns on the command prefix and driver debug mode and sets file save mode 0. The static
	 * initializer calls this, so any later call applies the same defaults again.
	 */
	public static void initDovilaSDK()
	{
		DovilaLog.debug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");
		baudrate = BAUDRATE_14700;
		sampleRate = SAMPLERATE_44100;
		DovilaApi.initSDK(baudrate, sampleRate);
		DovilaApi.setCmdPrefix(true);
		DovilaApi.debugModel(true);
		DovilaApi.setFileSaveMode(0);
		DovilaLog.debug(TAG, "initDovilaSDK() finished.");
		sdkInitialized = true;
	}
	
	/**
	 * Applies the saved driver settings for the given baud-rate code through DovilaConfig, unless
	 * autoConfigEnabled is false.
	 */
	public static void autoConfig(int baudrate, Context context)
	{
		if (!autoConfigEnabled)
		{
			return;
		}
		
		DovilaLog.debug(TAG, "Call DovilaSDKInterface.autoConfig(int).");
		DovilaConfig.autoConfig(baudrate, context);
	}
	
	/**
	 * Probes at the 14700 code first and falls back to the 3675 code. Each attempt switches the
	 * baud rate, applies autoConfig for it, sets a 1000 ms driver timeout and sends a fixed 5-byte
	 * command. Every return after the enable check clears autoCheckRunning and sets headsetReady
	 * to the outcome. The timeout stays at 1000 ms for the caller to restore.
	 */
	public static int runAutoCheck(Context context)
	{
		if (!autoCheckEnabled)
		{
			return RESULT_DISABLED;
		}
		
		DovilaLog.debug(TAG, "Call DovilaSDKInterface.autoCheck().");
		autoCheckRunning = true;
		byte[] cmd = new byte[]{-16,-61,0,0,0};
		byte[] res = new byte[260];
		
		// If the driver rejects this first switch, the method fails at once without trying the
		// 3675 code.
		if (!switchBaudrate(BAUDRATE_14700))
		{
			autoCheckRunning = false;
			headsetReady = false;
			return RESULT_FAILED;
		}
		else
		{
			autoConfig(BAUDRATE_14700, context);
			
			DovilaApi.setTimeOut(1000);
			
			// Calls the driver directly rather than this class's transCommand, so there is no
			// chunk reassembly, and res only needs the 260 bytes allocated above.
			int ret = DovilaApi.transCommand(cmd, cmd.length, res);
			// A reply counts as good only when it has at least 2 bytes and ends with -112 then 0.
			// The length test comes first, so res[ret-2] is never read when ret is below 2.
			if (ret < 2 || res[ret-1] != 0 || res[ret-2] != -112)
			{
				if (!switchBaudrate(BAUDRATE_3675))
				{
					autoCheckRunning = false;
					headsetReady = false;
					return RESULT_FAILED;
				}
				else
				{
					autoConfig(BAUDRATE_3675, context);
					
					DovilaApi.setTimeOut(1000);
					
					ret = DovilaApi.transCommand(cmd, cmd.length, res);
					if (ret < 2 || res[ret-1] != 0 || res[ret-2] != -112)
					{
						DovilaLog.error(TAG, "autoCheck() failed. Current baudrate = 3675.");
						autoCheckRunning = false;
						headsetReady = false;
						return RESULT_FAILED;
					}
					else
					{
						DovilaLog.debug(TAG, "autoCheck() success. Current baudrate = 3675.");
						autoCheckRunning = false;
						headsetReady = true;
						baudrate = BAUDRATE_3675;
						return RESULT_SUCCESS;
					}
				}
			}
			else
			{
				DovilaLog.debug(TAG, "autoCheck() success. Current baudrate = 14700.");
				autoCheckRunning = false;
				headsetReady = true;
				baudrate = BAUDRATE_14700;
				return RESULT_SUCCESS;
			}
		}
	}
	
	/**
	 * Uses saved configuration instead of trial and error. The 14700-code config is preferred when
	 * both exist, and with neither the method returns RESULT_FAILED without touching the flags. It
	 * then sends one probe at the chosen rate with the same success test as runAutoCheck, but does
	 * not call autoConfig.
	 */
	public static int runAutoCheckFromConfig(Context context)
	{
		if (!autoCheckEnabled)
		{
			return RESULT_DISABLED;
		}
		
		MobileConfig cfg1 = DovilaConfig.loadConfig(BAUDRATE_3675, context);
		MobileConfig cfg2 = DovilaConfig.loadConfig(BAUDRATE_14700, context);
		
		if (cfg1 != null || cfg2 != null)
		{
			if (cfg2 != null)
			{
				if (!switchBaudrate(BAUDRATE_14700))
				{
					autoCheckRunning = false;
					headsetReady = false;
					return RESULT_FAILED;
				}
				else
				{
					baudrate = BAUDRATE_14700;
				}
			}
			else if (cfg1 != null)
			{
				if (!switchBaudrate(BAUDRATE_3675))
				{
					autoCheckRunning = false;
					headsetReady = false;
					return RESULT_FAILED;
				}
				else
				{
					baudrate = BAUDRATE_3675;
				}
			}
		}
		else
		{
			return RESULT_FAILED;
		}
		
		autoCheckRunning = true;
		byte[] cmd = new byte[]{-16,-61,0,0,0};
		byte[] res = new byte[260];
		
		DovilaApi.setTimeOut(1000);
		
		int ret = DovilaApi.transCommand(cmd, cmd.length, res);
		if (ret < 2 || res[ret-1] != 0 || res[ret-2] != -112)
		{
			return RESULT_FAILED;
		}
		else
		{
			if (baudrate == BAUDRATE_3675)
			{
				DovilaLog.debug(TAG, "autoCheck() success. Current baudrate = "+"3675"+".");
			}
			else if (baudrate == BAUDRATE_14700)
			{
				DovilaLog.debug(TAG, "autoCheck() success. Current baudrate = "+"14700"+".");
			}

			autoCheckRunning = false;
			headsetReady = true;
			return RESULT_SUCCESS;
		}
	}
	
	/**
	 * Sends the whole of cmd with no argument checks and applies the same success test. It updates
	 * headsetReady and clears autoCheckRunning either way; logMsg is logged only on success.
	 */
	public static int verifyCommand(byte[] cmd, byte[] res, String logMsg)
	{
		int ret = DovilaApi.transCommand(cmd, cmd.length, res);
		if (ret < 2 || res[ret-1] != 0 || res[ret-2] != -112)
		{
			autoCheckRunning = false;
			headsetReady = false;
			return RESULT_FAILED;
		}
		else
		{
			DovilaLog.debug(TAG, logMsg);
			autoCheckRunning = false;
			headsetReady = true;
			return RESULT_SUCCESS;
		}
	}
	
	/**
	 * On connect, raises music volume to its maximum with no UI flag (0), runs HeadsetCheckTask on
	 * the executor and blocks in get() until it returns; task exceptions reach the caller as
	 * ExecutionException. On disconnect, shutdownNow interrupts any running check, audio is
	 * released and true is returned.
	 */
	public static boolean handleHeadSet(Context context, boolean bConnect) throws InterruptedException, ExecutionException
	{
		DovilaLog.debug(TAG, "handleHeadSet to "+bConnect);
		if (bConnect)
		{
			AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			manager.setStreamVolume(
					  AudioManager.STREAM_MUSIC, 
					  manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 
					  0); 
			DovilaLog.debug(TAG, "Set music volumn to max.");
			
			// A disconnect leaves the executor shut down, so the next connect needs a new one
			// before it can submit.
			if (executor.isShutdown())
			{
				executor =Executors.newFixedThreadPool(1);
			}
			
			// Prepares a Looper for the calling thread only when it has none, since Looper.prepare
			// throws if one already exists.
			if (Looper.myLooper() == null)
			{
				Looper.prepare();
			}

			Future<Boolean> service = executor.submit(new HeadsetCheckTask(context));
			if (Boolean.valueOf(service.get().booleanValue()))
			{
				DovilaLog.error(TAG, "handleHeadSet() success.");
				return true;
			}
			else
			{
				DovilaLog.error(TAG, "handleHeadSet() failed.");
				return false;
			}
		}
		else
		{
			executor.shutdownNow();
			DovilaApi.uninitAudio();
			return true;
		}
	}
	
	public static String readConfig(Context context)
	{
		return DovilaConfig.getConfigText(context);
	}
	
	/**
	 * Hands the cfg text to DovilaConfig to load for the given baud-rate code.
	 */
	public static void saveConfig(String cfg, int baudrate, Context context)
	{
		DovilaConfig.loadConfigFromXml(cfg, baudrate, context);
	}
	
	/**
	 * Unlike switchBaudrate, this passes any value to the driver. It returns false only when the
	 * driver throws and true otherwise; the field is updated only when the driver reports success.
	 */
	public static boolean changeBaudrate(int baudrate)
    {
        try
        {
            if(DovilaApi.changeBaudrate(baudrate))
                DovilaSDKInterface.baudrate = baudrate;
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG, "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success:change baudrate to " + baudrate);
        return true;
    }
    
    /**
     * Same contract as changeBaudrate, with no check against the SAMPLERATE_ values.
     */
    public static boolean changeSampleRate(int sampleRate)
    {
        try
        {
            if(DovilaApi.changeSampleRate(sampleRate))
                DovilaSDKInterface.sampleRate = sampleRate;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG, "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success:change samplerate to " + sampleRate);
        return true;
    }
    
    /**
     * Driver exceptions are printed and otherwise ignored, so the caller gets no failure signal.
     */
    public static void debugFile(boolean isAudio, boolean changeSampleRateTo, boolean isPrintLog, boolean isPrintStdout, String outPath)
    {
        try
        {
            DovilaApi.debugFile(isAudio, changeSampleRateTo, isPrintLog, isPrintStdout, outPath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }

    /**
     * SDK日志打印控制
     */
    public static void debugModel(boolean flag)
    {
        try
        {
            DovilaApi.debugModel(flag);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    
    /**
     * SDK日志打印控制
     */
    public static void debugModel(boolean isDebugModel, boolean isPostLcsLog, boolean isLogFile)
    {
        try
        {
            DovilaApi.debugModel(isDebugModel,  isPostLcsLog, isLogFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * 波形校正方法
     */
    public static boolean fixWave(boolean isFix)
    {
        try
        {
            DovilaApi.fixWave(isFix);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Returns an empty string when the driver throws.
     */
    public static String getSdkVersion()
    {
        try
        {
            return DovilaApi.getSdkVersion();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG, "Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
        }
        return "";
    }
   
    /**
     * Unlike initDovilaSDK, this does not store the rates in the static fields or set
     * sdkInitialized, so getBaudrate and getSampleRate keep their earlier values.
     */
    public static boolean initSDK(int baudrate, int sampleRate)
    {
        try
        {
            DovilaApi.initSDK(baudrate, sampleRate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG, "Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
            return false;
        }
        DovilaLog.info(TAG, "Success: InitSDK Success, baudrate = " + baudrate + ", samplerate = " + sampleRate);
        
        return true;
    }
    
    public static boolean registerFileUtils(Class fileUntils)
    {
        try
        {
            DovilaApi.registerFileUtils(fileUntils);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG, "Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
            return false;
        }
        DovilaLog.info(TAG, "Success: RegisterFileUtils Success");
        return true;
    }
    
    /**
     * Exceptions are only printed.
     */
    public static void setAbsZero(boolean absZero)
    {
        try
        {
            DovilaApi.setAbsZero(absZero);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * 是否设置指令前缀
     */
    public static boolean setCmdPrefix(boolean isCmdPrefix)
    {
        try
        {
            DovilaApi.setCmdPrefix(isCmdPrefix);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG, "Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success: Set CmdPrefix to " + isCmdPrefix);
        return true;
    }
    
    public static boolean setFileSaveMode(int fileSaveMode)
    {
        try
        {
            DovilaApi.setFileSaveMode(fileSaveMode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG, "Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success: set FileSaveMode to " + fileSaveMode);
        return true;
    }
    
    /**
     * The size is set before audio is released and initialized again, so the re-created audio is
     * set up with the new value already in place; the record variant below does the same through
     * setInitBufferArgs.
     */
    public static boolean setAudioTrackBuffer(int audioTrackBuffer)
    {
        try
        {
            DovilaApi.setInitTrackBufferArgs(audioTrackBuffer);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG,"Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success: set AudioTrackBuffer to "+audioTrackBuffer);
        return true;
    }
    
    public static boolean setAudioRecordBuffer(int audioRecordBuffer)
    {
        try
        {
            DovilaApi.setInitBufferArgs(audioRecordBuffer);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG,"Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success: set AudioRecordBuffer to "+audioRecordBuffer);
        return true;
    }
    
    public static boolean setPreLength(int preLength)
    {
        try
        {
            DovilaApi.setPreLength(preLength);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG,"Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success: set setPreLength to "+preLength);
        return true;
    }
    
    public static boolean setEndLength(int endLength)
    {
        try
        {
            DovilaApi.setEndLength(endLength);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG,"Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success: set setEndLength to "+endLength);
        return true;
    }
    
    public static boolean setPlayDelay(int playDelay)
    {
        try
        {
            DovilaApi.setPlayDelay(playDelay);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG,"Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success: set PlayDelay to "+playDelay);
        return true;
    }
    
    public static boolean setMaxAmplitude(int maxAmplitude)
    {
        try
        {
            DovilaApi.setMaxAmplitude(maxAmplitude);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG,"Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success: set MaxAmplitude to "+maxAmplitude);
        return true;
    }
    
    public static boolean setMinAvailableAmplitude(int minAvailableAmplitude)
    {
        try
        {
            DovilaApi.setMinAvailableAmplitude(minAvailableAmplitude);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG,"Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success: set MinAvailableAmplitude to "+minAvailableAmplitude);
        return true;
    }
    
    
    /**
     * runAutoCheck sets its own 1000 ms timeout, and HeadsetCheckTask sets 3000 ms afterwards, so
     * a headset check overwrites a value set here.
     */
    public static boolean setTimeOut(int timeOut)
    {
        try
        {
            DovilaApi.setTimeOut(timeOut);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG,"Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success: set Timeout to "+timeOut);
        return true;
    }
    
    /**
     * Same driver call as setAudioRecordBuffer, but audio is not restarted.
     */
    public static boolean setInitBufferArgs(int time)
    {
        try
        {
            DovilaApi.setInitBufferArgs(time);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG,"Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success: setInitBuffer ");
        return true;
    }
    
    
    /**
     * Same driver call as setAudioTrackBuffer, but audio is not restarted.
     */
    public static boolean setInitTrackBufferArgs(int time)
    {
        try
        {
            DovilaApi.setInitTrackBufferArgs(time);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DovilaLog.error(TAG,"Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
            return false;
        }
        DovilaLog.info(TAG, "Success: setInitTrackBuffer ");
        return true;
    }
}
