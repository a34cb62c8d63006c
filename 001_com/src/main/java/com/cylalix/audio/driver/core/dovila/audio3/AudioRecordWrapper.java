/*
 * Owns one AudioRecord built by AudioUtils.createRecord from a shared AudioConfig, and starts it
 * in the constructor. start creates and starts a recorder only when none is held, then polls for
 * up to 2 seconds until it is recording. stop releases the recorder and clears the field so the
 * next start builds a fresh one. read and getRecordingState return -2 and -3 while no recorder is
 * held.
 */
package com.cylalix.audio.driver.core.dovila.audio3;

import android.media.AudioRecord;
import android.os.SystemClock;

public class AudioRecordWrapper
  implements AudioCapture
{
  public AudioConfig config;
  public AudioRecord record = null;
  
  public AudioRecordWrapper(AudioConfig config)
  {
    this.config = config;
    

    start();
  }
  
  @Override
  public synchronized boolean start()
  {
    if (record == null)
    {
      // If createRecord returns null, startRecording throws, the catch below releases nothing and
      // start returns false.
      record = AudioUtils.createRecord(config);
      try
      {
        startRecording();
        boolean isRecordStart = false;
        long startTime = SystemClock.elapsedRealtime();
        // Busy-waits without sleeping until the recorder reports recording or 2000 ms pass.
        do
        {
          // 3 == AudioRecord.RECORDSTATE_RECORDING
          if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
          {
            isRecordStart = true;
            break;
          }
        } while (SystemClock.elapsedRealtime() - startTime <= 2000L);
        if (!isRecordStart)
        {
          System.out.println("recording resource is occupied.");
          return false;
        }
        else
        {
          System.out.println("录音资源准备完成");
          return true;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        if (record != null)
        {
          record.release();
          record = null;
        }
        return false;
      }
    }
    // A recorder that is already held is reported as started without checking its state.
    return true;
  }
  
  @Override
  public synchronized boolean stop()
  {
    if (record != null)
    {
      record.stop();
      record.release();
      record = null;
    }
    return true;
  }
  
  @Override
  public synchronized int read(short[] buffer, int offsetInShorts, int sizeInShorts)
  {
    if (record != null) {
      return record.read(buffer, offsetInShorts, sizeInShorts);
    }
    return -2;
  }
  
  @Override
  public int getRecordingState()
  {
    if (record != null) {
      return record.getRecordingState();
    }
    return -3;
  }
  
  @Override
  public synchronized void startRecording()
  {
    // 0 == AudioRecord.STATE_UNINITIALIZED
    if ((record != null) && (record.getState() != 0)) {
      record.startRecording();
    } else {
      throw sneakyThrow(new Exception("startRecording failed!"));
    }
  }
  
  // Throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
