/*
 * Byte-level helpers for a framed protocol: a 16-bit checksum that is appended to or checked
 * against data, frames led by a 0xff marker and a type byte, little-endian sample conversion,
 * averaging of neighbouring samples, and hex formatting.
 */
package com.cylalix.audio.driver.core.II.util;

public class ProtocolUtils {
    public static boolean smoothingEnabled = true;//是否打开平滑
    public static String cachedVersion = null;
    public static String sdkVersion = "2.0";
    public static String buildVersion = "2.0R1018";

    /**
     * 计算校验码
     * @param byteString 待校验的数据
     * @param length 待校验的数据长度
     * */
    public static boolean checkCrc(byte[] byteString, int length) {
        // length includes the two trailing checksum bytes. These are compared, low byte first,
        // against the checksum of the bytes before them, so data from appendCrc(data, n) passes
        // with length n + 2.
        if ((byteString == null) || (byteString.length < 2) || (length < 2)
                || (length > byteString.length))
            return false;

        int len = length - 2;
        // Uses the reflected polynomial 0x8408, starts from 0xffff and applies no final inversion,
        // the same as appendCrc.
        char CRC = (char) 0xffff;
        char POLY = (char) 0x8408;
        for (int i = 0; i < len; i++) {
            CRC ^= ((char) (byteString[i] & (char) 0xff));

            for (int j = 0; j < 8; j++) {
                if ((CRC & 0x0001) > 0) {
                    CRC = (char) ((CRC >> 1) ^ POLY);
                } else {
                    CRC = (char) (CRC >> 1);
                }
            }
        }

        boolean ok = ((byte) (CRC & 0x00ff) == byteString[len])
                && ((byte) (CRC >> 8) == byteString[length - 1]);

        return ok;
    }

    public static byte[] appendCrc(byte[] byteString, int length) {
        // Returns a new array of length + 2 holding the first length bytes, then the checksum low
        // byte and high byte.
        if ((byteString == null) || (length > byteString.length) || (length < 1))
            return null;
        byte[] result = new byte[length + 2];

        char crc = (char) 0xffff;
        char polynom = (char) 0x8408;

        for (int i = 0; i < length; i++) {
            crc ^= (char) (byteString[i] & (char) 0xff);

            for (int j = 0; j < 8; j++) {
                if ((crc & (char) 0x0001) != (char) 0)
                    crc = (char) ((crc >> 1) ^ polynom);
                else
                    crc >>= 1;
            }
        }

        System.arraycopy(byteString, 0, result, 0, length);

        result[length] = (byte) (crc & (char) 0xff);
        result[length + 1] = (byte) ((crc >> 8) & (char) 0xff);

        return result;
    }

    /** 构造一条完整的协议命令,用0xff拼接命令字和数据区 */
    public static byte[] buildFrame(byte[] cmd, int nBytes, byte protocolType) {
        byte[] protocol = new byte[nBytes + 2];
        protocol[0] = (byte) 0xff;
        protocol[1] = protocolType;
        System.arraycopy(cmd, 0, protocol, 2, nBytes);

        return protocol;
    }

    /** 鉴别第二个字节的协议类型 */
    public static boolean isFrameType(byte type, byte[] data) {
        // At least three bytes are needed, so a frame holding only the two header bytes does not
        // match.
        return (data != null && data.length > 2
                && type == data[1]);
    }

    /** 两个字节转成short */
    public static short toShort(byte ch1, byte ch2) {
        // ch1 is the low byte and ch2 the signed high byte. For example, 0x34, 0x12 gives 0x1234,
        // and 0x00, 0x80 gives -32768.
        return (short) ((ch1 & 0xff) | (ch2 << 8));
    }

    /**
     * 平滑: 相邻两个采样取平均
     * */
    public static void smoothSamples(short[] samples, int start, int end) {
        if (!smoothingEnabled) return;

        // Each step reads samples[i + 1] before it is rewritten, so original neighbours are
        // averaged and the sample at end - 1 keeps its value; [2, 4, 8] becomes [3, 6, 8]. The
        // shift rounds down, so -1 and -2 average to -2.
        for (int i = start; i < end - 1; i++) {
            samples[i] = (short) ((samples[i] + samples[i + 1]) >> 1);
        }
    }

    /** 从一个byte数组的前n个进行hex格式化 */
    public static String bytesToHex(byte[] b, int length) {
        String str = "";
        StringBuilder result = new StringBuilder("");
        // Returns null for a null or empty array or a non-positive length. Otherwise each byte
        // gives two lowercase digits, so 10 becomes "0a".
        if (b != null && b.length > 0 && length > 0) {
            for (int i = 0; i < length; i++) {
                str = Integer.toHexString(b[i] & 0xff);
                if (str.length() < 2) {
                    result.append(0);
                }
                result.append(str);
            }
        } else
            return null;
        return result.toString();
    }
}
