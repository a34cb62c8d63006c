/*
 * Keeps the 20 most recent log strings in a static queue shared across threads and guarded by the
 * queue's own monitor.
 */
package com.cylalix.audio.driver.core.util;

import java.util.LinkedList;
import java.util.Queue;

public class LogQueue {
    public static Queue logQueue = new LinkedList();
    public static void append(String s){
        synchronized (logQueue) {
            logQueue.add(s);
            // Adding a 21st entry evicts the oldest, so the size never exceeds 20.
            if(logQueue.size() > 20)
                logQueue.poll();
        }
    }

    /**
     * Drains the queue, so a second call right after returns only "stack:"; entries appear oldest
     * first, each followed by a space.
     */
    public static String dump(){
        StringBuffer sb = new StringBuffer();

            synchronized (logQueue) {

                while(!logQueue.isEmpty()){
                    sb.append((String) logQueue.poll());
                    sb.append(" ");
                }
            }

            return "stack:" + sb.toString();
    }
}
