/*
 * Implements the point-of-sale request interface over a Bluetooth-linked reader. Most device
 * operations first check the static connection flag, then build a byte command starting with 0xF0,
 * with a second byte that differs per operation. They send it through mTranscommand and read the
 * last two response bytes as a status word. A trailing 90 00 counts as success; other pairs go to
 * checkStatusCode, which turns known pairs into numbered error callbacks. Results are usually both
 * returned and pushed to the callback given at construction, and serial-number and terminal-info
 * reads are delegated to an ApduClient wrapping the same AndroidDeviceApi.
 */
package com.cylalix.huaxinsmart.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.huaxinsmart.api.ICallBackPosInterface;
import com.cylalix.huaxinsmart.api.IRequestPosInterface;
import com.cylalix.huaxinsmart.api.ToolVersion;
import com.cylalix.huaxinsmart.utils.ApduClient;
import com.cylalix.huaxinsmart.utils.HexUtils;
import com.cylalix.huaxinsmart.utils.TlvEntry;
import com.cylalix.huaxinsmart.utils.TlvParser;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

public class RequestPos implements IRequestPosInterface {

	private final String logTag = RequestPos.class.getSimpleName();
	/**
	 * Kept only to pass to device.init in initDevice.
	 */
	private Context context;
	/**
	 * Receives every result and error; almost every method calls it before returning, so it must
	 * not be null.
	 */
	private ICallBackPosInterface callback;

	private AndroidDeviceApi device;
	/**
	 * Wraps the same device object, so its reads share the one link opened by connectDevice.
	 */
	private ApduClient deviceInfo;

	/**
	 * Text accumulated across display calls; cleared when isClear is true or when the encoded text
	 * no longer fits.
	 */
	private String displayText = "";

	/**
	 * Builds the transport and the ApduClient around it; nothing is opened here, so connection
	 * happens later in connectDevice.
	 */
	public RequestPos(Context context, ICallBackPosInterface callbackPosInterface) {
		this.context = context;
		this.callback = callbackPosInterface;
		this.device = new AndroidDeviceApi();
		this.deviceInfo = new ApduClient(this.device);
	}

	/**
	 * 设备初始化
	 */
	@Override
	public boolean initDevice(String idType) {
		if (this.device == null)
			return false;
		// The id type travels as the first element of the argument array, followed by a null and
		// two zeros.
		return this.device.init(this.context, new Object[] { idType, null, 0, 0 });
	}

	@Override
	public boolean connectDevice(String address) {
		// A null or empty address fails at once, without calling the connection callback.
		if (address == null || address.length() == 0)
			return false;

		boolean zRet = false;
		// Resolves the address on the default adapter; BluetoothAdapter.getRemoteDevice throws
		// IllegalArgumentException for a malformed address string.
		BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		zRet = this.device.connect(bluetoothDevice);
		// The callback hears the outcome, success or not, before the same value is returned.
		this.callback.onConnectedDevice(zRet);
		return zRet;
	}

	@Override
	public boolean isConnected() {
		// Reads a static flag in BlueToothUtil rather than asking this.device, so every guard in
		// this class depends on that flag being kept current.
		return BlueToothUtil.ACL_BT_CONN_STATE;
	}

	@Override
	public boolean disConnectDevice() {
		boolean zRet = false;
		if (this.device == null)
			return zRet;
		// Disconnect goes through the transport; the callback then receives its boolean result.
		zRet = this.device.disConnect();
		this.callback.onDisconnectedDevice(zRet);
		return zRet;
	}

	/**
	 * 获取客户端版本信息
	 * 
	 * @return 版本号
	 */
	@Override
	public String getVersion() {
		return ToolVersion.TOOL_VERSION;
	}

	@Override
	public void beep() {
		if (!isConnected()) {
			this.callback.onReceiveError("02", "设备未连接");
			return;
		}

		// Six bytes: header bytes 2 and 3 stay zero, byte 4 is the data length (1) and byte 5 the
		// single data byte.
		byte[] commandSendBuffer = new byte[6];
		commandSendBuffer[0] = (byte) 0xF0;
		commandSendBuffer[1] = (byte) 0x9F;
		commandSendBuffer[4] = (byte) 0x01;
		commandSendBuffer[5] = (byte) 0x01;

		// The response is ignored, so beep reports nothing on success or failure.
		mTranscommand(commandSendBuffer);
	}

	@Override
	public boolean display(int row, int col, String strDisp, boolean isClear) {
		if (!isConnected()) {
			this.callback.onDisplay(false);
			this.callback.onReceiveError("02", "设备未连接");
			return false;
		}
		// With isClear the new text replaces the buffer; otherwise it is appended, so repeated
		// calls build up one string that is resent in full each time.
		if (isClear) {
			this.displayText = (strDisp == null ? "" : strDisp);
		} else {
			this.displayText += (strDisp == null ? "" : strDisp);
		}

		byte[] strBytes = null;
		try {
			// GBK gives one byte per ASCII character and two per Chinese character, which drives
			// the length checks below.
			strBytes = this.displayText.getBytes("GBK");
		} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
			localUnsupportedEncodingException.printStackTrace();
		}

