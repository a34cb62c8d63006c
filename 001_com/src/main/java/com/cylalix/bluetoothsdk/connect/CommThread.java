/*
 * Runs the data exchange with a card reader over one Bluetooth socket, using two reader threads
 * and static queues. The constructor takes the socket streams and starts ReceiveThread, which
 * queues each raw read in receiveCache, and CCIDThread, which uses getResponse to join those
 * chunks into frames with a 10-byte header and queues each finished frame in ccidCache.
 * transCommand clears both queues, writes a command and polls Protocols.getNextCCID until a reply
 * or a timeout. receive_state keeps the reader threads running and disconnect clears it. waitS and
 * the static timeout are timing state that these paths share.
 */
package com.cylalix.bluetoothsdk.connect;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.CCID;
import com.cylalix.bluetoothsdk.util.Protocols;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

public class CommThread extends Thread {

	public static Handler handler;

	public BluetoothSocket socket;
	public InputStream in;
	public OutputStream out;

	public static final String TAG = "CommThread";

	/*
	 * receiveCache的写线程，循环读数据 Thread-ReceiveThread
	 */
	public class ReceiveThread extends Thread {

		public ReceiveThread() {
			super();
			setName("receiveThread");
		}

		@Override
		public void run() {
			try {
				while (receive_state) {
					// Each pass reads once from the socket into a fresh buffer and queues only the
					// bytes read, so an end of stream queues a zero-length chunk.
					byte[] receiveBuffer = new byte[2048];

					int receiveLength = receiveBytes(receiveBuffer);
					// The notify happens under the receiveCache monitor because getResponse waits
					// on that same object for new chunks.
					synchronized (receiveCache) {
						receiveCache.add(arraysCopyOfRange(receiveBuffer, 0,
								receiveLength));
						receiveCache.notifyAll();
					}

					try {
						// An interrupt is only logged, and the loop goes on while receive_state
						// holds.
						Thread.sleep(_receive_sleep_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.d(TAG, "receive thread died.");
					}
				}

			} catch (Exception e) {
				// A read failure arrives here because receiveBytes rethrows IOException unchecked.
				// disconnect then clears receive_state so both reader loops end.
				e.printStackTrace();
				disconnect();
			} finally {
				// 释放wait中的线程
				try {
					synchronized (receiveCache) {
						// A waiter woken by this chunk finds receive_state false, removes the head
						// entry and returns -1.
						receiveCache.add(new byte[] { 0x01, 0x01 });
						receiveCache.notifyAll();
					}
					if (receiveCache.isEmpty() == false) {
						receiveCache.remove();
					}
				} catch (Exception e) {
				}
			}

		}
	}

	/*
	 * CCIDCache的写线程，将receiveCache的内容转换为CCIDCache
	 */
	public class CCIDThread extends Thread {

		public CCIDThread() {
			super();
			setName("CCIDThread");
		}

		@Override
		public void run() {

			while (receive_state) {
				try {
					byte[] receiveBuffer = new byte[2048];
					// A negative result (closing or timeout) is dropped. A stop frame is queued
					// with its 10 header bytes as they are.
					int responseLength = getResponse(receiveBuffer);

					if (responseLength > 0) {
						ccidCache.add(arraysCopyOfRange(receiveBuffer, 0,
								responseLength));
					}
					try {
						Thread.sleep(TIME_UNIT_DELAY_IN_COMM);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					disconnect();
				}
			}

		}
	}

