/*
 * Merges scan maps from address to BluetoothDevice into a list of BleDeviceInfo, with one entry
 * per address in first-seen order. The list is static and each constructor replaces it, so all
 * instances share the newest list.
 */
package com.cylalix.tyblelib.utils;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Map;

/**
 * 用来保存扫描到的设备的集合<br>
 *
 */
public class ScanResultList {
    public static ArrayList<BleDeviceInfo> devices;

    public ScanResultList(){
        devices = new ArrayList<BleDeviceInfo>();
    }

    /**
     * A linear scan, so each merged entry costs a pass over the whole list.
     */
    private int indexOfAddress(String address, ArrayList<BleDeviceInfo> rstArray) {
        for (int i = 0; i < rstArray.size(); i++) {
            if (rstArray.get(i).getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void addDevices(Map<String, BluetoothDevice> results) {
        mergeDevices(results);
    }

    /**
     * The keys are copied to an array first. A new address is appended. For a known address, the
     * device is replaced only when the new device reports a name, and the stored name and address
     * stay unchanged. A null device or a null address is skipped.
     */
    public void mergeDevices(Map<String, BluetoothDevice> results) {
        String[] entities = results.keySet().toArray(new String[0]);
        for (String k : entities) {
            BluetoothDevice d = results.get(k);
            if (d == null){
                continue;
            }
            String name = d.getName();
            String mac = d.getAddress();
            BleDeviceInfo entity = new BleDeviceInfo(name, mac, d);
            if (mac == null || d == null){
                continue;
            }
            int existIdx = indexOfAddress(mac, devices);
            if (existIdx < 0) {
                devices.add(entity);
            } else if (name != null) {
                devices.get(existIdx).setDevice(d);
            }
        }
    }

}
