package com.beldetia.sdk;

/**
Api for XDevice NDK layer. If programming language is not C/C++
SDK:XDevice_Android_SDK.
*/
public class NativeXDeviceApi{
	static {
        // Runs the first time the class is used. If libxdevice.so cannot be loaded,
        // UnsatisfiedLinkError is thrown there and none of the natives below can be called.
        System.loadLibrary("xdevice");
    }
/**
Initial the native XDevice context.
@return
	0: init succeed;
	1: init failed.
*/
	static public native int init();
/**
Create a new context for XDevice, for quit: releaseContext.
@return
	0: create failed.
	other: the Handle object.
*/
	static public native long newContext(int type);
	
/**
Bind event for status owner.
@param statHandle Status handle.
@param key Get status key.
@return
	0 : observe status succeed.
	1 : observe status failed.
*/
	static public native int observe(long statHandle, int key);
/**
Retrieve the internal context data from the statusHandle object.
@param statusHandle [In] The status handle.
@param key [In] The status key of the XDevice.
@param args 
	[Out] The data content of the status.
	[In] data used as parameters or return value.
*@return
	0: get operation succeed;
	1: get operation failed;
	2: get operation cancel.
*/
	static public native int get(long statusHandle, int key, Object... args);
	/**
	Retrieve the internal context int-value from the statusHandle object.
	*@param statusHandle: [In]Status handle bind with an event.
	*/
	static public native int getInt(long statusHandle, int key, int default_value);
	static public native long getNativeEvent(byte[] msg);
	static public native String getString(long statusHandle, int key, String default_value);
	static public native boolean getBool(long statusHandle, int key, boolean default_value);
	static public native float getFloat(long statusHandle, int key, float default_value);
	
/**
Execute native APIs, set some param, configure something.
@param handleCtx [In]The handle object of the XDevice.
@param actionKey [In]The key of the action to instruct the device.
@param args [In] args used to set variant value comes with action, default is NULL.
@return < 0 : reject by parser;
		0 == : succeed;
		> 0 : timeout -executing action that costs more time.
*/
	static public native int doAction(long handleCtx, int actionKey, Object... args);
/**
Get a device handle by the given name, eg.XHawk-0.
@param handleCtx [In]The handle of the XDeviceContext.
@param name [In]The name of the device by which to be get.
@return 0 :failed to match the device with the name.
	good handle, otherwise.
*/
	static public native long getDeviceHandle(long handleCtx, String name);
	/**
	 * Release this context, and clear all callbacks, handlers, including device handles which it launched or cached.
	 * @param handle
	 */
	static public native int releaseContext(long handle);
	/**
	Exit the XDevice Api, free the XDevice resource.
	@return
		0 : exit api succeed;
		1 : exit api failed.
	*/
	static public native int exit();
	
	static public native void initAuthorizeHandle();
	
	/**
	 * @hide
	 * @param packageName
	 */
	static public native void setPackageName(String packageName);
	
    static public native void setDeveloperInfo(String developID, String developKey);
	
	static public native void setDataPath(String path);
	
	static public native void setContentId(String content);
	
	static public native void setStatusBufLength(int length);
    
    public static native void finishNativeEvent(long eventRef);
	
	static public native void internalGetNativeMsg(Object jniJavaMsgClass);
	/**
	 * Ask wakeup the render thread to handing message from native's ex-hid channel, to coping g-sensor/gyro/camera data from the devices.
	 * Internal used under native code.
	 * @param jniJavaMsgClass
	 */
	static public native void internalHandleJniMsg(Object jniJavaMsgClass);
	/**
	 * UVC camera init/exit at native layer.
	 * @param dataJni remain parameters.
	 */
	static public native boolean internalUVCInit(String dataJni, int vendorId, int productId, int camereId, int uvcType, int spuOrVpu);
	
	static public native void internalUVCExit();
	
	static public native void internalUVCExitDevice(int vendorId, int productId);
}
