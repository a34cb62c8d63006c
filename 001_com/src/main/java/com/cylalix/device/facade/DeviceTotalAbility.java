/*
 * Drives a card terminal through three payment steps: reading a card, collecting an encrypted PIN
 * block, and confirming a transaction on the device's display. Each public override wraps a
 * private worker. The worker checks the connection, builds a byte command from a cmdProvider
 * template plus caller fields, sends it with transcommand, and maps the reply's trailing two
 * status bytes to a string error code in a HashMap, or to a boolean. Failures are also broadcast
 * to the app's own package as INTENT_ERROR intents. TYDeviceParams supplies shared lengths, tags
 * and the swipe P2 byte. A swipe reply can change that byte, and the next swipe or a confirm
 * resets it, so call order matters.
 */
package com.cylalix.device.facade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.utils.CustomLog;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogManager;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

import java.util.HashMap;
import java.util.Locale;

/**
 * Uses the inherited isDeviceConnected, transcommand, getDeviceType and cmdProvider; everything
 * declared here is either a worker or a small helper for building commands, masking logs and
 * broadcasting errors.
 */
public class DeviceTotalAbility extends AbsDeviceTotalAbility {

	/**
	 * Kept so sendBroadCast can read the package name and send intents; the same context is also
	 * handed to the superclass constructor.
	 */
	public Context mContext;

	/**
	 * Log tag for every CustomLog, LogManager and Log call in this class.
	 */
	public String tag = DeviceTotalAbility.class.getSimpleName();

	public DeviceTotalAbility(IAbilityCommand command, Context context) {
		super(command, context);
		this.mContext = context;
	}

	/**
	 * Static, so it is shared by every instance; doSwipeCard and fetchEncPinblock clear it on
	 * entry and again after reading it, so only a set made while a command is pending changes
	 * their failure code.
	 */
	public static boolean isCancel = false;
	/**
	 * Milliseconds to wait after a failed exchange before isCancel is read, giving a concurrent
	 * cancel time to set the flag.
	 */
	public static final int SLEEP_TIME = 300;

