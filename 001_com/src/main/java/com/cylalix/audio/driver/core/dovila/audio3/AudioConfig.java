/*
 * Holds the playback and recording parameters that AudioUtils reads when it builds the AudioTrack
 * and AudioRecord; it only stores values.
 */
package com.cylalix.audio.driver.core.dovila.audio3;

public class AudioConfig
{
  public int audioSource = 3;
  public int sampleRate = 44100;
  public int channelConfig = 2;
  public int audioFormat = 2;
  public int trackMode = 1;
  public int trackFlags = 0;
  public int recordSampleRate = 44100;
  public int recordChannelConfig = 2;
  public int recordAudioFormat = 2;
  public int recordSource = 1;
  public int recordBufferSize = 0;
  
  public AudioConfig(int sampleRate)
  {
    // Playback and recording start at the same rate, and the other fields keep their defaults
    // until a setter runs.
    this.sampleRate = sampleRate;
    recordSampleRate = sampleRate;
  }
  
  public int getRecordSampleRate()
  {
    return recordSampleRate;
  }
  
  public int getSampleRate()
  {
    return sampleRate;
  }
  
  /**
   * bufferSizeInBytes is not stored; AudioUtils.createTrack later overwrites trackFlags with the
   * minimum buffer size it computes.
   */
  public void setTrackParams(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode, int flags)
  {
    this.audioSource = audioSource;
    this.sampleRate = sampleRateInHz;
    this.channelConfig = channelConfig;
    this.audioFormat = audioFormat;
    trackMode = mode;
    
    trackFlags = flags;
  }
  
  public void setRecordParams(int sampleRateInHz, int channelConfig, int audioFormat, int recordSource, int recordBufferSize)
  {
    recordSampleRate = sampleRateInHz;
    recordChannelConfig = channelConfig;
    recordAudioFormat = audioFormat;
    this.recordSource = recordSource;
    this.recordBufferSize = recordBufferSize;
  }
}
