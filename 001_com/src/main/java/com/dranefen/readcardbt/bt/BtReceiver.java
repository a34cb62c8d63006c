/*
 * Forwards Bluetooth adapter and device broadcasts to one StateListener: device found, discovery
 * started and finished, and ACL link up and down. Because it registers in the constructor, it
 * starts receiving as soon as it is built. Without a handler the broadcasts, and so the callbacks,
 * arrive on the main thread.
 */
package com.dranefen.readcardbt.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers itself on construction for the discovery and link broadcasts and hands each one to the
 * listener. The owner unregisters it.
 */
public class BtReceiver extends BroadcastReceiver {

    public interface StateListener {
        void onDeviceFound(BluetoothDevice device);

        void onSearchStarted();

        void onSearchStopped();

        void onDeviceConnected(BluetoothDevice device);

        void onDisconnected(String devAddr);
    }

    public final StateListener listener;

    public BtReceiver(Context context, StateListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Discovery started and finished carry no device, so device is null for those two actions;
        // only the found and ACL actions use it.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            listener.onDeviceFound(device);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            listener.onSearchStarted();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            listener.onSearchStopped();
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            listener.onDeviceConnected(device);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // Only the address is passed on, null when the broadcast carried no device.
            listener.onDisconnected(device == null ? null : device.getAddress());
        }
    }
}
