/*
 * Callbacks for the USB reader's device and card events: found, connect result, disconnect, and
 * card in or out.
 */
package com.cylalix.usb.util;

import android.hardware.usb.UsbDevice;

/**
 * Events that USBConnHandler dispatches from the IUSBMsg codes.
 */
public interface IUSBConn {

	void onUSBDevice_Found(UsbDevice device);

	void onUSBDevice_ConnectSuccess();

	void onUSBDevice_ConnectFail();

	void onUSBDevice_Disconnect();

	void onCardOn();

	void onCardOff();
}
