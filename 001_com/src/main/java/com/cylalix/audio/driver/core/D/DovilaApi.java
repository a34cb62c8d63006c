/*
 * Static entry point that owns one shared DecodeManager, sets the WaveGenerator framing fields and
 * Config switches, and runs command transfers through the driver. An initSDK overload must first
 * get 1 back from driver.start. Until then, and after uninitAudio, transCommand returns sdkStatus
 * instead of a length. All state is static. sdkStatus is 1 when ready and -4 after uninitAudio or
 * a failed sample-rate change. changeSampleRate, changeBaudrate and the full transCommand share
 * the class lock, so a rate change cannot run during a transfer.
 */
package com.cylalix.audio.driver.core.D;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.decode.DecodeManager;
import com.cylalix.audio.driver.core.decode.WaveGenerator;
import com.cylalix.audio.driver.core.reflect.FileUtilsBridge;
import com.cylalix.audio.driver.core.input.AudioSource;
import com.cylalix.audio.driver.core.util.Config;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.ProtocolUtils;

public class DovilaApi {
    public final static String TAG = "DovilaApi";
    public static boolean sdkInited = false;
    /**
     * Starts at -9, and transCommand returns it unchanged until driver.start succeeds; isReady
     * treats only 1 as ready.
     */
    public static int sdkStatus = -9;
    /**
     * Set only by the three-argument initSDK, and set before start runs, so that overload attempts
     * start at most once.
     */
    public static boolean initStarted = false;
    public static int sampleRate = 44100;
    /**
     * Speed code, 0 or 3 per isValidConfig; setPreLength and setEndLength pick their multiplier
     * from it, and the driver receives it.
     */
    public static int baudrate = 0;
    /**
     * Created by the first initSDK call that finds it null and kept afterwards, so it is built
     * with the sample rate stored at that moment.
     */
    public static DecodeManager driver;

    /**
     * @param sampleRate          播放音频文件支持的采样率： 44100、22050、 11025
     * @param proLen              协议头（前导符）个数
     * @param txSpeedEnum         协议中数据发送速率：0 或 3
     */
    public static void initSDK(final int sampleRate, final int proLen,
                               final int txSpeedEnum) {
        Logger.info(TAG, " call initSDK(" + sampleRate + "," + proLen + ", " + txSpeedEnum + ") ");
        if (sdkInited == false) {
            // Once initStarted is set, this overload never calls start again, even if start
            // returned something other than 1; the other overloads check only sdkInited.
            if (initStarted == false) {
                initStarted = true;

                DovilaApi.sampleRate = sampleRate;
                baudrate = txSpeedEnum;
                if (driver == null) {
                    driver = new DecodeManager(DovilaApi.sampleRate);
                }
                // Unlike the other overloads, which reuse leadSamples and trailSamples through
                // applyEncodeLengths, this one derives the framing fields from proLen and the
                // speed.
                applyFrameSizes(proLen, txSpeedEnum);
                sdkStatus = driver.start(txSpeedEnum, sampleRate);
                if (sdkStatus == 1) {
                    sdkInited = true;
                }
                Logger.info(TAG, "init:" + sdkInited);
            }

        } else {
            // When already initialised, only the speed can change here; the sample rate argument
            // is not applied.
            if (DovilaApi.baudrate != txSpeedEnum) {
                changeBaudrate(txSpeedEnum);
            }
        }


    }

