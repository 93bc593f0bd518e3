/*
 * Robolectric tests of USB device handling: DeviceManager and DeviceConnection opening streams
 * through UsbManager2, UvcStream addresses and permission, attach and detach broadcasts, USB
 * release notices between apps, the native HID stream and USB unlock helpers. HostPart attaches
 * devices to the shadow UsbManager, and plug delivers broadcasts by running the main looper.
 * UsbManager2 keeps a shared instance, so each test starts and ends with exit. Connect states
 * reported through native events are checked only after HostPart.settle.
 */
package com.beldetia.io.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.beldetia.HostPart;
import com.beldetia.hardware.DeviceConnection;
import com.beldetia.hardware.DeviceManager;
import com.beldetia.io.IStreamable;
import com.beldetia.io.IniFile;
import com.beldetia.io.uvc.UvcStream;
import com.beldetia.os.SuConsole;
import com.beldetia.os.UsbUnlockApi;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceApi2;
import com.beldetia.sdk.XDeviceConstants;
import com.beldetia.sdk.XVpu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** USB and UVC, the HID stream and USB unlock. */
@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe list because listeners may add to it from threads other than the test's.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Clears the shared UsbManager2 instance left by an earlier test.
        UsbManager2.exit();
    }

    @After
    public void tearDown() {
        UsbManager2.exit();
    }

    @Test
    public void deviceManagerOpensTheXHawkThroughTheNativeLayer() {
        HostPart.attachXHawk(app);
        XDeviceApi2.XDeviceHandle context = XDeviceApi2.newContext(XDeviceApi2.XDeviceContext_AGIA);
        XVpu vpu = new XVpu(XDeviceApi2.getDeviceHandle(context, "XHawk-0"));
        DeviceManager manager = new DeviceManager(app);
        DeviceConnection[] devices = manager.getDevices();
        assertEquals("XHawk-0", devices[0].name);
        assertTrue(devices[0].autoConnect);
        // The first configured device is XHawk-0, which connects automatically through a
        // UvcStream.
        assertTrue(devices[0].stream instanceof UvcStream);

        manager.start();
        assertTrue(devices[0].stream.isOpen());
        // Only the device from attachXHawk is present, so device 1 stays closed after start.
        assertFalse(devices[1].stream.isOpen());
        devices[0].stream.setEnabled(true);
        assertTrue(devices[0].stream.isEnabled());
        devices[0].stream.setEnabled(false);
        assertFalse(devices[0].stream.isEnabled());
        assertEquals(XDeviceApi.DEV_CONN_ST_CONNECTED, vpu.getConnectState());
        manager.onPause();
        manager.onResume();
        manager.stop();
        // The disconnect state arrives as a delayed native event, so the test lets those events
        // arrive before checking it.
        HostPart.settle();
        assertFalse(devices[0].stream.isOpen());
        assertEquals(XDeviceApi.DEV_CONN_ST_DISCONNECTED, vpu.getConnectState());
        // stop also ends the shared UsbManager2.
        assertNull(UsbManager2.getSharedInstance());
        manager.onPluginExited();
        assertNull(devices[0].stream);
        // After onPluginExited, the connection holds no stream and a service handle of -1.
        assertEquals(-1, devices[0].serviceHandle);
        XDeviceApi2.releaseContext(context);
    }

    @Test
    public void attachOpensOnlyAnAutoConnectingStreamOfItsOwnProduct() {
        UsbDevice xhawk = HostPart.attachXHawk(app);
        XDeviceApi2.XDeviceHandle context = XDeviceApi2.newContext(XDeviceApi2.XDeviceContext_AGIA);
        XVpu vpu = new XVpu(XDeviceApi2.getDeviceHandle(context, "XHawk-0"));
        DeviceManager manager = new DeviceManager(app);
        DeviceConnection[] devices = manager.getDevices();
        manager.start();
        devices[1].setAutoConnect(false);
        UsbDevice arTag = HostPart.attachUsbDevice(app, "/dev/bus/usb/001/009", 0x1f3b, 0x1f00);
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, arTag);
        // With autoConnect off, the attach broadcast for device 1's product leaves its stream
        // closed; the same broadcast opens it once autoConnect is on.
        assertFalse(devices[1].stream.isOpen());

        devices[1].setAutoConnect(true);
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, arTag);
        assertTrue(devices[1].stream.isOpen());
        // Device 0 still belongs to PID 0x1010, so the other product's attach did not take it
        // over.
        assertEquals(HostPart.XHAWK_PID, ((UvcStream) devices[0].stream).getPid());
        plug(UsbManager.ACTION_USB_DEVICE_DETACHED, xhawk);
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, arTag);
        // An attach of a different product does not reopen device 0 after its own detach.
        assertFalse(devices[0].stream.isOpen());
        HostPart.settle();
        assertEquals(XDeviceApi.DEV_CONN_ST_DISCONNECTED, vpu.getConnectState());
        manager.stop();
        HostPart.settle();
        XDeviceApi2.releaseContext(context);
    }

    @Test
    public void closedStreamReopensWhenAnotherAppReleasesTheUsb() {
        HostPart.attachXHawk(app);
        DeviceManager manager = new DeviceManager(app);
        DeviceConnection xhawk = manager.getDevices()[0];
        manager.start();
        // The close message closes the stream; the release broadcast then runs on the main looper
        // and must reopen it.
        xhawk.parseMessage(XDeviceConstants.kMessage_DeviceOperation, XDeviceConstants.kDeviceOperation_Close, 0);
        assertFalse(xhawk.stream.isOpen());
        app.sendBroadcast(new Intent(UsbManager2.ACTION_XIM_SDK_USB_RELEASED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(xhawk.stream.isOpen());
        manager.stop();
        HostPart.settle();
    }

    @Test
    public void resumeReopensAClosedStream() {
        HostPart.attachXHawk(app);
        DeviceManager manager = new DeviceManager(app);
        DeviceConnection xhawk = manager.getDevices()[0];
        manager.start();
        xhawk.parseMessage(XDeviceConstants.kMessage_DeviceOperation, XDeviceConstants.kDeviceOperation_Close, 0);
        manager.onPause();
        manager.onResume();
        // onResume reopens a stream that was closed while the manager was running.
        assertTrue(xhawk.stream.isOpen());
        manager.stop();
        HostPart.settle();
    }

    @Test
    public void grantedPermissionOpensTheStreamThatAskedForIt() {
        UsbDevice device = HostPart.attachUsbDevice(app, "/dev/bus/usb/002/008", 0x1f3b, 0x1f00);
        ShadowUsbManager usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        usb.revokePermission(device, app.getPackageName());
        UsbManager2.init(app);
        UvcStream stream = new UvcStream(app);
        stream.setOnStreamStateChangedListener((st, state) -> events.add("state " + state));
        stream.setAddress("VID=0x1f3b,PID=0x1f00,DID=0");
        stream.open();
        // Without permission the stream stays closed, and no failure state is reported, as the
        // final event list shows.
        assertFalse(stream.isOpen());

        usb.addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager2.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stream.isOpen());
        // The granted-permission broadcast opens the stream that asked and reports only state 3.
        assertEquals(Arrays.asList("state 3"), events);
        stream.close();
    }

    @Test
    public void uvcStreamReportsOpenFailureAndCloses() {
        UsbDevice device = HostPart.attachUsbDevice(app, "/dev/bus/usb/002/007", 0x1f3b, 0x1f00);
        UsbManager2.init(app);
        UvcStream stream = new UvcStream(app);
        stream.setOnStreamStateChangedListener((st, state) -> events.add("state " + state));
        stream.setAddress("VID=0x1f3b,PID=0x1f01,DID=0");
        stream.open();
        // PID 0x1f01 matches no attached device, so opening reports -1.
        assertEquals(Arrays.asList("state -1"), events);

        stream.setAddress("/dev/bus/usb/002/007");
        // A device path is also accepted as an address, and it opens the device whose PID is
        // 0x1f00.
        stream.open();
        assertTrue(stream.isOpen());
        assertEquals(0x1f00, stream.getPid());
        plug(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertFalse(stream.isOpen());
        // The detach broadcast closes the open stream with state -2.
        assertEquals(Arrays.asList("state -1", "state 3", "state -2"), events);
    }

    @Test
    public void usbManager2NotifiesAttachDetachAndRelease() {
        UsbDevice xhawk = HostPart.attachXHawk(app);
        HostPart.attachUsbDevice(app, "/dev/bus/usb/001/003", 0x046d, 0x0843);
        UsbManager2.init(app);
        UsbManager2 manager = UsbManager2.getSharedInstance();
        manager.addUsbDeviceAttachListener(new Recorder());
        // Both attached devices are listed, including the one from another vendor.
        assertEquals(2, manager.getDeviceList().size());
        manager.handlePluggedDevice("VID=0x1f3b,PID=0x1010");
        // 4112 is the PID 0x1010 in decimal; the device was found from its VID and PID string.
        assertEquals(Arrays.asList("attached 4112"), events);

        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, xhawk);
        plug(UsbManager.ACTION_USB_DEVICE_DETACHED, xhawk);
        assertEquals(Arrays.asList("attached 4112", "attached 4112", "detached 4112"), events);

        // Another app's release notice reaches the listeners; this manager's own goes to others.
        app.sendBroadcast(new Intent(UsbManager2.ACTION_XIM_SDK_USB_RELEASED));
        // The notice carries no extras, and the listener receives vendorId 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("released 0", events.get(3));
        List<Intent> released = HostPart.receive(app, UsbManager2.ACTION_XIM_SDK_USB_RELEASED);
        UsbManager2.exit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, released.size());
        // exit sends exactly one release broadcast, and this manager's own notice adds nothing to
        // events.
        assertEquals(4, events.size());
    }

    @Test
    public void deviceConnectionTakesItsStreamFromIniAndMessages() {
        // The ini gives Cam no address, so the address the stream receives comes from this
        // preference.
        app.getSharedPreferences("XDevice", Context.MODE_PRIVATE).edit().putString("Cam", "/dev/bus/usb/003/001").commit();
        IniFile ini = new IniFile();
        // StreamType usb yields a UvcStream, and StreamType None yields no stream.
        ini.fromStringLines(Arrays.asList("[Cam]", "StreamType=usb", "AutoConnect=1", "[None]", "StreamType=None"));
        DeviceConnection connection = new DeviceConnection(app, null, "Cam");
        connection.fromIniFile(ini);
        IStreamable stream = connection.getStream();
        assertTrue(stream instanceof UvcStream);
        assertEquals("/dev/bus/usb/003/001", stream.getAddress());
        assertTrue(connection.autoConnect);
        assertTrue(((UsbStream) stream).autoConnect);
        assertFalse(connection.checkServiceHandle(-1));

        UsbManager2.init(app);
        assertEquals(0, connection.parseMessage(XDeviceConstants.kMessage_DeviceOperation, XDeviceConstants.kDeviceOperation_Open, 0));
        // A message type that is not handled gives -1, as does an open once the stream is null.
        assertEquals(-1, connection.parseMessage(XDeviceConstants.kMessage_UpdateDisplayStrings, 0, 0));
        connection.setStream(null);
        assertEquals(-1, connection.parseMessage(XDeviceConstants.kMessage_DeviceOperation, XDeviceConstants.kDeviceOperation_Open, 0));

        DeviceConnection none = new DeviceConnection(app, null, "None");
        none.fromIniFile(ini);
        assertNull(none.getStream());
        // A stream type without a matching class gives null.
        assertSame(null, DeviceConnection.createStreamFromString(app, "Serial"));
    }

    @Test
    public void deviceVersionComesFromTheUsbIds() {
        // With no device attached, the version is DAYDREAM_STYLE; after attaching PID 0x10f2, it
        // is CONSUMER_VERSION_1.
        assertEquals(DeviceVersion.DAYDREAM_STYLE, DeviceVersion.current(app));
        UsbManager2.exit();
        HostPart.attachUsbDevice(app, "/dev/bus/usb/001/005", 0x1f3b, 0x10f2);
        assertEquals(DeviceVersion.CONSUMER_VERSION_1, DeviceVersion.current(app));
    }

    @Test
    public void hidStreamWithoutADeviceFailsToOpen() {
        NativeUsbStream stream = new NativeUsbStream(app);
        stream.setOnStreamStateChangedListener((st, state) -> events.add("state " + state));
        stream.open();
        assertEquals(Arrays.asList("state -1"), events);
        assertFalse(stream.isOpen());
        // Reading a feature report from a stream that failed to open returns 0 bytes.
        assertEquals(0, stream.readFeatureReport(new byte[8], 8, 0));
        UsbUnlockApi.unlock(0x046d, 0x0843);
        assertEquals("/dev/bus/usb/001/005", UsbUnlockApi.formatAddress("1:5"));
        // Bus and device numbers are zero-padded to three digits, and any third field is dropped:
        // "1:5" becomes 001/005 and "0003:0012:00" becomes 003/012.
        assertEquals("/dev/bus/usb/003/012", UsbUnlockApi.formatAddress("0003:0012:00"));

        // Root commands run where su gives root, as it does for root here.
        boolean root = SuConsole.canRun();
        SuConsole.writeLine("echo su-console");
        // Without root the reply is empty, so the expected line depends on whether su works here.
        assertEquals(root ? "su-console" : "", SuConsole.readLine());
        SuConsole.exit();
    }

    private void plug(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Runs the main looper so that receivers have handled the broadcast before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records each USB event with the product ID in decimal, or the vendor ID for a release
     * notice.
     */
    private class Recorder implements IXUsbEventListener {
        @Override
        public void onUsbDeviceAttached(UsbDevice device) {
            events.add("attached " + device.getProductId());
        }

        @Override
        public void onUsbDeviceDetached(UsbDevice device) {
            events.add("detached " + device.getProductId());
        }

        @Override
        public void onXSdkReleaseUsb(int index, int vendorId) {
            events.add("released " + vendorId);
        }
    }
}
