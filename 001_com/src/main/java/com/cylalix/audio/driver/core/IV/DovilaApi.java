/*
 * Static entry point over one shared DecodeManager: the initSDK overloads store the baud number
 * and sample rate, open the manager and keep its status in initResult, where 1 means ready.
 * transCommand sends only when initResult is 1 and the rate and baud pass isSupportedConfig.
 * Preamble and tail lengths are rescaled from the stored baudrate, so that field must be set
 * before setEncodePreLength3, setPreLength or setEndLength run. initAudio and uninitAudio start or
 * stop audio through AudioUtils and flip initResult between 1 and -4.
 */
package com.cylalix.audio.driver.core.IV;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.decode.DecodeManager;
import com.cylalix.audio.driver.core.IV.decode.WaveEncoder;
import com.cylalix.audio.driver.core.IV.reader.AudioSource;
import com.cylalix.audio.driver.core.IV.reflect.FileUtilsReflect;
import com.cylalix.audio.driver.core.IV.session.AudioUtils;
import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Logger;
import com.cylalix.audio.driver.core.IV.util.PacketCodec;

/**
 * SDK对外提供的接口,都在此文件声明
 */
public class DovilaApi {
    /*输出区分标识*/
    public static final String TAG = "DovilaApi";
    /**
     * Set only when openDecoder returns 1; after that, initSDK no longer reopens the decoder and
     * only applies a changed baudrate, plus a changed sample rate in the two-argument form.
     */
    public static boolean initialized = false;
    /**
     * Returned by transCommand whenever it is not 1: -9 before any init attempt, otherwise the
     * last openDecoder, changeSampleRate or audio start/stop outcome.
     */
    public static int initResult = -9;
    /**
     * Checked only by the three-argument initSDK and never cleared in this class, so after a
     * failed first attempt that overload does nothing.
     */
    public static boolean initStarted = false;
    public static int sampleRate = 44100;
    public static int baudrate = 0;
    public static DecodeManager transceiver = null;

    /**
     * Unlike the other overloads, this one sizes the preamble gaps with configureFrames instead of
     * calling setEncodePreLength3; once initialized, a different sampleRate is ignored here.
     */
    public static void initSDK(int sampleRate, int len, int baud) {//包含preLen,sndBaud设置
        Logger.log(TAG, " call initSDK(" + sampleRate +"," + len +", " + baud + ") ");
        if (!initialized) {
            if (!initStarted) {
                initStarted = true;
                DovilaApi.sampleRate = sampleRate;
                baudrate = baud;
                if (transceiver == null)
                    transceiver = new DecodeManager(DovilaApi.sampleRate);
                configureFrames(len, baud);
                initResult = transceiver.openDecoder(baud, sampleRate);
                if (initResult == 1)
                    initialized = true;
                Logger.log(TAG, "init:" + initialized);
            }
        } else {
            if (baudrate != baud)
                changeBaudrate(baud);
        }
    }

