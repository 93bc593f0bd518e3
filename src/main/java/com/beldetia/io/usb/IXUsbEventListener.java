/*
 * Callbacks through which USB attach, detach and release events are reported.
 */
package com.beldetia.io.usb;

import android.hardware.usb.UsbDevice;

public interface IXUsbEventListener {

    void onUsbDeviceAttached(UsbDevice newDevice);

    void onUsbDeviceDetached(UsbDevice oldDevice);

    void onXSdkReleaseUsb(int index, int vendorId);
}
