/*
 * Holds the audio settings for one device model, which the SAX handler fills with raw element
 * text. Every value is kept as an unparsed String, so callers do the conversion. getPreLength is
 * the only accessor with logic: it enforces a lower bound on numeric values.
 */
package com.cylalix.audio.config.I;

public class MobileConfig {
    /**
     * Filled from the "deviceType" and "factory" child elements; both are null if the entry omits
     * them.
     */
    public String deviceType;
    public String factory;
    // 手机型号
    public String model;
    // 静默电平
    public String MinAmplitude;
    // PCM数据取样定义
    public String PCMBuffer;
    // 采样频率定义
    public String SampleRate;
    // 音频输出延时
    public String ResponseDelayFir;
    // 设置超时
    public String Timeout;
    // 数字信号的输出延迟
    public String PlayDelay;
    // 初始化音轨的参数
    public String InitTrackArgs;
    // 是否只支持3675
    public String _support_3675_only;
    // 设置最大数据点
    public String MaxAmplitude;
    // 录制的响应延迟
    public String ResponseDelay;
    // 数字信号切割时,需要往前偏移的点
    public String ResponsePreLength;
    // 静默电平数据,往前偏移
    public String PreLength;
    // 静默电平数据,往后偏移
    public String EndLength;
    // 立即生效
    public String immediate;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getFactory() {
        return this.factory;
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
        // The getter itself rewrites the field: "5" or "-3" becomes "10" and stays "10" for later
        // reads, while "25" is returned as is.
        try {
            int i = Integer.valueOf(PreLength);
            // values below 10 are raised to 10
            if (i < 10) {
                PreLength = "10";
            }
        } catch (Exception e) {
            // not a number: returned unchanged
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

    /**
     * Stays null unless an "immediate" element appeared inside the matching entry.
     */
    public String getImmediate() {
        return immediate;
    }

    public void setImmediate(String immediate) {
        this.immediate = immediate;
    }

}
