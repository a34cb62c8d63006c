/*
 * Byte and sample helpers for a small framed protocol: hex formatting, a 16-bit CRC appended at
 * the end of a frame and checked there, a two-byte header, and in-place sample smoothing.
 * appendCrc and verifyCrc share the same CRC loop, so the output of appendCrc(buf, n) passes
 * verifyCrc(out, n + 2). wrapPacket puts 0xFF and the header byte in front of the data, which is
 * the layout matchesHeader checks.
 */
package com.cylalix.audio.driver.core.util;

public class ProtocolUtils {

    public static boolean enabled = true;
    public static String VERSION_MAJOR = "2.0";
    public static String address;
    public static String VERSION = "2.0R1018";// 版本

    /**
     * Two lowercase hex digits per byte, zero-padded: {0x0A, 0xFF} gives 0aff. Returns null for a
     * null or empty buffer or a non-positive length.
     */
    public static String toHex(byte[] buffer, int bufferLength) {
        StringBuilder str = new StringBuilder("");
        if (buffer == null || buffer.length <= 0 || bufferLength <= 0) {
            return null;
        }
        for (int j = 0; j < bufferLength; j++) {
            String testStr = Integer.toHexString(buffer[j] & 0xFF);
            if (testStr.length() < 2) {
                str.append(0);
            }
            str.append(testStr);
        }
        return str.toString();
    }

    public static boolean verifyCrc(byte[] buffer, int length) {
        if (buffer == null || buffer.length < 2 || length < 2
                || length > buffer.length)
            return false;

        int crc = 0xffff;
        // The CRC covers every byte before the last two, which must hold it low byte first.
        for (int i = 0; i < length - 2; i++) {
            char tmp;
            byte b = (byte) (buffer[i] ^ (byte) (crc & 0xff));

            // Masking with 0xff keeps only the low 8 bits, so the sign extension of a negative
            // byte does not reach the result, and crc stays within 16 bits.
            tmp = (char) ((b ^ (b << 4)) & 0xff);
            crc = (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4) ^ (crc >> 8);
        }

        if (((byte) (crc & 0xff) == buffer[length - 2])
                && ((byte) (crc >> 8) == buffer[length - 1]))
            return true;

        return false;

    }

    /**
     * Requires at least 3 bytes and compares index 1, where wrapPacket puts the header; a wrapped
     * packet with no data is only 2 bytes long and fails.
     */
    public static boolean matchesHeader(byte header, byte[] buffer) {

        if (buffer == null || buffer.length <= 2 || header != buffer[1])
            return false;

        return true;
    }

    public static short toShort(byte lo, byte hi) {
        // Little-endian: lo 0x34 and hi 0x12 give 0x1234. Only lo is masked, so a hi byte of 0xFF
        // yields a negative sample; with lo 0x00 it gives -256.
        return (short) ((lo & 0xff) | (hi << 8));
    }

    /**
     * Returns a new array of len + 2 bytes: the first len bytes copied, then the CRC low byte and
     * high byte. len 3 gives 5 bytes, with the CRC at indexes 3 and 4.
     */
    public static byte[] appendCrc(byte[] buffer, int len) {
        if (buffer == null || len > buffer.length || len < 1)
            return null;

        int crc = 0xffff;
        for (int i = 0; i < len; i++) {

            char tmp;
            byte b = (byte) (buffer[i] ^ (byte) (crc & 0xff));

            tmp = (char) ((b ^ (b << 4)) & 0xff);
            crc = (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4) ^ (crc >> 8);
        }

        byte[] bufferOut = new byte[len + 2];
        System.arraycopy(buffer, 0, bufferOut, 0, len);
        bufferOut[len] = (byte) (crc & 0xff);
        bufferOut[len + 1] = (byte) ((crc >> 8) & 0xff);
        return bufferOut;
    }

    /**
     * Averages each sample with the next one in place, up to endIndex exclusive. Moving forward
     * means each step reads a neighbour not yet changed, and the last sample stays as it was: 10,
     * 20, 40 becomes 15, 30, 40. The shift rounds toward negative infinity, so -1 and -2 average
     * to -2.
     */
    public static void smooth(short[] buffer, int startIndex, int endIndex) {
        if (!enabled)
            return;

        for (int i = startIndex; i < endIndex - 1; i++) {
            buffer[i] = (short) ((buffer[i] + buffer[i + 1]) >> 1);
        }
    }

    public static byte[] wrapPacket(byte[] data, int length, byte header) {
        byte[] buffer = new byte[2+length];
        buffer[0] = (byte) 0xff;
        buffer[1] = header;
        System.arraycopy(data, 0, buffer, 2, length);
        return buffer;
    }
}
