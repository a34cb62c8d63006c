/*
 * Adapts a card-reader SDK object (DeviceAbility) to the IDeviceApi interface and reports most
 * outcomes to an optional delegate. The constructor registers an error broadcast receiver and
 * creates a trade log collector, and getInstance keeps one shared object. The expected order is
 * initDevice to choose the transport, then connectDevice, which connects and pushes a command
 * format built from the device's sub-application parameters. readCard then swipes a card, may
 * collect an encrypted PIN, and records a trade log that getTerminalNumber returns. Other methods
 * build hex length-prefixed fields from device identity and KSN data, or send fixed commands and
 * check for a trailing 90 00 status.
 */
package com.cylalix.tymposapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.collectlog.trade.CollectTradeLog;
import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.facade.SalesSlip;
import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogManager;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DeviceApi implements IDeviceApi {
	public String tag = DeviceApi.class.getSimpleName();
	/**
	 * Set by the first getInstance call. Later calls return it and ignore their context argument.
	 */
	public static DeviceApi instance;
	public Context context;
	/**
	 * May be null. Every callback site in this class checks it before calling.
	 */
	public IDeviceDelegate delegate;
	public DeviceAbility deviceSdk;
	public AndroidDeviceApi androidDeviceApi;
	public String typeCode = "03";
	/**
	 * Holds the command-format string from the most recent buildDeviceParams call. Each successful
	 * connect overwrites it.
	 */
	public String deviceParams = "";
	public Handler handler;
	public CollectTradeLog tradeLog;
	/**
	 * Written near the end of readCard and returned by getTerminalNumber. It stays null until a
	 * readCard call gets past the amount and PN checks and is not a downgrade.
	 */
	public String lastTradeLog = null;
	public BroadcastReceiver errorReceiver = null;
	/**
	 * Once initialisation succeeds, later initDevice calls return true without touching the SDK,
	 * even with a different device name.
	 */
	public boolean initialized = false;

	public DeviceApi(Context context) {
			this.context = context;
			// The handler is created first because the error receiver below is built around it.
			handler = new ErrorHandler(this);
			deviceSdk = DeviceAbility.getInstance(context);
			deviceSdk.setDebugLevel(false, false, false);
			// androidDeviceApi must be fetched before CollectTradeLog is created at the end,
			// because that log takes it.
			androidDeviceApi = deviceSdk.getAndroidDeviceApi();
			errorReceiver = new ErrorReceiver(handler);
			IntentFilter localIntentFilter = new IntentFilter(
					"INTENT_ERROR");
			// A priority of -1000 places this receiver after higher-priority receivers when
			// "INTENT_ERROR" is sent as an ordered broadcast.
			localIntentFilter.setPriority(-1000);
			// Registered on the application context, so the receiver is tied to the application
			// rather than to whatever context was passed in.
			this.context.getApplicationContext().registerReceiver(errorReceiver,
					localIntentFilter);
			tradeLog = new CollectTradeLog(context, androidDeviceApi, true);
	}

	public static DeviceApi getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceApi(context);
		}
		return instance;
	}

	/**
	 * Static accessor for a given object's delegate. It returns null when no delegate has been
	 * set.
	 */
	public static IDeviceDelegate getDelegate(DeviceApi api) {
		return api.delegate;
	}

	@Override
	public void setDelegate(IDeviceDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean initDevice(String devicename) {
		// Maps the three known names to SDK device types. A non-empty unknown name leaves
		// deviceType null, and that null is still passed to the SDK on the first call.
		if (TextUtils.isEmpty(devicename))
			return false;
		TYDeviceType deviceType = null;
		if ("AudioDevice".equals(devicename)) {
			deviceType = TYDeviceType.AUDIO_DEVICE;
		} else if ("BlueToothDevice".equals(devicename)) {
			deviceType = TYDeviceType.BT_DEVICE;
		} else if ("USBDevice".equals(devicename)) {
			deviceType = TYDeviceType.USB_DEVICE;
		}
		if (!initialized) {
			initialized = deviceSdk.initDevice(deviceType);
			return initialized;
		} else {
			return true;
		}
	}

	@Override
	public boolean connectDevice(String address) {
		// On success the command format is built with flag 0, so the authentication main key byte
		// stays "00". The delegate is told about both success and failure.
		boolean result = deviceSdk.connectDevice(address, true);
		if (result) {
			String deviceParams=buildDeviceParams(0);
			deviceSdk.applyCommandFormat(deviceParams);
		}
		if (delegate != null)
			delegate.onConnectedDevice(result);
		return result;
	}

	/**
	 * Builds the command-format string by taking fixed defaults and overriding them with fields
	 * sliced from the SDK's sub-application hex string. The output is aid (8 hex chars) +
	 * useMainKey + subAppNumber + hasAppName + autoSelectSubAppName + subAppNumber twice +
	 * extraParam + displayOnly, which is 24 hex chars when every field keeps its width. A positive
	 * flag switches useMainKey to "80".
	 */
	private String buildDeviceParams(int flag) {
		String aid = "F0F1A6EB";
		String useMainKey = "00";// 启用认证主密钥 00-不启用 80－启用
		String hasAppName = "00";
		String autoSelectSubAppName = "00";
		String subAppNumber = "00";
		String extraParam = "07";
		String displayOnly = "01";
		String subApplicationInfo = "";
		if (flag > 0) {
			useMainKey = "80";
		}

		// A string too short for any substring throws and is caught here. Fields assigned before
		// the failing slice keep their new values, and the rest keep their defaults.
		try {
			subApplicationInfo = deviceSdk.getDeviceSubApplicationParams();
			Log.d(tag, "subApplicationInfo:" + subApplicationInfo);
			if (subApplicationInfo != null && subApplicationInfo.length() > 0) {
				// extraParam is read only when this value is at least 222, that is when the string
				// has at least 226 characters.
				int subApplicationInfoLength = subApplicationInfo.length() - 4;
				aid = subApplicationInfo.substring(8, 16);

				String filterTags = subApplicationInfo.substring(18, 20);
				String filterSupportTags = subApplicationInfo.substring(22, 54);
				// count how many of the 16 supported tags equal the filter tag
				int sameTag = 0;
				for (int i = 0; i < 16; i++) {
					if (filterTags.equals(filterSupportTags.substring(i * 2,
							i * 2 + 2))) {
						sameTag++;
					}
				}
				// sameTag ranges from 0 to 16 and is turned into two hex digits. For example, 5
				// gives "05", 12 gives "0c", and 16 gives "10", which needs no padding.
				if (sameTag < 16) {
					subAppNumber = "0" + Integer.toHexString(sameTag);
				} else {
					subAppNumber = Integer.toHexString(sameTag);
				}
				hasAppName = subApplicationInfo.substring(54, 56);
				autoSelectSubAppName = subApplicationInfo.substring(58, 60);
				displayOnly = subApplicationInfo.substring(62, 64);
				if (222 <= subApplicationInfoLength) {
					extraParam = subApplicationInfo.substring(220, 222);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		deviceParams = aid + useMainKey + subAppNumber + hasAppName
				+ autoSelectSubAppName + subAppNumber + subAppNumber
				+ extraParam + displayOnly;
		Log.d(tag, "deviceParams:" + deviceParams);
		return deviceParams;
	}

	/**
	 * Turns the hex PN string from the SDK into text by casting each decoded byte to a char. For
	 * example, "3132" becomes bytes 0x31 0x32, which become "12". A null PN is returned unchanged.
	 */
	private String getDevicePnText() {
		String pnNum = deviceSdk.getDevicePN();
		if (pnNum != null) {
			Log.e("devicePN：", pnNum);
			byte[] bytes = GPMethods.str2bytes(pnNum);
			StringBuffer buffer = new StringBuffer();
			for(int i=0;i<bytes.length;i++ ) {
				buffer.append((char)bytes[i]);
			}
			pnNum = buffer.toString();
		}
		return pnNum;
	}

	@Override
	public boolean disconnectDevice() {
		boolean result = deviceSdk.disconnectDevice();
		if (delegate != null)
			delegate.onDisconnectedDevice(result);
		return result;
	}

	@Override
	public boolean isConnected() {
		return deviceSdk.isDeviceConnected();
	}

	@Override
	public void cancel() {
		deviceSdk.cancel();
	}

	@Override
	public boolean[] updateWorkingKey(String ksn, String pinKey, String macTrackKey) {
		// The delegate receives the SDK's per-key result array as is, with no check of its
		// contents.
		boolean[] result= deviceSdk.updateWorkKeys(ksn, pinKey, macTrackKey);
		if(delegate !=null){
			delegate.onUpdateWorkingKey(result);
		}
		return result;
	}

	@Override
	public String getDeviceSN() {
		return deviceSdk.getDeviceSN();
	}

	@Override
	public String getDeviceCSN() {
		return deviceSdk.getDeviceCSN();
	}

	@Override
	public String getVersion() {
		// Fixed version string. readCard also records it in the trade log.
		return "V1.00.00.R6283";
	}

	@Override
	public String getMacWithMKIndex(int mkIndex, byte[] data) {
		// The SDK is given MAC mode 0x80 for data of 256 bytes or more and 0x00 otherwise. The hex
		// "resultMac" is converted to bytes for the delegate and returned as a string. If the SDK
		// returns no map, both the delegate and the caller get null.
		String resultMac = "";
		byte macIndex = 0x00;
		if (data.length >= 256) {
			macIndex = (byte) 0x80;
		}
		HashMap result = deviceSdk.calculateMac(data, macIndex);
		if (result != null) {
			resultMac = (String) result.get("resultMac");
			if (delegate != null) {
				delegate.onGetMacWithMKIndex(GPMethods.str2bytes(resultMac));
			}
			return resultMac;
		} else {
			if (delegate != null) {
				delegate.onGetMacWithMKIndex(null);
			}
			return null;
		}
		
	}

	@Override
	public HashMap readCard(String amount, String consultMsg, byte timeout, byte cardType, Object... params) {
		HashMap result = null;
		if (amount != null && amount.length() <= 12) {
			String pnNum = getDevicePnText();
			if (pnNum == null) {
				Log.d(tag, "pn number is null");
				return null;
			}
			Log.d(tag, "pnNum:" + pnNum);
			// Device info is fetched before the swipe. Whether it is null, and what its
			// "isKeyboard" flag holds, decides below whether a PIN is requested.
			HashMap deviceInfo = deviceSdk.getDeviceInfo();

			if (delegate != null)
				delegate.onWaitingcard();
			// The returned ID ties this swipe to the trade log entry built at the end of the
			// method.
			String tradeLogID = tradeLog.openTradeLog();
			result = deviceSdk.swipeCard(amount, consultMsg, timeout, cardType,
					params);
			// 返回降级状态
			if (delegate != null && result != null
					&& "9000".equals(result.get("errorCode"))
					&& result.get("serviceCode") != null
					&& (((String) result.get("serviceCode")).startsWith("2") 
							|| (((String) result.get("serviceCode")).startsWith("6")))) {
				// A successful read whose service code starts with "2" or "6" is handed to
				// onDownGradeTransaction instead of going through the normal path. This happens
				// only when a delegate is set.
				delegate.onDownGradeTransaction(result);
				return null;
			}
			// With no device info, a PIN is requested unless the PN ends with "63250". With device
			// info, a PIN is requested only when "isKeyboard" is "1". The PIN error mapping is
			// duplicated in both branches, so any change must be made in both places.
			if (deviceInfo == null) {
				if (!pnNum.endsWith("63250")) {
					if (result != null
							&& "9000".equals(result.get("errorCode"))) {
						if (delegate != null) {
							Log.d(tag, "onReadCardData");
							delegate.onReadCardData(result);
						}
						// 获取密码
						HashMap pinResult = deviceSdk.getEncPinblock(null,
								(byte) 0);
						if (pinResult == null) {
							Log.d(tag, "get pin failed!");
							// No PIN result at all is reported as "0013". The device PIN codes are
							// remapped below: 8005 becomes 0015, 0021 becomes 0016, 0020 becomes
							// 0010, and any other non-9000 code becomes 0014.
							result.put("errorCode", "0013");
						}
						else {
							Log.d(tag,
									"pinErrorCode:"
											+ (String) pinResult
													.get("pinErrorCode"));
							if (!"9000".equals((String) pinResult
									.get("pinErrorCode"))) {
								if ("8005".equals((String) pinResult
										.get("pinErrorCode"))) {
									result.put("errorCode", "0015");
								} else if ("0021".equals((String) pinResult
										.get("pinErrorCode"))) {
									result.put("errorCode", "0016");
								} else if ("0020".equals((String) pinResult
										.get("pinErrorCode"))) {
									result.put("errorCode", "0010");
								} else {
									result.put("errorCode", "0014");
								}
							} else {
								// On PIN success the result keeps errorCode "9000" and gains
								// "pin". It also gains "pinRandom", but only when the random
								// string is non-empty.
								result.put("pin",
										(String) pinResult.get("encPinblock"));
								String generalRandom = (String) pinResult
										.get("generalRandom");
								if (generalRandom.length() != 0) {
									Log.d(tag, "有随机数");
									result.put("pinRandom", generalRandom);
								}
							}
						}
					} else {
						Log.d(tag, "get card infomation failed!");
					}
				}
			} else {

				if ("1".equals((String) deviceInfo.get("isKeyboard"))) {
					if (result != null
							&& "9000".equals(result.get("errorCode"))) {

						if (delegate != null) {
							delegate.onReadCardData(result);
						}
						// 获取密码
						HashMap pinResult = deviceSdk.getEncPinblock(null,
								(byte) 0);
						if (pinResult == null) {
							Log.d(tag, "get pin failed!");
							result.put("errorCode", "0013");
						}
						else {
							Log.d(tag,
									"pinErrorCode:"
											+ (String) pinResult
													.get("pinErrorCode"));
							if (!"9000".equals((String) pinResult
									.get("pinErrorCode"))) {
								if ("8005".equals((String) pinResult
										.get("pinErrorCode"))) {
									result.put("errorCode", "0015");
								} else if ("0021".equals((String) pinResult
										.get("pinErrorCode"))) {
									result.put("errorCode", "0016");
								} else if ("0020".equals((String) pinResult
										.get("pinErrorCode"))) {
									result.put("errorCode", "0010");
								} else {
									result.put("errorCode", "0014");
								}
							} else {
								result.put("pin",
										(String) pinResult.get("encPinblock"));
								String generalRandom = (String) pinResult
										.get("generalRandom");
								if (generalRandom.length() != 0) {
									Log.d(tag, "有随机数");
									result.put("pinRandom", generalRandom);
								}
							}
						}
					} else {
						Log.d(tag, "get card infomation failed!");
					}
				}
			}

			// The trade log is built from the fixed version, the possibly remapped error code
			// (null if the swipe returned nothing), and the ID opened before the swipe.
			lastTradeLog = tradeLog.getTradeLog(getVersion(),
					result != null ? (String)result.get("errorCode") : null, tradeLogID);
		} else {
			Log.d(tag, "amount is not consistent with format");
			return null;
		}
		// onReadCard is called with the final result, including a null result from a failed swipe.
		if (delegate != null) {
			delegate.onReadCard(result);
		}
		return result;
	}

	@Override
	public HashMap getEncPinblock(String mkIndex, byte pinMode,
			Object... params) {
		// A null index returns null. An empty index returns a fixed all-F block with code 9000 and
		// does not contact the device. Any other index is prefixed with its character length as
		// two hex digits and padded with F to 16 characters. For example, "1234" gives "04" +
		// "1234", padded to "041234FFFFFFFFFF". An index of 16 or more characters is not padded.
		if (mkIndex == null) {
			return null;
		}
		if (mkIndex.length() == 0) {
			HashMap map = new HashMap();
			map.put("encPinblock", "FFFFFFFFFFFFFFFF");
			map.put("pinErrorCode", "9000");
			return map;
		}
		String pinFirstByte = Integer.toHexString(mkIndex.length());
		if (pinFirstByte.length() < 2) {
			mkIndex = "0" + pinFirstByte + mkIndex;
		} else {
			mkIndex = pinFirstByte + mkIndex;
		}
		for (int i = mkIndex.length(); i < 16; i++) {
			mkIndex += "F";
		}
		return deviceSdk.getEncPinblock(mkIndex, pinMode, params);
	}

	@Override
	public boolean confirmTransaction() {
		return deviceSdk.confirmTransaction();
	}

	@Override
	public boolean confirmTransaction(String isSuccess) {
		return deviceSdk.confirmTransaction(isSuccess);
	}

	@Override
	public String getTrackData(String mode) {
		return deviceSdk.tradeResponse(mode);
	}

	@Override
	public String ICTradeResponse(String isSuccess, String nativeData) {
		// A status of "00" is first converted with str2HexStr. After that, only the value "3030"
		// continues, and anything else returns null without contacting the device.
		String ns = isSuccess;
		if("00".equals(ns)) { ns = GPMethods.str2HexStr(ns); }
		if(!"3030".equals(ns)){
			return null;
		}
		String tag72Data = "";
		String tag91Data = "";
		String tag71Data = "";
		String serverData = "";
		// These are the tags the parser recognises. Only 91, 71 and 72 are used below to build the
		// server response.
		String[] tags = "84;9f26;9f27;9f10;9f37;9f36;95;9a;9c;9f02;5f2a;5f34;82;9f1a;9f03;9f33;9f34;9f35;9f1e;9f09;9f41;9b;50;91;71;72"
				.split(";");
		final TLVParser checker = new TLVParser(tags);
		if (nativeData != null && nativeData.length() > 0) {
			// Empty or odd-length native data cannot be byte-decoded, so the response falls back
			// to tag 91 with ten zero bytes.
			if (nativeData.length() % 2 == 0) {
				final TLV[] values = checker.getTLVs(GPMethods
						.str2bytes(nativeData));
				for (int i = 0; i < values.length; i++) {
					if ("91".equalsIgnoreCase(values[i].getTag())) {
						tag91Data = GPMethods.bytesToHexString(values[i].getData());
						// Tag 91 data is forced to exactly 10 bytes, meaning 20 hex chars, by
						// right-padding with '0' or truncating. The "0a" length is therefore
						// always correct. For example, 8 data bytes give 16 hex chars plus "0000".
						while (tag91Data.length() < 20) {
							tag91Data += "0";
						}
						if (tag91Data.length() > 20) {
							tag91Data = tag91Data.substring(0, 20);
						}
						tag91Data = "910a" + tag91Data;
					}
					if ("71".equalsIgnoreCase(values[i].getTag())) {
						tag71Data = GPMethods.bytesToHexString(values[i].getData());
						// Tags 71 and 72 are re-encoded with a single length byte taken from
						// getLen. If the same tag appears more than once, the later one replaces
						// the earlier.
						String lenData = GPMethods
								.bytesToHexString(new byte[] {(byte) values[i]
										.getLen()});
						tag71Data = "71" + lenData + tag71Data;
					}
					if ("72".equalsIgnoreCase(values[i].getTag())) {
						tag72Data = GPMethods.bytesToHexString(values[i].getData());
						String lenData = GPMethods
								.bytesToHexString(new byte[] {(byte) values[i]
										.getLen()});
						tag72Data = "72" + lenData + tag72Data;
					}
				}
				if (tag91Data.length() == 0) {
					tag91Data = "910a00000000000000000000";
				}
				serverData = tag91Data + tag71Data + tag72Data;
			} else {
				serverData = "910a00000000000000000000";
			}
		} else {
			serverData = "910a00000000000000000000";
		}
		// The device receives the status hex followed by tags 91, 71 and 72, in that order.
		serverData = ns + serverData;
		return deviceSdk.tradeResponse(serverData);
	}

	/**
	 * Joins the sub-application parameters and the firmware version with a newline. It returns
	 * null only when both are null. If just one is null, that part appears as the text "null".
	 */
	public String getDeviceSubApplicationParams() {
		String back;
		String version = deviceSdk.getDeviceVersion();
		Log.d(tag, "deviceVersion：" + version);
		String param = deviceSdk.getDeviceSubApplicationParams();
		Log.d(tag, "subAppParam：" + param);
		if (param == null && version == null) {
			back = null;
		} else {
			back = param + "\n" + version;
		}
		return back;
	}

	@Override
	public boolean updateMainKey(byte[] key) {
		String temp = GPMethods.bytesToHexString(key);
		if (key != null) {
			// A 12-byte key (24 hex chars) is expanded to 20 bytes: the first 8 bytes, the same 8
			// bytes again, then the last 4 bytes. Keys of any other length are sent unchanged.
			if (key.length == 12) {
				temp = temp.substring(0, 16) + temp.substring(0, 16)
						+ temp.substring(16, 24);
			}
		}
		return deviceSdk.updateMainKey(temp);
	}


	@Override
	public String getIccData() {
		return deviceSdk.getBatchFlowNum();
	}

	@Override
	public boolean checkCommand(String command) {
		return deviceSdk.updateBatchFlowNum(command);
	}

	@Override
	public boolean setParameter(byte isPrint, Object object) {
		return deviceSdk.printCustomSalesSlip(isPrint, object);
	}

	@Override
	public boolean printSalesSlip(SalesSlip salesSlip, HashMap dataMap,
			byte isPrint) {
		return deviceSdk.printSalesSlip(salesSlip, dataMap, isPrint);
	}

	@Override
	public boolean updateAID(String aid) {
		return deviceSdk.updateAID(aid);
	}

	@Override
	public boolean updateRID(String rid) {
		return deviceSdk.updateRID(rid);
	}

	@Override
	public HashMap getDeviceStatus() {
		return deviceSdk.getMerTerNum();
	}

	@Override
	public boolean setTerminalId(String id) {
		return deviceSdk.updateMerTerNum(id);
	}

	@Override
	public String getDeviceInfo() {
		String s = deviceSdk.getBatchFlowNum();
		// Drops the first six characters of the batch/flow number. A non-null string shorter than
		// six characters throws here.
		return s!=null ? s.substring(6) : null;
	}

	@Override
	public boolean setMerchantId(String name){
		// Prefixes six zeros to the name before writing it as the batch/flow number.
		return deviceSdk.updateBatchFlowNum("000000"+name);
	}

	@Override
	public boolean upgrade(byte[] file, UpgradeListener l) {
		return deviceSdk.upgradeDevice(file, l);
	}

	@Override
	public int getStatus() {
		// Returns the SDK's power query result directly.
		return deviceSdk.queryPower();
	}

	@Override
	public String getKeyVersion() {
		try {
			// The 14-digit timestamp minus its first two digits gives a 12-digit value. That value
			// is passed as the swipe message with amount "0", timeout 0 and card type 100, and the
			// "cardNumber" field of the result is returned. Any exception yields null.
			String time = new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.getDefault()).format(new Date());
			HashMap result = deviceSdk.swipeCard("0", time.substring(2),
					(byte) 0, (byte) 100);
			if (result == null) {
				return null;
			}
			return (String) result.get("cardNumber");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int transCommand(byte[] cmd, int cmdLen, byte[] result, int size) {
		return deviceSdk.transcommand(cmd, cmdLen, result, size);
	}

	// last 10 bytes of the 008800520a response, handed back on 0084000008
	public byte[] recvData;

	@Override
	public int transCommandForIDCard(byte[] commond, int commondLen,
			byte[] result, int size) {

		byte[] comindsr = new byte[5];
		System.arraycopy(commond, 0, comindsr, 0, comindsr.length);
		String commondhex = Utils.bytesToHexString(comindsr, comindsr.length);
		Log.d("WX", commondhex);
		if (commondhex.equals("008800520a")) {
			int recLength = deviceSdk.transcommand(commond, commondLen, result,
					size);
			if (recLength > 0) {
				byte[] recDataB = new byte[recLength];
				System.arraycopy(result, 0, recDataB, 0, recDataB.length);
				// When the response ends in 90 00 and is longer than 10 bytes, its last 10 bytes
				// (including the status) are kept in recvData. Only the leading bytes are
				// returned. For example, a 30-byte response returns 20 bytes in result.
				if (recDataB[recDataB.length - 2] == (byte) 0x90
						&& recDataB[recDataB.length - 1] == 0x00
						&& recDataB.length > 10) {
					recvData = new byte[10];
					byte[] buffer = new byte[recDataB.length
							- recvData.length];
					System.arraycopy(recDataB, 0, buffer, 0, buffer.length);
					System.arraycopy(recDataB, buffer.length, recvData, 0,
							recvData.length);
					System.arraycopy(buffer, 0, result, 0, buffer.length);
					Utils.bytesToHexString(result, result.length);
					return buffer.length;
				}
			}
			return recLength;
		} else if (commondhex.equals("0084000008") && recvData != null) {
			System.arraycopy(recvData, 0, result, 0, recvData.length);
			Utils.bytesToHexString(result, result.length);
			return recvData.length;
		} else {
			int recLength = deviceSdk.transcommand(commond, commondLen, result,
					size);
			return recLength;
		}
	}

	/**
	 * Applies the same 12-character amount check as readCard, but skips the PN check, downgrade
	 * handling, PIN entry and trade logging.
	 */
	public HashMap readCardRaw(String amount, String consultMsg, byte timeout,
			byte cardType, Object... params) {
		HashMap result = null;
		if (amount != null && amount.length() <= 12) {
			result = deviceSdk.swipeCard(amount, consultMsg, timeout, cardType,
					params);
		} else {
			Log.d(tag, "amount is not consistent with format");
			return null;
		}
		if (delegate != null) {
			delegate.onReadCard(result);
		}

		return result;
	}


	/**
	 * Left-pads with '0' to a multiple of three characters. For example, "7" becomes "007", "45"
	 * becomes "045", "123" is unchanged, and "1234" becomes "001234". It is used for decimal
	 * length fields.
	 */
	private String padLeftZeros3(String temp) {
		int length_byte = 3;
		int remainder = temp.length() % length_byte;
		if (remainder != 0) {
			int padCount = length_byte - remainder;
			String temp_1 = "";
			for (int i = 0; i < padCount; i++) {
				temp_1 += "0";
			}
			temp = temp_1 + temp;
		}
		return temp;
	}

	/**
	 * Encodes five map entries as tag byte (04 to 08), one-byte length (hex chars / 2), and value,
	 * with tag 07 taken from "cipher". The header "5049" is followed by the total byte count as
	 * three decimal digits passed through str2HexStr. For example, a 16-hex-char ksn becomes "05"
	 * "08" + ksn. A missing key throws inside the try and makes the result null.
	 */
	private String buildPackageHex(HashMap<String, String> map) {
		try{
			String deviceType = "04" + GPMethods.bytesToHexString(new byte[]{(byte)(map.get("deviceType").length()/2)}) + map.get("deviceType");
			String ksn = "05" + GPMethods.bytesToHexString(new byte[]{(byte)(map.get("ksn").length()/2)}) + map.get("ksn");
			String factor = "06" + GPMethods.bytesToHexString(new byte[]{(byte)(map.get("factor").length()/2)}) + map.get("factor");
			String remark = "07" + GPMethods.bytesToHexString(new byte[]{(byte)(map.get("cipher").length()/2)}) + map.get("cipher");
			String version = "08" + GPMethods.bytesToHexString(new byte[]{(byte)(map.get("subVersion").length()/2)}) + map.get("subVersion");
			String data = deviceType + ksn + factor + remark + version;
			String head = "5049" + GPMethods.str2HexStr(padLeftZeros3(String.valueOf(data.length()/2)));
			return head + data;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Like buildPackageHex, but each tag is "3031" to "3035" and each length is a three-digit
	 * decimal passed through str2HexStr. The five fields are wrapped under "4132" with their total
	 * length, and the whole is prefixed by its byte count as a decimal string left-padded to four
	 * characters. For example, 120 bytes gives "0120".
	 */
	private String buildIsoDataHex(HashMap<String, String> map) {
		try{
			String deviceType = "3031" + GPMethods.str2HexStr(padLeftZeros3(String.valueOf(map.get("deviceType").length()/2))) + map.get("deviceType");
			String ksn = "3032" + GPMethods.str2HexStr(padLeftZeros3(String.valueOf(map.get("ksn").length()/2))) + map.get("ksn");
			String factor = "3033" + GPMethods.str2HexStr(padLeftZeros3(String.valueOf(map.get("factor").length()/2))) + map.get("factor");
			String remark = "3034" + GPMethods.str2HexStr(padLeftZeros3(String.valueOf(map.get("cipher").length()/2))) + map.get("cipher");
			String version = "3035" + GPMethods.str2HexStr(padLeftZeros3(String.valueOf(map.get("subVersion").length()/2))) + map.get("subVersion");
			String temp = deviceType + ksn + factor + remark + version;
			String data = "4132" + GPMethods.str2HexStr(padLeftZeros3(String.valueOf(temp.length()/2))) + temp;
			return padHexLeft(String.valueOf(data.length()/2),2) + data;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Left-pads with '0' to byteCount*2 characters. A longer input is returned unchanged because
	 * the fill count is negative and the loop does not run.
	 */
	public static String padHexLeft(String hexStr, int byteCount) {
		int fillCount= byteCount*2 - hexStr.length();
		String addStr = "";
		for (int i = 0; i < fillCount; i++) {
			addStr += "0";
		}
		return addStr + hexStr;
	}

	/**
	 * Right-pads with spaces to a multiple of eight characters. For example, "12345" gets three
	 * spaces. An empty string is returned unchanged.
	 */
	private String padToMultipleOf8(String str) {
		int length_byte = 8;
		int remainder = str.length() % length_byte;
		if (remainder != 0) {
			int padCount = length_byte - remainder;
			String temp_1 = "";
			for (int i = 0; i < padCount; i++) {
				temp_1 += " ";
			}
			str = str + temp_1;
		}
		return str;
	}


	@Override
	public void setDebugMode(boolean debug) {
		LogManager.setAllowLogPrint(debug);
	}

	@Override
	public HashMap getDeviceKSNInfo() {
		HashMap<String, String> hashmap = new HashMap<String, String>();
		// A null KSN returns null. The value "00" is replaced by a fixed prefix plus the hex of
		// the serial number, and the device is marked with isOldDevice "01".
		String ksn = deviceSdk.getDeviceKSN();
		String isOldDevice = "00";
		if(ksn == null) return null;
		if(ksn.equals("00")){
			ksn = "3030303032343033";
			ksn += GPMethods.str2HexStr(deviceSdk.getDeviceSN());
			isOldDevice = "01";
		}
		// deviceType is the four hex chars at positions 12 to 15. Both "ksn" and "deviceType" are
		// omitted when the KSN is shorter than 16 characters.
		if(ksn.length() >= 16){
			hashmap.put("ksn", ksn);
			hashmap.put("deviceType",
					ksn.substring(12,16));
		}
		String version = deviceSdk.getDeviceSubversion();
		if(version != null) {
			// Only the text between the first and second 'R' is kept. For example, "V1.0R12" gives
			// "12", which is padded to "12" plus six spaces and hex-encoded. A version with no 'R'
			// makes the whole method return null.
			String[] ss = version.split("R");
			if(ss.length < 2) return null;
			hashmap.put("subVersion", GPMethods.str2HexStr(padToMultipleOf8(ss[1])));
		}

		hashmap.put("isOldDevice", isOldDevice);
		// Fixed hex values added to every returned map.
		hashmap.put("deviceModel","54594865737469613731312056332E30");
		hashmap.put("company","577568616E205469616E797520496E666F726D6174696F6E20496E64757374727920436F2E2C204C7464");
		return hashmap;
	}

	@Override
	public HashMap getDeviceIdentifyInfo(){
		return deviceSdk.getDeviceIdentifyInfo();
	}

	@Override
	public String getIso8583Feild117(){
		// Starts from the device's identity map, which must also hold the "ksn", "factor" and
		// "cipher" keys read by buildPackageHex. It overrides deviceType from the KSN info and
		// subVersion from the device subversion. When the subversion is null, subVersion keeps
		// whatever the identity map had.
		HashMap<String, String> ItrInformations = deviceSdk.getDeviceIdentifyInfo();
		if(ItrInformations == null) return null;
		HashMap<String, String> KSNInformations = getDeviceKSNInfo();
		if(KSNInformations == null) return null;
		ItrInformations.put("deviceType", KSNInformations.get("deviceType"));
		String version = deviceSdk.getDeviceSubversion();
		if(version != null) {
			String[] ss = version.split("R");
			if(ss.length < 2) return null;
			ItrInformations.put("subVersion", GPMethods.str2HexStr(padToMultipleOf8(ss[1])));
		}
		return buildPackageHex(ItrInformations);
	}

	@Override
	public String getIso8583Feild59(){
		// Gathers the same fields as getIso8583Feild117 but encodes them with buildIsoDataHex.
		HashMap<String, String> ItrInformations = deviceSdk.getDeviceIdentifyInfo();
		if(ItrInformations == null) return null;
		HashMap<String, String> KSNInformations = getDeviceKSNInfo();
		if(KSNInformations == null) return null;
		ItrInformations.put("deviceType", KSNInformations.get("deviceType"));
		String version = deviceSdk.getDeviceSubversion();
		if(version != null) {
			String[] ss = version.split("R");
			if(ss.length < 2) return null;
			ItrInformations.put("subVersion", GPMethods.str2HexStr(padToMultipleOf8(ss[1])));
		}
		return buildIsoDataHex(ItrInformations);
	}

	@Override
	public boolean[] isKeyUpdate(){
		// Index 0 is the main key flag and indexes 1 to 3 hold the work key flags. An exception
		// from either query leaves all four false, because the assignments come after both
		// queries. The copy expects at most three work key flags.
		boolean[] res = new boolean[4];
		res[0] = false;
		res[1] = false;
		res[2] = false;
		res[3] = false;
		try{
			boolean mainKeyUpdated = deviceSdk.queryMainKeyUpdated();
			boolean[] workKeyUpdated = deviceSdk.queryWorkKeysUpdated();
			res[0] = mainKeyUpdated;
			System.arraycopy(workKeyUpdated, 0, res, 1, workKeyUpdated.length);
		}catch (Exception e){
			e.printStackTrace();
		}
		return res;
	}

	@Override
	public boolean isPinEntered(){
		// Sends a fixed five-byte command and treats a response ending in 90 00 as true. A
		// response length of zero or less gives false. isCardPresent, openChannel, closeChannel
		// and resetCard follow the same pattern.
		String cmd = "F0B1000200";
		byte[] cmdString = GPMethods.str2bytes(cmd);
		byte result[] = new byte[300];
		int recLength = deviceSdk.transcommand(cmdString, cmdString.length,result, 3000);
		if (recLength > 0) {
			byte[] recDataB = new byte[recLength];
			System.arraycopy(result, 0, recDataB, 0, recLength);
			if (recDataB[recLength - 2] == (byte) 0x90 && recDataB[recLength - 1] == 0x00) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean isCardPresent(){
		String cmd = "F0B2000200";
		byte[] cmdString = GPMethods.str2bytes(cmd);
		byte result[] = new byte[300];
		int recLength = deviceSdk.transcommand(cmdString, cmdString.length,result, 3000);
		if (recLength > 0) {
			byte[] recDataB = new byte[recLength];
			System.arraycopy(result, 0, recDataB, 0, recLength);
			if (recDataB[recLength - 2] == (byte) 0x90 && recDataB[recLength - 1] == 0x00) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean isReady(){
		try {
			// Readiness here only means the serial number can be read. An exception counts as not
			// ready.
			return deviceSdk.getDeviceSN() != null;
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean isBusy(){
		try{
			// Reports true whenever the CSN can be read. An exception gives false.
			return deviceSdk.getDeviceCSN() != null;
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public HashMap getPosInfo(){
		HashMap hashMap = new HashMap();
		try{
			final String sn = deviceSdk.getDeviceSN();
			HashMap info = deviceSdk.getDeviceInfo();
			hashMap.put("sn",sn);
			String keyboard;
			// With no device info, isKeyboard is "0" when the PN text contains "6325" and "1"
			// otherwise. An exception, for example from a null PN, is caught, and the map is
			// returned with only the entries already put.
			if(info == null){
				if(getDevicePnText().contains("6325")){
					keyboard = "0";
				}else{
					keyboard = "1";
				}
			}else{
				keyboard = (String) info.get("isKeyboard");
			}
			hashMap.put("sn",sn);
			hashMap.put("isKeyboard",keyboard);
		}catch (Exception e){
			e.printStackTrace();
		}
		return hashMap;
	}

	@Override
	public boolean openChannel(Byte slot){
		// Uses the same bytes as isPinEntered with byte 3 replaced by the slot. For example, slot
		// 1 gives F0B1000100.
		String command = "F0B1000200";
		byte[] cmdString = GPMethods.str2bytes(command);
		cmdString[3] = slot;
		byte result[] = new byte[300];
		int recLength = deviceSdk.transcommand(cmdString, cmdString.length,result, 3000);
		if (recLength > 0) {
			byte[] recDataB = new byte[recLength];
			System.arraycopy(result, 0, recDataB, 0, recLength);
			if (recDataB[recLength - 2] == (byte) 0x90 && recDataB[recLength - 1] == 0x00) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean closeChannel(Byte slot){
		// Uses the same bytes as isCardPresent with byte 3 replaced by the slot.
		String command = "F0B2000200";
		byte[] cmdString = GPMethods.str2bytes(command);
		cmdString[3] = slot;
		byte result[] = new byte[300];
		int recLength = deviceSdk.transcommand(cmdString, cmdString.length,result, 3000);
		if (recLength > 0) {
			byte[] recDataB = new byte[recLength];
			System.arraycopy(result, 0, recDataB, 0, recLength);
			if (recDataB[recLength - 2] == (byte) 0x90 && recDataB[recLength - 1] == 0x00) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean resetCard(Byte slot){
		String command = "F0C2000200";
		byte[] cmdString = GPMethods.str2bytes(command);
		// Byte 3 of the command is replaced by the slot, as in openChannel and closeChannel.
		cmdString[3] = slot;
		byte result[] = new byte[300];
		int recLength = deviceSdk.transcommand(cmdString, cmdString.length,result, 3000);
		if (recLength > 0) {
			byte[] recDataB = new byte[recLength];
			System.arraycopy(result, 0, recDataB, 0, recLength);
			if (recDataB[recLength - 2] == (byte) 0x90 && recDataB[recLength - 1] == 0x00) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public String getTerminalNumber() {
		// Returns the trade log from the most recent completed readCard, or null if none has
		// completed yet.
		return lastTradeLog;
	}

}
