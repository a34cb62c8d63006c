/*
 * Runs one request/reply exchange over audio. transCommand wraps and CRC-tags a command, has
 * WaveGenerator turn it into samples for the SendThread, and then blocks in waitResult, which
 * polls cmdState and decodeState until a reply, a failure or a timeout. Recorded packs reach the
 * FrameFindThread that DecodeFactory picked through sampleQueue, and onReceive stores accepted
 * frames in recvBuffer and sets decodeState. CRC or id mismatches ask for a tail wave, timeouts
 * resend the whole wave, and both draw on the same retryLeft budget. start must run before
 * transCommand so that the sender, receiver and decoder threads exist.
 */
package com.cylalix.audio.driver.core.decode;

import android.os.SystemClock;
import android.util.Log;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.reflect.FileUtilsBridge;
import com.cylalix.audio.driver.core.util.Config;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.ProtocolUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Observable;

public class DecodeManager extends Observable {
	public static final String TAG = "DecodeManager";

	public static final int STATE_TIMEOUT = -1;
	public static final int STATE_ERROR = -3;

	public static final int STATE_IDLE = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_RESEND = 2;
	public static final int STATE_FAILED = 3;
	public static final int STATE_RETRY = 4;
	/**
	 * Static, so every instance shares it. It is incremented once per finished command, on every
	 * return path of waitResult, and wraps as a byte. When Config.cmdPrefix is set, onReceive
	 * checks replies against it.
	 */
	public static byte sendId = 0;
	public static final int MAX_RETRY = 5;
	public int sampleRate, mode = 0;
	/**
	 * Reset to MAX_RETRY per command and decremented by both retryOrFail and the timeout branch,
	 * so together they allow at most five retries.
	 */
	public int retryLeft = 0;
	public int decodeState = STATE_IDLE;
	public int cmdState = STATE_IDLE;
	public int recvLength;
	public int pendingCount = 0;
	/**
	 * Holds the last accepted frame, which waitResult copies out, so a frame longer than 2048
	 * bytes cannot be stored.
	 */
	public byte[] recvBuffer = new byte[2048];
	/**
	 * Cleared while changeBaudrate waits for the old decoder, and left false if it gives up.
	 */
	public boolean ready = true;
	public Object queueLock = new Object();
	public LinkedList sampleQueue = new LinkedList();
	/**
	 * Keeps a clone of every pack so the amplitude pass in waitResult can decode them again. reset
	 * empties it per command.
	 */
	public LinkedList waveQueue = new LinkedList();
	public FrameFindThread decoderThread = null;

	public SendThread sender = new SendThread(this);
	public FrameReceiveThread receiver = new FrameReceiveThread(this);
	public WaveGenerator waveGenerator = new WaveGenerator();
	public int baudType = 0;
	public short[] sendWave = null;
	public byte[] sendBytes = null;
	public int sampleCount = 0;
	public boolean firstFlag = true;
	public Object waveLock = new Object();

	public DecodeManager(int sampleRate) {
		Logger.info(TAG, "create DM!" + this);
		this.sampleRate = sampleRate;
	}

	/**
	 * No decoder counts as done, so changeBaudrate can install one without waiting.
	 */
	private boolean isDecoderDone() {
		if (decoderThread != null) {
			return decoderThread.getState() == Thread.State.TERMINATED;
		}
		return true;
	}

	public void setDecodeState(int value) {
		Logger.debug(TAG, "set  decodeState:" + value);
		decodeState = value;
	}

	/**
	 * Object.notify needs the caller to hold sampleQueue's monitor, as changeBaudrate does around
	 * its own add.
	 */
	public void addSamples(short[] pack) {
		this.waveQueue.add(pack.clone());
		this.sampleQueue.add(pack);
		this.sampleQueue.notify();
	}

	public int getDecodeState() {
		return decodeState;
	}

	public synchronized int getCmdState() {
		return cmdState;
	}

	public void setCmdState(int value) {
		cmdState = value;
	}

