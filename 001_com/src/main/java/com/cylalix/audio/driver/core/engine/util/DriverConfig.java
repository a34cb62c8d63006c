/*
 * Mutable public statics with no locking or range checks; a change applies at the next read.
 */
package com.cylalix.audio.driver.core.engine.util;

/**
 * Settings of the V driver: written by DovilaApi and AudioUtils, read by the decode classes.
 */
public class DriverConfig {
    /**
     * SAVE_MODE_BOTH equals SAVE_MODE_FIRST | SAVE_MODE_SECOND (1 | 2 = 3).
     */
    public static final int SAVE_MODE_OFF = 0;
    public static final int SAVE_MODE_FIRST = 1;
    public static final int SAVE_MODE_SECOND = 2;
    public static final int SAVE_MODE_BOTH = 3;

    public static boolean cmdPrefix = true;
    public static boolean absZero = false;
    public static boolean fixWave = false;
    /**
     * Switches Logger debug, info and a; b and error print regardless.
     */
    public static boolean debug = false;
    public static int fileSaveMode = SAVE_MODE_OFF;
    public static int timeout = 3000;
    public static int playDelay = 0;
    public static int minAvailableAmplitude = 3000;
    public static int initBufferArgs = 8;
    public static int initTrackBufferArgs = 2;
}
