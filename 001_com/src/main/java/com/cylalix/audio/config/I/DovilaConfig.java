/*
 * Loads per-device audio settings from two XML assets or a caller-supplied XML string, caches them
 * in static fields and pushes them to DovilaApi. The calls go either to DovilaApi directly or,
 * after enableReflection, to same-named static methods of a registered class. loadConfig parses an
 * asset. autoConfig and autoFix take the cached or freshly loaded config and apply it through
 * doConfig or validateConfig, which call one apply helper per setting. Those helpers report
 * success as a boolean. The shared state is the two config caches, lastType, activeType and the
 * reflection switch. Checked parse and IO exceptions leave unchecked through sneakyThrow.
 */
package com.cylalix.audio.config.I;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.I.DovilaApi;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DovilaConfig 配置相关
 * 包括
 * 1. 由xml读取配置参数
 * 2. 自动配置, 与loadConfig配合
 * 3. 读取当前配置的参数, 与autoConfig配合
 *
 */
public class DovilaConfig extends Activity {

    // ERR FLAG
    public static final int ERROR_FAILED = -1;
    /**
     * ERROR_UNSUPPORTED_TYPE comes from autoConfig(type, ctx) and autoFix for a type other than
     * the two below. ERROR_FAILED comes from doConfig and validateConfig when an apply step
     * returns false.
     */
    public static final int ERROR_UNSUPPORTED_TYPE = -2;

    // OK FLAG
    public static final int RESULT_OK = 1;
    /**
     * RESULT_NO_CONFIG is returned when no config could be loaded, when applying one threw, or
     * when autoConfig(ctx) could bring up neither type.
     */
    public static final int RESULT_NO_CONFIG = 2;

    // MOBILE MODEL FLAG
    public static final int TYPE_3675 = 0;
    /**
     * Type codes taken by loadConfig, getAllConfigInfo, autoConfig, autoFix and applyConfigXml.
     * getConfigArgs compares lastType with the literal 0, which is TYPE_3675.
     */
    public static final int TYPE_14700 = 3;

    // config file on assets
    public static final String ASSET_3675 = "I/mobileConfig3675.xml";  // 3675
    /**
     * Asset paths opened through the AssetManager; readConfigVersion reads only ASSET_3675.
     */
    public static final String ASSET_14700 = "I/mobileConfig14700.xml"; // 14700 only

    public static final boolean DEBUG_MODE = false;

    public static final boolean FLAG_ENABLED = true;

    /**
     * When true, every apply helper looks up and invokes the same-named method on reflectTarget
     * instead of calling DovilaApi. enableReflection sets both fields together and
     * disableReflection clears both.
     */
    public static boolean useReflection = false;
    public static Class reflectTarget;

    /**
     * -1 means no configuration is active, and getConfigArgs then returns null. It is set to the
     * type before applying and reset to -1 on the failure paths.
     */
    public static int activeType = -1;
    // 最近一次配置的类型
    public static int lastType = 0;

    /**
     * Filled by loadConfig and applyConfigXml. autoConfig(type, ctx) and autoFix use a non-null
     * cache without reparsing, so a config installed by applyConfigXml is used until something
     * replaces it.
     */
    public static MobileConfig config3675;
    public static MobileConfig config14700;

