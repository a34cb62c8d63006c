/*
 * Robolectric tests of the lower-level rules under the audio jobs. Each starts with a reader
 * carrying the default PN and an api set up for AudioDevice. They check the frame CRC and that a
 * corrupted reply is asked for again at both rates. They also check how an XML config list maps
 * PNs to driver and config classes. Last, they check the code transCommand returns for bad input,
 * a silent reader or a closed link.
 */
package com.cylalix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.driver.core.D.DovilaApi;
import com.cylalix.audio.driver.core.util.ProtocolUtils;
import com.cylalix.audio.manage.AudioManager;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.AudioJackReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.ShadowAudioJackTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the audio jobs rest on: frame CRC and resend, config parsing and the PN-to-driver
 * choice, the error codes of transCommand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioJackTrack.class)
public class AudioRulesTest {

    static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};

    Context ctx;
    AudioJackReader reader;
    AndroidDeviceApi<Boolean, Context, Object> api;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        reader = new AudioJackReader(new ReaderModel(), AudioDeviceTest.PN).plugIn();
        api = new AndroidDeviceApi<>();
        assertTrue(api.init(ctx, "AudioDevice"));
    }

    private int trans(byte[] cmd, byte[] resp, long timeout) throws Exception {
        return AudioJackReader.call(() -> api.transCommand(cmd, cmd.length, resp, timeout));
    }

    @Test
    public void crcIsLowByteFirstAndABadReplyIsAskedForAgain() throws Exception {
        byte[] framed = ProtocolUtils.appendCrc("123456789".getBytes(), 9);
        // The CRC of the nine digits is 0x6F91, stored low byte first as 91 6F. Flipping one bit
        // of the data makes the check fail.
        assertArrayEquals(new byte[]{(byte) 0x91, 0x6F}, Arrays.copyOfRange(framed, 9, 11));
        assertTrue(ProtocolUtils.verifyCrc(framed, framed.length));
        framed[0] ^= 1;
        assertFalse(ProtocolUtils.verifyCrc(framed, framed.length));

        assertTrue(AudioJackReader.call(() -> api.connect(null)));
        for (int baud : new int[]{DovilaSDKInterface.BAUDRATE_14700, DovilaSDKInterface.BAUDRATE_3675}) {
            assertTrue(AudioJackReader.call(() -> DovilaSDKInterface.setBaudrate(baud)));
            int tails = reader.tails;
            // corruptNext spoils the reader's next reply, yet the exchange still returns the
            // 4-byte answer. The tails count rising by exactly one shows a single resend.
            reader.corruptNext = true;
            byte[] resp = new byte[300];
            assertEquals(4, trans(SELECT, resp, 3000));
            assertArrayEquals(new byte[]{0x3F, 0x00, (byte) 0x90, 0x00}, Arrays.copyOf(resp, 4));
            assertEquals(tails + 1, reader.tails);
        }
    }

    @Test
    public void downloadedConfigsChooseTheDriverByPn() {
        // Each pair gives a PN and the driver subpackage it must map to, and the same name picks
        // the config class.
        String[][] pnToDriver = {{"D20063240", "VI"}, {"A10071623", "I"}, {"P20071220", "II"}, {"A100071142", "III"},
                {"D60063314", "IV"}, {"D100", "V"}, {"D30000009", "D"}};
        StringBuilder xml = new StringBuilder("<allConfigs>");
        for (String[] p : pnToDriver) xml.append(AudioDeviceTest.entry(p[0]));
        // An entry for another phone model goes last. It does not show up under its PN, and the
        // list ends with one default entry that has no PN and uses driver D.
        xml.append(AudioDeviceTest.entry("D30000010").replace("robolectric", "another-phone")).append("</allConfigs>");

        List<MobileConfig> list = new AudioManager<>().getAllConfigs(new ByteArrayInputStream(xml.toString().getBytes()));

        assertEquals(pnToDriver.length + 1, list.size());
        for (int i = 0; i < pnToDriver.length; i++) {
            assertEquals(pnToDriver[i][0], list.get(i).getDeviceType());
            assertEquals("n", list.get(i).getMinAmplitude());
            assertEquals("com.cylalix.audio.driver." + pnToDriver[i][1] + ".DovilaSDKInterface", list.get(i).getTargetClass());
            assertEquals("com.cylalix.audio.config." + pnToDriver[i][1] + ".DovilaConfig", list.get(i).getConfigClass());
        }
        MobileConfig last = list.get(pnToDriver.length);
        assertNull(last.getDeviceType());
        assertTrue(last.isDefaultSDK());
        assertEquals("com.cylalix.audio.driver.D.DovilaSDKInterface", last.getTargetClass());
    }

    @Test
    public void transCommandErrorCodes() throws Exception {
        byte[] resp = new byte[300];
        assertTrue(AudioJackReader.call(() -> api.connect(null)));

        // Four zero bytes give ERR_CMD_NULL. A 249-byte response buffer gives ERR_RES_NULL, while
        // 300 bytes pass. A length past the array end gives ERR_CMD_LEN. DovilaApi with 1 as its
        // fourth argument returns -5.
        assertEquals(DovilaSDKInterface.ERR_CMD_NULL, DovilaSDKInterface.transCommand(new byte[4], 4, resp));
        assertEquals(DovilaSDKInterface.ERR_RES_NULL, DovilaSDKInterface.transCommand(SELECT, SELECT.length, new byte[249]));
        assertEquals(DovilaSDKInterface.ERR_CMD_LEN, DovilaSDKInterface.transCommand(SELECT, SELECT.length + 1, resp));
        assertEquals(-5, DovilaApi.transCommand(SELECT, SELECT.length, resp, 1, 3000));

        // A silent reader makes a 300 ms exchange return -3. Once the reader answers again, the
        // same call returns the 4-byte reply.
        reader.answering = false;
        assertEquals(-3, trans(SELECT, resp, 300));
        reader.answering = true;
        assertEquals(4, trans(SELECT, resp, 3000));

        assertTrue(api.disConnect());
        // After disConnect the driver returns -4, while the api returns its own -11.
        assertEquals(-4, DovilaSDKInterface.transCommand(SELECT, SELECT.length, resp));
        assertEquals(-11, api.transCommand(SELECT, SELECT.length, resp, 3000));
    }
}
