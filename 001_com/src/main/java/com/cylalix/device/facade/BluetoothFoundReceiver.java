/*
 * Handles Bluetooth discovery broadcasts: for each ACTION_FOUND intent it logs the device and
 * records it in the scanedDevices list of the ability passed at construction, keeping one entry
 * per address.
 */
package com.cylalix.device.facade;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylalix.device.utils.CustomLog;

/**
 * 蓝牙广播接收器
 */
public class BluetoothFoundReceiver extends BroadcastReceiver {
	public final AbsDeviceTotalAbility ability;

	public BluetoothFoundReceiver(AbsDeviceTotalAbility ability) {
		super();
		this.ability = ability;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any other action is ignored, so registering the receiver for more actions adds nothing.
		if (action.equals(BluetoothDevice.ACTION_FOUND)) {// 找到设备
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// A device with no name logs as "found Device:null"; the concatenation does not fail.
			CustomLog.d(ability.tag, "found Device:" + device.getName());
			// When the list is null the device is only logged and nothing is stored.
			if (ability.scanedDevices != null) {
				// 同一设备可能多次广播，已在列表中的不再重复加入
				for (int i = 0; i < ability.scanedDevices.size(); i++){
					if(ability.scanedDevices.get(i).getAddress().equalsIgnoreCase(device.getAddress())){
						//如果是同一种蓝牙的话，那么如果原始的蓝牙的名字没有，那么就替换，否则就不替换
						String name = ability.scanedDevices.get(i).getName();
						// Whitespace-only names count as empty, e.g. a stored "  " is replaced by
						// a later broadcast naming the device.
						if(name == null || name.trim().length() == 0){
							ability.scanedDevices.set(i,device);
						}
						return;
					}
			   }				
				// Reached only when no stored entry shares the address, ignoring case.
				ability.scanedDevices.add(device);
			}
		}
	}
}
