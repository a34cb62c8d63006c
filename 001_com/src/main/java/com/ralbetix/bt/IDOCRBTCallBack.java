/*
 * Declares the four notices a listener gets when connecting to or disconnecting from the Bluetooth
 * reader succeeds or fails.
 */
package com.ralbetix.bt;

/**
 * Connection events of the Bluetooth reader, handed on by mpos.DeviceDelegate and
 * mpos.BlueToothDeviceReceiver.
 */
public interface IDOCRBTCallBack {

    public void onConnectSuccess();

    public void onConnectFailed();

    public void onDisconnect();

    public void onDisconnectFailed();
}
