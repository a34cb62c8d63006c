/*
 * Runs one audio driver version (I, II or III) through AndroidDeviceApi. Subclasses give the PN,
 * the expected driver class, the live decoder thread and the three decoder classes. connect plugs
 * in a new reader for the PN and initialises a new api. It can also download a phone entry with a
 * given sample rate, then connects and checks AudioManager.agent.target. The tests read decoder()
 * after connecting to see which decoder the configuration chose. They check that the configuration
 * commands appear in order in reader.heard, using the hex and indexOf helpers, and that exchange
 * gets ECHO back for APDU.
 */
package com.cylalix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.AudioJackReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.ShadowAudioJackTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The jobs of one audio driver version (I, II, III) from AndroidDeviceApi, against the stand-in
 * reader reporting that version's PN. Each subclass runs in its own JVM (the drivers keep static state).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioJackTrack.class)
public abstract class AudioVersionTestBase {

    /**
     * exchange always sends APDU and expects exactly ECHO back.
     */
    static final byte[] APDU = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
    static final byte[] ECHO = {0x3F, 0x00, (byte) 0x90, 0x00};

    /** The PN the reader reports. */
    abstract String pn();

    /** The version's driver class, as AudioManager names it for the PN. */
    abstract Class<?> driver();

    /** The version's running decoder thread. */
    abstract Thread decoder();

    /** Its decoders for 3 (14700 at 44100, 3675 at 11025), 6 (3675 at 22050) and 12 (3675 at 44100) samples a cell. */
    abstract Class<?>[] decoders();

    /**
     * Replaced on every connect, so indexOf only ever searches the frames heard by the latest
     * reader.
     */
    AudioJackReader reader;

    /**
     * With a null sampleRate the driver is configured from its own assets; otherwise the
     * downloaded entry is cached first, so the following connect configures from it.
     */
    AndroidDeviceApi<Boolean, Context, Object> connect(String sampleRate) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        reader = new AudioJackReader(new ReaderModel(), pn()).plugIn();
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        assertTrue(api.init(ctx, "AudioDevice"));
        if (sampleRate != null) {
            // A downloaded entry for this PN (its baud code is 0, 3675) at the given sample rate.
            String entry = "<mobile model=\"robolectric\"><factory>x</factory><deviceType>" + pn() + "</deviceType>"
                    + "<MinAmplitude>n</MinAmplitude><PCMBuffer>n</PCMBuffer><SampleRate>" + sampleRate + "</SampleRate>"
                    + "<ResponseDelayFir>n</ResponseDelayFir><Timeout>n</Timeout><PlayDelay>n</PlayDelay><InitTrackArgs>n</InitTrackArgs>"
                    + "<_support_3675_only>s</_support_3675_only><MaxAmplitude>n</MaxAmplitude><ResponseDelay>n</ResponseDelay>"
                    + "<ResponsePreLength>n</ResponsePreLength><PreLength>n</PreLength><EndLength>n</EndLength><immediate>n</immediate></mobile>";
            // Called on the delegate before connect, so the entry is in place when the driver
            // reads its configuration.
            assertEquals(true, api.callMethod(new Object[]{"downloadNetParams", api.getDelegate(), new Object[]{entry}, new Class[]{String.class}}));
        }
        assertTrue(AudioJackReader.call(() -> api.connect(null)));
        // Compares the Class object itself, unlike AudioVersionJobs which compares the class name.
        assertEquals(driver(), AudioManager.agent.target);
        return api;
    }

    /**
     * Math.max(n, 0) turns a negative error code into an empty copy, so failure shows as an array
     * mismatch instead of a NegativeArraySizeException from copyOf.
     */
    static void exchange(AndroidDeviceApi<Boolean, Context, Object> api) throws Exception {
        byte[] resp = new byte[300];
        int n = AudioJackReader.call(() -> api.transCommand(APDU, APDU.length, resp, 3000));
        assertArrayEquals(ECHO, Arrays.copyOf(resp, Math.max(n, 0)));
    }

    @Test
    public void connectByPnExchangeCancelDisconnect() throws Exception {
        AndroidDeviceApi<Boolean, Context, Object> api = connect(null);
        // Configured from the version's assets (14700 list): its decoder for 3 samples a cell, and
        // doConfig sent the response delay and pre-length after the communication test.
        assertEquals(decoders()[0], decoder().getClass());
        int test = indexOf("F0C3000000");
        // Both later commands are searched from the test command's index, so each must come after
        // it; their order relative to each other is not checked.
        assertTrue(test >= 0 && indexOf("F0C6000002012C", test) > test && indexOf("F0C70000020064", test) > test);
        exchange(api);
        assertTrue(AudioJackReader.call(() -> api.cancel()));
        assertTrue(hex(reader.heard.get(reader.heard.size() - 1)).endsWith("F0BF000000"));
        // A second exchange after cancel shows that cancelling left the link usable.
        exchange(api);
        assertTrue(AudioJackReader.call(() -> api.disConnect()));
        // Called directly, not through AudioJackReader.call, since after disConnect it must fail
        // with -11 without any reader traffic.
        assertEquals(-11, api.transCommand(APDU, APDU.length, new byte[300], 3000));
    }

    @Test
    public void decodesAt3675ForEachSampleRate() throws Exception {
        // Samples a cell follow from sample rate divided by 3675: "n" keeps 44100 (44100 / 3675 =
        // 12, decoders()[2]), 22050 gives 6 ([1]) and 11025 gives 3 ([0]).
        String[] rates = {"n", "22050", "11025"};
        Class<?>[] expected = {decoders()[2], decoders()[1], decoders()[0]};
        for (int i = 0; i < rates.length; i++) {
            // Each pass builds a new reader and api, and the decoder is read right after that
            // pass's connect.
            AndroidDeviceApi<Boolean, Context, Object> api = connect(rates[i]);
            assertEquals(rates[i], expected[i], decoder().getClass());
            exchange(api);
        }
    }

    int indexOf(String cmd) {
        return indexOf(cmd, 0);
    }

    /**
     * Linear scan for a frame whose hex is exactly cmd, starting at from; returns -1 if none
     * matches.
     */
    int indexOf(String cmd, int from) {
        for (int i = from; i < reader.heard.size(); i++) {
            if (hex(reader.heard.get(i)).equals(cmd)) return i;
        }
        return -1;
    }

    /**
     * Two uppercase hex digits per byte, e.g. {0xF0, 0xC3} gives "F0C3", matching the command
     * strings used in the assertions.
     */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
