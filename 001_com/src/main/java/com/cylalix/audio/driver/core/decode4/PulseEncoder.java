/*
 * Turns bytes into a 16-bit PCM frame with a fixed number of samples per bit. The frame is a
 * preamble of zero bits, then blocks of up to four bytes each opened by a start symbol, then a
 * stop symbol and a tail of zero bits followed by silence. Each bit fills one symbol whose two
 * halves take opposite levels. writeBitLevel picks the order from the previous sample, so a 0
 * changes level at the symbol boundary and a 1 does not. calcLength sizes the array before encode
 * writes into it.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.dovila.util.Profiler;

/**
 * 编码器：一帧由前导符、起始符、数据位(低位在前)、结束符和尾部组成
 */
public class PulseEncoder {
	public static int startPulses = 100;
	public static int endPulses = 100;
	public static int preambleUnits = 64;// 01替换二进制位数量
	public static int tailUnits = 300;
	public static int gapA = 0;
	public static int gapB = 0;
	public final static int MODE_0 = 0;
	public final static int MODE_1 = 1;
	public final static int MODE_2 = 2;
	public final static int MODE_3 = 3;
	public final static int RATE_44100 = 44100;
	public final static int RATE_22050 = 22050;
	public final static int RATE_11025 = 11025;

	public final static int UNITS_6 = 6;
	public final static int UNITS_24 = 24;
	public final static int UNITS_12 = 12;
	/**
	 * Phase choice tests samples for equality with HIGH_LEVEL. It must therefore differ from
	 * LOW_LEVEL and from 0 and stay fixed while a frame is built. The setters change it for every
	 * encoder.
	 */
	public static short HIGH_LEVEL = Short.MAX_VALUE / 2;// 16383
	public static short LOW_LEVEL = Short.MIN_VALUE / 2;// -16384
	public static short getHighLevel() {
		return HIGH_LEVEL;
	}

	public static void setHighLevel(short highLevel) {
		HIGH_LEVEL = highLevel;
	}

	public static short getLowLevel() {
		return LOW_LEVEL;
	}

	public static void setLowLevel(short lowLevel) {
		LOW_LEVEL = lowLevel;
	}

	/**
	 * Mirrors encode. For example, 10 bytes at 6 samples per bit give 64*6 + 300*6 + 3 blocks*2*6
	 * + 10*8*6 + 3*6 = 2718. The do-while counts one start symbol even for empty data.
	 */
	private int calcLength(int bytesLength, int pulsesPerSymbol) {
		int pulses = 0;
		int total = 0;
		int counter = 0;

		total += preambleUnits * pulsesPerSymbol;// 计算01替换二进制占用的长度

		total += tailUnits * pulsesPerSymbol;// 计算尾字节占用长度

		do {
			total += 2 * pulsesPerSymbol;// 起始符占两个单位

			for (pulses = 0; pulses < 4 && counter < bytesLength; pulses++, counter++) {
				total += 8 * pulsesPerSymbol;// 每字节8位
			}
		} while (counter < bytesLength);

		total += 3 * pulsesPerSymbol;// 结束符占三个单位

		return total;
	}

	/**
	 * unitsPerBit yields 6, 12 or 24, so the halves are equal, e.g. 3 low then 3 high.
	 */
	private int writeLowHigh(short[] samples, int index, int pulsesPerSymbol) {
		int pulses = 0;
		while (pulses < pulsesPerSymbol) {
			if (pulses < pulsesPerSymbol / 2) {
				samples[index + pulses] = LOW_LEVEL;
			} else {
				samples[index + pulses] = HIGH_LEVEL;
			}
			pulses++;
		}

		index += pulsesPerSymbol;

		return index;
	}

	/**
	 * Both halves are 0, so a silent symbol never equals HIGH_LEVEL and the next bit is phased as
	 * if the level were low.
	 */
	private int writeSilence(short[] samples, int index, int pulsesPerSymbol) {
		int pulses = 0;
		while (pulses < pulsesPerSymbol) {
			if (pulses < pulsesPerSymbol / 2) {
				samples[index + pulses] = 0;
			} else {
				samples[index + pulses] = 0;
			}
			pulses++;
		}

		index += pulsesPerSymbol;

		return index;
	}