    /**
     * @param txSpeedEnum         协议中数据发送速率：0 或 3
     * @param sampleRate          播放音频文件支持的采样率： 44100、22050、 11025
     */
    public static void initSDK(final int txSpeedEnum
            , final int sampleRate) {
        Logger.info(TAG, " call initSDK(" + txSpeedEnum + "," + sampleRate + ") ");
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (sdkInited == false) {

            // baudrate is stored before applyEncodeLengths because setPreLength and setEndLength
            // choose the 184 or 735 multiplier from it.
            baudrate = txSpeedEnum;
            applyEncodeLengths(txSpeedEnum);
            DovilaApi.sampleRate = sampleRate;
            if (driver == null) {
                driver = new DecodeManager(DovilaApi.sampleRate);
            }
            sdkStatus = driver.start(txSpeedEnum, sampleRate);
            if (sdkStatus == 1) {
                sdkInited = true;
            }
            Logger.info(TAG, "init:" + sdkInited);

        } else {
            if (DovilaApi.baudrate != txSpeedEnum) {
                changeBaudrate(txSpeedEnum);
            }

            // Of the three overloads, only this one also applies a changed sample rate after init,
            // and doing so pauses audio first.
            if (DovilaApi.sampleRate != sampleRate) {
                changeSampleRate(sampleRate);
            }
        }
    }

    /**
     * 改变音频文件采样率
     * 44100、22050、 11025
     *
     * @param sampleRate：采样率
     * @return true成功，false失败
     */
    public synchronized static boolean changeSampleRate(final int sampleRate) {
        Logger.info(TAG, " call changeSampleRate(" + sampleRate + ")");
        // uninitAudio releases the track and recorder and sets sdkStatus to -4 before the driver
        // switches rates; on success the status goes straight back to 1 without initAudio being
        // called.
        uninitAudio();
        if (driver != null) {
            // The stored rate is updated before the driver call, so it keeps the new value even
            // when the driver reports failure.
            DovilaApi.sampleRate = sampleRate;
            if (driver.changeSampleRate(baudrate, DovilaApi.sampleRate) == 1) {
                sdkStatus = 1;
                return true;
            } else {
                sdkStatus = -4;
                return false;
            }

        }
        // With no driver, no initSDK has run, so sdkInited is false, uninitAudio did nothing, and
        // the call just returns false.
        return false;
    }

    /**
     * 当前采样率默认44100
     *
     * @param txSpeedEnum：波特率，0 或 3
     */
    public static void initSDK(final int txSpeedEnum) {
        Logger.info(TAG, " call initSDK(" + txSpeedEnum + ") ");
        if (sdkInited == false) {
            baudrate = txSpeedEnum;
            applyEncodeLengths(txSpeedEnum);

            if (driver == null)
                driver = new DecodeManager(sampleRate);

            // Uses the stored sampleRate, which is 44100 unless an earlier call changed it.
            sdkStatus = driver.start(txSpeedEnum, sampleRate);
            if (sdkStatus == 1) {
                sdkInited = true;
            }
            Logger.info(TAG, "init:" + sdkInited);
        } else {

            if (DovilaApi.baudrate != txSpeedEnum) {
                changeBaudrate(txSpeedEnum);
            }

        }

    }


    /**
     * 设置生成刷频波最大振幅
     *
     * @param maxValue：振幅
     */
    public static void setMaxAmplitude(int maxValue) {
        Logger.info(TAG, " call setMaxAmplitude(" + maxValue + ") ");
        // Both levels are cast to short, so values past 32767 wrap: 40000 gives a high level of
        // -25536 and a low level of 25536.
        WaveGenerator.setHighLevel((short) maxValue);
        WaveGenerator.setLowLevel((short) (0 - maxValue));
    }


    /**
     * 设置是否在输入输出时加前导符
     *
     * @param isCmdPrefix 是否加前导符
     */
    public static void setCmdPrefix(boolean isCmdPrefix) {
        Logger.info(TAG, " call setCmdPrefix(" + isCmdPrefix + ") ");
        Config.cmdPrefix = isCmdPrefix;
    }


    /**
     * 设置发送接受数据绝对零点
     *
     * @param isAbsZero ture表示绝对零电平，忽略最小振幅，false表述使用最小振幅
     */
    public static void setAbsZero(boolean isAbsZero) {
        Logger.info(TAG, " call setAbsZero(" + isAbsZero + ") ");
        Config.absZero = isAbsZero;
    }

    /**
     * 设置是否修正波形，修正后小信号将失真
     *
     * @param isFixWave ture表示修正波形
     */
    public static void fixWave(boolean isFixWave) {
        Logger.info(TAG, " call fixWave(" + isFixWave + ") ");
        Config.fixWave = isFixWave;
    }

