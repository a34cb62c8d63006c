/*
 * Drives a card reader over one of three transports. initDevice picks the driver, connectDevice
 * resolves the address and opens the link, and every later query or update goes through the
 * private sendCommand. sendCommand builds the command from the table, sends it with transcommand
 * and checks the trailing status word. Two fields carry state between calls: deviceType, which
 * initDevice sets and connectDevice reads, and deviceConnected, which sendCommand requires. So the
 * order is initDevice, connectDevice, the jobs, and disconnectDevice last. Data passed in and most
 * results handed back are hex text.
 */
package com.cylalix.device.facade;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.delegate.ErrorFactory;
import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.device.utils.CustomLog;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogManager;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The channel, lifecycle, query and update jobs of a reader. Each job sends the command of
 * cmdProvider under its key through AndroidDeviceApi and reads the reply: data, then the status
 * word, 90 00 meaning success. A failed job broadcasts "INTENT_ERROR" with its ErrorFactory code
 * as key and "no device connect", "parameter wrong", "interaction timeout", "execute error" or the
 * status word as value.
 */
public abstract class AbsDeviceTotalAbility {

	public String tag = AbsDeviceTotalAbility.class.getSimpleName();

	/**
	 * Source of every command's hex text; a key it does not know makes sendCommand broadcast
	 * "parameter wrong" and return null.
	 */
	public IAbilityCommand cmdProvider;

	public Context mContext;

	/**
	 * Filled by BluetoothFoundReceiver while scanDevice runs.
	 */
	public ArrayList<BluetoothDevice> scanedDevices = new ArrayList<BluetoothDevice>();

	/**
	 * The single transport facade; initDevice calls its init again on every call, naming the
	 * driver each time.
	 */
	public AndroidDeviceApi<Boolean, Context, Object> androidDeviceApi = new AndroidDeviceApi<Boolean, Context, Object>();

	/**
	 * Null until initDevice succeeds, and set back to null when init fails; connectDevice branches
	 * on it to turn the mac text into a device object.
	 */
	public TYDeviceType deviceType;

	/**
	 * Gate of sendCommand. Only connectDevice can set it true; initDevice, disconnectDevice and a
	 * connect exception clear it, so no command goes out before a connect succeeds.
	 */
	public boolean deviceConnected = false;

	public AbsDeviceTotalAbility(IAbilityCommand command, Context context) {
		this.cmdProvider = command;
		this.mContext = context;
	}

	public abstract HashMap<String, String> swipeCard(String amt, String time, byte tradeType,
			byte ecashTxnCashbackOption, Object... param);

	public abstract HashMap<String, String> getEncPinblock(String pin, byte style, Object... param);

	public abstract boolean confirmTransaction(String... args);

	/**
	 * Returns the reply length, below 2 on failure (-3 on timeout).
	 */
	public int transcommand(byte[] cmd, int len, byte[] resp, int timeout) {
		// Passes straight to the facade; the int timeout widens to the long it takes.
		return androidDeviceApi.transCommand(cmd, len, resp, timeout);
	}

	public boolean isDeviceConnected() {
		return deviceConnected;
	}

	public TYDeviceType getDeviceType() {
		return deviceType;
	}

	public AndroidDeviceApi getAndroidDeviceApi() {
		return androidDeviceApi;
	}

	public void setDebugLevel(boolean printLog, boolean recordLog, boolean uploadLog) {
		LogManager.setAllowLogPrint(printLog);
	}

	public String getAPIVersion() {
		return ToolVersion.TOOL_VERSION;
	}

	/**
	 * Picks the transport: BT_DEVICE, AUDIO_DEVICE or USB_DEVICE; null is refused.
	 */
	public boolean initDevice(TYDeviceType type) {
		CustomLog.recordTrace(tag, "initDevice invoked");
		String driver = null;
		if (type == TYDeviceType.BT_DEVICE) {
			driver = "BlueToothDevice";
		} else if (type == TYDeviceType.AUDIO_DEVICE) {
			driver = "AudioDevice";
		} else if (type == TYDeviceType.USB_DEVICE) {
			driver = "USBDevice";
		}
		boolean result = false;
		// Any type other than the three leaves driver null: no init happens, false comes back, and
		// deviceType and deviceConnected stay as they were.
		if (driver != null) {
			// Cleared before init so a link of the earlier transport never counts as connected
			// under the new one.
			deviceConnected = false;
			// USBManage.init reads the VIDs and PIDs after the name: the reader's own VID, no PID.
			result = type == TYDeviceType.USB_DEVICE
					? androidDeviceApi.init(mContext, driver, new int[] { 0xa625 }, new int[0])
					: androidDeviceApi.init(mContext, driver);
			// After a failed init deviceType is null, so connectDevice then passes mac through
			// unchanged.
			deviceType = result ? type : null;
		}
		CustomLog.d(tag, "result:" + result);
		return result;
	}

