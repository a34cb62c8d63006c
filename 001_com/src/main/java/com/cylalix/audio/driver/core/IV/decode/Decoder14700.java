/*
 * Decoder chosen when the rate divided by 14700 in mode 3 is 3. tryDecode maps each found region's
 * length to one to three signed symbols. decodeNext runs one find-and-decode step per call and
 * falls back to idle mode when no region is found or the region is invalid.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.FrameState;
import com.cylalix.audio.driver.core.IV.util.LogBuffer;
import com.cylalix.audio.driver.core.IV.util.Timing;

import java.util.LinkedList;

public class Decoder14700 extends FindThread {
    public Decoder14700(LinkedList<short[]> queue, DecodeManager manager) {
        super(queue, manager);
        // frameSize is static on FindThread, so building this decoder sets it to 3 for every
        // FindThread.
        FindThread.frameSize = 3;
    }

    @Override
    public int tryDecode(FrameState region) {
        // The length counts both end indexes. Lengths up to 4 give one symbol, 5 to 7 give two and
        // 8 to 11 give three, each pushing +1 or -1 by polarity. Anything longer pushes 0 and
        // returns 0.
        int len = region.endIndex - region.startIndex + 1;
        LogBuffer.append(len + "/" + bitCount + "/" + bitPos);

        if (len <= 4) {
            pushBit(region.positive ? 1 : -1);
            region.symbolCount = 1;
            return 1;
        }

        if (len <= 7) {
            pushBit(region.positive ? 1 : -1);
            pushBit(region.positive ? 1 : -1);
            region.symbolCount = 2;
            return 2;
        }

        if (len <= 11) {
            pushBit(region.positive ? 1 : -1);
            pushBit(region.positive ? 1 : -1);
            pushBit(region.positive ? 1 : -1);
            region.symbolCount = 3;
            return 3;
        }

        pushBit(0);
        region.symbolCount = 0;
        return 0;
    }

    @Override
    public int decodeNext() {
        Timing.markAnalyseStart();

        if (findNextPeek() == -1) {
            // no more peek
            setMode(DecodeManager.STATE_IDLE);
            return 0;
        }

        // try decode
        if (tryDecode(nextRange) == 0) {
            setMode(DecodeManager.STATE_IDLE);
            return 0;
        }

        // The two FrameState objects are swapped rather than reallocated. After the swap,
        // nextRange is the older region, so consumedCount takes that region's end index.
        nextRange.done = true;
        FrameState temp = prevRange;
        prevRange = nextRange;
        nextRange = temp;
        consumedCount = nextRange.endIndex;
        Timing.markAnalyseEnd();
        return 0;
    }
}
