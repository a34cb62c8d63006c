package com.cylalix.audio.driver.core.VI;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.decode.DecodeManager;
import com.cylalix.audio.driver.core.VI.decode.Modulator;
import com.cylalix.audio.driver.core.VI.input.AudioInput;
import com.cylalix.audio.driver.core.VI.reflect.FileUtilsReflect;
import com.cylalix.audio.driver.core.VI.util.ByteUtils;
import com.cylalix.audio.driver.core.VI.util.Config;
import com.cylalix.audio.driver.core.VI.util.Logger;

/**
 * Public entry point of the audio driver SDK.
 */
public class DovilaApi {

	/**
	 * Log tag.
	 */
	public static final String TAG = "DovilaApi";

	/**
	 * Indicate if the sdk is initialed.
	 */
	public static boolean initialized = false;

	/**
	 * The result code of SDK. Normally, this value should be equals 1.Otherwise
	 * there is something helplessness happened.
	 */
	public static int resultCode = -9;

	/**
	 * Guards the one-time initialization of initSDK(sampleRate, length, mode).
	 */
	public static boolean sdkInitialized = false;

	/**
	 * The current audio sample rate.
	 */
	public static int sampleRate = 44100;

	/**
	 * record the baudrate
	 */
	public static int baudrate = 0;

	/**
	 * Dovila Device Manager.
	 */
	public static DecodeManager deviceLink;

	/**
	 * you can init with special sample rate
	 * 
	 * @param sampleRate
	 */
	public static void initSDK(int sampleRate, int length, int mode) {
		// Once sdkInitialized is set, later calls return at once even if open failed, so there is
		// no retry. Only a successful open sets initialized. After that, a call with a different
		// mode goes to changeBaudrate.
		Logger.log(TAG, " call initSDK(" + sampleRate + "," + length + ", "
				+ mode + ") ");
		if (!initialized) {
			if (sdkInitialized) {
				return;
			}
			sdkInitialized = true;
			DovilaApi.sampleRate = sampleRate;
			DovilaApi.baudrate = mode;
			// deviceLink is built once and keeps the sample rate of the first call; later rate
			// changes go through changeSampleRate.
			if (deviceLink == null) {
				deviceLink = new DecodeManager(DovilaApi.sampleRate);
			}
			// Only modes 0 and 3 change the Modulator sizes; any other mode leaves them as they
			// were.
			setFrameSizes(length, mode);
			resultCode = deviceLink.open(mode, sampleRate);
			if (resultCode == 1) {
				initialized = true;
			}
			Logger.log(TAG, "init:" + initialized);
		} else {
			if (baudrate != mode) {
				changeBaudrate(mode);
			}
		}
	}

	public static void initSDK(int baudrate, int sampleRate) {
		Logger.log(TAG, " call initSDK(" + baudrate + "," + sampleRate + ") ");
		try {
			// Waits 100 ms before anything else. An interrupt only prints the stack trace, and the
			// call continues.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!initialized) {
			// baudrate must be stored before setEncodeLength, which picks the 184 or 735 scale
			// from it.
			DovilaApi.baudrate = baudrate;
			setEncodeLength(baudrate);
			DovilaApi.sampleRate = sampleRate;
			if (deviceLink == null) {
				deviceLink = new DecodeManager(DovilaApi.sampleRate);
			}
			resultCode = deviceLink.open(baudrate, sampleRate);
			if (resultCode == 1) {
				initialized = true;
			}
			Logger.log(TAG, "init:" + initialized);
		} else {
			if (DovilaApi.baudrate != baudrate) {
				changeBaudrate(baudrate);
			}
			// The baudrate is switched first, so changeSampleRate reopens with the new baudrate,
			// or with the old one if that switch failed.
			if (DovilaApi.sampleRate != sampleRate) {
				changeSampleRate(sampleRate);
			}
		}
	}

	/**
	 * Change audio sample rate to sampleRate.
	 * 
	 * @param sampleRate
	 * @return true if the new sample rate was applied
	 */
	public static synchronized boolean changeSampleRate(int sampleRate) {
		Logger.log(TAG, " call changeSampleRate(" + sampleRate + ")");
		// Stopping the audio leaves resultCode at -4 until setSampleRate returns 1. So
		// transCommand refuses to send in between and after a failure.
		uninitAudio();

		boolean result = false;

		if (deviceLink != null) {
			// The new rate is kept even when setSampleRate fails.
			DovilaApi.sampleRate = sampleRate;
			int code = deviceLink.setSampleRate(baudrate, DovilaApi.sampleRate);
			if (code == 1) {
				result = true;
				resultCode = 1;
			} else {
				// init error!
				resultCode = -4;
			}
		}

		return result;
	}

