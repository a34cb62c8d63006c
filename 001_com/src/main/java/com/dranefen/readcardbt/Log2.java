/*
 * Both methods call Log.d directly, so messages always go out at debug level, and no switch here
 * turns them off.
 */
package com.dranefen.readcardbt;

import android.util.Log;

/**
 * Debug log of the card reader: log writes under the reader's own tag, logWithTag under the given
 * one.
 */
public class Log2 {
    public static final String TAG = "ReadCardBt";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }
}
