/*
 * Tests the mpos layer in two ways: BlueToothDeviceReceiver collecting discovered devices from
 * Bluetooth broadcasts, and DeviceDelegate passing DeviceApi's connection results on to an
 * IDOCRBTCallBack. Every callback event is appended to heard, in order. The main looper is idled
 * in bounded loops so that broadcasts are delivered. At the end the reader and the socket stream
 * are shut down and any thread waiting on CommThread.receiveCache is woken.
 */
package com.ralbetix.bt.mpos;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.IntentFilter;
import android.os.Looper;

import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.connect.CommThread;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.SppReader;
import com.cylalix.tymposapi.DeviceApi;
import com.ralbetix.bt.IDOCRBTCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mpos layer over DeviceApi and the Bluetooth broadcasts, against the SPP stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class MposBtTest {

    /**
     * Receives events from both the delegate and the receiver, so the test can check them as one
     * ordered sequence.
     */
    final List<String> heard = new ArrayList<>();

    final IDOCRBTCallBack callBack = new IDOCRBTCallBack() {
        public void onConnectSuccess() { heard.add("connected"); }
        public void onConnectFailed() { heard.add("connect failed"); }
        public void onDisconnect() { heard.add("disconnected"); }
        public void onDisconnectFailed() { heard.add("disconnect failed"); }
    };

    @Test
    public void delegateHandsOnResultsAndReceiverCollectsDevices() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        SppReader reader = new SppReader(ctx, new ReaderModel())
                .serve(() -> BlueToothApi.comm == null ? null : BlueToothApi.comm.socket);
        BlueToothDeviceReceiver receiver = new BlueToothDeviceReceiver(callBack);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        ctx.registerReceiver(receiver, filter);

        // discovery: the reader answers with ACTION_FOUND, twice; it is kept once
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        // Waits at most 200 rounds of about 5 ms each for the first ACTION_FOUND to be delivered
        // and stored.
        for (int i = 0; i < 200 && BlueToothDeviceReceiver.items.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A second ACTION_FOUND for the same device, sent to show that the receiver does not add
        // it again.
        reader.broadcast(BluetoothDevice.ACTION_FOUND);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        assertEquals(1, BlueToothDeviceReceiver.items.size());
        assertEquals(SppReader.MAC, BlueToothDeviceReceiver.items.get(0).getMac());
        // Each name entry is the device name and the MAC, joined by a newline.
        assertEquals(Arrays.asList(SppReader.NAME + "\n" + SppReader.MAC), BlueToothDeviceReceiver.itemsNames);

        DeviceApi api = DeviceApi.getInstance(ctx);
        api.setDelegate(new DeviceDelegate(callBack));
        assertFalse(SppReader.call(() -> api.connectDevice(SppReader.MAC))); // no transport chosen yet
        assertTrue(api.initDevice("BlueToothDevice"));
        assertTrue(SppReader.call(() -> api.connectDevice(SppReader.MAC)));
        // The socket is captured while it is still connected, so its input feeder can still be
        // closed at the end.
        BluetoothSocket socket = BlueToothApi.comm.socket;
        assertTrue(SppReader.call(() -> api.disconnectDevice()));
        // the link's end (ACL_DISCONNECTED) also reaches the callback through the receiver
        for (int i = 0; i < 200 && heard.size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The failed connect comes first, from the attempt before initDevice. The two disconnects
        // are one from the delegate and one from the receiver.
        assertEquals(Arrays.asList("connect failed", "connected", "disconnected", "disconnected"), heard);

        reader.stop();
        shadowOf(socket).getInputStreamFeeder().close();
        // Wakes any thread waiting on receiveCache, so none is left parked once the reader and
        // stream are gone.
        synchronized (CommThread.receiveCache) {
            CommThread.receiveCache.notifyAll();
        }
    }
}
