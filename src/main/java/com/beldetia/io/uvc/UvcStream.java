/*
 * Finds a USB video device through the shared UsbManager2, opens a connection to it, and passes
 * the device's file descriptor, bus number, device number and usbfs root to the native layer for
 * UVC initialisation. open() picks a device either by address or by vendor/product ID plus an
 * index. openDeviceSafely() asks for permission when no connection can be had, and the attach
 * listener that open() registers retries once the device or its product shows up. Outcomes reach
 * the inherited state listener as 3, -1 or -2, and a detach of the held device closes the stream.
 */
package com.beldetia.io.uvc;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.text.TextUtils;
import android.util.Log;

import com.beldetia.io.usb.IXUsbEventListener;
import com.beldetia.io.usb.UsbManager2;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.NativeXDeviceApi;

import java.util.ArrayList;
import java.util.List;

public class UvcStream extends UsbStream implements IXUsbEventListener {
	private static final String TAG = "UvcStream";
	private boolean DEBUG = true;

	/**
	 * 默认根节点
	 */
	private static final String DEFAULT_USBFS = "/dev/bus/usb";
	protected UsbDevice mDevice;
	protected UsbDeviceConnection mConnection;
	/**
	 * Bus and device numbers are parsed from the last two path segments of the device name in
	 * openDeviceSafely(); they stay 0 when the name is empty.
	 */
	protected int mBusNum;
	protected int mDevNum;
	private UsbManager2 mUsbManager = null;

	public UvcStream(Context context) {
		super(context);
		if (DEBUG) {
			LogCatHelper.LOGI(TAG, "UvcStream " + toString());
		}
		mUsbManager = UsbManager2.getSharedInstance();

	}

	/**
	 * Returns 0 when no device is held; mDevice is set by openDevice() even if the connection
	 * fails, and cleared by close().
	 */
	public int getVid() {
		if (mDevice != null) {
			return mDevice.getVendorId();
		}
		return 0;
	}

	public int getPid() {
		if (mDevice != null) {
			return mDevice.getProductId();
		}
		return 0;
	}

	@Override
	public void onUsbDeviceDetached(UsbDevice device) {
		if (DEBUG) {
			LogCatHelper.LOGI(TAG, "onUsbDeviceDetached " + this + ", device:" + device.toString() + ", " + this);
		}
		if (mDevice == null) {
			Log.d(TAG, "onUsbDeviceDetached  mDevice is null" + Log.getStackTraceString(new Throwable()));
			return;
		}
		if (device == null) {
			Log.d(TAG, "onUsbDeviceDetached  Device is null" + Log.getStackTraceString(new Throwable()));
			return;
		}
		if (mDevice.getDeviceName() == null) {
			Log.d(TAG, "onUsbDeviceDetached  mDevice getDeviceName is null");
			return;
		}
		// Devices are matched by their device name (the usbfs path), so only a detach of the held
		// device closes this stream.
		if (mDevice.getDeviceName().equals(device.getDeviceName())) {
			// Device was detached
			close();
		}
	}

	@Override
	public void onUsbDeviceAttached(UsbDevice device) {
		LogCatHelper.LOGI(TAG, "at onUsbDeviceAttached() mVID=" + mVID + ", " + this);
		if (DEBUG) {
			LogCatHelper.LOGI(TAG, "onUsbDeviceAttached, device:" + device.toString());
		}
		if (device == null) {
			LogCatHelper.LOGE(TAG, "onUsbDeviceAttached() device is null");
			return;
		}
		// A closed stream opens only for its own product (its vendor ID, and its product ID unless
		// that is 0), and only if it auto-connects or the device is the one it holds, just granted.
		if ((autoConnect || device.equals(mDevice)) && !mIsOpen && mVID == device.getVendorId() && (mPID == 0 || mPID == device.getProductId())) {
			openDeviceSafely(device);
		} else {
			LogCatHelper.LOGE(TAG, "Error at onUsbDeviceAttached() mVID=" + mVID);
		}
	}

