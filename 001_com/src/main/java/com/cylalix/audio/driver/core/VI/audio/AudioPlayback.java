/*
 * Any track class can serve; write passes a slice of data by offset and length.
 */
package com.cylalix.audio.driver.core.VI.audio;

/**
 * Access to the playback track.
 */
public interface AudioPlayback {
	boolean create();

	boolean release();

	int write(short[] data, int offset, int length);

	int getPlayState();

	int getState();

	void play();

	void stop();

	void flush();
}
