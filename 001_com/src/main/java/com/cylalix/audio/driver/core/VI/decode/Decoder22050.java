/*
 * Classifies peak widths for the mode-0 22050 Hz link, where Modulator writes 12 samples per bit,
 * using a window of 6.
 */
package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.util.FrameInfo;

import java.util.LinkedList;

/**
 * @ClassName: Decoder22050
 * @Description: TODO(翻转码22050)
 * 
 */
public class Decoder22050 extends FrameFinderThread {
	public Decoder22050(LinkedList<short[]> frameQueue, DecodeManager decodeManager) {
		super(frameQueue, decodeManager);
		windowLength = 6;
	}

	@Override
	public int decodePeek(FrameInfo _peek) {
		// Width excludes the end sample. Half, full and one-and-a-half bits (6, 12, 18 samples)
		// fall in 4–8, 9–15 and 16–20; under 4 returns 0 without touching symbolCount.
		int sampleCount = _peek.end - _peek.start;

		if (sampleCount < 4) {
			// more sampleCount required
			addBit(0);
			return 0;
		} else if (sampleCount <= 8) {
			addBit(_peek.bit ? 1 : -1);
			_peek.symbolCount = 1;
			return 1;
		} else if (sampleCount <= 15) {
			addBit(_peek.bit ? 1 : -1);
			addBit(_peek.bit ? 1 : -1);
			_peek.symbolCount = 2;
			return 2;
		} else if (sampleCount <= 20) {
			addBit(_peek.bit ? 1 : -1);
			addBit(_peek.bit ? 1 : -1);
			addBit(_peek.bit ? 1 : -1);
			_peek.symbolCount = 3;
			return 3;
		} else {
			// too long, no valid symbol
			addBit(0);
			_peek.symbolCount = 0;
			return 0;
		}
	}
}
