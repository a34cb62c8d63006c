/*
 * Supplies 16-bit samples from either a live recorder or a file, chosen by the static mode. In
 * record mode readAudio fetches the recorder from AudioUtils on demand and starts it before
 * reading. In file mode it reads little-endian byte pairs from one static stream set by openFile
 * and shared by every instance. readAudio returns the number of samples written from start, and 0
 * when no source is available or the file is exhausted.
 */
package com.cylalix.audio.driver.core.dovila.debug;

import com.cylalix.audio.driver.core.dovila.device.AudioCapture;
import com.cylalix.audio.driver.core.dovila.device.AudioUtils;
import com.cylalix.audio.driver.core.dovila.util.Log2;
import com.cylalix.audio.driver.core.dovila.util.PacketCodec;

import java.io.FileInputStream;
import java.io.IOException;

//音频数据输入：录音或从pcm文件读取
public class AudioSource {
	public static String TAG = "DataInput";
	public static final int MODE_RECORD = 0;
	public static final int MODE_FILE = 1;
	/**
	 * Static, so a change affects every instance.
	 */
	public static int mode = MODE_RECORD;
	public static String filePath;
	public static FileInputStream fileStream;
	public AudioCapture recorder = null;
	public byte[] buffer = new byte[4096];

	/**
	 * Any stream already open is closed first. If opening fails, fileStream is left null and
	 * file-mode reads return 0.
	 */
	public static void openFile(String file){
		filePath = file;
		try {
			if (fileStream != null) {
				fileStream.close();
			}
			fileStream = new FileInputStream(filePath);
		} catch (Exception e) {
			Log2.log(TAG, "创建fileinput失败");
			e.printStackTrace();
			fileStream = null;
		}
	}

	public static int getMode(){
		return mode;
	}

	public static void setMode(int mod){
		mode = mod;
	}

	/**
	 * Returns false when no recorder can be obtained or startRecording throws. A recorder whose
	 * recording state is 1 is started first; any other state is read as is.
	 */
	private boolean prepareRecorder(){
		if (recorder == null) {
			if (!ensureRecorder()) {
				Log2.logError(TAG, "audioRecord is null!");
				return false;
			}
		}
		if(recorder!= null && recorder.getRecordingState()== 1){
			try {
				recorder.startRecording();
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
		}
		return true;
	}

	
	public AudioCapture getRecorder(){
		return this.recorder;
	}
	
	/**
	 * Replaces the current recorder unconditionally, even with null.
	 */
	public void initRecorder(){
		recorder = AudioUtils.getRecorder();
	}
	
	//确保recorder不为空
	public boolean ensureRecorder(){
		if (recorder == null) {
			//获取一次recorder
			recorder = AudioUtils.getRecorder();
		}
		if (recorder == null) {
			return false;
		}
		return true;
	}
	
	public int readAudio(short[] sdata, int start, int size){
		int length = 0;
		if (mode == MODE_RECORD) {
			if (prepareRecorder()) {
				length = recorder.read(sdata,start,size);
			}
		} else if (mode == MODE_FILE) {
			try {
				if (fileStream == null) {
					Log2.log(TAG, "fis is null!");
					return 0;
				}
				int bytesReaded = 0;
				// Two bytes per sample, so size 1000 asks for 2000 bytes, but never more than
				// sdata.length or buffer.length.
				int tempSize = size * 2;
				if (tempSize > sdata.length) {
					tempSize = sdata.length;
				}
				// The 4096-byte buffer caps one call at 2048 samples: size 3000 asks for 6000
				// bytes, which becomes 4096 when sdata holds at least that many.
				if (tempSize > buffer.length) {
					tempSize = buffer.length;
				}
				bytesReaded = fileStream.read(buffer, 0, tempSize);
				if (bytesReaded == -1 ) {
					return 0;
				}
				int index = start;
				// An odd trailing byte in bytesReaded is dropped.
				for (int i=0;i<bytesReaded/2;i++) {
					sdata[index++] = PacketCodec.bytesToShort(buffer[2*i], buffer[2*i+1]);
				}
				
				length = index - start;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
		}
		return length;
	}
}
