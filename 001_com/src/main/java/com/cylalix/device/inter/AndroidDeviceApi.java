/*
 * Wraps one concrete ICommunication backend, picked by the first driver argument, and forwards
 * every later call to it. init drops any previous backend through disConnect before choosing a new
 * one, so it must run first. Until then, or after a failed init, connect, cancel and disConnect
 * return false and transCommand returns NOT_INIT_ERROR.
 */
package com.cylalix.device.inter;

import android.content.Context;
import android.os.Build;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.audio.manage.AudioManager_ICBC;
import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.comm.inter.ICommunication;
import com.cylalix.tyblelib.DeviceBLEApi;
import com.cylalix.usb.manage.USBManage;

public class AndroidDeviceApi<T, V, D> implements ICommunication<Boolean,Context,Object> {
    public static int NOT_INIT_ERROR = -15;

    public ICommunication<Boolean, Context, Object> target = null;
    public Context context = null;

    public static void main(String[] args) {

    }

    //driver:usb 等
    @Override
    public Boolean init(Context context,Object ...driver) {
        // The old backend is disconnected and cleared even if the new driver turns out to be empty
        // or unknown, leaving the wrapper uninitialised.
        if(target != null){
            target.disConnect();
            target = null;
        }

        this.context = context;
        if(driver == null || driver.length == 0){
            return false;
        }
        // The ICBC audio variant is used only when the second argument equals "ICBC_DRIVER";
        // otherwise the default AudioManager is used. Audio and BLE backends get "" as their
        // driver, while Bluetooth and USB get the whole driver array.
        if("AudioDevice".equals(driver[0])){
            if(driver.length >= 2){
                Object type = driver[1];
                if(type != null && type.equals("ICBC_DRIVER")){
                    target = new AudioManager_ICBC();
                }
            }
            if(target == null) {
                target = new AudioManager<>();
            }
            return target.init(context,"");
        }else if("BlueToothDevice".equals(driver[0])){
            target = new BlueToothManage<>();
            return target.init(context,driver);
        }else if("BleDevice".equals(driver[0])){
            int sdkVersion = Build.VERSION.SDK_INT;
            String release = Build.VERSION.RELEASE;
            System.out.println("检测到Android SDK版本号:"+sdkVersion+"\n系统版本:"+release);
            // BLE needs API level 18 or higher; on SDK 17, for example, init returns false and
            // target stays null.
            if(sdkVersion < 18){
                System.out.println("当前系统版本不支持BLE");
                return false;
            }
            target = new DeviceBLEApi();
            return target.init(context,"");

        }else if("USBDevice".equals(driver[0])){
            target = new USBManage<>();
            return target.init(context,driver);
        }

        // An unrecognised driver name leaves target null.
        return false;
    }

    @Override
    public boolean connect(Object device) {
        if(target != null){
            return target.connect(device);
        }
        return false;
    }

    @Override
    public boolean disConnect() {
        if(target != null){
            return target.disConnect();
        }
        return false;
    }

    @Override
    public int transCommand(byte[] command, int commandLen, byte[] response, long timeout) {
        if (target != null) {
            return target.transCommand(command, commandLen, response, timeout);
        }

        return NOT_INIT_ERROR;
    }

    @Override
    public boolean cancel() {
        if(target != null){
            return target.cancel();
        }
        return false;
    }

    @Override
    public Object callMethod(Object[] args) {
        if(target != null){
            return target.callMethod(args);
        }
        // When no backend is set, this returns Boolean false rather than null.
        return false;
    }


    /**
     * Returns null before a successful backend selection.
     */
    public Object getDelegate(){
        return target;
    }
}
