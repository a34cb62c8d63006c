/*
 * Turns numbered Handler messages into calls on the IBlueToothConn callbacks, so a subclass only
 * implements those callbacks. BlueToothReceiver and BlueToothUtil post codes 1, 2, 3, 4, 6 and 7.
 */
package com.cylalix.bluetooth.manage.abs;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.cylalix.bluetooth.manage.inter.IBlueToothConn;

public abstract class BlueToothConnHandler extends Handler implements IBlueToothConn {
	
	/**
	 * 重写Handler的dispatchMessage方法, 派发消息
	 */
	@Override
	public void dispatchMessage(Message msg) {
		// Because this replaces dispatchMessage, only msg.what is read: a Runnable posted to this
		// handler is not run, and any code outside 1 to 7 is ignored.
		switch(msg.what) {
			case 1: // 发现设备
				// A found message with no device is dropped, so the callback never gets null.
				if (msg.obj != null)
				{
					onBlueToothDevice_Found((BluetoothDevice)msg.obj);	
				}
				break;
			case 2: // 连接成功
				onBlueToothDevice_ConnectSuccess();
				break;
			case 3: // 连接失败
				onBlueToothDevice_ConnectFail();
				break;
			case 4: // 连接断开
				onBlueToothDevice_Disconnect();
				break;				   
			case 5: // 关闭蓝牙连接
				onBlueToothDevice_CloseBluetooth();
			    break;
			case 6: // 连接中
				onBlueToothDevice_Connecting();
				break;
			case 7: // 断开连接中
				onBlueToothDevice_Disconnecting();
				break;
			default:
				break;
		}
	}

}
