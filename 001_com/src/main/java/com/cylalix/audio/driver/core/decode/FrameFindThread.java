/*
 * Decodes a stream of audio sample blocks into byte frames on its own thread. run() takes blocks
 * from the shared queue, smooths them and binarizes them into ±1/0 samples in sampleBuffer. It
 * then either searches for a sync edge (searchSyncWord) or measures the next run (decodeNext →
 * findNextFrame → decodeFrame). Each measured run becomes one to three level symbols pushed into
 * patternBits, where scanPattern's phase machine turns symbol pairs into bits, pushBit packs bits
 * into frameBytes, and finishFrame hands a finished frame to the DecodeManager. sink.pendingCount
 * plus readPos gives the absolute sample index across buffer compactions.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.util.Config;
import com.cylalix.audio.driver.core.util.LogQueue;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.PerfTimer;
import com.cylalix.audio.driver.core.util.ProtocolUtils;
import com.cylalix.audio.driver.core.util.Segment;

import java.util.LinkedList;

/**
 * PCM波形解码为字节流 算法实现帧解码的线程
 *
 */
public class FrameFindThread extends Thread {

	//将最近searchLength内的采样点作为同步字搜索范围
	public static int searchLength = 12;

	//bit编码下降沿
	public static final int BIT_NEG = -1;
	//bit编码上升沿
	public static final int BIT_POS = 1;
	//bit编码无
	public static final int BIT_NONE = 0;

	//解码状态 - 等待同步字
	public static final int STATE_IDLE = 0;
	//解码状态 - 解码中
	public static final int STATE_SYNC_FOUND = 1;

	/**
	 * Set after a frame is delivered; run() then drops the buffered samples and resets the
	 * absolute offset before returning to STATE_IDLE.
	 */
	public static final int STATE_NONE = -1;

	// 写缓存(缓冲区的有效数据从index0开始)
	public short[] sampleBuffer;

	// 缓存最大可解码index
	public int bufferEnd;

	//缓存当前读取位置
	public int readPos;

	/**
	 * Selects what each run() step does: STATE_IDLE searches for a sync edge, STATE_SYNC_FOUND
	 * measures the next run, and STATE_NONE resets the buffer.
	 */
	public int runState;
	/**
	 * currentFrame is the last accepted run and peekFrame the candidate after it. decodeNext swaps
	 * the two objects, and their indices are positions in sampleBuffer that run() shifts whenever
	 * it compacts the buffer.
	 */
	public Segment currentFrame;
	public Segment peekFrame;

	// 数据来源
	public LinkedList sampleQueue;
	/**
	 * sink.pendingCount counts samples already dropped from the front of sampleBuffer, so
	 * pendingCount + readPos is the absolute sample index used in logs and in sink.sampleCount.
	 */
	public DecodeManager sink;
	public String threadTag;

	public int resultIndex;

	public FrameFindThread(LinkedList samples, DecodeManager sink) {
		threadTag = "FindThread";
		sampleQueue = null;
		resultIndex = -1;
		sampleBuffer = new short[8192];
		readPos = 0;
		bufferEnd = 0;
		runState = STATE_IDLE;
		currentFrame = new Segment();
		peekFrame = new Segment();
		patternBits = new int[PATTERN_SIZE];
		patternEnd = 0;
		patternStart = 0;
		syncPhase = PHASE_SYNC_FIND;
		lastEdge = BIT_NONE;
		frameBytes = new byte[FRAME_BYTES_MAX];
		byteCount = 0;
		bitCount = 0;
		bitBuffer = new int[BITS_PER_BYTE];
		frameCount = 0;
		sampleQueue = samples;
		this.sink = sink;
		// The manager's dropped-sample offset is reset because this thread's buffer starts empty.
		this.sink.pendingCount = 0;
	}

	private void dumpBuffer(short buf[]) {
		Logger.debug(this.threadTag, "*********buf************");
		for (int k = 0; k < buf.length; k++) {
			System.out.print(buf[k]);
		}
		Logger.debug(this.threadTag, "*********end************");
		Logger.debug(this.threadTag, "");
	}

