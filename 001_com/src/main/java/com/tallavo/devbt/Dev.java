/*
 * Contract for a Bluetooth card reader: discover and connect a device, activate a card, exchange
 * APDUs, and read battery, serial, MAC and version values.
 */
package com.tallavo.devbt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

public interface Dev {
    boolean init(Context context);
    void startDiscovery();
    List<BluetoothDevice> stopDiscovery();
    boolean connect(BluetoothDevice device);
    boolean disconnect();
    boolean isConnect();
    boolean activeCard();
    byte[] sendApdu(byte[] apdu);
    int getBatteryPower();
    String getDevSN();
    String getDevMac();
    int getDevHWVersion();
    int getDevSWVersion();
    String getBTName();
}
