/*
 * Reads blocks of audio samples on its own thread and queues them for decoding, pausing whenever
 * recording stops or the DecodeManager reports a result. Each loop pass holds
 * AudioUtils.trackLock: it waits while not recording, reads up to bufferSize samples, hands a copy
 * to the manager, then checks decodeState and the command state. waitForResume notifies one other
 * waiter on trackLock and blocks until notified, with mode at STOP_SIGNAL meanwhile.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.input.AudioSource;
import com.cylalix.audio.driver.core.reflect.FileUtilsBridge;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.PerfTimer;

/**
 * 接收线程 负责读取音频数据并送入解码队列
 *
 */
public class FrameReceiveThread extends Thread {
	public static final String THREAD_NAME = "ReceiveThread";

	public static final int STOP_SIGNAL =  -1;
	public static final int IDLE_SIGNAL = 0;
	public static final int RESUME_SIGNAL = 1;

	public static int bufferSize = 4096;

	public int lastDecodeIndex;
	public AudioSource reader;
	public DecodeManager owner;
	public boolean paused;
	public int mode;
	public short[] sampleBuffer;
	/**
	 * Checked once per loop pass, so a thread waiting on trackLock does not see it until it is
	 * notified.
	 */
	public volatile boolean stopped;

	public FrameReceiveThread(DecodeManager dm) {
		lastDecodeIndex = -1;
		reader = new AudioSource();
		owner = null;
		paused = false;
		mode = 0;
		sampleBuffer = new short[bufferSize];
		stopped = false;
		owner = dm;
	}

	/**
	 * The empty block blocks until no other thread holds owner.waveLock, then goes on without
	 * keeping it.
	 */
	private void waitForLock() {
		synchronized (owner.waveLock) {
		}
	}

	private boolean checkResendPause() {
		if (owner.decodeState == 2) {
			Logger.error("ReceiveThread", "处理重发帧,暂停接收线程");
			waitForResume();
			return true;
		}
		return false;
	}

	private boolean checkRetransmitPause() {
		if (owner.getCmdState() == 4) {
			Logger.error("ReceiveThread", "处理重发,暂停接收线程");
			waitForResume();
			return true;
		}
		return false;
	}

	/**
	 * Samples are queued only while decodeState is 0. The copy is sized to readCount, so the
	 * reused sampleBuffer's leftover tail is not passed on, and owner.mode adds up the samples
	 * delivered.
	 */
	private void deliverSamples(int readCount) {
		if (owner.decodeState == 0 && readCount > 0) {
			owner.mode += readCount;
			short[] samples = new short[readCount];
			System.arraycopy(sampleBuffer, 0, samples, 0, readCount);
			if (AudioSource.getMode() != AudioSource.MODE_FILE){
				try {
					// Outside file mode a second copy goes to FileUtilsBridge; an exception there
					// is printed and delivery still goes ahead.
					FileUtilsBridge.appendData(samples.clone());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			PerfTimer.markRecvEnd();
			synchronized (owner.sampleQueue) {
				owner.addSamples(samples);
			}
		}
	}

	private void handleTimeout() {
		if (owner.getCmdState() == 3) {
			Logger.debug("ReceiveThread", "do Timeout!");
			AudioUtils.setRecordingFlag(false);
			Logger.error("ReceiveThread", "通讯超时");
			PerfTimer.markDecodeEnd();
			PerfTimer.markSingleEnd();
			waitForResume();
		}
	}

	private void handleDecodeSuccess() {
		if (owner.decodeState == 1) {
			Logger.debug("ReceiveThread", "decode success");
			owner.setCmdState(1);
			PerfTimer.markDecodeEnd();
			PerfTimer.markSingleEnd();
			waitForResume();
		}
	}

	/**
	 * Must run while holding AudioUtils.trackLock, as each caller inside run() does; otherwise
	 * notify and wait throw IllegalMonitorStateException.
	 */
	private void waitForResume() {
		AudioUtils.trackLock.notify();
		try {
			setMode(STOP_SIGNAL);
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public AudioSource getReader() {
		return reader;
	}

	public synchronized int getMode() {
		return mode;
	}

	public synchronized void setMode(int mode) {
		this.mode = mode;
	}

	public void requestStop() {
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	public int getLastDecodeIndex() {
		return lastDecodeIndex;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/*
	 * 读取音频数据送入解码队列,并处理解码结果
	 */
	@Override
	public void run() {

		while (!stopped) {
			synchronized (AudioUtils.trackLock) {
				// With recording off, the thread parks with mode STOP_SIGNAL and sets
				// RESUME_SIGNAL once notified.
				if (!AudioUtils.isRecording()) {
					try {
						setMode(STOP_SIGNAL);
						AudioUtils.trackLock.wait();
						setMode(RESUME_SIGNAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				PerfTimer.markRecvStart();
				// The empty block waits until no other thread holds AudioUtils.recordLock before
				// reading.
				synchronized (AudioUtils.recordLock) {
				}

				int readCount = reader.read(sampleBuffer, 0, bufferSize);
				deliverSamples(readCount);
				waitForLock();
				// After a resend or retransmit pause the loop restarts, skipping the success and
				// timeout checks for this block.
				if (checkResendPause() || checkRetransmitPause()) {
					continue;
				}

				handleDecodeSuccess();
				handleTimeout();
			}
		}
	}
}
