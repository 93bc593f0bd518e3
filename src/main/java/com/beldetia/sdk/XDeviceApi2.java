/*
 * Wraps a native device library in one static API. init passes the package name, cache path and
 * developer data to the native side and starts its library, the OpCenter communicator and a device
 * context. It then installs a native event handler that sends firmware upgrade events to the
 * listener from startUpgrading, and turns auth and broadcast events into Android broadcasts. exit
 * undoes these steps in reverse order, and the OpService getters need init to have run first,
 * because the communicator is only created there. The nested enums number themselves for the
 * native get and doAction calls, and the serializable info classes copy public fields to and from
 * big-endian bytes.
 */
package com.beldetia.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.beldetia.aio.opservice.IOpService;
import com.beldetia.opcenter.OpCenterCommunicator;
import com.beldetia.os.LogCatHelper2;
import com.beldetia.os.XDeviceContext;
import com.beldetia.xnatives.XNativeEventsManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 扩充过的SDK接口，包含VPU固件升级等功能
 */
public class XDeviceApi2 {


    public static final int FW_TYPE_MCU = 0;
    public static final int FW_TYPE_BLE_HOST = 1;
    public static final int FW_TYPE_FPGA = 2;
    public static final int FW_TYPE_FPGA_IR_ALG = 3;
    public static final int FW_TYPE_FPGA_CALIB = 4;

    /**
     * vpu型号
     */
    public static final int FW_PROJ_SLIDE_IN = 0;
    public static final int FW_PROJ_TAG_MODULE = 1;
    public static final int FW_PROJ_AIO = 2;

    /**
     * Reason codes lie in 0..6; onFailure receives param1 of the native fail event unchanged, so a
     * listener may see any value the native side sends.
     */
    public static final int FW_FAIL_REASON_FILE_NOT_VALID = 0;
    public static final int FW_FAIL_REASON_ENTER_BOOT_FAIL = 1;
    public static final int FW_FAIL_REASON_AUTH_FAIL = 2;
    public static final int FW_FAIL_REASON_START_COMMAND_FAIL = 3;
    public static final int FW_FAIL_REASON_TRANSFER_FAIL = 4;
    public static final int FW_FAIL_REASON_LOAD_COMMAND_FAIL = 5;
    public static final int FW_FAIL_REASON_TIMEOUT = 6;

    /**
     * The first four controller types run from 0x00 to 0x03, but Tag is 0x10 and 3Dof is 0x20, so
     * code that tests these must compare exact values rather than ranges.
     */
    public static final int XControllerTypeSabel = 0x00;
    public static final int XControllerTypeKylo = 0x01; /* Kylo */
    public static final int XControllerTypeDType = 0x02; /* D-Types Leap 6dof */
    public static final int XControllerTypePickUp = 0x03; /* D-Types Leap PickUp */
    public static final int XControllerType3Dof = 0x20;
    public static final int XControllerTypeTag = 0x10; /* TagF => Tag */


    public static final int XDeviceContext_AGIA = 0x00000000;

    /**
     * Set at the start of init and cleared by exit, so a second init before exit returns -1
     * without touching native state, and exit without init also returns -1.
     */
    private static boolean mIsInited = false;

    private static Object mCbInitMutex;
    private static Thread mJniCbHandleThread;
    private static HashMap<Long, XDevNativeCbParam> mJniCbHandleDict;
    /***
     * OpService communicator
     */
    static OpCenterCommunicator mOpcCommunicator;
    /**
     * Created fresh on each init; its device manager is started there and stopped in exit.
     */
    private static XDeviceContext mXDevCtx;
    /**
     * Stays null until init runs; the native event handler reads it to send auth and native
     * broadcasts, so those events need init to have stored a context.
     */
    static Context gContext = null;
    /**
     * Also handed to the native side through setContentId during init.
     */
    public static String gContentId = "";

    static {
        mCbInitMutex = new Object();
        mJniCbHandleThread = null;
        mJniCbHandleDict = null;
    }

    /**
     * Same as the full init with JNI callback observation turned on.
     */
    public static int init(Context context, String contentId, String developerId, String developKey) {
        return init(context, true, contentId, developerId, developKey);
    }

    /**
     * Delegates with observation on and empty content, developer and key strings.
     */
    public static int init(Context context) {
        return init(context, true);
    }

    public static int init(Context context, boolean isObserveJniCallback) {
        return init(context, isObserveJniCallback, "", "", "");
    }

