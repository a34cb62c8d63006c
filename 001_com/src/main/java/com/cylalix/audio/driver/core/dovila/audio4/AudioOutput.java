/*
 * Any track class can serve; write gets a slice of buffer by offset and length.
 */
package com.cylalix.audio.driver.core.dovila.audio4;

/**
 * Access to the playback track.
 */
public interface AudioOutput {
    boolean initTrack();

    boolean release();

    int write(short[] buffer, int offset, int length);

    int getPlayState();

    int getState();

    void play();

    void stop();

    void flush();
}
