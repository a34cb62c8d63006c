/*
 * Collects static millisecond timestamps from SystemClock.elapsedRealtime for one send and decode
 * cycle and prints their differences, but only while enabled is true. Callers mark the start and
 * end of each phase. The find, analyse, read and recv phases add each start-to-end span to a
 * running total, so they can be timed several times per cycle. finishSingle counts a cycle, prints
 * per-cycle and overall figures, and clears those totals for the next cycle.
 */
package com.cylalix.audio.driver.core.engine.util;

import android.os.SystemClock;

public class Timing {
	/**
	 * Every mark, finish and print method does nothing while this is false, so the fields keep
	 * their last values.
	 */
	public static boolean enabled = false;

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
	/**
	 * Running sums for phases that may repeat inside one cycle; finishSingle and reset zero them.
	 */
	public static long findTotal = 0;
	public static long analyseTotal = 0;
	public static long readTotal = 0;
	public static long recvTotal = 0;
	/**
	 * Number of finished cycles, used as the divisor of the printed average.
	 */
	public static int count = 0;
	public static String newline = "\r\n";
	public static int spare = 0;

	/**
	 * The average is the total span divided by count; for example, 900 ms over 3 cycles prints
	 * 300. finishSingle increments count before calling this, so the divisor is at least 1 there.
	 */
	public static void printTotal() {
		if (enabled) {
			StringBuffer sb = new StringBuffer();

			sb.append("总共耗时:");
			sb.append(totalEnd - totalStart);
			sb.append(newline);

			sb.append("平均耗时:");
			sb.append((totalEnd - totalStart) / count);
			sb.append(newline);

			System.out.println(sb.toString());
		}
	}

	/**
	 * Send, encode and decode show one span between their last marks, while recv, find, analyse
	 * and read show summed totals.
	 */
	public static void printSingle() {
		if (enabled) {
			StringBuffer sb = new StringBuffer();

			sb.append("单次耗时:");
			sb.append(singleEnd - singleStart);
			sb.append(newline);
			sb.append("编码耗时:");
			sb.append(encodeEnd - encodeStart);
			sb.append(newline);
			sb.append("发送耗时:");
			sb.append(sendEnd - sendStart);
			sb.append(newline);
			sb.append("接收耗时:");
			sb.append(recvTotal);
			sb.append(newline);
			sb.append("解码耗时:");
			sb.append(decodeEnd - decodeStart);
			sb.append(newline);
			sb.append("find耗时:");
			sb.append(findTotal);
			sb.append(newline);
			sb.append("analyse耗时:");
			sb.append(analyseTotal);
			sb.append(newline);
			sb.append("read耗时:");
			sb.append(readTotal);
			sb.append(newline);
			System.out.println(sb.toString());
		}
	}

	/**
	 * Leaves totalStart, totalEnd, recvStart and recvEnd unchanged.
	 */
	public static void reset() {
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

	public static void markSingleStart() {
		if (enabled) {
			singleStart = (SystemClock.elapsedRealtime());
		}
	}

	public static void markSendStart() {
		if (enabled) {
			sendStart = (SystemClock.elapsedRealtime());
		}
	}

	public static void markSendEnd() {
		if (enabled) {
			sendEnd = (SystemClock.elapsedRealtime());
		}
	}

	public static void markEncodeStart() {
		if (enabled) {
			encodeStart = (SystemClock.elapsedRealtime());
		}
	}

	public static void markEncodeEnd() {
		if (enabled) {
			encodeEnd = (SystemClock.elapsedRealtime());
		}
	}

	public static void markDecodeStart() {
		if (enabled) {
			decodeStart = (SystemClock.elapsedRealtime());
		}
	}

	public static void markDecodeEnd() {
		if (enabled) {
			decodeEnd = (SystemClock.elapsedRealtime());
		}
	}

	/**
	 * The cycle end also becomes totalEnd, so the printed total spans from markTotalStart to the
	 * latest finished cycle.
	 */
	public static void finishSingle() {
		if (enabled) {
			count++;
			singleEnd = (SystemClock.elapsedRealtime());
			totalEnd = singleEnd;
			printSingle();
			printTotal();
			findTotal = 0;
			analyseTotal = 0;
			readTotal = 0;
			recvTotal = 0;
		}
	}

	public static void markTotalStart() {
		if (enabled) {
			totalStart = (SystemClock.elapsedRealtime());
		}
	}

	public static void markTotalEnd() {
		if (enabled) {

			totalEnd = (SystemClock.elapsedRealtime());
		}
	}

	public static void markFindStart() {
		if (enabled) {
			findStart = (SystemClock.elapsedRealtime());
		}
	}

	/**
	 * Pairs with the last markFindStart; for example, spans 100 to 130 and 200 to 210 give a
	 * findTotal of 40.
	 */
	public static void markFindEnd() {
		if (enabled) {
			findEnd = (SystemClock.elapsedRealtime());
			findTotal += (findEnd - findStart);
		}
	}

	public static void markAnalyseStart() {
		if (enabled) {
			analyseStart = (SystemClock.elapsedRealtime());
		}
	}

	public static void markAnalyseEnd() {
		if (enabled) {
			analyseEnd = (SystemClock.elapsedRealtime());
			analyseTotal += (analyseEnd - analyseStart);
		}
	}

	public static void markReadStart() {
		if (enabled) {
			readStart = (SystemClock.elapsedRealtime());
		}
	}

	public static void markReadEnd() {
		if (enabled) {
			readEnd = (SystemClock.elapsedRealtime());
			readTotal += (readEnd - readStart);
		}
	}

	public static void markRecvStart() {
		if (enabled) {
			recvStart = (SystemClock.elapsedRealtime());
		}
	}

	public static void markRecvEnd() {
		if (enabled) {
			recvEnd = (SystemClock.elapsedRealtime());
			recvTotal += (recvEnd - recvStart);
		}
	}
}