    static final String LOG_TAG = "xim";
    /**
     * The isObserveJniCallback flag is accepted but not read by this body; the native setup runs
     * the same either way.
     */
    public static int init(Context context, boolean isObserveJniCallback, String contentId, String developerId, String developKey) {
        if (mIsInited) {
            return -1;
        }
        // The flag is set before any native call, so even if NativeXDeviceApi.init() returns an
        // error, a later init still returns -1 until exit clears it.
        mIsInited = true;
        gContext = context;
        gContentId = contentId;
        int nRet = 0;
        NativeXDeviceApi.setContentId(contentId);
        NativeXDeviceApi.setPackageName(context.getPackageName());
        NativeXDeviceApi.setDeveloperInfo(developerId, developKey);
        // The app cache directory is given to the native side as its data path.
        NativeXDeviceApi.setDataPath(context.getCacheDir().getAbsolutePath());
        // nRet is returned at the end, but the communicator, authorize handle, device context and
        // event handler are set up whatever its value is.
        nRet = NativeXDeviceApi.init();

        // The communicator is built only once and kept across exit and init cycles; Start runs on
        // every init and Stop on every exit.
        if (mOpcCommunicator == null) {
            mOpcCommunicator = new OpCenterCommunicator(context);
        }

        mOpcCommunicator.Start();

        // Authorize handle.
        NativeXDeviceApi.initAuthorizeHandle();

        // Create device context.
        mXDevCtx = new XDeviceContext(context);
        // The plugin is told it is inited before the manager starts; exit reverses this as stop,
        // then onPluginExited.
        mXDevCtx.mDeviceManager.onPluginInited();
        mXDevCtx.mDeviceManager.start();

        // Each init installs a new handler on the shared events manager, replacing whatever
        // handler was there before.
        XNativeEventsManager.getSingleInstance().setNativeEventsHandler(new XNativeEventsManager.INativeEventNativeHandler() {
            @Override
            public void handleJniMsgXDevMsg(long dctxHandle, int nMessage, int param1, int param2, String info) {
                switch (nMessage) {
                    // The start event is ignored; listeners first hear from progress, success or
                    // failure events.
                    case XEVT_VPU_FW_UPGRADING_START:
                        break;
                    // The listener is read when the event arrives, so events go to whatever
                    // listener the last successful startUpgrading stored, and are dropped if there
                    // is none.
                    case XEVT_VPU_FW_UPGRADING_PROGRESS:
                        if (sFwUpgradeListener != null) {
                            sFwUpgradeListener.onProgressUpdate(param1);
                        }
                        break;
                    case XEVT_VPU_FW_UPGRADING_END_SUCCESS:
                        if (sFwUpgradeListener != null) {
                            sFwUpgradeListener.onComplete();
                        }
                        break;
                    case XEVT_VPU_FW_UPGRADING_END_FAIL:
                        if (sFwUpgradeListener != null) {
                            sFwUpgradeListener.onFailure(param1);
                        }
                        break;
                    // param1 is the auth result and param2 a time in seconds; both go out in a
                    // broadcast tagged with this app's package name.
                    case XEVT_SDK_AUTH_RESULT:
                        Log.i(LOG_TAG, "Auth result, " + param1 + ", seconds " + param2);
                        Intent intent = new Intent("com.beldetia.aio.opservice.AuthResult");
                        intent.putExtra("packagename", XDeviceApi2.gContext.getPackageName());
                        intent.putExtra("result", param1);
                        intent.putExtra("time_sec", param2);
                        XDeviceApi2.gContext.sendBroadcast(intent);
                        break;
                    // The native info string is sent on unchanged as the broadcast's info extra.
                    case XEVT_JAVA_BROADCAST:
                        Log.i(LOG_TAG, "Native event broadcast");
                        Intent bIntent = new Intent("com.beldetia.aio.NativeBroadcastEvent");
                        bIntent.putExtra("info", info);
                        XDeviceApi2.gContext.sendBroadcast(bIntent);
                        break;
                    // The report string goes to the OpService through the communicator that init
                    // started.
                    case XEVT_JAVA_OPC_REPORT:
                        mOpcCommunicator.report(info);
                        break;
                    default:
                        break;
                }
            }
        });

        return nRet;
    }

    /**
     * Works through the LogCatHelper2 singleton for this context and does not need init.
     */
    public static void setLogLevel(Context context, int level, String logPath) {
        LogCatHelper2 ml = LogCatHelper2.getInstance(context);
        ml.setLogPath(logPath);
        ml.setLevel(level);
        // A running logcat keeps its first level, so it is stopped for the new one.
        ml.stop();
        ml.start();
    }

