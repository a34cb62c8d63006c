/*
 * Turns a byte frame into 16-bit audio samples with a two-level code. Each bit spans spb samples
 * and changes level at its middle, and a 0 bit also changes level at its start. encodeFrame sizes
 * the array with calcFrameLength, then writes a preamble of 64 zero bits, a start marker before
 * each group of up to four bytes sent LSB first, an end marker and a gap. generateHead and
 * generateTail write the same preamble, start and end around a single 0 or 1 bit. Every writer
 * returns the next free index and mostly reads the previous sample for its phase, so the writers
 * must run in order on one array.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.PerfTimer;

public class WaveGenerator {
	/**
	 * These settings are static, so changing them affects every instance and every later frame
	 * length.
	 */
	public static int leadSamples = 100;
	public static int trailSamples = 100;
	public static int bitLenBase = 64;
	public static int syncLen = 300;
	public static int gapSamples = 0;
	public static int gapCount = 0;
	public static final int MODE_ZERO = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	public static final int RATE_44100 = 44100;
	public static final int RATE_22050 = 22050;
	public static final int RATE_11025 = 11025;
	public static final int SPB_6 = 6;
	public static final int SPB_24 = 24;
	public static final int SPB_12 = 12;
	/**
	 * writeBit compares the previous sample with highLevel, so changing the levels between calls
	 * would flip the phase it picks.
	 */
	public static short highLevel = 16383;
	public static short lowLevel = -16384;
	
	public static short getHighLevel(){
		return highLevel;
	}
	
	public static void setHighLevel(short newLevel){
		highLevel = newLevel;
	}
	
	public static short getLowLevel(){
		return lowLevel;
	}
	
	public static void setLowLevel(short newLevel){
		lowLevel = newLevel;
	}
	/**
	 * For 5 bytes at spb 6: 64·6 = 384 for the preamble, 2·6·2 = 24 for the start markers, 8·6·5 =
	 * 240 for the data, 18 for the end and 300·6 = 1800 for the gap, which totals 2466 samples.
	 */
	private int calcFrameLength(int dataLen, int spb) {
		int ret = (bitLenBase + 0) * spb;
		// one start marker per group of up to 4 bytes, at least one
		ret += 2 * spb * (dataLen > 0 ? (dataLen + 3) / 4 : 1) + 8 * spb * dataLen + 3 * spb
				+ syncLen * spb;
		return ret;
	}

	private int fillLowHigh(short[] mem, int start, int len) {
		int index = start;
		int i = 0;
		for (; i < len; i++) {
			// 填前半段,后半段
			if (i < len / 2)
				mem[index + i] = lowLevel;
			else {
				mem[index + i] = highLevel;
			}
		}
		return len + start;
	}

	private int fillZero(short[] mem, int start, int len) {
		int index = start;
		int i = 0;
		for (; i < len; i++) {
			// 填前半段,后半段
			if (i < len / 2)
				mem[index + i] = 0;
			else {
				mem[index + i] = 0;
			}
		}
		return len + start;
	}

	private int fillHighLow(short[] mem, int start, int len) {
		int index = start;
		int i = 0;
		for (; i < len; i++) {
			// 填前半段,后半段
			if (i < len / 2)
				mem[index + i] = highLevel;
			else {
				mem[index + i] = lowLevel;
			}
		}
		return len + start;
	}

	private int fillHigh(short[] mem, int start, int len) {
		int index = start;
		int i = 0;
		for (; i < len; i++) {
			mem[index + i] = highLevel;
		}
		return len + start;
	}

	private int fillLow(short[] mem, int start, int len) {
		int index = start;
		int i = 0;
		for (; i < len; i++) {
			mem[index + i] = lowLevel;
		}
		return len + start;
	}

	/**
	 * 写一个bit
	 */
	private int writeBit(int bit, short[] mem, int dstPos, int spb) {
		// If the previous sample is high, a 0 bit writes low-high and a 1 bit writes high-low. Any
		// other previous level, including the 0 left by a gap, counts as low.
		if (dstPos == 0) {
			return fillLowHigh(mem, dstPos, spb);
		}
		int ret = dstPos;
		if (bit == 0) {
			if (mem[dstPos - 1] == highLevel) {
				ret = fillLowHigh(mem, dstPos, spb);
			} else {
				ret = fillHighLow(mem, dstPos, spb);
			}
		} else {
			if (mem[dstPos - 1] == highLevel) {
				ret = fillHighLow(mem, dstPos, spb);
			} else {
				ret = fillLowHigh(mem, dstPos, spb);
			}
		}
		return ret;
	}

	private int writeByte(byte value, short[] mem, int dstPos, int spb) {
		int ret = dstPos;
		// Tests bit 0 after each shift, so eight passes send the byte LSB first. The sign
		// extension from the shift never reaches the tested bit.
		byte lsbit = value;
		for (int j = 0; j < 8; j++) {
			if ((lsbit & 0x01) == 0x01) {
				ret = writeBit(1, mem, ret, spb);
			} else {
				ret = writeBit(0, mem, ret, spb);

			}
			lsbit >>= 1;
		}
		return ret;
	}

	private int writePreamble(short[] mem, int dstPos, int spb) {
		int ret = dstPos;
		for (int i = 0; i < bitLenBase; i++) {
			ret = writeBit(0, mem, ret, spb);
		}
		return ret;
	}

	private int writeGap(short[] mem, int dstPos, int spb) {
		int ret = dstPos;
		// With syncLen 300, this writes 210 zero bits and then 90 silent blocks. Rounding for
		// other values can leave zeroed samples at the end.
		int delay = (7 * syncLen / 10);
		for (int i = 0; i < delay; i++) {
			ret = writeBit(0, mem, ret, spb);
		}
		delay = (3 * syncLen / 10);
		for (int i = 0; i < delay; i++) {
			ret = fillZero(mem, ret, spb);
		}
		return ret;
	}

	private int writeStart(short[] mem, int dstPos, int spb) {
		int ret = dstPos;
		// Needs a sample before it. A flat run of spb opposite to that sample, followed by a 0
		// bit, forms a run longer than any data half-bit.
		if (mem[ret - 1] == highLevel) {
			ret = fillLow(mem, ret, spb);
			ret = writeBit(0, mem, ret, spb);
		} else {
			ret = fillHigh(mem, ret, spb);
			ret = writeBit(0, mem, ret, spb);
		}
		return ret;
	}

	private int writeEnd(short[] mem, int dstPos, int spb) {
		int ret = dstPos;
		// Three flat runs of spb each, alternating and starting opposite to the previous sample.
		if (mem[ret - 1] == highLevel) {
			ret = fillLow(mem, ret, spb);
			ret = fillHigh(mem, ret, spb);
			ret = fillLow(mem, ret, spb);
		} else {
			ret = fillHigh(mem, ret, spb);
			ret = fillLow(mem, ret, spb);
			ret = fillHigh(mem, ret, spb);
		}
		return ret;
	}

	/**
	 * Baud type 0 scales with the rate (44100→24, 22050→12, 11025→6), and any other rate gives -1.
	 * Type 3 is always 6.
	 */
	private int samplesPerBit(int baudType, int sampleRate) {
		int spb = -1;
		switch (baudType) {
		case 0: {
			switch (sampleRate) {
			case RATE_44100:
				spb = SPB_12 * 2;
				break;
			case RATE_22050:
				spb = SPB_12;
				break;
			case RATE_11025:
				spb = SPB_6;
				break;
			}
			break;
		}
		case 3: {
			spb = SPB_6;
			break;
		}
		default:
			spb = -1;
			break;
		}
		return spb;
	}

	public short[] encodeFrame(byte[] frame, int sampleRate, int baudType) {
		int pos = 0;
		int spb = -1;
		PerfTimer.markEncodeStart();
		spb = samplesPerBit(baudType, sampleRate);
		if (spb == -1) {
			return null;
		}
		int length = calcFrameLength(frame.length, spb);
		short[] out = new short[length];
		pos = writePreamble(out, 0, spb);
		int i = 0;
		// A do-while, so an empty frame still gets one start marker, which matches the minimum of
		// one group in calcFrameLength.
		do {
			pos = writeStart(out, pos, spb);
			int j = 0;
			while (j < 4 && i < frame.length) {
				pos = writeByte(frame[i], out, pos, spb);
				j++;
				i++;
			}
		} while (i < frame.length);
		pos = writeEnd(out, pos, spb);
		pos = writeGap(out, pos, spb);
		PerfTimer.markEncodeEnd();
		return out;
	}
	public short[] generateHead(int baudType,int sampleRate){
		int pos = 0;
		int spb = -1;
		spb = samplesPerBit(baudType,sampleRate);
		if(spb == -1)
			return null;
		// 64 preamble bits plus 2 start, 1 bit and 3 end give exactly 70·spb samples.
		short[] out = new short[bitLenBase*spb+spb*6];
		pos = writePreamble(out,0,spb);
		pos = writeStart(out,pos,spb);
		pos = writeBit(0, out, pos, spb);
		pos = writeEnd(out, pos, spb);
		return out;
	}
	public short[] generateTail(int baudType,int sampleRate){
		int pos = 0;
		int spb = -1;
		spb = samplesPerBit(baudType,sampleRate);
		if(spb == -1)
			return null;
		short[] out = new short[bitLenBase*spb+spb*6];
		pos = writePreamble(out,0,spb);
		pos = writeStart(out,pos,spb);
		pos = writeBit(1, out, pos, spb);
		pos = writeEnd(out, pos, spb);
		return out;
	}
}
