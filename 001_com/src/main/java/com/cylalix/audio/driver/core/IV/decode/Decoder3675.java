/*
 * Decoder chosen when the rate divided by 3675 in mode 0 is 12, as at 44100. It maps each region's
 * length to one to three signed symbols, or to a single 0 for noise.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.FrameState;
import com.cylalix.audio.driver.core.IV.util.LogBuffer;

import java.util.LinkedList;

public class Decoder3675 extends FindThread {
    public Decoder3675(LinkedList<short[]> queue, DecodeManager manager) {
        super(queue, manager);
        // Static, so this sets frameSize to 12 for every FindThread.
        FindThread.frameSize = 12;
    }

    @Override
    public int tryDecode(FrameState region) {
        // The length leaves out the end index. A run of 9 to 16 counts as one symbol, 17 to 28
        // gives two and 29 to 40 gives three; a shorter run is noise.
        int len = region.endIndex - region.startIndex;

        LogBuffer.append(len + "/" + bitCount + "/" + bitPos);

        if (len >= 9 && len <= 16) {
            pushBit(region.positive ? 1 : -1);
            region.symbolCount = 1;
            return 1;
        }

        // Only lengths below 9 reach here, because 9 to 16 returned above.
        if (len < 16) {
            pushBit(0);
            region.symbolCount = 0;
            return 0;
        }

        if (len <= 28) {
            pushBit(region.positive ? 1 : -1);
            pushBit(region.positive ? 1 : -1);
            region.symbolCount = 2;
            return 2;
        }

        // Example: a run of 35 passes the 28 test and pushes three signed values. Anything above
        // 40 falls through to push 0.
        if (len <= 40) {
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
}
