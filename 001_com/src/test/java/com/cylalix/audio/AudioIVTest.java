/*
 * Runs the shared AudioVersionJobs tests with PN D60063314 and expects driver IV to be loaded for
 * it.
 */
package com.cylalix.audio;

/**
 * Driver version IV, loaded for a reader whose PN is D60063314.
 */
public class AudioIVTest extends AudioVersionJobs {

    @Override
    String pn() {
        return "D60063314";
    }

    @Override
    String driver() {
        return "com.cylalix.audio.driver.IV.DovilaSDKInterface";
    }
}
