/*
 * Holds one static, process-wide switch that ConnectCallable.call reads to decide whether to try
 * other connection ways.
 */
package com.cylalix.bluetoothsdk.connect;

public class ConnectConfigs {

	public static boolean FORBID_MUTI_CONNTYPES = false;

	/** 配置是否允许尝试多种蓝牙初始化方式*/
	public static boolean isFORBID_MUTI_CONNTYPES() {
		return FORBID_MUTI_CONNTYPES;
	}

	/** 配置是否允许尝试多种蓝牙初始化方式*/
	public static void setFORBID_MUTI_CONNTYPES(boolean fORBID_MUTI_CONNTYPES) {
		FORBID_MUTI_CONNTYPES = fORBID_MUTI_CONNTYPES;
	}
}
