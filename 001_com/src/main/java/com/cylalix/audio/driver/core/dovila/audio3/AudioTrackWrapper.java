/*
 * Wraps one AudioTrack from AudioUtils.createTrack, created in the constructor. createTrack can
 * return null, so every method checks the field: write returns 0, getPlayState and getState return
 * -1, and the other calls do nothing. release stops and frees the track and clears the field so
 * create can build another.
 */
package com.cylalix.audio.driver.core.dovila.audio3;

import android.media.AudioTrack;

public class AudioTrackWrapper
  implements AudioOutput
{
  public static final int NOT_READY = -1;
  public AudioConfig config;
  public AudioTrack track = null;
  
  public AudioTrackWrapper(AudioConfig config)
  {
    this.config = config;
    

    create();
  }
  
  @Override
  public synchronized boolean create()
  {
    // Returns false without building when a track is already held; a failed build still returns
    // true with the field left null.
    if (track == null)
    {
      track = AudioUtils.createTrack(config);
      return true;
    }
    return false;
  }
  
  @Override
  public synchronized boolean release()
  {
    if (track == null) {
      return true;
    }
    if (track != null)
    {
      track.stop();
      track.release();
      track = null;
      return true;
    }
    return false;
  }
  
  @Override
  public synchronized int write(short[] buffer, int offsetInShorts, int sizeInShorts)
  {
    if (track == null) {
      return 0;
    }
    try
    {
      // An exception from the track is printed and reported as 0 shorts written.
      return track.write(buffer, offsetInShorts, sizeInShorts);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return 0;
  }
  
  @Override
  public synchronized int getPlayState()
  {
    if (track == null) {
      return -1;
    }
    return track.getPlayState();
  }
  
  @Override
  public synchronized int getState()
  {
    if (track == null) {
      return -1;
    }
    return track.getState();
  }
  
  @Override
  public synchronized void play()
  {
    if (track != null) {
      track.play();
    }
  }
  
  @Override
  public synchronized void stop()
  {
    if (track != null) {
      track.stop();
    }
  }
  
  @Override
  public synchronized void flush()
  {
    if (track != null) {
      track.flush();
    }
  }
}
