/*
 * Any track class can serve; write gets a slice of audioData by offset and size, both in shorts.
 */
package com.cylalix.audio.driver.core.dovila.audio2;

/**
 * The playback channel, as AudioPlayer provides it.
 */
public interface AudioOutput {
	boolean create();

	boolean release();

	int write(short[] audioData, int offsetInShorts, int sizeInShorts);

	int getPlayState();

	int getState();

	void play();

	void stop();

	void flush();
}
