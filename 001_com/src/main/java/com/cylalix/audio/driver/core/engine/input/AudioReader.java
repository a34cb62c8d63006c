/*
 * Fills a short[] with samples either from the audio capture device or from a raw file, chosen by
 * the static mode shared by all instances. openFile prepares the file stream. read dispatches on
 * mode, either starting recording on demand or converting little-endian byte pairs into samples.
 */
package com.cylalix.audio.driver.core.engine.input;

import com.cylalix.audio.driver.core.dovila.audio4.AudioCapture;
import com.cylalix.audio.driver.core.dovila.audio4.AudioUtils;
import com.cylalix.audio.driver.core.engine.util.Codec;
import com.cylalix.audio.driver.core.engine.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioReader {

	public static String tag = "DataInput";

	public static final int media_audio = 0x00;
	public static final int media_file = 0x01;

	public static String file;

	public static FileInputStream fis;

	public static int mode = media_audio;

	public AudioCapture audioRecord = null;

	/**
	 * Scratch byte buffer for file reads, so one call returns at most 2048 samples.
	 */
	public byte[] temp = new byte[4096];

	/**
	 * Closes any previous stream first. If opening fails, fis stays null and file-mode reads
	 * return 0.
	 */
	public static void openFile(String path) {
		file = path;
		try {
			if (fis != null) {
				fis.close();
			}
			fis = new FileInputStream(file);
		} catch (Exception e) {
			Logger.debug(tag, "创建fileinput失败");
			e.printStackTrace();
			fis = null;
		}
	}

	public static int getMode() {
		return mode;
	}

	public static void setMode(int mode) {
		AudioReader.mode = mode;
	}

	/**
	 * Returns false when no capture can be obtained or starting throws. startRecording is called
	 * only when getState() is 1.
	 */
	private boolean ensureRecording() {
		if (audioRecord == null && !prepareRecorder()) {
			Logger.error(tag, "audioRecord is null!");
			return false;
		}
		if (audioRecord.getState() == 1) { 
			try {
				audioRecord.startRecording();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public AudioCapture getRecorder() {
		return audioRecord;
	}

	public void initRecorder() {
		audioRecord = AudioUtils.getCapture();
	}

	public boolean prepareRecorder() {
		if (audioRecord == null) {
			audioRecord = AudioUtils.getCapture();
		}
		if (audioRecord == null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the number of samples stored from start on. It returns 0 when the source is
	 * unavailable, at end of file, or when the mode is neither constant.
	 */
	public int read(short[] pending, int start, int length) {
		int read = 0;
		switch (mode) {
		case media_audio:
			if (ensureRecording()) {
				read = audioRecord.read(pending, start, length);
			}
			break;
		case media_file:
			try {
				if (fis == null) {
					Logger.debug(tag, "fis is null!");
				} else {
					// Bytes to read are twice the sample count, capped at pending.length and at the
					// temp buffer size. For
					// example, length 1000 with a 4096-sample array reads 2000 bytes, giving 1000
					// samples.
					int toRead = Math.min(length * 2 > pending.length ? pending.length : length * 2, temp.length);
					int ret = fis.read(temp, 0, toRead);
					if (ret == -1) {
						return read;
					}
					int pos = start;
					// An odd byte count drops the last byte; for example, ret 7 yields 3 samples.
					for (int i = 0; i < ret / 2; ++i) {
						pending[pos++] = Codec.toShort(temp[i * 2], temp[i * 2 + 1]);
					}
					read = pos - start;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			break;
		default:
			break;
		}
		return read;
	}
}
