/*
 * Static facade over DovilaApi that keeps the current baudrate, sample rate and check flags in
 * static fields shared by every method and by HeadSetCheckTask. Loading the class runs the static
 * block, which turns logging on and initializes the SDK at the high baudrate and high sample rate.
 * transCommand sends a command and, while a reply ends in the 0x88 0x81 marker, sends a follow-up
 * command and appends each payload to the caller's buffer. The auto-check methods switch baudrate
 * and send a fixed probe, treating a reply ending in 0x90 0x00 as success and recording the
 * outcome in checking and headSetChecked. handleHeadSet runs HeadSetCheckTask on the single-thread
 * executor and blocks until it finishes. The remaining methods wrap single DovilaApi calls and
 * turn an exception into a false return.
 */
package com.cylalix.audio.driver.V;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.V.DovilaConfig;
import com.cylalix.audio.config.V.MobileConfig;
import com.cylalix.audio.driver.core.V.DovilaApi;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

/**
 * 能够自动检测波特率的Dovila接口类
 */
public class DovilaSDKInterface {
    public final static String TAG = "DovilaSDKInterface";

    public final static String AUTO_CHECK_ACTION = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";
    public final static String DOVILA_STATE_KEY = "Dovila State";  // Dovila接入状态
    public final static String HEADSET_PLUG_STATE_KEY = "Headset Plug State";  // 耳机插拔状态

    /**
     * Argument-check codes returned by transCommand before any device call; they are negative,
     * like the non-positive results it passes through from DovilaApi, so a caller can tell any
     * error from a byte count.
     */
    public final static int ERR_CMD_NULL = -11;  // 指令为空
    public final static int ERR_RES_NULL = -12;  // 指令的结果存放处为空
    public final static int ERR_CMD_LEN = -13;  // 指令长度不对
    public final static int ERR_RESERVED_14 = -14;
    public final static int ERR_RESERVED_15 = -15;

    /**
     * setBaudrateChecked accepts only these two values, and autoCheck3 tries them in this order:
     * high first, then low.
     */
    public final static int BAUDRATE_LOW = 0;  // 低速度
    public final static int BAUDRATE_HIGH = 3;  // 高速度
    /**
     * setSampleRateChecked accepts only these three rates; any other value is rejected before
     * DovilaApi is called.
     */
    public final static int SAMPLE_RATE_HIGH = 44100;  // 高速度采样
    public final static int SAMPLE_RATE_MID = 22050;  // 中速度采样
    public final static int SAMPLE_RATE_LOW = 11025;  // 低速度采样

    /**
     * RESULT_TIMEOUT is returned only when autoCheckEnabled is false; a device that does not
     * answer the probe makes the checks return RESULT_FAILED instead.
     */
    public final static int RESULT_TIMEOUT = 1000;  // 自动检测已关闭
    public final static int RESULT_FAILED = 1001;  // 检测失败
    public final static int RESULT_SUCCESS = 1002;  // 检测成功

    /**
     * Mirrors the last value DovilaApi accepted; it is written by setBaudrateChecked,
     * changeBaudrate, initDovilaSDK and the auto checks, and read by autoCheckWithConfig to choose
     * its log line.
     */
    public static int currentBaudrate = BAUDRATE_HIGH;
    public static int currentSampleRate = SAMPLE_RATE_HIGH;

    // 可设置项, 可打开/关闭
    public static boolean autoConfigEnabled = true;  // 自动配置开关
    /**
     * When false, autoCheck3 and autoCheckWithConfig return RESULT_TIMEOUT at once, without
     * changing baudrate or sending the probe.
     */
    public static boolean autoCheckEnabled = true;  // 自动检测开关
    public static int currentState = 0;  // Dovila接入状态

    // 内部状态
    public static boolean initialized = false;
    /**
     * Set true only after a probe reply ends in 0x90 0x00, and false after any failed switch or
     * probe; checking is true while a probe is running.
     */
    public static boolean headSetChecked = false;
    public static boolean checking = false;

    // 一个单线程的线程池，用于同步检测
    public static ExecutorService executor = Executors.newFixedThreadPool(1);

    static {
        // Runs once, when the class is first used; logging is enabled first so that
        // initDovilaSDK's debug lines are emitted, and any static call therefore starts from an
        // initialized SDK at the high settings.
        setLog(true);
        initDovilaSDK();
    }

