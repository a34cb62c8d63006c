/*
 * Plain holder of the AudioTrack and AudioRecord parameters for one session. AudioUtils builds its
 * player and recorder from it, and writes the computed buffer sizes back into it.
 */
package com.cylalix.audio.driver.core.dovila.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioConfig {
    public int streamType = AudioManager.STREAM_MUSIC;
    public int  sampleRate = 44100;
    public int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int  mode = AudioTrack.MODE_STREAM;
    /**
     * Overwritten by AudioUtils.createTrack with AudioTrack's minimum buffer size.
     */
    public int trackBufferSize = 0;

    // AudioRecord 部分
    public int recordSampleRate= 44100;
    public int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public int recordAudioFormat =AudioFormat.ENCODING_PCM_16BIT;
    public int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Overwritten by AudioUtils.createRecord with the larger of the platform minimum and
     * initBufferArgs<<10.
     */
    public int recordBufferSize = 0;



    /**
     * Playback and recording start with the same sample rate. The other fields keep their mono
     * 16-bit PCM defaults.
     */
    public AudioConfig(int sample)
    {
        // audio 部分
        this.sampleRate = sample;
        // record 部分
        this.recordSampleRate = this.sampleRate;
    }

    public int getRecordSampleRate(){
        return this.recordSampleRate;
    }
    public int getSampleRate(){
        return this.sampleRate;
    }
    /**
     * The reserved argument is not stored.
     */
    public void setTrackConfig(int streamType,int sampleRate,int channelConfig,int audioFormat,int reserved,int mode,int trackBufferSize) {
        this.streamType = streamType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.mode = mode;
        this.trackBufferSize = trackBufferSize;
    }

    public void setRecordConfig(int recordSampleRate,int recordChannelConfig,int recordAudioFormat,int audioSource,int recordBufferSize) {
        this.recordSampleRate = recordSampleRate;
        this.recordChannelConfig = recordChannelConfig;
        this.recordAudioFormat = recordAudioFormat;

        this.audioSource = audioSource;
        this.recordBufferSize = recordBufferSize;
    }
}
