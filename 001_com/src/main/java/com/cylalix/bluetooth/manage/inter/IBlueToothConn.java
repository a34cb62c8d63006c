/*
 * The methods follow IBlueToothMsg in the same order, from MSG_DEVICE_FOUND = 1 to
 * MSG_DISCONNECTING = 7; only the found callback carries data, the BluetoothDevice.
 */
package com.cylalix.bluetooth.manage.inter;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks of the Bluetooth handler, one per message code of IBlueToothMsg.
 */
public interface IBlueToothConn {

	void onBlueToothDevice_Found(BluetoothDevice device);

	void onBlueToothDevice_ConnectSuccess();

	void onBlueToothDevice_ConnectFail();

	void onBlueToothDevice_Disconnect();

	void onBlueToothDevice_CloseBluetooth();

	void onBlueToothDevice_Connecting();

	void onBlueToothDevice_Disconnecting();
}
