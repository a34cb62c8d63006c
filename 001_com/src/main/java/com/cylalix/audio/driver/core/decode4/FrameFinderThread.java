/*
 * Turns queued audio chunks into data frames on its own thread. run takes short[] chunks from
 * sampleQueue, smooths each one, quantizes it to -1, 0 or 1 and appends it to sampleBuffer.
 * Depending on syncState, scanForFrame then looks for a start waveform, or advanceWindow measures
 * the next run of same-sign samples. Each run's width becomes zero to three symbols pushed into
 * bitBuffer, and every push reparses the buffer with parseBits, which finds sync patterns, turns
 * symbol pairs into bits, packs bits into bytes and detects stop patterns. A finished frame goes
 * to owner.onReceive and resets the sample buffer; a malformed pattern sends decoding back to the
 * search state.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.dovila.device.AudioUtils;
import com.cylalix.audio.driver.core.dovila.util.DriverConfig;
import com.cylalix.audio.driver.core.dovila.util.Log2;
import com.cylalix.audio.driver.core.dovila.util.LogBuffer;
import com.cylalix.audio.driver.core.dovila.util.PacketCodec;
import com.cylalix.audio.driver.core.dovila.util.Profiler;
import com.cylalix.audio.driver.core.dovila.util.SampleWindow;

import java.util.LinkedList;

//从采样队列取数据，寻找同步帧并解码出数据帧
public class FrameFinderThread extends Thread {

    /**
     * Chunks of raw samples, each a short[] because run casts what it polls; the list is also the
     * monitor run waits on until a producer adds a chunk and notifies.
     */
    public LinkedList sampleQueue; //采样点
    /**
     * Receives finished frames through onReceive; its ready flag keeps run looping, and its
     * pendingState is used here as a running sample offset.
     */
    public DecodeManager owner;
    /**
     * Quantized samples: valid data is [0, sampleCount) and scanning continues from currentIndex;
     * run moves the unread tail to the front before appending a new chunk.
     */
    public short[] sampleBuffer;
    public int currentIndex;
    public int sampleCount;
    public String threadName;     //线程名字
    public int syncState;            //同步状态， -1 重置，0 正在寻找同步帧，1 正在解码帧
    public SampleWindow currentWindow; //当前步频分析窗口
    public SampleWindow nextWindow;  //下一步频分析窗口
    public int lastEndBit; //上一个符号的结束电平

    /**
     * Symbols awaiting parseBits: entries in [bitStart, bitCount) are not yet consumed, and
     * compactBitBuffer moves them to index 0 after each parse.
     */
    public int[] bitBuffer;
    /**
     * Step by which scanForFrame advances when it finds nothing; (scanSpan + 3) * 3, which is 45
     * samples with the value 12, is also the look-ahead limit of both scans.
     */
    public static int scanSpan = 12;
    public int bitCount;
    public int bitStart;
    /**
     * Which pattern parseBits expects next: MODE_NONE a sync pattern, MODE_SYNC data bit pairs or
     * a stop, MODE_STOP a stop or a continuation after every fourth byte.
     */
    public int decodePhase;

    /**
     * Bytes of the frame being received; byteCount of them are complete, and bitsInByte more bits
     * wait in byteBits.
     */
    public byte[] frameBytes;
    public int byteCount;
    public int bitsInByte;
    public int[] byteBits; //当前字节已收到的位
    public int lastResult;
    /**
     * Count of frames handed to the owner.
     */
    public int frameCount;

    /**
     * 符号取值
     */
    public static final int BIT_LOW = -1;
    public static final int BIT_HIGH = 1;
    public static final int BIT_NONE = 0;

    public static final int STATE_SEARCH = 0;
    public static final int STATE_DECODE = 1;
    public static final int STATE_RESET = -1;
    public static final int BIT_BUFFER_SIZE = 6;

    /**
     * MODE_NONE is also pushed by classifyWindow as the no-symbol value, and it equals BIT_NONE.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_SYNC = 1;
    public static final int MODE_STOP = 2;

    public static final int PACKET_BYTES_MAX = 2048;
    public static final int HALF_SAMPLE_BUFFER = 4096;
    public static final int FRAME_BIT_COUNT = 8;

    public int getLastResult() {
        return this.lastResult;
    }

    //调试方法，打印接收到的样本值
    private void dumpSamples(short[] buf) {
        Log2.debug(threadName, "*********buf************");
        for (int j = 0; j < buf.length; j++) {
            System.out.print(buf[j]);
        }
        Log2.debug(threadName, "*********end************");
        Log2.debug(threadName, "");
    }

    /**
     * Works in place. A magnitude above DriverConfig.minAvailableAmplitude becomes its sign, and a
     * magnitude equal to or below it becomes 0.
     */
    public static void quantize(short[] buf) {
        // The scans compare samples directly with BIT_HIGH and BIT_LOW, so every chunk must be
        // reduced to -1, 0 or 1 before it enters sampleBuffer.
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
     * Sets owner.pendingState to 0, so logged stream positions count from this thread's first
     * sample.
     */
    public FrameFinderThread(LinkedList sampleQueue, DecodeManager owner) {
        this.lastResult = -1;
        this.sampleBuffer = new short[8192];
        this.currentIndex = 0;
        this.sampleCount = 0;
        this.syncState = 0;
        this.currentWindow = new SampleWindow();
        this.nextWindow = new SampleWindow();
        this.threadName = "FindThread";
        this.bitBuffer = new int[BIT_BUFFER_SIZE];
        this.bitCount = 0;
        this.bitStart = 0;
        this.decodePhase = 0;
        this.lastEndBit = 0;

        this.frameBytes = new byte[PACKET_BYTES_MAX];
        this.byteCount = 0;
        this.bitsInByte = 0;
        this.byteBits = new int[FRAME_BIT_COUNT];
        this.frameCount = 0;

        this.sampleQueue = sampleQueue;
        this.owner = owner;
        this.owner.pendingState = 0;
    }

    /**
     * Consumes symbols from bitStart according to decodePhase. A case that lacks enough symbols
     * breaks without moving bitStart, so it is retried after the next push.
     */
    private void parseBits() {
        switch (decodePhase) {
            default:
                break;
            case MODE_NONE:
                //寻找同步帧：前两个符号相同，后两个符号相反，且第二、三个不相等
                if (bitCount >= bitStart + 4) {
                    // Example: H,H,L,H is a sync; H,H,H,L is rejected because the second and third
                    // symbols match, though it is the stop shape checked in MODE_SYNC.
                    int offset = bitStart;
                    while (offset <= bitCount - 4) {
                        if (bitBuffer[offset] == 0 ||
                                bitBuffer[offset] != bitBuffer[offset + 1] ||
                                bitBuffer[offset + 2] == 0 ||
                                bitBuffer[offset + 2] + bitBuffer[offset + 3] != 0 ||
                                bitBuffer[offset + 1] == bitBuffer[offset + 2]) {
                            offset++;
                            continue;
                        }

                        bitStart = offset + 4;
                        lastEndBit = bitBuffer[offset + 3];
                        Log2.debug("tag", "发现同步帧 dm.decodeIndex:" + (owner.pendingState + currentIndex + " current->" + currentIndex));
                        decodePhase = MODE_SYNC;
                        break;
                    }
                    // No sync found: the loop left offset at bitCount - 3, so the last three
                    // symbols are kept for the next attempt, minus leading BIT_NONE entries that
                    // cannot start a sync. Example: with H,L,L,H nothing matches, and bitStart
                    // becomes 1, keeping L,L,H.
                    if (decodePhase == MODE_NONE) {
                        bitStart = offset;
                        while (bitStart < bitCount && bitBuffer[bitStart] == 0)
                            bitStart++;
                    }
                    break;
                }
                break;

            case MODE_SYNC:
                // MODE_SYNC is entered only after lastEndBit was set from a nonzero symbol; at 0 a
                // bit value cannot be computed, so decoding restarts.
                if (lastEndBit == 0) {
                    reportError("lastETUEndWith == NONE");
                    break;
                }
                if (bitCount - bitStart < 2)
                    break;

                //遇到停止帧或传输错误
                if (bitBuffer[bitStart] == 0 || bitBuffer[bitStart] + bitBuffer[bitStart + 1] != 0) {
                    if (bitBuffer[bitStart] != 0) {
                        if (bitCount >= bitStart + (FRAME_BIT_COUNT / 2)) {

                            // The stop pattern is X,X,X,-X. Example: L,L,L,H ends the frame, while
                            // L,L,H,L fails the check that the second and third are equal.
                            if (bitBuffer[bitStart + 2] == 0 || bitBuffer[bitStart + 2] + bitBuffer[bitStart + 3] != 0) {
                                reportError("等待停止帧出错 3和4不相反");
                                break;
                            }
                            if (bitBuffer[bitStart + 2] != bitBuffer[bitStart + 1]) {
                                reportError("等待停止帧出错 2和3不相等");
                                break;
                            }

                            finishFrame();
                            Log2.debug("tag", "发现停止帧 dm.decodeIndex:" + (owner.pendingState + currentIndex + " current->" + currentIndex));
                            // finishFrame has already reset decodePhase; this skips the four stop
                            // symbols.
                            bitStart += FRAME_BIT_COUNT / 2;
                            decodePhase = MODE_NONE;
                            break;
                        }
                    } else {
                        reportError("buff none");
                        break;
                    }
                } else {
                    //两个相反的符号组成一位：首符号与上一结束电平相同为1，否则为0
                    if (bitBuffer[bitStart] == lastEndBit)
                        pushBit(1);
                    else
                        pushBit(0);

                    // Example: with lastEndBit H, the pair H,L gives 1 and sets lastEndBit to L; a
                    // following H,L then gives 0 because H differs from L.
                    lastEndBit = bitBuffer[bitStart + 1];
                    bitStart = bitStart + 2;
                }
                break;

            // Reached from pushBit after every fourth complete byte. Example with lastEndBit H:
            // L,L,L,H is a stop and hands the frame over; L,L,H,L is a continuation that returns
            // to MODE_SYNC for four more bytes.
            case MODE_STOP:
                if (bitCount - bitStart < 4)
                    break;

                //前两个符号相同且与上一结束电平相反，后两个符号相反
                if (bitBuffer[bitStart] != 0 && bitBuffer[bitStart] + lastEndBit == 0
                        && bitBuffer[bitStart + 1] == bitBuffer[bitStart]
                        && bitBuffer[bitStart + 2] != 0 && bitBuffer[bitStart + 2] + bitBuffer[bitStart + 3] == 0) {
                    if (bitBuffer[bitStart + 1] == bitBuffer[bitStart + 2]) {
                        Log2.debug("tag", "发现停止帧 dm.decodeIndex:" + (owner.pendingState + currentIndex + " current->" + currentIndex));
                        finishFrame();
                    } else {
                        decodePhase = MODE_SYNC;
                        Log2.debug("tag", "发现同步帧 dm.decodeIndex:" + (owner.pendingState + currentIndex + " current->" + currentIndex));
                    }
                    // Both outcomes consume the four symbols and take the last one as the new end
                    // level.
                    lastEndBit = bitBuffer[bitStart + 3];
                    bitStart += 4;
                } else {
                    Log2.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (owner.pendingState + currentIndex));
                    reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , "
                            + String.valueOf(lastEndBit) + " " + String.valueOf(bitBuffer[bitStart]) + " "
                            + String.valueOf(bitBuffer[bitStart + 1]) + " " + String.valueOf(bitBuffer[bitStart + 2]) + " "
                            + String.valueOf(bitBuffer[bitStart + 3]));
                }
                break;
        }
    }

    /**
     * Bits arrive least significant first: the loop reads byteBits from index 7 down to 0, so the
     * first received bit lands in bit 0. Example: received 1,0,0,0,0,0,0,0 gives 0x01.
     */
    private void pushBit(int bit) {
        byteBits[bitsInByte++] = bit;
        if (bitsInByte >= FRAME_BIT_COUNT) {
            int b = 0;
            for (int j = 0; j < FRAME_BIT_COUNT; j++)
                b = (b << 1) | byteBits[(FRAME_BIT_COUNT - 1) - j];
            frameBytes[byteCount++] = (byte) b;
            bitsInByte = 0;
        }
        // After each block of four whole bytes (4, 8, 12, ...), the next four symbols must be a
        // stop or continuation marker instead of another data pair.
        if (byteCount != 0 && byteCount % 4 == 0 && bitsInByte == 0)
            decodePhase = MODE_STOP;
    }

    //解析已有符号，再把未处理的符号移到缓冲区开头
    private void compactBitBuffer() {
        parseBits();
        int i = 0;
        for (int j = bitStart; j < bitCount; j++)
            bitBuffer[i++] = bitBuffer[j];
        // Example: bitCount 5 and bitStart 4 leave one symbol, now at index 0 with bitCount 1.
        bitCount -= bitStart;
        bitStart = 0;
    }

    //解码出错：打印当前状态并重新开始寻找同步帧
    public void reportError(String msg) {
        // Leaves bitBuffer untouched, so symbols already pushed are parsed again as sync
        // candidates; only the byte state, end level and phase are cleared, and run goes back to
        // scanning samples.
        Log2.info(getName(), msg);
        Log2.info(getName(), LogBuffer.dumpLogs());
        Log2.debug("tag", "onPushDataError->>>>>" + (owner.pendingState + currentIndex + "--------->"));
        Log2.debug("tag", "has receive " + byteCount + " byte, " + bitsInByte + " bit");
        Log2.debug("tag", "buff " + PacketCodec.toHex(frameBytes, byteCount));
        Log2.debug("tag", "CRC " + PacketCodec.verifyCrc(frameBytes, frameBytes.length));
        Log2.debug("tag", "------------------------------------------------------------->");
        setSyncState(0);
        byteCount = 0;
        bitsInByte = 0;
        lastEndBit = 0;
        decodePhase = 0;
    }

    /**
     * With no complete byte the frame is empty and decoding just returns to searching; a single
     * pending 0 bit also marks a start time through waitForFrame. With bytes, it passes frameBytes
     * and byteCount to the owner, drops every queued sample chunk and sets STATE_RESET, which
     * makes run discard buffered samples and restart positions at zero.
     */
    private void finishFrame() {
        if (byteCount == 0) {
            if (bitsInByte == 1) {
                switch (byteBits[0]) {
                    case 0:
                        waitForFrame();
                        break;
                }
            }

            setSyncState(0);
        } else {
            Log2.debug("tag", "onPushDataFinish->>>buff:" + PacketCodec.toHex(frameBytes, byteCount));
            owner.onReceive(frameBytes, byteCount);
            Log2.info(getName(), LogBuffer.dumpLogs());
            frameCount++;
            // Runs on the run thread inside its synchronized block on sampleQueue, so the monitor
            // is already held here.
            sampleQueue.clear();
            setSyncState(STATE_RESET);
        }
        byteCount = 0;
        bitsInByte = 0;
        lastEndBit = 0;
        decodePhase = 0;
    }

    private void waitForFrame() {
        Log2.debug(getName(), "等待帧");
        AudioUtils.markStartTime();
    }

    @Override
    public void run() {
        // Each pass handles at most one chunk and one decoding step (a scan or a window), and it
        // waits whenever the queue is empty, so buffered samples are not decoded further until
        // more data arrives.
        while (owner.ready) {
            synchronized (sampleQueue) {
                try {
                    if (sampleQueue.isEmpty())
                        sampleQueue.wait(); //线程等待
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //待处理的采样点少于100个时，整理缓冲区并读入新数据
                if (sampleCount - this.currentIndex < 100) {
                    Profiler.markReadStart();
                    int il = 0;
                    // pendingState accumulates the discarded prefix lengths, so pendingState +
                    // currentIndex is the absolute sample position printed in the logs.
                    owner.pendingState += currentIndex;
                    for (int jl = currentIndex; jl < sampleCount; jl++)
                        sampleBuffer[il++] = sampleBuffer[jl];

                    // Window indices point into sampleBuffer, so they must move with the data, or
                    // findNextWindow would read the wrong samples.
                    currentWindow.peakIndex -= currentIndex;
                    currentWindow.startIndex -= currentIndex;
                    currentWindow.endIndex -= currentIndex;
                    sampleCount -= currentIndex;
                    currentIndex = 0;
                    try {
                        if (!sampleQueue.isEmpty()) {
                            short[] tempBuf = (short[]) sampleQueue.poll();
                            // Smoothing must come before quantize, which keeps only the sign.
                            PacketCodec.smooth(tempBuf, 0, tempBuf.length);
                            quantize(tempBuf);
                            System.arraycopy(tempBuf, 0, sampleBuffer, sampleCount, tempBuf.length);
                            sampleCount += tempBuf.length;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed chunk skips this pass's decoding step.
                        continue;
                    }
                    Profiler.markReadEnd();
                }

                switch (syncState) {
                    default:
                        break;

                    case STATE_SEARCH:
                        if (scanForFrame())
                            setSyncState(STATE_DECODE);
                        break;

                    case STATE_DECODE:
                        //寻找采样窗
                        advanceWindow();
                        break;

                    // Set by finishFrame after a delivered frame: buffered samples are dropped,
                    // and the next pass searches from index 0.
                    case STATE_RESET:
                        Log2.debug(getName(), "解码开始,重置index");
                        currentIndex = 0;
                        sampleCount = 0;
                        owner.pendingState = 0;
                        setSyncState(STATE_SEARCH);
                }
            }
        }
        Log2.info("findThread", "findThread exit!");
    }

    public synchronized void setSyncState(int state) {
        this.syncState = state;
    }

    public synchronized int getSyncState() {
        return this.syncState;
    }

    //分析下一个采样窗，成功后与当前窗交换
    public int advanceWindow() {
        // Any failure (no window, no run within range, or a width outside the symbol ranges) sends
        // run back to scanForFrame. On success the analysed window becomes currentWindow, and the
        // two window objects are swapped, not reallocated.
        Profiler.markAnalyseStart();
        if (nextWindow == null) {
            setSyncState(STATE_SEARCH);
            return 0;
        }

        if (findNextWindow() == -1) {
            Log2.debug("FindThread", "nextPeekIndex is -1!");
            setSyncState(STATE_SEARCH);
            return 0;
        }

        if (classifyWindow(nextWindow) == MODE_NONE) {
            setSyncState(STATE_SEARCH);
            return 0;
        }

        nextWindow.valid = true;
        SampleWindow win = currentWindow;
        currentWindow = nextWindow;
        nextWindow = win;

        // After the swap nextWindow holds the previous current window, so the scan position moves
        // to that window's end.
        currentIndex = nextWindow.endIndex;
        Profiler.markAnalyseEnd();
        return 0;
    }

    //按采样窗宽度判断包含几个符号，并压入对应个数的符号
    public int classifyWindow(SampleWindow window) {
        // Widths in samples: below 9 or above 40 give no symbol and return 0; 9 to 17 give one, 18
        // to 30 give two, and 31 to 40 give three symbols of the window's polarity (true gives
        // BIT_HIGH). Example: start 100 and end 125 give span 25 and push two symbols.
        int span = window.endIndex - window.startIndex;
        if (span < 9) {
            pushSymbol(MODE_NONE);
            return MODE_NONE;
        }
        if (span <= 17) {
            pushSymbol(window.polarity ? BIT_HIGH : BIT_LOW);
            window.symbolCount = 1;
            return window.symbolCount;
        }
        if (span < 18) {
            pushSymbol(MODE_NONE);
            window.symbolCount = 0;
            return window.symbolCount;
        }

        if (span <= 30) {
            pushSymbol(window.polarity ? BIT_HIGH : BIT_LOW);
            pushSymbol(window.polarity ? BIT_HIGH : BIT_LOW);
            window.symbolCount = 2;
            return window.symbolCount;
        }
        if (span <= 40) {
            pushSymbol(window.polarity ? BIT_HIGH : BIT_LOW);
            pushSymbol(window.polarity ? BIT_HIGH : BIT_LOW);
            pushSymbol(window.polarity ? BIT_HIGH : BIT_LOW);
            window.symbolCount = 3;
            return window.symbolCount;
        } else {
            pushSymbol(MODE_NONE);
            window.symbolCount = 0;
            return window.symbolCount;
        }
    }

    public int findNextWindow() {
        int peekStart;
        int peekEnd;
        if (currentWindow == null)
            return -1;
        if (!currentWindow.valid)
            return -1;
        // Zero samples are ignored: the run begins at the first ±1 whose sign matches
        // currentWindow.polarity (true means positive) and ends just before the next ±1 of the
        // other sign, and hitting the look-ahead limit in either step returns -1. Example: end 50
        // with samples 0,1,1,0,1,-1 from 51 and polarity true gives start 52 and end 55.
        int windowEnd = currentWindow.endIndex;
        int maxPeekIndex = windowEnd + (scanSpan + 3) * 3;
        int skip = 1;
        int sign = 0;

        int i = windowEnd + 1;
        peekStart = windowEnd;
        peekEnd = windowEnd;
        //先找到与当前窗极性标志相符的起点，再找到符号变化前的位置作为终点
        while (i < maxPeekIndex) {
            short peek = sampleBuffer[i];
            if (Math.abs(peek) == 1) {
                if (skip != 0 && (peek > 0) == currentWindow.polarity) {
                    skip = 0;
                    sign = peek > 0 ? 1 : 0;
                    peekStart = i;
                } else if (skip == 0 && (peek > 0 ? 1 : 0) != sign) {
                    peekEnd = i - 1;
                    break;
                }
            }

            i++;
        }

        if (i >= maxPeekIndex) {
            return -1;
        }

        nextWindow.startIndex = peekStart;
        nextWindow.endIndex = peekEnd;
        // The peak fields record the previous window's end sample, and the new window takes the
        // opposite polarity for the next search.
        nextWindow.peakIndex = windowEnd;
        nextWindow.peakValue = sampleBuffer[windowEnd];
        nextWindow.polarity = !currentWindow.polarity;
        return windowEnd;
    }

    public boolean scanForFrame() {
        Profiler.markFindStart();
        //在 (scanSpan + 3) * 3 个采样点内寻找起始波形
        int maxPeekIndex = currentIndex + (scanSpan + 3) * 3;
        boolean result = false;
        int i = currentIndex;
        // i stays below sampleCount - 5, so i + 5 is a valid sample. A start is two equal nonzero
        // samples at i and i+1, followed by the opposite level at i+3, i+4 or i+5; i+2 is not
        // checked. Example: 1,1,0,1,-1 from i matches at i+4.
        while (i < maxPeekIndex && i < sampleCount - 5) {
            //判断开始位置是不是正的  1,1,-1,
            if (sampleBuffer[i] == BIT_HIGH && sampleBuffer[i + 1] == BIT_HIGH &&
                    (sampleBuffer[i + 3] == BIT_LOW || sampleBuffer[i + 4] == BIT_LOW || sampleBuffer[i + 5] == BIT_LOW)) {
                // The initial window spans i+3 to i+5, and the two opposite symbols pushed seed
                // bitBuffer.
                currentWindow.peakIndex = i + 4;
                currentWindow.peakValue = sampleBuffer[i + 4];
                currentWindow.startIndex = i + 3;
                currentWindow.endIndex = i + 5;
                currentWindow.symbolCount = 1;
                currentWindow.valid = true;
                currentWindow.polarity = false;
                pushSymbol(BIT_HIGH);
                pushSymbol(BIT_LOW);
                currentIndex = i + 5;
                result = true;
                break;
            }
            //判断开始位置是不是负的  -1,-1,1,
            if (sampleBuffer[i] == BIT_LOW && sampleBuffer[i + 1] == BIT_LOW &&
                    (sampleBuffer[i + 3] == BIT_HIGH || sampleBuffer[i + 4] == BIT_HIGH || sampleBuffer[i + 5] == BIT_HIGH)) {
                currentWindow.peakIndex = i + 4;
                currentWindow.peakValue = sampleBuffer[i + 4];
                currentWindow.startIndex = i + 3;
                currentWindow.endIndex = i + 5;
                currentWindow.symbolCount = 1;
                currentWindow.valid = true;
                currentWindow.polarity = true;
                pushSymbol(BIT_LOW);
                pushSymbol(BIT_HIGH);
                currentIndex = i + 5;
                result = true;
                break;
            }
            i++;
        }

        // Nothing found: a BIT_NONE symbol is pushed, which the parser skips, and the next pass
        // resumes scanSpan samples further on.
        if (!result) {
            pushSymbol(BIT_NONE);
            currentIndex += scanSpan;
        }

        Profiler.markFindEnd();
        return result;
    }

    public void pushSymbol(int symbol) {
        // Parsing runs on every push, so bitBuffer is compacted after each symbol instead of
        // filling up.
        bitBuffer[bitCount++] = symbol;
        compactBitBuffer();
    }
}
