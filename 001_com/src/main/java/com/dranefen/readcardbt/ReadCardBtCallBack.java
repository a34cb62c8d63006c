/*
 * Declares the events a Bluetooth card-reader layer reports to its client: discovery start, stop
 * and found devices, connection success or failure, disconnection, failed reads, and reads
 * attempted while not connected.
 */
package com.dranefen.readcardbt;

import android.bluetooth.BluetoothDevice;

public interface ReadCardBtCallBack {

    /**
     * 当蓝牙广播时找到设备
     */
    public void onFoundDev(BluetoothDevice dev);

    /* 开始搜索 */
    public void onStartSearch();

    /* 停止搜索 */
    public void onStopSearch();

    /**
     * 读卡器连接成功
     */

    public void onConnectSuccess(BluetoothDevice dev);

    /**
     * 连接失败
     */
    public void onConnectFailed();

    /**
     * 当读卡器断开
     */
    public void onDisconnect();

    /**
     * 读卡失败的时候
     */
    public void onReadCardFailed();

    /**
     *当需要读卡但当前未完成连接
     */
    public void btNotConnect();
}
