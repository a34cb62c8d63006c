/*
 * Static holder for the shared playback and recording objects. prepare(sampleRate) stops what
 * exists and builds a new AudioConfig, then wraps it in an AudioTrackWrapper and an
 * AudioRecordWrapper. It then waits up to 2 seconds for recording to begin. start and stop rebuild
 * or release the devices inside those same wrappers, as DovilaApi.initAudio and uninitAudio do.
 * createTrack and createRecord are the factories the wrappers call, and prepare, start, stop and
 * getTrackWrapper lock the class.
 */
package com.cylalix.audio.driver.core.dovila.audio3;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.II.util.Config;
import com.cylalix.audio.driver.core.II.util.Log2;

public class AudioUtils
{
  public static String TAG = "AudioUtils";
  public static int bufferSize = 0;
  /**
   * Minimum record buffer in bytes, initBufferArgs times 1024 (4 gives 4096); createRecord
   * recomputes it so later Config changes take effect.
   */
  public static int minRecordBuffer = Config.initBufferArgs << 10;
  public static AudioOutput trackWrapper = null;
  /**
   * Latest track built by createTrack, the same object the track wrapper holds.
   */
  public static AudioTrack track = null;
  public static boolean running = false;
  public static Object trackLock = new Object();
  public static Object recordLock = new Object();
  public static AudioConfig config = null;
  public static AudioCapture recordWrapper = null;
  public static AudioRecord record = null;
  /**
   * Set by markStartTime and backdated by DovilaApi.uninitAudio.
   */
  public static long startTime;
  
  public static void setRunning(boolean runn)
  {
    running = runn;
  }
  
  public static boolean isRunning()
  {
    return running;
  }
  
  public static int getBufferSize()
  {
    return bufferSize;
  }
  
  public static AudioTrack createTrack(AudioConfig config)
  {
    bufferSize = AudioTrack.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
    // trackFlags receives the minimum buffer size in place of a flags value, and is reset to 0
    // when no size is available.
    config.trackFlags = bufferSize;
    if ((bufferSize == -1) || (bufferSize == -2))
    {
      config.trackFlags = 0;
      return null;
    }
    try
    {
      // The track buffer is the minimum times Config.initTrackBufferArgs, so a 4000-byte minimum
      // with a factor of 3 gives 12000 bytes. A rejected argument or an uninitialized track yields
      // null and clears the static field.
      track = new AudioTrack(config.audioSource, config.sampleRate, config.channelConfig, config.audioFormat, bufferSize * Config.initTrackBufferArgs, config.trackMode);
    }
    catch (IllegalArgumentException e)
    {
      track = null;
    }
    // 1 == AudioTrack.STATE_INITIALIZED
    if ((track == null) || (track.getState() != 1))
    {
      if (track != null)
      {
        track.release();
        track = null;
      }
      return null;
    }
    return track;
  }
  
  public static synchronized AudioOutput getTrackWrapper()
  {
    return trackWrapper;
  }
  
  public static AudioRecord createRecord(AudioConfig config)
  {
    minRecordBuffer = Config.initBufferArgs << 10;
    config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate, config.recordChannelConfig, config.recordAudioFormat);
    // The platform minimum is raised to minRecordBuffer: a 3000-byte minimum with initBufferArgs 4
    // becomes 4096.
    if (config.recordBufferSize < minRecordBuffer) {
      config.recordBufferSize = minRecordBuffer;
    }
    if ((config.recordBufferSize == -1) || (config.recordBufferSize == -2)) {
      return null;
    }
    try
    {
      record = new AudioRecord(config.recordSource, config.recordSampleRate, config.recordChannelConfig, config.recordAudioFormat, config.recordBufferSize);
    }
    catch (IllegalArgumentException e)
    {
      record = null;
      return record;
    }
    // 1 == AudioRecord.STATE_INITIALIZED
    if (record.getState() != 1) {
      return null;
    }
    return record;
  }
  
  public static AudioCapture getRecordWrapper()
  {
    return recordWrapper;
  }
  
  public static synchronized int prepare(int sampleRate)
  {
    Log2.info(TAG, "AudioUtils prepare " + sampleRate);
    // Releases any previous track and recorder before new wrappers are built around a fresh
    // config.
    stop();
    config = new AudioConfig(sampleRate);
    try
    {
      trackWrapper = new AudioTrackWrapper(config);
      recordWrapper = new AudioRecordWrapper(config);
      // The wrapper constructor has already started and polled the recorder. This call throws if
      // the recorder is missing or uninitialized, and that ends in -6.
      recordWrapper.startRecording();
      
      long startTime = SystemClock.elapsedRealtime();
      boolean isRecordStart = false;
      do
      {
        // 3 == AudioRecord.RECORDSTATE_RECORDING
        if (recordWrapper.getRecordingState() == 3)
        {
          isRecordStart = true;
          break;
        }
      } while (SystemClock.elapsedRealtime() - startTime <= 2000L);
      // Returns 1 on success, -5 when recording does not begin within 2000 ms, and -6 when an
      // exception escapes.
      if (!isRecordStart)
      {
        Log2.info(TAG, "wait for startRecordState too long!");
        return -5;
      }
      Log2.info(TAG, "AudioUtils create Track AND Record Objects!");
      
      return 1;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log2.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
      return -6;
    }
  }
  
  public static AudioCapture restartRecord()
  {
    // Stops the current wrapper and returns a new one built on the same config; the static
    // recordWrapper field is not reassigned, and null comes back before any prepare.
    if (recordWrapper != null) {
      recordWrapper.stop();
    }
    if (config != null) {
      return new AudioRecordWrapper(config);
    }
    return null;
  }
  
  public static void markStartTime()
  {
    startTime = SystemClock.elapsedRealtime();
  }
  
  public static synchronized boolean start()
  {
    // Only the resources inside existing wrappers are rebuilt, and each wrapper skips the build
    // when it already holds one. Their boolean results are not checked, so true only means no
    // exception.
    try
    {
      if (trackWrapper != null) {
        trackWrapper.create();
      }
      if (recordWrapper != null) {
        recordWrapper.start();
      }
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace(); }
    return false;
  }
  
  public static synchronized boolean stop()
  {
    // Releases the track and recorder but keeps the wrappers and config so start can rebuild them.
    // Before prepare, both wrappers are null and only the logs run.
    try
    {
      if (trackWrapper != null) {
        trackWrapper.release();
      }
      if (recordWrapper != null) {
        recordWrapper.stop();
      }
      Log2.info(TAG, "mAudioTrackAccess:" + trackWrapper);
      Log2.info(TAG, "mAudioRecordAccess:" + recordWrapper);
      
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace(); }
    return false;
  }
}
