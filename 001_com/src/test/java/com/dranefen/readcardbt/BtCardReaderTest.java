/*
 * Tests BtCardReader end to end against an SppReader that serves whatever socket
 * BtCardReader.instance currently holds and records every frame it receives. Each test builds a
 * fresh reader and callback, initialises the singleton, and releases it afterwards. Blocking sends
 * run on a single app worker thread, while await polls the callback log for an expected event. The
 * tests check discovery, connection, typed commands, the frame layout with its length and XOR, and
 * that a reply with a spoiled XOR is refused.
 */
package com.dranefen.readcardbt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.stubs.ReadCardBtReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.SppReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BtCardReaderTest {

    /**
     * A select command whose expected reply is ANSWER: the data 3F 00 followed by the status 90
     * 00.
     */
    static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
    static final byte[] ANSWER = {0x3F, 0x00, (byte) 0x90, 0x00};

    /** The callback an app gives: records each event in order. */
    static class Events implements ReadCardBtCallBack {
        /**
         * Synchronized and volatile, because callbacks may arrive on another thread while await
         * reads the log and the test reads found.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        volatile BluetoothDevice found;

        public void onFoundDev(BluetoothDevice dev) {
            found = dev;
            log.add("found");
        }

        public void onStartSearch() {
            log.add("search started");
        }

        public void onStopSearch() {
            log.add("search stopped");
        }

        public void onConnectSuccess(BluetoothDevice dev) {
            log.add("connected " + dev.getAddress());
        }

        public void onConnectFailed() {
            log.add("connect failed");
        }

        public void onDisconnect() {
            log.add("disconnected");
        }

        public void onReadCardFailed() {
            log.add("read failed");
        }

        public void btNotConnect() {
            log.add("not connected");
        }
    }

    /** The reader, able to spoil the XOR of its replies. */
    static class Reader extends ReadCardBtReader {
        /**
         * When set, answer flips the lowest bit of the reply's last byte. The reply keeps its
         * length, but its XOR no longer comes out to zero.
         */
        volatile boolean badXor;

        Reader() {
            super(new ReaderModel());
        }

        @Override
        public byte[] answer(byte[] frame) {
            byte[] reply = super.answer(frame);
            if (badXor) {
                reply[reply.length - 1] ^= 0x01;
            }
            return reply;
        }
    }

    Context ctx;
    Reader protocol = new Reader();
    SppReader reader;
    Events events = new Events();
    final ExecutorService app = Executors.newSingleThreadExecutor();
    BtCardReader bt;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The supplier reads BtCardReader.instance on every call, so it returns null until
        // getInstance and connectDevice have produced a socket.
        reader = new SppReader(ctx, protocol).serve(
                () -> BtCardReader.instance == null ? null : BtCardReader.instance.btConnection.socket);
        SppReader.startClock();
        bt = BtCardReader.getInstance();
        bt.init(ctx, events);
    }

    @After
    public void tearDown() {
        bt.release();
        reader.stop();
        app.shutdownNow();
    }

    void await(String event) throws Exception {
        SppReader.call(() -> {
            // The deadline is 20 seconds in nanoseconds. The log is checked every 5 ms, and the
            // assertion fails with the current log once time runs out.
            long end = System.nanoTime() + 20_000_000_000L;
            while (!events.log.contains(event)) {
                assertTrue("no " + event + " in " + events.log, System.nanoTime() < end);
                Thread.sleep(5);
            }
            return null;
        });
    }

    void connect(BluetoothDevice dev) throws Exception {
        bt.connectDevice(dev);
        await("connected " + SppReader.MAC);
    }

    @Test
    public void findsReaderConnectsReadsCardAndDisconnects() throws Exception {
        assertTrue(bt.enableBluetooth());
        bt.discoverDevices();
        await("found");
        bt.stopDiscovery();
        connect(events.found);
        assertTrue(bt.isConnected(reader.device));

        // Only the type byte at index 7 of the sent frame changes with the read-card type: 0xD0
        // for type 1 and 0xF4 for type 2. The reply is the same for both.
        bt.setReadCardType(1);
        assertArrayEquals(ANSWER, call(() -> bt.sendTypedCommand(SELECT)));
        assertEquals((byte) 0xD0, last()[7]);
        bt.setReadCardType(2);
        assertArrayEquals(ANSWER, call(() -> bt.sendTypedCommand(SELECT)));
        assertEquals((byte) 0xF4, last()[7]);

        bt.disconnect();
        await("disconnected");
        assertFalse(bt.isConnected(null));
        // Because the whole list must match exactly, this also proves that no search, failure or
        // not-connected callback fired during this run.
        assertEquals(Arrays.asList("found", "connected " + SppReader.MAC, "disconnected"), events.log);
    }

    @Test
    public void framesCarryLengthAndXorAndReplyWithBadXorIsRefused() throws Exception {
        bt.enableBluetooth();
        connect(reader.device);
        bt.setReadCardType(1);
        assertArrayEquals(ANSWER, call(() -> bt.sendTypedCommand(SELECT)));
        byte[] frame = last();
        // For SELECT this is 17 bytes: a 5-byte header, 2 length bytes, 2 type bytes, 7 command
        // bytes and 1 check byte. The length field reads 10, which is 2 + 7 + 1.
        assertEquals(5 + 2 + 2 + SELECT.length + 1, frame.length);
        assertArrayEquals(new byte[] {0x55, 0x55, 0x55, (byte) 0x96, 0x69, 0, 10, (byte) 0xD0, 0x01},
                Arrays.copyOf(frame, 9));
        byte xor = 0;
        // The XOR starts after the 5-byte header. It covers the length, type, command and check
        // byte, so a correct check byte brings the total to zero.
        for (int i = 5; i < frame.length; i++) xor ^= frame[i];
        assertEquals(0, xor);

        // sendData keeps the reply's status bytes
        byte[] data = {(byte) 0xD0, 0x01, 0x00, (byte) 0xB0, 0x00, 0x00, 0x00};
        assertArrayEquals(new byte[] {0, 0, (byte) 0x90, (byte) 0x90, 0x00}, call(() -> bt.sendData(data)));

        protocol.badXor = true;
        // The spoiled check byte makes sendCommand return an empty array instead of throwing.
        assertEquals(0, call(() -> bt.sendCommand(data)).length);
    }

    /** A blocking send on the app's worker; fails instead of hanging when no reply releases it. */
    <R> R call(Callable<R> task) throws Exception {
        // Because the executor has a single thread, sends run one at a time, in submission order,
        // always on the same thread.
        Future<R> result = app.submit(task);
        return SppReader.call(() -> result.get(20, TimeUnit.SECONDS));
    }

    byte[] last() {
        // This assumes at least one frame has already been sent.
        return reader.frames.get(reader.frames.size() - 1);
    }
}
