/*
 * Any recorder class can serve; read gets a slice of buffer by offset and size, in shorts.
 */
package com.cylalix.audio.driver.core.dovila.audio3;

/**
 * The recording channel, as AudioRecordWrapper provides it.
 */
public interface AudioCapture
{
  boolean start();

  boolean stop();

  int read(short[] buffer, int offsetInShorts, int sizeInShorts);

  int getRecordingState();

  void startRecording();
}