	/**
	 * Initializes the SDK with the given baudrate.
	 * 
	 * @param baudrate
	 */
	public static void initSDK(int baudrate) {
		Logger.log(TAG, " call initSDK(" + baudrate + ") ");
		if (!initialized) {
			DovilaApi.baudrate = baudrate;
			setEncodeLength(baudrate);
			if (deviceLink == null) {
				deviceLink = new DecodeManager(DovilaApi.sampleRate);
			}
			resultCode = deviceLink.open(baudrate, DovilaApi.sampleRate);
			if (resultCode == 1) {
				initialized = true;
			}
			Logger.log(TAG, "init:" + initialized);
		} else {
			if (DovilaApi.baudrate != baudrate) {
				changeBaudrate(baudrate);
			}
		}
	}

	/**
	 * change the max sound level.
	 * 
	 * @param amplitude
	 */
	public static void setMaxAmplitude(int amplitude) {
		Logger.log(TAG, " call setMaxAmplitude(" + amplitude + ") ");
		// The cast keeps only the low 16 bits, so 40000 becomes -25536. The low level is the
		// negated amplitude, which keeps the wave symmetric for 0..32767.
		Modulator.setHighLevel((short) amplitude);
		Modulator.setLowLevel((short) -amplitude);
	}

	/**
	 * <p>
	 * make sure whether need to add cmd-prefix when sending transmission.
	 * 
	 * @param status
	 */
	public static void setCmdPrefix(boolean status) {
		Logger.log(TAG, " call setCmdPrefix(" + status + ") ");
		Config.cmdPrefix = status;
	}

	/**
	 * setup the abs-zero flag.
	 * 
	 * @param status
	 */
	public static void setAbsZero(boolean status) {
		Logger.log(TAG, " call setAbsZero(" + status + ") ");
		Config.absZero = status;
	}

	/**
	 * setup if allow to fix the wave.
	 * 
	 * @param enable
	 */
	public static void fixWave(boolean enable) {
		Logger.log(TAG, " call fixWave(" + enable + ") ");
		Config.fixWave = enable;
	}

	/**
	 * setup the min available amplitude
	 * 
	 * @param minAvailableAmplitude
	 */
	public static void setMinAvailableAmplitude(int minAvailableAmplitude) {
		Logger.log(TAG, " call setMinAvailableAmplitude("
				+ minAvailableAmplitude + ") ");
		Config.threshold = minAvailableAmplitude;
	}

	/**
	 * setup the size of init-buffer,unit is KB. it`s better not to call this
	 * function until you fully aware it.
	 * 
	 * @param args
	 */
	public static void setInitBufferArgs(int args) {
		Logger.log(TAG, " call setInitBufferArgs(" + args + ") ");
		// Read again on every createAudioRecord call, so the new size applies to the next recorder
		// built.
		Config.initBufferArgs = args;
	}

	/**
	 * setup the multiplier of the minimum track buffer size. it`s better not
	 * to call this function until you fully aware it.
	 * 
	 * @param args
	 */
	public static void setInitTrackBufferArgs(int args) {
		Logger.log(TAG, " call setInitTrackBufferArgs(" + args + ") ");
		// Multiplies the track's minimum buffer in createAudioTrack: a minimum of 4096 bytes and 2
		// give 8192. Applies to the next track built.
		Config.initTrackBufferArgs = args;
	}

	/**
	 * return the version of current sdk.
	 * 
	 * @return
	 */
	public static String getSdkVersion() {
		return "V3.00.00.R3430";
	}

	/**
	 * switch the debug mode.
	 * 
	 * @param model
	 */
	public static void debugModel(boolean model) {
		Config.debugMode = model;
	}

	/**
	 * switch the debug mode and choose which files are saved.
	 * 
	 * @param model
	 */
	public static void debugModel(boolean model, boolean pcm, boolean dp) {

		Logger.log(TAG, " call debugModel(" + model + "," + pcm + "," + dp
				+ ") ");

		Config.debugMode = model;

		// With both pcm and dp false, fileSaveMode keeps its previous value.
		if (pcm && dp) {
			Config.fileSaveMode = Config.MODE_BOTH;
		} else if (pcm) {
			Config.fileSaveMode = Config.MODE_FIRST;
		} else if (dp) {
			Config.fileSaveMode = Config.MODE_SECOND;
		}
	}

