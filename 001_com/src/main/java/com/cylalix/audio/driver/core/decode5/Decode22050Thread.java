/*
 * Decoder chosen at six samples per bit; it turns each level run into bits through addBit and
 * leaves the window step to FrameSearchThread.
 */
package com.cylalix.audio.driver.core.decode5;

import com.cylalix.audio.driver.core.engine.util.DecodeSegment;

import java.util.LinkedList;

public class Decode22050Thread extends FrameSearchThread {
    public Decode22050Thread(LinkedList queue, DecodeManager manager) {
        super(queue, manager);
        searchWindow = 6;
    }

    @Override
    public int decodeWindow(DecodeSegment segment) {
        // Width leaves out the end sample. Widths 4–8 give one bit, 9–15 two and 16–20 three, each
        // at +1 for a high run and -1 for a low one, so a width of 20 adds three bits.
        int width = segment.end - segment.start;
        // Runs under 4 samples add level 0 and return 0 without setting decodedBits.
        if (width < 4) {
            this.addBit(0);
            return 0;
        } else if (width <= 8) {
            int level = segment.high ? 1 : -1;
            this.addBit(level);
            segment.decodedBits = 1;
            return 1;
        } else if (width <= 15) {
            int level = segment.high ? 1 : -1;
            this.addBit(level);
            level = segment.high ? 1 : -1;
            this.addBit(level);
            segment.decodedBits = 2;
            return 2;
        } else if (width <= 20) {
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
