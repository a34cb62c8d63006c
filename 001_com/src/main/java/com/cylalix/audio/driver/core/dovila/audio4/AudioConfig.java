/*
 * Holds the playback and recording parameters that AudioUtils reads when it builds an AudioTrack
 * and an AudioRecord. The constructor gives both directions the same sample rate, and the two
 * buffer sizes start at 0 until AudioUtils.createAudioTrack and createAudioRecord write the sizes
 * they computed back into them.
 */
package com.cylalix.audio.driver.core.dovila.audio4;

/**
 * 音频配置类
 */
public class AudioConfig {

    public int streamType = 3;

    public int sampleRate = 44100;
    public int channelConfig = 2;
    public int audioFormat = 2;
    public int outputMode = 1;
    public int bufferSize = 0;
    public int recordSampleRate = 44100;
    public int recordChannelConfig = 2;
    public int recordFormat = 2;

    public int audioSource = 1;
    public int recordBufferSize = 0;

    public AudioConfig(int sampleRate) {
        this.sampleRate = sampleRate;
        this.recordSampleRate = sampleRate;
    }

    public int getRecordSampleRate() {
        return this.recordSampleRate;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    /**
     * The reserved argument is accepted but not stored; bufferSize set here is overwritten with
     * the platform minimum the next time createAudioTrack runs.
     */
    public void setTrackParams(int streamType, int sampleRate, int channelConfig, int audioFormat, int reserved, int outputMode, int bufferSize) {
        this.streamType = streamType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.outputMode = outputMode;
        this.bufferSize = bufferSize;
    }

    public void setRecordParams(int recordSampleRate, int recordChannelConfig, int recordFormat, int audioSource, int recordBufferSize) {
        this.recordSampleRate = recordSampleRate;
        this.recordChannelConfig = recordChannelConfig;
        this.recordFormat = recordFormat;
        this.audioSource = audioSource;
        this.recordBufferSize = recordBufferSize;
    }
}
