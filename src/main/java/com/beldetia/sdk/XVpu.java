/*
 * Wraps one device handle and forwards queries and commands to static NativeXDeviceApiEx calls,
 * fetching the handle's native extension handle on each call. Nothing besides the handle is
 * stored, so the delegating methods return whatever the native layer reports at call time.
 */
package com.beldetia.sdk;

public class XVpu {

    // Native handle
    private XDeviceApi2.XDeviceHandle mHandle = null;

    /**
     * Constructor
     *
     * @param xHandle Native handle
     */
    public XVpu(XDeviceApi2.XDeviceHandle xHandle) {
        mHandle = xHandle;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof XVpu))
            return false;

        XVpu other = (XVpu)obj;

        // Equality is delegated to the handles, so two XVpu objects built around equal handles
        // compare equal.
        return mHandle.equals(other.mHandle);
    }

    public int getConnectState() {
        return NativeXDeviceApiEx.getVpuConnectState(mHandle.getNativeExtHandle());
    }

    public String GetMcuFirmwareVersion() {
        return NativeXDeviceApiEx.getVpuSoftwareRevision(mHandle.getNativeExtHandle());
    }

    public String GetFpgaVersion() {
        return NativeXDeviceApiEx.getVpuFpgaVersion(mHandle.getNativeExtHandle());
    }

    public String GetBleFirmwareVersion() {
        return NativeXDeviceApiEx.getVpuBleFirmwareVersion(mHandle.getNativeExtHandle());
    }

    public void clearTrackingSetttings() {
        NativeXDeviceApiEx.clearTrackingConfigs(mHandle.getNativeExtHandle());
    }

    public int loadTrackingSettings(String settings) {
        return NativeXDeviceApiEx.loadTrackingConfig(mHandle.getNativeExtHandle(), settings);
    }

    public int getTrackingInfo(int id, XTrackingInfo info) {
        // info is handed to the native call as given; this method neither reads nor writes it, and
        // it returns the native call's int unchanged.
        return NativeXDeviceApiEx.getVpuTrackingPoseData(mHandle.getNativeExtHandle(), id, info);
    }

    public int loadTrackingSettings(String xml, byte[] raw) { return 0; }
}
