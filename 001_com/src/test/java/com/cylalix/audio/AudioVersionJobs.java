/*
 * Runs one audio-jack driver version through AndroidDeviceApi as an app would, with each subclass
 * supplying only the PN and the expected driver class name. Before each test, setUp plugs in a
 * fresh AudioJackReader that reports that PN and initialises a new api. The tests then connect,
 * either by the reported PN or from a downloaded phone entry, or through audioAutoFit. They check
 * which driver AudioManager.agent loaded, exchange SELECT for SELECTED, and inspect the raw frames
 * the reader heard. Most api calls go through AudioJackReader.call, and connecting waits 800 ms in
 * settled before the next command is sent.
 */
package com.cylalix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.AudioJackReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.ShadowAudioJackTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The audio-jack jobs of one driver version (IV, V, VI), picked by the reader's PN, as an app runs
 * them through AndroidDeviceApi against the stand-in reader. One subclass per version.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowAudioJackTrack.class)
public abstract class AudioVersionJobs {

    /**
     * Every exchange in these tests sends this command, and every successful one must get back
     * exactly SELECTED.
     */
    static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
    static final byte[] SELECTED = {0x3F, 0x00, (byte) 0x90, 0x00};

    /**
     * All three fields are replaced in setUp before each test, so no reader or api carries over
     * between tests.
     */
    Context ctx;
    AudioJackReader reader;
    AndroidDeviceApi<Object, Object, Object> api;

    /** The PN the reader reports. */
    abstract String pn();

    /** The driver class AudioManager loads for that PN. */
    abstract String driver();

