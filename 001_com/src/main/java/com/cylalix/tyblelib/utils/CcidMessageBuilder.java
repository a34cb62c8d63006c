/*
 * Cuts a 1024-byte frame from CcidFrames down to its 10-byte header plus len data bytes.
 * buildFrame and buildFrameAlt differ only in which CcidFrames builder they call.
 */
package com.cylalix.tyblelib.utils;

/**
 * 提供一些静态函数以生成CCID消息所需的数据
 *
 */

public class CcidMessageBuilder {

    /**
     * CCID命令帧头
     */
    public static final byte DEFAULT_HEADER[] = {
            0x72, 0x00, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * 生成CCID命令帧
     * @param cmd 命令数据
     * @param len 命令长度
     * @return 生成出来的数据帧.
     */
    public static byte[] buildFrame(byte[] cmd, int len) {
        // Only the header's length, 10, is used here. For example, a 5-byte command gives a
        // 15-byte result.
        int frameLen = len + DEFAULT_HEADER.length;
        byte[] f = CcidFrames.buildXfrBlock(cmd,len);
        byte[] result = new byte[frameLen];
        System.arraycopy(f, 0, result, 0, frameLen);
        return result;
    }


    public static byte[] buildFrameAlt(byte[] cmd, int len) {
        int frameLen = len + DEFAULT_HEADER.length;
        byte[] f = CcidFrames.buildXfrBlockEx(cmd,len);

        byte[] result = new byte[frameLen];
        System.arraycopy(f, 0, result, 0, frameLen);
        return result;
    }
}
