/*
 * Gives AudioVersionJobs the PN the reader reports and the driver class name its inherited tests
 * expect AudioManager to load.
 */
package com.cylalix.audio;

/**
 * Driver version VI, loaded for a reader whose PN is D20063240.
 */
public class AudioVITest extends AudioVersionJobs {

    @Override
    String pn() {
        return "D20063240";
    }

    @Override
    String driver() {
        return "com.cylalix.audio.driver.VI.DovilaSDKInterface";
    }
}
