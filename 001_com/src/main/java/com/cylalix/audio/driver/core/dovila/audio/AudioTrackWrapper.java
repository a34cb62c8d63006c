/*
 * Holds at most one AudioTrack built from the shared AudioConfig and forwards playback calls to
 * it, each synchronized on the wrapper. start builds the track only when none exists and stop
 * releases it, so AudioUtils can release and reacquire playback. With no track, every call does
 * nothing or returns INVALID_STATE or 0.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioTrack;

public class AudioTrackWrapper implements AudioPlayer {
    public static final int INVALID_STATE = -1;
    public AudioTrack track = null;
    public AudioConfig config;

    public AudioTrackWrapper(AudioConfig config) {
        this.config = config;
        start();
    }

    @Override
    public synchronized boolean start() {
        if (track == null) {
            // createAudioTrack may return null; start still reports true, and the wrapper stays
            // without a track.
            track = AudioUtils.createAudioTrack(config);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean stop() {
        // A missing track counts as already stopped.
        if (track == null) return true;//status ok
        if (track != null) {
            track.stop();
            track.release();
            track = null;
            return true;
        }
        return false;
    }

    @Override
    public synchronized int write(short[] inBuffer, int tmpReadIndex, int tmpReadLen) {
        try {
            // Returns 0 both for no track and for an exception from the write, so callers see no
            // samples written.
            if (track == null) return 0;
            return track.write(inBuffer, tmpReadIndex, tmpReadLen);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public synchronized int getPlayState() {
        if (track == null) return INVALID_STATE;
        return track.getPlayState();
    }

    @Override
    public synchronized int getState() {
        if (track == null) return INVALID_STATE;
        return track.getState();
    }

    @Override
    public synchronized void play() {
        if (track != null) {
            track.play();
        }
    }

    @Override
    public synchronized void pause() {
        if (track != null) {
            track.stop();
        }
    }

    @Override
    public synchronized void flush() {
        if (track != null) {
            track.flush();
        }
    }
}
