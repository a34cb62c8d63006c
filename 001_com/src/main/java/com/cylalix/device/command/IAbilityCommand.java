/*
 * Maps command keys to hex command text; AbsDeviceTotalAbility looks up each job's command here.
 */
package com.cylalix.device.command;

/**
 * The command table of a reader type: command bytes (hex text) by key.
 */
public interface IAbilityCommand {

	String getCommand(String cmdKey);

	void putCommand(String cmdKey, String value);

	boolean setCommandFormat(Object cmdFormat);
}
