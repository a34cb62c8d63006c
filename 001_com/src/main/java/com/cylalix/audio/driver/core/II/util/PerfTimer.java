/*
 * Collects millisecond timings of one send-and-decode cycle and prints them to standard output;
 * nothing happens while enabled is false. Each begin method stores SystemClock.elapsedRealtime in
 * a static start field, and its end method stores the end time. Find, analyse, read and receive
 * also add each interval to a running total, so they can be timed several times per cycle.
 * endSingle closes a cycle: it counts it, prints the cycle report and the overall total and
 * average, then clears those four totals. beginTotal should run before the first cycle so the
 * total is measured from that point.
 */
package com.cylalix.audio.driver.core.II.util;

import android.os.SystemClock;

public class PerfTimer {
    public static boolean enabled = false;// 日志是否打开

    public static long totalStart = 0;
    public static long totalEnd = 0;

    public static long singleStart = 0;
    public static long singleEnd = 0;

    public static long encodeStart = 0;
    public static long encodeEnd = 0;

    public static long decodeStart = 0;
    public static long decodeEnd = 0;

    public static long sendStart = 0;
    public static long sendEnd = 0;

    public static long receiveStart = 0;
    public static long receiveEnd = 0;

    public static long findStart = 0;
    public static long findEnd = 0;
    public static long analyseStart = 0;
    public static long analyseEnd = 0;
    public static long readStart = 0;
    public static long readEnd = 0;

    public static long findTotal = 0;
    public static long analyseTotal = 0;
    public static long readTotal = 0;
    public static long receiveTotal = 0;

    public static int count = 0;

    public static String lineSeparator = "\r\n";

    public static int spareCount = 0;

    /**
     * The average uses integer division by count, so count must be non-zero; endSingle increments
     * it before calling here. For example, totalStart 1000, totalEnd 4000 and count 3 print 3000
     * and 1000.
     */
    public static void printTotal() {
        if (enabled) {
            StringBuffer sb = new StringBuffer();
            sb.append("总共耗时:").append(totalEnd - totalStart)
                    .append(lineSeparator);
            sb.append("平均耗时:").append((totalEnd - totalStart) / count)
                    .append(lineSeparator);

            System.out.println(sb.toString());
        }
    }

    /**
     * The single, encode, send and decode figures show only the last interval timed. The find,
     * analyse, read and receive figures are sums over the current cycle.
     */
    public static void printReport() {
        if (enabled) {
            StringBuffer sb = new StringBuffer();

            sb.append("单次耗时:").append(singleEnd - singleStart)
                    .append(lineSeparator);
            sb.append("编码耗时:").append(encodeEnd - encodeStart)
                    .append(lineSeparator);
            sb.append("发送耗时:").append(sendEnd - sendStart)
                    .append(lineSeparator);
            sb.append("接收耗时:").append(receiveTotal).append(lineSeparator);
            sb.append("解码耗时:").append(decodeEnd - decodeStart)
                    .append(lineSeparator);

            sb.append("find耗时:").append(findTotal).append(lineSeparator);
            sb.append("analyse耗时:").append(analyseTotal)
                    .append(lineSeparator);
            sb.append("read耗时:").append(readTotal).append(lineSeparator);

            System.out.println(sb.toString());
        }
    }

    /**
     * totalStart, totalEnd, receiveStart, receiveEnd and enabled are left untouched. A later
     * printTotal therefore still measures from the earlier beginTotal unless beginTotal runs
     * again.
     */
    public static void resetTimers() {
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
        receiveTotal = 0;

        count = 0;
    }

    public static void beginSingle() {
        if (enabled)
            singleStart = SystemClock.elapsedRealtime();
    }

    public static void beginSend() {
        if (enabled)
            sendStart = SystemClock.elapsedRealtime();
    }

    public static void endSend() {
        if (enabled)
            sendEnd = SystemClock.elapsedRealtime();
    }

    public static void beginEncode() {
        if (enabled)
            encodeStart = SystemClock.elapsedRealtime();
    }

    public static void endEncode() {
        if (enabled)
            encodeEnd = SystemClock.elapsedRealtime();
    }

    public static void beginDecode() {
        if (enabled)
            decodeStart = SystemClock.elapsedRealtime();
    }

    public static void endDecode() {
        if (enabled)
            decodeEnd = SystemClock.elapsedRealtime();
    }

    /**
     * totalEnd is moved to this cycle's end, so the printed total runs up to the latest completed
     * cycle even when endTotal is never called.
     */
    public static void endSingle() {
        if (enabled) {
            count++;
            singleEnd = SystemClock.elapsedRealtime();
            totalEnd = singleEnd;
            printReport();
            printTotal();

            // These are cleared after printing so the next cycle's sums start from zero. count and
            // totalStart are kept for the running average.
            findTotal = 0;
            analyseTotal = 0;
            readTotal = 0;
            receiveTotal = 0;
        }
    }

    public static void beginTotal() {
        if (enabled)
            totalStart = SystemClock.elapsedRealtime();
    }

    public static void endTotal() {
        if (enabled) {
            totalEnd = SystemClock.elapsedRealtime();
        }
    }

    public static void beginFind() {
        if (enabled) {
            findStart = SystemClock.elapsedRealtime();
        }
    }

    public static void endFind() {
        if (enabled) {
            findEnd = SystemClock.elapsedRealtime();
            // Accumulates instead of overwriting; for example, two finds of 5 ms and 7 ms report
            // 12.
            findTotal += (findEnd - findStart);
        }
    }

    public static void beginAnalyse() {
        if (enabled) {
            analyseStart = SystemClock.elapsedRealtime();
        }
    }

    public static void endAnalyse() {
        if (enabled) {
            analyseEnd = SystemClock.elapsedRealtime();
            analyseTotal += (analyseEnd - analyseStart);
        }
    }

    public static void beginRead() {
        if (enabled) {
            readStart = SystemClock.elapsedRealtime();
        }
    }

    public static void endRead() {
        if (enabled) {
            readEnd = SystemClock.elapsedRealtime();
            readTotal += (readEnd - readStart);
        }
    }

    public static void beginReceive() {
        if (enabled) {
            receiveStart = SystemClock.elapsedRealtime();
        }
    }

    public static void endReceive() {
        if (enabled) {
            receiveEnd = SystemClock.elapsedRealtime();
            receiveTotal += (receiveEnd - receiveStart);
        }
    }
}
