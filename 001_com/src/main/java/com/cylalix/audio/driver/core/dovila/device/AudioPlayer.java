/*
 * Any track class can serve; write gets a slice of audioData by offset and size, both counted in
 * shorts.
 */
package com.cylalix.audio.driver.core.dovila.device;

/**
 * The playback channel, as AudioTrackWrapper provides it.
 */
public interface AudioPlayer {
    boolean init();

    boolean release();

    int write(short[] audioData, int offsetInShorts, int sizeInShorts);

    int getPlayState();

    int getState();

    void play();

    void stop();

    void flush();
}
