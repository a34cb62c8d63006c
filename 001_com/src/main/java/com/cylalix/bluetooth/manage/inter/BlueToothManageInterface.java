/*
 * Keeps the type parameters T, V and D of ICommunication unchanged.
 */
package com.cylalix.bluetooth.manage.inter;

import com.cylalix.comm.inter.ICommunication;

/**
 * Classic-Bluetooth (SPP) transport: the common contract plus the card and link calls
 * that BlueToothManage offers beyond it.
 */
public interface BlueToothManageInterface<T, V, D> extends ICommunication<T, V, D> {

	boolean isConnected();

	/** Powers the card on; returns the ATR, or null on failure. */
	byte[] powerOn();

	/**
	 * Each of these reports success as a boolean, leaving the reason for a failure to the
	 * implementer.
	 */
	boolean powerOff();

	boolean setDeviceParam();
}
