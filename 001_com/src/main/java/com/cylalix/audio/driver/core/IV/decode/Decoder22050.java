/*
 * Decoder chosen when the rate divided by its mode divisor is 6, such as 22050 in mode 0. It turns
 * each region's length into signed symbols.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.FrameState;

import java.util.LinkedList;

public class Decoder22050 extends FindThread {
    public Decoder22050(LinkedList<short[]> queue, DecodeManager manager) {
        super(queue, manager);
        // Static, so this sets frameSize to 6 for every FindThread.
        FindThread.frameSize = 6;
    }

    @Override
    public int tryDecode(FrameState region) {
        // The length leaves out the end index. Under 4 pushes 0 and returns without touching
        // symbolCount. 4 to 8 gives one symbol, 9 to 15 two and 16 to 20 three; above 20 pushes 0.
        int len = region.endIndex - region.startIndex;

        if (len < 4) {
            pushBit(0);
            return 0;
        }

        if (len <= 8) {
            pushBit(region.positive ? 1 : -1);
            region.symbolCount = 1;
            return 1;
        }

        if (len <= 15) {
            pushBit(region.positive ? 1 : -1);
            pushBit(region.positive ? 1 : -1);
            region.symbolCount = 2;
            return 2;
        }

        if (len <= 20) {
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
