/*
 * Any recorder class can serve; read gets a slice of buf by offset and length.
 */
package com.cylalix.audio.driver.core.VI.audio;

/**
 * Access to the recorder.
 */
public interface AudioRecordAccess {
	boolean fetchInstance();

	boolean stop();

	int read(short[] buf, int offset, int length);

	int getState();

	void startRecording();
}
