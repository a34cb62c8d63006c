/*
 * Picks the decoder thread from the samples per bit, found by integer division of the sample rate
 * by 3675 in mode 0 or by 14700 in mode 3; any other mode returns null.
 */
package com.cylalix.audio.driver.core.decode5;

import com.cylalix.audio.driver.core.engine.util.Logger;

import java.util.LinkedList;

public class DecodeFactory {
    public static final String TAG = "DecodeFactory";

    public static FrameSearchThread createDecoder(int sampleRate, int baudRate, LinkedList queue, DecodeManager manager) {
        int samplesPerBit;
        switch (baudRate) {
            case 0:
                samplesPerBit = sampleRate / 3675;
                break;
            case 3:
                samplesPerBit = sampleRate / 14700;
                break;
            default:
                return null;
        }

        // 44100 in mode 0 gives 12 and Decode3675Thread, and 22050 in mode 0 gives 6. 44100 in
        // mode 3 or 11025 in mode 0 gives 3. Any other result, such as 1 from 22050 in mode 3,
        // returns null.
        switch (samplesPerBit) {
            case 3:
                Logger.info("DecodeFactory", "create D14700 thread!");
                return new Decode14700Thread(queue, manager);
            case 6:
                Logger.info("DecodeFactory", "create D22050 thread!");
                return new Decode22050Thread(queue, manager);
            case 12:
                Logger.info("DecodeFactory", "create D3675 thread!");
                return new Decode3675Thread(queue, manager);
        }
        return null;
    }
}
