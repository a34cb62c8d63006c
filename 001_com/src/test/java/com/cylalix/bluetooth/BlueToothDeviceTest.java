/*
 * Robolectric tests that drive the AndroidDeviceApi facade against a simulated SPP reader that
 * speaks CCID. They cover how init picks a connection type, the scan dialog, connecting by each
 * way, APDU exchange with its statistics, card and link calls, cancel, and the negative result
 * codes. setUp has SppReader serve whatever socket BlueToothApi.comm holds, so any connection the
 * facade opens reaches the stub. tearDown disconnects, stops the reader and clears the cached
 * mobile config, because BlueToothApi, BlueToothConfig and BlueToothUtil keep static state that
 * would otherwise carry into the next test.
 */
package com.cylalix.bluetooth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetooth.util.ConfigUtils;
import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.connect.ConnectCallable;
import com.cylalix.bluetoothsdk.util.Protocols;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.CcidReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.SppReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlueToothDeviceTest {

    /**
     * An ISO 7816 SELECT APDU whose data is 3F 00; the model answers it with 3F 00 90 00, which is
     * why exchanges below expect a reply length of 4.
     */
    static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};

    /** Reader model that can be slowed down (the reader then sends wait frames). */
    static class SlowModel extends ReaderModel {
        /**
         * Milliseconds to sleep before answering. It is volatile so that a value the test thread
         * sets is seen by the thread that answers frames.
         */
        volatile long delay;

        @Override
        public byte[] answer(byte[] apdu) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so an interrupted sleep only
                // shortens the delay.
                Thread.currentThread().interrupt();
            }
            return super.answer(apdu);
        }
    }

    /**
     * CCID reader whose XfrBlock replies can announce one byte less than they carry, and which can
     * report the card (50 02) instead of asking to wait while an answer is pending.
     */
    static class Reader extends SppReader.Ccid {
        volatile boolean badLength;
        volatile boolean cardOn;

        Reader(ReaderModel model) {
            super(model);
        }

        @Override
        public byte[] answer(byte[] frame) {
            byte[] reply = super.answer(frame);
            // 0x6F marks a CCID XfrBlock; reply[1] is the low byte of the little-endian length
            // field, so lowering it makes the header claim one byte less than the body holds.
            if (badLength && frame[0] == 0x6F) {
                reply[1]--;
            }
            return reply;
        }

        @Override
        public byte[] waitFrame(byte[] frame) {
            // The substitute frame echoes the request's sequence byte frame[6], so it still pairs
            // with the pending exchange.
            return cardOn ? CcidReader.frame(0x80, frame[6], new byte[] {0x50, 0x02}) : super.waitFrame(frame);
        }
    }

    Context ctx;
    SlowModel model = new SlowModel();
    Reader ccid = new Reader(model);
    SppReader reader;
    AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Sets the static adapter again, since an earlier test may have left another value there.
        BlueToothConfig.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // as in a fresh process
        // The supplier yields null until a connect has set BlueToothApi.comm.
        reader = new SppReader(ctx, ccid).serve(() -> BlueToothApi.comm == null ? null : BlueToothApi.comm.socket);
        SppReader.startClock();
    }

    @After
    public void tearDown() throws Exception {
        // connected() checks for a null delegate first, so a test that failed before init doesn't
        // throw here.
        if (connected()) {
            SppReader.call(() -> api.disConnect());
        }
        reader.stop();
        // Dropping the cached mobile list makes the next init read the bundled assets again.
        ConfigUtils.clearCache(ctx, ConfigUtils.MOBILECONFIGS);
    }

    /** init as an app does: connection type, PN, dialog, toast, scan. */
    boolean init(String connType, String pn, String dialog, boolean scan) {
        // The trailing "0" is the toast argument; the result is init's own success flag.
        return api.init(ctx, "BlueToothDevice", connType, pn, dialog, "0", scan);
    }

    /** A BlueToothManage call beyond ICommunication, through the facade's callMethod. */
    Object call(String method, Object... args) {
        // Every argument is typed as String, so only methods whose parameters are all Strings can
        // be reached; call("downloadNetParams", xml) looks up downloadNetParams(String) on the
        // delegate.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        return api.callMethod(new Object[] {method, api.getDelegate(), args, types});
    }

    boolean connected() {
        // Short-circuits so isConnected is never invoked before init has created a delegate.
        return api.getDelegate() != null && (Boolean) call("isConnected");
    }

    void connect(String connType) throws Exception {
        // With dialog "0" and scan off, no picker is shown and connect goes straight to the stub's
        // device.
        assertTrue(init(connType, null, "0", false));
        assertTrue(SppReader.call(() -> api.connect(reader.device)));
    }

    @Test
    public void initPicksConnectionOfPhoneModelFromAssetsThenCache() {
        assertTrue(init("0", "PN1", "0", false));
        assertEquals(0x51, BlueToothConfig.getBtConnType()); // btConfig/default.xml, deviceType *
        assertNotNull(ConfigUtils.readConfig(ctx, ConfigUtils.MOBILECONFIGS));

        // Caches a mobile entry for this model and PN with connType 43, which then overrides the
        // asset default.
        assertEquals(true, call("downloadNetParams", "<mobile model=\"robolectric\"><deviceType>PN1</deviceType>"
                + "<factory>f</factory><connType>43</connType></mobile>"));
        assertTrue(init("0", "PN1", "0", false));
        assertEquals(0x43, BlueToothConfig.getBtConnType()); // cached list wins
        assertTrue(init("2", "PN1", "0", false));
        // The low digit is the way and the high digit comes from the config: with the cached 0x43,
        // passing "2" keeps the 4 and yields 0x42.
        assertEquals(0x42, BlueToothConfig.getBtConnType()); // caller's way, channel of the config
    }

    @Test
    public void scanListsReaderInDialogAndConnectsChoice() throws Exception {
        assertTrue(init("1", null, "1", true));
        // Waits until the scan has listed the stub before looking at the dialog.
        SppReader.call(() -> {
            while (BlueToothUtil.items.isEmpty()) Thread.sleep(5);
            return null;
        });
        AlertDialog dialog = (AlertDialog) BlueToothUtil.mDialog;
        assertTrue(dialog.isShowing());
        assertEquals(SppReader.NAME, dialog.getListView().getAdapter().getItem(0).toString());

        // Picking the item and then pressing the negative button is the path that closes the
        // picker and connects the choice.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SppReader.call(() -> {
            while (!connected() || dialog.isShowing()) Thread.sleep(5);
            return null;
        });
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog)); // "connecting"
        assertNull(BlueToothUtil.mProgressDialog); // closed on success
        assertTrue(BlueToothUtil.ACL_BT_CONN_STATE);
        assertEquals(SppReader.MAC, BlueToothConfig.currentBtAddress);
    }

    @Test
    public void connectsByEachWayTheConnectionTypeSelects() throws Exception {
        for (int way : new int[] {1, 3, 4, 2}) { // 2 last: the shadow's secure socket is single
            connect(String.valueOf(way));
            assertEquals(way, ConnectCallable.conn_type);
            assertTrue(BlueToothUtil.ACL_BT_CONN_STATE);
            // Disconnecting clears the ACL state and the link, so the next way starts from
            // scratch.
            assertTrue(SppReader.call(() -> api.disConnect()));
            assertFalse(BlueToothUtil.ACL_BT_CONN_STATE);
            assertFalse(connected());
        }
    }

    @Test
    public void transCommandUnwrapsReplyAndKeepsStatistics() throws Exception {
        connect("1");
        byte[] resp = new byte[300];
        for (int i = 0; i < 5; i++) {
            // Each call returns the reply length after the CCID header is stripped.
            assertEquals(4, (int) SppReader.call(() -> api.transCommand(SELECT, SELECT.length, resp, 3000)));
        }
        assertArrayEquals(new byte[] {0x3F, 0x00, (byte) 0x90, 0x00}, Arrays.copyOf(resp, 4));
        byte[] frame = reader.frames.get(reader.frames.size() - 1);
        // Bytes 1 to 4 carry the APDU length 7 and the APDU itself starts at byte 10.
        assertArrayEquals(new byte[] {0x6F, 7, 0, 0, 0, 0x10, 0, 0, 0, 0}, Arrays.copyOf(frame, 10));
        assertArrayEquals(SELECT, Arrays.copyOfRange(frame, 10, frame.length));

        // Statistics are kept per reader MAC and connection type, here type 1, so the five
        // exchanges count as both total and success.
        SharedPreferences stats = ctx.getSharedPreferences("TRANSCOMMAND_STATISTICS" + SppReader.MAC + 1, Context.MODE_PRIVATE);
        assertEquals(5, stats.getInt("total", 0));
        assertEquals(5, stats.getInt("success", 0));

        model.delay = 1500; // longer than the timeout: the reader's wait frames extend it
        // The exchange takes 1500 ms against a 1000 ms timeout and still succeeds, because each
        // wait frame from the reader extends the timeout.
        assertEquals(4, (int) SppReader.call(() -> api.transCommand(SELECT, SELECT.length, resp, 1000)));

        ccid.cardOn = true; // a card inserted while the answer is pending: the reply still comes back
        model.delay = 600;
        Arrays.fill(resp, (byte) 0);
        assertEquals(4, (int) SppReader.call(() -> api.transCommand(SELECT, SELECT.length, resp, 3000)));
        assertArrayEquals(new byte[] {0x3F, 0x00, (byte) 0x90, 0x00}, Arrays.copyOf(resp, 4));
    }

    @Test
    public void cardAndLinkCalls() throws Exception {
        connect("1");
        // powerOn returns the card's ATR as a byte array.
        assertArrayEquals(new byte[] {0x3B, 0x02, 0x14, 0x50}, SppReader.call(() -> (byte[]) call("powerOn")));
        assertTrue(SppReader.call(() -> (Boolean) call("setDeviceParam")));
        // 0x61 is the CCID SetParameters message and 0x72 (below) is Abort.
        assertEquals(0x61, reader.frames.get(reader.frames.size() - 1)[0]);
        assertTrue(SppReader.call(() -> (Boolean) call("powerOff")));
        assertTrue(SppReader.call(() -> api.cancel()));
        assertEquals(0x72, reader.frames.get(reader.frames.size() - 1)[0]);
        // cancel only aborts on the card side and leaves the Bluetooth link up.
        assertTrue(connected());
        assertTrue(SppReader.call(() -> api.disConnect()));
        assertFalse(connected());
    }

    @Test
    public void transCommandBeforeConnectFails() throws Exception {
        BlueToothApi.comm = null; // as in a fresh process: no connect yet
        assertTrue(init("1", null, "0", false));
        // With no link, transCommand reports -1 rather than throwing.
        assertEquals(-1, (int) SppReader.call(() -> api.transCommand(SELECT, SELECT.length, new byte[300], 1000)));
    }

    @Test
    public void replyWithBadLengthIsDropped() throws Exception {
        connect("1");
        ccid.badLength = true;
        // A header whose length disagrees with the body gives -3, the same code a cut exchange
        // gives below.
        assertEquals(-3, (int) SppReader.call(() -> api.transCommand(SELECT, SELECT.length, new byte[300], 1000)));
    }

    @Test
    public void cancelCutsOnlyThePendingExchange() throws Exception {
        connect("1");
        model.delay = 1500;
        byte[] resp = new byte[300];
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            BlueToothApi.cancel();
        }).start();
        // The cancel fires 300 ms in, well before the 1500 ms answer and the 5000 ms timeout, so
        // the -3 comes from the cancel.
        assertEquals(-3, (int) SppReader.call(() -> BlueToothApi.transCommand(SELECT, SELECT.length, resp, 5000, false)));
        // Lets the late answer to the cut exchange arrive before the next one starts.
        Thread.sleep(1500); // the cut answer comes in meanwhile
        model.delay = 0;
        byte[] framed = Protocols.CCIDProtocol(SELECT, SELECT.length);
        // The APDU is framed with Protocols.CCIDProtocol beforehand and sent through the
        // three-argument transCommand; the next exchange must still yield its own 4-byte reply.
        assertEquals(4, (int) SppReader.call(() -> BlueToothApi.transCommand(framed, framed.length, resp)));
    }

    @Test
    public void cancelWithoutReaderAnswerFails() throws Exception {
        connect("1");
        // A mute reader never answers the Abort, so cancel must report failure.
        reader.mute = true;
        assertFalse(SppReader.call(() -> api.cancel()));
    }
}
