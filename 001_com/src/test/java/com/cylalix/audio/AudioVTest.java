/*
 * Gives AudioVersionJobs the reader's PN and the driver class name that its inherited tests expect
 * AudioManager to load.
 */
package com.cylalix.audio;

/**
 * Driver version V, loaded for a reader whose PN is D100.
 */
public class AudioVTest extends AudioVersionJobs {

    @Override
    String pn() {
        return "D100";
    }

    @Override
    String driver() {
        return "com.cylalix.audio.driver.V.DovilaSDKInterface";
    }
}
