/*
 * Tests RequestPos, the POS facade, over the BlueToothApi transport against an SppReader driven by
 * a ReaderModel that holds the screen, keys, card kind and open slots. A dynamic proxy records
 * each callback's last argument by method name and collects onReceiveError codes in order, so each
 * test can compare return values, callbacks and model state. Blocking requests go through
 * SppReader.call, and lastApdu removes the transport wrapping from the latest recorded frame. The
 * tests cover connecting, display, keys and MAC, card and input requests, error codes for each
 * status word, behaviour without a connection, and the length encoding of the APDUs.
 */
package com.cylalix.huaxinsmart;

import android.content.Context;

import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.huaxinsmart.api.ICallBackPosInterface;
import com.cylalix.huaxinsmart.impl.RequestPos;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.SppReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static com.cylalix.stubs.ReaderModel.hex;
import static com.cylalix.stubs.ReaderModel.toHex;
import static com.cylalix.stubs.SppReader.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestPosTest {

    static final byte[] TDK = hex("00112233445566778899AABBCCDDEEFF");
    static final byte[] PIK = hex("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] MAK = hex("11111111222222223333333344444444");

    Context ctx = RuntimeEnvironment.getApplication();
    ReaderModel model = new ReaderModel();
    SppReader reader;
    /** The last result each callback was given, and the error codes in order. */
    Map<String, Object> heard = new HashMap<>();
    List<String> errors = new ArrayList<>();
    /**
     * The proxy sends onReceiveError's first argument to errors and stores every other callback's
     * first argument under that method's name. Only the latest value per name is kept.
     */
    ICallBackPosInterface callback = (ICallBackPosInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ICallBackPosInterface.class}, (p, m, args) -> {
                if (m.getName().equals("onReceiveError")) {
                    errors.add((String) args[0]);
                } else {
                    heard.put(m.getName(), args[0]);
                }
                return null;
            });
    RequestPos pos = new RequestPos(ctx, callback);

    @Before
    public void setUp() {
        reader = new SppReader(ctx, model).serve(() -> BlueToothApi.comm == null ? null : BlueToothApi.comm.socket);
    }

    @After
    public void tearDown() throws Exception {
        // Disconnecting first lets the test end without leaving the transport attached to the
        // stopped reader.
        if (pos.isConnected()) {
            call(() -> pos.disConnectDevice());
        }
        reader.stop();
    }

    void connect() throws Exception {
        assertTrue(pos.initDevice("BlueToothDevice"));
        assertTrue(call(() -> pos.connectDevice(SppReader.MAC)));
    }

    byte[] lastApdu() {
        byte[] frame = reader.frames.get(reader.frames.size() - 1);
        // The APDU starts after the first 10 bytes of the frame.
        return Arrays.copyOfRange(frame, 10, frame.length);
    }

    static byte[] block(byte[] key) {
        // The result is 20 bytes: the 16 key bytes, then the 4-byte check value from
        // ReaderModel.checkValue at offsets 16 to 19.
        byte[] b = Arrays.copyOf(key, 20);
        System.arraycopy(ReaderModel.checkValue(key), 0, b, 16, 4);
        return b;
    }

    /** 3DES-CBC, zero IV, zero padding: the last block (a MAC; one block alone is plain ECB). */
    static String tdes(byte[] key16, byte[] data) throws Exception {
        // The 16-byte key becomes the 24-byte key K1 K2 K1. Data is zero-padded to a whole number
        // of 8-byte blocks, so 37 bytes become 40.
        byte[] key = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, key, 16, 8);
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
        byte[] out = c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        return toHex(Arrays.copyOfRange(out, out.length - 8, out.length)).toLowerCase();
    }

    @Test
    public void connectQueryAndDisconnect() throws Exception {
        connect();
        assertEquals(true, heard.get("onConnectedDevice"));
        assertTrue(pos.isConnected());
        assertEquals("V1.00.00.R2293", pos.getVersion());
        assertTrue(call(() -> pos.disConnectDevice()));
        assertEquals(true, heard.get("onDisconnectedDevice"));
        assertFalse(pos.isConnected());
    }

    @Test
    public void beepAndDisplay() throws Exception {
        connect();
        call(() -> { pos.beep(); return null; });
        assertEquals(1, model.beeps);
        assertTrue(call(() -> pos.display(1, 2, "金额", true)));
        assertTrue(call(() -> pos.display(1, 2, ":12.34", false)));
        assertEquals(true, heard.get("onDisplay"));
        // Column 2 shows up as two leading spaces. The text without the flag was appended after
        // 金额.
        assertEquals("  金额:12.34", model.screen.get(1));
        assertTrue(call(() -> pos.display(1, 2, "OK", true)));
        // Writing OK with the flag at the same place replaces 金额, while :12.34 stays.
        assertEquals("  OK:12.34", model.screen.get(1));

        reader.mute = true; // no reply: the call reports failure instead of throwing
        // Reports false through onDisplay too.
        assertFalse(call(() -> pos.display(1, 2, "OK", true)));
        assertEquals(false, heard.get("onDisplay"));
    }

    @Test
    public void displayOverflowClearsScreenAndStartsAgain() throws Exception {
        connect();
        assertTrue(call(() -> pos.display(0, 0, "一二三四五六七八九十", true)));          // 20 GBK bytes
        // Together with the 20 bytes already shown this would reach 64 bytes. The request is
        // refused with error 23, the screen is cleared with the last APDU, and the next text
        // starts on an empty screen.
        assertFalse(call(() -> pos.display(0, 0, "一二三四五六七八九十一二三四五六七八九十0123", false))); // 64
        assertEquals(Arrays.asList("23"), errors);
        assertEquals(false, heard.get("onDisplay"));
        assertEquals("F09C000000", toHex(lastApdu()));
        assertTrue(model.screen.isEmpty());
        assertTrue(call(() -> pos.display(0, 0, "OK", false)));
        assertEquals("OK", model.screen.get(0));
    }

    @Test
    public void keysAndMac() throws Exception {
        connect();
        byte[] bad = block(MAK);
        // Changing one byte of the check value makes only the MAK fail. The result is true, true,
        // false, and error 08 is reported once.
        bad[19]++;
        assertArrayEquals(new boolean[] {true, true, false}, call(() -> pos.setWorkingKey(block(TDK), block(PIK), bad)));
        assertEquals(Arrays.asList("08"), errors);
        assertArrayEquals(new boolean[] {true, true, true}, call(() -> pos.setWorkingKey(block(TDK), block(PIK), block(MAK))));
        assertArrayEquals(new boolean[] {true, true, true}, (boolean[]) heard.get("onUpdateWorkingKey"));
        assertTrue(call(() -> pos.updateMainKey(block(TDK))));
        // Only the 16 key bytes are stored; the check value is dropped.
        assertArrayEquals(TDK, model.keys.get("MAIN"));
        assertEquals(true, heard.get("onUpdateMainKey"));

        // 37 bytes, padded to 40, so the expected MAC is the last of five CBC blocks under MAK.
        byte[] data = "0200 6222021234567890123 000000001234".getBytes();
        assertEquals(tdes(MAK, data), call(() -> pos.getMacWithMKIndex(0, data)));
        assertEquals(tdes(MAK, data), heard.get("onUpdateMac"));
    }

    @Test
    public void identity() throws Exception {
        connect();
        assertEquals("0102030405060708", call(() -> pos.getDeviceSN()));
        assertEquals("a1b2c3d4", call(() -> pos.getCSN()));
    }

    @Test
    public void cardCalls() throws Exception {
        connect();
        HashMap swiped = call(() -> pos.swipeCard(0, 30));
        assertEquals("6222021234567890123d281210100000", swiped.get("strEncTracks2"));
        assertEquals("996222021234567890123d156156000000", swiped.get("strEncTracks3"));
        assertEquals(swiped, heard.get("onSwipeCard"));
        model.cardKind = 1;
        // With cardKind 1 the swipe returns null and reports error 22.
        assertNull(call(() -> pos.swipeCard(1, 30)));
        assertEquals(Arrays.asList("22"), errors);

        call(() -> pos.setWorkingKey(block(TDK), block(PIK), block(MAK)));
        byte[] clear = hex("06123456FFFFFFFF");
        byte[] panField = hex("0000123456789012");
        // The expected PIN block is the clear block XORed byte by byte with the PAN field, then
        // encrypted as a single block under PIK.
        for (int i = 0; i < 8; i++) clear[i] ^= panField[i];
        assertEquals(tdes(PIK, clear), call(() -> pos.pinBlock(model.pan, "请输入密码")));
        assertEquals("请输入密码", model.screen.get(1));
        assertTrue(call(() -> pos.confirmTransaction()));

        assertEquals("3b021450", call(() -> pos.resetCard(1)));
        assertEquals("3b021450", heard.get("onResetCard"));
        assertTrue(call(() -> pos.openCard(1)));
        // Opening slot argument 1 shows up in the model as slot 2, and closing it removes it
        // again.
        assertEquals(Arrays.asList(2), new ArrayList<>(model.openSlots));
        assertTrue(call(() -> pos.closeCard(1)));
        assertEquals(true, heard.get("onCloseCard"));
        assertTrue(model.openSlots.isEmpty());
        byte[] apdu = {0x00, (byte) 0xB2, 0x01, 0x0C, 0x02, 0x70, 0x00};
        assertEquals("70009000", call(() -> pos.transCommand(apdu, 3000)));
        assertEquals("70009000", heard.get("onTransCommand"));
    }

    @Test
    public void waitingAndInput() throws Exception {
        connect();
        // The three flags choose swipe, contact and contactless. With cardKind 0, 1 and 2 the
        // event map marks swipeCard, plugInCard and nonContactCard in turn.
        HashMap event = call(() -> pos.waitEvent(true, true, true, 30));
        assertEquals("1", event.get("swipeCard"));
        assertEquals("6222021234567890123d281210100000", event.get("strEncTracks2"));
        model.cardKind = 1;
        assertEquals("1", call(() -> pos.waitEvent(false, true, false, 30)).get("plugInCard"));
        model.cardKind = 2;
        assertEquals("1", call(() -> pos.waitEvent(false, false, true, 30)).get("nonContactCard"));
        assertEquals(heard.get("onWaitEvent"), call(() -> pos.waitEvent(false, false, true, 30)));

        assertEquals("1234", call(() -> pos.inputAmount("金额", 30)));
        assertEquals("1234", heard.get("onInputAmount"));
        assertEquals("414243313233", call(() -> pos.input("请输入", 30)));
        assertEquals("请输入", model.screen.get(1));
        model.key = '7';
        assertEquals("7", call(() -> pos.waitInput(new byte[] {(byte) 0xFF, (byte) 0xFF}, 30)));
        assertEquals("7", heard.get("onWaitInput"));
        assertTrue(errors.isEmpty());

        call(() -> { pos.cancel(); return null; });
        assertEquals(Arrays.asList("20"), errors);
        // Cancel reports error 20 and sends a frame whose first byte is 0x72.
        assertEquals(0x72, reader.frames.get(reader.frames.size() - 1)[0]); // the transport's abort
    }

    @Test
    public void everyRequestWithoutConnectionReports02() throws Exception {
        assertTrue(pos.initDevice("BlueToothDevice"));
        // These 19 calls are made directly, not through call, because none of them sends anything.
        // Each one reports 02 exactly once.
        pos.beep();
        assertFalse(pos.display(0, 0, "x", true));
        assertNull(pos.setWorkingKey(block(TDK), block(PIK), block(MAK)));
        assertNull(pos.getDeviceSN());
        assertNull(pos.getCSN());
        assertFalse(pos.confirmTransaction());
        assertNull(pos.getMacWithMKIndex(0, new byte[8]));
        assertFalse(pos.updateMainKey(block(TDK)));
        assertNull(pos.swipeCard(0, 30));
        assertNull(pos.pinBlock(model.pan, "PIN"));
        assertNull(pos.resetCard(1));
        assertFalse(pos.openCard(1));
        assertFalse(pos.closeCard(1));
        assertNull(pos.transCommand(new byte[] {0, (byte) 0xB2, 1, 0x0C, 0}, 3000));
        assertNull(pos.waitEvent(true, true, true, 30));
        assertNull(pos.inputAmount("", 30));
        assertNull(pos.input("", 30));
        assertNull(pos.waitInput(new byte[1], 30));
        pos.cancel();
        assertEquals(19, errors.size());
        // Putting the errors into a set shows that all 19 codes are the same.
        assertEquals(Arrays.asList("02"), new ArrayList<>(new java.util.HashSet<>(errors)));
        assertTrue(reader.frames.isEmpty());
    }

    @Test
    public void statusWordsMapToErrorCodes() throws Exception {
        connect();
        // The handler replies with the two data bytes it receives as the status word, so any
        // status can be produced on demand.
        model.on(0x00, 0xEE, (a, d) -> ReaderModel.sw((d[0] & 0xFF) << 8 | d[1] & 0xFF)); // answers the SW it is sent
        // Pairs of status word and expected error code. A null code means no error, as for 9000
        // and 6A80. For example, 6700 gives 13.
        String[] table = {"6A86", "21", "6700", "13", "6F00", "04", "8002", "14", "8025", "15", "8027", "16",
                "8028", "17", "8004", "19", "6985", "18", "8005", "20", "6D00", "30", "9000", null, "6A80", null};
        for (int i = 0; i < table.length; i += 2) {
            errors.clear();
            byte[] sw = hex(table[i]);
            // transCommand still returns the status in lower-case hex, even when an error is
            // reported.
            assertEquals(table[i].toLowerCase(), call(() -> pos.transCommand(new byte[] {0, (byte) 0xEE, 0, 0, 2, sw[0], sw[1]}, 3000)));
            assertEquals(table[i], table[i + 1] == null ? Arrays.asList() : Arrays.asList(table[i + 1]), errors);
        }
        // a failing reply to a built-in request is mapped the same way, once
        model.typed = null;
        // With typed null the input request gets a failing reply and returns null.
        assertNull(call(() -> pos.input("", 30)));
        assertEquals(Arrays.asList("19"), errors);
    }

    @Test
    public void framesCarryTheirLengths() throws Exception {
        connect();
        call(() -> pos.setWorkingKey(block(TDK), block(PIK), block(MAK)));
        // The last of the three key APDUs has P1 04 and Lc 0x14, which is the 20-byte block.
        assertEquals("F0A5040014" + toHex(block(MAK)), toHex(lastApdu()));
        call(() -> pos.display(2, 3, "金额", true));
        // Lc 07 is three leading bytes plus the 4 GBK bytes of 金额.
        assertEquals("F09B000007050203" + toHex("金额".getBytes("GBK")), toHex(lastApdu()));
        call(() -> pos.pinBlock("12345", "PIN"));
        // Lc 09 covers 01, the length 03 and 12 34 5F (12345 with F filling the odd nibble), then
        // the length 03 and the 3 prompt bytes.
        assertEquals("F09E00000901031234" + "5F03" + "50494E", toHex(lastApdu()));
        call(() -> pos.input("AB", 30));
        // The timeout 30 goes out as 0x1E, ahead of the two input bytes.
        assertEquals("F0840000031E4142", toHex(lastApdu()));

        byte[] d255 = new byte[255];
        call(() -> pos.getMacWithMKIndex(0, d255));
        // A 255-byte body still fits the one-byte Lc.
        assertEquals("F0860000FF", toHex(Arrays.copyOf(lastApdu(), 5)));
        byte[] d256 = new byte[256];
        Arrays.fill(d256, (byte) 0x31);
        assertEquals(tdes(MAK, d256), call(() -> pos.getMacWithMKIndex(0, d256)));
        byte[] apdu = lastApdu();
        assertEquals(263, apdu.length);
        // At 256 bytes Lc is 00, followed by the two-byte length 0x0100. That gives 5 + 2 + 256 =
        // 263 bytes, and the MAC still matches.
        assertEquals("F086000000" + "0100", toHex(Arrays.copyOf(apdu, 7)));
    }
}
