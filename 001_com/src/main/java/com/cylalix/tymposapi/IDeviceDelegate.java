/*
 * Callbacks that report device results to the application: connection changes, key update and MAC
 * results, waiting for and reading cards, downgraded transactions, and error maps.
 */
package com.cylalix.tymposapi;

import java.util.HashMap;

public abstract interface IDeviceDelegate {
	public abstract void onConnectedDevice(boolean paramBoolean);

	public abstract void onDisconnectedDevice(boolean paramBoolean);

	public abstract void onUpdateWorkingKey(boolean[] paramArrayOfBoolean);

	public abstract void onGetMacWithMKIndex(byte[] paramArrayOfByte);

	public abstract void onReadCard(HashMap paramHashMap);

	public abstract void onWaitingcard();

	public abstract void onReadCardData(HashMap paramHashMap);

	public abstract void onDownGradeTransaction(HashMap paramHashMap);

	/**
	 * Receives maps such as ErrorHandler's, with ErrorType and ErrorCode entries.
	 */
	public abstract void onHandleError(HashMap paramHashMap);
}
