/*
 * Keeps the last 20 strings appended. dump drains the queue, so each entry appears in at most one
 * dump.
 */
package com.cylalix.audio.driver.core.VI.util;

import java.util.LinkedList;
import java.util.Queue;

public class RecentLog {
	public static Queue entries = new LinkedList();	
	
	public static void append(String s) {
		synchronized(entries) {
			entries.add(s);
			if(entries.size() > 20) entries.poll();
		}
	}

	public static String dump() {
		StringBuffer buffer = new StringBuffer();
		synchronized(entries) {
			while (!entries.isEmpty()) {
				buffer.append((String) entries.poll());
				buffer.append(" ");
			}
		}
		return "stack:" + buffer.toString();
	}
}