	/**
	 * Builds one response in rData from receiveCache. It returns the payload length after removing
	 * the header, or 10 for a stop frame. It returns -1 when the link is closing or the computed
	 * remainder is negative, and -3 when no full header arrives within 3000 ms or the body stalls.
	 */
	private int getResponse(byte[] rData) {

		byte[] data = new byte[1024];

		int index = 0;

		synchronized (receiveCache) {
			if (receiveCache.size() == 0) {

				try {
					// The wait happens only when nothing is queued. ReceiveThread's notifyAll ends
					// it, including the last one it sends on exit.
					receiveCache.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
		;

		if (receive_state == false) {
			if (!receiveCache.isEmpty())
				receiveCache.remove();
			return -1;
		}
		Long wait_time = SystemClock.elapsedRealtime();
		// This loop polls without sleeping until at least a 10-byte header is present, and gives
		// up 3000 ms after it started.
		while (true) {

			if (SystemClock.elapsedRealtime() - wait_time > 3000) {
				return -3;
			}

			index = receiveToResult(rData, index, false);
			while (true) {
				// A header with 0x80 in bytes 0 and 7 is a wait frame: it is shifted out and the
				// body timer restarts. For example, 14 bytes made of a wait frame plus 4 new bytes
				// leave index 4.
				if (index >= 10 && rData[0] == (byte) 0x80
						&& rData[7] == (byte) 0x80) {
					Log.d(TAG, "处理等待帧!");
					index = index - 10;
					System.arraycopy(rData, 10, rData, 0, index);

					waitS = SystemClock.elapsedRealtime();// 收到等待帧，超时时间重新计算

				} else {
					break;
				}
			}

			if (index >= 10) {
				break;
			}

		}

		if (index == 10 && rData[0] == (byte) 0x80 && rData[7] == (byte) 0x80) {
			Log.d(TAG, "comeWaitData:" + Utils.bytesToHexString(rData, index));
			Log.d(TAG, "处理等待帧!");
			return 10;
		}
		if (index == 10 && rData[0] == (byte) 0x81) {
			Log.d(TAG, "comeStopData:" + Utils.bytesToHexString(rData, index));
			Log.d(TAG, "处理停止帧!");
			return 10;
		}

		// CCID.calDataLen gives the body length. For example, with index 15 and responseDL 20, 5
		// body bytes are in hand and dataRemain is 15.
		int responseDL = CCID.calDataLen(index, data, rData);
		int dataRemain = responseDL - (index - 10);

		Log.d(TAG, "responseDL:" + responseDL + "   dataRemain:" + dataRemain
				+ "  index:" + index);

		// The loop waits up to 3000 ms each time the queue is empty. It fails once 3000 ms have
		// passed since waitS, which getResult or the last wait frame set.
		while (dataRemain > 0) {
			synchronized (receiveCache) {
				try {
					if (receiveCache.size() == 0) {
						receiveCache.wait(3000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			index = receiveToResult(rData, index, true);
			dataRemain = responseDL - (index - 10);

			Log.d(TAG, "responseDL:" + responseDL + "   dataRemain:"
					+ dataRemain + "  index:" + index);

			if (SystemClock.elapsedRealtime() - waitS >= 3000) {

				Log.d(TAG, "接收数据3S超时");
				return -3;

			}
		}

		if (dataRemain < 0) {
			Log.e(TAG, "Calculate dataRemain error!");
			return -1;
		}

		Log.d(TAG, "comeData:" + Utils.bytesToHexString(rData, index));
		System.arraycopy(rData, 10, rData, 0, index - 10);// 去掉10字节头
		Log.d(TAG, "RecvData" + 3 + ": " + Utils.bytesToHexString(rData, index - 10)
				+ " Len: " + (index - 10));

		return index - 10;
	}

	/*
	 * copies the range [from, to) into a new array, zero-padded past the end of original
	 */
	public static byte[] arraysCopyOfRange(byte[] original,
			int from, int to) {
		// to may go past original.length. For example, length 4, from 2 and to 6 give 4 bytes, the
		// last 2 of them zero.
		if (from > to)
			throw new IllegalArgumentException();
		int originalLength = original.length;
		if (from < 0 || from > originalLength)
			throw new ArrayIndexOutOfBoundsException();
		int newLength = to - from;
		byte[] copy = new byte[newLength];
		System.arraycopy(original, from, copy, 0,
				Math.min(originalLength - from, newLength));
		return copy;
	}

	/**
	 * Both overloads lock this instance, so exchanges on it cannot interleave. Clearing the queues
	 * first drops stale chunks and frames, so the reply that is read belongs to this command.
	 */
	public synchronized int transCommand(byte[] cData, int inLength,
			byte[] rData) {

		receiveCache.clear();
		ccidCache.clear();

		int length = 0;
		long given = timeout;
		Log.d(TAG, "sendData:" + Utils.bytesToHexString(cData, inLength));
		send(cData, 0, inLength);

		length = getResult(rData);
		// A cancel zeroes the timeout for the exchange it cuts only. The timeout that exchange
		// began with, or the default 3000 after a cancel made between exchanges, comes back.
		if (timeout == 0L) {
			timeout = given != 0L ? given : 3000L;
		}

		return length;
	}

	/**
	 * Calls Protocols.getNextCCID in a loop with no sleep until it returns a positive length. It
	 * returns -3 once more than timeout ms have passed, so a timeout of 0 ends it within about a
	 * millisecond.
	 */
	private int getResult(byte[] rData) {
		int responseDL;

		waitS = SystemClock.elapsedRealtime();

		while (true) {

			if (SystemClock.elapsedRealtime() - waitS > timeout) {
				return -3;
			}

			responseDL = Protocols.getNextCCID(rData);
			if (responseDL > 0) {
				return responseDL;
			}
		}
	}

	/*
	 * 定时周期
	 */
	public static final long TIME_UNIT_DELAY_IN_COMM = 10;
	public static final long TIME_UNIT_IN_SLEEP = 1000;

	/**
	 * This field is static, so a value set through the four-argument transCommand holds for every
	 * later exchange on any instance.
	 */
	public static long timeout = 3000;
	/**
	 * Guarded by its own monitor, which SendThread holds while it transmits.
	 */
	public static LinkedList<byte[]> sendCache = new LinkedList<byte[]>();
	/**
	 * Also serves as the wait/notify monitor between ReceiveThread and getResponse.
	 */
	public static LinkedBlockingQueue<byte[]> receiveCache = new LinkedBlockingQueue<byte[]>();
	public static LinkedBlockingQueue<byte[]> ccidCache = new LinkedBlockingQueue<byte[]>();

	public boolean state = true;
	/**
	 * Loop condition of ReceiveThread and CCIDThread, and the guard that lets disconnect act only
	 * once.
	 */
	public boolean receive_state = false;

	/**
	 * Start time for the reply timeouts. getResult resets it, and so does each wait frame in
	 * getResponse.
	 */
	public long waitS;

	/*
	 * SendThread对象将sendCache的内容发送出去
	 */
	public class SendThread extends Thread {
		@Override
		public void run() {
			while (state) {
				synchronized (sendCache) {
					if (sendCache != null) {
						// Each pass sends only the oldest queued packet, after Utils.addCRC, and
						// clears anything queued behind it. It then sleeps 1 ms.
						while (sendCache.size() > 0) {
							byte[] sData = sendCache.poll();
							if (sData != null) {
								sData = Utils
										.addCRC(sData, sData.length);
								send(sData, 0, sData.length);
								sendCache.clear();
							}
						}
					}
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {

				}
			}
		}
	}

	/**
	 * 蓝牙打卡器交互，读写操作，创建接收线程
	 * 
	 * @param socket
	 */
	public CommThread(BluetoothSocket socket) {
		// If the streams cannot be obtained, receive_state stays false and no thread is started.
		this.socket = socket;
		// 得到输入输出流对象
		try {
			this.in = socket.getInputStream();
			this.out = socket.getOutputStream();
			receive_state = true;
			// The caches are static: drop what an earlier connection's threads left there.
			receiveCache.clear();
			ccidCache.clear();
			new CCIDThread().start();
			new ReceiveThread().start();// 创建接收线程
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把报文发送给刷卡器或者PC，每次最多写106字节
	 */
	public int send(byte[] sendData, int sendOffset, int sendLength) {
		// Data goes out in 106-byte pieces with a flush after each, so 250 bytes go out as 106,
		// 106 and 38. IO errors are only logged, and 0 is returned either way.
		final int maxLengthOfSender = 106;
		try {
			while (sendLength >= maxLengthOfSender) {
				out.write(sendData, sendOffset, maxLengthOfSender);
				out.flush();
				sendOffset += maxLengthOfSender;
				sendLength -= maxLengthOfSender;
			}
			if (sendLength > 0) {
				out.write(sendData, sendOffset, sendLength);
				out.flush();
			}

			Log.d(TAG, "data send over");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * 从打卡器或者PC读取报文
	 */
	public int receiveBytes(byte[] receive) {
		try {

			int size = 0;
			// read blocks here. A result of -1 at end of stream, or of 0, gives 0.
			if ((size = in.read(receive)) > 0) {
				Log.d(TAG, "receive:" + Utils.bytesToHexString(receive, size));
				return size;
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		return 0;
	}

	public int receive(byte[] rData) {
		synchronized (receiveCache) {
			int index = 0;
			// Whole chunks move across in order while each one fits. The first chunk that would
			// overflow rData stays queued, so no chunk is ever split.
			while (receiveCache.size() > 0) {
				byte[] cData = receiveCache.peek();
				if (cData != null && cData.length + index <= rData.length) {
					System.arraycopy(cData, 0, rData, index, cData.length);
					index += cData.length;
					receiveCache.remove();
				} else {
					break;
				}
			}
			return index;
		}
	}

	/**
	 * Works like receive but appends from offset and returns the new end, so getResponse can build
	 * one frame over several calls.
	 */
	public int receiveToResult(byte[] rData, int offset, boolean bCopy) {
		synchronized (receiveCache) {
			int index = offset;
			while (receiveCache.size() > 0) {
				byte[] cData = receiveCache.peek();
				if (cData != null && cData.length + index <= rData.length) {
					System.arraycopy(cData, 0, rData, index, cData.length);
					index += cData.length;
					receiveCache.remove();
				} else {
					break;
				}
			}
			return index;
		}
	}

	@Override
	public void run() {

	}

	public void disconnect() {
		// Only the first call closes the socket. If close throws, socket stays set and the message
		// is not logged.
		if (receive_state == false) {
			return;
		}

		receive_state = false;

		if (socket == null)
			return;

		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		Log.d("CommThread", "bluetooth socket closed!");
	}

	@Override
	public void finalize() {
		try {
			// Runs disconnect on collection, and the superclass finalize still runs even if
			// disconnect throws.
			disconnect();

		} finally {
			try {
				super.finalize();
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
		}
	}

	/**
	 * receive sleep time independent with timeout
	 */
	public static long _receive_sleep_time = TIME_UNIT_DELAY_IN_COMM;

	public synchronized int transCommand(byte[] cData, int inLength,
			byte[] rData, long _timeout) {
		// This sets the shared static timeout, not a per-call value, before delegating.
		timeout = _timeout;
		return transCommand(cData, inLength, rData);
	}

	/*
	 * rethrows a checked exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so a checked exception escapes
		// undeclared. The return type only lets callers write throw.
		throw (T) thrown;
	}

}
