/*
 * Decoder chosen at twelve samples per bit; it maps each level run to bits in decodeWindow and
 * relies on FrameSearchThread for the search itself.
 */
package com.cylalix.audio.driver.core.decode5;

import com.cylalix.audio.driver.core.engine.util.DecodeSegment;
import com.cylalix.audio.driver.core.engine.util.RecentLog;

import java.util.LinkedList;

public class Decode3675Thread extends FrameSearchThread {
    public Decode3675Thread(LinkedList queue, DecodeManager manager) {
        super(queue, manager);
        searchWindow = 12;
    }

    @Override
    public int decodeWindow(DecodeSegment segment) {
        // Width leaves out the end sample. 9–16 gives one bit, 17–28 two, 29–40 three;
        // anything narrower or wider adds level 0 and counts no bits.
        int width = segment.end - segment.start;
        // Logs width, bitCount and bitPos before classifying, so the recent log shows every run,
        // even one that yields no bits.
        RecentLog.record(String.valueOf(width) + "/" + bitCount + "/" + bitPos);
        if (width >= 9 && width <= 16) {
            int level = segment.high ? 1 : -1;
            this.addBit(level);
            segment.decodedBits = 1;
            return 1;
        } else if (width < 16) {
            this.addBit(0);
            segment.decodedBits = 0;
            return 0;
        } else if (width <= 28) {
            int level = segment.high ? 1 : -1;
            this.addBit(level);
            level = segment.high ? 1 : -1;
            this.addBit(level);
            segment.decodedBits = 2;
            return 2;
        } else if (width <= 40) {
            int level = segment.high ? 1 : -1;
            this.addBit(level);
            level = segment.high ? 1 : -1;
            this.addBit(level);
            level = segment.high ? 1 : -1;
            this.addBit(level);
            segment.decodedBits = 3;
            return 3;
        } else {
            this.addBit(0);
            segment.decodedBits = 0;
            return 0;
        }
    }
}
