/*
 * Tests DevBTV2 against an SppReader that serves DevBTV2.mInstance.mSocket and records every
 * frame, answered by a DevBtReader model. Each test clears the singleton, initialises a fresh one
 * and disconnects it afterwards. Blocking calls run on one app worker thread. The tests cover
 * discovery, connecting, card activation, APDUs and device queries, the frame length and XOR,
 * refusal of bad XOR or bad CRC, and refusal of a handshake made under a different key.
 */
package com.tallavo.devbt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.stubs.DevBtReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.SppReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DevBTV2Test {

    static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};

    /** The reader, able to spoil the XOR of its APDU replies or the CRC of its activation. */
    static class Reader extends DevBtReader {
        volatile boolean badXor;
        volatile boolean badCrc;

        Reader() {
            super(new ReaderModel());
        }

        @Override
        public byte[] answer(byte[] frame) {
            byte[] reply = super.answer(frame);
            // Byte 1 of the request selects which kind of reply gets spoiled: 0x02 for APDU
            // replies, 0x01 for activation replies.
            if (badXor && frame[1] == 0x02) {
                reply[reply.length - 1] ^= 0x01;
            }
            if (badCrc && frame[1] == 0x01) {
                // Flipping the same bit in byte 4 and in the last byte cancels out in the frame's
                // XOR, so only the inner CRC check can catch it.
                reply[4] ^= 0x01;
                reply[reply.length - 1] ^= 0x01; // the frame itself stays whole
            }
            return reply;
        }
    }

    Context ctx;
    Reader protocol = new Reader();
    SppReader reader;
    Dev dev;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        DevBTV2.mInstance = null; // as in a fresh process
        // The supplier reads mInstance lazily, so it has a socket only once connect has opened
        // one.
        reader = new SppReader(ctx, protocol).serve(() -> DevBTV2.mInstance == null ? null : DevBTV2.mInstance.mSocket);
        SppReader.startClock();
        dev = DevBTV2.getInstance();
        assertTrue(dev.init(ctx));
    }

    @After
    public void tearDown() {
        dev.disconnect();
        reader.stop();
        app.shutdownNow();
    }

    /** The app's own worker thread: the shadow socket's pipe fails once the thread that read it has ended. */
    final ExecutorService app = Executors.newSingleThreadExecutor();

    <R> R call(Callable<R> task) throws Exception {
        Future<R> result = app.submit(task);
        // Unlike a timed wait, get here has no timeout of its own.
        return SppReader.call(() -> result.get());
    }

    @Test
    public void findsConnectsAndServesCard() throws Exception {
        dev.startDiscovery();
        SppReader.call(() -> {
            while (DevBTV2.mInstance.mListDev.isEmpty()) Thread.sleep(5);
            return null;
        });
        // stopDiscovery returns the devices collected during the scan, which here is only the
        // reader.
        List<BluetoothDevice> found = dev.stopDiscovery();
        assertEquals(Arrays.asList(reader.device), found);

        assertTrue(call(() -> dev.connect(found.get(0))));
        assertTrue(dev.isConnect());
        assertTrue(call(() -> dev.activeCard()));
        assertArrayEquals(new byte[] {0x3F, 0x00, (byte) 0x90, 0x00}, call(() -> dev.sendApdu(SELECT)));
        assertEquals(87, (int) call(() -> dev.getBatteryPower()));
        assertEquals("SN000000000001", dev.getDevSN());
        assertEquals(SppReader.MAC, dev.getDevMac());
        assertEquals(0x12, dev.getDevHWVersion());
        assertEquals(0x12, dev.getDevSWVersion());
        assertEquals(SppReader.NAME, dev.getBTName());

        assertTrue(dev.disconnect());
        assertFalse(dev.isConnect());
    }

    @Test
    public void framesCarryLengthAndXorAndBadXorOrCrcIsRefused() throws Exception {
        assertTrue(call(() -> dev.connect(reader.device)));
        byte[] hello = reader.frames.get(0);
        // That is 3 header bytes, 10 payload bytes (the length byte at index 2) and 1 check byte.
        assertEquals(4 + 10, hello.length);
        assertArrayEquals(new byte[] {(byte) 0xA2, 0x00, 10, 0x01, 0x2C}, Arrays.copyOf(hello, 5));
        byte xor = 0;
        // Here the XOR covers every byte, header included, and must come to zero.
        for (byte b : hello) xor ^= b;
        assertEquals(0, xor);

        protocol.badCrc = true;
        // badCrc stays set, but the APDU request below has 0x02 at byte 1, so only badXor changes
        // its reply.
        assertFalse(call(() -> dev.activeCard()));
        protocol.badXor = true;
        assertNull(call(() -> dev.sendApdu(SELECT)));
    }

    @Test
    public void handshakeUnderAnotherKeyIsRefused() throws Exception {
        // The reader now uses a different key, so the handshake made during connect does not
        // match.
        protocol.key = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
        assertFalse(call(() -> dev.connect(reader.device)));
        assertFalse(dev.isConnect());
        // No serial number is available when the handshake has failed.
        assertNull(dev.getDevSN());
    }
}
