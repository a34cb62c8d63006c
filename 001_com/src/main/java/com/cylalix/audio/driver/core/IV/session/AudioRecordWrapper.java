/*
 * Owns one AudioRecord built from a shared AudioConfig, which the constructor creates and starts.
 * Releasing nulls it so a later initRecorder builds a fresh one. While no recorder exists, read
 * returns -2 and getRecordingState returns -3.
 */
package com.cylalix.audio.driver.core.IV.session;

import android.media.AudioRecord;
import android.os.SystemClock;

public class AudioRecordWrapper implements AudioRecorder {
	public AudioRecord recorder = null;
	public AudioConfig config;
	public AudioRecordWrapper(AudioConfig config) {
		this.config = config;
		initRecorder();
	}
	@Override
	public synchronized boolean initRecorder() {
		if (recorder == null) {
			recorder = AudioUtils.createAudioRecord(config);
			try {
				startRecording();
				long startTime = SystemClock.elapsedRealtime();//若等待打开录音设备太长,则认为被其他应用程序正在使用
				// Busy-waits up to 2000 ms for the recorder to report RECORDSTATE_RECORDING and
				// returns false after that.
				while (recorder.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING) {
					long spendTime = SystemClock.elapsedRealtime() - startTime;
					if(spendTime > 2000) {
						System.out.println("recording resource is occupied.");
						return false;
					}
				}
				System.out.println("录音资源准备完成");
			} catch (Exception e) {
				// A null or uninitialized recorder throws from startRecording and ends up here; it
				// is released and the method returns false.
				e.printStackTrace();
				if (recorder != null) recorder.release();
				recorder = null;
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized boolean releaseRecorder() {
		if(recorder != null) {
			// stop comes before release, and the field is nulled so initRecorder creates a new
			// recorder next time.
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		return true;
	}

	@Override
	public synchronized int read(short[] data, int start, int len) {
		if(recorder != null) {//在此判断是否不为null,那么在外部就不需要判断
			return recorder.read(data, start, len);
		} else 
			return -2;
	}

	@Override
	public int getRecordingState() {
		if (recorder != null) 
			return recorder.getRecordingState();
		else 
			return -3;
	}

	@Override
	public synchronized void startRecording() {
		try{
			// A missing or uninitialized recorder becomes an Exception that sneakyThrow rethrows
			// unchanged without a throws clause, so callers such as AudioUtils.prepare catch
			// Exception.
			if (recorder != null && recorder.getState()!=AudioRecord.STATE_UNINITIALIZED) 
				recorder.startRecording();
			else 
				throw new Exception("startRecording failed!");
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	//不声明受检异常,直接抛出原异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