	/**
	 * Runs Bluetooth discovery for the given time and returns the devices found meanwhile; they
	 * are received on a thread of their own, so the calling thread may wait.
	 */
	public ArrayList<BluetoothDevice> scanDevice(int time) {
		CustomLog.recordTrace(tag, "scanDevice invoked");
		scanedDevices = new ArrayList<BluetoothDevice>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth; the empty list comes back at
		// once.
		if (adapter == null) {
			return scanedDevices;
		}
		HandlerThread thread = new HandlerThread("scanDevice");
		thread.start();
		BluetoothFoundReceiver receiver = new BluetoothFoundReceiver(this);
		// The receiver runs on the new thread's looper rather than the caller's, so ACTION_FOUND
		// broadcasts are handled even while the caller sleeps below, including when the caller is
		// the main thread.
		mContext.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND), null,
				new Handler(thread.getLooper()));
		try {
			adapter.startDiscovery();
			// time is in milliseconds; an interrupt cuts the wait short, and the scan stops early
			// with what was found so far.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The order matters. Discovery stops first, then the receiver is unregistered. quitSafely
		// lets broadcasts already queued run, and join waits for them, so the count below includes
		// them.
		adapter.cancelDiscovery();
		mContext.unregisterReceiver(receiver);
		thread.quitSafely();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		CustomLog.d(tag, "found:" + scanedDevices.size());
		return scanedDevices;
	}

	/**
	 * mac is a Bluetooth address, a USB device name, or the audio device name (null or "" lets
	 * the audio driver detect it).
	 */
	public boolean connectDevice(String mac, boolean flag) {
		CustomLog.recordTrace(tag, "connectDevice invoked");
		Object device = mac;
		try {
			if (deviceType == TYDeviceType.BT_DEVICE) {
				// getRemoteDevice throws on a malformed address, and a missing adapter throws here
				// too; the catch turns either into false.
				device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
			} else if (deviceType == TYDeviceType.USB_DEVICE) {
				// getDeviceList is keyed by device name, e.g. /dev/bus/usb/001/002; an unknown
				// name gives null, and then no connect is tried.
				device = ((UsbManager) mContext.getSystemService(Context.USB_SERVICE)).getDeviceList().get(mac);
			}
			// Audio is the only type that connects with a null device; for the others a null
			// device reports false without calling the facade.
			deviceConnected = device != null || deviceType == TYDeviceType.AUDIO_DEVICE ? androidDeviceApi.connect(device)
					: false;
		} catch (Exception e) {
			e.printStackTrace();
			deviceConnected = false;
		}
		CustomLog.d(tag, "result:" + deviceConnected);
		return deviceConnected;
	}

	/**
	 * Tells the reader to drop the link, then closes the transport.
	 */
	public boolean disconnectDevice() {
		CustomLog.recordTrace(tag, "disconnectDevice invoked");
		if (deviceConnected) {
			// Sent only while connected, since sendCommand would refuse otherwise. The null error
			// code keeps a failed DISCONN_DEVICE from broadcasting, and the transport closes
			// whatever the reply.
			sendCommand("DISCONN_DEVICE", null, null, 3000);
		}
		boolean result = androidDeviceApi.disConnect();
		deviceConnected = false;
		CustomLog.d(tag, "result:" + result);
		return result;
	}

	/**
	 * Stops a waiting swipe or PIN entry; the job then reports 0011 / 0021.
	 */
	public void cancel() {
		CustomLog.recordTrace(tag, "cancel invoked");
		// The flag is raised before the transport is told, so it is already set when the blocked
		// exchange returns.
		DeviceTotalAbility.isCancel = true;
		androidDeviceApi.cancel();
	}

	/**
	 * The first TLV of the reply, as hex.
	 */
	public String getDeviceSN() {
		return queryTlv("QUERY_DEVICESN", ErrorFactory.ERROR_GETSN);
	}

	public String getDeviceCSN() {
		// The whole reply comes back as uppercase hex, with no TLV unwrapping.
		return hex(sendCommand("QUERY_DEVICECSN", null, ErrorFactory.ERROR_GETCSN, 3000));
	}

	/**
	 * Hex of the PN's ASCII text, e.g. "3633323530" for "63250".
	 */
	public String getDevicePN() {
		return queryTlv("QUERY_DEVICEPN", ErrorFactory.ERROR_QUERYDEVICEPN);
	}

	public String getDeviceVersion() {
		return queryTlv("QUERY_DEVICEVERSION", ErrorFactory.ERROR_QUERYDEVICEVERSION);
	}

	/**
	 * "00" for an old device, else the KSN as hex.
	 */
	public String getDeviceKSN() {
		return queryTlv("QUERY_DEVICEKSN", ErrorFactory.ERROR_QUERYDEVICEKSN);
	}

	/**
	 * The sub version as text, e.g. "V1.00.00.R6283".
	 */
	public String getDeviceSubversion() {
		byte[] data = sendCommand("QUERY_DEVICESUBVERSION", null, ErrorFactory.ERROR_QUERYDEVICESUBVERSION, 3000);
		// Decoded with the platform default charset.
		return data == null ? null : new String(data);
	}

	public String getDeviceSubApplicationParams() {
		return hex(sendCommand("QUERY_DEVICESUBAPPPARAMS", null, ErrorFactory.ERROR_QUERYSUBAPPPARAMS, 3000));
	}

	/**
	 * Merchant number (15 characters) as "merNum" and terminal number (8) as "terNum".
	 */
	public HashMap<String, String> getMerTerNum() {
		byte[] data = sendCommand("QUERY_MERNUM_TERNUM", null, ErrorFactory.ERROR_GETMERTERNUM, 3000);
		// Needs 23 bytes (15 + 8); any further bytes are ignored.
		if (data == null || data.length < 23) {
			return null;
		}
		String text = new String(data);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("merNum", text.substring(0, 15));
		map.put("terNum", text.substring(15, 23));
		return map;
	}

	public String getBatchFlowNum() {
		return hex(sendCommand("QUERY_BATCHNUM_FLOWNUM", null, ErrorFactory.ERROR_QUERYBATCHFLOWNUM, 3000));
	}

	public boolean queryMainKeyUpdated() {
		byte[] data = sendCommand("QUERY_MAINKEY_UPDATED", null, ErrorFactory.ERROR_QUERYMKEYSTATUS, 3000);
		// True when the first reply byte is nonzero; an empty reply reads as false.
		return data != null && data.length > 0 && data[0] != 0;
	}

	/**
	 * One flag per work key (TDK, PIK, MAK), or null on failure.
	 */
	public boolean[] queryWorkKeysUpdated() {
		byte[] data = sendCommand("QUERY_WORKKEYS_UPDATED", null, ErrorFactory.ERROR_QUERYWORKKEYSTATUS, 3000);
		if (data == null) {
			return null;
		}
		// At most three flags: a two-byte reply gives two, and an empty reply gives an empty array
		// rather than null.
		boolean[] flags = new boolean[Math.min(data.length, 3)];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = data[i] != 0;
		}
		return flags;
	}

	/**
	 * The battery level, or -1 on failure.
	 */
	public int queryPower() {
		byte[] data = sendCommand("QUERY_POWER", null, ErrorFactory.ERROR_QUERYPOWER, 3000);
		// Masked to 0..255, so a reply byte 0xC8 reads 200, not -56.
		return data == null || data.length == 0 ? -1 : data[0] & 0xFF;
	}

	/**
	 * merTerNum is the merchant number (15 characters) followed by the terminal number (8).
	 */
	public boolean updateMerTerNum(String merTerNum) {
		// The text goes out as the hex of its GBK bytes, e.g. "12" becomes "3132"; a null argument
		// sends the bare command with no data.
		return sendCommand("UPDATE_TERMERNUM", merTerNum == null ? null : GPMethods.str2HexStr(merTerNum),
				ErrorFactory.ERROR_UPDATEMERTERNUM, 3000) != null;
	}

	public boolean updateBatchFlowNum(String batchFlowNum) {
		// batchFlowNum must already be hex text; it is sent as given.
		return sendCommand("UPDATE_BATCHFLOWNUM", batchFlowNum, ErrorFactory.ERROR_UPDATEBATCHFLOWNUM, 3000) != null;
	}

	public boolean updateAID(String aid) {
		return sendCommand("UPDATE_AID", aid, ErrorFactory.ERROR_UPDATEAID, 3000) != null;
	}

	public boolean updateRID(String rid) {
		return sendCommand("UPDATE_RID", rid, ErrorFactory.ERROR_UPDATERID, 3000) != null;
	}

	/**
	 * mainKey: the key block as hex (20 bytes).
	 */
	public boolean updateMainKey(String mainKey) {
		CustomLog.recordTrace(tag, "updateMainKey invoked");
		return sendCommand("UPDATE_MAINKEY", mainKey, ErrorFactory.ERROR_UPDATEMAINKEY, 3000) != null;
	}

	/**
	 * The three key blocks (hex) go to the TDK, PIK and MAK slots; one result each.
	 */
	public boolean[] updateWorkKeys(String tdk, String pik, String mak) {
		CustomLog.recordTrace(tag, "updateWorkKeys invoked");
		boolean[] result = new boolean[3];
		// All three are sent even after a failure, and each failure broadcasts
		// ERROR_UPDATEWORKKEY, so the array tells which slot failed.
		result[0] = sendCommand("UPDATE_TDK", tdk, ErrorFactory.ERROR_UPDATEWORKKEY, 3000) != null;
		result[1] = sendCommand("UPDATE_PIK", pik, ErrorFactory.ERROR_UPDATEWORKKEY, 3000) != null;
		result[2] = sendCommand("UPDATE_MAK", mak, ErrorFactory.ERROR_UPDATEWORKKEY, 3000) != null;
		return result;
	}

	/**
	 * msg: hex text or bytes; macKeyIndex goes into P2. Returns resultMac (hex), or null on
	 * failure.
	 */
	public HashMap<String, String> calculateMac(Object msg, byte macKeyIndex) {
		CustomLog.recordTrace(tag, "calculateMac invoked");
		// Bytes are turned into hex text so both forms reach sendCommand the same way; a null msg
		// sends the command with no data.
		String data = msg instanceof byte[] ? GPMethods.bytesToHexString((byte[]) msg) : (String) msg;
		// macKeyIndex replaces header byte 3 (P2) of the table's command.
		byte[] reply = sendCommand("CALCULATEMAC", data, ErrorFactory.ERROR_CALCULATEMAC, 3000, macKeyIndex);
		if (reply == null) {
			return null;
		}
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("resultMac", hex(reply));
		return result;
	}

	/**
	 * data: the online result as hex (response code, then tags 91, 71, 72). Returns the reply
	 * data as hex, or null on failure.
	 */
	public String tradeResponse(String data) {
		CustomLog.recordTrace(tag, "tradeResponse invoked");
		return hex(sendCommand("TRADE_RESPONSE", data, ErrorFactory.ERROR_TRADERESPONSE, 3000));
	}

	/**
	 * isKeyboard "1" when the reader has a PIN pad, else "0"; null when the reader does not
	 * answer GET_DEVICE_INFO (the caller then goes by the PN).
	 */
	public HashMap<String, String> getDeviceInfo() {
		// No error code is given, so a reader that fails this query does so quietly, with no
		// INTENT_ERROR broadcast.
		String info = queryTlv("GET_DEVICE_INFO", null);
		if (info == null || info.length() < 2) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		// Only the first byte counts: "00..." gives "0", and anything else, e.g. "01...", gives
		// "1".
		map.put("isKeyboard", "00".equals(info.substring(0, 2)) ? "0" : "1");
		return map;
	}

	/**
	 * The KSN, the factor and its cipher (hex) of GET_KSN_INFO, whose reply holds them under
	 * tags 05, 06 and 07 (the tags of the ISO 8583 field 117 package); null on failure.
	 */
	public HashMap<String, String> getDeviceIdentifyInfo() {
		byte[] data = sendCommand("GET_KSN_INFO", null, ErrorFactory.ERROR_GETKSN, 3000);
		if (data == null) {
			return null;
		}
		String[] keys = { "ksn", "factor", "cipher" };
		HashMap<String, String> map = new HashMap<String, String>();
		for (TLV tlv : new TLVParser(new byte[] { 0x05, 0x06, 0x07 }).getTLVs(data)) {
			// Tag text 05, 06 or 07 parses to 5..7, and subtracting 5 indexes keys: 06 gives
			// "factor".
			map.put(keys[Integer.parseInt(tlv.getTag()) - 5], hex(tlv.getData()));
		}
		// All three must be present; a missing or repeated tag leaves fewer entries, and the
		// result is null.
		return map.size() == keys.length ? map : null;
	}

	/**
	 * isPrint goes into P2 (00 print, 01 reprint); the slip's fields follow as TLVs, the tag
	 * being the field's number in SalesSlip (1 merchantName ... 23 merchantCode) and the value
	 * its GBK text; empty fields are left out. dataMap is not sent.
	 */
	public boolean printSalesSlip(SalesSlip slip, HashMap dataMap, byte isPrint) {
		CustomLog.recordTrace(tag, "printSalesSlip invoked");
		if (slip == null) {
			return false;
		}
		String[] fields = { slip.merchantName, slip.merchantNo, slip.terminalNo, slip.operatorNo, slip.cardNo,
				slip.creditCompanyCode, slip.data44, slip.transactionType, slip.cardValidThru, slip.batchNo,
				slip.voucherNo, slip.authorizeNo, slip.tradeTime, slip.tradeDate, slip.referenceNo,
				slip.tradeAmount, slip.icData55, slip.barCode, slip.QRCode, slip.currencyType, slip.additionalData,
				slip.bankCode, slip.merchantCode };
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			// Null or empty fields send nothing, and the rest keep their field numbers as tags, so
			// gaps are allowed.
			if (fields[i] != null && fields[i].length() > 0) {
				byte[] value = gbk(fields[i]);
				// The length is one byte, so a value over 255 GBK bytes cannot be framed; the
				// whole slip is refused before anything is sent.
				if (value.length > 0xFF) {
					CustomLog.e(tag, "field " + (i + 1) + " too long");
					sendBroadCast(ErrorFactory.ERROR_PRINTSALESSLIP, "parameter wrong");
					return false;
				}
				// Tag, then length, then value: merchantName "AB" (field 1) becomes 01 02 41 42.
				data.append(GPMethods.bytesToHexString(new byte[] { (byte) (i + 1), (byte) value.length }));
				data.append(GPMethods.bytesToHexString(value));
			}
		}
		// Printing waits 7000 ms, against 3000 for the queries.
		return sendCommand("PRINT_SALES_SLIP", data.toString(), ErrorFactory.ERROR_PRINTSALESSLIP, 7000, isPrint) != null;
	}

	/**
	 * Prints the app's own slip: object is the content, as bytes or as text (sent in GBK);
	 * isPrint goes into P2.
	 */
	public boolean printCustomSalesSlip(byte isPrint, Object object) {
		CustomLog.recordTrace(tag, "printCustomSalesSlip invoked");
		byte[] data = object instanceof byte[] ? (byte[]) object
				: object instanceof String ? gbk((String) object) : null;
		return data != null && sendCommand("PRINT_CHARACTERIZED_SALES_SLIP", GPMethods.bytesToHexString(data),
				ErrorFactory.ERROR_PRINT_CHARACTERIZEDSALESSLIP, 7000, isPrint) != null;
	}

	/**
	 * The command table names no firmware command and no code shows how a file reaches the
	 * reader, so no upgrade is sent: always false.
	 */
	public boolean upgradeDevice(byte[] file, UpgradeListener listener) {
		CustomLog.e(tag, "upgradeDevice: no firmware command for this device");
		return false;
	}

	private static byte[] gbk(String text) {
		return text.getBytes(java.nio.charset.Charset.forName("GBK"));
	}

	/**
	 * Replies of the FE 01 01 family are TLVs with single-byte tags 01 to 0A; the first one's
	 * data is the answer.
	 */
	private String queryTlv(String cmdKey, String errorCode) {
		byte[] data = sendCommand(cmdKey, null, errorCode, 3000);
		if (data == null) {
			return null;
		}
		TLV[] tlvs = new TLVParser(new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A })
				.getTLVs(data);
		// Only the first TLV is used. A reply in which the parser finds none gives null without a
		// broadcast, even though sendCommand succeeded.
		return tlvs.length == 0 ? null : hex(tlvs[0].getData());
	}

	private byte[] sendCommand(String cmdKey, String data, String errorCode, int timeout) {
		// No P2 override, so the table's own P2 stays.
		return sendCommand(cmdKey, data, errorCode, timeout, null);
	}

	/**
	 * Sends the command under cmdKey with data (hex) after its header, Lc set to the data length
	 * (00 HH LL from 256 bytes on) and P2 replaced when given. Returns the reply data on 90 00,
	 * else null.
	 */
	private byte[] sendCommand(String cmdKey, String data, String errorCode, int timeout, Byte p2) {
		CustomLog.d(tag, "send " + cmdKey);
		// Checked first, so nothing reaches the transport, and the error code gets "no device
		// connect".
		if (!isDeviceConnected()) {
			CustomLog.e(tag, "no connection avaliable");
			sendBroadCast(errorCode, "no device connect");
			return null;
		}
		String order = cmdProvider.getCommand(cmdKey);
		byte[] body = null;
		try {
			// Null or empty data means a command with no body; a NumberFormatException from
			// str2bytes leaves body null, and the command is refused below.
			body = data == null || data.length() == 0 ? new byte[0] : GPMethods.str2bytes(data);
		} catch (NumberFormatException e) {
			CustomLog.e(tag, "data is not hex");
		}
		if (order == null || body == null) {
			CustomLog.e(tag, "command or data wrong");
			sendBroadCast(errorCode, "parameter wrong");
			return null;
		}
		byte[] header = GPMethods.str2bytes(order);
		if (p2 != null) {
			// Precondition: the table's command has at least four bytes (CLA INS P1 P2) whenever
			// P2 or data is given.
			header[3] = p2;
		}
		byte[] cmd;
		if (body.length == 0) {
			// Without data the table's command is sent whole, including any bytes past the first
			// four.
			cmd = header;
		} else {
			// A short Lc covers up to 255 bytes; from 256 on the extended form 00 HH LL is used.
			// For example, 300 bytes give cmd[4]=00, cmd[5]=01, cmd[6]=2C and 307 bytes in all.
			int lcLen = body.length < 256 ? 1 : 3;
			cmd = new byte[4 + lcLen + body.length];
			// Only the first four header bytes are copied, so any Lc in the table text is replaced
			// by the computed one.
			System.arraycopy(header, 0, cmd, 0, 4);
			if (lcLen == 1) {
				cmd[4] = (byte) body.length;
			} else {
				cmd[5] = (byte) (body.length >> 8);
				cmd[6] = (byte) body.length;
			}
			System.arraycopy(body, 0, cmd, 4 + lcLen, body.length);
		}
		byte[] resp = new byte[1024];
		int ret = transcommand(cmd, cmd.length, resp, timeout);
		// A result under 2 has no room for a status word: -3 is reported as a timeout, and any
		// other value as an execute error.
		if (ret < 2) {
			CustomLog.e(tag, "command interaction failed,ret=" + ret);
			sendBroadCast(errorCode, ret == -0x03 ? "interaction timeout" : "execute error");
			return null;
		}
		// The status word is the last two bytes. For example, ret 6 with 01 02 03 04 90 00 yields
		// 01 02 03 04, while a status word of 6A 82 is broadcast as its hex.
		if (resp[ret - 2] != (byte) 0x90 || resp[ret - 1] != (byte) 0x00) {
			String sw = GPMethods.bytesToHexString(new byte[] { resp[ret - 2], resp[ret - 1] });
			CustomLog.e(tag, cmdKey + " error code is " + sw);
			sendBroadCast(errorCode, sw);
			return null;
		}
		byte[] reply = new byte[ret - 2];
		System.arraycopy(resp, 0, reply, 0, reply.length);
		return reply;
	}

	private static String hex(byte[] data) {
		// Uppercased with the default locale; null stays null, so failed jobs pass null through.
		return data == null ? null : GPMethods.bytesToHexString(data).toUpperCase(Locale.getDefault());
	}

	private void sendBroadCast(String errorCode, String state) {
		// A null error code marks a silent job, such as GET_DEVICE_INFO or DISCONN_DEVICE.
		if (errorCode == null) {
			return;
		}
		Intent intent = new Intent("INTENT_ERROR");
		// Delivered only inside this app's package, with the error code as the extra's key and the
		// state text as its value.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(errorCode, state);
		mContext.sendBroadcast(intent);
	}
}
