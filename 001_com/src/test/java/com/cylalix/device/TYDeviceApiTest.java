package com.cylalix.device;

import android.content.Context;

import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.device.api.TYDeviceApi;
import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.SppReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TYDeviceApiTest {

    Context ctx;
    ReaderModel model = new ReaderModel();
    SppReader reader;
    TYDeviceApi api;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        reader = new SppReader(ctx, model).serve(() -> BlueToothApi.comm == null ? null : BlueToothApi.comm.socket);
        api = new TYDeviceApi(ctx);
        assertTrue(api.initDevice(TYDeviceType.BT_DEVICE));
        assertTrue(SppReader.call(() -> api.connectDevice(SppReader.MAC)));
    }

    @After
    public void tearDown() throws Exception {
        if (api.isDevicePresent()) {
            SppReader.call(() -> api.disconnect());
        }
        reader.stop();
    }

    @Test
    public void identityAndState() throws Exception {
        assertEquals("V1.00.00.R6221", api.getAPIVersion());
        assertTrue(api.isDevicePresent());
        assertEquals("0102030405060708", SppReader.call(() -> api.getDeviceSN()));
        assertEquals("A1B2C3D4", SppReader.call(() -> api.getDeviceCSN()));
        HashMap<String, String> merTer = SppReader.call(() -> api.getMerTerNum());
        assertEquals("123456789012345", merTer.get("merNum"));
        assertEquals("87654321", merTer.get("terNum"));
        assertEquals("85", SppReader.call(() -> api.queryPower()));
    }
}
