/*
 * Any track class can serve; write gets a slice of buffer by offset and size, both counted in
 * shorts.
 */
package com.cylalix.audio.driver.core.dovila.audio3;

/**
 * The playback channel, as AudioTrackWrapper provides it.
 */
public interface AudioOutput
{
  boolean create();

  boolean release();

  int write(short[] buffer, int offsetInShorts, int sizeInShorts);

  int getPlayState();

  int getState();

  void play();

  void stop();

  void flush();
}
