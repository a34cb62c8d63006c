package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util2.PulseFrame;

import java.util.LinkedList;

/**
 * Decoder for 6 samples per bit cell, for example 22050 / 3675 = 6.
 */
public class Decode22050Thread extends FrameFinder {


	public Decode22050Thread(LinkedList<short[]> queue, DecodeManager dmmgr) {
		super(queue, dmmgr);
		windowSize = 6;
	}
	
	@Override
	public int emitSegmentBits(PulseFrame lastSegment) {
		int segmentWidth = lastSegment.end - lastSegment.start;

		// the segment width decides how many raw bits of its level are pushed
		if (segmentWidth < 4) {
			pushRawBit(0);
			return 0;
		} else if (segmentWidth <= 8) {
			pushRawBit(lastSegment.high ? 1 : -1);
			lastSegment.kind = 1;
			return 1;
		} else if (segmentWidth <= 15) {
			pushRawBit(lastSegment.high ? 1 : -1);
			pushRawBit(lastSegment.high ? 1 : -1);
			lastSegment.kind = 2;
			return 2;
		} else if (segmentWidth <= 20) {
			pushRawBit(lastSegment.high ? 1 : -1);
			pushRawBit(lastSegment.high ? 1 : -1);
			pushRawBit(lastSegment.high ? 1 : -1);
			lastSegment.kind = 3;
			return 3;
		}

		pushRawBit(0);
		lastSegment.kind = 0;
		return 0;

	}
	

}
