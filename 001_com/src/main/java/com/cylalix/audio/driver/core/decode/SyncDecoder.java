/*
 * Decodes binarized audio into bytes with two stacked state machines. call() reduces samples to
 * -1, 0 or 1 and loops on runState: search uses scanForPattern to find a start signature, decode
 * uses findNextSegment and readBlock to turn each following run of samples into one to three
 * levels, and reset rewinds the sample indices. Every level goes through pushBit into the small
 * bitWindow. There scanSync finds sync frames, turns level pairs into data bits and checks for a
 * sync or stop frame after every four bytes; a stop frame hands the bytes to source.onReceiveRaw.
 * call, update and the runState accessors synchronize on the decoder.
 */
package com.cylalix.audio.driver.core.decode;

import android.util.Log;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.util.Config;
import com.cylalix.audio.driver.core.util.LogQueue;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.PerfTimer;
import com.cylalix.audio.driver.core.util.ProtocolUtils;
import com.cylalix.audio.driver.core.util.Segment;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

public class SyncDecoder implements Observer, Callable {
    public static final int RUN_STATE_RESET = -1;
    public static final int RUN_STATE_DECODE = 1;
    public static final int RUN_STATE_SEARCH = 0;
    public static final int LEVEL_ZERO = 0;
    public static final int LEVEL_POS = 1;
    public static final int LEVEL_NEG = -1;
    public static int STATE_DECODING = 0;
    public static int STATE_DATA_READY = 1;
    public static int STATE_WAIT = 2;
    public static final int RESULT_SUCCESS = 1;
    public static final int GROUP_SIZE = 6;
    public static final int TAG_ZERO = 0;
    public static final int TAG_ONE = 1;
    public static final int TAG_TWO = 2;
    public static final int BYTE_BUFFER_SIZE = 2048;
    public static final int SAMPLE_BUFFER_SIZE = 4096;
    public static final int BITS_PER_BYTE = 8;
    /**
     * Replaced wholesale by update() with the list passed from the Observable.
     */
    public LinkedList<short[]> pendingBlocks = new LinkedList<short[]>();
    /**
     * Sets search widths: scanForPattern and findNextSegment look (samplesPerBit + 3) * 3 samples
     * ahead, which is 18 with the default 3, and a failed search advances decodeIndex by
     * samplesPerBit.
     */
    public int samplesPerBit = 3;
    public int lastIndex = -1;
    /**
     * Holds 8192 samples; call() binarizes the whole array each time it runs.
     */
    public short[] samples = new short[SAMPLE_BUFFER_SIZE * 2];
    public int decodeIndex = 0;
    /**
     * Grows by samples.length on each call() and is zeroed by the reset state; decodeIndex is
     * compared against it to detect an exhausted buffer.
     */
    public int totalSamples = 0;
    public int runState = RUN_STATE_SEARCH;
    /**
     * activeSegment is the last decoded run and nextSegment the scratch object that
     * findNextSegment fills; decodeNext swaps them after each good read.
     */
    public Segment activeSegment = new Segment();
    public Segment nextSegment = new Segment();
    public DecodeManager source;
    public String logTag = "DecodeCallable";
    public int decodeState = STATE_DECODING;
    public int lastState = LEVEL_ZERO;
    /**
     * Holds at most GROUP_SIZE unconsumed levels of -1, 0 or 1. bitCount is the fill and
     * bitReadPos the first unconsumed level, and compactWindow shifts unread levels to index 0
     * after every push.
     */
    public int[] bitWindow = new int[GROUP_SIZE];
    public int bitCount = 0;
    public int bitReadPos = 0;
    /**
     * Phase 0 looks for a sync frame, 1 reads data bits, and 2 expects a sync or stop frame after
     * a group of four bytes.
     */
    public int syncPhase = 0;
    /**
     * The last level of the previous frame or data pair; the next data pair's first level is
     * compared with it, and zero means none is known.
     */
    public int lastEndBit = 0;
    /**
     * bitTemp gathers the bits of the byte in progress, bitInByte counts them, and byteCount is
     * how many finished bytes byteBuffer holds.
     */
    public byte[] byteBuffer = new byte[BYTE_BUFFER_SIZE];
    public int byteCount = 0;
    public int bitInByte = 0;
    public int[] bitTemp = new int[BITS_PER_BYTE];

