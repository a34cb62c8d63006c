/*
 * Relays error messages with code 1001 from the Handler queue to the DeviceApi delegate as a
 * HashMap, and drops every other message code.
 */
package com.cylalix.tymposapi;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * 设备回调函数处理类
 * */
class DeviceApiHandler extends Handler {
	final DeviceApi api;

	DeviceApiHandler(DeviceApi api) {
		super();
		this.api = api;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		// error message sent by ErrorReceiver
		case 1001: {
			HashMap map = (HashMap) msg.obj;
			// With no delegate set, the error is discarded.
			if (api.delegate != null) {
				api.delegate.onHandleError(map);
			}
			break;
		}

		default:
			break;

		}
	}
}
