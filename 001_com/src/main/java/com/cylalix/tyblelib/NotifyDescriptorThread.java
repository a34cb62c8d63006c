/*
 * Writes the notification descriptor from its own thread and retries up to three times, polling
 * flags on the shared DeviceBLEApi that BleGattCallback updates. characteristicReady is set true
 * before each write and cleared by onDescriptorWrite, while a successful write sets
 * servicesDiscovered and ends the loop. A lost link or a null gatt stops it at once.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;
import android.util.Log;

public class NotifyDescriptorThread extends Thread {

    public final BluetoothGattDescriptor descriptor;
    public final BleGattCallback callback;

    public NotifyDescriptorThread(BleGattCallback bleGattCallback, BluetoothGattDescriptor descriptor) {
        callback = bleGattCallback;
        this.descriptor = descriptor;
    }

    @Override
    public void run() {
        DeviceBLEApi.setCharacteristicReady(callback.bleApi, false);
        int retryTimes = 3;
        while (!DeviceBLEApi.isServicesDiscovered(callback.bleApi) && retryTimes > 0) {
            DeviceBLEApi.setCharacteristicReady(callback.bleApi, true);
            if (DeviceBLEApi.isConnectedState(callback.bleApi) && DeviceBLEApi.getGatt(callback.bleApi) != null) {
                DeviceBLEApi.getGatt(callback.bleApi).writeDescriptor(descriptor);
                long startTime = SystemClock.elapsedRealtime();
                // Busy-waits without sleeping until the callback clears the flag, 4000 ms pass, or
                // the link or gatt goes away. A timeout still uses up one of the three attempts.
                while (DeviceBLEApi.isCharacteristicReady(callback.bleApi)) {
                    if (SystemClock.elapsedRealtime() - startTime > 4000) {
                        Log.d(DeviceBLEApi.getTag(callback.bleApi), "连接的时候等待writeDescriptor回复超时");
                        break;
                    } else if (!DeviceBLEApi.isConnectedState(callback.bleApi) || DeviceBLEApi.getGatt(callback.bleApi) == null) {
                        break;
                    }
                }

                retryTimes--;
            } else {
                break;
            }

        }

    }

}