    /**
     * 设置最小有效振幅，低于此值不发送给decode
     *
     * @param minAmplitude 最小振幅
     */
    public static void setMinAvailableAmplitude(int minAmplitude) {
        Logger.info(TAG, " call setMinAvailableAmplitude(" + minAmplitude + ") ");
        Config.minAvailableAmplitude = minAmplitude;
    }

    /**
     * 获取最小振幅
     */
    public static int getMinAvailableAmplitude() {
        return Config.minAvailableAmplitude;
    }

    /**
     * 设置初始化十进制数据缓存区大小
     *
     * @param buffer：数据缓存区大小，单位KB
     */
    public static void setInitBufferArgs(int buffer) {
        Logger.info(TAG, " call setInitBufferArgs(" + buffer + ") ");
        // Stored in KB; AudioUtils shifts it left by 10 to get the byte floor for the record
        // buffer.
        Config.initBufferArgs = buffer;
    }

    /**
     * @param buffer：初始化AudioTrack MinBufferSize的缓冲区倍数，
     *                               块大小为buffer*MinBufferSize
     */
    public static void setInitTrackBufferArgs(int buffer) {
        Logger.info(TAG, " call setInitTrackBufferArgs(" + buffer + ") ");
        // createAudioTrack multiplies the AudioTrack minimum buffer size by this value.
        Config.initTrackBufferArgs = buffer;
    }

