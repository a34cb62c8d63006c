package com.cylalix.usb.util;

/**
 * Message codes sent by USBUtil and USBReceiver to USBConnHandler.
 */
public interface IUSBMsg {
	// 发现设备
	int USB_DEVICE_FOUND = 1;
	// 授权成功
	int USB_PERMISSION_GRANTED = 2;
	// 授权失败
	int USB_PERMISSION_DENIED = 3;
	// 设备拔出
	int USB_DEVICE_DETACHED = 4;
	// 插卡
	int USB_CARD_ON = 6;
	// 拔卡
	int USB_CARD_OFF = 7;
}
