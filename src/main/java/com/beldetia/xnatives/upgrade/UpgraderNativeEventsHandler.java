/*
 * Wraps a firmware-upgrade listener as an INativeEventsHandler, but the handler returns false for
 * every message and never calls the stored listener.
 */
package com.beldetia.xnatives.upgrade;

import com.beldetia.sdk.XDeviceApi2;
import com.beldetia.xnatives.XNativeEventsManager;

public class UpgraderNativeEventsHandler implements XNativeEventsManager.INativeEventsHandler {
    XDeviceApi2.IVpuFirmwareUpgradingListener mListener=null;
    public UpgraderNativeEventsHandler(XDeviceApi2.IVpuFirmwareUpgradingListener listener){
        mListener = listener;
    }
    @Override
    public boolean handleJniMsgXDevMsg(XNativeEventsManager doMgr, long which, int msgId, int wparam, int lparam, Object pvalue) {
        return  false;
    }


}
