/*
 * Interface fields are implicitly public static final compile-time constants, so they work as
 * switch labels; the codes run 1 to 7, and none is 0.
 */
package com.cylalix.bluetooth.manage.inter;

/**
 * Message codes posted to the Bluetooth handler (see BlueToothConnHandler).
 */
public interface IBlueToothMsg {
	int MSG_DEVICE_FOUND = 1;
	int MSG_CONNECT_SUCCESS = 2;
	int MSG_CONNECT_FAIL = 3;
	int MSG_DISCONNECT = 4;
	int MSG_CLOSE_BLUETOOTH = 5;
	int MSG_CONNECTING = 6;
	int MSG_DISCONNECTING = 7;
}
