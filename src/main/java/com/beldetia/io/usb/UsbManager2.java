/*
 * Wraps the Android USB service as one shared manager that lists devices, asks the user for device
 * permission and passes attach, detach, permission and release broadcasts on to registered
 * IXUsbEventListener objects. init creates the instance once and registers a single
 * BroadcastReceiver for four actions. exit unregisters that receiver, clears the listeners and
 * broadcasts the release action. requestPermission stores a stream under the device name; when the
 * permission broadcast grants access, the receiver opens that stream on the device, drops the
 * entry and reports the device as attached. Listener calls always iterate over a cloned snapshot
 * of the listener list.
 */
package com.beldetia.io.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.beldetia.io.uvc.UvcStream;
import com.beldetia.os.LogCatHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class offers facilities for managing usb devices on Android system:
 * device listing, permission requests and attach / detach notifications.
 *
 */
public class UsbManager2 {

    static final String TAG = "UsbManager2";
    /**
     * The single shared instance; it stays null until init runs and is set back to null by exit.
     */
    private static UsbManager2 main;
    public static void init(Context context){
        // A second init call is ignored, even with a different context, until exit has cleared the
        // instance.
        if(main == null){ main = new UsbManager2(context);}
    }
    public static void exit(){
        if(main != null){main.close();}
        // Clearing the instance lets a later init build a fresh manager and register the receiver
        // again.
        main = null;
    }

    private UsbManager nativeManager;
    public static UsbManager2 getSharedInstance(){
        return main;
    }
    public UsbDeviceConnection openDevice(UsbDevice device){
        // Returns null when the manager was built with a null context, because nativeManager was
        // never set.
        return nativeManager != null ? nativeManager.openDevice(device) : null;
    }

    protected Context mContext;

    protected static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Streams waiting for a permission answer, keyed by device name; an entry is removed only when
     * permission is granted, so a denied request leaves its entry in place.
     */
    protected Map<String, UsbStream> mPermissionCallback;
    protected PendingIntent mPermissionIntent;

    /**
     * Listeners are kept without duplicates by addUsbDeviceAttachListener, so each one is called
     * once per event.
     */
    private ArrayList<IXUsbEventListener> mUsbDeviceAttachListeners = new ArrayList<IXUsbEventListener>();

    /**
     * Guards the receiver so it is registered at most once and unregistered only if registration
     * succeeded.
     */
    protected boolean bUsbReceiverRegister = false;

    protected List<UsbDevice> mDeviceList;

