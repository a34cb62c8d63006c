/*
 * A static facade over DovilaApi that sends byte commands to a device over the headset audio link
 * and tunes how that link is coded and timed. Loading the class runs setLog(true) and then
 * initDovilaSDK, so the core starts at baud code BAUDRATE_14700 and 44100 Hz before any other
 * call. transCommand relays a command and joins chained replies into one buffer. autoCheck2 and
 * autoCheckFromConfig choose a baud code by sending a probe and testing the last two bytes of the
 * reply. handleHeadSet runs autoCheck2 through HeadsetCheckTask on the single-thread executor and
 * waits for the result. Several methods write the shared static fields currentBaudrate,
 * currentSampleRate, checkPassed and checkRunning; most of the remaining setters forward to
 * DovilaApi and turn a thrown exception into false or a log line.
 */
package com.cylalix.audio.driver.II;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.II.DovilaConfig;
import com.cylalix.audio.config.II.MobileConfig;
import com.cylalix.audio.driver.core.II.DovilaApi;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * SDKJar对外开发的接口实现
 * <p>
 * 接口涉及到 耳机控制、指令转发以及修改配置的列表
 */
public class DovilaSDKInterface {

    public static final String TAG = "DovilaSDKInterface";

    //开机检测的广播标识
    public static final String ACTION_AUTO_CHECK = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";
    //自动检测常量
    public static final String STATE_KEY = "Dovila State";
    public static final String HEADSET_PLUG_KEY = "Headset Plug State";
    /**
     * These negative codes are what transCommand returns when its argument checks fail;
     * ERR_RES_NULL also covers a res that is not null but is shorter than 250 bytes.
     */
    public static final int ERR_CMD_NULL = -11;    //输入指令为空
    public static final int ERR_RES_NULL = -12;    //指令返回结果为空
    public static final int ERR_CMD_LENGTH = -13;    //指令长度不足
    public static final int ERR_CODE_14 = -14;
    public static final int ERR_CODE_15 = -15;
    //波特率0 3675
    public static final int BAUDRATE_3675 = 0;
    /**
     * These are the values handed to DovilaApi.changeBaudrate and cached in currentBaudrate;
     * BAUDRATE_3675 is 0 and BAUDRATE_14700 is 3, so they are codes and not the rates themselves.
     */
    public static final int BAUDRATE_14700 = 3;

    //采样率
    public static final int SAMPLE_RATE_44100 = 44100;
    /**
     * applySampleRate accepts only these three values, while the changeSampleRate wrapper passes
     * any value through to the core.
     */
    public static final int SAMPLE_RATE_22050 = 22050;
    public static final int SAMPLE_RATE_11025 = 11025;

    //结果返回码
    public static final int RESULT_TIMEOUT = 0x03E8;
    /**
     * These are the outcome codes of autoCheck2, autoCheckFromConfig and checkResponse; both
     * auto-check methods also return RESULT_TIMEOUT, without sending anything, while
     * autoCheckEnabled is false.
     */
    public static final int RESULT_FAILED = 0x03E9;
    public static final int RESULT_SUCCESS = 0x03EA;

    //自动查询后，所选的波特率参数，默认14700
    public static int currentBaudrate = BAUDRATE_14700;
    //当前采样率参数默认44100
    public static int currentSampleRate = SAMPLE_RATE_44100;
    //是否开启了自动配置功能默认开启
    public static boolean autoConfigEnabled = true;
    //是否开启了自动查询耳机功能
    public static boolean autoCheckEnabled = true;
    //保存到sd卡的模式
    public static int fileSaveMode = 0;
    //初始化标识
    public static boolean initialized = false;
    /**
     * These flags are written by autoCheck2, autoCheckFromConfig, checkResponse and setAutoCheck;
     * checkPassed holds the outcome of the last probe, and checkRunning is raised while a probe is
     * in flight.
     */
    public static boolean checkPassed = false;
    public static boolean checkRunning = false;
    /**
     * This single worker thread runs HeadsetCheckTask; handleHeadSet(false) stops it with
     * shutdownNow, and handleHeadSet(true) replaces it with a new pool when it finds it shut down.
     */
    public static ExecutorService executor = Executors.newFixedThreadPool(1);

