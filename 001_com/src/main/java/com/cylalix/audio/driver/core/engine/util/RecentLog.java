/*
 * Keeps the 20 most recent tags in a shared queue, which dump drains into one string.
 */
package com.cylalix.audio.driver.core.engine.util;

import java.util.LinkedList;
import java.util.Queue;

public class RecentLog {
	public static Queue<String> entries = new LinkedList();

	public static void record(String tag) {
		synchronized (entries) {
			entries.add(tag);
			// The 21st add drops the oldest entry, so after 25 records entries 6 to 25 remain.
			if (entries.size() > 20) {
				entries.poll();
			}
		}
	}

	public static String dump() {
		StringBuffer sb = new StringBuffer();

		synchronized (entries) {
			while (!entries.isEmpty()) {
				sb.append(entries.poll());
				sb.append(" ");
			}
		}
		return "stack:" + sb.toString();
	}

}
