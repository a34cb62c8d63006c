/*
 * Broadcast receiver that reacts only to the action "Dialog" by passing its context to
 * ADIPlugin.showReconnectPrompt; every other action is ignored.
 */
package com.cylalix.adiplugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DialogActionReceiver extends BroadcastReceiver {
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("Dialog")) {
			ADIPlugin.showReconnectPrompt(context);
		}
	}

}
