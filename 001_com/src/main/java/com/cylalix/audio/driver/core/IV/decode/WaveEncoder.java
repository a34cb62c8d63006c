/*
 * Turns bytes into a square-wave sample array and builds short single-bit tones. Each bit takes
 * samplesPerBit samples in two halves at highLevel and lowLevel. A 0 bit flips the level at its
 * start while a 1 bit keeps it, and both flip at mid-bit; the choice comes from reading the
 * previous sample. encode writes a preamble of 0 bits, then groups of up to four bytes each led by
 * a start bit, then a stop bit and a trailer, into an array sized by computeLength.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.Timing;

public class WaveEncoder {

    public static int gapLengthA = 100;
    public static int gapLengthB = 100;
    public static int preambleCount = 64;
    public static int tailLength = 300;
    public static int syncLengthA = 100;
    public static int syncLengthB = 100;
    public static final int BIT_ZERO = 0;
    public static final int BIT_ONE = 1;
    public static final int BIT_TWO = 2;
    public static final int BIT_THREE = 3;
    public static final int RATE_44100 = 44100;
    public static final int RATE_22050 = 22050;
    public static final int RATE_11025 = 11025;
    public static final int SAMPLES_PER_BIT_11025 = 6;
    public static final int SAMPLES_PER_BIT_44100 = 24;
    public static final int SAMPLES_PER_BIT_22050 = 12;
    /**
     * Static and mutable, so a change affects every encoder. The writers compare the previous
     * sample with highLevel, and anything else, silence included, counts as low.
     */
    public static short highLevel = 16383;
    public static short lowLevel = -16384;


    public static short getHighLevel() {
        return highLevel;
    }

    public static void setHighLevel(short highLevel) {
        WaveEncoder.highLevel = highLevel;
    }

    public static short getLowLevel() {
        return lowLevel;
    }

    public static void setLowLevel(short lowLevel) {
        WaveEncoder.lowLevel = lowLevel;
    }

    /**
     * Counts bit periods and scales them by samples per bit. The count is preamble plus
     * tailLength, two per group for the start bit, eight per byte and three for the stop bit.
     * Example: 5 bytes at 24 make two groups, 4 + 40 + 64 + 300 + 3 = 411 periods, or 9864
     * samples.
     */
    private int computeLength(int size, int maxFreq) {
        int result = preambleCount * maxFreq;
        result += tailLength * maxFreq;
        int temp = 0;

        while (true) {
            result += 2 * maxFreq;
            for (int k = 0; k < 4 && temp < size; ++k) {
                result += 8 * maxFreq;
                ++temp;
            }
            if (temp >= size) {
                break;
            }
        }

        return result += 3 * maxFreq;
    }

    /**
     * The first bit/2 samples are low and the rest high, so an odd count such as 5 gives 2 low and
     * 3 high.
     */
    private int writeLowHigh(short[] outData, int index, int bit) {
        int i = index;

        while (i - index < bit) {
            if (i - index < bit / 2) {
                outData[i] = lowLevel;
            } else {
                outData[i] = highLevel;
            }
            ++i;
        }
        return i;
    }

    private int writeSilence(short[] outData, int index, int bit) {
        for (int i = index; i - index < bit; ++i) {
            if (i - index < bit / 2) {
                outData[i] = 0;
            } else {
                outData[i] = 0;
            }
        }
        return index + bit;
    }

    private int writeHighLow(short[] outData, int index, int bit) {
        int i = index;

        while (i - index < bit) {
            if (i - index < bit / 2) {
                outData[i] = highLevel;
            } else {
                outData[i] = lowLevel;
            }
            ++i;
        }
        return i;
    }

    private int writeHigh(short[] outData, int index, int bit) {
        int i = index;

        while (i - index < bit) {
            outData[i] = highLevel;
            ++i;
        }
        return i;
    }

    private int writeLow(short[] outData, int index, int bit) {
        int i = index;

        while (i - index < bit) {
            outData[i] = lowLevel;
            ++i;
        }
        return i;
    }

    /**
     * At index 0 there is no previous sample, so a low-high period is written. After a high
     * sample, a 0 writes low-high and a 1 writes high-low; after a low sample the reverse.
     */
    private int writeLevelBit(int bit, short[] outData, int index, int maxFreq) {
        if (index == 0) {
            return writeLowHigh(outData, index, maxFreq);
        }
        if (bit == 0) {
            if (outData[index - 1] == highLevel) {
                return writeLowHigh(outData, index, maxFreq);
            }
            return writeHighLow(outData, index, maxFreq);
        }

        if (outData[index - 1] == highLevel) {
            return writeHighLow(outData, index, maxFreq);
        }

        return writeLowHigh(outData, index, maxFreq);
    }

    /**
     * Sends the least significant bit first. The signed shift pulls the sign bit in from the left,
     * but in eight passes only the original eight bits reach position 0.
     */
    private int writeByte(byte data, short[] outData, int index, int maxFreq) {
        int currentIndex = index;

        for (int i = 0; i < 8; ++i) {
            if ((data & 0x1) == 1) {
                currentIndex = writeLevelBit(1, outData, currentIndex, maxFreq);
            } else {
                currentIndex = writeLevelBit(0, outData, currentIndex, maxFreq);
            }
            data = (byte) (data >> 1);
        }
        return currentIndex;
    }

    private int writePreamble(short[] outData, int index, int maxFreq) {
        int result = index;

        for (int i = 0; i < preambleCount; ++i) {
            result = writeLevelBit(0, outData, result, maxFreq);
        }
        return result;
    }

    /**
     * Writes 70 percent of tailLength as 0 bits and 30 percent as silence, each by integer
     * division; the default 300 gives 210 and 90. If the parts sum below tailLength, the remaining
     * samples stay zero because new arrays start zeroed.
     */
    private int writeTrailer(short[] outData, int index, int maxFreq) {
        int result = index;

        for (int i = 0; i < tailLength * 7 / 10; ++i) {
            result = writeLevelBit(0, outData, result, maxFreq);
        }
        for (int i = 0; i < tailLength * 3 / 10; ++i) {
            result = writeSilence(outData, result, maxFreq);
        }

        return result;
    }

    /**
     * Reads the sample before index, so some output must come first. It writes one full period
     * opposite that sample's level, then a 0 bit: two periods in all.
     */
    private int writeStartBit(short[] outData, int index, int maxFreq) {
        if (outData[index - 1] == highLevel) {

            return writeLevelBit(0, outData, writeLow(outData, index, maxFreq), maxFreq);
        }
        return writeLevelBit(0, outData, writeHigh(outData, index, maxFreq), maxFreq);
    }

    /**
     * Writes three full-level periods, alternating and starting opposite the last sample, to match
     * the three periods computeLength adds.
     */
    private int writeStopBit(short[] outData, int index, int maxFreq) {
        int result;
        if (outData[index - 1] == highLevel) {

            result = writeHigh(outData, writeLow(outData, index, maxFreq), maxFreq);
            return writeLow(outData, result, maxFreq);
        }
        result = writeHigh(outData, index, maxFreq);
        result = writeLow(outData, result, maxFreq);
        return writeHigh(outData, result, maxFreq);
    }

    /**
     * Mode 0 maps 44100, 22050 and 11025 to 24, 12 and 6. Mode 3 gives 6 at any rate. Other inputs
     * yield -1, which makes each encode method return null.
     */
    private int getSamplesPerBit(int mode, int sampleRate) {
        int returnVar = -1;
        switch (mode) {
            case 0:
                if (sampleRate == RATE_44100) {
                    returnVar = SAMPLES_PER_BIT_44100;
                } else if (sampleRate == RATE_22050) {
                    returnVar = SAMPLES_PER_BIT_22050;
                } else if (sampleRate == RATE_11025) {
                    returnVar = SAMPLES_PER_BIT_11025;
                }
                break;

            case 3:
                returnVar = SAMPLES_PER_BIT_11025;
                break;

        }
        return returnVar;
    }

    public short[] encode(byte[] data, int sampleRate, int mode) {
        short[] outData;
        Timing.markEncodeStart();

        int samplesPerBit = getSamplesPerBit(mode, sampleRate);
        if (samplesPerBit == -1) {
            return null;
        } else {

            outData = new short[computeLength(data.length, samplesPerBit)];
            int currentIndex = 0;
            int byteCount = 0;
            currentIndex = writePreamble(outData, currentIndex, samplesPerBit);
            // The do-while writes one start bit even for empty data, matching the single group
            // computeLength counts for size 0.
            do {
                currentIndex = writeStartBit(outData, currentIndex, samplesPerBit);
                for (int i = 0; i < 4 && byteCount < data.length; ++i) {
                    currentIndex = writeByte(data[byteCount], outData, currentIndex, samplesPerBit);
                    ++byteCount;
                }
            } while (byteCount < data.length);

            currentIndex = writeStopBit(outData, currentIndex, samplesPerBit);
            writeTrailer(outData, currentIndex, samplesPerBit);
            Timing.markEncodeEnd();
        }

        return outData;
    }

    public short[] encodeLow(int mode, int sampleRate) {

        short[] outData;
        int samplesPerBit = getSamplesPerBit(mode, sampleRate);
        if (samplesPerBit == -1) {
            return null;
        } else {
            // Sized for preamble, two start-bit periods, one data bit and three stop periods: at
            // 24 samples per bit that is 70 periods, or 1680 samples. The single data bit is 0.
            outData = new short[preambleCount * samplesPerBit + 2 * samplesPerBit + 4 * samplesPerBit];
            int currentIndex = 0;
            currentIndex = writePreamble(outData, currentIndex, samplesPerBit);
            currentIndex = writeStartBit(outData, currentIndex, samplesPerBit);
            currentIndex = writeLevelBit(0, outData, currentIndex, samplesPerBit);
            writeStopBit(outData, currentIndex, samplesPerBit);
        }
        return outData;
    }

    /**
     * Same frame and size as encodeLow, but the single data bit is 1.
     */
    public short[] encodeHigh(int mode, int sampleRate) {

        int samplesPerBit = getSamplesPerBit(mode, sampleRate);
        if (samplesPerBit == -1) {
            return null;
        }

        short[] outData = new short[preambleCount * samplesPerBit + 2 * samplesPerBit + 4 * samplesPerBit];
        int currentIndex = 0;
        currentIndex = writePreamble(outData, currentIndex, samplesPerBit);
        currentIndex = writeStartBit(outData, currentIndex, samplesPerBit);
        currentIndex = writeLevelBit(1, outData, currentIndex, samplesPerBit);
        writeStopBit(outData, currentIndex, samplesPerBit);

        return outData;
    }
}
