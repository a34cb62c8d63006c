/*
 * Static holder for the active playback and recorder wrappers and the AudioConfig they share, plus
 * the factories that build the underlying AudioTrack and AudioRecord. prepare releases any
 * previous pair, builds new wrappers for a sample rate and waits for capture to start. pauseAudio
 * and resumeAudio release and reacquire the devices of those same wrappers; DovilaApi calls them
 * from uninitAudio and initAudio. prepare, pauseAudio, resumeAudio and getTrackAccess are
 * synchronized on the class, so they do not interleave.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.util.Config;
import com.cylalix.audio.driver.core.util.Logger;

public class AudioUtils {

    public static String tagName = "AudioUtils";

    //    播放/录音状态
    public static int lastMinBufferSize = 0;
    /**
     * Record buffer floor in bytes, taken from a KB value: initBufferArgs 8 gives 8192.
     */
    public static int recordBufferSize = Config.initBufferArgs << 10;
    public static AudioPlayer trackAccess = null;
    public static AudioTrack audioTrack = null;
    public static boolean recordingFlag = false;
    public static Object trackLock = new Object();
    public static Object recordLock = new Object();
    /**
     * Elapsed-realtime mark set by markTimestamp and moved back by DovilaApi.uninitAudio.
     */
    public static long lastTimestamp;
    public static AudioConfig currentConfig = null;

    public static AudioRecorder recordAccess = null;
    public static AudioRecord audioRecord = null;

    public static void setRecordingFlag(boolean flag) {
        recordingFlag = flag;
    }

    public static boolean isRecording() {
        return recordingFlag;
    }

    public static int getMinBufferSize() {
        return lastMinBufferSize;
    }

    public static AudioTrack createAudioTrack(AudioConfig config) {
        // The minimum size is stored both in lastMinBufferSize and in config.trackFlags; an error
        // result resets trackFlags to 0 and returns null.
        lastMinBufferSize =
                config.trackFlags =
                        AudioTrack.getMinBufferSize(
                                config.sampleRate,
                                config.channelConfig,
                                config.audioFormat);
        if (config.trackFlags == AudioTrack.ERROR || config.trackFlags == AudioTrack.ERROR_BAD_VALUE) {
            config.trackFlags = 0;
            return null;
        }

        try {
            // The track buffer is the minimum times Config.initTrackBufferArgs; for example, a
            // 3528-byte minimum with a multiplier of 4 gives 14112 bytes. An
            // IllegalArgumentException from the constructor leaves audioTrack null.
            audioTrack =
                    new AudioTrack(
                            config.sourceType,
                            config.sampleRate,
                            config.channelConfig,
                            config.audioFormat,
                            lastMinBufferSize * Config.initTrackBufferArgs,
                            config.trackMode);
        } catch (IllegalArgumentException e) {
            audioTrack = null;
        }

        // A track that was constructed but did not reach STATE_INITIALIZED is released and
        // dropped, so the caller gets either an initialised track or null.
        if ((audioTrack == null) || (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }

        if (audioTrack != null)
            return audioTrack;
        else
            return null;
    }

    public synchronized static AudioPlayer getTrackAccess() {
        return trackAccess;
    }

    public static AudioRecord createAudioRecord(AudioConfig config) {
        // Recomputed on each call, so a changed Config.initBufferArgs takes effect.
        recordBufferSize = Config.initBufferArgs << 10;

        config.recordBufferSize =
                AudioRecord.getMinBufferSize(
                        config.recordSampleRate,
                        config.recordChannels,
                        config.recordFormat);
        // The buffer is the larger of the platform minimum and the configured floor; for example,
        // a 3584 minimum with initBufferArgs 8 becomes 8192.
        if (config.recordBufferSize < recordBufferSize) {
            config.recordBufferSize = recordBufferSize;
        }
        if (config.recordBufferSize == AudioRecord.ERROR
                || config.recordBufferSize == AudioRecord.ERROR_BAD_VALUE) {

            return null;
        }
        try {
            audioRecord =
                    new AudioRecord(
                            config.recordSource,
                            config.recordSampleRate,
                            config.recordChannels,
                            config.recordFormat,
                            config.recordBufferSize);
            int state = audioRecord.getState();
            if (state != AudioRecord.STATE_INITIALIZED) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            audioRecord = null;
        }

        if (audioRecord != null)
            return audioRecord;
        else
            return null;
    }

    public static AudioRecorder getRecordAccess() {
        return recordAccess;
    }

    /**
     * 设置参数
     *
     * @param sampleRate：采样率
     */
    public synchronized static int prepare(final int sampleRate) {
        Logger.info(tagName, "AudioUtils prepare " + sampleRate);
        // Releases the previous track and recorder before the new pair is created.
        pauseAudio();
        currentConfig = new AudioConfig(sampleRate);
        try {

            trackAccess = new AudioTrackWrapper(currentConfig);

            // The wrapper constructor has already started recording. Calling startRecording again
            // throws through sneakyThrow if the recorder could not be created, and the catch turns
            // that into -6.
            recordAccess = new AudioRecordWrapper(currentConfig);


            recordAccess.startRecording();

            long startRecordState = SystemClock.elapsedRealtime();
            // Busy-waits up to 2000 ms for the recording state and returns -5 if it never arrives;
            // 1 means both wrappers are in place.
            while (true) {
                if (recordAccess.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    break;
                }
                long curTime = SystemClock.elapsedRealtime();
                if (curTime - startRecordState > 2000) {
                    Logger.info(tagName, "wait for startRecordState too long!");
                    return -5;
                }
            }

            Logger.info(tagName, "AudioUtils create Track AND Record Objects!");

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(tagName, "create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
            return -6;
        }
        return 1;
    }

    /**
     * The new wrapper is returned but not stored in recordAccess, so the caller must keep it; null
     * is returned if prepare has never run.
     */
    public static AudioRecorder recreateRecord() {
        if (recordAccess != null) {
            recordAccess.stop();
        }
        if (currentConfig != null) {
            return new AudioRecordWrapper(currentConfig);
        }
        return null;
    }

    public static void markTimestamp() {
        lastTimestamp = SystemClock.elapsedRealtime();
    }

    /**
     * 启动硬件
     */
    public synchronized static boolean resumeAudio() {
        // Reacquires the devices of whichever wrappers exist. start does nothing while a track is
        // held and getInstance does nothing while a recorder is held, so repeated calls do no
        // extra work.
        try {
            if (trackAccess != null)
                trackAccess.start();
            if (recordAccess != null)
                recordAccess.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 释放硬件
     */
    public synchronized static boolean pauseAudio() {
        // Each stop releases its device and nulls it, but the wrappers stay in trackAccess and
        // recordAccess for resumeAudio.
        try {
            if (trackAccess != null)
                trackAccess.stop();
            if (recordAccess != null)
                recordAccess.stop();

            Logger.info(tagName, "mAudioTrackAccess:" + trackAccess);
            Logger.info(tagName, "mAudioRecordAccess:" + recordAccess);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
