/*
 * Stores device commands as hex strings keyed by name and can rewrite some of them from a 12-byte
 * format. setCommandFormat logs around applyCommandFormat. That method checks the input, turns it
 * into upper-case hex text and splices one format byte into five commands in a fixed order. The
 * remaining eight bytes are saved through static TYDeviceParams setters. The table is a mutable
 * HashMap, and every rewrite replaces an entry through putCommand.
 */
package com.cylalix.device.command;

import com.cylalix.device.facade.TYDeviceParams;
import com.cylalix.device.utils.CustomLog;
import com.cylalix.device.utils.GPMethods;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * the implements of AbilityCommand-ReadCardAbility
 */
public class AbilityCommandImpl implements IAbilityCommand {

	// use (HashMap<String,String>) to save the basic and specified
	// functionality
	public final Map<String, String> commands = new HashMap<String, String>();

	public String logTag = AbilityCommandImpl.class.getSimpleName();

	@Override
	public String getCommand(String cmdKey) {
		// Returns null for an unknown key, and applyCommandFormat relies on that null to stop.
		return commands.get(cmdKey);
	}

	@Override
	public void putCommand(String cmdKey, String value) {
		// Overwrites any existing value for the key; format rewrites replace commands this way.
		commands.put(cmdKey, value);
	}

	@Override
	public boolean setCommandFormat(Object cmdFormat) {
		CustomLog.recordTrace(logTag, "setCommandFormat invoked");
		// Logging does not change the outcome; the result of applyCommandFormat is returned as is.
		boolean result = applyCommandFormat(cmdFormat);
		CustomLog.d(logTag, "result:" + result);
		CustomLog.recordTrace(logTag, "setCommandFormat invoked over");
		return result;
	}

