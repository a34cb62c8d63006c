/*
 * Keeps scanned devices in one static map keyed by address. LinkedHashMap keeps first-seen order,
 * and a repeated address replaces the device in place. startScan empties the map first and returns
 * false without scanning when there is no adapter or it is off. getDevices hands out the live map,
 * not a copy.
 */
package com.cylalix.tyblelib.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class BleScanner {

    public static Map<String, BluetoothDevice> devicesByAddress = new LinkedHashMap<String, BluetoothDevice>();

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which is why each method
     * checks adapter first.
     */
    public static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public static boolean stopDiscovery() {
        if (adapter == null){
            return false;
        } else {
            return adapter.cancelDiscovery();
        }
    }

    public static boolean startScan() {
        devicesByAddress.clear();
        if (adapter == null) {
            return false;
        } else if (!adapter.isEnabled()) {
            return false;
        } else {
            return adapter.startLeScan(null);
        }
    }

    public static boolean clearScanResults() {
        devicesByAddress.clear();
        return true;
    }

    public static synchronized void addDevice(BluetoothDevice d) {
        devicesByAddress.put(d.getAddress(), d);
    }

    public static Map<String, BluetoothDevice> getDevices() {
        return devicesByAddress;
    }
}
