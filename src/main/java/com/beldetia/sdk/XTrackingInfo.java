/*
 * Holds one tracking sample: a 3-element position, a 4-element rotation, the tracking id, a state,
 * a timestamp and a bitmask of recognized markers, read only through getters.
 */
package com.beldetia.sdk;

public class XTrackingInfo {
    // Position
    private float[] position = new float[3];
    // orientation
    private float[] rotation = new float[4];
    // marker ID
    private int     trackingId;
    // tracking status.
    private int     state;
    // timestamp.
    private long    timestamp;
    // tracked markers mask
    private long    recognized_mask;

    /**
     * Values 0 to 3 equal the kTrackingResult_ codes in XDeviceConstants.
     */
    public static final int TRACKING_ST_NOT_TRACKED        = 0;
    public static final int TRACKING_ST_ROTATION_TRACKED   = 1;
    public static final int TRACKING_ST_POSITION_TRACKED   = 2;
    public static final int TRACKING_ST_POSE_TRACKED       = 3;

    public int     getTrackingId() { return trackingId; }
    public int     getTrackingState() { return state; }
    /**
     * Returns the field array itself, not a copy, so writing into the result changes this object.
     */
    public float[] getPosition() { return position; }
    public float[] getRotation() { return rotation; }
    public long    getTimestamp() { return timestamp; }
    public long getRecognizedMarkersMask() { return recognized_mask; }
}
