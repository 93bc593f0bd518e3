/*
 * Holds the SDK's shared codes: metadata key names, param type ids, status values for tracking,
 * connection and calibration, message codes, and field ids. Field ids are split by value type into
 * separate numeric ranges: bool near 1000, int near 2000, float near 3000, object near 4000, and
 * context bool and int near 11000 and 12000. Each range is bounded by an Offset and a Max
 * constant. Every member is a compile-time constant, so callers take in the value when they are
 * compiled, and changing a value means recompiling them; nothing here holds state.
 */
package com.beldetia.sdk;

public class XDeviceConstants {
    // Metadata key names.
    public static final String META_DATA_LAUNCH_MODE   = "com.beldetia.application.launch_mode";
    /**
     * Both keys are String literals, so they are inlined into callers like the int codes, and each
     * must match its declared name character for character.
     */
    public static final String META_DATA_DEVICE_VERSION = "com.beldetia.application.device_version";



    // main type id of camera params (param[0])
    public static final int CameraParams = 0;

    /**
     * Type id 1 fills the run of main type ids 0 to 4, which ParamsMax caps one above the last, so
     * an array of ParamsMax entries indexed by param[0] has a slot for each.
     */
    public static final int POS_SMOOTH = 1;

    // main type id of markercardsetting (param[0])
    public static final int MarkerCardSetting = 2;

    // main type id of markergroupsetting (param[0])
    public static final int MarkerGroupSetting = 3;

    // main type id of MarkerSettingReset (param[0])
    public static final int MarkerSettingReset = 4;

    // max id for arrays
    public static final int ParamsMax = 5;

    // Operation Code.
    public static final int OK          = 0;

    // Tracking results
    public static final int kTrackingResult_NotTracked          = 0; // (identity transform).
    /**
     * With NotTracked above, these values 0 to 3 equal TRACKING_ST_NOT_TRACKED through
     * TRACKING_ST_POSE_TRACKED in XTrackingInfo one for one, so a state from either set compares
     * equal to the other.
     */
    public static final int kTrackingResult_RotationTracked     = 1; // (only positional is identity transform).
    public static final int kTrackingResult_PositionTracked     = 2; // (only rotational is identity transform).
    public static final int kTrackingResult_PoseTracked         = 3; // (valid positional and rotational tracks).

    // Connection State.
    public static final int kConnectionState_Disconnected       = 0;
    public static final int kConnectionState_Scanning           = 1;
    public static final int kConnectionState_Connecting         = 2;
    public static final int kConnectionState_Connected          = 3;
    public static final int kConnectionState_Error              = 4;

    // Device Operation.
    public static final int kDeviceOperation_Close              = 0;
    /**
     * Close is 0 and Open is 1, so the value reads like an open flag.
     */
    public static final int kDeviceOperation_Open               = 1;

    // Message Code.
    public static final int kMessage_TriggerVibration           = 1;
    /**
     * Message codes run without gaps from 1 to 13; no message takes 0, and the next free code is
     * 14.
     */
    public static final int kMessage_RecenterSensor             = 2;
    public static final int kMessage_SleepMode                  = 3;
    public static final int kMessage_UpdateDisplayStrings       = 4;
    public static final int kMessage_DeviceOperation            = 5;
    public static final int kMessage_ChangeBlobColorTemp        = 6;
    public static final int kMessage_ChangeBlobColorDefault     = 7;
    public static final int kMessage_SetDeviceName              = 8;
    public static final int kMessage_SetModelName               = 9;
    public static final int kMessage_SetFPGA                    = 10;
    public static final int kMessage_UpdateCalibrationParam     = 11;
    public static final int kMessage_SetChannel                 = 12;
    public static final int kMessage_SetCalibration             = 13;

    // Device Calibration Code
    public static final int CALIBRATION_OPEN                        = 1;
    public static final int CALIBRATION_CLOSE                       = 2;
    public static final int CALIBRATION_WRITE_SUCCESS               = 3;
    /**
     * Each failure code is the negative of its matching success code: OPEN 1 and OPEN_FAIL -1,
     * CLOSE 2 and CLOSE_FAIL -2, WRITE_SUCCESS 3 and WRITE_FAIL -3, so the sign alone separates
     * success from failure.
     */
    public static final int CALIBRATION_OPEN_FAIL                   = -1;
    public static final int CALIBRATION_CLOSE_FAIL                  = -2;
    public static final int CALIBRATION_WRITE_FAIL                  = -3;

    // The Field ID.
    // The field type:CREATE_BOOL	CREATE_FLOAT	CREATE_Int	CREATE_OBJECT
    public static final int kField_None                                             = 0;

    // object @ 4000
    public static final int kField_ObjectOffset                                     = 4000;
    /**
     * Object ids start at the offset itself, so TRSObject shares 4000 with kField_ObjectOffset;
     * kField_ObjectMax 4013 is one above the last id, 4012, giving 13 object ids.
     */
    public static final int kField_TRSObject                                        = 4000;
    public static final int kField_DeviceInfoObject                                 = 4001;
    public static final int kField_AddressObject                                    = 4002;
    public static final int kField_DisplayNameObject                                = 4003;
    public static final int kField_ModelNameObject                                  = 4004;
    public static final int kField_SerialNumberObject                               = 4005;
    public static final int kField_FirmwareRevisionObject                           = 4006;
    public static final int kField_HardwareRevisionObject                           = 4007;
    public static final int kField_SoftwareRevisionObject                           = 4008;
    public static final int kField_ManufacturerNameObject                           = 4009;
    public static final int kField_HardwareSNObject                                 = 4010;

