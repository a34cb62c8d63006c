/*
 * Turns a byte frame into 16-bit audio samples with a two-level line code: each bit is one period
 * split into halves, where a 0 flips level at its start and middle and a 1 only in the middle.
 * modulate sizes the buffer with countSamples, then writes a preamble of zero symbols, a
 * transition before each group of up to four bytes, each byte low bit first, a three-period tail
 * and a guard of zero symbols and silence. generateHeader and generateTrailer build short frames
 * differing only in their last symbol. Each writer returns the next index, and several read the
 * previous sample to choose the phase.
 */
package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.util.TimeStats;

/**
 * @ClassName: Modulator
 * @Description: TODO(编码)
 * 
 */
public class Modulator {
	public static int leadInSymbols = 100;
	public static int leadOutSymbols = 100;
	/**
	 * headerSymbols sets the preamble length; totalSymbols sets the guard length, split 70/30 into
	 * zero symbols and silence.
	 */
	public static int headerSymbols = 64;
	public static int totalSymbols = 300;
	public static int zeroPad = 0;
	public static int extraPad = 0;
	public static final int MODE_ZERO = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;

	// sampling rates
	public static final int RATE_44100 = 44100;
	public static final int RATE_22050 = 22050;
	public static final int RATE_11025 = 11025;

	// samples Per Bit
	public static final int SAMPLES_PER_BIT_11025 = 6;
	public static final int SAMPLES_PER_BIT_44100 = 24;
	public static final int SAMPLES_PER_BIT_22050 = 12;

	// technically half of maximal value
	public static short highLevel = Short.MAX_VALUE / 2;
	public static short lowLevel = Short.MIN_VALUE / 2;

	public static short getHighLevel() {
		return highLevel;
	}

	/**
	 * @Methods Name setHighLevel
	 * @Description TODO(设置音频信号高电平)
	 * @param level
	 */
	public static void setHighLevel(short level) {
		highLevel = level;
	}

	public static short getLowLevel() {
		return lowLevel;
	}

	/**
	 * @Methods Name setLowLevel
	 * @Description TODO(设置音频信号低电平)
	 * @param level
	 */
	public static void setLowLevel(short level) {
		lowLevel = level;
	}

	/**
	 * @Methods Name countSamples @param bytes标准：共n bytes data，每4个byte data前插入2个符号的过渡
	 *          @param samplesPerBit
	 *          samplesPerBit:11025=6,22050=12,44100=24
	 */
	private int countSamples(int bytes, int samplesPerBit) {
		int total = 0;
		total += samplesPerBit * headerSymbols;
		total += samplesPerBit * totalSymbols;
		int count = 0;
		do {
			total += samplesPerBit * 2;
			// up to 4 bytes after each transition
			int group = 0;
			while (group < 4 && count < bytes) {
				total += samplesPerBit * 8;
				count += 1;
				group += 1;
			}
		} while (count < bytes);
		// tail
		total += 3 * samplesPerBit;
		return total;
	}

	private int writeLowHigh(short[] ba, int i, int samplesPerBit) {
		int count = samplesPerBit;
		for (int k = 0; k < count; k++) {
			if (k < count / 2) {
				ba[i + k] = lowLevel;
			} else {
				ba[i + k] = highLevel;
			}
		}
		return i + count;
	}

	/**
	 * Writes one bit period of zeros; used only for the guard's silent part.
	 */
	private int writeSilence(short[] ba, int i, int samplesPerBit) {
		int count = samplesPerBit;
		for (int k = 0; k < count; k++) {
			if (k < count / 2) {
				ba[i + k] = 0;
			} else {
				ba[i + k] = 0;
			}
		}
		return i + count;
	}

	/**
	 * @Methods Name writeHighLow
	 * @Description TODO(写入高低电平)
	 * @param ba
	 * @param i
	 * @param samplesPerBit（采样率/线路传输频率）
	 * @returns
	 */
	private int writeHighLow(short[] ba, int i, int samplesPerBit) {
		int count = samplesPerBit;
		for (int k = 0; k < count; k++) {
			if (k < count / 2) {
				ba[i + k] = highLevel;
			} else {
				ba[i + k] = lowLevel;
			}
		}
		return i + count;
	}

