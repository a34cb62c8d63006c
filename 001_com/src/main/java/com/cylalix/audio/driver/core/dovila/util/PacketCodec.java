/*
 * Byte-level helpers for one packet layout. buildPacket puts 0xFF and a command byte before the
 * data, appendCrc adds a 16-bit CRC low byte first, and verifyCrc and matchesCommand check
 * received packets against that layout. Also turns byte pairs into samples and smooths sample
 * arrays.
 */
package com.cylalix.audio.driver.core.dovila.util;

public class PacketCodec{
	public static boolean smoothEnabled = true;
	public static String filePath;
	public static String sdkVersion = "2.0";
	public static String buildVersion = "2.0R1018";
	
	
	
	/**
	 * 将byte转换为16进制的String
	 * @param b
	 * @return String
	 */
	public static String toHex(byte b[], int totalSize) {
		StringBuilder sb = new StringBuilder("");
		String stmp = "";
		if (b != null && b.length > 0 && totalSize > 0) {
			// Reads b[0..totalSize-1], so a totalSize past b.length throws. Byte -1 becomes "ff"
			// and 10 becomes "0a".
			for (int n = 0; n < totalSize; n++) {
				stmp = Integer.toHexString(b[n] & 0XFF);
				sb.append((stmp.length() == 1) ? 0 + "" + stmp : stmp);
			}
			return sb.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * crc校验，返回校验是否通过
	 * @param pkt
	 * @return boolean
	 */
	public static boolean verifyCrc(byte[] pkt, int pktLen) {
		if (pkt == null || pkt.length < 2 || pktLen < 2 || pktLen > pkt.length) {
			return false;
		}
		int temp = 0xFFFF;
		// Runs the same update as appendCrc over all but the last two bytes, which hold the stored
		// CRC low byte, then high byte.
		for (int i = 0; i < pktLen-2; i++) {
			byte b = (byte) (pkt[i] ^ (byte) (temp & 0xFF));
			int t = (byte) (b ^ (b << 4)) & 0xFF;
			temp = ((temp >> 8) ^ (t << 8) ^ (t << 3) ^ (t >> 4)) & 0xFFFF;
		}

		int high = (temp >> 8) & 0xFF;
		int low = temp & 0xFF;
		if (((byte) low == pkt[pktLen - 2]) && ((byte) high == pkt[pktLen - 1])) {
			return true;
		} else
			return false;
	}
	
	/**
	 * 判断command是否匹配
	 * @param pkt
	 * @return boolean
	 */
	public static boolean matchesCommand(byte receivedCommand, byte[] pkt) {
		if (pkt == null || pkt.length <= 2) {
			return false;
		}
		
		// pkt[1] is where buildPacket places the command.
		if (receivedCommand == pkt[1]) {
			return true;
		}
		return false;
	}
	//低字节在前
	public static short bytesToShort(byte b, byte b2) {
		// Masking the low byte stops its sign from spreading, while the high byte keeps its sign.
		// (0x34, 0x12) gives 0x1234 and (-1, -1) gives -1.
		int i2 = b & 0xFF;
		return (short) (i2 | (b2 << 8));
	}
	
	/**
	 * 在data的前length个字节后追加两字节crc(低字节在前)
	 * @param data
	 * @return
	 */
	public static byte[] appendCrc(byte[] data, int length) {
		if (data == null || length > data.length || length < 1) {
			return null;
		}
		// Returns a new array; data is only read. Returns null when length is below 1 or past
		// data.length.
		byte[] result = new byte[length + 2];
		int temp = 0xFFFF;
		for (int i = 0; i < length; i++) {
			byte b = (byte) (data[i] ^ (byte) (temp & 0xFF));
			int t = (byte) (b ^ (b << 4)) & 0xFF;
			temp = ((temp >> 8) ^ (t << 8) ^ (t << 3) ^ (t >> 4)) & 0xFFFF;
		}

		System.arraycopy(data, 0, result, 0, length);
		result[length] = (byte) (temp & 0xFF);
		result[length+1] = (byte) ((temp >> 8) & 0xFF);
		return result;
	}
	//平滑滤波处理
	public static void smooth(short[] input,int from, int to){
		if (smoothEnabled) {
			// Works forward, so input[i+1] is still unchanged when read, and the sample at to-1 is
			// left as is. [2, 4, 6] becomes [3, 5, 6].
			for (int i=from;i<to-1;i++) {
				input[i] = (short) ((input[i] + input[i+1])>>1);
			}
		}
	}
	//包头为0xFF和command，之后为数据
	public static byte[] buildPacket(byte[] data, int length, byte command) {
		byte[] result = new byte[length + 2];
		// -1 as a byte is 0xFF; data[0..length-1] follows the command.
		result[0] = -1;
		result[1] = command;
		System.arraycopy(data, 0, result, 2, length);
		return result;
	}
}
