/*
 * Static helpers for framing byte packets and handling 16-bit samples. appendCrc and checkCrc
 * compute the same 16-bit checksum from seed 0xffff and store it low byte first. A packet of n
 * bytes passed through appendCrc therefore passes checkCrc with len n + 2. buildPacket prefixes
 * 0xff and a type byte, and matchesHeader later compares that type at index 1.
 */
package com.cylalix.audio.driver.core.IV.util;

/**
 * Packet helpers: CRC, hex dump, framing and sample smoothing.
 */
public class PacketCodec {

	public static String versionName = "2.0";
	public static String buildVersion = "2.0R1018";
	public static boolean filterEnabled = true; // 是否激活滤波功能

	public static String address;

	public static byte[] appendCrc(byte[] data, int len) {

		// Returns null for null data or a len outside 1 to data.length; otherwise the result is a
		// new array of len + 2 bytes.
		if (data == null || len > data.length || len < 1)
			return null;
		int seed = 0xffff;
		byte aData;
		int mixed;
		for (int i = 0; i < len; i++) {
			// one reflected CRC-16/CCITT step per byte
			aData = (byte) (data[i] ^ (byte) (seed & 0xff));
			mixed = (byte) (aData ^ aData << 4) & 0xff;
			seed = (seed >> 8 ^ mixed << 8 ^ mixed << 3 ^ mixed >> 4) & 0xffff;
		}

		byte[] ret = null;
		ret = new byte[len + 2];
		System.arraycopy(data, 0, ret, 0, len);
		ret[len] = (byte) (seed & 0xff);
		ret[len + 1] = (byte) ((seed >> 8) & 0xff);
		
		return ret;
	}

	static public boolean checkCrc(byte[] data, int len) {
		if (data == null || data.length < 2 || len < 2 || len > data.length)
			return false;
		int seed = 0xffff;
		byte aData;
		int mixed;
		// Only the first len - 2 bytes are checksummed, because the last two hold the stored CRC.
		for (int i = 0; i < len - 2; i++) {
			aData = (byte) (data[i] ^ (byte) (seed & 0xff));
			mixed = (byte) (aData ^ aData << 4) & 0xff;
			seed = (seed >> 8 ^ mixed << 8 ^ mixed << 3 ^ mixed >> 4) & 0xffff;
		}

		byte crc0 = (byte) (seed & 0xff);
		byte crc1 = (byte) (seed >> 8);

		if (crc0 == data[len - 2] && crc1 == data[len - 1])
			return true;
		else
			return false;
	}

	static public String toHex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder("");
		if (data == null || data.length <= 0 || len <= 0)
			return null;
		for (int i = 0; i < len; i++) {
			String hex = Integer.toHexString(data[i] & 0xFF);
			// Pads single digits, so 0x0a gives "0a"; letters come out in lower case.
			if (hex.length() < 2) {
				sb.append(0);
			}
			sb.append(hex);
		}

		return sb.toString();
	}

	static public boolean matchesHeader(byte type, byte[] data) {
		boolean ret = false;
		// Needs at least three bytes, and data[0] is not checked.
		if (data == null || data.length <= 2)
			return ret;
		if (type == data[1])
			ret = true;
		return ret;
	}

	static public byte[] buildPacket(byte data[], int len, byte type) {

		byte[] ret = new byte[len + 2];
		ret[0] = (byte) 0xff;
		ret[1] = type;
		System.arraycopy(data, 0, ret, 2, len);

		return ret;
	}

	// averages each sample with the next one, in place
	@SuppressWarnings("unused")
	static public void smooth(short[] data, int start, int len) {
		short mean = 0;

		// With filterEnabled false the samples are left untouched.
		if (filterEnabled) {
			for (int i = start; i < len - 1; i++) {
				mean = (short) ((data[i] + data[i + 1]) >> 1);
				data[i] = mean;
			}
		}
	}

	static public short toShort(byte d1, byte d2) {
		// Masking d1 stops sign extension: d1 (byte)0xff with d2 0 gives 255, and d1 0x34 with d2
		// 0x12 gives 0x1234.
		short s = (short) (d1 & 0xff | d2 << 8);
		return s;
	}

}
