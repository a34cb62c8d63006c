/*
 * Decoder for ratio 3. It splits the input into runs of one level and turns each run length into
 * zero to three bits of that polarity, using a span unit of 3 samples. advancePeek finds the next
 * run, classifies it and then swaps the two reusable window objects.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.II.util.LogBuffer;
import com.cylalix.audio.driver.core.II.util.PerfTimer;
import com.cylalix.audio.driver.core.II.util.SampleWindow;

import java.util.LinkedList;

public class Decoder14700 extends FrameFindThread {


    public Decoder14700(LinkedList<short[]> dataQueue, DecodeManager decodeManager) {
        super(dataQueue, decodeManager);
        searchSpan = 3;
    }

    @Override
    public int classifySegment(SampleWindow peek) {
        // Counts both ends, one more than the other decoders do: start 10 and end 13 give 4, which
        // is one bit.
        int span = peek.end - peek.start + 1;
        LogBuffer.addLog(span + "/" + bitTail + "/" + bitHead);
        // one bit
        if (span <= 4) {
            enqueueBit(peek.polarity ? 1 : -1);
            peek.kind = 1;
            return 1;
        }
        // two bits
        if (span <= 7) {
            enqueueBit(peek.polarity ? 1 : -1);
            enqueueBit(peek.polarity ? 1 : -1);
            peek.kind = 2;
            return 2;
        }
        // three bits
        if (span <= 11) {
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

    @Override
    public int advancePeek() {
        PerfTimer.beginAnalyse();
        int ret = locateNextPeek();
        // Both "no run found" and "run too long" lead to setMode(0) and a return of 0.
        if (ret == -1) {
            setMode(0);
            return 0;
        } else {
            ret = classifySegment(nextPeek);
            if (ret == 0) {
                setMode(0);
                return 0;
            }
            nextPeek.active = true;
            // swap the current and the next window
            SampleWindow previous = currentPeek;
            currentPeek = nextPeek;
            nextPeek = previous;
            currentOffset = nextPeek.end;
        }
        PerfTimer.endAnalyse();
        return 0;
    }

}
