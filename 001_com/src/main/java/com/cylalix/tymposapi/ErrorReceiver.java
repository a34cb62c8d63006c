/*
 * Turns every extra of a received broadcast into one error message for the given handler. The
 * extra's key becomes ErrorType and its value becomes ErrorCode, sent as what 1001, which
 * ErrorHandler handles.
 */
package com.cylalix.tymposapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

public class ErrorReceiver extends BroadcastReceiver {
	
	public Handler handler;
	
	public ErrorReceiver(Handler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Set<String> set = bundle.keySet();
		
		for (String key : set) {
			Object value = bundle.get(key);
			Log.i("ErrorBroadcastReceiver", "key:" + key + " value:" + value);
			
			// A fresh map for each key, because each message is handled later and must keep its
			// own data.
			HashMap map = new HashMap();
			map.put("ErrorType", key);
			// Each extra value must be a String, or the cast throws ClassCastException.
			map.put("ErrorCode", (String)value);
			
			Message msg = handler.obtainMessage(1001, map);
			msg.sendToTarget();
		}
	}

}
