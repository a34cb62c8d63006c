/*
 * Drives the BLE driver through the generic ICommunication calls of AndroidDeviceApi, with
 * BleGattReader answering as the reader on Robolectric's Bluetooth shadows. Each blocking SDK call
 * runs on a worker thread, and a daemon thread keeps moving the shadow clock so the SDK's timed
 * waits can end. The fixture keeps both the generic api and its DeviceBLEApi delegate, so tests
 * can inspect the delegate's gatt and writeCharacteristic fields directly. Every exchange first
 * needs a connection: connecting() starts connect and waits for the GATT client, and only then is
 * the reader's link raised.
 */
package com.cylalix.tyblelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import com.cylalix.comm.inter.ICommunication;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.BleGattReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.tyblelib.configs.TimeoutConfig;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The BLE jobs as an app runs them from AndroidDeviceApi "BleDevice", against the stand-in GATT reader. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {
    /**
     * The address the reader is built with, and the one connect and the scan assertions use; these
     * must match.
     */
    static final String MAC = "00:11:22:33:AA:BB";

    BluetoothAdapter adapter;
    BleGattReader reader;
    ICommunication<Boolean, Context, Object> api;
    DeviceBLEApi ble;
    /**
     * Written by tearDown on the test thread and read by the pump thread, so it is volatile.
     */
    volatile boolean pumping = true;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        reader = new BleGattReader(adapter, MAC, "BLE reader", new ReaderModel());
        AndroidDeviceApi<Object, Object, Object> app = new AndroidDeviceApi<>();
        // init with "BleDevice" must succeed, and its delegate is the DeviceBLEApi that later
        // tests cast and inspect.
        assertTrue(app.init(ctx, "BleDevice"));
        api = app;
        ble = (DeviceBLEApi) app.getDelegate();
        // Every wait of the SDK is a loop on the clock, which stands still under Robolectric.
        Thread pump = new Thread(() -> {
            while (pumping) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, a pump that is still running never keeps the JVM alive; tearDown also stops
        // its loop.
        pump.setDaemon(true);
        pump.start();
    }

    @After
    public void tearDown() {
        pumping = false;
        // TimeoutConfig holds a static value, so a test that shortens it would otherwise leave
        // that timeout in place for every later test.
        TimeoutConfig.setConnectTimeout(12000);
    }

    /**
     * Blocking SDK calls run here rather than on the test thread, and each caller bounds its get
     * with a timeout, so a hung call fails the test instead of stalling it.
     */
    static <T> FutureTask<T> worker(Callable<T> c) {
        FutureTask<T> f = new FutureTask<>(c);
        new Thread(f).start();
        return f;
    }

    /** connect(MAC) on a worker; the reader's link comes up once the SDK holds its GATT client. */
    FutureTask<Boolean> connecting() throws Exception {
        FutureTask<Boolean> f = worker(() -> api.connect(MAC));
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Polls for up to 10 s until the delegate holds a GATT client. On timeout it returns
        // anyway, and the caller's get then reports the failure.
        while (ble.gatt == null && System.nanoTime() < end) {
            Thread.sleep(2);
        }
        return f;
    }

    void connect() throws Exception {
        FutureTask<Boolean> f = connecting();
        // The link is raised only after the GATT client exists, which is the order the reader
        // needs.
        reader.linkUp();
        assertTrue(f.get(20, TimeUnit.SECONDS));
    }

    int trans(byte[] apdu, byte[] out) throws Exception {
        // Passes the whole frame length and a 5000 ms timeout. The result is the reply length, or
        // a negative code when the exchange fails.
        return worker(() -> api.transCommand(apdu, apdu.length, out, 5000)).get(20, TimeUnit.SECONDS);
    }

    /**
     * Builds a header of CLA 0, INS 0xA4, P1 P2 0 and Lc = dataLen, followed by dataLen data bytes
     * i*7+1, so apdu(3) is 00 A4 00 00 03 01 08 0F. Lc holds dataLen only up to 255.
     */
    static byte[] apdu(int dataLen) {
        byte[] a = new byte[5 + dataLen];
        a[1] = (byte) 0xA4;
        a[4] = (byte) dataLen;
        for (int i = 0; i < dataLen; i++) {
            a[5 + i] = (byte) (i * 7 + 1);
        }
        return a;
    }

    @Test
    public void scanFindsTheReader() throws Exception {
        // The reader starts advertising before the 1000 ms scan begins, so the scan can see it.
        reader.advertise(adapter, 5000);
        // The parameter-type array names long.class for the boxed 1000L argument.
        Object found = worker(() -> api.callMethod(new Object[]{"scan", ble, new Object[]{1000L},
                new Class[]{long.class}})).get(20, TimeUnit.SECONDS);
        BluetoothDevice[] devices = (BluetoothDevice[]) found;
        assertEquals(1, devices.length);
        assertEquals(MAC, devices[0].getAddress());
        assertEquals("BLE reader", devices[0].getName());
    }

    @Test
    public void connectByMacEnablesNotificationsAndFindsTheWriteCharacteristic() throws Exception {
        connect();
        assertTrue(ble.isConnected());
        assertEquals(BleGattReader.WRITE, ble.writeCharacteristic.getUuid());
        // Enabling notifications shows up as ENABLE_NOTIFICATION_VALUE being the last value the
        // reader's GATT server received.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowOf(reader.gatt).getLatestWrittenBytes());
    }

    @Test
    public void connectFailsAtTheTimeoutAndAtOnceWhenTheLinkDrops() throws Exception {
        TimeoutConfig.setConnectTimeout(1000);
        long start = SystemClock.elapsedRealtime();
        assertFalse(connecting().get(20, TimeUnit.SECONDS)); // the reader never answers
        // Elapsed time advances only through the pump, so this shows connect waited the full 1000
        // ms before giving up.
        assertTrue(SystemClock.elapsedRealtime() - start >= 1000);

        TimeoutConfig.setConnectTimeout(12000);
        // Clearing the old client makes connecting() wait for the GATT client of the new attempt
        // rather than return at once.
        ble.gatt = null;
        FutureTask<Boolean> f = connecting();
        start = SystemClock.elapsedRealtime();
        shadowOf(reader.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(f.get(20, TimeUnit.SECONDS));
        // A status-133 disconnect ends the attempt long before its 12000 ms timeout; 6000 ms is
        // the allowed bound.
        assertTrue(SystemClock.elapsedRealtime() - start < 6000);
    }

    @Test
    public void transCommandReturnsTheUnwrappedReply() throws Exception {
        connect();
        byte[] apdu = apdu(16); // 31-byte frame: two writes; 28-byte reply: two notifications
        byte[] out = new byte[64];
        // 18 bytes is the 16 echoed data bytes plus the two status bytes that withStatus appends.
        assertEquals(18, trans(apdu, out));
        assertArrayEquals(ReaderModel.withStatus(Arrays.copyOfRange(apdu, 5, 21), 0x90, 0x00),
                Arrays.copyOf(out, 18));
    }

    @Test
    public void longFrameGoesInChunksAndChainedReplyIsKeptWhole() throws Exception {
        connect();
        byte[] apdu = apdu(250); // 265-byte frame: 14 writes; 252-byte reply: packets of 200 and 52
        byte[] out = new byte[300];
        assertEquals(252, trans(apdu, out));
        assertArrayEquals(ReaderModel.withStatus(Arrays.copyOfRange(apdu, 5, 255), 0x90, 0x00),
                Arrays.copyOf(out, 252));
    }

    @Test
    public void cancelThenDisconnect() throws Exception {
        connect();
        // cancel runs first, while the link is up; only then is it dropped.
        assertTrue(worker(api::cancel).get(20, TimeUnit.SECONDS));
        assertTrue(worker(api::disConnect).get(20, TimeUnit.SECONDS));
        assertFalse(ble.isConnected());
        assertEquals(-3, trans(apdu(1), new byte[16])); // at once: no link
    }

    @Test
    public void cancelWithNoAnswerFails() throws Exception {
        connect();
        // With the reader silent, cancel gets no answer and must report false.
        reader.silent = true;
        assertFalse(worker(api::cancel).get(20, TimeUnit.SECONDS));
    }
}