	/**
	 * Returns null when the device is not connected or the extra params are invalid (after a
	 * broadcast); otherwise it returns a map whose errorCode is 9000 on success, 9001/9002 for a
	 * bare reply, 0010/0011 for a failed exchange, 0012 for an exception, or the device's status
	 * bytes in hex.
	 */
	private HashMap<String, String> doSwipeCard(String amt, final String time,
			byte tradeType, byte ecashTxnCashbackOption, Object... param) {

		// Left-pads the amount to a multiple of twelve characters, e.g. "100" becomes
		// "000000000100"; only the first six bytes after conversion are copied below, at two
		// characters per byte.
		String smt = paddingLeft(String.valueOf(amt));
		final byte[] amount = GPMethods.str2bytes(smt);
		final byte[] curTime = GPMethods.str2bytes(time);
		// Clears any cancel left over from an earlier call, so the check after a failed exchange
		// sees only a cancel made during this swipe.
		isCancel = false;

		HashMap<String, String> hmCardInf = new HashMap<String, String>();
		// Default that the success paths overwrite; the failure paths assign their own code before
		// returning.
		String errorCode = "9000";

		/*************** send swipe card command start ***************/

		try {
			LogManager.printLog("d", tag,
					"prepare to swipe card");

			LogManager.printLog("d", tag,
					"swipe card amount is " + amt);
			LogManager.printLog("d", tag,
					"swipe card time is " + time);
			LogManager.printLog("d", tag,
					"swipe card trade type is "
							+ GPMethods.bytesToHexString(new byte[] { tradeType }));
			LogManager.printLog("d", tag,
					"swipe card timeout  is "
							+ GPMethods.bytesToHexString(new byte[] { ecashTxnCashbackOption }));

			// Broadcasts the error and returns null, not a map, so callers must null-check the
			// result.
			if (!isDeviceConnected()) {
				CustomLog.e(tag, "no connection avaliable");
				LogManager.printLog("d", tag,
						"swipe card no connection avaliable");
				sendBroadCast("ERROR_SWIPECARD",
						"no device connect");
				return null;
			}

			// order holds the five-byte header from the SWIPE_CARD template; index 3 takes the
			// configured P2, which the optional trailing param may change below.
			byte[] order = GPMethods.str2bytes(cmdProvider
					.getCommand("SWIPE_CARD"));
			order[3] = TYDeviceParams.getSwipeCardP2();

			// Fixed 14-byte body: six amount bytes, six time bytes, then the trade type and the
			// cashback option byte.
			byte[] curInf = new byte[14];
			System.arraycopy(amount, 0, curInf, 0, 6);
			System.arraycopy(curTime, 0, curInf, 6, 6);
			curInf[12] = tradeType;
			curInf[13] = ecashTxnCashbackOption;

			// Collects the optional trailing fields as a hex string, two characters per byte,
			// appended after the fixed body.
			StringBuffer befInf = new StringBuffer();

			int index = 0;

			// Params are consumed in a fixed order, tracked by index: the random value first (only
			// when a random length is configured), then the downgrade Byte (only when that length
			// is configured), then an optional P2 adjustment Byte.
			if (param != null && param.length > 0) {
				// Because param.length > 0 here, param[0] exists, so the random value is always
				// read from the first slot.
				if (TYDeviceParams.getSwipeCardRandomLen() > 0) {
					if (param[index] instanceof String) {
						String random = (String) param[index];
						LogManager.printLog("d", tag,
								"swipe card random is " + random);
						// A String random is checked on its trimmed length, which must be even and
						// equal twice the configured byte count, e.g. 8 bytes configured needs 16
						// characters.
						if (random.trim().length() % 2 != 0) {
							CustomLog
									.d(tag,
											"input invalid:input random number length error.");
							LogManager
									.printLog(
											"d",
											tag,
											"input invalid:input random number length error.");
							sendBroadCast("ERROR_SWIPECARD",
									"parameter wrong");
							return null;
						} else if (random.trim().length() != TYDeviceParams
								.getSwipeCardRandomLen() * 2) {
							CustomLog
									.d(tag,
											"input invalid:input random number length not consistent with cmd format");
							LogManager
									.printLog(
											"d",
											tag,
											"input invalid:input random number length not consistent with cmd format");
							sendBroadCast("ERROR_SWIPECARD",
									"parameter wrong");
							return null;
						} else
							befInf.append(random);
					} else if (param[index] instanceof byte[]) {
						// A byte[] random must have exactly the configured byte count and is
						// appended as hex.
						byte[] random = (byte[]) param[index];
						LogManager.printLog("d", tag,
								"swipe card random is "
										+ GPMethods.bytesToHexString(random));
						if (random.length != TYDeviceParams
								.getSwipeCardRandomLen()) {
							CustomLog
									.d(tag,
											"input invalid:input random number length not consistent with cmd format");
							LogManager
									.printLog(
											"d",
											tag,
											"input invalid:input random number length not consistent with cmd format");
							sendBroadCast("ERROR_SWIPECARD",
									"parameter wrong");
							return null;
						} else
							befInf.append(GPMethods.bytesToHexString(random));
					} else {
						CustomLog
								.d(tag,
										"input random number formate error,only String and byte[] is permitted.");
						sendBroadCast("ERROR_SWIPECARD",
								"parameter wrong");
						return null;
					}
					CustomLog.d(tag, "detect valid random number input.");
					LogManager.printLog("d", tag,
							"detect valid random number input.");
					index++;
				}
				// The downgrade flag is optional even when configured; if the params run out it is
				// skipped with a log, not an error.
				if (TYDeviceParams.getSwipeCardDownGradeTransactionLen() > 0) {
					// index + 1 <= param.length means a slot exists at index, e.g. with one param
					// already used for the random, a second param is needed.
					if (index + 1 <= param.length) {
						if (param[index] instanceof java.lang.Byte) {
							befInf.append(GPMethods
									.bytesToHexString(new byte[] { (byte) param[index] }));
							CustomLog.d(tag,
									"detect valid downgrade flag input.");
							LogManager.printLog("d",
									tag, "detect valid downgrade flag input.");
							index++;
						} else {
							CustomLog
									.d(tag,
											"input downgrade transaction flag formate error,only byte is permitted.");
							sendBroadCast("ERROR_SWIPECARD",
									"parameter wrong");
							return null;
						}
					} else {
						CustomLog.d(tag,
								"user didn't input downgrade transaction flag");
						LogManager.printLog("d", tag,
								"user didn't input downgrade transaction flag");
					}
				}
				// Any param left after the random and downgrade slots must be a Byte that is added
				// to P2; a non-Byte there is rejected as a wrong parameter.
				if (param.length > index) {
					if (param[index] instanceof java.lang.Byte) {
						byte swipeCardP2Flag = TYDeviceParams.getSwipeCardP2();
						if (swipeCardP2Flag == (byte) 0x00
								|| swipeCardP2Flag == (byte) 0x80) {
							// The adjustment applies only when the configured P2 is 0x00 or 0x80.
							// For example, 0x80 + 0x02 gives 0x82 and 0x00 + 0x01 gives 0x01, but
							// 0x80 + 0x01 would give 0x81, which is replaced by 0x01. For other
							// configured values the Byte is accepted but ignored.
							if ((byte) (swipeCardP2Flag + (byte) param[index]) == (byte) 0x81) {
								order[3] = (byte) 0x01;
							} else {
								order[3] = (byte) (swipeCardP2Flag + (byte) param[index]);
							}

						}
					} else {
						CustomLog
								.d(tag,
										"input swipe card P2 flag formate error,only byte is permitted.");
						sendBroadCast("ERROR_SWIPECARD",
								"parameter wrong");
						return null;
					}
				}
			} else {
				// With no params at all, the call fails whenever either the random or the
				// downgrade length is configured, since the device format then expects those
				// bytes.
				if (TYDeviceParams.getSwipeCardRandomLen()
						+ TYDeviceParams.getSwipeCardDownGradeTransactionLen() > 0) {
					CustomLog
							.d(tag,
									"no random number or downgrade transaction flag input detected.");
					sendBroadCast("ERROR_SWIPECARD",
							"parameter wrong");
					return null;
				}
			}

			// A P2 still equal to 0x80 at this point, whether configured or left unchanged by a
			// zero adjustment, is sent as 0x87.
			if (order[3] == (byte) 0x80) {
				order[3] = (byte) 0x87;
			}

			// The frame is the five header bytes, the 14-byte body, then the extra bytes; for
			// example, 4 random bytes plus a downgrade flag give 10 hex characters and a 24-byte
			// frame.
			byte[] bof = new byte[19 + befInf.length() / 2];
			System.arraycopy(order, 0, bof, 0, 5);
			System.arraycopy(curInf, 0, bof, 5, 14);

			// When extras exist, the length byte at index 4 becomes 14 plus their count (19 in the
			// example above); with no extras it keeps the value from the template.
			if (befInf.length() != 0 && befInf.length() % 2 == 0) {
				byte[] random = GPMethods.str2bytes(befInf.toString());
				bof[4] = (byte) (14 + random.length);
				System.arraycopy(random, 0, bof, 5 + 14, random.length);
			}

			byte[] returnBeg = new byte[300];
			// The reply is written into the 300-byte buffer and the return is its length; this
			// command gets 7000 as the wait argument against 3000 for the PIN and confirm
			// commands.
			int iReturnLeg = transcommand(bof, bof.length, returnBeg, 7000);

			// A P2 of 0x42 or 0x44 was set by a previous bare reply and was already copied into
			// this frame, so it is reset to 0x80 after one use.
			if (TYDeviceParams.getSwipeCardP2() == 0x42
					|| TYDeviceParams.getSwipeCardP2() == 0x44) {
				TYDeviceParams.setSwipeCardP2((byte) 0x80);
			}
			// Lengths below 2 cannot hold the status bytes; -3 is reported as an interaction
			// timeout, and other values only get the error code.
			if (iReturnLeg < 2) {
				CustomLog.e(tag, "error occurs,ret=" + iReturnLeg);
				LogManager.printLog("d", tag,
						"error occurs,ret=" + iReturnLeg);
				Log.e(tag, "error occurs,ret=" + iReturnLeg);
				if(iReturnLeg == -0x03) {
					CustomLog.d(tag, "command interaction timeout!");
					LogManager.printLog("d", tag, "command interaction timeout!");
					sendBroadCast("ERROR_SWIPECARD", "interaction timeout");
				}
				// Waits SLEEP_TIME before reading isCancel, so a cancel racing the failed exchange
				// still yields 0011 instead of 0010.
				Thread.currentThread().sleep(SLEEP_TIME);
				Log.e(tag, "isCancel = " + isCancel);
				if(isCancel) {
					errorCode = "0011";
				}else {
					errorCode = "0010";
				}
				// Clears the flag so the next call starts without a stale cancel.
				isCancel = false;
				hmCardInf.put("errorCode", errorCode);
				return hmCardInf;

			} else {
				byte[] returnMess = new byte[iReturnLeg];
				System.arraycopy(returnBeg, 0, returnMess, 0, iReturnLeg);
				// Only a reply ending in 0x90 0x00 is parsed as card data; any other status is
				// turned into its hex error code below.
				if (returnMess[iReturnLeg - 2] == (byte) 0x90
						&& returnMess[iReturnLeg - 1] == (byte) 0x00) {

					// The reply is one card-type byte, then the card data, then the two status
					// bytes, so the data is three bytes shorter than the reply.
					byte[] cardInf = new byte[iReturnLeg - 3];
					// A three-byte reply carries only a type byte. A type of 0x01 gives 9001 and
					// stores P2 0x42; any other type gives 9002 and stores 0x44. The stored value
					// is used by the next swipe frame and then reset.
					if (cardInf.length == 0) { // 只有返回码
						if (returnMess[0] == (byte) 0x01) {
							errorCode = "9001";
							TYDeviceParams.setSwipeCardP2((byte) 0x42);
						} else {// 02-trackerror
							errorCode = "9002";
							TYDeviceParams.setSwipeCardP2((byte) 0x44);
						}
						hmCardInf.put("errorCode", errorCode);
						return hmCardInf;
					}
					// Skips the leading type byte and stops before the two status bytes.
					System.arraycopy(returnMess, 1, cardInf, 0, iReturnLeg - 3);

					LogManager.printLog("d", tag,
							"check card type is " + returnMess[0]);
					// A type byte of 0x00 is the track-data reply, parsed with single-byte tags
					// 0x01 to 0x0A.
					if (returnMess[0] == (byte) 0x00) {
						// parser cardInfo
						TLVParser parser = new TLVParser(new byte[] { 0x01,
								0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
								0x09, 0x0A });

						String cardType = "";

						String cardNumber = "";
						String cardHolder = "";
						String expireDate = "";
						String serviceCode = "";
						String track1 = "";
						String track2 = "";
						String track3 = "";
						String RandCardNumber = "";
						String batchTime = "";
						String batchCard = "";
						// Every value below starts as an empty string, so a missing tag leaves its
						// key present but empty.
						TLV[] tlvs = parser.getTLVs(cardInf);

						// With fewer than four TLVs nothing is parsed, but the code still falls
						// through and returns 9000 with card type 00 and all fields empty.
						if (tlvs == null || tlvs.length < 4) {
							CustomLog.d(tag, "track data back is not enough！");
							LogManager.printLog(
									"d",
									tag,
									"track data back is not enough,tlv len is "
											+ tlvs.length);
						} else {
							for (int i = 0; i < tlvs.length; i++) {
								if (tlvs[i].getData() != null
										&& tlvs[i].getData().length != 0) {
									String svalue = Utils.bytesToHexString(tlvs[i]
											.getData(), tlvs[i].getData().length)
											.toUpperCase(Locale.getDefault());

									// The configured batch-flow tag is checked before the switch
									// and wins over it, so that tag is stored as batchFlowNum even
									// if it would also match a case.
									if (Integer.valueOf(tlvs[i].getTag()) == TYDeviceParams.getBatchflowTag()) {
										CustomLog.d(tag, "checkCard batchFlowNum:" + svalue);
										LogManager.printLog(
												"d", tag,
												"checkCard batchFlowNum:" + svalue);
										batchTime = svalue;
										continue;
									}
									switch (Integer.valueOf(tlvs[i].getTag())) {
										case 1:
											// When an F appears anywhere after the first
											// character, the last character is dropped, e.g.
											// "6222021234567890F" becomes "6222021234567890".
											if (svalue.indexOf("f") > 0 || svalue.indexOf("F") > 0) {
												svalue = svalue.substring(0, svalue.length() - 1);
											}
											cardNumber = svalue;
											CustomLog.d(tag, "checkCard cardNumber:" + maskValue(svalue, 4));
											LogManager.printLog("d", tag,
													"checkCard cardNumber:" + maskValue(svalue, 4));
											break;
										case 2:
											// The trailing F is stripped from track 2 only when
											// the configured track type is 0x01; other types keep
											// the value as returned.
											byte encTrack = TYDeviceParams.getEncTrackType();
											if (encTrack == 0x01) {
												if (svalue.endsWith("f") || svalue.endsWith("F")) {
													svalue = svalue.substring(0, svalue.length() - 1);
												}
											}
											track2 = svalue;
											CustomLog.d(tag, "checkCard encTrack2Ex:" + maskValue(svalue, 0));
											LogManager.printLog("d", tag,
													"checkCard encTrack2Ex:" + maskValue(svalue, 0));
											break;
										case 3:
											byte encTrack3 = TYDeviceParams.getEncTrackType();
											if (encTrack3 == 0x01) {
												if (svalue.endsWith("f") || svalue.endsWith("F")) {
													svalue = svalue.substring(0, svalue.length() - 1);
												}
											}
											track3 = svalue;
											CustomLog.d(tag, "checkCard encTrack3Ex:" + maskValue(svalue, 0));
											LogManager.printLog("d", tag,
													"checkCard encTrack3Ex:" + maskValue(svalue, 0));
											break;
										case 4:
											expireDate = svalue;
											CustomLog.d(tag, "checkCard expiryDate:" + maskValue(svalue, 0));
											LogManager.printLog("d", tag,
													"checkCard expiryDate:" + maskValue(svalue, 0));
											break;
										case 5:
											serviceCode = svalue;
											CustomLog.d(tag, "checkCard serviceCode:" + maskValue(svalue, 0));
											LogManager.printLog("d", tag,
													"checkCard serviceCode:" + maskValue(svalue, 0));
											break;
										case 6:
											RandCardNumber = svalue;
											CustomLog.d(tag, "checkCard randomNum:" + svalue);
											LogManager.printLog("d", tag,
													"checkCard randomNum:" + svalue);
											break;
										case 7:
											batchTime = svalue;
											CustomLog.d(tag, "checkCard batchFlowNum:" + svalue);
											LogManager.printLog("d", tag,
													"checkCard batchFlowNum:" + svalue);
											break;
										case 8:
											byte encTrack1 = TYDeviceParams.getEncTrackType();
											// For track type 0x01, track 1 is decoded from hex
											// back to bytes, and each byte becomes one char, e.g.
											// "4142" becomes "AB".
											if (encTrack1 == 0x01) {
												if (svalue != null) {
													byte[] tmp = GPMethods.str2bytes(svalue);
													StringBuffer buffer = new StringBuffer();
													for (int j = 0; j < tmp.length; j++) {
														byte tmpChar = tmp[j];
														buffer.append((char) tmpChar);
													}
													svalue = buffer.toString();
												}
											}
											track1 = svalue;
											CustomLog.d(tag, "checkCard encTrack1Ex:" + maskValue(svalue, 0));
											LogManager.printLog("d", tag,
													"checkCard encTrack1Ex:" + maskValue(svalue, 0));
											break;
										case 9:
											batchCard = svalue;
											CustomLog.d(tag, "checkCard field36:" + svalue);
											LogManager.printLog("d", tag,
													"checkCard field36:" + svalue);
											break;
										default:
											break;
									}
								}
							}
						}
						// Reached both after a full parse and after the too-few-TLVs branch;
						// cardholderName is always returned empty because no tag sets it.
						errorCode = "9000";
						cardType = "00";
						hmCardInf.put("errorCode", errorCode);
						hmCardInf.put("cardType", cardType);
						hmCardInf.put("cardNumber", cardNumber);
						hmCardInf.put("cardholderName", cardHolder);
						hmCardInf.put("expiryDate", expireDate);
						hmCardInf.put("serviceCode", serviceCode);
						hmCardInf.put("encTrack1Ex", track1);
						hmCardInf.put("encTrack2Ex", track2);
						hmCardInf.put("encTrack3Ex", track3);
						hmCardInf.put("randomNum", RandCardNumber);
						hmCardInf.put("batchFlowNum", batchTime); // 批次号
						hmCardInf.put("field36", batchCard);

						return hmCardInf;
					} else if (returnMess[0] == (byte) 0x01) {// ic card info

						// A type byte of 0x01 builds a separate result map with the chip-card
						// keys, including cardSeqNum, icData, signTicketInfo and isApplePay.
						HashMap<String, String> sCardInfo = new HashMap<String, String>();

						// Adds tags 0x0B, 0x0C and 0x99 to the track-data tag set.
						TLVParser parser = new TLVParser(new byte[] { 0x01,
								0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
								0x09, 0x0A, 0x0B, 0x0C, (byte) 0x99 });

						String iccCardSerialNumber = "";
						String iccCardNumber = "";
						String iccData = ""; // ic卡数据
						String iccTracker = ""; // ic卡二磁道
						String iccDataExpireDate = "";
						String iccRepNum = "";
						String iccBatchNum = "";
						String iccBatchFildNum = "";
						String isApplePay = "00";
						String signTicketInfo = "";
						TLV[] tlvs = parser.getTLVs(cardInf);
						// As for track data, too few TLVs still returns 9000 with card type 01 and
						// empty fields.
						if (tlvs == null || tlvs.length < 4) {
							CustomLog.d(tag, "IC card data back is not enough！");
							LogManager.printLog(
									"d",
									tag,
									"IC card data back is not enough,tlv len is "
											+ tlvs.length);
						} else {
							for (int i = 0; i < tlvs.length; i++) {
								if (tlvs[i].getData() != null
										&& tlvs[i].getData().length != 0) {
									String svalue = Utils.bytesToHexString(tlvs[i]
											.getData(), tlvs[i].getData().length)
											.toUpperCase(Locale.getDefault());

									// As in the track-data branch, the configured batch-flow tag
									// takes priority over the switch cases.
									if (Integer.valueOf(tlvs[i].getTag()) == TYDeviceParams.getBatchflowTag()) {
										CustomLog.d(tag, "checkCard batchFlowNum:" + svalue);
										LogManager.printLog(
												"d", tag,
												"checkCard batchFlowNum:" + svalue);
										iccBatchNum = svalue;
										continue;//加快字段查询
									}
									// Cases 8, 0x0A, 0x0B and 0x0C have no branch here, so those
									// tags are parsed but dropped.
									switch (Integer.parseInt(tlvs[i].getTag())) {
									case 1:
										CustomLog.d(tag,
												"checkCard cardSeqNum:" + svalue);
										LogManager.printLog(
												"d",
												tag, "checkCard cardSeqNum:"
														+ svalue);
										iccCardSerialNumber = svalue; // 卡序列号
										break;
									case 2:
										if (svalue.indexOf("f") > 0
												|| svalue.indexOf("F") > 0) {
											svalue = svalue.substring(0,
													svalue.length() - 1);
										}
										iccCardNumber = svalue; // 卡号
										CustomLog.d(tag,
												"checkCard cardNumber:" + maskValue(svalue, 4));
										LogManager.printLog(
												"d",
												tag, "checkCard cardNumber:"
														+ maskValue(svalue, 4));
										break;
									case 3:
										iccData = svalue; // ic卡数据
										CustomLog.d(tag,
												"checkCard icData:" + svalue);
										LogManager.printLog(
												"d",
												tag, "checkCard icData:"
														+ svalue);
										// The chip data is itself parsed as TLV using these
										// two-byte and one-byte tags, solely to look for tag 9f10.
										TLVParser parser9f10 = new TLVParser(
												new String[] { "84", "9f26",
														"9f27", "9f10", "9f37",
														"9f36", "95", "9a",
														"9c", "9f02", "5f2a",
														"5f34", "82", "9f1a",
														"9f03", "9f33", "9f34",
														"9f35", "9f1e", "9f09",
														"9f41", "9b", "50",
														"91", "71", "72" });
										// Only a non-empty, even-length hex string is parsed,
										// since it must convert back to whole bytes.
										if (svalue != null
												&& svalue.length() > 0
												&& svalue.length() % 2 == 0) {
											TLV[] tlvs9f10 = parser9f10
													.getTLVs(GPMethods
															.str2bytes(svalue));
											for (int k = 0; k < tlvs9f10.length; k++) {
												if ("9f10"
														.equalsIgnoreCase(tlvs9f10[k]
																.getTag())) {
													String iss_data = GPMethods
															.bytesToHexString(tlvs9f10[k]
																	.getData());
													Log.d(tag, iss_data);
													if (iss_data != null) {
														// isApplePay becomes 01 when the 9f10 value has more
														// than 20 hex characters (at least 11 bytes) and
														// characters 18 to 19, its tenth byte, read "07".
														if (iss_data.length() > 20) {
															if (iss_data
																	.substring(
																			18, 20)
																	.equals("07")) {
																isApplePay = "01";
																Log.d(tag,
																		"is ApplePay");
															}
														}
													}
												}
											}
										}
									    break;
									case 4:
										iccTracker = svalue; // ic卡二磁道
										CustomLog.d(tag,
												"checkCard encTrack2Ex:"
														+ maskValue(svalue, 0));
										LogManager.printLog(
												"d",
												tag, "checkCard encTrack2Ex:"
														+ maskValue(svalue, 0));
										break;
									case 5:
										iccDataExpireDate = svalue; // 有效日期
										CustomLog.d(tag,
												"checkCard expiryDate:"
														+ maskValue(svalue, 0));
										LogManager.printLog(
												"d",
												tag, "checkCard expiryDate:"
														+ maskValue(svalue, 0));
										break;
									case 6:
										iccRepNum = svalue; // 随机数
										CustomLog.d(tag,
												"checkCard randomNum:" + svalue);
										LogManager.printLog(
												"d",
												tag, "checkCard randomNum:"
														+ svalue);
										break;
									case 7:
										iccBatchNum = svalue; // 批次号
										CustomLog.d(tag,
												"checkCard batchFlowNum:"
														+ svalue);
										LogManager.printLog(
												"d",
												tag, "checkCard batchFlowNum:"
														+ svalue);
										break;
									case 9:
										iccBatchFildNum = svalue; //IC field36域
										CustomLog.d(tag,
												"checkCard field36:" + svalue);
										LogManager.printLog(
												"d",
												tag, "checkCard field36:"
														+ svalue);
										break;
									// The case label is the int value of (byte) 0x99, which is
									// -103, so it matches only a tag that parses to -103.
									case (byte) 0x99:
										signTicketInfo = svalue;
										CustomLog.d(tag,
												"checkCard signTicketInfo:" + svalue);
										LogManager.printLog(
												"d",
												tag, "checkCard signTicketInfo:"
														+ svalue);
										break;
									default:
										break;
									}
								}
							}
						}
						// The errorCode is always 9000 here, because this branch is reached only
						// after the 90 00 check.
						sCardInfo.put("errorCode", "9000");
						sCardInfo.put("cardType", "01");
						sCardInfo.put("cardSeqNum", iccCardSerialNumber);
						sCardInfo.put("cardNumber", iccCardNumber);
						sCardInfo.put("icData", iccData);
						sCardInfo.put("encTrack2Ex", iccTracker);
						sCardInfo.put("expiryDate", iccDataExpireDate);
						sCardInfo.put("randomNum", iccRepNum);
						sCardInfo.put("batchFlowNum", iccBatchNum);
						sCardInfo.put("signTicketInfo", signTicketInfo);
						sCardInfo.put("field36", iccBatchFildNum);
						sCardInfo.put("isApplePay", isApplePay);

						return sCardInfo;
					} else if (returnMess[0] == (byte) 0x02) {// 非接卡
						// parser cardInfo
						HashMap<String, String> sCardInfo = new HashMap<String, String>();

						// A type byte of 0x02 uses the same tag set and result keys as the
						// chip-card branch, with cardType 02.
						TLVParser parser = new TLVParser(new byte[] { 0x01,
								0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
								0x09, 0x0A, 0x0B, 0x0C, (byte) 0x99 });

						// 1 为卡序列号。
						// 2 非接卡：卡号。磁条卡：刷卡返回的卡号
						// 3 IC卡数据
						// 4 二磁道
						// 5 有效期
						// 6 随机数
						// 7 批次号
						String cardSeqNum = "";
						String cardNumber = "";
						String icData = "";
						String encTrack2Ex = "";
						String expiryDate = "";
						String randomNum = "";
						String batchFlowNum = "";
						String field36 = "";
						String isApplePay = "00";
						String signTicketInfo = "";

						TLV[] tlvs = parser.getTLVs(cardInf);
						// Too few TLVs still returns 9000 with card type 02 and empty fields.
						if (tlvs == null || tlvs.length < 4) {
							CustomLog.d(tag, "IC card data back is not enough！");
							LogManager.printLog(
									"d",
									tag,
									"IC card data back is not enough,tlv len is "
											+ tlvs.length);
						} else {
							for (int i = 0; i < tlvs.length; i++) {
								if (tlvs[i].getData() != null
										&& tlvs[i].getData().length != 0) {
									String svalue = Utils.bytesToHexString(tlvs[i]
											.getData(), tlvs[i].getData().length)
											.toUpperCase(Locale.getDefault());
									// The configured batch-flow tag again takes priority over the
									// switch.
									if (Integer.valueOf(tlvs[i].getTag()) == TYDeviceParams.getBatchflowTag()) {
										CustomLog.d(tag, "checkCard batchFlowNum:" + svalue);
										LogManager.printLog(
												"d", tag,
												"checkCard batchFlowNum:" + svalue);
										batchFlowNum = svalue;
										continue;//加快字段查询
									}
									switch (Integer.parseInt(tlvs[i].getTag())) {
									case 1:
										cardSeqNum = svalue; // 卡序列号
										CustomLog.d(tag,
												"checkCard cardSeqNum:" + svalue);
										LogManager.printLog(
												"d",
												tag, "checkCard cardSeqNum:"
														+ svalue);
										break;
									case 2:
										if (svalue.indexOf("f") > 0
												|| svalue.indexOf("F") > 0) {
											svalue = svalue.substring(0,
													svalue.length() - 1);
										}
										cardNumber = svalue; // 卡号
										CustomLog.d(tag,
												"checkCard cardNumber:" + maskValue(svalue, 4));
										LogManager.printLog(
												"d",
												tag, "checkCard cardNumber:"
														+ maskValue(svalue, 4));
										break;
									case 3:
										// The value is already upper case from the conversion
										// above; this upper-casing repeats it before the 9f10
										// scan.
										icData = svalue.toUpperCase(Locale.getDefault());
										CustomLog.d(tag,
												"checkCard icData:" + icData);
										LogManager.printLog(
												"d",
												tag, "checkCard icData:"
														+ icData);
										TLVParser parser9f10 = new TLVParser(
												new String[] { "84", "9f26",
														"9f27", "9f10", "9f37",
														"9f36", "95", "9a",
														"9c", "9f02", "5f2a",
														"5f34", "82", "9f1a",
														"9f03", "9f33", "9f34",
														"9f35", "9f1e", "9f09",
														"9f41", "9b", "50",
														"91", "71", "72" });
										// The same 9f10 check as the chip branch sets isApplePay
										// to 01 when byte ten of that value is 07.
										if (icData != null && icData.length() > 0 && icData.length() % 2 == 0) {
											TLV[] tlvs9f10 = parser9f10
													.getTLVs(GPMethods
															.str2bytes(icData));
											for (int k = 0; k < tlvs9f10.length; k++) {
												if ("9f10"
														.equalsIgnoreCase(tlvs9f10[k]
																.getTag())) {
													String iss_data = GPMethods
															.bytesToHexString(tlvs9f10[k]
																	.getData());
													Log.d(tag, iss_data);
													if (iss_data != null) {
														if (iss_data.length() > 20) {
															if (iss_data
																	.substring(
																			18, 20)
																	.equals("07")) {
																isApplePay = "01";
																Log.d(tag,
																		"is ApplePay");
															}
														}
													}
												}
											}
										}
										break;
									case 4:
										encTrack2Ex = svalue; // ic卡二磁道
										CustomLog.d(tag,
												"checkCard encTrack2Ex:"
														+ maskValue(svalue, 0));
										LogManager.printLog(
												"d",
												tag, "checkCard encTrack2Ex:"
														+ maskValue(svalue, 0));
										break;
									case 5:
										expiryDate = svalue; // 有效日期
										CustomLog.d(tag,
												"checkCard expiryDate:" + maskValue(svalue, 0));
										LogManager.printLog(
												"d",
												tag, "checkCard expiryDate:"
														+ maskValue(svalue, 0));
										break;
									case 6:
										randomNum = svalue; // 随机数
										CustomLog.d(tag,
												"checkCard randomNum:" + svalue);
										LogManager.printLog(
												"d",
												tag, "checkCard randomNum:"
														+ svalue);
										break;
									case 7:
										batchFlowNum = svalue; // 批次号
										CustomLog.d(tag,
												"checkCard batchFlowNum:"
														+ svalue);
										LogManager.printLog(
												"d",
												tag, "checkCard batchFlowNum:"
														+ svalue);
										break;
									case 8:
										CustomLog.d(tag,
												"checkCard isSignAndPin:" + batchFlowNum);
										LogManager.printLog(
												"d",
												tag, "checkCard isSignAndPin:"
														+ batchFlowNum);
										break;
									case 9:
										field36 = svalue;
										CustomLog.d(tag,
												"checkCard field36:" + svalue);
										LogManager.printLog(
												"d",
												tag, "checkCard field36:"
														+ svalue);
										break;
									case (byte) 0x99:
										signTicketInfo = svalue;
										CustomLog.d(tag,
												"checkCard signTicketInfo:" + svalue);
										LogManager.printLog(
												"d",
												tag, "checkCard signTicketInfo:"
														+ svalue);
										break;
									default:
										break;
									}
								}
							}
						}
						// Result keys match the chip-card branch, so callers can read both types
						// the same way.
						sCardInfo.put("errorCode", "9000");
						sCardInfo.put("cardType", "02");
						sCardInfo.put("cardSeqNum", cardSeqNum);
						sCardInfo.put("cardNumber", cardNumber);
						sCardInfo.put("icData", icData);
						sCardInfo.put("encTrack2Ex", encTrack2Ex);
						sCardInfo.put("expiryDate", expiryDate);
						sCardInfo.put("randomNum", randomNum);
						sCardInfo.put("batchFlowNum", batchFlowNum);
						sCardInfo.put("signTicketInfo", signTicketInfo);
						sCardInfo.put("field36", field36);
						sCardInfo.put("isApplePay", isApplePay);
						return sCardInfo;
					}
					// A type byte other than 00, 01 or 02 returns the map with no keys at all, not
					// even errorCode.
					return hmCardInf;
				} else {
					// Any non-9000 status becomes the errorCode as four hex digits and is
					// broadcast under ERROR_SWIPECARD.
					CustomLog.d(tag, "failed fetching card information");
					errorCode = GPMethods.bytesToHexString(new byte[] {
							returnMess[iReturnLeg - 2],
							returnMess[iReturnLeg - 1] });
					hmCardInf.put("errorCode", errorCode);
					// For status 8510, limitAmt holds every reply byte before the status, in hex;
					// the comparison uses digits only, so letter case of the hex output does not
					// matter.
					if ("8510".equals(errorCode)) {
						hmCardInf.put("limitAmt", Utils.bytesToHexString(returnMess,
								returnMess.length - 2));
					}
					LogManager.printLog("d", tag,
							"failed fetching card information error code is "
									+ errorCode);
					sendBroadCast("ERROR_SWIPECARD", errorCode);
					return hmCardInf;
				}
			}

		} catch (Exception e) {
			// Any exception in building, sending or parsing ends here with code 0012 and an
			// execute-error broadcast.
			CustomLog.e(tag, "error occurs trying to get swipe card Information.");
			LogManager.printLog("d", tag,
					"error occurs trying to get swipe card Information.");
			e.printStackTrace();
			errorCode = "0012";
			hmCardInf.put("errorCode", errorCode);
			sendBroadCast("ERROR_SWIPECARD",
					"execute error");
			return hmCardInf;
		}

		/*************** send swipe card command over ***************/
	}

