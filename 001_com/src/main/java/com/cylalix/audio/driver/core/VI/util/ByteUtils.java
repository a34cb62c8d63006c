/*
 * Byte and sample helpers for framed packets. wrapPacket puts 0xff and a mode byte before the
 * data, and hasHeaderByte checks that mode byte. appendCrc and verifyCrc add and check a trailing
 * CRC. toShort and smooth handle 16-bit PCM.
 */
package com.cylalix.audio.driver.core.VI.util;

public class ByteUtils {
	public static String label;
	public static String majorVersion = "2.0";
	public static String fullVersion = "2.0R1018";

	public static boolean smoothEnabled = true;
	
	/**
	 * Returns null for a null or empty array or a non-positive length. Otherwise each byte becomes
	 * two lowercase hex digits, so {0x0A, (byte)0xFF} gives "0aff".
	 */
	public static String toHex(byte[] src, int length) {
		StringBuilder stringBuilder = new StringBuilder("");
		String hv;
		if (src == null || src.length <= 0 || length <= 0) {return null;}
		for (int i = 0; i < length; i++) {
			hv = Integer.toHexString(src[i] & 0xFF);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * The CRC covers the first count - 2 bytes and must match the two bytes after them, low byte
	 * first. This is the layout appendCrc produces, so verifyCrc(appendCrc(src, n), n + 2) is
	 * true.
	 */
	public static boolean verifyCrc(byte[] package_data, int count) {
		if (package_data != null && package_data.length >= 2 && count >= 2
				&& count <= package_data.length) {
			char crc = (char) 0xffff;

			// CCITT CRC-16 update per byte; last two bytes hold the CRC
			for (int i = 0; i < count - 2; i++) {
				byte l;
				char h;

				l = (byte) (package_data[i] ^ (byte) (crc & 0xff));
				h = (char) ((byte) (l ^ (l << 4)) & 0xff);

				crc = (char) ((crc >> 8) ^ (h << 8) ^ (h << 3) ^ (h >> 4));
			}

			crc &= 0xffff;

			if (((byte) (crc & 0x00ff)) == package_data[count - 2]
					&& (byte) (crc >> 8) == package_data[count - 1]) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean hasHeaderByte(byte checkByte, byte[] src) {
		// Byte 1 is the mode position written by wrapPacket. Arrays of three bytes or fewer are
		// rejected.
		if (src == null || src.length <= 2 || checkByte != src[1]) {return false;}
		return true;
	}

	public static short toShort(byte byte_0, byte byte_1) {
		// Byte_0 is the low byte. For example, 0x34 and 0x12 give 0x1234. Sign extension of byte_1
		// is cut off by the short cast.
		return (short) ((byte_0 & 0xff) | (byte_1 << 8));
	}

	public static byte[] appendCrc(byte[] src, int length) {
		if (src != null && length <= src.length && length >= 1) {
			char count = (char) 0xffff;
			// CCITT CRC-16 update per byte
			for (int i = 0; i < length; i++) {
				byte temp1 = (byte) (src[i] ^ (byte) (count & 0xff));
				char temp2 = (char) ((byte) (temp1 ^ (temp1 << 4)) & 0xff);
				count = (char) ((count >> 8) ^ (temp2 << 8) ^ (temp2 << 3) ^ (temp2 >> 4));
			}
			count &= 0xffff;

			byte[] temp = new byte[length + 2];
			System.arraycopy(src, 0, temp, 0, length);
			temp[length] = (byte) (count & 0xff);
			// The CRC is appended low byte first, after a copy of the input, so src itself is not
			// changed.
			temp[length + 1] = (byte) ((count >> 8) & 0xff);

			return temp;
		}
		return null;
	}

	public static void smooth(short[] sample, int startPos, int length) {
		
		if(!smoothEnabled)
			return;

		int i = 0;

		// Each element becomes the average of itself and its right neighbour, in place, and the
		// element at length - 1 is unchanged. {0, 10, 20} becomes {5, 15, 20}. The shift rounds
		// down, so -3 >> 1 is -2.
		for (i = startPos; i < length - 1; i++) {
			sample[i] = (short) ((sample[i] + sample[i + 1]) >> 1);
		}
	}

	public static byte[] wrapPacket(byte[] src, int length, byte mode) {
		byte[] tar = new byte[length + 2]; // [ff] [mode] ... [data]
		tar[0] = (byte) 0xff;
		tar[1] = mode;
		System.arraycopy(src, 0, tar, 2, length);

		return tar;
	}

}
