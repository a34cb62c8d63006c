/*
 * Keeps the one shared AudioConfig and its track and record wrappers in static fields. prepare
 * builds all three for a sample rate and waits for recording to start. stopAll and startAll,
 * called from DovilaApi's uninitAudio and initAudio, release and re-create the underlying Android
 * objects while keeping the wrappers. The wrappers call createAudioTrack and createAudioRecord,
 * which size buffers from Config and write the sizes back into the config.
 */
package com.cylalix.audio.driver.core.IV.session;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Logger;

public class AudioUtils {
	 public static String TAG = "AudioUtils";
	 public static int bufferSize = 0; 
	 /**
	  * Config.initBufferArgs in KiB, so 4 becomes 4096 bytes; recomputed on each createAudioRecord
	  * call.
	  */
	 public static int bufferBytes = Config.initBufferArgs<<10;
	 public static AudioSink trackControl = null;
	 public static AudioTrack audioTrack = null;
	 public static boolean audioReady = false; 
	 public static Object trackLock = new Object();
	 public static Object recordLock = new Object();
     public static long timeMarker;//超时标记物
     public static AudioConfig recordConfig = null;
     public static AudioRecorder recordControl = null;
     public static AudioRecord audioRecord = null;
     public static void setReady(boolean b) {
    	 audioReady = b;
     }
     public static boolean isReady() {
    	 return audioReady;
     }
     
     public static int getBufferSize() {
    	 return AudioUtils.bufferSize;
     }
     
	 public static AudioTrack createAudioTrack(AudioConfig config) {//负责创建资源
		 // The track buffer is the platform minimum times Config.initTrackBufferArgs; a 4096-byte
		 // minimum with multiplier 2 gives 8192 bytes.
		 bufferSize =  AudioTrack.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
		 config.minBufferSize = bufferSize;
		 if(config.minBufferSize == AudioRecord.ERROR_BAD_VALUE ||config.minBufferSize == AudioRecord.ERROR) {
			 config.minBufferSize = 0;
			 return null;
		 }
		 
		 try {
			 audioTrack = new AudioTrack(config.streamType, config.sampleRate, config.channelConfig, config.audioFormat, bufferSize*Config.initTrackBufferArgs, config.mode);
		 } catch(IllegalArgumentException e) {
			 audioTrack = null;
		 }
		 
		 // A track that exists but is not initialized is released, so the result is null or an
		 // initialized track.
		 if(audioTrack == null || audioTrack.getState()!= AudioRecord.STATE_INITIALIZED) {
			if(audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
		 }
		 
		 return audioTrack;
	 }

	public synchronized static AudioSink getTrackControl() {
		return trackControl;
	}
	
	public static AudioRecord createAudioRecord(AudioConfig config) {
		 bufferBytes=Config.initBufferArgs<<10;
		 config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate, config.recordChannelConfig, config.recordFormat);
		 // The platform minimum is raised to bufferBytes: 3584 becomes 4096 when initBufferArgs is
		 // 4.
		 if(config.recordBufferSize < bufferBytes) {//bytes
			 config.recordBufferSize = bufferBytes;
		 }
		 if(config.recordBufferSize == AudioRecord.ERROR_BAD_VALUE ||config.recordBufferSize == AudioRecord.ERROR) {
			 return null;
		 }
		 
		 try {
			 audioRecord = new AudioRecord(config.audioSource, config.recordSampleRate, config.recordChannelConfig, config.recordFormat, config.recordBufferSize);
			 if(audioRecord.getState()!= AudioRecord.STATE_INITIALIZED) {
				return null;
			 }
		 } catch(IllegalArgumentException e) {
			 audioRecord = null; 
		 }
		 
		 return audioRecord;
	}
	
	public static AudioRecorder getRecordControl() {
		return recordControl;
	}
	
	public synchronized static int prepare(int sampleRate) {
		Logger.log(TAG, "AudioUtils prepare " + sampleRate);
		// Objects from an earlier prepare are released first; the new wrappers create their
		// Android objects in their constructors.
		stopAll();
		
		recordConfig = new AudioConfig(sampleRate);
		try {
			trackControl = new AudioTrackWrapper(recordConfig);
			recordControl = new AudioRecordWrapper(recordConfig);
			// prepare record resource
			recordControl.startRecording();
			long startTime = SystemClock.elapsedRealtime();//若等待打开录音设备太长,则认为被其他应用程序正在使用
			// Waits up to 2000 ms and returns -5 on timeout, -6 if creating or starting throws,
			// and 1 otherwise.
			while (recordControl.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING) {
				long spendTime = SystemClock.elapsedRealtime() - startTime;
				if(spendTime > 2000) {
					Logger.log(TAG, "wait for startRecordState too long!");
					return -5;
				}
			}
			Logger.log(TAG, "AudioUtils create Track AND Record Objects!");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:"+sampleRate);
			return -6;
		}
		return 1;
	}
	
	/**
	 * Returns a new wrapper on the same config without storing it in recordControl; returns null
	 * when no config has been built.
	 */
	public static AudioRecorder rebuildRecord() {
		if(recordControl != null) {
			recordControl.releaseRecorder();
		}
		
		if(recordConfig != null) {
			return new AudioRecordWrapper(recordConfig);
		}
		return null;
	}
	
	public static void markTime() {
		timeMarker = SystemClock.elapsedRealtime();
	}
	
	/**
	 * initTrack and initRecorder create only what is missing, and their results are ignored;
	 * returns true unless one throws.
	 */
	public synchronized static boolean startAll() {
		try {
			 if(trackControl != null) {
				 trackControl.initTrack();
			 }
			 if(recordControl != null) {
				 recordControl.initRecorder();
			 }
			 return true;
		 } catch (Exception e) {
			 e.printStackTrace();
			 return false;
		 }	
	}
	
	/**
	 * Keeps the wrappers and config, so startAll can rebuild from them.
	 */
	public synchronized static boolean stopAll() {
		try {
			 if(trackControl != null) {
				 trackControl.releaseTrack();
			 }
			 if(recordControl != null) {
				 recordControl.releaseRecorder();
			 }
			 
			 Logger.log(TAG, "mAudioTrackAccess:" + trackControl);
			 Logger.log(TAG, "mAudioRecordAccess:" + recordControl);
			 return true;
		 } catch (Exception e) {
			 e.printStackTrace();
			 return false;
		 }	
	}
}
