package com.beldetia.aio_extended_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.beldetia.HostPart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19: box control. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    @Test
    public void rgbSetPostsTheColourAsALightNotification() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.beldetia.xdevice_api", app.getPackageName());
        assertEquals("ex_background", app.getResources().getResourceEntryName(
                app.getResources().getIdentifier("ex_background", "drawable", app.getPackageName())));

        DeviceControl.rgbSet(app, DeviceControl.GREEN);
        DeviceControl.rgbSet(app, DeviceControl.BLUE);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(DeviceControl.BLUE, notification.ledARGB);
        assertEquals(0x8000, notification.flags & 0x8000);
    }

    @Test
    public void factoryTestsCycleTheLedAndRestartTheFan() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        FactoryTestApi tests = FactoryTestApi.getInstance();
        assertTrue(tests.rgbledtest_start(app));
        HostPart.await(() -> shadowOf(manager).size() == 1);
        assertEquals(DeviceControl.RED, shadowOf(manager).getNotification(0).ledARGB);
        assertTrue(tests.rgbledtest_stop(app));

        assertTrue(tests.fantest_start());
        assertTrue(tests.fantest_stop());
        assertTrue(tests.fantest_start());
        assertTrue(tests.fantest_stop());
    }
}
