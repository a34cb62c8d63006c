/*
 * Callbacks for the USB reader's open, close, permission denial, detach and card events.
 */
package com.cylalix.usb.util;

/**
 * What USBManage reports to the app (init's fourth argument).
 */
public interface OnOpenListener {

	void onOpened();

	void onClosed();

	void onDenied();

	void onDetached();

	void onCardOn();

	void onCardOff();
}
