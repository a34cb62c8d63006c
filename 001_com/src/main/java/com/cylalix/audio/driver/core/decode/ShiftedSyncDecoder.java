/*
 * Specialises SyncDecoder with its own run-length bands and a slimmer decodeNext. Its readBlock
 * counts the end sample in the run length, so a run from index 10 to 15 measures 6 and yields two
 * levels. Up to 4 gives one level, 5–7 two, 8–11 three, and anything longer a single zero level.
 * decodeNext repeats the base loop step without its null check.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.LogQueue;
import com.cylalix.audio.driver.core.util.PerfTimer;
import com.cylalix.audio.driver.core.util.Segment;

public class ShiftedSyncDecoder extends SyncDecoder {

    public ShiftedSyncDecoder(DecodeManager source) {
        super(source);
        samplesPerBit = 3;
    }

    @Override
    public int readBlock(Segment segment) {
        int length = segment.end - segment.start + 1;
        LogQueue.append(String.valueOf(length) + "/" + bitCount + "/" + bitReadPos);
        // There is no lower bound, so even a one-sample run counts as one level.
        if (length <= 4) {
            pushBit(segment.polarity ? 1 : -1);
            segment.bitCount = 1;
            return 1;
        } else if (length <= 7) {
            pushBit(segment.polarity ? 1 : -1);
            pushBit(segment.polarity ? 1 : -1);
            segment.bitCount = 2;
            return 2;
        } else if (length <= 11) {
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

    @Override
    public int decodeNext() {
        PerfTimer.markAnalyseStart();
        int nextPeekIndex = findNextSegment();
        if (nextPeekIndex == -1) {
            setRunState(RUN_STATE_SEARCH);
            return 0;
        }

        int bitRead = readBlock(nextSegment);
        if (bitRead == 0) {
            setRunState(RUN_STATE_SEARCH);
            return 0;
        }

        // Marks the new run active so findNextSegment will search from it, then swaps the two
        // Segment objects so the old one is reused as scratch; after the swap decodeIndex takes
        // the end of the previously active run.
        nextSegment.active = true;
        Segment tmp = activeSegment;
        activeSegment = nextSegment;
        nextSegment = tmp;
        decodeIndex = nextSegment.end;
        PerfTimer.markAnalyseEnd();
        return 0;
    }
}
