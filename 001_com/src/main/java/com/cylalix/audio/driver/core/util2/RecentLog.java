/*
 * Keeps the 20 most recent lines in a shared queue, dropping the oldest when a 21st arrives, and
 * drainLog empties it into one string; both lock the same queue.
 */
package com.cylalix.audio.driver.core.util2;

import java.util.LinkedList;
import java.util.Queue;

public class RecentLog {
    public static Queue recentLines = new LinkedList();

    public static void recordLine(String s)
    {
        synchronized(recentLines) {
        	recentLines.add(s);
        	if(recentLines.size() > 20)
        		recentLines.poll();
        }
    }

    public static String drainLog()
    {
        StringBuffer buffer = new StringBuffer();
        synchronized(recentLines){
        	String s = new String();
	        // Each line is followed by a space: lines "a" and "b" give "stack:a b ", and an empty
	        // queue gives "stack:".
	        for(; recentLines.isEmpty() == false; buffer.append(" ") )
	        {
	        	s = (String)recentLines.poll();
	        	buffer.append(s);
	        }
        }
        return "stack:" + buffer.toString();
    }

    public RecentLog()
    {
    }
}
