/*
 * Wraps one AudioTrack created from a shared AudioConfig; every method tolerates a missing track,
 * returning NO_TRACK for states and 0 from write.
 */
package com.cylalix.audio.driver.core.IV.session;

import android.media.AudioTrack;

public class AudioTrackWrapper implements AudioSink {
	public static final int NO_TRACK = -1;
    public AudioTrack track = null;
    public AudioConfig config;
	public AudioTrackWrapper(AudioConfig config) {
		this.config = config;
		initTrack();
	}
	@Override
	public synchronized boolean initTrack() {
		// True means no track existed and creation was attempted, even if createAudioTrack
		// returned null, in which case the next call tries again; false means a track was already
		// present.
		if(track == null) {
			track = AudioUtils.createAudioTrack(config);
			return true;
		}
		return false;
	}
	@Override
	public synchronized boolean releaseTrack() {
		if (track == null) //不存在track时,返回true
			return true;
		if (track != null) {
			track.stop();
			track.release();
			track = null;
			return true;
		}
		return false;
	}
	@Override
	public synchronized int write(short[] data, int start, int len) {
		try{
			// Returns 0 both when there is no track and when write throws.
			return track==null?0:track.write(data, start, len);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	@Override
	public synchronized int getPlayState() {
		return track==null?NO_TRACK:track.getPlayState();
	}
	@Override
	public synchronized int getState() {
		return track==null?NO_TRACK:track.getState();
	}
	@Override
	public synchronized void play() {
		if(track != null) {
			track.play();
		}
	}
	@Override
	public synchronized void stop() {
		if(track != null) {
			track.stop();
		}
	}
	@Override
	public synchronized void flush() {
		if(track != null) {
			track.flush();
		}
	}
}