	private int writeHigh(short[] ba, int i, int samplesPerBit) {
		int count = samplesPerBit;
		for (int k = 0; k < count; k++) {
			ba[i + k] = highLevel;
		}
		return i + count;
	}

	private int writeLow(short[] ba, int i, int samplesPerBit) {
		int count = samplesPerBit;
		for (int k = 0; k < count; k++) {
			ba[i + k] = lowLevel;
		}
		return i + count;
	}

	/**
	 * @Methods Name writeSymbol
	 * @Description TODO(写入symbol值)
	 * @param b
	 * @param ba
	 * @param i
	 * @param samplesPerBit
	 * @return
	 */
	private int writeSymbol(int b, short[] ba, int i, int samplesPerBit) {
		// With nothing before it, the first symbol starts low. A 0 starts opposite the previous
		// sample, flipping at the boundary, and ends at the prior level; a 1 continues the
		// previous level, flips only mid-period and ends at the other level.
		if (i == 0) {
			return writeLowHigh(ba, i, samplesPerBit);
		}
		if (b == 0) {
			if (ba[i - 1] == highLevel) {
				return writeLowHigh(ba, i, samplesPerBit);
			} else {
				return writeHighLow(ba, i, samplesPerBit);
			}

		} else {
			if (ba[i - 1] == highLevel) {
				return writeHighLow(ba, i, samplesPerBit);
			} else {
				return writeLowHigh(ba, i, samplesPerBit);
			}
		}
	}

	private int writeByte(byte b, short[] ba, int i, int samplesPerBit) {
		// Low bit first; the arithmetic shift on a negative byte only fills bits beyond the eight
		// that are read.
		for (int j = 0; j < 8; j++) {
			if ((b & 0x01) == 0x01) {
				i = writeSymbol(1, ba, i, samplesPerBit);
			} else {
				i = writeSymbol(0, ba, i, samplesPerBit);
			}
			b = (byte) (b >> 1);
		}
		return i;
	}

	/**
	 * @Methods Name writePreamble
	 * @Description TODO(前导：写入全0数据)
	 * @param ba
	 * @param i
	 * @param samplesPerBit
	 * @return
	 */
	private int writePreamble(short[] ba, int i, int samplesPerBit) {
		for (int loop = 0; loop < headerSymbols; loop++) {
			i = writeSymbol(0, ba, i, samplesPerBit);
		}
		return i;
	}

	/**
	 * @Methods Name writeGuard
	 * @Description TODO(后导：前70%为0数据，后30%为静音)
	 * @param ba
	 * @param i
	 * @param samplesPerBit
	 * @return
	 */
	private int writeGuard(short[] ba, int i, int samplesPerBit) {
		// With totalSymbols 300 this is 210 zero symbols then 90 silent periods; for other totals
		// the integer parts can sum to less than totalSymbols, leaving unwritten zeros at the end,
		// never more.
		for (int loop = 0; loop < totalSymbols * 7 / 10; loop++) {
			i = writeSymbol(0, ba, i, samplesPerBit);
		}
		for (int loop = 0; loop < totalSymbols * 3 / 10; loop++) {
			i = writeSilence(ba, i, samplesPerBit);
		}
		return i;
	}

	private int writeTransition(short[] ba, int i, int samplesPerBit) {
		// Reads ba[i - 1], so it needs a sample before it, which the preamble provides while
		// headerSymbols is above 0. A flat period at the opposite level, then a 0 symbol: two
		// periods, as countSamples expects.
		if (ba[i - 1] == highLevel) {
			i = writeLow(ba, i, samplesPerBit);
			i = writeSymbol(0, ba, i, samplesPerBit);
		} else {
			i = writeHigh(ba, i, samplesPerBit);
			i = writeSymbol(0, ba, i, samplesPerBit);
		}
		return i;
	}

