/*
 * Turns queued blocks of audio samples into decoded frame bytes on its own thread. run waits on
 * the shared pendingQueue, smooths each block, reduces it to -1/0/+1 and appends it to samples.
 * Then, by mode, it either scans for a sync lead with searchSyncPattern or measures the next run
 * of same-sign samples with advanceWindow, locateNextWindow and decodeWindow. Each run width
 * becomes one to three half-bit symbols passed to addBit, where processBits walks a state machine
 * that recognises sync, data and stop patterns and packs data bits into bytes. A finished frame
 * goes to decoder.receiveData, after which the queue is cleared and mode becomes MODE_RESET.
 */
package com.cylalix.audio.driver.core.decode5;

import java.util.LinkedList;

import com.cylalix.audio.driver.core.dovila.audio4.AudioUtils;
import com.cylalix.audio.driver.core.engine.util.DriverConfig;
import com.cylalix.audio.driver.core.engine.util.Codec;
import com.cylalix.audio.driver.core.engine.util.DecodeSegment;
import com.cylalix.audio.driver.core.engine.util.Logger;
import com.cylalix.audio.driver.core.engine.util.RecentLog;
import com.cylalix.audio.driver.core.engine.util.Timing;

public class FrameSearchThread extends Thread {
    /**
     * Sample step taken after a failed sync search, and the base of the 3 * (searchWindow + 3) =
     * 45 sample scan length used by both searches; it is static, so changing it affects every
     * instance.
     */
    public static int searchWindow =12;
    public static final int MODE_RESET = -1; // 重置
    public static final int BIT_HIGH = 1;// 半位高1bit
    public static final int BIT_LOW = 0;// 半位低1bit
    public static final int MODE_FIND = 0; // 寻找modem
    public static final int MODE_DECODE = 1;// 解码
    public static final int NO_RESULT = -1;
    public static final int BIT_BUFFER_SIZE = 6;

    public static final int STATE_SEARCH = 0;
    public static final int STATE_SYNC_FRAME = 1; // 同步帧
    public static final int STATE_STOP_FRAME = 2; // 结束帧

    public static final int BYTE_BUFFER_SIZE = 2048;
    public static final int SAMPLE_BLOCK_SIZE = 4096;

    public static final int BITS_PER_BYTE = 8;//每个字节8个数据位

    /**
     * Queue of short[] sample blocks; run holds its monitor for each whole pass, and finishFrame
     * clears it after a delivered frame.
     */
    public LinkedList pendingQueue = null;
    public int lastResult = NO_RESULT;
    /**
     * Indices here are relative: run shifts unsearched samples to the front before appending, so
     * decoder.pendingState + searchPos gives the absolute sample position printed in the logs.
     */
    public short[] samples = new short[SAMPLE_BLOCK_SIZE * 2];//待解码样本序列
    public int searchPos = 0; // 搜索偏移
    public int sampleCount = 0; // sample序列的有效长度
    public int mode = 0;

    /**
     * The two windows are swapped in advanceWindow rather than reallocated; currentWindow is the
     * last measured run and nextWindow is filled by locateNextWindow.
     */
    public DecodeSegment currentWindow = new DecodeSegment();//当前搜索样本窗口
    public DecodeSegment nextWindow = new DecodeSegment();//下一个搜索样本窗口

    public DecodeManager decoder = null;
    public String threadName = "FindThread";
    /**
     * Half-bit symbols awaiting processBits: +1 or -1 for a half-bit of that sign, 0 for no signal
     * or lost sync; entries from bitPos up to bitCount are not yet consumed.
     */
    public int[] bitBuffer = new int[BIT_BUFFER_SIZE];
    public int bitCount = 0;
    public int bitPos = 0;
    /**
     * Holds STATE_SEARCH, STATE_SYNC_FRAME or STATE_STOP_FRAME and selects the pattern processBits
     * expects next.
     */
    public int syncState = 0;
    /**
     * Sign of the last half-bit consumed inside a frame; a data pair reads as 1 when its first
     * half matches it.
     */
    public int lastBit = BIT_LOW;
    public byte[] byteBuffer = new byte[BYTE_BUFFER_SIZE];//存储解码出来的字节
    public int byteCount = 0;
    public int bitsInByte = 0;
    /**
     * Bits of the byte being assembled, in arrival order; bitsInByte counts them.
     */
    public int[] byteBits = new int[BITS_PER_BYTE];
    public int frameCount = 0;

