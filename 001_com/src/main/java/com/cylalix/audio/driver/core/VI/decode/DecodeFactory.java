/*
 * Chooses the frame-finding decoder thread for a mode and sample rate: the rate is divided by a
 * per-mode base and the quotient picks the class, with null for unsupported pairs.
 */
package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.util.Logger;

import java.util.LinkedList;

/**
 * @ClassName: DecodeFactory
 * @Description: TODO(根据派生倍数选择不同的解码线程)
 * 
 */
public class DecodeFactory {
	public static final String TAG = "DecodeFactory";

	public static FrameFinderThread createDecoder(int sampleRate, int mode, LinkedList<short[]> frameQueue, DecodeManager decodeManager) {
		int type = 0;
		switch (mode) {
		case 0:
			type = sampleRate / 3675;
			break;
		case 3:
			type = sampleRate / 14700;
			break;
		default:
			return null;
		}

		// Example: mode 0 at 44100 gives 12 (Decoder3675), at 22050 gives 6; mode 3 at 44100 gives
		// 3.
		switch (type) {
		case 3:
			Logger.info(TAG, "create D14700 thread!");
			return new Decoder14700(frameQueue, decodeManager);
		case 9:
			return null;
		case 5:
			return null;
		case 12:
			Logger.info(TAG, "create D3675 thread!");
			return new Decoder3675(frameQueue, decodeManager);
		case 6:
			Logger.info(TAG, "create D22050 thread!");
			return new Decoder22050(frameQueue, decodeManager);
		}
		return null;
	}
}
