/*
 * Turns each measured level run, at three samples per bit, into up to three bits, and steps a pair
 * of reusable segment buffers forward through the input. It plugs into FrameSearchThread through
 * searchWindow, advanceWindow and decodeWindow.
 */
package com.cylalix.audio.driver.core.decode5;

import com.cylalix.audio.driver.core.engine.util.DecodeSegment;
import com.cylalix.audio.driver.core.engine.util.RecentLog;
import com.cylalix.audio.driver.core.engine.util.Timing;

import java.util.LinkedList;

public class Decode14700Thread extends FrameSearchThread {
    public Decode14700Thread(LinkedList queue, DecodeManager manager) {
        super(queue, manager);
        searchWindow = 3;
    }

    @Override
    public int advanceWindow() {
        Timing.markAnalyseStart();
        // A missing next window and a run that decodes to no bits both set mode 0 and end the
        // step. Only a decoded run swaps the buffers and closes the timing mark.
        if (this.locateNextWindow() == -1) {
            this.setMode(0);
            return 0;
        } else if (this.decodeWindow(this.nextWindow) == 0) {
            this.setMode(0);
            return 0;
        } else {
            this.nextWindow.decoded = true;
            // swap the two segment buffers so the decoded one becomes current
            DecodeSegment previous = this.currentWindow;
            this.currentWindow = this.nextWindow;
            this.nextWindow = previous;
            searchPos = this.nextWindow.end;
            Timing.markAnalyseEnd();
            return 0;
        }
    }

    @Override
    public int decodeWindow(DecodeSegment segment) {
        // Width counts both end samples, so start 10 and end 15 give 6, which lands in the two-bit
        // branch. Widths 1–4 give one bit, 5–7 two and 8–11 three, each at +1 for a high run and
        // -1 for a low one. Wider runs add level 0 and report zero bits.
        int width = segment.end - segment.start + 1;
        RecentLog.record(String.valueOf(width) + "/" + bitCount + "/" + bitPos);
        if (width <= 4) {
            int level = segment.high ? 1 : -1;
            this.addBit(level);
            segment.decodedBits = 1;
            return 1;
        } else if (width <= 7) {
            int level = segment.high ? 1 : -1;
            this.addBit(level);
            level = segment.high ? 1 : -1;
            this.addBit(level);
            segment.decodedBits = 2;
            return 2;
        } else if (width <= 11) {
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
