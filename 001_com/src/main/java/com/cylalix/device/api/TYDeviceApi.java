/*
 * Builds a command table for the TY_71142 device type, sets its SWIPE_CARD entry, and wraps the
 * table in a DeviceTotalAbility. Nearly every public method forwards to that ability object. Some
 * methods reduce a returned map to a single entry or to a boolean. The constructor must run first,
 * because it creates both cmdProvider and ida. setDeviceComParams edits the same provider instance
 * that ida was built with.
 */
package com.cylalix.device.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;
import com.cylalix.device.facade.TYDeviceType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @ClassName: TYDeviceApi
 * @Description: the common api
 */
public class TYDeviceApi {

	public Context context;

	public DeviceTotalAbility ida;

	public IAbilityCommand cmdProvider;

	public TYDeviceApi(Context context) {
		this.context = context;
		cmdProvider = AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142);
		// Stores SWIPE_CARD in the fresh table before the ability object is created.
		cmdProvider.putCommand("SWIPE_CARD", "F0F000000E");
		ida = new DeviceTotalAbility(cmdProvider, this.context);
	}

	/**
	 * Format rules and effects are in AbilityCommandImpl.applyCommandFormat; false means the
	 * format was rejected or only partly applied.
	 */
	public boolean setDeviceComParams(Object format) {
		return cmdProvider.setCommandFormat(format);
	}

	public String getAPIVersion() {
		return ida.getAPIVersion();
	}

	public boolean initDevice(TYDeviceType deviceType) {
		return ida.initDevice(deviceType);
	}

	/**
	 * Only the first optional value is used, and the default is 5000: scanDevice() scans with
	 * 5000, and scanDevice(3000, 9000) scans with 3000.
	 */
	public ArrayList<BluetoothDevice> scanDevice(Integer... times) {
		int time = 5000;
		if (times.length > 0) {
			time = times[0];
		}
		return ida.scanDevice(time);
	}

	public boolean connectDevice(String deviceMac) {
		// The second argument is always true for this entry point.
		return ida.connectDevice(deviceMac, true);
	}

	public boolean isDevicePresent() {
		return ida.isDeviceConnected();
	}

	public boolean[] getWorkKeyUpdatedStatus() {
		return ida.queryWorkKeysUpdated();
	}

	public boolean getMainKeyUpdatedStatus() {
		return ida.queryMainKeyUpdated();
	}

	public String getDeviceSN() {
		return ida.getDeviceSN();
	}

	public String getDeviceCSN() {
		return ida.getDeviceCSN();
	}

	public HashMap<String, String> getMerTerNum() {
		return ida.getMerTerNum();
	}

	public boolean disconnect() {
		return ida.disconnectDevice();
	}

	public boolean[] updateWorkKeys(String workKey, String checkValue, String deviceTerminalId) {
		return ida.updateWorkKeys(workKey, checkValue, deviceTerminalId);
	}

	/**
	 * Only the "resultMac" entry of the result map is returned; null when it failed.
	 */
	public String calculateMac(Object msg, byte macKeyIndex) {
		HashMap<String, String> result = ida.calculateMac(msg, macKeyIndex);
		return result == null ? null : result.get("resultMac");
	}

	/**
	 * Any non-null result counts as success, whatever it contains.
	 */
	public boolean tradeResponse(String respCode) {
		if (ida.tradeResponse(respCode) != null) {
			return true;
		} else {
			return false;
		}

	}

	public HashMap<String, String> swipeCard(String cardType, String timeout, byte ismagcard) {
        // Only cardType and timeout come from the caller; the last two arguments are fixed at 0
        // and 100.
        return ida.swipeCard(cardType, timeout, (byte)0, (byte)100);
	}

	public String requestPin() {
		// Asks for a PIN block with a null first argument and index 0, then returns only the
		// "encPinblock" entry, or null when there is no result.
		HashMap<String, String> result = ida.getEncPinblock(null, (byte) 0);
		return result == null ? null : result.get("encPinblock");
	}

	public Boolean confirmTransaction() {
		return ida.confirmTransaction();
	}

	public String queryPower() {
		// The ability's power value is turned into text with String.valueOf.
		return String.valueOf(ida.queryPower());
	}

}
