/*
 * Declares what the terminal wrapper can do: setup and connection, key loading, card reading and
 * PIN entry, transaction confirmation and IC responses, printing, firmware upgrade, raw card
 * channels, and status and identity queries. Some results come back as return values. Others
 * arrive through the IDeviceDelegate registered with setDelegate.
 */
package com.cylalix.tymposapi;

import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.facade.SalesSlip;

import java.util.HashMap;

public abstract interface IDeviceApi {
	/**
	 * Registers the object that receives the IDeviceDelegate callbacks, such as onReadCard and
	 * onHandleError.
	 */
	public abstract void setDelegate(IDeviceDelegate paramIDeviceDelegate);

	public abstract boolean initDevice(String paramString);

	public abstract boolean connectDevice(String paramString);

	public abstract boolean disconnectDevice();

	public abstract boolean isConnected();

	public abstract String getVersion();

	public abstract void cancel();

	/**
	 * Returns a boolean array, the same type IDeviceDelegate.onUpdateWorkingKey receives.
	 */
	public abstract boolean[] updateWorkingKey(String paramString1,
			String paramString2, String paramString3);

	public abstract boolean updateMainKey(byte[] paramArrayOfByte); // 更新主密钥

	public abstract String getDeviceSN();

	public abstract String getDeviceCSN(); // 获取设备自身CSN

	/**
	 * Its result is a String, while IDeviceDelegate.onGetMacWithMKIndex carries a byte array.
	 */
	public abstract String getMacWithMKIndex(int paramInt,
			byte[] paramArrayOfByte);

	/**
	 * The trailing varargs let callers pass extra options beyond the two strings and two byte
	 * flags.
	 */
	public abstract HashMap readCard(String paramString1, String paramString2,
			byte paramByte1, byte paramByte2, Object... paramVarArgs);

	public abstract HashMap getEncPinblock(String paramString, byte paramByte,
			Object... paramVarArgs);

	public abstract boolean confirmTransaction();

	/**
	 * An overload that adds a String argument to the no-argument confirmTransaction.
	 */
	public abstract boolean confirmTransaction(String paramString);

	public abstract String getTrackData(String paramString); // 获取二，三磁道数据

	public abstract String ICTradeResponse(String paramString1,
			String paramString2); // 联机交易返回加密数据

	public abstract String getIccData(); // 获取批处理数据

	public abstract boolean checkCommand(String paramString); // 验证指令包含的合法性

	public abstract boolean printSalesSlip(SalesSlip paramSalesSlip,
			HashMap paramHashMap, byte paramByte); // 打印
	public abstract boolean setParameter(byte paramByte, Object paramObject); // 设置参数

	public abstract boolean upgrade(byte[] paramArrayOfByte, UpgradeListener paramUpgradeListener); // 固件升级

	public abstract boolean updateAID(String paramString);

	public abstract boolean updateRID(String paramString);

	public abstract HashMap getDeviceStatus();

	public abstract boolean setTerminalId(String paramString);

	public abstract String getDeviceInfo();

	public abstract boolean setMerchantId(String paramString);

	public abstract int getStatus();

	public abstract String getKeyVersion();

	public abstract void setDebugMode(boolean paramBoolean); // 调试模式

	public abstract boolean[] isKeyUpdate(); // 判断是否下载过主密钥，加密移位密钥，加密个人密钥和密钥校验值

	public abstract boolean isPinEntered();

	public abstract boolean isCardPresent();

	/**
	 * The channel methods take a boxed Byte, so callers can pass null.
	 */
	public abstract boolean openChannel(Byte paramByte);
	public abstract boolean closeChannel(Byte paramByte);
	public abstract boolean resetCard(Byte paramByte);
	/**
	 * Each array is followed by an int; the result is an int.
	 */
	public abstract int transCommand(byte[] paramArrayOfByte1, int paramInt1, byte[] paramArrayOfByte2, int paramInt2);
	/**
	 * Has the same shape as transCommand but is a separate entry point for ID cards.
	 */
	public abstract int transCommandForIDCard(byte[] paramArrayOfByte1, int paramInt1, byte[] paramArrayOfByte2, int paramInt2);

	public abstract boolean isReady();

	public abstract boolean isBusy();

	public abstract HashMap getPosInfo();

	public abstract HashMap getDeviceIdentifyInfo();

	public abstract HashMap getDeviceKSNInfo();

	public abstract String getIso8583Feild117();

	public abstract String getIso8583Feild59();

	public abstract String getTerminalNumber();
}
