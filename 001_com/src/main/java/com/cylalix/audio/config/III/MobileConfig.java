/*
 * Holds one device's audio settings as raw strings, which MobileConfigHandler fills from the XML
 * child elements of a matching entry. No value is parsed or checked on write, so callers convert
 * each string themselves. Getters return fields as stored, except getPreLength. getPreLength
 * raises a numeric value below 10 to "10" and writes that back into the field, so the first read
 * changes the object. The fields are public, so reading PreLength directly skips that floor.
 */
package com.cylalix.audio.config.III;

public class MobileConfig {
	
	public String deviceType;
	
	public String factory;
	
	public String model;
	
	/**
	 * Fields keep the capitalised names of the XML elements they come from, and each setter
	 * assigns the bare field name.
	 */
	public String MinAmplitude;
	
	public String PCMBuffer;
	
	public String SampleRate;
	
	public String ResponseDelayFir;

	public String Timeout;
	
	public String PlayDelay;
	
	public String InitTrackArgs;
	
	public String _support_3675_only;

	public String MaxAmplitude;
	
	public String ResponseDelay;
	
	public String ResponsePreLength;
	
	public String PreLength;
	
	public String EndLength;
	
	/**
	 * Set only from an immediate element nested inside the matching mobile entry, so it stays null
	 * when that element is absent.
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
		// Enforce a minimum pre-length of 10; non-numeric values are returned unchanged
		try {
			// For example, "7" is replaced by "10" and "12" stays as it is. A null or non-numeric
			// value such as "abc" makes Integer.valueOf throw NumberFormatException, which the
			// empty catch swallows.
			if (Integer.valueOf(PreLength) < 10){
				PreLength = "10";
			}
		} catch (Exception e) {
		}
		return PreLength;
	}

	/**
	 * Stores any value as given, including one below 10; the floor is applied only when
	 * getPreLength is called.
	 */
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
