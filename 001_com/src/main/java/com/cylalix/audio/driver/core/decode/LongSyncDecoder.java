/*
 * Converts a run of equal binarized samples into zero to three signal levels for the frame-finding
 * decoder, using the longest length bands of the decoders here. Each band pushes that many copies
 * of one level through pushPatternBit, 1 for a positive polarity and -1 otherwise, and records the
 * count on the segment.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.LogQueue;
import com.cylalix.audio.driver.core.util.Segment;

import java.util.LinkedList;

public class LongSyncDecoder extends FrameFindThread {
    public LongSyncDecoder(LinkedList<short[]> pendingBlocks, DecodeManager source) {
        super(pendingBlocks, source);
        searchLength = 12;
    }

    @Override
    public int decodeFrame(Segment segment) {
        // Length excludes the end sample. 9–16 counts as one level, 17–28 gives two, 29–40 three,
        // and a shorter or longer run pushes a zero level and reports no bits.
        int length = segment.end - segment.start;
        // Records the run length with patternEnd and patternStart in LogQueue, the shared history
        // that LogQueue.dump returns when a decode error is logged.
        LogQueue.append(String.valueOf(length) + "/" + patternEnd + "/" + patternStart);
        if (length >= 9 && length <= 16) {
            pushPatternBit(segment.polarity ? 1 : -1);
            segment.bitCount = 1;
            return 1;
        } else if (length < 16) {

            // Only lengths below 9 reach here, since 9 to 16 was taken above; a run of 5 pushes a
            // zero level.
            pushPatternBit(0);
            segment.bitCount = 0;
            return 0;
        } else if (length <= 28) {
            pushPatternBit(segment.polarity ? 1 : -1);
            pushPatternBit(segment.polarity ? 1 : -1);
            segment.bitCount = 2;
            return 2;
        } else if (length <= 40) {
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
}
