/*
 * Keeps the most recent log strings in a shared queue, guarded by the queue's own lock.
 */
package com.cylalix.audio.driver.core.dovila.util;

import java.util.LinkedList;
import java.util.Queue;

public class LogBuffer {
	public static Queue logs = new LinkedList();
	
	//最多保留20条
	public static void addLog(String str){
		synchronized (logs) {
			logs.add(str);
			if (logs.size() > 20) {
				logs.poll();
			}
		}
	}
	
	/**
	 * Drains the queue, so a second call returns just "stack:". Each entry is followed by one
	 * space.
	 */
	public static String dumpLogs() {
		StringBuffer sb = new StringBuffer();
		synchronized (logs) {
			while (!logs.isEmpty()) {
				String log = (String) logs.poll();
				sb.append(log);
				sb.append(" ");
			}
		}
		return "stack:" + sb.toString();
	}
	
}