    /**
     * 获取SDK版本
     */
    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }


    /**
     * 以文件形式存储debug数据
     *
     * @param enable  是否开启debug
     * @param debug1  存储第一波文件
     * @param debug2  存储第二波文件
     * @param saveNew 仅记录到日志
     * @param SN      生成SN特征文件夹
     */
    public static void debugFile(boolean enable, boolean debug1, boolean debug2, boolean saveNew, String SN) {
        Logger.info(TAG, " call debugModel(" + enable + "," + debug1 + "," + debug2 + "," + saveNew + "," + SN + ") ");

        Config.debugModel = enable;
        // If neither debug1 nor debug2 is set, fileSaveMode keeps its previous value; saveNew is
        // only logged.
        if (debug1 && debug2)
            Config.fileSaveMode = Config.MODEL_BOTH;
        else if (debug1)
            Config.fileSaveMode = Config.MODEL_FIRST;
        else if (debug2)
            Config.fileSaveMode = Config.MODEL_SECOND;

        // SN is stored in ProtocolUtils.address whether or not debugging is enabled.
        ProtocolUtils.address = SN;
    }

    public static void debugModel(boolean enable) {
        Config.debugModel = enable;
    }

    /**
     * 设置debug模式
     *
     * @param enable 是否开启debug
     * @param debug1 第一波
     * @param debug2 第二波
     */
    public static void debugModel(boolean enable, boolean debug1, boolean debug2) {
        Logger.info(TAG, " call debugModel(" + enable + "," + debug1 + "," + debug2 + ") ");
        Config.debugModel = enable;
        if (debug1 && debug2)
            Config.fileSaveMode = Config.MODEL_BOTH;
        else if (debug1)
            Config.fileSaveMode = Config.MODEL_FIRST;
        else if (debug2)
            Config.fileSaveMode = Config.MODEL_SECOND;
    }

    public static void applyEncodeLengths(int speed) {
        Logger.info(TAG, " call setEncodePreLength(" + speed + ") ");
        // speed is only logged. Re-applying the current lead and trail lengths recomputes
        // bitLenBase and syncLen from the stored baudrate; for example, leadSamples 100 with
        // baudrate 3 gives a bitLenBase of 735.
        setPreLength(WaveGenerator.leadSamples);
        setEndLength(WaveGenerator.trailSamples);
    }

    /**
     * 重新启用音频资源
     */
    public static void initAudio() {
        Logger.info(TAG, " call initAudio()");
        // Does nothing until initSDK has succeeded; otherwise it reacquires the devices and marks
        // the SDK ready again.
        if (sdkInited) {
            Logger.info(TAG, "Do initSDK!");
            AudioUtils.resumeAudio();

            sdkStatus = 1;
        }
    }

    /**
     * 释放音频资源
     */
    public static void uninitAudio() {
        Logger.info(TAG, " call uninitAudio()");
        if (sdkInited) {
            Logger.info(TAG, "Do uninitSDK!");
            AudioUtils.pauseAudio();
            driver.retryLeft = 0;
            // Moves the mark back by Config.timeOut, so the time elapsed since lastTimestamp
            // already equals the timeout.
            AudioUtils.lastTimestamp = SystemClock.elapsedRealtime() - Config.timeOut;
            sdkStatus = -4;//initAudio时再设置回1
        }
    }

    /**
     * 波特率改变后调用
     *
     * @param baudrate：波特率，0 或 3
     */
    public synchronized static boolean changeBaudrate(int baudrate) {
        Logger.info(TAG, " call changeBaudrate(" + baudrate + ")");
        if (driver != null) {
            if (!driver.changeBaudrate(baudrate, sampleRate)) {
                return false;
            }
            // The stored speed changes only after the driver accepts it, and the lengths are then
            // re-applied so bitLenBase and syncLen use the new multiplier.
            DovilaApi.baudrate = baudrate;
            applyEncodeLengths(baudrate);
            return true;
        }
        return false;
    }

    /**
     * @param timeOut：超时时间
     */
    public static void setTimeOut(int timeOut) {
        Logger.info(TAG, " call setTimeOut(" + timeOut + ")");
        Config.timeOut = timeOut;
    }

    /**
     * 播放延时设置
     *
     * @param delay：延时
     */
    public static void setPlayDelay(int delay) {
        Config.playDelay = delay;
    }

    /**
     * 设置debug模式下的文件保存模式
     *
     * @param mode：保存模式
     */
    public static void setFileSaveMode(int mode) {
        Logger.info(TAG, " call setFileSaveMode(" + mode + ")");
        Config.fileSaveMode = mode;
    }

    /**
     * 注册文件工具类
     *
     * @param cls 文件工具类
     */
    public static void registerFileUtils(Class cls) {
        Logger.info(TAG, " call registerFileUtils(" + cls + ")");
        FileUtilsBridge.register(cls);
    }

    public static void applyFrameSizes(int baudrateValue, int speed) {
        // The first argument is the proLen given to initSDK. Speed 0 computes gapSamples first and
        // scales it up by 14700/3675, which is 4; speed 3 computes gapCount first and divides by 4
        // with integer division. With proLen 10, speed 0 gives gapSamples 197 and gapCount 788,
        // and speed 3 gives gapCount 803 and gapSamples 200. Any other speed leaves every field
        // untouched.
        if (speed == 0) {
            WaveGenerator.gapSamples = 368 / 2 - baudrateValue / 2 + 18;
            WaveGenerator.gapCount = WaveGenerator.gapSamples * 14700 / 3675;
            WaveGenerator.bitLenBase = WaveGenerator.gapSamples;
            WaveGenerator.syncLen = 184;
        } else if (speed == 3) {
            WaveGenerator.gapCount = 1470 / 2 - baudrateValue / 2 + 73;
            WaveGenerator.gapSamples = WaveGenerator.gapCount * 3675 / 14700;
            WaveGenerator.bitLenBase = WaveGenerator.gapCount;
            WaveGenerator.syncLen = 735;
        }
    }

    /**
     * 发送命令
     *
     * @param cmdBytes  命令字节数组
     * @param cmdLen    发送命令字节长度
     * @param retbBytes 接收数据字节数组
     * @return 接收数据长度；未就绪时返回当前状态码，参数非法时返回-5
     */

    public static int transCommand(byte[] cmdBytes,
                                   int cmdLen, byte[] retbBytes) {
        Logger.info(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        // Uses speed 0 and timeout 3000.
        return transCommand(cmdBytes, cmdLen, retbBytes, 0, 3000);
    }

    public static int transCommand(byte[] cmdBytes,
                                   int cmdLen, byte[] retbBytes, int baudrate) {
        return transCommand(cmdBytes, cmdLen, retbBytes, baudrate, 3000);
    }


    /**
     * 解析文件
     *
     * @param fileName  文件路径
     * @param retbBytes 接收数据字节数组
     * @return 同transCommand
     */
    public static int decodeFromFile(String fileName, byte[] retbBytes) {
        byte[] cmdBytes = new byte[1];
        // The prefix flag is switched off for this call and restored afterwards. AudioSource is
        // put in mode 1 after openFile and set back to mode 0 when done. The one-byte cmdBytes is
        // zero-filled, and the return value comes straight from transCommand.
        int resetCmdPrefix = 0;
        if (Config.cmdPrefix) {
            resetCmdPrefix = 1;
            Config.cmdPrefix = false;
        }
        AudioSource.openFile(fileName);
        AudioSource.setMode(1);
        int code = transCommand(cmdBytes,
                1, retbBytes);

        if (resetCmdPrefix == 1) {
            Config.cmdPrefix = true;
        }
        AudioSource.setMode(0);
        return code;
    }

    public synchronized static int transCommand(byte[] cmdBytes,
                                                int cmdLen, byte[] retbBytes, int baudrateInt, long timeout) {
        Logger.info(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        // When not ready, returns the stored status instead of a length, for example -9 before
        // init or -4 after uninitAudio.
        if (!isReady()) {
            return sdkStatus;
        }


        // Checks the passed speed against the stored sample rate.
        if (!isValidConfig(sampleRate, baudrateInt)) {
            return -5;
        }


        Logger.info(TAG, "send->" + ProtocolUtils.toHex(cmdBytes, cmdBytes.length));
        int len = driver.transCommand(cmdBytes,
                cmdLen, retbBytes, baudrate, 3000);
        Logger.info(TAG, "receive->" + ProtocolUtils.toHex(retbBytes, len));

        return len;
    }

    public static boolean isReady() {
        if (sdkStatus != 1) {
            return false;
        }
        return true;
    }

    public static boolean isValidConfig(int sampleRate, int baudrate) {
        if (baudrate != 3 && baudrate != 0) {
            return false;
        }
        if ((sampleRate != 44100) && (sampleRate != 22050) && (sampleRate != 11025)) {
            return false;
        }
        // Speed 3 is valid only at 44100: (44100, 3) passes, while (22050, 3) fails here.
        if ((sampleRate != 44100) && (baudrate == 3)) {
            return false;
        }
        return true;
    }


    /**
     * 设置音频引导符长度
     *
     * @param perInode 引导符长度
     */
    public static void setPreLength(int perInode) {
        Logger.info(TAG, " call setPreLength(" + perInode + ") ");
        WaveGenerator.leadSamples = perInode;
        // The multiplier follows the stored baudrate: perInode 50 gives a bitLenBase of 92 at
        // speed 0 or 367 at speed 3, and any other stored speed leaves bitLenBase unchanged.
        if (baudrate == 0) {
            WaveGenerator.bitLenBase = perInode * 184 / 100;
        } else if (baudrate == 3) {
            WaveGenerator.bitLenBase = perInode * 735 / 100;
        }
    }

    /**
     * 设置音频结束引导符长度
     *
     * @param perInode 结束引导符长度
     */
    public static void setEndLength(int perInode) {
        Logger.info(TAG, " call setEndLength(" + perInode + ") ");
        WaveGenerator.trailSamples = perInode;
        // Same scaling as setPreLength, applied to syncLen: perInode 100 gives 184 or 735.
        if (baudrate == 0) {
            WaveGenerator.syncLen = perInode * 184 / 100;
        } else if (baudrate == 3) {
            WaveGenerator.syncLen = perInode * 735 / 100;
        }
    }

    /**
     * 设置额外时间
     *
     * @param time：时间
     */
    public static void setExtraTime(long time) {
        Config.extraTime = time;
    }

    public static void setExtraFlag(boolean flag) {
        Config.extraFlag = flag;
    }

}
