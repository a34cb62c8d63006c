/*
 * Enum of three constants, BT_DEVICE, AUDIO_DEVICE and USB_DEVICE, with no fields or methods.
 */
package com.cylalix.device.facade;

/**
 * 设备类型
 */
public enum TYDeviceType {
	BT_DEVICE, AUDIO_DEVICE,USB_DEVICE
}
