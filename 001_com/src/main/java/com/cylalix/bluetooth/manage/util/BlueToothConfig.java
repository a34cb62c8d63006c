/*
 * Holds static Bluetooth settings and state shared across the package: the default adapter, a map
 * of discovered devices keyed by MAC address, the address of the device being connected, and int
 * flags for showing the dialog and toasts. BlueToothReceiver reads and clears the current address.
 * BlueToothUtil starts and stops discovery through the static wrappers here.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class BlueToothConfig {
	
	/**
	 * 控制搜索dialog是否显示
	 */
	public static int dialogVisibleConfig 		= 0;
	/**
	 * 控制toast是否显示
	 */
	public static int toastVisibleConfig 			= 1;
	public static int btConnType						= 1;
	/**
	 * BlueToothReceiver matches ACL broadcasts against this address and sets it to null when that
	 * device disconnects or the adapter turns off.
	 */
	public static String currentBtAddress;
	public static boolean BT_CONN_STATE					= false;
	public static boolean initWithBTScan				= false;
	public static String targetDeviceType;		
	/**
	 * LinkedHashMap keeps devices in the order they were first found. A device reported again
	 * under the same address replaces its entry but keeps its position.
	 */
	public static Map<String /* macAddress  */,BluetoothDevice> map = new LinkedHashMap<String,BluetoothDevice>();
	
	/**
	 * This is null on hardware without Bluetooth, which is why both discovery methods check it
	 * before use.
	 */
	public static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
	public static boolean cancelDiscovery() {
		if (mBluetoothAdapter == null)
			return false;
		return mBluetoothAdapter.cancelDiscovery();
	}
	
	public static boolean startDiscovery() {
		// The map is emptied before the checks, so it is left empty even when the scan cannot
		// start.
		map.clear();
		if (mBluetoothAdapter == null)
			return false;
		// Discovery needs the radio on. This returns false instead of enabling it.
		if (!mBluetoothAdapter.isEnabled())
			return false;
		return mBluetoothAdapter.startDiscovery();
	}
	
	public static void addDevice(BluetoothDevice device) {
		map.put(device.getAddress(), device);
	}
	
	public static Map<String,BluetoothDevice> getDeviceMap() {
		return map;
	}
	
	public static int getDialogVisibleConfig() {
		return dialogVisibleConfig;
	}
	
	public static boolean isDialogVisible() {
		// Only the value 1 counts as visible. 0, 2 or any other value hides the dialog, and
		// isToastVisible follows the same rule.
		if (dialogVisibleConfig == 1)
			return true;
		else
			return false;
	}

	public static void setDialogVisibleConfig(int dialogVisibleConfig) {
		BlueToothConfig.dialogVisibleConfig = dialogVisibleConfig;
	}
	
	public static int getToastVisibleConfig() {
		return toastVisibleConfig;
	}
	
	public static boolean isToastVisible() {
		if (toastVisibleConfig == 1)
			return true;
		else
			return false;
	}

	public static void setToastVisibleConfig(int toastVisibleConfig) {
		BlueToothConfig.toastVisibleConfig = toastVisibleConfig;
	}	
	
	public static boolean isInitWithBTScan() {
		return initWithBTScan;
	}

	public static void setInitWithBTScan(boolean initWithBTScan) {
		BlueToothConfig.initWithBTScan = initWithBTScan;
	}

	public static int getBtConnType() {
		return btConnType;
	}

	public static void setBtConnType(int btConnType) {
		BlueToothConfig.btConnType = btConnType;
	}

	public static String getTargetDeviceType() {
		return targetDeviceType;
	}

	public static void setTargetDeviceType(String targetDeviceType) {
		BlueToothConfig.targetDeviceType = targetDeviceType;
	}

}
