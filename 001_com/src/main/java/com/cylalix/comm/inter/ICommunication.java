/*
 * Declares the calls shared by the facade and every transport. init takes a context and driver
 * parameters. connect opens a link to a device. transCommand exchanges one command and its reply.
 * cancel stops a waiting exchange. disConnect closes the link. callMethod invokes a method
 * reflectively.
 */
package com.cylalix.comm.inter;

/**
 * Common contract of the facade {@code AndroidDeviceApi} and every transport behind it
 * (audio jack, Bluetooth, BLE, USB).
 *
 * @param <T> result of init
 * @param <V> context handed to init
 * @param <D> init parameters and the device handed to connect
 */
public interface ICommunication<T, V, D> {

    T init(V context, D... params);

    boolean connect(D device);

    boolean disConnect();

    /** Sends cmd[0..cmdLen) and copies the reply into resp; returns the reply length or a negative error code. */
    int transCommand(byte[] cmd, int cmdLen, byte[] resp, long timeout);

    boolean cancel();

    /** args: method name, target (object, class or class name), the arguments, their types. */
    Object callMethod(Object[] args);
}
