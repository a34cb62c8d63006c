package com.cylalix.audio.driver.core.engine.util;

public class Codec {
	/**
	 * SDK VERSION
	 */
	public static String sdkVersion = "2.0";
	/**
	 * BUILD INFO
	 */
	public static String buildInfo = "2.0R1018";

	public static String serialNumber = null;
	/**
	 * switch for use of smooth
	 */
	public static boolean smoothingEnabled = true;

	/**
	 * Converts byte to Hex string
	 * 
	 * @param datas
	 *            byte array
	 * @return String bytes in hex
	 */
	public static String toHex(byte[] datas, int length) {
		// Returns null for null or empty input or a length of 0 or less. Each byte gives two
		// lowercase digits, e.g. {0x0A, 0xFF} gives "0aff".
		StringBuilder sb = new StringBuilder("");
		String hex = null;
		if (datas == null || datas.length <= 0 || length <= 0)
			return null;
		int i = 0;

		while (i < length) {
			hex = Integer.toHexString(datas[i] & 0xFF);
			if (hex.length() < 2)
				sb.append(0);
			sb.append(hex);
			i++;
		}
		return sb.toString();
	}

	/**
	 * build a packet with three parts: header, type and data
	 * |----0XFF----|-------------type--------------|------------data-----------|
	 * |-1 byte-
	 * |----------------1 byte------------------|--data length bytes-----------|
	 * 
	 * @param data
	 *            little endian
	 */
	public static byte[] buildPacket(byte[] data, int length, byte type) {

		byte head = (byte) 0XFF;
		// For example, length 3 gives 5 bytes: 0xFF, type, then the 3 data bytes.
		byte[] res = new byte[1 + 1 + length];
		res[0] = head;
		res[1] = type;
		System.arraycopy(data, 0, res, 2, length);
		return res;
	}

	/**
	 * verify crc of a packet
	 * 
	 * @return true if correct
	 */
	public static boolean verifyCrc(byte[] data, int length) {
		if (data == null || data.length < 2 || length < 2
				|| length > data.length)
			return false;

		// Reflected CRC-16 with polynomial 0x1021, computed a byte at a time, starting at 0xFFFF
		// with no final inversion.
		char crc = 0xFFFF;
		for (int i = 0; i < length - 2; i++) {
			byte source = data[i];
			byte temp = (byte) ((crc & 0XFF) ^ source);
			temp ^= (temp << 4);
			char value = (char) (temp & 0XFF);
			crc = (char) ((value << 8) ^ (value << 3) ^ (value >> 4) ^ (crc >> 8));
		}
		// The CRC covers all but the last two bytes and is stored low byte first. Output of
		// appendCrc passes this check with length + 2.
		if ((byte) (crc & 0XFF) == data[length - 2]
				&& (byte) (crc >> 8) == data[length - 1])
			return true;
		else
			return false;
	}

	/**
	 * append crc to the tail of a packet
	 */
	public static byte[] appendCrc(byte[] data, int length) {
		if (data == null || length > data.length || length < 1)
			return null;

		char crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			byte source = data[i];
			byte temp = (byte) ((crc & 0XFF) ^ source);
			temp ^= (temp << 4);
			char value = (char) (temp & 0XFF);
			crc = (char) ((value << 8) ^ (value << 3) ^ (value >> 4) ^ (crc >> 8));
		}

		byte[] res = new byte[length + 2];
		System.arraycopy(data, 0, res, 0, length);
		res[length] = (byte) (crc & 0XFF);
		res[length + 1] = (byte) ((crc >> 8) & 0XFF);

		return res;
	}

	public static boolean hasTypeByte(byte type, byte[] pack) {

		if (pack != null && pack.length > 2) {
			if (type == pack[1] )
				return true;
		}

		return false;
	}

	/**
	 * Converts byte pair to short (little endian)
	 * 
	 * @param firstByte
	 *            low byte
	 * @param secondByte
	 *            high byte
	 */
	public static short toShort(byte firstByte, byte secondByte) {
		// secondByte sign-extends, but the short cast drops bits above 16. For example, (0x34,
		// 0x12) gives 0x1234, and (0x00, 0x80) gives -32768.
		return (short) ((firstByte & 0xFF) | (secondByte << 8));
	}

	/**
	 * <p>
	 * 平滑音频数据：每个采样替换为它与下一个采样的平均值
	 * </p>
	 * 
	 * @param data
	 *            the voice data
	 * @param start
	 *            the start index of data to smooth
	 * @param end
	 *            the end index of data to smooth
	 */
	public static void smooth(short[] data, int start, int end) {
		if (smoothingEnabled) {
			while (start < end - 1) {
				// Works in place from the front, so each sum still reads the original next sample.
				// The last sample in the range is unchanged, e.g. {2, 4, 8} becomes {3, 6, 8}. The
				// sum fits in an int, and >> 1 rounds down, e.g. (-1 + 0) >> 1 = -1.
				data[start] = (short) ((data[start] + data[start + 1]) >> 1);
				start++;
			}
		}
	}



}
