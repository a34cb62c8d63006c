/*
 * Starts off, so only error output appears until enable(); a null msg goes through String.valueOf
 * and prints as null, and enabled is public, settable without the methods.
 */
package com.cylalix.audio.driver.III;

import android.util.Log;

/**
 * Log output of DovilaSDKInterface; debug and info lines only while enabled.
 */
public class LogUtil {

	public static boolean enabled = false;

	public static void enable() {
		enabled = true;
	}

	public static void disable() {
		enabled = false;
	}

	public static void debug(String tag, String msg) {
		if (enabled)
			Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		if (enabled)
			Log.i(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
