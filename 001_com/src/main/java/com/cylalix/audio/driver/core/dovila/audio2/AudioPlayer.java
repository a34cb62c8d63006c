/*
 * Wraps one AudioTrack built from an AudioConfig. It creates the track at construction and lets
 * callers release and recreate it. Every overridden method is synchronized and checks for a
 * missing track, so calls after release do nothing or return ERROR_NO_TRACK or 0 instead of
 * throwing.
 */
package com.cylalix.audio.driver.core.dovila.audio2;

import android.media.AudioTrack;

public class AudioPlayer implements AudioOutput {
	public static final int ERROR_NO_TRACK = -1;
	public AudioConfig config;
	public AudioTrack audioTrack = null;

	public AudioPlayer(AudioConfig config) {
		this.config = config;
		 create();
	}

	@Override
	public synchronized boolean create() {
		// True only means a build was attempted: createTrack can return null, which leaves the
		// track absent.
		if (audioTrack == null) {
			audioTrack = AudioUtils.createTrack(config);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized boolean release() {
		if (audioTrack == null) {
			return true;
		} else if (audioTrack != null) {
			// The track is stopped before release, and clearing the field lets a later create
			// build a fresh track.
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			return true;
		} else
			return false;
	}

	@Override
	public synchronized int write(short[] audioData, int offsetInShorts,
			int sizeInShorts) {
		try {
			if (this.audioTrack == null)
				return 0;
			// Exceptions from the track are caught and reported as 0 shorts written.
			return audioTrack.write(audioData, offsetInShorts, sizeInShorts);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	@Override
	public synchronized int getPlayState() {
		if (audioTrack == null) {
			return ERROR_NO_TRACK;
		} else {
			return audioTrack.getPlayState();
		}
	}

	@Override
	public synchronized int getState() {
		if (audioTrack == null) {
			return ERROR_NO_TRACK;
		} else {
			return audioTrack.getState();
		}
	}

	@Override
	public synchronized void play() {
		if (audioTrack != null)
			audioTrack.play();
	}

	@Override
	public synchronized void stop() {
		if (audioTrack != null)
			audioTrack.stop();
	}

	@Override
	public synchronized void flush() {
		if (audioTrack != null)
			audioTrack.flush();
	}
}