	/**
	 * apply command format
	 * 
	 * @param cmdFormat a 24-character hex string or 12 bytes
	 * @return true if the format was applied
	 */
	private boolean applyCommandFormat(Object cmdFormat) {
		try {
			String comFmt;

			if (cmdFormat == null) {
				CustomLog.e(logTag, "command format is null");
				return false;
			} else if (cmdFormat instanceof String) {
				comFmt = (String) cmdFormat;

				// Length is checked on the trimmed text, and 24 hex characters stand for 12 bytes.
				if (comFmt.trim().length() != 24) {
					CustomLog.e(logTag, "length of the input string is not 24");
					return false;
				}
			} else if (cmdFormat instanceof byte[]) {
				byte[] temFmt = (byte[]) cmdFormat;
				if (temFmt.length != 12) {
					CustomLog.e(logTag, "length of the input bytes is not 12");
					return false;
				}
				// Byte input becomes hex text so both input kinds go through the same slicing
				// below.
				comFmt = GPMethods.bytesToHexString(temFmt);
			} else {
				CustomLog.e(logTag, "input command type is not string or bytes");
				return false;
			}
			// Upper-casing keeps the spliced hex digits in the same case as the stored commands.
			comFmt = comFmt.toUpperCase(Locale.getDefault());
			String cmdSwipeCard, cmdInputPin, cmdGetPinBlock;

			String cmdCalculateMac, cmdUpdateMainKey;

			cmdSwipeCard = getCommand("SWIPE_CARD");
			cmdInputPin = getCommand("INPUT_PIN");
			cmdGetPinBlock = getCommand("GETPIN_WITHPINBLOCK");
			cmdCalculateMac = getCommand("CALCULATEMAC");
			cmdUpdateMainKey = getCommand("UPDATE_MAINKEY");

			if (cmdSwipeCard == null) {
				CustomLog.d(logTag, "swipe command not exists,can not set command format");
				return false;
			}
			// A command needs at least 10 characters so that substring(4) and the two-character
			// splice stay in range.
			if (cmdSwipeCard.trim().length() < 10) {
				CustomLog.d(logTag, "current swipe command wrong,can not set command format");
				return false;
			}

			// Replaces characters 2-3 with format characters 0-1; for example, a format starting
			// "AB" turns "F0F000000E" into "F0AB00000E".
			cmdSwipeCard = cmdSwipeCard.substring(0, 2) + comFmt.substring(0, 2) + cmdSwipeCard.substring(4);
			putCommand("SWIPE_CARD", cmdSwipeCard);

			// An early return here leaves SWIPE_CARD already rewritten, so a false result can mean
			// the format was partly applied.
			if (cmdInputPin == null) {
				CustomLog.d(logTag, "input pin command not exists,can not set commond format");
				return false;
			}
			if (cmdInputPin.trim().length() < 10) {
				CustomLog.d(logTag, "current input pin command wrong,can not set command format");
				return false;
			}

			// INPUT_PIN and GETPIN_WITHPINBLOCK both take format characters 2-3.
			cmdInputPin = cmdInputPin.substring(0, 2) + comFmt.substring(2, 4) + cmdInputPin.substring(4);
			putCommand("INPUT_PIN", cmdInputPin);

			if (cmdGetPinBlock == null) {
				CustomLog.d(logTag, "input pin command not exists,can not set commond format");
				return false;
			}
			if (cmdGetPinBlock.trim().length() < 10) {
				CustomLog.d(logTag, "current input pin command wrong,can not set command format");
				return false;
			}

			cmdGetPinBlock = cmdGetPinBlock.substring(0, 2) + comFmt.substring(2, 4) + cmdGetPinBlock.substring(4);
			putCommand("GETPIN_WITHPINBLOCK", cmdGetPinBlock);

			if (cmdCalculateMac == null) {
				CustomLog.d(logTag, "current calculate mac command not exists,can not set command format");
				return false;
			}
			if (cmdCalculateMac.trim().length() < 10) {
				CustomLog.d(logTag, "current calculate mac command wrong,can not set command format");
				return false;
			}

			// CALCULATEMAC takes format characters 4-5, and UPDATE_MAINKEY below takes characters
			// 6-7.
			cmdCalculateMac = cmdCalculateMac.substring(0, 2) + comFmt.substring(4, 6) + cmdCalculateMac.substring(4);
			putCommand("CALCULATEMAC", cmdCalculateMac);

			// handle the update key command
			if (cmdUpdateMainKey == null) {
				CustomLog.d(logTag, "current update main key command not exists,can not set command format");
				return false;
			}
			if (cmdUpdateMainKey.trim().length() < 10) {
				CustomLog.d(logTag, "current update main key command wrong,can not set command format");
				return false;
			}
			cmdUpdateMainKey = cmdUpdateMainKey.substring(0, 2) + comFmt.substring(6, 8) + cmdUpdateMainKey.substring(4);
			putCommand("UPDATE_MAINKEY", cmdUpdateMainKey);

			// save the command TYDeviceParams
			TYDeviceParams.setSwipeCardP2((byte) Integer.valueOf(comFmt.substring(8, 10), 16).intValue());
			// Format bytes 4 to 11 are each parsed from two hex characters and cast to byte, so
			// "FF" gives 255 and then -1. They are stored only after all five commands were
			// rewritten.
			TYDeviceParams.setSwipeCardRandomLen((byte) Integer.valueOf(comFmt.substring(10, 12), 16).intValue());
			TYDeviceParams
					.setSwipeCardDownGradeTransactionLen((byte) Integer.valueOf(comFmt.substring(12, 14), 16).intValue());
			TYDeviceParams.setInputPinTimeoutLen((byte) Integer.valueOf(comFmt.substring(14, 16), 16).intValue());
			TYDeviceParams.setInputPinRandomLen((byte) Integer.valueOf(comFmt.substring(16, 18), 16).intValue());
			TYDeviceParams.setCalculateMacRandomLen((byte) Integer.valueOf(comFmt.substring(18, 20), 16).intValue());
			TYDeviceParams.setBatchflowTag((byte) Integer.valueOf(comFmt.substring(20, 22), 16).intValue());
			TYDeviceParams.setEncTrackType((byte) Integer.valueOf(comFmt.substring(22, 24), 16).intValue());
		} catch (Exception e) {
			// Any exception, such as non-hex text failing Integer.valueOf, gives false, but
			// commands or parameters already changed stay changed.
			e.printStackTrace();
			return false;
		}

		// true is reached only after all five rewrites and all eight parameter setters succeed.
		return true;
	}

}
