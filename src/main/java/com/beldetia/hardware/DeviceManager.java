/*
 * Owns the set of device connections. The constructor builds two connections and loads a fixed INI
 * configuration into them. start registers a USB listener and enables or opens their streams. stop
 * shuts native UVC down, disables and closes every stream, and exits the USB manager. Pause and
 * resume reach the connections only between start and stop, while the plugin callbacks mark a host
 * connection and detach all streams.
 */
package com.beldetia.hardware;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.beldetia.io.IniFile;
import com.beldetia.io.StreamProxy;
import com.beldetia.io.usb.IXUsbEventListener;
import com.beldetia.io.usb.UsbManager2;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.io.uvc.UvcStream;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.NativeXDeviceApi;

import java.util.ArrayList;

public class DeviceManager {

    private static final String TAG = DeviceManager.class.getSimpleName();
    /**
     * INDEX_HOST copies this value once when the class loads, so changing it later does not move
     * the host index.
     */
    public static int MAX_CONTROLLERS = 3;
    public static final int INDEX_HOST;

    static {
        INDEX_HOST = MAX_CONTROLLERS;
    }

    /**
     * Registered in start, and all three callbacks do nothing.
     */
    private IXUsbEventListener mXUsbEventListener = new IXUsbEventListener() {
        @Override
        public void onXSdkReleaseUsb(int vid, int pid) {

        }

        @Override
        public void onUsbDeviceAttached(UsbDevice dev) {

        }

        @Override
        public void onUsbDeviceDetached(UsbDevice dev) {

        }
    };

    /**
     * The device connections, one per config section.
     */
    protected DeviceConnection[] mDevices;
    protected Context mContext;
    protected IniFile mConfig;
    protected boolean mIsRunning;

    /**
     * Sections are named after the connections, so each fromIniFile call finds its own StreamType,
     * AutoConnect and Address. Clearing first drops any earlier config. Both sections use
     * StreamType=Usb, so each connection gets a UsbStream with auto-connect on.
     */
    protected boolean configAGIA() {
        Log.i(TAG, "configAGIA");
        ArrayList<String> config = new ArrayList<String>();
        mDevices = new DeviceConnection[]{
                new DeviceConnection(mContext, this, "XHawk-0")
                , new DeviceConnection(mContext, this, "AR-Tag Capture")
        };
        config.add("[XHawk-0]");
        config.add("StreamType=Usb");
        config.add("AutoConnect=1");
        config.add("Address=VID=0x1f3b,PID=0x1010,DID=0");
        config.add("ReadBufferSize=512");
        config.add("[AR-Tag Capture]");
        config.add("StreamType=Usb");
        config.add("AutoConnect=1");
        config.add("Address=VID=0x1f3b,PID=0x1f00,DID=0");
        config.add("ReadBufferSize=128000");
        mConfig.clear();
        mConfig.fromStringLines(config);

        for (DeviceConnection dc : mDevices) {

            Log.i(TAG, "mDevices," + dc.name);
            dc.fromIniFile(mConfig);
        }
        return true;
    }

    public DeviceManager(Context context) {
        Log.i(TAG, "DeviceManager");

        this.mContext = context;
        mConfig = new IniFile();
        mIsRunning = false;

        configAGIA();
    }

    private void openAllDevices() {
        // A null stream matches none of the branches and is skipped.
        for (int i = 0, c = mDevices.length; i < c; i++) {
            if (mDevices[i].stream != null && !(mDevices[i].stream instanceof UsbStream)) {
                // streams other than UsbStream are enabled directly
                mDevices[i].stream.setEnabled(true);

            } else if (mDevices[i].stream instanceof UvcStream) {
                mDevices[i].stream.open();

            } else if (mDevices[i].stream instanceof StreamProxy) {
                // StreamProxy is not opened
            }
        }
    }

    public void start() {
        Log.i(TAG, "DeviceManager start.");
        mIsRunning = true;

        // The USB manager is initialised before its shared instance is fetched.
        UsbManager2.init(mContext);
        UsbManager2.getSharedInstance().addUsbDeviceAttachListener(mXUsbEventListener);
        openAllDevices();
    }

    public void stop() {
        Log.i("xim-api", "DeviceManager stop");
        mIsRunning = false;
        // Native UVC is shut down before the streams are disabled and closed, and the USB manager
        // exits last.
        NativeXDeviceApi.internalUVCExit();
        for (int i = 0, c = mDevices.length; i < c; i++) {
            if (mDevices[i].stream != null) {
                mDevices[i].stream.setEnabled(false);
                mDevices[i].stream.close();
            }
        }
        UsbManager2.exit();
    }

    public void onPause() {
        DeviceConnection dc;
        // Calls made before start or after stop are ignored.
        if (mIsRunning) {
            LogCatHelper.LOGD(TAG, "onPause");
            for (int i = 0, c = mDevices.length; i < c; i++) {
                dc = mDevices[i];
                if (dc != null) {
                    dc.onPause();
                }
            }
        }
    }

    public void onResume() {
        DeviceConnection dc;
        if (mIsRunning) {
            LogCatHelper.LOGD(TAG, "onResume");
            for (int i = 0, c = mDevices.length; i < c; i++) {
                dc = mDevices[i];
                if (dc != null) {
                    dc.onResume();
                }
            }
        }
    }

    public static boolean hasHostDevice(Context context) {
        return true;
    }

    public void initXHawkInPlugin() {
    }

    public void onPluginInited() {
        // With the two connections from configAGIA and INDEX_HOST at 3, a length of 2 is not
        // greater than 3, so no connection is marked host. When one is marked, its serviceHandle
        // is set to its index.
        if (hasHostDevice(mContext) && mDevices.length > DeviceManager.INDEX_HOST) {
            mDevices[DeviceManager.INDEX_HOST].isHost = true;
            mDevices[DeviceManager.INDEX_HOST].serviceHandle = DeviceManager.INDEX_HOST;
        }

        initXHawkInPlugin();
    }

    public void onPluginExited() {
        // Walks from the last index down to 0, detaching each stream (closing it if open) and
        // setting both handles back to -1.
        for (int i = mDevices.length; i-- > 0; ) {
            mDevices[i].setStream(null);
            mDevices[i].resetHandles();
        }
    }

    public DeviceConnection[] getDevices() {
        return mDevices;
    }

}
