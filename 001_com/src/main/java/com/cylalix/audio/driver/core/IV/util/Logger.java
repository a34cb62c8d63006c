/*
 * log and debug print only while Config.debugEnabled is true, log at info level; warn and error
 * always print.
 */
package com.cylalix.audio.driver.core.IV.util;

import android.util.Log;

/**
 * Log of the IV driver core; log and debug only in debug mode.
 */
public class Logger {
	public static void log(String tag, String msg) {
		if (Config.debugEnabled) Log.i(tag, msg);
	}

	public static void debug(String tag, String msg) {
		if (Config.debugEnabled) Log.d(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
