package com.cylalix.audio;

import com.cylalix.audio.driver.core.I.DovilaApi;
import com.cylalix.audio.driver.core.decode2.Decode14700Thread;
import com.cylalix.audio.driver.core.decode2.Decode22050Thread;
import com.cylalix.audio.driver.core.decode2.Decode3675Thread;

/** Audio driver I (PN A10071623). */
public class AudioVersionITest extends AudioVersionTestBase {
    String pn() { return "A10071623"; }
    Class<?> driver() { return com.cylalix.audio.driver.I.DovilaSDKInterface.class; }
    Thread decoder() { return DovilaApi.device.decodeThread; }
    Class<?>[] decoders() { return new Class<?>[]{Decode14700Thread.class, Decode22050Thread.class, Decode3675Thread.class}; }
}
