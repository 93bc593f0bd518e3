/*
 * Ties one named device to a stream. It reads the stream type, address and auto-connect flag from
 * an INI section and attaches itself as the stream's state and read listener. It then opens or
 * closes the stream on resume and on native device-operation messages. DeviceManager builds these
 * connections and forwards lifecycle calls to them. The service and plugin handles start at -1 and
 * are checked in checkServiceHandle, and loading the xdevice library in the static block makes the
 * native controller methods callable.
 */
package com.beldetia.hardware;

import android.content.Context;

import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamListener;
import com.beldetia.io.IStreamable;
import com.beldetia.io.IniFile;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.io.uvc.UvcStream;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.NativeXDeviceApi;
import com.beldetia.sdk.XDeviceConstants;
import com.beldetia.utils.StringUtil;

/**
 * Use a IStreamable object (e.g. UsbStream) to handle device connections.
 */
public class DeviceConnection implements IStreamListener {
    private static final String TAG = DeviceConnection.class.getSimpleName();
    /**
     * The stream handling the device information.
     */
    public IStreamable stream;
    /**
     * The decoder to decode the streamReceived data.
     */
    public IStreamDecoder decoder;
    /**
     * optional setting. Tells system to attach or auto detach the stream's device after or before open or close the stream.
     */
    public boolean autoConnect;
    /**
     * optional setting. Marks this connection as the host device.
     */
    public boolean isHost;
    /**
     * optional setting. The friendly name of this connection.
     */
    public String name;
    /**
     * Both handles use -1 for unset, as resetHandles shows.
     */
    public int serviceHandle;
    public int pluginHandle;
    protected DeviceManager mManager;
    protected Context mContext;
    protected Runnable mOnDeviceStateChanged;

    static {
        // Runs once when the class loads, before any native method below can be called.
        System.loadLibrary("xdevice");
    }

    /**
     * Matches the address case-insensitively, so "Usb" becomes "USB". Both USB and BLE yield a
     * UsbStream, and any other value, "None" included, yields null.
     */
    public static IStreamable createStreamFromString(Context context, String address) {
        switch (address.toUpperCase()) {
            case "USB":
            case "BLE":
                return UsbStream.newInstance(context);
        }
        return null;
    }


    public DeviceConnection(Context context, DeviceManager manager, String name) {
        this.mContext = context;
        this.mManager = manager;
        this.name = name;
        resetHandles();
        isHost = false;
    }

    public void resetHandles() {
        serviceHandle = -1;
        pluginHandle = -1;
    }

    /**
     * True only when hdl equals serviceHandle and a plugin handle has been assigned. After
     * resetHandles, an hdl of -1 matches, but a pluginHandle of -1 makes the result false.
     */
    public boolean checkServiceHandle(int hdl) {
        if (hdl != serviceHandle) {
            LogCatHelper.LOGE(TAG, "handle!=this.serviceHandle");
            return false;
        }
        return pluginHandle >= 0;
    }

    public IStreamable getStream() {
        return stream;
    }

    /**
     * @param st the stream handling this device, or null to detach the current one.
     */
    public void setStream(IStreamable st) {
        if (st == null) {
            if (stream != null) {
                // Auto-connect is switched off while the stream is closed and dropped, then
                // restored, so the stored flag carries over to the next stream.
                boolean ac = autoConnect;
                setAutoConnect(false);
                // -2: detached
                onStreamStateChanged(stream, -2);
                // Listeners are cleared before the close, so state changes from the close no
                // longer reach this connection.
                stream.setOnStreamStateChangedListener(null);
                stream.setOnStreamReadListener(null);
                if (stream.isOpen()) {
                    stream.close();
                }
                stream = null;
                setAutoConnect(ac);
            }
            return;
        }
        // Setting the same stream again does nothing.
        if (st != stream) {
            this.stream = st;
            // The decoder is recycled and dropped whenever a different stream is set.
            if (decoder != null) {
                decoder.recycle();
                decoder = null;
            }
            stream.setOnStreamStateChangedListener(this);
            stream.setOnStreamReadListener(this);
            if (stream.isOpen()) {
                // 4: attached
                onStreamStateChanged(stream, 4);
            }
            // Reapplies the current flag so that a UsbStream's own auto-connect setting matches
            // this connection.
            setAutoConnect(autoConnect);
        }
    }

    public void setAutoConnect(boolean autoConnect) {
        LogCatHelper.LOGD(TAG, "setAutoConnect");
        this.autoConnect = autoConnect;
        IStreamable st = stream;
        if (st != null) {
            if (st instanceof UsbStream) {
                ((UsbStream) st).setAutoConnect(autoConnect);
            }
        }
    }