	/**
	 * An already open stream is closed first, so calling open() again reconnects from scratch.
	 */
	@Override
	public void open() {
		if (DEBUG) {
			LogCatHelper.LOGI(TAG, "open called.");
		}
		if (mIsOpen) {
			close();
		}
		mUsbManager = UsbManager2.getSharedInstance();
		List<UsbDevice> devList = mUsbManager.getDeviceList();
		// An address that matches a listed device narrows the list to that one device and skips
		// the vendor/product filter below, because mDID is reset to -1.
		if (null != mAddress && mAddress != "") {
			UsbDevice device = null;
			for (int i = 0, N = devList.size(); i < N; i++) {
				device = devList.get(i);
				if (mAddress.equals(device.getDeviceName())) {
					break;
				} else {
					device = null;
				}
			}
			if (device != null) {
				devList = new ArrayList<>(1);
				devList.add(device);
				//清除mDID值,避免下一个else分支找不到填写过mAddress的USB设备对象
				mDID = -1;
			}
		}
		// mDID keeps the 0 written here, so a later open() with no address match takes the
		// filtering branch.
		if (mDID == -1) {
			//使用默认值
			mDID = 0;
		} else {
			List<UsbDevice> filtered = new ArrayList<>();
			for (int i = 0, N = devList.size(); i < N; i++) {
				UsbDevice device = devList.get(i);
				Log.w("xim-api", "usb dev, vid " + device.getVendorId() + ", mVID " + mVID + ", pid " + getProductId() + ", mPID " + mPID);
				// A stored ID of 0 acts as a wildcard, so mVID 0 and mPID 0 accept every listed
				// device.
				if ((device.getVendorId() == mVID || mVID == 0) &&
						(device.getProductId() == mPID || mPID == 0)) {
					filtered.add(device);
				}
			}
			devList = filtered;
		}
		int N = devList.size();
		Log.i(TAG, String.format("Find %d usb device(s)", N));
		// Registered before the outcome is known, so a later attach of its product retries even
		// after a failed open.
		mUsbManager.addUsbDeviceAttachListener(this);
		// mDID indexes the filtered list: with two matches and mDID 1 the second device opens, and
		// with no matches (N 0) even index 0 fails, since 0 > -1.
		if (mDID > N - 1) {
			Log.e(TAG, "Can't find the UsbDevice.");
			onOpenFailure();
		} else {
			openDeviceSafely(devList.get(mDID));
		}
	}

	@Override
	public void close() {
		if (DEBUG) {
			LogCatHelper.LOGI(TAG, "close called.");
		}
		// Only an open stream notifies the listener and releases its connection; closing a closed
		// stream does nothing.
		if (mIsOpen) {
			mIsOpen = false;
			if (null != mStateChangedListener)
				mStateChangedListener.onStreamStateChanged(this, -2);

			mDevice = null;
			if (mConnection != null) {
				mConnection.close();
				mConnection = null;
			}
		}
	}

	public void onOpenFailure() {
		if (DEBUG) {
			LogCatHelper.LOGI(TAG, "onOpenFailure called.");
		}
		if (null != mStateChangedListener)
			mStateChangedListener.onStreamStateChanged(this, -1);

	}

