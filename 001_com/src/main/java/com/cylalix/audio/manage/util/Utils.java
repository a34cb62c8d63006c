/*
 * Builds byte command frames and formats bytes as hex. Each frame has a fixed first byte 0xF0, a
 * command byte, two zero bytes and a length byte, followed by the payload.
 */
package com.cylalix.audio.manage.util;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.Random;

public class Utils {
    /**
     * Shared by all callers of getByteCmd.
     */
    public static Random random = new Random();
    public static byte[] getByteCmd(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // nextInt(128) keeps each payload byte between 0 and 127, so no byte is negative.
            data[i] = (byte) random.nextInt(128);
        }
        byte[] btCommand = buildErrorRateTestCommand(data);
        return btCommand;
    }

    public static byte[] buildErrorRateTestCommand(byte[] data) {
        byte[] cmd = new byte[5 + data.length];
        cmd[0] = (byte) 0xF0;
        cmd[1] = (byte) 0xC3;
        cmd[2] = 0;
        cmd[3] = 0;
        // The length is cut to one byte; for example, a 300-byte payload is recorded as 300 & 0xFF
        // = 44.
        cmd[4] = (byte) data.length;// LDATA
        for (int i = 0; i < data.length; i++) {
            cmd[i + 5] = data[i];
        }
        return cmd;
    }
    
    /**
     * byte数组转String
     *
     * @param b
     * @param limit
     * @return
     */
    public static String bytesToHexString(byte[] b, int limit) {
        // limit must be between 1 and b.length; otherwise null is returned and only the first
        // limit bytes are formatted.
        if (b == null || b.length <= 0 || limit <= 0 || limit > b.length) {
        	Log.e("bytesToHexString(byte[], int", "Illegal arguments!");
            return null;
        }
        StringBuilder sb = new StringBuilder("");
        String hv;
        for (int i = 0; i < limit; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "ff". A single digit is
            // padded, so 0x0A becomes "0a".
            hv = Integer.toHexString(b[i] & 0xFF);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }
    
    /**
     * 构建TargetMobile的响应前导长度命令
     *
     * @param length
     * @return
     */
    public static byte[] buildResponsePreLengthCommand(int length) {
        byte[] command = new byte[7];
        command[0] = (byte) 0xF0;
        command[1] = (byte) 0xC7;
        command[2] = 0;
        command[3] = 0;
        command[4] = 2;

        // The value goes big-endian into bytes 5 and 6; for example, 300 gives 0x01, 0x2C. Values
        // below 255 produce the same bytes by either branch, and bits above 16 are lost.
        if (length < 255) {
            command[5] = 0x00;
            command[6] = (byte) length;
        } else {
            command[5] = (byte) (length >> 8 & 0xff);
            command[6] = (byte) (length & 0xff);
        }
        return command;
    }
    
    /**
     * 构建 targetMobile 的响应延迟命令
     * @param length
     * @return
     */
    public static byte[] buildResponseDelayCommand(int length){
        // Same seven-byte layout as the preamble-length command, with command byte 0xC6 instead of
        // 0xC7.
        byte[]command=new byte[7];
        command[0]= (byte) 0xF0;
        command[1]=(byte)0xC6;
        command[2]= 0;
        command[3]= 0;
        command[4]=2;

        if (length < 255) {
            command[5] = 0x00;
            command[6] = (byte) length;
        } else {
            command[5] = (byte) (length >> 8 & 0xff);
            command[6] = (byte) (length & 0xff);
        }
        return command;
    }
    
    public static void setStreamMusicToMax(Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Flags of 0 change the volume without showing any volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0); 
    }
}
