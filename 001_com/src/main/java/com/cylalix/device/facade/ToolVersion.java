/*
 * Holds one constant, TOOL_VERSION, and no other members; callers read the SDK version string from
 * it.
 */
package com.cylalix.device.facade;

/**
 * SDK的版本信息
 */
public class ToolVersion {
	public final static String TOOL_VERSION = "V1.00.00.R6221";
}