	public void openDeviceSafely(UsbDevice device) {
		if (DEBUG) {
			LogCatHelper.LOGI(TAG, "openDeviceSafely,device:" + device.toString());
		}
		// With no connection, permission is requested with this object as the listener; mDevice
		// already holds the device, which lets a later attach of it pass the check in
		// onUsbDeviceAttached().
		if (!openDevice(device)) {
			mUsbManager.requestPermission(device, this);
			Log.e(TAG, "openDevice failed requestPermission:" + device.toString() + ".");
		} else {
			int busNum = 0;
			int devNum = 0;
			String deviceName = device.getDeviceName();
			// For "/dev/bus/usb/001/002" the split ends in "001" and "002", giving busNum 1 and
			// devNum 2.
			String[] v = !TextUtils.isEmpty(deviceName) ? deviceName.split("/") : null;
			if (v != null) {
				busNum = Integer.parseInt(v[v.length - 2]);
				devNum = Integer.parseInt(v[v.length - 1]);
			}
			mBusNum = busNum;
			mDevNum = devNum;
			String name = getUSBFSName(mDevice.getDeviceName());
			if (DEBUG) {
				LogCatHelper.LOGI(TAG, "uvcInit,usbfsName:" + name
						+ ",vid:" + mDevice.getVendorId() + ",pid:" + mDevice.getProductId() + ",fd:" + mConnection.getFileDescriptor()
						+ ", busNum:" + mBusNum + ", devNum:" + mDevNum);

			}
			// The stream is marked open before the native init, so close() releases the connection
			// whether the init succeeds or not.
			mIsOpen = true;
			// The max packet size of endpoint 0 on interface 0 sets the native status buffer
			// length, which must be set before internalUVCInit runs.
			int maxPacketSize = mDevice.getInterface(0).getEndpoint(0).getMaxPacketSize();
			LogCatHelper.LOGI(TAG, "MaxPacketSize:" + maxPacketSize);
			NativeXDeviceApi.setStatusBufLength(maxPacketSize);
			if (NativeXDeviceApi.internalUVCInit(name, mDevice.getVendorId(), mDevice.getProductId(), mConnection.getFileDescriptor(), mBusNum, mDevNum)) {
				onOpenSuccess();
			} else {
				onOpenFailure();
				Log.e(TAG, "uvc init failed.");
			}
		}
	}

	/**
	 * Returns whether a connection was obtained; mDevice is replaced even when it was not.
	 */
	public boolean openDevice(UsbDevice device) {
		if (DEBUG) {
			LogCatHelper.LOGI(TAG, "openDevice,device:" + device.toString());
		}
		mDevice = device;
		// A connection left from an earlier openDevice (a permission grant opens one before the
		// attach notice opens again) is closed before it is replaced.
		if (mConnection != null) {
			mConnection.close();
		}
		// 打开设备，获取 UsbDeviceConnection 对象，连接设备，用于后面的通讯
		mConnection = mUsbManager.openDevice(device);
		if (mConnection == null) {
			Log.e(TAG, "Get USB mConnection fail");
			return false;
		}
		return true;
	}

	public void onOpenSuccess() {
		if (DEBUG) {
			LogCatHelper.LOGI(TAG, "onOpenSuccess.");
		}
		if (null != mStateChangedListener)
			mStateChangedListener.onStreamStateChanged(this, 3);
	}

	/**
	 * Drops the last two path segments: "/dev/bus/usb/001/002" splits into "", "dev", "bus",
	 * "usb", "001" and "002", and rebuilding from index 0 to length minus 3 gives "/dev/bus/usb".
	 */
	private String getUSBFSName(String path) {
		String result = null;
		String[] v = !TextUtils.isEmpty(path) ? path.split("/") : null;
		if ((v != null) && (v.length > 2)) {
			StringBuilder sb = new StringBuilder(v[0]);
			for (int i = 1; i < v.length - 2; i++)
				sb.append("/").append(v[i]);
			result = sb.toString();
		}
		// A path with two or fewer segments, or one that rebuilds to an empty string, falls back
		// to DEFAULT_USBFS.
		if (TextUtils.isEmpty(result)) {
			Log.w(TAG, "failed to get USBFS path, try to use default path:" + path);
			result = DEFAULT_USBFS;
		}
		if (DEBUG) {
			LogCatHelper.LOGI(TAG, "result:" + result);
		}
		return result;
	}

	@Override
	public void onXSdkReleaseUsb(int vid, int pid) {
		// Another app let its devices go: a closed, auto-connecting stream opens.
		if (autoConnect && !mIsOpen) {
			open();
		}
	}

}
