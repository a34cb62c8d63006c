/*
 * Picks the decode thread for a sample rate and mode by dividing the rate by a mode-specific
 * divisor. An unknown mode leaves tRate at 0, which returns null.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.dovila.util.Log2;

import java.util.LinkedList;

public class DecodeFactory {
	public static final String TAG = "DecodeFactory";
	public static FrameFinderThread create(int samplerate, int baud,
			LinkedList queue, DecodeManager manager) { // 产生解码线程
		int tRate = 0;

		switch (baud) {
		case PulseEncoder.MODE_0:
			tRate = samplerate / 3675;
			break;
		case PulseEncoder.MODE_3:
			tRate = samplerate / 14700;
			break;
		}

		// Integer division picks the class. MODE_0 at 44100 gives 12 (3675 thread), MODE_0 at
		// 22050 gives 6 (22050 thread), and MODE_3 at 44100 gives 3 (14700 thread).
		switch (tRate) {
		case 6:
			Log2.info(TAG, "create D22050 thread!");
			return new DecodeThread22050(queue, manager);

		case 3:
			Log2.info(TAG, "create D14700 thread!");
			return new DecodeThread14700(queue, manager);

		case 12:
			Log2.info(TAG, "create D3675 thread!");
			return new DecodeThread3675(queue, manager);

		default:
			return null;
		}
	}
}
