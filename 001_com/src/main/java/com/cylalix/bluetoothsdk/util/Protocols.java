/*
 * Wraps payloads in CCID frames and pulls responses from the queue that CommThread fills.
 * CCIDProtocol takes a frame from CCID.fillCmd and trims it to the header plus payload.
 * getNextCCID takes entries from CommThread.ccidCache, skips the card-on and card-off state
 * entries, and copies the first other entry into the caller's buffer. That cache is shared static
 * state, so each call consumes entries.
 */
package com.cylalix.bluetoothsdk.util;

import android.util.Log;

import com.cylalix.bluetoothsdk.connect.CommThread;

public class Protocols {
	public static final String TAG = "Protocols";
	/**
	 * Each of these command arrays is a ready-made 10-byte frame header with no payload, sent
	 * as-is.
	 */
	public static final byte[] CANCEL_CMD = { (byte) 0x72, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x10, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0 };
	public static final byte[] POWERON_CMD = { (byte) 0x62, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x2, (byte) 0x3, (byte) 0x0, (byte) 0x0 };
	public static final byte[] POWEROFF_CMD = { (byte) 0x63, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0 };

	/**
	 * This frame has 15 bytes: the 10-byte header, whose second byte 5 gives the length of the
	 * five payload bytes that follow.
	 */
	public static final byte[] SETDEVICEPARAM_CMD = { (byte) 0x61, (byte) 0x5, (byte) 0x0, (byte) 0x0,
		(byte) 0x0,(byte) 0x0, (byte) 0x3 , (byte) 0x0 , (byte) 0x0,(byte) 0x0,(byte) 0x11,(byte) 0x0,(byte) 0x0,(byte) 0x0A,(byte) 0x0};

	public static byte[] CCIDProtocol(byte[] buff, int len) {
		byte[] cmd = CCID.fillCmd(buff, len);
		// Keeps only header plus payload from the 2048-byte buffer; for example, len 4 yields a
		// 14-byte array.
		byte[] protocols = new byte[len + CCID.TRANS_CMD_HEAD_LEN];
		System.arraycopy(cmd, 0, protocols, 0, protocols.length);
		return protocols;
	}

	public static final String STATE_CARD_ON = "5002";
	public static final String STATE_CARD_OFF = "5003";

	/**
	 * 获取ccid指令
	 * 
	 * @param buff
	 *            指令返回数组，判断最后状态字根据该数组
	 * @return 指令长度，缓存为空时返回-3
	 */
	public static int getNextCCID(byte[] buff) {
		// Returns -3 when the cache is empty or poll yields null. Otherwise it returns the number
		// of bytes copied into buff.
		if (CommThread.ccidCache.size()>0) {

			byte[] nextCCID = CommThread.ccidCache.poll();
			if (nextCCID == null)
				return -3;

			else {
				Log.d(TAG, "ccidCache:"
						+ Utils.bytesToHexString(nextCCID, nextCCID.length));
				// Entries are matched by their lowercase hex form, so the two bytes 0x50 0x02
				// compare equal to "5002".
				if (Utils.bytesToHexString(nextCCID, nextCCID.length).equals(
						STATE_CARD_ON)) {
					Log.d(TAG, "card on");
					// The recursive call takes the next queued entry, copies it into buff and
					// returns its length.
					return getNextCCID(buff);
				}
				if (Utils.bytesToHexString(nextCCID, nextCCID.length).equals(
						STATE_CARD_OFF)) {
					Log.d(TAG, "card off");
					return getNextCCID(buff);
				}
				if (nextCCID == null)
					return -3;
				else {
					// buff must be at least as long as the entry, or arraycopy throws; the entry
					// has already left the cache by then.
					System.arraycopy(nextCCID, 0, buff, 0, nextCCID.length);
					return nextCCID.length;
				}
			}

		}
		return -3;
	}

	public static final int MAX_BYTE_BUFFER = 1024;

}