	/**
	 * Same as debugModel(model, pcm, dp), and also sets ByteUtils.label to folder.
	 */
	public static void debugFile(boolean model, boolean pcm, boolean dp,
			boolean demap, String folder) {

		Logger.log(TAG, " call debugModel(" + model + "," + pcm + "," + dp
				+ "," + demap + "," + folder + ") ");

		Config.debugMode = model;

		if (pcm && dp) {
			Config.fileSaveMode = Config.MODE_BOTH;
		} else if (pcm) {
			Config.fileSaveMode = Config.MODE_FIRST;
		} else if (dp) {
			Config.fileSaveMode = Config.MODE_SECOND;
		}

		ByteUtils.label = folder;
	}

	/**
	 * re-apply the current pre-length and end-length when encode command.
	 * 
	 * @param baudrate
	 */
	public static void setEncodeLength(int baudrate) {
		Logger.log(TAG, " call setEncodePreLength(" + baudrate + ") ");
		// The argument is not used. The current lead-in and lead-out are re-applied and scaled for
		// whichever baudrate is stored now, so store baudrate first.
		setPreLength(Modulator.leadInSymbols);
		setEndLength(Modulator.leadOutSymbols);
	}

	/**
	 * Init Audio Track & Audio Record.
	 */
	public static void initAudio() {
		Logger.log(TAG, " call initAudio()");
		// Only acts after a successful open. resultCode becomes 1 whatever startAll returns.
		if (initialized) {
			Logger.log(TAG, "Do initSDK!");
			AudioUtils.startAll();
			resultCode = 1;
		}
	}

	/**
	 * Uninitial the audio if stop needed.
	 */
	public static void uninitAudio() {
		Logger.log(TAG, " call uninitAudio()");
		if (initialized) {
			Logger.log(TAG, "Do uninitSDK!");
			AudioUtils.stopAll();
			// Clears the retry count and backdates startTime by Config.timeOut, so the time since
			// startTime already equals the timeout.
			deviceLink.retriesLeft = 0;
			AudioUtils.startTime = SystemClock.elapsedRealtime() - Config.timeOut;
			resultCode = -4;
		}
	}

	/**
	 * Change the baudrate.
	 * 
	 * @param baudrate
	 * @return true if the new baudrate was applied
	 */
	public static synchronized boolean changeBaudrate(int baudrate) {
		Logger.log(TAG, " call changeBaudrate(" + baudrate + ")");
		boolean result = false;
		if (deviceLink != null) {
			// Uses the static sampleRate. baudrate and the encode lengths change only when the
			// device link accepts the new value.
			boolean flag = deviceLink.changeBaudrate(baudrate, sampleRate);
			if (flag) {
				result = true;
				DovilaApi.baudrate = baudrate;
				setEncodeLength(baudrate);
			}
		}
		return result;
	}

	/**
	 * setup the time out in ms.
	 * 
	 * @param ms
	 */
	public static void setTimeOut(int ms) {
		Logger.log(TAG, " call setTimeOut(" + ms + ")");
		Config.timeOut = ms;
	}

	public static void setPlayDelay(int delay) {
		Config.sendDelay = delay;
	}

	/**
	 * setup the save-ways of cache-files.
	 * 
	 * @param mode
	 */
	public static void setFileSaveMode(int mode) {
		Logger.log(TAG, " call setFileSaveMode(" + mode + ")");
		Config.fileSaveMode = mode;
	}

	/**
	 * register the file utility class.
	 * 
	 * @param cl
	 */
	public static void registerFileUtils(Class<?> cl) {
		Logger.log(TAG, " call registerFileUtils(" + cl + ")");
		FileUtilsReflect.register(cl);
	}

	/**
	 * Derives the frame sizes for mode 0 and mode 3.
	 */
	public static void setFrameSizes(int size, int mode) {
		if (mode == 0) {
			// Example for mode 0: size 100 gives zeroPad 184 - 50 + 18 = 152 and extraPad 152 * 4
			// = 608, since 14700 / 3675 is exactly 4.
			Modulator.zeroPad = 184 - size / 2 + 18;

			Modulator.extraPad = Modulator.zeroPad * 14700 / 3675;
			Modulator.headerSymbols = Modulator.zeroPad;
			Modulator.totalSymbols = 184;

		} else if (mode == 3) {
			// Example for mode 3: size 100 gives extraPad 735 - 50 + 73 = 758 and zeroPad 758 / 4
			// = 189, truncated.
			Modulator.extraPad = 735 - size / 2 + 73;
			Modulator.zeroPad = Modulator.extraPad * 3675 / 14700;
			Modulator.headerSymbols = Modulator.extraPad;
			Modulator.totalSymbols = 735;

		}
	}

