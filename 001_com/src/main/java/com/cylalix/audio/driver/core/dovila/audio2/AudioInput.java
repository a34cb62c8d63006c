/*
 * Any recorder class can serve; read gets a slice of buffer by offset and count.
 */
package com.cylalix.audio.driver.core.dovila.audio2;

/**
 * The recording channel, as AudioRecorder provides it.
 */
public interface AudioInput {
	boolean start();

	boolean stop();

	int read(short[] buffer, int offset, int count);

	int getRecordingState();

	void startRecording();
}
