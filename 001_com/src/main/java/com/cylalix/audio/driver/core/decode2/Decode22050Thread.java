/*
 * Maps pulse segment widths to raw bits for the decoder DecodeFactory builds at 6 cycles; only
 * emitSegmentBits is overridden here.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util2.PulseFrame;

import java.util.LinkedList;

public class Decode22050Thread extends FrameFinder {


	public Decode22050Thread(LinkedList<short[]> queue, DecodeManager dmmgr) {
		super(queue, dmmgr);
		peekUnit = 6;
	}
	
	@Override
	public int emitSegmentBits(PulseFrame lastSegment) {
		// Width leaves out the end bit: bitStart 10 and bitEnd 22 give 12, which is in the 9 to 15
		// range, so two bits are pushed.
		int segmentWidth = lastSegment.bitEnd - lastSegment.bitStart;

		// the segment width decides how many raw bits of its level are pushed
		if (segmentWidth < 4) {
			// Widths under 4 push a 0 without setting bitsDecoded, so the frame keeps whatever
			// value it had.
			pushRawBit(0);
			return 0;
		} else if (segmentWidth <= 8) {
			pushRawBit(lastSegment.positive ? 1 : -1);
			lastSegment.bitsDecoded = 1;
			return 1;
		} else if (segmentWidth <= 15) {
			pushRawBit(lastSegment.positive ? 1 : -1);
			pushRawBit(lastSegment.positive ? 1 : -1);
			lastSegment.bitsDecoded = 2;
			return 2;
		} else if (segmentWidth <= 20) {
			pushRawBit(lastSegment.positive ? 1 : -1);
			pushRawBit(lastSegment.positive ? 1 : -1);
			pushRawBit(lastSegment.positive ? 1 : -1);
			lastSegment.bitsDecoded = 3;
			return 3;
		}

		pushRawBit(0);
		lastSegment.bitsDecoded = 0;
		return 0;

	}
	

}
