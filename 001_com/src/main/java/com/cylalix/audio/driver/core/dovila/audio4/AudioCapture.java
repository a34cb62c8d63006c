/*
 * Any recorder class can serve; read gets a slice of buffer by offset and length.
 */
package com.cylalix.audio.driver.core.dovila.audio4;

/**
 * Access to the recorder.
 */
public interface AudioCapture {
    boolean start();

    boolean stop();

    int read(short[] buffer, int offset, int length);

    int getState();

    void startRecording();
}
