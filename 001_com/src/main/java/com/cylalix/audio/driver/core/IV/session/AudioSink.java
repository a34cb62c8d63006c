/*
 * Any track class can serve; write passes a slice of data by start and len, and its result is left
 * to the implementer.
 */
package com.cylalix.audio.driver.core.IV.session;

/**
 * Access to the playback track.
 */
public interface AudioSink {
	boolean initTrack();

	boolean releaseTrack();

	int write(short[] data, int start, int len);

	int getPlayState();

	int getState();

	void play();

	void stop();

	void flush();
}
