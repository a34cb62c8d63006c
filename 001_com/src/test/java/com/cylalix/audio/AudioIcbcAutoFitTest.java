/*
 * Checks that two paths pick driver I, II or III from the PN a reader reports: the ICBC manager's
 * connect and the plain manager's audioAutoFit. Each loop plugs in a reader with the next PN and
 * runs the choice. It then compares AudioManager.agent.target with the expected class and hands
 * the api to AudioVersionTestBase.exchange.
 */
package com.cylalix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.audio.manage.AudioManager_ICBC;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.AudioJackReader;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.ShadowAudioJackTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ICBC audio manager and audioAutoFit pick driver I, II or III by the reader's PN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioJackTrack.class)
public class AudioIcbcAutoFitTest {

    /**
     * PNS and DRIVERS are parallel, so index i gives a PN and the driver class it must load.
     */
    static final String[] PNS = {"A10071623", "P20071220", "A100071142"};
    static final Class<?>[] DRIVERS = {com.cylalix.audio.driver.I.DovilaSDKInterface.class,
            com.cylalix.audio.driver.II.DovilaSDKInterface.class, com.cylalix.audio.driver.III.DovilaSDKInterface.class};

    @Test
    public void icbcConnectsToAnIAndAIIIReader() throws Exception {
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        assertTrue(api.init(RuntimeEnvironment.getApplication(), "AudioDevice", "ICBC_DRIVER"));
        assertTrue(api.getDelegate() instanceof AudioManager_ICBC);
        for (int i : new int[]{0, 2}) {
            new AudioJackReader(new ReaderModel(), PNS[i]).plugIn();
            assertTrue(PNS[i], AudioJackReader.call(() -> api.connect(null)));
            assertEquals(DRIVERS[i], AudioManager.agent.target);
            AudioVersionTestBase.exchange(api);
        }
    }

    @Test
    public void audioAutoFitWithEachPn() throws Exception {
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        assertTrue(api.init(RuntimeEnvironment.getApplication(), "AudioDevice"));
        for (int i = 0; i < PNS.length; i++) {
            new AudioJackReader(new ReaderModel(), PNS[i]).plugIn();
            // audioAutoFit takes one Object[] argument, so the PN is wrapped twice and the
            // parameter type is Object[].
            Object[] args = {"audioAutoFit", api.getDelegate(), new Object[]{new Object[]{PNS[i]}}, new Class[]{Object[].class}};
            assertEquals(PNS[i], true, AudioJackReader.call(() -> api.callMethod(args)));
            assertEquals(DRIVERS[i], AudioManager.agent.target);
            AudioVersionTestBase.exchange(api);
        }
    }
}
