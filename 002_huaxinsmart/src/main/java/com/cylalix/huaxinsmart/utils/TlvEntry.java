/*
 * Holds one parsed TLV item: its tag as a string, the length read from the input, and the value
 * bytes. TlvParser leaves the value null when it collects only tag and length.
 */
package com.cylalix.huaxinsmart.utils;

import java.util.Arrays;

public class TlvEntry {

	
	private String tag;
	private int length;
	private byte [] data;
	
	
	public TlvEntry(String tag, int length,byte[] data) {
		this.tag = tag;
		this.length = length;
		this.data = data;
	}
	
	/**
	 * Leaves tag and data null and length 0 until the setters are called.
	 */
	public TlvEntry() {
	}
	
	
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	
	@Override
	public String toString() {
		StringBuilder sb= new StringBuilder();
		sb.append("TLV ");
		sb.append("[tag=").append(getTag()).append(", len=").append(getLength()).append(", data=").append(Arrays.toString(getData()));
		sb.append("]");
		return sb.toString();
	}


}