	/**
	 * 粗略二值化
	 */
	public static void binarize(short buf[]) {
		// Samples are mapped in place to BIT_POS, BIT_NEG or BIT_NONE; magnitudes at or below
		// Config.minAvailableAmplitude become BIT_NONE. With a threshold of 1000, -1500 becomes -1 and 800
		// becomes 0. Config.maxAmplitude keeps the largest magnitude seen across all calls.
		for (int i = 0, len = buf.length; i < len; i++) {
			try {
				int absValue = Math.abs(buf[i]);
				Config.maxAmplitude = Math.max(Config.maxAmplitude, absValue);
				if (absValue > Config.minAvailableAmplitude) {
					buf[i] = (short) (buf[i] > 0 ? BIT_POS : BIT_NEG);
				} else {
					buf[i] = BIT_NONE;
				}
			} catch (Exception e) {
				System.err.println("mCurrentIndex->" + i);
			}
		}
	}

	/************************************解码语音上部分********************************************/

	public int[] patternBits; //begin index is always 0
	/**
	 * patternBits[patternStart..patternEnd) holds the symbols scanPattern has not consumed yet;
	 * compactPattern moves them back to index 0 after every scan.
	 */
	public int patternEnd; //未处理数据+已处理数据
	public int patternStart; //已处理数据
	/**
	 * One of the PHASE_ constants. scanPattern reads it once on entry, so a phase change takes
	 * effect with the next pushed symbol.
	 */
	public int syncPhase; //解码状态机相位
	/**
	 * The level of the last symbol consumed, which data bits are decoded against; BIT_NONE means
	 * there is no reference, and PHASE_START_MARK_SECOND reports that as an error.
	 */
	public int lastEdge; //最后一个比特边沿情况

	/**
	 * Runs one scan step, then shifts the unconsumed symbols to the front. For example, with
	 * patternStart 3 and patternEnd 5 after the scan, entries 3 and 4 move to 0 and 1 and
	 * patternEnd becomes 2.
	 */
	private void compactPattern() {
		int out_index = 0;
		int last_end;
		scanPattern();
		last_end = patternEnd;
		for (int i = patternStart; i < last_end; i++) {
			patternBits[out_index] = patternBits[i];
			out_index++;
		}
		patternEnd = last_end - patternStart;
		patternStart = 0;
	}