    /**
     * Shuts down in the reverse order of init: communicator, then device manager, then the native
     * library, whose exit code is returned.
     */
    public static int exit() {
        if (!mIsInited) {
            return -1;
        }
        mIsInited = false;
        mOpcCommunicator.Stop();
        mXDevCtx.mDeviceManager.stop();
        mXDevCtx.mDeviceManager.onPluginExited();
        return NativeXDeviceApi.exit();
    }

    /**
     * The native handle is wrapped at once, so the extended handle is derived here as well.
     */
    public static XDeviceHandle newContext(int contextType) {
        return new XDeviceHandle(NativeXDeviceApi.newContext(contextType));
    }

    /**
     * Only the native context is released; the Java wrapper keeps its old handle values.
     */
    public static int releaseContext(XDeviceHandle context) {
        return NativeXDeviceApi.releaseContext(context.mNativeHandle);
    }

    // Device.
    public static XDeviceHandle getDeviceHandle(XDeviceHandle context, String deviceName) {
        // Resolves a named device inside the given context and wraps the native handle, deriving
        // its extended handle in the wrapper's constructor.
        return new XDeviceHandle(NativeXDeviceApi.getDeviceHandle(context.mNativeHandle, deviceName));
    }

    // Device parameter access.
    public static boolean getBool(XDeviceHandle handle, IEnumInt attributeId, boolean defaultValue) {
        // Each getter passes the enum's int value from getInt, so it works with any IEnumInt
        // attribute set: context, controller or VPU.
        return NativeXDeviceApi.getBool(handle.mNativeHandle, attributeId.getInt(), defaultValue);
    }

    public static int getInt(XDeviceHandle handle, IEnumInt attributeId, int defaultValue) {
        return NativeXDeviceApi.getInt(handle.mNativeHandle, attributeId.getInt(), defaultValue);
    }

    public static float getFloat(XDeviceHandle handle, IEnumInt attributeId, float defaultValue) {
        return NativeXDeviceApi.getFloat(handle.mNativeHandle, attributeId.getInt(), defaultValue);
    }

    public static String getString(XDeviceHandle handle, IEnumInt attributeId, String defaultValue) {
        return NativeXDeviceApi.getString(handle.mNativeHandle, attributeId.getInt(), defaultValue);
    }

    public static int getAttribute(XDeviceHandle handle, IEnumInt attributeId, Object... value) {
        // The varargs reach the native get as one Object array.
        return NativeXDeviceApi.get(handle.mNativeHandle, attributeId.getInt(), value);
    }

    public static int getObject(XDeviceHandle handle, IEnumInt attributeId, Object[] values) {
        return -1;
    }

    private static int observe(XDeviceHandle handle, IEnumInt attributeId, XDevAttributeObserver observer, Object userData) {
        return -1;
    }

    private static class XDevNativeCbParam {
        public XDeviceHandle mHandle;
        public SparseArray<Pair<XDevAttributeObserver, Object>> mDict;
    }

    public static class XDevNativeObserverParam {
        public XDeviceHandle mhandle;
        public SparseArray mAttrObservers;
    }

    /**
     * Handle compatible.
     */
    public static class XDeviceHandle {
        /**
         * Holds the handle from the older native API; it is 0 when constructed from 0.
         */
        private long mNativeHandle = 0;
        /**
         * Derived once in the constructor and never refreshed, so it reflects the native mapping
         * at the moment of wrapping.
         */
        private long mNativeExtHandle = 0;

        public XDeviceHandle(long nativeHandle) {
            mNativeHandle = nativeHandle;

            mNativeExtHandle = NativeXDeviceApiEx.handleFromOldVerHandle(mNativeHandle);
        }

        public long getNativeHandle() {
            return mNativeHandle;
        }

        public long getNativeExtHandle() {
            return mNativeExtHandle;
        }

