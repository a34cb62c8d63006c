/*
 * Wraps one AudioRecord built from an AudioConfig and starts recording at construction. start
 * builds the record, starts it, and busy-waits up to 2000 ms for the recording state. If
 * startRecording throws, it releases the record and returns false. stop releases the record so the
 * next start builds a new one. read returns -2 and getRecordingState returns -3 when no record
 * exists.
 */
package com.cylalix.audio.driver.core.dovila.audio2;

import android.media.AudioRecord;
import android.os.SystemClock;

public class AudioRecorder implements AudioInput {
	public AudioConfig config;
	public AudioRecord audioRecord = null;

	public AudioRecorder(AudioConfig config) {
		this.config = config;
		start();
	}

	@Override
	public synchronized boolean start() {
		if (audioRecord == null) {
			audioRecord = AudioUtils.createRecord(config);
			// startRecording throws when createRecord returned null or an uninitialized record;
			// the catch below then clears the field so a later start can retry.
			try {
				startRecording();
				long oldTime = SystemClock.elapsedRealtime();
				// Spins without sleeping until the platform reports RECORDSTATE_RECORDING or 2000
				// ms pass.
				while (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					if (SystemClock.elapsedRealtime() - oldTime > 2000) {
						System.out.println("recording resource is occupied.");
						return false;
					}
				}
				System.out.println("录音资源准备完成");
			} catch (Exception e) {
				e.printStackTrace();
				if (audioRecord != null) {
					audioRecord.release();
					audioRecord = null;
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized boolean stop() {
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
		return true;
	}

	@Override
	public synchronized int read(short[] buffer, int offset, int count) {
		if (audioRecord != null)
			return audioRecord.read(buffer, offset, count);
		else {
			return -2;
		}
	}

	@Override
	public int getRecordingState() {
		if (audioRecord != null) {

			return audioRecord.getRecordingState();
		} else {
			return -3;
		}
	}

	@Override
	public synchronized void startRecording() {
		// Throwing through sneakyThrow lets a checked Exception leave this method even though it
		// declares no throws clause.
		if (audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			// 不声明受检异常，直接抛出 Exception
			throw AudioRecorder.<RuntimeException>sneakyThrow(new Exception(
					"startRecording failed!"));
		}
		audioRecord.startRecording();
	}

	/**
	 * The cast to the inferred unchecked type T lets any Throwable escape unchecked. The declared
	 * RuntimeException return type exists only so callers can write "throw", which the compiler
	 * requires to see the branch end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
