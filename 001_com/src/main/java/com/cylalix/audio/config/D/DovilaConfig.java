/*
 * Loads per-mode device settings from XML, either bundled assets or a caller string, into
 * MobileConfig objects and pushes them to the audio driver. loadConfig and getAllConfigInfo parse
 * an asset with MobileCfgHandler2 and cache the result in config3675 or config14700. autoConfig,
 * autoConfigTimed, detectAndConfig and applyConfigXml pick a cached or freshly parsed config and
 * hand it to doConfig or checkConfig. Those apply each setting whose value is not "n" through the
 * setter methods. The setters call DovilaApi directly or, after setDriverClass, the same-named
 * static methods on driverClass by reflection. configState, currentMode, the two caches and the
 * reflection switch are static state shared by all of these methods.
 */
package com.cylalix.audio.config.D;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.D.DovilaApi;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * All members are static, so the configuration state is shared process-wide; methods that need
 * assets take a Context argument rather than using this Activity.
 */
public class DovilaConfig extends Activity {

    public static final boolean LEGACY_MODE_ENABLED = false;
    public static final boolean SUPPORTS_NATIVE_DRIVER = true;
    
    /**
     * When true, every setter calls driverClass by reflection instead of DovilaApi; it is changed
     * only by setDriverClass and clearDriverClass.
     */
    public static boolean useDriverReflection = false;
    public static Class driverClass = null;

    /**
     * Starts at -1 and becomes RESULT_OK when a doConfig or checkConfig run completes; the
     * auto-configuration paths set it back to -1 when no usable config is found, and
     * getConfigValues returns null while it is -1.
     */
    public static int configState = -1;
    /**
     * Last mode chosen by autoConfig, autoConfigTimed, detectAndConfig or applyConfigXml;
     * getConfigValues uses it to pick which asset to read.
     */
    public static int currentMode = 0;
    /**
     * Filled by each parse of the matching asset or by applyConfigXml, and null until then.
     */
    public static MobileConfig config3675;
    public static MobileConfig config14700;

    public static final String CONFIG_3675_PATH = "D/mobileConfig3675.xml";
    public static final String CONFIG_14700_PATH = "D/mobileConfig14700.xml";

    public static final int RESULT_OK = 1;
    public static final int RESULT_NO_CONFIG = 2;
    public static final int ERROR_FAILED = -1;
    public static final int ERROR_UNSUPPORTED_MODE = -2;

    /**
     * Only these two mode values are recognised; any other value makes the loaders return null and
     * the auto-configuration methods return -2.
     */
    public static final int MODE_3675 = 0;
    public static final int MODE_14700 = 3;

    /**
     * Parses the asset for the given mode on every call, stores the result in that mode's cache,
     * replacing whatever was there, and returns it. Any parse or I/O error, such as a missing
     * asset, is rethrown unchanged through sneakyRethrow even though the method declares no
     * checked exceptions.
     */
    public static MobileConfig loadConfig(int mode, Context context) {
        try {
            AssetManager assetManager = context.getAssets();
            SAXParserFactory factory;
            XMLReader reader;
            MobileCfgHandler2 handler;
            InputSource source;

            if (mode == MODE_3675) {
                factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                reader = parser.getXMLReader();
                handler = new MobileCfgHandler2();
                reader.setContentHandler(handler);
                source = new InputSource(assetManager.open(CONFIG_3675_PATH));
                reader.parse(source);
                config3675 = handler.getConfig();
                return config3675;
            }

            if (mode == MODE_14700) {
                factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                reader = parser.getXMLReader();
                handler = new MobileCfgHandler2();
                reader.setContentHandler(handler);
                source = new InputSource(assetManager.open(CONFIG_14700_PATH));
                reader.parse(source);
                config14700 = handler.getConfig();
                return config14700;
            }

            // Reached only for unsupported modes, and the caches are left untouched.
            Log.d("DovilaConfig", "getConfigInfo finish...");
            return null;

        } catch (Throwable t) {
            throw sneakyRethrow(t);
        }
    }

