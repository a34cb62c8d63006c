/*
 * Plain bean with no checks: fields start null or false until the setters fill them. The driver,
 * config and bean class names are kept as text, not resolved here.
 */
package com.cylalix.audio.manage.model;

/**
 * One sdk entry of config.xml: its package, driver class, config class, per-phone config bean
 * class, and whether it is the default SDK.
 */
public class SdkBean {
	private String packName;
	/**
	 * Stays false unless set; nothing here stops several entries from being marked default.
	 */
	private boolean defaultSDK;
	private String target;
	private String config;
	private String mobileConfig;

	public String getPackName() {
		return packName;
	}

	public void setPackName(String packName) {
		this.packName = packName;
	}

	public boolean isDefaultSDK() {
		return defaultSDK;
	}

	public void setDefaultSDK(boolean defaultSDK) {
		this.defaultSDK = defaultSDK;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public String getMobileConfig() {
		return mobileConfig;
	}

	public void setMobileConfig(String mobileConfig) {
		this.mobileConfig = mobileConfig;
	}
}