    static {
        // This block runs once, when the class is first loaded, so the core is configured even if
        // a caller never calls initDovilaSDK; setLog runs first so SdkLog is already enabled when
        // initDovilaSDK writes its debug lines.
        setLog(true);
        initDovilaSDK();
    }

    /**
     * @param cmd:输入的指令
     * @param cmdLength:指令长度
     * @param res:返回结果
     * @return 结果长度
     * @Title: transCommand
     * @Description 对外提供的指令转发,返回指令结果的长度
     */
    public static int transCommand(byte[] cmd, int cmdLength, byte[] res) {
        // Sends cmd through DovilaApi.transCommand, and while each reply ends in the continuation
        // trailer it sends a follow-up request and appends the data; it returns the total number
        // of bytes placed in res. Example: with a 250-byte res, a first reply of 104 bytes ending
        // 0x00 0x64 0x88 0x81 gives dataLength 100 and nextLength 100, so res[0..99] is filled and
        // F0 80 00 00 64 is sent; a second 52-byte reply without the trailer is copied to
        // res[100..151], and 152 is returned.
        SdkLog.debug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
        // The checks run from the outside in: cmd must hold at least 5 bytes, res at least 250,
        // and cmdLength must lie between 1 and cmd.length.
        if (cmd != null && cmd.length >= 5) {
            if (res != null && res.length >= 250) {
                if (cmdLength > 0 && cmdLength <= cmd.length) {
                    int resStartIndex = 0;
                    byte[] tmpResponse;
                    int retLength;

                    while (true) {
                        tmpResponse = new byte[300];
                        retLength = DovilaApi.transCommand(cmd, cmdLength, tmpResponse);
                        Log.d(TAG, "complete Dovila Api transCommand...");
                        // A zero or negative result from the core ends the call at once and is
                        // returned as it is, even when earlier chunks have already been copied
                        // into res.
                        if (retLength <= 0) {
                            return retLength;
                        }
                        // 以0x88 0x81结尾表示还有后续数据，倒数第4、3字节为后续数据的长度
                        if (tmpResponse[retLength - 2] != (byte) 0x88 || tmpResponse[retLength - 1] != (byte) 0x81) {
                            break;
                        }
                        // The data part leaves out the two length bytes and the two trailer bytes.
                        int dataLength = retLength - 4;
                        // The two length bytes are read high byte first, so 0x01, 0x2C gives 256 |
                        // 44 = 300.
                        int nextLength = tmpResponse[retLength - 4] << 8 | tmpResponse[retLength - 3] & 0xff;
                        if (nextLength > 0) {
                            // If this chunk would reach or pass the end of res, only the bytes
                            // that fit are copied and res.length is returned, so the rest of the
                            // chain is never requested. For example, resStartIndex 200, dataLength
                            // 60 and res.length 250 give an overflow of 10, so 50 bytes are
                            // copied.
                            int overflow = resStartIndex + dataLength - res.length;
                            if (overflow >= 0) {
                                System.arraycopy(tmpResponse, 0, res,
                                        resStartIndex, res.length - resStartIndex);
                                return res.length;
                            }
                            System.arraycopy(tmpResponse, 0, res,
                                    resStartIndex, dataLength);
                            resStartIndex = resStartIndex + dataLength;
                            // 取后续数据的指令
                            byte[] cmd2FF = new byte[]{(byte) 0xF0,
                                    (byte) 0x80, 0x00, 0x00, (byte) nextLength};
                            cmd = cmd2FF;
                            cmdLength = 5;
                        } else if (nextLength == 0) {
                            int overflow = resStartIndex + dataLength - res.length;
                            if (overflow < 0) {
                                System.arraycopy(tmpResponse, 0, res,
                                        resStartIndex, dataLength);
                                return resStartIndex + dataLength;
                            }
                            System.arraycopy(tmpResponse, 0, res,
                                    resStartIndex, res.length - resStartIndex);
                            return res.length;
                        }
                    }
                    // The last chunk is copied after the earlier chunks, up to the end of res, and
                    // the value returned counts all bytes copied.
                    int lastLength = Math.min(retLength, res.length - resStartIndex);
                    System.arraycopy(tmpResponse, 0, res, resStartIndex, lastLength);
                    return resStartIndex + lastLength;
                } else {
                    SdkLog.error(TAG, "cmdLen is less than 0, or larger than length of cmd.");
                    return ERR_CMD_LENGTH;
                }
            } else {
                SdkLog.error(TAG, "res is null, or too short.");
                return ERR_RES_NULL;
            }
        } else {
            SdkLog.error(TAG, "cmd is null, or too short.");
            return ERR_CMD_NULL;
        }
    }

