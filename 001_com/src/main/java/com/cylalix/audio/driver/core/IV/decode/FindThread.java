/*
 * Turns queued audio sample chunks into decoded frame bytes on its own thread. run takes chunks
 * from the shared queue under its lock, smooths them, binarizes them to -1/0/1 and appends them to
 * sampleBuffer, shifting consumed samples out first. In scan mode scanSyncStart looks for a
 * polarity change that begins a signal. In decode mode decodeNext measures the next same-sign run
 * and turns its length into one to three signed symbols. Every symbol passes through pushBit into
 * a small state machine that finds sync and stop patterns, turns symbol pairs into bits and bytes,
 * and hands a finished frame to sink.onDataReceived.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.session.AudioUtils;
import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.FrameState;
import com.cylalix.audio.driver.core.IV.util.LogBuffer;
import com.cylalix.audio.driver.core.IV.util.Logger;
import com.cylalix.audio.driver.core.IV.util.PacketCodec;
import com.cylalix.audio.driver.core.IV.util.Timing;
import java.util.LinkedList;

public class FindThread extends Thread {

    /**
     * Not final. The scan and peek windows are 3 * (frameSize + 3) samples, which is 45 with the
     * value 12, and a failed scan advances by frameSize samples.
     */
    public static int frameSize = 12;
    public static final int INVALID_INDEX = -1;
    public static final int POLARITY_HIGH = 1;
    public static final int POLARITY_LOW = 0;
    public static final int MODE_SCAN = 0;
    public static final int MODE_DECODE = 1;
    public static final int MODE_RESET = -1;
    public static final int BIT_BUFFER_SIZE = 6;
    public static final int SYNC_NONE = 0;
    public static final int SYNC_START = 1;
    public static final int SYNC_STOP = 2;
    public static final int BYTE_BUFFER_SIZE = 2048;
    public static final int FRAME_BUFFER_SIZE = 4096;
    public static final int BYTE_BITS = 8;

    /**
     * Receives finished frames. run adds consumedCount to its pendingCount whenever it shifts
     * sampleBuffer, so pendingCount + consumedCount is the absolute sample position shown in the
     * logs.
     */
    public DecodeManager sink;
    /**
     * Holds short[] chunks and also serves as the monitor that run waits on and locks for each
     * pass.
     */
    public LinkedList queue = null;
    public int state = -1;
    /**
     * Binarized samples: indices 0 to sampleCount-1 are valid, and those below consumedCount have
     * already been used.
     */
    public short[] sampleBuffer = new short[8192];
    public int consumedCount = 0;
    public int sampleCount = 0;
    public int mode = MODE_SCAN;
    public FrameState prevRange = new FrameState();
    public FrameState nextRange = new FrameState();
    public String tag = "FindThread";
    /**
     * Pending symbols from pushBit. bitPos is the first one handleSyncState has not consumed and
     * bitCount is the end; compactBits moves the rest to index 0 after each step.
     */
    public int[] bitBuffer = new int[BIT_BUFFER_SIZE];
    public int bitCount = 0;
    public int bitPos = 0;
    public int syncState = SYNC_NONE;
    /**
     * Sign of the last symbol of the previous sync or data pair. 0 means none, which SYNC_START
     * reports as an error.
     */
    public int lastEnd = SYNC_NONE;
    public byte[] frameBytes = new byte[BYTE_BUFFER_SIZE];
    public int byteCount = 0;
    public int bitInByte = 0;
    /**
     * Bits of the byte being built, filled in arrival order; bitInByte counts them.
     */
    public int[] byteBits = new int[BYTE_BITS];
    public int frameCount = 0;

    public FindThread(LinkedList queue, DecodeManager dm) {
        this.queue = queue;
        this.sink = dm;
        this.sink.pendingCount = 0;
    }

    private void dumpBuffer(short[] buf) {
        Logger.debug(tag, "*********buf************");
        for (int i = 0; i < buf.length; i++) {
            System.out.print(buf[i]);
        }
        Logger.debug(tag, "*********end************");
        Logger.debug(tag, "");
    }

    /**
     * 二值化(信号数据转换为"1,0,-1"形式的数据）
     */
    public static void binarize(short[] numbers) {
        for (int i = 0; i < numbers.length; i++) {
            try {
                // Example: if Config.amplitudeThreshold were 100, samples 250, -40 and -180 would
                // become 1, 0 and -1. A magnitude equal to the threshold also becomes 0.
                if (Math.abs(numbers[i]) > Config.amplitudeThreshold) {
                    numbers[i] = (short) (numbers[i] > 0 ? 1 : -1);
                } else {
                    numbers[i] = 0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    /**
     * Runs one state-machine step, then shifts the unconsumed symbols bitPos..bitCount-1 to the
     * front. Example: bitCount 5 and bitPos 4 leave one symbol at index 0 with bitCount 1. Because
     * pushBit calls this after every symbol, the pending count stays small.
     */
    private void compactBits() {
        handleSyncState();
        int write = 0;
        for (int read = bitPos; read < bitCount; read++) {
            bitBuffer[write++] = bitBuffer[read];
        }
        bitCount = bitCount - bitPos;
        bitPos = 0;
    }

    /**
     * Consumes at most one pattern per call and returns early when too few symbols are pending, so
     * the rest waits for later pushes.
     */
    private void handleSyncState() {
        switch (syncState) {
            case SYNC_NONE:
                if (bitCount < bitPos + 4) {
                    return;
                }
                // Because symbols are only -1, 0 or 1, the test below matches a, a, -a, a for a
                // nonzero a, for example 1, 1, -1, 1. lastEnd keeps that fourth symbol.
                int i = bitPos;
                // 从前向后查找，直到找到下一个同步起始帧为止
                while (i <= bitCount - 4) {
                    // 找到同步帧标志
                    if ((bitBuffer[i] != 0) && (bitBuffer[i] == bitBuffer[i + 1])
                            && (bitBuffer[i + 2] != 0) && (bitBuffer[i + 2] + bitBuffer[i + 3] == 0)
                            && (bitBuffer[i + 1] != bitBuffer[i + 2])) {
                        bitPos = i + 4;// 跳过当前同步帧
                        lastEnd = bitBuffer[i + 3];

                        Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (sink.pendingCount + consumedCount) + " current->" + consumedCount);
                        syncState = SYNC_START;
                        break;
                    }
                    i++;
                }
                // No sync was found. bitPos is left at bitCount-3 so that a pattern begun in the
                // last three symbols can complete later, and leading zeros are skipped.
                if (syncState == SYNC_NONE) {
                    bitPos = i;
                    while ((bitPos < bitCount) && (bitBuffer[bitPos] == 0)) {
                        bitPos++;
                    }
                }
                break;
            case SYNC_START:
                // A data pair needs a known previous edge sign.
                if (lastEnd == 0) {
                    onPushDataError("lastETUEndWith == NONE");
                    break;
                }
                if (bitCount < bitPos + 2) {
                    return;
                }
                // lastETUEndWith != NONE
                if ((bitBuffer[bitPos] != 0)
                        && ((bitBuffer[bitPos] + bitBuffer[bitPos + 1]) == 0)) {

                    // Data bits come as opposite pairs x, -x. The bit is 1 when x equals lastEnd,
                    // otherwise 0, and lastEnd becomes -x. Example: lastEnd 1 with pair 1, -1
                    // gives bit 1 and lastEnd -1; a following pair 1, -1 then gives bit 0.
                    if (bitBuffer[bitPos] == lastEnd) {
                        pushBitValue(1);
                    } else {
                        pushBitValue(0);
                    }

                    lastEnd = bitBuffer[bitPos + 1];
                    bitPos++;
                    bitPos++;
                } else if (bitBuffer[bitPos] != 0) {
                    if (bitCount >= bitPos + 4) {
                        if (bitBuffer[bitPos + 2] != 0
                                && ((bitBuffer[bitPos + 2] + bitBuffer[bitPos + 3]) == 0)) {
                            if (bitBuffer[bitPos + 2] == bitBuffer[bitPos + 1]) {
                                finishFrame();
                                Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (sink.pendingCount + consumedCount) + " current->" + consumedCount);
                                bitPos += 4;
                                syncState = SYNC_NONE;
                            } else {
                                onPushDataError("等待停止帧出错 2和3不相等");
                            }
                        } else {
                            onPushDataError("等待停止帧出错 3和4不相反");
                        }
                    }
                } else {
                    // A zero symbol here comes from a rejected run or a failed scan, so the frame
                    // is dropped.
                    onPushDataError("buff none");
                }
                break;
            // Reached after every fourth completed byte. The next four symbols must read x, x, y,
            // -y with x opposite to lastEnd. If y equals x it is a stop; if y equals -x it is a
            // sync that resumes data bits.
            case SYNC_STOP:
                if (bitCount < bitPos + 4) {
                    return;
                }
                // 12相等 34相反: 同步帧或停止帧
                if ((bitBuffer[bitPos] != 0)
                        && (bitBuffer[bitPos] + lastEnd == 0)
                        && (bitBuffer[bitPos + 1] == bitBuffer[bitPos])
                        && bitBuffer[bitPos + 2] != 0
                        && ((bitBuffer[bitPos + 2] + bitBuffer[bitPos + 3]) == 0)) {
                    if (bitBuffer[bitPos + 1] == bitBuffer[bitPos + 2]) {
                        Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (sink.pendingCount + consumedCount) + " current->" + consumedCount);
                        finishFrame();
                    } else {
                        syncState = SYNC_START;
                        Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (sink.pendingCount + consumedCount) + " current->" + consumedCount);
                    }
                    lastEnd = bitBuffer[bitPos + 3];
                    bitPos += 4;
                } else {
                    Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (sink.pendingCount + consumedCount));
                    onPushDataError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , "
                            + String.valueOf(lastEnd) + " " + String.valueOf(bitBuffer[bitPos]) + " "
                            + String.valueOf(bitBuffer[bitPos + 1]) + " " + String.valueOf(bitBuffer[bitPos + 2]) + " "
                            + String.valueOf(bitBuffer[bitPos + 3]));
                }
                break;
        }
    }

    /**
     * Ends the current frame on a stop pattern. An empty frame returns to scan mode. A frame with
     * bytes goes to the sink, the queue is cleared, and reset mode makes run discard the buffered
     * samples before scanning again.
     */
    private void finishFrame() {
        if (byteCount == 0) {
            // 接收到正常停止帧 但是长度为0 说明接收失败
            if (bitInByte == 1) {
                if (byteBits[0] == 0) {
                    waitForFrame();
                } else {
                    // 等待第一个数据位 但是却是停止位1
                }
            }
            setMode(FindThread.MODE_SCAN);
        } else {
            Logger.debug("tag", "onPushDataFinish->>>buff:"
                    + PacketCodec.toHex(frameBytes, byteCount));
            sink.onDataReceived(frameBytes, byteCount);
            Logger.warn(this.getName(), LogBuffer.dump());
            frameCount++;
            // Drops chunks queued during this frame; run then blocks until new chunks arrive.
            queue.clear();
            setMode(FindThread.MODE_RESET);
        }
        // Cleared on both paths so the next sync starts with an empty byte buffer.
        byteCount = 0;
        bitInByte = 0;
        lastEnd = 0;
        syncState = SYNC_NONE;
    }

    private void waitForFrame() {
        Logger.debug(this.getName(), "等待帧");
        AudioUtils.markTime();
    }

    /**
     * Bits arrive least significant first, so byteBits[0] becomes bit 0. Example: bits
     * 1,1,0,0,0,0,0,0 give 3, and bits 1,0,0,0,0,0,0,1 give 0x81.
     */
    private void pushBitValue(int val) {
        int value = val;
        byteBits[bitInByte++] = value;
        if (bitInByte >= BYTE_BITS) {
            int value1 = 0;
            for (int k = 0; k < BYTE_BITS; k++) {
                value1 = byteBits[BYTE_BITS - 1 - k] | (value1 << 1);
            }
            frameBytes[byteCount++] = (byte) value1;
            bitInByte = 0;
        }
        // After every fourth complete byte (byteCount 4, 8, 12 with bitInByte 0), the next four
        // symbols must be a sync or stop pattern.
        if (byteCount != 0 && (byteCount % 4) == 0 && bitInByte == 0) {
            syncState = SYNC_STOP;
        }
    }

    public int getFindState() {
        return state;
    }

    @Override
    public void run() {
        // Each pass holds the queue lock for an optional refill and one decoding step, so any
        // thread synchronizing on queue waits meanwhile.
        while (sink.decoderReady) {
            synchronized (queue) {// 获取锁
                try {
                    // A step runs only while at least one chunk is queued, even if sampleBuffer
                    // still holds unread samples.
                    while (queue.isEmpty()) {
                        queue.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Refills only when fewer than 100 unconsumed samples remain. Example: sampleCount
                // 150 and consumedCount 120 move 30 samples to index 0, add 120 to pendingCount
                // and shift prevRange back by 120; the next chunk is then appended from index 30.
                if ((sampleCount - consumedCount) < 100) {
                    Timing.markReadStart();
                    {
                        sink.pendingCount += consumedCount;
                        for (int src = consumedCount, dest = 0; src < sampleCount;
                             src++, dest++) {
                            sampleBuffer[dest] = sampleBuffer[src];
                        }

                        prevRange.peekIndex -= consumedCount;
                        prevRange.startIndex = prevRange.startIndex
                                - consumedCount;
                        prevRange.endIndex -= consumedCount;
                        sampleCount -= consumedCount;
                        consumedCount = 0;
                    }

                    try {
                        if (!queue.isEmpty()) {
                            short[] s = (short[]) queue.poll();
                            // Smoothing runs before binarize, so the threshold applies to smoothed
                            // values.
                            PacketCodec.smooth(s, 0, s.length);
                            binarize(s);
                            System.arraycopy(s, 0, sampleBuffer, sampleCount, s.length);
                            sampleCount += s.length;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A bad chunk skips this pass's decoding step.
                        continue;
                    }
                    Timing.markReadEnd();
                }

                switch (mode) {
                    case MODE_SCAN:
                        if (scanSyncStart()) {
                            setMode(MODE_DECODE);
                        }
                        break;
                    case MODE_DECODE:
                        decodeNext();
                        break;
                    // Reset discards all buffered samples and the absolute offset, so scanning
                    // restarts on fresh chunks.
                    case MODE_RESET:
                        Logger.debug(this.getName(), "解码开始,重置index");
                        consumedCount = 0;
                        sampleCount = 0;
                        sink.pendingCount = 0;
                        setMode(FindThread.MODE_SCAN);
                        break;
                }
            }
        }
        Logger.warn("findThread", "findThread exit!");
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized int getMode() {
        return mode;
    }

    /**
     * 解码信号
     */
    public int decodeNext() {
        Timing.markAnalyseStart();
        if (nextRange == null) {
            setMode(MODE_SCAN);
            return 0;
        }

        int peekIndex = findNextPeek();
        if (peekIndex == INVALID_INDEX) {
            Logger.debug("FindThread", "nextPeekIndex is -1!");
            setMode(MODE_SCAN);
            return 0;
        }

        // A run length that tryDecode rejects ends decoding and returns to scan mode; the 0 symbol
        // it pushed has already reached the state machine.
        if (tryDecode(nextRange) == 0) {
            setMode(MODE_SCAN);
            return 0;
        }
        // done lets findNextPeek start from this range once it becomes prevRange below.
        nextRange.done = true;
        // The swap reuses both objects. Afterwards nextRange is the older range, and its end lies
        // before the new prevRange.startIndex. Consuming only up to it keeps prevRange indices
        // nonnegative when run shifts the buffer.
        FrameState tmp = prevRange;
        prevRange = nextRange;
        nextRange = tmp;
        consumedCount = nextRange.endIndex;
        Timing.markAnalyseEnd();
        return 0;
    }

    public int tryDecode(FrameState range) {
        // The run length in samples sets the symbol count: under 9 is rejected, 9 to 17 gives one
        // symbol, 18 to 30 two, 31 to 40 three, and over 40 is rejected. Example: start 100 and
        // end 122 give 22, so two symbols, 1 if positive and -1 otherwise. A rejection pushes 0
        // and returns 0.
        int now = range.endIndex - range.startIndex;
        if (now < 9) {
            pushBit(0);
            return 0;
        }
        if (now <= 17) {
            pushBit(range.positive ? 1 : -1);
            range.symbolCount = 1;
            return 1;
        }
        if (now < 18) {
            pushBit(0);
            range.symbolCount = 0;
            return 0;
        }
        if (now <= 30) {
            pushBit(range.positive ? 1 : -1);
            pushBit(range.positive ? 1 : -1);
            range.symbolCount = 2;
            return 2;
        }
        if (now <= 40) {
            pushBit(range.positive ? 1 : -1);
            pushBit(range.positive ? 1 : -1);
            pushBit(range.positive ? 1 : -1);
            range.symbolCount = 3;
            return 3;
        }
        pushBit(0);
        range.symbolCount = 0;
        return 0;
    }

    public int findNextPeek() {
        if (prevRange == null) {
            return INVALID_INDEX;
        }
        if (!prevRange.done) {
            return INVALID_INDEX;
        }

        // The search begins right after the previous range ends.
        int start = prevRange.endIndex;
        int max = start + 3 * (frameSize + 3);
        boolean findPeekValue = true;
        int peekValue = 0;
        int peekIndex = start;
        int nextPeekIndex = start;
        int i;
        // Zero samples are skipped. The range starts at the first sample whose sign matches
        // prevRange.positive (true means positive). It ends one before the next sample of opposite
        // sign. With no such change within 45 samples the result is -1.
        for (i = start + 1; i < max; i++) {
            if (Math.abs(sampleBuffer[i]) != 1) {
                continue;
            }
            if (findPeekValue == true) {// 还没有找到峰值点
                if (sampleBuffer[i] > 0 == prevRange.positive) {// 同方向
                    findPeekValue = false;// 找到峰值点
                    // Records the run's sign as 1 or 0, for comparison with later nonzero samples.
                    peekValue = sampleBuffer[i] > 0 ? 1 : 0;
                    peekIndex = i;
                }
            } else {
                if (((sampleBuffer[i] > 0) ? 1 : 0) != peekValue) {// 找到反向峰值点
                    nextPeekIndex = i - 1;
                    break;
                }
            }
        }

        if (i >= max) {
            return INVALID_INDEX;
        }
        // The new range runs from the first matching sample to the one before the sign change. Its
        // positive flag is the opposite of prevRange's, and tryDecode uses that flag for the
        // symbol sign. The return value is start, and decodeNext only checks it for -1.
        nextRange.startIndex = peekIndex;
        nextRange.endIndex = nextPeekIndex;
        nextRange.peekIndex = start;
        nextRange.peekValue = sampleBuffer[start];
        nextRange.positive = !prevRange.positive;// 极性相反
        return start;
    }

    public boolean scanSyncStart() {
        Timing.markFindStart();
        boolean found = false;
        // Tries up to 3 * (frameSize + 3) start positions from consumedCount and stops where i + 5
        // would pass the last valid sample.
        for (int i = consumedCount, max = consumedCount + 3 * (frameSize + 3); i < max; i++) {
            if (i >= sampleCount - 5) {
                break;
            }
            // Matches two equal signs at i and i+1 followed by the opposite sign at i+3, i+4 or
            // i+5. Example: i = 200 with 1, 1 there and -1 at 204 sets prevRange to 203..205,
            // pushes 1 then -1 and sets consumedCount to 205.
            if ((sampleBuffer[i] == 1) && (sampleBuffer[i + 1] == 1) && (sampleBuffer[i + 3] == -1 || sampleBuffer[i + 4] == -1 || sampleBuffer[i + 5] == -1)) {
                prevRange.peekIndex = i + 4;
                prevRange.peekValue = sampleBuffer[i + 4];
                prevRange.startIndex = i + 3;
                prevRange.endIndex = i + 6 - 1;
                prevRange.symbolCount = 1;
                prevRange.done = true;
                // false here and true in the mirrored branch; findNextPeek searches from this
                // range using this flag.
                prevRange.positive = false;
                pushBit(1);
                pushBit(-1);
                consumedCount = i + 6 - 1;
                found = true;
                break;
            } else if ((sampleBuffer[i] == -1) && (sampleBuffer[i + 1] == -1) && (sampleBuffer[i + 3] == 1 || sampleBuffer[i + 4] == 1 || sampleBuffer[i + 5] == 1)) {
                prevRange.peekIndex = i + 4;
                prevRange.peekValue = sampleBuffer[i + 4];
                prevRange.startIndex = i + 3;
                prevRange.endIndex = i + 6 - 1;
                prevRange.symbolCount = 1;
                prevRange.done = true;
                prevRange.positive = true;
                pushBit(-1);
                pushBit(1);
                consumedCount = i + 6 - 1;
                found = true;
                break;
            }
        }
        // Not found: a 0 symbol is pushed and the start moves on by frameSize samples, so
        // successive windows overlap.
        if (!found) {
            pushBit(0);
            consumedCount += frameSize;
        }
        Timing.markFindEnd();
        return found;
    }

    public void pushBit(int i) {
        // Every symbol, from scanning or from decoding, enters here and is processed at once.
        bitBuffer[bitCount++] = i;
        compactBits();
    }

    /**
     * Logs the partial frame, drops it and returns to scan mode. bitPos is left unchanged, so the
     * pending symbols are examined again for a sync pattern.
     */
    public void onPushDataError(String msg) {
        Logger.warn(this.getName(), msg);
        Logger.warn(this.getName(), LogBuffer.dump());
        Logger.debug("tag", "onPushDataError->>>>>" + (sink.pendingCount + consumedCount) + "--------->");
        Logger.debug("tag", "has receive " + byteCount
                + " byte, " + bitInByte + " bit");
        Logger.debug("tag", "buff " + PacketCodec.toHex(frameBytes, byteCount));
        Logger.debug("tag", "CRC " + PacketCodec.checkCrc(frameBytes, frameBytes.length));
        Logger.debug("tag", "------------------------------------------------------------->");
        setMode(MODE_SCAN);
        byteCount = 0;
        bitInByte = 0;
        lastEnd = 0;
        syncState = SYNC_NONE;
    }
}
