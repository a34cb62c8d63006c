/*
 * Mutable bundle of AudioTrack and AudioRecord parameters that AudioUtils reads when it builds the
 * track and recorder, and partly writes back into.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioConfig {


    // default
    // AudioTrack 默认
    public int sourceType = AudioManager.STREAM_MUSIC;
    public int sampleRate = 44100;
    public int channelConfig = 2;
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int trackMode = AudioTrack.MODE_STREAM;
    /**
     * createAudioTrack overwrites this with the AudioTrack minimum buffer size, or with 0 when
     * that query returns an error.
     */
    public int trackFlags = 0;

    // AudioRecord
    public int recordSampleRate = 44100;
    public int recordChannels = 2;
    public int recordFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int recordSource = MediaRecorder.AudioSource.MIC;
    /**
     * Stays 0 until createAudioRecord stores the buffer size it actually passes to AudioRecord.
     */
    public int recordBufferSize = 0;


    /**
     * Playback and capture start at the same rate; all other fields keep their declared defaults.
     */
    public AudioConfig(int samplerate) {
        sampleRate = samplerate;
        recordSampleRate = samplerate;
    }

    public int getRecordSampleRate() {
        return recordSampleRate;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    /**
     * Replaces all six playback fields in one call; nothing checks the values until a track is
     * created from them.
     */
    public void setTrackParams(
            int sourceType,
            int sampleRate,
            int channelConfig,
            int audioFormat,
            int lastError,
            int trackMode,
            int trackFlags) {
        this.sourceType = sourceType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.trackMode = trackMode;
        this.trackFlags = trackFlags;
    }

    public void setRecordParams(
            int recordSampleRate,
            int recordChannels,
            int recordFormat,
            int recordSource,
            int recordBufferSize) {
        this.recordSampleRate = recordSampleRate;
        this.recordChannels = recordChannels;
        this.recordFormat = recordFormat;
        this.recordSource = recordSource;
        this.recordBufferSize = recordBufferSize;
    }
}
