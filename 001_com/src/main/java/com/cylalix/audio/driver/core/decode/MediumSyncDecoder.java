/*
 * Maps a run length, measured without its end sample, to signal levels for the frame-finding
 * decoder in a middle band of lengths: 4–8 gives one level, 9–15 two and 16–20 three, each level
 * matching the run's polarity.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.Segment;

import java.util.LinkedList;

public class MediumSyncDecoder extends FrameFindThread {
    public MediumSyncDecoder(LinkedList<short[]> pendingBlocks, DecodeManager source) {
        super(pendingBlocks, source);
        searchLength = 6;
    }

    @Override
    public int decodeFrame(Segment segment) {
        int length = segment.end - segment.start;

        // A run shorter than 4, or one longer than 20 below, pushes a zero level and reports no
        // bits; a length of 12 instead falls in the 9–15 band and pushes two levels.
        if (length < 4) {

            pushPatternBit(0);

            return 0;
        } else if (length <= 8) {
            pushPatternBit(segment.polarity ? 1 : -1);
            segment.bitCount = 1;
            return 1;
        } else if (length <= 15) {
            pushPatternBit(segment.polarity ? 1 : -1);
            pushPatternBit(segment.polarity ? 1 : -1);
            segment.bitCount = 2;
            return 2;
        } else if (length <= 20) {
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