		byte[] commandSendBuffer = new byte[8];
		commandSendBuffer[0] = (byte) 0xF0;
		commandSendBuffer[1] = (byte) 0x9B;
		// The length byte covers the 0x05 byte, row and column plus the text: two ASCII characters
		// give 2 + 3 = 5. Parsing the hex string back returns the same non-negative value, and the
		// byte cast keeps only the low eight bits.
		commandSendBuffer[4] = (byte) Integer.parseInt(Integer.toHexString(strBytes.length + 3), 16);
		commandSendBuffer[5] = (byte) 0x05;
		commandSendBuffer[6] = (byte) Integer.parseInt(Integer.toHexString(row), 16);
		commandSendBuffer[7] = (byte) Integer.parseInt(Integer.toHexString(col), 16);

		// More than 63 encoded bytes is refused: 32 Chinese characters already encode to 64. The
		// buffer is emptied and a separate five-byte command is sent, with its response ignored,
		// before error 23 is reported.
		if (strBytes.length > 0x3f) {
			this.displayText = "";
			byte[] byszgdSendBuffer = new byte[5];
			byszgdSendBuffer[0] = (byte) 0xF0;
			byszgdSendBuffer[1] = (byte) 0x9C;
			mTranscommand(byszgdSendBuffer);
			this.callback.onDisplay(false);
			this.callback.onReceiveError("23", "屏幕空间不足");
			return false;
		}

		// The command is the eight-byte header followed directly by the text bytes.
		byte[] commandBuffer = new byte[commandSendBuffer.length + strBytes.length];
		System.arraycopy(commandSendBuffer, 0, commandBuffer, 0, commandSendBuffer.length);
		System.arraycopy(strBytes, 0, commandBuffer, commandSendBuffer.length, strBytes.length);

		byte[] commandRecvBuffer = null;
		commandRecvBuffer = mTranscommand(commandBuffer);
		// A null response means the transport returned fewer than two bytes; only onDisplay(false)
		// is reported, with no error code.
		if (commandRecvBuffer == null) {
			this.callback.onDisplay(false);
			return false;
		}
		// Success requires the last two bytes to be 90 00; mTranscommand guarantees at least two
		// bytes, so these indexes are in range.
		if ((commandRecvBuffer[(commandRecvBuffer.length - 2)] == (byte) 0x90) && (commandRecvBuffer[(commandRecvBuffer.length - 1)] == 0))
		{
			this.callback.onDisplay(true);
			return true;
		}
		this.callback.onDisplay(false);
		checkStatusCode(commandRecvBuffer[(commandRecvBuffer.length - 2)], commandRecvBuffer[(commandRecvBuffer.length - 1)]);

