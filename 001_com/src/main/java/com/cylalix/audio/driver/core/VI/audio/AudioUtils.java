/*
 * Owns the one shared playback and recorder pair as static state. prepare stops any old pair and
 * builds a new one around a fresh AudioConfig, while startAll and stopAll recreate or release the
 * platform objects inside the wrappers. The create methods size the buffers and build those
 * platform objects. prepare, startAll, stopAll and getPlayback lock on the class, so they never
 * interleave with each other; the other accessors read the fields without locking.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.util.Config;
import com.cylalix.audio.driver.core.VI.util.Logger;

/**
 * 负责处理Audio-IO 的 喇叭与麦克风
 */
public class AudioUtils {

	public static String TAG = "AudioUtils";

	public static int minBufferSize = 0;

	public static AudioPlayback playback = null;

	public static AudioTrack audioTrack = null;

	public static AudioConfig config = null;

	public static AudioRecordAccess recorder = null;

	public static AudioTrack createAudioTrack(AudioConfig config) {

		// Queries the platform minimum and stores it in minBufferSize and in config; if the query
		// reports an error, bufferSize is reset to 0 and null is returned.
		minBufferSize = AudioTrack.getMinBufferSize(config.getSampleRate(),
				config.channelConfig, config.audioFormat);

		config.bufferSize = minBufferSize;

		if (config.bufferSize == AudioTrack.ERROR) {
			config.bufferSize = 0;
			return null;
		}

		if (config.bufferSize == AudioTrack.ERROR_BAD_VALUE) {
			config.bufferSize = 0;
			return null;
		}

		// The track gets the minimum times Config.initTrackBufferArgs; for example, a 3528-byte
		// minimum with a multiplier of 2 allocates 7056 bytes.
		int doubleMinBufferSize = minBufferSize * Config.initTrackBufferArgs;

		try {
			audioTrack = new AudioTrack(config.streamType,
					config.getSampleRate(), config.channelConfig,
					config.audioFormat, doubleMinBufferSize, config.mode);
		} catch (IllegalArgumentException e) {
			audioTrack = null;
		}

		// A constructor failure, or a track that did not reach STATE_INITIALIZED, is released and
		// yields null, so callers only ever receive initialized tracks.
		if (audioTrack == null
				|| audioTrack != null
				&& audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
		}
		return audioTrack;
	}

	public static int getMinBuffer() {
		return minBufferSize;
	}

	/**
	 * Returns the current playback access.
	 * 
	 * @return the playback access, or null
	 */
	public static synchronized AudioPlayback getPlayback() {
		return playback;
	}

	public static int recordBufferSize = Config.initBufferArgs * 1024;

	public static android.media.AudioRecord audioRecord = null;

	public static android.media.AudioRecord createAudioRecord(
			AudioConfig config) {

		// the record buffer is at least initBufferArgs KB
		recordBufferSize = Config.initBufferArgs * 1024;
		// The platform minimum is raised to the configured floor; for example, a 3584-byte minimum
		// with initBufferArgs of 4 becomes 4096 bytes.
		config.recordBufferSize = android.media.AudioRecord.getMinBufferSize(
				config.recordSampleRate, config.recordChannelConfig,
				config.recordAudioFormat);

		if (config.recordBufferSize < recordBufferSize) {
			config.recordBufferSize = recordBufferSize;
		}

		if (config.recordBufferSize == android.media.AudioRecord.ERROR) {
			return null;
		}

		if (config.recordBufferSize == android.media.AudioRecord.ERROR_BAD_VALUE) {
			return null;
		}

		try {
			audioRecord = new android.media.AudioRecord(config.audioSource,
					config.getRecordSampleRate(), config.recordChannelConfig,
					config.recordAudioFormat, config.recordBufferSize);
			// An uninitialized recorder is returned as null but stays in the static audioRecord
			// field.
			if (audioRecord.getState() != android.media.AudioRecord.STATE_INITIALIZED) {
				return null;
			}
		} catch (IllegalArgumentException e) {
			audioRecord = null;
		}
		return audioRecord;
	}

	public static AudioRecordAccess getRecorder() {
		return recorder;
	}

	public static synchronized int prepare(int samplerate) {
		Logger.log(TAG, "AudioUtils prepare " + samplerate);
		// Any previous pair is released first, so the old recorder is stopped before a new one is
		// opened at the new rate.
		stopAll();
		config = new AudioConfig(samplerate);
		try {
			playback = new AudioTrackPlayer(config);
			recorder = new AudioRecord2(config);
			recorder.startRecording();
			long start = SystemClock.elapsedRealtime();
			// Busy-waits for up to 2000 ms while holding the class lock. On timeout it returns -5
			// and leaves the new pair in place; any exception while building the pair returns -6.
			while (recorder.getState() != android.media.AudioRecord.RECORDSTATE_RECORDING) {
				long now = SystemClock.elapsedRealtime();
				if (now - start > 2000) {
					Logger.log(TAG, "wait for startRecordState too long!");
					return -5;
				}
			}
			Logger.log(TAG, "AudioUtils create Track AND Record Objects!");
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + samplerate);
		}
		return -6;
	}

	/**
	 * Stops the current recorder and returns a new one over the same config without storing it in
	 * recorder; returns null when prepare has never run.
	 */
	public static AudioRecordAccess rebuildRecorder() {
		if (recorder != null) {
			recorder.stop();
		}
		if (config != null) {
			return new AudioRecord2(config);
		}
		return null;
	}

	/**
	 * uninitAudio in DovilaApi sets this Config.timeOut ms in the past, while markStartTime stamps
	 * the current time.
	 */
	public static long startTime;

	public static void markStartTime() {
		startTime = SystemClock.elapsedRealtime();
	}

	public static boolean ready = false;

	public static Object trackLock = new Object();

	public static Object recordLock = new Object();

	public static void setReady(boolean r) {
		ready = r;
	}

	public static boolean isReady() {

		return ready;

	}

	public static synchronized boolean startAll() {
		try {
			if (playback != null) {
				playback.create();
			}
			if (recorder != null) {
				recorder.fetchInstance();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static synchronized boolean stopAll() {
		try {
			if (playback != null) {
				playback.release();
			}
			if (recorder != null) {
				recorder.stop();
			}
			Logger.log(TAG, "mAudioTrackAccess:" + playback);
			Logger.log(TAG, "mAudioRecordAccess:" + recorder);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