    public FrameSearchThread(LinkedList pendingQueue, DecodeManager decodeManager) {
        this.pendingQueue = pendingQueue;
        this.decoder = decodeManager;
        // pendingState is the absolute offset of samples[0]; run adds searchPos to it at each
        // shift and MODE_RESET zeroes it.
        this.decoder.pendingState = 0;
    }

    private void printBuffer(short[] buf) {
        Logger.a(threadName, "*********buf************");
        for (int i = 0; i < buf.length; i++) {
            System.out.print(buf[i]);
        }
        Logger.a(threadName, "*********end************");
        Logger.a(threadName, "");
    }

    // 采样值数字化
    public static void binarizeSamples(short[] buf) {
        // Maps each sample in place to -1, 0 or +1. Magnitudes not above
        // DriverConfig.minAvailableAmplitude become 0, which later code treats as no signal.
        for (int i = 0; i < buf.length; i++) {
            try {
                if (Math.abs(buf[i]) > DriverConfig.minAvailableAmplitude) {
                    buf[i] = (short) (buf[i] > 0 ? 1 : -1);
                } else {
                    buf[i] = 0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    /**
     * Runs the state machine once on the new symbol, then moves the unconsumed symbols to the
     * front so the six-entry buffer is reused. Example: bitCount 5 and bitPos 4 leave one symbol
     * at index 0, with bitCount 1.
     */
    private void compactBitBuffer() {
        processBits();
        int i = 0;
        for (int j = bitPos; j < bitCount; j++) {
            bitBuffer[i] = bitBuffer[j];
            i++;
        }
        bitCount -= bitPos;
        bitPos = 0;
    }

    /**
     * Needs a minimum number of buffered symbols per state; with fewer it consumes nothing and the
     * next addBit retries with more.
     */
    private void processBits() {
        switch (syncState) {
            case STATE_SEARCH://搜索状态
                // The sync marker is a, a, -a, a with a nonzero, for example +1, +1, -1, +1;
                // lastBit takes the final a.
                if (bitCount >= bitPos + 4) {
                    int i = bitPos;
                    for (; i <= bitCount - 4; i++) {
                        if (bitBuffer[i] != 0 && bitBuffer[i] == bitBuffer[i + 1] &&
                                bitBuffer[i + 2] != 0 && bitBuffer[i + 2] + bitBuffer[i + 3] == 0 &&
                                bitBuffer[i + 1] != bitBuffer[i + 2]) {
                            bitPos = i + 4;
                            lastBit = bitBuffer[i + 3];
                            Logger.a("tag", "发现同步帧 dm.decodeIndex:" + (decoder.pendingState + searchPos)+" current->"+searchPos);
                            syncState = STATE_SYNC_FRAME;
                            break;
                        }
                    }
                    //一直往前找有效数据
                    if (syncState == STATE_SEARCH) {
                        // With no marker found, the loop stops at bitCount - 3, so the last three
                        // symbols, which could begin a marker, are kept before leading zeros are
                        // dropped.
                        bitPos = i;
                        while (bitPos < bitCount && bitBuffer[bitPos] == 0) {
                            bitPos++;
                        }
                    }
                }
                break;
            case STATE_SYNC_FRAME:
                if (lastBit == 0) {
                    onDecodeError("lastETUEndWith == NONE");
                } else if (bitCount - bitPos >= 2) {
                    // An opposite-sign pair x, -x is one data bit: 1 if x equals lastBit, else 0,
                    // and lastBit becomes -x. Example: lastBit +1 and pair +1, -1 give 1 and
                    // lastBit -1.
                    if (bitBuffer[bitPos] != 0 && bitBuffer[bitPos] + bitBuffer[bitPos + 1] == 0) {
                        if (bitBuffer[bitPos] == lastBit) {
                            collectBit(BIT_HIGH);
                        } else {
                            collectBit(BIT_LOW);
                        }
                        lastBit = bitBuffer[bitPos + 1];
                        bitPos += 2;
                    } else if (bitBuffer[bitPos] != 0) {
                        // A same-sign start needs four symbols. Only x, x, x, -x ends the frame;
                        // other shapes are decode errors, and with fewer than four nothing is
                        // consumed yet.
                        if (bitCount >= bitPos + 4) {
                            if (bitBuffer[bitPos + 2] != 0 && bitBuffer[bitPos + 2] + bitBuffer[bitPos + 3] == 0) {
                                if (bitBuffer[bitPos + 2] == bitBuffer[bitPos + 1]) {
                                    finishFrame();
                                    Logger.a("tag", "发现停止帧 dm.decodeIndex:" + (decoder.pendingState + searchPos)+" current->"+searchPos);
                                    bitPos += 4;
                                    syncState = STATE_SEARCH;
                                } else {
                                    onDecodeError("等待停止帧出错 2和3不相等");
                                }
                            } else {
                                onDecodeError("等待停止帧出错 3和4不相反");
                            }
                        }
                    } else {
                        onDecodeError("buff none");
                    }
                }
                break;
            case STATE_STOP_FRAME:
                // Checked after every fourth byte, with L = lastBit: -L, -L, b, -b with b nonzero.
                // If b is -L, the pattern -L, -L, -L, L ends the frame; otherwise -L, -L, L, -L
                // continues with another group of bytes.
                if (bitCount - bitPos >= 4) {
                    if (bitBuffer[bitPos] != 0 &&
                            (bitBuffer[bitPos] + lastBit) == 0 &&
                            bitBuffer[bitPos + 1] == bitBuffer[bitPos] &&
                            bitBuffer[bitPos + 2] != 0 &&
                            (bitBuffer[bitPos + 2] + bitBuffer[bitPos + 3]) == 0) {
                        if (bitBuffer[bitPos + 1] == bitBuffer[bitPos + 2]) {
                            Logger.a("tag", "发现停止帧 dm.decodeIndex:" + (decoder.pendingState + searchPos)+" current->"+searchPos);
                            finishFrame();
                        } else {
                            syncState = STATE_SYNC_FRAME;
                            Logger.a("tag", "发现同步帧 dm.decodeIndex:" + (decoder.pendingState + searchPos)+" current->"+searchPos);
                        }
                        // Also runs after finishFrame, so on a stop the reset lastBit is replaced
                        // by the marker's last symbol.
                        lastBit = bitBuffer[bitPos + 3];//记录最后一个数据位
                        bitPos += 4;
                    } else {
                        Logger.a("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (decoder.pendingState + searchPos));
                        onDecodeError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , "+lastBit+" "+bitBuffer[bitPos]+" "+bitBuffer[bitPos + 1]+" "+bitBuffer[bitPos + 2]+" "+bitBuffer[bitPos + 3]);
                    }
                }
                break;
        }
    }

    /**
     * With no bytes and a single 0 bit it calls waitForFrame and returns to sync search. With
     * bytes it hands them to decoder.receiveData, drops every queued block and requests MODE_RESET
     * so run discards buffered samples. When reached from run, pendingQueue's monitor is already
     * held for the clear.
     */
    private void finishFrame() {
        if (byteCount == 0) {
            if (bitsInByte == 1) {
                if (byteBits[0] == 0)
                    waitForFrame();
                else {
                    int frameType = byteBits[0];
                }
            }
            setMode(MODE_FIND);
        } else {
            Logger.a("tag", "onPushDataFinish->>>buff:" + Codec.toHex(byteBuffer, byteCount));
            decoder.receiveData(byteBuffer, byteCount);
            Logger.b(getName(), RecentLog.dump());
            frameCount++;
            pendingQueue.clear();
            setMode(MODE_RESET);//重置解码
        }
        byteCount = 0;
        bitsInByte = 0;
        lastBit = BIT_LOW;
        syncState = STATE_SEARCH;
    }

    private void waitForFrame() {
        Logger.a(getName(), "等待帧");
        AudioUtils.updateMarkTime();
    }

    // 收集单个bit
    private void collectBit(int value) {
        byteBits[bitsInByte++] = value;
        if (bitsInByte >= BITS_PER_BYTE) {
            // The first bit collected becomes the least significant. Example: bits arriving
            // 1,0,0,0,0,0,0,0 give 0x01.
            int i = 0;
            for (int j = 0; j < BITS_PER_BYTE; j++) {
                i = i << 1 | byteBits[7 - j];
            }

            byteBuffer[byteCount++] = (byte) i;
            bitsInByte = 0;
        }
        // Each completed fourth byte (4, 8, 12 ...) makes processBits expect a continue-or-stop
        // marker before more data.
        if (byteCount != 0 && byteCount % 4 == 0 && bitsInByte == 0) {
            syncState = STATE_STOP_FRAME;
        }
    }

    public int getLastResult() {
        return lastResult;
    }


    @Override
    public void run() {
        // Anyone else synchronizing on pendingQueue is blocked for a whole pass, and each pass
        // first waits for a queued block even when it will not take one.
        while (decoder.ready) {
            synchronized (pendingQueue) {
                try {
                    while (pendingQueue.isEmpty()) {
                        // Waits until a block is queued; an interrupt is only printed.
                        pendingQueue.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // New samples are taken only when fewer than 100 remain unsearched. Compaction
                // shifts by searchPos, which advanceWindow keeps behind currentWindow, so the
                // current window's samples survive the shift.
                if (sampleCount - searchPos < 100) {
                    Timing.markReadStart();
                    //前移窗足够数量的采样值
                    decoder.pendingState += searchPos;
                    for (int j = 0, k = searchPos; k < sampleCount; j++, k++) {
                        samples[j] = samples[k];
                    }
                    // nextWindow is not adjusted because locateNextWindow rewrites it before it is
                    // used.
                    currentWindow.startIndex -= searchPos;
                    currentWindow.start -= searchPos;
                    currentWindow.end -= searchPos;
                    sampleCount -= searchPos;
                    searchPos = 0;
                    try {
                        // Guards poll, since an interrupted wait can leave the queue empty.
                        if (!pendingQueue.isEmpty()) {
                            short[] buff = (short[]) pendingQueue.poll();
                            Codec.smooth(buff, 0, buff.length);
                            binarizeSamples(buff);
                            System.arraycopy(buff, 0, samples, sampleCount, buff.length);
                            sampleCount += buff.length;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed block skips this pass's mode dispatch and timing mark.
                        continue;
                    }
                    Timing.markReadEnd();
                }
                //从sample数组中搜索或解码
                switch (mode) {
                    case MODE_RESET:
                        Logger.a(getName(), "解码开始,重置index");
                        // Throws away all buffered samples and restarts absolute positions at
                        // zero; finishFrame requests this after a delivered frame.
                        searchPos = 0;
                        sampleCount = 0;
                        decoder.pendingState = 0;
                        setMode(MODE_FIND);
                        break;
                    case MODE_FIND: //搜索同步帧
                        if (searchSyncPattern()) {
                            setMode(MODE_DECODE);
                        }
                        break;
                    case MODE_DECODE://解码
                        advanceWindow();
                        break;
                }

            }

        }
        Logger.b("findThread", "findThread exit!");
    }


    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized int getMode() {
        return mode;
    }

    //解码下一个窗口
    public int advanceWindow() {

        Timing.markAnalyseStart();
        if (nextWindow == null) {
            setMode(MODE_FIND);
            return 0;
        }
        int nextPeekIndex = locateNextWindow();// 根据当前上采结果在samples中定位下一个解码样本窗
        if (nextPeekIndex == -1) {
            Logger.a("FindThread", "nextPeekIndex is -1!");
            setMode(MODE_FIND);
            return 0;
        }
        // Local count of half-bits added, separate from the field bitCount.
        int bitCount = decodeWindow(nextWindow);

        if (bitCount == 0) {
            setMode(MODE_FIND);
            return 0;
        }
        nextWindow.decoded = true;
        // After the swap, nextWindow holds the previous window, so searchPos becomes that window's
        // end and stays behind currentWindow.
        DecodeSegment tmpWindow = currentWindow;
        currentWindow = nextWindow;
        nextWindow = tmpWindow;
        searchPos = nextWindow.end;
        Timing.markAnalyseEnd();
        return 0;
    }

    // 解码samples中一个半位的采样值
    public int decodeWindow(DecodeSegment decodeSegment) {
        int windowSize = decodeSegment.end - decodeSegment.start;
        if (windowSize < 9) {//一个半位以下 未同步
            addBit(0);
            return 0;
        } else if (windowSize <= 17) {//一个半位  1
            addBit(decodeSegment.high? BIT_HIGH : -1);
            decodeSegment.decodedBits = 1;
            return 1;
        } else if (windowSize < 18) {
            addBit(BIT_LOW);
            decodeSegment.decodedBits = BIT_LOW;
            return 0;
        } else if (windowSize <= 30) {//两个半位 0
            addBit(decodeSegment.high ? BIT_HIGH : -1);
            addBit(decodeSegment.high ? BIT_HIGH : -1);
            decodeSegment.decodedBits = 2;
            return 2;
        } else if (windowSize <= 40) {//三个半位 1
            addBit(decodeSegment.high ? BIT_HIGH : -1);
            addBit(decodeSegment.high ? BIT_HIGH : -1);
            addBit(decodeSegment.high ? BIT_HIGH : -1);
            decodeSegment.decodedBits = 3;
            return 3;
        } else {//不同步  0
            addBit(BIT_LOW);
            decodeSegment.decodedBits = BIT_LOW;
            return 0;
        }
    }

    // 解码下一个窗口在samples中的偏移
    public int locateNextWindow() {
        if (currentWindow == null) {
            return -1;
        }
        if (!currentWindow.decoded) {//未找到同步头 下一个窗口继续为初始化窗口
            return -1;
        }
        // Scans at most 3 * (3 + searchWindow) = 45 samples past the current window, ignoring
        // zeros. The window starts at the first nonzero sample whose sign matches
        // currentWindow.high. It ends just before the first nonzero sample of the other sign,
        // and no sign change in range returns -1.
        int start = currentWindow.end + 1;
        int end = currentWindow.end + 3 * (3 + searchWindow);
        int popInt = 0;
        int pushInt = BIT_HIGH;
        boolean isFirstPosition = true;
        int nextWindowEndIndex = start;//下一个解码样本窗口的第一个样本位置


        int i = start;
        for (; i < end; i++) {//从当前窗口结束处往后遍历抽样
            if (Math.abs(samples[i]) == 1) {

                if (isFirstPosition && (samples[i] > 0) == currentWindow.high) {//第一个样本值
                    isFirstPosition = false;
                    pushInt = samples[i] > 0 ? BIT_HIGH : 0;
                    nextWindowEndIndex = i;
                } else if (!isFirstPosition && (samples[i] > 0 ? 1 : 0) != pushInt) {//找到下一个不同的样本值
                    break;
                }
            }
        }
        if (i >= end) {
            return -1;
        }
        // high flips on every call, so consecutive windows alternate in sign.
        nextWindow.start = nextWindowEndIndex;
        nextWindow.end = i - 1;//下一个窗口的最后一个非0样本
        nextWindow.startIndex = start - 1;//当前窗口的结束位置
        nextWindow.startValue = samples[start - 1];
        nextWindow.high = !currentWindow.high;
        // Returns currentWindow.end; advanceWindow treats -1 as failure.
        return start - 1;
    }

    // 从samples中定位同步帧
    public boolean searchSyncPattern() {

        boolean result = false;
        Timing.markFindStart();

        int start = searchPos;
        int end = searchPos + 3 * (searchWindow + 3);

        int i = start;
        // Example: searchPos 40 and sampleCount 60 make end 55, so i covers 40..54.
        end = Math.min(end, sampleCount - 5);//防止数组溢出
        for (; i < end; i++) {
            if (samples[i] == BIT_HIGH && samples[i + 1] == BIT_HIGH && (samples[i + 3] == -1 || samples[i + 4] == -1 || samples[i + 5] == -1)) {
                // 1100
                currentWindow.startIndex = i + 4;
                currentWindow.startValue = samples[currentWindow.startIndex];
                currentWindow.start = i + 3;
                currentWindow.end = i + 5;
                currentWindow.decodedBits = BIT_HIGH;

                currentWindow.decoded = true;
                currentWindow.high = false;
                addBit(BIT_HIGH);
                addBit(-1);
                searchPos = i + 5;
                result = true;
                break;

            } else if (samples[i] == -1 && samples[i + 1] == -1 && (samples[i + 3] == 1 || samples[i + 4] == 1 || samples[i + 5] == 1)) {
                // 0011
                currentWindow.startIndex = i + 4;
                currentWindow.startValue = samples[currentWindow.startIndex];
                currentWindow.start = i + 3;
                currentWindow.end = i + 5;
                currentWindow.decodedBits = BIT_HIGH;

                currentWindow.decoded = true;
                currentWindow.high = true;
                addBit(-1);
                addBit(BIT_HIGH);

                searchPos = i + 5;
                result = true;
                break;
            }
        }
        if (!result) {
            // A miss adds a 0 symbol, which processBits treats as no signal. searchPos moves by
            // only searchWindow, so later passes rescan most of the range.
            addBit(BIT_LOW);
            searchPos += searchWindow;

        }
        Timing.markFindEnd();
        return result;
    }


    /**
     * Appends one half-bit symbol and runs the frame state machine on it at once, so frame
     * delivery and decode errors both happen inside this call.
     */
    public void addBit(int value) {
        bitBuffer[bitCount++] = value;
        compactBitBuffer();
    }

    /**
     * Logs the bytes gathered so far and a CRC result over the whole byteBuffer, abandons the
     * frame and returns to MODE_FIND; unconsumed symbols in bitBuffer are kept.
     */
    public void onDecodeError(String message) {
        Logger.b(getName(), message);
        Logger.b(getName(), RecentLog.dump());

        Logger.a("tag", "onPushDataError->>>>>"+(decoder.pendingState+searchPos)+"--------->");
        Logger.a("tag", "has receive " + byteCount + " byte, " + bitsInByte + " bit");
        Logger.a("tag", "buff " + Codec.toHex(byteBuffer, byteCount));
        Logger.a("tag", "CRC " + Codec.verifyCrc(byteBuffer, byteBuffer.length));
        Logger.a("tag", "------------------------------------------------------------->");

        setMode(MODE_FIND);
        byteCount = 0;
        bitsInByte = 0;
        lastBit = BIT_LOW;
        syncState = STATE_SEARCH;

    }
}
