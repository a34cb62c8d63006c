/*
 * Builds CCID transfer frames from a payload and reads the length field from a reply. fillCmd
 * writes a 10-byte header followed by the payload. calDataLen decodes a 4-byte little-endian
 * length after a 0x80 marker.
 */
package com.cylalix.bluetoothsdk.util;

import android.util.Log;

/**
 * CCID指令
 */
public class CCID {

	public final static String TAG = "CCID";
	public final static int TRANS_CMD_HEAD_LEN = 10;

	public static byte[] fillCmd(byte[] data, int len) {

		// The buffer is fixed at 2048 bytes, so a len above 2038 makes the arraycopy throw. The
		// caller gets the whole buffer back and must trim it itself.
		byte[] sendCCID_CMD = new byte[2048];
		sendCCID_CMD[0] = 0x6F;
		// Only the low 16 bits of len are stored, low byte first; for example, len 300 gives 0x2C
		// then 0x01. Bytes 3 and 4 stay zero.
		sendCCID_CMD[1] = (byte) (len & 0xFF);
		sendCCID_CMD[2] = (byte) ((len >> 8) & 0xFF);
		for (int i = 0; i < 7; i++) {
			if (i == 2)
				sendCCID_CMD[3 + i] = (byte) 0x10;
			else
				sendCCID_CMD[3 + i] = 0x00;
		}
		System.arraycopy(data, 0, sendCCID_CMD, TRANS_CMD_HEAD_LEN, len);

		return sendCCID_CMD;
	}

	/**
	 * 计算返回数据长度（小端序，4字节）
	 * 
	 * @param len
	 * @param sendData
	 * @param retData
	 * @return 数据长度，头部不是0x80时返回-1
	 */
	public static int calDataLen(int len, byte[] sendData, byte[] retData) {
		if (retData[0] != (byte) 0x80) {
			Log.e(TAG, "Response" + " Data Head is not 0x80!");
			return -1;
		}
		int[] resLen = new int[4];
		resLen[0] = resLen[1] = resLen[2] = resLen[3] = 0;

		// Each byte is taken as unsigned and weighted by 256^i. For example, 80 05 01 00 00 gives
		// 5 + 256 = 261.
		for (int i = 0; i < 4; i++) {
			if (retData[1 + i] < 0)
				resLen[i] = 256 + retData[1 + i];
			else
				resLen[i] = retData[1 + i];
			resLen[i] = resLen[i] * (int) (Math.pow(256, i));
		}
		return resLen[0] + resLen[1] + resLen[2] + resLen[3];
	}

}
