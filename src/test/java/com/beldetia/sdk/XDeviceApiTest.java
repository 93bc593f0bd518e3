/*
 * Tests of the SDK lifecycle, the context, the VPU and native events through XDeviceApi. setUp
 * attaches an XHawk USB device and subscribes to the licence auth-result and native-event
 * broadcasts. Their intents collect in lists that the tests poll with HostPart.await. init and
 * exit each succeed once and return -1 when repeated, and only one context exists at a time. USB
 * detach and attach broadcasts for the XHawk drive its connection state and the native event
 * infos.
 */
package com.beldetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.beldetia.HostPart;
import com.beldetia.hardware.DeviceConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Start and stop, the context and SDK info, the VPU, native events. */
@RunWith(RobolectricTestRunner.class)
public class XDeviceApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private UsbDevice xhawk;
    private List<Intent> authResults;
    private List<Intent> nativeBroadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The UsbDevice is kept so that the native-events test can broadcast its detach and
        // reattach.
        xhawk = HostPart.attachXHawk(app);
        authResults = HostPart.receive(app, "com.beldetia.aio.opservice.AuthResult");
        nativeBroadcasts = HostPart.receive(app, "com.beldetia.aio.NativeBroadcastEvent");
    }

    @After
    public void tearDown() {
        HostPart.exitSdk();
    }

    @Test
    public void initStartsTheSdkAndBroadcastsTheRefusedLicence() {
        // A repeated init returns -1.
        assertEquals(0, XDeviceApi.init(app));
        assertEquals(-1, XDeviceApi.init(app));
        // The device manager opened the XHawk camera.
        assertEquals(XDeviceApi.DEV_CONN_ST_CONNECTED, XDeviceApi.newContext().getVpu().getConnectState());
        // The auth broadcast carries the package name, a negative result for the refused licence,
        // and a time_sec of 0.
        HostPart.await(() -> authResults.size() == 1);
        Intent auth = authResults.get(0);
        assertEquals(app.getPackageName(), auth.getStringExtra("packagename"));
        assertTrue(auth.getIntExtra("result", 0) < 0);
        assertEquals(0, auth.getIntExtra("time_sec", -1));

        // exit clears the context, and a second exit returns -1.
        assertEquals(0, XDeviceApi.exit());
        assertNull(XDeviceApi.getContext());
        assertEquals(-1, XDeviceApi.exit());
    }

    @Test
    public void developerInfoIsRefusedToo() {
        // Developer credentials are refused as well, and the content id stays empty.
        assertEquals(0, XDeviceApi.init(app, "developer", "key", "com.example.game"));
        HostPart.await(() -> authResults.size() == 1);
        assertTrue(authResults.get(0).getIntExtra("result", 0) < 0);
        assertEquals("", XDeviceApi2.gContentId);
    }

    @Test
    public void oneContextGivesTheSdkInfo() {
        XDeviceApi.init(app);
        XContext context = XDeviceApi.newContext();
        // While one context is live, newContext returns null and getContext returns that same
        // instance. The context's getters agree with the matching int and string attributes of its
        // handle.
        assertNull(XDeviceApi.newContext());
        assertSame(context, XDeviceApi.getContext());
        assertTrue(context.getSdkVersionCode() > 0);
        assertNotNull(context.getSdkVersionName());
        assertNotNull(context.getSdkBuildInfo());
        assertTrue(context.getAlgorithmVersionCode() > 0);
        assertEquals(4, context.getControllerNumber());
        assertEquals(context.getSdkVersionCode(), XDeviceApi2.getInt(context.getHandle(),
                XDeviceApi2.XContextAttributes.kXCtxAttr_Int_SdkVersion, -1));
        assertEquals(context.getSdkVersionName(), XDeviceApi2.getString(context.getHandle(),
                XDeviceApi2.XContextAttributes.kXCtxAttr_Str_SdkVersion, null));

        XDeviceApi.releaseContext(context);
        assertNull(XDeviceApi.getContext());
        // A released context answers no more.
        assertEquals(-1, context.getSdkVersionCode());
        // Once the context is released, newContext works again.
        assertNotNull(XDeviceApi.newContext());
    }

    @Test
    public void vpuGivesItsStateVersionsAndTrackingSettings() throws Exception {
        XDeviceApi.init(app);
        XVpu vpu = XDeviceApi.newContext().getVpu();
        assertEquals(vpu, XDeviceApi.getContext().getVpu());
        assertEquals(XDeviceApi.DEV_CONN_ST_CONNECTED, vpu.getConnectState());
        assertNotNull(vpu.GetMcuFirmwareVersion());
        assertNotNull(vpu.GetFpgaVersion());
        assertNotNull(vpu.GetBleFirmwareVersion());

        // An empty file created in the temp folder loads with 0, and a missing one is refused.
        File settings = tmp.newFile("markers.json");
        assertEquals(0, vpu.loadTrackingSettings(settings.getPath()));
        assertTrue(vpu.loadTrackingSettings(new File(tmp.getRoot(), "absent.json").getPath()) < 0);
        vpu.clearTrackingSetttings();

        // Controller 0's position (1, 2, 3) is committed. Tracking id 0 then reports at least
        // position tracked, with z = 3 and marker bit 1 << 0 = 1 set, while id 4 is refused.
        DeviceConnection.internalUpdateControllerPosition(0, 1, 2, 3);
        DeviceConnection.internalUpdateControllerState(0);
        XTrackingInfo info = new XTrackingInfo();
        assertEquals(0, vpu.getTrackingInfo(0, info));
        assertEquals(0, info.getTrackingId());
        assertTrue(info.getTrackingState() >= XTrackingInfo.TRACKING_ST_POSITION_TRACKED);
        assertEquals(3, info.getPosition()[2], 0);
        assertEquals(1, info.getRecognizedMarkersMask() & 1);
        assertTrue(vpu.getTrackingInfo(4, info) < 0);
    }

    @Test
    public void nativeEventsFollowTheCamera() {
        XDeviceApi.init(app);
        XVpu vpu = XDeviceApi.newContext().getVpu();
        // The test waits for the first connect event so that the later endsWith checks see the
        // detach and the reattach in order.
        HostPart.await(() -> infos().contains("XHawk-0 connected"));

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, xhawk));
        HostPart.await(() -> infos().endsWith("XHawk-0 disconnected"));
        assertEquals(XDeviceApi.DEV_CONN_ST_DISCONNECTED, vpu.getConnectState());

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, xhawk));
        HostPart.await(() -> infos().endsWith("XHawk-0 connected"));
        assertNotEquals(XDeviceApi.DEV_CONN_ST_DISCONNECTED, vpu.getConnectState());
    }

    /**
     * Joins each native event's "info" extra with a leading ';'. Two events, for example, give
     * ";XHawk-0 connected;XHawk-0 disconnected", so endsWith checks the latest event.
     */
    private String infos() {
        StringBuilder sb = new StringBuilder();
        for (Intent i : nativeBroadcasts) {
            sb.append(';').append(i.getStringExtra("info"));
        }
        return sb.toString();
    }
}
