/*
 * Picks the decoder thread for a mode and sample rate. It divides the rate by a base (3675 for
 * mode 0, 14700 for mode 3) and matches the integer ratio against 12, 6 and 3; other modes or
 * ratios give null.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.II.util.Log2;

import java.util.LinkedList;

public class DecodeThreadFactory {

    public static final String TAG = "DecodeFactory";

    public DecodeThreadFactory() {

    }

    public static FrameFindThread create(int sampleRate, int mode,
                                               LinkedList<short[]> dataQueue, DecodeManager decodeManager) {
        int ratio;
        switch (mode) {
            case WaveEncoder.MODE_0:
                // Integer division: 44100/3675 = 12, 22050/3675 = 6 and 11025/3675 = 3, and in
                // mode 3, 44100/14700 = 3. 48000/3675 = 13 matches no case and gives null.
                ratio = sampleRate / 3675;
                break;
            case WaveEncoder.MODE_3:
                ratio = sampleRate / 14700;
                break;
            default:
                return null;
        }
        switch (ratio) {
            case 12:
                Log2.debug(TAG, "create D3675 thread!");
                return new Decoder3675(dataQueue, decodeManager);
            case 6:
                Log2.debug(TAG, "create D22050 thread!");
                return new Decoder22050(dataQueue, decodeManager);
            case 3:
                Log2.debug(TAG, "create D14700 thread!");
                return new Decoder14700(dataQueue, decodeManager);
            default:
                break;
        }
        return null;
    }

}
