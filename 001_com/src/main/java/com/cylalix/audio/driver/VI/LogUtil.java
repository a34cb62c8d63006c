/*
 * Package-private, so only code in package VI can use it; the switch starts off, and error output
 * ignores it.
 */
package com.cylalix.audio.driver.VI;

import android.util.Log;

/**
 * Log of DovilaSDKInterface; debug and info only while enabled.
 */
class LogUtil {
	private static boolean enabled = false;

	static void enable() {
		enabled = true;
	}

	static void disable() {
		enabled = false;
	}

	static void debug(String tag, String msg) {
		if (enabled) Log.d(tag, msg);
	}

	static void info(String tag, String msg) {
		if (enabled) Log.i(tag, msg);
	}

	static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
