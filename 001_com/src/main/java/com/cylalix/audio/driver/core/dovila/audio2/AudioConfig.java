/*
 * Holds the parameters for one playback AudioTrack and one AudioRecord. The constructor fills
 * defaults, and AudioUtils reads them when it builds both channels. Both sample rates start equal
 * to the constructor argument, and the two setters overwrite each group independently. The buffer
 * sizes start at 0 until AudioUtils.createTrack and createRecord write the measured sizes back
 * into this object.
 */
package com.cylalix.audio.driver.core.dovila.audio2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioConfig {

    public AudioConfig(int samplerate)
    {
        // audioSource holds a stream type, which createTrack passes to the AudioTrack constructor.
        // Playback uses 16-bit PCM in stream mode; recording uses the microphone, mono, 16-bit
        // PCM.
        audioSource = AudioManager.STREAM_MUSIC;
        channelConfig = 2;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        trackMode = AudioTrack.MODE_STREAM;
        minBufferSize =  0;
        recordSampleRate = sampleRate = samplerate;
        recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        recordAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        recordSource = MediaRecorder.AudioSource.MIC;
        recordBufferSize = 0;
    }

    /**
     * 获取读取采样率
     * @return
     */
    public int getRecordSampleRate() {
        return recordSampleRate;
    }

    /**
     * 获取播放采样率
     * @return
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * 设置播放通道参数
     * @param audioSource
     * @param sampleRate
     * @param channelConfig
     * @param audioFormat
     * @param bufferSizeInBytes 未使用
     * @param trackMode
     * @param minBufferSize
     */
    public void setTrackParams(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bufferSizeInBytes, int trackMode, int minBufferSize) 
    {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.trackMode = trackMode;
        this.minBufferSize = minBufferSize;
    }

    /**
     * 设置录音通道参数
     * @param recordSampleRate
     * @param recordChannelConfig
     * @param recordAudioFormat
     * @param recordSource
     * @param recordBufferSize
     */
    public void setRecordParams(int recordSampleRate, int recordChannelConfig, int recordAudioFormat, int recordSource, int recordBufferSize) 
    {
        this.recordSampleRate = recordSampleRate;
        this.recordChannelConfig = recordChannelConfig;
        this.recordAudioFormat = recordAudioFormat;
        this.recordSource = recordSource;
        this.recordBufferSize = recordBufferSize;
    }

    public int audioSource;
    public int sampleRate;
    public int channelConfig;
    public int audioFormat;
    public int trackMode;

    public int minBufferSize;//最小的数据缓冲区大小

    /**
     * Set together with sampleRate in the constructor; only setRecordParams makes the two differ.
     */
    public int recordSampleRate;

    public int recordChannelConfig;
    public int recordAudioFormat;
    public int recordSource;
    /**
     * createRecord replaces this with the platform minimum, raised to at least
     * Config.initBufferArgs KB.
     */
    public int recordBufferSize;
}