    /**
     * Rebuilds the stream from the section named after this connection. It detaches any current
     * stream, creates one from StreamType (default "None", giving no stream), and leaves it
     * disabled.
     */
    public void fromIniFile(IniFile cfg) {
        boolean ac = autoConnect;
        setAutoConnect(false);
        setStream(null);
        String st = cfg.getItem(name, "StreamType", "None");
        setStream(createStreamFromString(mContext, st));
        if (stream != null) {
            stream.setEnabled(false);
            st = cfg.getItem(name, "Address", "");
            // An empty Address falls back to the value saved under this connection's name in the
            // "XDevice" preferences. If both are empty, the stream keeps its own address.
            if (StringUtil.isNullOrEmpty(st)) {
                // read from shared storage
                st = mContext.getSharedPreferences("XDevice", Context.MODE_PRIVATE).getString(name, "");
            }
            if (!StringUtil.isNullOrEmpty(st)) {
                stream.setAddress(st);
            }
        }
        // AutoConnect is on only for the exact text "1", and a missing key keeps the flag it had
        // before the call.
        setAutoConnect(cfg.getItem(name, "AutoConnect", ac ? "1" : "0").equals("1"));
    }

    protected void onPause() {
        LogCatHelper.LOGD(TAG, "onPause");
    }

    protected void onResume() {
        LogCatHelper.LOGD(TAG, "onResume");
        // Reopens a closed stream, and leaves an open stream or a missing one as it is.
        if (stream != null) {
            if (!stream.isOpen()) {
                stream.open();
            }
        }
    }

    /**
     * Sets the callback run when the connection state changes.
     */
    public void setOnDeviceStateChangedListener(Runnable onDeviceStateChanged) {
        mOnDeviceStateChanged = onDeviceStateChanged;
    }

    /**
     * Releases the native UVC device when a UVC stream is detached (-2) or disconnected (-1).
     */
    @Override
    public void onStreamStateChanged(IStreamable st, int state) {
        if (state == -2 || state == -1) {
            if (st instanceof UvcStream) {
                UvcStream uvcst = (UvcStream) st;
                NativeXDeviceApi.internalUVCExitDevice(uvcst.getVid(), uvcst.getPid());
            }
        }
        LogCatHelper.LOGD(TAG, "onStreamStateChanged : " + state);
    }

    @Override
    public void onStreamRead(int channel, IStreamable stream) {

    }

    @Override
    public void onStreamRead(IStreamable s) {
    }

    /**
     * The status value is not passed on, so the listener only learns that something changed.
     */
    public void onConnectionStateChanged(int status) {
        if (mOnDeviceStateChanged != null)
            mOnDeviceStateChanged.run();
    }

    /**
     * Hook of from native event. Op 5 closes (subAddr 0) or opens (subAddr 1) the stream.
     */
    public int parseMessage(int op, int subAddr, int param) {
        // Returns 0 only for a device operation while a stream exists. Display-string updates,
        // unknown ops, and ops without a stream return -1.
        switch (op) {
            case XDeviceConstants.kMessage_UpdateDisplayStrings:
                break;
            case XDeviceConstants.kMessage_DeviceOperation:
                if (stream != null) {
                    switch (subAddr) {
                        case XDeviceConstants.kDeviceOperation_Close:
                            // The field is set directly around the close, so the close runs with
                            // the flag off while a UsbStream's own setting stays unchanged.
                            boolean auto = autoConnect;
                            autoConnect = false;
                            stream.close();
                            autoConnect = auto;
                            break;
                        case XDeviceConstants.kDeviceOperation_Open:
                            if (!stream.isOpen()) {
                                stream.open();
                            }
                            break;
                    }
                    return 0;
                }
                break;
        }
        return -1;
    }

    public static native int internalUpdateControllerPosition(int controllerId, float px, float py, float pz);

    public static native int internalUpdateControllerRotation(int controllerId, float rx, float ry, float rz, float rw);

    public static native int internalUpdateControllerGyroscope(int controllerId, float gyroX, float gyroY, float gyroZ);

    public static native int internalUpdateControllerAccelerometer(int controllerId, float aclX, float aclY, float aclZ);

    public static native int internalUpdateControllerButtons(int controllerId, int bitstate);

    public static native int internalUpdateControllerTouchpad(int controllerId, int type, boolean isAxis, float x, float y);

    public static native int internalUpdateControllerState(int controllerId);

}