	/**
	 * Returns null when the device is not connected or the input is invalid. Otherwise it returns
	 * a map with encPinblock, generalRandom and pinErrorCode, whose value is 9000 on success,
	 * 0020/0021 on a failed exchange, 0022 on an exception, or the device status in hex.
	 */
	private HashMap<String, String> fetchEncPinblock(String pin, byte style,
			Object... param) {

		HashMap<String, String> hmpinblockInf = new HashMap<String, String>();
		// Clears a stale cancel; the Bluetooth failure path reads it after SLEEP_TIME.
		isCancel = false;
		/*************** send pin input command start ***************/

		try {
			LogManager.printLog("d", tag,
					"prepare to get enc pinblock");
			LogManager.printLog("d", tag,
					"get enc pinblock pin is " + (pin == null ? null : "******"));
			LogManager.printLog("d", tag,
					"get enc pinblock mode is "
							+ GPMethods.bytesToHexString(new byte[] { style }));

			// Like the swipe path, no connection returns null after broadcasting.
			if (!isDeviceConnected()) {
				CustomLog.e(tag, "failed:no connection avaliable");
				LogManager.printLog("d", tag,
						"failed:no connection avaliable");
				sendBroadCast("ERROR_GETENCPINBLOCK",
						"no device connect");
				return null;
			}

			// Defaults are set before the device-type branch, so a device that is neither audio
			// nor Bluetooth gets back 9000 with an empty pin block.
			hmpinblockInf.put("encPinblock", "");
			hmpinblockInf.put("generalRandom", "");
			hmpinblockInf.put("pinErrorCode", "9000");

			// The audio path needs a pin block supplied by the caller and sends it appended to the
			// INPUT_AUDIOPIN template.
			if (getDeviceType() == TYDeviceType.AUDIO_DEVICE) {

				// An empty pin broadcasts a wrong parameter; a pin whose trimmed length is not 16
				// returns null with only a log and no broadcast.
				if (pin == null || pin.trim().length() == 0) { // 验证密码长度
					CustomLog.e(tag, "failed:no pin input detected");
					sendBroadCast("ERROR_GETENCPINBLOCK",
							"parameter wrong");
					return null;
				} else if (pin.trim().length() != 16) {
					CustomLog.e(tag, "failed:length error");
					return null;
				}

				// The style goes into index 2 of the command; a value other than 0x00 or 0x01 is
				// only logged and is still sent.
				if (style == 0x00) {
					CustomLog.i(tag, "style:encryption with pin");
				} else if (style == 0x01) {
					CustomLog.i(tag, "style:encryption without pin");
				} else {
					CustomLog
							.e(tag,
									"unknown encryption mode,currently only support 0x00 and 0x01");
				}

				// The frame is the full template followed by the pin converted to bytes; the
				// length byte is not rewritten on this path.
				byte[] orderp2 = GPMethods.str2bytes(pin);
				byte[] order = GPMethods.str2bytes(cmdProvider
						.getCommand("INPUT_AUDIOPIN"));
				order[2] = style;

				byte[] bof = new byte[order.length + orderp2.length];
				System.arraycopy(order, 0, bof, 0, order.length);
				System.arraycopy(orderp2, 0, bof, order.length, orderp2.length);

				byte[] returnBeg = new byte[300];
				CustomLog.i(tag, "prepare to get audio pin");
				// Uses 3000 as the wait argument, like the other short commands.
				int ret = transcommand(bof, bof.length, returnBeg, 3000);

				// On this path a failed exchange always gives 0021, with no wait and no isCancel
				// check.
				if (ret < 2) {

					CustomLog.e(tag, "failed fetching pinblock");
					if(ret == -0x03) {
						CustomLog.d(tag, "command interaction timeout!");
						sendBroadCast("ERROR_GETENCPINBLOCK", "interaction timeout");
					}
					hmpinblockInf.put("pinErrorCode", "0021");
					return hmpinblockInf;
				}
				// On status 90 00, everything before the status bytes is returned as the hex pin
				// block.
				if (returnBeg[ret - 2] == (byte) 0x90
						&& returnBeg[ret - 1] == (byte) 0x00) {
					String pinblock = Utils.bytesToHexString(returnBeg, ret - 2);

					if (pinblock == null || pinblock.trim().length() == 0)
						pinblock = "";

					CustomLog.i(tag, "encPinblock:" + pinblock);
					hmpinblockInf.put("encPinblock", pinblock);
					return hmpinblockInf;
				} else {
					hmpinblockInf.put("pinErrorCode", GPMethods.bytesToHexString(new byte[] {
							returnBeg[ret - 2], returnBeg[ret - 1] }));
					sendBroadCast(
							"ERROR_GETENCPINBLOCK",
							GPMethods.bytesToHexString(new byte[] {
									returnBeg[ret - 2], returnBeg[ret - 1] }));
					return hmpinblockInf;
				}
			} else if (getDeviceType() == TYDeviceType.BT_DEVICE) {
				// The Bluetooth path can either send a supplied pin block or ask the device to
				// collect one, and it may add a timeout and a random value.
				byte[] order;
				String sorder;
				// A trimmed 16-character pin selects GETPIN_WITHPINBLOCK and is sent as data; any
				// other pin, including null, selects INPUT_PIN and sends no pin.
				if (pin != null && pin.trim().length() == 16) {
					sorder = cmdProvider
							.getCommand("GETPIN_WITHPINBLOCK");
				} else {
					sorder = cmdProvider
							.getCommand("INPUT_PIN");
				}

				order = GPMethods.str2bytes(sorder);
				order[2] = style;

				if (style == 0x00) {
					CustomLog.i(tag, "style:encryption with pin");
				} else if (style == 0x01) {
					CustomLog.i(tag, "style:encryption without pin");
				} else {
					CustomLog.e(tag,
							"unknown encryption mode,currently only support 0x00 and 0x01");
				}
				// Builds the data field as hex: the pin if one was sent, then the timeout byte,
				// then the random value.
				StringBuffer afInf = new StringBuffer();
				if (pin != null && pin.trim().length() == 16) {
					afInf.append(pin);
				}

				// Params are read in a fixed order: the timeout Byte first (only when a timeout
				// length is configured), then the random value (only when a random length is
				// configured).
				if (param != null && param.length > 0) {
					int index = 0;

					// The timeout is optional even when configured; when the params run out it is
					// logged and skipped.
					if (TYDeviceParams.getInputPinTimeoutLen() > 0) {
						if (index + 1 <= param.length) {
							if (param[index] instanceof java.lang.Byte) {
								LogManager
										.printLog(
												"d",
												tag,
												"input pin other param is "
														+ GPMethods.bytesToHexString(new byte[] { (byte) param[index] }));
								afInf.append(GPMethods.bytesToHexString(new byte[] { (byte) param[index] }));
								LogManager.printLog(
										"d", tag,
										"detect input pin timeout input.");
								CustomLog
										.d(tag, "detect input pin timeout input.");
								index++;
							} else {
								CustomLog
										.d(tag,
												"input pin timeout formate error,only byte is permitted.");
								sendBroadCast(
										"ERROR_GETENCPINBLOCK",
										"parameter wrong");
								return null;
							}
						} else {
							CustomLog.d(tag,
									"user didn't set input pin timeout");
							LogManager.printLog("d",
									tag, "user didn't set input pin timeout");
						}
					}
					// The random value follows the same rules as in doSwipeCard: a String of
					// exactly twice the configured byte count, or a byte[] of exactly that count.
					if (TYDeviceParams.getInputPinRandomLen() > 0) { // 判断是不是要添加随机数
						if (param[index] instanceof String) {
							String random = (String) param[index];
							LogManager.printLog(
									"d", tag,
									"input pin string random is " + random);
							if (random.trim().length() % 2 != 0) {
								CustomLog
										.d(tag,
												"input invalid:input random number length error.");
								LogManager
										.printLog(
												"d",
												tag,
												"input invalid:input random number length error.");
								sendBroadCast(
										"ERROR_GETENCPINBLOCK",
										"parameter wrong");
								return null;
							} else if (random.trim().length() != TYDeviceParams
									.getInputPinRandomLen() * 2) {
								CustomLog
										.d(tag,
												"input invalid:input random number length not consistent with cmd format");
								LogManager
										.printLog(
												"d",
												tag,
												"input invalid:input random number length not consistent with cmd format");
								sendBroadCast(
										"ERROR_GETENCPINBLOCK",
										"parameter wrong");
								return null;
							} else
								afInf.append(random);
						} else if (param[index] instanceof byte[]) {
							byte[] random = (byte[]) param[index];
							LogManager
									.printLog("d",
											tag,
											"input pin byte random is "
													+ GPMethods.bytesToHexString(random));
							if (random.length != TYDeviceParams
									.getInputPinRandomLen()) {
								CustomLog
										.d(tag,
												"input invalid:input random number length not consistent with cmd format");
								LogManager
										.printLog(
												"d",
												tag,
												"input invalid:input random number length not consistent with cmd format");
								sendBroadCast(
										"ERROR_GETENCPINBLOCK",
										"parameter wrong");
								return null;
							} else
								afInf.append(GPMethods.bytesToHexString(random));
						} else {
							CustomLog
									.d(tag,
											"input random number formate error,only String and byte[] is permitted.");
							LogManager
									.printLog(
											"d",
											tag,
											"input random number formate error,only String and byte[] is permitted.");
							sendBroadCast(
									"ERROR_GETENCPINBLOCK",
									"parameter wrong");
							return null;
						}

						LogManager.printLog("d", tag,
								"detect valid random number input.");
						CustomLog.d(tag, "detect valid random number input.");
					}
				} else {
					// With no params, the call fails if either the timeout or the random length is
					// configured.
					if (TYDeviceParams.getInputPinTimeoutLen()
							+ TYDeviceParams.getInputPinRandomLen() > 0) {
						CustomLog.d(tag,
								"no random number or input pin timeout input detected.");
						LogManager
								.printLog(
										"d",
										tag,
										"no random number or input pin timeout input detected.");
						sendBroadCast("ERROR_GETENCPINBLOCK",
								"parameter wrong");
						return null;
					}
				}

				// For example, a 16-character pin, a 1-byte timeout and an 8-byte random give 34
				// hex characters, so the frame is 22 bytes and index 4 is set to 17.
				byte[] bof = new byte[5 + afInf.length() / 2];
				System.arraycopy(order, 0, bof, 0, 5);
				if (afInf.length() != 0 && afInf.length() % 2 == 0) {
					byte[] random = GPMethods.str2bytes(afInf.toString());
					bof[4] = (byte) (random.length);
					System.arraycopy(random, 0, bof, 5, random.length);
				}

				byte[] returnBeg = new byte[300];
				// The reply status is read from its last two bytes, as in the swipe path.
				int ret = transcommand(bof, bof.length, returnBeg, 3000);

				// After a failed exchange the code waits SLEEP_TIME, then returns 0021 if a cancel
				// arrived and 0020 otherwise, and clears the flag.
				if (ret < 2) {
					LogManager.printLog("d", tag,
							"failed fetching pinblock ret is " + ret);
					CustomLog.e(tag, "failed fetching pinblock");
					if(ret == -0x03) {
						CustomLog.d(tag, "command interaction timeout!");
						sendBroadCast("ERROR_GETENCPINBLOCK", "interaction timeout");
					}
					
					Thread.currentThread().sleep(SLEEP_TIME);
					
					if(isCancel) {
						hmpinblockInf.put("pinErrorCode", "0021");
					}else {
						hmpinblockInf.put("pinErrorCode", "0020");
					}
					
					isCancel = false;
					return hmpinblockInf;
				}
				// On status 90 00 the reply data is split into the pin block and the general
				// random.
				if (returnBeg[ret - 2] == (byte) 0x90
						&& returnBeg[ret - 1] == (byte) 0x00) {
					LogManager.printLog("d", tag,
							"get enc pinblock error code is 9000");
					hmpinblockInf.put("pinErrorCode", "9000");

					String pinblock = "";
					String snumber = "";
					String temp = Utils.bytesToHexString(returnBeg, ret - 2);
					if (temp == null || temp.trim().length() == 0)
						temp = "";
					else {
						// Of the upper-cased hex, the first 16 characters are the pin block and
						// any rest is generalRandom; for example, 24 characters give 16 and 8, and
						// fewer than 16 leave the pin block empty.
						if (temp.length() >= 16) {
							temp = temp.toUpperCase(Locale.getDefault());
							pinblock = temp.substring(0, 16);
							CustomLog.i(tag, "encPinblock:" + pinblock);
							LogManager.printLog("d", tag, "get enc Pinblock is "
									+ pinblock);
							if (temp.length() > 16) {
								snumber = temp.substring(16);
								CustomLog.i(tag, "generalRandom:" + snumber);
								LogManager.printLog(
										"d", tag,
										"get general random is " + snumber);
							}
						} else {
							pinblock = "";
						}
					}

					hmpinblockInf.put("encPinblock", pinblock);
					hmpinblockInf.put("generalRandom", snumber);

					return hmpinblockInf;
				} else {
					hmpinblockInf.put("pinErrorCode", GPMethods.bytesToHexString(new byte[] {
							returnBeg[ret - 2], returnBeg[ret - 1] }));
					LogManager.printLog("d", tag,
							"get enc pinblock error code is "
									+ GPMethods.bytesToHexString(new byte[] {
											returnBeg[ret - 2],
											returnBeg[ret - 1] }));
					sendBroadCast(
							"ERROR_GETENCPINBLOCK",
							GPMethods.bytesToHexString(new byte[] {
									returnBeg[ret - 2], returnBeg[ret - 1] }));
					return hmpinblockInf;
				}
			} else
				return hmpinblockInf;

		} catch (Exception e) {
			// Any exception gives pinErrorCode 0022 and an execute-error broadcast under
			// ERROR_GETENCPINBLOCK.
			CustomLog.e(tag, "error occurs trying to get pinblock");
			LogManager.printLog("d", tag,
					"error occurs trying to get pinblock");
			e.printStackTrace();
			hmpinblockInf.put("pinErrorCode", "0022");
			sendBroadCast("ERROR_GETENCPINBLOCK",
					"execute error");
			return hmpinblockInf;
		}

		/*************** send pin input command over ***************/

	}