	/**
	 * @Methods Name writeTail
	 * @Description TODO(写末尾)
	 * @param ba
	 * @param i
	 * @param samplesPerBit
	 * @return
	 */
	private int writeTail(short[] ba, int i, int samplesPerBit) {
		// Three flat periods alternating from the level opposite the last sample, giving edges a
		// full period apart.
		if (ba[i - 1] == highLevel) {
			i = writeLow(ba, i, samplesPerBit);
			i = writeHigh(ba, i, samplesPerBit);
			i = writeLow(ba, i, samplesPerBit);
		} else {
			i = writeHigh(ba, i, samplesPerBit);
			i = writeLow(ba, i, samplesPerBit);
			i = writeHigh(ba, i, samplesPerBit);
		}
		return i;
	}

	/**
	 * @param mode
	 * @param sampleRate
	 * @return samplePerBit: mode 0: 11025→6,22050→12,44100→24; mode 3: 6; otherwise -1
	 */
	private int samplesPerBit(int mode, int sampleRate) {
		// Half of each result matches the windowLength of the decoder DecodeFactory picks for the
		// same pair, e.g. mode 0 at 44100 gives 24 here and 12 for Decoder3675.
		int samplesPerBit = -1;
		switch (mode) {
		case MODE_ZERO:
			switch (sampleRate) {
			case RATE_44100:
				samplesPerBit = SAMPLES_PER_BIT_44100;
				break;
			case RATE_22050:
				samplesPerBit = SAMPLES_PER_BIT_22050;
				break;
			case RATE_11025:
				samplesPerBit = SAMPLES_PER_BIT_11025;
			}
			break;
		case MODE_THREE:
			samplesPerBit = SAMPLES_PER_BIT_11025;
			break;
		case MODE_ONE:
		case MODE_TWO:
		default:
		}
		return samplesPerBit;
	}

	/**
	 * @Methods Name modulate
	 * @Description TODO(编码)
	 * @param bytes
	 *            byte[]字节数组
	 * @param sampleRate
	 *            采样率
	 * @param mode
	 * @return short[]short类型数组音频信号
	 */
	public short[] modulate(byte[] bytes, int sampleRate, int mode) {
		TimeStats.markEncodeStart();
		int samplesPerBit = samplesPerBit(mode, sampleRate);
		if (samplesPerBit == -1) {
			return null;
		}
		// The buffer is sized before writing; every writer advances index by whole periods, so the
		// final index equals count when totalSymbols splits evenly.
		int count = countSamples(bytes.length, samplesPerBit);
		short ba[] = new short[count];
		int index = 0;
		index = writePreamble(ba, index, samplesPerBit);
		int byteIndex = 0;
		do {
			index = writeTransition(ba, index, samplesPerBit);
			int nextFour = 0;
			while (nextFour < 4 && byteIndex < bytes.length) {
				index = writeByte(bytes[byteIndex], ba, index, samplesPerBit);
				byteIndex++;
				nextFour++;
			}
		} while (byteIndex < bytes.length);
		index = writeTail(ba, index, samplesPerBit);
		index = writeGuard(ba, index, samplesPerBit);
		TimeStats.markEncodeEnd();
		return ba;
	}

	public short[] generateHeader(int mode, int sampleRate) {
		int samplesPerBit = samplesPerBit(mode, sampleRate);
		if (samplesPerBit == -1) {
			return null;
		}
		// 64 preamble symbols plus 6: two for the transition, one symbol, three for the tail.
		int count = headerSymbols * samplesPerBit + samplesPerBit * 6;
		short ba[] = new short[count];
		int index = 0;
		index = writePreamble(ba, index, samplesPerBit);
		index = writeTransition(ba, index, samplesPerBit);
		index = writeSymbol(0, ba, index, samplesPerBit);
		index = writeTail(ba, index, samplesPerBit);
		return ba;
	}

	public short[] generateTrailer(int mode, int sampleRate) {
		int samplesPerBit = samplesPerBit(mode, sampleRate);
		if (samplesPerBit == -1) {
			return null;
		}
		int count = headerSymbols * samplesPerBit + samplesPerBit * 6;
		short ba[] = new short[count];
		int index = 0;
		index = writePreamble(ba, index, samplesPerBit);
		index = writeTransition(ba, index, samplesPerBit);
		// Ends with a 1 where generateHeader writes a 0; DecodeManager.sendAck sends this frame.
		index = writeSymbol(1, ba, index, samplesPerBit);
		index = writeTail(ba, index, samplesPerBit);
		return ba;
	}
}
