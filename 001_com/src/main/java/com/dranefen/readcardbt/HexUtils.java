/*
 * Formats bytes as uppercase two-digit hexadecimal text and packs or widens integers. Each byte is
 * masked with 0xFF, so negative bytes read as 128 to 255.
 */
package com.dranefen.readcardbt;

public class HexUtils {
    public static String bytesToHex(byte[] buffer) {
        StringBuffer sb = new StringBuffer(buffer.length);
        String temp;
        for (int i = 0; i < buffer.length; i++) {
            temp = Integer.toHexString(0xFF & buffer[i]);
            // Pads single-digit values so each byte yields exactly two characters; {0x0A,
            // (byte)0xFF} gives "0AFF".
            if (temp.length() < 2) {
                sb.append(0);
            }
            sb.append(temp.toUpperCase());
        }
        return sb.toString();
    }

    public static String byteToHex(byte by) {
        StringBuffer sb = new StringBuffer();
        String temp;
        temp = Integer.toHexString(0xFF & by);
        if (temp.length() < 2) {
            sb.append(0);
        }
        sb.append(temp.toUpperCase());

        return sb.toString();
    }

    /**
     * Keeps only the low 16 bits, high byte first: 0x1234 gives {0x12, 0x34}, and 0x12345 gives
     * {0x23, 0x45}.
     */
    public static byte[] intToBytes(int a) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((a >> 8) & 0xFF);
        bytes[1] = (byte) (a & 0xFF);

        return bytes;
    }


    public static int toUnsignedInt(byte x) {
        // Widens without sign extension, so (byte)-1 becomes 255 rather than -1.
        return ((int) x) & 0xff;
    }
}
