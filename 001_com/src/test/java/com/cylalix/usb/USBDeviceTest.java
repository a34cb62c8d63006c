/*
 * Exercises the USB CCID transport, first through AndroidDeviceApi "USBDevice" and then through
 * DeviceApi, against UsbCcidReader on Robolectric's USB shadows. plugIn attaches the reader, inits
 * the SDK with its vendor and product ids and a shared listener, waits until the SDK picks the
 * device, and then answers the permission request with a broadcast. Listener events go into a
 * static list that is cleared before each test, because the SDK's threads and state are static.
 * Blocking SDK calls run on workers while the test thread keeps idling the main looper, and a
 * daemon thread keeps advancing SystemClock so that timed waits can end.
 */
package com.cylalix.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.CcidReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.UsbCcidReader;
import com.cylalix.tymposapi.DeviceApi;
import com.cylalix.tymposapi.IDeviceDelegate;
import com.cylalix.usb.util.OnOpenListener;
import com.cylalix.usb.util.USBUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** The USB CCID transport, AndroidDeviceApi "USBDevice", against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class USBDeviceTest {

    /**
     * The ids the reader reports and the filter given to init; they must match for the SDK to pick
     * this device.
     */
    private static final int VID = 0x1234, PID = 0x5678;

    // The SDK's threads and state are static and outlive a test: one listener serves them all.
    private static final List<String> events = new CopyOnWriteArrayList<>();
    private static final OnOpenListener listener = new OnOpenListener() {
        public void onOpened() { events.add("opened"); }
        public void onClosed() { events.add("closed"); }
        public void onDenied() { events.add("denied"); }
        public void onDetached() { events.add("detached"); }
        public void onCardOn() { events.add("cardOn"); }
        public void onCardOff() { events.add("cardOff"); }
    };
    private Context context;
    private UsbManager usbManager;
    private UsbCcidReader reader;
    private AndroidDeviceApi<Object, Object, Object> api;
    /**
     * Written by tearDown and read by the pump thread, so it is volatile.
     */
    private volatile boolean pumping = true;

    @Before
    public void setUp() {
        events.clear();
        context = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        reader = new UsbCcidReader(VID, PID);
        reader.start();
        // The SDK's waits spin on SystemClock, which stands still under Robolectric.
        Thread pump = new Thread(() -> {
            while (pumping) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    @After
    public void tearDown() throws Exception {
        pumping = false;
        // usbConnected is static; resetting it keeps an open state from carrying into the next
        // test.
        USBUtil.usbConnected = false;
        reader.stop();
    }

    /** Plugs the reader in, inits the SDK as an app does, and answers its permission request. */
    private void plugIn(boolean grant) {
        reader.attach(usbManager, grant);
        api = new AndroidDeviceApi<>();
        assertTrue(api.init(context, "USBDevice", new int[] {VID}, new int[] {PID}, listener));
        // The permission answer is sent only after the SDK has chosen this device.
        waitFor(() -> USBUtil.mUsbDevice == reader.device);
        // The test sends the permission result itself, with grant as EXTRA_PERMISSION_GRANTED.
        context.sendBroadcast(new Intent(USBUtil.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
        waitFor(() -> events.contains(grant ? "opened" : "denied"));
    }

    /**
     * Each turn idles the main looper so that broadcasts and posted callbacks run. The test fails
     * after 10 s of waiting.
     */
    private void waitFor(BooleanSupplier done) {
        long until = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /** Runs a blocking SDK call on a worker while the main looper keeps running. */
    private <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Data byte i holds the value i, so the echoed reply data equals apdu[5..].
     */
    private static byte[] apdu(int dataLength) {
        byte[] apdu = new byte[5 + dataLength];
        apdu[1] = (byte) 0xA4;
        apdu[4] = (byte) dataLength;
        for (int i = 5; i < apdu.length; i++) {
            apdu[i] = (byte) i;
        }
        return apdu;
    }

    /** The XfrBlock the SDK must send for an APDU. */
    private static byte[] frame(byte[] apdu) {
        byte[] frame = new byte[10 + apdu.length];
        frame[0] = 0x6F;
        frame[1] = (byte) apdu.length;
        frame[2] = (byte) (apdu.length >> 8);
        System.arraycopy(apdu, 0, frame, 10, apdu.length);
        return frame;
    }

    private int trans(byte[] apdu, byte[] out) throws Exception {
        return onWorker(() -> api.transCommand(apdu, apdu.length, out, 3000));
    }

    @Test
    public void findsTheReaderAndOpensItWhenPermissionIsGranted() {
        plugIn(true);
        assertEquals(Arrays.asList("opened"), events);
        assertTrue(USBUtil.usbConnected);
    }

    @Test
    public void refusedPermissionIsReportedAndNothingIsSent() throws Exception {
        plugIn(false);
        assertEquals(Arrays.asList("denied"), events);
        assertEquals(-1, trans(apdu(4), new byte[300]));
    }

    @Test
    public void exchangesApdusPowersTheCardAndReportsItsState() throws Exception {
        reader.reader.iccStatus = 1; // present, not powered
        plugIn(true);
        waitFor(() -> events.contains("cardOn"));
        assertEquals(0, reader.reader.iccStatus); // the poll powered it on
        // connect succeeds for the device that was already opened.
        assertTrue(api.connect(reader.device));

        byte[] out = new byte[300];
        byte[] apdu = apdu(5);
        assertEquals(7, trans(apdu, out));
        // 7 bytes: the five data bytes echoed back, followed by 90 00.
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9, (byte) 0x90, 0}, Arrays.copyOf(out, 7));
        assertTrue(reader.frames.stream().anyMatch(f -> Arrays.equals(f, frame(apdu))));

        // reset: power on (ATR) then power off
        reader.frames.clear();
        // Calls "reset" on the delegate with no arguments and an empty parameter-type array.
        Object[] call = {"reset", api.getDelegate(), new Object[0], new Class[0]};
        assertEquals(Boolean.TRUE, onWorker(() -> api.callMethod(call)));
        assertTrue(reader.frames.stream().anyMatch(f -> f[0] == 0x62));
        assertTrue(reader.frames.stream().anyMatch(f -> f[0] == 0x63));

        events.clear();
        reader.reader.iccStatus = 2; // card pulled
        waitFor(() -> events.contains("cardOff"));
    }

    @Test
    public void longApdusGoOutIn128ByteWritesAndRepliesKeepTheirLength() throws Exception {
        plugIn(true);
        byte[] out = new byte[1024];
        // frames of 256 (a multiple of 128) and 300 bytes; replies longer than 255
        for (int dataLength : new int[] {241, 285}) {
            byte[] apdu = apdu(dataLength);
            // Each reply is the echoed data plus two status bytes.
            assertEquals(dataLength + 2, trans(apdu, out));
            assertArrayEquals(Arrays.copyOfRange(apdu, 5, apdu.length), Arrays.copyOf(out, dataLength));
            assertTrue(reader.frames.stream().anyMatch(f -> Arrays.equals(f, frame(apdu))));
        }
        // a reply longer than the caller's buffer is refused, not cut
        assertEquals(-5, trans(apdu(100), new byte[50]));
    }

    @Test
    public void cancelsAndClosesOnDetachAndDisconnect() throws Exception {
        plugIn(true);
        assertTrue(onWorker(() -> api.cancel()));
        // A frame of type 0x72 must have reached the reader.
        assertTrue(reader.frames.stream().anyMatch(f -> f[0] == 0x72));

        reader.detach(usbManager);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        waitFor(() -> events.contains("closed"));
        // Detaching is reported first, then the close.
        assertEquals(Arrays.asList("opened", "detached", "closed"), events);
        assertFalse(USBUtil.usbConnected);

        // After reattaching, the test connects and disconnects explicitly; the final event must be
        // "closed".
        reader.attach(usbManager, true);
        assertTrue(api.connect(reader.device));
        assertTrue(api.disConnect());
        assertEquals("closed", events.get(events.size() - 1));
        // Once disconnected, an exchange returns -7 without reaching the reader.
        assertEquals(-7, trans(apdu(4), new byte[300]));
    }

    @Test
    public void deviceApiInitsConnectsAndRunsItsJobsOverUsb() throws Exception {
        ReaderModel model = reader.reader.model;
        model.sn = "0A0B0C0D0E0F1011";
        model.keys.put("MAK", ReaderModel.hex("0123456789ABCDEFFEDCBA9876543210"));
        reader.attach(usbManager, true);
        DeviceApi device = DeviceApi.getInstance(context);
        // The delegate is a proxy whose callbacks do nothing and return null.
        device.setDelegate((IDeviceDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IDeviceDelegate.class}, (proxy, method, args) -> null));
        assertTrue(device.initDevice("USBDevice"));
        waitFor(() -> USBUtil.mUsbDevice == reader.device);
        context.sendBroadcast(new Intent(USBUtil.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // DeviceApi's init opens the device just as plugIn does, and connecting waits for that
        // open.
        waitFor(() -> USBUtil.usbConnected);

        // connectDevice takes the USB device name rather than a MAC.
        assertTrue(onWorker(() -> device.connectDevice(reader.device.getDeviceName())));
        assertEquals("0A0B0C0D0E0F1011", onWorker(device::getDeviceSN));
        HashMap card = onWorker(() -> device.readCard("100", "251215103000", (byte) 0, (byte) 0));
        assertEquals("9000", card.get("errorCode"));
        assertEquals(model.pan, card.get("cardNumber"));
        assertEquals(16, onWorker(() -> device.getMacWithMKIndex(0, new byte[] {1, 2, 3})).length());
        assertTrue(onWorker(device::disconnectDevice));
        // Disconnecting ends with the same F0CD000000 APDU that the SPP transport sends.
        assertEquals("F0CD000000", ReaderModel.toHex(Arrays.copyOfRange(reader.frames.get(reader.frames.size() - 1),
                CcidReader.HEADER, CcidReader.HEADER + 5)));
    }
}
