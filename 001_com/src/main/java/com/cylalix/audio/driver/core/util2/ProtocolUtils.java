/*
 * Byte-level helpers for a small packet protocol: hex dumps, a 16-bit CRC appended and checked low
 * byte first, little-endian sample decoding, in-place neighbour averaging of samples, and framing
 * of a command byte after a 0xFF lead byte. appendCrc16 and verifyCrc16 run the same update loop
 * from 0xFFFF, so a buffer returned by appendCrc16(data, n) passes verifyCrc16 with length n + 2.
 */
package com.cylalix.audio.driver.core.util2;

public class ProtocolUtils {

	public static String apiVersion = "2.0";
	public static String buildVersion = "2.0R1018";
	public static String deviceCode;
	public static boolean smoothingEnabled = true;
	
	/**
	 * 将byte数组的前len个字节转为16进制字符串
	 * 
	 * @param data
	 * @param len
	 * @return
	 */
	public static String toHex(byte[] data, int len) {
		// Returns null for null or empty data or for len 0 or below; len must not exceed
		// data.length. Example: {0x0A, (byte)0xFF} with len 2 gives "0aff".
		StringBuilder hex = new StringBuilder("");
		if (data == null || data.length <= 0 || len <= 0)
			return null;
		int hv;
		for (int i = 0; i < len; i++) {
			// 将每一个byte转为无符号值
			hv = data[i] & 0xFF;
			String temp = Integer.toHexString(hv);
			if (temp.length() < 2) {
				hex.append(0);
			}
			hex.append(temp);
		}
		return hex.toString();
	}

	/**
	 * CRC16校验：低字节在前，高字节在后
	 * @param data
	 * @param len
	 * @return
	 */
    public static boolean verifyCrc16(byte[] data, int len)
    {
        if(data == null || data.length < 2 || len < 2 || len > data.length)
            return false;
        // The last two of the first len bytes hold the CRC, so only the bytes before them go
        // through the loop.
        int dataLen = len - 2;
        char crc = 65535;
        for(int i = 0; i < dataLen; i++)
        {
            byte value = (byte)(data[i] ^ (byte)(crc & 255));
            char mixed = (char)((byte)(value ^ value << 4) & 255);
            crc = (char)(crc >> 8 ^ mixed << 8 ^ mixed << 3 ^ mixed >> 4);
        }

        if((byte)(crc & 255) == data[dataLen] && (byte)(crc >> 8) == data[len - 1])
            return true;
        else
            return false;
    }

    public static boolean checkHeader(byte cmd_header, byte[] data)
    {
        if(data != null && data.length > 2)
            if(cmd_header == data[1])
                return true;
        return false;
    }

    public static short bytesToShort(byte low, byte high)
    {
        // Example: low 0x34 and high 0x12 give 0x1234; the mask keeps a negative low byte from
        // filling the high bits with ones.
        short n = (short) (low & 0xff | high << 8);
        return n;
    }

    public static byte[] appendCrc16(byte[] data, int len){
        if(data == null || len > data.length || len < 1)
            return null;
        char crc = 0xffff;
        for(int i = 0; i < len; i++)
        {
            byte value = (byte)(data[i] ^ (byte)(crc & 255));
            char mixed = (char)((byte)(value ^ value << 4) & 255);
            crc = (char)(crc >> 8 ^ mixed << 8 ^ mixed << 3 ^ mixed >> 4);
        }
        int newLen = len + 2;
        byte[] resb = new byte[newLen];
        System.arraycopy(data, 0, resb, 0, len);
        resb[len] = (byte) (crc & 255);
        resb[newLen - 1] = (byte) (crc >> 8 & 255);
        return resb;
    }

    public static void smooth(short data[], int start, int end)
    {
        if(!smoothingEnabled)
            return;
        // Each element becomes the floor average with its right neighbour, which is still
        // unchanged when read; the element at end-1 is left as it is. Example: {4, 8, 2} becomes
        // {6, 5, 2}. The sum is taken as an int, so it cannot overflow before the shift.
        for(int ix = start; ix < end - 1; ix++)
        {
            int tmp = data[ix];
            data[ix] = (short)(tmp + data[ix + 1] >> 1);
        }
    }

    public static byte[] buildPacket(byte body[], int bodyLength, byte cmd)
    {
        byte packet[] = new byte[2+bodyLength];
        packet[0] = -1;
        packet[1] = cmd;
        // Body bytes start at index 2, after the 0xFF lead byte and the command byte that
        // checkHeader compares at data[1].
        System.arraycopy(body, 0, packet, 2, bodyLength);
        return packet;
    }

}