    /**
     * 指令数据传输接口, 响应以 0x88 0x81 结尾时补发指令读取剩余数据.
     * @param cmd, 命令.
     * @param cmdLen, 命令的长度.
     * @param res, 存放结果的数组. 至少应有250字节
     */
    public static int transCommand(byte[] cmd, int cmdLen, byte[] res) {
        LogUtils.debug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
        int count = 0;
        int length = 0;
        byte[] subCmd;
        byte[] subRes;

        // The three checks run before any device call: cmd needs at least 5 bytes, res at least
        // 250, and cmdLen must lie in 1..cmd.length.
        if (cmd == null || cmd.length < 5) {
            LogUtils.error(TAG,"cmd is null, or too short.");
            return ERR_CMD_NULL;
        }

        if (res == null || res.length< 250) {
            LogUtils.error(TAG, "res is null, or too short.");
            return ERR_RES_NULL;
        }

        if (cmdLen <= 0 || cmdLen > cmd.length) {
            LogUtils.error(TAG,"cmdLen is less than 0, or larger than length of cmd.");
            return ERR_CMD_LEN;
        }

        // Each pass sends one command and copies its payload to res at offset count. The first
        // pass uses the caller's command; later passes use the 5-byte follow-up built below.
        // Example with a 250-byte res: a 200-byte reply ending in 00 40 88 81 copies 196 bytes and
        // asks for 0x40 more; a following 100-byte reply without the marker then has only 54 bytes
        // of space left, so the method returns 250.
        while (true) {
            subCmd = cmd;
            // A fresh 300-byte buffer each pass keeps bytes from an earlier reply out of the
            // marker and length checks.
            subRes = new byte[300];
            length = DovilaApi.transCommand(subCmd, cmdLen, subRes);
            Log.d(TAG, "complete Dovila Api transCommand...");
            // A zero or negative result from DovilaApi is returned unchanged, even after earlier
            // passes have already copied data into res.
            if (length <= 0) return length;

            //是否需要补发指令
            if (subRes[length-2] != (byte)0x88 || subRes[length-1] != (byte)0x81 )
            {
                // A response without the 0x88 0x81 marker ends the exchange, and as much of it as
                // fits is copied at offset count.
                int copyLen = Math.min(length, res.length - count);
                System.arraycopy(subRes, 0, res, count, copyLen);
                return count + copyLen;
            }

            //补发指令
            int dataEnd = length - 4;
            // The remaining length is read big-endian from the two bytes just before the marker.
            int dataLength = subRes[dataEnd]<<8 | (subRes[length-3] & 0xff);
            if (dataLength > 0)
            {
                // overflow is how far this payload would run past the end of res; because the test
                // is strict, a payload that exactly fills res goes to the else branch and ends the
                // loop.
                int overflow = count + dataEnd - res.length;
                if (overflow < 0)
                {
                    System.arraycopy(subRes, 0, res, count, dataEnd);

                    // The follow-up command is f0 80 00 00 followed by the requested length; the
                    // cast keeps only the low byte of dataLength.
                    cmdLen = 5;
                    cmd = new byte[cmdLen];
                    cmd[0] = (byte)0xf0;
                    cmd[1] = (byte)0x80;
                    cmd[2] = 0;
                    cmd[3] = 0;
                    cmd[4] = (byte)dataLength;
                    // count advances only after the copy, so the next reply is written directly
                    // after this payload.
                    count += dataEnd;
                }
                else{
                    // Copies only dataEnd - overflow bytes, which equals res.length - count, so
                    // the returned total is always res.length.
                    System.arraycopy(subRes, 0, res, count, dataEnd - overflow);
                    return count + dataEnd - overflow;
                }
            }
            else if( dataLength == 0)
            {
                // A remaining length of zero means this is the last part; it is copied, without
                // the four trailing bytes, the same way as above.
                int overflow = count + dataEnd - res.length;
                if(overflow < 0)
                {
                    System.arraycopy(subRes, 0, res, count, dataEnd);
                    return count + dataEnd;
                }
                else{
                    System.arraycopy(subRes, 0, res, count, dataEnd - overflow);
                    return count + dataEnd - overflow;
                }
            }
        }
    }

