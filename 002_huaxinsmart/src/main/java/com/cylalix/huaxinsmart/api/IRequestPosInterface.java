package com.cylalix.huaxinsmart.api;

import java.util.HashMap;

/**
 * Blocking requests to the POS device. Each returns its result directly, with the same type the
 * matching ICallBackPosInterface method receives. The card methods take a cardType int and the
 * waiting methods take their own timeout values, which are passed on as given. cancel takes no
 * arguments and returns nothing.
 */
public interface IRequestPosInterface {

    /**
     * 初始化方法
     * @param initParams
     * @return
     */
    public boolean initDevice(String initParams);
    /**
     * 连接设备
     * @param address
     */
    boolean connectDevice(String address);

    /**
     * 检查是否已连接设备
     * @return
     */
    boolean isConnected();

    /**
     * 断开设备
     */
    boolean disConnectDevice();

    /**
     * 获取版本信息
     */
    String getVersion();


    /**
     * 蜂鸣器
     */
    void beep();

    /**
     * 显示器显示一行指定的字符串
     * @param lineIndex
     * @param offset
     * @param str
     * @return
     */
    boolean display(int lineIndex,int offset, String str,boolean isClear);


    /**
     * 加载工作密钥
     */
    boolean[] setWorkingKey(byte[] terminalTransportKey, byte[] pinKey, byte[] macKey);

    /**
     * 获取设备SN号
     * @return
     */
    String getDeviceSN();

    /**
     * 获取CSN号
     * @return
     */
    String getCSN();

    //==================================IC=========================================================

    /**
     * 确认交易
     * @return
     */
    boolean confirmTransaction();

    /**
     * 计算MAC。
     * @param keyIndex key 索引值
     * @param macBuf  数据缓存
     */
    String getMacWithMKIndex(int keyIndex, byte[] macBuf);

    /**
     * @param mainKey
     * @return
     */
    boolean updateMainKey(byte[] mainKey);

    /**
     *
     * @param cardType 卡片类型
     * @param timeout  超时时间
     * @return
     */
    HashMap swipeCard(int cardType, long timeout);

    /**
     *
     * @param pan  PAN
     * @param panEncryptType  PAN 加密类型
     * @return
     */
    String pinBlock(String pan, String panEncryptType);

    /**
     * 卡片复位，ATR 返回
     * @param cardType
     * @return
     */
    String resetCard(int cardType);

    /**
     * 卡片上电
     * @param cardType
     * @return
     */
    boolean openCard(int cardType);

    /**
     * 卡片下电
     * @param cardType
     * @return
     */
    boolean closeCard(int cardType);

    /**
     * 卡片指令交换。
     */
    String transCommand(byte[] apdu, long timeout);


    /**
     * 等待设备事件
     * @return
     */
    HashMap waitEvent(boolean checkUploadState,boolean magCardSwipe,boolean rfOnLine,long timeOut);


    /**
     * 金额输入。
     */
    String inputAmount(String amount,long timeout);

    /**
     * 字符串输入
     */
    String input(String maxLen,long timeout);

    /**
     * 等待输入
     */
    String waitInput(byte[] timeOut,long afterInputResp);

    /**
     * 取消输入
     */
    void cancel();

}
