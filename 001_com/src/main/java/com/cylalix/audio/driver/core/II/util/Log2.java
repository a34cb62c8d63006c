/*
 * Only debug depends on Config.debugEnabled, so info and error appear with debug off; each msg
 * passes through String.valueOf, so null prints as the text null.
 */
package com.cylalix.audio.driver.core.II.util;

import android.util.Log;

/**
 * Log output of the core; debug lines only while Config.debugEnabled is on.
 */
public class Log2 {

  public static void debug(String tag, String msg) {
    if (Config.debugEnabled)
      Log.d(tag, String.valueOf(msg));
  }

  public static void info(String tag, String msg) {
    Log.i(tag, String.valueOf(msg));
  }

  public static void error(String tag, String msg) {
    Log.e(tag, String.valueOf(msg));
  }
}