    /**
     * 检查参数后更改波特率
     */
    public static boolean setBaudrateChecked(int baudrate) {
        LogUtils.debug(TAG,"Call DovilaSDKInterface.changeBaudrate(int)");
        // Only BAUDRATE_LOW and BAUDRATE_HIGH pass; the log text names the unchecked method but
        // refers to this one.
        if (baudrate != BAUDRATE_LOW && baudrate != BAUDRATE_HIGH) {
            LogUtils.error(TAG,"Wrong baudrate.");
            return false;
        }

        if (DovilaApi.changeBaudrate(baudrate)) {
            LogUtils.debug(TAG,"Change baudrate success.");
        } else {
            LogUtils.error(TAG,"Change baudrate failed.");
            return false;
        }
        // currentBaudrate changes only after DovilaApi reports success, so a failed switch leaves
        // the old value in place.
        DovilaSDKInterface.currentBaudrate = baudrate;
        return true;
    }

    public static int getBaudrate() {
        return currentBaudrate;
    }

    /**
     * 检查参数后更改采样率
     */
    public static boolean setSampleRateChecked(int sampleRate) {
        LogUtils.debug(TAG,"Call DovilaSDKInterface.changeSamplerate(int)");
        // Only the three SAMPLE_RATE values are accepted; anything else returns false before
        // DovilaApi is called.
        if (sampleRate != SAMPLE_RATE_HIGH && sampleRate != SAMPLE_RATE_MID && sampleRate != SAMPLE_RATE_LOW) {
            LogUtils.error(TAG,"Wrong samplerate.");
            return false;
        }
        if (DovilaApi.changeSampleRate(sampleRate))
            LogUtils.debug(TAG,"Change samplerate success.");
        else {
            LogUtils.error(TAG,"Change samplerate failed.");
            return false;
        }
        // Recorded only after DovilaApi accepts the new rate.
        currentSampleRate = sampleRate;
        return true;
    }

    public static int getSampleRate() {
        return currentSampleRate;
    }

    /**
     * When switched off, autoConfig returns early, so the auto checks change only the baudrate and
     * no stored config is applied.
     */
    public static void setAutoConfig(boolean on){
        if(on){
            LogUtils.debug(TAG,"openAutoConfig");
            autoConfigEnabled = true;
        }else{
            LogUtils.debug(TAG,"closeAutoConfig");
            autoConfigEnabled = false;
        }
    }

    /**
     * Disabling also sets checking to true, and enabling clears it; the check methods themselves
     * rewrite checking each time they run.
     */
    public static void setAutoCheck(boolean on){
        if (on){
            LogUtils.debug(TAG,"openAutoCheck");
            autoCheckEnabled = true;
            checking = false;
        }else{
            LogUtils.debug(TAG,"closeAutoCheck");
            autoCheckEnabled = false;
            checking = true;
        }
    }

    public static void initAudio() {
        DovilaApi.initAudio();
    }

    public static void uninitAudio() {
        DovilaApi.uninitAudio();
    }

    /**
     * Switches DovilaApi debug mode and LogUtils output together, so SDK and wrapper logging stay
     * in step.
     */
    public static void setLog(boolean on) {
        if (on) {
            DovilaApi.debugModel(true);
            LogUtils.enable();
        } else {
            DovilaApi.debugModel(false);
            LogUtils.disable();
        }
    }

    public static void initDovilaSDK() {
        LogUtils.debug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");
        // Resets both cached values to the high defaults and then passes those same values to
        // DovilaApi.initSDK, so the cache matches what the SDK was started with.
        currentBaudrate = BAUDRATE_HIGH;
        currentSampleRate = SAMPLE_RATE_HIGH;

        // After initSDK, prefixed replies, debug mode and file save mode 0 are set in turn.
        DovilaApi.initSDK(currentBaudrate, currentSampleRate);

        //有指令返回前缀
        DovilaApi.setCmdPrefix(true);

        //调试模式
        DovilaApi.debugModel(true);

        //录音文件保存形式
        DovilaApi.setFileSaveMode(0);

        LogUtils.debug(TAG, "initDovilaSDK() finished.");
        // Set only after every setup call has returned; an exception from DovilaApi leaves it
        // false.
        initialized = true;
    }

