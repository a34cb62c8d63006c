/*
 * Mutable public statics, read at each use, so a change applies to the next read; nothing checks
 * ranges.
 */
package com.cylalix.audio.driver.core.IV.util;

/**
 * Settings of the IV driver: written by DovilaApi, read by the decode and audio classes.
 */
public class Config {
	/**
	 * modeBoth equals modeFirst | modeSecond (1 | 2 = 3).
	 */
	public static final int modeOff = 0;
	public static final int modeFirst = 1;
	public static final int modeSecond = 2;
	public static final int modeBoth = 3;

	public static boolean cmdPrefix = true;
	public static boolean absZero = false;
	public static boolean fixWave = false;
	/**
	 * Turns on Logger.log and Logger.debug output.
	 */
	public static boolean debugEnabled = false;
	public static int fileSaveMode = modeOff;
	public static int timeOut = 3000;
	public static int writeDelay = 0;
	public static int amplitudeThreshold = 3000;
	public static int initBufferArgs = 8;
	public static int initTrackBufferArgs = 2;
}
