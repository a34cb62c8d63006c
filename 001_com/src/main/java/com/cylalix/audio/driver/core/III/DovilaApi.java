/*
 * Static entry point of the audio driver. The initSDK overloads store baudrate and sample rate in
 * static fields, set pulse lengths in PulseEncoder, and create and start one shared DecodeManager;
 * the driver counts as ready while initResult is 1. The synchronized transCommand checks readiness
 * and the rate and baudrate pair, then hands the command to the encoder and returns its result
 * length or an error code. initAudio and uninitAudio start and stop the audio objects held by
 * AudioUtils but keep the encoder, and the other setters only write into DriverConfig,
 * PulseEncoder or PacketCodec.
 */
package com.cylalix.audio.driver.core.III;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.decode4.DecodeManager;
import com.cylalix.audio.driver.core.decode4.PulseEncoder;
import com.cylalix.audio.driver.core.dovila.debug.AudioSource;
import com.cylalix.audio.driver.core.dovila.device.AudioUtils;
import com.cylalix.audio.driver.core.dovila.file.ReflectFileUtils;
import com.cylalix.audio.driver.core.dovila.util.DriverConfig;
import com.cylalix.audio.driver.core.dovila.util.Log2;
import com.cylalix.audio.driver.core.dovila.util.PacketCodec;

public class DovilaApi {

    public final static String TAG = "DovilaApi";
    /**
     * Becomes true only when encoder.start returns 1. From then on, initSDK switches rates instead
     * of starting again, and uninitAudio leaves it set.
     */
    public static boolean sdkReady = false;
    /**
     * -9 until a start attempt is made. transCommand returns this value whenever it is not 1, and
     * uninitAudio sets it to -4.
     */
    public static int initResult = -9;
    /**
     * Used only by the three-argument initSDK. This class only ever sets it to true.
     */
    public static boolean initStarted = false;
    public static int sampleRate = 44100;
    public static int baudrate = 0;

    /**
     * One instance is shared by every init, change and transCommand call. It is created lazily
     * with the sample rate current at that moment.
     */
    public static DecodeManager encoder;

    public static void initSDK(int baudrate,int sampleRate){
        Log2.info(TAG, " call initSDK(" + baudrate + "," + sampleRate + ") ");


        try {
            // Waits 100 ms before doing anything else. An interrupt is only printed, and the call
            // then continues.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!sdkReady) {
            // The baudrate has to be stored before setEncodePreLength2 runs, because setPreLength
            // and setEndLength pick their scale factor from this static field.
            DovilaApi.baudrate = baudrate;
            setEncodePreLength2(baudrate);
            DovilaApi.sampleRate = sampleRate;
            // An existing encoder keeps the sample rate it was built with, while start receives
            // the new rate.
            if(encoder==null) {
                encoder = new DecodeManager(DovilaApi.sampleRate);
            }
            initResult  = encoder.start(baudrate,sampleRate);
            if(initResult == 1){
                sdkReady = true;
            }
            Log2.info(TAG, "init:" + sdkReady);
        }else{
            // Once ready, only values that differ are switched. changeSampleRate stops the audio
            // objects before it asks the encoder to change.
            if( DovilaApi.baudrate != baudrate){
                changeBaudrate(baudrate);
            }
            if (DovilaApi.sampleRate != sampleRate){
                changeSampleRate(sampleRate );
            }
        }
    }

    /**
     * Same as the two-argument form, but without the initial sleep and using the stored
     * sampleRate, which is 44100 unless set earlier.
     */
    public static void initSDK(int baudrate) {
        Log2.info(TAG, " call initSDK(" + baudrate + ") ");
        if (!sdkReady) {
            DovilaApi.baudrate = baudrate;
            setEncodePreLength2(baudrate);


            if(encoder==null) {
                encoder = new DecodeManager(sampleRate);
            }
            initResult  = encoder.start(baudrate,sampleRate);
            if(initResult == 1){
                sdkReady = true;
            }

            Log2.info(TAG, "init:" + sdkReady);
        }else{
            if( DovilaApi.baudrate != baudrate)
                changeBaudrate(baudrate);
        }
    }