	/**
	 * Returns AudioUtils.prepare's result, or -4 if the settle wait is interrupted. A missing
	 * decoder only logs and does not change the result.
	 */
	public int start(int baudType, int sampleRate) {
		int ret = AudioUtils.prepare(sampleRate);
		this.baudType = baudType;
		sender.start();
		sender.getCmdState();
		receiver.start();
		decoderThread = DecodeFactory.createDecoder(sampleRate, baudType,
				this.sampleQueue, this);
		if (decoderThread != null) {
			decoderThread.start();
		} else {
			Logger.debug(TAG, "不支持当前波特率和采样率组合!");
		}
		// Gives the threads up to three short 10 ms waits to reach their expected states before
		// the first command.
		synchronized (this) {
			try {
				if (sender.getState() != Thread.State.TIMED_WAITING) {
					this.wait(10);
				}
				if (receiver.getState() != Thread.State.BLOCKED) {
					this.wait(10);
				}
				if (receiver.getState() != Thread.State.BLOCKED) {
					this.wait(10);
				}
			} catch (InterruptedException e) {
				ret = -4;
				e.printStackTrace();
			}
			return ret;
		}
	}

	public boolean changeBaudrate(int baudType, int sampleRate) {
		this.ready = false;
		long t = SystemClock.elapsedRealtime();
		// A zero-filled pack is pushed and notified every 100 ms while this polls for the old
		// decoder thread to end. After 3000 ms (about 30 pushes) it returns false and ready stays
		// false.
		short[] emptyPack = new short[300];
		while (true) {
			synchronized (this.sampleQueue) {
				this.sampleQueue.add(emptyPack);
				this.sampleQueue.notify();
			}
			if (isDecoderDone()) {
				this.ready = true;
				FrameFindThread thr = DecodeFactory.createDecoder(sampleRate,
						baudType, this.sampleQueue, this);
				if (thr != null) {
					this.baudType = baudType;
					this.decoderThread = thr;
					this.decoderThread.start();
					return true;
				} else {
					Logger.debug(TAG, "不支持当前波特率和采样率组合!");
					return false;
				}
			} else if ((SystemClock.elapsedRealtime() - t) > 3000) {
				Logger.debug(TAG, "waiting to long to changeBaudrate!");
				return false;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only proceeds when prepare returns 1. A failed decoder switch returns STATE_ERROR.
	 */
	public int changeSampleRate(int baudType, int sampleRate) {
		int ret;
		// Only a prepare result of 1 goes on. On success it returns 1, a failed decoder switch
		// gives STATE_ERROR, and otherwise prepare's own value is returned.
		if ((ret = AudioUtils.prepare(sampleRate)) == 1) {
			if (this.sender != null) {
				this.sender.getCmdState();
			}
			if (this.receiver != null
					&& this.receiver.getReader() != null) {
				this.receiver.getReader().createRecorder();
			}
			this.sampleRate = sampleRate;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (this.changeBaudrate(baudType, sampleRate)) {
				Logger.debug(TAG, "切换采样率成功!");
			} else {
				Logger.debug(TAG, "切换采样率失败!");
				ret = STATE_ERROR;
			}
		} else {
			Logger.debug(TAG, "切换采样率失败!");
		}
		return ret;
	}

	private boolean isReceiverWaiting() {
		return receiver.getState() == Thread.State.WAITING;
	}

	private boolean isReceiverTimedOut() {
		return receiver.getMode() == -1
				&& receiver.getState() == Thread.State.WAITING;
	}

	/**
	 * put the command in a queue, and wait for the command to finish sending
	 * 
	 * 传递命令，使命令进入队列，待发送结束
	 */
	public int transCommand(byte[] inBuf, int inLen, byte[] outBuf,
			int baudRate, int cmdCtrl) {
		// Counts the two prefix bytes that wrapPacket adds. waitResult strips them from the reply.
		int headLen = 0;
		int ret = 0;
		reset();
		this.mode = 0;
		setCmdState(DecodeManager.STATE_IDLE);
		Log.d(TAG, "transCommand SET setDecodeState 0");
		setDecodeState(DecodeManager.STATE_IDLE);
		retryLeft = MAX_RETRY;
		byte[] dataBuf;
		if (Config.cmdPrefix) {
			dataBuf = ProtocolUtils.wrapPacket(inBuf, inLen, sendId);
			headLen += 2;
		} else {
			dataBuf = new byte[inLen];
			System.arraycopy(inBuf, 0, dataBuf, 0, inLen);
		}
		dataBuf = ProtocolUtils.appendCrc(dataBuf, dataBuf.length);
		Logger.debug(TAG, "sendCommand:"
				+ ProtocolUtils.toHex(dataBuf, dataBuf.length));
		this.sendBytes = dataBuf;
		this.sendWave = this.waveGenerator.encodeFrame(dataBuf, sampleRate,
				baudRate);
		Logger.debug(TAG, " transcommand : resetTime");
		// The timeout in waitResult is measured from this timestamp, and every resend resets it.
		AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
		FileUtilsBridge.createInstance(inLen, baudRate);
		sender.addSamples(sendWave);
		ret = waitResult(outBuf, headLen);
		return ret;
	}

	private void reset() {
		this.sampleCount = 0;
		this.firstFlag = true;
		waveQueue.clear();
		Config.maxAmplitude = 0;
	}

	/**
	 * Block the calling thread and wait for the result of sending command.
	 */
	private int waitResult(byte[] outBuf, int headLen) {
		int ret = STATE_ERROR;
		while (true) {
			switch (this.cmdState) {
			case STATE_IDLE:
				// When the reply is late, decodeState is only flagged here. The decodeState switch
				// below chooses between resending and failing.
				if ((SystemClock.elapsedRealtime() - AudioUtils.lastTimestamp) > Config.timeOut) {
					this.setDecodeState(STATE_TIMEOUT);
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			case STATE_READY:
				// Drops headLen prefix bytes from the stored length and returns the remaining
				// payload count.
				recvLength -= headLen;
				System.arraycopy(recvBuffer, headLen, outBuf, 0, recvLength);
				ret = recvLength;
				sendId++;
				return ret;
			case STATE_RESEND:
				break;
			case STATE_TIMEOUT:
				// Stops the decoder from working on stale input, then returns STATE_ERROR.
				synchronized (decoderThread.sampleQueue) {
					decoderThread.sampleQueue.clear();
				}
				if (isReceiverWaiting()) {
					decoderThread.setRunState(-1);
					Logger.info(TAG, "Transcommand TimeOut!\r\n*************************************");
				}
				sendId++;
				return ret;
			case STATE_ERROR:
				sendId++;
				return ret;
			// Turns into STATE_TIMEOUT, and so a return, only once the receiver reports mode -1
			// and is WAITING.
			case STATE_FAILED:
				if (isReceiverTimedOut()) {
					this.setCmdState(STATE_TIMEOUT);
				}
				break;
			// Goes back to IDLE after a resend once the receiver has timed out, so the timeout
			// check runs again.
			case STATE_RETRY:
				if (isReceiverTimedOut()) {
					this.setCmdState(STATE_IDLE);
				}
				break;
			default:
				break;
			}
			switch (this.decodeState) {
			case STATE_IDLE:
				break;
			case STATE_READY:
				break;
			// Set by retryOrFail after a bad frame. Once the receiver has timed out, only the
			// short tail wave is sent, not the whole command.
			case STATE_RESEND:
				if (isReceiverTimedOut()) {
					setDecodeState(STATE_IDLE);
					sendFollowUp();
				}
				break;
			case STATE_TIMEOUT:
				// With retries left, the whole wave is queued again and cmdState becomes RETRY.
				// Otherwise the optional amplitude pass runs before the command is marked failed.
				if (Config.cmdPrefix && retryLeft > 0) {
					restartAudio();
					Logger.info(TAG, "通信超时   剩余重发次数:" + retryLeft);
					retryLeft--;
					addCommandTask(this.sendWave);
					this.setCmdState(STATE_RETRY);
				} else {
					Logger.debug(TAG, "in TIMEOUT PATH:" + sampleCount);
					if (Config.extraFlag) {
						synchronized (waveLock) {
							Log.d(TAG, "振幅数据整理开始:"
									+ SystemClock.elapsedRealtime());
							long st = SystemClock.elapsedRealtime();
							// Flattens every buffered pack into one array, in arrival order, for a
							// fresh decoder.
							ArrayList ld = new ArrayList();
							for (int i = 0; i < waveQueue.size(); i++) {
								short[] samples = (short[]) waveQueue.get(i);
								for (int j = 0; j < samples.length; j++) {
									ld.add(samples[j]);
								}
							}
							short[] absSamples = new short[ld.size()];
							for (int i = 0; i < absSamples.length; i++) {
								absSamples[i] = (Short) ld.get(i);
							}
							ProtocolUtils.smooth(absSamples, 0,
									absSamples.length);
							Log.d(TAG,
									"振幅数据整理耗时:"
											+ (SystemClock.elapsedRealtime() - st));
							int step = Config.stepSize;
							// One attempt per step up to the peak. For example, maxAmplitude 8000
							// and stepSize 1000 give 8 attempts at thresholds 0, 1000, …, 7000,
							// cut short by success or by Config.extraTime.
							int loopCount = Config.maxAmplitude / Config.stepSize
									/ 1;
							Log.d(TAG, "波形最大振幅:" + Config.maxAmplitude
									+ " 振幅解码尝试次数:" + loopCount);
							for (int i = 0; i < loopCount; i++) {
								// Keeps the IDLE timeout check from firing again while the
								// decoding attempts run.
								AudioUtils.lastTimestamp = SystemClock
										.elapsedRealtime();
								if ((SystemClock.elapsedRealtime() - st) > Config.extraTime) {
									Log.d(TAG, "振幅解码时间结束");
									break;
								}
								SyncDecoder ud = null;
								switch (baudType) {
								case 3:
									ud = new ShiftedSyncDecoder(this);
									Logger.debug(TAG,
											">>>>>>>>>>>>>>>>>创建14700振幅解码<<<<<<<<<<<<<<<<<");
									break;
								case 0:
									ud = new Decoder3675(this);
									Logger.debug(TAG,
											">>>>>>>>>>>>>>>>>创建3675振幅解码<<<<<<<<<<<<<<<<<");
									break;
								default:
									break;
								}
								if (ud == null) {
									break;
								}
								Logger.debug(TAG, ">>>>>>>>>>>>>>>>>尝试振幅 "
										+ (i * step) + "<<<<<<<<<<<<<<<<<");
								ud.samples = absSamples.clone();
								Logger.debug(TAG, ">>>>>>>>>>>>>>>>>尝试振幅 拷贝结束<<<<<<<<<<<<<<<<<");
								Config.minAvailableAmplitude = i * step;
								if ((Integer) ud.call() == SyncDecoder.RESULT_SUCCESS) {
									Log.e(TAG,
											"callable decode success and minAMP="
													+ Config.minAvailableAmplitude);
									Log.d(TAG, "after callable ending:"
											+ this.decodeState);
									break;
								}
							}
						}
					}
					Log.d(TAG, "after callable end:" + this.decodeState);
					// If no attempt reached READY, cmdState becomes FAILED, and the FAILED case
					// later returns after the receiver times out.
					if (this.decodeState != DecodeManager.STATE_READY) {
						this.setCmdState(STATE_FAILED);
						Log.d(TAG, "TIMEOUT  SET setDecodeState 0");
						this.setDecodeState(STATE_IDLE);
						Logger.info(TAG, "通讯超时");
					}
				}
				break;
			case STATE_ERROR:
				break;
			case STATE_FAILED:
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A callback for FrameReceiveThread when received a packet.
	 * 
	 * @param data
	 *            data received
	 * @param len
	 *            length of data
	 */
	public synchronized int onReceive(byte[] data, int len) {
		int ret = 0;
		if (data != null && len > 0) {
			Logger.debug(TAG, "接收到数据: length = " + len + ",data = "
					+ ProtocolUtils.toHex(data, len));
			if (!ProtocolUtils.verifyCrc(data, len)) {
				Logger.debug(TAG, "crc check false");
				retryOrFail();
				return ret;
			}
			if (Config.cmdPrefix) {
				if (!ProtocolUtils.matchesHeader(sendId, data)) {
					Logger.debug(TAG, "sendId check false");
					retryOrFail();
					return ret;
				}
			}
			setDecodeState(STATE_READY);
			System.arraycopy(data, 0, recvBuffer, 0, len);
			// The stored length leaves out the last two bytes of the frame. The method returns 0
			// whether the frame is accepted or retried.
			recvLength = len - 2;
			ret = 0;
		} else {
			Logger.debug(TAG, "outBuf is null");
			setDecodeState(STATE_ERROR);
		}
		return ret;
	}

	/**
	 * A callback for FrameReceiveThread when received a packet.
	 * 
	 * @param data
	 *            data received
	 * @param len
	 *            length of data
	 */
	public synchronized int onReceiveRaw(byte[] data, int len) {
		int ret = 0;
		if (data != null && len > 0) {
			Logger.debug(TAG, "接收到数据: length = " + len + ",data = "
					+ ProtocolUtils.toHex(data, len));
			// Unlike onReceive, a bad CRC does not retry. It clears the buffer and returns -1,
			// success returns the length and null input returns STATE_ERROR.
			if (!ProtocolUtils.verifyCrc(data, len)) {
				Logger.debug(TAG, "crc check false");
				Arrays.fill(recvBuffer, (byte) 0);
				ret = -1;
				this.recvLength = 0;
				return ret;
			}
			setDecodeState(STATE_READY);
			System.arraycopy(data, 0, recvBuffer, 0, len);
			recvLength = len - 2;
			ret = recvLength;
		} else {
			Logger.debug(TAG, "outBuf is null");
			setDecodeState(STATE_ERROR);
			ret = DecodeManager.STATE_ERROR;
		}
		return ret;
	}

	/**
	 * With retries left, it asks waitResult for a tail resend. Otherwise it ends the command as
	 * FAILED.
	 */
	private void retryOrFail() {
		restartAudio();
		// retry
		if (retryLeft > 0) {
			Logger.info(TAG, " 剩余重发次数:" + retryLeft);
			retryLeft--;
			setDecodeState(STATE_RESEND);
			return;
		}
		setCmdState(STATE_FAILED);
		setDecodeState(STATE_IDLE);
		Logger.info(TAG, "通讯失败");
	}

	private void restartAudio() {
		// Because it runs before the decrement in both retry paths, audio is restarted only on the
		// retry made while three remain.
		if (retryLeft == 3) {
			synchronized (AudioUtils.recordLock) {
				Logger.info(TAG, "重启音频.....");
				try {
					AudioUtils.pauseAudio();
					Logger.info(TAG, "卸载完毕.....");
					Thread.sleep(10);
					Logger.info(TAG, "准备启动.....");
					AudioUtils.resumeAudio();
					Logger.info(TAG, "启动完毕.....");
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void addCommandTask(short[] samples) {
		// Restarts the timeout clock and clears decodeState so that the resent wave is judged
		// afresh.
		AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
		Log.d(TAG, "addCmdTask SET setDecodeState 0");
		this.setDecodeState(DecodeManager.STATE_IDLE);
		sender.addSamples(samples);
	}

	public void sendFollowUp() {
		if (waveGenerator != null) {
			short[] tail = waveGenerator.generateTail(baudType, sampleRate);
			AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
			sender.addSamples(tail);
		}
	}
	
	public void retryDecode(){
		// Only rebuilds when a wave is missing but the bytes are kept, using the current baudType.
		if(this.sendWave == null && this.waveGenerator != null && sendBytes != null){
			this.sendWave = this.waveGenerator.encodeFrame(sendBytes, sampleRate,baudType);
			this.addCommandTask(this.sendWave);
		}
	}
}
