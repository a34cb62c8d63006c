/*
 * Static hub that owns the session's AudioConfig, player and recorder wrappers. prepare tears down
 * any old pair and builds a new one for a sample rate. stop releases the underlying AudioTrack and
 * AudioRecord but keeps the wrappers, so a later start can recreate them with the same config.
 * createTrack and createRecord are the factories the wrappers call, and they return null when
 * creation or initialization fails.
 */
package com.cylalix.audio.driver.core.dovila.device;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.util.DriverConfig;
import com.cylalix.audio.driver.core.dovila.util.Log2;

/**
 * 管理AudioRecord, AudioTrack 类
 */

public class AudioUtils {

    public static String TAG = "AudioUtils";

    public static int trackBufferSize = 0;
    /**
     * Computed at class load from initBufferArgs, then recomputed in createRecord so that later
     * setInitBufferArgs values take effect.
     */
    public static int recordBufferSize = DriverConfig.initBufferArgs <<10;
    public static AudioPlayer player = null;
    public static AudioTrack track = null;
    public static boolean initialized = false;
    public static Object recordLock = new Object();
    public static Object trackLock = new Object();
    /**
     * Set by markStartTime. DovilaApi.uninitAudio moves it back by the timeout.
     */
    public static long startTime;

    public static AudioConfig config = null;
    public static AudioCapture recorder = null;
    public static AudioRecord audioRecord = null;

    public static void setInitialized(boolean initialized) {
        AudioUtils.initialized = initialized;
    }

    public static boolean getInitialized() {
        return initialized;
    }

    public static int getTrackBufferSize() {
        return trackBufferSize;
    }

    public static AudioTrack createTrack(AudioConfig config) {

        // The size passed to AudioTrack is this minimum times initTrackBufferArgs. For example, a
        // minimum of 4096 with a factor of 2 gives 8192.
        trackBufferSize = config.trackBufferSize = AudioTrack.getMinBufferSize(config.sampleRate,config.channelConfig,config.audioFormat);
        if(config.trackBufferSize == -1  && config.trackBufferSize == -2){
            config.trackBufferSize = 0;
            return null;
        }
        try {

            track = new AudioTrack(config.streamType,
                    config.sampleRate,
                    config.channelConfig,
                    config.audioFormat,
                    trackBufferSize * DriverConfig.initTrackBufferArgs,
                    config.mode);
        }
        catch (IllegalArgumentException e)
        {
            track = null;
        }


        // A track that was constructed but did not reach STATE_INITIALIZED is released and null is
        // returned.
        if(track==null || track.getState()!=AudioTrack.STATE_INITIALIZED) {
            if(track!=null) {
                track.release();
                track = null;
            }
        }

        return track;
    }

    public static synchronized AudioPlayer getPlayer() {
        return player;
    }

    public static AudioRecord createRecord(AudioConfig config) {
        recordBufferSize = DriverConfig.initBufferArgs<<10;
        config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate, config.recordChannelConfig, config.recordAudioFormat);
        // The buffer size is the larger of the platform minimum and initBufferArgs*1024 bytes. For
        // example, a factor of 4 gives at least 4096.
        if(config.recordBufferSize < recordBufferSize)
            config.recordBufferSize =  recordBufferSize;
        if(config.recordBufferSize != AudioRecord.ERROR_BAD_VALUE
                && config.recordBufferSize != AudioRecord.ERROR){
            try {
                audioRecord= new AudioRecord(
                        config.audioSource,
                        config.recordSampleRate,
                        config.recordChannelConfig,
                        config.recordAudioFormat,
                        config.recordBufferSize);
                int state = audioRecord.getState();
                if(state != AudioRecord.STATE_INITIALIZED){
                    return null;
                }

            }catch(IllegalArgumentException e){
                audioRecord = null;

            }
            return audioRecord;
        }else {
            return null;
        }
    }

    public static AudioCapture getRecorder() {
        return recorder;
    }

    public static synchronized int prepare(int sampleRate) {
        Log2.info(TAG, "AudioUtils prepare "+ sampleRate);
        // Any previous player and recorder are released first, so only one pair holds the audio
        // devices.
        stop();
        config = new AudioConfig(sampleRate);

        try {
            // Each wrapper constructor already runs init, and the recorder starts recording there.
            player = new AudioTrackWrapper(config);
            recorder = new AudioRecordWrapper(config);
            // Throws if the recorder could not be created, which ends in -6. Otherwise it polls
            // for up to 2000 ms and returns 1 or -5.
            recorder.startRecording();
            long befortime = SystemClock.elapsedRealtime();
            while(true)
            {
                if(recorder.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING) {
                    Log2.info(TAG, "AudioUtils create Track AND Record Objects!");
                    return 1;
                }
                long curtime = SystemClock.elapsedRealtime();
                if(curtime - befortime > 2000) {
                    Log2.info(TAG, "wait for startRecordState too long!");
                    return -5;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            Log2.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
            return -6;
        }

    }

    /* 释放当前录音对象并按当前配置创建一个新的 */
    public static AudioCapture recreateRecorder() {
        // The new wrapper goes only to the caller. The static recorder field is not reassigned
        // here.
        if (recorder != null) {
            recorder.release();
        }
        if(config != null) {
            return new AudioRecordWrapper(config);
        }else {
            return null;
        }
    }


    public static void markStartTime() {
        startTime = SystemClock.elapsedRealtime();
    }

    public static synchronized boolean start() {
        try {
            // Re-inits wrappers that stop released. Wrappers never created by prepare are skipped.
            if (player != null) {
                player.init();
            }
            if (recorder != null) {
                recorder.init();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static synchronized boolean stop() {
        try {
            if (player != null) {
                player.release();
            }
            if (recorder != null) {
                recorder.release();
            }
            Log2.info(TAG, "mAudioTrackAccess:" + player);
            Log2.info(TAG, "mAudioRecordAccess:" + recorder);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
