/*
 * Static entry point for an audio-link driver: the initSDK overloads record the baud code and
 * sample rate, set wave lengths in WaveEncoder and start the shared DecodeManager, and
 * transCommand then sends a command through that manager and fills a response buffer. The status
 * field carries the outcome of starting, stopping and reconfiguring, and isInitialized reads
 * status rather than the initialized flag. initAudio and uninitAudio reopen and close the devices
 * through AudioUtils. Most other methods copy their argument into static fields of DriverConfig,
 * WaveEncoder or Codec. An initSDK call must come before transCommand, or transCommand only
 * returns status.
 */
package com.cylalix.audio.driver.core.V;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.audio4.AudioUtils;
import com.cylalix.audio.driver.core.decode5.DecodeManager;
import com.cylalix.audio.driver.core.decode5.WaveEncoder;
import com.cylalix.audio.driver.core.engine.input.AudioReader;
import com.cylalix.audio.driver.core.engine.reflect.FileUtilsReflect;
import com.cylalix.audio.driver.core.engine.util.Codec;
import com.cylalix.audio.driver.core.engine.util.DriverConfig;
import com.cylalix.audio.driver.core.engine.util.Logger;

/**
 * 音频接口类
 */
public class DovilaApi {
    public static final String TAG = "DovilaApi";
    public static boolean initialized = false;
    /**
     * Starts at -9, becomes 1 when decoding starts or audio is reopened, and -4 after uninitAudio
     * or a failed sample-rate change; transCommand returns it as is while it is not 1.
     */
    public static int status = -9;
    /**
     * Guards only the three-argument initSDK; the other overloads check initialized instead.
     */
    public static boolean initStarted = false;
    /**
     * Used as is by initSDK(int), which takes no rate.
     */
    public static int sampleRate = 44100;
    /**
     * Only the codes 0 and 3 change anything in configureWave, setPreLength, setEndLength and
     * isValidFormat.
     */
    public static int baudrate = 0;
    public static DecodeManager decodeManager;

    /**
     * Takes the rate first and the baud last, unlike the two-argument overload.
     */
    public static void initSDK(int rate, int offset, int baud) {
        Logger.debug("DovilaApi", " call initSDK(" + rate + "," + offset + ", " + baud + ") ");
        // Once running, a new baud goes through changeBaudrate and an equal baud does nothing; the
        // rate and offset are ignored.
        if (initialized) {
            if (baudrate != baud) {
                changeBaudrate(baud);
                return;
            }
            return;
        }
        if (!initStarted) {
            // Set before startDecode and not cleared here, so if status does not come back as 1,
            // later calls of this overload return without starting again.
            initStarted = true;
            sampleRate = rate;
            baudrate = baud;
            if (decodeManager == null) {
                decodeManager = new DecodeManager(sampleRate);
            }
            // Wave lengths are set from the offset before decoding starts. This overload does not
            // call setEncodePreLength.
            configureWave(offset, baud);
            status = decodeManager.startDecode(baud, rate);
            if (status == 1) {
                initialized = true;
            }
            Logger.debug("DovilaApi", "init:" + initialized);
        }
    }

    public static void initSDK(int baud, int rate) {
        Logger.debug("DovilaApi", " call initSDK(" + baud + "," + rate + ") ");
        try {
            // The 100 ms pause runs on every call, before any state is checked.
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!initialized) {
            // baudrate is stored before setEncodePreLength because setPreLength and setEndLength
            // choose their 184 or 735 scale from this field.
            baudrate = baud;
            setEncodePreLength(baud);
            sampleRate = rate;
            if (decodeManager == null) {
                decodeManager = new DecodeManager(sampleRate);
            }
            status = decodeManager.startDecode(baud, rate);
            if (status == 1) {
                initialized = true;
            }
            Logger.debug("DovilaApi", "init:" + initialized);
        } else {
            // Baud and rate are compared separately, so a call that changes both runs
            // changeBaudrate and then changeSampleRate.
            if (baudrate != baud) {
                changeBaudrate(baud);
            }
            if (sampleRate != rate) {
                changeSampleRate(rate);
            }
        }
    }

