/*
 * Every msg goes through String.valueOf, so null prints as the text null; log writes at verbose
 * level, and logError writes at warning level whatever debugMode is.
 */
package com.cylalix.audio.driver.core.util2;

import android.util.Log;

/**
 * Log output of the core; debug and log lines only while Config.debugMode is on.
 */
public class Logger {

	public static void debug(String tag, String msg) {
		if (Config.debugMode)
			Log.d(tag, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		if (Config.debugMode)
			Log.v(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void logError(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
