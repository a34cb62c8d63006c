/*
 * Wraps one platform AudioTrack behind AudioPlayback and synchronizes every operation on the
 * instance. While no track exists, each operation becomes a no-op or returns an error value.
 * release drops the track and create builds a new one from the same config, which is how
 * AudioUtils.stopAll and startAll cycle playback.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioTrack;

/**
 * Playback access backed by android.media.AudioTrack.
 */
public class AudioTrackPlayer implements AudioPlayback {

	public static final int STATE_ERROR = -1;

	public AudioConfig config;

	public AudioTrack track = null;

	public AudioTrackPlayer(AudioConfig config) {
		this.config = config;
		create();
	}

	@Override
	public synchronized boolean create() {
		// True only means a track was requested; track stays null if createAudioTrack fails.
		if (track == null) {
			track = AudioUtils.createAudioTrack(config);
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean release() {
		if (track == null) {
			return true;
		}
		boolean result = false;
		if (track != null) {
			track.stop();
			track.release();
			track = null;
			result = true;
		}
		return result;
	}

	@Override
	public synchronized int write(short[] short2s, int offsetInShorts,
			int sizeInShorts) {
		try {
			if (track == null) {
				// Zero is returned both when there is no track and when the write throws, so
				// callers cannot tell these cases from a write of nothing.
				return 0;
			} else {
				return track.write(short2s, offsetInShorts, sizeInShorts);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public synchronized int getPlayState() {
		if (track == null) {
			return STATE_ERROR;
		}
		return track.getPlayState();
	}

	@Override
	public synchronized int getState() {
		if (track == null) {
			return STATE_ERROR;
		}

		return track.getState();
	}

	@Override
	public synchronized void play() {
		if (track != null) {
			track.play();
		}
	}

	@Override
	public synchronized void stop() {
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
