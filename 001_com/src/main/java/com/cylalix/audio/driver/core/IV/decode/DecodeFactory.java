/*
 * Picks the decoder thread for a sample rate and mode. The rate is divided by a mode-specific
 * divisor, and the quotient selects one FindThread subclass, or null.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.Logger;

import java.util.LinkedList;

public class DecodeFactory {
    public static final String TAG = "DecodeFactory";

    public static FindThread create(int sampleRate, int mode, LinkedList<short[]> queue,
                                    DecodeManager dm) {

        int sampleMode;
        // Mode 0 divides by 3675 and mode 3 by 14700, and any other mode returns null. For
        // example, 44100 in mode 0 gives 12 (Decoder3675), 22050 in mode 0 gives 6 (Decoder22050),
        // and 44100 in mode 3 gives 3 (Decoder14700).
        switch (mode) {
            case 0:
                sampleMode = sampleRate / 3675;
                break;
            case 3:
                sampleMode = sampleRate / 14700;
                break;
            default:
                return null;
        }
        switch (sampleMode) {
            case 3:
                Logger.warn(TAG, "create D14700 thread!");
                return new Decoder14700(queue, dm);
            case 12:
                Logger.warn(TAG, "create D3675 thread!");
                return new Decoder3675(queue, dm);
            case 5:
                break;
            case 6:
                Logger.warn(TAG, "create D22050 thread!");
                return new Decoder22050(queue, dm);
            case 9:
                break;
        }
        return null;
    }
}
