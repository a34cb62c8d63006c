/*
 * Consumes Back key events whose repeat count is zero, returning true so Back cannot dismiss the
 * dialog; every other event passes through.
 */
package com.cylalix.adiplugins;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyBlocker implements DialogInterface.OnKeyListener {
	@Override
	public boolean onKey(DialogInterface pressDialog, int keyCode,
			KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			consumed = true;

		}
		return consumed;
	}
}
