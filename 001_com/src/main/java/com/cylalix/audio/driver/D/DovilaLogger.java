/*
 * Gates Android debug, info and error output behind one static switch that starts off; unlike most
 * loggers here, error lines are dropped too until enable() is called.
 */
package com.cylalix.audio.driver.D;

import android.util.Log;

/**
 * Log output of DovilaSDKInterface, switched by DovilaSDKInterface.setLog.
 */
public class DovilaLogger {

    /**
     * Shared by every caller in the process.
     */
    private static boolean enabled = false;

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
