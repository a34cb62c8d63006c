/*
 * Adds str2HexStr to the inherited HexBytesUtils conversions, for text that must travel as hex.
 */
package com.cylalix.device.utils;

import com.cylalix.tyblelib.utils.HexBytesUtils;

/**
 * Hex helpers of the device layer: str2bytes and bytesToHexString come from HexBytesUtils.
 */
public class GPMethods extends HexBytesUtils {

	/**
	 * Hex of the text's GBK bytes, e.g. "00" gives "3030".
	 */
	public static String str2HexStr(String str) {
		String chars = "0123456789ABCDEF";
		try {
			byte[] bytes = str.getBytes("GBK");
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (int i = 0; i < bytes.length; i++) {
				// The high nibble comes first, so byte 0x30 gives "3" then "0". The mask keeps
				// negative GBK bytes unsigned, so 0xD6 gives "D6". A null str ends in the catch
				// and returns null.
				sb.append(chars.charAt((bytes[i] & 0xf0) >> 4));
				sb.append(chars.charAt(bytes[i] & 0x0f));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
