/*
 * Sends fixed five-byte command APDUs through the AndroidDeviceApi given at construction and
 * returns the replies as hex strings. One helper parses the reply as TLV and keeps only the first
 * entry. The other returns the raw reply bytes. Both return null when nothing usable comes back.
 */
package com.cylalix.huaxinsmart.utils;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.inter.AndroidDeviceApi;

import java.util.Arrays;

public class ApduClient {

	private AndroidDeviceApi device;
	
	public ApduClient(AndroidDeviceApi device) {
		this.device = device;
	}
	
	public String readDeviceSn(){
		byte[] commodity = new byte[5];
		commodity[0] = (byte) 0xfe;//CLA 
		commodity[1] = 0x01;//INS
		commodity[2] = 0x01;//P1
		commodity[3] = 0x06;//P2
		
		String result=sendTlvCommand(commodity);
		if (result!=null){
			// Keeps at most the last 16 hex characters: a 20-character value loses its first 4,
			// while a 10-character one is kept whole because Math.min limits the cut to the
			// string's length.
			result=result.substring(result.length()-Math.min(result.length(),16),result.length());
		}
		return result;
	}
	
	
	 private String sendTlvCommand(byte[] command){
		
		byte[] tags = new byte[10];
		tags[0] = 1;
		tags[1] = 2;
		tags[2] = 3;
		tags[3] = 4;
		tags[4] = 5;
		tags[5] = 6;
		tags[6] = 7;
		tags[7] = 8;
		tags[8] = 9;
		tags[9] = 10;
		TlvParser parser= new TlvParser(tags);
		byte[] response = new byte[300];

		int result = device.transCommand(command,command.length, response, 3000);

		// The reply needs at least one byte before the trailing 90 00 status word. That status
		// word is stripped before TLV parsing with the one-byte tags 1 to 10.
		if (result > 2 && response[result-2]==(byte)0x90 && response[result-1] == 0x00){
			
			byte[] datas = new byte[result - 2];
			System.arraycopy(response, 0, datas, 0, result-2);
			TlvEntry [] entries=parser.parseTlvByTags(datas);
			if(entries != null && entries.length > 0){
				return Utils.bytesToHexString(entries[0].getData(),entries[0].getData().length);
			}
		}
		
		return null;
	}
	
	
	
	 public String readTerminalInfo(){
		 byte[] commodity = new byte[5];
		 commodity[0] = (byte) 0xF0;//CLA 
		 commodity[1] = (byte) 0xB0;//INS 
		byte[] result= sendRawCommand(commodity);
		// sendRawCommand returns only replies of two bytes or more, so these status-word indexes
		// cannot go below zero.
		if (result!=null &&result[result.length-2]==(byte)0x90 && result[result.length-1]==0x00){
			byte[]tidBytes=new byte[result.length-2];
			System.arraycopy(result,0,tidBytes,0,result.length-2);
		   return Utils.bytesToHexString(tidBytes,tidBytes.length);
		}else {
			return  null;
		}

	 }
	 
	 private byte[] sendRawCommand(byte[] commandApdu){
		 byte[] response = new byte[300];
		 if(device != null && commandApdu != null){
			 int len = device.transCommand(commandApdu, commandApdu.length, response, 3000);
			 if(len >= 2){
				 return Arrays.copyOfRange(response, 0, len);
			 }
		 }
		 return null;
	 }
}