    public static synchronized boolean changeSampleRate(int rate) {
        boolean changed = false;
        synchronized (DovilaApi.class) {
            Logger.debug("DovilaApi", " call changeSampleRate(" + rate + ")");
            // uninitAudio runs first and sets status to -4, so if decodeManager is null the method
            // returns false with status left at -4.
            uninitAudio();
            if (decodeManager != null) {
                sampleRate = rate;
                changed = decodeManager.changeSampleRate(baudrate, sampleRate) == 1;
                if (changed) {
                    status = 1;
                } else {
                    status = -4;
                }
            }
        }
        return changed;
    }

    public static void initSDK(int baud) {
        Logger.debug("DovilaApi", " call initSDK(" + baud + ") ");
        if (initialized) {
            if (baudrate != baud) {
                changeBaudrate(baud);
                return;
            }
            return;
        }
        // Starts with the current sampleRate field, which is 44100 unless an earlier call changed
        // it.
        baudrate = baud;
        setEncodePreLength(baud);
        if (decodeManager == null) {
            decodeManager = new DecodeManager(sampleRate);
        }
        status = decodeManager.startDecode(baud, sampleRate);
        if (status == 1) {
            initialized = true;
        }
        Logger.debug("DovilaApi", "init:" + initialized);
    }

    public static void setMaxAmplitude(int amplitude) {
        Logger.debug("DovilaApi", " call setMaxAmplitude(" + amplitude + ") ");
        // The int is cast to short, so 1000 gives levels 1000 and -1000, and values above 32767
        // wrap around.
        WaveEncoder.setHighLevel((short) amplitude);
        WaveEncoder.setLowLevel((short) (-amplitude));
    }

    public static void setCmdPrefix(boolean enabled) {
        Logger.debug("DovilaApi", " call setCmdPrefix(" + enabled + ") ");
        DriverConfig.cmdPrefix = enabled;
    }

    public static void setAbsZero(boolean enabled) {
        Logger.debug("DovilaApi", " call setAbsZero(" + enabled + ") ");
        DriverConfig.absZero = enabled;
    }

    public static void fixWave(boolean enabled) {
        Logger.debug("DovilaApi", " call fixWave(" + enabled + ") ");
        DriverConfig.fixWave = enabled;
    }

    public static void setMinAvailableAmplitude(int amplitude) {
        Logger.debug("DovilaApi", " call setMinAvailableAmplitude(" + amplitude + ") ");
        DriverConfig.minAvailableAmplitude = amplitude;
    }

    public static void setInitBufferArgs(int args) {
        Logger.debug("DovilaApi", " call setInitBufferArgs(" + args + ") ");
        DriverConfig.initBufferArgs = args;
    }

