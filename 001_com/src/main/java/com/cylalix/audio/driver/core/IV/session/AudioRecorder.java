/*
 * Any recorder class can serve; read takes a slice of data given by start and len, and what its
 * int result means is left to the implementer.
 */
package com.cylalix.audio.driver.core.IV.session;

/**
 * Access to the recorder.
 */
public interface AudioRecorder {
	boolean initRecorder();

	boolean releaseRecorder();

	int read(short[] data, int start, int len);

	int getRecordingState();

	void startRecording();
}
