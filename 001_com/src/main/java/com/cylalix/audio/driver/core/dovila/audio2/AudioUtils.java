/*
 * Static holder for the shared playback and recording channels. prepare stops any old channels,
 * builds a fresh AudioConfig for the sample rate, and constructs an AudioPlayer and an
 * AudioRecorder, which call createTrack and createRecord here. It then waits up to 2000 ms for
 * recording to start. startPlayback and stopPlayback recreate or release the platform objects
 * inside those same wrappers. restartRecorder returns a new recorder built on the saved config.
 * The statics audioTrack and audioRecord keep the most recently created platform objects.
 */
package com.cylalix.audio.driver.core.dovila.audio2;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.util2.Config;
import com.cylalix.audio.driver.core.util2.Logger;

public class AudioUtils {
	public static String TAG = "AudioUtils";
	public static int minTrackBufferSize = 0;
	/**
	 * 录音缓存区尺寸
	 */
	public static int recordBufferSize = Config.initBufferArgs << 10;

	public static AudioOutput outputChannel = null;

	public static AudioTrack audioTrack = null;
	public static boolean ready = false;
	public static Object trackLock = new Object();
	public static Object recordLock = new Object();
	public static AudioRecord audioRecord = null;

	/**
	 * 置准备数据
	 * 
	 * @param r
	 */
	public static void setReady(boolean r) {
		ready = r;
	}

	public static boolean isReady() {
		return ready;
	}

	public static int getMinTrackBufferSize() {
		return minTrackBufferSize;
	}

	/**
	 * 创建播放通道
	 * 
	 * @param param
	 * @return 创建失败返回null
	 */
	public static AudioTrack createTrack(AudioConfig param) {
		// The platform minimum is stored both here and in the config. The track is built with that
		// minimum times Config.initTrackBufferArgs, so a 4096-byte minimum with a multiplier of 2
		// gives 8192 bytes.
		minTrackBufferSize = param.minBufferSize = AudioTrack.getMinBufferSize(
				param.sampleRate, param.channelConfig, param.audioFormat);
		if (minTrackBufferSize == -1 && minTrackBufferSize == -2) {
			param.minBufferSize = 0;
			return null;
		} else {
			try {
				audioTrack = new AudioTrack(param.audioSource,
						param.sampleRate, param.channelConfig,
						param.audioFormat, minTrackBufferSize * Config.initTrackBufferArgs,
						param.trackMode);
			} catch (IllegalArgumentException ex) {
				audioTrack = null;
			}
			// A track that fails to initialize is released and null is returned, so the
			// AudioPlayer ends up holding no track.
			if (audioTrack == null
					|| audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				if (audioTrack != null) {
					audioTrack.release();
					audioTrack = null;
				}
			}
			return audioTrack;
		}
	}

	public static synchronized AudioOutput getOutput() {
		return outputChannel;
	}

	/**
	 * 创建录音通道
	 * 
	 * @param param
	 * @return 创建失败返回null
	 */
	public static AudioRecord createRecord(AudioConfig param) {
		// Re-read from Config on each call, so a setInitBufferArgs change takes effect at the next
		// record creation.
		recordBufferSize = Config.initBufferArgs << 10;
		param.recordBufferSize = AudioRecord.getMinBufferSize(
				param.recordSampleRate, param.recordChannelConfig,
				param.recordAudioFormat);

		// The buffer is raised to at least the configured size: a platform minimum of 3528 with
		// initBufferArgs 8 becomes 8192.
		if (param.recordBufferSize < recordBufferSize)
			param.recordBufferSize = recordBufferSize;
		if (param.recordBufferSize == -1 || param.recordBufferSize == -2)
			return null;
		else {
			int state;
			try {
				audioRecord = new AudioRecord(param.recordSource,
						param.recordSampleRate, param.recordChannelConfig,
						param.recordAudioFormat, param.recordBufferSize);
				state = audioRecord.getState();
			} catch (IllegalArgumentException ex) {
				audioRecord = null;
				return audioRecord;
			}

			// Only an initialized record is returned; otherwise the caller gets null.
			if (state != AudioRecord.STATE_INITIALIZED) {
				return null;
			} else {
				return audioRecord;
			}

		}

	}

	public static AudioConfig config = null;
	public static AudioInput recorder = null;

	public static AudioInput getRecorder() {
		return recorder;
	}

	/**
	 * 初始化准备
	 * 
	 * @param samplerate
	 *            采样频率
	 * @return 成功执行返回1，失败<0
	 */
	public static synchronized int prepare(int samplerate) {
		Logger.debug(TAG, "AudioUtils prepare "+samplerate);
		// The previous track and record are released before new ones are created for the new
		// sample rate.
		stopPlayback();
		// 创建音频配置
		config = new AudioConfig(samplerate);
		try {
			// 创建播放通道
			outputChannel = new AudioPlayer(config);
			// 创建录音通道
			recorder = new AudioRecorder(config);
			// 启动录音设备
			recorder.startRecording();
			long startTime = SystemClock.elapsedRealtime();
			// 等待录音就绪
			while (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				long now = SystemClock.elapsedRealtime();
				if (now - startTime > 2000) {
					Logger.debug(TAG, "wait for startRecordState too long!");
					return -5;
				}
			}
			Logger.debug(TAG, "AudioUtils create Track AND Record Objects!");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:"
					+ samplerate);
			return -6;
		}
		return 1;
	}

	/**
	 * 复位读取通道
	 */
	public static AudioInput restartRecorder() {
		if (recorder != null) {
			recorder.stop();
		}
		if (config != null) {
			return new AudioRecorder(config);
		}
		return null;
	}

	/**
	 * Set from elapsedRealtime by updateTimestamp; uninitAudio sets it Config.timeout milliseconds
	 * into the past.
	 */
	public static long lastTime;

	/**
	 * 记录当前时间
	 */
	public static void updateTimestamp() {
		lastTime = SystemClock.elapsedRealtime();
	}

	/**
	 * 启动录音和播放
	 * 
	 * @return 成功返回true
	 */
	public static synchronized boolean startPlayback() {
		boolean result = false;
		try {
			if (outputChannel != null) {
				// create and start do nothing while a track or record still exists, so only
				// released ones are rebuilt. A false result from recorder.start does not change
				// this method's result.
				outputChannel.create();
			}
			if (recorder != null) {
				recorder.start();
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 结束录音和播放
	 */
	public static synchronized boolean stopPlayback() {
		boolean result = false;
		try {
			// Releases the platform track and record but keeps both wrapper objects, which
			// startPlayback needs in order to rebuild them.
			if (outputChannel != null) {
				outputChannel.release();
			}
			if (recorder != null) {
				recorder.stop();
			}
			Logger.debug(TAG, "mAudioTrackAccess:" + outputChannel);
			Logger.debug(TAG, "mAudioRecordAccess:" + recorder);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
