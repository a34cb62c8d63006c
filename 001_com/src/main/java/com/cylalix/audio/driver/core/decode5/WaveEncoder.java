/*
 * Turns bytes into 16-bit sample arrays for the audio sender. Every bit changes level at its
 * middle, and a zero bit also changes level at its start, so each bit is drawn by comparing with
 * the sample written just before it. encodeData sizes the array with countSamples, then writes 64
 * sync zeros, a start bit before each group of up to four bytes, the bytes least significant bit
 * first, a stop bit and a trailer. The two tone methods write a single bit the same way, and all
 * the helpers take and return the write offset.
 */
package com.cylalix.audio.driver.core.decode5;

import com.cylalix.audio.driver.core.engine.util.Timing;

public class WaveEncoder {
    public static int PREAMBLE_SYMBOLS;
    public static int IDLE_SYMBOLS;
    public static int SYNC_BITS;
    public static int TRAILER_SAMPLES;
    public static int LOW_BAUD_PREAMBLE;
    public static int HIGH_BAUD_PREAMBLE;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int RATE_44100 = 0xAC44;
    public static final int RATE_22050 = 0x5622;
    public static final int RATE_11025 = 0x2B11;
    public static final int SYMBOLS_11025 = 6;
    public static final int SYMBOLS_44100 = 24;
    public static final int SYMBOLS_22050 = 12;
    /**
     * Amplitudes of the two levels. writeTransition tells high from low only by equality with
     * HIGH_LEVEL, so silence and LOW_LEVEL both count as low.
     */
    public static short HIGH_LEVEL;
    public static short LOW_LEVEL;

    static {
        WaveEncoder.PREAMBLE_SYMBOLS = 100;
        WaveEncoder.IDLE_SYMBOLS = 100;
        WaveEncoder.SYNC_BITS = 64;
        WaveEncoder.TRAILER_SAMPLES = 300;
        WaveEncoder.LOW_BAUD_PREAMBLE = 0;
        WaveEncoder.HIGH_BAUD_PREAMBLE = 0;
        WaveEncoder.HIGH_LEVEL = 16383;
        WaveEncoder.LOW_LEVEL = -16384;
    }

    public static short getHighLevel() {
        return WaveEncoder.HIGH_LEVEL;
    }

    public static void setHighLevel(short level) {
        WaveEncoder.HIGH_LEVEL = level;
    }

    public static short getLowLevel() {
        return WaveEncoder.LOW_LEVEL;
    }

    public static void setLowLevel(short level) {
        WaveEncoder.LOW_LEVEL = level;
    }

    // Number of samples needed for sync bits, one start bit per group of 4 bytes, the data bits, the stop bit and the trailer.
    private int countSamples(int length, int symbols) {
        // With 5 bytes at 24 samples per bit: 1536 for sync, two start bits of 48, 960 for data,
        // 72 for the stop bit and 7200 for the trailer, 9864 in all.
        int total = WaveEncoder.SYNC_BITS * symbols + 0;
        int trailer = WaveEncoder.TRAILER_SAMPLES * symbols;
        int startBit = symbols * 2;
        int stopBit = symbols * 3;
        int byteIndex = 0;
        // The do-while counts one start bit even for empty data, matching encodeData, which then
        // writes one start bit and no bytes.
        do {
            total += startBit;
            int groupIndex = 0;
            for (; groupIndex < 4 && byteIndex < length; byteIndex++, groupIndex++) {
                total += symbols * 8;
            }
        }

        while ((byteIndex < length));
        return total + stopBit + trailer;
    }

    /**
     * Half the bit low, then high; with an odd count the high half gets the extra sample.
     */
    private int writeLowThenHigh(short[] samples, int offset, int symbols) {
        int index;
        int count = symbols;
        for (index = 0; index < count; ++index) {
            if (index < count / 2) {
                samples[offset + index] = WaveEncoder.LOW_LEVEL;
            } else {
                samples[offset + index] = WaveEncoder.HIGH_LEVEL;
            }
        }

        return offset + count;
    }

