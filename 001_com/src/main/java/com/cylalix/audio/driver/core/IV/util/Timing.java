/*
 * Collects millisecond timestamps from SystemClock.elapsedRealtime for the stages of a
 * send/receive cycle. They are kept in static fields, so any thread can mark them. The start/end
 * pairs for single, send, encode and decode are overwritten on each mark. Find, analyse, read and
 * receive instead add each end-minus-start to a running total, so a stage can be measured many
 * times per frame. finishFrame closes a frame: it counts it, prints the per-frame report and the
 * running total, then clears the totals for the next frame. Every mark and print returns at once
 * when enabled is false.
 */
package com.cylalix.audio.driver.core.IV.util;

import android.os.SystemClock;

/**
 * Timing probes for the send/receive cycle; they only record while enabled is set.
 */

public class Timing {

	/**
	 * Defaults to false, so no probe records anything until it is set.
	 */
	public static boolean enabled = false ;
	
	static public long totalStartTime;
	static public long totalEndTime;
	
	static public long singleStartTime;
	static public long singleEndTime;
	
	static public long sendStartTime;
	static public long sendEndTime;
	
	static public long encodeStartTime;
	static public long encodeEndTime;
	
	static public long decodeStartTime;
	static public long decodeEndTime;
	
	static public long findStartTime;
	static public long findEndTime;
	
	static public long analyseStartTime;
	static public long analyseEndTime;
	
	static public long readStartTime;
	static public long readEndTime;
	
	static public long receiveStartTime;
	static public long receiveEndTime;
	
	static public long findTotal = 0;
	static public long analyseTotal = 0;
	static public long readTotal = 0;
	static public long receiveTotal = 0;
	
	static public int frameCount = 0;
	
	public static String lineSeparator = "\r\n";
	public static int spareCounter = 0;

	/**
	 * Total runs from markTotalStart to the last finishFrame or markTotalEnd; for example, a start
	 * of 1000 and an end of 1800 after 4 frames prints 800 and an average of 200.
	 */
	static public void printTotal(){
		if(!enabled) return;
		StringBuffer sb = new StringBuffer();
		sb.append("总共耗时:");
		sb.append(totalEndTime - totalStartTime);
		sb.append(lineSeparator);
		
		
		sb.append("平均耗时:");
		sb.append((totalEndTime - totalStartTime) / frameCount);
		sb.append(lineSeparator);
		
		System.out.println(sb.toString());
	}
	
	static public void printSingle(){
		if(!enabled) return;
		StringBuffer sb = new StringBuffer();
		sb.append("单次耗时:");
		sb.append(singleEndTime - singleStartTime);
		sb.append(lineSeparator);
		
		sb.append("编码耗时:");
		sb.append(encodeEndTime - encodeStartTime);
		sb.append(lineSeparator);
		
		sb.append("发送耗时:");
		sb.append(sendEndTime - sendStartTime);
		sb.append(lineSeparator);
		
		sb.append("接收耗时:");
		// Receive, find, analyse and read are sums over the frame, not single spans.
		sb.append(receiveTotal);
		sb.append(lineSeparator);
		
		sb.append("解码耗时:");
		sb.append(decodeEndTime - decodeStartTime);
		sb.append(lineSeparator);
		
		sb.append("find耗时:");
		sb.append(findTotal);
		sb.append(lineSeparator);
		
		sb.append("analyse耗时:");
		sb.append(analyseTotal);
		sb.append(lineSeparator);
		
		sb.append("read耗时:");
		sb.append(readTotal);
		sb.append(lineSeparator);
		
		System.out.println(sb.toString());
	}
	
	/**
	 * Clears the per-frame values and the frame count but leaves totalStartTime, totalEndTime,
	 * receiveStartTime and receiveEndTime unchanged; unlike the marks, it runs even when disabled.
	 */
	static public void reset(){
		singleStartTime = 0;
		sendStartTime = 0;
		sendEndTime = 0;
		
		encodeStartTime = 0;
		encodeEndTime = 0;
		
		decodeStartTime = 0;
		decodeEndTime = 0;
		
		singleEndTime = 0;
		findTotal = 0;
		analyseTotal = 0;
		analyseStartTime = 0;
		analyseEndTime = 0;
		findStartTime = 0;
		findEndTime = 0;
		
		readStartTime = 0;
		readEndTime = 0;
		readTotal = 0;
		
		receiveTotal = 0;
		
		frameCount = 0;
	}
	
	
	
	static public void markSingleStart() {
		if(!enabled) return;
		singleStartTime = SystemClock.elapsedRealtime();
	}

	static public void markSendStart() {
		if(!enabled) return;
		sendStartTime = SystemClock.elapsedRealtime();
	}

	static public void markSendEnd() {
		if(!enabled) return;
		sendEndTime = SystemClock.elapsedRealtime();
	}

	static public void markEncodeStart() {
		if(!enabled) return;
		encodeStartTime = SystemClock.elapsedRealtime();
	}


	static public void markEncodeEnd() {
		if(!enabled) return;
		encodeEndTime = SystemClock.elapsedRealtime();
	}

	static public void markDecodeStart() {
		if(!enabled) return;
		decodeStartTime = SystemClock.elapsedRealtime();
	}
	
	static public void markDecodeEnd() {
		if(!enabled) return;
		decodeEndTime = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Sets totalEndTime to the frame's end, so printTotal covers everything since markTotalStart;
	 * the totals are cleared only after printing.
	 */
	static public void finishFrame(){
		if(!enabled) return;
		frameCount ++;
		singleEndTime = SystemClock.elapsedRealtime();
		totalEndTime = singleEndTime;
		printSingle();
		printTotal();
		findTotal = 0;
		analyseTotal = 0;
		readTotal = 0;
		
		receiveTotal = 0;
	}
	
	static public void markTotalStart(){
		if(!enabled) return;
		totalStartTime = SystemClock.elapsedRealtime();
	}

	static public void markTotalEnd() {
		if(!enabled) return;
		totalEndTime = SystemClock.elapsedRealtime();
	}
	
	static public void markFindStart() {
		if(!enabled) return;
		findStartTime = SystemClock.elapsedRealtime();
	}

	static public void markFindEnd() {
		if(!enabled) return;
		findEndTime = SystemClock.elapsedRealtime();
		// Adds rather than replaces: two finds of 3 ms and 5 ms leave findTotal at 8 until
		// finishFrame or reset clears it.
		findTotal += (findEndTime - findStartTime);
	}

	static public void markAnalyseStart() {
		if(!enabled) return;
		analyseStartTime = SystemClock.elapsedRealtime();
	}

	static public void markAnalyseEnd() {
		if(!enabled) return;
		analyseEndTime = SystemClock.elapsedRealtime();
		analyseTotal += (analyseEndTime - analyseStartTime);
	}

	static public void markReadStart() {
		if(!enabled) return;
		readStartTime = SystemClock.elapsedRealtime();
	}

	static public void markReadEnd() {
		if(!enabled) return;
		readEndTime = SystemClock.elapsedRealtime();
		readTotal += (readEndTime - readStartTime);
	}

	/**
	 * Pairs with markReceiveEnd; if the start is marked twice before one end, only the later span
	 * counts.
	 */
	static public void markReceiveStart() {
		if(!enabled) return;
		receiveStartTime = SystemClock.elapsedRealtime();
	}

	static public void markReceiveEnd() {
		if(!enabled) return;
		receiveEndTime = SystemClock.elapsedRealtime();
		receiveTotal += (receiveEndTime - receiveStartTime);
	}
}
