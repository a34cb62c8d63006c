/*
 * Implements every OnOpenListener callback with an empty body, so each event is simply dropped.
 */
package com.cylalix.usb.util;

/**
 * The listener USBManage uses when init is given none.
 */
public class OnOpenListenerNothing implements OnOpenListener {

	@Override
	public void onOpened() {
	}

	@Override
	public void onClosed() {
	}

	@Override
	public void onDenied() {
	}

	@Override
	public void onDetached() {
	}

	@Override
	public void onCardOn() {
	}

	@Override
	public void onCardOff() {
	}
}
