/*
 * Turns bytes into a two-level square wave where each bit is one period of samplesPerBit samples
 * split into halves. The previous sample is compared only with HIGH_LEVEL: a 0 bit starts at the
 * other level, a 1 bit continues it, and both change level halfway. encodeFrame writes SYNC_LENGTH
 * zero bits, then groups of up to four bytes each behind a start bit, one stop pattern and a
 * trailer of zero bits and silence. calcBufferSize sizes the array for that layout, and
 * encodeTone0 and encodeTone1 build a one-bit frame the same way.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.II.util.PerfTimer;

public class WaveEncoder {

    /* lead length and tail length for protocol */
    public static int LEAD_LENGTH = 100;
    public static int TAIL_LENGTH = 100;
    /**
     * Number of zero bits writePreamble writes at the front; calcBufferSize reserves the same
     * count.
     */
    public static int SYNC_LENGTH = 64;
    /**
     * Number of bit periods in the trailer, split 70% zero bits and 30% silent periods. Odd tenths
     * round down, so 305 writes 213 + 91 = 304 periods against 305 reserved, and the unused
     * samples stay 0.
     */
    public static int PREAMBLE_LENGTH = 300;
    public static int LEAD_OFFSET = 0;
    public static int TAIL_OFFSET = 0;


    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;

    public static final int RATE_44100 = 44100;
    public static final int RATE_22050 = 22050;
    public static final int RATE_11025 = 11025;

    /**
     * Samples per bit period: 6 for 11025 Hz in mode 0 and for any rate in mode 3, 12 for 22050 Hz
     * and 24 for 44100 Hz.
     */
    public static final int SAMPLES_6 = 6;
    public static final int SAMPLES_44100 = 24;
    public static final int SAMPLES_22050 = 12;

    /**
     * 0x3FFF is 16383 and (short)0xC000 is -16384. Since level choices compare the last sample
     * against HIGH_LEVEL, the two levels must differ from each other and from the 0 used for
     * silence.
     */
    public static short HIGH_LEVEL = (short) 0x3FFF;
    public static short LOW_LEVEL = (short) 0xC000;


    public static short getHighLevel() {
        return HIGH_LEVEL;
    }

    /**
     * Static, so a new level applies to every later encoding by any instance.
     */
    public static void setHighLevel(short level) {
        HIGH_LEVEL = level;
    }

    public static short getLowLevel() {
        return LOW_LEVEL;
    }

    public static void setLowLevel(short level) {
        LOW_LEVEL = level;
    }

    /**
     * Counts bit periods of sampleCount samples: SYNC_LENGTH for the lead, 2 per group of up to
     * four bytes for the start bit, 8 per byte, 3 for the stop and PREAMBLE_LENGTH for the
     * trailer. For 5 bytes at 12 samples that is 768 + (24 + 384) + (24 + 96) + 36 + 3600 = 4932.
     * Empty data still reserves one start bit, matching encodeFrame's do-while.
     */
    private int calcBufferSize(int dataSize, int sampleCount) {
        int ret = 0;
        int index = 0;
        ret += sampleCount * SYNC_LENGTH;
        do {
            ret += 2 * sampleCount;
            for (int j = 0; j < 4 && index < dataSize; j++, index++) {
                ret += sampleCount * 8;
            }
        } while (index < dataSize);
        ret += 3 * sampleCount;
        ret += sampleCount * PREAMBLE_LENGTH;

        return ret;
    }

    /**
     * Writes LOW_LEVEL for the first length/2 samples and HIGH_LEVEL for the rest; with an odd
     * length the second half gets the extra sample (7 gives 3 + 4).
     */
    private int fillHighLow(short[] buf, int offset, int length) {
        int half = length / 2;
        for (int i = 0; i < length; i++) {
            if (i < half) {
                buf[offset + i] = LOW_LEVEL;
            } else {
                buf[offset + i] = HIGH_LEVEL;
            }
        }
        return offset + length;
    }

    /**
     * Writes length samples of 0, since both halves get the same value.
     */
    private int fillSilence(short[] buf, int offset, int length) {
        int half = length / 2;
        for (int i = 0; i < length; i++) {
            if (i < half) {
                buf[offset + i] = 0;
            } else {
                buf[offset + i] = 0;
            }
        }
        return offset + length;
    }

    /**
     * Writes HIGH_LEVEL for the first length/2 samples and LOW_LEVEL for the rest.
     */
    private int fillLowHigh(short[] buf, int offset, int length) {
        int half = length / 2;
        for (int i = 0; i < length; i++) {
            if (i < half) {
                buf[offset + i] = HIGH_LEVEL;
            } else {
                buf[offset + i] = LOW_LEVEL;
            }
        }
        return offset + length;
    }

    private int fillHigh(short[] buf, int offset, int length) {
        for (int i = 0; i < length; i++) {
            buf[offset + i] = HIGH_LEVEL;
        }
        return offset + length;
    }

    private int fillLow(short[] buf, int offset, int length) {
        for (int i = 0; i < length; i++) {
            buf[offset + i] = LOW_LEVEL;
        }
        return offset + length;
    }

    /**
     * 转换1bit
     *
     * @param bit    位 1 或 0， 当前bit转换
     * @param buf    输出缓冲
     * @param offset 偏移量
     * @param length 长度
     * @return 写入后的偏移量
     */
    private int writeBit(int bit, short[] buf, int offset, int length) {
        // At offset 0 there is no previous sample, so the period is LOW then HIGH whatever the
        // bit.
        if (offset == 0) {
            return fillHighLow(buf, offset, length);
        }

        // After a HIGH sample, a 0 writes LOW then HIGH, changing at the boundary, and a 1 writes
        // HIGH then LOW, continuing HIGH for the first half. A silent 0 sample counts as not HIGH.
        if (bit == 0) {
            if (buf[offset - 1] == HIGH_LEVEL) {
                return fillHighLow(buf, offset, length);
            }
            return fillLowHigh(buf, offset, length);
        }

        if (buf[offset - 1] == HIGH_LEVEL) {
            return fillLowHigh(buf, offset, length);
        }

        return fillHighLow(buf, offset, length);
    }

    /**
     * 转换1byte
     *
     * @param data   1byte
     * @param buf    输出缓冲
     * @param offset 偏移量
     * @param length 长度
     * @return 写入后的偏移量
     */
    private int writeByte(byte data, short[] buf, int offset, int length) {
        // Least significant bit first, so 0x05 gives 1, 0, 1 and then five 0 bits. The shift
        // sign-extends the promoted byte, but only the low bit is read in each of the 8 passes.
        for (int i = 0; i < 8; i++) {
            if ((1 & data) == 1) {
                offset = writeBit(1, buf, offset, length);
            } else {
                offset = writeBit(0, buf, offset, length);
            }
            data >>= 1;
        }
        return offset;
    }

    private int writePreamble(short[] buf, int offset, int length) {
        // SYNC_LENGTH zero bits, which make a steady alternation with a level change every half
        // period.
        for (int i = 0; i < SYNC_LENGTH; i++) {
            offset = writeBit(0, buf, offset, length);
        }
        return offset;
    }

    private int writeSync(short[] buf, int offset, int length) {
        // Integer division: with PREAMBLE_LENGTH 300 this writes 210 zero bits and then 90 silent
        // periods.
        for (int i = 0; i < (PREAMBLE_LENGTH * 7) / 10; i++) {
            offset = writeBit(0, buf, offset, length);
        }
        for (int i = 0; i < (PREAMBLE_LENGTH * 3) / 10; i++) {
            offset = fillSilence(buf, offset, length);
        }
        return offset;
    }

    private int writeStartBit(short[] buf, int offset, int length) {
        // a full period at the level opposite to the previous sample
        if (buf[offset - 1] == HIGH_LEVEL) {
            return writeBit(0, buf, fillLow(buf, offset, length), length);
        }
        return writeBit(0, buf, fillHigh(buf, offset, length), length);
    }

    private int writeStopBit(short[] buf, int offset, int length) {
        // three full periods, alternating from the level opposite to the previous sample
        if (buf[offset - 1] == HIGH_LEVEL) {
            offset = fillLow(buf, offset, length);
            offset = fillHigh(buf, offset, length);
            return fillLow(buf, offset, length);
        }

        offset = fillHigh(buf, offset, length);
        offset = fillLow(buf, offset, length);
        return fillHigh(buf, offset, length);
    }

    /**
     * MODE_1, MODE_2 and any mode-0 rate other than the three listed return -1, which every encode
     * method turns into a null result.
     */
    private int samplesPerBit(final int mode, final int sampleRate) {
        switch (mode) {
            case MODE_0:
                if (sampleRate == RATE_11025) {
                    return SAMPLES_6;
                } else if (sampleRate == RATE_22050) {
                    return SAMPLES_22050;
                } else if (sampleRate == RATE_44100) {
                    return SAMPLES_44100;
                }
                break;
            case MODE_3:
                return SAMPLES_6;
            default:
                break;
        }

        return -1;
    }

    /**
     * 采样数据帧，数据经过采样变成波形
     *
     * @param data       数据
     * @param sampleRate 采样率
     * @param mode       模式
     *
     * @return 输出波形
     */
    public short[] encodeFrame(final byte[] data, final int sampleRate, final int mode) {
        PerfTimer.beginEncode();
        int samplesPerBit = samplesPerBit(mode, sampleRate);
        if (samplesPerBit == -1) {
            return null;
        }
        int offset = 0;
        // Sized by calcBufferSize for exactly the periods the writers below add.
        short[] ret = new short[calcBufferSize(data.length, samplesPerBit)];
        offset = writePreamble(ret, offset, samplesPerBit);
        int i = 0;
        do {

            // Each group of up to four bytes gets its own start bit, so a 9-byte frame has groups
            // of 4, 4 and 1.
            offset = writeStartBit(ret, offset, samplesPerBit);

            for (int j = 0; j < 4 && i < data.length; j++, i++) {
                offset = writeByte(data[i], ret, offset, samplesPerBit);
            }
        } while (i < data.length);
        // A single stop pattern follows all groups, then the trailer.
        offset = writeStopBit(ret, offset, samplesPerBit);

        offset = writeSync(ret, offset, samplesPerBit);

        PerfTimer.endEncode();
        return ret;
    }

    public short[] encodeTone0(final int mode, final int sampleRate) {
        int samplesPerBit = samplesPerBit(mode, sampleRate);
        if (samplesPerBit == -1) {
            return null;
        }
        int offset = 0;
        // SYNC_LENGTH periods for the lead plus 6: 2 for the start bit, 1 for the data bit and 3
        // for the stop.
        short[] ret = new short[samplesPerBit * SYNC_LENGTH + samplesPerBit * 6];
        offset = writePreamble(ret, offset, samplesPerBit);
        offset = writeStartBit(ret, offset, samplesPerBit);
        offset = writeBit(0, ret, offset, samplesPerBit);
        offset = writeStopBit(ret, offset, samplesPerBit);
        return ret;
    }

    public short[] encodeTone1(final int mode, final int sampleRate) {
        int samplesPerBit = samplesPerBit(mode, sampleRate);
        if (samplesPerBit == -1) {
            return null;
        }
        int offset = 0;
        short[] ret = new short[samplesPerBit * SYNC_LENGTH + samplesPerBit * 6];
        offset = writePreamble(ret, offset, samplesPerBit);
        offset = writeStartBit(ret, offset, samplesPerBit);
        // Same layout as encodeTone0, except that the single data bit is 1.
        offset = writeBit(1, ret, offset, samplesPerBit);
        offset = writeStopBit(ret, offset, samplesPerBit);
        return ret;
    }

}
