/*
 * Callbacks through which results of device operations are reported, covering connection, display,
 * keys and MAC, card reading and APDU exchange, user input and events, plus one error callback
 * that takes a code and a message. None of them has a default body, so an implementing class must
 * define every method.
 */
package com.cylalix.huaxinsmart.api;

import java.util.HashMap;

public interface ICallBackPosInterface {

    //监听连接状态
    void onConnectedDevice(boolean result);

    //断开连接
    void onDisconnectedDevice(boolean result);

    //展示结果
    void onDisplay(boolean result);

    //工作密钥结果
    void onUpdateWorkingKey(boolean[] result);

    void onUpdateMac(String result);

    void onUpdateMainKey(boolean result);

    //刷卡结果
    void onSwipeCard(HashMap result);

    //输入PinBlock结果
    void onPinBlock(String result);

    //复位结果
    void onResetCard(String result);

    //上电
    void onOpenCard(boolean result);

    //卡片下电
    void onCloseCard(boolean result);

    void onTransCommand(String result);

    void onWaitEvent(HashMap result);

    void onInputAmount(String result);

    void onInput(String result);

    void onWaitInput(String result);

    //错误信息结果
    void onReceiveError(String code, String errorInfo);

}
