/*
 * Static helpers for byte-level framing and conversion: hex text to and from bytes, a 16-bit CRC
 * that addCRC appends and checkCRC verifies with the same register steps, a 0xFF-plus-id header
 * made by addId and checked by checkCmdId, package counting, a 3-byte little-endian length read,
 * and in-place sample averaging. The only shared state is the public static fields, of which
 * fixWave switches the averaging on or off.
 */
package com.cylalix.usbsdk.util;

public class Utils {

	//whether fixWave smooths the samples
	public static boolean fixWave = true;
	public static String PCM_FILE_NAME;
	
	//version strings
	public static String HVERSION = "2.0";
	public static String GVERSION = "2.0R1018";
	public static final byte[] hex = "0123456789ABCDEF".getBytes();

	/**
	 * Returns null for null or empty data or a non-positive length; each byte becomes two
	 * lowercase digits, so 0x0A gives "0a", and a length beyond data.length throws.
	 */
	public static String bytesToHexString(byte[] data, int length) {
		StringBuilder sb = new StringBuilder("");
		if (data == null || data.length <= 0 || length <= 0) {
			return null;
		}

		for (int i = 0; i < length; i++) {
			String str = Integer.toHexString(data[i] & 0xFF);

			if (str.length() < 2) {
				sb.append(0);
			}
			sb.append(str);
		}

		return sb.toString();
	}

	/************************************************************************
	 * 函数功能：	十六进制字符转换为字节数组
	 * 参数说明：	十六进制字符的字节数组
	 * 返回说明：	字节数组
	 *************************************************************************/
	public static byte[] hex2byte(byte[] b) {
		// Each pair of ASCII characters is parsed in radix 16, so "1F" gives 0x1F; parseInt throws
		// on non-hex characters.
		if ((b.length % 2) != 0)
			throw new IllegalArgumentException("长度不是偶数");
		byte[] b2 = new byte[b.length / 2];
		for (int n = 0; n < b.length; n += 2) {
			String item = new String(b, n, 2);
			b2[n / 2] = (byte) Integer.parseInt(item, 16);
		}
		return b2;
	}

	/************************************************************************
	 * 函数功能：	十六进制字符转换为 int
	 * 参数说明：	字符
	 * 返回说明：	整型
	 *************************************************************************/
	public static int parse(char c) {
		// Lowercase is tested before uppercase because 'a' > 'A' > '9'; the 0x0f mask turns
		// non-hex characters into some value instead of an error, while 'c' gives 12.
		if (c >= 'a')
			return (c - 'a' + 10) & 0x0f;
		if (c >= 'A')
			return (c - 'A' + 10) & 0x0f;
		return (c - '0') & 0x0f;
	}

	public static byte[] hexString2Bytes(String hexstr) {
		// An odd trailing character is ignored because the length floors, so "abc" gives the
		// single byte 0xAB.
		byte[] b = new byte[hexstr.length() / 2];
		int j = 0;
		for (int i = 0; i < b.length; i++) {
			char c0 = hexstr.charAt(j++);
			char c1 = hexstr.charAt(j++);
			b[i] = (byte) ((parse(c0) << 4) | parse(c1));
		}
		return b;
	}

	/*****************************************************************
	 * 函数功能：对BArray中的有效数据进行CRC校验
	 * 参数说明： 	BArray 要校验的字节数组指头指针
	 * iLen 有效数据的长度
	 * 返回说明：	true 通过校验
	 * false 数据有错误
	 *****************************************************************/
	public static boolean checkCRC(byte[] BArray, int iLen) {
		// iLen counts the payload plus the two CRC bytes at its end, so the CRC runs over the
		// first iLen-2 bytes.
		if (null == BArray || BArray.length < 2 || iLen < 2 || iLen > BArray.length)
			return false;

		int Data;
		int Temp, CrcReg = 0xffff;

		for (int i = 0; i < iLen-2; i++) {
			Data = (BArray[i] & 0x00ff);

			Data = Data ^ (CrcReg & 0x00FF);
			// The byte casts keep only the low 8 bits of Data ^ (Data << 4) before masking back to
			// 0..255; this must stay identical to addCRC or valid frames fail.
			Data = (byte) Data ^ (byte) (Data << 4);
			Data = 0x00FF & (byte) Data;
			CrcReg = ((CrcReg >> 8) & 0x00FF) ^ (Data << 8) ^ ((Data << 3)
					& 0xFFFF) ^ ((Data >> 4) & 0x0FFFF);
		}
		// The low register byte is expected first and the high byte second, the order addCRC
		// writes.
		Temp = ((CrcReg) & 0xFF);
		if (Temp != (BArray[iLen-2] & 0x00FF))
			return false;

		Temp = ((CrcReg >> 8) & 0xFF);
		if (Temp != (BArray[iLen-1] & 0x00FF))
			return false;

		return true;
	}

