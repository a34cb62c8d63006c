/*
 * Wraps one DeviceBLEApi and passes connect, disconnect, scan and command exchange on to it,
 * answering false, null or errorCode when no instance is held. init disconnects and drops the
 * current instance, and it makes a new one only when the first extra argument is "BleDevice". With
 * any other arguments api stays null, so the later calls fall back to those answers.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * ClassName: BleCommunicator<br/>
 * Function: 与BLE设备交互的实现类
 */
public class BleCommunicator<T, V, D> {
	/**
	 * Returned by transceive when api is null; it is public and static, so a change applies to
	 * every instance.
	 */
	public static int errorCode = -15;
	public DeviceBLEApi api = null;

	public BleCommunicator() {
		// 初始化通讯SDK
		api = new com.cylalix.tyblelib.DeviceBLEApi();
	}

	/**
	 * 初始化与BLE进行交互的SDK
	 */
	public Boolean init(Context mContext, Object... param) {

		// 释放连接
		if (api != null) {
			api.disConnect();
			api = null;
		}
		
		//非蓝牙设备初始化错误
		if(param==null || param.length==0 || (!"BleDevice".equals(param[0])) ) return false;

		api = new com.cylalix.tyblelib.DeviceBLEApi();
		return api.init(null);
		

	}
	

	/**
	 * 连接蓝牙设备
	 *
	 * @param params mac地址
	 */
	public boolean connect(java.lang.Object... params) {
		if (api == null)
			return false;

		if (params==null) 
			return false;
		
		String mac = null;
		// Only the first argument is read; an empty array leaves mac null, and
		// DeviceBLEApi.connect returns false for null.
		if(params.length>=1 )
			mac = (String) params[0];
		
		return api.connect(mac);
	}

	/**
	 * 与蓝牙设备断开连接
	 */
	public boolean disconnect() {

		if (api == null)
			return false;
		else
			return api.disConnect();

	}

	/**
	 * 指令交换
	 *
	 * @param in          指令
	 * @param out         返回内容
	 * @param readTimeout 超时时间
	 */
	public int transceive(byte[] in, int len, byte[] out, long readTimeout) {
		if (api != null) {
			return api.transCommand(in, len, out, readTimeout);
		}

		return errorCode;
	}

	
	/**
	 * 获取SDK的版本号
	 */
	public String getVersion() {

		// SDK版本
		return "V1.00.00.R3948" ;
	}
	
	/**
	 * 扫描附近的设备
	 * 
	 * @param timeout
	 *            扫描的超时时间(ms)
	 * @return 返回扫描到的设备数组
	 */
	public BluetoothDevice[] scanDevices(int timeout) {

		if (api != null)
			return api.scan(timeout);
		else
			return null;
	}

	/**
	 * 释放类中的资源
	 */
	public void release() {
		// Unlike init, this keeps the api reference, so connect can be called again afterwards.
		if (api != null) {
			api.disConnect();
		}
	}

	/**
	 * 与蓝牙设备是否连接状态
	 */
	public boolean isConnected() {
		return api.isConnected();
	}

	
}
