/*
 * getInstance answers with a boolean rather than an object; read gets a slice of buffer by offset
 * and length.
 */
package com.cylalix.audio.driver.core.dovila.audio;

/**
 * The recording side of the audio jack: getInstance builds and starts the record, stop releases it.
 */
public interface AudioRecorder {

    boolean getInstance();

    boolean stop();

    int read(short[] buffer, int offset, int length);

    int getRecordingState();

    void startRecording();
}
