package com.beldetia.sdk;

/**
Experiment Api for supporting/((self-definition type). If programming language is not C/C++
SDK:XDevice_Android_SDK.
*/
public class NativeXDeviceApiEx
{
	/**
	 * This class has no static initializer, so its natives resolve only after a library that
	 * defines them has been loaded.
	 */
	private static native int init();
	private static native int exit();
	/**
	Get VPU handle by device context handle.
	@param handle the handle object of the XDeviceHandle.
	@return the vpu handle(s)
			vpu0, vpu1 ...vpuN.
	*/
	public static native long getVpu(long handle);
	
	/**
	  * Get a vpu extend-type handle which is compatible with oldVer-handle. 
	  * @param handle
	  * @return A-vpu-extend handle or 0, if failed.
	  */
	public static native long handleFromOldVerHandle(long handle);
	

	
	public static native long getVpuControllerByBindId(long handle, int index);
	
	public static native long getVpuControllerByIndex(long handle, int index);
	
	/*read data info*/
	public static native int readVpuCameraRegistery(long handle, int registeryIndex, int ifUs);
	
    /**
     * Firmware APIs.
     */
	
	public static native int startUpgrading(long vpuHandle, int type, int ifForbidAlgo, String fileDir, String dbHashStr, int hashType);
	/**
	 * Update device time for time stamp synchronize in such device.
	 * @return 0 - success; < 0 - time is invalid
	 */
	public static native int setVpuTime(long vpuHandle, long milliseconds);
	
    /*get data info*/
	public static native String  getVpuSoftwareRevision(long handle);
	public static native String   getVpuHardwareRevision(long handle);
	public static native String  getVpuFpgaVersion(long handle);
	
	public static native String getVpuBleFirmwareVersion(long handle);
	/**
	 * Get vpu project name, eg: mirage.
	 */
	public static native String getVpuDeviceName(long handle);
	
	public static native String  getVpuModelName(long handle);
	
	public static native String getVpuSN(long handle);
	
	/*server-api*/
	public static native String getControllerSoftwareRevision(long handle);
	public static native String getControllerHardwareRevision(long handle);
	public static native String getControllerDeviceName(long handle);
	public static native String getControllerModelName(long handle);
	public static native String getControllerSerialNumber(long handle);
	public static native String getControllerManufacturerName(long handle);
	
	public static native int writeVpuCameraRegistery(long handle, int updataAddress, int flags, int dataIfUs);
	
	/*write data info*/
	public static native void setVpuRequestBlock(long Handle, boolean flag);
	public static native long newContext(int ctxType);
	public static native int releaseContext(long ctxHandle);
	/**
	 * XContext passes mHandle.getNativeExtHandle() to these SDK queries, not the plain native
	 * handle.
	 */
	public static native int getSdkVersionCode(long ctx);
	public static native int getSdkAlgorithmVersionCode(long ctx);
	public static native String getSdkVersionName(long ctx);
	public static native String getSdkBuildInfo(long ctx);
	public static native int getVpuTrackingPoseData(long handle, int trackid, Object trackData);
	public static native int getControllerPowerMode(long handle);
	public static native int getControllerConnectState(long handle);
	public static native int getVpuConnectState(long handle);
	
	public static native int loadTrackingConfig(long handle, String configPath);
	/**
	 * Plural name, unlike AioTestApi.clearTrackingConfig. Both take a handle and return an int
	 * code.
	 */
	public static native int clearTrackingConfigs(long handle);
}