	// check the 1st byte(cmdId) after 0xFF
	public static boolean checkCmdId(byte cmdId, byte[] data) {
		// A frame of two or fewer bytes is rejected even when data[1] matches.
		if (null == data || data.length <= 2)
			return false;
		if (cmdId != data[1]) {
			return false;
		}
		return true;
	}

	/********************************************************
	 ** 转换有两个字节的映射到一个16位short ***
	 ********************************************************/
	public static short getShort(byte argB1, byte argB2) {
		// argB1 is the low byte and argB2 the high byte, so (0x34, 0x12) gives 0x1234.
		return (short) (argB1 & 0xFF | argB2 << 8);
	}

	/*****************************************************************
	 * 函数功能：对BArray中的有效数据进行CRC移位生成，然后把有效数据和生成的CRC放入新数组
	 * 参数说明： 	BArray 要校验的字节数组指头指针
	 * 		iLen 有效数据的长度
	 * 返回说明： 	带CRC的新数组，参数无效时返回 null
	 *
	 *****************************************************************/
	public static byte[] addCRC(byte[] BArray, int iLen) {
		// iLen of 0 is rejected, so an empty payload yields null rather than a bare CRC.
		if(BArray == null || iLen > BArray.length || iLen < 1){
			return null;
		}

		int Data;
		int Temp, CrcReg = 0xffff;

		for (int i = 0; i < iLen; i++) {
			Data = (BArray[i] & 0x00ff);

			Data = Data ^ (CrcReg & 0x00FF);
			Data = (byte) Data ^ (byte) (Data << 4);
			Data = 0x00FF & (byte) Data;
			CrcReg = ((CrcReg >> 8) & 0x00FF) ^ (Data << 8) ^ ((Data << 3)
					& 0xFFFF) ^ ((Data >> 4) & 0x0FFFF);
		}

		// The result is a new array of iLen + 2 bytes, and BArray is left unchanged.
		byte[] data = new byte[iLen+2];
		System.arraycopy(BArray, 0, data, 0, iLen);
		Temp = ((CrcReg) & 0xFF);
		data[iLen] = (byte)(Temp & 0x00FF);

		Temp = ((CrcReg >> 8) & 0xFF);
		data[iLen+1] = (byte)(Temp & 0x00FF);
		return data;
	}

	public static void fixWave(short[] offsets, int offsetLen, int arrLen) {
		if(!fixWave){
			return;
		}
		// each sample becomes the average of itself and the next one
		for (int i = offsetLen; i < arrLen-1;) {
			offsets[i] = (short)((offsets[i] + offsets[++i])>>1);
		}
	}

	/**
	 * add command identification in front of content
	 * @param inContent
	 * @return 0xFF, the id, then the content
	 */
	public static byte[] addId(byte[] inContent, int length, byte id) {
		// A length beyond inContent.length makes arraycopy throw.
		byte[] data = new byte[length + 2];
		data[0] = (byte) 0xFF;
		data[1] = (byte) id;
		System.arraycopy(inContent, 0, data, 2, length);
		return data;
	}
	
	/**
	 * get how many packages
	 * @param realDataLen
	 * @return the number of packages, rounded up
	 */
	public static int getPackageNum(int realDataLen, int packageSize) {
		// Rounds up, so 130 bytes in packages of 64 gives 3; a zero packageSize gives
		// Integer.MAX_VALUE, or 0 when both are zero.
		double pckNum = Math.ceil(Double.parseDouble(String.valueOf(realDataLen)) / Double.parseDouble(String.valueOf(packageSize)));
		return (int)pckNum;
	}

	/**
	 * get data-fill length from received data
	 * @param recvData
	 * @return the length read from bytes 1..3 (little endian), or 0
	 *
	 */
	public static int getRealDataLength(byte[] recvData) {
		if (null == recvData || recvData.length <= 4)
			return 0;
		// Bytes 3, 2 and 1 are joined as hex, most significant first, so 0x10, 0x02, 0x00 at
		// indices 1..3 give "000210", which is 528.
		String length = bytesToHexStringByIndex(recvData, 3, 1) + bytesToHexStringByIndex(recvData, 2, 1)
				+ bytesToHexStringByIndex(recvData, 1, 1);
		return Integer.parseInt(length, 16);
	}
	
	public static String bytesToHexStringByIndex(byte[] data, int startIndex, int length) {
		StringBuilder sb = new StringBuilder("");
		// Returns "" rather than null on bad input, and an index past the end throws.
		if (data == null || data.length <= 0 || length <= 0 || startIndex < 0) {
			return "";
		}

		int endIndex = startIndex + length;
		for (int i = startIndex; i < endIndex; i++) {
			String str = Integer.toHexString(data[i] & 0xFF);

			if (str.length() < 2) {
				sb.append(0);
			}
			sb.append(str);
		}

		return sb.toString();
	}


	public static void main(String[] args) {
	}
}