    /**
     * Clears source.pendingCount, which is added to decodeIndex in log messages to report a
     * position.
     */
    public SyncDecoder(DecodeManager source) {
        this.source = source;
        this.source.pendingCount = 0;
    }

    private void dumpBuffer(short[] buf) {
        Logger.debug(logTag, "*********buf************");
        if (buf.length == 0) {
            Logger.debug(logTag, "*********buf is empty*********");
        }
        for (int i = 0; i < buf.length; i++) {
            System.out.print(buf[i]);
        }
        Logger.debug(logTag, "*********end************");
        Logger.debug(logTag, "");
    }

    // Reduces every sample to -1, 0 or 1 depending on the amplitude threshold.
    public static void binarize(short[] buffer) {
        // The magnitude must strictly exceed Config.minAvailableAmplitude, so a sample exactly at
        // the threshold becomes 0.
        for (int i = 0; i < buffer.length; i++) {
            try {
                if (Math.abs(buffer[i]) > Config.minAvailableAmplitude) {
                    buffer[i] = (short) (buffer[i] > 0 ? 1 : -1);
                } else {
                    buffer[i] = 0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    // Runs the frame state machine, then moves the unread levels to the front of the window.
    private void compactWindow() {
        scanSync();
        // For example, with bitCount 5 and scanSync leaving bitReadPos at 4, the one unread level
        // is copied to index 0, giving bitCount 1 and bitReadPos 0.
        int writePos = 0;
        for (int readPos = bitReadPos; readPos < bitCount; readPos++) {
            bitWindow[writePos++] = bitWindow[readPos];
        }
        bitCount -= bitReadPos;
        bitReadPos = 0;
    }

    /**
     * Consumes levels from bitReadPos according to syncPhase and recognises at most one frame or
     * data pair per call; when too few levels are present it returns without consuming, so a later
     * push can complete them.
     */
    private void scanSync() {
        switch (syncPhase) {
            case 0: {
                // looking for a sync frame
                if (bitCount < bitReadPos + 4) {
                    return;
                }

                // Tries each start position that still has four levels after it; a sync frame is
                // x, x, -x, x with x nonzero, such as 1, 1, -1, 1.
                int currentLevel = bitReadPos;
                do {
                    if (currentLevel > bitCount - 4) {
                        break;
                    }

                    if (bitWindow[currentLevel] != 0 && bitWindow[currentLevel] == bitWindow[currentLevel + 1] && bitWindow[currentLevel + 2] != 0 && bitWindow[currentLevel + 2] + bitWindow[currentLevel + 3] == 0 && bitWindow[currentLevel + 1] != bitWindow[currentLevel + 2]) {
                        // For example, window 0, 1, 1, -1, 1 with bitReadPos 0 fails at 0 and
                        // matches at 1, so bitReadPos becomes 5 and lastEndBit becomes 1.
                        bitReadPos = currentLevel + 4;
                        lastEndBit = bitWindow[currentLevel + 3];
                        Logger.debug("tag", "发现同步帧" + " dm.decodeIndex:" + (source.pendingCount + decodeIndex) + " current->" + decodeIndex);

                        syncPhase = 1;

                        break;
                    }
                    currentLevel++;
                } while (true);
                // Without a match, the levels before the last three are dropped and leading zeros
                // are skipped, which keeps a possible partial sync frame for the next push.
                if (syncPhase == 0) {
                    bitReadPos = currentLevel;
                    while (bitReadPos < bitCount && bitWindow[bitReadPos] == 0) {
                        bitReadPos++;
                    }
                }
                return;
            }

            case 1:
                // reading data bits
                if (lastEndBit == 0) {
                    onDecodeError("lastETUEndWith == NONE");
                } else if (bitCount - bitReadPos >= 2) {

                    // A data bit is a nonzero level followed by its opposite. The bit is 1 when
                    // the first level equals lastEndBit and 0 otherwise, and the second level
                    // becomes the new lastEndBit; lastEndBit -1 with pair -1, 1 appends a 1 and
                    // sets lastEndBit to 1.
                    if (bitWindow[bitReadPos] != 0 && bitWindow[bitReadPos] + bitWindow[bitReadPos + 1] == 0) {

                        if (bitWindow[bitReadPos] == lastEndBit) {
                            appendBit(1);
                        } else {
                            appendBit(0);
                        }
                        lastEndBit = bitWindow[bitReadPos + 1];
                        bitReadPos += 2;

                    } else if (bitWindow[bitReadPos] != 0) {

                        // A first level not followed by its opposite must start a stop frame x, x,
                        // x, -x; with fewer than four levels the check waits for more.
                        if (bitCount >= bitReadPos + 4) {
                            if (bitWindow[bitReadPos + 2] != 0 && bitWindow[bitReadPos + 2] + bitWindow[bitReadPos + 3] == 0) {
                                if (bitWindow[bitReadPos + 2] == bitWindow[bitReadPos + 1]) {

                                    finishFrame();
                                    Logger.debug("tag", "发现停止帧" + " dm.decodeIndex:" + (source.pendingCount + decodeIndex) + " current->" + decodeIndex);

                                    // finishFrame has already reset syncPhase and lastEndBit, so
                                    // this step only skips the four stop-frame levels.
                                    bitReadPos += 4;

                                    syncPhase = 0;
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

            case 2:
                // after a group of bytes either a sync or a stop frame must follow
                if (bitCount - bitReadPos >= 4) {
                    // Needs four levels whose first is opposite lastEndBit and equal to the
                    // second, followed by two opposite levels. Then x, x, x, -x is a stop frame,
                    // and x, x, -x, x is another sync frame that leads back to data bits.
                    if (bitWindow[bitReadPos] != 0 && bitWindow[bitReadPos] + lastEndBit == 0 && bitWindow[bitReadPos + 1] == bitWindow[bitReadPos] && bitWindow[bitReadPos + 2] != 0 && bitWindow[bitReadPos + 2] + bitWindow[bitReadPos + 3] == 0) {
                        if (bitWindow[bitReadPos + 1] == bitWindow[bitReadPos + 2]) {
                            Logger.debug("tag", "发现停止帧" + " dm.decodeIndex:" + (source.pendingCount + decodeIndex) + " current->" + decodeIndex);
                            finishFrame();
                        } else {
                            syncPhase = 1;
                            Logger.debug("tag", "发现同步帧" + " dm.decodeIndex:" + (source.pendingCount + decodeIndex) + " current->" + decodeIndex);
                        }
                        // This runs after finishFrame as well, so after a stop frame lastEndBit
                        // holds the fourth level rather than the zero that finishFrame set.
                        lastEndBit = bitWindow[bitReadPos + 3];
                        bitReadPos += 4;
                    } else {
                        Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (source.pendingCount + decodeIndex));
                        onDecodeError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + String.valueOf(lastEndBit) + " " + String.valueOf(bitWindow[bitReadPos]) + " " + String.valueOf(bitWindow[bitReadPos + 1]) + " " + String.valueOf(bitWindow[bitReadPos + 2]) + " " + String.valueOf(bitWindow[bitReadPos + 3]));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Ends a frame and always moves decodeState off STATE_DECODING, which stops the loop in
     * call(). With no bytes it returns to search and waits. Otherwise it requests a reset and
     * passes byteBuffer and byteCount to source.onReceiveRaw, and a positive result marks data as
     * ready. Byte assembly and syncPhase are cleared either way.
     */
    private void finishFrame() {
        Log.d(logTag, "onPushDataFinish");

        if (byteCount == 0) {
            if (bitInByte == 1 && bitTemp[0] != 0) {
                int i = bitTemp[0];
            }
            setRunState(RUN_STATE_SEARCH);
            decodeState = STATE_WAIT;
        } else {
            Logger.debug("tag", "decodeCallable onPushDataFinish->>>buff:" + ProtocolUtils.toHex(byteBuffer, byteCount));
            setRunState(RUN_STATE_RESET);
            int result = source.onReceiveRaw(byteBuffer, byteCount);

            if (result > 0) {
                decodeState = STATE_DATA_READY;
            } else {
                decodeState = STATE_WAIT;
            }
        }
        byteCount = 0;
        bitInByte = 0;
        lastEndBit = 0;
        syncPhase = 0;
    }

    private void waitForFrame() {
        Logger.debug(logTag, "等待帧");
        AudioUtils.markTimestamp();
    }

    // Collects bits LSB first into bytes; every 4 complete bytes a sync or stop frame is expected.
    private void appendBit(int bit) {
        bitTemp[bitInByte++] = bit;
        if (bitInByte >= BITS_PER_BYTE) {
            int value = 0;
            // The value is shifted in from bitTemp[7] down to bitTemp[0], so the first bit
            // appended lands in bit 0; bits 1, 0, 1, 0, 0, 0, 0, 0 in that order give 5.
            for (int i = 0; i < BITS_PER_BYTE; i++) {
                value = (value << 1) | bitTemp[(BITS_PER_BYTE - 1) - i];
            }
            byteBuffer[byteCount++] = (byte) value;
            bitInByte = 0;
        }

        // bitInByte is 0 here only right after a byte completes, so this fires once per fourth
        // byte (4, 8, ...) and switches scanSync to expect a sync or stop frame.
        if (byteCount != 0 && byteCount % 4 == 0 && bitInByte == 0) {
            syncPhase = 2;
        }
    }

    public int getLastIndex() {
        return lastIndex;
    }

    /**
     * Binarizes the sample array in place, extends totalSamples by its length and runs decode
     * steps, returning the final decodeState.
     */
    @Override
    public synchronized Object call() {
        binarize(samples);
        totalSamples = totalSamples + samples.length;
        Logger.debug(logTag, "DecodeCallable calling :" + decodeState + " " + totalSamples);
        // The loop runs only while decodeState is STATE_DECODING; finishFrame, onDecodeError with
        // more than eight bytes, and an exhausted buffer change it.
        while (decodeState == STATE_DECODING) {
            int des = totalSamples - decodeIndex;
            // Sets STATE_WAIT but still runs the switch once before the loop condition ends the
            // loop.
            if (des <= 0) {
                Logger.debug(logTag, "DecodeCallable BUFFER EMPTY EXIT! ");
                decodeState = STATE_WAIT;
            }
            switch (getRunState()) {
                case RUN_STATE_SEARCH:
                    boolean hasPattern = this.scanForPattern();
                    if (hasPattern) {
                        setRunState(RUN_STATE_DECODE);
                    }
                    break;

                case RUN_STATE_DECODE:
                    this.decodeNext();
                    break;

                // finishFrame sets this state while also leaving STATE_DECODING, so the rewind
                // happens on a later run of the loop, before the next search.
                case RUN_STATE_RESET:
                    Logger.debug(logTag, "解码开始,重置index");
                    decodeIndex = 0;
                    totalSamples = 0;
                    source.pendingCount = 0;
                    setRunState(RUN_STATE_SEARCH);
                    break;

                default:
                    break;
            }

        }
        return decodeState;
    }

    public synchronized void setRunState(int state) {
        runState = state;
    }

    public synchronized int getRunState() {
        return runState;
    }

    /**
     * Performs one decode step: find the next run and convert it with readBlock, going back to
     * search when either step fails.
     */
    public int decodeNext() {
        PerfTimer.markAnalyseStart();
        if (nextSegment == null) {
            setRunState(RUN_STATE_SEARCH);
            return 0;
        }
        int nextPeekIndex = findNextSegment();
        if (nextPeekIndex == -1) {
            Logger.debug("DecodeCallable", "nextPeekIndex is -1!");
            setRunState(RUN_STATE_SEARCH);
            return 0;
        }

        int bitRead = readBlock(nextSegment);
        if (bitRead == 0) {
            setRunState(RUN_STATE_SEARCH);
            return 0;
        }

        nextSegment.active = true;
        Segment tmp = activeSegment;
        activeSegment = nextSegment;
        nextSegment = tmp;
        decodeIndex = nextSegment.end;
        PerfTimer.markAnalyseEnd();
        return 0;
    }

    /**
     * Run length here excludes the end sample. Lengths 9–17 give one level of the run's polarity,
     * 18–30 two and 31–40 three, so a length of 25 pushes two levels. Shorter runs push a zero
     * level without touching segment.bitCount, and longer ones push a zero level and set it to 0.
     */
    public int readBlock(Segment segment) {
        int length = segment.end - segment.start;

        if (length < 9) {
            pushBit(0);

            return 0;
        } else if (length <= 17) {
            pushBit(segment.polarity ? 1 : -1);
            segment.bitCount = 1;
            return 1;
        } else if (length < 18) {
            pushBit(0);
            segment.bitCount = 0;
            return 0;
        } else if (length <= 30) {
            pushBit(segment.polarity ? 1 : -1);
            pushBit(segment.polarity ? 1 : -1);
            segment.bitCount = 2;
            return 2;
        } else if (length <= 40) {
            pushBit(segment.polarity ? 1 : -1);
            pushBit(segment.polarity ? 1 : -1);
            pushBit(segment.polarity ? 1 : -1);
            segment.bitCount = 3;
            return 3;
        }

        pushBit(0);
        segment.bitCount = 0;
        return 0;
    }

    /**
     * Returns -1 unless activeSegment is set and active. It scans the samples after
     * activeSegment.end, up to (samplesPerBit + 3) * 3 positions past it, ignoring zeros. A run
     * starts at the first level whose sign matches activeSegment.polarity and ends just before the
     * first level of the other sign, so a run left open at the window's end also gives -1. With
     * active end 10 and polarity true, samples 11–15 of 0, 1, 1, 1, -1 give start 12 and end 14.
     */
    public int findNextSegment() {
        if (activeSegment == null)
            return -1;
        if (!activeSegment.active)
            return -1;
        int peekIndex = activeSegment.end;
        int endIndex = peekIndex + ((samplesPerBit + 3) * 3);
        if (endIndex > samples.length)
            endIndex = samples.length;
        int stopIndex = activeSegment.end;
        int i = stopIndex + 1;
        int lastValue = 0;
        boolean startFind = false;
        int startIndex = stopIndex;
        for (; i < endIndex && i < samples.length; i++) {
            short val = samples[i];

            if (Math.abs(val) != 1) {
                continue;
            }

            if (!startFind && ((val > 0) == activeSegment.polarity)) {
                startFind = true;
                lastValue = val > 0 ? 1 : 0;
                startIndex = i;
            } else if (startFind && ((val > 0 ? 1 : 0) != lastValue)) {
                stopIndex = i - 1;
                break;
            }
        }

        if (i >= endIndex) {
            return -1;
        }
        nextSegment.start = startIndex;
        nextSegment.end = stopIndex;
        nextSegment.peekIndex = peekIndex;
        nextSegment.peekValue = samples[peekIndex];
        nextSegment.polarity = !activeSegment.polarity;
        return peekIndex;
    }

    /**
     * Checks up to (samplesPerBit + 3) * 3 start positions from decodeIndex, stopping before i + 5
     * would reach totalSamples, for samples i and i+1 that are equal and sample i+5 that is
     * opposite. On a match, samples 100 and 101 at 1 with sample 105 at -1 give an active run from
     * 103 to 105 with polarity false, pushed levels 1 then -1, and decodeIndex 105.
     */
    public boolean scanForPattern() {
        int endIndex = decodeIndex + ((samplesPerBit + 3) * 3);
        int i = decodeIndex;
        // scan for signature
        boolean isFound = false;
        for (; i < endIndex; ) {

            if (i >= totalSamples - 5) {

                break;
            }
            short v1 = this.samples[i];
            short v2 = this.samples[i + 1];
            short v3 = this.samples[i + 3];
            short v4 = this.samples[i + 4];
            short v5 = this.samples[i + 5];
            if (v1 == 1 && v2 == 1 && v5 == -1) {

                activeSegment.peekIndex = i + 4;
                activeSegment.peekValue = v4;
                activeSegment.start = i + 3;
                activeSegment.end = i + 5;
                activeSegment.bitCount = 1;
                activeSegment.active = true;
                activeSegment.polarity = false;
                pushBit(1);
                pushBit(-1);
                decodeIndex = i + 5;
                isFound = true;
                break;
            } else if (v1 == -1 && v2 == -1 && v5 == 1) {

                activeSegment.peekIndex = i + 4;
                activeSegment.peekValue = v4;
                activeSegment.start = i + 3;
                activeSegment.end = i + 5;
                activeSegment.bitCount = 1;
                activeSegment.active = true;
                activeSegment.polarity = true;

                pushBit(-1);
                pushBit(1);
                decodeIndex = i + 5;
                isFound = true;
                break;
            }
            i = i + 1;
        }

        // Without a match it pushes one zero level and advances decodeIndex by only samplesPerBit,
        // so consecutive searches overlap.
        if (!isFound) {

            pushBit(0);
            decodeIndex = decodeIndex + samplesPerBit;
        }
        return isFound;
    }

    /**
     * Appends one level and lets compactWindow consume and compact it, so bitCount must be below
     * GROUP_SIZE on entry; this relies on scanSync consuming levels as fast as they arrive.
     */
    public void pushBit(int bit) {

        int pos = bitCount++;

        bitWindow[pos] = bit;

        compactWindow();
    }

    /**
     * Logs the failure with the LogQueue history and the partial bytes, discards them and returns
     * to search. Only with more than eight bytes received does it also end call()'s loop through
     * STATE_WAIT. bitReadPos is left unchanged, so the remaining levels are rescanned in phase 0.
     */
    public void onDecodeError(String message) {
        Logger.error(logTag, message);
        Logger.error(logTag, LogQueue.dump());
        Logger.debug("tag", "onPushDataError->>>>>" + (source.pendingCount + decodeIndex) + "--------->");
        Logger.debug("tag", "has receive " + byteCount + " byte, " + bitInByte + " bit");
        Logger.debug("tag", "buff " + ProtocolUtils.toHex(byteBuffer, byteCount));
        Logger.debug("tag", "CRC " + ProtocolUtils.verifyCrc(byteBuffer, byteBuffer.length));
        Logger.debug("tag", "------------------------------------------------------------->");
        if (byteCount > 8) {
            decodeState = STATE_WAIT;
        }
        setRunState(RUN_STATE_SEARCH);
        byteCount = 0;
        bitInByte = 0;
        lastEndBit = 0;
        syncPhase = 0;
    }

    /**
     * Runs under the same lock as call(), so a new block list cannot be swapped in while call() is
     * decoding; an argument that is not a LinkedList throws ClassCastException.
     */
    @Override
    public synchronized void update(Observable o, Object arg) {
        pendingBlocks = (LinkedList<short[]>) arg;
        Logger.debug(logTag, "update data:" + pendingBlocks.size());
    }
}
