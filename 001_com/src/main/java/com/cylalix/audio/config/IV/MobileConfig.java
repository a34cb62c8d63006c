/*
 * Holds one device's tuning values as strings; DovilaConfig reads each one as a number in text or
 * as "n", which skips that setting. The fields are public and most accessors are plain, except
 * getPreLength, which raises any numeric value below 10 to "10" and stores that back in the field.
 */
package com.cylalix.audio.config.IV;

public class MobileConfig {

	public String deviceType;
	public String factory;
	public String model;
	public String MinAmplitude;
	public String PCMBuffer;
	public String SampleRate;
	public String ResponseDelayFir;
	public String Timeout;
	public String PlayDelay;
	public String InitTrackArgs;
	/**
	 * autoDetectConfig compares this with "s", ignoring case.
	 */
	public String _support_3675_only;
	public String MaxAmplitude;
	public String ResponseDelay;
	public String ResponsePreLength;
	public String PreLength;
	public String EndLength;
	/**
	 * loadConfigFromXml applies the config at once only when this is exactly "true".
	 */
	public String immediate;

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getFactory() {
		return factory;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getMinAmplitude() {
		return MinAmplitude;
	}

	public void setMinAmplitude(String minAmplitude) {
		MinAmplitude = minAmplitude;
	}

	public String getPCMBuffer() {
		return PCMBuffer;
	}

	public void setPCMBuffer(String pCMBuffer) {
		PCMBuffer = pCMBuffer;
	}

	public String getSampleRate() {
		return SampleRate;
	}

	public void setSampleRate(String sampleRate) {
		SampleRate = sampleRate;
	}

	public String getResponseDelayFir() {
		return ResponseDelayFir;
	}

	public void setResponseDelayFir(String responseDelayFir) {
		ResponseDelayFir = responseDelayFir;
	}

	public String getTimeout() {
		return Timeout;
	}

	public void setTimeout(String timeout) {
		Timeout = timeout;
	}

	public String getPlayDelay() {
		return PlayDelay;
	}

	public void setPlayDelay(String playDelay) {
		PlayDelay = playDelay;
	}

	public String getInitTrackArgs() {
		return InitTrackArgs;
	}

	public void setInitTrackArgs(String initTrackArgs) {
		InitTrackArgs = initTrackArgs;
	}

	public String get_support_3675_only() {
		return _support_3675_only;
	}

	public void set_support_3675_only(String _support_3675_only) {
		this._support_3675_only = _support_3675_only;
	}

	public String getMaxAmplitude() {
		return MaxAmplitude;
	}

	public void setMaxAmplitude(String maxAmplitude) {
		MaxAmplitude = maxAmplitude;
	}

	public String getResponseDelay() {
		return ResponseDelay;
	}

	public void setResponseDelay(String responseDelay) {
		ResponseDelay = responseDelay;
	}

	public String getResponsePreLength() {
		return ResponsePreLength;
	}

	public void setResponsePreLength(String responsePreLength) {
		ResponsePreLength = responsePreLength;
	}

	public String getPreLength() {
		// "4" becomes "10" and stays so for later reads. "n", other text and null make
		// Integer.valueOf throw NumberFormatException, which is swallowed, so those values come
		// back unchanged.
		try {
			if (Integer.valueOf(PreLength) < 10) {
				PreLength = "10";
			}
		} catch (Exception e) {
			// ignore
		}
		return PreLength;
	}

	public void setPreLength(String preLength) {
		PreLength = preLength;
	}

	public String getEndLength() {
		return EndLength;
	}

	public void setEndLength(String endLength) {
		EndLength = endLength;
	}

	public String getImmediate() {
		return immediate;
	}

	public void setImmediate(String immediate) {
		this.immediate = immediate;
	}

}
