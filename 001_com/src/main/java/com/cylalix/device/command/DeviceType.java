package com.cylalix.device.command;

/**
 * the type of device-ReadCardAbility
 */
public enum DeviceType {
	/**
	 * Selects which command table AbilityCommandFactory.getAbilityInstance builds.
	 */
	TY_71143, TY_71142, Empty
}
