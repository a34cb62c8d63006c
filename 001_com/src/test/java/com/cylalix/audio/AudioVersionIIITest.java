package com.cylalix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.stubs.AudioJackReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.ShadowAudioJackTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioJackTrack.class)
public class AudioVersionIIITest {

    @Test
    public void connectAndTrans() throws Exception {
        ShadowLog.stream = System.out;
        Context ctx = RuntimeEnvironment.getApplication();
        AudioJackReader reader = new AudioJackReader(new ReaderModel(), "A100071142").plugIn();
        AudioManager<Boolean, Context, Object> am = new AudioManager<>();
        assertTrue(am.init(ctx));
        System.out.println("configs " + AudioManager.configList);
        long t0 = System.currentTimeMillis();
        boolean ok = AudioJackReader.call(() -> am.connect(null));
        System.out.println("connect " + ok + " in " + (System.currentTimeMillis() - t0) + " agent " + AudioManager.agent);
        for (byte[] h : reader.heard) System.out.println("heard " + hex(h));
        assertTrue(ok);
        byte[] resp = new byte[300];
        byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        int n = AudioJackReader.call(() -> am.transCommand(apdu, apdu.length, resp, 3000));
        System.out.println("trans " + n + " " + hex(Arrays.copyOf(resp, Math.max(n, 0))));
        assertEquals(4, n);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