    /**
     * this constructer initialize attached usb device permission action and USB_DEVICE_ATTACHED /
     * USB_DEVICE_DETACHED action
     *
     * @param context
     */
    protected UsbManager2(Context context) {
        // With a null context nothing is set up: the system manager, receiver registration,
        // pending intent, map and device list all stay null.
        if (context == null) return;
        mContext = context;
        nativeManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_XIM_SDK_USB_RELEASED);
        try {
            // A registration failure is only logged, so the manager still exists but receives no
            // broadcasts.
            if (!bUsbReceiverRegister) {
                context.registerReceiver(mUsbPermissionActionReceiver, filter);
                bUsbReceiverRegister = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "registerReceiver failed", e);
        }
        // The system fires this intent with ACTION_USB_PERMISSION once the user answers a
        // permission prompt, which reaches the receiver's first branch.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        mPermissionCallback = new HashMap<String, UsbStream>();
        mDeviceList = new ArrayList<UsbDevice>();
    }

    public void addUsbDeviceAttachListener(IXUsbEventListener listener) {
        Log.d(TAG,this.toString()+"addUsbDeviceAttachListener "+listener);
        if (!mUsbDeviceAttachListeners.contains(listener)) {
            mUsbDeviceAttachListeners.add(listener);
        }
    }

    public void removeUsbDeviceAttachListener(IXUsbEventListener listener) {
        Log.d(TAG,this.toString()+"removeUsbDeviceAttachListener "+listener);
        mUsbDeviceAttachListeners.remove(listener);
    }

    protected void close() {
        Log.d(TAG, "UsbManager2 close");

        if (bUsbReceiverRegister) {
            // Unregistering before the release broadcast means this manager's own receiver no
            // longer handles it, and its listeners are already cleared; other receivers registered
            // for the action still get it.
            mContext.unregisterReceiver(mUsbPermissionActionReceiver);
        }
        mUsbDeviceAttachListeners.clear();
        bUsbReceiverRegister = false;
        mContext.sendBroadcast(new Intent(ACTION_XIM_SDK_USB_RELEASED));
    }

    /**
     * Device List
     */
    public List<UsbDevice> getDeviceList() {
        // The same list object is refilled on every call, so a list returned earlier changes when
        // getDeviceList runs again.
        mDeviceList.clear();
        for (UsbDevice device : nativeManager.getDeviceList().values()) {
            mDeviceList.add(device);
        }
        return mDeviceList;
    }

    /**
     * @param device
     */
    public void requestPermission(UsbDevice device, UsbStream stream) {
        if (device == null || stream == null) return;
        String deviceName = device.getDeviceName();
        // The latest stream replaces any earlier one waiting on the same device name.
        mPermissionCallback.put(deviceName, stream);
        // The answer arrives asynchronously as a broadcast; until then the stream only sits in
        // mPermissionCallback.
        nativeManager.requestPermission(device, mPermissionIntent);
    }



    /**
     * Handle device attached notifications
     *
     * @param device
     */
    public void handlerDevice(UsbDevice device) {
        // The count is taken before cloning, and the loop runs over the clone, so listeners that
        // add or remove listeners during the callback do not disturb this pass.
        int nof_device_attach_listeners = mUsbDeviceAttachListeners.size();
        if (nof_device_attach_listeners > 0) {
            ArrayList<IXUsbEventListener> tmplist_usbDeviceAttachListeners = (ArrayList<IXUsbEventListener>) mUsbDeviceAttachListeners.clone();
            for (int index = 0; index < nof_device_attach_listeners; index++) {
                tmplist_usbDeviceAttachListeners.get(index).onUsbDeviceAttached(device);
            }
        }
    }

    public void handlePluggedDevice(String address) {
        if (address == null) {
            LogCatHelper.LOGI(TAG, "handlePluggedDevice  Invalid argument");
            return;
        }
        int vid = 0;
        // An address such as "vid=0x046D,pid=0x0843,did=0" becomes "vid,0x046D,pid,0x0843,did,0"
        // and splits so that params[1] is "0x046D", giving vid 0x046D = 1133.
        if (address.toLowerCase().charAt(0) == 'v') {
            String[] params = address.replaceAll("=", ",").split(",");
            vid = Integer.parseInt(params[1].replace("0x", ""), 16);
            // The product id is parsed but only the vendor id is matched.
            Integer.parseInt(params[3].replace("0x", ""), 16);
        } else {
            // For any other address vid stays 0, so only devices that report vendor id 0 are
            // passed on.
            LogCatHelper.LOGI(TAG, "address" + address);
        }
        List<UsbDevice> list = getDeviceList();
        int nof_usb_list = list.size();
        for (int index = 0; index < nof_usb_list; index++) {
            UsbDevice device = list.get(index);
            // Every device of that vendor is handed to handlerDevice, so two devices from one
            // vendor notify each listener twice.
            if (device.getVendorId() == vid) {
                Log.i(TAG, "getProductId=" + device.getProductId() + ",getVendorId=" + device.getVendorId());
                handlerDevice(device);
            }
        }


    }

    /** This is the broadcast receiver for the permission action of plugging in attached USB device.
     * This broadcast receiver also responds to the actions
     * {@link UsbManager#ACTION_USB_DEVICE_ATTACHED}, {@link UsbManager#ACTION_USB_DEVICE_DETACHED}
     * and the sdk usb released action.
     */
    protected BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Permission answers are acted on only when access was granted, the device extra is
            // present and a stream is waiting under that device name.
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean bSuccess = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (bSuccess && device != null) {//user choose YES for your previously popup window asking for grant permission for this usb device
                    String deviceName = device.getDeviceName();

                    if (mPermissionCallback.containsKey(deviceName)) {
                        // The waiting stream is opened as a UvcStream before its entry is removed
                        // and before listeners hear of the device.
                        UvcStream stream = (UvcStream) mPermissionCallback.get(deviceName);
                        stream.openDevice(device);
                        mPermissionCallback.remove(deviceName);

                        //region : notify listeners.
                        int nof_device_attach_listeners = mUsbDeviceAttachListeners.size();
                        if (nof_device_attach_listeners > 0) {
                            ArrayList<IXUsbEventListener> tmplist_usbDeviceAttachListeners = (ArrayList<IXUsbEventListener>) mUsbDeviceAttachListeners.clone();
                            for (int index = 0; index < nof_device_attach_listeners; index++) {
                                tmplist_usbDeviceAttachListeners.get(index).onUsbDeviceAttached(device);
                            }
                        }
                        //endregion
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                //region : New usb-otg device attached.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Reads the device fields straight from the extra, with no null check as in the
                // permission branch.
                Log.i(TAG,
                        "ReceiveProductId="+device.getProductId()+",ReceiveVendorId="+device.getVendorId()+
                                ", nof listeners "+mUsbDeviceAttachListeners.size());

                int nof_device_attach_listeners = mUsbDeviceAttachListeners.size();
                if (nof_device_attach_listeners > 0) {
                    ArrayList<IXUsbEventListener> tmplist_usbDeviceAttachListeners = (ArrayList<IXUsbEventListener>) mUsbDeviceAttachListeners.clone();
                    for (int index = 0; index < nof_device_attach_listeners; index++) {
                        tmplist_usbDeviceAttachListeners.get(index).onUsbDeviceAttached(device);
                    }
                }
                //endregion
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                //region : Usb-OTG device detached.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                int nof_device_attach_listeners = mUsbDeviceAttachListeners.size();
                if (nof_device_attach_listeners > 0) {
                    ArrayList<IXUsbEventListener> tmplist_usbDeviceAttachListeners = (ArrayList<IXUsbEventListener>) mUsbDeviceAttachListeners.clone();
                    for (int index = 0; index < nof_device_attach_listeners; index++) {
                        // Detach events go to the same listeners as attach events, through
                        // onUsbDeviceDetached.
                        tmplist_usbDeviceAttachListeners.get(index).onUsbDeviceDetached(device);
                    }
                }
                //endregion
            } else if (ACTION_XIM_SDK_USB_RELEASED.equals(action)) {
                //region : Call release.

                Log.i("xim-UsbManager2","recv " + action);

                int nof_device_attach_listeners = mUsbDeviceAttachListeners.size();
                if (nof_device_attach_listeners > 0) {
                    ArrayList<IXUsbEventListener> tmplist_usbDeviceAttachListeners = (ArrayList<IXUsbEventListener>) mUsbDeviceAttachListeners.clone();
                    for (int index = 0; index < nof_device_attach_listeners; index++) {
                        // Every listener gets index 0 and vendor id 0; the broadcast carries no
                        // device details.
                        tmplist_usbDeviceAttachListeners.get(index).onXSdkReleaseUsb(0,0);
                    }
                }
                //endregion
            }
        }
    };



    /**
     * Not final, and used both in the receiver's filter and in the broadcast sent by close, so a
     * change here alters both.
     */
    static String ACTION_XIM_SDK_USB_RELEASED = "beldetia.agia.sdk.action.USB_DEVICE_RELEASED";
}
