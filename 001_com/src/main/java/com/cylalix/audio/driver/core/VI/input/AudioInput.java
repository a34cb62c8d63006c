/*
 * Supplies 16-bit samples either from the shared recorder or from a raw PCM file, depending on the
 * static mode. openFile and setMode configure static state shared by every instance. Each instance
 * then calls readSamples, which in mic mode obtains and starts the recorder on first use. In file
 * mode it reads bytes into buf and converts them to little-endian shorts. readSamples returns the
 * number of samples written, and 0 when there is no source, on end of file, or for an unknown
 * mode.
 */
package com.cylalix.audio.driver.core.VI.input;

import android.media.AudioRecord;

import com.cylalix.audio.driver.core.VI.audio.AudioRecordAccess;
import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.util.ByteUtils;
import com.cylalix.audio.driver.core.VI.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioInput {
	public static String tag = "DataInput";

	public final static int MODE_MIC = 0;
	public final static int MODE_FILE = 1;
	public static FileInputStream fis;
	public static String filePath;

	public static int mode = 0;
	
	public AudioRecordAccess recorder = null;
	
	public byte[] buf = new byte[4096];


	public static void openFile(String filePath) {
		AudioInput.filePath = filePath;
		try {
			// Any earlier stream is closed first. If opening fails, fis is set to null, so
			// file-mode reads then return 0.
			if(fis != null) fis.close();
			
			fis = new FileInputStream(AudioInput.filePath);
			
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
		AudioInput.mode = mode;
	}
	
	/**
	 * Fetches the recorder lazily and starts recording when it reports the stopped value. It
	 * returns false if no recorder is available or startRecording throws, so readSamples returns
	 * 0.
	 */
	private boolean ensureRecording() {
		if(this.recorder == null) {
			if (!this.initRecorder()) {
				Logger.error(this.tag, "audioRecord is null!");
				return false;
			}
		}
		if(recorder.getState() 
    			== AudioRecord.RECORDSTATE_STOPPED) {
    		try {
				recorder.startRecording();
			}
			catch(Exception e) {
				e.printStackTrace();
				return false;
			}
    	}
		return true;
	}
	
	public AudioRecordAccess getRecorder(){
		return recorder;
	}
	
	public void reinitRecorder() {
		this.recorder = AudioUtils.getRecorder();
	}
	
	/**
	 * Keeps an existing recorder. Returns true only if one is held after the lookup.
	 * reinitRecorder, by contrast, always replaces it.
	 */
	public boolean initRecorder() {

		if(null == recorder) {
			recorder = AudioUtils.getRecorder();
		}
		if(recorder == null)
			return false;
		else
			return true;
	}

	public int readSamples(short[] fragment, int offset, int count) {


		int unReadNum = 0, len = 0;
		switch (mode) {

		case MODE_MIC:
			if (!ensureRecording()) {
				return 0;
			}
			else {
				return recorder.read(fragment, offset, count);
			}

		case MODE_FILE:
			try {
				if(fis == null) {
					Logger.debug(tag, "fis is null!");
					return 0;
				}

				// Each sample is two bytes, and the byte count is capped by fragment.length and buf.length.
				// Example: count 1000 with a fragment of length 600 reads at most 600 bytes,
				// giving 300 samples.
				unReadNum = count * 2;
				if(unReadNum > fragment.length)
					unReadNum = fragment.length;
				if(unReadNum > buf.length)
					unReadNum = buf.length;
				// An odd byte count leaves the last byte unconverted, because only len / 2 pairs
				// are read.
				len = fis.read(buf, 0, unReadNum);
				if (len == -1) {
					return 0;
				}


				// little-endian 16-bit PCM
				for (int i = 0; i < len / 2; i++) {
					fragment[offset++] = ByteUtils.toShort(buf[2 * i],
							buf[2 * i + 1]);
				}

			} catch (IOException e) {
				e.printStackTrace();
				// Only read can throw here, and it does so before len is assigned, so this returns
				// 0.
				return len / 2;
			}
			return len / 2;
		}

		return len;
	}

}
