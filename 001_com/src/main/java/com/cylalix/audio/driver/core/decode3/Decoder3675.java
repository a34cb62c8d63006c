/*
 * Decoder for ratio 12. It maps each run's span to bits in bands around 12, 24 and 36 samples and
 * enqueues a 0 for any span outside 9 to 40.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.II.util.LogBuffer;
import com.cylalix.audio.driver.core.II.util.SampleWindow;

import java.util.LinkedList;

public class Decoder3675 extends FrameFindThread {

    public Decoder3675(LinkedList<short[]> dataQueue, DecodeManager decodeManager) {
        super(dataQueue, decodeManager);
        searchSpan = 12;
    }

    @Override
    public int classifySegment(SampleWindow peek) {
        int span = peek.end - peek.start;
        LogBuffer.addLog(span + "/" + bitTail + "/" + bitHead);
        // one bit
        if (span >= 9 && span <= 16) {
            enqueueBit(peek.polarity ? 1 : -1);
            peek.kind = 1;
            return 1;
        }
        // too short: no bit
        if (span < 16) {
            enqueueBit(0);
            peek.kind = 0;
            return 0;
        }
        // two bits
        if (span <= 28) {
            enqueueBit(peek.polarity ? 1 : -1);
            enqueueBit(peek.polarity ? 1 : -1);
            peek.kind = 2;
            return 2;
        }
        // three bits
        if (span <= 40) {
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
