/*
 * Checks that AndroidDeviceApi stays inert without a known driver. init fails both with no name
 * and with the unknown name "FloppyDevice", no delegate is created, and every later call returns a
 * failure value instead of reaching a device.
 */
package com.cylalix.device.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceApiTest {

    @Test
    public void withoutADriverNothingIsInitialised() {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();

        assertFalse(api.init(context));
        assertFalse(api.init(context, "FloppyDevice"));
        assertNull(api.getDelegate());

        byte[] response = new byte[16];
        assertEquals(AndroidDeviceApi.NOT_INIT_ERROR, api.transCommand(new byte[] {0, (byte) 0x84, 0, 0, 8}, 5, response, 1000));
        // callMethod takes one array holding the method name, the target, the argument array and
        // the parameter-type array. With no delegate it returns Boolean.FALSE, even for an empty
        // call such as this one.
        assertEquals(Boolean.FALSE, api.callMethod(new Object[] {"powerOn", null, new Object[0], new Class[0]}));
        assertFalse(api.connect(null));
        assertFalse(api.cancel());
    }
}