    /**
     * 按波特率自动配置
     *
     * @param baudrate 波特率
     * @param context  安卓上下文
     */
    public static void autoConfig(int baudrate, Context context) {
        // Returns without any action when auto-config is off; otherwise DovilaConfig applies the
        // settings it has for that baudrate.
        if (!autoConfigEnabled)
            return;
        LogUtils.debug(TAG, "Call DovilaSDKInterface.autoConfig(int).");
        DovilaConfig.autoConfig(baudrate, context);
    }

    /**
     * 自动检测，先试高速波特率, 再试低速波特率, 耗时
     */
    public static int autoCheck3(Context context) {
        // Disabled auto-check returns at once and leaves checking and headSetChecked as they were.
        if (!autoCheckEnabled) {
            return RESULT_TIMEOUT;
        }
        LogUtils.debug(TAG, "Call DovilaSDKInterface.autoCheck().");
        // checking is set before the first baudrate switch, and each return path below clears it.
        checking = true;
        int result = RESULT_FAILED;
        // The same 5-byte probe is sent at both baudrates; the 260-byte reply buffer is reused for
        // the second try.
        byte[] cmd = new byte[]{(byte) 0xf0, (byte) 0xc3, 0x00, 0x00, 0x00};
        byte[] response = new byte[256+4];

        //检测高速波特率
        if (!setBaudrateChecked(BAUDRATE_HIGH)) {
            // A failed switch to high baudrate ends the check at once; the low baudrate is not
            // tried.
            checking = false;
            headSetChecked = false;
            return RESULT_FAILED;
        }
        // The stored config for this baudrate is applied before probing, unless autoConfigEnabled
        // is false.
        autoConfig(DovilaSDKInterface.BAUDRATE_HIGH, context);

        //检测当前波特率, 成功时返回以 0x90 0x00 结尾
        DovilaApi.setTimeOut(1000);
        // DovilaApi is called directly, so a marked reply gets no follow-up; len >= 2 guards the
        // two index reads on the next line.
        int len = DovilaApi.transCommand(cmd, cmd.length, response);
        if (len >= 2 && response[len - 1] == (byte) 0x00 && response[len - 2] == (byte) 0x90) {
            LogUtils.debug(TAG, "autoCheck() success. Current baudrate = 14700.");
            result = RESULT_SUCCESS;
            currentBaudrate = BAUDRATE_HIGH;
            checking = false;
            headSetChecked = true;
            return result;
        }
        //检测低速波特率
        if (!setBaudrateChecked(BAUDRATE_LOW)) {
            // Same outcome as a failed high switch: flags cleared and RESULT_FAILED returned.
            checking = false;
            headSetChecked = false;
            return RESULT_FAILED;
        }
        autoConfig(DovilaSDKInterface.BAUDRATE_LOW, context);
        //检测当前波特率
        DovilaApi.setTimeOut(1000);
        // Second probe at low baudrate, with the same 1000 timeout and reply test as the first.
        len = DovilaApi.transCommand(cmd, cmd.length, response);
        if (len >= 2 && response[len - 1] == (byte) 0x00 && response[len - 2] == (byte) 0x90) {
            LogUtils.debug(TAG, "autoCheck() success. Current baudrate = 3675.");
            result = RESULT_SUCCESS;
            currentBaudrate = BAUDRATE_LOW;
            checking = false;
            headSetChecked = true;
            return result;
        } else {
            // Both baudrates failed; result still holds RESULT_FAILED, and headSetChecked is
            // cleared.
            LogUtils.error(TAG, "autoCheck() failed. Current baudrate = 3675.");
            checking = false;
            headSetChecked = false;
            return result;
        }
    }

