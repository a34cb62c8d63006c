/*
 * Keeps the 20 most recent log strings in a shared queue and hands them out as a single line.
 */
package com.cylalix.audio.driver.core.II.util;

import java.util.LinkedList;
import java.util.Queue;

public class LogBuffer {
    public static Queue logQueue = new LinkedList();
    public static void addLog(String tag) {
        synchronized (logQueue) {
            logQueue.add(tag);
            if(logQueue.size() > 20){
                logQueue.poll();
            }
        }
    }

    /**
     * Draining the queue means each entry is dumped once. An empty queue yields just "stack:".
     */
    public static String dumpLog(){
    	StringBuffer strbuf = new StringBuffer();
    	synchronized (logQueue){
    		while(!logQueue.isEmpty()){
    			strbuf.append((String)logQueue.poll());
    			strbuf.append(" ");
    		}
    	}
    	
    	return "stack:" + strbuf.toString();
    }
}
