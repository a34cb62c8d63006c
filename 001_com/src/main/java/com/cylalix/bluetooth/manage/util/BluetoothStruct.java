/*
 * Adds nothing but a constructor and getMac, which returns getAddress from BleDeviceInfo; the mac
 * passed in is handed to the superclass, not kept here.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothDevice;

import com.cylalix.tyblelib.utils.BleDeviceInfo;

/**
 * A found device as listed in the picker dialog (toString() is the name).
 */
public class BluetoothStruct extends BleDeviceInfo {

	public BluetoothStruct(String name, String mac, BluetoothDevice device) {
		super(name, mac, device);
	}

	public String getMac() {
		return getAddress();
	}
}
