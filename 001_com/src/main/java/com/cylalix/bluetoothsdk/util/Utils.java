/*
 * Static helpers for hex conversion, CRC framing and audio sample smoothing. addCRC appends a
 * 16-bit checksum, low byte first, that checkCRC checks again over all but the last two bytes.
 * addId prefixes 0xFF and a command id that checkCmdId reads back from byte 1. The public static
 * fields fixWave and PCM_FILE_NAME are mutable state shared by all callers.
 */
package com.cylalix.bluetoothsdk.util;

public class Utils {
	public static boolean fixWave = true;

	public static String GVERSION = "2.0R1018";// 固件版本号
	public static String HVERSION = "2.0";// 硬件版本号

	/**
	 * 把byte数组转成HexString
	 * 
	 * @param bArray
	 * @param len
	 * @return 十六进制字符串，参数无效时返回null
	 */
	public static String bytesToHexString(byte[] bArray, int len) {
		StringBuilder sb = new StringBuilder("");
		// Only the first len bytes are converted; a len greater than the array length throws. For
		// example, {0x05, 0xAB} gives "05ab".
		if (bArray == null || bArray.length <= 0 || len <= 0) {
			return null;
		}

		String sTemp;

		for (int i = 0; i < len; i++) {
			sTemp = Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2)
				sb.append(0);
			sb.append(sTemp);
		}
		return sb.toString();
	}

	/**
	 * ASCii轉成byte
	 * 
	 * @param src
	 * @return
	 */
	public static byte[] hex2byte(byte[] src) {
		byte[] ret = null;
		// Reads pairs of ASCII hex digits of either case; for example, the characters "0A1f" give
		// {0x0A, 0x1F}.
		if (src.length % 2 == 0) {// 如果长度是偶数，比如：buff.length=6
			byte[] tmp = new byte[src.length / 2];// 3

			for (int i = 0; i < src.length; i += 2) {
				String str = new String(src, i, 2);
				tmp[i / 2] = (byte) Integer.parseInt(str, 16);
			}
			ret = tmp;
		} else {// 如果长度是奇数，比如：buff.length=7
			throw new IllegalArgumentException("长度不是偶数");
		}
		return ret;
	}

	// HexString轉成byte
	public static int parse(char c) {
		// Characters are not validated. Anything from 'a' upward is treated as a lowercase digit,
		// and the result is masked to 4 bits, so 'f' gives 15.
		if (c >= 'a')
			return (c - 'a' + 10) & 0x0f;
		if (c >= 'A')
			return (c - 'A' + 10) & 0x0f;
		return (c - '0') & 0x0f;
	}

	public static byte[] hexString2Bytes(String hex) {
		// An odd trailing character is ignored, because the length is hex.length() / 2.
		byte[] bytes = new byte[hex.length() / 2];
		int j = 0;
		for (int i = 0; i < bytes.length; i++) {
			char c0 = hex.charAt(j++);
			char c1 = hex.charAt(j++);
			bytes[i] = (byte) (parse(c0) << 4 | parse(c1));
		}
		return bytes;
	}

	/**
	 * crc校验
	 * 
	 * @param data
	 * @param len
	 * @return
	 */
	public static boolean checkCRC(byte[] data, int len) {
		if (data == null || data.length < 2) {
			return false;
		}

		if (len < 2 || len > data.length) {
			return false;
		}

		// The checksum starts at 0xFFFF. It runs the same loop as addCRC, so an addCRC result of n
		// + 2 bytes passes with len n + 2.
		char crcSum = 0xFFFF;
		byte data2 = 0x00;
		char tmp = 0x00;
		for (int i = 0; i < (len - 2); i++) {
			data2 = (byte) ((data[i]) ^ (byte) (crcSum & 0xFF));
			// Masking keeps tmp to 8 bits, so only the low byte of the shifted value feeds the
			// update.
			tmp = (char) ((byte) (data2 ^ (data2 << 4)) & 0xFF);
			crcSum = (char) ((crcSum >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4));
		}

		return ((byte) (crcSum & 0xFF) == (data[len - 2]))
				&& ((byte) (crcSum >> 8) == (data[len - 1]));
	}

	/**
	 * 
	 * @param id
	 * @param data
	 * @return
	 */
	public static boolean checkCmdId(byte id, byte[] data) {
		// Needs at least 3 bytes. Byte 1 is where addId stores the id.
		if (data == null || data.length <= 2) {
			return false;
		}
		return id == data[1];
	}

	/**
	 * 
	 * @param data1
	 * @param data2
	 * @return
	 */
	public static short getShort(byte data1, byte data2) {
		// Little-endian: data1 is the low byte. For example, 0x34 and 0x12 give 0x1234.
		return (short) ((data1 & 0x000000FF) | (data2 << 8));
	}

	/**
	 * crc校验
	 * 
	 * @param src
	 * @param len
	 * @return
	 */
	public static byte[] addCRC(byte[] src, int len) {
		if (src == null || len > src.length || len < 1) {
			return null;
		}
		char crcSum = 0xFFFF;
		byte data2 = 0x00;
		char tmp = 0x00;
		for (int i = 0; i < len; i++) {
			data2 = (byte) ((src[i]) ^ (byte) (crcSum & 0xFF));
			tmp = (char) ((byte) (data2 ^ (data2 << 4)) & 0xFF);
			crcSum = (char) ((crcSum >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4));
		}

		byte[] ret = new byte[len + 2];

		System.arraycopy(src, 0, ret, 0, len);
		// Low byte first, then high byte, in the order checkCRC expects.
		ret[len] = (byte) (crcSum & 0xFF);
		ret[len + 1] = (byte) ((crcSum >> 8) & 0xFF);
		return ret;
	}

	public static void fixWave(short[] two, int start, int end) {
		if (fixWave) {
			// Works in place from left to right, so each sample is averaged with the next sample
			// before that one changes. The sample at end - 1 is left unchanged. For example, 10,
			// 20, 30 becomes 15, 25, 30.
			for (int i = start; i < end - 1; i++) {
				// 与下一个采样点取平均
				two[i] = (short) ((two[i] + two[i + 1]) >> 1);
			}
		}
	}

	public static byte[] addId(byte[] src, int len, byte id) {
		// Output is 0xFF, then id, then the first len bytes of src.
		byte[] ret = new byte[len + 2];
		ret[0] = (byte) 0xFF;
		ret[1] = id;
		System.arraycopy(src, 0, ret, 2, len);
		return ret;
	}

	public static final byte[] hex = "0123456789ABCDEF".getBytes();

	public static String PCM_FILE_NAME;
}