    /**
     * Writes one bit length of zero samples, which writeTransition later reads as low.
     */
    private int writeSilence(short[] samples, int offset, int symbols) {
        int index;
        int count = symbols;
        for (index = 0; index < count; ++index) {
            if (index < count / 2) {
                samples[offset + index] = 0;
            } else {
                samples[offset + index] = 0;
            }
        }

        return offset + count;
    }

    private int writeHighThenLow(short[] samples, int offset, int symbols) {
        int index;
        int count = symbols;
        for (index = 0; index < count; ++index) {
            if (index < count / 2) {
                samples[offset + index] = WaveEncoder.HIGH_LEVEL;
            } else {
                samples[offset + index] = WaveEncoder.LOW_LEVEL;
            }
        }

        return offset + count;
    }

    private int writeHighRun(short[] samples, int offset, int symbols) {
        int index;
        int count = symbols;
        for (index = 0; index < count; ++index) {
            samples[offset + index] = WaveEncoder.HIGH_LEVEL;
        }

        return offset + count;
    }

    private int writeLowRun(short[] samples, int offset, int symbols) {
        int index;
        int count = symbols;
        for (index = 0; index < count; ++index) {
            samples[offset + index] = WaveEncoder.LOW_LEVEL;
        }

        return offset + count;
    }

    /**
     * At offset 0 there is no previous sample, so the bit starts low. A one bit keeps the previous
     * level through its first half. A zero bit flips it, so after a high sample a zero writes low
     * then high.
     */
    private int writeTransition(int bit, short[] bitStream, int streamOffset, int bitSize) {
        if (streamOffset == 0) {
            return this.writeLowThenHigh(bitStream, streamOffset, bitSize);
        }

        if (bit != 0) {
            if (bitStream[streamOffset - 1] == WaveEncoder.HIGH_LEVEL) {
                return this.writeHighThenLow(bitStream, streamOffset, bitSize);
            }

            return this.writeLowThenHigh(bitStream, streamOffset, bitSize);
        }

        if (bitStream[streamOffset - 1] == WaveEncoder.HIGH_LEVEL) {
            return this.writeLowThenHigh(bitStream, streamOffset, bitSize);
        }

        return this.writeHighThenLow(bitStream, streamOffset, bitSize);
    }

    private int writeByte(byte sourceByte, short[] data, int offset, int bits) {
        int bitIndex = 0;
        while (bitIndex < 8) {
            // Only bit 0 is tested each pass, and the shift moves the next bit down, so the byte
            // goes out least significant bit first.
            if ((sourceByte & 1) == 1) {
                offset = this.writeTransition(1, data, offset, bits);
            } else {
                offset = this.writeTransition(0, data, offset, bits);
            }

            sourceByte >>= 1;
            ++bitIndex;
        }

        return offset;
    }

    private int writeSyncBits(short[] data, int offset, int bits) {
        int index = 0;
        while (index < WaveEncoder.SYNC_BITS) {
            // Sixty-four zero bits give an even square wave with a change every half bit.
            offset = this.writeTransition(0, data, offset, bits);
            ++index;
        }

        return offset;
    }

    /**
     * The trailer is TRAILER_SAMPLES bits long: 210 zero bits that toggle, then 90 bits of
     * silence, matching the trailer counted in countSamples.
     */
    private int writeTrailer(short[] data, int offset, int bits) {
        int index = 0;
        while (index < WaveEncoder.TRAILER_SAMPLES * 7 / 10) {
            offset = this.writeTransition(0, data, offset, bits);
            ++index;
        }

        index = 0;
        while (index < WaveEncoder.TRAILER_SAMPLES * 3 / 10) {
            offset = this.writeSilence(data, offset, bits);
            ++index;
        }

        return offset;
    }

    /**
     * Reads the sample before offset, so at least one bit must already be written. It holds the
     * opposite of that level for a full bit, then adds a zero bit, two bits in all.
     */
    private int writeStartBit(short[] data, int offset, int bits) {
        if (data[offset - 1] == WaveEncoder.HIGH_LEVEL) {
            return this.writeTransition(0, data, this.writeLowRun(data, offset, bits), bits);
        }

        return this.writeTransition(0, data, this.writeHighRun(data, offset, bits), bits);
    }

