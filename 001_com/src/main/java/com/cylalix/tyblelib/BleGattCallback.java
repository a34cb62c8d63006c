/*
 * Receives Android GATT events for one DeviceBLEApi and records their effects through that class's
 * static accessors. A connect starts service discovery. Discovery picks the read and write
 * characteristics named in UuidConfig and starts a NotifyDescriptorThread; servicesDiscovered
 * becomes true once the descriptor write succeeds. Notifications go to onDataReceived, which skips
 * waiting frames, gathers one reply frame into the shared response array and sets responseReceived
 * when the announced length is reached. Write completions clear writePending, and disconnects
 * reset the connection flags.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.tyblelib.configs.UuidConfig;
import com.cylalix.tyblelib.utils.CcidFrames;
import com.cylalix.tyblelib.utils.HexBytesUtils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * GATT回调函数<br>
 *
 */
public class BleGattCallback extends BluetoothGattCallback {

    /**
     * All connection and reply state lives in this object, and every callback touches it only
     * through DeviceBLEApi's static accessors; NotifyDescriptorThread reaches it through this
     * field.
     */
    public final DeviceBLEApi bleApi;

    public BleGattCallback(DeviceBLEApi bleApi) {
        this.bleApi = bleApi;
    }

    /**
     * Reassembles one reply from notification chunks. A reply starts with a 10-byte header whose
     * bytes 1 to 4 hold the data length, so the first chunk sizes the response array to that
     * length plus 10, and later chunks are appended at receivedCount. Example: a header announcing
     * 25 data bytes gives a 35-byte array; chunks of 20 and 15 bytes bring receivedCount to 35, 35
     * - 10 == 25, and the 25 bytes after the header are copied into responseBuffer. responseLength
     * and receivedCount are not reset here, so they must be zero before a new reply begins.
     */
    private void onDataReceived(byte[] buf, int length) {
        Log.d(DeviceBLEApi.getTag(bleApi),
                "收到数据:" + HexBytesUtils.bytesToHexString(buf));

        // 如果收到的是等待帧
        while (length > 10 && buf[0] == (byte) 0x80 && buf[7] == (byte) 0x80) {
            Log.d(DeviceBLEApi.getTag(bleApi), "收到等待帧!");
            DeviceBLEApi.setWriteStartTime(bleApi, SystemClock.elapsedRealtime());
            length -= 10;
            System.arraycopy(buf, 10, buf, 0, length);
        }
        if (length == 10 && buf[0] == (byte) 0x80 && buf[7] == (byte) 0x80) {
            Log.d(DeviceBLEApi.getTag(bleApi), "收到等待帧!");
            DeviceBLEApi.setWriteStartTime(bleApi, SystemClock.elapsedRealtime());
            return;
        } else if (length == 10 && buf[0] == (byte) 0x81) {// 卡终止帧
            Log.d(DeviceBLEApi.getTag(bleApi), "收到停止帧!");
            // The slot-status frame is the whole answer (cancel reads it): kept with its header.
            DeviceBLEApi.setResponse(bleApi, Arrays.copyOf(buf, 10));
            DeviceBLEApi.setResponseLength(bleApi, 10);
            // responseBuffer shares the same 10-byte array as response, and responseReceived is
            // set only after both are filled.
            DeviceBLEApi.setResponseBuffer(bleApi, DeviceBLEApi.getResponse(bleApi));
            DeviceBLEApi.setResponseReceived(bleApi, true);
            return;
        }
        // no waiting frame received.
        if (DeviceBLEApi.getResponseLength(bleApi) == 0) {
            int dataLength = length >= 5 ? CcidFrames.parseDataLength(buf) : -1;
            // The upper bound keeps dataLength + 10 from overflowing int. A negative value covers
            // three cases: a chunk under 5 bytes, a first byte other than 0x80, and a length whose
            // top byte wraps the sum below zero.
            if (dataLength < 0 || dataLength > Integer.MAX_VALUE - 10) {
                Log.e(DeviceBLEApi.getTag(bleApi), "回复数据长度无效:" + dataLength);
                return;
            }
            DeviceBLEApi.setResponseLength(bleApi, dataLength);
            DeviceBLEApi.setResponse(bleApi, new byte[DeviceBLEApi.getResponseLength(bleApi) + 10]);
            Log.d(DeviceBLEApi.getTag(bleApi),
                    "收到的回复数据长度:"
                            + (DeviceBLEApi.getResponseLength(bleApi) + 10));
        }

        byte[] response = DeviceBLEApi.getResponse(bleApi);
        int receivedCount = DeviceBLEApi.getReceivedCount(bleApi);
        // A chunk that would run past the end of the array, or that arrives with no array
        // allocated, is dropped whole, and receivedCount stays unchanged.
        if (response == null || receivedCount < 0 || length > response.length - receivedCount) {
            Log.e(DeviceBLEApi.getTag(bleApi), "收到的数据超出回复数据长度");
            return;
        }
        System.arraycopy(buf, 0, response, receivedCount, length);
        DeviceBLEApi.addReceivedCount(bleApi, length);

        if (DeviceBLEApi.getReceivedCount(bleApi) - 10 == DeviceBLEApi.getResponseLength(bleApi)) {
            Log.d(DeviceBLEApi.getTag(bleApi),
                    "recevData:"
                            + HexBytesUtils.bytesToHexString(DeviceBLEApi.getResponse(bleApi)));
            // A reply announcing zero data bytes leaves responseBuffer as it was, and only
            // responseReceived is set.
            if (DeviceBLEApi.getResponseLength(bleApi) > 0) {
                DeviceBLEApi.setResponseBuffer(bleApi, new byte[DeviceBLEApi.getResponseLength(bleApi)]);
                System.arraycopy(DeviceBLEApi.getResponse(bleApi), 10, DeviceBLEApi.getResponseBuffer(bleApi), 0,
                        DeviceBLEApi.getResponseLength(bleApi));
                Log.d(DeviceBLEApi.getTag(bleApi),
                        "接收到设备返回:"
                                + HexBytesUtils.bytesToHexString(DeviceBLEApi.getResponseBuffer(bleApi)));
            }
            Log.d(DeviceBLEApi.getTag(bleApi), "数据接收完成");
            DeviceBLEApi.setResponseReceived(bleApi, true);
        }

    }