    /**
     * 支持的采样率：44100Hz，22050Hz，11025Hz
     */
    public static void initSDK(int sampleRate, int frameSize, int baudrate) {
        Log2.info(TAG, " call initSDK(" + sampleRate + "," +frameSize+", " + baudrate + ") ");
        if (!sdkReady) {
            // Only the first call made while the driver is not ready runs the start sequence.
            // Later calls before readiness do nothing, even if that start did not return 1.
            if(initStarted  == false) {
                initStarted = true;
                DovilaApi.sampleRate = sampleRate;
                DovilaApi.baudrate = baudrate;

                if (encoder == null) {
                    encoder = new DecodeManager(DovilaApi.sampleRate);
                }

                // Runs after the encoder exists and before start, so start sees gap and unit
                // values derived from frameSize instead of from the pulse counts.
                applyFrameSizes(frameSize, baudrate);

                initResult = encoder.start(baudrate,sampleRate);
                if(initResult == 1){
                    sdkReady = true;
                }
                Log2.info(TAG, "init:" + sdkReady);
            }
        }else{
            if( DovilaApi.baudrate != baudrate)
                changeBaudrate(baudrate);
        }
    }


    public static void debugModel(boolean enableDebug) {
        DriverConfig.debugMode = enableDebug;
    }

    public static void debugModel(boolean enableDebug, boolean toRawfile, boolean toWavfile) {
        Log2.info(TAG, " call debugModel(" + enableDebug + "," + toRawfile + "," + toWavfile + ") ");
        DriverConfig.debugMode = enableDebug;
        // With both flags false, fileSaveMode keeps its previous value.
        if (toRawfile && toWavfile) {
            DriverConfig.fileSaveMode = DriverConfig.MODE_BOTH;
        } else if (toRawfile) {
            DriverConfig.fileSaveMode = DriverConfig.MODE_FIRST;
        } else if (toWavfile) {
            DriverConfig.fileSaveMode = DriverConfig.MODE_SECOND;
        }
    }

    public static void setTimeOut(int timeout) {
        Log2.info(TAG, " call setTimeOut(" + timeout + ")");
        DriverConfig.timeOut = timeout;
    }

    public static void setPlayDelay(int delay) {
        DriverConfig.playDelay = delay;
    }

    public static void setFileSaveMode(int mode) {
        Log2.info(TAG, " call setFileSaveMode(" + mode + ")");
        DriverConfig.fileSaveMode = mode;
    }

    /**
     * 单独保存原始文件
     *
     * @param enableDebug
     * @param toRawfile   是否保存raw文件
     * @param toWavfile   是否保存wav文件
     * @param filePath    保存的文件的路径（权限问题）
     */
    public static void debugFile(boolean enableDebug, boolean toRawfile, boolean toWavfile, boolean recreateFile, String filePath) {
        Log2.info(TAG, " call debugModel(" + enableDebug + "," + toRawfile + "," + toWavfile + "," + recreateFile + "," + filePath + ") ");
        DriverConfig.debugMode = enableDebug;
        if (toRawfile && toWavfile) {
            DriverConfig.fileSaveMode = DriverConfig.MODE_BOTH;
        } else if (toRawfile) {
            DriverConfig.fileSaveMode = DriverConfig.MODE_FIRST;
        } else if (toWavfile) {
            DriverConfig.fileSaveMode = DriverConfig.MODE_SECOND;
        }
        // The file path is stored even when both save flags are false.
        PacketCodec.filePath = filePath;
    }


    /**
     * 注册用于获取文件保存路径的类，sdk通过反射使用它来保存文件
     *
     * @param utils
     */
    public static void registerFileUtils(Class utils) {
        Log2.info(TAG, " call registerFileUtils(" + utils + ")");
        ReflectFileUtils.register(utils);

    }

    /**
     * 按当前的前导数与尾导数重新计算采样点数
     *
     * @param baudrate
     */
    public static void setEncodePreLength2(int baudrate) {
        Log2.info(TAG, " call setEncodePreLength(" + baudrate + ") ");
        // Re-applies the current pulse counts so that preambleUnits and tailUnits are recomputed
        // for the stored baudrate. The argument is only logged.
        setPreLength(PulseEncoder.startPulses);
        setEndLength(PulseEncoder.endPulses);
    }

    /**
     * 设置前导数
     *
     * @param preLength
     */
    public static void setPreLength(int preLength) {
        Log2.info(TAG, " call setPreLength(" + preLength + ") ");
        PulseEncoder.startPulses = preLength;
        // Uses integer arithmetic. For example, 10 pulses give 1840/100 = 18 units at baudrate 0
        // and 7350/100 = 73 at baudrate 3. Any other baudrate leaves preambleUnits unchanged.
        if (baudrate == 0) {
            PulseEncoder.preambleUnits = preLength * 184 / 100;
        } else if (baudrate == 3) {
            PulseEncoder.preambleUnits = preLength * 735 / 100;
        }
    }