	/**
	 * Returns true only when the device replies 90 00. Every other outcome returns false: no
	 * connection, a bad message, a failed exchange, a non-success status, or an exception. All of
	 * these except no connection also broadcast under ERROR_CONFIRMTRANSACTION.
	 */
	private boolean doConfirmTransaction(String... args) {
		boolean ok = false;

		/*************** send order command start ***************/

		try {
			LogManager.printLog("d", tag,
					"prepare to confirm transaction");
			// Unlike the other workers, no connection returns false without a broadcast.
			if (!isDeviceConnected()) {
				CustomLog.e(tag, "no connection avaliable");
				return ok;
			}

			byte[] order = GPMethods.str2bytes(cmdProvider
					.getCommand("CONFIRM_TRANSACTION"));

			// Only args[0] is used, as an optional message for the device; further args are
			// ignored.
			if (args != null && args.length > 0) {

				LogManager.printLog("d", tag,
						"confirm transaction message is " + args[0]);
				StringBuffer message = new StringBuffer();

				// The limit counts characters, not bytes, so ten double-byte GBK characters can
				// still produce twenty bytes.
				if (args[0] == null || args[0].length() > 10) {
					CustomLog.e(tag, "message length is not consistent with format");
					LogManager.printLog("d", tag, "message length is not consistent with format");
					sendBroadCast("ERROR_CONFIRMTRANSACTION",
							"parameter wrong");
					return ok;
				}

				// The message is encoded as GBK hex, e.g. "OK" becomes "4F4B".
				message.append(str2HexStr(args[0]));

				// Only the five header bytes are copied into the larger array, followed by the
				// message bytes.
				byte[] ordertemp = new byte[order.length + message.length() / 2];

				CustomLog.e(tag, "message:" + message.toString());

				System.arraycopy(order, 0, ordertemp, 0, 5);

				// A non-empty message sets P2 to 0x01 and the length byte to the message byte
				// count; an empty string sets P2 to 0x02 and leaves the template's length byte.
				if (message.length() > 0 && message.length() % 2 == 0) {
					byte[] labelbyte = GPMethods.str2bytes(message.toString());
					System.arraycopy(labelbyte, 0, ordertemp, 5,
							labelbyte.length);
					ordertemp[3] = (byte) 0x01;
					ordertemp[4] = (byte) labelbyte.length;
				} else if (message.length() == 0) {
					ordertemp[3] = (byte) 0x02;
				}
				order = ordertemp;
			}

			byte[] returnBeg = new byte[300];
			// Sends either the plain template or the message frame built above.
			int ret = transcommand(order, order.length, returnBeg, 3000);
			// A P2 of 0x42 or 0x44 left by a bare swipe reply is reset here to 0x87, so the next
			// swipe after a confirm uses 0x87.
			if (TYDeviceParams.getSwipeCardP2() == 0x42
					|| TYDeviceParams.getSwipeCardP2() == 0x44) {
				TYDeviceParams.setSwipeCardP2((byte) 0x87);
			}
			// As in the other workers, -3 is broadcast as an interaction timeout and any length
			// below 2 returns false.
			if (ret < 2) {
				LogManager.printLog("d", tag,
						"order interaction failed ret is " + ret);
				CustomLog.e(tag, "order interaction failed");
				if(ret == -0x03) {
					CustomLog.d(tag, "command interaction timeout!");
					sendBroadCast("ERROR_CONFIRMTRANSACTION", "interaction timeout");
				}
				return ok;
			}
			// Only 90 00 sets the result true; any other status is broadcast as its four hex
			// digits.
			if (returnBeg[ret - 2] == (byte) 0x90
					&& returnBeg[ret - 1] == (byte) 0x00) {
				CustomLog.i(tag, "operation executed success.");
				LogManager.printLog("d", tag,
						"operation executed success.");
				ok = true;
			} else {
				LogManager.printLog("d", tag,
						"confirm transaction error code is "
								+ GPMethods.bytesToHexString(new byte[] {
										returnBeg[ret - 2],
										returnBeg[ret - 1] }));
				sendBroadCast(
						"ERROR_CONFIRMTRANSACTION",
						GPMethods.bytesToHexString(new byte[] {
								returnBeg[ret - 2], returnBeg[ret - 1] }));
			}
		} catch (Exception e) {
			// The exception path broadcasts execute error and falls through to return false.
			LogManager.printLog("d", tag,
					"error occurs trying to confirm transaction");
			CustomLog.e(tag, "error occurs trying to confirm transaction");
			e.printStackTrace();
			sendBroadCast("ERROR_CONFIRMTRANSACTION",
					"execute error");
		}
		return ok;

		/*************** send order command over ***************/

	}

