/*
 * Holds process-wide settings as static fields with static getters and setters, so one set call
 * changes the value seen by every later reader in the same process. Every value is a single byte;
 * all fields start at 0x00 except batchflowTag at 0x07 and encTrackType at 0x01. The fields are
 * also public, so they can be assigned directly as well as through the setters. No method checks
 * the range of a value it is given.
 */
package com.cylalix.device.facade;

/**
 * 读取设备属性的一些默认值
 */
public class TYDeviceParams {

	/**
	 * Static, so a value set for one caller stays in force for all until it is set again.
	 */
	public static byte swipeCardP2 = 0x00;// 读卡签密返回加密磁道类型
	/**
	 * A length of 0, the default, means no random factor is requested.
	 */
	public static byte swipeCardRandomLen = 0x00;// 读卡签密随机因子长度为0表示不用获取
	public static byte swipeCardDownGradeTransactionLen = 0x00;// 读卡签密无加密降级交易
	public static byte inputPinTimeoutLen = 0x00;// 获取密码是否获取超时时间
	public static byte inputPinRandomLen = 0x00;// 获取密码是否分散长度
	/**
	 * As with swipeCardRandomLen, 0 means the random factor is not fetched.
	 */
	public static byte calculateMacRandomLen = 0x00;// 计算MAC随机因子长度为0表示不用获取
	/**
	 * One of two fields with a nonzero default; resetting to these values means restoring 0x07
	 * here and 0x01 below.
	 */
	public static byte batchflowTag = 0x07;
	public static byte encTrackType = 0x01;
	
	/**
	 * The getter and setter pair for encTrackType is listed first, ahead of the fields declared
	 * before it.
	 */
	public static byte getEncTrackType() {
		return encTrackType;
	}
	public static void setEncTrackType(byte encTrackType) {
		TYDeviceParams.encTrackType = encTrackType;
	}
	public static byte getSwipeCardP2() {
		return swipeCardP2;
	}
	public static void setSwipeCardP2(byte swipeCardP2) {
		TYDeviceParams.swipeCardP2 = swipeCardP2;
	}
	public static byte getSwipeCardRandomLen() {
		return swipeCardRandomLen;
	}
	public static void setSwipeCardRandomLen(byte swipeCardRandomLen) {
		TYDeviceParams.swipeCardRandomLen = swipeCardRandomLen;
	}
	public static byte getSwipeCardDownGradeTransactionLen() {
		return swipeCardDownGradeTransactionLen;
	}
	public static void setSwipeCardDownGradeTransactionLen(
			byte swipeCardDownGradeTransactionLen) {
		TYDeviceParams.swipeCardDownGradeTransactionLen = swipeCardDownGradeTransactionLen;
	}
	public static byte getInputPinTimeoutLen() {
		return inputPinTimeoutLen;
	}
	public static void setInputPinTimeoutLen(byte inputPinTimeoutLen) {
		TYDeviceParams.inputPinTimeoutLen = inputPinTimeoutLen;
	}
	public static byte getInputPinRandomLen() {
		return inputPinRandomLen;
	}
	public static void setInputPinRandomLen(byte inputPinRandomLen) {
		TYDeviceParams.inputPinRandomLen = inputPinRandomLen;
	}
	public static byte getCalculateMacRandomLen() {
		return calculateMacRandomLen;
	}
	public static void setCalculateMacRandomLen(byte calculateMacRandomLen) {
		TYDeviceParams.calculateMacRandomLen = calculateMacRandomLen;
	}
	public static byte getBatchflowTag() {
		return batchflowTag;
	}
	public static void setBatchflowTag(byte batchflowTag) {
		TYDeviceParams.batchflowTag = batchflowTag;
	}
}
