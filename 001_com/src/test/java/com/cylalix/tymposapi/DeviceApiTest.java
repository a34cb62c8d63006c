/*
 * Runs every DeviceApi job the way an app calls it, over the Bluetooth SPP driver, against
 * SppReader and the ReaderModel it serves. setUp resets the static singletons, inits
 * "BlueToothDevice" and connects, so each test starts with a fresh connection. Most checks read
 * three things: the values returned, the APDUs the reader received (through lastApdu), and the
 * callbacks the Heard delegate recorded. Blocking calls go through SppReader.call, while calls
 * expected to fail before any exchange are made directly. tearDown waits for the link's broadcasts
 * and the SDK's receive threads to end, and clears the static caches, because all of that state
 * outlives a test.
 */
package com.cylalix.tymposapi;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.connect.CommThread;
import com.cylalix.device.facade.SalesSlip;
import com.cylalix.stubs.CcidReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.SppReader;

import org.json.JSONObject;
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

/** The jobs of DeviceApi, called as an app calls them, against the SPP stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {

    /**
     * Passed as the time argument of every readCard and readCardRaw call.
     */
    static final String TIME = "251215103000";
    static final byte[] KEY = ReaderModel.hex("0123456789ABCDEFFEDCBA9876543210");
    /**
     * A working-key block for updateWorkingKey: the key's hex followed by the hex of its check
     * value.
     */
    static final String KEY_BLOCK = ReaderModel.toHex(KEY) + ReaderModel.toHex(ReaderModel.checkValue(KEY));

    /** Records what the delegate hears. */
    static class Heard implements IDeviceDelegate {
        final List<String> calls = new ArrayList<>();
        final List<HashMap> errors = new ArrayList<>();
        byte[] mac;

        /**
         * Synchronized because the SDK may invoke callbacks from its own threads while the test
         * thread reads the list.
         */
        synchronized void hear(String call) {
            calls.add(call);
        }

        public void onConnectedDevice(boolean ok) { hear("connected " + ok); }
        public void onDisconnectedDevice(boolean ok) { hear("disconnected " + ok); }
        public void onUpdateWorkingKey(boolean[] r) { hear("workingKey " + Arrays.toString(r)); }
        public void onGetMacWithMKIndex(byte[] m) { mac = m; hear("mac"); }
        public void onReadCard(HashMap m) { hear("readCard " + m.get("errorCode")); }
        public void onWaitingcard() { hear("waiting"); }
        public void onReadCardData(HashMap m) { hear("readCardData"); }
        public void onDownGradeTransaction(HashMap m) { hear("downgrade"); }
        public void onHandleError(HashMap m) { errors.add(m); }
    }

    Application ctx;
    ReaderModel model = new ReaderModel();
    SppReader reader;
    DeviceApi api;
    Heard heard = new Heard();
    BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        // DeviceApi and DeviceAbility hold static instances. Without this reset, getInstance would
        // return the previous test's object, already connected to a closed socket.
        DeviceApi.instance = null; // one app per test
        DeviceAbility.instance = null;
        DeviceAbility.command = null;
        ctx = RuntimeEnvironment.getApplication();
        // Given a supplier because BlueToothApi.comm stays null until connectDevice sets it, and a
        // new socket appears after every reconnect.
        reader = new SppReader(ctx, model).serve(() -> BlueToothApi.comm == null ? null : BlueToothApi.comm.socket);
        api = DeviceApi.getInstance(ctx);
        api.setDelegate(heard);
        // An empty driver name is refused; only the real name inits.
        assertFalse(api.initDevice(""));
        assertTrue(api.initDevice("BlueToothDevice"));
        // Because connecting is part of every setup, heard.calls always starts with "connected
        // true" and tests index their callbacks from 1.
        reconnect();
    }

    /**
     * Drops any current link first, so that connectDevice reads the ReaderModel's current sub-app
     * parameters again.
     */
    void reconnect() throws Exception {
        if (api.isConnected()) {
            SppReader.call(() -> api.disconnectDevice());
        }
        assertTrue(SppReader.call(() -> api.connectDevice(SppReader.MAC)));
        // Kept so tearDown can close this socket's input feeder.
        socket = BlueToothApi.comm.socket;
    }

    @After
    public void tearDown() throws Exception {
        if (api.isConnected()) {
            SppReader.call(() -> api.disconnectDevice());
        }
        reader.stop();
        // The Bluetooth layer's state is static: let the link's end (the reader's ACL broadcast,
        // the SDK's threads) happen in this test, not in the next one's connection.
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s until every ACL_CONNECTED broadcast is matched by an ACL_DISCONNECTED
        // one.
        while (count(BluetoothDevice.ACTION_ACL_DISCONNECTED) < count(BluetoothDevice.ACTION_ACL_CONNECTED)
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the feeder ends any read still blocked on the socket's input.
        shadowOf(socket).getInputStreamFeeder().close();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // These SDK threads may wait on receiveCache. They are woken and joined in 20 ms steps
            // until they end, so none of them survives into the next test.
            while (t.isAlive() && ("receiveThread".equals(t.getName()) || "CCIDThread".equals(t.getName()))) {
                synchronized (CommThread.receiveCache) {
                    CommThread.receiveCache.notifyAll();
                }
                t.join(20);
            }
        }
        // The caches are static; leftover bytes would otherwise be read as replies in the next
        // test.
        CommThread.receiveCache.clear();
        CommThread.ccidCache.clear();
    }

    /**
     * Counts every broadcast the application has sent with the given action.
     */
    int count(String action) {
        int n = 0;
        for (Intent i : shadowOf(ctx).getBroadcastIntents()) {
            n += action.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    /** The APDU of the last XfrBlock the reader received, as hex. */
    String lastApdu() {
        // Scans from the newest frame backwards and skips frames that are not of type 0x6F or that
        // carry no bytes past the header. Returns null when no such frame exists.
        for (int i = reader.frames.size() - 1; i >= 0; i--) {
            byte[] f = reader.frames.get(i);
            if (f[0] == 0x6F && f.length > CcidReader.HEADER) {
                return ReaderModel.toHex(Arrays.copyOfRange(f, CcidReader.HEADER, f.length));
            }
        }
        return null;
    }

    /**
     * Calls cancel from another thread 500 ms after starting, while the test thread is blocked in
     * a call to the muted reader. An interrupt simply ends the thread.
     */
    Thread cancelSoon() {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(500);
                api.cancel();
            } catch (InterruptedException e) {
                // ends
            }
        });
        t.start();
        return t;
    }

    /**
     * Loads the same key under all three names, so that PIN, MAC and reads with a main key can all
     * succeed.
     */
    void loadKeys() {
        model.keys.put("MAIN", KEY);
        model.keys.put("PIK", KEY);
        model.keys.put("MAK", KEY);
    }

    @Test
    public void connectReadsSubAppParamsThenDisconnect() throws Exception {
        assertEquals(Arrays.asList("connected true"), heard.calls);
        assertTrue(api.isConnected());
        assertEquals("F0F1A6EB0000000000000701", api.deviceParams); // the reader's defaults
        // The card-read command comes from cmdProvider by name; here it still has its default
        // value.
        assertEquals("F0F000000E", api.deviceSdk.cmdProvider.getCommand("SWIPE_CARD"));

        assertTrue(SppReader.call(() -> api.disconnectDevice()));
        assertEquals("F0CD000000", lastApdu());
        assertEquals("disconnected true", heard.calls.get(1));
        assertFalse(api.isConnected());
    }

    @Test
    public void commandFormatIsBuiltFromSubAppParams() throws Exception {
        // Edits the ReaderModel's own array in place; the changes take effect at the next
        // reconnect, when the parameters are read.
        byte[] p = model.subAppParams;
        System.arraycopy(ReaderModel.hex("11223344"), 0, p, 4, 4);
        p[11] = p[20] = 0x5A; // two of the 16 tags equal the filter tag 5A
        p[27] = 0x01;         // hasAppName
        p[31] = 0x00;         // displayOnly
        p[110] = 0x09;        // extraParam
        reconnect();
        // The last frame sent while connecting is the read of the sub-app parameters.
        assertEquals("F08A010000", ReaderModel.toHex(Arrays.copyOfRange(reader.frames.get(reader.frames.size() - 1),
                CcidReader.HEADER, CcidReader.HEADER + 5)));
        // The expected string is built from the bytes patched above, starting with the four bytes
        // written at offset 4.
        assertEquals("11223344" + "00" + "02" + "01" + "00" + "02" + "02" + "09" + "00", api.deviceParams);
        // With these parameters both commands start with different bytes from their defaults, such
        // as F0F0 for SWIPE_CARD.
        assertEquals("F011", api.deviceSdk.cmdProvider.getCommand("SWIPE_CARD").substring(0, 4));
        assertEquals("F033", api.deviceSdk.cmdProvider.getCommand("CALCULATEMAC").substring(0, 4));

        model.subAppParams = new byte[3]; // too short: the defaults stay
        reconnect();
        // After the short reply is rejected, deviceParams holds the same defaults as a fresh
        // connection.
        assertEquals("F0F1A6EB0000000000000701", api.deviceParams);
    }

    @Test
    public void identity() throws Exception {
        model.keys.put("MAIN", KEY);
        assertEquals("0102030405060708", SppReader.call(() -> api.getDeviceSN()));
        assertEquals("A1B2C3D4", SppReader.call(() -> api.getDeviceCSN()));
        assertTrue(SppReader.call(() -> api.isReady()));
        HashMap pos = SppReader.call(() -> api.getPosInfo());
        assertEquals("0102030405060708", pos.get("sn"));
        assertEquals("1", pos.get("isKeyboard"));

        HashMap ksn = SppReader.call(() -> api.getDeviceKSNInfo());
        assertEquals(model.ksn, ksn.get("ksn"));
        assertEquals("0003", ksn.get("deviceType"));
        assertEquals("3632383320202020", ksn.get("subVersion")); // "6283    "
        assertEquals("00", ksn.get("isOldDevice"));

        HashMap id = SppReader.call(() -> api.getDeviceIdentifyInfo());
        assertEquals(model.ksn, id.get("ksn"));
        // The factor is a 16-character hex string.
        assertEquals(16, ((String) id.get("factor")).length());
        String hex16 = "[0-9A-F]{16}";
        // Parts that change from call to call are matched by hex16, so the reply is upper-cased
        // before the regex is applied.
        assertTrue(SppReader.call(() -> api.getIso8583Feild117()).toUpperCase().matches("5049303436" + "04020003"
                + "050A" + model.ksn + "0608" + hex16 + "0708" + hex16 + "0808" + "3632383320202020"));
        assertTrue(SppReader.call(() -> api.getIso8583Feild59()).toUpperCase().matches("0066" + "4132303631"
                + "30313030320003" + "3032303130" + model.ksn + "3033303038" + hex16 + "3034303038" + hex16
                + "3035303038" + "3632383320202020"));
    }

    @Test
    public void keys() throws Exception {
        byte[] k1 = Arrays.copyOf(KEY, 8);
        byte[] k1k1 = ReaderModel.hex(ReaderModel.toHex(k1) + ReaderModel.toHex(k1));
        // Made of K1 followed by the check value of K1K1. The reader stores the main key as K1K1,
        // which is why the next assertion expects k1k1.
        byte[] key12 = ReaderModel.hex(ReaderModel.toHex(k1) + ReaderModel.toHex(ReaderModel.checkValue(k1k1)));
        // Four flags, all false before any key is loaded.
        assertArrayEquals(new boolean[] {false, false, false, false}, SppReader.call(() -> api.isKeyUpdate()));
        assertTrue(SppReader.call(() -> api.updateMainKey(key12))); // K1 K1 K2
        assertArrayEquals(k1k1, model.keys.get("MAIN"));
        assertArrayEquals(new boolean[] {true, true, true},
                SppReader.call(() -> api.updateWorkingKey(KEY_BLOCK, KEY_BLOCK, KEY_BLOCK)));
        // Index 1, because index 0 is the "connected true" callback from setUp.
        assertEquals("workingKey [true, true, true]", heard.calls.get(1));
        assertArrayEquals(new boolean[] {true, true, true, true}, SppReader.call(() -> api.isKeyUpdate()));
    }

    @Test
    public void readCardWithPinAndTradeLog() throws Exception {
        loadKeys();
        // Reads once for each cardKind from 0 to 2, and each read reports that kind as a two-digit
        // cardType.
        for (int kind = 0; kind < 3; kind++) {
            model.cardKind = kind;
            HashMap r = SppReader.call(() -> api.readCard("100", TIME, (byte) 0, (byte) 0));
            assertEquals("9000", r.get("errorCode"));
            assertEquals("0" + kind, r.get("cardType"));
            assertEquals(model.pan, r.get("cardNumber"));
            assertEquals(16, ((String) r.get("pin")).length());
            assertEquals("F0F1000000", lastApdu()); // the PIN typed on the reader
        }
        // Covers only the first read's callbacks: waiting, then the data, then the result.
        assertEquals(Arrays.asList("waiting", "readCardData", "readCard 9000"), heard.calls.subList(1, 4));

        // getTerminalNumber returns the last trade's log as JSON, including a trace of the steps
        // it ran.
        JSONObject log = new JSONObject(api.getTerminalNumber());
        assertEquals("9000", log.getString("errorCode"));
        assertEquals("V1.00.00.R6283", log.getString("sdkVersion"));
        assertEquals("BlueToothManage", log.getString("device"));
        assertTrue(log.getJSONArray("trace").toString().contains("getEncPinblock invoked over"));

        HashMap raw = SppReader.call(() -> api.readCardRaw("1", TIME, (byte) 0, (byte) 0));
        // cardKind is still 2 from the loop; a raw read asks for no PIN.
        assertEquals("02", raw.get("cardType"));
        assertNull(raw.get("pin"));
    }

    @Test
    public void readCardFoldsPinAndServiceCodeIntoItsResult() throws Exception {
        loadKeys();
        model.pin = null; // the user cancels on the keypad: 8005
        assertEquals("0015", SppReader.call(() -> api.readCard("1", TIME, (byte) 0, (byte) 0)).get("errorCode"));
        model.keys.remove("PIK"); // 6985
        assertEquals("0014", SppReader.call(() -> api.readCard("1", TIME, (byte) 0, (byte) 0)).get("errorCode"));
        model.keyboard = false; // no PIN pad: no PIN asked
        HashMap r = SppReader.call(() -> api.readCard("1", TIME, (byte) 0, (byte) 0));
        assertEquals("9000", r.get("errorCode"));
        // With no keypad, the last APDU is the card read itself and not the PIN request F0F1.
        assertEquals("F0F0", lastApdu().substring(0, 4));
        model.keyboard = null; // no device info: the PN 63250 has no PIN pad
        assertEquals("9000", SppReader.call(() -> api.readCard("1", TIME, (byte) 0, (byte) 0)).get("errorCode"));
        assertEquals("F0F0", lastApdu().substring(0, 4));

        model.serviceCode = "201"; // chip card swiped: downgrade
        // A downgraded card returns null, and the delegate hears "downgrade" as its latest
        // callback.
        assertNull(SppReader.call(() -> api.readCard("1", TIME, (byte) 0, (byte) 0)));
        assertEquals("downgrade", heard.calls.get(heard.calls.size() - 1));
        // A 13-digit amount returns null. It is called directly because no reader exchange is
        // expected.
        assertNull(api.readCard("1234567890123", TIME, (byte) 0, (byte) 0));
    }

    @Test
    public void macOnlineResultAndConfirm() throws Exception {
        loadKeys();
        byte[] data = ReaderModel.hex("0102030405060708090A");
        // The MAC comes back as 16 hex characters.
        String mac = SppReader.call(() -> api.getMacWithMKIndex(0, data));
        assertEquals(16, mac.length());
        assertEquals("F0A600000A0102030405060708090A", lastApdu());
        // The delegate receives the same MAC as bytes.
        assertEquals(mac, ReaderModel.toHex(heard.mac));

        String field55 = "9F2608AABBCCDDEEFF0011" + "9108112233445566778" + "8" + "7103860100";
        assertEquals("", SppReader.call(() -> api.ICTradeResponse("00", field55)));
        // Traced from the input: the response code "00" is sent as ASCII 3030, and tag 9F26 is
        // left out. Tag 91 grows from length 08 to 0A with two zero bytes appended, tag 71 is
        // copied as it stands, and Lc 0x13 = 2 + 12 + 5 bytes.
        assertEquals("F0D3000013" + "3030" + "910A11223344556677880000" + "7103860100", lastApdu());
        assertEquals("00", model.lastResponseCode);
        // A non-"00" response code returns null without an exchange, so the call is made directly.
        assertNull(api.ICTradeResponse("05", field55));

        assertTrue(SppReader.call(() -> api.confirmTransaction()));
        assertTrue(SppReader.call(() -> api.confirmTransaction("OK")));
        assertEquals("OK", model.lastMessage);
    }

    @Test
    public void printBatteryNumbersAndAids() throws Exception {
        SalesSlip slip = new SalesSlip();
        slip.merchantName = "AB";
        slip.tradeAmount = "1.00";
        assertTrue(SppReader.call(() -> api.printSalesSlip(slip, new HashMap(), (byte) 0)));
        // Lc 0x0A covers the ten bytes that encode the two slip fields.
        assertEquals("F03200000A" + "01024142" + "100431" + "2E3030", lastApdu());
        assertTrue(SppReader.call(() -> api.setParameter((byte) 1, "AB")));
        assertEquals("F0330001024142", lastApdu());

        assertEquals(85, (int) SppReader.call(() -> api.getStatus()));
        assertEquals("000001000001", SppReader.call(() -> api.getIccData()));
        assertTrue(SppReader.call(() -> api.setMerchantId("000003")));
        // setMerchantId's value reaches the model zero-padded to 12 digits, and getDeviceInfo then
        // returns it.
        assertEquals("000000000003", model.batchFlowNum);
        assertEquals("000003", SppReader.call(() -> api.getDeviceInfo()));
        // A 23-character value that getDeviceStatus splits into a 15-character merNum and an
        // 8-character terNum.
        assertTrue(SppReader.call(() -> api.setTerminalId("999999999999999" + "11111111")));
        HashMap merTer = SppReader.call(() -> api.getDeviceStatus());
        assertEquals("999999999999999", merTer.get("merNum"));
        assertEquals("11111111", merTer.get("terNum"));
        assertTrue(SppReader.call(() -> api.updateAID("9F0605A000000333")));
        assertTrue(SppReader.call(() -> api.updateRID("9F0605A000000334")));
        assertEquals("9F0605A000000334", ReaderModel.toHex(model.stored.get("RID")));
        // Returns false directly; no exchange is attempted.
        assertFalse(api.upgrade(new byte[16], null)); // no firmware command is known
    }

    @Test
    public void cardChannelAndIdCard() throws Exception {
        assertTrue(SppReader.call(() -> api.openChannel((byte) 3)));
        assertEquals("F0B1000300", lastApdu());
        model.cardKind = 1; // a chip card in the slot
        assertTrue(SppReader.call(() -> api.resetCard((byte) 3)));
        byte[] resp = new byte[300];
        int n = SppReader.call(() -> api.transCommand(ReaderModel.hex("00A4040002A000"), 7, resp, 3000));
        // n is 4 here: two data bytes followed by 9000.
        assertEquals("A0009000", ReaderModel.toHex(Arrays.copyOf(resp, n)));
        assertTrue(SppReader.call(() -> api.closeChannel((byte) 3)));
        assertEquals("F0B2000300", lastApdu());

        byte[] id = ReaderModel.hex("008800520A" + "0102030405060708090A");
        // Only the first 2 of the 10 ID-card bytes are returned here.
        assertEquals(2, (int) SppReader.call(() -> api.transCommandForIDCard(id, id.length, resp, 3000)));
        assertEquals("0102", ReaderModel.toHex(Arrays.copyOf(resp, 2)));
        int frames = reader.frames.size();
        // The follow-up 0084 request gets the remaining 8 bytes plus 9000, 10 bytes in all, served
        // by the SDK from the earlier reply.
        assertEquals(10, api.transCommandForIDCard(ReaderModel.hex("0084000008"), 5, resp, 3000));
        assertEquals("030405060708090A9000", ReaderModel.toHex(Arrays.copyOf(resp, 10)));
        assertEquals(frames, reader.frames.size()); // answered without the reader
    }

    @Test
    public void errorsReachDelegateAndCancelStopsWaits() throws Exception {
        assertNull(SppReader.call(() -> api.getMacWithMKIndex(0, new byte[8]))); // no MAC key: 69 85
        // The error reaches the delegate through the main looper, so the looper must idle before
        // errors is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.errors.size());
        assertEquals("ERROR_CALCULATEMAC", heard.errors.get(0).get("ErrorType"));
        assertEquals("6985", heard.errors.get(0).get("ErrorCode"));

        reader.mute = true;
        Thread canceller = cancelSoon();
        // With the reader muted, only the cancel thread can end the wait, and the read then
        // reports 0011.
        assertEquals("0011", SppReader.call(() -> api.readCardRaw("1", TIME, (byte) 0, (byte) 0)).get("errorCode"));
        // Joined so the canceller cannot fire during the next call.
        canceller.join();
        canceller = cancelSoon();
        // A PIN wait cancelled the same way reports its code under pinErrorCode instead.
        assertEquals("0021", SppReader.call(() -> api.getEncPinblock("123456", (byte) 0)).get("pinErrorCode"));
        canceller.join();
    }
}
