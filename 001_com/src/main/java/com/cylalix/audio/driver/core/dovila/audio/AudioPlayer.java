/*
 * pause() stops playback because stop() is the release step, so these names differ from
 * AudioTrack's play, stop and release.
 */
package com.cylalix.audio.driver.core.dovila.audio;

/**
 * The playing side of the audio jack: start builds the track, stop releases it, pause stops playback.
 */
public interface AudioPlayer {

    boolean start();

    boolean stop();

    int write(short[] buffer, int offset, int length);

    int getPlayState();

    int getState();

    void play();

    void pause();

    void flush();
}