	/*
	 * 
	 * padding char "0" to the left of source string
	 */
	private String paddingLeft(String src) {

		String tmp = "";
		int expectedLen = 12;
		// For a length already a multiple of 12, padLength equals 12 and the source is returned
		// unchanged. For example, length 3 pads 9 zeros, and length 13 pads 11 zeros to reach 24.
		int padLength = expectedLen - src.length() % expectedLen;

		if (padLength != expectedLen) {
			for (int i = 0; i < padLength; i++) {
				tmp = tmp + "0";
			}
			tmp = tmp + src;
			return tmp;
		} else {
			return src;
		}
	}

	/**
	 * The parameter named tag shadows the field and is the extra key, such as ERROR_SWIPECARD.
	 * setPackage limits delivery to receivers in this app's package.
	 */
	private void sendBroadCast(String tag, String state) {
		Intent intent = new Intent("INTENT_ERROR");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(tag, state);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Masks a value for logging. A value longer than visibleTail keeps that many trailing
	 * characters, e.g. a 16-digit card number with 4 becomes twelve stars and the last four
	 * digits. A value no longer than visibleTail is masked completely, and 0 masks everything.
	 */
	private String maskValue(String value, int visibleTail) {
		if (value == null) {
			return null;
		}
		int keep = value.length() > visibleTail ? visibleTail : 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length() - keep; i++) {
			sb.append('*');
		}
		sb.append(value.substring(value.length() - keep));
		return sb.toString();
	}

