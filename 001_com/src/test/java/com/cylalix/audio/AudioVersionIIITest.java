/*
 * Plugs version III into AudioVersionTestBase: the PN makes AudioManager pick this driver class,
 * decoder() reads the live thread from the static DovilaApi.encoder, and decoders() lists the
 * three decoder classes in the order the base expects.
 */
package com.cylalix.audio;

import com.cylalix.audio.driver.core.III.DovilaApi;
import com.cylalix.audio.driver.core.decode4.DecodeThread14700;
import com.cylalix.audio.driver.core.decode4.DecodeThread22050;
import com.cylalix.audio.driver.core.decode4.DecodeThread3675;

/** Audio driver III (PN A100071142). */
public class AudioVersionIIITest extends AudioVersionTestBase {
    String pn() { return "A100071142"; }
    Class<?> driver() { return com.cylalix.audio.driver.III.DovilaSDKInterface.class; }
    /**
     * Read from static driver state at call time, so the base only calls this after a connect has
     * configured the driver.
     */
    Thread decoder() { return DovilaApi.encoder.transThread; }
    Class<?>[] decoders() { return new Class<?>[]{DecodeThread14700.class, DecodeThread22050.class, DecodeThread3675.class}; }
}
