/*
 * Turns USB broadcasts into handler messages: 4 for a detach and 2 or 3 for a permission reply. It
 * judges both against the static USBUtil.mUsbDevice, which getUsbDevicePermission sets before
 * requesting permission.
 */
package com.cylalix.usb.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class USBReceiver extends BroadcastReceiver implements IUSBMsg {

	public Handler mHandler;
	
	public USBReceiver(Handler handler) {
		mHandler = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		//打印日志
		Bundle bundle = intent.getExtras();
		// Extras are only logged and do not affect which message is posted.
		if (bundle != null) {
			Object[] obj = bundle.keySet().toArray();
			for (int i = 0; i < obj.length; i++) {
				String s = obj[i].toString();
				Log.d("USBReceiver", "广播接收" + i + ", " + bundle.get(s) + "===" + s);
			}
		}
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDevice requested = USBUtil.mUsbDevice;
		if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			// A detach of another device is ignored while the requested device is still listed; if
			// no device was requested, any detach posts 4.
			if (requested == null || usbManager == null
					|| !usbManager.getDeviceList().containsKey(requested.getDeviceName())) {
				mHandler.obtainMessage(4).sendToTarget();
			}
		}

		if (USBUtil.ACTION_USB_PERMISSION.equals(action)) {
			boolean flag = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
			// The granted extra alone is not enough: the manager must also report permission for
			// the requested device, otherwise 3 is posted.
			flag = flag && requested != null && usbManager != null
					&& usbManager.hasPermission(requested);
			if(flag){
				mHandler.obtainMessage(2).sendToTarget();
			}else{
				mHandler.obtainMessage(3).sendToTarget();
			}
		}
	}

}
