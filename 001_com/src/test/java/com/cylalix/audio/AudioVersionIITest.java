/*
 * Plugs version II into AudioVersionTestBase: the PN makes AudioManager pick this driver class,
 * decoder() reads the thread from the static DovilaApi.codec, and decoders() lists the three
 * decoder classes in the order the base expects.
 */
package com.cylalix.audio;

import com.cylalix.audio.driver.core.II.DovilaApi;
import com.cylalix.audio.driver.core.decode3.Decoder14700;
import com.cylalix.audio.driver.core.decode3.Decoder22050;
import com.cylalix.audio.driver.core.decode3.Decoder3675;

/** Audio driver II (PN P20071220). */
public class AudioVersionIITest extends AudioVersionTestBase {
    String pn() { return "P20071220"; }
    Class<?> driver() { return com.cylalix.audio.driver.II.DovilaSDKInterface.class; }
    Thread decoder() { return DovilaApi.codec.decodeThread; }
    Class<?>[] decoders() { return new Class<?>[]{Decoder14700.class, Decoder22050.class, Decoder3675.class}; }
}
