/*
 * Holds the SDK tool version as a compile-time constant.
 */
package com.cylalix.tymposapi;

public class ToolVersion {
	public static final String TOOL_VERSION = "V1.00.00.R6283";
}
