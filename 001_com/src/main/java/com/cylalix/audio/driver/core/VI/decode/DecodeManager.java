/*
 * Runs one command/reply exchange over the audio link. open prepares audio and starts the send
 * thread, the receive thread and a DecodeFactory decoder. sendCommand frames the bytes (optional
 * two-byte prefix, CRC16), modulates them, queues them on the send thread and blocks in
 * waitResponse, which loops on the command field. onDataReceived checks incoming replies into
 * receiveBuffer and sets state. Timeouts and bad replies spend retriesLeft on resends or
 * acknowledgements, and every finished exchange advances sendId.
 */
package com.cylalix.audio.driver.core.VI.decode;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.reflect.FileUtilsReflect;
import com.cylalix.audio.driver.core.VI.util.ByteUtils;
import com.cylalix.audio.driver.core.VI.util.Config;
import com.cylalix.audio.driver.core.VI.util.Logger;

import java.util.LinkedList;

/**
 * @ClassName: DecodeManager
 * @Description: TODO(编码，解码管理)
 * 
 */
public class DecodeManager {
	public static final String TAG = "DecodeManager";

	public static final int STATE_IDLE = 0;
	public static final int STATE_RECEIVED = 1;
	public static final int STATE_SEND = 2;
	public static final int STATE_WAIT = 3;
	public static final int STATE_RETRY = 4;
	public static final int STATE_START = 5;

	public static final int STATE_TIMEOUT = -1;
	public static final int STATE_ERROR = -3;
	public int errorCount = 0;

	/**
	 * Expected back in the reply header when prefixing is on; it is static and a byte, so it is
	 * shared by all managers and wraps from 127 to -128.
	 */
	public static byte sendId = 0;
	/**
	 * Set to 5 per command and spent by both the timeout path and retryOrFail.
	 */
	public int retriesLeft = 0;

	/**
	 * state is the exchange phase; command is what waitResponse switches on. Both take STATE_*
	 * values but act separately.
	 */
	public int state = 0;
	public int command = 0;
	public int receivedLength;
	public int mode = 0;
	public int sampleRate;
	public byte[] receiveBuffer = new byte[2048];

	public int decodeIndex = 0;
	public boolean ready = true;
	public Object lock = new Object();
	public short[] encodedSamples = null;
	/**
	 * Given to the decoder as its frame queue, so it carries decoder input.
	 */
	public LinkedList<short[]> sendQueue = new LinkedList<short[]>();

	public DecodeManager(int sampleRate) {
		Logger.debug(TAG, "create DM!" + this);
		this.sampleRate = sampleRate;
	}

	public FrameFinderThread decoder = null;
	public SendThread sendThread = new SendThread(this);
	public ReceiveThread receiveThread = new ReceiveThread(this);
	public Modulator modulator = new Modulator();

	public byte[] lastCommand = null;

	private boolean isDecoderTerminated() {
		if (decoder != null) {
			return decoder.getState() == Thread.State.TERMINATED;
		}
		return true;
	}

