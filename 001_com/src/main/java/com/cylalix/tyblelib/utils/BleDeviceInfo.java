/*
 * Pairs a scanned BluetoothDevice with the name and address read from it when built. toString
 * returns only the name, which can be null because ScanResultList passes d.getName() unchanged.
 * setDevice swaps the device without touching the name or address.
 */
package com.cylalix.tyblelib.utils;

import android.bluetooth.BluetoothDevice;

public class BleDeviceInfo {

    public String name = "";
    public String address = "";

    public BluetoothDevice device = null;

    public BleDeviceInfo(String name, String address, BluetoothDevice device) {
        this.name = name;
        this.address = address;
        this.device = device;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public String getName() {
        return name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return address;
    }
}
