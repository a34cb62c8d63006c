/*
 * Confirm-button handler that sets ADIPlugin.flag to true, marks isChanged and unregisters the
 * dialog receiver.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.DialogInterface;

public final class ConfirmClickListener implements
		DialogInterface.OnClickListener {
	public final Context context;

	public ConfirmClickListener(Context context) {
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.DialogInterface.OnClickListener#onClick(android.content
	 * .DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ADIPlugin.flag = true;
		ADIPlugin.isChanged = true;
		// unregisterReceiver throws IllegalArgumentException if this context never registered the
		// receiver.
		this.context.unregisterReceiver(ADIPlugin.getDialogReceiver());
	}

}
