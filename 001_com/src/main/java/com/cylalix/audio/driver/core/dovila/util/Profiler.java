/*
 * Collects phase timings in static fields as SystemClock.elapsedRealtime milliseconds; every mark
 * method does nothing unless enabled is true. Plain phases keep a start and end pair. Find,
 * analyse, read and recv add each end minus start to a running total, so several passes within one
 * round add up. finishRound closes a round: it counts it, stamps singleEnd and totalEnd, prints
 * both reports and clears the four running totals. SendThread stamps sendEnd and decodeStart at
 * the same moment in pauseSend.
 */
package com.cylalix.audio.driver.core.dovila.util;

import android.os.SystemClock;

public class Profiler {
	public static boolean enabled = false;
	/**
	 * totalStart is set only by markTotalStart and kept by resetCounters, so totals span every
	 * round since that mark.
	 */
	public static long totalStart;
	public static long totalEnd;
	public static long singleStart;
	public static long sendStart;
	public static long sendEnd;
	public static long encodeStart;
	public static long encodeEnd;
	public static long decodeStart;
	public static long decodeEnd;
	public static long singleEnd;
	public static long findStart;
	public static long findEnd;
	public static long analyseStart;
	public static long analyseEnd;
	public static long readStart;
	public static long readEnd;
	public static long recvStart;
	public static long recvEnd;
	public static long findTotal = 0;
	public static long analyseTotal = 0;
	public static long readTotal = 0;
	public static long recvTotal = 0;
	public static int count = 0;
	
	/**
	 * lineSeparator:结果分行符
	 */
	public static String lineSeparator = "\r\n";
	public static int reserved = 0;

	//print data
	public static void printTotal(){
		if (enabled) {
			StringBuffer sb = new StringBuffer();
			sb.append("总共耗时:");
			sb.append(totalEnd - totalStart);
			sb.append(lineSeparator);
			sb.append("平均耗时:");
			// The average is total elapsed divided by count. With totalStart at 1000 and a fourth
			// round ending at 5000, it prints 4000 and 1000. With count 0 the division throws
			// ArithmeticException.
			sb.append((totalEnd - totalStart)/count);
			sb.append(lineSeparator);
			
			System.out.println(sb.toString());
		}
	}
	/**
	 * Each difference is computed at print time, so a phase not marked this round shows values
	 * left from earlier rounds or zeros from resetCounters.
	 */
	public static void printSingle(){
		if (enabled) {
			StringBuffer sb = new StringBuffer();
			sb.append("单次耗时:");
			sb.append(singleEnd - singleStart);
			sb.append(lineSeparator);
			
			sb.append("编码耗时:");
			sb.append(encodeEnd - encodeStart);
			sb.append(lineSeparator);
			sb.append("发送耗时:");
			sb.append(sendEnd - sendStart);
			sb.append(lineSeparator);
			sb.append("接收耗时:");
			sb.append(recvTotal);
			sb.append(lineSeparator);
			sb.append("解码耗时:");
			sb.append(decodeEnd - decodeStart);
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
	}
	/**
	 * Clears the per-round stamps, totals and count, but leaves totalStart, totalEnd, recvStart
	 * and recvEnd untouched.
	 */
	public static void resetCounters(){
		singleStart = 0;
		sendStart = 0;
		sendEnd = 0;
		encodeStart = 0;
		encodeEnd = 0;
		decodeStart = 0;
		decodeEnd = 0;
		singleEnd = 0;
		findTotal = 0;
		analyseTotal = 0;
		analyseEnd = 0;
		analyseStart = 0;
		findStart = 0;
		findEnd = 0;
		readStart = 0;
		readEnd = 0;
		readTotal = 0;
		recvTotal = 0;
		
		count = 0;
	}
	public static void markSingleStart(){
		if (enabled) {
			singleStart = SystemClock.elapsedRealtime();
		}
	}
	
	public static void markSendStart(){
		if (enabled) {
			sendStart = SystemClock.elapsedRealtime();
		}
	}
	public static void markSendEnd(){
		if (enabled) {
			sendEnd = SystemClock.elapsedRealtime();
		}
	}
	public static void markEncodeStart(){
		if (enabled) {
			encodeStart = SystemClock.elapsedRealtime();
		}
	}
	public static void markEncodeEnd(){
		if (enabled) {
			encodeEnd = SystemClock.elapsedRealtime();
		}
	}
	public static void markDecodeStart(){
		if (enabled) {
			decodeStart = SystemClock.elapsedRealtime();
		}
	}
	public static void markDecodeEnd(){
		if (enabled) {
			decodeEnd = SystemClock.elapsedRealtime();
		}
	}
	//结束一轮统计，打印单次与总计耗时后清零累计值
	public static void finishRound(){
		// Only the four running totals are reset here; other stamps carry over until overwritten.
		if (enabled) {
			count++;
			singleEnd = SystemClock.elapsedRealtime();
			totalEnd = singleEnd;
			printSingle();
			printTotal();
			findTotal = 0;
			analyseTotal = 0;
			readTotal = 0;
			recvTotal = 0;
		}
	}
	
	public static void markTotalStart(){
		if (enabled) {
			totalStart = SystemClock.elapsedRealtime();
		}
	}
	public static void markTotalEnd(){
		if (enabled) {
			totalEnd = SystemClock.elapsedRealtime();
		}
	}
	public static void markFindStart(){
		if (enabled) {
			findStart = SystemClock.elapsedRealtime();
		}
	}
	/**
	 * Expects markFindStart to have run first in this pass; otherwise the older or zero findStart
	 * is subtracted.
	 */
	public static void markFindEnd(){
		if (enabled) {
			findEnd = SystemClock.elapsedRealtime();
			findTotal += findEnd - findStart;
		}
	}
	public static void markAnalyseStart(){
		if (enabled) {
			analyseStart = SystemClock.elapsedRealtime();
		}
	}
	public static void markAnalyseEnd(){
		if (enabled) {
			analyseEnd = SystemClock.elapsedRealtime();
			analyseTotal += analyseEnd - analyseStart;
		}
	}
	public static void markReadStart(){
		if (enabled) {
			readStart = SystemClock.elapsedRealtime();
		}
	}
	public static void markReadEnd(){
		if (enabled) {
			readEnd = SystemClock.elapsedRealtime();
			readTotal += readEnd - readStart;
		}
	}
	public static void markRecvStart(){
		if (enabled) {
			recvStart = SystemClock.elapsedRealtime();
		}
	}
	public static void markRecvEnd(){
		if (enabled) {
			recvEnd = SystemClock.elapsedRealtime();
			recvTotal += recvEnd - recvStart;
		}
	}
	
}