    /**
     * @param baudrate:要修改的波特率
     * @return 波特率是否修改成功
     * @Title: applyBaudrate
     * @Description 更改解码波特率，成功返回true
     */
    public static boolean applyBaudrate(int baudrate) {
        // Only the two baud codes get through; currentBaudrate changes only when
        // DovilaApi.changeBaudrate reports success, so it always holds the last code the core
        // accepted through this path.
        SdkLog.debug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");
        if (baudrate != BAUDRATE_3675 && baudrate != BAUDRATE_14700) {
            SdkLog.error(TAG, "Wrong baudrate.");
            return false;
        }
        if (DovilaApi.changeBaudrate(baudrate)) {
            SdkLog.debug(TAG, "Change baudrate success.");
            currentBaudrate = baudrate;
            return true;
        } else {
            SdkLog.error(TAG, "Change baudrate failed.");
            return false;
        }

    }

    /**
     * @return 当前的波特率参数
     * @Title: getBaudrate
     * @Description 获取当前的波特率
     */
    public static int getBaudrate() {
        return currentBaudrate;
    }

    /**
     * @param sampleRate:要修改的采样率
     * @return 是否修改成功
     * @Title: applySampleRate
     * @Description 更改采样率，成功返回true
     */
    public static boolean applySampleRate(int sampleRate) {
        // Any rate other than the three constants is rejected before the core is called, and the
        // cached rate is replaced only when the core reports success.
        SdkLog.debug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");
        if (sampleRate != SAMPLE_RATE_44100 && sampleRate != SAMPLE_RATE_22050 && sampleRate != SAMPLE_RATE_11025) {
            SdkLog.error(TAG, "Wrong samplerate.");
            return false;
        }
        if (DovilaApi.changeSampleRate(sampleRate)) {
            SdkLog.debug(TAG, "Change samplerate success.");
            currentSampleRate = sampleRate;
            return true;
        } else {
            SdkLog.error(TAG, "Change samplerate failed.");
            return false;
        }
    }

    /**
     * @return 当前采样率
     * @Title: getSampleRate
     * @Description 获取当前采样率
     */
    public static int getSampleRate() {
        return currentSampleRate;
    }

    /**
     * 用户选择是否开启自动配置功能
     *
     * @param willAutoConfig
     */
    public static void setAutoConfig(boolean willAutoConfig) {
        // runAutoConfig reads this flag and does nothing while it is false, and that includes the
        // configuration step inside autoCheck2.
        if (willAutoConfig) {
            SdkLog.debug(TAG, "openAutoConfig");
            autoConfigEnabled = true;
        } else {
            SdkLog.debug(TAG, "closeAutoConfig");
            autoConfigEnabled = false;
        }
    }

    /**
     * 用户选择是否开启自动查询功能
     *
     * @param willAutoCheck
     */
    public static void setAutoCheck(boolean willAutoCheck) {
        // autoCheckEnabled gates autoCheck2 and autoCheckFromConfig; while it is false, both
        // return RESULT_TIMEOUT at once.
        if (willAutoCheck) {
            SdkLog.debug(TAG, "openAutoCheck");
            autoCheckEnabled = true;
            checkRunning = false;
        } else {
            SdkLog.debug(TAG, "closeAutoCheck");
            autoCheckEnabled = false;
            checkRunning = true;
        }
    }

