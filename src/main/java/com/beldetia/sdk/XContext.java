package com.beldetia.sdk;

import com.beldetia.sdk.XDeviceApi2.XDeviceHandle;

/**
API wrapped for handle of XDeviceApi, and deal with the entire device(s) at the head of the package.
*/
public class XContext {
	
	/**
	 * Thin wrapper. Every query goes through the extended native handle of mHandle.
	 */
	public XContext(XDeviceApi2.XDeviceHandle handle) {
		mHandle = handle;
	}
	XDeviceHandle mHandle = null;
	protected XDeviceHandle getHandle() {
		return mHandle;
	}

	@Override
	public boolean equals(Object obj) {
		if(false == (obj instanceof XContext)){
			return false;
		}
		XContext contextObj = (XContext) obj;
		// Equal exactly when the handles are equal. XDeviceApi.releaseContext uses this to decide
		// whether to clear the stored context.
		return mHandle.equals(contextObj.mHandle);
	}
	
	/**Create a Vpu XDeviceHandle, through which to interact with Vpu devices.
	@return XVpu wrapping the "XHawk-0" device handle.
	*/
	public XVpu getVpu() {
		// Always asks for "XHawk-0". The wrapper is returned even when the native handle is 0,
		// unlike getController.
		XDeviceHandle vpu_handle = XDeviceApi2.getDeviceHandle(mHandle, "XHawk-0");
		return new XVpu(vpu_handle);
	}
	
	/**
	 * Create a XController device handle, through which to interact with XController devices, such as Saber, DType, ect.
	 * @param index the controller index, used as the device name "XCobra-" + index. 
	 * @return XController, or null, if failed.
	 */
	public XController getController(int index) {
		String name = "XCobra-" + index;
		XDeviceHandle handle = XDeviceApi2.getDeviceHandle(mHandle, name);
		// Name is "XCobra-" + index, e.g. index 2 -> "XCobra-2". A 0 native handle means no match
		// and gives null.
		return handle.getNativeHandle() == 0 ? null : new XController(handle);
	}
	/**
	@return the SDK version name.
	*/
	public String getSdkVersionName() {
		return NativeXDeviceApiEx.getSdkVersionName(mHandle.getNativeExtHandle());
	}

	/**
	@return the SDK version code.
	*/
	public int getSdkVersionCode() {
		return NativeXDeviceApiEx.getSdkVersionCode(mHandle.getNativeExtHandle());
	}
	
	/**
	@return the SDK build info.
	*/
	public String getSdkBuildInfo(){
		return NativeXDeviceApiEx.getSdkBuildInfo(mHandle.getNativeExtHandle());
	}
	
	public int getControllerNumber(){
		// Fixed at 4, not asked from the device.
		return 4;
	}
	public int getAlgorithmVersionCode() {
		return NativeXDeviceApiEx.getSdkAlgorithmVersionCode(mHandle.getNativeExtHandle());
	}
}
