/*
 * Sends d, e and i messages to LogManager.printLog with their level letter. recordTrace also
 * stores "tag:msg" in RecentLog before printing it at debug level.
 */
package com.cylalix.device.utils;

import com.cylalix.audio.driver.core.engine.util.RecentLog;

/**
 * Logger of the device layer over LogManager; recordTrace also keeps the call in RecentLog.
 */
public class CustomLog {

	public static void d(String tag, String msg) {
		LogManager.printLog("d", tag, msg);
	}

	public static void e(String tag, String msg) {
		LogManager.printLog("e", tag, msg);
	}

	public static void i(String tag, String msg) {
		LogManager.printLog("i", tag, msg);
	}

	public static void recordTrace(String tag, String msg) {
		RecentLog.record(tag + ":" + msg);
		LogManager.printLog("d", tag, msg);
	}
}
