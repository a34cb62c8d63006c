/*
 * Each call checks DriverConfig.debug anew, so toggling it takes effect at the next line; debug,
 * info and a write at Android debug, info and verbose levels, and error always prints.
 */
package com.cylalix.audio.driver.core.engine.util;

import android.util.Log;

/**
 * Log of the V driver core; debug, info and trace (a) only in debug mode, b is a warning.
 */
public class Logger {
    public static void debug(String tag, String msg) {
        if (DriverConfig.debug) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (DriverConfig.debug) Log.i(tag, msg);
    }

    public static void a(String tag, String msg) {
        if (DriverConfig.debug) Log.v(tag, msg);
    }

    public static void b(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