    /**
     * The reader is plugged in before init, and init with "AudioDevice" must succeed or every test
     * stops here.
     */
    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        reader = new AudioJackReader(new ReaderModel(), pn()).plugIn();
        api = new AndroidDeviceApi<>();
        assertTrue(api.init(ctx, "AudioDevice"));
    }

    /**
     * Runs api.connect inside AudioJackReader.call and passes the result through settled, so the
     * caller sees it only after the 800 ms pause; null lets the driver be chosen from the PN the
     * reader reports.
     */
    private boolean connect(Object name) throws Exception {
        return settled(AudioJackReader.call(() -> api.connect(name)));
    }

    /**
     * Waits until the reader's late replies to the configuration commands (sent with a 10 ms
     * timeout) have been heard and dropped, so they do not meet the next command.
     */
    private static <T> T settled(T result) throws InterruptedException {
        // 800 ms is eighty times the 10 ms command timeout; shortening it risks a late
        // configuration reply being read as the answer to the next trans.
        Thread.sleep(800);
        return result;
    }

    /**
     * Returns transCommand's raw count: bytes written into resp on success, a negative code on
     * failure (for example -11 once disconnected), with a 3000 ms timeout.
     */
    private int trans(byte[] cmd, byte[] resp) throws Exception {
        return AudioJackReader.call(() -> api.transCommand(cmd, cmd.length, resp, 3000));
    }

    /**
     * A 300-byte buffer is trimmed to the returned count, so a 4-byte reply yields exactly 4
     * bytes; a negative count fails the assertion before copyOf could throw.
     */
    private byte[] trans(byte[] cmd) throws Exception {
        byte[] resp = new byte[300];
        int n = trans(cmd, resp);
        assertTrue("transCommand returned " + n, n >= 0);
        return Arrays.copyOf(resp, n);
    }

    /**
     * callMethod takes one array holding the method name, the delegate to call it on, the
     * arguments and their parameter types, in that order; types must match args one for one.
     */
    private Object call(String name, Object[] args, Class<?>... types) throws Exception {
        return AudioJackReader.call(() -> api.callMethod(new Object[]{name, api.getDelegate(), args, types}));
    }

    /**
     * Last raw frame the reader heard; this throws if the reader has heard nothing yet.
     */
    private byte[] lastHeard() {
        return reader.heard.get(reader.heard.size() - 1);
    }

    /** A downloaded phone entry for this PN; it gets the 3675 rate (downloads carry no rate). */
    private String params(int minAmplitude) {
        // Only MinAmplitude carries a real number; every other tag gets the non-numeric value "n",
        // which leaves that setting to the driver's own choice.
        StringBuilder s = new StringBuilder("<mobile model=\"robolectric\"><deviceType>" + pn() + "</deviceType>");
        s.append("<MinAmplitude>").append(minAmplitude).append("</MinAmplitude>");
        for (String tag : new String[]{"PCMBuffer", "SampleRate", "ResponseDelayFir", "Timeout", "PlayDelay",
                "InitTrackArgs", "_support_3675_only", "MaxAmplitude", "ResponseDelay", "ResponsePreLength",
                "PreLength", "EndLength"}) {
            s.append('<').append(tag).append(">n</").append(tag).append('>');
        }
        return s.append("</mobile>").toString();
    }

    @Test
    public void connectByPnExchangeCancelDisconnect() throws Exception {
        assertTrue(connect(null));
        assertEquals(driver(), AudioManager.agent.target.getName());
        // Some frame heard during connect must be exactly this 5-byte configuration command, which
        // shows the configuration ran.
        assertTrue(reader.heard.stream().anyMatch(h -> Arrays.equals(h, new byte[]{(byte) 0xF0, (byte) 0xC3, 0, 0, 0})));
        assertArrayEquals(SELECTED, trans(SELECT));
        // The frame that carried the command starts with 0xFF and one more byte, and the command
        // follows unchanged from index 2 to the end.
        assertEquals((byte) 0xFF, lastHeard()[0]);
        assertArrayEquals(SELECT, Arrays.copyOfRange(lastHeard(), 2, lastHeard().length));

        assertTrue(AudioJackReader.call(() -> api.cancel()));
        // The cancel command sits at bytes 2 to 6 of the last frame, behind the same two-byte lead
        // as an exchange.
        assertArrayEquals(new byte[]{(byte) 0xF0, (byte) 0xBF, 0, 0, 0}, Arrays.copyOfRange(lastHeard(), 2, 7));
        assertTrue(api.disConnect());
        // After disConnect the agent is cleared, and transCommand fails straight away with -11
        // without the reader being involved.
        assertNull(AudioManager.agent);
        assertEquals(-11, api.transCommand(SELECT, SELECT.length, new byte[300], 3000));
    }

    @Test
    public void downloadedParamsDriveTheVersionAt3675WithTheirAmplitude() throws Exception {
        // The reader is set not to hear the 14700 rate, so any connection that works here must use
        // the rate the downloaded entry gives.
        reader.hears14700 = false;
        assertEquals(true, call("downloadNetParams", new Object[]{params(20000)}, String.class));
        assertFalse("the reader's level is under the phone's minimum amplitude", connect(pn()));

        // The only change from the first try is MinAmplitude 20000 to 3000, so the amplitude floor
        // alone decides between failure and success.
        assertEquals(true, call("downloadNetParams", new Object[]{params(3000)}, String.class));
        assertTrue(connect(pn()));
        assertEquals(driver(), AudioManager.agent.target.getName());
        assertArrayEquals(SELECTED, trans(SELECT));
    }

    @Test
    public void audioAutoFitWithThePn() throws Exception {
        // The PN array is wrapped once more so that it travels as the single Object[] argument
        // audioAutoFit declares, not spread out as varargs.
        assertEquals(true, settled(call("audioAutoFit", new Object[]{new Object[]{pn()}}, Object[].class)));
        assertEquals(driver(), AudioManager.agent.target.getName());
        assertArrayEquals(SELECTED, trans(SELECT));
    }

    @Test
    public void replyWithBadCrcIsAskedForAgain() throws Exception {
        assertTrue(connect(null));
        // The reader corrupts only its next reply's CRC, so the driver must ask again exactly once
        // (reader.tails) and still return SELECTED.
        reader.corruptNext = true;
        assertArrayEquals(SELECTED, trans(SELECT));
        assertEquals(1, reader.tails);
    }
}
