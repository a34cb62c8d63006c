/*
 * Holds the process-wide audio objects in static fields and builds them: prepare makes a new
 * AudioConfig, an AudioPlayer and an AudioRecorder for one sample rate, and then waits for
 * recording to start. stopAudio releases the track and stops the recorder but keeps both wrappers,
 * so startAudio can rebuild them from the same config. createAudioTrack and createAudioRecord are
 * the factories the wrappers call. They also store their results in the static audioTrack and
 * audioRecord fields.
 */
package com.cylalix.audio.driver.core.dovila.audio4;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.engine.util.DriverConfig;
import com.cylalix.audio.driver.core.engine.util.Logger;

/**
 * 音频工具类
 */
public class AudioUtils {

    public static String TAG = "AudioUtils";
    public static int lastBufferSize = 0;
    /**
     * initBufferArgs is counted in KiB: a value of 4 gives a 4096-byte floor. createAudioRecord
     * computes it again on each call, so later changes to DriverConfig take effect.
     */
    public static int minRecordBufferSize = (DriverConfig.initBufferArgs << 10);
    public static AudioOutput audioOutput = null;
    public static AudioTrack audioTrack = null;
    public static boolean enabled = false;
    public static Object trackLock = new Object();
    public static Object recordLock = new Object();
    /**
     * Set to the current time by updateMarkTime and moved back by DovilaApi.uninitAudio.
     */
    public static long markTime;
    public static AudioConfig audioConfig = null;
    public static AudioCapture audioCapture = null;
    public static AudioRecord audioRecord = null;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static int getLastBufferSize() {
        return lastBufferSize;
    }

    /**
     * 创建音频播放对象
     */
    public static AudioTrack createAudioTrack(AudioConfig audioConfig) {
        // The platform minimum is saved both here and in the config before it is checked, so
        // getLastBufferSize reports even an error value.
        lastBufferSize = AudioTrack.getMinBufferSize(audioConfig.sampleRate, audioConfig.channelConfig, audioConfig.audioFormat);
        audioConfig.bufferSize = lastBufferSize;
        // -1 and -2 are the error results of AudioTrack.getMinBufferSize; the config size is reset
        // to 0 and no track is built.
        if (audioConfig.bufferSize == -1 || audioConfig.bufferSize == -2) {
            audioConfig.bufferSize = 0;
            return null;
        }
        try {
            // The buffer is a multiple of the minimum: a minimum of 4096 with initTrackBufferArgs
            // 2 requests 8192.
            audioTrack = new AudioTrack(audioConfig.streamType, audioConfig.sampleRate, audioConfig.channelConfig, audioConfig.audioFormat, lastBufferSize * DriverConfig.initTrackBufferArgs, audioConfig.outputMode);
        } catch (IllegalArgumentException e) {
            audioTrack = null;
        }
        // A track that was built but is not in state 1 (STATE_INITIALIZED) is released, so callers
        // get either a usable track or null.
        if (audioTrack == null || audioTrack.getState() != 1) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
        return audioTrack;
    }

    public static synchronized AudioOutput getOutput() {
        AudioOutput output;
        synchronized (AudioUtils.class) {
            output = audioOutput;
        }
        return output;
    }

    public static AudioRecord createAudioRecord(AudioConfig audioConfig) {
        minRecordBufferSize = DriverConfig.initBufferArgs << 10;
        audioConfig.recordBufferSize = AudioRecord.getMinBufferSize(audioConfig.recordSampleRate, audioConfig.recordChannelConfig, audioConfig.recordFormat);
        // The platform minimum is raised to the configured floor before the record is built.
        if (audioConfig.recordBufferSize < minRecordBufferSize) {
            audioConfig.recordBufferSize = minRecordBufferSize;
        }
        if (audioConfig.recordBufferSize != -1 && audioConfig.recordBufferSize != -2) {
            try {
                audioRecord = new AudioRecord(audioConfig.audioSource, audioConfig.recordSampleRate, audioConfig.recordChannelConfig, audioConfig.recordFormat, audioConfig.recordBufferSize);
                // A record that did not initialize is returned as null, but it stays in the static
                // audioRecord field.
                return audioRecord.getState() == AudioRecord.STATE_INITIALIZED ? audioRecord : null;
            } catch (IllegalArgumentException e) {
                audioRecord = null;
            }
        }
        return null;
    }

    public static AudioCapture getCapture() {
        return audioCapture;
    }

    public static synchronized int prepare(int samplerate) {
        synchronized (AudioUtils.class) {
            Logger.debug(TAG, "AudioUtils prepare " + samplerate);
            //初始化配置
            stopAudio();
            audioConfig = new AudioConfig(samplerate);
            try {
                audioOutput = new AudioPlayer(audioConfig);
                audioCapture = new AudioRecorder(audioConfig);
                // The recorder constructor has already started recording, so this second start
                // only has an effect when that first start had problems; it throws if no record
                // was built, and the catch then returns -6.
                audioCapture.startRecording();
                long elapsedRealtime = SystemClock.elapsedRealtime();
                while (true) {
                    // 3 is AudioRecord.RECORDSTATE_RECORDING as reported by the recorder's
                    // getState; the loop waits for it for up to 2000 ms and returns -5 on timeout.
                    if (audioCapture.getState() == 3) {
                        Logger.debug(TAG, "AudioUtils create Track AND Record Objects!");
                        return 1;
                    } else if (SystemClock.elapsedRealtime() - elapsedRealtime <= 2000) {
                        continue;
                    } else {
                        Logger.debug(TAG, "wait for startRecordState too long!");
                        return -5;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + samplerate);
                return -6;
            }
        }
    }

    public static AudioCapture recreateCapture() {
        if (audioCapture != null) {
            // The new recorder is only returned, not stored in audioCapture, so the caller must
            // keep it.
            audioCapture.stop();
        }
        if (audioConfig != null) {
            return new AudioRecorder(audioConfig);
        }
        return null;
    }

    public static void updateMarkTime() {
        markTime = SystemClock.elapsedRealtime();
    }

    /**
     * 开启音频设备
     */
    public static synchronized boolean startAudio() {
        boolean result = false;
        synchronized (AudioUtils.class) {
            try {
                // Each wrapper rebuilds only what stopAudio released, and returns early where an
                // object still exists; the result is false only if one of them throws.
                if (audioOutput != null) {
                    //初始化音轨
                    audioOutput.initTrack();
                }
                if (audioCapture != null) {
                    //开始录音
                    audioCapture.start();
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static synchronized boolean stopAudio() {
        boolean result = false;
        synchronized (AudioUtils.class) {
            try {
                // The wrappers stay referenced so startAudio can reopen them; the track is
                // released before recording stops.
                if (audioOutput != null) {
                    audioOutput.release();
                }
                if (audioCapture != null) {
                    audioCapture.stop();
                }
                Logger.debug(TAG, "mAudioTrackAccess:" + audioOutput);
                Logger.debug(TAG, "mAudioRecordAccess:" + audioCapture);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
