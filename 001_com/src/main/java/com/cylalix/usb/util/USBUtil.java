/*
 * Finds a USB smart card reader by polling, asks for permission, opens it, and forwards card
 * commands to USBApi. Most state is static, shared with USBReceiver and overwritten by each new
 * instance. The expected order is message 1 on discovery, then getUsbDevicePermission, then
 * connect after message 2; card polling runs only once a caller sets usbConnected. Every USBApi
 * call holds lock.
 */
package com.cylalix.usb.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cylalix.usbsdk.USBApi;

import java.util.HashMap;
import java.util.Iterator;

public class USBUtil implements IUSBMsg {

	public int initUSB = 0;

	public static UsbManager mUsbManager;
	public static int[] VID;
	public static int[] PID;
	/**
	 * Set true on the first match; while true the listener skips enumeration, and only a new
	 * instance resets it.
	 */
	public static boolean deviceConnected;
	public Context context;
	public static String ACTION_USB_PERMISSION = "com.cylalix.USB.USB_PERMISSION";
	public BroadcastReceiver receiver;
	/**
	 * Null, or no permission for it, makes each command method return -1.
	 */
	public static UsbDevice mUsbDevice;
	public static UsbDeviceConnection mUsbDeviceConnection;
	public Handler handler;
	public static final int BYTE_BUFF_MAX = 1024;
	/**
	 * Serializes USBApi calls; the card thread holds it while calling checkCard and powerOnIcc,
	 * which take it again reentrantly.
	 */
	public static Object lock = new Object();
	/**
	 * Volatile so both threads see the stop request from unRegisterReceiver.
	 */
	private volatile boolean running = true;

	/**
	 * Two threads started here loop, and the receiver stays registered, until
	 * unRegisterReceiver is called.
	 */
	public USBUtil(Context context, Handler handler, int[] VIDs, int[] PIDs) {

		Log.d("usblistener", "start listen usb : USBUtil");
		VID = VIDs;
		PID = PIDs;
		this.context = context;
		this.handler = handler;

		receiver = new USBReceiver(handler);
		IntentFilter filter = new IntentFilter();

		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		context.registerReceiver(receiver, filter);
		mUsbManager = (UsbManager) this.context
				.getSystemService(Context.USB_SERVICE);
		// Lets the new listener scan again.
		deviceConnected = false;

		USBListenerThread usbListener = new USBListenerThread();
		usbListener.start();

		CardStatusListenerThread cardStatusListener = new CardStatusListenerThread();
		cardStatusListener.start();
	}

