/*
 * Fills a command table for a DeviceType, mapping command names to hex command strings. Empty gets
 * no type-specific entries, TY_71142 gets the large set, and TY_71143 gets three entries that
 * share key names with TY_71142 but use different strings. After the branch, six common query
 * commands are added to every table. The caller receives the table through the IAbilityCommand
 * interface.
 */
package com.cylalix.device.command;

/**
 * the Factory class to make ReadCardAbility Instance
 */
public class AbilityCommandFactory {

	/**
	 * Each call builds a new AbilityCommandImpl, so callers never share a table and their edits
	 * stay separate.
	 */
	public static IAbilityCommand getAbilityInstance(DeviceType type) {
		IAbilityCommand commandInst = null;
		if (type == DeviceType.Empty) {
			commandInst = new AbilityCommandImpl();
		} else if (type == DeviceType.TY_71142) {
			commandInst = new AbilityCommandImpl();
			// commandInst2 is only a second reference to the same object, so every put below fills
			// commandInst.
			IAbilityCommand commandInst2 = null;
			commandInst2 = commandInst;
			commandInst2.putCommand("DISCONN_DEVICE", "F0CD000000");
			commandInst2.putCommand("SET_DEVICENAME", "F0CE000000");
			commandInst2.putCommand("SET_DEVICEMAC", "F0CE010006");
			commandInst2.putCommand("QUERY_BATCHNUM_FLOWNUM", "F0A400FF00");
			commandInst2.putCommand("QUERY_WORKKEYS_UPDATED", "F0FF000000");
			commandInst2.putCommand("QUERY_MAINKEY_UPDATED", "F0FF000100");
			commandInst2.putCommand("QUERY_DEVICESN", "FE01010600");
			commandInst2.putCommand("QUERY_DEVICECSN", "F0B0000000");
			commandInst2.putCommand("QUERY_DEVICESUBAPPPARAMS", "F08A010000");
			commandInst2.putCommand("QUERY_MERNUM_TERNUM", "F0B0010000");
			commandInst2.putCommand("QUERY_USERDEFINEDINFO", "F0EC000000");
			commandInst2.putCommand("UPDATE_AID", "F0A3000000");
			commandInst2.putCommand("UPDATE_RID", "F0A3010000");
			commandInst2.putCommand("UPDATE_TERMERNUM", "F0F8000017");
			commandInst2.putCommand("UPDATE_BATCHFLOWNUM", "F0A401FF06");
			commandInst2.putCommand("UPDATE_USERDEFINEDINFO", "F0EC000100");
			commandInst2.putCommand("UPDATE_DEVICESUBAPPPARAMS", "F08A000097");
			commandInst2.putCommand("UPDATE_MAINKEY", "F0EB000014");
			commandInst2.putCommand("UPDATE_TRANSKEY", "F0ED000010");
			commandInst2.putCommand("UPDATE_TDK", "F0A5020014");
			commandInst2.putCommand("UPDATE_PIK", "F0A5030014");
			commandInst2.putCommand("UPDATE_MAK", "F0A5040014");
			commandInst2.putCommand("CALCULATEMAC", "F0A6000000");
			commandInst2.putCommand("TRADE_RESPONSE", "F0D300000E");
			// SWIPE_CARD, INPUT_PIN, GETPIN_WITHPINBLOCK, CALCULATEMAC and UPDATE_MAINKEY are the
			// five keys setCommandFormat needs. Of the three types, only this one defines all
			// five.
			commandInst2.putCommand("SWIPE_CARD", "F0F000000E");
			commandInst2.putCommand("QUERY_POWER", "F0A0000000");
			commandInst2.putCommand("INPUT_PIN", "F0F1000000");
			commandInst2.putCommand("GETPIN_WITHPINBLOCK", "F0F100FF00");
			commandInst2.putCommand("INPUT_AUDIOPIN", "F0F5000108");
			commandInst2.putCommand("CONFIRM_TRANSACTION", "F0D4000000");

			commandInst2.putCommand("PRINT_SALES_SLIP", "F032000000");
			commandInst2.putCommand("GET_AMOUNT_OF_UNPRINTED", "F036000000");
			commandInst2.putCommand("REPRINT_SALES_SLIP", "F032000100");
			commandInst2.putCommand("PRINT_CHARACTERIZED_SALES_SLIP", "F033000000");
			commandInst2.putCommand("GET_PRINTER_PARAMS", "F034010000");
			commandInst2.putCommand("SET_PRINTER_PARAMS", "F034000000");
			commandInst2.putCommand("RESET_PRINTER_PARAMS", "F034000000");
			commandInst2.putCommand("GET_DEVICE_INFO", "FE01010A00");

		} else if (type == DeviceType.TY_71143) {
			commandInst = new AbilityCommandImpl();
			IAbilityCommand commandInst2 = null;
			commandInst2 = commandInst;
			// TY_71143 has no GETPIN_WITHPINBLOCK entry. A format applied to its table therefore
			// rewrites SWIPE_CARD and INPUT_PIN and then returns false.
			commandInst2.putCommand("SWIPE_CARD", "F0E1000000");
			commandInst2.putCommand("QUERY_POWER", "F0E2000000");
			commandInst2.putCommand("INPUT_PIN", "F0E3000000");
		}
		// These puts run after the branch, so every type gets them; putCommand overwrites, so any
		// same-named key set above would be replaced.
		commandInst.putCommand("QUERY_DEVICEPN", "FE01010300");
		commandInst.putCommand("QUERY_DEVICEVERSION", "FE01010400");
		commandInst.putCommand("QUERY_HARDWAREVERSION", "FE01010500");
		commandInst.putCommand("GET_KSN_INFO", "F06C000000");
		commandInst.putCommand("QUERY_DEVICEKSN", "FE01010900");
		commandInst.putCommand("QUERY_DEVICESUBVERSION", "F000010100");
		return commandInst;
	}
}
