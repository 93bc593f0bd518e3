package com.beldetia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.beldetia.aio.opservice.OpService;
import com.beldetia.sdk.XDeviceApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Android gives an app on the headset: USB devices, broadcasts, the main
 * looper.
 */
public final class HostPart {
    public static final int XHAWK_VID = 0x1f3b;
    public static final int XHAWK_PID = 0x1010;

    private HostPart() {
    }

    /** Attaches a USB device vid:pid, with one interface of one endpoint, with permission. */
    public static UsbDevice attachUsbDevice(Context context, String name, int vid, int pid) {
        UsbEndpoint endpoint = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "stream", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        usbInterface.setEndpoints(new Parcelable[]{endpoint});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, UsbConstants.USB_CLASS_MISC, 2, 1, "Beldetia",
                "device", "1.0", new UsbConfiguration[]{configuration}, "0", false, false, false, true, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    public static UsbDevice attachXHawk(Context context) {
        return attachUsbDevice(context, "/dev/bus/usb/001/002", XHAWK_VID, XHAWK_PID);
    }

    /**
     * Installs the OpService app's stand-in: the one service for its action, bound with its
     * binder.
     */
    public static OpService installOpService(Application app) throws Exception {
        OpService service = new OpService();
        ComponentName name = new ComponentName("com.beldetia.aio.opservice", OpService.class.getName());
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(name);
        packageManager.addIntentFilterForService(name, new IntentFilter(OpService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
        return service;
    }

    /** Collects the broadcasts of action that the context receives. */
    public static List<Intent> receive(Context context, String action) {
        final List<Intent> received = new CopyOnWriteArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Runs the main looper, as Android would, until condition holds (5 s at most). */
    public static void await(BooleanSupplier condition) {
        runMainLooper(condition, 5000);
        assertTrue("condition not reached in 5 s", condition.getAsBoolean());
    }

    /** Stops the SDK, then lets the native events on their way arrive. */
    public static void exitSdk() {
        XDeviceApi.exit();
        settle();
    }

    /**
     * Lets the native events on their way (they come 100 ms after their cause) reach this app
     * before it ends.
     */
    public static void settle() {
        runMainLooper(() -> false, 400);
    }

    private static void runMainLooper(BooleanSupplier condition, long milliseconds) {
        long end = System.currentTimeMillis() + milliseconds;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** As on Android, a device the app has no permission for opens no connection. */
    @Implements(UsbManager.class)
    public static class PermissionUsbManager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return hasPermission(device) ? super.openDevice(device) : null;
        }
    }
}
