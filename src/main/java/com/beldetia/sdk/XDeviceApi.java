package com.beldetia.sdk;

import android.content.Context;

import com.beldetia.sdk.XDeviceApi2.XDeviceHandle;

/**
SDK API at java level to List ConnectionState(Saber/DType/VPU). <Br>
 */
public class XDeviceApi {
	private static Object sLock = new Object();
	private static volatile XContext sXContext = null;

	static public int init(Context context) {
		return XDeviceApi2.init(context, true);
	}
	
	static public int init(Context context, String developID, String developKey, String packageName) {
		return XDeviceApi2.init(context, true, "", developID, developKey);
	}
	
	/**
	 * Releases the stored context before shutting down XDeviceApi2.
	 */
	static public int exit() {
		// release device contexts.
		XContext context = sXContext;
		if (null != context) {
			releaseContext(context);	
		}
		
		return XDeviceApi2.exit();
	}
	
	/**
	 * Only one context at a time: returns null while one exists. The check is repeated under sLock
	 * so two threads cannot both create or get one.
	 */
	static public XContext newContext() {
		// allows one context only.
		if (null != sXContext) {
			return null;
		}

		synchronized(sLock) {
			// double check.
			if (null == sXContext) {
				XDeviceHandle hHandle = XDeviceApi2.newContext(XDeviceApi2.XDeviceContext_AGIA);
				sXContext = new XContext(hHandle);
				return sXContext;
			}
		}

		return null;
	}

	static public  XContext getContext() {
		return sXContext;
	}
	
	/**
	 * sXContext is cleared only if it equals the given context. The given handle is released in
	 * any case.
	 */
	static public void releaseContext(XContext context) {
		if (null != sXContext) {
			synchronized (sLock) {
				if(null != sXContext && sXContext.equals(context)){
					sXContext = null;
				}
			}
		}
		XDeviceApi2.releaseContext(context.getHandle());
	}
	
	static public String getErrorName(int error) {		
		return "";
	}
	
	
	/* dev connect state */
	public static final int DEV_CONN_ST_DISCONNECTED = 0;
	public static final int DEV_CONN_ST_CONNECTING = 1;
	/**
	 * No state uses 2.
	 */
	public static final int DEV_CONN_ST_CONNECTED = 3;
}
