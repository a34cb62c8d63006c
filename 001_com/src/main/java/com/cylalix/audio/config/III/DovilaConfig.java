/*
 * Applies per-device audio settings read from XML assets, one asset per mode (0 and 3), either to
 * DovilaApi or, after setDelegate, to same-named static methods of a registered class called by
 * reflection. loadConfig parses an asset with MobileConfigHandler and caches the result in
 * config3675 or config14700. autoConfig, autoConfigValidated and detectAndConfig pick a config,
 * set activeMode and then call doConfig or validateConfig. Those push each setting whose value is
 * not "n" and, on success, copy activeMode into configuredMode, which getConfigValues checks
 * before answering. All of this state is static and shared by every caller.
 */
package com.cylalix.audio.config.III;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.cylalix.audio.driver.core.III.DovilaApi;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DovilaConfig
extends Activity
{
    /**
     * Result codes; the methods return the literals 1, -1, 2 and -2 that these constants hold
     * rather than naming them.
     */
    public static final int RESULT_UNSUPPORTED = -2;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 2;
    public static final boolean FALSE_FLAG = false;
    public static final boolean TRUE_FLAG = true;
    /**
     * When true, every apply and send method routes its call through delegateClass instead of
     * DovilaApi.
     */
    public static boolean delegateSet = false;
    /**
     * Mode numbers; several methods compare against the literals 0 and 3 directly, so these
     * constants and those literals must stay equal.
     */
    public static final int MODE_3675 = 0;
    public static final int MODE_14700 = 3;
    public static Class delegateClass;
    /**
     * Mode of the last successful doConfig or validateConfig run, or -1 when none has succeeded or
     * a later failure path reset it.
     */
    public static int configuredMode = -1;
    /**
     * Mode being applied; doConfig and validateConfig copy it into configuredMode on success, so
     * callers set it before calling them.
     */
    public static int activeMode = MODE_3675;
    /**
     * Cached parsed configs, filled by loadConfig and loadConfigFromString; null until loaded, or
     * when the parsed document had no entry for this model.
     */
    public static MobileConfig config3675;
    public static MobileConfig config14700;
    public static final String CONFIG_3675_PATH = "III/mobileConfig3675.xml";
    public static final String CONFIG_14700_PATH = "III/mobileConfig14700.xml";


    /**
     * Builds a fresh SAX parser on each call and parses the mode's asset, so every call rereads
     * the file and overwrites that mode's cache, even with null when no entry matches Build.MODEL.
     * Any other mode returns null without parsing. Checked exceptions, such as the IOException for
     * a missing asset, are rethrown through sneakyThrow although the method declares none.
     */
    public static MobileConfig loadConfig(int mode, Context ctx) {
        try {

            AssetManager am = ctx.getAssets();

            if (mode == MODE_3675) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();

                MobileConfigHandler ch = new MobileConfigHandler();
                xmlReader.setContentHandler(ch);

                xmlReader.parse(new InputSource(am.open(CONFIG_3675_PATH)));
                config3675 = ch.getConfig();
                return config3675;
            }

            else if (mode == MODE_14700) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();

                MobileConfigHandler ch = new MobileConfigHandler();
                xmlReader.setContentHandler(ch);

                xmlReader.parse(new InputSource(am.open(CONFIG_14700_PATH)));
                config14700 = ch.getConfig();
                return config14700;
            }

            Log.d("DovilaConfig", "getConfigInfo finish...");
            return null;
        }

        catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Parses the same assets as loadConfig but returns the handler's getMobiles result instead of
     * the single matching config, and touches neither cache; modes other than 0 and 3 give null.
     */
    public static List getAllConfigInfo(int mode, Context ctx)
    {
        try
        {
            AssetManager am = ctx.getAssets();
            if (mode == 0)
            {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();
                MobileConfigHandler ch = new MobileConfigHandler();
                xmlReader.setContentHandler(ch);
                xmlReader.parse(new InputSource(am.open("III/mobileConfig3675.xml")));

                return ch.getMobiles();
            }

            if (mode == 3)
            {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();
                MobileConfigHandler ch = new MobileConfigHandler();
                xmlReader.setContentHandler(ch);
                xmlReader.parse(new InputSource(am.open("III/mobileConfig14700.xml")));

                return ch.getMobiles();
            }
            Log.d("DovilaConfig", "getConfigInfo finish...");
            return null;
        }
        catch (Exception e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Prefers the cached config, so an entry stored by loadConfigFromString is used instead of the
     * asset. Returns -2 for an unknown mode, 2 when no config exists or applying it throws, and
     * otherwise doConfig's result of 1 or -1. A -1 leaves configuredMode at whatever an earlier
     * run set.
     */
    public static int autoConfig(int mode, Context ctx) {
        MobileConfig config = null;

        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            config = (config3675 == null) ? loadConfig(mode, ctx) : config3675;
        }

        else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            config = (config14700 == null) ? loadConfig(mode, ctx) : config14700;
        }

        else {
            configuredMode = -1;
            return -2;
        }

        // The timeout is 1000 while configuring and 3000 on every return, including after an
        // exception, unless a Timeout from the config was applied.
        activeMode = mode;
        DovilaApi.setTimeOut(1000);

        // A missing config still leaves activeMode set to the requested mode.
        if (config == null) {
            DovilaApi.setTimeOut(3000);
            configuredMode = -1;
            return 2;
        }

        int result = -1;
        // The apply methods catch their own errors, so an exception here comes from reading the
        // settings, such as Integer.valueOf on a value like "12a" throwing NumberFormatException;
        // the method then returns 2.
        try {
            result = doConfig(config);
            return result;

        }

        catch (Exception e)
        {
            e.printStackTrace();
            configuredMode = -1;
            return 2;
        }
        finally {
            // Example: with Timeout "5000" and a result of 1, the 5000 set by doConfig stays; with
            // Timeout "n" or a result of -1, the timeout ends at 3000.
            if (result != RESULT_OK || config.getTimeout().equals("n")) {
                DovilaApi.setTimeOut(3000);
            }
        }
    }

    /**
     * Same selection, return codes and timeout handling as autoConfig, but runs validateConfig,
     * which calls only the setters and sends no transCommand frames.
     */
    public static int autoConfigValidated(int mode, Context ctx)
    {
        MobileConfig config = null;

        if (mode == 0)
        {
            Log.d("DovilaConfig", "autoConfig 3675!");
            config = config3675 == null ? loadConfig(mode, ctx) : config3675;
        }
        else
        {if (mode
            == 3) {
                Log.d("DovilaConfig", "autoConfig 14700!");

                config = config14700 == null ? loadConfig(mode, ctx) : config14700;
            } else {
                configuredMode = -1;
                return -2;
            }
        }
        activeMode = mode;
        DovilaApi.setTimeOut(1000);
        if (config == null)
        {
            DovilaApi.setTimeOut(3000);
            configuredMode = -1;
            return 2;
        }
        int result = -1;
        try
        {
            result = validateConfig(config);
            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            configuredMode = -1;
            return 2;
        }
        finally
        {

            if (result != RESULT_OK || config.getTimeout().equals("n")) {
                DovilaApi.setTimeOut(3000);
            }
        }
    }

    /**
     * Tries mode 3 first: it initialises the SDK with that config's sample rate (44100 when "n")
     * and applies the config only when changeBaudrate(3) returns true. Mode 0 is tried only when
     * the mode-3 config marks _support_3675_only as "s" in any case and the mode-0 config has a
     * SampleRate other than "n". If neither path applies, the SDK is reinitialised for mode 3 at
     * 44100 and 2 is returned. Unlike autoConfig, exceptions from parsing values or from doConfig
     * are not caught here.
     */
    public static int detectAndConfig(Context ctx)
    {
        MobileConfig config = loadConfig(3, ctx);
        boolean needDoConfig = false;
        // Stays false when the mode-3 config is missing, so the mode-0 branch below is then
        // skipped.
        boolean onlyNormalMode = false;
        if (config != null) {
            onlyNormalMode = "s".equals(config.get_support_3675_only().toLowerCase());
            int sampleRate = 44100;
            if (!"n".equals(config.getSampleRate())) {
                sampleRate = Integer.valueOf(config.getSampleRate()).intValue();
            }

            DovilaApi.initSDK(3, sampleRate);

            needDoConfig = DovilaApi.changeBaudrate(3);
            if (needDoConfig) {
                activeMode = 3;
                int result = doConfig(config);
                return result;
            }
        }

        // This reparses the mode-0 asset and replaces config3675 even when the branch below does
        // not use it.
        config = loadConfig(0, ctx);

        if ((onlyNormalMode) && (config != null) && (!"n".equals(config.getSampleRate()))) {
            DovilaApi.initSDK(0, Integer.valueOf(config.getSampleRate()).intValue());

            needDoConfig = DovilaApi.changeBaudrate(0);
            if (needDoConfig) {
                activeMode = 0;
                int result = doConfig(config);
                return result;
            }
        }

        DovilaApi.initSDK(3, 44100);
        configuredMode = -1;
        return 2;
    }

    /**
     * Applies settings in a fixed order; the first step that reports failure returns -1, leaving
     * later settings unapplied and configuredMode unchanged. Each value is skipped when it equals
     * "n" and otherwise parsed with Integer.valueOf, which throws on text that is not a whole
     * number.
     */
    public static int doConfig(MobileConfig config)
    {
        if (!config.getMinAmplitude().equals("n")) {
            if (!applyMinAmplitude(Integer.valueOf(config.getMinAmplitude()).intValue())) {
                return -1;
            }
        }

        // applyPcmBuffer also restarts audio, so a PCMBuffer value makes this step tear down and
        // rebuild the audio setup.
        if (!config.getPCMBuffer().equals("n")) {
            if (!applyPcmBuffer(Integer.valueOf(config.getPCMBuffer()).intValue())) {
                return -1;
            }
        }

        if (!config.getSampleRate().equals("n")) {
            if (!applySampleRate(Integer.valueOf(config.getSampleRate()).intValue())) {
                return -1;
            }
        }

        // ResponseDelayFir is sent to the device through transCommand, while the neighbouring
        // settings only call setters.
        if (!config.getResponseDelayFir().equals("n")) {
            if (!sendResponseDelay(Integer.valueOf(config.getResponseDelayFir()).intValue())) {
                return -1;
            }
        }

        if (!config.getTimeout().equals("n")) {
            if (!applyTimeout(Integer.valueOf(config.getTimeout()).intValue())) {
                return -1;
            }
        }

        if (!config.getPlayDelay().equals("n")) {
            if (!applyPlayDelay(Integer.valueOf(config.getPlayDelay()).intValue())) {
                return -1;
            }
        }

        if (!config.getInitTrackArgs().equals("n")) {
            if (!applyInitTrackArgs(Integer.valueOf(config.getInitTrackArgs()).intValue())) {
                return -1;
            }
        }

        if (!config.getMaxAmplitude().equals("n")) {
            if (!applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()).intValue())) {
                return -1;
            }
        }

        if (!config.getPreLength().equals("n")) {
            if (!applyPreLength(Integer.valueOf(config.getPreLength()).intValue())) {
                return -1;
            }
        }

        if (!config.getEndLength().equals("n")) {
            if (!applyEndLength(Integer.valueOf(config.getEndLength()).intValue())) {
                return -1;
            }
        }

        wrapWithHeader(new byte[0]);

        // Both response commands are sent twice and their results are ignored, so a failed send in
        // this loop never changes the returned 1.
        for (int i = 0; i < 2; i++) {
            if (!config.getResponseDelay().equals("n")) {
                sendResponseDelay(Integer.valueOf(config.getResponseDelay()).intValue());
            }
            if (!config.getResponsePreLength().equals("n")) {
                sendResponsePreLength(Integer.valueOf(config.getResponsePreLength()).intValue());
            }
        }

        configuredMode = activeMode;
        return 1;
    }
    /**
     * Runs the same steps as doConfig up to EndLength, without ResponseDelayFir, and stops there
     * without the header call or the response commands.
     */
    public static int validateConfig(MobileConfig config) {
        if (!config.getMinAmplitude().equals("n")) {
            if (!applyMinAmplitude(Integer.valueOf(config.getMinAmplitude()).intValue())) {
                return -1;
            }
        }

        if (!config.getPCMBuffer().equals("n")) {
            if (!applyPcmBuffer(Integer.valueOf(config.getPCMBuffer()).intValue())) {
                return -1;
            }
        }

        if (!config.getSampleRate().equals("n")) {
            if (!applySampleRate(Integer.valueOf(config.getSampleRate()).intValue())) {
                return -1;
            }
        }

        if (!config.getTimeout().equals("n")) {
            if (!applyTimeout(Integer.valueOf(config.getTimeout()).intValue())) {
                return -1;
            }
        }

        if (!config.getPlayDelay().equals("n")) {
            if (!applyPlayDelay(Integer.valueOf(config.getPlayDelay()).intValue())) {
                return -1;
            }
        }

        if (!config.getInitTrackArgs().equals("n")) {
            if (!applyInitTrackArgs(Integer.valueOf(config.getInitTrackArgs()).intValue())) {
                return -1;
            }
        }

        if (!config.getMaxAmplitude().equals("n")) {
            if (!applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()).intValue())) {
                return -1;
            }
        }

        if (!config.getPreLength().equals("n")) {
            if (!applyPreLength(Integer.valueOf(config.getPreLength()).intValue())) {
                return -1;
            }
        }

        if (!config.getEndLength().equals("n")) {
            if (!applyEndLength(Integer.valueOf(config.getEndLength()).intValue())) {
                return -1;
            }
        }

        configuredMode = activeMode;
        return 1;
    }

    /**
     * Returns null until some run has set configuredMode; activeMode 0 selects the mode-0 asset
     * and any other value the mode-3 asset. The asset is reparsed, so values passed through
     * loadConfigFromString are not reported and that mode's cache is overwritten. The eight values
     * follow doConfig's order from MinAmplitude through MaxAmplitude.
     */
    public static String[] getConfigValues(Context ctx)
    {
        if (configuredMode != -1) {
            if (activeMode == 0) {
                MobileConfig config = loadConfig(0, ctx);
                String[] strs = {config.getMinAmplitude(), config.getPCMBuffer(), config.getSampleRate(), config.getResponseDelayFir(), config.getTimeout(), config.getPlayDelay(), config.getInitTrackArgs(), config.getMaxAmplitude() };

                return strs;
            }

            MobileConfig config = loadConfig(3, ctx);
            String[] strs = {config.getMinAmplitude(), config.getPCMBuffer(), config.getSampleRate(), config.getResponseDelayFir(), config.getTimeout(), config.getPlayDelay(), config.getInitTrackArgs(), config.getMaxAmplitude() };

            return strs;
        }

        return null;
    }


    /**
     * Always reads the mode-0 asset; concatenation with "" turns a missing version element into
     * the text "null".
     */
    public static String readVersion(Context ctx)
    {
        try
        {
            AssetManager am = ctx.getAssets();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();

            MobileConfigHandler ch = new MobileConfigHandler();
            xmlReader.setContentHandler(ch);

            xmlReader.parse(new InputSource(am.open("III/mobileConfig3675.xml")));

            return "" + ch.getVersion();
        }
        catch (Exception e) {
            throw sneakyThrow(e);
        }
    }


    /**
     * Caches the entry parsed from content, which autoConfig then uses in place of the asset until
     * loadConfig, directly or through detectAndConfig or getConfigValues, replaces it; a document
     * with no matching entry caches null, so the asset is loaded again. activeMode is set before
     * the mode check, so an unknown mode still changes it. Parse errors are rethrown unchecked.
     */
    public static void loadConfigFromString(String content, int mode, Context ctx)
    {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();

            MobileConfigHandler ch = new MobileConfigHandler();
            xmlReader.setContentHandler(ch);

            // External entities in the given content resolve to nothing
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            StringReader reader = new StringReader(content);

            xmlReader.parse(new InputSource(reader));

            activeMode = mode;
            if (mode == 0) {
                config3675 = ch.getConfig();
                // The check uses equals("true"), so values such as "True" or " true" do not
                // trigger an immediate apply.
                if ((config3675 != null) && (config3675.getImmediate().equals("true"))) {
                    autoConfig(mode, ctx);
                }
            }

            else if (mode == 3) {
                config14700 = ch.getConfig();
                if ((config14700 != null) && (config14700.getImmediate().equals("true"))) {
                    autoConfig(mode, ctx);
                }
            }
        }
        catch (Exception e)
        {
            throw sneakyThrow(e);
        }
    }

    public static String getVersion() {
        return "V1.00.00.B1172";
    }

    /**
     * Afterwards each apply and send method finds a method by name with getDeclaredMethod, which
     * sees only methods declared on that class itself, and invokes it with the class as receiver.
     * The delegate therefore needs static methods with matching names and parameter types.
     */
    public static void setDelegate(Class delegate) {
        delegateSet = true;
        delegateClass = delegate;
    }

    public static void resetDelegate() {
        delegateSet = false;
        delegateClass = null;
    }

    // Writes a 7-byte F0 C6 command frame with a 16-bit parameter into src
    public static void fillFrame(byte[] src, int flag, int param) {
        // Example: param 300 gives 1 and 44 at positions 5 and 6 (300 = 256 + 44), and param 200
        // gives 0 and (byte)200, which is -56. Values from 255 up take the split branch, so 255
        // gives 0 and -1, and anything above 65535 keeps only its low 16 bits.
        src[0] = -16;
        src[1] = -58;
        src[2] = 0;
        src[3] = ((byte)flag);
        src[4] = 2;
        if (param < 255) {
            src[5] = 0;
            src[6] = ((byte)param);
        }
        else {
            src[5] = ((byte)(param >> 8 & 0xFF));
            src[6] = ((byte)(param & 0xFF));
        }
    }

    /**
     * Returns true once the call completes and false if it throws, including when the delegate
     * lacks the method; the value itself is not checked here.
     */
    public static boolean applyMinAmplitude(int amplitude) {
        try
        {
            if (!delegateSet) {
                DovilaApi.setMinAvailableAmplitude(amplitude);
            } else if (delegateSet) {
                Method m = delegateClass.getDeclaredMethod("setMinAvailableAmplitude", new Class[] { Integer.TYPE });
                m.invoke(delegateClass, new Object[] { Integer.valueOf(amplitude) });
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }return false;
    }

    /**
     * The buffer argument is set before audio is uninitialised and initialised again, so the
     * rebuilt audio setup is created after the new value is in place.
     */
    public static boolean applyPcmBuffer(int bufferSize)
    {
        try
        {
            if (!delegateSet) {
                DovilaApi.setInitBufferArgs(bufferSize);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (delegateSet) {
                Method m = delegateClass.getDeclaredMethod("setInitBufferArgs", new Class[] { Integer.TYPE });
                m.invoke(delegateClass, new Object[] { Integer.valueOf(bufferSize) });
                m = delegateClass.getDeclaredMethod("uninitAudio", new Class[0]);
                m.invoke(delegateClass, new Object[0]);
                m = delegateClass.getDeclaredMethod("initAudio", new Class[0]);
                m.invoke(delegateClass, new Object[0]);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }return false;
    }

    public static boolean applySampleRate(int sampleRate)
    {
        try
        {
            if (!delegateSet) {
                DovilaApi.changeSampleRate(sampleRate);
            } else if (delegateSet) {
                Method m = delegateClass.getDeclaredMethod("changeSampleRate", new Class[] { Integer.TYPE });
                m.invoke(delegateClass, new Object[] { Integer.valueOf(sampleRate) });
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }return false;
    }

    /**
     * Sends fillFrame's frame with flag 0 through transCommand and treats a positive return as
     * success; zero, a negative value or an exception gives false. A delegate's transCommand must
     * return an int for the Integer cast to succeed.
     */
    public static boolean sendResponseDelay(int delay)
    {
        System.out.println("call setResponseDelay(" + delay + ")");
        try {
            byte[] data = new byte[7];
            byte[] result = new byte[7];
            fillFrame(data, 0, delay);
            int flag = 0;
            if (!delegateSet) {
                flag = DovilaApi.transCommand(data, data.length, result);
            } else if (delegateSet) {
                Method m = delegateClass.getDeclaredMethod("transCommand", new Class[] { byte[].class, Integer.TYPE, byte[].class });

                flag = ((Integer)m.invoke(delegateClass, new Object[] { data, Integer.valueOf(data.length), result })).intValue();
            }

            if (flag > 0) {
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }return false;
    }

    public static boolean applyTimeout(int timeOut)
    {
        try
        {
            if (!delegateSet) {
                DovilaApi.setTimeOut(timeOut);
            } else if (delegateSet) {
                Method m = delegateClass.getDeclaredMethod("setTimeOut", new Class[] { Integer.TYPE });
                m.invoke(delegateClass, new Object[] { Integer.valueOf(timeOut) });
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }return false;
    }

    public static boolean applyPlayDelay(int delay)
    {
        try
        {
            if (!delegateSet) {
                DovilaApi.setPlayDelay(delay);
            } else if (delegateSet) {
                Method m = delegateClass.getDeclaredMethod("setPlayDelay", new Class[] { Integer.TYPE });
                m.invoke(delegateClass, new Object[] { Integer.valueOf(delay) });
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }return false;
    }

    /**
     * Same set-then-restart sequence as applyPcmBuffer, applied to the track buffer argument.
     */
    public static boolean applyInitTrackArgs(int bufferSize)
    {
        try
        {
            if (!delegateSet) {
                DovilaApi.setInitTrackBufferArgs(bufferSize);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (delegateSet) {
                Method m = delegateClass.getDeclaredMethod("setInitTrackBufferArgs", new Class[] { Integer.TYPE });
                m.invoke(delegateClass, new Object[] { Integer.valueOf(bufferSize) });
                m = delegateClass.getDeclaredMethod("uninitAudio", new Class[0]);
                m.invoke(delegateClass, new Object[0]);
                m = delegateClass.getDeclaredMethod("initAudio", new Class[0]);
                m.invoke(delegateClass, new Object[0]);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }return false;
    }

    public static boolean applyMaxAmplitude(int amplitude)
    {
        try
        {
            if (!delegateSet) {
                DovilaApi.setMaxAmplitude(amplitude);
            } else if (delegateSet) {
                Method m = delegateClass.getDeclaredMethod("setMaxAmplitude", new Class[] { Integer.TYPE });
                m.invoke(delegateClass, new Object[] { Integer.valueOf(amplitude) });
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }return false;
    }

    public static boolean applyPreLength(int preLength)
    {
        try
        {
            if (!delegateSet) {
                DovilaApi.setPreLength(preLength);
            } else if (delegateSet) {
                Method m = delegateClass.getDeclaredMethod("setPreLength", new Class[] { Integer.TYPE });
                m.invoke(delegateClass, new Object[] { Integer.valueOf(preLength) });
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }return false;
    }

    public static boolean applyEndLength(int endLength)
    {
        try
        {
            if (!delegateSet) {
                DovilaApi.setEndLength(endLength);
            } else if (delegateSet) {
                Method m = delegateClass.getDeclaredMethod("setEndLength", new Class[] { Integer.TYPE });
                m.invoke(delegateClass, new Object[] { Integer.valueOf(endLength) });
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }return false;
    }

    /**
     * Uses the frame from buildResponsePreLengthCommand and a 260-byte reply buffer, larger than
     * the 7 bytes in sendResponseDelay; success is again a positive return.
     */
    public static boolean sendResponsePreLength(int preLength) {
        System.out.println("call setResponsePreLength(" + preLength + ")");
        byte[] result = new byte[260];
        byte[] data = buildResponsePreLengthCommand(preLength);
        try {
            int flag = 0;
            if (!delegateSet) {
                flag = DovilaApi.transCommand(data, data.length, result);
            } else if (delegateSet) {
                Method m = delegateClass.getDeclaredMethod("transCommand", new Class[] { byte[].class, Integer.TYPE, byte[].class });

                flag = ((Integer)m.invoke(delegateClass, new Object[] { data, Integer.valueOf(data.length), result })).intValue();
            }

            if (flag > 0) {
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }return false;
    }

    /**
     * Same layout and byte splitting as fillFrame with flag 0, except that the second byte is -57
     * instead of -58.
     */
    public static byte[] buildResponsePreLengthCommand(int preLength) {
        byte[] data = new byte[7];
        data[0] = -16;
        data[1] = -57;
        data[2] = 0;
        data[3] = 0;
        data[4] = 2;
        if (preLength < 255) {
            data[5] = 0;
            data[6] = ((byte)preLength);
        } else {
            data[5] = ((byte)(preLength >> 8 & 0xFF));
            data[6] = ((byte)(preLength & 0xFF));
        }
        return data;
    }

    /**
     * Produces the same seven bytes as fillFrame(data, 0, delay).
     */
    public static byte[] buildResponseDelayCommand(int delay)
    {
        byte[] data = new byte[7];
        data[0] = -16;
        data[1] = -58;
        data[2] = 0;
        data[3] = 0;
        data[4] = 2;
        if (delay < 255) {
            data[5] = 0;
            data[6] = ((byte)delay);
        } else {
            data[5] = ((byte)(delay >> 8 & 0xFF));
            data[6] = ((byte)(delay & 0xFF));
        }
        return data;
    }

    // Prefixes data with an F0 C3 header carrying its length
    public static byte[] wrapWithHeader(byte[] data) {
        // The length byte is a plain cast, so lengths above 255 wrap (300 gives 44); an empty
        // array yields only the five header bytes with length 0.
        byte[] result = new byte[data.length + 5];
        result[0] = -16;
        result[1] = -61;
        result[2] = 0;
        result[3] = 0;
        result[4] = ((byte)data.length);
        for (int i = 0; i < data.length; i++) {
            result[(i + 5)] = data[i];
        }
        return result;
    }

    public static void main(String[] args) {
        System.out.print(0 & 0xFF);

    }

    // Rethrows the given exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without a throws clause; the
        // RuntimeException return type exists only so callers can write throw sneakyThrow(e), and
        // no value is ever returned.
        throw (T) thrown;
    }
}
