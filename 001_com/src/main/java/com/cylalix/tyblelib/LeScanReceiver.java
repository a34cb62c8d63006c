/*
 * Starts one DeviceFoundThread for each LE scan result, ignoring rssi and scanRecord; owner is
 * stored but not read here.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;

public class LeScanReceiver implements LeScanCallback
{
	public final DeviceBLEApi owner;
	
	public LeScanReceiver(DeviceBLEApi o)
	{
		owner = o;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) 
	{
		new DeviceFoundThread(this, device).start();
	}

}
