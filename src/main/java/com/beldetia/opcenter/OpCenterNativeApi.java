/*
 * Declares static native methods backed by native code; the two constants are values compared with
 * getMissionState.
 */
package com.beldetia.opcenter;

public class OpCenterNativeApi {

  public static final int MISSION_STATE_RUNNING = 0;
  public static final int MISSION_STATE_ENDED = 1;

  public static native int handleOpMessage(String json);
  public static native String getAccessoriesMessage();
  public static native String getClientStateMessage();
  public static native int getMissionState();

}
