/*
 * Holds the tool's version string as a public compile-time constant.
 */
package com.cylalix.huaxinsmart.api;

public class ToolVersion {
    public static final String TOOL_VERSION = "V1.00.00.R2293";
}
