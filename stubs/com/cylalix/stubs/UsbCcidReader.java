/*
 * Stand-in: a CCID card reader on the USB bus, for tests only (no reader device can be had here).
 * Under Robolectric's USB shadows: the device (interface 0 of class 11, one bulk endpoint each
 * way) is put in the shadow UsbManager's device list; a daemon thread reads each frame the SDK
 * sends over the open connection's bulk OUT pipe, answers it through CcidReader (and so the
 * shared ReaderModel) and hands the reply to the UsbRequest the SDK queued for it.
 */
package com.cylalix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.cylalix.usb.util.USBUtil;

import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbCcidReader {

    /** A UsbRequest reads exactly this many bytes (the SDK queues 1024). */
    public static final int IN_SIZE = 1024;

    public final CcidReader reader = new CcidReader(new ReaderModel());
    public final UsbDevice device;
    /** Every command frame received, in order. */
    public final List<byte[]> frames = new CopyOnWriteArrayList<>();

    /**
     * Every request answered, kept reachable for the stand-in's life: a UsbRequest the SDK drops
     * is closed when it is finalized, and the shadow's close() clears its connection's listener,
     * even when a newer request set it.
     */
    private final List<Object> answered = new ArrayList<>();
    private volatile boolean running;
    private Thread thread;

    public UsbCcidReader(int vid, int pid) {
        UsbInterface intf = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "CCID", 0, 50);
        cfg.setInterfaces(new Parcelable[] {intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "stand-in",
                "CCID reader", "1.00", new UsbConfiguration[] {cfg}, "SN", false, false, false,
                false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // The serial is always "SN", whatever package asks and even when attach
                        // gave no permission; on Android the serial read for an app without
                        // permission on the device throws a SecurityException instead.
                        return "SN";
                    }
                });
    }

    /** Plugs the reader in, with or without the app's permission. */
    public void attach(UsbManager manager, boolean permission) {
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
    }

    public void detach(UsbManager manager) {
        shadowOf(manager).removeUsbDevice(device);
    }

    public void start() {
        running = true;
        thread = new Thread(this::serve, "usb-ccid-reader");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.join();
    }

    private void serve() {
        // Every connection the SDK opened stays served (a reopen may leave a poll on the old one),
        // each with the last request it was answered on.
        Map<ShadowUsbDeviceConnection, Object> served = new LinkedHashMap<>();
        while (running) {
            try {
                UsbDeviceConnection conn = USBUtil.mUsbDeviceConnection;
                if (conn != null) {
                    served.putIfAbsent(shadowOf(conn), new Object());
                }
                boolean idle = true;
                for (Map.Entry<ShadowUsbDeviceConnection, Object> e : served.entrySet()) {
                    if (serveOne(e)) {
                        idle = false;
                    }
                }
                if (idle) {
                    Thread.sleep(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Answers the frame waiting on one connection, if any; false when none is there. */
    private boolean serveOne(Map.Entry<ShadowUsbDeviceConnection, Object> served) throws Exception {
        ShadowUsbDeviceConnection sc = served.getKey();
        // claimInterface makes a new pipe for every command: look at the current one.
        if (ReflectionHelpers.getField(sc, "outgoingDataPipedInputStream") == null
                || sc.getOutgoingDataStream().available() < CcidReader.HEADER) {
            return false;
        }
        InputStream in = sc.getOutgoingDataStream();
        byte[] frame = in.readNBytes(CcidReader.HEADER);
        frame = Arrays.copyOf(frame, CcidReader.HEADER + CcidReader.bodyLength(frame));
        // A pipe's reader sleeps up to 1 s between writes: take the body as it comes; a frame cut
        // short is dropped after 2 s.
        long until = System.nanoTime() + 2_000_000_000L;
        for (int got = CcidReader.HEADER; got < frame.length; ) {
            int n = Math.min(in.available(), frame.length - got);
            if (n == 0) {
                if (System.nanoTime() > until) {
                    return true;
                }
                Thread.sleep(1);
            }
            got += in.read(frame, got, n);
        }
        frames.add(frame);
        byte[] reply = reader.answer(frame);
        // When CcidReader gives no reply, nothing is written and the SDK's queued read stays
        // unanswered; a real CCID reader answers every command message on bulk IN.
        if (reply == null) {
            return true;
        }
        // The SDK queues its read after the send: answer that new request, not the last one.
        until = System.nanoTime() + 2_000_000_000L;
        Object request;
        while ((request = ReflectionHelpers.getField(sc, "dataListener")) == null
                || request == served.getValue()) {
            if (System.nanoTime() > until) {
                return true;
            }
            Thread.sleep(1);
        }
        served.setValue(request);
        answered.add(request);
        // Each reply is zero-padded to IN_SIZE, so every read gets 1024 bytes; a real reader ends
        // its bulk IN transfer after the message, so the read returns only the reply's length.
        sc.writeIncomingData(Arrays.copyOf(reply, IN_SIZE));
        // flush wakes the SDK's read at once (a pipe's reader otherwise sleeps up to 1 s)
        Object shadowRequest = ReflectionHelpers.getField(request, "this$0");
        ((OutputStream) ReflectionHelpers.getField(shadowRequest, "incomingDataPipedOutputStream")).flush();
        return true;
    }
}
