/*
 * Plain Serializable bean, one per phone model, with public fields behind plain getters and
 * setters, so callers may bypass the setters. Nothing checks that connType holds hex.
 * Serialization writes all four String fields, as none is transient.
 */
package com.cylalix.bluetooth.manage.util;

import java.io.Serializable;

/**
 * Bluetooth connection settings for one phone model, Serializable so the list can be cached
 * (ConfigUtils). connType is a hex string: low nibble = first connection way, high nibble = channel.
 */
public class BtConfigBean implements Serializable {

	/**
	 * Keep this value fixed; configs serialized earlier deserialize only while it matches.
	 */
	public static final long serialVersionUID = 1L;
	//型号
	public String model;
	//设备类型
	public String deviceType;
	//设备厂家
	public String factory;
	//连接方式
	public String connType;

	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getFactory() {
		return factory;
	}
	public void setFactory(String factory) {
		this.factory = factory;
	}
	public String getConnType() {
		return connType;
	}
	public void setConnType(String connType) {
		this.connType = connType;
	}
	/**
	 * Prints all four fields; a null one shows as the text null.
	 */
	@Override
	public String toString() {
		return "BtConfigBean [model=" + model + ", deviceType=" + deviceType
				+ ", factory=" + factory + ", connType=" + connType + "]";
	}
}
