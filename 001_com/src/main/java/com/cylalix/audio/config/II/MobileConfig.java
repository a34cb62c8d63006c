package com.cylalix.audio.config.II;

/**
 * 音频配置参数数据模型类
 * 存储Dovila音频设备的各种配置参数，包括音频缓冲、采样率、延迟等设置
 */
public class MobileConfig {
	public String deviceType;      // 设备类型
	public String factory;         // 厂商
	public String model;           // 型号
	/**
	 * All values are held as strings. DovilaConfig treats "n" as unset and parses anything else
	 * with Integer.valueOf, so other values must be decimal ints.
	 */
	public String MinAmplitude;    // 最小可用振幅
	public String MaxAmplitude;    // 最大振幅
	public String PCMBuffer;       // PCM缓冲区大小
	public String InitTrackArgs;   // 初始化轨道参数
	public String SampleRate;      // 采样率
	public String ResponseDelayFir;// 首次响应延迟
	public String ResponseDelay;   // 响应延迟
	public String ResponsePreLength;// 响应前长度
	public String Timeout;         // 超时时间
	public String PlayDelay;       // 播放延迟
	/**
	 * DovilaConfig compares this with "s", ignoring case, and reads it only from the 14700 config.
	 */
	public String _support_3675_only; // 3675模式支持标识
	/**
	 * A config loaded from a string is applied at once only when this is exactly "true".
	 */
	public String immediate;       // 是否立即生效标识
	public String PreLength;       // 前置数据长度
	public String EndLength;       // 尾部数据长度

	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String type) {
		this.deviceType = type;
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
	 * 获取最小可用振幅
	 * @return 最小可用振幅值
	 */
	public String getMinAmplitude() {
		return MinAmplitude;
	}

	/**
	 * 设置最小可用振幅
	 * @param minAmplitude 最小可用振幅值
	 */
	public void setMinAmplitude(String minAmplitude) {
		this.MinAmplitude = minAmplitude;
	}

	/**
	 * 获取PCM缓冲区大小
	 * @return PCM缓冲区大小
	 */
	public String getPCMBuffer() {
		return PCMBuffer;
	}

	/**
	 * 设置PCM缓冲区大小
	 * @param pcmBuffer PCM缓冲区大小
	 */
	public void setPCMBuffer(String pcmBuffer) {
		this.PCMBuffer = pcmBuffer;
	}

	/**
	 * 获取采样率
	 * @return 采样率
	 */
	public String getSampleRate() {
		return SampleRate;
	}

	/**
	 * 设置采样率
	 * @param sampleRate 采样率（如44100）
	 */
	public void setSampleRate(String sampleRate) {
		this.SampleRate = sampleRate;
	}

	/**
	 * 获取首次响应延迟
	 * @return 首次响应延迟值
	 */
	public String getResponseDelayFir() {
		return ResponseDelayFir;
	}

	/**
	 * 设置首次响应延迟
	 * @param responseDelayFir 首次响应延迟值
	 */
	public void setResponseDelayFir(String responseDelayFir) {
		this.ResponseDelayFir = responseDelayFir;
	}

	/**
	 * 获取超时时间
	 * @return 超时时间（毫秒）
	 */
	public String getTimeout() {
		return Timeout;
	}

	/**
	 * 设置超时时间
	 * @param timeout 超时时间
	 */
	public void setTimeout(String timeout) {
		this.Timeout = timeout;
	}

	/**
	 * 获取播放延迟
	 * @return 播放延迟值
	 */
	public String getPlayDelay() {
		return PlayDelay;
	}

	/**
	 * 设置播放延迟
	 * @param playDelay 播放延迟值
	 */
	public void setPlayDelay(String playDelay) {
		this.PlayDelay = playDelay;
	}

	/**
	 * 获取初始化轨道参数
	 * @return 初始化轨道参数
	 */
	public String getInitTrackArgs() {
		return InitTrackArgs;
	}

	/**
	 * 设置初始化轨道参数
	 * @param initTrackArgs 初始化轨道参数
	 */
	public void setInitTrackArgs(String initTrackArgs) {
		this.InitTrackArgs = initTrackArgs;
	}
	public String get_support_3675_only() {
		return _support_3675_only;
	}
	public void set_support_3675_only(String state) {
		this._support_3675_only = state;
	}

	/**
	 * 获取最大振幅
	 * @return 最大振幅值
	 */
	public String getMaxAmplitude() {
		return MaxAmplitude;
	}

	/**
	 * 设置最大振幅
	 * @param maxAmplitude 最大振幅值
	 */
	public void setMaxAmplitude(String maxAmplitude) {
		this.MaxAmplitude = maxAmplitude;
	}

	/**
	 * 获取响应延迟
	 * @return 响应延迟值
	 */
	public String getResponseDelay() {
		return ResponseDelay;
	}

	/**
	 * 设置响应延迟
	 * @param responseDelay 响应延迟值
	 */
	public void setResponseDelay(String responseDelay) {
		this.ResponseDelay = responseDelay;
	}

	/**
	 * 获取响应前长度
	 * @return 响应前长度值
	 */
	public String getResponsePreLength() {
		return ResponsePreLength;
	}

	/**
	 * 设置响应前长度
	 * @param responsePreLength 响应前长度值
	 */
	public void setResponsePreLength(String responsePreLength) {
		this.ResponsePreLength = responsePreLength;
	}

	/**
	 * 获取前置长度，自动补齐最小值为10
	 * @return 前置长度值
	 */
	public String getPreLength() {
		// Reading this value raises anything below 10 to "10" and stores the change, so "4"
		// becomes "10" while "25" stays. A value that fails to parse, such as "n" or null, is
		// returned unchanged.
		try {
			if (Integer.valueOf(PreLength).intValue() < 10)
				PreLength = "10";
		} catch (Exception localException){}
		return PreLength;
	}

	/**
	 * 设置前置长度
	 * @param preLength 前置长度值
	 */
	public void setPreLength(String preLength) {
		this.PreLength = preLength;
	}

	/**
	 * 获取尾部数据长度
	 * @return 尾部数据长度值
	 */
	public String getEndLength() {
		return EndLength;
	}

	/**
	 * 设置尾部数据长度
	 * @param endLength 尾部数据长度值
	 */
	public void setEndLength(String endLength) {
		this.EndLength = endLength;
	}

	/**
	 * 获取是否立即生效标识
	 * @return 立即生效标识（"true"/"false"）
	 */
	public String getImmediate() {
		return immediate;
	}

	/**
	 * 设置是否立即生效标识
	 * @param immediate 立即生效标识
	 */
	public void setImmediate(String immediate) {
		this.immediate = immediate;
	}
	
	
}
