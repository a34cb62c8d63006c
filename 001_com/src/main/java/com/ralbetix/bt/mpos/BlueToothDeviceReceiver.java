/*
 * Receives Bluetooth broadcasts, logging every intent extra, then acts on the action. Each newly
 * discovered named device is added once to the shared lists, an ACL disconnect is passed to the
 * callback as onDisconnect, and a connection-state change switches the default adapter on. items
 * and itemsNames are static, so every receiver shares them and each new receiver replaces both
 * with empty lists.
 */
package com.ralbetix.bt.mpos;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralbetix.bt.IDOCRBTCallBack;
import com.cylalix.bluetooth.manage.util.BluetoothStruct;

import java.util.ArrayList;

public class BlueToothDeviceReceiver extends BroadcastReceiver {
    public IDOCRBTCallBack midBTcallback;

    public BlueToothDeviceReceiver(IDOCRBTCallBack midBTcallback) {
        this.midBTcallback = midBTcallback;
        items = new ArrayList<BluetoothStruct>();
        itemsNames = new ArrayList<String>();
    }
    public static ArrayList<BluetoothStruct> items;
    public static ArrayList<String> itemsNames;
    /**
     * Linear search by MAC address; returns the index of the first match, or -1 when no entry
     * matches.
     */
    private int findBluetoothDevice(String mac, ArrayList<BluetoothStruct> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMac().equals(mac)) {
                return i;
            }
        }
        return -1;
    }
    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Bundle b = intent.getExtras();
        // Each extra key and its value are written to the debug log, tagged with the key name.
        Object[] lstName = b.keySet().toArray();

        for (int i = 0; i < lstName.length; i++) {
            String keyName = lstName[i].toString();
            Log.d(keyName, String.valueOf(b.get(keyName)));
        }

        if ("android.bluetooth.device.action.FOUND".equals(action)) {
            BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            //判断是否已经在list集合中，
            int found = findBluetoothDevice(device.getAddress(), items);
            // Devices already listed by address, and devices reporting no name, are skipped,
            // keeping one entry per MAC.
            if (found < 0 && device.getName() != null) {
                BluetoothStruct bs = new BluetoothStruct(device.getName(), device.getAddress(), device);
                items.add(bs);
                // Keeps itemsNames parallel to items: index i of each describes the same device,
                // with name and address on two lines.
                itemsNames.add(device.getName() + "\n" + device.getAddress());
                System.out.println(device.getName() + "  " + device.getAddress());
            }
        }

        //表明传来的是断开连接通知
        else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
            midBTcallback.onDisconnect();
        } else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        } else if ("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(action)) {
            int s = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            // Enables the default adapter on every connection-state change broadcast.
            ba.enable();
        }
    }
}
