/*
 * Configures the audio driver from XML device profiles, one per mode, read from the app's assets
 * or passed in as a string. loadConfig and applyConfigString parse a profile with
 * MobileConfigHandler and cache it in config3675 or config14700. autoConfig, autoConfigSimple and
 * detectAndConfig pick a cached or freshly parsed profile, record currentMode, and hand the
 * profile to doConfig or applyConfig. Those push each set value, in a fixed order, through one
 * apply method per setting. Each apply method calls DovilaApi directly or, after setDelegateClass,
 * the same-named static method of the delegate class by reflection; configState becomes SUCCESS
 * only when a whole chain succeeds.
 */
package com.cylalix.audio.config.VI;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.VI.DovilaApi;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DovilaConfig extends Activity {

	/**
	 * Result codes returned by the configure methods; doConfig and applyConfig also return the
	 * literal -1, equal to FAILURE, when a step fails.
	 */
	public static final int FAILURE = -1;
	public static final int SUCCESS = 1;
	public static final int RESULT_NO_CONFIG = 2;
	public static final boolean FLAG_ENABLED = true;
	public static final boolean FLAG_DISABLED = false;
	public static final int ERROR_UNSUPPORTED_MODE = -2;

	/**
	 * When true, every apply method calls the static method of the same name on delegateClass
	 * instead of DovilaApi; setDelegateClass and clearDelegate always change both fields together.
	 */
	public static boolean useDelegate = false;
	public static Class delegateClass;

	/**
	 * Starts as FAILURE and becomes SUCCESS after doConfig or applyConfig finishes its whole
	 * chain; the failure paths of the configure methods reset it to FAILURE, and getConfigValues
	 * returns null while it is FAILURE.
	 */
	public static int configState = FAILURE;
	/**
	 * Per-mode profile caches filled by loadConfig and applyConfigString; autoConfig and
	 * autoConfigSimple parse the asset only while the matching field is null.
	 */
	public static MobileConfig config3675;
	public static MobileConfig config14700;

	public static final int MODE_3675 = 0;

	public static final int MODE_14700 = 3;

	/**
	 * Mode last chosen for configuration; it is set before the profile is applied, so it changes
	 * even when applying then fails, and getConfigValues uses it to pick which asset to read.
	 */
	public static int currentMode = MODE_3675;

	/**
	 * Paths are relative to the assets root and opened through AssetManager.
	 */
	public static final String CONFIG_3675_PATH = "VI/mobileConfig3675.xml";

	public static final String CONFIG_14700_PATH = "VI/mobileConfig14700.xml";

	/**
	 * Parses the asset file for MODE, stores the handler's current config in the matching cache
	 * field and returns it, which replaces any profile stored there by applyConfigString. An
	 * unknown MODE returns null without reading anything, while a missing asset or malformed XML
	 * is rethrown unchanged.
	 */
	public static MobileConfig loadConfig(int MODE, Context context) {
		AssetManager am = context.getAssets();
		if (MODE == MODE_3675) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp;
			MobileConfigHandler handler;

			try {
				sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				handler = new MobileConfigHandler();
				xr.setContentHandler(handler);
				xr.parse(new InputSource(am.open(CONFIG_3675_PATH)));
				config3675 = handler.getCurrentConfig();

				return config3675;
			} catch (Exception e) {
				// sneakyThrow never returns; the outer throw only tells the compiler this branch
				// ends, so IOException and SAX errors reach the caller as their own checked types.
				throw sneakyThrow(e);
			}

		} else if (MODE == MODE_14700) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp;
			MobileConfigHandler handler;
			try {
				sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				handler = new MobileConfigHandler();
				xr.setContentHandler(handler);
				xr.parse(new InputSource(am.open(CONFIG_14700_PATH)));
				config14700 = handler.getCurrentConfig();

				return config14700;
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}
		// Reached only for a MODE other than MODE_3675 and MODE_14700.
		Log.d("DovilaConfig", "getConfigInfo finish...");
		return null;
	}

	/**
	 * Runs the same parse as loadConfig but returns every config the handler collected, and leaves
	 * both caches untouched.
	 */
	public static List getAllConfigInfo(int MODE, Context context) {
		AssetManager am = context.getAssets();
		if (MODE == MODE_3675) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp;
			MobileConfigHandler handler;
			try {
				sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				handler = new MobileConfigHandler();
				xr.setContentHandler(handler);
				xr.parse(new InputSource(am.open(CONFIG_3675_PATH)));
				return handler.getConfigs();
			} catch (Exception e) {
				throw sneakyThrow(e);
			}

		} else if (MODE == MODE_14700) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp;
			MobileConfigHandler handler;

			try {
				sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				handler = new MobileConfigHandler();
				xr.setContentHandler(handler);
				xr.parse(new InputSource(am.open(CONFIG_14700_PATH)));
				return handler.getConfigs();
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}
		Log.d("DovilaConfig", "getConfigInfo finish...");
		return null;
	}

	/**
	 * Applies the full doConfig sequence for MODE, using the cached profile or, on first use, the
	 * asset one. An unknown MODE returns ERROR_UNSUPPORTED_MODE without touching currentMode. A
	 * missing profile or an exception while applying returns RESULT_NO_CONFIG; otherwise the
	 * result is doConfig's SUCCESS or -1.
	 */
	public static int autoConfig(int MODE, Context context) {
		MobileConfig config = null;
		if (MODE == MODE_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			// A cached profile, whether from an earlier load or from applyConfigString, is reused
			// without re-reading the asset.
			if (config3675 == null) {
				config = loadConfig(MODE, context);
			} else {
				config = config3675;
			}

		} else if (MODE == MODE_14700) {
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (config14700 == null) {
				config = loadConfig(MODE, context);
			} else {
				config = config14700;
			}
		} else {
			configState = FAILURE;
			return ERROR_UNSUPPORTED_MODE;
		}
		currentMode = MODE;
		int result = 0;
		// Configuration runs with a 1000 timeout. The finally block sets 3000 on every exit,
		// unless doConfig applied a Timeout.
		DovilaApi.setTimeOut(1000);
		try {
			if (config != null) {
				result = doConfig(config);
				return result;
			} else {
				configState = FAILURE;
				return RESULT_NO_CONFIG;
			}
		} catch (Exception e) {
			// A NumberFormatException from a non-numeric value or any runtime error in a step
			// lands here; after finally, the code below sets FAILURE and returns RESULT_NO_CONFIG.
			e.printStackTrace();
		} finally {
			if (result != SUCCESS || config.getTimeout().equals("n")) {
				DovilaApi.setTimeOut(3000);
			}
		}
		configState = FAILURE;
		return RESULT_NO_CONFIG;
	}

	/**
	 * Identical to autoConfig except that it uses applyConfig, which skips ResponseDelayFir and
	 * the response delay and pre-length commands.
	 */
	public static int autoConfigSimple(int MODE, Context context) {
		MobileConfig config = null;
		if (MODE == MODE_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (config3675 == null) {
				config = loadConfig(MODE, context);
			} else {
				config = config3675;
			}

		} else if (MODE == MODE_14700) {
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (config14700 == null) {
				config = loadConfig(MODE, context);
			} else {
				config = config14700;
			}
		} else {
			configState = FAILURE;
			return ERROR_UNSUPPORTED_MODE;
		}
		currentMode = MODE;
		int result = 0;
		DovilaApi.setTimeOut(1000);
		try {
			if (config != null) {
				result = applyConfig(config);
				return result;
			} else {
				configState = FAILURE;
				return RESULT_NO_CONFIG;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (result != SUCCESS || config.getTimeout().equals("n")) {
				DovilaApi.setTimeOut(3000);
			}
		}
		configState = FAILURE;
		return RESULT_NO_CONFIG;
	}

	/**
	 * Probes the hardware, trying MODE_14700 first. It falls back to MODE_3675 only when the 14700
	 * profile's _support_3675_only is "s" in any case and the 3675 profile has a sample rate. Each
	 * attempt inits the SDK at the profile's rate, switches the baud rate, and runs doConfig only
	 * if the switch succeeds. When neither attempt runs doConfig, the SDK is left initialised for
	 * MODE_14700 at 44100 and RESULT_NO_CONFIG is returned; parse errors propagate uncaught.
	 */
	public static int detectAndConfig(Context context) {
		boolean os7 = false;
		MobileConfig config = null;
		int result = 0;
		String model = Build.MODEL;

		// loadConfig always re-parses here, so both caches are refreshed from the assets and a
		// profile set by applyConfigString is replaced.
		config = loadConfig(MODE_14700, context);
		if (config != null) {
			if ("s".equals(config.get_support_3675_only().toLowerCase())) {
				os7 = true;
			}
			// An unset sample rate falls back to 44100: "48000" gives 48000, "n" gives 44100.
			int sampleRate = "n".equals(config.getSampleRate()) ? 44100
					: Integer.valueOf(config.getSampleRate());
			DovilaApi.initSDK(MODE_14700, sampleRate);
			boolean changeBaudrateOk = DovilaApi.changeBaudrate(MODE_14700);
			if (changeBaudrateOk) {
				// currentMode changes only after the baud rate switch succeeds.
				currentMode = MODE_14700;
				result = doConfig(config);
				return result;
			}
		}
		config = loadConfig(MODE_3675, context);
		// Unlike the 14700 attempt there is no 44100 default here, so a 3675 profile without a
		// sample rate is skipped.
		if (os7 && config != null
				&& !"n".equals(config.getSampleRate())) {
			DovilaApi.initSDK(MODE_3675,
					Integer.valueOf(config.getSampleRate()));
			boolean changeBaudrateOk = DovilaApi.changeBaudrate(MODE_3675);
			if (changeBaudrateOk) {
				currentMode = MODE_3675;
				result = doConfig(config);
				return result;
			}
		}
		DovilaApi.initSDK(MODE_14700, 44100);
		configState = FAILURE;
		return RESULT_NO_CONFIG;
	}

	/**
	 * Sends each setting that is not "n" to the driver in a fixed order, stopping at the first
	 * apply call that returns false; it then returns -1 and leaves configState as it was. Values
	 * go through Integer.valueOf, so any non-numeric entry other than "n" throws
	 * NumberFormatException to the caller. For example, MinAmplitude "n" and PCMBuffer "2048" skip
	 * the first step and start with applyPcmBuffer(2048).
	 */
	public static int doConfig(MobileConfig config) {
		int result = 0;
		if (!config.getMinAmplitude().equals("n")) {
			result = applyMinAmplitude(Integer.valueOf(config.getMinAmplitude())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		if (!config.getPCMBuffer().equals("n")) {
			result = applyPcmBuffer(Integer.valueOf(config.getPCMBuffer())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		if (!config.getSampleRate().equals("n")) {
			result = applySampleRate(Integer.valueOf(config.getSampleRate())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		// ResponseDelayFir is the first response-delay command; ResponseDelay is sent later, in
		// the loop.
		if (!config.getResponseDelayFir().equals("n")) {
			result = applyResponseDelay(Integer.valueOf(config
					.getResponseDelayFir())) ? 1 : -1;
			if (result != 1)
				return result;
		}
		if (!config.getTimeout().equals("n")) {
			result = applyTimeout(Integer.valueOf(config.getTimeout())) ? 1 : -1;
			if (result != 1)
				return result;
		}
		if (!config.getPlayDelay().equals("n")) {
			result = applyPlayDelay(Integer.valueOf(config.getPlayDelay())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		if (!config.getInitTrackArgs().equals("n")) {
			result = applyInitTrackBuffer(Integer.valueOf(config
					.getInitTrackArgs())) ? 1 : -1;
			if (result != 1)
				return result;
		}
		if (!config.getMaxAmplitude().equals("n")) {
			result = applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		// getPreLength raises values below 10 to 10, so a profile value of 4 is applied as 10.
		if (!config.getPreLength().equals("n")) {
			result = applyPreLength(Integer.valueOf(config.getPreLength())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		if (!config.getEndLength().equals("n")) {
			result = applyEndLength(Integer.valueOf(config.getEndLength())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		wrapCommand(new byte[0]);
		// The response delay and response pre-length commands are each sent twice, alternating,
		// and their results are ignored, so they never change the outcome.
		for (int i = 0; i < 2; i++) {
			if (!config.getResponseDelay().equals("n")) {
				applyResponseDelay(Integer.valueOf(config.getResponseDelay()));
			}
			if (!config.getResponsePreLength().equals("n")) {
				applyResponsePreLength(Integer.valueOf(config
						.getResponsePreLength()));
			}
		}
		// Reached only when every configured step succeeded.
		result = SUCCESS;
		configState = SUCCESS;
		return result;
	}

	/**
	 * Runs the same chain as doConfig without ResponseDelayFir and the final response commands, so
	 * it makes no transCommand exchanges.
	 */
	public static int applyConfig(MobileConfig config) {
		int result = 0;
		if (!config.getMinAmplitude().equals("n")) {
			result = applyMinAmplitude(Integer.valueOf(config.getMinAmplitude())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		if (!config.getPCMBuffer().equals("n")) {
			result = applyPcmBuffer(Integer.valueOf(config.getPCMBuffer())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		if (!config.getSampleRate().equals("n")) {
			result = applySampleRate(Integer.valueOf(config.getSampleRate())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		if (!config.getTimeout().equals("n")) {
			result = applyTimeout(Integer.valueOf(config.getTimeout())) ? 1 : -1;
			if (result != 1)
				return result;
		}
		if (!config.getPlayDelay().equals("n")) {
			result = applyPlayDelay(Integer.valueOf(config.getPlayDelay())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		if (!config.getInitTrackArgs().equals("n")) {
			result = applyInitTrackBuffer(Integer.valueOf(config
					.getInitTrackArgs())) ? 1 : -1;
			if (result != 1)
				return result;
		}
		if (!config.getMaxAmplitude().equals("n")) {
			result = applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		if (!config.getPreLength().equals("n")) {
			result = applyPreLength(Integer.valueOf(config.getPreLength())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		if (!config.getEndLength().equals("n")) {
			result = applyEndLength(Integer.valueOf(config.getEndLength())) ? 1
					: -1;
			if (result != 1)
				return result;
		}
		result = SUCCESS;
		configState = SUCCESS;
		return result;
	}

	/**
	 * Returns the current mode's eight values in doConfig's order, from MinAmplitude to
	 * MaxAmplitude, or null while configState is FAILURE. The values are re-read from the asset
	 * file rather than taken from the applied profile, and that read replaces the mode's cache.
	 */
	public static String[] getConfigValues(Context context) {

		if (configState != FAILURE) {
			if (currentMode == MODE_3675) {
				MobileConfig config = loadConfig(MODE_3675, context);
				return new String[] { config.getMinAmplitude(),
						config.getPCMBuffer(), config.getSampleRate(),
						config.getResponseDelayFir(), config.getTimeout(),
						config.getPlayDelay(), config.getInitTrackArgs(),
						config.getMaxAmplitude() };
			} else {
				// Any currentMode other than MODE_3675 reads the 14700 asset.
				MobileConfig config = loadConfig(MODE_14700, context);
				return new String[] { config.getMinAmplitude(),
						config.getPCMBuffer(), config.getSampleRate(),
						config.getResponseDelayFir(), config.getTimeout(),
						config.getPlayDelay(), config.getInitTrackArgs(),
						config.getMaxAmplitude() };
			}

		} else
			return null;
	}

	/**
	 * Always reads the 3675 asset, whatever currentMode is, and returns the handler's version as a
	 * string.
	 */
	public static String getConfigVersion(Context context) {

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp;
		MobileConfigHandler handler;

		try {
			AssetManager am = context.getAssets();
			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			handler = new MobileConfigHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(am.open(CONFIG_3675_PATH)));
			return handler.getVersion() + "";
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Parses caller-supplied XML, stores the result as the cache for MODE and sets currentMode. If
	 * immediate is exactly "true" (case-sensitive), the profile is applied at once through
	 * autoConfig, which then finds the cache filled. For an unknown MODE currentMode still
	 * changes, but nothing is cached or applied. A parse error is rethrown before currentMode
	 * changes.
	 */
	public static void applyConfigString(String str, int MODE, Context context) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp;
		MobileConfigHandler handler;
		try {
			sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			// external entities in the given XML are never loaded
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity resolves to empty input.
					return new InputSource(new StringReader(""));
				}
			});
			handler = new MobileConfigHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(new StringReader(str)));
			currentMode = MODE;
			if (MODE == MODE_3675) {
				config3675 = handler.getCurrentConfig();
				if (null != config3675
						&& config3675.getImmediate().equals("true")) {
					autoConfig(MODE, context);
				}
			} else if (MODE == MODE_14700) {
				config14700 = handler.getCurrentConfig();
				if (null != config14700
						&& config14700.getImmediate().equals("true")) {
					autoConfig(MODE, context);
				}
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	public static String getVersion() {
		return "V1.00.00.B1172";
	}

	/**
	 * From now on, each apply method looks up its method on delegate with getDeclaredMethod, so
	 * the method must be declared on that class itself and be static, since the Class object is
	 * passed as the invoke target. A missing method makes the apply method print the error and
	 * return false.
	 */
	public static void setDelegateClass(Class delegate) {
		useDelegate = true;
		delegateClass = delegate;

	}

	public static void clearDelegate() {
		useDelegate = false;
		delegateClass = null;
	}

	/**
	 * Writes a 7-byte command into frame: five header bytes with type at index 3, then value as
	 * high and low bytes. For value 300 those are 0x01 and 0x2C, and for 200 they are 0x00 and
	 * 0xC8; frame must hold at least 7 bytes.
	 */
	public static void fillFrame(byte[] frame, int type, int value) {
		frame[0] = (byte) 0xf0;
		frame[1] = (byte) 0xc6;
		frame[2] = 0x00;
		frame[3] = (byte) type;
		frame[4] = 0x02; // has 2 arguments

		// For non-negative values both branches give the same bytes up to 255, since the high byte
		// is then zero.
		if (value < 0xff) {
			frame[5] = 0x00;
			frame[6] = (byte) (value % 256);
		} else {
			frame[5] = (byte) ((value >> 8) % 256);
			frame[6] = (byte) (value % 256);
		}
	}

	/**
	 * Like every apply method, it prints the stack trace and returns false when the driver or
	 * reflective call throws, and returns true otherwise.
	 */
	public static boolean applyMinAmplitude(int value) {
		try {
			if (!useDelegate) {
				DovilaApi.setMinAvailableAmplitude(value);
			} else if (useDelegate) {
				delegateClass
						.getDeclaredMethod("setMinAvailableAmplitude",
								new Class[] { int.class })
						.invoke(delegateClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * In both paths the audio is uninitialised and initialised again right after the buffer
	 * argument is stored, in that order.
	 */
	public static boolean applyPcmBuffer(int value) {
		try {
			if (!useDelegate) {
				DovilaApi.setInitBufferArgs(value);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (useDelegate) {
				delegateClass
						.getDeclaredMethod("setInitBufferArgs",
								new Class[] { int.class })
						.invoke(delegateClass, value);
				delegateClass.getDeclaredMethod("uninitAudio").invoke(
						delegateClass);
				delegateClass.getDeclaredMethod("initAudio").invoke(
						delegateClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean applySampleRate(int value) {
		try {
			if (!useDelegate) {
				DovilaApi.changeSampleRate(value);
			} else if (useDelegate) {
				delegateClass
						.getDeclaredMethod("changeSampleRate",
								new Class[] { int.class })
						.invoke(delegateClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Sends fillFrame's type-0 frame, byte for byte the frame buildResponseDelayCommand builds,
	 * through transCommand. It succeeds only when transCommand returns a positive value; zero, a
	 * negative value or an exception give false. A delegate's transCommand must return an Integer,
	 * because the result is cast and unboxed.
	 */
	public static boolean applyResponseDelay(int value) {
		System.out.println("call setResponseDelay(" + value + ")");
		int result = 0;
		try {
			byte data[] = new byte[7];
			byte recv[] = new byte[7];
			fillFrame(data, 0, value);
			if (!useDelegate) {
				result = DovilaApi.transCommand(data, data.length, recv);
			} else if (useDelegate) {
				result = (Integer) delegateClass
						.getDeclaredMethod(
								"transCommand",
								new Class[] { byte[].class, Integer.TYPE,
										byte[].class }).invoke(delegateClass,
								data, data.length, recv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (result > 0) {
			return true;
		}
		return false;
	}

	public static boolean applyTimeout(int value) {
		try {
			if (!useDelegate) {
				DovilaApi.setTimeOut(value);
			} else if (useDelegate) {
				delegateClass
						.getDeclaredMethod("setTimeOut", new Class[] { int.class })
						.invoke(delegateClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean applyPlayDelay(int value) {
		try {
			if (!useDelegate) {
				DovilaApi.setPlayDelay(value);
			} else if (useDelegate) {
				delegateClass
						.getDeclaredMethod("setPlayDelay", new Class[] { int.class })
						.invoke(delegateClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Same setter-then-reinit order as applyPcmBuffer.
	 */
	public static boolean applyInitTrackBuffer(int value) {
		try {
			if (!useDelegate) {
				DovilaApi.setInitTrackBufferArgs(value);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (useDelegate) {
				delegateClass
						.getDeclaredMethod("setInitTrackBufferArgs",
								new Class[] { int.class })
						.invoke(delegateClass, value);
				delegateClass.getDeclaredMethod("uninitAudio").invoke(
						delegateClass);
				delegateClass.getDeclaredMethod("initAudio").invoke(
						delegateClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean applyMaxAmplitude(int value) {
		try {
			if (!useDelegate) {
				DovilaApi.setMaxAmplitude(value);
			} else if (useDelegate) {
				delegateClass
						.getDeclaredMethod("setMaxAmplitude",
								new Class[] { int.class })
						.invoke(delegateClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean applyPreLength(int value) {
		try {
			if (!useDelegate) {
				DovilaApi.setPreLength(value);
			} else if (useDelegate) {
				delegateClass
						.getDeclaredMethod("setPreLength", new Class[] { int.class })
						.invoke(delegateClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean applyEndLength(int value) {
		try {
			if (!useDelegate) {
				DovilaApi.setEndLength(value);
			} else if (useDelegate) {
				delegateClass
						.getDeclaredMethod("setEndLength", new Class[] { int.class })
						.invoke(delegateClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Like applyResponseDelay, but it sends buildResponsePreLengthCommand's frame and receives
	 * into a 260-byte buffer; it returns true only for a positive transCommand result.
	 */
	public static boolean applyResponsePreLength(int value) {
		System.out.println("call setResponsePreLength(" + value + ")");
		int result = 0;
		byte recv[] = new byte[260];
		byte[] data = buildResponsePreLengthCommand(value);
		try {
			if (!useDelegate) {
				result = DovilaApi.transCommand(data, data.length, recv);
			} else if (useDelegate) {
				result = (Integer) delegateClass
						.getDeclaredMethod(
								"transCommand",
								new Class[] { byte[].class, Integer.TYPE,
										byte[].class }).invoke(delegateClass,
								data, data.length, recv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (result > 0)
			return true;
		else
			return false;
	}

	/**
	 * Builds fillFrame's 7-byte layout with index 3 fixed at zero and 0xc7 as the second byte;
	 * value 300 puts 0x01 and 0x2C at indexes 5 and 6.
	 */
	public static byte[] buildResponsePreLengthCommand(int value) {
		byte data[] = new byte[7];
		data[0] = (byte) 0xf0;
		data[1] = (byte) 0xc7;
		data[2] = 0x00;
		data[3] = 0x00; // reserve
		data[4] = 0x02; // has 2 arguments

		if (value < 0xff) {
			data[5] = 0x00;
			data[6] = (byte) (value % 256);
		} else {
			data[5] = (byte) ((value >> 8) % 256);
			data[6] = (byte) (value % 256);
		}
		return data;
	}

	/**
	 * Gives the same bytes as fillFrame(data, 0, value) on a fresh 7-byte array.
	 */
	public static byte[] buildResponseDelayCommand(int value) {
		byte data[] = new byte[7];
		data[0] = (byte) 0xf0;
		data[1] = (byte) 0xc6;
		data[2] = 0x00;
		data[3] = 0x00; // reserve
		data[4] = 0x02; // has 2 arguments

		if (value < 0xff) {
			data[5] = 0x00;
			data[6] = (byte) (value % 256);
		} else {
			data[5] = (byte) ((value >> 8) % 256);
			data[6] = (byte) (value % 256);
		}
		return data;
	}

	/**
	 * Prefixes content with a five-byte header whose last byte holds the content length. Only
	 * lengths up to 255 fit that byte: 300 bytes would be recorded as 44. An empty array yields
	 * just the header with length 0.
	 */
	public static byte[] wrapCommand(byte[] content) {
		byte[] data = new byte[content.length + 5];
		data[0] = (byte) 0xf0;
		data[1] = (byte) 0xc3;
		data[2] = 0x00;
		data[3] = 0x00; // reserve

		data[4] = (byte) content.length;
		for (int i = 0; i < content.length; i++) {
			data[i + 5] = content[i];
		}
		return data;
	}

	public static void main(String[] args) {

		int res = (int) 00000;

		System.out.print(res);
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked, so at run time thrown is rethrown as is; the RuntimeException
		// return type exists only for the caller's throw statement.
		throw (T) thrown;
	}

}
