/*
 * Static front over DovilaApi whose state lives in public static fields shared by every method. A
 * static initializer turns logging on and starts the SDK as soon as the class is first used.
 * transCommand sends a command and joins replies split over several frames. runAutoCheck and
 * autoCheckFromConfig pick a working baud code by sending a check command and testing for a reply
 * ending 0x90 0x00. handleHeadSet runs that check on a single-thread executor when plugged in and
 * stops audio when unplugged, and most of the remaining methods wrap one DovilaApi call each in
 * exception handling.
 */
package com.cylalix.audio.driver.I;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.I.DovilaConfig;
import com.cylalix.audio.config.I.MobileConfig;
import com.cylalix.audio.driver.core.I.DovilaApi;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DovilaSDKInterface {

	public static final String TAG = "DovilaSDKInterface";

	public static final String ACTION_AUTO_CHECK = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";
	public static final String ACTION_DOVILA_STATE = "Dovila State";
	public static final String ACTION_HEADSET_PLUG_STATE = "Headset Plug State";

	/**
	 * Error codes returned by transCommand
	 */
	public static final int ERR_CMD_NULL = -11;
	public static final int ERR_RES_NULL = -12;
	public static final int ERR_CMD_LEN = -13;
	public static final int ERR_RESERVED_14 = -14;
	public static final int ERR_RESERVED_15 = -15;

	/**
	 * Codes handed to DovilaApi.changeBaudrate, not rates: the 14700 setting is 3 and the 3675
	 * setting is 0.
	 */
	public static final int BAUDRATE_3675 = 0;
	public static final int BAUDRATE_14700 = 3;
	public static final int SAMPLERATE_44100 = 44100;
	public static final int SAMPLERATE_22050 = 22050;
	public static final int SAMPLERATE_11025 = 11025;

	/**
	 * Results of runAutoCheck, autoCheckFromConfig and sendCheckCommand.
	 */
	public static final int RESULT_DISABLED 	= 1000;
	public static final int RESULT_FAILED 		= 1001;
	public static final int RESULT_SUCCESS 		= 1002;

	/**
	 * Shared static state, written on callers' threads and, through AutoCheckTask, on the executor
	 * thread.
	 */
	public static int baudrate = 3;
	public static int samplerate = 44100;
	public static boolean autoConfigEnabled = true;
	public static boolean autoCheckEnabled = true;
	public static int headsetState = 0;
	public static boolean initialized = false;
	public static boolean autoCheckPassed = false;
	public static boolean autoCheckRunning = false;

	/**
	 * One thread, so submitted checks run one after another; handleHeadSet makes a new one after
	 * an unplug has shut this one down.
	 */
	public static ExecutorService executor = Executors.newFixedThreadPool(1);

	static {
		    // Runs once when the class is first used, so the SDK is started at BAUDRATE_14700 and
		    // 44100 before any command; the executor field above is already set by then.
		    DovilaSDKInterface.setLog(true);
		    DovilaSDKInterface.initDovilaSDK();
		}

	/*
	 * Sends a command and collects the response into recvData. A response
	 * ending in 0x88 0x81 carries only part of the data; the rest is fetched
	 * with a follow-up command. Returns the response length or an error code.
	 */
	public static int transCommand(byte[] inCmd, int cmdLen, byte[] recvData) {
		DovilaLog.debug(TAG , "Call " + TAG + ".transCommand(byte[], int, byte[])");

		// Checks run in order and the first failing one decides the code: inCmd needs at least 5
		// bytes, recvData at least 250, and cmdLen must be 1 to inCmd.length.
		if (inCmd == null || inCmd.length < 5) {
			DovilaLog.error(TAG, "cmd is null, or too short.");
			return ERR_CMD_NULL;
		}

		if (recvData == null || recvData.length < 250) {
			DovilaLog.error( TAG, "res is null, or too short.");
			return ERR_RES_NULL;
		}

		if (cmdLen <= 0 || cmdLen > inCmd.length) {
			DovilaLog.error(TAG, "cmdLen is less than 0, or larger than length of cmd.");
			return ERR_CMD_LEN;
		}

		// curResLen counts the bytes already placed in recvData across frames, and each frame is
		// copied at that offset.
		int cmdRes = 0;
		int responseLen = 0;
		int curResLen = 0;

		// Frames of at least 4 bytes ending 0x88 0x81 carry a two-byte count before the marker
		// whose high byte is not masked, so it is signed: 0x00 0x20 gives 32 and 0xFF 0x10 gives
		// -240. A positive count asks for more, zero ends the reply, and a negative count drops
		// the frame and resends the same command. The loop ends only on an error, a final frame or
		// a full recvData.
		while (true) {
			// A fresh 300-byte buffer each round, so a shorter reply holds no bytes from the last
			// frame.
			byte[] curRes = new byte[300];
			cmdRes = DovilaApi.transCommand(inCmd, cmdLen, curRes);

			Log.d(TAG, "complete Dovila Api transCommand...");

			// all sent failed, return
			if (cmdRes <= 0) {
				// Zero or a negative code from DovilaApi is returned unchanged, even when earlier
				// frames were already copied into recvData.
				responseLen = cmdRes;
				break;
			}

			// never read past the frame buffer
			if (cmdRes > curRes.length) {
				cmdRes = curRes.length;
			}

			// not all sent, just send next part
			if (cmdRes >= 4 && curRes[cmdRes - 2] == (byte) 0x88
					&& curRes[cmdRes - 1] == (byte) 0x81) {

				// length of the data still to be fetched
				int thisLen = (curRes[cmdRes - 4] << 8)
						| (curRes[cmdRes - 3] & 0xFF);

				// data in this frame, without the 4 trailing bytes
				int dataLen = cmdRes - 4;

				// thisLen < 0: the same command is sent again
				if (thisLen > 0) {
					// copy this frame data to resData
					if (curResLen + dataLen - recvData.length >= 0) {
						// If this frame would reach or pass the end of recvData, only what fits is
						// copied and recvData.length is returned; e.g. with 250 bytes, curResLen
						// 200 and dataLen 60, 50 bytes are copied and 250 is returned.
						System.arraycopy(curRes, 0, recvData, curResLen,
								recvData.length - curResLen);
						return recvData.length;
					}
					System.arraycopy(curRes, 0, recvData, curResLen, dataLen);

					// Only the local reference is replaced, so the caller's inCmd array is not
					// written. The last byte keeps just the low 8 bits of thisLen, e.g. 32 stays
					// 32 while 288 also goes out as 32.
					inCmd = new byte[5];
					inCmd[0] = (byte) 0xF0;
					inCmd[1] = (byte) 0x80;
					inCmd[2] = 0x00;
					inCmd[3] = 0x00;
					inCmd[4] = (byte) thisLen;
					cmdLen = 5;
					// curResLen grows only after the copy, so the next frame lands right after
					// this one's data.
					curResLen += dataLen;
				} else if (thisLen == 0) {
					if (curResLen + dataLen - recvData.length >= 0) {
						System.arraycopy(curRes, 0, recvData, curResLen,
								recvData.length - curResLen);
						return recvData.length;
					}
					System.arraycopy(curRes, 0, recvData, curResLen, dataLen);
					// Total is the earlier frames plus this frame's data, without its 4 trailing
					// bytes.
					responseLen = curResLen + dataLen;
					break;
				}

			} else { // all sent success, get the result, return;
				// A frame without the marker, including one of 1 to 3 bytes, is all data and is
				// copied whole.
				if (curResLen + cmdRes - recvData.length >= 0) {
					System.arraycopy(curRes, 0, recvData, curResLen,
							recvData.length - curResLen);
					return recvData.length;
				}
				System.arraycopy(curRes, 0, recvData, curResLen, cmdRes);
				responseLen = curResLen + cmdRes;
				break;
			}
		}
		return responseLen;
	}

	public static boolean changeBaudrateChecked(int baudrate) {
		DovilaLog.debug(TAG, "Call " + TAG + ".changeBaudrate(int)");
		// Only the two BAUDRATE_ codes pass. The static baudrate changes only when DovilaApi
		// reports success, so after a failure getBaudrate still returns the previous value.
		if (baudrate != BAUDRATE_3675 && baudrate != BAUDRATE_14700) {
			DovilaLog.error(TAG, "Wrong baudrate.");
			return false;
		}

		if (DovilaApi.changeBaudrate(baudrate)) {
			DovilaLog.debug(TAG, "Change baudrate success.");
			DovilaSDKInterface.baudrate = baudrate;
			return true;
		} else {
			DovilaLog.error(TAG, "Change baudrate failed.");
			return false;
		}
	}

	public static int getBaudrate() {
		return baudrate;
	}

	public static boolean changeSamplerateChecked(int samplerate) {
		DovilaLog.debug(TAG, "Call " + TAG + ".changeSamplerate(int)");
		// Same rule for the three SAMPLERATE_ values.
		if (samplerate != SAMPLERATE_44100 && samplerate != SAMPLERATE_22050 && samplerate != SAMPLERATE_11025) {
			DovilaLog.error(TAG, "Wrong samplerate.");
			return false;
		}

		if (DovilaApi.changeSampleRate(samplerate)) {
			DovilaLog.debug(TAG, "Change samplerate success.");
			DovilaSDKInterface.samplerate = samplerate;
			return true;
		} else {
			DovilaLog.error(TAG, "Change samplerate failed.");
			return false;
		}
	}

	public static int getSamplerate() {
		return samplerate;
	}

	/**
	 * Read by applyAutoConfig, which does nothing while this is false.
	 */
	public static void setAutoConfig(boolean enable) {
		if (enable) {
			DovilaLog.debug(TAG, "openAutoConfig");
			autoConfigEnabled = true;
		} else {
			DovilaLog.debug(TAG, "closeAutoConfig");
			autoConfigEnabled = false;
		}
	}

	/**
	 * autoCheckEnabled is read by runAutoCheck and autoCheckFromConfig, which return
	 * RESULT_DISABLED at once while it is false.
	 */
	public static void setAutoCheck(boolean enable) {
		if (enable) {
			DovilaLog.debug(TAG, "openAutoCheck");
			autoCheckEnabled = true;
			DovilaSDKInterface.autoCheckRunning = false;
		} else {
			DovilaLog.debug(TAG, "closeAutoCheck");
			autoCheckEnabled = false;
			DovilaSDKInterface.autoCheckRunning = true;
		}
	}

	public static void initAudio() {
		DovilaApi.initAudio();
	}

	public static void uninitAudio() {
		DovilaApi.uninitAudio();
	}

	// set log enabled
	public static void setLog(boolean enableLog) {
		// SDK debug mode and DovilaLog are switched together.
		if (enableLog) {
			DovilaApi.debugModel(true);
			DovilaLog.enable();
		} else {
			DovilaApi.debugModel(false);
			DovilaLog.disable();
		}
	}

	public static void initDovilaSDK() {
		DovilaLog.debug(TAG, "Call " + TAG + ".initDovilaSDK().");

		// The fields are set before initSDK so that getBaudrate and getSamplerate match what the
		// SDK was started with.
		baudrate = BAUDRATE_14700;
		samplerate = SAMPLERATE_44100;

		DovilaApi.initSDK(baudrate, samplerate);

		DovilaApi.setCmdPrefix(true);
		// Debug mode is turned on here whatever an earlier setLog(false) chose.
		DovilaApi.debugModel(true);
		DovilaApi.setFileSaveMode(0);

		DovilaLog.debug(TAG, "initDovilaSDK() finished.");
		// Set only after every DovilaApi call above has returned.
		initialized = true;
	}

	public static void applyAutoConfig(final int targetBaudrate,
			final Context context) {
		if (!autoConfigEnabled) {
			return;
		}
		DovilaLog.debug(TAG, "Call " + TAG + ".autoConfig(int).");
		DovilaConfig.autoConfig(targetBaudrate, context);
	}

	public static int runAutoCheck(final Context context) {
		if (!autoCheckEnabled) {
			return RESULT_DISABLED;
		}
		DovilaLog.debug(TAG, "Call " + TAG + ".autoCheck().");
		// Tries BAUDRATE_14700 and then BAUDRATE_3675. Each attempt switches the code, applies the
		// stored config for it when autoConfigEnabled is true, and sends the check command once
		// with a 1000 timeout. The timeout is left at 1000 afterwards, and AutoCheckTask puts it
		// back to 3000.
		autoCheckRunning = true;

		// check command, a device answers it with 0x90 0x00
		byte[] cmd = new byte[5];
		cmd[0] = (byte) 0xF0;
		cmd[1] = (byte) 0xC3;
		cmd[2] = 0;
		cmd[3] = 0;
		cmd[4] = 0;

		// The reply comes straight from DovilaApi.transCommand, so frames split with 0x88 0x81 are
		// not joined here.
		byte[] res = new byte[260];
		int resLen;

		// try 14700 first
		if (!changeBaudrateChecked(DovilaSDKInterface.BAUDRATE_14700)) {
			// A failed switch ends the check at once without trying the other code.
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.autoCheckPassed = false;
			return RESULT_FAILED;
		}

		applyAutoConfig(DovilaSDKInterface.BAUDRATE_14700, context);

		DovilaApi.setTimeOut(1000);
		resLen = DovilaApi.transCommand(cmd, cmd.length, res);

		// -112 is 0x90 as a signed byte, so this matches a reply ending 0x90 0x00. resLen >= 2
		// keeps both indexes in range, and a zero or negative resLen fails the test.
		if (resLen >= 2 && res[resLen - 1] == 0x00 && res[resLen - 2] == -112) {
			DovilaLog.debug(TAG, "autoCheck() success. Current baudrate = 14700.");
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.autoCheckPassed = true;
			DovilaSDKInterface.baudrate = BAUDRATE_14700;
			return RESULT_SUCCESS;
		}

		// then fall back to 3675
		if (!changeBaudrateChecked(DovilaSDKInterface.BAUDRATE_3675)) {
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.autoCheckPassed = false;
			return RESULT_FAILED;
		}

		applyAutoConfig(DovilaSDKInterface.BAUDRATE_3675, context);

		DovilaApi.setTimeOut(1000);
		resLen = DovilaApi.transCommand(cmd, cmd.length, res);

		if (resLen >= 2 && res[resLen - 1] == 0x00 && res[resLen - 2] == -112) {
			DovilaLog.debug(TAG, "autoCheck() success. Current baudrate = 3675.");
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.autoCheckPassed = true;
			DovilaSDKInterface.baudrate = BAUDRATE_3675;
			return RESULT_SUCCESS;
		}

		// Both codes failed, and the device stays at BAUDRATE_3675 from the second switch.
		DovilaLog.error(TAG, "autoCheck() failed. Current baudrate = 3675.");
		DovilaSDKInterface.autoCheckRunning = false;
		DovilaSDKInterface.autoCheckPassed = false;
		return RESULT_FAILED;
	}

	/**
	 * Picks one code from stored configs instead of trying both: BAUDRATE_14700 if its config
	 * loads, else BAUDRATE_3675. applyAutoConfig is not called, and the check command is sent only
	 * once at that code.
	 */
	public static int autoCheckFromConfig(final Context context) {
		if (!autoCheckEnabled) {
			return RESULT_DISABLED;
		}

		MobileConfig mobileConfig3675 = DovilaConfig.loadConfig(
				DovilaSDKInterface.BAUDRATE_3675, context);
		MobileConfig mobileConfig14700 = DovilaConfig.loadConfig(
				DovilaSDKInterface.BAUDRATE_14700, context);

		// This early return leaves baudrate and both flags as they were.
		if (mobileConfig3675 == null && mobileConfig14700 == null) {
			return RESULT_FAILED;
		}

		if (mobileConfig14700 != null) {
			if (!changeBaudrateChecked(BAUDRATE_14700)) {
				DovilaSDKInterface.autoCheckRunning = false;
				DovilaSDKInterface.autoCheckPassed = false;
				return RESULT_FAILED;
			}
			DovilaSDKInterface.baudrate = BAUDRATE_14700;
		} else if (mobileConfig3675 != null) {
			if (!changeBaudrateChecked(BAUDRATE_3675)) {
				DovilaSDKInterface.autoCheckRunning = false;
				DovilaSDKInterface.autoCheckPassed = false;
				return RESULT_FAILED;
			}
			DovilaSDKInterface.baudrate = BAUDRATE_3675;
		}

		autoCheckRunning = true;
		byte[] cmd = { (byte) 0xF0, (byte) 0xC3, 0, 0, 0 };

		byte[] res = new byte[260];
		int resLen;
		DovilaApi.setTimeOut(1000);
		resLen = DovilaApi.transCommand(cmd, cmd.length, res);

		// Same 0x90 0x00 test as runAutoCheck.
		if (resLen >= 2 && res[resLen - 1] == 0x00 && res[resLen - 2] == -112) {
			if (baudrate == BAUDRATE_3675) {
				DovilaLog.debug(TAG, "autoCheck() success. Current baudrate = 3675.");
			} else if (baudrate == BAUDRATE_14700) {
				DovilaLog.debug(TAG, "autoCheck() success. Current baudrate = 14700.");
			}
			autoCheckRunning = false;
			autoCheckPassed = true;
			return RESULT_SUCCESS;
		}
		return RESULT_FAILED;
	}

	/**
	 * Sends the whole of cmd at the current code and timeout and applies the same 0x90 0x00 test.
	 * Both flags are updated on success and on failure, but baudrate is left alone.
	 */
	public static int sendCheckCommand(byte[] cmd, byte[] res,
			String successMessage) {
		int resLen = DovilaApi.transCommand(cmd, cmd.length, res);

		if (resLen >= 2 && res[resLen - 1] == 0x00 && res[resLen - 2] == -112) {
			DovilaLog.debug(TAG, successMessage);
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.autoCheckPassed = true;
			return RESULT_SUCCESS;
		} else {
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.autoCheckPassed = false;
			return RESULT_FAILED;
		}
	}

	// executor is for asynchronous execution
	public static boolean handleHeadSet(final Context context, boolean isPlug) {
		DovilaLog.debug(TAG, "handleHeadSet to " + isPlug);

		// Plugging in submits an AutoCheckTask and waits on future.get, so the call blocks for the
		// 1500 ms delay plus the check and returns its result. Unplugging stops the executor and
		// releases audio.
		if (isPlug) {
			// set music volume to max
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);

			// Flag 0 sets the volume without showing any volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

			DovilaLog.debug(TAG, "Set music volumn to max.");

			// An executor that has been shut down rejects submit, so a new one is made after an
			// earlier unplug.
			if (DovilaSDKInterface.executor.isShutdown()) {
				DovilaSDKInterface.executor = Executors.newFixedThreadPool(1);
			}

			if (Looper.myLooper() == null) {
				// Looper.prepare throws if the thread already has a Looper, hence the check.
				Looper.prepare();
			}

			Future<Boolean> future = DovilaSDKInterface.executor
					.submit((Callable<Boolean>) new AutoCheckTask(context));

			try {
				if (future.get()) {
					DovilaLog.error(TAG, "handleHeadSet() success.");
					return true;
				} else {
					DovilaLog.error(TAG, "handleHeadSet() failed.");
					return false;
				}
			} catch (InterruptedException | ExecutionException e) {
				// An ExecutionException, which wraps the task's own exception, and an interruption
				// of this waiting thread both leave as they are.
				throw DovilaSDKInterface.<RuntimeException>rethrow(e);
			}

		} else { // pull out
			// shutdownNow interrupts a running check, so its Thread.sleep throws and AutoCheckTask
			// passes the interruption on.
			DovilaSDKInterface.executor.shutdownNow();
			DovilaApi.uninitAudio();
		}
		// Unplugging always reports true.
		return true;
	}

	public static String loadConfigString(final Context context) {
		// Thin pass-throughs to DovilaConfig, with saveConfig handing the response text to
		// applyConfigXml for the given code.
		return DovilaConfig.readConfigVersion(context);
	}

	public static void saveConfig(final String responseString,
			final int targetBaudrate, final Context context) {
		DovilaConfig.applyConfigXml(responseString, targetBaudrate, context);
	}

	/**
	 * Unlike changeBaudrateChecked, the code is not checked against the two BAUDRATE_ values
	 * before it reaches DovilaApi. The static baudrate changes only when DovilaApi reports
	 * success.
	 */
	public static boolean changeBaudrate(int baudrate) {

		try {
			boolean result = DovilaApi.changeBaudrate(baudrate);

			if (result) {
				DovilaSDKInterface.baudrate = baudrate;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG,
					"Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success:change baudrate to " + String.valueOf(baudrate));
		return true;
	}

	/**
	 * The value is not checked against the SAMPLERATE_ values, and the static samplerate changes
	 * only when DovilaApi reports success.
	 */
	public static boolean changeSampleRate(int sampleRate) {

		try {
			boolean result = DovilaApi.changeSampleRate(sampleRate);

			if (result) {
				DovilaSDKInterface.samplerate = sampleRate;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG,
					"Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
			return false;
		}

		DovilaLog.info(TAG, "Success:change samplerate to " + String.valueOf(sampleRate));
		return true;
	}

	/**
	 * The wrappers from here on follow one pattern: an Exception from the DovilaApi call is caught
	 * and its stack trace printed, and those returning boolean give false in that case.
	 */
	public static void debugFile(boolean debugFile, boolean debugRecvOri,
			boolean debugEnv, boolean debugCut, String filePath) {
		try {
			DovilaApi
					.debugFile(debugFile, debugRecvOri, debugEnv, debugCut, filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void debugModel(boolean debugModel) {
		try {
			DovilaApi.debugModel(debugModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void debugModel(boolean debugModel, boolean dataDecode,
			boolean debugFile) {
		try {
			DovilaApi.debugModel(debugModel, dataDecode, debugFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean fixWave(boolean fixWave) {
		try {
			DovilaApi.fixWave(fixWave);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public static String getSdkVersion() {
		String version = "";
		try {
			// An exception gives an empty string rather than null.
			version = DovilaApi.getSdkVersion();
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG,
					"Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
			return "";
		}
		return version;
	}

	public static boolean initSDK(int bandrate, int sampleRate) {

		try {
			// Unlike initDovilaSDK, this leaves the static baudrate and samplerate fields
			// unchanged.
			DovilaApi.initSDK(bandrate, sampleRate);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG,
					"Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
			return false;
		}

		DovilaLog.info(TAG, "Success: InitSDK Success, baudrate = " + String.valueOf(bandrate)
				+ ", samplerate = " + String.valueOf(sampleRate));
		return true;
	}

	public static boolean registerFileUtils(Class Class) {
		try {
			DovilaApi.registerFileUtils(Class);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG,
					"Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
			return false;
		}
		DovilaLog.info(TAG, "Success: RegisterFileUtils Success");
		return true;
	}

	public static void setAbsZero(boolean absZero) {
		try {
			DovilaApi.setAbsZero(absZero);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean setCmdPrefix(boolean enablePrefix) {

		try {
			DovilaApi.setCmdPrefix(enablePrefix);

		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG,
					"Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success: Set CmdPrefix to " + String.valueOf(enablePrefix));
		return true;
	}

	public static boolean setFileSaveMode(int saveMode) {
		try {
			DovilaApi.setFileSaveMode(saveMode);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG,
					"Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success: set FileSaveMode to " + String.valueOf(saveMode));
		return true;
	}

	// Sets the AudioTrack buffer and restarts audio so that it takes effect
	public static boolean setAudioTrackBuffer(int args) {
		try {
			// If the value is stored but the restart throws, false is returned although the new
			// value is already with DovilaApi.
			DovilaApi.setInitTrackBufferArgs(args);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG,
					"Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success: set AudioTrackBuffer to " + String.valueOf(args));
		return true;
	}

	// Sets the record buffer and restarts audio so that it takes effect
	public static boolean setAudioRecordBuffer(int args) {
		try {
			DovilaApi.setInitBufferArgs(args);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG,
					"Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success: set AudioRecordBuffer to " + String.valueOf(args));
		return true;
	}

	public static boolean setPreLength(int args) {
		try {
			DovilaApi.setPreLength(args);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG, "Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success: set setPreLength to " + String.valueOf(args));
		return true;
	}

	public static boolean setEndLength(int args) {
		try {
			DovilaApi.setEndLength(args);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG, "Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success: set setEndLength to " + String.valueOf(args));
		return true;
	}

	public static boolean setPlayDelay(int args) {
		try {
			DovilaApi.setPlayDelay(args);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG, "Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success: set PlayDelay to " + String.valueOf(args));
		return true;
	}

	public static boolean setMaxAmplitude(int args) {
		try {
			DovilaApi.setMaxAmplitude(args);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG, "Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success: set MaxAmplitude to " + String.valueOf(args));
		return true;
	}

	public static boolean setMinAvailableAmplitude(int args) {
		try {
			DovilaApi.setMinAvailableAmplitude(args);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG,
					"Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success: set MinAvailableAmplitude to " + String.valueOf(args));
		return true;
	}

	public static boolean setTimeOut(int args) {
		try {
			DovilaApi.setTimeOut(args);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG, "Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success: set Timeout to " + String.valueOf(args));
		return true;
	}

	public static boolean setInitBufferArgs(int args) {
		try {
			// Only stores the value and does not restart audio, unlike setAudioRecordBuffer.
			DovilaApi.setInitBufferArgs(args);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG,
					"Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success: setInitBuffer ");
		return true;
	}

	public static boolean setInitTrackBufferArgs(int args) {
		try {
			// Only stores the value and does not restart audio, unlike setAudioTrackBuffer.
			DovilaApi.setInitTrackBufferArgs(args);
		} catch (Exception e) {
			e.printStackTrace();
			DovilaLog.error(TAG,
					"Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
			return false;
		}
		DovilaLog.info(TAG, "Success: setInitTrackBuffer ");
		return true;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so the Throwable is thrown as it is. Callers write
		// throw rethrow(e) so that the compiler treats the branch as ending.
		throw (T) thrown;
	}
}