	// 采用字符串的形式创建表：  
	// 将字符转换为对应的16进制数  
	private String str2HexStr(String str) {
		String chars = "0123456789ABCDEF";
		try {
			// Encodes as GBK, so an ASCII character becomes one byte and a double-byte GBK
			// character becomes two bytes (four hex digits).
			byte[] bytes = str.getBytes("GBK");
			StringBuilder sb = new StringBuilder(bytes.length * 2);

			// 将字节数组中每个字节拆解成2位16进制整数  
			for (int i = 0; i < bytes.length; i++) {
				// Writes the high nibble and then the low nibble of each byte, e.g. 0x41 becomes
				// "41"; the mask before shifting keeps a negative byte from producing an
				// out-of-range index.
				sb.append(chars.charAt((bytes[i] & 0xf0) >> 4));
				sb.append(chars.charAt((bytes[i] & 0x0f) >> 0));
			}
			return sb.toString();
		} catch (Exception e) {
			// Returns null if the encoding fails.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Traces entry and exit around doSwipeCard and returns its map unchanged, which may be null.
	 */
	@Override
	public HashMap<String, String> swipeCard(String amt, final String time,
			byte tradeType, byte ecashTxnCashbackOption, Object... param) {
		CustomLog.recordTrace(tag, "swipeCard invoked");
		HashMap<String, String> hmReturnCode = doSwipeCard(amt, time,
				tradeType, ecashTxnCashbackOption, param);
		// Logs only the errorCode so that card fields are not written to the log here.
		CustomLog.d(tag, "result:" + (hmReturnCode == null ? null : hmReturnCode.get("errorCode")));
		CustomLog.recordTrace(tag, "swipeCard invoked over");
		return hmReturnCode;
	}

	/**
	 * Traces entry and exit around fetchEncPinblock and returns its result, which may be null.
	 */
	@Override
	public HashMap<String, String> getEncPinblock(String pin, byte style,
			Object... param) {
		CustomLog.recordTrace(tag, "getEncPinblock invoked");
		HashMap<String, String> hmReturnCode = fetchEncPinblock(pin, style,param);
		// Logs the whole returned map, including the encPinblock value.
		CustomLog.d(tag, "result:" + hmReturnCode);
		CustomLog.recordTrace(tag, "getEncPinblock invoked over");
		return hmReturnCode;
	}

	/**
	 * Traces entry and exit around doConfirmTransaction and returns its boolean.
	 */
	@Override
	public boolean confirmTransaction(String... args) {
		CustomLog.recordTrace(tag, "confirmTransaction invoked");
		boolean flag = doConfirmTransaction(args);
		CustomLog.d(tag, "result:" + flag);
		CustomLog.recordTrace(tag, "confirmTransaction invoked over");
		return flag;
	}

}
