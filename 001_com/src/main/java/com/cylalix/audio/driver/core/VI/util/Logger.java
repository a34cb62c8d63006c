/*
 * Only error prints with Config.debugMode off; log writes at verbose level and info at info level.
 * Each call checks the flag anew, so toggling it takes effect at once.
 */
package com.cylalix.audio.driver.core.VI.util;

import android.util.Log;

/**
 * Log of the VI driver core; debug, log and info only in debug mode.
 */
public class Logger {
	public static void debug(String tag, String msg) {
		if (Config.debugMode) Log.d(tag, msg);
	}

	public static void log(String tag, String msg) {
		if (Config.debugMode) Log.v(tag, msg);
	}

	public static void info(String tag, String msg) {
		if (Config.debugMode) Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
