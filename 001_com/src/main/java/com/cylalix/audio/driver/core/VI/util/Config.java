/*
 * Mutable public statics, read at each use, so a change applies to the next read; nothing checks
 * ranges.
 */
package com.cylalix.audio.driver.core.VI.util;

/**
 * Settings of the VI driver: written by DovilaApi, read by the decode and audio classes.
 */
public class Config {
	/**
	 * MODE_BOTH equals MODE_FIRST | MODE_SECOND (1 | 2 = 3).
	 */
	public static final int MODE_OFF = 0;
	public static final int MODE_FIRST = 1;
	public static final int MODE_SECOND = 2;
	public static final int MODE_BOTH = 3;

	public static boolean cmdPrefix = true;
	public static boolean absZero = false;
	public static boolean fixWave = false;
	/**
	 * Turns on Logger debug, log and info output; error ignores it.
	 */
	public static boolean debugMode = false;
	public static int fileSaveMode = MODE_OFF;
	public static int timeOut = 3000;
	public static int sendDelay = 0;
	public static int threshold = 3000;
	public static int initBufferArgs = 8;
	public static int initTrackBufferArgs = 2;
}
