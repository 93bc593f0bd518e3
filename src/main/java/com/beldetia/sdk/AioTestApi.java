/*
 * Declares static native entry points, each taking a long native handle. They read VPU versions,
 * serial number and names, write FPGA and camera registers, set camera, aging and BLE radio modes,
 * and load or clear tracking configs and calibration data. They also capture to a file path and
 * query tracking poses into a TrackInfo. Most calls return an int whose meaning is set on the
 * native side.
 */
package com.beldetia.sdk;

public class AioTestApi {
	static public native long getVpuInstanceHandle(long handle);

	static public native String readVpuFirmwareVersion(long handle);

	static public native String readVpuHardwareVersion(long handle);

	static public native String readVpuFpgaVersion(long handle);

	static public native int writeFpgaRegisetry(long handle, int addr, int value);

	static public native int readCameraRegistery(long handle, int addr, int length);

	static public native int writeCameraRegistery(long handle, int addr, int value, int length);

	static public native int setAgingMode(long handle, boolean enable, int mode);

	static public native int getVpuCameraMode(long handle);

	static public native int startCameraMode(long handle);

	static public native int stopCameraMode(long handle);

	static public native int LoadTrackingConfig(long handle, String configPath);

	static public native int clearTrackingConfig(long handle);

	static public native int getMarkNumber(long handle);

	static public native String readVpuSN(long handle);

	static public native int capture(long handle, String filePath, long len);

	static public native String readVpuDeviceName(long handle);

	static public native String readVpuModelName(long handle);

	static public native int setBleSocRf(long handle, boolean isOn, int power, int timeOut, int channel);

	static public native int writeIrLedCalibration(long handle, int index, String content);

	static public native int writeCameraCalibration(long handle, int index, String content);

	static public native int readIrLedCalibration(long handle, String content);

	static public native int clearIrLedCalibration(long handle);

	static public native int readCameraCalibration(long handle, String content);

	static public native int clearCameraCalibration(long handle);

	/**
	 * The caller supplies the TrackInfo instance, so one object can be reused for repeated queries
	 * of the same trackId.
	 */
	static public native int getTrackingPoseData(long handle, int trackId, TrackInfo trackInfo);

	/**
	 * Holds one pose: the rotation quaternion as w, x, y, z, the position as x, y, z, the track id
	 * and state, a marker mask and a timestamp.
	 */
	static public class TrackInfo
	{
		public float[] mRotation = new float[4];
		public float[] mPosition = new float[3];
		public int mTrackId;
		public int mState;
		public long mRecognizedMarkersMask;
		public long mTimestamp;

		/**
		 * The setters write into the existing arrays instead of replacing them, so a reference to
		 * mRotation or mPosition taken earlier sees the new values.
		 */
		public void setRotation(float w, float x, float y, float z)
		{
			mRotation[0] = w;
			mRotation[1] = x;
			mRotation[2] = y;
			mRotation[3] = z;
		}

		public void setPosition(float x, float y, float z)
		{
			mPosition[0] = x;
			mPosition[1] = y;
			mPosition[2] = z;
		}
	}

}