	private int writeHighLow(short[] samples, int index, int pulsesPerSymbol) {
		int pulses = 0;
		while (pulses < pulsesPerSymbol) {
			if (pulses < pulsesPerSymbol / 2) {
				samples[index + pulses] = HIGH_LEVEL;
			} else {
				samples[index + pulses] = LOW_LEVEL;
			}

			pulses++;
		}

		index += pulsesPerSymbol;

		return index;
	}

	private int writeHigh(short[] samples, int index, int pulses_per_symbol) {
		int pulses = 0;
		while (pulses < pulses_per_symbol) {
			samples[index + pulses] = HIGH_LEVEL;

			pulses++;
		}

		index += pulses_per_symbol;

		return index;
	}

	private int writeLow(short[] samples, int index, int pulses_per_symbol) {
		int pulses = 0;
		while (pulses < pulses_per_symbol) {
			samples[index + pulses] = LOW_LEVEL;

			pulses++;
		}

		index += pulses_per_symbol;

		return index;
	}

	/**
	 * At index 0 there is no previous sample, so the first symbol starts low.
	 */
	private int writeBitLevel(int number, short[] samples, int index,int pulsesPerSymbol) {
		if (index == 0) {
			index = writeLowHigh(samples, index, pulsesPerSymbol);
			return index;
		}

		// 根据前一个采样点的电平选择相位
		if (number == 0) {
			if (samples[index-1] == HIGH_LEVEL) {
				index = writeLowHigh(samples, index, pulsesPerSymbol);
			} else {
				index = writeHighLow(samples, index, pulsesPerSymbol);
			}
		} else
		//is 1
		{
			if (samples[index-1] == HIGH_LEVEL) {
				index = writeHighLow(samples, index, pulsesPerSymbol);
			} else {
				index = writeLowHigh(samples, index, pulsesPerSymbol);
			}
		}

		return index;
	}

	/**
	 * Bits go out least significant first. The shift sign-extends the byte, but after i shifts bit
	 * 0 still holds original bit i for i below 8, so each bit is tested once.
	 */
	private int writeByte(byte data1, short[] samples, int index,
						  int pulses_per_symbol) {

		for (int pulses = 0; pulses < 8; pulses++) // 从低位到高位依次构建sample
		{

			if ((int) (data1 & 1) == 1) {
			//1码

				index = writeBitLevel(1, samples, index,pulses_per_symbol);
			} else {
			//0码

				index = writeBitLevel(0, samples, index,pulses_per_symbol);
			}

			data1 >>= 1;
		}

		return index;
	}

	/**
	 * Must write at least one sample, because writeStartSymbol reads the sample before its index.
	 */
	private int writePreamble(short[] samples, int index,int pulsesPerSymbol) {
		int pulses = 0;

		for (pulses = 0; pulses < preambleUnits; pulses++) {
			index = writeBitLevel(0, samples, index,pulsesPerSymbol);
		}

		return index;
	}

	/**
	 * With tailUnits 300 this writes 210 zero bits, then 90 silent symbols. Integer division can
	 * make the two parts total less than tailUnits (5 gives 3 + 1), leaving the array's
	 * zero-initialised remainder.
	 */
	private int writeTail(short[] samples, int index,int pulsesPerSymbol) {
		int pulses = 0;

		for (pulses = 0; pulses < tailUnits*7/10; pulses++) {
			index = writeBitLevel(0, samples, index,pulsesPerSymbol);
		}
		for (pulses = 0; pulses < tailUnits*3/10; pulses++) {
			index = writeSilence(samples, index,pulsesPerSymbol);
		}

		return index;
	}

	/**
	 * One full symbol at the level opposite to the previous sample, then a 0 bit: the 2 units per
	 * block that calcLength counts.
	 */
	private int writeStartSymbol(short[] samples, int index,int pulsesPerSymbol) {
		//取反
		if (samples[index-1] == HIGH_LEVEL) {
			index = writeLow(samples, index, pulsesPerSymbol);
			index = writeBitLevel(0, samples, index,pulsesPerSymbol);
		} else {

			index = writeHigh(samples, index, pulsesPerSymbol);

			index = writeBitLevel(0, samples, index,pulsesPerSymbol);
		}
		return index;
	}

