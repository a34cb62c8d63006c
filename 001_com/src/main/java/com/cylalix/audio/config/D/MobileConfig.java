/*
 * Holds one device configuration as strings, one field per setting, read and written through plain
 * getters and setters. DovilaConfig treats the value "n" as "leave unchanged" and parses other
 * values as integers. Only getPreLength adds behaviour: it raises small numeric pre-lengths to a
 * minimum of 10.
 */
package com.cylalix.audio.config.D;

/**
 * Fields are public and start null, so code that reads PreLength directly bypasses the minimum
 * that getPreLength applies.
 */
public class MobileConfig {
    public String MinAmplitude;
    public String PCMBuffer;
    public String SampleRate;
    public String Timeout;
    public String PlayDelay;
    public String InitTrackArgs;
    /**
     * detectAndConfig compares this case-insensitively with "s" to decide whether the 3675
     * fallback is allowed.
     */
    public String _support_3675_only;
    public String MaxAmplitude;
    public String PreLength;
    public String EndLength;
    public String ResponseDelayFir;
    public String factory;
    public String ResponseDelay;
    public String ResponsePreLength;
    public String model;
    public String deviceType;
    public String immediate;

    public MobileConfig() {
    }

    public String getDeviceType() {
        return this.deviceType;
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
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getMinAmplitude() {
        return this.MinAmplitude;
    }

    public void setMinAmplitude(String minAmplitude) {
        this.MinAmplitude = minAmplitude;
    }

    public String getPCMBuffer() {
        return this.PCMBuffer;
    }

    public void setPCMBuffer(String pcmBuffer) {
        this.PCMBuffer = pcmBuffer;
    }

    public String getSampleRate() {
        return this.SampleRate;
    }

    public void setSampleRate(String sampleRate) {
        this.SampleRate = sampleRate;
    }

    public String getResponseDelayFir() {
        return this.ResponseDelayFir;
    }

    public void setResponseDelayFir(String responseDelayFir) {
        this.ResponseDelayFir = responseDelayFir;
    }

    public String getTimeout() {
        return this.Timeout;
    }

    public void setTimeout(String timeout) {
        this.Timeout = timeout;
    }

    public String getPlayDelay() {
        return this.PlayDelay;
    }

    public void setPlayDelay(String playDelay) {
        this.PlayDelay = playDelay;
    }

    public String getInitTrackArgs() {
        return this.InitTrackArgs;
    }

    public void setInitTrackArgs(String initTrackArgs) {
        this.InitTrackArgs = initTrackArgs;
    }

    public String get_support_3675_only() {
        return this._support_3675_only;
    }

    public void set_support_3675_only(String supportFlag) {
        this._support_3675_only = supportFlag;
    }

    public String getMaxAmplitude() {
        return this.MaxAmplitude;
    }

    public void setMaxAmplitude(String maxAmplitude) {
        this.MaxAmplitude = maxAmplitude;
    }

    public String getResponseDelay() {
        return this.ResponseDelay;
    }

    public void setResponseDelay(String responseDelay) {
        this.ResponseDelay = responseDelay;
    }

    public String getResponsePreLength() {
        return this.ResponsePreLength;
    }

    public void setResponsePreLength(String responsePreLength) {
        this.ResponsePreLength = responsePreLength;
    }

    /**
     * Parses PreLength and, when it is below 10, rewrites the field itself to "10", so later reads
     * see the raised value. For example, "5" becomes "10" and "25" is returned unchanged.
     * Non-numeric values such as "n", and null, make parsing throw; the exception is swallowed and
     * the stored value is returned as it is.
     */
    public String getPreLength() {
        try {
            int preLength = Integer.valueOf(this.PreLength).intValue();
            if (preLength < 10) {
                this.PreLength = "10";
            }
        } catch (Exception exception) {
        }

        return this.PreLength;
    }

    public void setPreLength(String preLength) {
        this.PreLength = preLength;
    }

    public String getEndLength() {
        return this.EndLength;
    }

    public void setEndLength(String endLength) {
        this.EndLength = endLength;
    }

    /**
     * DovilaConfig.applyConfigXml applies a config at once only when this equals "true" exactly,
     * case included.
     */
    public String getImmediate() {
        return this.immediate;
    }

    public void setImmediate(String immediate) {
        this.immediate = immediate;
    }
}
