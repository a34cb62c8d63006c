/*
 * Any recorder class can serve; read gets a slice of audioData by offset and size, both in shorts.
 */
package com.cylalix.audio.driver.core.dovila.device;

/**
 * The recording channel, as AudioRecordWrapper provides it.
 */
public interface AudioCapture {
    boolean init();

    boolean release();

    int read(short[] audioData, int offsetInShorts, int sizeInShorts);

    int getRecordingState();

    void startRecording();
}
