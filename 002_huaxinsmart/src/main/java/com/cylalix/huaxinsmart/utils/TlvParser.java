/*
 * Scans a byte array for TLV items whose tag is either one of a set of single bytes or one of
 * several multi-byte patterns given as hex; the constructor used decides the mode. A byte that
 * starts no known tag is skipped. On a match, the next byte is read as the length. Entries come
 * back in input order, and the array is empty when nothing matches.
 */
package com.cylalix.huaxinsmart.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TlvParser {


	private byte[] tags;
	private byte[][] tagPatterns;

	public TlvParser(byte [] tags) {
		this.tags = tags;
	}
	
	public TlvParser(String[] tagsPattern) {
		setTagPatterns(tagsPattern);
	}


	/**
	 * A null or empty array leaves tagPatterns null, so parsing then returns an empty array.
	 */
	private void setTagPatterns(String[] tagsPatterns) {
		if( tagsPatterns == null || tagsPatterns.length <=0){
			return;
		};
		this.tagPatterns = new byte[tagsPatterns.length][];
		for(int i=0; i< tagsPatterns.length; i++){
			tagPatterns[i] = hexStringToBytes(tagsPatterns[i]);
			System.out.println(Arrays.toString(tagPatterns[i]));
		}
	}
	
	public TlvEntry[] parseTlvByTags(byte [] datas){
	
		List<TlvEntry> list= new ArrayList<TlvEntry>();
		int index=0;
		
		if( tags != null){
			
			// With tags 1 to 10, the input {01, 02, AB, CD} matches tag 1 at index 0, reads length
			// 2 and takes {AB, CD}, then moves to index 4. The entry's tag is "1" because
			// String.valueOf prints the byte in decimal.
			while (index< datas.length){
				
				byte tag=datas[index];
				boolean find=false;
				for(int i=0; i< tags.length; i++){
					if ( tag == tags[i] ){
						index++;
						// The length byte is read unsigned, so 0xC8 gives 200. A tag at the very
						// end, or a length that runs past the data, throws an index exception.
						int tlength = 0xff & datas[index];
						byte [] tdata = new byte[tlength];
						index++;
						System.arraycopy(datas, index, tdata, 0, tlength);
						list.add( new TlvEntry( String.valueOf(tag), tlength, tdata) );
						index+=tlength;
						find=true;
					}
				}
				if( !find){
					index++;
				}
			}
		}else if(this.tagPatterns != null){
			while(index< datas.length){
				boolean find=false;
				for(int i=0 ; i< tagPatterns.length; i++){
					byte pattern[] = tagPatterns[i];
					// Near the end of the data, copyOfRange pads the window with zero bytes
					// instead of throwing. The first pattern that matches wins, and the scan
					// resumes just past its value.
					byte data[] = Arrays.copyOfRange(datas, index, index+pattern.length);
					int currentIndex= index+pattern.length;
					if (Arrays.equals(pattern, data)) {
						int tlength = 0xff & datas[currentIndex];
						byte[] tdata = new byte[tlength];
						currentIndex += 1;
						System.arraycopy(datas, currentIndex, tdata, 0, tlength);
						
						TlvEntry entry = new TlvEntry(bytesToHexString(pattern), tlength, tdata);
						list.add(entry);
						index = currentIndex + tlength;
						find = true;
						System.out.println(entry);
						break;
					}
				}
				if(!find){
					index=index+1;
				}
			}
		}
		
		return list.toArray(new TlvEntry[0]);
	}
	
	
	/**
	 * Collects only tags and lengths and leaves data null. After a match the position moves only
	 * to the length byte, so the length and value bytes are scanned again as possible tags.
	 */
	public TlvEntry[] parseTlvByPatterns(byte [] datas){
	
		List<TlvEntry> list= new ArrayList<TlvEntry>();
		int index=0;
		
		if( tags != null){
			
			while (index< datas.length){
				
				byte tag=datas[index];
				boolean find=false;
				for(int i=0; i< tags.length; i++){
					if ( tag == tags[i] ){
						index=index+1;
						// The length kept is the raw signed byte, so 0x80 is stored as -128.
						byte tlength = datas[index];
						list.add( new TlvEntry( String.valueOf(tag), tlength, null));
						find=true;
					};
				}
				// skip bytes that are not a known tag
				if(!find){
					index=index+1;
				}
			}
		}else if(this.tagPatterns != null){
			while(index< datas.length){
				boolean find=false;
				for(int i=0 ; i< tagPatterns.length; i++){
					byte pattern[] = tagPatterns[i];
					byte data[] = Arrays.copyOfRange(datas, index, index+pattern.length);
					int currentIndex= index+pattern.length;
                    if (Arrays.equals(pattern, data)) {
						int tlength = 0xff & datas[currentIndex];
						TlvEntry entry = new TlvEntry(bytesToHexString(pattern), tlength, null);
						list.add(entry);
						find=true;
						index = currentIndex;
                        System.out.println(entry);
                        break;
					}
				}
				if(!find){
					index=index+1;
				}
			}
		}
		
		return list.toArray(new TlvEntry[0]);
	}






	/**
	 * Returns null for null, empty or odd-length input; "9F02" gives {-97, 2}.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.length() == 0
				|| (hexString.length() % 2) != 0) {
			return null;
		}
		byte[] data = new byte[hexString.length() / 2];
		StringBuffer sb = new StringBuffer(hexString);
		for (int i = 0; i < sb.length() - 1; i += 2) {
			// 逐字节解析，并还原
			String value = hexString.substring(i, i + 2);
			int c = Integer.parseInt(value, 16);
			data[i / 2] = (byte) c;
		}
		return data;
	}
	
	   /**
	    * Returns null for null or empty input. Otherwise it writes two lowercase digits per byte,
	    * padded with 0, so {0x0A, (byte) 0xFF} gives "0aff".
	    */
	   public static String bytesToHexString(final byte[] data) {
	        StringBuilder sb = new StringBuilder("");
	        if (data == null || data.length <= 0) {
	            return null;
	        }

	        for (int i = 0; i < data.length; i++) {

	            String stmp = Integer.toHexString(data[i] & 0xFF);

	            if (stmp.length() < 2) {
	                sb.append(0);
	            }

	            sb.append(stmp);
	        }

	        return sb.toString();
	    }
	
}