    public static void setEndLength(int LenghtLength) {
        Log2.info(TAG, " call setEndLength(" + LenghtLength + ") ");
        PulseEncoder.endPulses = LenghtLength;
        // Same scaling as setPreLength but for the tail. With 5 pulses at baudrate 0, 920/100 = 9
        // tailUnits.
        if (baudrate == 0) {
            PulseEncoder.tailUnits = LenghtLength * 184 / 100;
        } else if (baudrate == 3) {
            PulseEncoder.tailUnits = LenghtLength * 735 / 100;
        }
    }

    /**
     * initSDK passes its frameSize as the first argument. For baudrate 0 and 200: gapA =
     * 184-100+18 = 102 and gapB = 102*4 = 408. For baudrate 3 and 200: gapB = 735-100+73 = 708 and
     * gapA = 708/4 = 177. Other baudrates change nothing.
     */
    public static void applyFrameSizes(int sampleRate, int baudrate) {
        if (baudrate == 0) {// 每周期184采样点
            PulseEncoder.gapA = 184 - sampleRate / 2 + 18;
            PulseEncoder.gapB = PulseEncoder.gapA * 14700 / 3675;
            PulseEncoder.preambleUnits = PulseEncoder.gapA;
            PulseEncoder.tailUnits = 184;
        } else if (baudrate == 3) {// 每周期735采样点
            PulseEncoder.gapB = 735 - sampleRate / 2 + 73;
            PulseEncoder.gapA = PulseEncoder.gapB * 3675 / 14700;
            PulseEncoder.preambleUnits = PulseEncoder.gapB;
            PulseEncoder.tailUnits = 735;
        }
    }

    /**
     * 单机使用，收发分离
     *
     * @param cmd
     * @return
     */
    public static int transCommand(byte[] cmd, int cmdLength, byte[] result) {
        Log2.info(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        // Uses baudrate 0 and a 3000 ms timeout.
        return transCommand(cmd, cmdLength, result, 0, 3000);
    }

    public static int transCommand(byte[] cmd, int cmdLength, byte[] result, int commandBaudrate) {
        return transCommand(cmd, cmdLength, result, commandBaudrate, 3000);
    }

    /**
     * 解释从文件而来的波形
     *
     * @param encodFile
     * @param result    解释得到的报文内容
     */
    public static int decodeFromFile(String encodFile, byte[] result) {
        byte[] cmd = new byte[1];
        // Clears the command prefix for the duration of the decode, so the 1-byte dummy command
        // goes out without one, and restores the prefix afterwards.
        boolean extraCommand = DriverConfig.cmdPrefix;
        if (extraCommand == true) {
            DriverConfig.cmdPrefix = false;
        }
        // The file has to be opened and mode 1 set before transCommand, so that the samples come
        // from the file. Mode 0 is set again after the call.
        AudioSource.openFile(encodFile);
        AudioSource.setMode(1);
        int re = transCommand(cmd, cmd.length, result);
        if (extraCommand == true) {
            DriverConfig.cmdPrefix = true;
        }
        AudioSource.setMode(0);
        return re;
    }

    /**
     * 打开或关闭报文前缀
     *
     * @param pre
     */
    public static void setCmdPrefix(boolean pre) {
        Log2.info(TAG, " call setCmdPrefix(" + pre + ") ");
        DriverConfig.cmdPrefix = pre;
    }

    /**
     * 设定缺陷报文的解释方式
     *
     * @param zero
     */
    public static void setAbsZero(boolean zero) {
        Log2.info(TAG, " call setAbsZero(" + zero + ") ");
        DriverConfig.absZero = zero;
    }

    /**
     * 设定波形的最大振幅
     *
     * @param maxAplitude
     */
    public static void setMaxAmplitude(int maxAplitude) {
        Log2.info(TAG, " call setMaxAmplitude(" + maxAplitude + ") ");
        // The value is cast to short. For example, 40000 becomes -25536 for the high level, and
        // -40000 becomes 25536 for the low level.
        PulseEncoder.setHighLevel((short) maxAplitude);
        PulseEncoder.setLowLevel((short) -maxAplitude);
    }

    public static void fixWave(boolean fixWave) {
        Log2.info(TAG, " call fixWave(" + fixWave + ") ");
        DriverConfig.fixWave = fixWave;
    }

    public static void setMinAvailableAmplitude(int amplitude) {
        Log2.info(TAG, " call setMinAvailableAmplitude(" + amplitude + ") ");
        DriverConfig.minAvailableAmplitude = amplitude;
    }

    public static void setInitBufferArgs(int args) {
        Log2.info(TAG, " call setInitBufferArgs(" + args + ") ");
        DriverConfig.initBufferArgs = args;
    }

    public static void setInitTrackBufferArgs(int args) {
        Log2.info(TAG, " call setInitTrackBufferArgs(" + args + ") ");
        DriverConfig.initTrackBufferArgs = args;
    }

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }




    public static void initAudio() {
        Log2.info(TAG, " call initAudio()");

        if (sdkReady) {
            Log2.info(TAG, "Do initSDK!");
            // initResult is set to 1 whatever AudioUtils.start returns. This makes transCommand
            // usable again after uninitAudio.
            AudioUtils.start();
            initResult = 1;

        }
    }

    public static void uninitAudio() {
        Log2.info(TAG, " call uninitAudio()");
        if (sdkReady) {
            Log2.info(TAG, "Do uninitSDK!");
            AudioUtils.stop();
            // Clears the encoder's remaining retries. It also moves startTime back by timeOut, so
            // the time elapsed since startTime already equals the timeout.
            encoder.retryLeft = 0;
            AudioUtils.startTime = SystemClock.elapsedRealtime() - DriverConfig.timeOut;
            // -4 makes isReady false, so transCommand returns -4 until initAudio or a successful
            // changeSampleRate sets initResult to 1.
            initResult = -4;

        }

    }

    /**
     * Synchronized, so commands from several threads run one at a time. It returns initResult when
     * not ready, -5 for an unsupported sampleRate/commandBaudrate pair, and otherwise whatever the
     * encoder returns.
     */
    public static synchronized int transCommand(byte[] cmd, int cmdLength, byte[] result, int commandBaudrate, long timeOut) {
        Log2.info(TAG, " call transCommand(byte[] cmd, int cmdLen," +
                "byte[] resBuf, int baudrate, long timeout)");

        if (!isReady()) {
            return initResult;
        }
        if (!isValidConfig(sampleRate, commandBaudrate)) {
            return -5;
        }
        Log2.info(TAG, "send->" + PacketCodec.toHex(cmd, cmd.length));
        // The stored static baudrate is passed to the encoder. commandBaudrate only takes part in
        // the validity check.
        int re = encoder.transCommand(cmd, cmdLength, result, baudrate, 3000);// 超时固定为3000
        Log2.info(TAG, "receive->" + PacketCodec.toHex(result, re));
        return re;
    }


    /**
     * The audio is stopped first, and the new sampleRate is stored before the encoder is asked. A
     * failed change therefore leaves the new rate stored and initResult at -4.
     */
    public static synchronized boolean changeSampleRate(int sampleRate) {
        Log2.info(TAG, " call changeSampleRate(" + sampleRate + ")");
        uninitAudio();
        boolean ret = false;
        if (encoder != null) {
            ret = true;
            DovilaApi.sampleRate = sampleRate;
            if(encoder.changeSampleRate(baudrate,DovilaApi.sampleRate) == 1){
                initResult = 1;
            }else{
                ret = false;
                initResult = -4;
            }
        }
        return ret;
    }

    public static synchronized boolean changeBaudrate(int baudrate) {
        Log2.info(TAG, " call changeBaudrate(" + baudrate + ")");
        boolean ret = false;
        if (encoder != null) {
            // The stored baudrate and pulse units are updated only when the encoder accepts the
            // change. The assignment comes before setEncodePreLength2 because that method reads
            // it.
            ret = encoder.changeBaudrate(baudrate, sampleRate);
            if(ret) {
                DovilaApi.baudrate = baudrate;
                setEncodePreLength2(baudrate);
            }
        }
        return ret;
    }


    public static boolean isReady() {
        if (initResult != 1)
            return false;
        return true;
    }

    /**
     * Accepts baudrate 0 or 3 and sampleRate 44100, 22050 or 11025. Baudrate 3 is accepted only at
     * 44100, so 22050 with 3 fails while 22050 with 0 passes.
     */
    public static boolean isValidConfig(int sampleRate, int baudrate) {
        if (!(baudrate == 3 || baudrate == 0))
            return false;
        if (!(sampleRate == 44100 || sampleRate == 22050 || sampleRate == 11025))
            return false;
        if (sampleRate != 44100 && baudrate == 3)
            return false;

        return true;
    }

}