    /**
     * A successful connect calls discoverServices on the stored gatt, not the parameter, and marks
     * the link connected. A clean disconnect clears all flags, then closes and drops the stored
     * gatt. A connect that reports a failure status is only logged.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(DeviceBLEApi.getTag(bleApi), "onConnectionStateChange : " + status + "  newState : " + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(DeviceBLEApi.getTag(bleApi), "device connected.");
                DeviceBLEApi.getGatt(bleApi).discoverServices();
                DeviceBLEApi.setConnected(bleApi, true);
            } else {
                Log.d(DeviceBLEApi.getTag(bleApi), "operation completed failed.");
                Log.d(DeviceBLEApi.getTag(bleApi), "status:" + status);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(DeviceBLEApi.getTag(bleApi), "device disconnected.");
                DeviceBLEApi.setConnecting(bleApi, false);
                DeviceBLEApi.setConnected(bleApi, false);
                DeviceBLEApi.setServicesDiscovered(bleApi, false);
                DeviceBLEApi.getGatt(bleApi).close();
                DeviceBLEApi.setGatt(bleApi, null);
            } else {
                Log.d(DeviceBLEApi.getTag(bleApi), "operation completed failed.");
                // e.g. status 133: the link is gone, a connect waiting on it fails now.
                DeviceBLEApi.setConnected(bleApi, false);
                DeviceBLEApi.setConnectionFailed(bleApi, true);
            }
        }
    }

    /**
     * Characteristic UUIDs are compared as strings, ignoring case, under either configured
     * service. The descriptor write is handed to a NotifyDescriptorThread so that this callback
     * returns while that thread waits for onDescriptorWrite. servicesDiscovered is set there on
     * success, or here at once when the descriptor is absent. A missing read or write
     * characteristic sets connectionFailed.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(DeviceBLEApi.getTag(bleApi), "onServicesDiscovered method involked.");
        List<BluetoothGattService> supportedServices = gatt.getServices();
        for (BluetoothGattService service : supportedServices) {
            if (service.getUuid().toString().equalsIgnoreCase(UuidConfig.getServiceUuid1()) ||
                    service.getUuid().toString().equalsIgnoreCase(UuidConfig.getServiceUuid2())) {
                List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().toString()
                            .equalsIgnoreCase(UuidConfig.getReadCharUuid())) {
                        DeviceBLEApi.setReadCharacteristic(bleApi, gattCharacteristic);
                    } else if (gattCharacteristic.getUuid().toString()
                            .equalsIgnoreCase(UuidConfig.getWriteCharUuid())) {
                        DeviceBLEApi.setWriteCharacteristic(bleApi, gattCharacteristic);
                    }

                }
            }
        }

        if (DeviceBLEApi.getReadCharacteristic(bleApi) != null
                && DeviceBLEApi.getWriteCharacteristic(bleApi) != null) {
            System.out.println(
                    "找到的readCharacteristic:" + DeviceBLEApi.getReadCharacteristic(bleApi).getUuid().toString());
            System.out.println(
                    "找到的writeCharacteristic:" + DeviceBLEApi.getWriteCharacteristic(bleApi).getUuid().toString());
            DeviceBLEApi.getGatt(bleApi).setCharacteristicNotification(DeviceBLEApi.getReadCharacteristic(bleApi), true);
            try {
                BluetoothGattDescriptor descriptor = DeviceBLEApi.getReadCharacteristic(bleApi).getDescriptor(UUID.fromString(
                        UuidConfig.getDescriptorUuid()));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    NotifyDescriptorThread thread = new NotifyDescriptorThread(this, descriptor);
                    thread.start();
                } else {
                    Log.e(DeviceBLEApi.getTag(bleApi), "descriptor is null");
                    DeviceBLEApi.setServicesDiscovered(bleApi, true);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(DeviceBLEApi.getTag(bleApi), "未找到符合要求的读写特征");
            DeviceBLEApi.setConnectionFailed(bleApi, true);
        }


    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte buf[] = characteristic.getValue();
        onDataReceived(buf, buf.length);
    }

    /**
     * characteristicReady is cleared on every outcome, which ends NotifyDescriptorThread's wait.
     * Only success sets servicesDiscovered, and that also stops the thread's retries.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(DeviceBLEApi.getTag(bleApi), "descriptor write failed.");
        } else {
            DeviceBLEApi.setServicesDiscovered(bleApi, true);
            Log.i(DeviceBLEApi.getTag(bleApi), "DescriptorWrite successfully");
        }
        DeviceBLEApi.setCharacteristicReady(bleApi, false);
    }

    /**
     * Only a successful write clears writePending; on failure the flag stays as it was.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(DeviceBLEApi.getTag(bleApi), "数据发送失败");
        } else {
            DeviceBLEApi.setWritePending(bleApi, false);
            Log.d(DeviceBLEApi.getTag(bleApi),
                    "成功发送数据段:"
                            + HexBytesUtils.bytesToHexString(characteristic.getValue()));
        }
    }

}
