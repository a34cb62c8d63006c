/*
 * Converts between byte arrays and hex text, and appends a two-byte checksum. Most bad input is
 * reported by a null or empty return, but str2bytes throws NumberFormatException on non-hex
 * characters.
 */
package com.cylalix.tyblelib.utils;

import android.util.Log;

import java.util.Locale;

/**
 * 提供一些与16进制相关的函数
 *
 */
public class HexBytesUtils {
    public static String TAG = "HexBytesUtils";
    public static final String HEX_DIGITS = "0123456789ABCDEF";
    /**
     * 将16进制字符串信息转换成为字节数组
     *
     * @param hexString64
     *            16进制表示的字符串
     * @return 16进制数值对应的字节数组
     */
    public static byte[] hexStringToBytes(String hexString64) {
        // After uppercasing, the whole string is rejected if any character is outside 0-9 and A-F.
        // With an odd length the last character is dropped: "0A1" gives the single byte 0x0A.
        if (hexString64 == null || hexString64.isEmpty()) {
            return null;
        }
        hexString64 = hexString64.toUpperCase(Locale.getDefault());
        int length64 = hexString64.length() >> 1;
        char[] hexChars = hexString64.toCharArray();
        Log.i(TAG, "hexString.length() : " + hexString64.length());
        for (char d : hexChars) {
            if (HEX_DIGITS.indexOf(d) == -1) {
                return null;
            }
        }

        byte[] d = new byte[length64];
        for (int i = 0; i < length64; i++) {
            int pos = i * 2;
            d[i] = (byte) ((hexCharToByte(hexChars[pos]) << 4) | hexCharToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Returns the digit's index, or (byte) -1 for a character outside HEX_DIGITS; hexStringToBytes
     * checks every character before calling this.
     */
    public static byte hexCharToByte(char c) {
        return (byte) HEX_DIGITS.indexOf(c);
    }

    /**
     * Unlike hexStringToBytes, an odd-length string returns null, and parseInt accepts lowercase
     * digits directly.
     */
    public static byte[] str2bytes(String str) {
        int len;

        if (str == null || (len = str.length()) == 0 || len%2!=0) {
            return null;
        }
        byte[] arrs = new byte[len/2];
        StringBuffer sb = new StringBuffer(str);
        for (int i = 0; i < sb.length() - 1; i+=2) {
            int index = i;
            int num = Integer.parseInt(str.substring(i, index+2),16);
            arrs[i/2] = (byte) num;
        }
        return arrs;
    }

    /**
     * 字节数组转换成为16进制字符串
     */
    public static String bytesToHexString(byte[] b) {
        if (b == null) {
            return "";
        }

        StringBuffer a = new StringBuffer();
        for (byte aB : b) {
            if ((aB & 0xFF) < 0x10) {
                a.append('0');
            }
            a.append(Integer.toHexString(aB & 0xFF));
        }
        return a.toString();
    }


    /**
     * Formats only the first length bytes. It returns null, not "", for a null or empty array or a
     * non-positive length, and throws when length exceeds src.length.
     */
    public static String bytesToHexString(byte[] src, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0 || length <= 0) {
            return null;
        }
        for (int i = 0; i < length; i++){
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2){
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Runs a 16-bit checksum starting at 0xFFFF over the first len bytes. It returns a new array
     * of len + 2 bytes with the checksum appended low byte first, and the input is not changed. A
     * null array, a len below 1 or a len beyond the array gives null.
     */
    public static byte[] appendCrc(byte[] adpu, int len) {
        if (adpu == null){
            return null;
        }
        if (len > adpu.length){
            return null;
        }
        if (len < 1) {
            return null;
        }

        char crc = 0xFFFF;
        byte bCHData = 0;
        for (int i = 0; i < len; i++){
            bCHData = (byte)(crc & 0xFF);
            bCHData = (byte)(bCHData ^ adpu[i]);
            // The char type keeps crc an unsigned 16-bit value. Each step folds crc's low byte
            // with the input byte, then mixes that result back into crc by shifts.
            bCHData = (byte)(bCHData ^ (bCHData << 4));
            int value = bCHData & 0xFF;
            crc = (char)(((crc >> 8) ^ (value << 8) ^ (value << 3) ^ (value >> 4)));
        }
        byte[] result = new byte[len + 2];
        System.arraycopy(adpu, 0, result, 0, len);
        result[len++] = (byte)(crc & 0xFF);
        result[len] = (byte)((crc >> 8) & 0xFF);
        return result;
    }
}
