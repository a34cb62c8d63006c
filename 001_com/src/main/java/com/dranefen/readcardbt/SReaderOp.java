/*
 * Defines the operations a Bluetooth card reader offers to its client: setup with a
 * ReadCardBtCallBack and release, device discovery, connecting and disconnecting, raw APDU
 * exchange, and queries for serial number, name, address, versions, battery level and UUID.
 */
package com.dranefen.readcardbt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Set;

public interface SReaderOp  {

    /**
     * Takes the callback through which the reader later reports discovery, connection and read
     * events.
     */
    boolean init(Context ctx, ReadCardBtCallBack btCallBack1);

    /**
     * 释放读卡器资源
     */
    public void release();

    /**
     * 开始搜索蓝牙
     */
    Set<BluetoothDevice> startDiscovery();

    /**
     * 取消搜索蓝牙
     */
    void cancelDiscovery();

    /* 连接蓝牙 */
    boolean connect(BluetoothDevice dev);

    /* 断开连接 */
    void disConnect();

    /* 蓝牙是否可用 */
    boolean isEnabled();

    boolean isConnect(BluetoothDevice dev);

    // ////////////////////////////// 业务指令相关
    // /////////////////////////////////////////////

    /**
     * 发送APDU指令
     */
    byte[] sendApdu(byte[] apdu);


    /**
     * 关闭天线
     */
    void closeAntenna();

    /**
     * 直接读取SN
     */
    String getSN();

    /**
     * 获取蓝牙名称
     */
    String getBTName();

    /**
     * 获取蓝牙地址
     */
    String getBTMAC();

    /**
     * 获取软件版本号
     */
    String getSoftVersion();

    /**
     * 获取硬件版本号
     */
    String getHardVersion();

    /**
     * 获取电量信息
     */
    int getBatteryLevel();

    /**
     * 设置蓝牙关闭
     */
    String setCloseDevice();

    /**
     * 获取UUID
     */
    String getUUID();

    /**
     * A second APDU exchange beside sendApdu, with the same byte array in and out.
     */
    byte[] sendApdu_A(byte[] apdu);
}
