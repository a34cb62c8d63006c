/*
 * Adds one found device to BleScanner, then copies BleScanner's whole device list into the static
 * scan cache, off the scan callback thread.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothDevice;

import com.cylalix.tyblelib.utils.BleScanner;

public class DeviceFoundThread extends Thread {
	public final LeScanReceiver listener;

	public final BluetoothDevice device;

	public DeviceFoundThread(LeScanReceiver l, BluetoothDevice device) {
		listener = l;
		this.device = device;
	}

	@Override
	public void run() {
		BleScanner.addDevice(device);
		DeviceBLEApi.getScanCache().addDevices(BleScanner.getDevices());
	}
}
