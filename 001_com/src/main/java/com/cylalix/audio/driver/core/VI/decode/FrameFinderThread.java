/*
 * Turns queued PCM buffers into decoded frame bytes on its own thread. run takes buffers from the
 * shared queue, smooths and binarizes them into samples of -1, 0 or 1. Depending on state, it then
 * either searches for a sync word or measures the next peak, whose polarity alternates with the
 * one before. Each peak's width becomes zero to three symbols of +1, -1 or 0 via addBit, and
 * parseBits reads those symbols as sync groups, data-bit pairs and stop groups. Data bits are
 * packed into bytes, and a finished frame goes to decoder.onDataReceived, after which the queue is
 * cleared and the sample indices are reset.
 */
package com.cylalix.audio.driver.core.VI.decode;

import java.util.LinkedList;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.util.ByteUtils;
import com.cylalix.audio.driver.core.VI.util.Config;
import com.cylalix.audio.driver.core.VI.util.FrameInfo;
import com.cylalix.audio.driver.core.VI.util.Logger;
import com.cylalix.audio.driver.core.VI.util.RecentLog;
import com.cylalix.audio.driver.core.VI.util.TimeStats;

public class FrameFinderThread extends Thread {
	/**
	 * Step, in samples, that searchSyncWord advances on a miss; it also sets the scan span
	 * (windowLength + 3) * 3 used by searchSyncWord and computePeek, which is 45 samples at the
	 * default 12.
	 */
	public static int windowLength = 12;
	// 等待帧头
	public static final int STATE_SEARCH = 0;
	// 找到了帧头,正在解码
	public static final int STATE_DECODE = 1;
	public static final int STATE_RESET = -1;

	public static final int BIT_ZERO = 0;
	public static final int BIT_ONE = 1;
	public static final int BIT_NONE = -1;

	public static final int BITS_CAPACITY = 6;

	// 未找到帧头
	public static final int PHASE_NONE = 0;
	// 已找到同步帧,正在接收数据位
	public static final int PHASE_SYNC = 1;
	// 等待同步帧/停止帧
	public static final int PHASE_STOP = 2;

	// 帧缓冲区
	public static final int BYTE_BUFFER_SIZE = 2 * 1024;
	// PCM数据缓冲区
	public static final int SAMPLE_BUFFER_SIZE = 4 * 1024;

	// 每个ETU中包含的bit
	public static final int BITS_PER_BYTE = 8;

	/**
	 * Holds short[] buffers of raw PCM; it is both the data source and the monitor run waits on,
	 * and finishFrame clears it to drop audio queued while a frame was finishing.
	 */
	public LinkedList frameQueue = null;
	public DecodeManager decoder;

	public String threadName = "FindThread";

	public int result = -1;
	/**
	 * Binarized samples; run moves the unprocessed range [sampleIndex, sampleCount) to the front
	 * before each refill, so positions here are relative to decoder.decodeIndex.
	 */
	public short[] samples = new short[2 * SAMPLE_BUFFER_SIZE];

	// 解码音频数据的位置
	public int sampleIndex = 0;
	// samples中有效的音频数据个数
	public int sampleCount = 0;

	public int state = STATE_SEARCH;

	/**
	 * Two FrameInfo objects reused in turn: advancePeek swaps them after each accepted peak
	 * instead of allocating a new one.
	 */
	public FrameInfo curPeek = new FrameInfo();
	public FrameInfo nextPeek = new FrameInfo();

	// 当前wave解码的bit数据
	public int[] bits = new int[BITS_CAPACITY];

	/**
	 * Symbols in bits are +1 or -1 (peak polarity) or 0 (noise or gap); entries [bitPos, bitCount)
	 * are not yet consumed by parseBits.
	 */
	public int bitCount = 0;
	public int bitPos = 0;

	public int phase = PHASE_NONE;
	/**
	 * Polarity of the last symbol of the previous sync group or data pair; 0 means no sync has
	 * been seen since the last reset.
	 */
	public int lastBit = 0;