        /**
         * Two handles are equal when either non-zero handle matches; for example (5, 0) equals (5,
         * 9), while (0, 0) never equals (0, 0), because zeros are never compared.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof XDeviceHandle)) {
                return false;
            }
            XDeviceHandle other = (XDeviceHandle) o;
            if ((mNativeHandle != 0 && mNativeHandle == other.mNativeHandle)
                    || (mNativeExtHandle != 0 && mNativeExtHandle == other.mNativeExtHandle)) {
                return true;
            }
            return false;
        }
    }

    public static int unregisterObserver(XDeviceHandle handle, IEnumInt attributeId, XDevAttributeObserver observer) {
        return -1;
    }

    public static int registerObserver(XDeviceHandle handle, IEnumInt attributeId, XDevAttributeObserver observer, Object userData) {
        return observe(handle, attributeId, observer, userData);
    }

    public static int doAction(XDeviceHandle handle, XActions actionId, Object... value) {
        // The action enum is turned into its int through getInt, and the extra arguments go to the
        // native side as one Object array.
        return NativeXDeviceApi.doAction(handle.mNativeHandle, actionId.getInt(), value);
    }

    public interface XDevAttributeObserver {
        void onAttributeUpdate(XDeviceHandle handle, int attributeId, Object old, Object _new);
    }

    /**
     * Values come from the nested Counter: each constant without an argument takes value_next, and
     * every constructor sets value_next to its value plus one, so here the values are 0, 1, 2 and
     * kXCtxAttr_Max is 3.
     */
    public enum XContextAttributes implements IEnumInt {
        kXCtxAttr_Int_SdkVersion,
        kXCtxAttr_Str_SdkVersion,
        kXCtxAttr_Int_SDKALGVersion,

        kXCtxAttr_Max;

        XContextAttributes(int value) {
            this.value = value;
            Counter.value_next = value + 1;
        }

        XContextAttributes(XContextAttributes item) {
            this.value = item.value;
            Counter.value_next = value + 1;
        }

        /**
         * Java does not let an enum constructor read the enum's own non-constant static fields,
         * which is why the running counter lives in a nested class that starts at 0 on first use.
         */
        XContextAttributes() {
            this(Counter.value_next);
        }

        public int getInt() {
            return this.value;
        }

        private int value;

        private static class Counter {
            private static int value_next;
        }
    }

    /**
     * Numbered 0 upward by its own Counter, so inserting or reordering a constant shifts every
     * later int passed to the native calls.
     */
    public enum XControllerAttributes implements IEnumInt {

        kXCAttr_Str_FirmwareRevision,
        kXCAttr_Str_SoftwareRevision,
        kXCAttr_Str_HardwareRevision,
        kXCAttr_Str_SerialNumber,
        kXCAttr_Str_DeviceName,
        kXCAttr_Str_ModelName,
        kXCAttr_Str_ManufacturerName,
        kXCAttr_Int_ImuFps,
        kXCAttr_Int_ErrorCode,
        kXCAttr_Int_ConnectionState,
        kXCAttr_Int_PowerMode,
        kXCAttr_Int_Battery,
        kXCAttr_Int_BatteryVoltage,
        kXCAttr_Int_BatteryTemperature,
        kXCAttr_Obj_ImuInfo,
        kXCAttr_V_ImuInfo,
        kXCAttr_Obj_6DofInfo,
        kXCAttr_V_6DofInfo,
        kXCAttr_Int_ButtonBits,
        /**
         * Passing an earlier constant copies its value, so ButtonBits and ButtonEvent are both 18,
         * and Trigger continues at 19.
         */
        kXCAttr_Int_ButtonEvent(kXCAttr_Int_ButtonBits),
        kXCAttr_Int_Trigger,
        kXCAttr_Obj_TouchPadState,
        kXCAttr_Obj_ControllerState,
        kXCAttr_Int_Type,
        kXCAttr_Obj_Address,
        kXCAttr_Str_Address,
        kXCAttr_Int_BindID,

        /**
         * Ends the sequence at 26.
         */
        kXVpuAttr_Max,;

        XControllerAttributes(int value) {
            this.value = value;
            Counter.value_next = value + 1;
        }

        XControllerAttributes(XControllerAttributes item) {
            this.value = item.value;
            Counter.value_next = value + 1;
        }

        XControllerAttributes() {
            this(Counter.value_next);
        }

        public int getInt() {
            return this.value;
        }

        private int value;

        private static class Counter {
            private static int value_next;
        }
    }

    /***
     * tracking info : Vpu Ir Marker Tracking info
     */
    public static class XTrackingInfo extends AbstractXSerializable {
        public float[] position = new float[3];

        public float[] rotation = new float[4];

        public long timestamp;

        public long recognizedMarkerMask;

        public int index;

        public int state;

        /**
         * By the time this body runs, the superclass constructor has already built the field list;
         * initSerializeFields only registers names, because it runs before this class's field
         * initializers.
         */
        public XTrackingInfo(long ts) {
            timestamp = ts;
            recognizedMarkerMask = 0;
        }

        public XTrackingInfo() {
            this(0);
        }