    /**
     * 初始化解码操作
     */
    public static void initAudio() {
        // HeadsetCheckTask calls this right after uninitAudio to restart audio before its probe.
        DovilaApi.initAudio();
    }

    /**
     * 关闭解码操作
     */
    public static void uninitAudio() {
        DovilaApi.uninitAudio();
    }

    /**
     * 开启或关闭log信息
     */
    public static void setLog(boolean writeFlag) {
        // This switches the core's debug mode and SdkLog output together.
        if (writeFlag) {
            DovilaApi.debugModel(true);
            SdkLog.enableLog();
        } else {
            DovilaApi.debugModel(false);
            SdkLog.disableLog();
        }
    }

    /**
     * SDK属性初始化操作（1. 初始化SDK 2.设置发送指令添加前缀 3.设置SaveMode）
     */
    public static void initDovilaSDK() {
        // The cached baud code and sample rate are reset to their defaults before they are passed
        // to the core, so calling this again also discards values set through applyBaudrate or
        // applySampleRate.
        SdkLog.debug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");
        currentBaudrate = BAUDRATE_14700;
        currentSampleRate = SAMPLE_RATE_44100;
        DovilaApi.initSDK(currentBaudrate, currentSampleRate);
        // The command prefix is normally on; HeadsetCheckTask turns it off only for its probe and
        // turns it back on afterwards.
        DovilaApi.setCmdPrefix(true);
        DovilaApi.debugModel(true);
        DovilaApi.setFileSaveMode(0);
        SdkLog.debug(TAG, "initDovilaSDK() finished.");
        // initialized is set last, so it becomes true only once every core call above has returned
        // without throwing.
        initialized = true;
    }

    /**
     * 根据用户、传递过来的模式配置选择是否自动配置
     */
    public static void runAutoConfig(int baudrate, Context context) {
        // The baud code passed in decides which configuration DovilaConfig applies; nothing
        // happens while autoConfigEnabled is false.
        if (!autoConfigEnabled) {
            return;
        }
        SdkLog.debug(TAG, "Call DovilaSDKInterface.autoConfig(int).");
        //根据波特率选用配置
        DovilaConfig.autoConfig(baudrate, context);
    }

    /**
     * 获取当前配置摘要
     *
     * @param context
     * @return
     */
    public static String readConfig(Context context) {
        return DovilaConfig.getConfigSummary(context);
    }

    /**
     * 通过字符串写配置
     *
     * @param configStr
     * @param baudrate
     * @param context
     */
    public static void writeConfig(String configStr, int baudrate, Context context) {
        DovilaConfig.loadConfigFromString(configStr, baudrate, context);
    }