	/**
	 * Send command to audio port depending on [selected Audio Mapping].
	 * 
	 * @param cmd
	 *            the command will send to Audio port.
	 * @param cmdLen
	 *            length of command.
	 * @param encodeRes
	 *            the buffer receiving the response.
	 * @return the result of the exchange, or an error code
	 */
	public static int transCommand(byte[] cmd, int cmdLen, byte[] encodeRes) {
		Logger.log(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
		// Validates as mode 0, so it returns -5 unless sampleRate is 44100, 22050 or 11025.
		return transCommand(cmd, cmdLen, encodeRes, 0, 3000L);
	}

	public static int transCommand(byte[] cmd, int cmdLen, byte[] encodeRes,
			int baudRate) {
		return transCommand(cmd, cmdLen, encodeRes, baudRate, 3000L);
	}

	public static int decodeFromFile(String file, byte[] decodeRes) {
		// Sends a one-byte zero command while input is read from the file in mode 1. The cmd
		// prefix is off for that exchange and restored afterwards, and input returns to mode 0.
		byte[] cmd = new byte[1];
		int prefix = 0;
		if (Config.cmdPrefix) {
			prefix = 1;
			Config.cmdPrefix = false;
		}
		AudioInput.openFile(file);
		AudioInput.setMode(1);
		int code = transCommand(cmd, 1, decodeRes);

		if (prefix != 0) {
			Config.cmdPrefix = true;
		}
		AudioInput.setMode(0);
		return code;

	}

	/**
	 * Send command to audio port depending on [selected Audio Mapping].
	 * 
	 * @param cmd
	 *            the command will send to Audio port.
	 * @param cmdLen
	 *            length of command.
	 * @param encodeRes
	 *            the buffer receiving the response.
	 * @param baudRate
	 *            the mode checked against the sample rate.
	 * @param time
	 * @return the result of the exchange, or an error code
	 */
	public synchronized static int transCommand(byte[] cmd, int cmdLen,
			byte[] encodeRes, int baudRate, long time) {

		Logger.log(TAG, " call transCommand(byte[] cmd, int cmdLen,"
				+ "byte[] resBuf, int baudrate, long timeout)");
		int length = 0;
		// baudRate is only checked against sampleRate. Returns the stored resultCode when not
		// ready, and -5 for an invalid pair.
		if (isReady()) {
			if (isValidConfig(sampleRate, baudRate)) {
				Logger.log(TAG, "send->" + ByteUtils.toHex(cmd, cmd.length));
				// sends with the configured baudrate and a fixed timeout
				length = deviceLink.sendCommand(cmd, cmdLen, encodeRes,
						baudrate, 3000);
				Logger.log(TAG, "receive->" + ByteUtils.toHex(encodeRes, length));
			} else {
				return -5;
			}
		} else {
			return resultCode;
		}
		return length;
	}

	/**
	 * Check if the SDK is ready to decode audio.
	 * 
	 * @return
	 */
	public static boolean isReady() {
		// Ready means resultCode is exactly 1. It drops to -4 in uninitAudio and rises again only
		// through open, initAudio or changeSampleRate.
		if (resultCode != 1) {
			return false;
		}
		return true;
	}

	public static boolean isValidConfig(int audio, int mode) {
		// Accepts only modes 0 and 3 and only 44100, 22050 or 11025 Hz; mode 3 also requires
		// 44100.
		if ((mode != 3) && (mode != 0)) {
			return false;
		}
		if ((audio != 44100) && (audio != 22050) && (audio != 11025)) {
			return false;
		}
		if ((audio != 44100) && (mode == 3)) {
			return false;
		}
		return true;
	}

	public static void setPreLength(int pre) {
		Logger.log(TAG, " call setPreLength(" + pre + ") ");
		Modulator.leadInSymbols = pre;
		// Scales the percentage by the mode's symbol count: pre 50 gives 92 for baudrate 0 and 367
		// for baudrate 3. Any other baudrate leaves headerSymbols unchanged.
		if (baudrate == 0) {
			Modulator.headerSymbols = (pre * 184) / 100;
		} else if (baudrate == 3) {
			Modulator.headerSymbols = (pre * 735) / 100;
		}
	}

	public static void setEndLength(int end) {
		Logger.log(TAG, " call setEndLength(" + end + ") ");
		Modulator.leadOutSymbols = end;
		// Same scaling as setPreLength, applied to totalSymbols.
		if (baudrate == 0) {
			Modulator.totalSymbols = (end * 184) / 100;
		} else if (baudrate == 3) {
			Modulator.totalSymbols = (end * 735) / 100;
		}
	}

}