	/**
	 * Data bytes of the current frame as filled by pushDataBit; byteCount is the number in use.
	 */
	public byte[] byteBuf = new byte[BYTE_BUFFER_SIZE];

	// buff中字节个数
	public int byteCount = 0;
	// 当前byte中bit的个数
	public int bitInByte = 0;
	// 每个etu中包含的bit数据
	public int[] byteBits = new int[BITS_PER_BYTE];

	public int frameCount = 0;

	/**
	 * decodeIndex is zeroed because decodeIndex + sampleIndex serves as the absolute sample
	 * position in log messages, and run grows decodeIndex as samples are shifted out.
	 */
	public FrameFinderThread(LinkedList queue, DecodeManager decoder) {
		this.frameQueue = queue;
		this.decoder = decoder;
		this.decoder.decodeIndex = 0;
	}

	private void printBuffer(short[] buf) {
		Logger.debug(threadName, "*********buf************");
		for (int i = 0; i < buf.length; i++) {
			System.out.print(buf[i]);
		}
		Logger.debug(threadName, "*********end************");
		Logger.debug(threadName, "");
	}

	/**
	 * 对采样数据进行二值化+归一化
	 */
	// 二值化 归一化
	public static void binarize(short[] sample) {
		// With a threshold T, a sample above T becomes 1, one below -T becomes -1, and anything
		// with magnitude up to T becomes 0; the array is changed in place.
		for (int i = 0; i < sample.length; i++) {
			try {
				if (Math.abs(sample[i]) > Config.threshold) {
					sample[i] = (short) (sample[i] > 0 ? 1 : -1);
				} else {
					sample[i] = 0;
				}
			} catch (Exception e) {
				System.err.println("mCurrentIndex->" + i);
			}
		}
	}

	/**
	 * Parses once, then slides the unconsumed symbols to the front, e.g. bitCount 5 and bitPos 4
	 * leaves one symbol at index 0 with bitCount 1.
	 */
	private void compactBits() {
		parseBits();
		int i = 0;
		for (int j = bitPos; j < bitCount; j++) {
			bits[i++] = bits[j];
		}
		bitCount -= bitPos;
		bitPos = 0;
	}