        @Override
        protected void initSerializeFields(ArrayList<XSerializeField> outFields) {
            outFields.add(new XSerializeField("index", XSerializeField.X_SERIALIZE_TYPES_INT));
            outFields.add(new XSerializeField("state", XSerializeField.X_SERIALIZE_TYPES_INT));
            outFields.add(new XSerializeField("position", XSerializeField.X_SERIALIZE_TYPES_FLOAT_ARRAY, 3));
            outFields.add(new XSerializeField("rotation", XSerializeField.X_SERIALIZE_TYPES_FLOAT_ARRAY, 4));
            outFields.add(new XSerializeField("timestamp", XSerializeField.X_SERIALIZE_TYPES_LONG));
            outFields.add(new XSerializeField("recognizedMarkerMask", XSerializeField.X_SERIALIZE_TYPES_LONG));
        }
    }

    /**
     * Serialized as position, rotation and timestamp: 12+16+8 = 36 bytes.
     */
    public static class X6DofInfo extends AbstractXSerializable {
        public float[] position = new float[3];

        public float[] rotation = new float[4];

        public long timestamp;

        public X6DofInfo(long ts) {
            timestamp = ts;
        }

        public X6DofInfo() {
            this(0);
        }

        @Override
        protected void initSerializeFields(ArrayList<XSerializeField> outFields) {
            outFields.add(new XSerializeField("position", XSerializeField.X_SERIALIZE_TYPES_FLOAT_ARRAY, 3));
            outFields.add(new XSerializeField("rotation", XSerializeField.X_SERIALIZE_TYPES_FLOAT_ARRAY, 4));
            outFields.add(new XSerializeField("timestamp", XSerializeField.X_SERIALIZE_TYPES_LONG));
        }
    }

    /**
     * Three float triples and a timestamp give 36+8 = 44 bytes in the listed order.
     */
    public static class XImuInfo extends AbstractXSerializable {
        public float[] accelerometer = new float[3];

        public float[] gyroscope = new float[3];

        public float[] magnetism = new float[3];

        public long timestamp;

        public XImuInfo(long ts) {
            timestamp = ts;
        }

        public XImuInfo() {
            this(0);
        }

        @Override
        protected void initSerializeFields(ArrayList<XSerializeField> outFields) {
            outFields.add(new XSerializeField("accelerometer", XSerializeField.X_SERIALIZE_TYPES_FLOAT_ARRAY, 3));
            outFields.add(new XSerializeField("gyroscope", XSerializeField.X_SERIALIZE_TYPES_FLOAT_ARRAY, 3));
            outFields.add(new XSerializeField("magnetism", XSerializeField.X_SERIALIZE_TYPES_FLOAT_ARRAY, 3));
            outFields.add(new XSerializeField("timestamp", XSerializeField.X_SERIALIZE_TYPES_LONG));
        }
    }

    /**
     * Counted the same way as the controller enum; Software is 0, ButtonBits and ButtonEvent are
     * both 20, PairedNumber is 21, and kXVpuAttr_Max ends at 26.
     */
    public enum XVpuAttributes implements IEnumInt {
        kXVpuAttr_Str_SoftwareRevision,
        kXVpuAttr_Str_HardwareRevision,
        kXVpuAttr_Str_SerialNumber,
        kXVpuAttr_Str_DeviceName,
        kXVpuAttr_Str_ModelName,
        kXVpuAttr_Str_FPGAVersion,
        kXVpuAttr_Str_ALGVersion,

        kXVpuAttr_Int_ImuFps,
        kXVpuAttr_Int_FpgaFps,
        kXVpuAttr_Int_AlgorithmPoseFps,
        kXVpuAttr_Int_ErrorCode,
        kXVpuAttr_Int_ConnectionState,
        kXVpuAttr_Int_PowerMode,
        kXVpuAttr_Int_Battery,
        kXVpuAttr_Int_BatteryVoltage,
        kXVpuAttr_Int_BatteryTemperature,

        //IMU信息
        kXVpuAttr_Obj_ImuInfo,
        kXVpuAttr_V_ImuInfo,

        //IR追踪的6DOF信息
        kXVpuAttr_Obj_6DofInfo,
        kXVpuAttr_V_6DofInfo,

        kXVpuAttr_Int_ButtonBits,
        kXVpuAttr_Int_ButtonEvent(kXVpuAttr_Int_ButtonBits),
        kXVpuAttr_Int_PairedNumber,

        kXVpuAttr_Obj_ControllerState,

        kXVpuAttr_Obj_TrackingInfo,
        kXVpuAttr_V_TrackingInfo,

        kXVpuAttr_Obj_PairedInfos,

        kXVpuAttr_Max,;

        XVpuAttributes(int value) {
            this.value = value;
            Counter.value_next = value + 1;
        }

        XVpuAttributes(XVpuAttributes item) {
            this.value = item.value;
            Counter.value_next = value + 1;
        }

