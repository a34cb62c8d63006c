/*
 * Records millisecond timestamps from SystemClock.elapsedRealtime in static fields to time one
 * send-and-decode cycle and the average over many. Every mark method and both print methods do
 * nothing unless enabled is true. Find, analyse, read and receive times are summed over any number
 * of start/end pairs within a cycle. markSingleEnd prints those sums and then clears them; it also
 * counts the cycle and sets totalEnd, so printTotal reports the time since markTotalStart. All
 * state is static and shared by every thread that marks.
 */
package com.cylalix.audio.driver.core.util;

import android.os.SystemClock;

public class PerfTimer {
    /**
     * Start/end pairs in elapsed-realtime milliseconds; each stays 0 until its mark runs while
     * enabled.
     */
    public static long totalStart,totalEnd, findStart, findEnd, analyseStart, analyseEnd,
            readStart, readEnd, recvStart, recvEnd;

    public static long singleStart, singleEnd,
        sendStart, sendEnd, encodeStart, encodeEnd,
        decodeStart, decodeEnd;
    /**
     * Running sums for the current cycle; cleared by markSingleEnd after printing, and by reset.
     */
    public static long findTotal = 0, analyseTotal = 0,
            readTotal = 0, recvTotal = 0;
    public static boolean enabled = false;

    public static int statsVersion = 0;

    public static int sampleCount = 0;
    public static String NEWLINE = "\r\n";
    public static void printTotal(){
        if(!enabled)
            return;
        StringBuffer sb = new StringBuffer();
        sb.append("总共耗时:");
        sb.append(totalEnd - totalStart);
        sb.append(NEWLINE);
        sb.append("平均耗时:");
        // Divides by sampleCount, so with enabled true, calling this before any markSingleEnd
        // throws ArithmeticException. Example: totalStart 1000 and the fourth cycle ending at 9000
        // print 8000 total and 2000 average.
        sb.append((totalEnd - totalStart) / sampleCount);
        sb.append(NEWLINE);
        System.out.println(sb.toString());
    }

    public static void printSingle(){
        if(!enabled)
            return;
        StringBuffer sb = new StringBuffer();
        sb.append("单次耗时:");
        // Each line is the latest cycle's end minus start; if a start was never marked, the
        // difference is the raw end timestamp.
        sb.append(singleEnd - singleStart);
        sb.append(NEWLINE);
        sb.append("编码耗时:");
        sb.append(encodeEnd - encodeStart);
        sb.append(NEWLINE);
        sb.append("发送耗时:");
        sb.append(sendEnd - sendStart);
        sb.append(NEWLINE);
        sb.append("接收耗时:");
        sb.append(recvTotal);
        sb.append(NEWLINE);
        sb.append("解码耗时:");
        sb.append(decodeEnd - decodeStart);
        sb.append(NEWLINE);
        sb.append("find耗时:");
        sb.append(findTotal);
        sb.append(NEWLINE);
        sb.append("analyse耗时:");
        sb.append(analyseTotal);
        sb.append(NEWLINE);
        sb.append("read耗时:");
        sb.append(readTotal);
        sb.append(NEWLINE);
        System.out.println(sb.toString());
    }

    /**
     * Clears per-cycle marks, totals and sampleCount; totalStart, totalEnd, recvStart and recvEnd
     * keep their values.
     */
    public static void reset(){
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

        sampleCount = 0;
    }

    public static void markSingleStart(){
        if(!enabled)
            return;
        singleStart = SystemClock.elapsedRealtime();
    }

    public static void markSendStart(){
        if(!enabled)
            return;
        sendStart = SystemClock.elapsedRealtime();
    }
    public static void markSendEnd(){
        if(!enabled)
            return;
        sendEnd = SystemClock.elapsedRealtime();
    }
    public static void markEncodeStart(){
        if(!enabled)
            return;
        encodeStart = SystemClock.elapsedRealtime();
    }
    public static void markEncodeEnd(){
        if(!enabled)
            return;
        encodeEnd = SystemClock.elapsedRealtime();
    }

    public static void markDecodeStart(){
        if(!enabled)
            return;
        decodeStart = SystemClock.elapsedRealtime();
    }
    public static void markDecodeEnd(){
        if(!enabled)
            return;
        decodeEnd = SystemClock.elapsedRealtime();
    }
    public static void markSingleEnd(){
        if(!enabled)
            return;
        // Order matters: the count rises before printTotal divides by it, and the sums are cleared
        // only after printSingle has shown them.
        sampleCount ++;
        singleEnd = SystemClock.elapsedRealtime();
        totalEnd = singleEnd;
        printSingle();
        printTotal();
        findTotal = 0;
        analyseTotal = 0;
        readTotal = 0;
        recvTotal = 0;
    }

    public static void markTotalStart(){
        if(!enabled)
            return;
        totalStart = SystemClock.elapsedRealtime();
    }

    public static void markTotalEnd(){
        if(!enabled)
            return;
        // markSingleEnd also overwrites totalEnd, so this value lasts only until the next cycle
        // ends.
        totalEnd = SystemClock.elapsedRealtime();
    }

    public static void markFindStart(){
        if(!enabled)
            return;
        findStart = SystemClock.elapsedRealtime();
    }
    public static void markFindEnd(){
        if(!enabled)
            return;
        findEnd = SystemClock.elapsedRealtime();
        // Added to findTotal rather than replacing it, so several find passes in one cycle add up:
        // passes of 3 ms and 5 ms print as 8.
        findTotal += (findEnd - findStart);
    }
    public static void markAnalyseStart(){
        if(!enabled)
            return;
        analyseStart = SystemClock.elapsedRealtime();
    }
    public static void markAnalyseEnd(){
        if(!enabled)
            return;
        analyseEnd = SystemClock.elapsedRealtime();
        analyseTotal += (analyseEnd - analyseStart);
    }

    public static void markReadStart(){
        if(!enabled)
            return;
        readStart = SystemClock.elapsedRealtime();
    }
    public static void markReadEnd(){
        if(!enabled)
            return;
        readEnd = SystemClock.elapsedRealtime();
        readTotal += (readEnd - readStart);
    }

    public static void markRecvStart(){
        if(!enabled)
            return;
        recvStart = SystemClock.elapsedRealtime();
    }
    public static void markRecvEnd(){
        if(!enabled)
            return;
        recvEnd = SystemClock.elapsedRealtime();
        recvTotal += recvEnd - recvStart;
    }
}