    /**
     * @param baud       通信波特率编号,支持0和3
     * @param sampleRate 音频采样率，目前支持44100,22050,11025
     */
    public static void initSDK(int baud, int sampleRate) {
        Logger.log(TAG, " call initSDK(" + baud +"," + sampleRate + ") ");
        // Each call waits 100 ms, even when already initialized; catching the interrupt leaves the
        // thread's interrupt flag cleared.
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!initialized) {//初始化中,不允许重复初始化
            baudrate = baud;
            // baudrate is stored first because setEncodePreLength3 rescales from the stored field,
            // not from its argument.
            setEncodePreLength3(baud);
            DovilaApi.sampleRate = sampleRate;
            if (transceiver == null)
                transceiver = new DecodeManager(DovilaApi.sampleRate);
            initResult = transceiver.openDecoder(baud, sampleRate);
            if (initResult == 1)
                initialized = true;
            Logger.log(TAG, "init:" + initialized);
        } else {
            // changeBaudrate runs first with the old stored sample rate, then changeSampleRate,
            // which also stops audio.
            if (baudrate != baud)
                changeBaudrate(baud);
            if (DovilaApi.sampleRate != sampleRate)
                changeSampleRate(sampleRate);
        }
    }

    /**
     * 修改采样率的函数
     *
     * @param rate 采样率的值，例如44100,22050,11025
     * @return 修改是否成功标志
     */
    public synchronized static boolean changeSampleRate(int rate) {//修改采样率
        // Stopping audio first sets initResult to -4 if initialized; it then becomes 1 or -4 from
        // setSampleRate, so transCommand works again only on success.
        Logger.log(TAG, " call changeSampleRate(" + rate + ")");
        uninitAudio();
        boolean state = false;
        if (transceiver != null) {
            DovilaApi.sampleRate = rate;
            state = transceiver.setSampleRate(baudrate, DovilaApi.sampleRate) == 1 ? true : false;
            if (state)
                initResult = 1;
            else
                initResult = -4;
            return state;
        }
        return state;
    }

    /**
     * 初始化SDK
     *
     * @param baudrate 通信波特率编号,支持0和3
     */
    public static void initSDK(int baudrate) {
        Logger.log(TAG, " call initSDK(" + baudrate + ") ");
        if (!initialized) {//如果处于初始化中,不允许重复初始化
            DovilaApi.baudrate = baudrate;
            setEncodePreLength3(DovilaApi.baudrate);
            if (transceiver == null)
                transceiver = new DecodeManager(sampleRate);
            initResult = transceiver.openDecoder(baudrate, sampleRate);
            if (initResult == 1)
                initialized = true;
            Logger.log(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.baudrate != baudrate)
                changeBaudrate(baudrate);
        }
    }

    /**
     * High and low are cast to short: 1000 gives 1000 and -1000, but 40000 wraps to -25536 and
     * 25536, so stay within 0..32767.
     */
    public static void setMaxAmplitude(int sampleAmplitude) {
        Logger.log(TAG, " call setMaxAmplitude(" + sampleAmplitude + ") ");
        WaveEncoder.setHighLevel((short) sampleAmplitude);
        WaveEncoder.setLowLevel((short) (-sampleAmplitude));
    }

    public static void setCmdPrefix(boolean prefix) {
        Logger.log(TAG, " call setCmdPrefix(" + prefix + ") ");
        Config.cmdPrefix = prefix;
    }

    public static void setAbsZero(boolean absZeroHigh) {
        Logger.log(TAG, " call setAbsZero(" + absZeroHigh + ") ");
        Config.absZero = absZeroHigh;
    }

    public static void fixWave(boolean fixWave) {
        Logger.log(TAG, " call fixWave(" + fixWave + ") ");
        Config.fixWave = fixWave;
    }

    public static void setMinAvailableAmplitude(int minAmp) {
        Logger.log(TAG, " call setMinAvailableAmplitude(" + minAmp + ") ");
        Config.amplitudeThreshold = minAmp;
    }

    /**
     * AudioUtils shifts this left by 10 on the next recorder creation, so 4 means a 4096-byte
     * minimum record buffer.
     */
    public static void setInitBufferArgs(int initBufferArgs) {
        Logger.log(TAG, " call setInitBufferArgs(" + initBufferArgs + ") ");
        Config.initBufferArgs = initBufferArgs;
    }

    public static void setInitTrackBufferArgs(int initTrackBufferArgs) {
        Logger.log(TAG, " call setInitTrackBufferArgs(" + initTrackBufferArgs + ") ");
        Config.initTrackBufferArgs = initTrackBufferArgs;
    }

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }

    public static void debugModel(boolean enable) {//设置是否开启调试模式
        Config.debugEnabled = enable;
    }

    /**
     * With both file flags false, fileSaveMode keeps its previous value; debugFile behaves the
     * same.
     */
    public static void debugModel(boolean enable, boolean inFile, boolean outFile) {
        Logger.log(TAG, " call debugModel(" + enable + "," + inFile + "," + outFile + ") ");
        Config.debugEnabled = enable;
        if (inFile && outFile)
            Config.fileSaveMode = Config.modeBoth;
        else if (inFile)
            Config.fileSaveMode = Config.modeFirst;
        else if (outFile)
            Config.fileSaveMode = Config.modeSecond;
    }

    public static void debugFile(boolean enable, boolean inFile, boolean outFile, boolean decodeInfoFile, String addressOfPOS) {
        Logger.log(TAG, " call debugModel(" + enable + "," + inFile + "," + outFile + "," + decodeInfoFile + "," + addressOfPOS + ") ");
        Config.debugEnabled = enable;
        if (inFile && outFile)
            Config.fileSaveMode = Config.modeBoth;
        else if (inFile)
            Config.fileSaveMode = Config.modeFirst;
        else if (outFile)
            Config.fileSaveMode = Config.modeSecond;
        PacketCodec.address = addressOfPOS;//App应该保证输出目录的可用性
    }

    /**
     * The argument is unused: the current syncLengthA and syncLengthB go back through setPreLength
     * and setEndLength to rescale for the stored baudrate.
     */
    public static void setEncodePreLength3(int baudrate) {//波特率改变时,会自动调用此函数
        Logger.log(TAG, " call setEncodePreLength(" + baudrate + ") ");
        setPreLength(WaveEncoder.syncLengthA);//会自动重新计算前导尾导信号
        setEndLength(WaveEncoder.syncLengthB);
    }

    public static void initAudio() {
        Logger.log(TAG, " call initAudio()");
        if (initialized) {//如果已经初始化，则可以重录录音和播放线程
            Logger.log(TAG, "Do initSDK!");
            // startAll re-creates only what uninitAudio released; initResult 1 then lets
            // transCommand send again.
            AudioUtils.startAll();
            initResult = 1;
        }
    }

    /**
     * Before a successful initSDK this does nothing; afterwards transCommand returns -4 until
     * initAudio runs.
     */
    public static void uninitAudio() {
        Logger.log(TAG, " call uninitAudio()");
        if (initialized) {//如果已经初始化，则可以关闭录音和播放线程
            Logger.log(TAG, "Do uninitSDK!");
            AudioUtils.stopAll();
            transceiver.retryCount = 0;
            // As if markTime had been called Config.timeOut milliseconds ago.
            AudioUtils.timeMarker = SystemClock.elapsedRealtime() - Config.timeOut;
            initResult = -4;
        }
    }

    /**
     * Switches at the stored sample rate; the stored baudrate and then the preamble lengths change
     * only when switchDecoder succeeds, in that order.
     */
    public synchronized static boolean changeBaudrate(int baudrate) {
        Logger.log(TAG, " call changeBaudrate(" + baudrate + ")");
        boolean result = false;
        if (transceiver != null) {
            result = transceiver.switchDecoder(baudrate, sampleRate);
            if (result) {
                DovilaApi.baudrate = baudrate;
                setEncodePreLength3(DovilaApi.baudrate);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public static void setTimeOut(int timeOut) {
        Logger.log(TAG, " call setTimeOut(" + timeOut + ")");
        Config.timeOut = timeOut;
    }

    public static void setPlayDelay(int mPlayDelay) {
        Config.writeDelay = mPlayDelay;
    }

    public static void setFileSaveMode(int Mode) {
        Logger.log(TAG, " call setFileSaveMode(" + Mode + ")");
        Config.fileSaveMode = Mode;
    }

    public static void registerFileUtils(Class fileUtils) {
        Logger.log(TAG, " call registerFileUtils(" + fileUtils + ")");
        FileUtilsReflect.register(fileUtils);
    }

    /**
     * For baud 0 and syncLength 100: gapLengthA = 184 - 50 + 18 = 152 and gapLengthB = 152 * 14700
     * / 3675 = 608, a 1:4 ratio; bauds other than 0 and 3 change nothing.
     */
    public static void configureFrames(int syncLength, int baudrate) {
        if (baudrate == 0) {
            WaveEncoder.gapLengthA = 184 - syncLength / 2 + 18;//动态调整前导码中间空隙的大小
            WaveEncoder.gapLengthB = WaveEncoder.gapLengthA * 14700 / 3675;
            WaveEncoder.preambleCount = WaveEncoder.gapLengthA;
            WaveEncoder.tailLength = 184;
        } else if (baudrate == 3) {
            WaveEncoder.gapLengthB = 735 - syncLength / 2 + 73;//动态调整前导码中间空隙的大小
            // For syncLength 100: gapLengthB = 735 - 50 + 73 = 758, and gapLengthA = 758 * 3675 /
            // 14700 = 189 after integer division.
            WaveEncoder.gapLengthA = WaveEncoder.gapLengthB * 3675 / 14700;
            WaveEncoder.preambleCount = WaveEncoder.gapLengthB;
            WaveEncoder.tailLength = 735;
        }
    }

    public static int transCommand(byte[] cmd, int cmdLength, byte[] recvBuffer) {//发送命令公共接口,使用默认的波特率发送
        Logger.log(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        return transCommand(cmd, cmdLength, recvBuffer, 0, 3000L);
    }

    public static int transCommand(byte[] cmd, int cmdLength, byte[] recvBuffer, int baud) {
        return transCommand(cmd, cmdLength, recvBuffer, baud, 3000L);
    }

    /**
     * Feeds a file through the normal send path: AudioSource switches to mode 1 with the file
     * open, a one-byte zero command is sent with the prefix off, then the prefix and mode 0 are
     * restored; the result is transCommand's.
     */
    public static int decodeFromFile(String path, byte[] replyBuffer) {
        int result;
        byte[] cmdBuffer = new byte[1];
        boolean hasCmdPrefix = false;
        if (Config.cmdPrefix) {
            hasCmdPrefix = true;
            Config.cmdPrefix = false;//解码文件时暂时关闭指令前缀
        }
        AudioSource.openFile(path);
        AudioSource.setMode(1);
        result = transCommand(cmdBuffer, cmdBuffer.length, replyBuffer);
        if (hasCmdPrefix) {
            Config.cmdPrefix = true;
        }
        AudioSource.setMode(0);
        return result;
    }

    /**
     * Returns initResult when not ready, -5 when sampleRate and the baudrate argument fail
     * isSupportedConfig, and otherwise sendCommand's value; class-level synchronization keeps it
     * from overlapping changeBaudrate and changeSampleRate.
     */
    public synchronized static int transCommand(final byte[] cmdBuffer, final int cmdLength, byte[] replyBuffer, final int baudrate, final long timeOut) {
        Logger.log(TAG, " call transCommand(byte[] cmd, int cmdLen,"
                + "byte[] resBuf, int baudrate, long timeout)");
        if (isReady() == false) {//未初始化成功前,不能使用该函数
            return initResult;
        }
        if (!isSupportedConfig(sampleRate, baudrate)) {
            return -5;
        }
        int replyResult;

        Logger.log(TAG, "send->" + PacketCodec.toHex(cmdBuffer, cmdBuffer.length));

        replyResult = transceiver.sendCommand(cmdBuffer, cmdLength, replyBuffer, DovilaApi.baudrate, 3000);

        Logger.log(TAG, "receive->" + PacketCodec.toHex(replyBuffer, replyResult));
        return replyResult;
    }

    public static boolean isReady() {
        if (initResult != 1) {
            return false;
        }
        return true;
    }

    /**
     * 22050 with baud 0 passes, 22050 with baud 3 fails since baud 3 needs 44100, and 48000 fails
     * with any baud.
     */
    public static boolean isSupportedConfig(int sampleRate, int baud) {
        if (baud != 3 && baud != 0) {
            return false;
        }
        if (sampleRate != 44100 && sampleRate != 22050 && sampleRate != 11025) {
            return false;
        }
        if (sampleRate != 44100 && baud == 3) {
            return false;
        }
        return true;
    }

    /**
     * preLen 50 gives 50 * 184 / 100 = 92 at baud 0 and 367 at baud 3; other stored bauds change
     * only syncLengthA.
     */
    public static void setPreLength(int preLen) {
        Logger.log(TAG, " call setPreLength(" + preLen + ") ");
        WaveEncoder.syncLengthA = preLen;
        if (baudrate == 0)
            WaveEncoder.preambleCount = WaveEncoder.syncLengthA * 184 / 100;
        else if (baudrate == 3)
            WaveEncoder.preambleCount = WaveEncoder.syncLengthA * 735 / 100;
    }

    /**
     * endLen 20 gives a tailLength of 36 at baud 0 and 147 at baud 3.
     */
    public static void setEndLength(int endLen) {
        Logger.log(TAG, " call setEndLength(" + endLen + ") ");
        WaveEncoder.syncLengthB = endLen;
        if (baudrate == 0)
            WaveEncoder.tailLength = WaveEncoder.syncLengthB * 184 / 100;
        else if (baudrate == 3)
            WaveEncoder.tailLength = WaveEncoder.syncLengthB * 735 / 100;
    }

}