    /**
     * 按已有配置选择波特率后自动检测，耗时
     */
    public static int autoCheckWithConfig(Context context) {
        if (!autoCheckEnabled) {
            return RESULT_TIMEOUT;
        }

        // Both configs are loaded up front; if neither exists the method returns RESULT_FAILED
        // without touching checking or headSetChecked.
        MobileConfig configLow = DovilaConfig.loadConfig(BAUDRATE_LOW, context);
        MobileConfig configHigh = DovilaConfig.loadConfig(BAUDRATE_HIGH, context);
        if (configLow == null && configHigh == null) {
            return RESULT_FAILED;
        }

        // adjust baudrate & config
        if(configHigh != null) {
            // When both configs exist, the high baudrate wins; the low one is used only when no
            // high config is found.
            if(!setBaudrateChecked(BAUDRATE_HIGH)) {
                checking = false;
                headSetChecked = false;
                return RESULT_FAILED;
            }
            currentBaudrate = BAUDRATE_HIGH;
        } else if (configLow != null) {
            if (!setBaudrateChecked(BAUDRATE_LOW)) {
                checking = false;
                headSetChecked = false;
                return RESULT_FAILED;
            }
            currentBaudrate = BAUDRATE_LOW;
        }

        // Unlike autoCheck3, checking is set only after the baudrate switch succeeds, and no
        // config is applied through autoConfig.
        checking = true;
        int ret = RESULT_FAILED;
        byte[] cmd = new byte[]{(byte) 0xf0, (byte) 0xc3, 0x00, 0x00, 0x00};
        byte[] response = new byte[256+4];
        DovilaApi.setTimeOut(1000);

        //判断当前波特率
        int len = DovilaApi.transCommand (cmd, cmd.length, response);
        // A single probe at the chosen baudrate decides the result; the low baudrate is not tried
        // as a fallback.
        if (len >= 2 && response[len - 1] == (byte) 0x00 && response[len - 2] == (byte) 0x90) {
            if (currentBaudrate == BAUDRATE_LOW) {
                LogUtils.debug(TAG, "autoCheck() success. Current baudrate = 3675."); }
            else if (currentBaudrate == BAUDRATE_HIGH) {
                LogUtils.debug(TAG, "autoCheck() success. Current baudrate = 14700."); }
            ret = RESULT_SUCCESS;
            checking = false;
            headSetChecked = true;
            return ret;
        } else {
            checking = false;
            headSetChecked = false;
            return RESULT_FAILED;
        }
    }

    /**
     * Sends any command with the same reply test as the probes; the whole cmd array is sent, and
     * lastLog is written only on success.
     */
    public static int verifyCommand(byte[] cmd, byte[] response, String lastLog) {
        int len = DovilaApi.transCommand(cmd, cmd.length, response);
        if (len >= 2 && response[len - 1] == (byte) 0x00 && response[len - 2] == (byte) 0x90) {
            LogUtils.debug(TAG, lastLog);
            checking = false;
            headSetChecked = true;
            return RESULT_SUCCESS;
        } else {
            checking = false;
            headSetChecked = false;
            return RESULT_FAILED;
        }
    }

    /**
     * Lets the InterruptedException or ExecutionException from f.get() propagate without being
     * declared.
     */
    @SneakyThrows
    public static boolean handleHeadSet(final Context context, boolean plugIn) {
        LogUtils.debug(TAG, "handleHeadSet to " + plugIn);
        if (plugIn) {  // 插入
            // 调整音量到最大, 再检测硬件接入状态
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Sets the music stream to its maximum volume before the check; flag 0 means no volume
            // UI is shown.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            LogUtils.debug(TAG, "Set music volumn to max.");
            Boolean ret;
            // The unplug branch shuts the executor down, and a shut-down executor rejects new
            // tasks, so a new one is created here.
            if (executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(1);
            }
            // Gives the calling thread a Looper if it has none; calling Looper.prepare twice on
            // one thread throws, hence the check.
            if (Looper.myLooper() == null) { Looper.prepare(); }
            Callable<Boolean> c = new HeadSetCheckTask(context);
            Future<Boolean> f = executor.submit(c);
            // Blocks the caller until the task ends, which takes at least the task's 1.5 s sleep
            // plus up to two probes.
            ret = f.get();
            if (ret) {
                LogUtils.error(TAG, "handleHeadSet() success.");
            } else {
                LogUtils.error(TAG, "handleHeadSet() failed.");
            }
            return ret;
        } else {  // 拔出
            // shutdownNow interrupts a running HeadSetCheckTask; if it is still sleeping, the
            // resulting InterruptedException reaches a waiting handleHeadSet caller as an
            // ExecutionException from get().
            executor.shutdownNow();
            DovilaApi.uninitAudio();
            return true;
        }
    }

    /**
     * 读取配置
     *
     * @param context 安卓上下文变量
     * @return 配置内容
     */
    public static String readConfig(Context context) {
        // Passes straight through to DovilaConfig; there is no error handling here.
        return DovilaConfig.readConfigVersion(context);
    }