	/**
	 * 开始寻找常规帧
	 */
	private void parseBits() {
		// Each call handles at most one sync group, pair or group for the current phase and
		// returns without consuming when too few symbols are buffered; compactBits keeps the rest
		// for the next addBit.
		switch (phase) {
		case PHASE_NONE: {
			if (bitCount >= bitPos + 4) {
				int i = bitPos;
				// A sync group is a, a, -a, a with a nonzero, e.g. 1, 1, -1, 1; the conditions
				// force bits[i+2] to be -a and bits[i+3] to be a.
				while (i <= bitCount - 4) {
					// 同步帧: 12相等 34相反 且2和3不相等
					if (bits[i] != 0 && bits[i] == bits[i + 1]
							&& bits[i + 2] != 0
							&& bits[i + 2] + bits[i + 3] == 0
							&& bits[i + 1] != bits[i + 2]) {
						bitPos = i + 4;
						lastBit = bits[i + 3];
						Logger.debug("tag",
								"发现同步帧 dm.decodeIndex:" + (decoder.decodeIndex + sampleIndex) + " current->" + sampleIndex);
						phase = PHASE_SYNC;
						break;
					}
					i++;
				}
				// No sync: the scan stopped at bitCount - 3, so the last three symbols are kept
				// since they may begin a sync with later symbols, and leading zeros are dropped.
				if (phase == PHASE_NONE) {
					bitPos = i;
					// 跳过空位
					while (bitPos < bitCount && bits[bitPos] == 0) {
						bitPos++;
					}
				}
			}
			break;
		}
		case PHASE_SYNC:
			// PHASE_SYNC needs the polarity left by the sync group or the previous pair; without
			// one the frame is abandoned.
			if (lastBit == 0) {
				onPushDataError("lastETUEndWith == NONE");
				break;
			}

			if (bitCount - bitPos >= 2) {
				// A data bit is a pair x, -x; it is 1 when x equals lastBit and 0 otherwise, e.g.
				// lastBit 1 and pair 1, -1 give bit 1 and set lastBit to -1.
				if (bits[bitPos] != 0
						&& bits[bitPos] + bits[bitPos + 1] == 0) {
					if (bits[bitPos] == lastBit) {
						pushDataBit(1);
					} else {
						pushDataBit(0);
					}
					lastBit = bits[bitPos + 1];
					bitPos += 2;
					break;
				}

				// Not a pair: a nonzero first symbol may start a stop group x, x, x, -x, which
				// needs four buffered symbols; a zero first symbol is an error.
				if (bits[bitPos] != 0) {
					if (bitCount < bitPos + 4) {
						break;
					}
					if (bits[bitPos + 2] != 0
							&& bits[bitPos + 2] + bits[bitPos + 3] == 0) {
						if (bits[bitPos + 2] == bits[bitPos + 1]) {
							finishFrame();
							Logger.debug("tag",
									"发现停止帧 dm.decodeIndex:" + (decoder.decodeIndex + sampleIndex)
											+ " current->"
											+ sampleIndex);
							bitPos += 4;
							phase = PHASE_NONE;
							break;
						} else {
							onPushDataError("等待停止帧出错 2和3不相等");
							break;
						}
					} else {
						onPushDataError("等待停止帧出错 3和4不相反");
						break;
					}
				} else {
					onPushDataError("buff none");
					break;
				}
			} else {
				break;
			}
		case PHASE_STOP:
			// Reached after every fourth byte: the next group must start opposite lastBit as y, y,
			// z, -z; y, y, y, -y ends the frame, while y, y, -y, y is another sync that resumes
			// data bits.
			if (bitCount - bitPos >= 4) {
				if (bits[bitPos] != 0 && bits[bitPos] + lastBit == 0
						&& bits[bitPos + 1] == bits[bitPos]
						&& bits[bitPos + 2] != 0
						&& bits[bitPos + 2] + bits[bitPos + 3] == 0) {
					if (bits[bitPos + 1] == bits[bitPos + 2]) {
						Logger.debug("tag",
								"发现停止帧 dm.decodeIndex:" + (decoder.decodeIndex + sampleIndex) + " current->"
										+ sampleIndex);
						finishFrame();
					} else {
						phase = PHASE_SYNC;
						Logger.debug("tag",
								"发现同步帧 dm.decodeIndex:" + (decoder.decodeIndex + sampleIndex) + " current->" + sampleIndex);
					}

					// Also runs after finishFrame has zeroed lastBit; phase is then PHASE_NONE,
					// where the next sync group overwrites lastBit.
					lastBit = bits[bitPos + 3];
					bitPos += 4;
				} else {
					Logger.debug("tag",
							"等待下一个同步帧出错 dm.decodeIndex:" + (decoder.decodeIndex + sampleIndex));
					onPushDataError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , "
							+ lastBit + " " + bits[bitPos] + " "
							+ bits[bitPos + 1] + " " + bits[bitPos + 2] + " "
							+ bits[bitPos + 3]);
				}
			}
		}
	}

	/**
	 * With no whole byte, a lone 0 data bit only marks a start time and the finder goes back to
	 * searching; otherwise the bytes go to the decoder, the queue is cleared and STATE_RESET makes
	 * run drop the buffered samples. In both cases byte and bit assembly restarts.
	 */
	private void finishFrame() {
		if (byteCount == 0) {
			if (bitInByte == 1) {
				if (byteBits[0] == 0) {
					waitForFrame();
				} else {
					int parity = byteBits[0];
				}
			}

			setState(STATE_SEARCH);
		} else {
			Logger.debug("tag",
					"onPushDataFinish->>>buff:"
							+ ByteUtils.toHex(byteBuf, byteCount));
			decoder.onDataReceived(byteBuf, byteCount);
			Logger.info(getName(), RecentLog.dump());

			frameCount++;

			frameQueue.clear();
			setState(STATE_RESET);
		}

		byteCount = 0;
		bitInByte = 0;
		lastBit = 0;
		phase = PHASE_NONE;
	}

	private void waitForFrame() {
		Logger.debug(getName(), "等待帧");
		AudioUtils.markStartTime();
	}

	/**
	 * Bits arrive least significant first: byteBits[0] ends as bit 0 of v, so bits 1,0,0,0,0,0,0,0
	 * give 0x01. After every fourth complete byte, phase switches to PHASE_STOP so the next group
	 * is read as a sync or stop group.
	 */
	private void pushDataBit(int bit) {
		byteBits[bitInByte++] = bit;
		if (bitInByte >= BITS_PER_BYTE) {
			int v = 0;
			for (int i = 0; i < BITS_PER_BYTE; i += 1) {
				v <<= 1;
				v |= byteBits[BITS_PER_BYTE - 1 - i];
			}
			byteBuf[byteCount++] = (byte) v;
			bitInByte = 0;
		}

		if (byteCount != 0 && (byteCount % 4 == 0) && (bitInByte == 0))
			phase = PHASE_STOP;
	}

	public int getResult() {
		return result;
	}

	@Override
	public void run() {
		// Each iteration holds the queue's monitor for one refill check and one state step.
		while (decoder.ready) {
			synchronized (frameQueue) {
				try {
					// wait releases the monitor so producers can add buffers; the loop re-checks
					// emptiness after each wake-up.
					while (frameQueue.isEmpty()) {
						frameQueue.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Refills only when fewer than 100 unread samples remain; leftover samples move to
				// index 0, and decodeIndex and curPeek are rebased by sampleIndex so positions
				// stay consistent.
				if ((sampleCount - sampleIndex) < 100) {
					TimeStats.markReadStart();

					// 将未处理的采样数据移到缓冲区开头
					int i = 0;
					decoder.decodeIndex += sampleIndex;

					for (int j = sampleIndex; j < sampleCount; i++, j++)
						samples[i] = samples[j];

					curPeek.begin -= sampleIndex;
					curPeek.start -= sampleIndex;
					curPeek.end -= sampleIndex;
					sampleCount -= sampleIndex;
					sampleIndex = 0;
					// 对新读取的采样数据做平滑及二值化处理
					try {
						// One buffer per refill; if processing it throws, the state step is
						// skipped for this iteration.
						if (!frameQueue.isEmpty()) {
							short[] buf = (short[]) frameQueue.poll();
							ByteUtils.smooth(buf, 0, buf.length);
							binarize(buf);
							System.arraycopy(buf, 0, samples, sampleCount,
									buf.length);
							sampleCount += buf.length;
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					TimeStats.markReadEnd();
				}
				switch (state) {
					case STATE_RESET:
						Logger.debug(getName(), "解码开始,重置index");
						sampleIndex = 0;
						sampleCount = 0;
						decoder.decodeIndex = 0;
						setState(STATE_SEARCH);
						break;
					case STATE_SEARCH:
						if (searchSyncWord()) {
							setState(STATE_DECODE);
						}
						break;
					case STATE_DECODE:
						advancePeek();
				}
			}
		}
		Logger.info("findThread", "findThread exit!");
	}

	public synchronized void setState(int state) {
		this.state = state;
	}

	public synchronized int getDecodeState() {
		return state;
	}

	/**
	 *
	 * 进行带检查的解码
	 *
	 */
	public int advancePeek() {
		// Any failure (no current peak, no peak ending inside the window, or a width that gives no
		// valid symbol) falls back to STATE_SEARCH; the return value is 0 in every case.
		TimeStats.markAnalyseStart();

		// 置空 = 不再继续
		if (nextPeek == null) {
			setState(STATE_SEARCH);
			return 0;
		}

		if (computePeek() == -1) {
			// 未找到下一个 peek
			Logger.debug("FindThread", "nextPeekIndex is -1!");
			setState(STATE_SEARCH);
			return 0;
		}

		if (decodePeek(nextPeek) == 0) {
			setState(STATE_SEARCH);
			return 0;
		}

		// After the swap curPeek is the new peak and nextPeek the old one, so sampleIndex below
		// becomes the old peak's end, which is also the new peak's begin.
		FrameInfo tempPeek = nextPeek;
		// nextPeek 对象被激活
		tempPeek.valid = true;
		// 指针指向被激活的 peek
		nextPeek = curPeek;

		curPeek = tempPeek;

		// 设置读取位置的下标
		sampleIndex = nextPeek.end;

		TimeStats.markAnalyseEnd();

		return 0;
	}

	/**
	 * Maps the width end - start to symbols of the peak's polarity (1 when bit is true, -1
	 * otherwise): 9 to 17 gives one, 18 to 30 two, 31 to 40 three, and below 9 or above 40 gives a
	 * 0 symbol and returns 0. Example: start 100, end 124 gives width 24, two symbols and a return
	 * of 2.
	 */
	public int decodePeek(FrameInfo peek) {
		// noise peak
		// 非峰
		int t = peek.end - peek.start;
		if (t < 9) {
			addBit(0);
			return 0;
		}
		// valid peak
		// 9 ~ 17
		if (t <= 17) {
			addBit(peek.bit ? 1 : -1);
			peek.symbolCount = 1;
			return 1;
		}
		// one invalid peek
		if (t < 18) {
			addBit(0);
			peek.symbolCount = 0;
			return 0;
		}
		// two peaks
		if (t <= 30) {
			addBit(peek.bit ? 1 : -1);
			addBit(peek.bit ? 1 : -1);
			peek.symbolCount = 2;
			return 2;
		}
		// three peaks
		if (t <= 40) {
			addBit(peek.bit ? 1 : -1);
			addBit(peek.bit ? 1 : -1);
			addBit(peek.bit ? 1 : -1);
			peek.symbolCount = 3;
			return 3;

		}
		// noise peak
		{
			addBit(0);
			peek.symbolCount = 0;
			return 0;
		}
	}

	/**
	 * With windowLength 12, scans at most (12 + 3) * 3 = 45 samples past curPeek.end. The peak
	 * starts at the first ±1 whose sign matches curPeek.bit and ends just before the next ±1
	 * of the other sign; zeros neither start nor end it. Returns -1 when no end lies inside the
	 * window.
	 */
	public int computePeek() {
		int prePeekSamplePosition;
		int nextPeekStartIndex;
		int nextPeekEndIndex;
		int lastPeekSampleValue = 0;

		// 如果当前的对象为空,或者没有激活? 这些特殊情况不做处理
		if (curPeek == null || curPeek.valid == false)
			return -1;

		// peek
		int lastPeekSamplePosition = curPeek.end;
		// Example: curPeek.end 200 gives max 245, so samples 201 to 244 are scanned.
		int max = lastPeekSamplePosition + (windowLength + 3) * 3;
		nextPeekStartIndex = lastPeekSamplePosition;
		nextPeekEndIndex = lastPeekSamplePosition;

		// 在范围(samplePosition , max)内,不断的寻找抽取的触发点
		boolean begin = true;
		for (prePeekSamplePosition = lastPeekSamplePosition + 1; prePeekSamplePosition < max; prePeekSamplePosition++) {
			short sample = samples[prePeekSamplePosition];

			// 如果采样点的值非零并且方向与当前 peek 相同
			if (Math.abs(sample) == 1) {
				// 起始点
				if (begin && ((sample > 0) == curPeek.bit)) {
					begin = false;
					lastPeekSampleValue = (sample > 0 ? 1 : 0);
					nextPeekStartIndex = prePeekSamplePosition;
				} else if (!begin && ((sample > 0 ? 1 : 0) != lastPeekSampleValue)) {
					nextPeekEndIndex = prePeekSamplePosition - 1;
					break;
				}
			}
		}

		// 如果没有捕获到peek则...
		if (prePeekSamplePosition >= max) {
			return -1;
		}

		nextPeek.start = nextPeekStartIndex;
		nextPeek.end = nextPeekEndIndex;
		nextPeek.begin = lastPeekSamplePosition;
		nextPeek.firstSample = samples[lastPeekSamplePosition];
		// The next peak is expected to have the opposite polarity, so the reused nextPeek takes
		// the flipped bit.
		nextPeek.bit = !curPeek.bit;

		// Any non-negative return means a peak was found; advancePeek only tests for -1.
		return lastPeekSamplePosition;
	}

	/**
	 * 搜索同步帧,如果找到了则将sampleIndex对齐
	 *
	 * @return 如果搜索到同步帧则返回true, 否则返回false
	 */
	public boolean searchSyncWord() {
		TimeStats.markFindStart();

		int mPre;
		int max;
		boolean found = false;

		// Scans at most 45 samples from sampleIndex and stops 5 before sampleCount so mPre + 5
		// stays within valid data.
		max = sampleIndex + (windowLength + 3) * 3;

		// 寻找 : [sampleindex , max)
		for (mPre = sampleIndex; mPre < max && mPre < sampleCount - 5; mPre++) {
			/**
			 * 第0、1个采样为 1, 并且第3~5个采样中有 -1
			 */
			if (samples[mPre] == 1 && samples[mPre + 1] == 1
					&& (samples[mPre + 3] == -1 || samples[mPre + 4] == -1 || samples[mPre + 5] == -1)) {
				// Two +1 samples followed by a -1 at offset 3, 4 or 5 seed curPeek as a negative
				// peak over mPre+3 to mPre+5 and push symbols 1, -1, the first half of a sync
				// group.
				curPeek.begin = mPre + 4;
				curPeek.firstSample = samples[curPeek.begin];
				curPeek.start = mPre + 3;
				curPeek.end = mPre + 5;
				curPeek.symbolCount = 1;
				curPeek.valid = true;
				curPeek.bit = false;
				found = true;

				// 第一位
				addBit(1);
				// 第二位
				addBit(-1);
				sampleIndex = mPre + 5;
				break;
			}
			/**
			 * 第0、1个采样为 -1, 并且第3~5个采样中有 1
			 */
			if (samples[mPre] == -1 && samples[mPre + 1] == -1
					&& (samples[mPre + 3] == 1 || samples[mPre + 4] == 1 || samples[mPre + 5] == 1)) {
				curPeek.begin = mPre + 4;
				curPeek.firstSample = samples[curPeek.begin];
				curPeek.start = mPre + 3;
				curPeek.end = mPre + 5;
				curPeek.symbolCount = 1;
				curPeek.valid = true;
				curPeek.bit = true;
				found = true;

				addBit(-1);
				addBit(1);
				sampleIndex = mPre + 5;
				break;
			}
		}

		// 若未找到,则窗口向后前进
		if (!found) {
			// A miss pushes a 0 symbol and moves on by windowLength, so successive scans of up to
			// 45 samples overlap.
			addBit(0);
			sampleIndex += windowLength;
		}

		TimeStats.markFindEnd();
		return found;
	}

	/**
	 * Every symbol is parsed at once, so parseBits may change phase, deliver a frame or abandon
	 * one before this returns.
	 */
	public void addBit(int bit) {
		bits[bitCount++] = bit;

		compactBits();
	}

	/**
	 * Abandons the current frame: logs the partial bytes, discards them and returns to
	 * STATE_SEARCH without touching the sample buffer.
	 */
	public void onPushDataError(String message) {
		Logger.info(getName(), message);
		Logger.info(getName(), RecentLog.dump());

		Logger.debug("tag", "onPushDataError->>>>>" + (decoder.decodeIndex + sampleIndex) + "--------->");
		Logger.debug("tag", "has receive " + byteCount + " byte, " + bitInByte + " bit");
		Logger.debug("tag", "buff " + ByteUtils.toHex(byteBuf, byteCount));
		Logger.debug("tag", "CRC " + ByteUtils.verifyCrc(byteBuf, byteBuf.length));
		Logger.debug("tag", "------------------------------------------------------------->");

		setState(STATE_SEARCH);
		byteCount = 0;
		bitInByte = 0;
		lastBit = 0;
		phase = PHASE_NONE;
	}

}
