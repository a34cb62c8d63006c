/*
 * Unlike the other loggers here, error also goes quiet while Config.debugModel is false, so
 * failures leave no log line then.
 */
package com.cylalix.audio.driver.core.util;

import android.util.Log;

/**
 * Log output of the D driver's threads, printed while debug mode is on (DovilaApi.debugModel).
 */
public class Logger {

    public static void info(String tag, String msg) {
        if (Config.debugModel) {
            Log.i(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (Config.debugModel) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (Config.debugModel) {
            Log.e(tag, msg);
        }
    }
}
