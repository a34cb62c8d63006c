/*
 * Each test plugs a fresh AudioJackReader in during setUp, builds a new AndroidDeviceApi through
 * open, and drives it through helpers that wrap every call in AudioJackReader.call. The reader
 * records each frame it receives in heard, and tests assert on those frames as well as on replies
 * and return codes. State is shared beyond the instance: AudioManager.configList and agent, the
 * Config fields, the cached config list and the FileTool counters are all static or stored outside
 * the test. Later steps in a test therefore depend on earlier ones, such as connect before trans,
 * or a download before the check that follows it.
 */
package com.cylalix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.driver.core.util.Config;
import com.cylalix.audio.manage.AudioManager;
import com.cylalix.audio.manage.AudioManager_ICBC;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.util.ConfigUtils;
import com.cylalix.audio.manage.util.XmlUtil;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.AudioJackReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.ShadowAudioJackTrack;
import com.cylalix.tymposapi.DeviceApi;
import com.cylalix.tymposapi.IDeviceDelegate;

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

/**
 * The audio-jack jobs as an app runs them, against the stand-in reader on the jack.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowAudioJackTrack.class)
public class AudioDeviceTest {

    /**
     * Device type the reader reports, and the one the first asset entry carries (asserted in
     * initReadsAssetsThenTheCache).
     */
    static final String PN = "D30000001";
    /**
     * Every test that sends this command through trans expects the four bytes 3F 00 90 00 back.
     */
    static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};

    Context ctx;
    AudioJackReader reader;
    /**
     * Rebuilt by open in each test; the helpers dereference it, so each test must call open before
     * using them.
     */
    AndroidDeviceApi<Boolean, Context, Object> api;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // A new reader per test; tests that swap readers reassign this field, so heard and
        // lastHeard follow the reader now plugged in.
        reader = new AudioJackReader(new ReaderModel(), PN).plugIn();
    }

    /**
     * The first driver name is always "AudioDevice"; a second name changes which delegate init
     * builds (see icbcConnectAndCallMethod). Asserting init here means a later failure is never an
     * init failure.
     */
    private void open(Object... driver) {
        api = new AndroidDeviceApi<>();
        assertTrue(api.init(ctx, driver));
    }

    /**
     * With a null name the driver first queries the PN from the reader; with a PN it skips that
     * query (compare the two halves of connectQueriesThePnThenTestsTheDriver).
     */
    private boolean connect(Object name) throws Exception {
        return AudioJackReader.call(() -> api.connect(name));
    }

    /**
     * A negative count fails with its value in the message; otherwise the reply is cut to the n
     * bytes written, so SELECT with a 300-byte buffer yields 4 bytes.
     */
    private byte[] trans(byte[] cmd, int respSize) throws Exception {
        byte[] resp = new byte[respSize];
        int n = AudioJackReader.call(() -> api.transCommand(cmd, cmd.length, resp, 3000));
        assertTrue("transCommand returned " + n, n >= 0);
        return Arrays.copyOf(resp, n);
    }

    /**
     * callMethod takes one Object[] of name, delegate, arguments and parameter types. The types
     * must match the target's declared parameters, so audioAutoFit, which takes one Object[], gets
     * its arguments wrapped in an inner array.
     */
    private Object call(String name, Object[] args, Class<?>... types) throws Exception {
        return AudioJackReader.call(() -> api.callMethod(new Object[]{name, api.getDelegate(), args, types}));
    }

    /**
     * Throws on an empty list, so call it only after something has been sent.
     */
    private byte[] lastHeard() {
        return reader.heard.get(reader.heard.size() - 1);
    }

    /**
     * Two hex characters per byte, and a trailing odd character is dropped; "A4" parses to 164,
     * stored as (byte) -92.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * Matches whole frames only, so a frame with a prefix or extra bytes never matches; that is
     * why other tests compare slices of lastHeard.
     */
    private boolean heard(String cmd) {
        for (byte[] h : reader.heard) if (Arrays.equals(h, hex(cmd))) return true;
        return false;
    }

    @Test
    public void initReadsAssetsThenTheCache() {
        open("AudioDevice");
        assertEquals(8, AudioManager.configList.size()); // D, I, II, III, IV, V, VI, then the default entry
        MobileConfig phone = AudioManager.configList.get(0);
        assertEquals(PN, phone.getDeviceType());
        assertEquals(3, phone.getBaudrate());
        assertEquals("com.cylalix.audio.driver.D.DovilaSDKInterface", phone.getTargetClass());
        assertNull(AudioManager.configList.get(7).getDeviceType());
        // Reading the cache right after init gives the same eight entries, so init wrote what it
        // loaded from the assets.
        assertEquals(8, ((List<?>) ConfigUtils.readConfig(ctx, AudioManager.MOBILECONFIGS)).size());

        MobileConfig cached = new MobileConfig();
        cached.setDeviceType("D30000042");
        ConfigUtils.cacheConfig(ctx, new ArrayList<>(Arrays.asList(cached)), AudioManager.MOBILECONFIGS);
        // Once a cache exists, init loads it instead of the assets, so the list shrinks to the one
        // cached entry.
        open("AudioDevice");
        assertEquals(1, AudioManager.configList.size());
        assertEquals("D30000042", AudioManager.configList.get(0).getDeviceType());
    }

    @Test
    public void connectQueriesThePnThenTestsTheDriver() throws Exception {
        open("AudioDevice");
        assertTrue(connect(null));
        assertTrue(heard("FE01010300"));
        assertTrue(heard("F0C3000000"));
        // The rate settles at 14700 when the reader hears that rate.
        assertEquals(DovilaSDKInterface.BAUDRATE_14700, DovilaSDKInterface.getBaudrate());
        assertArrayEquals(hex("3F009000"), trans(SELECT, 300));

        reader.heard.clear();
        // Given the PN, only the query frame is skipped; the driver test frame is still sent. A PN
        // with no config entry makes connect fail.
        assertTrue(connect(PN));
        assertFalse(heard("FE01010300"));
        assertTrue(heard("F0C3000000"));
        assertFalse(connect("D39999999"));
    }

    @Test
    public void connectFallsBackTo3675() throws Exception {
        // The reader ignores 14700, so connect only succeeds by falling back to 3675.
        reader.hears14700 = false;
        open("AudioDevice");
        assertTrue(connect(null));
        assertEquals(DovilaSDKInterface.BAUDRATE_3675, DovilaSDKInterface.getBaudrate());
        assertArrayEquals(hex("3F009000"), trans(SELECT, 300));
    }

    @Test
    public void icbcConnectAndCallMethod() throws Exception {
        open("AudioDevice", "ICBC_DRIVER");
        assertTrue(api.getDelegate() instanceof AudioManager_ICBC);
        assertTrue(connect(null));
        assertTrue(heard("FE01010300"));
        assertArrayEquals(hex("3F009000"), trans(SELECT, 300));
        assertEquals(true, call("checkAudioParamsExistingState", new Object[]{PN}, String.class));
    }

    @Test
    public void transCommandAtBothRatesWithAndWithoutPrefix() throws Exception {
        open("AudioDevice");
        assertTrue(connect(null));
        // Each pass sets the rate, then sends once with the prefix (first byte heard is 0xFF) and
        // once without (the frame heard equals SELECT). The prefix is restored so the next rate
        // starts with it on.
        for (int baud : new int[]{DovilaSDKInterface.BAUDRATE_14700, DovilaSDKInterface.BAUDRATE_3675}) {
            assertTrue(AudioJackReader.call(() -> DovilaSDKInterface.setBaudrate(baud)));
            assertArrayEquals(hex("3F009000"), trans(SELECT, 300));
            assertEquals((byte) 0xFF, lastHeard()[0]);
            AudioManager.setCmdPrefix(false);
            assertArrayEquals(hex("3F009000"), trans(SELECT, 300));
            assertArrayEquals(SELECT, lastHeard());
            AudioManager.setCmdPrefix(true);
        }
    }

    @Test
    public void longReplyIsFetchedInParts() throws Exception {
        open("AudioDevice");
        assertTrue(connect(null));
        // 300 body bytes after a 5-byte header. Each body byte is (byte) i, so indexes 256 to 304
        // wrap to 0 to 48. The expected reply is the body plus 90 00, 302 bytes.
        byte[] apdu = new byte[5 + 300];
        apdu[1] = (byte) 0xB0;
        for (int i = 5; i < apdu.length; i++) apdu[i] = (byte) i;
        byte[] reply = trans(apdu, 1024);
        assertArrayEquals(ReaderModel.withStatus(Arrays.copyOfRange(apdu, 5, apdu.length), 0x90, 0x00), reply);
        assertEquals((byte) 0x80, lastHeard()[3]);
        // A buffer of exactly 302 bytes must still take the whole reply.
        assertArrayEquals(reply, trans(apdu, reply.length)); // into a buffer of just its size
    }

    @Test
    public void cancelThenDisconnect() throws Exception {
        open("AudioDevice");
        assertTrue(connect(null));
        // Bytes 2 to 6 of the frame heard for cancel are compared, not the whole frame.
        assertTrue(AudioJackReader.call(() -> api.cancel()));
        assertArrayEquals(hex("F0BF000000"), Arrays.copyOfRange(lastHeard(), 2, 7));
        // Disconnect clears the agent, after which transCommand through the api returns -11.
        assertTrue(api.disConnect());
        assertNull(AudioManager.agent);
        assertEquals(-11, api.transCommand(SELECT, SELECT.length, new byte[300], 3000));
    }

    /** A downloaded phone entry (the form of the per-phone assets). */
    static String entry(String pn) {
        // Every listed tag gets the value "n"; only the deviceType varies between entries.
        StringBuilder sb = new StringBuilder("<mobile model=\"robolectric\"><factory>x</factory><deviceType>" + pn + "</deviceType>");
        for (String tag : new String[]{"MinAmplitude", "PCMBuffer", "SampleRate", "ResponseDelayFir", "Timeout", "PlayDelay",
                "InitTrackArgs", "_support_3675_only", "MaxAmplitude", "ResponseDelay", "ResponsePreLength", "PreLength", "EndLength"}) {
            sb.append('<').append(tag).append(">n</").append(tag).append('>');
        }
        return sb.append("<immediate>false</immediate></mobile>").toString();
    }

    @Test
    public void audioAutoFitWithAndWithoutPn() throws Exception {
        open("AudioDevice");
        // With a known PN, auto-fit sets the agent without sending the PN query.
        assertEquals(true, call("audioAutoFit", new Object[]{new Object[]{PN}}, Object[].class));
        assertNotNull(AudioManager.agent);
        assertFalse(heard("FE01010300"));

        // This PN has no config entry until auto-fit without a PN queries the reader and adds one
        // with rate 3 and the D driver class.
        reader = new AudioJackReader(new ReaderModel(), "D30000077").plugIn();
        assertEquals(false, call("checkAudioParamsExistingState", new Object[]{"D30000077"}, String.class));
        assertEquals(true, call("audioAutoFit", new Object[]{new Object[0]}, Object[].class));
        assertTrue(heard("FE01010300"));
        MobileConfig made = XmlUtil.getCurrentDeviceConfig(AudioManager.configList, "D30000077");
        assertEquals(3, made.getBaudrate());
        assertEquals("com.cylalix.audio.driver.D.DovilaSDKInterface", made.getTargetClass());
        assertEquals(true, call("checkAudioParamsExistingState", new Object[]{"D30000077"}, String.class));
        assertArrayEquals(hex("3F009000"), trans(SELECT, 300));
    }

    @Test
    public void downloadNetParamsReplacesTheConfigs() throws Exception {
        open("AudioDevice");
        // Blank input gives false. Two entries give true. Unparseable input gives false and leaves
        // the list from the successful download, whose D6 entry maps to the IV driver and whose D3
        // entry maps to the D driver. PN is no longer present.
        assertEquals(false, call("downloadNetParams", new Object[]{"  "}, String.class));
        assertEquals(true, call("downloadNetParams", new Object[]{entry("D60063314") + entry("D30000055")}, String.class));
        assertEquals(false, call("downloadNetParams", new Object[]{"<mobile>"}, String.class)); // does not parse
        assertEquals(3, AudioManager.configList.size());
        assertEquals("com.cylalix.audio.driver.IV.DovilaSDKInterface", AudioManager.configList.get(0).getTargetClass());
        assertEquals("com.cylalix.audio.driver.D.DovilaSDKInterface", AudioManager.configList.get(1).getTargetClass());
        assertEquals(true, call("checkAudioParamsExistingState", new Object[]{"D30000055"}, String.class));
        assertEquals(false, call("checkAudioParamsExistingState", new Object[]{PN}, String.class));

        reader = new AudioJackReader(new ReaderModel(), "D30000055").plugIn();
        // Connect works with a PN known only from the downloaded list.
        assertTrue(connect("D30000055"));
    }

    @Test
    public void initAudioResourceResetsTheDriver() throws Exception {
        open("AudioDevice");
        assertTrue(connect(null));
        // Both settings are changed first so the reset can be seen: afterwards the prefix is on,
        // Config.extraFlag is false, the timeout is 3000 and the agent is null. A direct
        // transCommand then returns -4.
        DovilaSDKInterface.setCmdPrefix(false);
        DovilaSDKInterface.setEnableAmpDecode(true);
        assertEquals(true, call("initAudioResource", new Object[0]));
        assertNull(AudioManager.agent);
        assertTrue(Config.cmdPrefix);
        assertFalse(Config.extraFlag);
        assertEquals(3000, Config.timeOut);
        assertEquals(-4, DovilaSDKInterface.transCommand(SELECT, SELECT.length, new byte[300]));
    }

    /** A file tool as an app registers it: counts what the driver hands it. */
    public static class FileTool {
        /**
         * Static and never reset in this class, so the exact count checked in
         * staticSettersReachTheDriver holds only while that test is the one that registers this
         * tool.
         */
        static int created;
        static int samples;

        /**
         * Only counts the call; the null it returns is what the driver receives.
         */
        public static Object createInstance(int a, int b) {
            created++;
            return null;
        }

        public static FileTool getInstance() {
            return new FileTool();
        }

        /**
         * Adds the length of each sample array handed over, so samples is a running total.
         */
        public void appendDate(short[] data) {
            samples += data.length;
        }
    }

    @Test
    public void staticSettersReachTheDriver() throws Exception {
        open("AudioDevice");
        assertTrue(connect(null));
        // Registered before the exchange so the driver feeds it samples during trans, and
        // unregistered afterwards.
        AudioManager.registerFileUtils(FileTool.class);
        AudioManager.setFileSaveMode(2);
        assertArrayEquals(hex("3F009000"), trans(SELECT, 300));
        AudioManager.registerFileUtils(null);
        assertEquals(1, FileTool.created);
        assertTrue(FileTool.samples > 0);
        assertEquals(2, Config.fileSaveMode);
    }

    @Test
    public void handleHeadSetRunsTheAutomaticCheck() throws Exception {
        open("AudioDevice");
        // The whole last frame must match, and the rate ends at 14700.
        assertTrue(AudioJackReader.call(() -> DovilaSDKInterface.handleHeadSet(ctx, true)));
        assertArrayEquals(hex("F0C300000400000000"), lastHeard());
        assertEquals(DovilaSDKInterface.BAUDRATE_14700, DovilaSDKInterface.getBaudrate());
    }

    @Test
    public void deviceApiReadsTheCardThenEncryptsThePinTypedIntoTheApp() throws Exception {
        // The model reader encrypts PIN blocks with the key stored under "PIK".
        reader.model.keys.put("PIK", hex("0123456789ABCDEFFEDCBA9876543210"));
        DeviceApi device = DeviceApi.getInstance(ctx);
        // Every delegate callback returns null; the test reads results only from the returned
        // maps.
        device.setDelegate((IDeviceDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IDeviceDelegate.class}, (proxy, method, args) -> null));
        assertTrue(device.initDevice("AudioDevice"));
        assertTrue(AudioJackReader.call(() -> device.connectDevice("")));
        HashMap card = AudioJackReader.call(() -> device.readCard("100", "251215103000", (byte) 0, (byte) 0));
        assertEquals("0013", card.get("errorCode")); // no keypad: the app asks for the PIN
        assertEquals(reader.model.pan, card.get("cardNumber"));
        // ISO 9564 format 0 over PAN 6222021234567890123, 3DES with the PIK
        assertEquals("52111553651e8233", AudioJackReader.call(() -> device.getEncPinblock("2468", (byte) 0)).get("encPinblock"));
        // Past its first two bytes, the frame ends with the clear PIN field: control nibble 0,
        // length 4, digits 2468, then F padding to 8 bytes.
        assertArrayEquals(hex("F0F5000108" + "042468FFFFFFFFFF"), Arrays.copyOfRange(lastHeard(), 2, lastHeard().length));
        // A six-digit PIN over the same PAN and key gives a different block.
        assertEquals("b5336cbfd7a7e4dc", AudioJackReader.call(() -> device.getEncPinblock("135790", (byte) 0)).get("encPinblock"));
    }
}
