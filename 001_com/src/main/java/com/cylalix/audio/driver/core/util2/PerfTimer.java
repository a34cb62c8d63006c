/*
 * Collects millisecond timings of one processing cycle, read with SystemClock.elapsedRealtime into
 * static fields, and prints them to standard output. Every method except resetCounters returns at
 * once while enabled is false. Single-shot phases store a start and an end mark whose difference
 * is printed, while the find, analyse, read and receive phases add each start-to-end span to a
 * running total. finishFrame closes a cycle: it counts it, prints both reports and clears those
 * four totals for the next cycle.
 */
package com.cylalix.audio.driver.core.util2;

import android.os.SystemClock;

public class PerfTimer {
	
	public static boolean enabled = false;

    public static long singleStart = 0L;
	public static long sendStart = 0L;   //发送开始时间点
	public static long sendEnd;   //发送结束时间点
	public static long encodeStart;   //编码开始时间点
	public static long encodeEnd;   //编码结束时间点
	public static long decodeStart;   //解码开始时间点
	public static long decodeEnd;   //解码结束时间点
	public static long singleEnd = 0L;
	public static long totalStart; //总开始时间
	public static long totalEnd;   //总结束时间
	public static long findStart;
	public static long findEnd;
	public static long analyseStart;
	public static long analyseEnd;
	public static long readStart;
	public static long readEnd;
	public static long receiveStart;
	public static long receiveEnd;
	
	public static long findTime = 0L;
	public static long analyseTime = 0L;
	public static long readTime = 0L;
	public static long receiveTime = 0L;
	/**
	 * Number of finished cycles, raised by finishFrame and used as the divisor of the average.
	 */
	public static int sampleCount = 0;
	
    public static String NEWLINE = "\r\n";
    public static int spareCount = 0;
    
	/**
	 * sampleCount must be at least 1 here, or the division throws ArithmeticException; finishFrame
	 * raises it before calling. Example: totalStart 1000 and totalEnd 1800 after 4 cycles print
	 * 800 total and 200 average.
	 */
	public static void printTotalTime(){
		if(!enabled)
			return;
		String stopData = "";
		StringBuffer sb = new StringBuffer(stopData);
		sb.append("总共耗时:").append(totalEnd-totalStart).append(NEWLINE);
		sb.append("平均耗时:").append((totalEnd-totalStart)/sampleCount).append(NEWLINE);
		System.out.println(sb.toString());
	}
	
	public static void printDetailTimes()
    {
		if(!enabled)
			return;
        String stopData = "";
        StringBuffer sb = new StringBuffer(stopData);
        // Each line is end minus start from the latest marks; a pair cleared by resetCounters and
        // not marked since prints 0, and a pair with only its start marked prints a negative
        // value.
        sb.append("\u5355\u6B21\u8017\u65F6:").append(singleEnd - singleStart).append(NEWLINE);
        sb.append("\u7F16\u7801\u8017\u65F6:").append(encodeEnd - encodeStart).append(NEWLINE);
		sb.append("发送耗时:").append(sendEnd-sendStart).append(NEWLINE);
		sb.append("接收耗时:").append(receiveTime).append(NEWLINE);
		sb.append("解码耗时:").append(decodeEnd-decodeStart).append(NEWLINE);
		sb.append("find耗时:").append(findTime).append(NEWLINE);
		sb.append("analyse耗时:").append(analyseTime).append(NEWLINE);
		sb.append("read耗时:").append(readTime).append(NEWLINE);
		System.out.println(sb.toString());
    }