    /**
     * Three flat bits that alternate, starting opposite the previous sample, three bits in all as
     * countSamples expects.
     */
    private int writeStopBit(short[] data, int offset, int bits) {
        if (data[offset - 1] == WaveEncoder.HIGH_LEVEL) {
            return this.writeLowRun(data, this.writeHighRun(data, this.writeLowRun(data, offset,
                    bits), bits), bits);
        }

        return this.writeHighRun(data, this.writeLowRun(data, this.writeHighRun(data, offset,
                bits), bits), bits);
    }

    // Samples per bit for the given mode and sample rate, or -1 if the combination is unsupported.
    private int getSymbolsPerBit(int baudRate, int sampleRate) {
        // Mode 3 gives 6 at any rate. Mode 0 gives 24, 12 or 6 for 44100, 22050 or 11025. Every
        // other pair gives -1.
        int symbols = -1;
        if (baudRate != MODE_THREE) {
            if (baudRate != MODE_NORMAL) {
                return symbols;
            }
            if (sampleRate == RATE_44100) {
                return SYMBOLS_44100;
            }
            if (sampleRate == RATE_22050) {
                return SYMBOLS_22050;
            }
            if (sampleRate != RATE_11025) {
                return symbols;
            }
        }
        symbols = SYMBOLS_11025;
        return symbols;
    }

    public short[] encodeData(byte[] data, int sampleRate, int bps) {
        Timing.markEncodeStart();
        int bitSize = this.getSymbolsPerBit(bps, sampleRate);
        if (bitSize == -1) {
            return null;
        }

        // The array must be sized by countSamples with the same bit size, since the writers index
        // it directly.
        short[] bitStream = new short[this.countSamples(data.length, bitSize)];
        int streamOffset = this.writeSyncBits(bitStream, 0, bitSize);
        int dataOffset = 0;
        do {
            streamOffset = this.writeStartBit(bitStream, streamOffset, bitSize);
            int byteIndex = 0;
            // A new start bit goes before every four bytes, so 9 bytes go out as groups of 4, 4
            // and 1.
            while ((byteIndex < 4) && (dataOffset < data.length)) {
                int tempOffset = this.writeByte(data[dataOffset], bitStream, streamOffset, bitSize);
                streamOffset = tempOffset;
                ++dataOffset;
                ++byteIndex;
            }

        } while ((dataOffset < data.length));

        streamOffset = this.writeStopBit(bitStream, streamOffset, bitSize);
        this.writeTrailer(bitStream, streamOffset, bitSize);
        Timing.markEncodeEnd();
        return bitStream;
    }

    public short[] encodeMarkTone(int bps, int sampleRate) {
        int bitSize = this.getSymbolsPerBit(bps, sampleRate);
        if (bitSize == -1) {
            return null;
        }

        // Room for sync plus six bits: two for the start bit, one data bit and three for the stop
        // bit; no trailer follows.
        short[] bitStream = new short[WaveEncoder.SYNC_BITS * bitSize + bitSize * 6];
        int streamOffset = this.writeSyncBits(bitStream, 0, bitSize);
        streamOffset = this.writeStartBit(bitStream, streamOffset, bitSize);
        streamOffset = this.writeTransition(0, bitStream, streamOffset, bitSize);
        this.writeStopBit(bitStream, streamOffset, bitSize);
        return bitStream;
    }

    public short[] encodeSpaceTone(int bps, int sampleRate) {
        int bitSize = this.getSymbolsPerBit(bps, sampleRate);
        if (bitSize == -1) {
            return null;
        }

        short[] bitStream = new short[WaveEncoder.SYNC_BITS * bitSize + bitSize * 6];
        int streamOffset = this.writeSyncBits(bitStream, 0, bitSize);
        streamOffset = this.writeStartBit(bitStream, streamOffset, bitSize);
        // Differs from encodeMarkTone only in sending a one bit instead of a zero.
        streamOffset = this.writeTransition(1, bitStream, streamOffset, bitSize);
        this.writeStopBit(bitStream, streamOffset, bitSize);
        return bitStream;
    }
}