    /**
     * 自动查询：先用14700查询，不成功再用3675查询
     */
    public static int autoCheck2(Context context) {
        // Nothing is probed while auto-check is off, and RESULT_TIMEOUT in that case does not mean
        // that a reply timed out.
        if (!autoCheckEnabled) {
            return RESULT_TIMEOUT;
        }
        SdkLog.debug(TAG, "Call DovilaSDKInterface.autoCheck().");
        checkRunning = true;
        // The same probe command and reply buffer serve both baud codes; the reply is read through
        // DovilaApi.transCommand directly, so continuation trailers are not followed.
        byte[] cmd = new byte[]{(byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x00};
        byte[] res = new byte[260];

        // If the core rejects a baud code, the check fails at once without trying the other code.
        if (!applyBaudrate(BAUDRATE_14700)) {
            checkRunning = false;
            checkPassed = false;
            return RESULT_FAILED;
        }
        runAutoConfig(BAUDRATE_14700, context);
        // The 1000 ms timeout set here stays in the core after this method returns;
        // HeadsetCheckTask puts it back to 3000 ms in its finally block.
        DovilaApi.setTimeOut(1000);
        int retLength = DovilaApi.transCommand(cmd, cmd.length, res);

        // Success means that at least two bytes came back and that the last two are 0x90 followed
        // by 0x00; the length test comes first so that a short reply never causes an index below
        // zero.
        if (retLength >= 2 && res[retLength - 1] == 0x00
                && res[retLength - 2] == (byte) 0x90) {

            SdkLog.debug(TAG, "autoCheck() success. Current baudrate = 14700.");

            checkRunning = false;
            checkPassed = true;
            currentBaudrate = BAUDRATE_14700;
            return RESULT_SUCCESS;
        }
        // 14700不成功，尝试3675
        if (!applyBaudrate(BAUDRATE_3675)) {
            checkRunning = false;
            checkPassed = false;
            return RESULT_FAILED;
        }
        runAutoConfig(BAUDRATE_3675, context);
        DovilaApi.setTimeOut(1000);
        retLength = DovilaApi.transCommand(cmd, cmd.length, res);

        if (retLength >= 2 && res[retLength - 1] == 0x00
                && res[retLength - 2] == (byte) 0x90) {

            SdkLog.debug(TAG, "autoCheck() success. Current baudrate = 3675.");

            checkRunning = false;
            checkPassed = true;
            currentBaudrate = BAUDRATE_3675;
            return RESULT_SUCCESS;
        } else {// 波特率全部失败，失败
            SdkLog.error(TAG, "autoCheck() failed. Current baudrate = 3675.");
            checkRunning = false;
            checkPassed = false;
            return RESULT_FAILED;
        }
    }

    /**
     * Unlike autoCheck2, this probes only one baud code, chosen from the stored configurations:
     * BAUDRATE_14700 whenever its MobileConfig exists, BAUDRATE_3675 only when that one alone
     * exists, and RESULT_FAILED when neither exists. It never calls runAutoConfig.
     */
    public static int autoCheckFromConfig(Context context) {
        if (!autoCheckEnabled) {
            return RESULT_TIMEOUT;
        }
        byte[] cmd = new byte[]{(byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x00};
        byte[] res = new byte[260];
        MobileConfig mobileConfig= DovilaConfig.loadMobileConfig(BAUDRATE_3675, context);
        MobileConfig mobileConfig1 = DovilaConfig.loadMobileConfig(BAUDRATE_14700,context);
        if(mobileConfig == null && mobileConfig1 == null){
            return RESULT_FAILED;
        }else if(mobileConfig1!=null){
            if (!applyBaudrate(BAUDRATE_14700)) {
                checkRunning = false;
                checkPassed = false;
                return RESULT_FAILED;
            }
            currentBaudrate = BAUDRATE_14700;
        } else if (mobileConfig != null){
            if (!applyBaudrate(BAUDRATE_3675)) {
                checkRunning = false;
                checkPassed = false;
                return RESULT_FAILED;
            }
            currentBaudrate = BAUDRATE_3675;
        }
        // checkRunning is raised only after a baud code has been applied, so the early failure
        // paths above never set it.
        checkRunning = true;
        DovilaApi.setTimeOut(1000);
        int retLength = DovilaApi.transCommand(cmd, cmd.length, res);

        if (retLength >= 2 && res[retLength - 1] == 0x00
                && res[retLength - 2] == (byte) 0x90) {
            // The switch only picks the log line; the result does not depend on which code was
            // used.
            switch (currentBaudrate){
                case BAUDRATE_3675:
                    SdkLog.debug(TAG, "autoCheck() success. Current baudrate = 3675.");
                    break;
                case BAUDRATE_14700:
                    SdkLog.debug(TAG, "autoCheck() success. Current baudrate = 14700.");
                    break;
            }
            checkRunning = false;
            checkPassed = true;
            return RESULT_SUCCESS;
        }
        return RESULT_FAILED;
    }

    /**
     * Sends the caller's cmd straight to the core at its full length and applies the same two-byte
     * success test as the auto checks; it sets checkPassed, clears checkRunning in both outcomes,
     * and logs info only on success. cmd must not be null, because its length is read.
     */
    public static int checkResponse(byte[] cmd, byte[] res,String info){
        int retLength = DovilaApi.transCommand(cmd, cmd.length, res);

        if(retLength < 2 || res[retLength-1]!=0x00 || res[retLength-2]!= (byte) 0x90){
            checkRunning = false;
            checkPassed = false;
            return RESULT_FAILED;
        }
        SdkLog.debug(TAG, info);
        checkRunning = false;
        checkPassed = true;
        return RESULT_SUCCESS;
    }

    /**
     * 用户插拔耳机，选择是否开启自动检测
     *
     * @param willHandle
     */
    public static boolean handleHeadSet(final Context context, boolean willHandle) {
        // When willHandle is true, this blocks the calling thread until HeadsetCheckTask finishes,
        // which takes at least the task's 1500 ms pause plus up to two probes; when it is false,
        // it stops the executor and audio and returns true.
        SdkLog.debug(TAG, "handleHeadSet to " + willHandle);

        if (willHandle) {
            // 设置音量
            AudioManager audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
            // The music stream is raised to its maximum volume before the check; the flags value 0
            // asks AudioManager for no volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            SdkLog.debug(TAG, "Set music volumn to max.");

            // After handleHeadSet(false) the old pool is shut down and would reject a submit, so a
            // new pool is created here.
            if (executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(1);
            }
            // Looper.prepare throws if the thread already has a Looper, which is why the check
            // comes first.
            if (Looper.myLooper() == null)
                Looper.prepare();
            Future<Boolean> fut = executor.submit(new HeadsetCheckTask(context));

            boolean r;
            try {
                // Failures while waiting, including an exception thrown inside the task, are
                // rethrown without being declared by means of sneakyThrow; an ExecutionException
                // is passed on as it is, not unwrapped.
                r = fut.get();
            } catch (InterruptedException | ExecutionException e) {
                throw sneakyThrow(e);
            }
            if (r) {
                SdkLog.error(TAG, "handleHeadSet() success.");
                return true;
            }
            SdkLog.error(TAG, "handleHeadSet() failed.");
            return false;
        } else {
            // 关闭耳机，停止检测线程并关闭解码
            executor.shutdownNow();
            DovilaSDKInterface.uninitAudio();
            return true;
        }
    }

    /**
     * @return 得到SDK版本号
     * @Title: getSdkVersion
     * @Description
     */
    public static String getSdkVersion() {
        try {
            // Any exception from the core is logged and turned into an empty string instead of
            // being thrown.
            return DovilaApi.getSdkVersion();
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
            return "";
        }
    }

    /**
     * @param baudrate 要修改的波特率
     * @return boolean 是否修改成功
     * @Title: changeBaudrate
     * @Description 更改解码波特率
     */
    public static boolean changeBaudrate(int baudrate) {
        // Unlike applyBaudrate, any code is passed to the core without a check; currentBaudrate
        // changes only when the core returns true, while this method returns false only when the
        // core throws.
        try {
            if (DovilaApi.changeBaudrate(baudrate)) {
                currentBaudrate = baudrate;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
            return false;
        }
        SdkLog.info(TAG, "Success:change baudrate to " + baudrate);
        return true;
    }

    /**
     * @param sampleRate 要修改的采样率
     * @return boolean 是否修改成功
     * @Title: changeSampleRate
     * @Description 更改采样率
     */
    public static boolean changeSampleRate(int sampleRate) {
        // This follows the same contract as changeBaudrate, here for the sample rate: there is no
        // range check, and the result reflects only whether the core threw.
        try {
            if (DovilaApi.changeSampleRate(sampleRate)) {
                currentSampleRate = sampleRate;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
            return false;
        }
        SdkLog.info(TAG, "Success:change samplerate to " + sampleRate);
        return true;
    }

    /**
     * @param baudrate   波特率
     * @param sampleRate 采样率
     * @return boolean 是否初始化成功
     * @Title: initSDK
     * @Description 初始化SDK, core初始化配置参数
     */
    public static boolean initSDK(int baudrate, int sampleRate) {
        // Unlike initDovilaSDK, this only forwards the values; currentBaudrate, currentSampleRate
        // and initialized are left as they were.
        try {
            DovilaApi.initSDK(baudrate, sampleRate);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
            return false;
        }
        SdkLog.info(TAG, "Success: InitSDK Success, baudrate = " + baudrate + ", samplerate = " + sampleRate);
        return true;
    }

    /**
     * @param cls 文件工具类的class
     * @return boolean 是否注册成功
     * @Title: registerFileUtils
     * @Description 注册FileUtils
     */
    public static boolean registerFileUtils(@SuppressWarnings("rawtypes") Class cls) {
        try {
            DovilaApi.registerFileUtils(cls);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
            return false;
        }
        SdkLog.info(TAG, "Success: RegisterFileUtils Success");
        return true;
    }

    /**
     * @param enable 是否开启
     * @Title: setAbsZero
     * @Description 启动或关闭耳机零电平控制
     */
    public static void setAbsZero(boolean enable) {
        // Exceptions from the core only reach printStackTrace, and the method returns nothing.
        try {
            DovilaApi.setAbsZero(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param isPrefix 是否增加指令前缀
     * @return boolean 是否修改成功
     * @Title: setCmdPrefix
     * @Description 设置发送指令是否添加前缀
     */
    public static boolean setCmdPrefix(boolean isPrefix) {
        try {
            DovilaApi.setCmdPrefix(isPrefix);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: Set CmdPrefix to " + isPrefix);
        return true;
    }

    /**
     * @param mode 文件保存模式
     * @return boolean 是否修改成功
     * @Title: setFileSaveMode
     * @Description 设置文件保存模式
     */
    public static boolean setFileSaveMode(int mode) {
        // The mode goes to the core only; the static fileSaveMode field is not written here.
        try {
            DovilaApi.setFileSaveMode(mode);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: set FileSaveMode to " + mode);
        return true;
    }

    /**
     * @Title: debugModel
     * @Description 设置core的调试模式开关
     */
    public static void debugModel(boolean bool, boolean secondFlag, boolean thirdFlag) {
        try {
            DovilaApi.debugModel(bool, secondFlag, thirdFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param bool 是否打开文件存储功能
     * @param privBool 是否保存本次保存前的音频文件
     * @param curBool  是否记录当前的保存文件
     * @Title: debugFile
     * @Description debugFile
     */
    public static void debugFile(boolean bool, boolean privBool, boolean curBool, boolean bothBool, String path) {
        try {
            DovilaApi.debugFile(bool, privBool, curBool, bothBool, path);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * @param bool 是否打开调试模式
     * @Title: debugModel
     * @Description debugModel
     */
    public static void debugModel(boolean bool) {
        // This changes only the core's debug mode; SdkLog output stays as setLog left it.
        try {
            DovilaApi.debugModel(bool);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param enable 是否打开
     * @return boolean 是否修改成功
     * @Title: fixWave
     * @Description fixWave
     */
    public static boolean fixWave(boolean enable) {
        // Returns false when the core throws, without the log line that the other setters write.
        try {
            DovilaApi.fixWave(enable);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * @param timeout 超时时间
     * @return boolean 是否修改成功
     * @Title: setTimeOut
     * @Description 设置指令转发的超时时间
     */
    public static boolean setTimeOut(int timeout) {
        // autoCheck2 and HeadsetCheckTask change the core's timeout directly, so a value set here
        // is replaced by 1000 ms during autoCheck2 and by 3000 ms after a headset check.
        try {
            DovilaApi.setTimeOut(timeout);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: set Timeout to " + timeout);
        return true;
    }

    /**
     * @param lengthT 首次采集信号时的最小启动长度
     * @return boolean 是否修改成功
     * @Title: setInitBufferArgs
     * @Description 采集信号启动条件之一
     */
    public static boolean setInitBufferArgs(int lengthT) {
        // This only stores the length; setAudioRecordBuffer stores it and also restarts audio.
        try {
            DovilaApi.setInitBufferArgs(lengthT);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: setInitBuffer ");
        return true;
    }

    /**
     * @param lengthT 首次播放信号时的最小启动长度
     * @return boolean 是否修改成功
     * @Title: setInitTrackBufferArgs
     * @Description 播放信号启动条件之一
     */
    public static boolean setInitTrackBufferArgs(int lengthT) {
        try {
            DovilaApi.setInitTrackBufferArgs(lengthT);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: setInitTrackBuffer ");
        return true;
    }

    /**
     * @param lengthT 播放缓冲的长度
     * @return boolean 是否修改成功
     * @Title: setAudioTrackBuffer
     * @Description 设置播放缓冲后重新初始化解码
     */
    public static boolean setAudioTrackBuffer(int lengthT) {
        // The length is stored first, and then audio is stopped and started in that order, so the
        // caller needs no separate initAudio; if initAudio throws after uninitAudio, the method
        // returns false with audio left stopped.
        try {
            DovilaApi.setInitTrackBufferArgs(lengthT);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: set AudioTrackBuffer to " + lengthT);
        return true;
    }

    /**
     * @param lengthT 采集缓冲的长度
     * @return boolean 是否修改成功
     * @Title: setAudioRecordBuffer
     * @Description 设置采集缓冲后重新初始化解码
     */
    public static boolean setAudioRecordBuffer(int lengthT) {
        // This is the record-side counterpart of setAudioTrackBuffer, and it uses
        // setInitBufferArgs before the restart.
        try {
            DovilaApi.setInitBufferArgs(lengthT);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: set AudioRecordBuffer to " + lengthT);
        return true;
    }

    /**
     * @param preLength 发送信号时前置空白声音的长度
     * @return boolean 是否修改成功
     * @Title: setPreLength
     * @Description 设置发送指令时前置空白声音的长度
     */
    public static boolean setPreLength(int preLength) {
        // Like the other length, delay and amplitude setters below, this passes the value to the
        // core without a range check; false means the core threw.
        try {
            DovilaApi.setPreLength(preLength);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: set setPreLength to " + preLength);
        return true;
    }

    /**
     * @param endLength 播放信号结束后, 延时关闭采集声音信号的时间
     * @return boolean 是否修改成功
     * @Title: setEndLength
     * @Description 播放信号结束后, 延时关闭采集声音信号的时间
     */
    public static boolean setEndLength(int endLength) {
        try {
            DovilaApi.setEndLength(endLength);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: set setEndLength to " + endLength);
        return true;
    }

    /**
     * @param playDelay 播放延时
     * @return boolean 是否修改成功
     * @Title: setPlayDelay
     * @Description 设置播放延时
     */
    public static boolean setPlayDelay(int playDelay) {
        try {
            DovilaApi.setPlayDelay(playDelay);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: set PlayDelay to " + playDelay);
        return true;
    }

    /**
     * @param maxAmplitude 最大振幅
     * @return boolean 是否修改成功
     * @Title: setMaxAmplitude
     * @Description 设置最大振幅
     */
    public static boolean setMaxAmplitude(int maxAmplitude) {
        try {
            DovilaApi.setMaxAmplitude(maxAmplitude);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: set MaxAmplitude to " + maxAmplitude);
        return true;
    }

    /**
     * @param minAvailableAmp 最小有效振幅
     * @return boolean 是否修改成功
     * @Title: setMinAvailableAmplitude
     * @Description 设置最小有效振幅
     */
    public static boolean setMinAvailableAmplitude(int minAvailableAmp) {
        try {
            DovilaApi.setMinAvailableAmplitude(minAvailableAmp);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error(TAG, "Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
            return false;
        }
        SdkLog.info(TAG, "Success: set MinAvailableAmplitude to " + minAvailableAmp);
        return true;
    }

    // 不声明地抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler lets a checked
        // exception escape without being declared; the RuntimeException return type exists only so
        // that callers can write throw sneakyThrow(e), since the method never returns.
        throw (T) throwable;
    }

}
