/*
 * Builds and parses frames with a 10-byte header. Both builders write the type byte 0x6f and the
 * data length as four little-endian bytes at indexes 1 to 4 into a fixed 1024-byte array. They
 * copy the data from index 10 and leave trimming to CcidMessageBuilder. The parsers read a
 * little-endian length back from a reply whose first byte is 0x80.
 */
package com.cylalix.tyblelib.utils;

import android.util.Log;

/**
 * 提供了与CCID消息帧相关的一些函数
 *
 */
public class CcidFrames {
    public static final int HEADER_LENGTH = 10;
    public static final String LOG_TAG = "CCID";

    /**
     * 生成PC_to_RDR_XfrBlock帧
     *
     * @param data
     *            数据
     * @param len
     *            数据长度
     */
    public static byte[] buildXfrBlock(byte[] data, int len) {
        // Because of the fixed size, len may be at most 1014, or arraycopy throws.
        byte[] frame = new byte[1024];
        int i = 0;
        frame[i++] = 0x6f;
        frame[i++] = (byte) (len & 0xff);
        frame[i++] = (byte) ((len >> 8) & 0xff);
        frame[i++] = (byte) ((len >> 16) & 0xff);
        frame[i++] = (byte) ((len >> 24) & 0xff);
        // The loop writes indexes 3 through 7, with 0x10 at index 5 and zero at the rest; indexes
        // 8 and 9 keep the zero from allocation.
        for (int j = 0; j < 5; j++)
            if (j == 2) {
                frame[j + 3] = 0x10;
            } else {
                frame[j + 3] = 0x00;
            }
        System.arraycopy(data, 0, frame, 10, len);
        return frame;
    }

    public static byte[] buildXfrBlockEx(byte[] data, int len) {
        byte[] frame = new byte[1024];
        int i = 0;
        frame[i++] = 0x6f;
        frame[i++] = (byte) (len & 0xff);
        frame[i++] = (byte) ((len >> 8) & 0xff);
        frame[i++] = (byte) ((len >> 16) & 0xff);
        frame[i++] = (byte) ((len >> 24) & 0xff);
        for (int j = 0; j < 5; j++, i++)
            frame[i] = 0x00;
        // 0x10 goes into index 9 only when there is no data; with data, indexes 5 to 9 all stay
        // zero. A positive len with null data throws in arraycopy.
        if (data == null || data.length == 0) {
            frame[9] = 0x10;
        }
        if (len > 0) {
            System.arraycopy(data, 0, frame, 10, len);
        }
        return frame;
    }

    /**
     * 解析RDR_to_PC_DataBlock帧的数据长度,返回-1表示失败
     *
     * @param data
     *            需要解析的数据信息
     */
    public static int parseDataLengthFrom(int reqDataLen, byte[] error, byte[] data) {
        if (data[0] != (byte) 0x80) {
            Log.e(LOG_TAG, "Response Data Head is not 0x80!");
            return -1;
        }
        int[] dataLenArray = new int[4];
        for (int i = 0; i < 4; i++) {
            dataLenArray[i] = (data[i + 1] < 0) ? (data[i + 1] + 256) : data[i + 1];
            dataLenArray[i] *= 1 << (8 * i);
        }
        return dataLenArray[0] + dataLenArray[1] + dataLenArray[2] + dataLenArray[3];
    }

    /**
     * 解析RDR_to_PC_DataBlock帧的数据长度
     *
     * @param data
     *            需要解析的数据
     */
    public static int parseDataLength(byte[] data) {
        if (data[0] != (byte) 0x80) {
            Log.e(LOG_TAG, "Response Data Head is not 0x80!");
            return -1;
        }
        int[] dataLenArray = new int[4];
        for (int i = 0; i < 4; i++) {
            dataLenArray[i] = (data[i + 1] < 0) ? (data[i + 1] + 256) : data[i + 1];
            dataLenArray[i] *= 1 << (8 * i);
        }
        return dataLenArray[0] + dataLenArray[1] + dataLenArray[2] + dataLenArray[3];
    }
}
