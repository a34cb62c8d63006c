/*
 * Keeps the last 20 strings in a shared queue, dropping the oldest. dump drains the queue, so a
 * second dump right after returns only "stack:".
 */
package com.cylalix.audio.driver.core.IV.util;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Keeps the 20 most recent entries.
 */
public class LogBuffer {
	static public Queue recent = new LinkedList();
	
	static public void append(String data){
		synchronized(recent){
			recent.add(data);
			if(recent.size() > 20) recent.poll();
		}
	}
	
	static public String dump(){
		StringBuffer sb = new StringBuffer();
		synchronized(recent){
			while(!recent.isEmpty()){
				sb.append(recent.poll());
				sb.append(" ");
			}
		}
		return "stack:" + sb.toString();
	}
}
