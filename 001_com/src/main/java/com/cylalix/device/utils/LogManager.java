/*
 * Routes Android log output through a static switch that is off by default. Levels "d" and "e"
 * match case-insensitively; any other level logs as info.
 */
package com.cylalix.device.utils;

import android.util.Log;

public class LogManager {
	public static boolean allowLogPrint = false;

	public LogManager() {

	}

	public static boolean isAllowLogPrint() {
		return allowLogPrint;
	}

	public static void setAllowLogPrint(boolean allowLogPrint) {
		LogManager.allowLogPrint = allowLogPrint;
	}

	public static void printLog(String level, String tag, String msg) {
		if (isAllowLogPrint()) {
			// Appending "" turns a null tag or message into the text "null".
			if (level.equalsIgnoreCase("d"))
				Log.d(tag + "", msg + "");
			else if (level.equalsIgnoreCase("e"))
				Log.e(tag + "", msg + "");
			else
				Log.i(tag + "", msg + "");

		}
	}

}