    /**
     * Same parse as loadConfig, also refreshing the mode's cache, but returns the handler's full
     * list of entries instead of the single selected config.
     */
    public static List getAllConfigInfo(int mode, Context context) {
        try {
            AssetManager assetManager = context.getAssets();
            SAXParserFactory factory;
            XMLReader reader;
            MobileCfgHandler2 handler;
            InputSource source;

            if (mode == MODE_3675) {
                factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                reader = parser.getXMLReader();
                handler = new MobileCfgHandler2();
                reader.setContentHandler(handler);
                source = new InputSource(assetManager.open(CONFIG_3675_PATH));
                reader.parse(source);
                config3675 = handler.getConfig();
                return handler.getConfigList();
            }

            if (mode == MODE_14700) {
                factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                reader = parser.getXMLReader();
                handler = new MobileCfgHandler2();
                reader.setContentHandler(handler);
                source = new InputSource(assetManager.open(CONFIG_14700_PATH));
                reader.parse(source);
                config14700 = handler.getConfig();
                return handler.getConfigList();
            }

            Log.d("DovilaConfig", "getConfigInfo finish...");
            return null;

        } catch (Throwable t) {
            throw sneakyRethrow(t);
        }
    }

    /**
     * Uses the cached config for the mode, parsing the asset only when the cache is null, then
     * applies it with doConfig and returns that result (1 or -1). Returns -2 for an unknown mode
     * and 2 when no config is available, both after setting configState to -1.
     */
    public static int autoConfig(int mode, Context context) {
        MobileConfig config;

        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            config = config3675;
            if (config == null) {
                config = loadConfig(mode, context);
            }
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            config = config14700;
            if (config == null) {
                config = loadConfig(mode, context);
            }
        } else {
            configState = -1;
            return -2;
        }

        // currentMode is updated before the null check, so it changes even when the call ends by
        // returning 2.
        currentMode = mode;
        if (config != null) {
            return doConfig(config);
        }