    /**
     * 写入配置
     *
     * @param data,             配置数据
     * @param configMbApkFlag,  配置标记
     * @param context,          安卓上下文变量
     */
    public static void writeConfig(String data, int configMbApkFlag, Context context) {
        // configMbApkFlag is forwarded unchanged to DovilaConfig.applyConfigXml.
        DovilaConfig.applyConfigXml(data, configMbApkFlag, context);
    }

    /**
     * Unlike setBaudrateChecked, the value is not range-checked, and false is returned only if
     * DovilaApi throws; a false result from DovilaApi leaves currentBaudrate unchanged and still
     * logs success.
     */
    public static boolean changeBaudrate(int baudrate) {
        try {
            if (DovilaApi.changeBaudrate(baudrate) == true) {
                currentBaudrate = baudrate;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
            return false;
        }

        LogUtils.info(TAG,"Success:change baudrate to " + String.valueOf(baudrate));
        return true;
    }

    /**
     * Same pattern as changeBaudrate: the rate is not checked, and only an exception yields false.
     */
    public static boolean changeSampleRate(int sampleRate) {
        try {
            if (DovilaApi.changeSampleRate(sampleRate) == true) {
                currentSampleRate= sampleRate;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
            return false;
        }

        LogUtils.info(TAG,"Success:change samplerate to " + String.valueOf(sampleRate));
        return true;
    }

    /**
     * 录音debug参数
     */
    public static void debugFile(boolean isDebugSDSave, boolean isDebugRetryRecord, boolean isDebugSvrSave,
                                        boolean svrDataOrRefData, String testCmd) {
        try {
            // Exceptions are printed and then dropped, so the caller cannot tell whether the call
            // succeeded.
            DovilaApi.debugFile(isDebugSDSave, isDebugRetryRecord, isDebugSvrSave, svrDataOrRefData, testCmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 调试模式,打开,关闭log
     */
    public static void debugModel(boolean isDebug) {
        try {
            DovilaApi.debugModel(isDebug);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 调试模式,打开,关闭音频数据储存
     */
    public static void debugModel(boolean isSaveAudio, boolean isSaveRefAudio, boolean isSaveOrigAudio) {
        try {
            DovilaApi.debugModel(isSaveAudio, isSaveRefAudio, isSaveOrigAudio);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否补长度
     */
    public static boolean fixWave(boolean isFixWave) {
        // Returns false only when DovilaApi.fixWave throws.
        try {
            DovilaApi.fixWave(isFixWave);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static String getSdkVersion() {
        try {
            String sdkVersionCode = DovilaApi.getSdkVersion();
            return sdkVersionCode;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
        }
        // An empty string is returned when reading the version throws.
        return "";
    }

    /**
     * 初始化DOVILA SDK
     * @param baudrate 波特率 0-低速 3-高速
     * @param sampleRate 采样率  11025-低 22050-中 44100-高
     */
    public static boolean initSDK(int baudrate, int sampleRate) {
        try {
            // Unlike initDovilaSDK, this updates neither currentBaudrate, currentSampleRate nor
            // initialized, and does not change the command prefix.
            DovilaApi.initSDK(baudrate, sampleRate);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
            return false;
        }
        LogUtils.info(TAG,"Success: InitSDK Success, baudrate = " + String.valueOf(baudrate) + ", samplerate = " + String.valueOf(sampleRate));
        return true;
    }

    /**
     * 注册文件保存
     * @param fileUtilsClass 文件保存帮助类
     */
    public static boolean registerFileUtils (Class fileUtilsClass) {
        try {
            DovilaApi.registerFileUtils(fileUtilsClass);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
            return false;
        }
        LogUtils.info(TAG,"Success: RegisterFileUtils Success");
        return true;
    }

    public static void setAbsZero(boolean isAbsZero) {
        try {
            DovilaApi.setAbsZero(isAbsZero);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 指令返回是否需要前缀
     * @param isCmdPrefix 是否需要
     */
    public static boolean setCmdPrefix(boolean isCmdPrefix) {
        try {
            // Changes the prefix that initDovilaSDK turns on; HeadSetCheckTask also switches it
            // off during a check and back on afterwards.
            DovilaApi.setCmdPrefix(isCmdPrefix);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
            return false;
        }
        LogUtils.info(TAG,"Success: Set CmdPrefix to " + String.valueOf(isCmdPrefix));
        return true;
    }

    /**
     * 设置录音文件保存形式
     * @param modeFlag 标记
     */
    public static boolean setFileSaveMode(int modeFlag) {
        try {
            DovilaApi.setFileSaveMode(modeFlag);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
            return false;
        }
        LogUtils.info(TAG,"Success: set FileSaveMode to " + String.valueOf(modeFlag));
        return true;
    }

    /**
     * 设置AudioTrack 播放缓存大小, 并重新初始化音频
     * @param intTrackBufferArge 缓存
     */
    public static boolean setAudioTrackBuffer(int intTrackBufferArge) {
        try {
            // The value is stored before the audio uninit/init cycle; setInitTrackBufferArgs
            // stores it without that cycle.
            DovilaApi.setInitTrackBufferArgs(intTrackBufferArge);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
            return false;
        }
        LogUtils.info(TAG,"Success: set AudioTrackBuffer to " + String.valueOf(intTrackBufferArge));
        return true;
    }

    /**
     * 设置AudioRecord 录音缓存大小, 并重新初始化音频
     * @param intBufferArge 缓存
     */
    public static boolean setAudioRecordBuffer(int intBufferArge) {
        try {
            // Same order as setAudioTrackBuffer: store the value, then uninitialize and
            // reinitialize audio.
            DovilaApi.setInitBufferArgs(intBufferArge);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
            return false;
        }
        LogUtils.info(TAG,"Success: set AudioRecordBuffer to " + String.valueOf(intBufferArge));
        return true;
    }

    public static boolean setPreLength(int preLength) {
        try {
            DovilaApi.setPreLength(preLength);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
            return false;
        }
        LogUtils.info(TAG,"Success: set setPreLength to " + String.valueOf(preLength));
        return true;
    }

    public static boolean setEndLength(int endLength) {
        try {
            DovilaApi.setEndLength(endLength);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
            return false;
        }
        LogUtils.info(TAG,"Success: set setEndLength to " + String.valueOf(endLength));
        return true;
    }

    /**
     * 设置播放延时
     * @param playDelay 延时
     */
    public static boolean setPlayDelay(int playDelay) {
        try {
            DovilaApi.setPlayDelay(playDelay);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
            return false;
        }
        LogUtils.info(TAG,"Success: set PlayDelay to " + String.valueOf(playDelay));
        return true;
    }

    /**
     * 设置最大幅值
     */
    public static boolean setMaxAmplitude(int amplitude) {
        try {
            DovilaApi.setMaxAmplitude(amplitude);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
            return false;
        }
        LogUtils.info(TAG,"Success: set MaxAmplitude to " + String.valueOf(amplitude));
        return true;
    }

    /**
     * 设置最小有效幅值
     */
    public static boolean setMinAvailableAmplitude(int amplitude) {
        try {
            DovilaApi.setMinAvailableAmplitude(amplitude);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
            return false;
        }
        LogUtils.info(TAG,"Success: set MinAvailableAmplitude to " + String.valueOf(amplitude));
        return true;
    }

    /**
     * 设置通讯超时
     */
    public static boolean setTimeOut(int timeOut) {
        try {
            // Both auto checks set the timeout to 1000, and HeadSetCheckTask sets it to 3000
            // afterwards, so a value set here does not survive a headset check.
            DovilaApi.setTimeOut(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
            return false;
        }
        LogUtils.info(TAG,"Success: set Timeout to " + String.valueOf(timeOut));
        return true;
    }

    /**
     * 设置录音缓存参数
     */
    public static boolean setInitBufferArgs(int audioq) {
        // Stores the value only; unlike setAudioRecordBuffer, audio is not reinitialized.
        try {
            DovilaApi.setInitBufferArgs(audioq);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
            return false;
        }
        LogUtils.info(TAG,"Success: setInitBuffer ");
        return true;
    }

    /**
     * 设置AudioTrack 播放缓存参数
     */
    public static boolean setInitTrackBufferArgs(int trackQ) {
        // Stores the value only; setAudioTrackBuffer is the variant that also reinitializes audio.
        try {
            DovilaApi.setInitTrackBufferArgs(trackQ);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG,"Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
            return false;
        }
        LogUtils.info(TAG,"Success: setInitTrackBuffer ");
        return true;
    }
}