    /**
     * 加载配置
     *
     * @return 当前机型的配置, 类型不支持时为null
     */
    public static MobileConfig loadConfig(int type, Context ctx) {
        // Each supported type builds a fresh parser and handler, parses its asset and stores the
        // handler's current config in the matching cache, overwriting what was there even with
        // null. A missing asset or malformed XML leaves through sneakyThrow.
        try {
            AssetManager asset = ctx.getAssets();
            if (type == TYPE_3675) {
                SAXParser parse = SAXParserFactory.newInstance()
                        .newSAXParser();
                XMLReader xr = parse.getXMLReader();
                DefaultHandler dh = new MobileCfgHandler();
                xr.setContentHandler(dh);

                xr.parse(new InputSource(asset.open(ASSET_3675)));

                MobileCfgHandler result = (MobileCfgHandler) dh;
                // 从解析器中取出当前机型的配置
                config3675 = result.getCurrentConfig();

                return config3675;
            }
            if (type == TYPE_14700) {
                SAXParser parse = SAXParserFactory.newInstance()
                        .newSAXParser();
                XMLReader xr = parse.getXMLReader();
                DefaultHandler dh = new MobileCfgHandler();
                xr.setContentHandler(dh);

                xr.parse(new InputSource(asset.open(ASSET_14700)));

                MobileCfgHandler result = (MobileCfgHandler) dh;
                // 从解析器中取出当前机型的配置
                config14700 = result.getCurrentConfig();

                return config14700;
            }

            // Reached only for a type other than the two above; both caches are left as they were.
            Log.d("DovilaConfig", "getConfigInfo finish...");

            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * public method: 获取所有配置
     * @param type 0: 3675, 3: 14700
     * @param ctx Context
     * @return 所有配置
     */
    public static List getAllConfigInfo(int type, Context ctx) {
        // Parses the same way as loadConfig but returns the handler's whole config list and never
        // touches the caches; any other type gives null.
        try {
            AssetManager asset = ctx.getAssets();
            if (type == TYPE_3675) {
                SAXParser parse = SAXParserFactory.newInstance()
                        .newSAXParser();
                XMLReader xr = parse.getXMLReader();
                DefaultHandler dh = new MobileCfgHandler();
                xr.setContentHandler(dh);

                xr.parse(new InputSource(asset.open(ASSET_3675)));

                MobileCfgHandler result = (MobileCfgHandler) dh;
                return result.getConfigList();
            }
            if (type == TYPE_14700) {
                SAXParser parse = SAXParserFactory.newInstance()
                        .newSAXParser();
                XMLReader xr = parse.getXMLReader();
                DefaultHandler dh = new MobileCfgHandler();
                xr.setContentHandler(dh);

                xr.parse(new InputSource(asset.open(ASSET_14700)));

                MobileCfgHandler result = (MobileCfgHandler) dh;
                return result.getConfigList();
            }

            Log.d("DovilaConfig", "getConfigInfo finish...");

            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static int autoConfig(int type, Context ctx) {
        // 自动配置
        MobileConfig config = null;

        // The cache is tried first, and only a null cache makes loadConfig reparse the asset.
        if (type == TYPE_3675) {
            // 配置3675
            Log.d("DovilaConfig", "autoConfig 3675!");
            config = config3675;

            if (config == null) {
                // 加载
                config = loadConfig(type, ctx);
            }
        } else if (type == TYPE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            config = config14700;

            if (config == null) {
                // 加载
                config = loadConfig(type, ctx);
            }
        } else {
            // An unsupported type clears activeType but leaves lastType unchanged.
            activeType = -1;
            return ERROR_UNSUPPORTED_TYPE;
        }

        // 记录
        lastType = type;
        activeType = type;

        // result starts as RESULT_OK, so after an exception failed alone marks the failure.
        int result = RESULT_OK;
        boolean failed = false;
        // The short timeout covers the configuration commands. It is set back to 3000 on every
        // path except after a Timeout from the config was applied.
        DovilaApi.setTimeOut(1000);

        if (config != null) {
            try {
                result = doConfig(config);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // Example: a Timeout of "250" applied by a doConfig that returns RESULT_OK keeps
                // 250 in effect. A Timeout of "n", an ERROR_FAILED result or an exception restores
                // 3000.
                if (failed || result != RESULT_OK || config.getTimeout().equals("n")) {
                    DovilaApi.setTimeOut(3000);
                }
            }
        } else {
            DovilaApi.setTimeOut(3000);
            failed = true;
        }

        // An ERROR_FAILED from doConfig is returned as is and leaves activeType at type. Only an
        // exception, such as a NumberFormatException from non-numeric text, or a missing config
        // gives RESULT_NO_CONFIG and clears activeType.
        if (failed) {
            activeType = -1;

            return RESULT_NO_CONFIG;
        }

        return result;
    }

    /**
     * 与autoConfig相同, 但不下发响应延时相关的参数
     *
     * @param type 机型类型
     * @param ctx 上下文
     * @return 状态值
     */
    public static int autoFix(int type, Context ctx) {
        // 自动配置
        MobileConfig config = null;

        if (type == TYPE_3675) {
            // 配置3675
            Log.d("DovilaConfig", "autoConfig 3675!");
            config = config3675;

            if (config == null) {
                // 加载
                config = loadConfig(type, ctx);
            }
        } else if (type == TYPE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            config = config14700;

            if (config == null) {
                // 加载
                config = loadConfig(type, ctx);
            }
        } else {
            activeType = -1;
            return ERROR_UNSUPPORTED_TYPE;
        }

        // 记录
        lastType = type;
        activeType = type;

        int result = RESULT_OK;
        boolean failed = false;
        DovilaApi.setTimeOut(1000);

        if (config != null) {
            try {
                // validateConfig skips ResponseDelayFir, ResponseDelay and ResponsePreLength. The
                // timeout handling and status codes otherwise follow autoConfig(type, ctx)
                // exactly.
                result = validateConfig(config);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            } finally {
                if (failed || result != RESULT_OK || config.getTimeout().equals("n")) {
                    DovilaApi.setTimeOut(3000);
                }
            }
        } else {
            DovilaApi.setTimeOut(3000);
            failed = true;
        }

        if (failed) {
            activeType = -1;

            return RESULT_NO_CONFIG;
        }

        return result;
    }

    /**
     * 自动配置参数, 先尝试14700, 再尝试3675
     *
     * @param ctx
     * @return 状态值
     */
    public static int autoConfig(Context ctx) {
        String model = Build.MODEL;
        // These locals shadow the static caches of the same name; loadConfig still updates the
        // static fields as it parses.
        MobileConfig config3675 = null;
        MobileConfig config14700 = null;

        boolean only3675 = false;

        config14700 = loadConfig(TYPE_14700, ctx);

        // add 3675_only skip! for 14700
        if (config14700 != null) {
            // only3675 is true only when the 14700 config's _support_3675_only text, lowercased,
            // is "s". If the 14700 asset yields no config, only3675 stays false and the 3675
            // attempt below is skipped.
            only3675 = "s".equals(config14700.get_support_3675_only().toLowerCase());

            // 44100 is used when SampleRate is "n". Otherwise the text is parsed: "48000" gives
            // 48000, and non-numeric text throws NumberFormatException out of this method.
            int tempRate = 44100;

            if (!"n".equals(config14700.getSampleRate())) {
                tempRate = Integer.valueOf(config14700.getSampleRate());
            }

            DovilaApi.initSDK(TYPE_14700, tempRate);

            if (DovilaApi.changeBaudrate(TYPE_14700)) {
                // OK
                lastType = TYPE_14700;
                // Both type fields are set before doConfig runs, so they stay TYPE_14700 even when
                // doConfig returns ERROR_FAILED. A false from changeBaudrate falls through to the
                // 3675 attempt.
                activeType = TYPE_14700;
                // On success, doConfig's result is returned directly.
                return doConfig(config14700);
            }
        }

        // 14700失败时尝试3675
        config3675 = loadConfig(TYPE_3675, ctx);

        // The 3675 attempt needs only3675, a 3675 config and a numeric SampleRate; unlike the
        // 14700 path, it has no 44100 default.
        if (only3675 && config3675 != null && !"n".equals(config3675.getSampleRate())) { // 只能 3675
            int tempRate = Integer.valueOf(config3675.getSampleRate());
            DovilaApi.initSDK(TYPE_3675, tempRate);
            if (DovilaApi.changeBaudrate(TYPE_3675)) {
                lastType = TYPE_3675;
                activeType = TYPE_3675;
                return doConfig(config3675);
            }
        }

        // fall back to 14700 with the default sample rate
        DovilaApi.initSDK(TYPE_14700, 44100);

        // Every path that reaches this point reports RESULT_NO_CONFIG, although the SDK has just
        // been initialised for 14700.
        activeType = -1;
        return RESULT_NO_CONFIG;
    }

    /**
     * 下发全部配置参数
     *
     * @return 1 设置成功; -1 设置失败
     */
    public static int doConfig(MobileConfig config) {
        // 配置 ~..
        if (!config.getMinAmplitude().equals("n")) {
            // Each setting whose text is not "n" is parsed with Integer.valueOf and applied in
            // this fixed order. The first apply that returns false ends with ERROR_FAILED, so
            // earlier settings stay applied and later ones are not sent. Non-numeric text throws
            // NumberFormatException to the caller.
            if (!applyMinAmplitude(Integer
                    .valueOf(config.getMinAmplitude()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getPCMBuffer().equals("n")) {
            if (!applyPcmBuffer(Integer.valueOf(config
                    .getPCMBuffer()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getSampleRate().equals("n")) {
            if (!applySampleRate(Integer
                    .valueOf(config.getSampleRate()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getResponseDelayFir().equals("n")) {
            if (!applyResponseDelay(Integer.valueOf(config
                    .getResponseDelayFir()))) {
                return ERROR_FAILED;
            }
        }

        // The Timeout goes to DovilaApi through applyTimeout, and autoConfig relies on that to
        // keep this value instead of restoring 3000.
        if (!config.getTimeout().equals("n")) {
            if (!applyTimeout(Integer.valueOf(config.getTimeout()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getPlayDelay().equals("n")) {
            if (!applyPlayDelay(Integer
                    .valueOf(config.getPlayDelay()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getInitTrackArgs().equals("n")) {
            if (!applyInitTrackArgs(Integer.valueOf(config
                    .getInitTrackArgs()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getMaxAmplitude().equals("n")) {
            if (!applyMaxAmplitude(Integer
                    .valueOf(config.getMaxAmplitude()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getPreLength().equals("n")) {
            if (!applyPreLength(Integer
                    .valueOf(config.getPreLength()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getEndLength().equals("n")) {
            if (!applyEndLength(Integer
                    .valueOf(config.getEndLength()))) {
                return ERROR_FAILED;
            }
        }

        wrapCommand(new byte[]{});

        // step 2 twice...
        for (int i = 0; i < 2; i++) {
            // The loop ignores both boolean results, so ResponseDelay and ResponsePreLength are
            // each sent twice but can never make doConfig fail. With both set to "n", the loop
            // sends nothing.
            if (!config.getResponseDelay().equals("n")) {
                applyResponseDelay(Integer.valueOf(config
                        .getResponseDelay()));
            }

            if (!config.getResponsePreLength().equals("n")) {
                applyResponsePreLength(Integer
                        .valueOf(config
                                .getResponsePreLength()));
            }
        }

        // RESULT_OK is returned whenever the first phase passed, whatever the repeated commands
        // returned.
        return RESULT_OK;
    }

    /**
     * Runs the same first phase as doConfig in the same order, minus ResponseDelayFir and without
     * the repeated response commands; autoFix uses it.
     */
    public static int validateConfig(MobileConfig config) {
        // 配置 ~..
        if (!config.getMinAmplitude().equals("n")) {
            if (!applyMinAmplitude(Integer
                    .valueOf(config.getMinAmplitude()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getPCMBuffer().equals("n")) {
            if (!applyPcmBuffer(Integer.valueOf(config
                    .getPCMBuffer()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getSampleRate().equals("n")) {
            if (!applySampleRate(Integer
                    .valueOf(config.getSampleRate()))) {
                return ERROR_FAILED;
            }
        }

        // 不检验response delay...

        if (!config.getTimeout().equals("n")) {
            if (!applyTimeout(Integer.valueOf(config.getTimeout()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getPlayDelay().equals("n")) {
            if (!applyPlayDelay(Integer
                    .valueOf(config.getPlayDelay()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getInitTrackArgs().equals("n")) {
            if (!applyInitTrackArgs(Integer.valueOf(config
                    .getInitTrackArgs()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getMaxAmplitude().equals("n")) {
            if (!applyMaxAmplitude(Integer
                    .valueOf(config.getMaxAmplitude()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getPreLength().equals("n")) {
            if (!applyPreLength(Integer
                    .valueOf(config.getPreLength()))) {
                return ERROR_FAILED;
            }
        }

        if (!config.getEndLength().equals("n")) {
            if (!applyEndLength(Integer
                    .valueOf(config.getEndLength()))) {
                return ERROR_FAILED;
            }
        }

        // 不检验pre response length...

        return RESULT_OK;
    }

    /**
     * 获取当前配置的MobileConfig
     */
    public static String[] getConfigArgs(Context ctx) {
        // Returns null while no config is active. Otherwise it returns the raw texts of the first
        // eight settings in doConfig's order, with "n" entries returned as "n".
        if (activeType == -1) {
            return null;
        }

        String[] result = null;
        if (lastType == 0) {
            // loadConfig reparses the asset and overwrites the cache, so the values reported here
            // come from the asset, not from a config installed through applyConfigXml.
            MobileConfig config3675 = loadConfig(0, ctx);

            // 参数: 8个
            result = new String[8];
            result[0] = config3675.getMinAmplitude();
            result[1] = config3675.getPCMBuffer();
            result[2] = config3675.getSampleRate();
            result[3] = config3675.getResponseDelayFir();
            result[4] = config3675.getTimeout();
            result[5] = config3675.getPlayDelay();
            result[6] = config3675.getInitTrackArgs();
            result[7] = config3675.getMaxAmplitude();
        } else {
            MobileConfig config14700 = loadConfig(TYPE_14700, ctx);

            result = new String[8];
            result[0] = config14700.getMinAmplitude();
            result[1] = config14700.getPCMBuffer();
            result[2] = config14700.getSampleRate();
            result[3] = config14700.getResponseDelayFir();
            result[4] = config14700.getTimeout();
            result[5] = config14700.getPlayDelay();
            result[6] = config14700.getInitTrackArgs();
            result[7] = config14700.getMaxAmplitude();
        }

        return result;
    }

    /**
     * 读取配置文件版本
     * @param ctx
     * @return
     */
    public static String readConfigVersion(Context ctx) {
        // Only ASSET_3675 is parsed. A null version becomes the string "null" through the + ""
        // concatenation.
        try {
            AssetManager asset = ctx.getAssets();

            SAXParser parse = SAXParserFactory.newInstance()
                    .newSAXParser();
            XMLReader xr = parse.getXMLReader();
            DefaultHandler dh = new MobileCfgHandler();
            xr.setContentHandler(dh);

            xr.parse(new InputSource(asset.open(ASSET_3675)));

            MobileCfgHandler result = (MobileCfgHandler) dh;


            return result.getVersion() + "";
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * 应用新的配置xml
     * @param src 配置文件字符串
     * @param type 0: 3675, 3: 14700
     * @param ctx context
     */
    public static void applyConfigXml(String src, int type, Context ctx) {
        // The XML comes from the caller's string rather than an asset. A parse error leaves
        // through sneakyThrow before lastType or either cache changes.
        try {
            // 加载src, 部分参数
            SAXParser parse = SAXParserFactory.newInstance().newSAXParser();
            XMLReader xr = parse.getXMLReader();
            // external entities are never resolved
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // An empty reader is returned for every public or system id, so the parser
                    // never opens the referenced resource.
                    return new InputSource(new StringReader(""));
                }
            });
            DefaultHandler dh = new MobileCfgHandler();
            xr.setContentHandler(dh);

            InputSource is = new InputSource(new StringReader(src));

            xr.parse(is);
            // 从解析器中取出当前机型的配置
            lastType = type;
            // lastType is already set when this check runs, even for a type that matches neither
            // branch. The parsed config replaces the cache, so later autoConfig(type, ctx) calls
            // use it without reparsing the asset.
            if (type == TYPE_3675) {
                config3675 = ((MobileCfgHandler)dh).getCurrentConfig();
                // 检查否需要进行立即的操作
                if (config3675 != null && config3675.getImmediate().equals("true")) {
                    // The immediate text must be exactly "true". autoConfig then finds the new
                    // cache non-null and applies it at once; its status code is discarded.
                    autoConfig(type, ctx);  // 立即配置
                }
            } else if (TYPE_14700 == type) {
                config14700 = ((MobileCfgHandler)dh).getCurrentConfig();
                // 检查否需要进行立即的操作
                if (config14700 != null && config14700.getImmediate().equals("true")) {
                    autoConfig(type, ctx);  // 立即配置
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * 获取版本号
     * @return
     */
    public static String getVersion() {
        return "V1.00.00.B1172";
    }

    /**
     * 启用反射机制, 通过指定的类调用SDK
     * @param clz 应用指定的类
     */
    public static void enableReflection(Class clz) {
        // The class must declare static methods with DovilaApi's names and parameter types,
        // because each apply helper finds them with getDeclaredMethod on this class.
        useReflection = true;
        reflectTarget = clz;
    }

    /**
     * 禁用
     */
    public static void disableReflection() {
        useReflection = false;
        reflectTarget = null;
    }

    /**
     * 填充7字节的命令 (0xF0 0xC6), 数据域为两字节
     * @param result 结果
     * @param cmdType 命令类型
     * @param len 数据
     */
    public static void fillHeader(byte[] result, int cmdType, int len) {
        // result needs at least 7 bytes. Byte 3 keeps only the low 8 bits of cmdType.
        result[0] = (byte) 0xF0;
        result[1] = (byte) 0xC6;
        result[2] = (byte) 0x00;
        result[3] = (byte) cmdType;

        // data field, 2 bytes
        result[4] = (byte) 0x02;
        // Example: len 100 gives 0x00 0x64 and len 300 gives 0x01 0x2C. For 0 to 65535 both
        // branches give the same big-endian pair, and bits above 16 are dropped.
        if (len < 255) {
            result[5] = (byte) 0x00;
            result[6] = (byte) (len);
        } else {
            result[5] = (byte) ((len >> 8) & 0xFF);
            result[6] = (byte) (len & 0xFF);
        }
    }

    /**
     * This fun. is use to set Min Amplitude
     *
     * @param amplitude 参数
     * @return 设置结果
     */
    public static boolean applyMinAmplitude(int amplitude) {
        try {
            // All apply helpers follow this pattern. Without reflection a DovilaApi call that
            // returns normally counts as success. With reflection the Class object is passed as
            // the receiver, which works only for static methods. Any exception, including a
            // missing method, is printed and reported as false.
            if (!useReflection) {
                DovilaApi.setMinAvailableAmplitude(amplitude);
            } else if (useReflection) {
                Method method = reflectTarget.getDeclaredMethod(
                        "setMinAvailableAmplitude", new Class[]{int.class});

                method.invoke(reflectTarget, new Object[]{amplitude});
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * This fun. is use to set Init buffer
     *
     * @param buffer 参数
     * @return 设置结果
     */
    public static boolean applyPcmBuffer(int buffer) {
        try {
            if (!useReflection) {
                // On both paths the audio is uninitialised and then initialised again right after
                // the buffer argument is set, in that order.
                DovilaApi.setInitBufferArgs(buffer);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (useReflection) {
                Method method = reflectTarget.getDeclaredMethod(
                        "setInitBufferArgs", new Class[]{int.class});
                method.invoke(reflectTarget, new Object[]{buffer});

                method = reflectTarget.getDeclaredMethod("uninitAudio");
                method.invoke(reflectTarget);

                method = reflectTarget.getDeclaredMethod("initAudio");
                method.invoke(reflectTarget);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * This fun. is use to set sample rate
     *
     * @param rate 参数
     * @return 设置结果
     */
    public static boolean applySampleRate(int rate) {
        try {
            if (!useReflection) {
                DovilaApi.changeSampleRate(rate);
            } else if (useReflection) {
                Method method = reflectTarget.getDeclaredMethod(
                        "changeSampleRate", new Class[]{int.class});
                method.invoke(reflectTarget, new Object[]{rate});
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * This fun. is use to set Response Delay
     *
     * @param param 参数
     * @return 设置结果
     */
    public static boolean applyResponseDelay(int param) {
        System.out.println("call setResponseDelay(" + param + ")");
        try {
            // Builds a 7-byte fillHeader packet with command type 0 and param as the two data
            // bytes; param 300 gives F0 C6 00 00 02 01 2C. The reply goes into the 7-byte result
            // array.
            byte[] config = new byte[7];
            byte[] result = new byte[7];
            fillHeader(config, 0x00, param);
            int postCnt = 0;
            if (!useReflection) {
                postCnt = DovilaApi.transCommand(config,
                        config.length, result);
            } else if (useReflection) {
                Method method = reflectTarget.getDeclaredMethod(
                        "transCommand", new Class[]{byte[].class, int.class,
                                byte[].class});

                postCnt = (Integer) method.invoke(reflectTarget, new Object[]{
                        config, config.length, result});
            }

            // Success means transCommand reported a positive count; 0 or a negative count gives
            // false.
            if (postCnt > 0) {
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * This fun. is use to set Timeout
     *
     * @param timeout 参数
     * @return 设置结果
     */
    public static boolean applyTimeout(int timeout) {
        try {
            if (!useReflection) {
                DovilaApi.setTimeOut(timeout);
            } else if (useReflection) {
                Method method = reflectTarget.getDeclaredMethod("setTimeOut",
                        new Class[]{int.class});

                method.invoke(reflectTarget, new Object[]{timeout});
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * This fun. is use to set Play Delay
     *
     * @param param 参数
     * @return 设置结果
     */
    public static boolean applyPlayDelay(int param) {
        try {
            if (!useReflection) {
                DovilaApi.setPlayDelay(param);
            } else if (useReflection) {
                Method method = reflectTarget
                        .getDeclaredMethod("setPlayDelay", new Class[]{int.class});

                method.invoke(reflectTarget, new Object[]{param});
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * This fun. is use to set init track
     *
     * @param param 参数
     * @return 设置结果
     */
    public static boolean applyInitTrackArgs(int param) {
        try {
            if (!useReflection) {
                // As in applyPcmBuffer, the audio is uninitialised and initialised again after the
                // argument is set.
                DovilaApi.setInitTrackBufferArgs(param);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (useReflection) {
                Method method = reflectTarget
                        .getDeclaredMethod("setInitTrackBufferArgs",
                                new Class[]{int.class});

                method.invoke(reflectTarget, new Object[]{param});

                method = reflectTarget.getDeclaredMethod("uninitAudio");

                method.invoke(reflectTarget);

                method = reflectTarget.getDeclaredMethod("initAudio");

                method.invoke(reflectTarget);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * This fun. is use to set max amplitude
     *
     * @param amplitude 参数
     * @return 设置结果
     */
    public static boolean applyMaxAmplitude(int amplitude) {
        try {
            if (!useReflection) {
                DovilaApi.setMaxAmplitude(amplitude);
            } else if (useReflection) {
                Method method = reflectTarget.getDeclaredMethod(
                        "setMaxAmplitude", new Class[]{int.class});

                method.invoke(reflectTarget, new Object[]{amplitude});
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * This fun. is use to set pre length
     *
     * @param length 参数
     * @return 设置结果
     */
    public static boolean applyPreLength(int length) {
        try {
            if (!useReflection) {
                DovilaApi.setPreLength(length);
            } else if (useReflection) {
                Method method = reflectTarget.getDeclaredMethod(
                        "setPreLength", new Class[]{int.class});

                method.invoke(reflectTarget, new Object[]{length});
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * This fun. is use to set endLength
     *
     * @param length 参数
     * @return 设置结果
     */
    public static boolean applyEndLength(int length) {
        try {
            if (!useReflection) {
                DovilaApi.setEndLength(length);
            } else if (useReflection) {
                Method method = reflectTarget.getDeclaredMethod("setEndLength",
                        new Class[]{int.class});

                method.invoke(reflectTarget, new Object[]{length});
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * This fun. is use to set response pre length
     *
     * @param length 参数
     * @return 设置结果
     */
    public static boolean applyResponsePreLength(int length) {
        System.out.println("call setResponsePreLength(" + length + ")");
        // Unlike applyResponseDelay, the packet comes from buildDelayCommand and is built before
        // the try, and the reply buffer holds 260 bytes. Success again means a positive count.
        byte[] result = new byte[260];
        int postCnt = 0;
        byte[] cfgBuf = buildDelayCommand(length);
        try {
            if (!useReflection) {
                postCnt = DovilaApi.transCommand(cfgBuf, cfgBuf.length,
                        result);
            } else if (useReflection) {
                Method method = reflectTarget.getDeclaredMethod(
                        "transCommand", new Class[]{byte[].class, int.class,
                                byte[].class});

                postCnt = (Integer) method.invoke(reflectTarget, new Object[]{
                        cfgBuf, cfgBuf.length, result});
            }

            if (postCnt > 0) {
                return true;
            }

            return false;

        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * 构造回复时间设置命令
     *
     * @param delay 延时时间
     * @return 生成的命令包
     */
    public static byte[] buildDelayCommand(int delay) {
        // 2 bytes len
        byte[] cfg = new byte[7];

        // head
        cfg[0] = (byte) 0xF0;
        // Same 7-byte layout as fillHeader with command type 0, differing only in the second byte;
        // delay 100 gives data bytes 00 64.
        cfg[1] = (byte) 0xC7;
        cfg[2] = (byte) 0x00;
        cfg[3] = (byte) 0x00;
        // data field
        cfg[4] = (byte) 0x02;
        // data
        if (delay < 255) {
            cfg[5] = (byte) 0x00;
            cfg[6] = (byte) delay;
        } else {
            cfg[5] = (byte) ((delay >> 8) & 0xFF);
            cfg[6] = (byte) (delay & 0xFF);
        }
        return cfg;
    }

    // 构造 0xF0 0xC6 命令包, 数据域为两字节
    public static byte[] buildResponseCommand(int data) {
        // 2 bytes len
        byte[] cfg = new byte[7];

        // head
        cfg[0] = (byte) 0xF0;
        // Produces the same bytes that fillHeader(cfg, 0x00, data) writes.
        cfg[1] = (byte) 0xC6;
        cfg[2] = (byte) 0x00;
        cfg[3] = (byte) 0x00;

        // data field
        cfg[4] = (byte) 0x02;
        // data
        if (data < 255) {
            cfg[5] = (byte) 0x00;
            cfg[6] = (byte) data;
        } else {
            cfg[5] = (byte) ((data >> 8) & 0xFF);
            cfg[6] = (byte) (data & 0xFF);
        }

        return cfg;
    }

    // wraps data in a 0xF0 0xC3 packet with a one byte length
    public static byte[] wrapCommand(byte[] data) {
        // The packet is data.length + 5 bytes long: four header bytes, a length byte, then the
        // data copied unchanged. The length byte keeps only the low 8 bits. Three data bytes give
        // an 8-byte packet with length 3, and an empty array gives just the 5-byte header with
        // length 0.
        byte[] result = new byte[data.length + 5];

        result[0] = (byte) 0xF0;
        result[1] = (byte) 0xC3;
        result[2] = (byte) 0x00;
        result[3] = (byte) 0x00;
        result[4] = (byte) data.length;

        for (int i = 0; i < data.length; i++) {
            result[i + 5] = data[i];
        }

        return result;
    }

    public static void main(String[] args) {
        int count = 0;
        System.out.print(count);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException and the cast is unchecked after
        // erasure, so the original Throwable is thrown unchanged, checked or not. The method never
        // returns; the caller's throw only satisfies the compiler's flow analysis.
        throw (T) thrown;
    }

}