    public static void setInitTrackBufferArgs(int args) {
        Logger.debug("DovilaApi", " call setInitTrackBufferArgs(" + args + ") ");
        DriverConfig.initTrackBufferArgs = args;
    }

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }

    public static void debugModel(boolean debug) {
        DriverConfig.debug = debug;
    }

    public static void debugModel(boolean debug, boolean saveFirst, boolean saveSecond) {
        Logger.debug("DovilaApi", " call debugModel(" + debug + "," + saveFirst + "," + saveSecond + ") ");
        DriverConfig.debug = debug;
        // If both save flags are false, fileSaveMode keeps its previous value.
        if (saveFirst && saveSecond) {
            DriverConfig.fileSaveMode = DriverConfig.SAVE_MODE_BOTH;
        } else if (saveFirst) {
            DriverConfig.fileSaveMode = DriverConfig.SAVE_MODE_FIRST;
        } else if (saveSecond) {
            DriverConfig.fileSaveMode = DriverConfig.SAVE_MODE_SECOND;
        }
    }

    public static void debugFile(boolean debug, boolean saveFirst, boolean saveSecond, boolean reserved, String serialNumber) {
        Logger.debug("DovilaApi", " call debugModel(" + debug + "," + saveFirst + "," + saveSecond + "," + reserved + "," + serialNumber + ") ");
        DriverConfig.debug = debug;
        if (saveFirst && saveSecond) {
            DriverConfig.fileSaveMode = DriverConfig.SAVE_MODE_BOTH;
        } else if (saveFirst) {
            DriverConfig.fileSaveMode = DriverConfig.SAVE_MODE_FIRST;
        } else if (saveSecond) {
            DriverConfig.fileSaveMode = DriverConfig.SAVE_MODE_SECOND;
        }
        // Same as debugModel, and it also stores the serial number in Codec.
        Codec.serialNumber = serialNumber;
    }

    public static void setEncodePreLength(int baud) {
        Logger.debug("DovilaApi", " call setEncodePreLength(" + baud + ") ");
        // The baud argument is not read; the current symbol counts are applied again so that
        // SYNC_BITS and TRAILER_SAMPLES are recomputed for the baudrate field.
        setPreLength(WaveEncoder.PREAMBLE_SYMBOLS);
        setEndLength(WaveEncoder.IDLE_SYMBOLS);
    }

    public static void initAudio() {
        Logger.debug("DovilaApi", " call initAudio()");
        if (initialized) {
            Logger.debug("DovilaApi", "Do initSDK!");
            // Only acts after a successful start, and then puts status back to 1 so transCommand
            // works again after uninitAudio.
            AudioUtils.startAudio();
            status = 1;
        }
    }

    public static void uninitAudio() {
        Logger.debug("DovilaApi", " call uninitAudio()");
        if (initialized) {
            Logger.debug("DovilaApi", "Do uninitSDK!");
            AudioUtils.stopAudio();
            decodeManager.retryCount = 0;
            // markTime is moved back by DriverConfig.timeout, so the time elapsed since markTime
            // already equals the timeout.
            AudioUtils.markTime = SystemClock.elapsedRealtime() - DriverConfig.timeout;
            status = -4;
        }
    }

    public static synchronized boolean changeBaudrate(int baud) {
        boolean changed = false;
        synchronized (DovilaApi.class) {
            Logger.debug("DovilaApi", " call changeBaudrate(" + baud + ")");
            if (decodeManager != null) {
                // baudrate and the encoder lengths change only when the manager accepts the new
                // baud; on failure the old values stay.
                if (decodeManager.changeBaudrate(baud, sampleRate)) {
                    baudrate = baud;
                    setEncodePreLength(baud);
                    changed = true;
                } else {
                    changed = false;
                }
            }
        }
        return changed;
    }

    public static void setTimeOut(int timeout) {
        Logger.debug("DovilaApi", " call setTimeOut(" + timeout + ")");
        DriverConfig.timeout = timeout;
    }

    public static void setPlayDelay(int delay) {
        DriverConfig.playDelay = delay;
    }

    public static void setFileSaveMode(int mode) {
        Logger.debug("DovilaApi", " call setFileSaveMode(" + mode + ")");
        DriverConfig.fileSaveMode = mode;
    }

    public static void registerFileUtils(Class cls) {
        Logger.debug("DovilaApi", " call registerFileUtils(" + cls + ")");
        FileUtilsReflect.register(cls);
    }

    /**
     * 按波特率由偏移量计算前导与结尾的采样长度
     */
    public static void configureWave(int offset, int baud) {
        // Integer division: offset 20 with baud 0 gives 184 - 10 + 18 = 192, and the high preamble
        // 192 * 14700 / 3675 = 768.
        if (baud == 0) {
            WaveEncoder.LOW_BAUD_PREAMBLE = 184 - offset / 2 + 18;
            WaveEncoder.HIGH_BAUD_PREAMBLE = WaveEncoder.LOW_BAUD_PREAMBLE * 14700 / 3675;
            WaveEncoder.SYNC_BITS = WaveEncoder.LOW_BAUD_PREAMBLE;
            WaveEncoder.TRAILER_SAMPLES = 184;
        } else if (baud == 3) {
            // With baud 3 and offset 20 this gives 735 - 10 + 73 = 798, and the low preamble 798 *
            // 3675 / 14700 = 199.
            WaveEncoder.HIGH_BAUD_PREAMBLE = 735 - offset / 2 + 73;
            WaveEncoder.LOW_BAUD_PREAMBLE = WaveEncoder.HIGH_BAUD_PREAMBLE * 3675 / 14700;
            WaveEncoder.SYNC_BITS = WaveEncoder.HIGH_BAUD_PREAMBLE;
            WaveEncoder.TRAILER_SAMPLES = 735;
        }
    }

    public static int transCommand(byte[] cmd, int cmdLen, byte[] resBuf) {
        Logger.debug("DovilaApi", " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        // Passes baud 0 to the full overload, so isValidFormat accepts any of the three supported
        // rates here.
        return transCommand(cmd, cmdLen, resBuf, 0, 3000L);
    }

    public static int transCommand(byte[] cmd, int cmdLen, byte[] resBuf, int baud) {
        return transCommand(cmd, cmdLen, resBuf, baud, 3000L);
    }

    public static int decodeFromFile(String path, byte[] resBuf) {
        boolean hadPrefix = false;
        // A one-byte dummy command is sent while AudioReader is switched to mode 1 with the file
        // open; the prefix flag is turned off for that send and turned back on afterwards.
        byte[] cmd = {0};
        if (DriverConfig.cmdPrefix) {
            hadPrefix = true;
            DriverConfig.cmdPrefix = false;
        }
        AudioReader.openFile(path);
        AudioReader.setMode(1);
        int transCommand = transCommand(cmd, 1, resBuf);
        if (hadPrefix) {
            DriverConfig.cmdPrefix = true;
        }
        AudioReader.setMode(0);
        return transCommand;
    }

    public static synchronized int transCommand(byte[] cmd, int cmdLen, byte[] resBuf, int baud, long timeout) {
        Logger.debug("DovilaApi", " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        // Returns status itself, such as -9 before init or -4 after uninitAudio.
        if (!isInitialized()) {
            return status;
        }
        // The check pairs the sampleRate field with the baud argument, not with the stored
        // baudrate.
        if (!isValidFormat(sampleRate, baud)) {
            return -5;
        }
        Logger.debug("DovilaApi", "send->" + Codec.toHex(cmd, cmd.length));
        // The send uses the stored baudrate field and a fixed 3000; the bytes actually received
        // are logged from received.
        int received = decodeManager.sendCommand(cmd, cmdLen, resBuf, baudrate, 3000);
        Logger.debug("DovilaApi", "receive->" + Codec.toHex(resBuf, received));
        return received;
    }

    public static boolean isInitialized() {
        return status == 1;
    }

    public static boolean isValidFormat(int rate, int baud) {
        // Accepts baud 0 with 44100, 22050 or 11025, and baud 3 only with 44100. For example,
        // (22050, 3) passes this first test but fails the next one.
        if ((baud != 3 && baud != 0) || (rate != 44100 && rate != 22050 && rate != 11025)) {
            return false;
        }
        if (rate == 44100 || baud != 3) {
            return true;
        }
        return false;
    }

    public static void setPreLength(int preLength) {
        Logger.debug("DovilaApi", " call setPreLength(" + preLength + ") ");
        WaveEncoder.PREAMBLE_SYMBOLS = preLength;
        if (baudrate == 0) {
            // Scales by 184 or 735 per 100 symbols: preLength 50 gives 92 at baud 0 and 367 at
            // baud 3. For any other baudrate SYNC_BITS is left unchanged.
            WaveEncoder.SYNC_BITS = (preLength * 184) / 100;
        } else if (baudrate == 3) {
            WaveEncoder.SYNC_BITS = (preLength * 735) / 100;
        }
    }

    public static void setEndLength(int endLength) {
        Logger.debug("DovilaApi", " call setEndLength(" + endLength + ") ");
        WaveEncoder.IDLE_SYMBOLS = endLength;
        if (baudrate == 0) {
            // Scaled the same way as setPreLength: endLength 100 gives 184 at baud 0 and 735 at
            // baud 3.
            WaveEncoder.TRAILER_SAMPLES = (endLength * 184) / 100;
        } else if (baudrate == 3) {
            WaveEncoder.TRAILER_SAMPLES = (endLength * 735) / 100;
        }
    }
}
