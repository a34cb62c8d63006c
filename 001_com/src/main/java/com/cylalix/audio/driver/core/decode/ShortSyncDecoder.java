/*
 * Frame-finding decoder for the shortest runs, scanning with a search length of 3 and counting the
 * end sample in each run's length. Runs of 1–4 samples give one level, 5–7 two and 8–11 three, and
 * anything longer gives one zero level with no bits. decodeNext advances one run at a time and
 * sets run state 0 when no next frame is found or the frame decodes to nothing.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.LogQueue;
import com.cylalix.audio.driver.core.util.PerfTimer;
import com.cylalix.audio.driver.core.util.Segment;

import java.util.LinkedList;

public class ShortSyncDecoder extends FrameFindThread {
    public ShortSyncDecoder(LinkedList<short[]> pendingBlocks, DecodeManager source) {
        super(pendingBlocks, source);
        searchLength = 3;
    }

    @Override
    public int decodeFrame(Segment segment) {
        int length = segment.end - segment.start + 1;
        LogQueue.append(String.valueOf(length) + "/" + patternEnd + "/" + patternStart);
        // For example, a run from 20 to 25 has length 6 and pushes two levels of its polarity.
        if (length <= 4) {
            pushPatternBit(segment.polarity ? 1 : -1);
            segment.bitCount = 1;
            return 1;
        } else if (length <= 7) {
            pushPatternBit(segment.polarity ? 1 : -1);
            pushPatternBit(segment.polarity ? 1 : -1);
            segment.bitCount = 2;
            return 2;
        } else if (length <= 11) {
            pushPatternBit(segment.polarity ? 1 : -1);
            pushPatternBit(segment.polarity ? 1 : -1);
            pushPatternBit(segment.polarity ? 1 : -1);
            segment.bitCount = 3;
            return 3;
        }

        pushPatternBit(0);
        segment.bitCount = 0;
        return 0;
    }

    @Override
    public int decodeNext() {
        PerfTimer.markAnalyseStart();
        int nextPeekIndex = findNextFrame();
        if (nextPeekIndex == -1) {
            setRunState(0);
            return 0;
        }

        int bitRead = decodeFrame(peekFrame);
        if (bitRead == 0) {
            setRunState(0);
            return 0;
        }

        // Marks the decoded frame active and swaps it into currentFrame so the old object becomes
        // the next peek buffer; readPos then moves to the end of the frame that was current before
        // the swap.
        peekFrame.active = true;
        Segment tmp = currentFrame;
        currentFrame = peekFrame;
        peekFrame = tmp;
        readPos = peekFrame.end;
        PerfTimer.markAnalyseEnd();
        return 0;
    }
}