    public static final int kField_FPGAVersionObject                                = 4011;
    /**
     * Lacks the Object suffix but lies inside the object range 4000 to 4012.
     */
    public static final int kField_ALGVersion                                       = 4012;
    public static final int kField_ObjectMax                                        = 4013;
    // int @ 2000 - 3000
    public static final int kField_IntOffset                                        = 2000;
    /**
     * Unlike the bool, float and object groups, the first int id is 2001, not the offset 2000
     * itself.
     */
    public static final int kField_NumAxesInt                                       = 2001;
    public static final int kField_NumButtonsInt                                    = 2002;
    public static final int kField_ErrorCodeInt                                     = 2003;

    public static final int kField_ConnectionStateInt                               = 2004;
    public static final int kField_BatteryLevelInt                                  = 2005;
    public static final int kField_TrackingResultInt                                = 2006;
    public static final int kField_TrackingOriginInt                                = 2007;
    /**
     * Int ids are not declared in numeric order: 2012 sits between 2007 and 2008, and 2013 to 2015
     * follow 2010. Scan the whole group before choosing a new value, and keep kField_IntMax (2016)
     * one above any addition.
     */
    public static final int kField_Battery                                          = 2012;
    public static final int kField_FwVersionInt                                     = 2008;
    public static final int kField_BlobIDInt                                        = 2009;
    public static final int kField_FPSInt                                           = 2010;
    public static final int kField_BatteryMode                                      = 2013;
    public static final int kField_BatteryVoltage                                   = 2014;
    /**
     * Battery temperature has this id in the int range and a separate id in the float range,
     * kField_BatteryTemperatureFloat at 3009; the two are distinct keys.
     */
    public static final int kField_BatteryTemperature                               = 2015;
    public static final int kField_IntMax                                           = 2016;
    // float @ 3000
    public static final int kField_FloatOffset                                      = 3000;
    /**
     * Float ids 3000 to 3009 start at the offset, and kField_FloatMax 3010 sits one above them,
     * giving 10 float ids.
     */
    public static final int kField_PositionScaleFloat                               = 3000;
    public static final int kField_TrackerHeightFloat                               = 3001;
    public static final int kField_TrackerDepthFloat                                = 3002;
    public static final int kField_TrackerPitchFloat                                = 3003;

    public static final int kField_TriggerAsButtonThresholdFloat                    = 3004;
    public static final int kField_AxisAsButtonThresholdFloat                       = 3005;
    public static final int kField_AxisDeadzoneThresholdFloat                       = 3006;
    public static final int kField_AccelScaleFloat                                  = 3007;
    public static final int kField_GyroScaleFloat                                   = 3008;
    public static final int kField_BatteryTemperatureFloat                          = 3009;
    public static final int kField_FloatMax                                         = 3010;
    // bool @ 1000
    public static final int kField_BoolOffset                                       = 1000;

    /**
     * Bool ids run from the offset 1000 up to 1012, the IMU calibration flag included.
     */
    public static final int kField_AutoProcessInputEventBool                        = 1000;
    public static final int kField_CanProcessInputEventBool                         = 1001;
    public static final int kField_CanProcessAxisEventBool                          = 1002;
    public static final int kField_CanProcessKeyEventBool                           = 1003;
    public static final int kField_CanProcessPositionEventBool                      = 1004;
    public static final int kField_CanProcessAccelerometerEventBool                 = 1005;
    public static final int kField_CanProcessRotationEventBool                      = 1006;
    public static final int kField_CanProcessGyroscopeEventBool                     = 1007;
    public static final int kField_CanCheckAxesRangeBool                            = 1008;
    public static final int kField_CanMapAxesToButtonsBool                          = 1009;
    public static final int kField_IsAbsRotationBool                                = 1010;
    public static final int kField_IsDeviceSleepBool                                = 1011;
    // weather to enable imu calibration update.
    public static final int kField_IMUCalibrationUpdateBool                         = 1012;

    /**
     * Must stay one above the highest bool id; a new bool at 1013 means raising this to 1014.
     */
    public static final int kField_BoolMax                                          = 1013;

    // XService
    // int
    public static final int kField_CtxIntOffset                                     = 12000;
    /**
     * Context int ids 12000 to 12008 start at the offset, and kField_CtxIntMax 12009 sits one
     * above, giving 9 ids. The context bool range at 11000 lies numerically below this range
     * although it is declared after it.
     */
    public static final int kField_CtxSdkVersionInt                                 = 12000;
    public static final int kField_CtxDeviceVersionInt                              = 12001;
    public static final int kField_CtxPlatformVersionInt                            = 12002;
    public static final int kField_CtxLogLevelInt                                   = 12003;
    public static final int kField_CtxVIDInt                                        = 12004;
    public static final int kField_CtxPIDInt                                        = 12005;
    public static final int kField_CtxCustomerIDInt                                 = 12006;
    public static final int kField_CtxSDKALGVersion                                 = 12007;
    public static final int kField_CtxALGVersion                                    = 12008;
    public static final int kField_CtxIntMax                                        = 12009;
    // bool
    public static final int kField_CtxBoolOffset                                    = 11000;
    /**
     * The context bool range holds a single id, 11000, with kField_CtxBoolMax at 11001.
     */
    public static final int kField_CtxCanProcessInputEventBool                      = 11000;
    public static final int kField_CtxBoolMax                                       = 11001;

    /** Main Message operated. */
    public static final int ID_CONTEXT  = 255;    // 内部消息标识， 上下文相关的消息

    // fota type
    public static final int FOTA_CV1    = 2;
}
