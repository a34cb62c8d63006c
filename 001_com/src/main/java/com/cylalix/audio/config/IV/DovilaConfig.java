/*
 * Reads per-device audio tuning values from XML assets or from a string, caches them per device
 * type, and pushes them to the audio driver. The load methods parse with a MobileConfigHandler and
 * store the result in config3675 or config14700. autoConfig and applyAutoConfig reuse that cache
 * or fill it, while autoDetectConfig reloads the assets. Each of them hands the config to doConfig
 * or applyConfig, which call the apply methods in a fixed order. Each apply method calls DovilaApi
 * directly or, after setDelegate, a same-named static method on delegateClass by reflection. All
 * state is static, so the type, result, caches and reflection switch carry over between calls.
 */
package com.cylalix.audio.config.IV;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.IV.DovilaApi;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DovilaConfig extends Activity {
	/**
	 * RESULT_OK is 1 and ERR_NO_CONFIG is 2, so callers must compare against the constants rather
	 * than test the sign or zero.
	 */
	public static final int RESULT_OK = 1;
	public static final int ERR_FAILED = -1;
	public static final int ERR_BAD_TYPE = -2;
	public static final int ERR_NO_CONFIG = 2;

	public static final boolean REFLECT_ENABLED = true;
	public static final boolean REFLECT_DISABLED = false;

	/**
	 * Starts at RESULT_OK - 2 = -1, which equals ERR_FAILED, so getConfigValues returns null until
	 * doConfig or applyConfig runs to its end and stores RESULT_OK.
	 */
	public static int lastResult = RESULT_OK - 2;

	/**
	 * These codes select the asset file and cache slot; autoDetectConfig passes the same numbers,
	 * 0 and 3, to DovilaApi.initSDK and changeBaudrate.
	 */
	public static final int TYPE_3675 = 0;
	public static final int TYPE_14700 = 3;

	/**
	 * Updated by autoConfig, applyAutoConfig, autoDetectConfig and loadConfigFromXml;
	 * getConfigValues reads it to choose which asset to reparse.
	 */
	public static int configType = TYPE_3675;
	public static boolean useReflection = REFLECT_DISABLED;

	/**
	 * Holds the class whose static methods replace DovilaApi while useReflection is enabled;
	 * setDelegate sets it and clearDelegate clears it.
	 */
	public static Class delegateClass;

	public static final String CONFIG_3675_PATH = "IV/mobileConfig3675.xml";
	public static final String CONFIG_14700_PATH = "IV/mobileConfig14700.xml";

	/**
	 * Filled by loadConfig and loadConfigFromXml; autoConfig and applyAutoConfig use a filled slot
	 * instead of reparsing, and each loadConfig call overwrites the slot.
	 */
	public static MobileConfig config3675;
	public static MobileConfig config14700;

	public DovilaConfig() {
		/** do nothing*/
	}

	/**
	 * Parses the asset for the type with a fresh SAX reader, stores the handler's config in the
	 * matching cache slot and returns it. An unknown type only logs and returns null, leaving both
	 * caches as they were. Parse and asset errors, checked or not, leave through rethrow
	 * unchanged.
	 */
	public static MobileConfig loadConfig(int configType, Context context) {
		try {
			AssetManager assetManager = context.getAssets();

			XMLReader xmlReader;
			MobileConfigHandler mobileConfigHandler;
			if (configType == TYPE_3675) {
				xmlReader = SAXParserFactory.newInstance().newSAXParser()
						.getXMLReader();
				mobileConfigHandler = new MobileConfigHandler();
				xmlReader.setContentHandler(mobileConfigHandler);
				xmlReader.parse(new InputSource(assetManager
						.open(CONFIG_3675_PATH)));
				config3675 = mobileConfigHandler.getMobileConfig();
				return config3675;
			} else if (configType == TYPE_14700) {
				xmlReader = SAXParserFactory.newInstance().newSAXParser()
						.getXMLReader();
				mobileConfigHandler = new MobileConfigHandler();
				xmlReader.setContentHandler(mobileConfigHandler);
				xmlReader.parse(new InputSource(assetManager
						.open(CONFIG_14700_PATH)));
				config14700 = mobileConfigHandler.getMobileConfig();
				return config14700;
			} else {
				Log.d("DovilaConfig", "getConfigInfo finish...");
				return null;
			}

		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Parses the same asset as loadConfig but returns the handler's whole list and caches nothing;
	 * an unknown type gives null.
	 */
	public static List getAllConfigInfo(int configType, Context context) {
		try {
			AssetManager assetManager = context.getAssets();

			XMLReader xmlReader;
			MobileConfigHandler mobileConfigHandler;
			if (configType == TYPE_3675) {
				xmlReader = SAXParserFactory.newInstance().newSAXParser()
						.getXMLReader();
				mobileConfigHandler = new MobileConfigHandler();
				xmlReader.setContentHandler(mobileConfigHandler);
				xmlReader.parse(new InputSource(assetManager
						.open(CONFIG_3675_PATH)));
				return mobileConfigHandler.getMobileConfigs();
			} else if (configType == TYPE_14700) {
				xmlReader = SAXParserFactory.newInstance().newSAXParser()
						.getXMLReader();
				mobileConfigHandler = new MobileConfigHandler();
				xmlReader.setContentHandler(mobileConfigHandler);
				xmlReader.parse(new InputSource(assetManager
						.open(CONFIG_14700_PATH)));
				return mobileConfigHandler.getMobileConfigs();
			} else {
				Log.d("DovilaConfig", "getConfigInfo finish...");
				return null;
			}

		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Uses the cached config for the type, loading it when the slot is empty, records the type and
	 * applies it with doConfig under a 1000 timeout. A bad type returns ERR_BAD_TYPE with only
	 * lastResult changed. Load errors are not caught and propagate. Exceptions inside doConfig,
	 * such as a NumberFormatException from a non-numeric field, are printed and end in
	 * ERR_NO_CONFIG.
	 */
	public static int autoConfig(int configType, Context context) {
		MobileConfig config = null;
		if (configType == TYPE_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (config3675 != null) {
				config = config3675;
			} else {
				config = loadConfig(configType, context);
			}
		} else if (configType == TYPE_14700) {
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (config14700 != null) {
				config = config14700;
			} else {
				config = loadConfig(configType, context);
			}
		} else {
			lastResult = ERR_FAILED;
			return ERR_BAD_TYPE;
		}

		DovilaConfig.configType = configType;

		// Shorter timeout while the configuration is applied
		DovilaApi.setTimeOut(1000);
		// True only when doConfig succeeded in direct mode and the config had a Timeout, so
		// applyTimeout already set it on DovilaApi; in reflection mode that value went to the
		// delegate, so DovilaApi falls back to 3000.
		boolean timeoutSet = false;
		try {
			if (config != null) {

				int result = doConfig(config);
				timeoutSet = result == RESULT_OK && useReflection == REFLECT_DISABLED
						&& !config.getTimeout().equals("n");
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Restores 3000 unless doConfig successfully set a Timeout value on DovilaApi.
			if (!timeoutSet) {
				DovilaApi.setTimeOut(3000);
			}
		}

		// Reached when the config is null or doConfig threw.
		lastResult = ERR_FAILED;
		return ERR_NO_CONFIG;
	}

	/**
	 * Same flow as autoConfig, but applyConfig skips the response-delay and response pre-length
	 * commands.
	 */
	public static int applyAutoConfig(int configType, Context context) {
		MobileConfig config = null;
		if (configType == TYPE_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (config3675 != null) {
				config = config3675;
			} else {
				config = loadConfig(configType, context);
			}
		} else if (configType == TYPE_14700) {
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (config14700 != null) {
				config = config14700;
			} else {
				config = loadConfig(configType, context);
			}
		} else {
			lastResult = ERR_FAILED;
			return ERR_BAD_TYPE;
		}

		DovilaConfig.configType = configType;

		// Shorter timeout while the configuration is applied
		DovilaApi.setTimeOut(1000);
		boolean timeoutSet = false;
		try {
			if (config != null) {

				int result = applyConfig(config);
				timeoutSet = result == RESULT_OK && useReflection == REFLECT_DISABLED
						&& !config.getTimeout().equals("n");
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!timeoutSet) {
				DovilaApi.setTimeOut(3000);
			}
		}

		lastResult = ERR_FAILED;
		return ERR_NO_CONFIG;
	}

	/**
	 * Tries the 14700 setup first: calls initSDK(3, rate), with rate 44100 when the config says
	 * "n", and applies the config if changeBaudrate(3) succeeds. The 3675 setup is tried only when
	 * the 14700 asset sets _support_3675_only to "s", in either case, and the 3675 sample rate is
	 * numeric. If neither succeeds, the SDK is left at initSDK(3, 44100) and ERR_NO_CONFIG is
	 * returned.
	 */
	public static int autoDetectConfig(Context context) {
		String model = Build.MODEL;

		MobileConfig config = loadConfig(TYPE_14700, context);

		boolean support3675only = false;

		if (config != null) {
			// Lower-casing makes "S" count as well; a null flag throws NullPointerException here.
			support3675only = "s".equals(config.get_support_3675_only()
					.toLowerCase());

			int sampleRate = "n".equals(config.getSampleRate()) ? 44100 : Integer
					.valueOf(config.getSampleRate());
			DovilaApi.initSDK(3, sampleRate);

			if (DovilaApi.changeBaudrate(3) == true) {
				DovilaConfig.configType = TYPE_14700;
				int result = doConfig(config);

				return result;
			}
		}

		// Loaded even when support3675only is false, which refreshes the config3675 cache either
		// way.
		config = loadConfig(TYPE_3675, context);
		if (support3675only && (config != null)) {
			if (!"n".equals(config.getSampleRate())) {
				int sampleRate = Integer.valueOf(config.getSampleRate());
				DovilaApi.initSDK(0, sampleRate);
				if (DovilaApi.changeBaudrate(0) == true) {
					DovilaConfig.configType = TYPE_3675;
					int result = doConfig(config);
					return result;
				}
			}

		}

		DovilaApi.initSDK(3, 44100);

		lastResult = ERR_FAILED;
		return ERR_NO_CONFIG;
	}

	/**
	 * Applies each field not equal to "n" and stops at the first setter that reports failure,
	 * returning ERR_FAILED without touching lastResult. Each field read must be non-null, and any
	 * other non-numeric text throws NumberFormatException to the caller. ResponseDelayFir is sent
	 * before Timeout is applied, so that command runs under the timeout the caller set.
	 */
	public static int doConfig(MobileConfig config) {
		if (!config.getMinAmplitude().equals("n")) {
			if (!applyMinAmplitude(Integer.valueOf(config.getMinAmplitude())))
				return ERR_FAILED;
		}

		if (!config.getPCMBuffer().equals("n")) {
			if (!applyPcmBuffer(Integer.valueOf(config.getPCMBuffer())))
				return ERR_FAILED;
		}

		if (!config.getSampleRate().equals("n")) {
			if (!applySampleRate(Integer.valueOf(config.getSampleRate())))
				return ERR_FAILED;
		}

		if (!config.getResponseDelayFir().equals("n")) {
			if (!applyResponseDelay(Integer.valueOf(config
					.getResponseDelayFir())))
				return ERR_FAILED;
		}

		if (!config.getTimeout().equals("n")) {
			if (!applyTimeout(Integer.valueOf(config.getTimeout())))
				return ERR_FAILED;
		}

		if (!config.getPlayDelay().equals("n")) {
			if (!applyPlayDelay(Integer.valueOf(config.getPlayDelay())))
				return ERR_FAILED;
		}

		if (!config.getInitTrackArgs().equals("n")) {
			if (!applyInitTrackArgs(Integer.valueOf(config.getInitTrackArgs())))
				return ERR_FAILED;
		}

		if (!config.getMaxAmplitude().equals("n")) {
			if (!applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude())))
				return ERR_FAILED;
		}

		if (!config.getPreLength().equals("n")) {
			if (!applyPreLength(Integer.valueOf(config.getPreLength())))
				return ERR_FAILED;
		}

		if (!config.getEndLength().equals("n")) {
			if (!applyEndLength(Integer.valueOf(config.getEndLength())))
				return ERR_FAILED;
		}

		byte[] buf = new byte[0];
		wrapPayload(buf);

		// ResponseDelay and ResponsePreLength go out twice each, alternating, and their results
		// are ignored, so a failed transCommand here still ends in RESULT_OK.
		for (int i = 0; i < 2; i++) {
			if (!config.getResponseDelay().equals("n")) {
				applyResponseDelay(Integer.valueOf(config
						.getResponseDelay()));
			}

			if (!config.getResponsePreLength().equals("n")) {
				applyResponsePreLength(Integer.valueOf(config
						.getResponsePreLength()));
			}
		}

		lastResult = RESULT_OK;
		return RESULT_OK;
	}

	/**
	 * Same sequence as doConfig without ResponseDelayFir and the repeated response commands.
	 */
	public static int applyConfig(MobileConfig config) {
		if (!config.getMinAmplitude().equals("n")) {
			if (!applyMinAmplitude(Integer.valueOf(config.getMinAmplitude())))
				return ERR_FAILED;
		}

		if (!config.getPCMBuffer().equals("n")) {
			if (!applyPcmBuffer(Integer.valueOf(config.getPCMBuffer())))
				return ERR_FAILED;
		}

		if (!config.getSampleRate().equals("n")) {
			if (!applySampleRate(Integer.valueOf(config.getSampleRate())))
				return ERR_FAILED;
		}

		if (!config.getTimeout().equals("n")) {
			if (!applyTimeout(Integer.valueOf(config.getTimeout())))
				return ERR_FAILED;
		}

		if (!config.getPlayDelay().equals("n")) {
			if (!applyPlayDelay(Integer.valueOf(config.getPlayDelay())))
				return ERR_FAILED;
		}

		if (!config.getInitTrackArgs().equals("n")) {
			if (!applyInitTrackArgs(Integer.valueOf(config.getInitTrackArgs())))
				return ERR_FAILED;
		}

		if (!config.getMaxAmplitude().equals("n")) {
			if (!applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude())))
				return ERR_FAILED;
		}

		if (!config.getPreLength().equals("n")) {
			if (!applyPreLength(Integer.valueOf(config.getPreLength())))
				return ERR_FAILED;
		}

		if (!config.getEndLength().equals("n")) {
			if (!applyEndLength(Integer.valueOf(config.getEndLength())))
				return ERR_FAILED;
		}

		lastResult = RESULT_OK;
		return RESULT_OK;
	}

	/**
	 * Returns null while lastResult is ERR_FAILED. Otherwise it reparses the asset for configType,
	 * using the 14700 file for any type other than TYPE_3675, and returns eight raw strings in the
	 * order min amplitude, PCM buffer, sample rate, ResponseDelayFir, timeout, play delay, init
	 * track args, max amplitude. Values come from the asset even after loadConfigFromXml, and
	 * reparsing overwrites that cache slot.
	 */
	public static String[] getConfigValues(Context context) {
		if (lastResult != ERR_FAILED) {
			if (configType == TYPE_3675) {
				MobileConfig config = loadConfig(TYPE_3675, context);
				String[] result = new String[]{config.getMinAmplitude(),
						config.getPCMBuffer(), config.getSampleRate(),
						config.getResponseDelayFir(), config.getTimeout(),
						config.getPlayDelay(), config.getInitTrackArgs(),
						config.getMaxAmplitude()};
				return result;
			} else {
				MobileConfig config = loadConfig(TYPE_14700, context);
				String[] result = new String[]{config.getMinAmplitude(),
						config.getPCMBuffer(), config.getSampleRate(),
						config.getResponseDelayFir(), config.getTimeout(),
						config.getPlayDelay(), config.getInitTrackArgs(),
						config.getMaxAmplitude()};
				return result;
			}
		} else {
			return null;
		}
	}

	/**
	 * Parses only the 3675 asset and returns the handler's version; a null version becomes "null"
	 * through string concatenation.
	 */
	public static String getConfigText(Context context) {
		try {
			AssetManager assetManager = context.getAssets();

			XMLReader xmlReader = SAXParserFactory.newInstance()
					.newSAXParser().getXMLReader();
			MobileConfigHandler mobileConfigHandler = new MobileConfigHandler();
			xmlReader.setContentHandler(mobileConfigHandler);
			InputSource inputSource = new InputSource(assetManager
					.open(CONFIG_3675_PATH));
			xmlReader.parse(inputSource);

			String temp = "";

			temp += mobileConfigHandler.getVersion();

			return temp;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Parses XML text instead of an asset and sets configType to type before checking it, so an
	 * unknown type still changes configType but caches nothing. When the parsed immediate value is
	 * exactly "true", autoConfig runs at once and applies this config, because the slot was just
	 * filled and is not reloaded.
	 */
	public static void loadConfigFromXml(String configString, int type,
										 Context context) {
		try {
			XMLReader xmlReader = SAXParserFactory.newInstance()
					.newSAXParser().getXMLReader();
			MobileConfigHandler mobileConfigHandler = new MobileConfigHandler();
			xmlReader.setContentHandler(mobileConfigHandler);
			StringReader sr = new StringReader(configString);
			InputSource inputSource = new InputSource(sr);
			xmlReader.parse(inputSource);
			configType = type;
			if (configType == TYPE_3675) {
				config3675 = mobileConfigHandler.getMobileConfig();
				if (config3675 != null) {
					if (config3675.getImmediate().equals("true")) {
						autoConfig(type, context);
					}
				}
			} else if (configType == TYPE_14700) {
				config14700 = mobileConfigHandler.getMobileConfig();
				if (config14700 != null) {
					if (config14700.getImmediate().equals("true")) {
						autoConfig(type, context);
					}
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static String getVersion() {
		return "V1.00.00.B1172";
	}

	/**
	 * Afterwards every apply method resolves its setter on delegate by name with
	 * getDeclaredMethod, so each method must be declared on that class itself; a missing one makes
	 * that apply method return false.
	 */
	public static void setDelegate(Class delegate) {
		useReflection = REFLECT_ENABLED;
		DovilaConfig.delegateClass = delegate;
	}

	public static void clearDelegate() {
		useReflection = REFLECT_DISABLED;
		delegateClass = null;
	}

	// Builds the 7-byte F0 C6 command carrying a sequence byte and a 16-bit value
	public static void fillCommandHeader(byte[] buf, int nSeq, int nApdu) {
		// buf needs at least 7 bytes. Bytes 5 and 6 hold nApdu high byte first: 300 takes the else
		// branch and gives 0x01 0x2C, and 200 gives 0x00 0xC8. Both branches agree for 0 to 255,
		// and values above 65535 lose their high bits.
		buf[0] = (byte) 0xf0;
		buf[1] = (byte) 0xc6;
		buf[2] = (byte) 0x00;
		buf[3] = (byte) nSeq;
		buf[4] = (byte) 0x02;
		if (nApdu < 255) {
			buf[5] = (byte) 0;
			buf[6] = (byte) (nApdu);
		} else {
			buf[5] = (byte) ((nApdu >> 8) & 0xff);
			buf[6] = (byte) ((nApdu) & 0xff);
		}
	}

	/**
	 * Each apply method returns true when its calls finish without an exception, and false after
	 * printing the trace otherwise. In reflection mode the class is passed as the invoke receiver,
	 * which Method.invoke ignores for static methods.
	 */
	public static boolean applyMinAmplitude(int MinAmplitude) {
		try {
			if (useReflection == REFLECT_DISABLED) {
				DovilaApi.setMinAvailableAmplitude(MinAmplitude);
			} else if (useReflection == REFLECT_ENABLED) {
				Method m = delegateClass.getDeclaredMethod(
						"setMinAvailableAmplitude", int.class);
				m.invoke(delegateClass, MinAmplitude);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The three calls run separately, so if a later one throws, the earlier ones have already
	 * taken effect and false is returned.
	 */
	public static boolean applyPcmBuffer(int PcmBuffer) {
		try {
			if (useReflection == REFLECT_DISABLED) {
				DovilaApi.setInitBufferArgs(PcmBuffer);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (useReflection == REFLECT_ENABLED) {
				Method m = delegateClass.getDeclaredMethod("setInitBufferArgs",
						int.class);
				m.invoke(delegateClass, PcmBuffer);

				m = delegateClass.getDeclaredMethod("uninitAudio");
				m.invoke(delegateClass);

				m = delegateClass.getDeclaredMethod("initAudio");
				m.invoke(delegateClass);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean applySampleRate(int SampleRate) {
		try {
			if (useReflection == REFLECT_DISABLED) {
				DovilaApi.changeSampleRate(SampleRate);
			} else if (useReflection == REFLECT_ENABLED) {
				Method m = delegateClass.getDeclaredMethod("changeSampleRate",
						int.class);
				m.invoke(delegateClass, SampleRate);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends the 7-byte command that fillCommandHeader builds with sequence 0 and the delay as its
	 * value. Success means transCommand returned a positive count; the response bytes are not
	 * examined.
	 */
	public static boolean applyResponseDelay(int ResponseDelay) {
		System.out.println("call setResponseDelay(" + ResponseDelay + ")");
		byte[] pCommand = new byte[7];
		byte[] pResponse = new byte[7];
		fillCommandHeader(pCommand, 0, ResponseDelay);
		int nRet = 0;
		try {
			if (useReflection == REFLECT_DISABLED) {
				nRet = DovilaApi.transCommand(pCommand, pCommand.length,
						pResponse);
			} else if (useReflection == REFLECT_ENABLED) {
				Method m = delegateClass.getDeclaredMethod("transCommand",
						byte[].class, int.class, byte[].class);

				// Unboxes the delegate's result; a non-Integer return throws ClassCastException,
				// which the catch turns into false.
				nRet = (Integer) m.invoke(delegateClass, pCommand,
						pCommand.length, pResponse);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (nRet > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean applyTimeout(int Timeout) {
		try {
			if (useReflection == REFLECT_DISABLED) {
				DovilaApi.setTimeOut(Timeout);
			} else if (useReflection == REFLECT_ENABLED) {
				Method m = delegateClass.getDeclaredMethod("setTimeOut",
						int.class);
				m.invoke(delegateClass, Timeout);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean applyPlayDelay(int PlayDelay) {
		try {
			if (useReflection == REFLECT_DISABLED) {
				DovilaApi.setPlayDelay(PlayDelay);
			} else if (useReflection == REFLECT_ENABLED) {
				Method m = delegateClass.getDeclaredMethod("setPlayDelay",
						int.class);
				m.invoke(delegateClass, PlayDelay);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean applyInitTrackArgs(int InitTrackArgs) {
		try {
			if (useReflection == REFLECT_DISABLED) {
				DovilaApi.setInitTrackBufferArgs(InitTrackArgs);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (useReflection == REFLECT_ENABLED) {
				Method m = delegateClass.getDeclaredMethod(
						"setInitTrackBufferArgs", int.class);
				m.invoke(delegateClass, InitTrackArgs);

				m = delegateClass.getDeclaredMethod("uninitAudio");
				m.invoke(delegateClass);

				m = delegateClass.getDeclaredMethod("initAudio");
				m.invoke(delegateClass);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean applyMaxAmplitude(int MaxAmplitude) {
		try {
			if (useReflection == REFLECT_DISABLED) {
				DovilaApi.setMaxAmplitude(MaxAmplitude);
			} else if (useReflection == REFLECT_ENABLED) {
				Method m = delegateClass.getDeclaredMethod("setMaxAmplitude",
						int.class);
				m.invoke(delegateClass, MaxAmplitude);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean applyPreLength(int PreLength) {
		try {
			if (useReflection == REFLECT_DISABLED) {
				DovilaApi.setPreLength(PreLength);
			} else if (useReflection == REFLECT_ENABLED) {
				Method m = delegateClass.getDeclaredMethod("setPreLength",
						int.class);
				m.invoke(delegateClass, PreLength);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean applyEndLength(int EndLength) {
		try {
			if (useReflection == REFLECT_DISABLED) {
				DovilaApi.setEndLength(EndLength);
			} else if (useReflection == REFLECT_ENABLED) {
				Method m = delegateClass.getDeclaredMethod("setEndLength",
						int.class);
				m.invoke(delegateClass, EndLength);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same transaction as applyResponseDelay, using the buildResponsePreLengthCommand bytes and a
	 * 260-byte response buffer; MinAmplitude here is the value placed in bytes 5 and 6.
	 */
	public static boolean applyResponsePreLength(int MinAmplitude) {
		System.out
				.println("call setResponsePreLength(" + MinAmplitude + ")");
		byte[] Response = new byte[260];

		byte[] pPayload = buildResponsePreLengthCommand(MinAmplitude);
		int nRet = 0;
		try {
			if (useReflection == REFLECT_DISABLED) {
				nRet = DovilaApi.transCommand(pPayload, pPayload.length,
						Response);
			} else if (useReflection == REFLECT_ENABLED) {
				Method m = delegateClass.getDeclaredMethod("transCommand",
						byte[].class, int.class, byte[].class);

				nRet = (Integer) m.invoke(delegateClass, pPayload,
						pPayload.length, Response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (nRet > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same layout as fillCommandHeader with sequence 0 but 0xC7 as the second byte, in a new
	 * array; 10 gives F0 C7 00 00 02 00 0A.
	 */
	public static byte[] buildResponsePreLengthCommand(int apdu) {
		byte[] payload = new byte[7];
		payload[0] = (byte) 0xf0;
		payload[1] = (byte) 0xc7;
		payload[2] = (byte) 0x00;
		payload[3] = (byte) 0;
		payload[4] = (byte) 0x02;
		if (apdu < 255) {
			payload[5] = (byte) 0;
			payload[6] = (byte) (apdu);
		} else {
			payload[5] = (byte) ((apdu >> 8) & 0xff);
			payload[6] = (byte) ((apdu) & 0xff);
		}
		return payload;
	}

	/**
	 * Returns in a new array the bytes fillCommandHeader(buf, 0, apdu) would write.
	 */
	public static byte[] buildPreLengthCommand(int apdu) {
		byte[] payload = new byte[7];
		payload[0] = (byte) 0xf0;
		payload[1] = (byte) 0xc6;
		payload[2] = (byte) 0x00;
		payload[3] = (byte) 0;
		payload[4] = (byte) 0x02;
		if (apdu < 255) {
			payload[5] = (byte) 0;
			payload[6] = (byte) (apdu);
		} else {
			payload[5] = (byte) ((apdu >> 8) & 0xff);
			payload[6] = (byte) ((apdu) & 0xff);
		}
		return payload;
	}

	/**
	 * Prefixes payload with a 5-byte header whose last byte is the payload length; lengths above
	 * 255 wrap in that byte, so 300 stores 0x2C.
	 */
	public static byte[] wrapPayload(byte[] payload) {
		byte[] command = new byte[5 + payload.length];
		command[0] = (byte) 0xf0;
		command[1] = (byte) 0xc3;
		command[2] = (byte) 0x00;
		command[3] = (byte) 0x00;
		command[4] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) {
			command[5 + i] = payload[i];
		}
		return command;
	}

	public static void printStatus(String[] status) {
		System.out.print("" + 0);
	}

	/**
	 * Declaring a RuntimeException return lets callers write throw rethrow(t), so the compiler
	 * treats the branch as ended. rethrow0 throws t itself, and with T bound to RuntimeException
	 * the erased cast lets a checked exception such as IOException escape undeclared.
	 */
	private static RuntimeException rethrow(final Throwable ex) {
		return DovilaConfig.<RuntimeException>rethrow0(ex);
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow0(
			final Throwable ex) throws T {
		throw (T) ex;
	}
}
