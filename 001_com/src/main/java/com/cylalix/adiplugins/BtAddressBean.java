/*
 * Holds a sender address (from), a receiver address (to) and a type string as public fields with
 * getters and setters; toString prints all three.
 */
package com.cylalix.adiplugins;

public class BtAddressBean {

	public String from; // 发送端

	public String to;// 接收端

	public String type;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "BtAdressBean [from=" + from + ", to=" + to + ", type=" + type
				+ "]";
	}

}