	/**
	 *
	 * @param outBuf
	 * @param off
	 * @return receivedLength 从receiveBuffer中copy到outBuf的数据的长度，失败时为STATE_ERROR
	 */
	private int waitResponse(byte[] outBuf, int off) {
		int ret = STATE_ERROR;
		// Only commands 1, -1 and -3 leave this loop. Command 0 sleeps 10 ms per pass and raises
		// STATE_TIMEOUT once Config.timeOut has passed since AudioUtils.startTime.
		while (true) {
			switch (command) {
			case 0:
				if ((SystemClock.elapsedRealtime() - AudioUtils.startTime) > Config.timeOut) {
					setState(STATE_TIMEOUT);
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			// Timed out: drops undecoded input and, if the receive thread is waiting, sets the
			// decoder to state -1. Each exit advances sendId.
			case -1:
				synchronized (decoder.frameQueue) { decoder.frameQueue.clear(); }
				if (isReceiverWaiting()) {
					decoder.setState(-1);
					Logger.debug(TAG, "Transcommand TimeOut!\r\n*************************************");
				}
				sendId++;
				return ret;
			case -3:
				sendId++;
				return ret;
			// After a final failure (STATE_WAIT), waits for the receiver to stall, then sets
			// STATE_TIMEOUT so the next pass returns.
			case 3:
				if (isReceiverStalled()) {
					setCommand(STATE_TIMEOUT);
				}
				break;
			// Strips the prefix. Example with off 2: a 10-byte reply leaves receivedLength 8 after
			// the CRC is dropped, then 6 bytes are copied from index 2.
			case 1:
				receivedLength -= off;
				System.arraycopy(receiveBuffer, off, outBuf, 0, receivedLength);
				ret = receivedLength;
				sendId++;
				return ret;
			// During a resend, a stalled receiver sends control back to command 0, where the
			// timeout is checked again.
			case 4:
				if (isReceiverStalled()) {
					setCommand(0);
				}
				break;
			default:
			}
			if (state == STATE_TIMEOUT) {
				// sendSamples resets startTime and state to IDLE, so the timeout does not fire
				// again on the next pass.
				if (Config.cmdPrefix && retriesLeft > 0) {
					restartAudio();
					Logger.debug("DecodeManager", "通信超时   剩余重发次数:" + retriesLeft);
					retriesLeft--;
					// resend the last command
					sendSamples(encodedSamples);
					setCommand(STATE_RETRY);
				} else {
					setCommand(STATE_WAIT);
					setState(STATE_IDLE);
					Logger.debug("DecodeManager", "通讯超时");
				}
			} else if (state == STATE_SEND && isReceiverStalled()) {
				setState(STATE_IDLE);
				sendAck();
			}
		}
	}

	private boolean isReceiverWaiting() {
		return receiveThread.getState() == Thread.State.WAITING;
	}

	private boolean isReceiverStalled() {
		return receiveThread.getReceiveState() == -1 && receiveThread.getState() == Thread.State.WAITING;
	}

	/**
	 * Bad CRC or sid: spends a retry and sets STATE_SEND, or with none left ends the exchange like
	 * a timeout.
	 */
	private void retryOrFail() {
		restartAudio();
		if (retriesLeft > 0) {
			Logger.debug(TAG, " 剩余重发次数:" + retriesLeft);
			retriesLeft--;
			setState(STATE_SEND);
		} else {
			setCommand(STATE_WAIT);

			setState(STATE_IDLE);
			Logger.debug(TAG, "通讯失败");
		}
	}

	// restart recorder and player
	private void restartAudio() {
		// Starting from 5, retriesLeft is 3 only before the third retry, so audio restarts at most
		// once per command.
		if (retriesLeft == 3) {
			synchronized (AudioUtils.recordLock) {
				Logger.debug(TAG, "重启音频.....");
				try {
					AudioUtils.stopAll();
					Logger.debug(TAG, "卸载完毕.....");
					Thread.sleep(10);
					Logger.debug(TAG, "准备启动.....");
					AudioUtils.startAll();
					Logger.debug(TAG, "启动完毕.....");
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void sendSamples(short[] samples) {
		AudioUtils.startTime = SystemClock.elapsedRealtime();
		setState(STATE_IDLE);
		sendThread.submitSamples(samples);
	}

	public void setState(int _state) {
		state = _state;
	}

	public int getState() {
		return state;
	}

	public synchronized int getCommand() {
		return command;
	}

	public void setCommand(int cmd) {
		command = cmd;
	}

	/**
	 * @Methods Name open
	 * @Description TODO(打开音频，解码线程初始化)
	 * @param mode
	 * @param sampleRate
	 * @return
	 */
	public int open(int mode, int sampleRate) {
		int ret = AudioUtils.prepare(sampleRate);
		sendThread.start();
		sendThread.refreshTrack();
		receiveThread.start();
		decoder = DecodeFactory.createDecoder(sampleRate, mode, sendQueue, this);
		if (decoder != null) {
			decoder.start();
		} else {
			Logger.info(TAG, "不支持当前波特率和采样率组合!");
		}
		// Allows up to three 10 ms waits for the send thread to reach TIMED_WAITING and the
		// receive thread BLOCKED; a wait is skipped once its state is reached. An interrupt
		// returns -4 instead of the prepare result.
		synchronized (this) {
			try {
				if (sendThread.getState() != Thread.State.TIMED_WAITING) {
					wait(10);
				}
				if (receiveThread.getState() != Thread.State.BLOCKED) {
					wait(10);
				}
				if (receiveThread.getState() != Thread.State.BLOCKED) {
					wait(10);
				}
			} catch (InterruptedException e) {
				ret = -4;
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * The old decoder is fed blank buffers every 100 ms until its thread ends, then the factory's
	 * replacement starts; after 3000 ms, or for an unsupported pair, it returns false.
	 */
	public boolean changeBaudrate(int mode, int sampleRate) {
		ready = false;
		long start = SystemClock.elapsedRealtime();
		// push a blank buffer so a decoder blocked on the queue wakes up
		short noise[] = new short[300];
		while (true) {
			synchronized (sendQueue) {
				sendQueue.add(noise);
				sendQueue.notify();
			}
			if (isDecoderTerminated()) {
				ready = true;
				FrameFinderThread _decoder = DecodeFactory.createDecoder(sampleRate, mode, sendQueue, this);
				if (_decoder != null) {
					decoder = _decoder;
					decoder.start();
					return true;
				} else {
					Logger.info(TAG, "不支持当前波特率和采样率组合!");
					return false;
				}
			} else {
				if (SystemClock.elapsedRealtime() - start > 3000) {
					Logger.info(TAG, "waiting to long to changeBaudrate!");
					return false;
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @Methods Name setSampleRate
	 * @Description TODO(切换采样率，发送和接收线程做相应的切换)
	 * @param mode,
	 *            baudrate,must respond to its sampling rate
	 * @param sampleRate
	 * @return ret AudioUtils.prepare的结果
	 */
	public int setSampleRate(int mode, int sampleRate) {
		// Only a prepare result of 1 refreshes the player, recorder and decoder; other results
		// return unchanged, and a failed decoder swap returns STATE_ERROR.
		int ret = AudioUtils.prepare(sampleRate);
		if (ret == 1) {
			if (sendThread != null) {
				sendThread.refreshTrack();
			}
			if (receiveThread != null && receiveThread.getReader() != null) {
				receiveThread.getReader().reinitRecorder();
			}
			this.sampleRate = sampleRate;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (changeBaudrate(mode, sampleRate)) {
				Logger.info(TAG, "切换采样率成功!");
				return ret;
			}
			ret = STATE_ERROR;
		}
		Logger.info(TAG, "切换采样率失败!");
		return ret;
	}

	/**
	 * @Methods Name sendCommand
	 * @Description TODO(发送指令)
	 * @param cmd
	 * @param length
	 * @param outBuf
	 * @param mode
	 * @param retries
	 * @return
	 */
	public int sendCommand(byte[] cmd, int length, byte[] outBuf, int mode, int retries) {
		// Command 0 makes waitResponse poll the timeout from a fresh start.
		errorCount = 0;
		setCommand(0);
		setState(0);
		retriesLeft = 5;
		byte[] frame;
		byte[] bytes;
		int off = 0;
		if (Config.cmdPrefix) {
			// wrap with sid and sn
			frame = ByteUtils.wrapPacket(cmd, length, sendId);
			off = 2;
		} else {
			frame = new byte[length];
			System.arraycopy(cmd, 0, frame, 0, length);
		}
		// add CRC16 bytes to datagram
		bytes = ByteUtils.appendCrc(frame, frame.length);
		Logger.info(TAG, "sendCommand:" + ByteUtils.toHex(bytes, bytes.length));
		// store command for later use
		lastCommand = bytes;
		encodedSamples = modulator.modulate(bytes, sampleRate, mode);
		Logger.info(TAG, " transcommand : resetTime");
		AudioUtils.startTime = SystemClock.elapsedRealtime();
		FileUtilsReflect.createInstance(length, mode);
		sendThread.submitSamples(encodedSamples);
		// Reply length without prefix and CRC, or STATE_ERROR.
		int n = waitResponse(outBuf, off);
		return n;
	}

	/**
	 * @Methods Name onDataReceived
	 * @Description TODO(接收数据)
	 * @param outBuf
	 * @param length
	 * @return
	 */
	public synchronized int onDataReceived(byte outBuf[], int length) {
		// A null or empty reply only sets STATE_ERROR; a bad CRC or, with prefixing on, a header
		// not matching sendId goes to retryOrFail; otherwise the reply is stored and state becomes
		// STATE_RECEIVED.
		if (outBuf != null && length > 0) {
			new StringBuffer().append(outBuf);
			Logger.info(TAG, "接收到数据: length = " + length + ",data = " + ByteUtils.toHex(outBuf, length));
			if (!ByteUtils.verifyCrc(outBuf, length)) {
				Logger.info(TAG, "crc check false");
				retryOrFail();
			} else {
				// judge sendId
				if (!Config.cmdPrefix || ByteUtils.hasHeaderByte(sendId, outBuf)) {
					setState(STATE_RECEIVED);
					System.arraycopy(outBuf, 0, receiveBuffer, 0, length);
					// exclude the CRC16 bytes
					receivedLength = length - 2;
				} else {
					Logger.info(TAG, "sendId check false");
					retryOrFail();
				}
			}
		} else {
			Logger.info(TAG, "outBuf is null");
			setState(STATE_ERROR);
		}
		return 0;
	}

	/**
	 * @Methods Name sendAck
	 * @Description TODO(发送ack)
	 */
	public void sendAck() {
		// Sends the trailer frame built from the mode and sampleRate fields, restarting the
		// timeout clock first.
		if (modulator != null) {
			short[] ackSamples = modulator.generateTrailer(mode, sampleRate);
			AudioUtils.startTime = SystemClock.elapsedRealtime();
			sendThread.submitSamples(ackSamples);
		}
	}

	/**
	 * @Methods Name prepareCommand
	 * @Description TODO(编码并发送上一条指令)
	 */
	public void prepareCommand() {
		// Re-encodes lastCommand only when no samples are cached.
		if (encodedSamples == null && modulator != null && lastCommand != null) {
			encodedSamples = modulator.modulate(lastCommand, sampleRate, mode);
			sendSamples(encodedSamples);
		}
	}
}