        configState = -1;
        return 2;
    }

    /**
     * Same config selection as autoConfig, but sets the driver timeout to 1000 and applies the
     * lighter checkConfig, which sends no response-delay or response pre-length commands.
     */
    public static int autoConfigTimed(int mode, Context context) {
        MobileConfig config;

        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            config = config3675;
            if (config == null) {
                config = loadConfig(mode, context);
            }
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            config = config14700;
            if (config == null) {
                config = loadConfig(mode, context);
            }
        } else {
            configState = -1;
            return -2;
        }

        currentMode = mode;
        // Set before checkConfig, so a Timeout value in the config, applied later by setTimeout,
        // overrides this 1000.
        DovilaApi.setTimeOut(1000);

        if (config != null) {
            return checkConfig(config);
        }

        configState = -1;
        return 2;
    }

    /**
     * Tries the 14700 asset first and the 3675 asset second, initialising the SDK and changing the
     * baud rate for each candidate. The first candidate whose changeBaudrate returns true is
     * applied with doConfig, and that result is returned even if it is -1. If neither succeeds,
     * the SDK is left initialised for 14700 at 44100, configState is -1 and 2 is returned.
     */
    public static int detectAndConfig(Context context) {
        MobileConfig config;
        String model = Build.MODEL;
        boolean support3675Only = false;

        config = loadConfig(MODE_14700, context);
        if (config != null) {
            // The flag is compared in lower case, so "S" also enables the 3675 fallback, and a
            // null flag throws here. It stays false when the 14700 asset yields no config, which
            // rules the fallback out.
            support3675Only = "s".equals(config.get_support_3675_only().toLowerCase());
            // Example: SampleRate "n" keeps 44100, while "48000" is parsed and passed to initSDK;
            // a non-numeric value other than "n" throws NumberFormatException.
            int sampleRate = 44100;
            if (!"n".equals(config.getSampleRate())) {
                sampleRate = Integer.valueOf(config.getSampleRate());
            }
            DovilaApi.initSDK(MODE_14700, sampleRate);
            if (DovilaApi.changeBaudrate(MODE_14700)) {
                currentMode = MODE_14700;
                return doConfig(config);
            }
        }

        // Parsed even when the fallback is not allowed, so the 3675 cache is refreshed either way.
        config = loadConfig(MODE_3675, context);
        // Unlike the 14700 path, a 3675 config whose SampleRate is "n" is skipped rather than
        // given a default rate.
        if (support3675Only && config != null && !"n".equals(config.getSampleRate())) {
            DovilaApi.initSDK(MODE_3675, Integer.valueOf(config.getSampleRate()));
            if (DovilaApi.changeBaudrate(MODE_3675)) {
                currentMode = MODE_3675;
                return doConfig(config);
            }
        }

        DovilaApi.initSDK(MODE_14700, 44100);
        configState = -1;
        return 2;
    }

    /**
     * Applies the settings in a fixed order, skipping any whose value is "n". The first setter
     * that returns false stops the run with -1, leaving earlier settings applied and configState
     * unchanged. A value that is neither "n" nor an integer throws NumberFormatException out of
     * this method, and a null value throws NullPointerException.
     */
    public static int doConfig(MobileConfig config) {
        if (!config.getMinAmplitude().equals("n") && !setMinAmplitude(Integer.valueOf(config.getMinAmplitude()))) {
            return -1;
        }
        if (!config.getPCMBuffer().equals("n") && !setPcmBuffer(Integer.valueOf(config.getPCMBuffer()))) {
            return -1;
        }
        if (!config.getSampleRate().equals("n") && !setSampleRate(Integer.valueOf(config.getSampleRate()))) {
            return -1;
        }
        if (!config.getResponseDelayFir().equals("n") && !setResponseDelay2(Integer.valueOf(config.getResponseDelayFir()))) {
            return -1;
        }
        if (!config.getTimeout().equals("n") && !setTimeout(Integer.valueOf(config.getTimeout()))) {
            return -1;
        }
        if (!config.getPlayDelay().equals("n") && !setPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
            return -1;
        }
        if (!config.getInitTrackArgs().equals("n") && !setInitTrackArgs(Integer.valueOf(config.getInitTrackArgs()))) {
            return -1;
        }
        if (!config.getMaxAmplitude().equals("n") && !setMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
            return -1;
        }
        if (!config.getPreLength().equals("n") && !setPreLength(Integer.valueOf(config.getPreLength()))) {
            return -1;
        }
        if (!config.getEndLength().equals("n") && !setEndLength(Integer.valueOf(config.getEndLength()))) {
            return -1;
        }

        wrapCommand(new byte[0]);

        // The response delay and response pre-length commands are each sent twice and their
        // results are ignored, so a failed transfer here does not change the return value.
        for (int i = 0; i < 2; i++) {
            if (!config.getResponseDelay().equals("n")) {
                setResponseDelay2(Integer.valueOf(config.getResponseDelay()));
            }
            if (!config.getResponsePreLength().equals("n")) {
                setResponsePreLength2(Integer.valueOf(config.getResponsePreLength()));
            }
        }

        configState = RESULT_OK;
        return 1;
    }

    /**
     * Same ordered checks as doConfig, but without ResponseDelayFir and without the repeated
     * response commands, so only driver-side settings are changed.
     */
    public static int checkConfig(MobileConfig config) {
        if (!config.getMinAmplitude().equals("n") && !setMinAmplitude(Integer.valueOf(config.getMinAmplitude()))) {
            return -1;
        }
        if (!config.getPCMBuffer().equals("n") && !setPcmBuffer(Integer.valueOf(config.getPCMBuffer()))) {
            return -1;
        }
        if (!config.getSampleRate().equals("n") && !setSampleRate(Integer.valueOf(config.getSampleRate()))) {
            return -1;
        }
        if (!config.getTimeout().equals("n") && !setTimeout(Integer.valueOf(config.getTimeout()))) {
            return -1;
        }
        if (!config.getPlayDelay().equals("n") && !setPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
            return -1;
        }
        if (!config.getInitTrackArgs().equals("n") && !setInitTrackArgs(Integer.valueOf(config.getInitTrackArgs()))) {
            return -1;
        }
        if (!config.getMaxAmplitude().equals("n") && !setMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
            return -1;
        }
        if (!config.getPreLength().equals("n") && !setPreLength(Integer.valueOf(config.getPreLength()))) {
            return -1;
        }
        if (!config.getEndLength().equals("n") && !setEndLength(Integer.valueOf(config.getEndLength()))) {
            return -1;
        }
        configState = RESULT_OK;
        return 1;
    }

    /**
     * Returns null while configState is -1. Otherwise it re-parses the asset for currentMode,
     * which also replaces that mode's cache, including a config set by applyConfigXml. Any mode
     * other than 3675 reads the 14700 asset. The eight values come back in a fixed order: minimum
     * amplitude, PCM buffer, sample rate, first response delay, timeout, play delay, track args,
     * maximum amplitude.
     */
    public static String[] getConfigValues(Context context) {
        MobileConfig config;

        if (configState == -1) {
            return null;
        }
        if (currentMode == MODE_3675) {
            config = loadConfig(MODE_3675, context);
            return new String[]{
                config.getMinAmplitude(),
                config.getPCMBuffer(),
                config.getSampleRate(),
                config.getResponseDelayFir(),
                config.getTimeout(),
                config.getPlayDelay(),
                config.getInitTrackArgs(),
                config.getMaxAmplitude()
            };
        }

        config = loadConfig(MODE_14700, context);
        return new String[]{
            config.getMinAmplitude(),
            config.getPCMBuffer(),
            config.getSampleRate(),
            config.getResponseDelayFir(),
            config.getTimeout(),
            config.getPlayDelay(),
            config.getInitTrackArgs(),
            config.getMaxAmplitude()
        };
    }

    /**
     * Always reads the 3675 asset, whatever currentMode is, and turns the handler's version into a
     * String by concatenation; this parse touches neither cache.
     */
    public static String getConfigVersion(Context context) {
        try {
            AssetManager assetManager = context.getAssets();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            MobileCfgHandler2 handler = new MobileCfgHandler2();
            reader.setContentHandler(handler);

            InputSource source = new InputSource(assetManager.open(CONFIG_3675_PATH));
            reader.parse(source);
            return handler.getVersion() + "";

        } catch (Throwable t) {
            throw sneakyRethrow(t);
        }
    }

    /**
     * Parses caller-supplied XML instead of an asset and caches the result for the given mode.
     * When the config's immediate field is "true", it applies it at once via autoConfig, which
     * finds the cache non-null and so does not read the asset. currentMode is set before the mode
     * is checked, so an unsupported mode still changes it while caching nothing. A null immediate
     * value makes the comparison throw.
     */
    public static void applyConfigXml(String xmlData, int mode, Context context) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // The XML comes from the caller, so external entities are not resolved
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // parser does not offer these features
            }
            MobileCfgHandler2 handler = new MobileCfgHandler2();
            reader.setContentHandler(handler);

            StringReader stringReader = new StringReader(xmlData);
            InputSource source = new InputSource(stringReader);
            reader.parse(source);

            currentMode = mode;
            if (mode == MODE_3675) {
                config3675 = handler.getConfig();
                if (config3675 != null && config3675.getImmediate().equals("true")) {
                    autoConfig(mode, context);
                }
            } else if (mode == MODE_14700) {
                config14700 = handler.getConfig();
                if (config14700 != null && config14700.getImmediate().equals("true")) {
                    autoConfig(mode, context);
                }
            }

        } catch (Throwable t) {
            throw sneakyRethrow(t);
        }
    }

    /**
     * Rethrows any Throwable without wrapping it: the cast to T is unchecked because of erasure,
     * so checked exceptions escape methods that do not declare them. It never returns; the
     * RuntimeException return type only lets callers write throw sneakyRethrow(t) so the compiler
     * sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }

    public static String getVersion() {
        return "V1.00.00.B1172";
    }

    /**
     * Switches every setter to reflective calls on the given class, because useDriverReflection
     * takes the value of SUPPORTS_NATIVE_DRIVER, which is true. getDeclaredMethod finds only
     * methods declared on that class itself, with the same names and int or byte[] parameters as
     * the DovilaApi calls.
     */
    public static void setDriverClass(Class driverClass2) {
        useDriverReflection = SUPPORTS_NATIVE_DRIVER;
        driverClass = driverClass2;
    }

    public static void clearDriverClass() {
        useDriverReflection = false;
        driverClass = null;
    }

    // Fills a 7-byte command frame: header, type, length 2, then the value as two bytes
    public static void buildCommand(byte[] buffer, int type, int value) {
        // The buffer must hold at least seven bytes; bytes 0 to 2 and byte 4 are fixed, and only
        // the type byte and the two value bytes vary.
        buffer[0] = -16;
        buffer[1] = -58;
        buffer[2] = 0;
        buffer[3] = (byte) type;
        buffer[4] = 2;
        // Values below 255 keep a zero high byte, and larger ones are split big-endian: 300 gives
        // 1 then 44. Only the low 16 bits survive, so 70000 is sent as 17 and 112, and a negative
        // value takes the first branch and sends only its low byte.
        if (value < 255) {
            buffer[5] = 0;
            buffer[6] = (byte) value;
        } else {
            buffer[5] = (byte) ((value >> 8) & 255);
            buffer[6] = (byte) (value & 255);
        }
    }

    /**
     * Returns true when the driver call returns normally, and false when the call, the reflective
     * lookup or the invocation throws; the exception is only printed. The setters below follow the
     * same pattern. On the reflective path the Class object is passed as the receiver, which works
     * only for static target methods.
     */
    public static boolean setMinAmplitude(int value) {
        try {
            if (!useDriverReflection) {
                DovilaApi.setMinAvailableAmplitude(value);
            } else if (useDriverReflection) {
                Method method = driverClass.getDeclaredMethod("setMinAvailableAmplitude", Integer.TYPE);
                method.invoke(driverClass, value);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the buffer argument and then restarts audio with uninitAudio followed by initAudio. A
     * throw at any of the three steps returns false, possibly after the argument has already been
     * stored.
     */
    public static boolean setPcmBuffer(int args) {
        try {
            if (!useDriverReflection) {
                DovilaApi.setInitBufferArgs(args);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (useDriverReflection) {
                Method method = driverClass.getDeclaredMethod("setInitBufferArgs", Integer.TYPE);
                method.invoke(driverClass, args);
                
                method = driverClass.getDeclaredMethod("uninitAudio");
                method.invoke(driverClass);
                
                method = driverClass.getDeclaredMethod("initAudio");
                method.invoke(driverClass);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean setSampleRate(int rate) {
        try {
            if (!useDriverReflection) {
                DovilaApi.changeSampleRate(rate);
            } else if (useDriverReflection) {
                Method method = driverClass.getDeclaredMethod("changeSampleRate", Integer.TYPE);
                method.invoke(driverClass, rate);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a response-delay frame built by buildCommand with type 0 and returns true only when
     * the transfer reports a positive result; zero or a negative value counts as failure. Unlike
     * the plain setters, success depends on the transfer result and not just on the call not
     * throwing.
     */
    public static boolean setResponseDelay2(int delay) {
        System.out.println("call setResponseDelay(" + delay + ")");
        int result = 0;
        try {
            byte[] command = new byte[7];
            byte[] buffer = new byte[7];
            buildCommand(command, 0, delay);

            if (!useDriverReflection) {
                result = DovilaApi.transCommand(command, command.length, buffer);
            } else if (useDriverReflection) {
                Method method = driverClass.getDeclaredMethod("transCommand", byte[].class, Integer.TYPE, byte[].class);
                // A null return from the reflective call fails the unboxing with
                // NullPointerException, which the catch turns into false.
                result = (Integer) method.invoke(driverClass, command, command.length, buffer);
            }

            return result > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean setTimeout(int timeout) {
        try {
            if (!useDriverReflection) {
                DovilaApi.setTimeOut(timeout);
            } else if (useDriverReflection) {
                Method method = driverClass.getDeclaredMethod("setTimeOut", Integer.TYPE);
                method.invoke(driverClass, timeout);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean setPlayDelay(int delay) {
        try {
            if (!useDriverReflection) {
                DovilaApi.setPlayDelay(delay);
            } else if (useDriverReflection) {
                Method method = driverClass.getDeclaredMethod("setPlayDelay", Integer.TYPE);
                method.invoke(driverClass, delay);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same store-then-restart sequence as setPcmBuffer, applied to the track buffer argument.
     */
    public static boolean setInitTrackArgs(int args) {
        try {
            if (!useDriverReflection) {
                DovilaApi.setInitTrackBufferArgs(args);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (useDriverReflection) {
                Method method = driverClass.getDeclaredMethod("setInitTrackBufferArgs", Integer.TYPE);
                method.invoke(driverClass, args);

                method = driverClass.getDeclaredMethod("uninitAudio");
                method.invoke(driverClass);
                
                method = driverClass.getDeclaredMethod("initAudio");
                method.invoke(driverClass);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean setMaxAmplitude(int value) {
        try {
            if (!useDriverReflection) {
                DovilaApi.setMaxAmplitude(value);
            } else if (useDriverReflection) {
                Method method = driverClass.getDeclaredMethod("setMaxAmplitude", Integer.TYPE);
                method.invoke(driverClass, value);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean setPreLength(int value) {
        try {
            if (!useDriverReflection) {
                DovilaApi.setPreLength(value);
            } else if (useDriverReflection) {
                Method method = driverClass.getDeclaredMethod("setPreLength", Integer.TYPE);
                method.invoke(driverClass, value);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean setEndLength(int value) {
        try {
            if (!useDriverReflection) {
                DovilaApi.setEndLength(value);
            } else if (useDriverReflection) {
                Method method = driverClass.getDeclaredMethod("setEndLength", Integer.TYPE);
                method.invoke(driverClass, value);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the frame from buildResponsePreLengthCommand with a 260-byte reply buffer and, like
     * setResponseDelay2, succeeds only on a positive transfer result.
     */
    public static boolean setResponsePreLength2(int length) {
        System.out.println("call setResponsePreLength(" + length + ")");
        byte[] buffer = new byte[260];
        byte[] command = buildResponsePreLengthCommand(length);
        int result = 0;

        try {
            if (!useDriverReflection) {
                result = DovilaApi.transCommand(command, command.length, buffer);
            } else if (useDriverReflection) {
                Method method = driverClass.getDeclaredMethod("transCommand", byte[].class, Integer.TYPE, byte[].class);
                result = (Integer) method.invoke(driverClass, command, command.length, buffer);
            }

            return result > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same seven-byte layout and value encoding as buildCommand, but with a different second
     * header byte and the type byte fixed at 0.
     */
    public static byte[] buildResponsePreLengthCommand(int value) {
        byte[] command = new byte[7];
        command[0] = -16;
        command[1] = -57;
        command[2] = 0;
        command[3] = 0;
        command[4] = 2;
        if (value < 255) {
            command[5] = 0;
            command[6] = (byte) value;
        } else {
            command[5] = (byte) ((value >> 8) & 255);
            command[6] = (byte) (value & 255);
        }
        return command;
    }

    /**
     * Produces exactly the frame buildCommand writes for type 0, returned as a new array.
     */
    public static byte[] buildResponseDelayCommand(int value) {
        byte[] command = new byte[7];
        command[0] = -16;
        command[1] = -58;
        command[2] = 0;
        command[3] = 0;
        command[4] = 2;
        if (value < 255) {
            command[5] = 0;
            command[6] = (byte) value;
        } else {
            command[5] = (byte) ((value >> 8) & 255);
            command[6] = (byte) (value & 255);
        }
        return command;
    }

    /**
     * Prepends a five-byte header whose last byte is the payload length, so the result is
     * data.length + 5 bytes long; three bytes of data give an eight-byte frame. The length byte
     * reads as negative above 127 and wraps for payloads over 255 bytes.
     */
    public static byte[] wrapCommand(byte[] data) {
        byte[] command = new byte[data.length + 5];
        command[0] = -16;
        command[1] = -61;
        command[2] = 0;
        command[3] = 0;
        command[4] = (byte) data.length;

        for (int i = 0; i < data.length; i++) {
            command[i + 5] = data[i];
        }

        return command;
    }

    public static void printValues(String[] values) {
        System.out.print(0);
    }
}
