/*
 * Holds one device's audio-channel tuning as a Serializable bean that is cached to disk and
 * applied to an AudioAgent. Most settings are kept as strings and parsed only when used, so a
 * value can stay unset or carry a marker such as "n". Fields are public and also have getters and
 * setters. BeanUtil copies the fields directly by name and type, while AgentUtil reads them
 * through the getters. The getter for PreLength also rewrites the stored value.
 */
package com.cylalix.audio.manage.model;

import java.io.Serializable;

/**
 * The field names and declared types are part of the contract with BeanUtil.copy, which matches
 * fields by exact name and type name. Renaming a field, or changing String to int, silently stops
 * that field from being copied.
 */
public class MobileConfig implements Serializable{
	
	/**
	 * ConfigUtils stores instances with ObjectOutputStream. If this value changes, files written
	 * earlier fail to deserialize, and readConfig then returns null.
	 */
	public static final long serialVersionUID = 1010403841977757401L;
	//设备类型
	public String deviceType;
	//设备厂家
	public String factory;
	//型号 
	public String model;
	//最小幅值
	public String MinAmplitude;
	//pcm的缓存区大小
	public String PCMBuffer;
	//音频播放采样频率
	public String SampleRate;
	public String ResponseDelayFir;
	//超时时间
	public String Timeout;
	//发送接收数据延迟
	public String PlayDelay;
	public String InitTrackArgs;
	public String _support_3675_only;
	//最大幅值解码时间
	public String MaxAmplitude;
	//响应延迟
	public String ResponseDelay;
	//响应前置长度
	public String ResponsePreLength;
	//前置长度
	public String PreLength;
	//后置长度
	public String EndLength;
	//波特率
	public int Baudrate;
	public String immediate;
	public String targetClass;
	public String configClass;
	public String mobileConfigClass;
	//是否使用默认SDK
	public boolean defaultSDK;
	
	/**
	 * When this flag is true, AgentUtil.initDriver skips the baudrate change, the amplitude floor
	 * and runnableConfigs. The agent then keeps the values it set up itself.
	 */
	public boolean isDefaultSDK() {
		return defaultSDK;
	}
	public void setDefaultSDK(boolean defaultSDK) {
		this.defaultSDK = defaultSDK;
	}
	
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
	/**
	 * AgentUtil.runnableConfigs parses this with Integer.valueOf unless it is null or "n". Any
	 * other non-numeric text makes that call throw.
	 */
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
	/**
	 * Clamps small values upward and writes the result back into the field, so the getter changes
	 * the object. For example, "5" parses to 5, which is below 10, so PreLength becomes "10" and
	 * "10" is returned.
	 */
	public String getPreLength() {
		try {
			int len = Integer.valueOf(PreLength);
			if(len < 10){
				PreLength = "10";
			}
		}catch(Exception e) {
			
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
	public String getTargetClass() {
		return targetClass;
	}
	public void setTargetClass(String targetClass) {
		this.targetClass = targetClass;
	}
	public String getConfigClass() {
		return configClass;
	}
	public void setConfigClass(String configClass) {
		this.configClass = configClass;
	}
	public String getMobileConfigClass() {
		return mobileConfigClass;
	}
	public void setMobileConfigClass(String mobileConfigClass) {
		this.mobileConfigClass = mobileConfigClass;
	}
	/**
	 * Baudrate is a primitive int, so an unset value reads as 0 rather than null. AgentUtil passes
	 * it to changeBaudrate without a check.
	 */
	public int getBaudrate() {
		return Baudrate;
	}
	public void setBaudrate(int baudrate) {
		Baudrate = baudrate;
	}
	@Override
	public String toString() {
		// Reads the fields directly rather than through the getters. PreLength therefore shows its
		// stored text, which is clamped only if getPreLength ran earlier.
		return "MobileConfig [deviceType=" + deviceType + ", factory="
				+ factory + ", model=" + model + ", MinAmplitude="
				+ MinAmplitude + ", PCMBuffer=" + PCMBuffer + ", SampleRate="
				+ SampleRate + ", ResponseDelayFir=" + ResponseDelayFir
				+ ", Timeout=" + Timeout + ", PlayDelay=" + PlayDelay
				+ ", InitTrackArgs=" + InitTrackArgs + ", _support_3675_only="
				+ _support_3675_only + ", MaxAmplitude=" + MaxAmplitude
				+ ", ResponseDelay=" + ResponseDelay + ", ResponsePreLength="
				+ ResponsePreLength + ", PreLength=" + PreLength
				+ ", EndLength=" + EndLength + ", Baudrate=" + Baudrate
				+ ", immediate=" + immediate + ", targetClass=" + targetClass
				+ ", configClass=" + configClass + ", mobileConfigClass="
				+ mobileConfigClass + ", defaultSDK=" + defaultSDK + "]";
	}
	
}
