/*
 * Reads PCM from AudioInput in 44-sample chunks and passes copies to the decoder's send queue,
 * holding AudioUtils.trackLock for each iteration. After each read it checks the decoder's state
 * and command; on a resend, retransmit, success or timeout it pauses by waiting on trackLock until
 * another thread notifies it. When the audio track is not ready it also waits on trackLock before
 * reading.
 */
package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.reflect.FileUtilsReflect;
import com.cylalix.audio.driver.core.VI.input.AudioInput;
import com.cylalix.audio.driver.core.VI.util.Config;
import com.cylalix.audio.driver.core.VI.util.Logger;
import com.cylalix.audio.driver.core.VI.util.TimeStats;

public class ReceiveThread extends Thread {
	public static final String RECEIVE_THREAD_NAME = "ReceiveThread";

	public static final int STATE_READY = 1;
	public static final int STATE_STOP = -1;
	public static final int STATE_IDLE = 0;

	public int decodeResult = -1;
	public AudioInput reader = new AudioInput();
	public DecodeManager decoder = null;

	public boolean paused = false;

	/**
	 * readBuffer is sized from this once at construction, so changing it later does not resize the
	 * buffer.
	 */
	public int bufferSize = 44;
	/**
	 * Holds one of the STATE_* values and is read and written under this object's monitor.
	 */
	public int receiveState = 0;

	public short[] readBuffer = new short[bufferSize];

	/**
	 * volatile so a stopReceiving call from another thread ends run after the current iteration.
	 */
	public volatile boolean stopped = false;

	public ReceiveThread(DecodeManager decoder) {
		this.decoder = decoder;
	}

	public AudioInput getReader() {
		return reader;
	}

	public int getReceiveState() {
		synchronized (this) {
			return receiveState;
		}
	}

	public void setReceiveState(int state) {
		synchronized (this) {
			receiveState = state;
		}
	}

	public void stopReceiving() {
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	public int getDecodeResult() {
		return decodeResult;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@Override
	public void run() {

		while (!stopped) {
			// trackLock must be held for the whole iteration because waitForResume calls notify
			// and wait on it.
			synchronized (AudioUtils.trackLock) {
				if (!AudioUtils.isReady()) {
					try {
						setReceiveState(STATE_STOP);
						AudioUtils.trackLock.wait();
						setReceiveState(STATE_READY);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				TimeStats.markReceiveStart();
				// 等待其他线程释放recordLock
				synchronized (AudioUtils.recordLock) {
				}
				// readBuffer is reused on every read, so pushDecoded copies from it before the
				// next call.
				int length = reader.readSamples(readBuffer, 0, bufferSize);

				if (length > 0) {
					TimeStats.pendingCount++;
					// pendingCount grows on every read, empty or not, and one line is logged per
					// 2000 reads.
					if (TimeStats.pendingCount % 2000 == 0) {
						Logger.debug("ReceiveThread", "read buffer:" + length);
					}
				}
				else {
					TimeStats.pendingCount++;
					if (TimeStats.pendingCount % 2000 == 0) {
						Logger.debug("ReceiveThread", "read buffer:" + length);
					}
				}

				pushDecoded(length);

				// Order matters: a resend or retransmit pause skips the success and timeout checks
				// for this iteration.
				if (handleResend()) {
					continue;
				}

				if (handleRetransmit()) {
					continue;
				}

				handleDecodeSuccess();
				handleTimeout();
			}
		}

	}

	private boolean handleResend() {
		if (decoder.state == 2) {
			Logger.info("ReceiveThread", "处理重发帧,暂停接收线程");
			waitForResume();

			return true;
		}
		return false;
	}

	private boolean handleRetransmit() {
		if (decoder.getCommand() == 4) {
			Logger.info("ReceiveThread", "处理重发,暂停接收线程");
			waitForResume();

			return true;
		}
		return false;
	}

	/**
	 * Acts only when decoder.state is 0 and samples were read; a fresh array is queued so the
	 * consumer never sees readBuffer change, and notify wakes one thread waiting on sendQueue.
	 */
	private void pushDecoded(int length) {
		if (decoder.state == 0 && length > 0) {
			decoder.errorCount += length;

			short[] decodes = new short[length];
			System.arraycopy(readBuffer, 0, decodes, 0, decodes.length);

			if (Config.fileSaveMode != Config.MODE_OFF) {
				try {
					FileUtilsReflect.appendData((short[]) decodes.clone());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			TimeStats.markReceiveEnd();

			synchronized (decoder.sendQueue) {
				decoder.sendQueue.add(decodes);
				decoder.sendQueue.notify();
			}
		}
	}

	private void handleTimeout() {
		if (decoder.getCommand() == 3) {
			Logger.debug("ReceiveThread", "do Timeout!");

			// Marking the track not ready makes the next iteration wait on trackLock again unless
			// another thread has set it ready before notifying.
			AudioUtils.setReady(false);

			Logger.info(RECEIVE_THREAD_NAME, "通讯超时");
			TimeStats.markDecodeEnd();
			TimeStats.endFrame();

			waitForResume();
		}
	}

	private void handleDecodeSuccess() {
		if (decoder.state == 1) {
			Logger.debug("ReceiveThread", "decode success");
			decoder.setCommand(1);
			TimeStats.markDecodeEnd();
			TimeStats.endFrame();

			waitForResume();
		}
	}

	/**
	 * Caller must hold trackLock; notify wakes one waiter, then wait releases the lock until
	 * another thread notifies, after which the read loop resumes.
	 */
	private void waitForResume() {
		AudioUtils.trackLock.notify();
		try {
			setReceiveState(STATE_STOP);
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
