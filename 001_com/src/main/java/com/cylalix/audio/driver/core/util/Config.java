/*
 * Plain static fields with no locking or range checks; a setter's change is seen at the next read,
 * not by a pass already running.
 */
package com.cylalix.audio.driver.core.util;

/**
 * Settings shared by the D driver's audio, send and decode threads. Each setting has one field,
 * written by the DovilaApi setters and read by the threads.
 */
public class Config {

    /**
     * Unlike the other Config classes, MODEL_BOTH is 1, not MODEL_FIRST | MODEL_SECOND, so these
     * values can be told apart by equality only.
     */
    public static final int MODEL_BOTH = 1;
    public static final int MODEL_FIRST = 2;
    public static final int MODEL_SECOND = 3;

    /** Wraps each command as FF id ..., checks the reply id and resends on timeout. */
    public static boolean cmdPrefix = true;

    /** Reply timeout in ms. */
    public static int timeOut = 3000;

    /** Binarisation threshold of the decoders; the amplitude sweep moves it. */
    public static int minAvailableAmplitude = 3000;

    /** Largest sample magnitude seen in the current exchange; bounds the amplitude sweep. */
    public static int maxAmplitude = 0;

    /** Step of the amplitude sweep. */
    public static final int stepSize = 1000;

    /** Runs the amplitude sweep after a timeout. */
    public static boolean extraFlag = false;

    /** Time limit of the amplitude sweep, ms. */
    public static long extraTime = 3000;

    /** Pause before the track is stopped after a frame, ms. */
    public static int playDelay = 0;

    /** AudioRecord buffer in KB. */
    public static int initBufferArgs = 8;

    /** AudioTrack buffer as a multiple of the minimum size. */
    public static int initTrackBufferArgs = 2;

    /**
     * Gates every Logger call in this package, error included.
     */
    public static boolean debugModel = false;
    /**
     * Starts at 0, which matches none of the MODEL_ constants.
     */
    public static int fileSaveMode = 0;
    public static boolean absZero = false;
    public static boolean fixWave = false;
}
