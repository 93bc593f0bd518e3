package com.beldetia.os;

import android.content.Context;

import com.beldetia.hardware.DeviceManager;

/**
 * The SDK's state for one application context: its device manager.
 */
public class XDeviceContext {
    public DeviceManager mDeviceManager;

    public XDeviceContext(Context context) {
        mDeviceManager = new DeviceManager(context);
    }
}
