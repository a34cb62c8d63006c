/*
 * Wraps one AudioTrack behind the AudioPlayer interface. Every method is synchronized and checks
 * for a missing track first, so a track that failed to create in AudioUtils.createTrack shows up
 * as INVALID_STATE, 0 shorts written, or a no-op instead of an exception.
 */
package com.cylalix.audio.driver.core.dovila.device;

import android.media.AudioTrack;

public class AudioTrackWrapper implements AudioPlayer{
    public static final int INVALID_STATE = -1;
    public AudioTrack track = null;
    public AudioConfig config;

    public AudioTrackWrapper(AudioConfig config)
    {
        this.config = config;
        this.init();
    }

    @Override
    public synchronized boolean init() {
        // It returns true even when createTrack produced null, so callers have to check getState
        // to learn whether a track exists.
        if (track == null) {
            track = AudioUtils.createTrack(config);
            return true;
        }
        else
            return false;
    }

    @Override
    public synchronized boolean release() {
        // Releasing when no track exists counts as success, so stop can release repeatedly.
        if (track == null) {
            return true;
        }

        if (track != null){
            track.stop();
            track.release();
            track = null;
            return true;
        }
        else
            return false;
    }

    @Override
    public synchronized int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        try{
            // 0 shorts written covers both the missing track and any exception thrown by the
            // write.
            if (track == null) {
                return 0;
            }
            return track.write(audioData, offsetInShorts, sizeInShorts);
        }
        catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public synchronized int getPlayState() {
        if (track == null) {
            return INVALID_STATE;
        }
        else {
            return track.getPlayState();
        }
    }
     @Override
    public synchronized int getState() {
        if (track == null) {
            return INVALID_STATE;
        }
        else {
            return track.getState();
        }
    }
    @Override
    public synchronized void play() {
        if (track != null) {
            track.play();
        }
    }

    @Override
    public synchronized void stop() {
        if (track != null){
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
