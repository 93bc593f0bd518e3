package com.beldetia.io.usb;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11: USB and UVC. */
@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void streamAddressIsAPathOrVendorAndProductIds() {
        UsbStream stream = new UsbStream(app);
        stream.setAddress("/dev/bus/usb/001/004");
        assertEquals("/dev/bus/usb/001/004", stream.getAddress());
        stream.setAddress("VID=0x1f3b,PID=0x1010,DID=2");
        assertEquals(null, stream.getAddress());
        assertEquals(0x1f3b, stream.getVendorId());
        assertEquals(0x1010, stream.getProductId());
    }
}
