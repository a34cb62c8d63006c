/*
 * Maps integer message codes to subclass callbacks: 1 found (device in obj), 2 and 3 permission
 * granted or denied, 4 detached, 6 and 7 card in or out. Other codes are dropped.
 */
package com.cylalix.usb.util;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;

public abstract class USBConnHandler extends Handler implements IUSBConn {
	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		
		// 授权成功
		case 2:
			onUSBDevice_ConnectSuccess();
			break;
		// 设备拔出
		case 4:
			onUSBDevice_Disconnect();
			break;
		// 发现设备
		case 1:
			UsbDevice device = (UsbDevice) msg.obj;
			if(device != null){
				onUSBDevice_Found(device);
			}else{
				onUSBDevice_Found(null);
			}
			break;
			
		// 插卡
		case 6:
			onCardOn();
			break;
			
		// 拔卡
		case 7:
			onCardOff();
			break;
			
		// 授权失败
		case 3:
			onUSBDevice_ConnectFail();
			break;
			
		default:
			break;
		}
	}
}