		return false;
	}

	@Override
	public boolean[] setWorkingKey(byte[] pinKey, byte[] macKey, byte[] dataKey) {
		// One flag per key, in the order PIN, MAC, data; a key passed as null leaves its flag
		// false.
		boolean[] zResp = new boolean[3];

		if (!isConnected()) {
			this.callback.onReceiveError("02", "设备未连接");
			// Unlike the other failures, a disconnected device returns null and onUpdateWorkingKey
			// is not called.
			return null;
		}

		if (pinKey != null) {
			byte[] header = new byte[5];
			header[0] = (byte) 0xF0;
			header[1] = (byte) 0xA5;
			// Byte 2 tells the three key loads apart: 0x02 for the PIN key, 0x03 for MAC and 0x04
			// for data. All three use the fixed length byte 0x14.
			header[2] = (byte) 0x02;
			header[4] = 0x14;

			byte[] pinKeySendApdu = new byte[header.length + pinKey.length];
			System.arraycopy(header, 0, pinKeySendApdu, 0, header.length);
			System.arraycopy(pinKey, 0, pinKeySendApdu, header.length, pinKey.length);

			byte[] pinKeyRecvApdu = null;
			pinKeyRecvApdu = mTranscommand(pinKeySendApdu);

			// A load counts only if a response came back and it ends in 90 00; no status code is
			// decoded for failed key loads.
			if ((pinKeyRecvApdu != null) && (pinKeyRecvApdu[pinKeyRecvApdu.length - 2] == (byte) 0x90) && (pinKeyRecvApdu[pinKeyRecvApdu.length - 1] == 0)) {
				zResp[0] = true;
			} else {
				zResp[0] = false;
			}
		} else {
			zResp[0] = false;
		}

		if (macKey != null) {
			byte[] header = new byte[5];
			header[0] = (byte) 0xF0;
			header[1] = (byte) 0xA5;
			header[2] = (byte) 0x03;
			header[4] = 0x14;

			byte[] macKeySendApdu = new byte[header.length + macKey.length];
			System.arraycopy(header, 0, macKeySendApdu, 0, header.length);
			System.arraycopy(macKey, 0, macKeySendApdu, header.length, macKey.length);

			byte[] macKeyRecvApdu = null;
			macKeyRecvApdu = mTranscommand(macKeySendApdu);

			if ((macKeyRecvApdu != null) && (macKeyRecvApdu[macKeyRecvApdu.length - 2] == (byte) 0x90) && (macKeyRecvApdu[macKeyRecvApdu.length - 1] == 0)) {
				zResp[1] = true;
			} else {
				zResp[1] = false;
			}
		} else {
			zResp[1] = false;
		}

		if (dataKey != null) {
			byte[] header = new byte[5];
			header[0] = (byte) 0xF0;
			header[1] = (byte) 0xA5;
			header[2] = (byte) 0x04;
			header[4] = 0x14;

			byte[] dataKeySendApdu = new byte[header.length + dataKey.length];
			System.arraycopy(header, 0, dataKeySendApdu, 0, header.length);
			System.arraycopy(dataKey, 0, dataKeySendApdu, header.length, dataKey.length);

			byte[] macKeyRecvApdu = null;
			macKeyRecvApdu = mTranscommand(dataKeySendApdu);

			if ((macKeyRecvApdu != null) && (macKeyRecvApdu[macKeyRecvApdu.length - 2] == (byte) 0x90) && (macKeyRecvApdu[macKeyRecvApdu.length - 1] == 0)) {
				zResp[2] = true;
			} else {
				zResp[2] = false;
			}
		} else {
			zResp[2] = false;
		}

		this.callback.onUpdateWorkingKey(zResp);
		// Error 08 fires if any flag is false, including a key the caller left null on purpose.
		// Updating only the PIN key therefore still reports failure.
		if ((!zResp[0]) || (!zResp[1]) || (!zResp[2])) {
			this.callback.onReceiveError("08", "工作密钥更新失败");
		}
		return zResp;
	}

	@Override
	public String getDeviceSN() {
		if (!isConnected()) {
			this.callback.onReceiveError("02", "设备未连接");
			return null;
		}
		if (deviceInfo != null) {
			// Delegates to the ApduClient, which talks over the same device link.
			return deviceInfo.readDeviceSn();
		} else {
			return null;
		}
	}

	@Override
	public String getCSN() {
		if (!isConnected()) {
			this.callback.onReceiveError("02", "设备未连接");
			return null;
		}
		if (deviceInfo != null) {
			// The CSN value comes from ApduClient.readTerminalInfo.
			return deviceInfo.readTerminalInfo();
		} else {
			return null;
		}
	}

	@Override
	public boolean confirmTransaction() {
		if (!isConnected()) {
			this.callback.onReceiveError("02", "设备未连接");
			return false;
		}

		// A five-byte command with zero parameter and length bytes and no data.
		byte[] commandSendBuffer = new byte[5];
		commandSendBuffer[0] = (byte) 0xF0;
		commandSendBuffer[1] = (byte) 0xD4;
		byte[] commandRecvBuffer = null;
		commandRecvBuffer = mTranscommand(commandSendBuffer);
		// No callback is made here; failures surface only through checkStatusCode error callbacks.
		if (commandRecvBuffer == null) {
			return false;
		}

		if ((commandRecvBuffer[(commandRecvBuffer.length - 2)] == (byte) 0x90) && (commandRecvBuffer[(commandRecvBuffer.length - 1)] == 0)) {
			return true;
		} else {
			checkStatusCode(commandRecvBuffer[(commandRecvBuffer.length - 2)], commandRecvBuffer[(commandRecvBuffer.length - 1)]);
		}
		return false;
	}

	@Override
	public String getMacWithMKIndex(int mkIndex, byte[] macData) {
		if (!isConnected()) {
			this.callback.onUpdateMac(null);
			this.callback.onReceiveError("02", "设备未连接");
			return null;
		}

		byte[] header = null;
		// Data under 256 bytes uses a single length byte, for example 20 bytes gives header[4] =
		// 20. Longer data uses a seven-byte header where byte 4 stays zero and bytes 5 and 6 carry
		// the length high and low: 300 bytes gives 1 and 44.
		if (macData.length < 256) {
			header = new byte[5];
			header[0] = (byte) 0xF0;
			header[1] = (byte) 0x86;
			header[4] = ((byte) macData.length);
		} else {
			header = new byte[7];
			header[0] = (byte) 0xF0;
			header[1] = (byte) 0x86;
			header[5] = ((byte) (macData.length / 256));
			header[6] = ((byte) (macData.length % 256));
		}

		byte[] macSendApdu = new byte[header.length + macData.length];
		System.arraycopy(header, 0, macSendApdu, 0, header.length);
		System.arraycopy(macData, 0, macSendApdu, header.length, macData.length);

		byte[] macRecvApdu = null;
		macRecvApdu = mTranscommand(macSendApdu);

		String recvStr = null;
		if (macRecvApdu != null) {
			// Prints the whole response, status word included, to standard output.
			System.out.println(Utils.bytesToHexString(macRecvApdu, macRecvApdu.length));
			if ((macRecvApdu[macRecvApdu.length - 2] == (byte) 0x90) && (macRecvApdu[macRecvApdu.length - 1] == 0)) {
				// The MAC is the response without its status word, as a hex string; the same
				// conversion is done again for the return value.
				this.callback.onUpdateMac(Utils.bytesToHexString(macRecvApdu, macRecvApdu.length - 2));
				return Utils.bytesToHexString(macRecvApdu, macRecvApdu.length - 2);

			} else {
				this.callback.onUpdateMac(null);
				checkStatusCode(macRecvApdu[macRecvApdu.length - 2], macRecvApdu[macRecvApdu.length - 1]);
			}
		} else {
			this.callback.onUpdateMac(null);
			// A missing response is reported as error 21, unlike most methods, which stay silent
			// on a null response.
			this.callback.onReceiveError("21", "终端加密失败");
		}
		// Still null here, so every failure path returns null.
		return recvStr;
	}

	@Override
	public boolean updateMainKey(byte[] mkCipherText) {
		if (!isConnected()) {
			this.callback.onUpdateMainKey(false);
			this.callback.onReceiveError("02", "设备未连接");
			return false;
		}

		byte[] header = new byte[5];
		header[0] = (byte) 0xF0;
		header[1] = (byte) 0xF7;
		// The length byte is fixed at 0x14, the same value the working-key headers use, and is not
		// derived from mkCipherText.length.
		header[4] = 0x14;

		byte[] updateMKApdu = new byte[header.length + mkCipherText.length];
		System.arraycopy(header, 0, updateMKApdu, 0, header.length);
		System.arraycopy(mkCipherText, 0, updateMKApdu, header.length, mkCipherText.length);

		byte[] recvData = mTranscommand(updateMKApdu);
		if (recvData == null) {
			this.callback.onUpdateMainKey(false);
			return false;
		}
		if ((recvData[recvData.length - 2] == (byte) 0x90) && (recvData[recvData.length - 1] == 0)) {
			this.callback.onUpdateMainKey(true);
			return true;
		} else {
			this.callback.onUpdateMainKey(false);
			checkStatusCode(recvData[recvData.length - 2], recvData[recvData.length - 1]);
		}
		return false;
	}

	@Override
	public HashMap swipeCard(int mode, long waitTime) {
		// Created before the connection check; returned only when the device reports a magnetic
		// swipe.
		HashMap rspData = new HashMap();

		if (!isConnected()) {
			this.callback.onSwipeCard(null);
			this.callback.onReceiveError("02", "设备未连接");
			return null;
		}

		byte[] cmdData = new byte[7];
		cmdData[0] = (byte) 0xF0;
		cmdData[1] = (byte) 0x9D;
		// Two data bytes follow: the mode and the wait time, each cut to its low eight bits.
		cmdData[4] = 0x02;
		cmdData[5] = (byte) Integer.parseInt(Integer.toHexString(mode), 16);
		cmdData[6] = (byte) Integer.parseInt(Integer.toHexString((int) waitTime), 16);
		byte[] commandRecvApdu = null;
		commandRecvApdu = mTranscommand(cmdData);

		if (commandRecvApdu == null) {
			return null;
		}
		if ((commandRecvApdu[commandRecvApdu.length - 2] == (byte) 0x90) && (commandRecvApdu[commandRecvApdu.length - 1] == 0)) {
			// The TLV body runs from byte 1 to just before the status word; byte 0 is a card-type
			// flag checked next.
			byte[] tlvData = Arrays.copyOfRange(commandRecvApdu, 1, commandRecvApdu.length - 2);
			if (commandRecvApdu[0] == 0) {
				// Eleven tags: index 0 is left as 0x00, and the rest hold 0x01 to 0x0A.
				byte[] tagList = new byte[11];
				tagList[1] = (byte) 0x1;
				tagList[2] = (byte) 0x2;
				tagList[3] = (byte) 0x3;
				tagList[4] = (byte) 0x4;
				tagList[5] = (byte) 0x5;
				tagList[6] = (byte) 0x6;
				tagList[7] = (byte) 0x7;
				tagList[8] = (byte) 0x8;
				tagList[9] = (byte) 0x9;
				tagList[10] = (byte) 0xA;
				TlvParser parser = new TlvParser(tagList);
				TlvEntry[] entries = parser.parseTlvByTags(tlvData);

				if ((entries != null) && (entries.length >= 1)) {
					String track2 = null;
					String track3 = null;

					// With two entries the first is taken as track 2 and the second as track 3,
					// each stored as hex under its key; an empty entry leaves its key absent.
					if (entries.length == 2) {
						if ((entries[0].getData() != null) && (entries[0].getData().length > 0)) {
							track2 = Utils.bytesToHexString(entries[0].getData(), entries[0].getData().length);
							rspData.put("strEncTracks2", track2);
						}
						if ((entries[1].getData() != null) && (entries[1].getData().length > 0)) {
							track3 = Utils.bytesToHexString(entries[1].getData(), entries[1].getData().length);
							rspData.put("strEncTracks3", track3);
						}
					} else if (entries.length == 1) {
						if ((entries[0].getData() != null) && (entries[0].getData().length > 0)) {
							track2 = Utils.bytesToHexString(entries[0].getData(), entries[0].getData().length);
							rspData.put("strEncTracks2", track2);
						}
					}
				}

				// Even when parsing yields no entries, or a count other than one or two, the empty
				// map is reported and returned as a swipe result.
				this.callback.onSwipeCard(rspData);
				return rspData;
			} else {
				// A non-zero first byte is treated as a non-magnetic card, reported as error 22
				// with a null result.
				this.callback.onSwipeCard(null);
				this.callback.onReceiveError("22", "非磁条卡刷卡");
			}
		} else {
			this.callback.onSwipeCard(null);
			checkStatusCode(commandRecvApdu[commandRecvApdu.length - 2], commandRecvApdu[commandRecvApdu.length - 1]);
		}
		return null;
	}

	@Override
	public String pinBlock(String pinStringOrPan, String promptString) {
		String pinBlock = null;
		byte[] cmdData = null;
		byte[] pinData = null;
		byte[] pinData1 = null;
		byte[] panData = null;

		if (!isConnected()) {
			this.callback.onPinBlock(null);
			this.callback.onReceiveError("02", "设备未连接");
			return null;
		}

		// Odd-length hex input is padded with 'f' so it converts to whole bytes: "1234567" becomes
		// "1234567f", which is four bytes.
		if (pinStringOrPan.length() % 2 == 1) {
			pinStringOrPan = pinStringOrPan + "f";
		}
		panData = HexUtils.hexToBytes(pinStringOrPan);
		try {
			pinData = promptString.getBytes("GBK");
		} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
			localUnsupportedEncodingException.printStackTrace();
		}

		// Prompts over 21 GBK bytes are refused with the same screen-space error used by display.
		if (pinData.length > 21) {
			this.callback.onPinBlock(null);
			this.callback.onReceiveError("23", "屏幕空间不足");
			return null;
		}

		// The prompt is sent with a one-byte length prefix.
		pinData1 = new byte[pinData.length + 1];
		pinData1[0] = ((byte) Integer.parseInt(Integer.toHexString(pinData.length), 16));
		System.arraycopy(pinData, 0, pinData1, 1, pinData.length);

		byte[] header = new byte[7];
		header[0] = (byte) 0xF0;
		header[1] = (byte) 0x9E;
		// The length byte counts the mode byte, the PAN length byte, the prompt length prefix, the
		// PAN and the prompt. An 8-byte PAN with a 4-byte prompt gives 8 + 4 + 3 = 15.
		header[4] = (byte) Integer.parseInt(Integer.toHexString(panData.length + pinData.length + 3), 16);
		// Byte 5 is fixed at 1; byte 6 carries the PAN length so the device can split PAN from
		// prompt.
		header[5] = (byte) Integer.parseInt(Integer.toHexString(1), 16);
		header[6] = (byte) Integer.parseInt(Integer.toHexString(panData.length), 16);

		cmdData = new byte[header.length + panData.length + pinData1.length];
		System.arraycopy(header, 0, cmdData, 0, header.length);
		System.arraycopy(panData, 0, cmdData, header.length, panData.length);
		System.arraycopy(pinData1, 0, cmdData, header.length + panData.length, pinData1.length);

		byte[] commandRecvBuffer = null;
		commandRecvBuffer = mTranscommand(cmdData);

		if (commandRecvBuffer == null) {
			return null;
		}
		if ((commandRecvBuffer[(commandRecvBuffer.length - 2)] == (byte) 0x90) && (commandRecvBuffer[(commandRecvBuffer.length - 1)] == 0)) {
			// The PIN block is the response minus its status word, as hex; if that conversion
			// returns null, the placeholder text is reported and returned.
			pinBlock = Utils.bytesToHexString(commandRecvBuffer, commandRecvBuffer.length - 2);
			if (pinBlock == null) {
				pinBlock = "空密码";
			}
			this.callback.onPinBlock(pinBlock);
		} else {
			this.callback.onPinBlock(null);
			checkStatusCode(commandRecvBuffer[(commandRecvBuffer.length - 2)], commandRecvBuffer[(commandRecvBuffer.length - 1)]);
		}
		return pinBlock;
	}

	@Override
	public String resetCard(int slot) {

		byte[] cmdData = null;
		byte[] commandRecvBuffer = null;

		if (!isConnected()) {
			this.callback.onResetCard(null);
			this.callback.onReceiveError("02", "设备未连接");
			return null;
		}

		// Slot 1 sets byte 3 to 0x02 and slot 0 sets it to 0x03. Any other slot leaves cmdData
		// null, so mTranscommand returns null and the method reports and returns null.
		if (slot == 1) {
			cmdData = new byte[5];
			cmdData[0] = (byte) 0xF0;
			cmdData[1] = (byte) 0xC2;
			cmdData[3] = (byte) 0x02;

		} else if (slot == 0) {
			cmdData = new byte[5];
			cmdData[0] = (byte) 0xF0;
			cmdData[1] = (byte) 0xC2;
			cmdData[3] = (byte) 0x03;
		}

		commandRecvBuffer = mTranscommand(cmdData);
		if (commandRecvBuffer == null) {
			this.callback.onResetCard(null);
			return null;
		}

		if ((commandRecvBuffer[(commandRecvBuffer.length - 2)] == (byte) 0x90) && (commandRecvBuffer[(commandRecvBuffer.length - 1)] == 0)) {
			// The reset answer is returned as hex without its status word.
			this.callback.onResetCard(Utils.bytesToHexString(commandRecvBuffer, commandRecvBuffer.length - 2));
			return Utils.bytesToHexString(commandRecvBuffer, commandRecvBuffer.length - 2);
		} else {
			this.callback.onResetCard(null);
			checkStatusCode(commandRecvBuffer[(commandRecvBuffer.length - 2)], commandRecvBuffer[(commandRecvBuffer.length - 1)]);
		}
		return null;
	}

	@Override
	public boolean openCard(int slot) {

		byte[] cmdData = null;
		byte[] commandRecvBuffer = null;

		if (!isConnected()) {
			this.callback.onOpenCard(false);
			this.callback.onReceiveError("02", "设备未连接");
			return false;
		}

		// Slot numbers map to byte 3 the same way as in resetCard: 0 to 0x03 and 1 to 0x02.
		if (slot == 0) {
			cmdData = new byte[5];
			cmdData[0] = (byte) 0xF0;
			cmdData[1] = (byte) 0xB1;
			cmdData[3] = (byte) 0x03;

		} else if (slot == 1) {
			cmdData = new byte[5];
			cmdData[0] = (byte) 0xF0;
			cmdData[1] = (byte) 0xB1;
			cmdData[3] = (byte) 0x02;
		}

		commandRecvBuffer = mTranscommand(cmdData);
		if (commandRecvBuffer == null) {
			return false;
		}
		if ((commandRecvBuffer[(commandRecvBuffer.length - 2)] == (byte) 0x90) && (commandRecvBuffer[(commandRecvBuffer.length - 1)] == 0)) {
			this.callback.onOpenCard(true);
			return true;
		} else {
			this.callback.onOpenCard(false);
			checkStatusCode(commandRecvBuffer[(commandRecvBuffer.length - 2)], commandRecvBuffer[(commandRecvBuffer.length - 1)]);
		}
		return false;
	}

	@Override
	public boolean closeCard(int slot) {

		byte[] cmdData = null;
		byte[] commandRecvBuffer = null;

		if (!isConnected()) {
			this.callback.onCloseCard(false);
			this.callback.onReceiveError("02", "设备未连接");
			return false;
		}

		// Close uses the same slot-to-byte mapping as openCard, with a different second byte.
		if (slot == 0) {
			cmdData = new byte[5];
			cmdData[0] = (byte) 0xF0;
			cmdData[1] = (byte) 0xB2;
			cmdData[3] = (byte) 0x03;

		} else if (slot == 1) {
			cmdData = new byte[5];
			cmdData[0] = (byte) 0xF0;
			cmdData[1] = (byte) 0xB2;
			cmdData[3] = (byte) 0x02;
		}

		commandRecvBuffer = mTranscommand(cmdData);
		if (commandRecvBuffer == null) {
			return false;
		}
		if ((commandRecvBuffer[(commandRecvBuffer.length - 2)] == (byte) 0x90) && (commandRecvBuffer[(commandRecvBuffer.length - 1)] == 0)) {
			this.callback.onCloseCard(true);
			return true;
		} else {
			this.callback.onCloseCard(false);
			checkStatusCode(commandRecvBuffer[(commandRecvBuffer.length - 2)], commandRecvBuffer[(commandRecvBuffer.length - 1)]);
		}
		return false;
	}

	@Override
	public String transCommand(byte[] pCmd, long timeout) {

		if (!isConnected()) {
			this.callback.onTransCommand(null);
			this.callback.onReceiveError("02", "设备未连接");
			return null;
		}

		// Commands shorter than five bytes are refused before reaching the device, since that is
		// the smallest header this class builds.
		if (pCmd.length < 5) {
			this.callback.onTransCommand(null);
			return null;
		}

		byte[] buffer = new byte[300];
		// Unlike mTranscommand, this passes the caller's timeout straight to the device and
		// receives into its own 300-byte buffer.
		int nRet = this.device.transCommand(pCmd, pCmd.length, buffer, timeout);
		if (nRet >= 2) {
			byte[] output = java.util.Arrays.copyOfRange(buffer, 0, nRet);
			// The whole response, status word included, goes back as hex. checkStatusCode runs
			// even on success, where 90 00 matches none of its pairs and raises no error.
			this.callback.onTransCommand(Utils.bytesToHexString(output, output.length));
			checkStatusCode(output[(output.length - 2)], output[(output.length - 1)]);
			return Utils.bytesToHexString(output, output.length);
		}
		this.callback.onTransCommand(null);
		return null;
	}

	@Override
	public HashMap waitEvent(boolean blinSwipeCard, boolean blinPlugIn, boolean blinIccRf, long timeOutSeconds) {
		HashMap rspData = new HashMap();

		if (!isConnected()) {
			this.callback.onWaitEvent(null);
			this.callback.onReceiveError("02", "设备未连接");
			return null;
		}

		byte[] cmdData = new byte[9];
		cmdData[0] = (byte) 0xF0;
		cmdData[1] = (byte) 0x82;
		cmdData[4] = 0x04;
		// Each boolean becomes one byte, 1 or 0, selecting which card events to wait for; byte 8
		// is the timeout cut to eight bits.
		cmdData[5] = (byte) Integer.parseInt(Integer.toHexString(blinSwipeCard == true ? 1 : 0), 16);
		cmdData[6] = (byte) Integer.parseInt(Integer.toHexString(blinPlugIn == true ? 1 : 0), 16);
		cmdData[7] = (byte) Integer.parseInt(Integer.toHexString(blinIccRf == true ? 1 : 0), 16);
		cmdData[8] = (byte) Integer.parseInt(Integer.toHexString((int) timeOutSeconds), 16);

		byte[] commandRecvBuffer = null;
		commandRecvBuffer = mTranscommand(cmdData);

		if (commandRecvBuffer == null) {
			return null;
		}

		if ((commandRecvBuffer[(commandRecvBuffer.length - 2)] == (byte) 0x90) && (commandRecvBuffer[(commandRecvBuffer.length - 1)] == 0)) {
			byte[] tlvData = Arrays.copyOfRange(commandRecvBuffer, 1, commandRecvBuffer.length - 2);
			// First byte 0 means a swipe, parsed like swipeCard but with ten tags 0x01 to 0x0A; 1
			// means an inserted card and 2 a contactless card.
			if (commandRecvBuffer[0] == 0) {
				byte[] tagList = new byte[10];
				tagList[0] = (byte) 0x1;
				tagList[1] = (byte) 0x2;
				tagList[2] = (byte) 0x3;
				tagList[3] = (byte) 0x4;
				tagList[4] = (byte) 0x5;
				tagList[5] = (byte) 0x6;
				tagList[6] = (byte) 0x7;
				tagList[7] = (byte) 0x8;
				tagList[8] = (byte) 0x9;
				tagList[9] = (byte) 0xA;
				TlvParser parser = new TlvParser(tagList);
				TlvEntry[] entries = parser.parseTlvByTags(tlvData);

				if ((entries != null) && (entries.length >= 1)) {
					String track2 = null;
					String track3 = null;

					if (entries.length == 2) {
						if ((entries[0].getData() != null) && (entries[0].getData().length > 0)) {
							track2 = Utils.bytesToHexString(entries[0].getData(), entries[0].getData().length);
							rspData.put("strEncTracks2", track2);
						}
						if ((entries[1].getData() != null) && (entries[1].getData().length > 0)) {
							track3 = Utils.bytesToHexString(entries[1].getData(), entries[1].getData().length);
							rspData.put("strEncTracks3", track3);
						}
					} else if (entries.length == 1) {
						if ((entries[0].getData() != null) && (entries[0].getData().length > 0)) {
							track2 = Utils.bytesToHexString(entries[0].getData(), entries[0].getData().length);
							rspData.put("strEncTracks2", track2);
						}
					}
				}
				// The three flags are strings "1" or "0", with exactly one set to "1" for the
				// recognised event types.
				rspData.put("swipeCard", "1");
				rspData.put("plugInCard", "0");
				rspData.put("nonContactCard", "0");
			} else if (commandRecvBuffer[0] == 1) {
				rspData.put("swipeCard", "0");
				rspData.put("plugInCard", "1");
				rspData.put("nonContactCard", "0");
			} else if (commandRecvBuffer[0] == 2) {
				rspData.put("swipeCard", "0");
				rspData.put("plugInCard", "0");
				rspData.put("nonContactCard", "1");
			}
			// A first byte other than 0, 1 or 2 still reaches this point, and the map is reported
			// with no flag keys.
			this.callback.onWaitEvent(rspData);
			return rspData;
		} else {
			this.callback.onWaitEvent(null);
			checkStatusCode(commandRecvBuffer[(commandRecvBuffer.length - 2)], commandRecvBuffer[(commandRecvBuffer.length - 1)]);
		}
		return null;
	}

	@Override
	public String inputAmount(String promptString, long waitTime) {
		if (!isConnected()) {
			this.callback.onInputAmount(null);
			this.callback.onReceiveError("02", "设备未连接");
			return null;
		}

		byte[] cmdData = new byte[6];
		cmdData[0] = (byte) 0xF0;
		cmdData[1] = (byte) 0x83;
		cmdData[4] = 0x01;
		// Only the wait time is sent; the prompt text is not part of this command.
		cmdData[5] = (byte) Integer.parseInt(Integer.toHexString((int) waitTime), 16);

		byte[] commandRecvBuffer = null;
		commandRecvBuffer = mTranscommand(cmdData);
		if (commandRecvBuffer == null) {
			return null;
		}
		if ((commandRecvBuffer[(commandRecvBuffer.length - 2)] == (byte) 0x90) && (commandRecvBuffer[(commandRecvBuffer.length - 1)] == 0)) {
			// The data bytes are read as packed decimal digits: 00 00 12 34 gives hex "00001234",
			// parsed as 1234. A hex letter in the data would make Integer.parseInt throw
			// NumberFormatException.
			this.callback
					.onInputAmount(Integer.parseInt(Utils.bytesToHexString(commandRecvBuffer, commandRecvBuffer.length - 2)) + "");
			return Integer.parseInt(Utils.bytesToHexString(commandRecvBuffer, commandRecvBuffer.length - 2)) + "";
		} else {
			this.callback.onInputAmount(null);
			checkStatusCode(commandRecvBuffer[(commandRecvBuffer.length - 2)], commandRecvBuffer[(commandRecvBuffer.length - 1)]);
		}
		return null;
	}

	@Override
	public String input(String promptString, long waitTime) {
		if (!isConnected()) {
			this.callback.onInput(null);
			this.callback.onReceiveError("02", "设备未连接");
			return null;
		}

		byte[] strBytes = null;
		try {
			strBytes = promptString.getBytes("GBK");
		} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
			localUnsupportedEncodingException.printStackTrace();
		}

		byte[] header = new byte[6];
		header[0] = (byte) 0xF0;
		header[1] = (byte) 0x84;
		// The length byte covers the wait-time byte plus the prompt: a 10-byte prompt gives 11.
		header[4] = (byte) Integer.parseInt(Integer.toHexString(strBytes.length + 1), 16);
		header[5] = (byte) Integer.parseInt(Integer.toHexString((int) waitTime), 16);
		byte[] cmdData = new byte[header.length + strBytes.length];
		System.arraycopy(header, 0, cmdData, 0, header.length);
		System.arraycopy(strBytes, 0, cmdData, header.length, strBytes.length);

		byte[] commandRecvBuffer = null;
		commandRecvBuffer = mTranscommand(cmdData);
		if (commandRecvBuffer == null) {
			return null;
		}
		if ((commandRecvBuffer[(commandRecvBuffer.length - 2)] == (byte) 0x90) && (commandRecvBuffer[(commandRecvBuffer.length - 1)] == 0)) {
			// Whatever the user entered comes back as raw hex of the data bytes, not decoded to
			// text.
			this.callback.onInput(Utils.bytesToHexString(commandRecvBuffer, commandRecvBuffer.length - 2));
			return Utils.bytesToHexString(commandRecvBuffer, commandRecvBuffer.length - 2);
		} else {
			this.callback.onInput(null);
			checkStatusCode(commandRecvBuffer[(commandRecvBuffer.length - 2)], commandRecvBuffer[(commandRecvBuffer.length - 1)]);
		}

		return null;
	}

	@Override
	public String waitInput(byte[] cmdBitMap, long waitTime) {
		if (!isConnected()) {
			this.callback.onWaitInput(null);
			this.callback.onReceiveError("02", "设备未连接");
			return null;
		}

		byte[] header = new byte[6];
		header[0] = (byte) 0xF0;
		header[1] = (byte) 0x85;
		// The bitmap is sent after the wait-time byte, and the length byte counts both.
		header[4] = (byte) Integer.parseInt(Integer.toHexString(cmdBitMap.length + 1), 16);
		header[5] = (byte) Integer.parseInt(Integer.toHexString((int) waitTime), 16);
		byte[] sendcmdBitMap = new byte[cmdBitMap.length + header.length];
		System.arraycopy(header, 0, sendcmdBitMap, 0, header.length);
		System.arraycopy(cmdBitMap, 0, sendcmdBitMap, header.length, cmdBitMap.length);

		byte[] commandRecvBuffer = null;
		commandRecvBuffer = mTranscommand(sendcmdBitMap);
		if (commandRecvBuffer == null) {
			return null;
		}
		if ((commandRecvBuffer[(commandRecvBuffer.length - 2)] == (byte) 0x90) && (commandRecvBuffer[(commandRecvBuffer.length - 1)] == 0)) {
			// The data bytes are read as one hex number and turned into a char: 0x31 gives "1",
			// and 00 41 gives "A".
			this.callback.onWaitInput(String.valueOf((char) Integer.parseInt(
					Utils.bytesToHexString(commandRecvBuffer, commandRecvBuffer.length - 2), 16)));
			return String.valueOf((char) Integer.parseInt(
					Utils.bytesToHexString(commandRecvBuffer, commandRecvBuffer.length - 2), 16));
		} else {
			this.callback.onWaitInput(null);
			checkStatusCode(commandRecvBuffer[(commandRecvBuffer.length - 2)], commandRecvBuffer[(commandRecvBuffer.length - 1)]);
		}
		return null;
	}

	@Override
	public void cancel() {

		if (!isConnected()) {
			this.callback.onReceiveError("02", "设备未连接");
			return;
		}

		if (this.device != null) {
			// After asking the device to cancel, error 20 is always reported, whatever the device
			// did.
			this.device.cancel();
			this.callback.onReceiveError("20", "用户取消操作");
		}
	}

	/**
	 * @param cmd 发送的指令
	 * @return 返回指令
	 */
	private byte[] mTranscommand(byte[] cmd) {
		// Shared by all commands except transCommand: fixed 3000 ms timeout and a 300-byte receive
		// buffer.
		int nRet = 0;
		byte[] mRecBuffer = new byte[300];
		byte[] mValue = null;
		if ((this.device == null) || (cmd == null)) {
			return null;
		}
		nRet = this.device.transCommand(cmd, cmd.length, mRecBuffer, 3000L);
		// A result needs at least the two status bytes. Anything shorter, or a negative count,
		// yields null, which is why callers may read length - 2 without a bounds check.
		if (nRet >= 2) {
			mValue = java.util.Arrays.copyOfRange(mRecBuffer, 0, nRet);
		}
		return mValue;
	}

	/**
	 * 检查返回码
	 * 
	 * @param sw1 错误码1
	 * @param sw2 错误码2
	 */
	private void checkStatusCode(byte sw1, byte sw2) {
		// Each known status pair maps to its own error code and message; any other pair, 90 00
		// included, produces no callback.
		if (sw1 == 0x6A && sw2 == (byte) 0x86)
			this.callback.onReceiveError("21", "P1/P2 错误");
		if (sw1 == 0x67 && sw2 == 0x00)
			this.callback.onReceiveError("13", "数据长度错误");
		if (sw1 == 0x6F && sw2 == 0x00)
			this.callback.onReceiveError("04", "数据无效");
		if (sw1 == (byte) 0x80 && sw2 == 0x02)
			this.callback.onReceiveError("14", "卡片通讯超时");
		// These three compare against character literals, whose values are 0x25, 0x27 and 0x28.
		if (sw1 == (byte) 0x80 && sw2 == '%')
			this.callback.onReceiveError("15", "SAM通讯失败");
		if (sw1 == (byte) 0x80 && sw2 == '\'')
			this.callback.onReceiveError("16", "没有磁道信息");
		if (sw1 == (byte) 0x80 && sw2 == '(')
			this.callback.onReceiveError("17", "PICC通讯失败");
		if (sw1 == (byte) 0x80 && sw2 == 0x04)
			this.callback.onReceiveError("19", "用户输入超时");
		if (sw1 == 0x69 && sw2 == (byte) 0x85)
			this.callback.onReceiveError("18", "未打开透传通道");
		// The 80 05 pair reports the same code 20 that cancel sends directly.
		if (sw1 == (byte) 0x80 && sw2 == 0x05)
			this.callback.onReceiveError("20", "用户取消操作");
		if (sw1 == 0x6D && sw2 == 0x00)
			this.callback.onReceiveError("30", "未知指令");
	}
}