	public class USBListenerThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (running) {
				try {
					if (!deviceConnected) {

						HashMap<String, UsbDevice> deviceList = mUsbManager
								.getDeviceList();
						Iterator<UsbDevice> deviceIterator = deviceList.values()
								.iterator();
						while (deviceIterator.hasNext()) {
							UsbDevice device = deviceIterator.next();
							// Class 255 is the USB vendor-specific class; such devices are left
							// out of the log. An exception here skips the rest of the pass,
							// including the sleep.
							if (device.getInterface(0).getInterfaceClass() != 255) {
								Log.d("USBUtils", "枚举的设备:" + device);
							}
							// Each matching device in one pass posts message 1.
							if (isSmartCardReader(device)) {
								deviceConnected = true;
								handler.obtainMessage(1, device)
										.sendToTarget();
							}
						}
					}
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * 判断是否为智能卡读卡器
	 * 
	 * @param device
	 * @return
	 */
	private boolean isSmartCardReader(UsbDevice device) {
		/*
		 * 接口数目
		 */
		int interfaceCount = device.getInterfaceCount();
		// Only the first interface decides; 11 is the USB smart card (CCID) class.
		int usbClass = device.getInterface(0).getInterfaceClass();
		if (device.getInterface(0).getInterfaceClass() != 255) {
			Log.d("USBUtils",
					"interface：" + interfaceCount
							+ ", usb" + "设备类型:" + usbClass);
		}
		/*
		 * 只能识别11类智能卡
		 */
		if (usbClass == 11) {
			return true;
		}

		return false;
	}

	/**
	 * 取消注册广播接收器
	 * 
	 * @return
	 */
	public boolean unRegisterReceiver() {
		// Threads are not interrupted; each exits after its current sleep.
		running = false;
		try {
			// Unregistering twice throws, which returns false.
			context.unregisterReceiver(receiver);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 断开连接
	 * 
	 * @return
	 */
	public boolean disConnect() {
		try {
			if (mUsbDeviceConnection != null) {
				mUsbDeviceConnection.close();
				mUsbDeviceConnection = null;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 打开设备
	 * 
	 * @param device
	 * @return
	 */
	public boolean connect(UsbDevice device) {
		try {
			Log.d("USBUtils", "连接的usb设备" + device.getDeviceName() + "vid:" + device.getVendorId() + ",pid:" + device.getProductId());
			// Returns true whenever nothing throws, even when openDevice yields null.
			mUsbDeviceConnection = mUsbManager.openDevice(device);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 获取设备权限
	 * 
	 * @param device
	 */
	public void getUsbDevicePermission(UsbDevice device) {
		// Stored first so USBReceiver can check the reply against it.
		mUsbDevice = device;
		// The answer arrives as an ACTION_USB_PERMISSION broadcast handled by USBReceiver.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		mUsbManager.requestPermission(mUsbDevice, pi);
	}

	/**
	 * 传送命令,芯片
	 * 
	 * @param sCmd
	 * @param cmdLen
	 * @param receiveData
	 * @param timeout
	 * @param cancel
	 *            true sends the CCID Abort instead of sCmd
	 * @return
	 */
	public int transCommand(byte[] sCmd, int cmdLen, byte[] receiveData, long timeout, boolean cancel) {

		if (mUsbDevice == null || !mUsbManager.hasPermission(mUsbDevice)) {
			return -1;
		}

		synchronized (lock) {
			// The final false differs from transCommandRedirect, which passes true.
			return USBApi.transCommand(sCmd, cmdLen, receiveData, timeout, mUsbDevice, mUsbDeviceConnection, cancel, false);
		}

	}

	/**
	 * 芯片下电
	 */
	public int powerOffIcc(byte[] receiveData, long timeout) {

		if (mUsbDevice == null || !mUsbManager.hasPermission(mUsbDevice)) {
			return -1;
		}
		synchronized (lock) {
			return USBApi.powerOffIcc(receiveData, timeout, mUsbDevice, mUsbDeviceConnection);
		}
	}
	/**
	 * 芯片上电
	 */
	public int powerOnIcc(byte[] receiveData, long timeout) {

		if (mUsbDevice == null || !mUsbManager.hasPermission(mUsbDevice)) {
			return -1;
		}
		synchronized (lock) {
			return USBApi.powerOnIcc(receiveData, timeout, mUsbDevice, mUsbDeviceConnection);
		}
	}
	/**
	 * 检测卡
	 * 
	 * @return
	 */
	public static int checkCard() {

		// Codes from USBApi, as the card thread reads them: 0 no change, 1 card inserted, 2 card
		// removed.
		if (mUsbDevice == null || !mUsbManager.hasPermission(mUsbDevice)) {
			return -1;
		}
		synchronized (lock) {
			return USBApi.queryCard(2000L, mUsbDevice, mUsbDeviceConnection);
		}
	}

	/**
	 * Never set true in this class; a caller sets it after connecting, and any polling error
	 * clears it.
	 */
	public static boolean usbConnected = false;

	public class CardStatusListenerThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (running) {
				try {
					if (usbConnected) {

						synchronized (lock) {
							int flag = checkCard();
							if (flag == 0) {
							} else if (flag == 1) {
								// power on
								byte[] t_receiveData = new byte[50];
								// The 50-byte answer and the result are discarded; message 6 is
								// posted regardless.
								powerOnIcc(t_receiveData, 3000);
								Message msg = handler.obtainMessage(6);
								msg.sendToTarget();
							} else if (flag == 2) {
								Message msg = handler.obtainMessage(7);
								msg.sendToTarget();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					usbConnected = false;
				}

				try {
					// Runs after errors too, so polling continues every 1.5 s.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Static variant of transCommand with the redirect flag true and no cancel.
	 */
	public static int transCommandRedirect(byte[] sCmd, int cmdLen,
			byte[] receiveData, long timeout) {
		if (mUsbDevice == null || !mUsbManager.hasPermission(mUsbDevice)) {
			return -1;
		}
		synchronized (lock) {
			return USBApi.transCommand(sCmd, cmdLen, receiveData, timeout,
					mUsbDevice, mUsbDeviceConnection, false, true);
		}
	}

	/**
	 * 判断数组中是否存在该值
	 * 
	 * @param arrays
	 * @param arra
	 * @return
	 */
	private boolean arrayElement(int[] arrays, int arra) {
		// Linear scan; a null array throws NullPointerException.
		for (int i = 0; i < arrays.length; i++) {
			if (arra == arrays[i]) {
				return true;
			}
		}
		return false;
	}

}
