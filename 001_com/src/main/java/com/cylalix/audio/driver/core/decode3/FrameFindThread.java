/*
 * Turns queued audio chunks into decoded frames on its own thread. run takes short[] chunks from
 * pendingBuffers, smooths and clips them to -1, 0 and 1, and appends them to sampleBuffer.
 * scanForSync locks onto a sync edge, then advancePeek measures each following run of samples, and
 * classifySegment turns its length into one to three signed levels. Every level goes through
 * enqueueBit into the small bitQueue, where scanBitQueue, driven by decodeState, matches sync and
 * stop patterns and turns level pairs into bits that pushBit packs into frameBytes. A stop pattern
 * calls emitFrame, which hands the bytes to the session and resets the scan.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.dovila.audio3.AudioUtils;
import com.cylalix.audio.driver.core.II.util.Config;
import com.cylalix.audio.driver.core.II.util.Log2;
import com.cylalix.audio.driver.core.II.util.LogBuffer;
import com.cylalix.audio.driver.core.II.util.PerfTimer;
import com.cylalix.audio.driver.core.II.util.ProtocolUtils;
import com.cylalix.audio.driver.core.II.util.SampleWindow;
import java.util.LinkedList;

public class FrameFindThread extends Thread {
    /**
     * Shared with the producer and also used as the wait/notify monitor; run does all its work
     * while holding this lock, and emitFrame clears the list after a frame.
     */
    public LinkedList pendingBuffers = null;
    public int decodeIndex = -1;
    /**
     * Holds clipped samples; the unread part is [currentOffset, bufferEnd), and run shifts it back
     * to index 0 before appending the next chunk.
     */
    public short[] sampleBuffer = new short[8192];
    public int currentOffset = 0;
    public int bufferEnd = 0;
    public int mode = 0;
    /**
     * Two windows reused by swapping in advancePeek: currentPeek is the last accepted run of
     * samples, nextPeek is filled by locateNextPeek.
     */
    public SampleWindow currentPeek = new SampleWindow();
    public SampleWindow nextPeek = new SampleWindow();
    public DecodeManager session;
    public String logTag = "FindThread";
    /**
     * Levels (-1, 0, 1) waiting to be matched, held in [bitHead, bitTail); every enqueueBit
     * matches and compacts at once, so unmatched levels stay at the front.
     */
    public int[] bitQueue = new int[6];

    public int bitTail = 0;
    public int bitHead = 0;

    public static final int LEVEL_LOW = -1;
    public static final int LEVEL_HIGH = 1;
    public static final int LEVEL_NONE = 0;

    /**
     * Scan step: scanForSync and locateNextPeek search (searchSpan + 3) * 3 = 45 samples ahead at
     * the default of 12, and a failed sync search advances currentOffset by 12.
     */
    public static int searchSpan = 12;

    public int decodeState = 0;
    /**
     * Last level of the previous level pair or marker; 0 means no sync has set it, which
     * STATE_FOUND treats as an error.
     */
    public int lastBit = 0;

    public static final int STATE_SEARCH = 0; //寻找同步帧
    public static final int STATE_FOUND = 1; //找到同步帧
    public static final int STATE_WAIT_SYNC = 2; // waiting for the next sync or stop frame

    public static final int MODE_SCAN = 0; // 搜索模式
    public static final int MODE_RUN = 1;
    public static final int NO_STATE = -1;

    public static final int BIT_QUEUE_SIZE = 6;
    public static final int MAX_FRAME_SIZE = 2048;
    public static final int HALF_BUFFER_SIZE = 4096;
    public static final int BITS_PER_BYTE = 8;

    /**
     * Zeroes the session's running count of discarded samples, so logged stream positions count
     * from this thread's start.
     */
    public FrameFindThread(LinkedList pendingBuffers, DecodeManager session) {
        this.pendingBuffers = pendingBuffers;
        this.session = session;
        session.pendingBytes = 0;
    }


    private void printBuffer(short[] buf)
    {
        Log2.debug(logTag, "*********buf************");
        for (int i = 0; i < buf.length; i++)
        {
            System.out.print(buf[i]);
        }
        Log2.debug(logTag, "*********end************");
        Log2.debug(logTag, "");
    }

    /**
     * Reduces each sample to its sign when its magnitude exceeds Config.minAvailableAmplitude, and to 0
     * otherwise. A sample exactly at the threshold becomes 0, and later stages compare samples
     * only against 1 and -1.
     */
    public static void clipSamples(short[] sampleBuffer) {
        for (int i = 0; i < sampleBuffer.length; i++) {
            try {
                if (Math.abs(sampleBuffer[i]) > Config.minAvailableAmplitude) {
                    sampleBuffer[i] = (sampleBuffer[i] > 0 ? (short) 1 : (short) -1);
                } else {
                    sampleBuffer[i] = 0;
                }
            }catch (Exception e){
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }



    /**
     * Runs the pattern matcher first, then moves the unconsumed levels [bitHead, bitTail) to the
     * front, so bitHead is 0 after every enqueueBit.
     */
    private void compactBitQueue() {
        scanBitQueue();
        for (int i = 0, j = bitHead, len = bitTail; j < len; i++, j++) {
            bitQueue[i] = bitQueue[j];
        }
        bitTail -= bitHead;
        bitHead = 0;
    }


    /**
     * Consumes queued levels by moving bitHead according to decodeState; with too few levels
     * queued it returns without consuming, leaving them for the next enqueue.
     */
    private void scanBitQueue() {
        int i, j;
        switch (decodeState) {
            case STATE_SEARCH:
                // A sync marker is four levels x, x, -x, x with x nonzero; for example 1, 1, -1, 1
                // matches, sets lastBit to 1 and moves to STATE_FOUND.
                if (bitTail >= bitHead + 4) {
                    int len = bitTail - 4;
                    for (i = bitHead; i <= len; i++) {
                        if ((((bitQueue[i] != 0) && (bitQueue[i] == bitQueue[i + 1]))
                                && ((bitQueue[i + 2] != 0) && ((bitQueue[i + 2] + bitQueue[i + 3]) == 0)))
                                && (bitQueue[i + 1] != bitQueue[i + 2])) {
                            bitHead = i + 4;
                            lastBit = bitQueue[i + 3];
                            Log2.debug("tag", "发现同步帧 dm.decodeIndex:"+(session.pendingBytes + currentOffset) + " current->" +currentOffset);
                            decodeState = STATE_FOUND;
                            break;
                        }
                    }
                    // No marker: after the loop i is bitTail - 3, so the last three levels are
                    // kept as the possible start of a marker, minus leading zeros, which can never
                    // start one.
                    if (decodeState == STATE_SEARCH) {
                        bitHead = i;
                        while (bitHead < bitTail && bitQueue[bitHead] == 0) {
                            bitHead++;
                        }
                        return;
                    }
                }
                return;
            case STATE_FOUND:
                if (lastBit == 0) {
                    logDecodeError("lastETUEndWith == NONE");
                    return;
                }
                int remaining = bitTail - bitHead;
                if (remaining >= 2) {
                    // Data levels come in pairs of opposite sign, one bit each; a pair that is not
                    // a sign change is either a stop marker x, x, x, -x or an error, and with
                    // fewer than four levels queued it waits.
                    if ((bitQueue[bitHead] == 0) || ((bitQueue[bitHead + 1] + bitQueue[bitHead]) != 0)) {
                        if ((bitQueue[bitHead] != 0)) {

                            if (bitTail >= bitHead + 4) {
                                if (bitQueue[bitHead + 2] != 0 && ((bitQueue[bitHead + 2] + bitQueue[bitHead + 3]) == 0)) {
                                    if (bitQueue[bitHead + 2] == bitQueue[bitHead + 1]) {
                                        emitFrame();
                                        Log2.debug("tag", "发现停止帧 dm.decodeIndex:"+(session.pendingBytes + currentOffset) + " current->" +currentOffset);
                                        bitHead += 4;
                                        decodeState = STATE_SEARCH;
                                    }else{
                                        logDecodeError("等待停止帧出错 2和3不相等");
                                    }
                                }else{
                                    logDecodeError("等待停止帧出错 3和4不相反");
                                }
                            }
                        } else {
                            logDecodeError("buff none");
                        }
                    } else if (bitQueue[bitHead] == lastBit) {
                        pushBit(1);
                        lastBit = bitQueue[bitHead + 1];
                        bitHead += 2;
                    } else {
                        pushBit(0);
                        lastBit = bitQueue[bitHead + 1];
                        bitHead += 2;
                    }
                    return;
                }
                return;
            // Entered after each fourth byte: the next four levels must be y, y with y opposite to
            // lastBit, then y, -y for a stop marker or -y, y for a sync that resumes data bits.
            case STATE_WAIT_SYNC:
                j = bitTail;
                int i2 = bitHead;
                remaining = j - i2;
                if (remaining >= 4) {
                    if (bitQueue[i2] != 0 && ((bitQueue[i2] + lastBit) == 0) && (bitQueue[i2 + 1] == bitQueue[i2]) && (bitQueue[i2 + 2] != 0) && ((bitQueue[i2 + 2] + bitQueue[i2 + 3]) == 0)) {
                        if (bitQueue[i2 + 2] == bitQueue[i2 + 1]) {
                            Log2.debug("tag", "发现停止帧 dm.decodeIndex:"+(session.pendingBytes + currentOffset) + " current->" +currentOffset);
                            emitFrame();
                        } else {
                            this.decodeState = 1;
                            Log2.debug("tag", "发现同步帧 dm.decodeIndex:"+(session.pendingBytes + currentOffset) + " current->" +currentOffset);
                        }
                        // Runs on both branches, so after a stop marker lastBit holds the marker's
                        // last level instead of the 0 emitFrame left.
                        lastBit = bitQueue[bitHead + 3];
                        bitHead += 4;
                    } else {
                        Log2.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:"+(session.pendingBytes + currentOffset));
                        logDecodeError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + String.valueOf(lastBit) + " " + String.valueOf(bitQueue[bitHead]) + " " + String.valueOf(bitQueue[bitHead + 1]) + " " + String.valueOf(bitQueue[bitHead + 2]) + " " + String.valueOf(bitQueue[bitHead + 3]));
                    }
                }
                return;

        }

    }

    /**
     * Called on a stop marker. With no whole byte collected no frame is sent and scanning
     * restarts; a lone 0 bit additionally logs and marks the start time through waitForFrame.
     */
    private void emitFrame() {
        if (byteCount == 0) {
            if (bitInByte == 1) {
                if (byteBits[0] == 0) {
                    waitForFrame();
                }
            }

            setMode(MODE_SCAN);
        } else {
            Log2.debug("tag", "onPushDataFinish->>>buff:" + ProtocolUtils.bytesToHex(frameBytes, byteCount));
            // A frame of byteCount bytes goes to the session; queued audio is dropped and NO_STATE
            // makes run discard buffered samples and restart from scanning.
            session.onDataReceived(frameBytes, byteCount);

            Log2.info(getName(), LogBuffer.dumpLog());

            framesDecoded++;
            pendingBuffers.clear();
            setMode(NO_STATE);
        }
        byteCount = 0;
        bitInByte = 0;
        lastBit = 0;
        decodeState = 0;
    }

    private void waitForFrame(){
        Log2.debug(getName(), "等待帧");
        AudioUtils.markStartTime();
    }


    /**
     * Output of pushBit: frameBytes[0, byteCount) holds complete bytes, and byteBits[0, bitInByte)
     * the bits of the byte in progress.
     */
    public byte[] frameBytes = new byte[MAX_FRAME_SIZE];
    public int byteCount = 0;
    public int bitInByte = 0;
    public int[] byteBits = new int[8];
    public int framesDecoded = 0;

    /**
     * Collects bits least significant first: byteBits[0] ends up as bit 0, so the sequence
     * 1,0,0,0,0,0,0,0 gives 0x01 and 0,0,0,0,0,0,0,1 gives 0x80.
     */
    private void pushBit(int bit) {
        byteBits[bitInByte++] = bit;
        if (bitInByte >= 8) {
            int index = 0;
            for (int i = 0; i < 8; i++) {
                index = (index << 1) | byteBits[7 - i];
            }
            frameBytes[byteCount++] = (byte) index;
            bitInByte = 0;
        }

        // After every fourth complete byte the matcher switches to STATE_WAIT_SYNC, so a marker is
        // expected between groups of four bytes.
        if (byteCount != 0 && byteCount % 4 == 0 && bitInByte == 0) {
            decodeState = 2;
        }
    }

    public int getDecodeIndex() {
        return decodeIndex;
    }


    @Override
    public void run() {
        // Because the thread waits whenever the queue is empty, even samples already in
        // sampleBuffer are decoded only while at least one chunk is queued.
        while(session.ready) {
            synchronized (pendingBuffers) {
                try {
                    // Wakes when a buffer is added; the queue may still be empty afterwards, in
                    // which case this pass is skipped.
                    if (pendingBuffers.isEmpty()) {
                        pendingBuffers.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (pendingBuffers.isEmpty()) {
                    continue;
                }

                // Refills only when fewer than 100 unread samples remain; otherwise this pass just
                // decodes what is buffered.
                if (bufferEnd - currentOffset  < 100) {
                    PerfTimer.beginRead();
                    //buffer准备
                    session.pendingBytes+=currentOffset;
                    for(int i = 0, j = currentOffset; j < bufferEnd; i++,j++){
                        sampleBuffer[i] = sampleBuffer[j];
                    }

                    // currentPeek is shifted by the same amount so locateNextPeek still reads the
                    // same samples.
                    currentPeek.index -= currentOffset;
                    currentPeek.start -= currentOffset;
                    currentPeek.end   -= currentOffset;

                    bufferEnd -= currentOffset;
                    currentOffset = 0;

                    try {
                        if (!pendingBuffers.isEmpty()) {
                            // One chunk per refill; it is smoothed and clipped first because the
                            // pattern checks compare samples against exactly 1 and -1.
                            short[] buf = (short[]) pendingBuffers.poll();
                            ProtocolUtils.smoothSamples(buf, 0, buf.length);
                            clipSamples(buf);
                            System.arraycopy(buf, 0, sampleBuffer, bufferEnd, buf.length);
                            bufferEnd += buf.length;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        continue;
                    }

                    PerfTimer.endRead();
                }

                // One decoding step per pass: scan for a sync edge, follow runs after it, or,
                // after a frame, discard all buffered samples and rescan.
                switch (mode) {
                    case MODE_SCAN:
                        if(scanForSync()){
                            setMode(MODE_RUN);
                        }
                        break;
                    case MODE_RUN:
                        advancePeek();
                        break;
                    case NO_STATE:
                        Log2.debug(getName(), "解码开始,重置index");
                        currentOffset = 0;
                        bufferEnd = 0;
                        session.pendingBytes = 0;
                        setMode(MODE_SCAN);
                        break;
                }

            }
        }
        Log2.info("findThread", "findThread exit!");
    }

    public synchronized void setMode(int mode){
        this.mode = mode;
    }

    public synchronized int getMode(){
        return this.mode;
    }

    /**
     * Any failure drops back to MODE_SCAN; levels already queued stay in bitQueue for the matcher.
     */
    public int advancePeek() {

        PerfTimer.beginAnalyse();

        int nextPeekIndex = -1;
        if (nextPeek == null) {
            setMode(MODE_SCAN);
            return 0;
        }

        nextPeekIndex = locateNextPeek();
        if(nextPeekIndex == -1){
            Log2.debug("FindThread", "nextPeekIndex is -1!");
            setMode(MODE_SCAN);
            return 0;
        }

        if (classifySegment(nextPeek) == 0) {
            setMode(MODE_SCAN);
            return 0;
        }

        nextPeek.active = true;
        SampleWindow tmpPeek = currentPeek;
        currentPeek = nextPeek;
        nextPeek = tmpPeek;

        // After the swap nextPeek is the previous window, so currentOffset trails by one window
        // and the current window stays inside the part run keeps when shifting.
        currentOffset = nextPeek.end;

        PerfTimer.endAnalyse();

        return 0;
    }

    /**
     * Maps window length in samples to levels of the window's sign: 9-17 gives one, 18-30 two,
     * 31-40 three; shorter or longer gives one 0 level and returns 0, ending the follow. E.g.
     * start 100 and end 122 give 22, so two levels.
     */
    public int classifySegment(SampleWindow peek) {
        int kind = 0; //NONE
        int section = peek.end - peek.start;
        if (section < 9) {
            //NONE
            enqueueBit(0);
        } else if (section <= 17) {
            //1
            kind = 1;
            enqueueBit(peek.polarity ? 1 : -1);
            peek.kind = kind;
        } else if (section < 18) {
            //NONE
            enqueueBit(0);
            peek.kind = kind;
        } else if (section <= 30) {
            //2
            kind = 2;
            enqueueBit(peek.polarity ? 1 : -1);
            enqueueBit(peek.polarity ? 1 : -1);
            peek.kind = kind;
        } else if (section <= 40) {
            //3
            kind = 3;
            enqueueBit(peek.polarity ? 1 : -1);
            enqueueBit(peek.polarity ? 1 : -1);
            enqueueBit(peek.polarity ? 1 : -1);
            peek.kind = kind;
        } else {
            //NONE
            enqueueBit(0);
            peek.kind = kind;
        }
        return kind;
    }

    /**
     * Searches after currentPeek.end for the first nonzero sample whose sign matches
     * currentPeek.polarity (true for positive), then for the first later nonzero sample of the
     * other sign; the window runs from the first to the sample before the second.
     */
    public int locateNextPeek() {
        if(currentPeek == null){
            return -1;
        }
        int currentEnd = -1;
        if(!currentPeek.active) {
            return -1;
        }
        currentEnd = currentPeek.end;

        int nextpk = currentEnd;
        int i = currentEnd;
        int max = i + (searchSpan+3)*3;
        i++;
        boolean first = true;
        boolean polaraty = false;
        int start = 0;
        for(;i<max; i++){
            if (Math.abs(sampleBuffer[i]) == 1){

                if (first&&((sampleBuffer[i] > 0) == currentPeek.polarity)){
                    first = false;
                    polaraty = !(sampleBuffer[i] <= 0);
                    nextpk = i;
                } else if(!first&&(((sampleBuffer[i] > 0))!=polaraty)){
                    start = i - 1;
                    break;
                }
            }
        }
        // Both samples must lie within (searchSpan + 3) * 3 samples, else -1.
        if(i >= max){
            return -1;
        }
        nextPeek.start = nextpk;
        nextPeek.end = start;
        nextPeek.index = currentEnd;
        nextPeek.value = sampleBuffer[currentEnd];
        // The new window takes the opposite polarity, so successive windows give alternating level
        // signs.
        nextPeek.polarity = !currentPeek.polarity;

        return currentEnd;
    }

    /**
     * Looks for two equal nonzero samples followed by the opposite sign 3, 4 or 5 samples later,
     * within 45 samples of currentOffset and stopping 5 before bufferEnd.
     */
    public boolean scanForSync() {
        PerfTimer.beginFind();
        boolean result = false;
        int i = currentOffset;
        int max = i + ((searchSpan+3) * 3);


        while(i< max && i<(bufferEnd-5)) {
            if(sampleBuffer[i] == 1 && sampleBuffer[i+1] == 1) {
                if (sampleBuffer[i + 3] == -1 || sampleBuffer[i + 4] == -1 || sampleBuffer[i + 5] == -1) {
                    currentPeek.index = i + 4;
                    currentPeek.value = sampleBuffer[currentPeek.index];
                    currentPeek.start = i + 3;
                    currentPeek.end = i + 5;
                    currentPeek.kind = 1;
                    currentPeek.active = true;
                    // A positive-to-negative edge queues levels 1, -1, and polarity false makes
                    // locateNextPeek look for a negative sample next.
                    currentPeek.polarity = false;

                    enqueueBit(1);
                    enqueueBit(-1);

                    currentOffset = i+5;
                    result = true;
                    break;
                }
            }
            if(sampleBuffer[i] == -1 && sampleBuffer[i+1] == -1) {
                if (sampleBuffer[i+3] == 1 || sampleBuffer[i+4] == 1 || sampleBuffer[i+5] == 1) {
                    currentPeek.index = i + 4;
                    currentPeek.value = sampleBuffer[currentPeek.index];
                    currentPeek.start = i + 3;
                    currentPeek.end = i + 5;
                    currentPeek.kind = 1;
                    currentPeek.active = true;
                    currentPeek.polarity = true;

                    enqueueBit(-1);
                    enqueueBit(1);

                    currentOffset = i+5;
                    result = true;
                    break;
                }
            }
            i++;
        }

        // No edge: a 0 level is queued, which aborts a frame in progress at STATE_FOUND, and the
        // search moves on by searchSpan samples.
        if(!result){
            enqueueBit(0);
            currentOffset+= searchSpan;
        }
        PerfTimer.endFind();
        return result;
    }


    public void enqueueBit(int bit) {
        bitQueue[bitTail++] = bit;
        compactBitQueue();
    }

    /**
     * Logs the partial frame, then drops it and returns both the matcher and the run loop to
     * scanning; bitHead is left as is.
     */
    public void logDecodeError(String text){
        Log2.info(getName(), text);
        Log2.info(getName(), LogBuffer.dumpLog());

        Log2.debug("tag", "onPushDataError->>>>>" + (session.pendingBytes + currentOffset) + "--------->");
        Log2.debug("tag", "has receive "+byteCount+" byte, "+bitInByte+" bit");
        Log2.debug("tag", "buff "+ProtocolUtils.bytesToHex(frameBytes, byteCount));
        Log2.debug("tag", "CRC "+ProtocolUtils.checkCrc(frameBytes, frameBytes.length));
        Log2.debug("tag", "------------------------------------------------------------->");

        setMode(MODE_SCAN);
        byteCount = 0;
        bitInByte = 0;
        lastBit = 0;
        decodeState = STATE_SEARCH;
    }

}
