/*
 * Decoder for ratio 6. It maps a run's span (end minus start) to zero to three bits of its
 * polarity, in bands around 6, 12 and 18 samples.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.II.util.SampleWindow;

import java.util.LinkedList;

public class Decoder22050 extends FrameFindThread {

    public Decoder22050(LinkedList<short[]> dataQueue, DecodeManager decodeManager) {
        super(dataQueue, decodeManager);
        searchSpan = 6;
    }

    @Override
    public int classifySegment(SampleWindow peek) {
        int span = peek.end - peek.start;
        // too short: no bit
        if (span < 4) {
            // A short run enqueues 0 but, unlike the long-run case, leaves peek.kind unchanged.
            enqueueBit(0);
            return 0;
        }
        // one bit
        if (span <= 8) {
            // For example, start 100 and end 106 give a span of 6, one bit; 106 to 118 gives 12,
            // two bits.
            enqueueBit(peek.polarity ? 1 : -1);
            peek.kind = 1;
            return 1;
        }
        // two bits
        if (span <= 15) {
            enqueueBit(peek.polarity ? 1 : -1);
            enqueueBit(peek.polarity ? 1 : -1);
            peek.kind = 2;
            return 2;
        }
        // three bits
        if (span <= 20) {
            enqueueBit(peek.polarity ? 1 : -1);
            enqueueBit(peek.polarity ? 1 : -1);
            enqueueBit(peek.polarity ? 1 : -1);
            peek.kind = 3;
            return 3;
        }

        // too long: no bit
        enqueueBit(0);
        peek.kind = 0;
        return 0;
    }

}