	/**
	 * Three full symbols of alternating level, starting opposite to the previous sample: the 3
	 * units calcLength adds.
	 */
	private int writeStopSymbol(short[] samples, int index,int pulsesPerSymbol) {
		if (samples[index-1] == HIGH_LEVEL) {
			index = writeLow(samples, index, pulsesPerSymbol);
			index = writeHigh(samples, index, pulsesPerSymbol);
			index = writeLow(samples, index, pulsesPerSymbol);
		} else {
			index = writeHigh(samples, index, pulsesPerSymbol);
			index = writeLow(samples, index, pulsesPerSymbol);
			index = writeHigh(samples, index, pulsesPerSymbol);
		}

		return index;

	}

	// 按照采集率换算成 1bit（0/1） 占用的采样点数
	private int unitsPerBit(int baudrate, int samplerate) {
		int ret = -1;

		// MODE_0 follows the rate (44100→24, 22050→12, 11025→6) and gives -1 at any other rate.
		// MODE_3 is 6 at every rate. Any other mode gives -1, which makes encode and both preamble
		// builders return null.
		switch (baudrate) {
			case MODE_0://3675bps
				if (samplerate == RATE_44100) {
					ret = UNITS_24;
				} else if (samplerate == RATE_22050) {
					ret = UNITS_12;
				} else if (samplerate == RATE_11025) {
					ret = UNITS_6;
				} else {
					break;
				}
				break;
			case MODE_3:
				ret = UNITS_6;
				break;
		}
		return ret;
	}

	/**
	 * The third argument is a MODE_ constant, and data must be non-null.
	 */
	public short[] encode(byte[] data, int samplerate, int baudrate) {
		Profiler.markEncodeStart();
		int pulses_per_symbol = unitsPerBit(baudrate, samplerate);

		if (pulses_per_symbol == -1)
			return null;

		short[] samples = new short[calcLength(data.length, pulses_per_symbol)];
		int index = 0;
		int pulses = 0;
		int counter = 0;

		// bytes are written in blocks of up to 4 bytes each
		index = writePreamble(samples, index, pulses_per_symbol);//写01替换二进制
		// Even empty data gets one start symbol, as calcLength assumes.
		do {
			index = writeStartSymbol(samples, index, pulses_per_symbol);

			for (pulses = 0; pulses < 4 && counter < data.length; pulses++, counter++) {
				index = writeByte(data[counter], samples, index,
						pulses_per_symbol);// data数组中的字节位压缩到sample数组中的bit位
			}

		} while (counter < data.length);

		index = writeStopSymbol(samples, index, pulses_per_symbol);

		index = writeTail(samples, index, pulses_per_symbol);

		Profiler.markEncodeEnd();
		return samples;
	}

	/**
	 *
	 * 前置符，用于解码线程同步
	 */
	public short[] createPreambleFrame( int baudrate, int samplerate) {
		// A sync frame of preamble, start symbol, one 0 bit and stop symbol, sized as
		// preambleUnits plus 6 symbols (2 + 1 + 3). Arguments are (mode, sample rate).
		int pulses_per_symbol = unitsPerBit(baudrate, samplerate);

		if (pulses_per_symbol == -1)
			return null;

		int frameSize = preambleUnits  * pulses_per_symbol;

		// start symbol + 1 bit + stop symbol
		frameSize += pulses_per_symbol * 6;

		short[] samples = new short[frameSize];
		int index = 0;

		index = 0;

		index = writePreamble(samples, index, pulses_per_symbol);

		index = writeStartSymbol(samples, index, pulses_per_symbol);

		index = writeBitLevel(0, samples, index, pulses_per_symbol);

		index = writeStopSymbol(samples, index, pulses_per_symbol);

		return samples;
	}

	/**
	 * Same as createPreambleFrame except that the single data bit is 1, so it does not change
	 * level at its boundary.
	 */
	public short[] createPreambleFrameAlt(int baudrate, int samplerate) {
		int pulses_per_symbol = unitsPerBit(baudrate, samplerate);

		if (pulses_per_symbol == -1)
			return null;

		int frameSize = preambleUnits  * pulses_per_symbol;

		// start symbol + 1 bit + stop symbol
		frameSize += pulses_per_symbol * 6;

		short[] samples = new short[frameSize];
		int index = 0;
		index = 0;
		index = writePreamble(samples, index, pulses_per_symbol);
		index = writeStartSymbol(samples, index, pulses_per_symbol);
		index = writeBitLevel(1, samples, index, pulses_per_symbol);
		index = writeStopSymbol(samples, index, pulses_per_symbol);
		return samples;
	}

}
