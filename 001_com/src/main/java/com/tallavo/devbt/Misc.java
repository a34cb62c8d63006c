/*
 * Static helpers for the reader link: tagged debug logging, random alphanumeric challenges, hex
 * dumps, single DES decryption and a bitwise CRC-16. They keep no state besides the log tag and
 * one shared SecureRandom, so they may be called in any order. DesDecrypt reports a failure
 * through logD and returns null.
 */
package com.tallavo.devbt;

import android.util.Log;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the reader link: debug log, random challenges, hex dumps, the DES of the handshake
 * and the CRC-16 of card activation.
 */
public class Misc {
    public static final String TAG = "DevBT";

    private static final String RANDOM_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void logD(String msg) {
        Log.d(TAG, msg);
    }

    /** n random ASCII letters and digits, so getBytes() gives n bytes. */
    public static String genRandom(int n) {
        // A negative n makes the StringBuilder constructor throw, and zero gives an empty string.
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** Two uppercase digits per byte of data[off .. off+len). */
    public static String bytesToHex(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) {
            // Masking to 0..255 keeps a negative byte to two digits, so -1 prints as FF.
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    /** DES-ECB decryption of data[off .. off+len) with the 8-byte key; null on failure. */
    public static byte[] DesDecrypt(byte[] key, byte[] data, int off, int len) {
        try {
            // With NoPadding, any of these throws and the catch returns null: a len that is not a
            // multiple of 8, a key that is not 8 bytes, or a range outside data.
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
            return cipher.doFinal(data, off, len);
        } catch (Exception e) {
            logD("DES decrypt failed " + e.getMessage());
            return null;
        }
    }

    /** CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF, most significant bit first. */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Shifts leave bits above 16 in the int, and masking after each byte keeps crc in
            // range. Empty data returns 0xFFFF.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
