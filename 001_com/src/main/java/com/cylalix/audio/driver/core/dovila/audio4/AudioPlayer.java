/*
 * Wraps one AudioTrack built from a shared AudioConfig and puts a null check and the object lock
 * on each call, so when building failed or the track was released, calls do nothing and return -1
 * or 0. The constructor builds the track at once; release drops it and initTrack builds a new one,
 * which is how AudioUtils.stopAudio and startAudio close and reopen playback.
 */
package com.cylalix.audio.driver.core.dovila.audio4;

import android.media.AudioTrack;

/**
 * 播放器
 */
public class AudioPlayer implements AudioOutput {
    public static final int INVALID_STATE = -1;

    public AudioTrack audioTrack = null;

    public AudioConfig audioConfig;

    public AudioPlayer(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
        initTrack();
    }

    @Override
    public synchronized boolean initTrack() {
        // Returns true whenever it tried to build, even if createAudioTrack returned null; false
        // only means a track already existed.
        if (this.audioTrack == null) {
            this.audioTrack = AudioUtils.createAudioTrack(this.audioConfig);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean release() {
        boolean result = true;
        synchronized (this) {
            if (this.audioTrack == null) {
                return true;
            }
            if (this.audioTrack != null) {
                // The track is stopped and released and the field nulled, so the next initTrack
                // builds a new one.
                this.audioTrack.stop();
                this.audioTrack.release();
                this.audioTrack = null;
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public synchronized int write(short[] buffer, int offset, int length) {
        int written;
        written = 0;
        try {
            if (this.audioTrack != null) {
                // Any exception from the track is printed and 0 is returned, the same as when no
                // track exists.
                written = this.audioTrack.write(buffer, offset, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return written;
    }

    @Override
    public synchronized int getPlayState() {
        return this.audioTrack != null ? this.audioTrack.getPlayState() : -1;
    }

    @Override
    public synchronized int getState() {
        return this.audioTrack != null ? this.audioTrack.getState() : -1;
    }

    @Override
    public synchronized void play() {
        if (this.audioTrack != null) {
            this.audioTrack.play();
        }
    }

    @Override
    public synchronized void stop() {
        if (this.audioTrack != null) {
            this.audioTrack.stop();
        }
    }

    @Override
    public synchronized void flush() {
        if (this.audioTrack != null) {
            this.audioTrack.flush();
        }
    }
}
