package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.Segment;

/**
 * 3675波特率时的解码方式
 */
public class Decoder3675 extends SyncDecoder {

	public Decoder3675(DecodeManager dm) {
		super(dm);
		samplesPerBit = WaveGenerator.SPB_12;
	}

	/**
	 * Maps a run's length in samples to bits at 12 samples per bit: 9 to 16 gives one, up to 28
	 * two, up to 40 three. Shorter and longer runs push 0.
	 */
	@Override
	public int readBlock(Segment seg) {
		int len = seg.end - seg.start;
		if (len >= 9 && len <= 16) {
			pushBit(seg.polarity ? 1 : -1);
			seg.bitCount = 1;
			return 1;
		} else if (len < 16) {
			pushBit(0);
			seg.bitCount = 0;
			return 0;
		} else if (len <= 28) {
			pushBit(seg.polarity ? 1 : -1);
			pushBit(seg.polarity ? 1 : -1);
			seg.bitCount = 2;
			return 2;
		} else if (len <= 40) {
			pushBit(seg.polarity ? 1 : -1);
			pushBit(seg.polarity ? 1 : -1);
			pushBit(seg.polarity ? 1 : -1);
			seg.bitCount = 3;
			return 3;
		} else {
			pushBit(0);
			seg.bitCount = 0;
			return 0;
		}
	}

}