        XVpuAttributes() {
            this(Counter.value_next);
        }

        @Override
        public int getInt() {
            return this.value;
        }

        private int value;

        private static class Counter {
            private static int value_next;
        }
    }

    /**
     * Value actions.
     */
    public enum XActions implements IEnumInt {
        kXAct_UnpairController,
        kXAct_UnpairAllControllers,

        kXAct_StartPairingController,
        kXAct_StopPairingController,

        kXAct_ConnectControllerByBindID,
        kXAct_ConnectAllPairedControllers,

        kXAct_DisconnectControllerByIndex,
        kXAct_DisconnectControllerByBindID,
        kXAct_DisconnectAllControllers,

        kXAct_Vibrate,
        kXAct_Vibrate_V,
        kXAct_Sleep,
        kXAct_Wakeup,
        kXAct_ConnectControllerByMacAddr,
        kXAct_UnpairControllerByBindId,

        kXAct_CustomBegin,
        kXAct_SlideInActionsBegin(kXAct_CustomBegin),
        kXAct_LoadMarkerSettingFile,
        kXAct_ResetMarkerSettings,
        kXAct_LoadCameraCalibrationFile,
        kXAct_SetPositionSmooth,

        kXAct_Max;

        XActions(int value) {
            this.value = value;
            Counter.value_next = value + 1;
        }

        XActions(XActions item) {
            this.value = item.value;
            Counter.value_next = value + 1;
        }

        XActions() {
            this(Counter.value_next);
        }

        public int getInt() {
            return this.value;
        }

        private int value;

        private static class Counter {
            private static int value_next;
        }
    }

    public interface IEnumInt {
        int getInt();
    }

    /**
     * Native message codes dispatched by the handler that init installs; codes not listed there
     * fall through to the default branch and are ignored.
     */
    public static final int XEVT_VPU_FW_UPGRADING_START = 100;
    public static final int XEVT_VPU_FW_UPGRADING_PROGRESS = 101;
    public static final int XEVT_VPU_FW_UPGRADING_END_SUCCESS = 102;
    public static final int XEVT_VPU_FW_UPGRADING_END_FAIL = 103;

    public static final int XEVT_SDK_AUTH_RESULT = 200;
    public static final int XEVT_JAVA_BROADCAST = 201;
    public static final int XEVT_JAVA_OPC_REPORT = 202;

    /**
     * Written only by a startUpgrading call that returns 0, and never reset in this class, so
     * after completion it keeps receiving any later upgrade events.
     */
    static IVpuFirmwareUpgradingListener sFwUpgradeListener = null;

    /**
     * 固件升级, 成功失败, 进度, 回调
     */
    public interface IVpuFirmwareUpgradingListener {
        public void onFailure(int reason);

        public void onComplete();

        public void onProgressUpdate(int progress);
    }

