package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.Logger;

import java.util.LinkedList;

/**
 * DecodeFactory will create a proper FrameFindThread by given sample rate and
 * baudrate type.
 */
public class DecodeFactory {
	public static final String TAG = "DecodeFactory";
	/**
	 * Create a decoder by given sample rate and baudrate type
	 */
	public static FrameFindThread createDecoder(int sampleRate, int baudType,
			LinkedList in, DecodeManager dm) {
		FrameFindThread ret = null;
		int spb = -1;
		// Integer division gives samples per bit, e.g. 44100/3675 = 12 and 44100/14700 = 3.
		// Unknown baud types leave -1.
		switch (baudType) {
		case 0:
			spb = sampleRate / 3675;
			break;
		case 3:
			spb = sampleRate / 14700;
			break;
		default:
			break;
		}
		// Any spb without a decoder class returns null, so callers must check the result.
		switch (spb) {
		case 3:
			Logger.debug(TAG, "create D14700 thread!");
			ret = new ShortSyncDecoder(in, dm);
			break;
		case 6:
			Logger.debug(TAG, "create D22050 thread!");
			ret = new MediumSyncDecoder(in, dm);
			break;
		case 12:
			Logger.debug(TAG, "create D3675 thread!");
			ret = new LongSyncDecoder(in, dm);
			break;
		case 5:
		case 9:
		default:
			ret = null;
		}
		return ret;
	}
}
