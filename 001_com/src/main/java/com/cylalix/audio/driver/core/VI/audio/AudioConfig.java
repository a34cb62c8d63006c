/*
 * Holds the parameters that one playback track and one recorder share. AudioUtils.prepare builds
 * one for each sample rate and gives the same instance to AudioTrackPlayer and AudioRecord2. The
 * create methods in AudioUtils read it and write the buffer sizes they compute back into it.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/**
 * Parameters of the audio track and the audio record.
 */
public class AudioConfig
{
    public int streamType          = AudioManager.STREAM_MUSIC;
    public int sampleRate          = 44100;
    public int channelConfig       = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public int audioFormat         = AudioFormat.ENCODING_PCM_16BIT;
    public int mode                = AudioTrack.MODE_STREAM;
    /**
     * AudioUtils.createAudioTrack fills this with the platform minimum, or resets it to 0 when
     * that query fails; the track is then allocated with a multiple of this value.
     */
    public int bufferSize          = 0;
    public int recordSampleRate    = 44100;
    public int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public int recordAudioFormat   = AudioFormat.ENCODING_PCM_16BIT;
    public int audioSource         = MediaRecorder.AudioSource.MIC;
    /**
     * AudioUtils.createAudioRecord fills this with the larger of the platform minimum and
     * Config.initBufferArgs KB.
     */
    public int recordBufferSize    = 0;
    /**
     * Playback and recording start at the same rate, and every other field keeps its default of
     * mono 16-bit PCM.
     */
    public AudioConfig(int samplerate)
    {
        this.sampleRate = samplerate;
        this.recordSampleRate = samplerate;
    }
    public int getRecordSampleRate()
    {
        return this.recordSampleRate;
    }
    public int getSampleRate()
    {
        return this.sampleRate;
    }
    
    public void configure(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode, int bufferSize)
    {
        this.streamType = streamType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    public void configureRecord(int recordSampleRate, int recordChannelConfig, int recordAudioFormat, int audioSource, int recordBufferSize)
    {
        this.recordSampleRate = recordSampleRate;
        this.recordChannelConfig = recordChannelConfig;
        this.recordAudioFormat = recordAudioFormat;
        this.audioSource = audioSource;
        this.recordBufferSize = recordBufferSize;
    }
    
}
