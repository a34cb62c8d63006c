/*
 * Mutable public statics with no locking or range checks; a change applies at the next read.
 */
package com.cylalix.audio.driver.core.util2;

/**
 * Settings of the core, written by DovilaApi and read by the decode and audio classes.
 */
public class Config {

	/**
	 * saveModeBoth equals saveModeWav | saveModeMp3 (1 | 2 = 3).
	 */
	public static final int saveModeWav = 1;
	public static final int saveModeMp3 = 2;
	public static final int saveModeBoth = 3;

	/** Wrap each command as FF id, check the id of the reply and resend on timeout. */
	public static boolean cmdPrefix = true;
	/** Reply timeout, ms. */
	public static int timeout = 3000;
	/** Pause after a frame is written, before the track stops, ms. */
	public static int playDelay = 0;
	/** Samples at or under this magnitude count as silence. */
	public static int minAvailableAmplitude = 3000;
	/** AudioRecord buffer, KB. */
	public static int initBufferArgs = 8;
	/** AudioTrack buffer as a multiple of the minimum. */
	public static int initTrackBufferArgs = 2;
	/**
	 * The default 0 matches none of the save-mode constants.
	 */
	public static int fileSaveMode = 0;
	/**
	 * Switches Logger.debug and Logger.log output only.
	 */
	public static boolean debugMode = false;
	public static boolean absZero = false;
	public static boolean fixWave = false;
}
