/*
 * Cancel-button handler that sets ADIPlugin.flag to false, marks isChanged, and unregisters the
 * dialog receiver from the stored context, which must be the registering one.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.DialogInterface;

public final class CancelClickListener implements
		DialogInterface.OnClickListener {
	public final Context context;

	public CancelClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ADIPlugin.flag = false;
		ADIPlugin.isChanged = true;
		this.context.unregisterReceiver(ADIPlugin.getDialogReceiver());
	}
}
