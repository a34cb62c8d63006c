/*
 * Listens for Bluetooth system broadcasts and turns them into shared state changes and Handler
 * messages. A found device is forwarded as message 1. ACL connect and disconnect broadcasts are
 * acted on only when their address matches BlueToothConfig.currentBtAddress, and they set
 * BlueToothUtil.ACL_BT_CONN_STATE, which the connect thread in BlueToothUtil polls. A matching
 * disconnect posts message 4, clears the address and calls BlueToothApi.disconnectDevice. The
 * adapter turning off resets the same state but posts no message.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cylalix.bluetooth.manage.inter.IBlueToothMsg;
import com.cylalix.bluetoothsdk.BlueToothApi;

public class BlueToothReceiver extends BroadcastReceiver implements IBlueToothMsg{
	
	/**
	 * All messages from onReceive go here. BlueToothUtil passes in its own handler when it builds
	 * this receiver.
	 */
	public Handler mHandler;
	
	public BlueToothReceiver(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();		
		Bundle bundle = intent.getExtras();
		Object[] items = bundle.keySet().toArray();
		// Every extra is logged, with its key as the log tag, before the action is handled.
		for (int i = 0; i < items.length; i++) {
			String key = items[i].toString();
			String value = String.valueOf(bundle.get(key));
            Log.d(key, value);
		}
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// The device travels in msg.obj. It is posted even if the extra is missing.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// 发现设备
			mHandler.obtainMessage(1, device).sendToTarget();
        }
        else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null)
            	return;
            String btAddress = device.getAddress();
        	String btName = device.getName();
        	System.out.println("connect:btName = " + btName + "  btAddress = " + btAddress); 
        	// A connect from any other device, or one that arrives while no target address is set,
        	// is only logged. The flag therefore tracks just the device being connected.
        	if (BlueToothConfig.currentBtAddress != null && (BlueToothConfig.currentBtAddress.equals(btAddress))){
        		BlueToothUtil.ACL_BT_CONN_STATE = true;
        	}
        	else {
        		System.out.println("receive connected broadcast from other device");
        		System.out.println("currentBtAddress = " + BlueToothConfig.currentBtAddress + " btAddress = " + btAddress);
        	}
        }
        else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) 
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null)
            	return;
            String btAddress = device.getAddress();
        	String btName = device.getName();
        	System.out.println("disconnect:btName = " + btName + "  btAddress = " + btAddress); 
        	if (BlueToothConfig.currentBtAddress != null && (BlueToothConfig.currentBtAddress.equals(btAddress))){
        		// The flag is cleared before message 4 is queued, so the code that handles that
        		// message already sees the disconnected state.
        		BlueToothUtil.ACL_BT_CONN_STATE = false;
        		// 连接断开
            	mHandler.obtainMessage(4).sendToTarget();
            	// With the address cleared, later broadcasts from this device are treated as
            	// coming from another device until a new address is set.
            	BlueToothConfig.currentBtAddress = null;
            	BlueToothApi.disconnectDevice();
        	}
        	else {
        		System.out.println("receive disconnected broadcast from other device");
        		System.out.println("currentBtAddress = " + BlueToothConfig.currentBtAddress + " btAddress = " + btAddress);
        	}           	
        }
        else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        	// This reads the adapter's current state, not the intent's extra. Only the fully-off
        	// state resets anything, so the turning-off and on broadcasts change nothing here.
        	if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
        		BlueToothUtil.ACL_BT_CONN_STATE = false;
            	BlueToothConfig.BT_CONN_STATE = false;
            	BlueToothConfig.currentBtAddress = null;
            	BlueToothApi.disconnectDevice();
        	}           	
        }
	}

}
