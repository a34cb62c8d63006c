/*
 * Supplies one shared DeviceAbility whose command object is fetched once from
 * AbilityCommandFactory for DeviceType.TY_71142. Call getInstance before applyCommandFormat,
 * because applyCommandFormat uses the static command field and that field is null until
 * getInstance runs.
 */
package com.cylalix.tymposapi;

import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;

public class DeviceAbility extends DeviceTotalAbility {

	public static IAbilityCommand command = null;
	public static DeviceAbility instance = null;

	public DeviceAbility(IAbilityCommand command, Context context) {
		super(command, context);
	}

	public static DeviceAbility getInstance(Context context) {
		if (command == null) {
			command = AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142);
		}
		// The context only matters on the first call; later calls return the existing instance and
		// ignore their context.
		if (instance == null) {
			instance = new DeviceAbility(command, context);
		}
		return instance;
	}

	public boolean applyCommandFormat(Object commandFormat) {
		return command.setCommandFormat(commandFormat);
	}
}
