package com.beldetia.sdk;

import com.beldetia.sdk.XDeviceApi2.XDeviceHandle;

/**
 * Api for XController. such as cube, saber.
 */
public class XController {


	/**
	 * XController device constructor.
	 *
	 * @param handle the core handle.
	 */
	public XController(XDeviceHandle handle) {
		// Keeps the handle as given. The getters read its extended native handle on every call.
		mHandle = handle;
	}
	XDeviceHandle mHandle = null;
	
	/**
	 * Get the controller software revision.
	 */
	public String   getSoftwareRevision() {
		// Each call goes to native code. Nothing is cached here.
		return NativeXDeviceApiEx.getControllerSoftwareRevision(mHandle.getNativeExtHandle());
	}
	
	@Override
	public boolean equals(Object obj) {
		if(false == (obj instanceof XController)){
			return false;
		}
		XController controller = (XController) obj;
		// Equal exactly when the wrapped handles are equal.
		return mHandle.equals( controller.mHandle );
	}

	/*Get the cpu hardware revision .*/
	public String  getHardwareRevision() {
		return NativeXDeviceApiEx.getControllerHardwareRevision(mHandle.getNativeExtHandle());
	}
	
	/*Get controller sn*/
	public String getSerialNumber() {
		return NativeXDeviceApiEx.getControllerSerialNumber(mHandle.getNativeExtHandle());
	}
	
	/* Get the controller device name. */
	public String getDeviceName() {
		return NativeXDeviceApiEx.getControllerDeviceName(mHandle.getNativeExtHandle());
	}
	
	/* Get the product model name.*/
	public String  getModelName() {
		return NativeXDeviceApiEx.getControllerModelName(mHandle.getNativeExtHandle());
	}
	
	/*Get the manufacturer name.  */
	public String getManufacturerName() {
		return NativeXDeviceApiEx.getControllerManufacturerName(mHandle.getNativeExtHandle());
	}
	
	public int connectToAddress(String s) {return XDeviceApi2.doAction(mHandle, XDeviceApi2.XActions.kXAct_ConnectControllerByMacAddr, s);}

	public int connectBySearchType(int n) {return 0;}

	/**
	 * connect controller that matches the rfid.
	 * @param n int
	 * @return int
	 */
	public int connectByMacthRfid(int n) {
		return 0;
	}

	public boolean isConnected() {
		return getConnectState() == XDeviceApi.DEV_CONN_ST_CONNECTED;
	}

	public int disconnect() {
		return XDeviceApi2.doAction(mHandle, XDeviceApi2.XActions.kXAct_DisconnectControllerByIndex);
	}

	public boolean isPaired() {
		return false;
	}

	public int pair() {
		return XDeviceApi2.doAction(mHandle, XDeviceApi2.XActions.kXAct_StartPairingController);
	}

	public int unpair() {
		return XDeviceApi2.doAction(mHandle, XDeviceApi2.XActions.kXAct_UnpairController);
	}

	public int getPowerMode() {
		return NativeXDeviceApiEx.getControllerPowerMode(mHandle.getNativeExtHandle());
	}
	
	public int getConnectState() {
		// Compare against XDeviceApi.DEV_CONN_ST_*.
		return NativeXDeviceApiEx.getControllerConnectState(mHandle.getNativeExtHandle());
	}

	public void reset() {}

	public void getControllerState(XControllerState cs) {
		XDeviceApi2.getAttribute(mHandle, XDeviceApi2.XControllerAttributes.kXCAttr_Obj_ControllerState, cs);
	}
  
	/** The unkown Controller. */
	public static final int XCONTROLLER_TYPE_UNKNOW = 0xFFFF;

	/** The Saber Controller. */
	public static final int XCONTROLLER_TYPE_SABER = 0;

	/** The Kylo Controller. */
	public static final int XCONTROLLER_TYPE_KYLO = 1;

	/** The D-Type Controller. */
	public static final int XCONTROLLER_TYPE_D_TYPE = 2;

	/** The Pick-Up Controller. */
	public static final int XCONTROLLER_TYPE_PICK_UP = 3;

	/** The 3Dof Controller. */
	public static final int XCONTROLLER_TYPE_3DOF = 0x0200;

	/** The Tag Controller. */
	public static final int XCONTROLLER_TYPE_TAG = 0x0100;

	/**
	 * Tag types are offsets from 0x0100: LEFT 0x100, RIGHT 0x101, RFID 0x102, CUBE 0x103,
	 * TOUCH_PAD 0x104. 3DOF is 0x0200, so more than 0xFF tag offsets would run into it.
	 */
	public static final int XCONTROLLER_TYPE_TAG_LEFT = XCONTROLLER_TYPE_TAG;

	public static final int XCONTROLLER_TYPE_TAG_RIGHT = (XCONTROLLER_TYPE_TAG + 1);

	public static final int XCONTROLLER_TYPE_TAG_RFID = (XCONTROLLER_TYPE_TAG + 2);

	public static final int XCONTROLLER_TYPE_CUBE = (XCONTROLLER_TYPE_TAG + 3);
	public static final int XCONTROLLER_TYPE_TOUCH_PAD = (XCONTROLLER_TYPE_TAG + 4);
}