	/**
	 * 解码并组装 一帧波形的解码处理
	 */
	private void scanPattern() {

		// Only the phase current on entry is handled, so each pushed symbol advances the machine
		// by at most one branch.
		int syncPhase = this.syncPhase;

		if (syncPhase == PHASE_SYNC_FIND) {
			//当长度大于等于4个值时,开始解码
			int len = patternEnd - patternStart;
			if (len >= 4) {

				//查找同步字的状态机
				int i, l;
				// The sync pattern is a, a, b, -b with a and b nonzero and b different from a, for
				// example +1, +1, -1, +1; its fourth symbol becomes lastEdge.
				for (i = patternStart, l = (patternEnd - 4); i <= l; i++) { // 由前向后滑动窗口

					if (patternBits[i] != BIT_NONE && patternBits[i] == patternBits[(i + 1)]
							&& patternBits[(i + 2)] != BIT_NONE
							&& patternBits[(i + 2)] + patternBits[(i + 3)] == 0) {
						if (patternBits[(i + 1)] == patternBits[(i + 2)]) {
							continue;
						}
						this.patternStart = (i + 4);
						this.lastEdge = patternBits[(i + 3)];
						Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (sink.pendingCount + this.readPos)
								+ " current->" + this.readPos);
						this.syncPhase = PHASE_START_MARK_SECOND;
						break;
					}

				}

				if (this.syncPhase == PHASE_SYNC_FIND) {
					// With no match, every symbol before the last three is dropped, since those
					// three may still begin a four-symbol pattern; leading zeros among them are
					// skipped as well.
					for (this.patternStart = i; this.patternStart < this.patternEnd
							&& this.patternBits[this.patternStart] == 0; this.patternStart += 1) {
						//不是同步字，丢弃该窗口开头的空值
					}

				}

			}

		} else if (syncPhase == PHASE_START_MARK_SECOND) {
			if(this.lastEdge == BIT_NONE){
				this.reportError("lastETUEndWith == NONE");
				return;
			}
			int len = patternEnd - patternStart;
			if (len >= 2) {//可以判断出是否全0 或 10
				// A pair of opposite symbols is one data bit: 0 when the first symbol differs from
				// lastEdge, 1 when it matches. With lastEdge +1, the pair -1,+1 gives 0 and +1,-1
				// gives 1.
				if (this.patternBits[this.patternStart] != 0
						&& this.patternBits[(this.patternStart + 1)] + this.patternBits[this.patternStart] == 0) {
					if (this.patternBits[this.patternStart] != this.lastEdge) {
						this.pushBit(0);
					} else {
						this.pushBit(BIT_POS);
					}

					this.lastEdge = this.patternBits[(this.patternStart + 1)];
					this.patternStart += 2;
				} else if (this.patternBits[this.patternStart] != 0) {
					//可以判断10,01
					if (len >= 4) {
						//判断是否结束符 10 或 01
						if (this.patternBits[(this.patternStart + 2)] != 0
								&& this.patternBits[(this.patternStart + 2)]
										+ this.patternBits[(this.patternStart + 3)] == 0) {
							// Reached when the first two symbols are equal. a, a, a, -a ends the
							// frame, for example +1, +1, +1, -1; with fewer than four symbols the
							// step waits for more.
							if (this.patternBits[(this.patternStart + 2)] == this.patternBits[(this.patternStart + 1)]) { //如果后两个宽度一样，说明帧结束了
								this.finishFrame();
								Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (sink.pendingCount + this.readPos)
										+ " current->" + this.readPos);
								this.patternStart += 4;
								this.syncPhase = PHASE_SYNC_FIND;
							} else {
								this.reportError("等待停止帧出错 2和3不相等");
							}
						} else {
							this.reportError("等待停止帧出错 3和4不相反");
						}
					}
				} else {
					this.reportError("buff none");
				}
			}
		} else if (syncPhase == PHASE_STOP_CHECK) {
			int len = patternEnd - patternStart;
			// After every fourth byte a marker a, a, b, -b must follow, with a opposite lastEdge.
			// If b equals a the frame ends; if b is opposite a it is a new sync and decoding goes
			// on; anything else is an error.
			if (len >= 4) {//每4个字节后判断是同步帧还是停止帧
				if (this.patternBits[this.patternStart] != BIT_NONE
						&& this.patternBits[this.patternStart] + this.lastEdge == 0
						&& this.patternBits[(this.patternStart + 1)] == this.patternBits[this.patternStart]
						&& this.patternBits[(this.patternStart + 2)] != BIT_NONE
						&& this.patternBits[(this.patternStart + 2)] + this.patternBits[(this.patternStart + 3)] == 0) {
					if (this.patternBits[(this.patternStart + 1)] == this.patternBits[(this.patternStart + 2)]) {
						Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (sink.pendingCount + this.readPos)
								+ " current->" + this.readPos);
						this.finishFrame();
					} else {
						this.syncPhase = PHASE_START_MARK_SECOND;
						Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (sink.pendingCount + this.readPos)
								+ " current->" + this.readPos);
					}
					// This runs after finishFrame, which clears lastEdge, so the last marker
					// symbol still becomes the reference.
					this.lastEdge = this.patternBits[(this.patternStart + 3)];
					this.patternStart += 4;
				} else {
					Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (sink.pendingCount + this.readPos));
					this.reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , "
							+ String.valueOf(this.lastEdge) + " "
							+ String.valueOf(this.patternBits[this.patternStart]) + " "
							+ String.valueOf(this.patternBits[(this.patternStart + 1)]) + " "
							+ String.valueOf(this.patternBits[(this.patternStart + 2)]) + " "
							+ String.valueOf(this.patternBits[(this.patternStart + 3)]));
				}
			}

		}
	}

	/**
	 * Delivers the collected bytes if there are any, then clears the byte and bit counters,
	 * lastEdge and the phase, so the next sync starts a fresh frame.
	 */
	private void finishFrame() {

		if (byteCount != 0) {
			
			Logger.debug("tag", "onPushDataFinish->>>buff:" + ProtocolUtils.toHex(frameBytes, byteCount));
			sink.onReceive(frameBytes, byteCount);
			
			Logger.error(getName(), LogQueue.dump());
			frameCount += 1;
			// Clearing the queue and entering STATE_NONE throws away samples queued after the
			// frame, so run() restarts from an empty buffer.
			sampleQueue.clear();
			setRunState(STATE_NONE);
			
		} else {
			// 没有完整字节 —— 根据已存在的比特决定
			if (bitCount == 1) {
				// 如果该比特为 0，则等待下一帧
				if (bitBuffer[0] == 0) {
					// A frame that ends with no whole byte and one 0 bit is logged as a wait and
					// marks a timestamp through AudioUtils.
					awaitFrame();
				} else {
					int nextFramePos = bitBuffer[0];
				}
			}

			
			// 重置为空闲，等待下一个同步字
			setRunState(STATE_IDLE);
		}

		// 重置状态机
		byteCount = 0;
		bitCount = 0;
		lastEdge = BIT_NONE;
		syncPhase = PHASE_SYNC_FIND;
	}

	private void awaitFrame() {
		Logger.debug(getName(), "等待帧");
		AudioUtils.markTimestamp();
	}

	/**
	 * Bits are stored in arrival order; once eight are held, bitBuffer[7] becomes the most
	 * significant bit, so arrivals 1,0,0,0,0,0,0,0 pack to 0x01.
	 */
	private void pushBit(int bit) {
		bitBuffer[bitCount++] = bit;
		if (bitCount >= BITS_PER_BYTE) {
			int value = 0;
			int i;
			for (i = 0; i < 8; i++) { //先收到的比特为最低位
				value <<= 1;
				value |= bitBuffer[(7 - i)];
			}
			frameBytes[byteCount++] = (byte) value;
			bitCount = 0;
		}
		// Each fourth completed byte switches to PHASE_STOP_CHECK, which expects a sync or stop
		// marker after every four bytes.
		if ((byteCount != 0) && ((byteCount % 4) == 0) && (bitCount == 0)) {
			syncPhase = PHASE_STOP_CHECK;
		}
	}

	/************************************解码语音下部分********************************************/

	public int getResultIndex() {
		return resultIndex;
	}

	/*
	 *从队列中拷贝数据到缓冲区,并进行解码
	 */
	@Override
	public void run() {

		int inputNum = 0;

		// Loops while the manager's ready flag holds, and each step, decoding included, runs under
		// the queue's monitor.
		while (sink.ready) {
			synchronized (sampleQueue) {
				try {
					if (sampleQueue.isEmpty()) {
						// Waits only when the queue is empty; after a wakeup the step goes on with
						// whatever is already buffered.
						sampleQueue.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				//解码有效数据，小于100个时需要从列表中取
				if (bufferEnd - readPos < 100) {
					PerfTimer.markReadStart();

					//将剩余部分数据拷贝至缓冲区起始位置
					inputNum = 0;
					sink.pendingCount += readPos;
					for (int i = readPos; i < bufferEnd; i++) {
						sampleBuffer[inputNum++] = sampleBuffer[i];
					}
					currentFrame.peekIndex -= readPos;
					currentFrame.start -= readPos;
					currentFrame.end -= readPos;
					bufferEnd -= readPos;
					readPos = 0;
					try {
						// 队列中待解码的数据
						if (!sampleQueue.isEmpty()) {
							// At most one block is taken per compaction.
							short buf[] = (short[])sampleQueue.poll();
							
							//平滑后
							ProtocolUtils.smooth(buf, 0, buf.length);
							binarize(buf);
							System.arraycopy(buf, 0, sampleBuffer, bufferEnd, buf.length);
							bufferEnd += buf.length;
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					PerfTimer.markReadEnd();
				}

				switch (runState) {
				case STATE_IDLE:
					if (searchSyncWord()) {
						setRunState(STATE_SYNC_FOUND);
					}
					break;

				case STATE_SYNC_FOUND:
					decodeNext();
					break;

				// Drops all buffered samples and restarts absolute indexing at zero after a
				// delivered frame.
				case STATE_NONE:
					Logger.debug(getName(), "解码开始,重置index");
					readPos = 0;
					bufferEnd = 0;
					sink.pendingCount = 0;
					setRunState(STATE_IDLE);
				}
			}
		}

		Logger.error("findThread", "findThread exit!");
	}

	public synchronized void setRunState(int state) {
		runState = state;
	}

	public synchronized int getRunState() {
		return runState;
	}

	

	/**
	 * 解码下一位
	 */
	public int decodeNext() {
		PerfTimer.markAnalyseStart();

		if (peekFrame == null) {
			setRunState(STATE_IDLE);
			return 0;
		}

		// Each step measures one run. If no run is found, or its width is classed as no symbol,
		// the thread goes back to sync search.
		if (findNextFrame() == -1) {
			Logger.debug("FindThread", "nextPeekIndex is -1!");
			setRunState(STATE_IDLE);
			return 0;
		}

		if (decodeFrame(peekFrame) == 0) {
			setRunState(STATE_IDLE);
			return 0;
		}

		peekFrame.active = true;
		Segment previous = currentFrame;
		currentFrame = peekFrame;
		peekFrame = previous;
		// readPos stays at the end of the previous run, which lies before the new currentFrame's
		// start, so compaction in run() keeps currentFrame's indices non-negative.
		readPos = peekFrame.end;//重要！
		PerfTimer.markAnalyseEnd();
		return 0;
	}

	/**
	 * 解码本位
	 */
	public int decodeFrame(Segment frame) {
		// width is end minus start, one less than the run's sample count. Widths 9–17 push one
		// symbol of the frame's polarity, 18–30 push two and 31–40 push three; any other width
		// pushes BIT_NONE and returns 0. For example, width 25 pushes two symbols and returns 2.
		int width = frame.end - frame.start;
		if (width < 9) {
			//将 NO 加入数据队列
			pushPatternBit(BIT_NONE);
			return BIT_NONE;
		} else if (width <= 17) {
			//将 BIT_POS or BIT_NEG 加入数据队列
			pushPatternBit(frame.polarity ? BIT_POS : BIT_NEG);
			frame.bitCount = 1;
			return 1;
		} else if (width < 18) {
			//将 NO 加入数据队列
			pushPatternBit(BIT_NONE);
			frame.bitCount = BIT_NONE;
			return BIT_NONE;
		} else if (width <= 30) {
			//将 BIT_POS or BIT_NEG 加入数据队列
			pushPatternBit(frame.polarity ? BIT_POS : BIT_NEG);
			//将 BIT_POS or BIT_NEG 加入数据队列
			pushPatternBit(frame.polarity ? BIT_POS : BIT_NEG);
			frame.bitCount = 2;
			return 2;
		} else if (width <= 40) {
			//将 BIT_POS or BIT_NEG 加入数据队列
			pushPatternBit(frame.polarity ? BIT_POS : BIT_NEG);
			//将 BIT_POS or BIT_NEG 加入数据队列
			pushPatternBit(frame.polarity ? BIT_POS : BIT_NEG);
			//将 BIT_POS or BIT_NEG 加入数据队列
			pushPatternBit(frame.polarity ? BIT_POS : BIT_NEG);
			frame.bitCount = 3;
			return 3;
		} else {
			//将 BIT_NONE 加入数据队列
			pushPatternBit(BIT_NONE);
			frame.bitCount = BIT_NONE;
			return BIT_NONE;
		}
	}

	/**
	 * 将采样序列分割为等间隔重复突变序列，标记每一组突变序列的起始和结束采样点,初始的序列方向取决于decodeMark的序列方向
	 */
	public int findNextFrame() {
		// Needs an active currentFrame; returns -1 without one or when no complete run ends inside
		// the window, otherwise currentFrame.end.
		if (currentFrame == null) {
			return -1;
		} else if (!currentFrame.active) {
			return -1;
		} else {
			// The search covers currentFrame.end + 1 onward for (searchLength + 3) * 3
			// samples; with searchLength 12 and endIndex 100 that is 101..144.
			int minValidIndex = currentFrame.end;
			//向后滑动窗口
			int maxValidIndex = minValidIndex + (searchLength + 3) * 3;
			boolean searching = true;
			int startSign = 0;
			int nextCleanIndex = minValidIndex;

			int start;
			//具体的定义为 从第一个 +-1 开始到下一个相反值 ±1之前的那个值
			for (start = minValidIndex + 1; start < maxValidIndex; ++start) {
				short curValue;
				// Only ±1 samples count, so BIT_NONE samples neither start nor end a run. A run
				// starts at the first sample whose sign matches currentFrame.polarity and ends
				// just before the first sample of the other sign.
				if (Math.abs(curValue = sampleBuffer[start]) == 1) {
					//mark start
					if (searching && (curValue > 0) == currentFrame.polarity) {
						searching = false;
						startSign = curValue > 0 ? 1 : 0;
						nextCleanIndex = start;
					} else if (!searching && (curValue > 0 ? 1 : 0) != startSign) {
						// Stepping back one sample makes end the last sample of the run rather
						// than the first sample of the next.
						start -= 1;
						break;
					}
				}
			}

			// A run that started but did not end inside the window counts as not found.
			if (start >= maxValidIndex) {
				return -1;
			} else {
				peekFrame.start = nextCleanIndex;
				peekFrame.end = start;
				peekFrame.peekIndex = minValidIndex;
				peekFrame.peekValue = sampleBuffer[minValidIndex];
				// The peek frame gets the opposite polarity, so successive calls alternate the
				// sign they look for.
				peekFrame.polarity = currentFrame.polarity ^ true;
				return minValidIndex;
			}
		}
	}

	/**
	 * 搜索每一组采样序列对应的同步字
	 *
	 * @return true 为找到, false 为未找到
	 */
	public boolean searchSyncWord() {
		PerfTimer.markFindStart();

		//检测当前数据到 +(searchLength + 3) * 3 的采样值是否为【1，1，...，-1】或【-1，-1，...，1】
		int maxIndex = readPos + (searchLength + 3) * 3;
		int start = readPos;
		boolean found = false;

		while (start < maxIndex && start < bufferEnd - 5) {

			// Two equal ±1 samples followed by the opposite sign at offset 3, 4 or 5 form a sync
			// edge. The frame is placed at start+3..start+5 with the polarity of that opposite
			// sign, and the edge's two symbols are pushed into the pattern.
			if (sampleBuffer[start] == BIT_POS && sampleBuffer[start + 1] == BIT_POS
					&& (sampleBuffer[start + 3] == BIT_NEG || sampleBuffer[start + 4] == BIT_NEG
							|| sampleBuffer[start + 5] == BIT_NEG)) {

				currentFrame.peekIndex = start + 4;
				currentFrame.peekValue = sampleBuffer[start + 4];
				currentFrame.start = start + 3;
				currentFrame.end = start + 5;
				currentFrame.bitCount = 1;
				currentFrame.active = true;
				currentFrame.polarity = false;
				pushPatternBit(BIT_POS);
				pushPatternBit(BIT_NEG);
				readPos = start + 5;
				found = true;
				break;

			} else if (sampleBuffer[start] == BIT_NEG && sampleBuffer[start + 1] == BIT_NEG
					&& (sampleBuffer[start + 3] == BIT_POS || sampleBuffer[start + 4] == BIT_POS
							|| sampleBuffer[start + 5] == BIT_POS)) {

				currentFrame.peekIndex = start + 4;
				currentFrame.peekValue = sampleBuffer[start + 4];
				currentFrame.start = start + 3;
				currentFrame.end = start + 5;
				currentFrame.bitCount = 1;
				currentFrame.active = true;
				currentFrame.polarity = true;
				pushPatternBit(BIT_NEG);
				pushPatternBit(BIT_POS);
				readPos = start + 5;
				found = true;
				break;

			} else {
				start += 1;
			}
		}

		if (found) {
			// sink.sampleCount records the absolute index of the first sync found while
			// sink.firstFlag is set.
			if (sink.firstFlag) {
				sink.firstFlag = false;
				sink.sampleCount = sink.pendingCount + readPos;
			}
		} else { //如果没找到就+searchLength
			// A miss pushes BIT_NONE, which breaks any partial sync pattern in patternBits, and
			// skips searchLength samples.
			pushPatternBit(BIT_NONE);
			readPos += searchLength;
		}

		PerfTimer.markFindEnd();
		return found;
	}

	/**
	 * Appends one symbol and at once runs one scan step through compactPattern.
	 */
	public void pushPatternBit(int bit) {
		int i = patternEnd;
		patternEnd++;
		patternBits[i] = bit;
		compactPattern();
	}

	public static final int FRAME_BYTES_MAX = 2048;
	public static final int READ_BUFFER_SIZE = 4096;
	public static final int BITS_PER_BYTE = 8;
	public static final int PATTERN_SIZE = 6;

	/** 状态机相位 - 等待同步帧 */
	public static final int PHASE_SYNC_FIND = 0;
	/** 状态机相位 - 解码数据位/等待停止帧 */
	public static final int PHASE_START_MARK_SECOND = 1;
	/** 状态机相位 - 检查同步帧/停止帧标记 */
	public static final int PHASE_STOP_CHECK = 2;

	public byte[] frameBytes;
	public int byteCount;
	public int bitCount;
	public int[] bitBuffer;
	public int frameCount;

	/**
	 * Logs the partial frame and a CRC check over the whole frameBytes array, then drops the
	 * partial bytes and returns to sync search.
	 */
	public void reportError(String reason) {
		Logger.error(getName(), reason);
		Logger.error(getName(), LogQueue.dump());
		Logger.debug("tag", "onPushDataError->>>>>" + (sink.pendingCount + this.readPos) + "--------->");
		Logger.debug("tag", "has receive " + byteCount + " byte, " + bitCount + " bit");
		Logger.debug("tag", "buff " + ProtocolUtils.toHex(frameBytes, byteCount));
		Logger.debug("tag", "CRC " + ProtocolUtils.verifyCrc(frameBytes, frameBytes.length));
		Logger.debug("tag", "------------------------------------------------------------->");
		setRunState(STATE_IDLE);
		byteCount = 0;
		bitCount = 0;
		lastEdge = BIT_NONE;
		syncPhase = PHASE_SYNC_FIND;
	}

}