    /**
     * Copies the top-level assets whose names fully match regex into assetDir and returns how many
     * were copied; String.matches needs the whole name to match, so ".*\\.bin" takes "a.bin" but
     * not "a.bin.bak".
     */
    public static int copyAsset2Directory(Context context, String regex, String assetDir) {
        int count = 0;
        String[] files = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            // The mkdirs result is not checked; if the directory is missing, each open of a
            // FileOutputStream throws and that file is not counted.
            new File(assetDir).mkdirs();
            // Listing "" gives only the top level of the assets; if it throws, files stays null
            // and the method returns 0.
            files = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != files) {
            for (String file : files) {
                if (!file.matches(regex)) {
                    continue;
                }
                try {
                    is = context.getAssets().open(file);
                    File outputFile = new File(assetDir, file);
                    // An existing file of the same name is overwritten.
                    os = new FileOutputStream(outputFile);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    // Counted only after the whole stream is copied; an IOException skips the
                    // count for that file and the loop goes on with the next one.
                    count++;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (null != os) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return count;
    }

    public static int startUpgrading(XDeviceHandle handle, final int projectId, final int type,
                                     String assetImagePath, String mcuVersion, IVpuFirmwareUpgradingListener l) {
        // The extended handle is derived again from the old one with the same call the wrapper's
        // constructor uses.
        int result = NativeXDeviceApiEx.startUpgrading(
                NativeXDeviceApiEx.handleFromOldVerHandle(handle.getNativeHandle()), projectId, type, assetImagePath, mcuVersion, 30000);
        // On a non-zero result the previous listener stays in place.
        if (result == 0) {
            sFwUpgradeListener = l;
        }
        return result;
    }


    /************************************************************************************************************************************************************
     ** OpService APIs
     ***********************************************************************************************************************************************************/

    /**
     * OpService interface for Info
     */
    public static int getOpServiceVersionCode() {
        // mOpcCommunicator is only assigned in init, so every OpService getter needs init to have
        // run first; a null service means the service is not yet bound.
        IOpService ops = mOpcCommunicator.GetOpService();

        if (ops != null) {
            try {
                return ops.GetOpServiceVersionCode();
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }
        }

        // -1 covers both an unbound service and a failed remote call.
        return -1;
    }

    /**
     * false covers both an unbound service and a RemoteException, so it cannot tell a disconnected
     * server from an unreachable service.
     */
    public static boolean isOpConsoleServerConnected() {
        IOpService ops = mOpcCommunicator.GetOpService();

        if (ops != null) {
            try {
                return ops.IsOpConsoleServerConnected();
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }
        }

        return false;
    }

    /**
     * An empty string is returned both when the service is unbound and when the remote call fails.
     */
    public static String getOpConsoleServerAddress() {
        IOpService ops = mOpcCommunicator.GetOpService();

        if (ops != null) {
            try {
                return ops.GetOpConsoleServerAddress();
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Follows the same pattern: false when the service is missing or the call throws.
     */
    public static boolean hasBoundGameServer() {
        IOpService ops = mOpcCommunicator.GetOpService();

        if (ops != null) {
            try {
                return ops.HasBoundGameServer();
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }
        }

        return false;
    }

    /**
     * false stands for offline, unbound or a failed call alike.
     */
    public static boolean isBoundGameServerOnline() {
        IOpService ops = mOpcCommunicator.GetOpService();

        if (ops != null) {
            try {
                return ops.IsBoundGameServerOnline();
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Empty on failure, just as for the console server address.
     */
    public static String getBoundGameServerAddress() {
        IOpService ops = mOpcCommunicator.GetOpService();

        if (ops != null) {
            try {
                return ops.GetBoundGameServerAddress();
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }
        }

        return "";
    }

    /**
     * An empty string means the ID could not be fetched.
     */
    public static String getBoundGameServerGameID() {
        IOpService ops = mOpcCommunicator.GetOpService();

        if (ops != null) {
            try {
                return ops.GetBoundGameServerGameID();
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }
        }

        return "";
    }

    /**
     * An empty string means the UUID could not be fetched.
     */
    public static String getBoundGameServerUUID() {
        IOpService ops = mOpcCommunicator.GetOpService();

        if (ops != null) {
            try {
                return ops.GetBoundGameServerUUID();
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Subclasses list their fields once through initSerializeFields; toBytes and fromBytes then
     * walk that list in order, so the list order is the byte layout.
     */
    static abstract class AbstractXSerializable implements IXSerializable {
        static class XSerializeField {
            public static final int X_SERIALIZE_TYPES_RESERVED = 0x00000000;
            public static final int X_SERIALIZE_TYPES_BYTE = 0x00000001;
            public static final int X_SERIALIZE_TYPES_INT = 0x00000002;
            public static final int X_SERIALIZE_TYPES_FLOAT = 0x00000004;
            public static final int X_SERIALIZE_TYPES_LONG = 0x00000008;
            public static final int X_SERIALIZE_TYPES_STRING = 0x00000010;

            /**
             * Array types are the ARRAY bit ORed with the element type; for example, FLOAT_ARRAY
             * 0x104 is 0x100 | 0x004.
             */
            public static final int X_SERIALIZE_TYPES_ARRAY = 0x00000100;
            public static final int X_SERIALIZE_TYPES_BYTE_ARRAY = 0x00000101;
            public static final int X_SERIALIZE_TYPES_INT_ARRAY = 0x00000102;
            public static final int X_SERIALIZE_TYPES_FLOAT_ARRAY = 0x00000104;
            public static final int X_SERIALIZE_TYPES_LONG_ARRAY = 0x00000108;

            String mName;
            int mType;
            /**
             * Holds the element count for array types and the byte count for RESERVED. Scalars leave
             * it at 0.
             */
            int mItemCount;

            public XSerializeField(String name, int type, int itemCount) {
                mName = name;
                mType = type;
                mItemCount = itemCount;
            }

            public XSerializeField(String name, int type) {
                this(name, type, 0);
            }

            /**
             * Appends one field to os in big-endian order through DataOutputStream.
             */
            void javaFieldToBytes(Object obj, ByteArrayOutputStream os)
                    throws NoSuchFieldException, IllegalAccessException, IOException {
                // getField only finds public fields, including inherited ones, so every field
                // named in the list must be public or a NoSuchFieldException is thrown.
                Field field = obj.getClass().getField(mName);
                DataOutputStream dos = new DataOutputStream(os);
                switch (mType) {
                    case X_SERIALIZE_TYPES_INT: {
                        int value = field.getInt(obj);
                        dos.writeInt(value);
                    }
                    break;
                    case X_SERIALIZE_TYPES_FLOAT: {
                        float value = field.getFloat(obj);
                        dos.writeFloat(value);
                    }
                    break;
                    case X_SERIALIZE_TYPES_LONG: {
                        long value = field.getLong(obj);
                        dos.writeLong(value);
                    }
                    break;
                    case X_SERIALIZE_TYPES_RESERVED: {
                        // Reserved bytes are written as zeros.
                        byte[] bytes = new byte[mItemCount];
                        dos.write(bytes);
                    }
                    break;
                    // Writes every element of the current array, whatever mItemCount says, while
                    // setJavaField reads exactly mItemCount elements, so the array lengths must
                    // match the counts for a round trip to line up.
                    case X_SERIALIZE_TYPES_FLOAT_ARRAY: {
                        float[] arrayValues = (float[]) field.get(obj);
                        for (float v : arrayValues) {
                            dos.writeFloat(v);
                        }
                    }
                    break;
                    case X_SERIALIZE_TYPES_BYTE_ARRAY: {
                        byte[] arrayValues = (byte[]) field.get(obj);
                        dos.write(arrayValues);
                    }
                    break;
                    case X_SERIALIZE_TYPES_INT_ARRAY: {
                        int[] arrayValues = (int[]) field.get(obj);
                        for (int v : arrayValues) {
                            dos.writeInt(v);
                        }
                    }
                    break;
                }
            }

            /**
             * Reads one field back in the same order and width that javaFieldToBytes writes.
             */
            void setJavaField(Object obj, DataInputStream dis)
                    throws NoSuchFieldException, IOException, IllegalAccessException {
                Field field = obj.getClass().getField(mName);
                switch (mType) {
                    case X_SERIALIZE_TYPES_INT: {
                        field.setInt(obj, dis.readInt());
                    }
                    break;
                    case X_SERIALIZE_TYPES_FLOAT: {
                        field.setFloat(obj, dis.readFloat());
                    }
                    break;
                    case X_SERIALIZE_TYPES_LONG: {
                        field.setLong(obj, dis.readLong());
                    }
                    break;
                    case X_SERIALIZE_TYPES_RESERVED: {
                        dis.skipBytes(mItemCount);
                    }
                    break;
                    // Array fields are replaced with a new array of mItemCount elements rather
                    // than filled in place.
                    case X_SERIALIZE_TYPES_FLOAT_ARRAY: {
                        float[] arrayValues = new float[mItemCount];
                        for (int i = 0; i < arrayValues.length; i++) {
                            arrayValues[i] = dis.readFloat();
                        }
                        field.set(obj, arrayValues);
                    }
                    break;
                    case X_SERIALIZE_TYPES_BYTE_ARRAY: {
                        byte[] arrayValues = new byte[mItemCount];
                        dis.read(arrayValues);
                        field.set(obj, arrayValues);
                    }
                    break;
                    case X_SERIALIZE_TYPES_INT_ARRAY: {
                        int[] arrayValues = new int[mItemCount];
                        for (int i = 0; i < arrayValues.length; i++) {
                            arrayValues[i] = dis.readInt();
                        }
                        field.set(obj, arrayValues);
                    }
                    break;
                }
            }
        }

        /**
         * Filled once by the constructor and read by toBytes and fromBytes.
         */
        protected ArrayList<XSerializeField> mSerializeFields;

        abstract protected void initSerializeFields(ArrayList<XSerializeField> outFields);

        @Override
        public byte[] toBytes() {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // A field that throws is logged and left out, so the output is shorter and later
            // fields move forward.
            for (XSerializeField f : mSerializeFields) {
                try {
                    f.javaFieldToBytes(this, os);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return os.toByteArray();
        }

        @Override
        public void fromBytes(byte[] data) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            for (XSerializeField f : mSerializeFields) {
                try {
                    f.setJavaField(this, dis);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Calls the subclass override before the subclass's own field initializers run, so
         * overrides must only add descriptors and not read instance fields.
         */
        protected AbstractXSerializable() {
            mSerializeFields = new ArrayList<>();
            initSerializeFields(mSerializeFields);
        }
    }

    interface IXSerializable {
        byte[] toBytes();

        void fromBytes(byte[] data);
    }

    static final boolean OBSERVE_AVAILABLE = false;

}
