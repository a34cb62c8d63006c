package com.cylalix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.stubs.AudioJackReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.ShadowAudioJackTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioJackTrack.class)
public class AudioJobsTest {

    Context ctx;
    AudioJackReader reader;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        reader = new AudioJackReader(new ReaderModel(), "D30000001").plugIn();
    }

    @Test
    public void connectAndTrans() throws Exception {
        AudioManager<Boolean, Context, Object> am = new AudioManager<>();
        long t0 = System.currentTimeMillis();
        assertTrue(am.init(ctx));
        System.out.println("configs " + AudioManager.configList);
        boolean ok = AudioJackReader.call(() -> am.connect(null));
        System.out.println("connect " + ok + " in " + (System.currentTimeMillis() - t0));
        for (byte[] h : reader.heard) System.out.println("heard " + hex(h));
        assertTrue(ok);
        byte[] resp = new byte[300];
        byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        t0 = System.currentTimeMillis();
        int n = AudioJackReader.call(() -> am.transCommand(apdu, apdu.length, resp, 3000));
        System.out.println("trans " + n + " " + hex(Arrays.copyOf(resp, Math.max(n, 0))) + " in " + (System.currentTimeMillis() - t0));
        assertEquals(4, n);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
