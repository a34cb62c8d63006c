package com.cylalix.usbsdk.util;

import android.util.Log;

public class CCID {
	
	public final static int TRANS_CMD_HEAD_LEN = 10;//length of the trans-cmd head
	public final static byte[] CANCEL_CMD = new byte[]{0x72,0,0,0,0,0x10,0,0,0,0};//the CCID cancel cmd
	public final static String TAG = "CCID";
	public static byte id = 0;//message identification
	
	/**
	 * Always returns 1024 bytes: 0x6f, length low then high byte, seven zero bytes, then data at
	 * offset 10; a length over 1014 makes arraycopy throw.
	 */
	public static byte[] fillCmd(byte[] rawData,int length)
	{
		byte[] rData =new byte[1024];
		rData[0] = 0x6f;
		rData[1] = (byte)(length & 0xff);
		rData[2] = (byte)((length>>8) & 0xff);
		for(int i= 0;i<7;i++) rData[3+i] = 0x00;
		System.arraycopy(rawData, 0, rData, 10, length);
		return rData;
	}
	
	public static byte[] queryCardCCID()
	{
		byte[] rData =new byte[TRANS_CMD_HEAD_LEN];
		for(int i=0;i<TRANS_CMD_HEAD_LEN;i++) rData[i] = 0x00;
		rData[0] = 0x6f;
		return rData;
	}
	
	/*
	 * Get the data len from the answer of the CCID
	 * @param mode:reserved
	 * @param lastData: the last package sent to the CCID
	 * @param data1: the data rcvd from the CCID
	 */
	public static int calDataLen(int mode,byte[] lastData,byte[] data1) {
		int i = 0;
		int dataLen=0;
		int[] len={0x00,0x00,0x00,0x00};
		// -128 is 0x80 as a signed byte; data1 must hold at least five bytes.
		if(data1[0] == -128)
		{
			for(;i<4;i++)
			{
				len[i] = data1[i+1] < 0? data1[i+1]+256 : data1[i+1];
				len[i] = len[i] * (1<<(i*8));
			}
			// Bytes 1..4 are little endian, e.g. 10 01 00 00 gives 16 + 256 = 272.
			dataLen = len[0] + len[1] + len[2] + len[3];
		}else{
			Log.e(TAG,"Response Data Head is not 0x80!");
			return -1;
		}
		return dataLen;
	}
	
}
