/*
 * Forwards the device library's connection and disconnection results to an IDOCRBTCallBack,
 * choosing the success or failure callback by the boolean flag. Working-key, MAC, card-reading,
 * waiting and error events are received but produce no callback.
 */
package com.ralbetix.bt.mpos;

import com.ralbetix.bt.IDOCRBTCallBack;
import com.cylalix.tymposapi.IDeviceDelegate;

import java.util.HashMap;

public class DeviceDelegate implements IDeviceDelegate {

    public IDOCRBTCallBack midBTcallback;

    public DeviceDelegate(IDOCRBTCallBack btCb) {
        this.midBTcallback = btCb;
    }
    @Override
    public void onConnectedDevice(boolean b) {
        // true maps to onConnectSuccess and false to onConnectFailed; the callback given to the
        // constructor is dereferenced here, so it must not be null.
        if(b) {

            midBTcallback.onConnectSuccess();

        }else{
            midBTcallback.onConnectFailed();
        }
    }

    @Override
    public void onDisconnectedDevice(boolean b) {
        // Same split for disconnection: true reports onDisconnect, false reports
        // onDisconnectFailed.
        if (b) {
            midBTcallback.onDisconnect();
        } else {
            midBTcallback.onDisconnectFailed();
        }
    }

    /**
     * Empty bodies from here on: these events are accepted and ignored.
     */
    @Override
    public void onUpdateWorkingKey(boolean[] workingKeyResults) {

    }
    @Override
    public void onGetMacWithMKIndex(byte[] mac) {

    }


    @Override
    public void onReadCard(HashMap hashMap) {

    }


    @Override
    public void onReadCardData(HashMap returnValue) {

    }

    @Override
    public void onDownGradeTransaction(HashMap hashMap) {

    }


    @Override
    public void onWaitingcard() {

    }


    @Override
    public void onHandleError(HashMap returnValue) {

    }
}
