/*
 * Collects optional timing figures in static fields, using SystemClock.elapsedRealtime in
 * milliseconds. Every method except resetStats does nothing while timeTraceOn is false.
 * Single-span fields (frame, send, encode, decode) keep only their latest start and end. Find,
 * analyse, read and receive add each span to a running total. endFrame counts the frame and prints
 * both reports, then clears those totals for the next frame. The fields are plain statics written
 * from whichever threads call the markers, such as SendThread around its handoff.
 */
package com.cylalix.audio.driver.core.VI.util;

import android.os.SystemClock;

public class TimeStats {
	/**
	 * Set before the first marker call. Spans begun while it was off have no start time.
	 */
	public static boolean timeTraceOn = false;
	public static long totalStart, totalEnd = 0;
	public static long frameStart, frameEnd = 0;
	public static long sendStart, sendEnd = 0;
	public static long encodeStart, encodeEnd = 0;
	public static long decodeStart, decodeEnd = 0;
	public static long findStart, findEnd = 0;
	public static long analyseStart, analyseEnd = 0;
	public static long readStart, readEnd = 0;
	public static long receiveStart, receiveEnd = 0;
	/**
	 * These totals grow with every matching start and end pair, and endFrame resets them to 0.
	 */
	public static long findTotal = 0;
	public static long analyseTotal = 0;
	public static long readTotal = 0;
	public static long receiveTotal = 0;
	public static int frameCount = 0;
	public static String newline = "\r\n";
	public static int pendingCount = 0;

	public static void printTotal() {
		if(timeTraceOn == false) return;
		StringBuffer delta = new StringBuffer(); 
		delta.append("总共耗时:");
		delta.append(totalEnd - totalStart);
		delta.append(newline);
		delta.append("平均耗时:");
		// Divides by frameCount. Through endFrame this is at least 1, because the count is
		// incremented first. Example: 3000 ms total over 3 frames prints 1000.
		delta.append((totalEnd - totalStart)/frameCount);
		delta.append(newline);
		System.out.println(delta.toString());
	}

	public static void printFrame() {
		if(timeTraceOn == false) return;
		StringBuffer delta = new StringBuffer(); 
		delta.append("单次耗时:");
		delta.append(frameEnd - frameStart);
		delta.append(newline);
		delta.append("编码耗时:");
		delta.append(encodeEnd - encodeStart);
		delta.append(newline);	
		delta.append("发送耗时:");
		delta.append(sendEnd - sendStart);
		delta.append(newline);	
		delta.append("接收耗时:");
		delta.append(receiveTotal);
		delta.append(newline);	
		delta.append("解码耗时:");
		delta.append(decodeEnd - decodeStart);
		delta.append(newline);
		delta.append("find耗时:");
		delta.append(findTotal);
		delta.append(newline);
		delta.append("analyse耗时:");
		delta.append(analyseTotal);
		delta.append(newline);
		delta.append("read耗时:");
		delta.append(readTotal);		
		delta.append(newline);
		System.out.println(delta.toString());
	}

	/**
	 * Runs even while tracing is off. It leaves totalStart and totalEnd alone, so the overall span
	 * is kept.
	 */
	public static void resetStats() {
		frameStart = frameEnd = 0;
		sendStart = sendEnd = 0;	
		encodeStart = encodeEnd = 0;
		decodeStart = decodeEnd = 0;
		findTotal = analyseTotal = 0;
		findStart = findEnd = analyseEnd = analyseStart = 0;
		readStart = readEnd = readTotal = 0;
		receiveTotal = 0;
		frameCount = 0;
	}

	public static void markFrameStart() {
		if(timeTraceOn == false) return;
		frameStart = SystemClock.elapsedRealtime();
	}

	public static void markSendStart() {
		if(timeTraceOn == false) return;
		sendStart = SystemClock.elapsedRealtime();
	}

	public static void markSendEnd() {
		if(timeTraceOn == false) return;
		sendEnd = SystemClock.elapsedRealtime();
	}

	public static void markEncodeStart() {
		if(timeTraceOn == false) return;
		encodeStart = SystemClock.elapsedRealtime(); 
	}

	public static void markEncodeEnd() {
		if(timeTraceOn == false) return;
		encodeEnd = SystemClock.elapsedRealtime(); 
	}

	public static void markDecodeStart() {
		if(timeTraceOn == false) return;
		decodeStart = SystemClock.elapsedRealtime(); 
	}

	public static void markDecodeEnd() {
		if(timeTraceOn == false) return;
		decodeEnd = SystemClock.elapsedRealtime(); 
	}

	public static void endFrame() {
		if(timeTraceOn == false) return;
		// The count and end time are set before printing, so the reports include this frame, and
		// the totals are cleared only afterwards.
		frameCount++;
		frameEnd = SystemClock.elapsedRealtime();
		totalEnd = frameEnd;
		printFrame();
		printTotal();
		findTotal = 0;
		analyseTotal = 0;
		readTotal = 0;
		receiveTotal = 0;
	}

	public static void markTotalStart() {
		if(timeTraceOn == false) return;
		totalStart = SystemClock.elapsedRealtime();
	}

	public static void markTotalEnd() {
		if(timeTraceOn == false) return;
		totalEnd = SystemClock.elapsedRealtime();	
	}

	public static void markFindStart() {
		if(timeTraceOn == false) return;
		findStart = SystemClock.elapsedRealtime();
	}

	public static void markFindEnd() {
		if(timeTraceOn == false) return;
		findEnd = SystemClock.elapsedRealtime();
		// Example: find spans of 4 ms and 6 ms in one frame make findTotal 10 until endFrame.
		findTotal += findEnd - findStart;
	}

	public static void markAnalyseStart() {
		if(timeTraceOn == false) return;
		analyseStart = SystemClock.elapsedRealtime();
	}

	public static void markAnalyseEnd() {
		if(timeTraceOn == false) return;
		analyseEnd = SystemClock.elapsedRealtime();
		analyseTotal += analyseEnd - analyseStart;
	}

	public static void markReadStart() {
		if(timeTraceOn == false) return;
		readStart = SystemClock.elapsedRealtime();
	}

	public static void markReadEnd() {
		if(timeTraceOn == false) return;
		readEnd = SystemClock.elapsedRealtime();	
		readTotal += readEnd - readStart;
	}

	public static void markReceiveStart() {
		if(timeTraceOn == false) return;
		receiveStart = SystemClock.elapsedRealtime();
	}

	public static void markReceiveEnd() {
		if(timeTraceOn == false) return;
		receiveEnd = SystemClock.elapsedRealtime();	
		receiveTotal += receiveEnd - receiveStart;
	}
}