	/**
	 * Clears the cycle marks, totals and count but not totalStart, totalEnd, receiveStart or
	 * receiveEnd, so the total span still runs from the last markTotalStart.
	 */
	public static void resetCounters()
	{
        singleStart = 0;  
    	sendStart = 0;   //发送开始时间点
    	sendEnd = 0;   //发送结束时间点
    	encodeStart = 0;   //编码开始时间点
    	encodeEnd = 0;   //编码结束时间点
    	decodeStart = 0;   //解码开始时间点
    	decodeEnd = 0;   //解码结束时间点
    	singleEnd = 0;
    	findTime = 0L;
    	analyseTime = 0L;
    	analyseEnd = 0L;
    	analyseStart = 0L;
    	findStart = 0L;
    	findEnd = 0L;
    	readStart = 0L;
    	readEnd = 0L;
    	readTime = 0L;
    	receiveTime = 0L;
		sampleCount = 0;
	}
	
	//单次开始
	public static void markSingleStart()
	{
		if(!enabled)
			return;
		singleStart = SystemClock.elapsedRealtime();
	}
	//发送开始
	public static void markSendStart()
	{
		if(!enabled)
			return;
		sendStart = SystemClock.elapsedRealtime();
	}

	//发送结束
	public static void markSendEnd()
	{
		if(!enabled)
			return;
		sendEnd = SystemClock.elapsedRealtime();
	}

	//编码开始
	public static void markEncodeStart()
	{
		if(!enabled)
			return;
		encodeStart = SystemClock.elapsedRealtime();
	}

	//编码结束
	public static void markEncodeEnd()
	{
		if(!enabled)
			return;
		encodeEnd = SystemClock.elapsedRealtime();
	}

	//解码开始
	public static void markDecodeStart()
	{
		if(!enabled)
			return;
		decodeStart = SystemClock.elapsedRealtime();
	}

	//解码结束
	public static void markDecodeEnd()
	{
		if(!enabled)
			return;
		decodeEnd = SystemClock.elapsedRealtime();
	}

	public static void finishFrame()
	{
		if(!enabled)
			return;
		
    	sampleCount++;
		// totalEnd is overwritten on each cycle, so the printed total covers everything from
		// markTotalStart up to the latest cycle.
		singleEnd = totalEnd = SystemClock.elapsedRealtime();
		printDetailTimes();
		printTotalTime();
        findTime = 0L;
        analyseTime = 0L;
        readTime = 0L;
        receiveTime = 0L;
	}
	
	//总开始
	public static void markTotalStart()
	{
		if(!enabled)
			return;
		totalStart = SystemClock.elapsedRealtime();
	}
	
	//总结束
	public static void markTotalEnd()
	{
		if(!enabled)
			return;
		totalEnd = SystemClock.elapsedRealtime();
	}
	
	public static void markFindStart()
	{
		if(!enabled)
			return;
		findStart = SystemClock.elapsedRealtime();
	}

	public static void markFindEnd()
	{
		if(!enabled)
			return;
		findEnd = SystemClock.elapsedRealtime();
		// Adds rather than overwrites: find passes of 3 ms and 5 ms in one cycle give findTime 8
		// until finishFrame clears it. markFindStart must come first, or the span uses an older
		// start.
		findTime += findEnd-findStart;
	}

	public static void markAnalyseStart()
	{
		if(!enabled)
			return;
		analyseStart = SystemClock.elapsedRealtime();
	}

	public static void markAnalyseEnd()
	{
		if(!enabled)
			return;
		analyseEnd = SystemClock.elapsedRealtime();
		analyseTime += analyseEnd-analyseStart;
	}

	public static void markReadStart()
	{
		if(!enabled)
			return;
		readStart = SystemClock.elapsedRealtime();
	}

	public static void markReadEnd()
	{
		if(!enabled)
			return;
		readEnd = SystemClock.elapsedRealtime();
		readTime += readEnd-readStart;
	}
	
	public static void markReceiveStart()
	{
		if(!enabled)
			return;
		receiveStart = SystemClock.elapsedRealtime();
	}

	public static void markReceiveEnd()
	{
		if(!enabled)
			return;
		receiveEnd = SystemClock.elapsedRealtime();
		receiveTime += receiveEnd-receiveStart;
	}

}
