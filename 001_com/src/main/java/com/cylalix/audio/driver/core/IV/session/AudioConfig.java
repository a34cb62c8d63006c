/*
 * Holds the playback and recording parameters. AudioUtils.prepare builds one instance from a
 * sample rate and hands it to both the track and record wrappers. AudioUtils then writes the
 * measured buffer sizes back into it.
 */
package com.cylalix.audio.driver.core.IV.session;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioConfig {
	public int streamType = AudioManager.STREAM_MUSIC;
	public int sampleRate = 44100;
	public int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	public int mode = AudioTrack.MODE_STREAM;
	/**
	 * Filled by AudioUtils.createAudioTrack with the platform minimum, or 0 when that query fails.
	 */
	public int minBufferSize = 0;
	
	public int recordSampleRate = 44100;
	public int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public int recordFormat = AudioFormat.ENCODING_PCM_16BIT;
	public int audioSource = MediaRecorder.AudioSource.MIC;
	/**
	 * Overwritten by AudioUtils.createAudioRecord with the platform minimum raised to the
	 * configured byte floor.
	 */
	public int recordBufferSize = 0;
	public AudioConfig(int sampleRate) {
		this.sampleRate = sampleRate;
		this.recordSampleRate = sampleRate;
	}
	
	public int getRecordSampleRate() {
		return recordSampleRate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * The reserved argument is not stored.
	 */
	public void configureTrack(int streamType, int sampleRate, int channelConfig, int audioFormat, 
							   int reserved, int mode, int minBufferSize) {
		this.streamType = streamType;
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.mode = mode;
		this.minBufferSize = minBufferSize;
	}
	
	public void configureRecord(int recordSampleRate, int recordChannelConfig, int recordFormat, 
								int audioSource, int recordBufferSize) {
		this.recordSampleRate = recordSampleRate;
		this.recordChannelConfig = recordChannelConfig; 
		this.recordFormat = recordFormat;
		this.audioSource = audioSource;
		this.recordBufferSize = recordBufferSize;
	}
	
}
