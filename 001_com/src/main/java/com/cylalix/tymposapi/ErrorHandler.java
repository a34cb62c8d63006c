/*
 * A Handler, bound to the creating thread's Looper, that passes each message with what 1001 to the
 * DeviceApi delegate's onHandleError, using the message's HashMap payload.
 */
package com.cylalix.tymposapi;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class ErrorHandler extends Handler {

	
	public final DeviceApi api;
	public ErrorHandler(DeviceApi api) {
		super();
		this.api = api;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		if (msg.what == 1001) {
			HashMap map = (HashMap) msg.obj;
			// When no delegate is set, the error is dropped.
			if (DeviceApi.getDelegate(api) != null) {
				DeviceApi.getDelegate(api).onHandleError(map);
			}
		}
	}

}
