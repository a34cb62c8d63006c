/*
 * Runs each TYDeviceApi job as an app starts it, against an SppReader backed by a ReaderModel
 * whose fields drive the replies. setUp sets the default command format, initialises the Bluetooth
 * device and connects by the reader's MAC. Every reader-bound call goes through SppReader.call.
 * Tests check results, the APDU found in the last XfrBlock (lastApdu) and the error broadcasts
 * (errors). Because the Bluetooth layer keeps static state, tearDown waits for the ACL disconnect
 * broadcast, closes the socket's input feeder and wakes and joins the receive and CCID threads. It
 * then clears both CommThread caches so the next test starts clean.
 */
package com.cylalix.device;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.connect.CommThread;
import com.cylalix.device.api.TYDeviceApi;
import com.cylalix.device.facade.TYDeviceParams;
import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.stubs.CcidReader;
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
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job of the device layer, started as an app starts it, against the SPP stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class TYDeviceApiTest {

    /**
     * Passed unchanged to every swipeCard call, and it appears verbatim in the swipe APDU.
     */
    static final String TIME = "251215103000";
    static final byte[] KEY = ReaderModel.hex("0123456789ABCDEFFEDCBA9876543210");
    /**
     * The key's hex is followed by its check value's hex, 8 characters (4 bytes), so the block is
     * 40 hex characters, or 20 bytes.
     */
    static final String KEY_BLOCK = ReaderModel.toHex(KEY) + ReaderModel.toHex(ReaderModel.checkValue(KEY));

    Application ctx;
    ReaderModel model = new ReaderModel();
    SppReader reader;
    TYDeviceApi api;
    /**
     * Kept after connect so tearDown can still close its input feeder once the link is gone.
     */
    BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        reader = new SppReader(ctx, model).serve(() -> BlueToothApi.comm == null ? null : BlueToothApi.comm.socket);
        api = new TYDeviceApi(ctx);
        assertTrue(api.setDeviceComParams("F0F1A6EB0000000000000701")); // the defaults (static)
        // Each step must succeed in turn: format, then init, then connect.
        assertTrue(api.initDevice(TYDeviceType.BT_DEVICE));
        assertTrue(SppReader.call(() -> api.connectDevice(SppReader.MAC)));
        socket = BlueToothApi.comm.socket;
    }

    @After
    public void tearDown() throws Exception {
        if (api.isDevicePresent()) {
            SppReader.call(() -> api.disconnect());
        }
        reader.stop();
        // The Bluetooth layer's state is static: let the link's end (the reader's ACL broadcast,
        // the SDK's threads) happen in this test, not in the next one's connection.
        long end = System.currentTimeMillis() + 5000;
        while (!hasBroadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the feeder ends the socket's input, so a receive thread blocked on reading it
        // can finish.
        shadowOf(socket).getInputStreamFeeder().close();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads waiting on the receiveCache monitor are woken again and again, with 20 ms
            // joins, until both named threads have ended.
            while (t.isAlive() && ("receiveThread".equals(t.getName()) || "CCIDThread".equals(t.getName()))) {
                synchronized (CommThread.receiveCache) {
                    CommThread.receiveCache.notifyAll();
                }
                t.join(20);
            }
        }
        CommThread.receiveCache.clear(); // the ended receive thread leaves its wake-up chunk there
        CommThread.ccidCache.clear();
    }

    /** The APDU of the last XfrBlock the reader received. */
    byte[] lastApdu() {
        // Searches backwards, so the newest XfrBlock with a payload wins; frames of other types or
        // without a payload are skipped, and null is returned if none is found.
        for (int i = reader.frames.size() - 1; i >= 0; i--) {
            byte[] f = reader.frames.get(i);
            if (f[0] == 0x6F && f.length > CcidReader.HEADER) {
                return Arrays.copyOfRange(f, CcidReader.HEADER, f.length);
            }
        }
        return null;
    }

    boolean hasBroadcast(String action) {
        // Looks through every broadcast the application has sent so far in this test.
        for (Intent i : shadowOf(ctx).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The values of the error broadcasts sent under the given key. */
    List<String> errors(String key) {
        // Values stay in send order, so assertions can compare whole lists, e.g. "6a80" then
        // "8510".
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(ctx).getBroadcastIntents()) {
            if ("INTENT_ERROR".equals(i.getAction()) && i.hasExtra(key)) {
                out.add(i.getStringExtra(key));
            }
        }
        return out;
    }

    void loadWorkKeys() throws Exception {
        // Puts the same valid block in all three work-key slots; each slot must report success.
        assertArrayEquals(new boolean[] {true, true, true},
                SppReader.call(() -> api.updateWorkKeys(KEY_BLOCK, KEY_BLOCK, KEY_BLOCK)));
    }

    @Test
    public void commandFormatRewritesTableAndRefusesBadInput() {
        // With format 11 22 33 44 80..., the first byte becomes SWIPE_CARD's second byte
        // (F011...), the second GETPIN's (F022...), the fourth UPDATE_MAINKEY's (F044...), and
        // 0x80 becomes the swipe P2.
        assertTrue(api.setDeviceComParams("112233448000000000000701"));
        assertEquals("F01100000E", api.cmdProvider.getCommand("SWIPE_CARD"));
        assertEquals("F02200FF00", api.cmdProvider.getCommand("GETPIN_WITHPINBLOCK"));
        assertEquals("F0440000", api.cmdProvider.getCommand("UPDATE_MAINKEY").substring(0, 8));
        assertEquals((byte) 0x80, TYDeviceParams.getSwipeCardP2());
        // The byte-array form of the defaults restores the default swipe command; the third
        // default byte, A6, is the one calculateMac's APDU uses.
        assertTrue(api.setDeviceComParams(ReaderModel.hex("F0F1A6EB0000000000000701")));
        assertEquals("F0F000000E", api.cmdProvider.getCommand("SWIPE_CARD"));

        // Refused inputs: a 5-byte string, an 11-byte array, non-hex characters and an Integer.
        assertFalse(api.setDeviceComParams("F0F1A6EB00"));
        assertFalse(api.setDeviceComParams(new byte[11]));
        assertFalse(api.setDeviceComParams("F0F1A6EB00000000000007ZZ"));
        assertFalse(api.setDeviceComParams(24));
    }

    @Test
    public void identityAndState() throws Exception {
        assertEquals("V1.00.00.R6221", api.getAPIVersion());
        assertTrue(api.isDevicePresent());
        assertEquals("0102030405060708", SppReader.call(() -> api.getDeviceSN()));
        assertEquals("A1B2C3D4", SppReader.call(() -> api.getDeviceCSN()));
        HashMap<String, String> merTer = SppReader.call(() -> api.getMerTerNum());
        assertEquals("123456789012345", merTer.get("merNum"));
        assertEquals("87654321", merTer.get("terNum"));
        assertEquals("85", SppReader.call(() -> api.queryPower()));
        // A freshly connected reader reports no work keys and no main key as updated.
        assertArrayEquals(new boolean[] {false, false, false}, SppReader.call(() -> api.getWorkKeyUpdatedStatus()));
        assertFalse(SppReader.call(() -> api.getMainKeyUpdatedStatus()));
    }

    @Test
    public void keysAreStoredAndReportedUpdated() throws Exception {
        String badCheck = KEY_BLOCK.substring(0, 32) + "00000000";
        // Only the middle block has its check value zeroed, so only that slot fails; the reader
        // answers 6a80 for it, and the other two keys are still stored.
        assertArrayEquals(new boolean[] {true, false, true},
                SppReader.call(() -> api.updateWorkKeys(KEY_BLOCK, badCheck, KEY_BLOCK)));
        assertEquals(Arrays.asList("6a80"), errors("ERROR_UPDATEWORKKEY"));
        assertArrayEquals(new boolean[] {true, false, true}, SppReader.call(() -> api.getWorkKeyUpdatedStatus()));
        assertArrayEquals(KEY, model.keys.get("MAK"));

        assertTrue(SppReader.call(() -> api.ida.updateMainKey(KEY_BLOCK)));
        // The APDU length 0x14 is 20, the key's 16 bytes plus its 4 check bytes.
        assertEquals("F0EB000014" + KEY_BLOCK, ReaderModel.toHex(lastApdu()));
        assertTrue(SppReader.call(() -> api.getMainKeyUpdatedStatus()));
    }

    @Test
    public void swipeReadsMagstripeChipAndContactlessRecords() throws Exception {
        HashMap<String, String> mag = SppReader.call(() -> api.swipeCard("100", TIME, (byte) 0));
        // The amount 100 is left-padded to 12 digits and followed by TIME, giving 14 data bytes,
        // the 0E length in the header.
        assertEquals("F0F000000E" + "000000000100" + TIME + "0064", ReaderModel.toHex(lastApdu()));
        assertEquals("9000", mag.get("errorCode"));
        assertEquals("00", mag.get("cardType"));
        assertEquals(model.pan, mag.get("cardNumber"));
        assertEquals(model.pan + "D2812101" + "00000", mag.get("encTrack2Ex"));
        assertEquals("2812", mag.get("expiryDate"));
        assertEquals("B" + model.pan + "^ZHANG/SAN^2812101", mag.get("encTrack1Ex"));
        assertEquals("000001000001", mag.get("batchFlowNum"));

        model.cardKind = 1;
        model.signTicket = "ABCD";
        HashMap<String, String> ic = SppReader.call(() -> api.swipeCard("12345", TIME, (byte) 0));
        assertEquals("01", ic.get("cardType"));
        assertEquals(model.pan, ic.get("cardNumber"));
        // icData begins with the amount 12345 padded to 12 digits.
        assertTrue(ic.get("icData").startsWith("9F0206000000012345" + "9C0100"));
        assertEquals("00", ic.get("isApplePay"));
        assertEquals("ABCD", ic.get("signTicketInfo")); // tag 0x99

        model.cardKind = 2;
        model.applePay = true;
        HashMap<String, String> rf = SppReader.call(() -> api.swipeCard("1", TIME, (byte) 0));
        assertEquals("02", rf.get("cardType"));
        assertEquals("01", rf.get("isApplePay"));
        assertEquals("01", rf.get("cardSeqNum"));

        // a chip that cannot be read: status only (9001), the next swipe asks for the stripe (P2 42)
        model.cardKind = 1;
        model.chipFails = true;
        // An unreadable chip returns only the status 9001, without card fields.
        assertEquals("9001", SppReader.call(() -> api.swipeCard("1", TIME, (byte) 0)).get("errorCode"));
        HashMap<String, String> fallback = SppReader.call(() -> api.swipeCard("1", TIME, (byte) 0));
        // The fallback swipe goes out with P2 0x42, but afterwards the stored P2 is still 0x80, so
        // the change applies to that one swipe only.
        assertEquals(0x42, lastApdu()[3]);
        assertEquals("00", fallback.get("cardType"));
        assertEquals((byte) 0x80, TYDeviceParams.getSwipeCardP2());
    }

    @Test
    public void swipeOptionsAndTheirRefusals() throws Exception {
        // 4-byte random, downgrade flag, P2 0x80
        assertTrue(api.setDeviceComParams("F0F1A6EB8004010000000701"));
        // Four refused calls: no random, a 3-character random string, a 3-byte array, and a
        // non-byte flag; each returns null and sends one ERROR_SWIPECARD broadcast.
        assertNull(SppReader.call(() -> api.ida.swipeCard("1", TIME, (byte) 0, (byte) 0)));
        assertNull(SppReader.call(() -> api.ida.swipeCard("1", TIME, (byte) 0, (byte) 0, "112233")));
        assertNull(SppReader.call(() -> api.ida.swipeCard("1", TIME, (byte) 0, (byte) 0, new byte[3])));
        assertNull(SppReader.call(() -> api.ida.swipeCard("1", TIME, (byte) 0, (byte) 0, "11223344", "x")));
        assertEquals(4, errors("ERROR_SWIPECARD").size());

        HashMap<String, String> r = SppReader.call(() -> api.ida.swipeCard("1", TIME, (byte) 0, (byte) 0,
                "11223344", (byte) 1));
        // randomNum is the 4 random bytes followed by the downgrade flag byte.
        assertEquals("1122334401", r.get("randomNum"));
        byte[] apdu = lastApdu();
        assertEquals((byte) 0x87, apdu[3]); // P2 0x80 goes out as 0x87
        // 14 base data bytes plus 4 random bytes plus 1 flag byte give a length of 19.
        assertEquals(14 + 5, apdu[4]);

        SppReader.call(() -> api.ida.swipeCard("1", TIME, (byte) 0, (byte) 0, "11223344", (byte) 1, (byte) 2));
        // The extra byte is added to the configured P2: 0x80 + 2 = 0x82.
        assertEquals((byte) 0x82, lastApdu()[3]); // P2 0x80 + 2
    }

    @Test
    public void pinMacTradeResponseAndConfirm() throws Exception {
        loadWorkKeys();
        model.cardKind = 0;
        // A swipe comes first so the PIN request has a card to refer to.
        SppReader.call(() -> api.swipeCard("100", TIME, (byte) 0));
        String block = SppReader.call(() -> api.requestPin());
        // A 16-hex-character block; a different PIN from the model must give a different block.
        assertEquals(16, block.length());
        model.pin = "654321";
        assertFalse(block.equals(SppReader.call(() -> api.requestPin())));

        String mac = SppReader.call(() -> api.calculateMac("0102030405060708090A", (byte) 0));
        assertEquals(16, mac.length());
        // The length 0x0A is the 10 bytes of the MAC data.
        assertEquals("F0A600000A0102030405060708090A", ReaderModel.toHex(lastApdu()));
        assertFalse(mac.equals(SppReader.call(() -> api.calculateMac("0102030405060708090B", (byte) 0))));

        assertTrue(SppReader.call(() -> api.tradeResponse("3030910A00000000000000000000")));
        // The trade response's leading bytes 30 30 are the ASCII "00" the model records as the
        // response code.
        assertEquals("00", model.lastResponseCode);
        assertFalse(SppReader.call(() -> api.tradeResponse("FFFF")));

        assertTrue(SppReader.call(() -> api.confirmTransaction()));
        assertTrue(SppReader.call(() -> api.ida.confirmTransaction("OK")));
        // "OK" goes out as its two ASCII bytes, with length 02.
        assertEquals("F0D400010" + "24F4B", ReaderModel.toHex(lastApdu()));
        assertEquals("OK", model.lastMessage);
        // An 11-character message is refused.
        assertFalse(SppReader.call(() -> api.ida.confirmTransaction("12345678901")));
    }

    @Test
    public void scanFindsReaderThenDisconnect() throws Exception {
        ArrayList<BluetoothDevice> found = SppReader.call(() -> api.scanDevice(300));
        assertEquals(1, found.size());
        assertEquals(SppReader.MAC, found.get(0).getAddress());

        // disconnect sends its own command to the reader, after which the device is absent and
        // getDeviceSN fails with "no device connect".
        assertTrue(SppReader.call(() -> api.disconnect()));
        assertEquals("F0CD000000", ReaderModel.toHex(lastApdu()));
        assertFalse(api.isDevicePresent());
        assertNull(SppReader.call(() -> api.getDeviceSN()));
        assertEquals(Arrays.asList("no device connect"), errors("ERROR_GETSN"));
    }

    @Test
    public void statusWordsAndFailedExchanges() throws Exception {
        // status words: the reader's error status is the job's error code and broadcast
        HashMap<String, String> r = SppReader.call(() -> api.swipeCard("1A", TIME, (byte) 0));
        // A non-numeric amount makes the reader answer 6a80, which becomes the job's error code.
        assertEquals("6a80", r.get("errorCode"));
        HashMap<String, String> pin = SppReader.call(() -> api.ida.getEncPinblock(null, (byte) 0));
        assertEquals("6985", pin.get("pinErrorCode")); // no PIN key
        assertNull(SppReader.call(() -> api.calculateMac("01", (byte) 0)));
        loadWorkKeys();
        model.pin = null; // the user cancels on the keypad
        assertEquals("8005", SppReader.call(() -> api.ida.getEncPinblock(null, (byte) 0)).get("pinErrorCode"));
        // An amount one over the model's limit is refused with 8510, and the limit comes back
        // padded to 12 digits.
        model.amountLimit = 50000;
        r = SppReader.call(() -> api.swipeCard("50001", TIME, (byte) 0));
        assertEquals("8510", r.get("errorCode"));
        assertEquals("000000050000", r.get("limitAmt"));
        assertEquals(Arrays.asList("6a80", "8510"), errors("ERROR_SWIPECARD"));
        assertEquals(Arrays.asList("6985", "8005"), errors("ERROR_GETENCPINBLOCK"));
        assertEquals(Arrays.asList("6985"), errors("ERROR_CALCULATEMAC"));

        // no reply: a timed out exchange, then a cancelled swipe that reports 0011
        reader.mute = true;
        // With the reader muted, the exchange times out and broadcasts "interaction timeout".
        assertNull(SppReader.call(() -> api.getDeviceSN()));
        assertEquals(Arrays.asList("interaction timeout"), errors("ERROR_GETSN"));
        // Cancels from another thread after 500 ms, while the swipe below is still waiting for a
        // reply.
        Thread canceller = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            api.ida.cancel();
        });
        canceller.start();
        assertEquals("0011", SppReader.call(() -> api.swipeCard("1", TIME, (byte) 0)).get("errorCode"));
        // Unmuting here lets the transport's cancel frame be answered, and the join waits for the
        // cancelling thread to end before the test does.
        reader.mute = false; // the reader answers the transport's own cancel frame
        canceller.join();
    }
}
