package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.util.FrameInfo;
import com.cylalix.audio.driver.core.VI.util.RecentLog;

import java.util.LinkedList;

/**
 * @ClassName: Decoder3675
 * @Description: TODO(翻转码3675)
 * 
 */
public class Decoder3675 extends FrameFinderThread {
	public Decoder3675(LinkedList<short[]> frameQueue, DecodeManager decodeManager) {
		super(frameQueue, decodeManager);
		windowLength = 12;
	}

	@Override
	public int decodePeek(FrameInfo _peek) {
		// Width excludes the end sample: 9..16 gives one symbol, 17..28 two, 29..40 three, and
		// anything shorter or longer gives none.
		int space = _peek.end - _peek.start;
		RecentLog.append(space + "/" + bitCount + "/" + bitPos);
		if (space >= 9 && space <= 16) {
			addBit(_peek.bit ? 1 : -1);
			_peek.symbolCount = 1;
			return 1;
		} else if (space < 16) {
			// more sampleCount required
			addBit(0);
			_peek.symbolCount = 0;
			return 0;
		} else if (space <= 28) {
			addBit(_peek.bit ? 1 : -1);
			addBit(_peek.bit ? 1 : -1);
			_peek.symbolCount = 2;
			return 2;
		} else if (space <= 40) {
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
