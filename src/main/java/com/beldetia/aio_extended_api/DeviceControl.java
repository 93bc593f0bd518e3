/*
 * Drives two device outputs: the fan through writes to sysfs files, and the RGB light through a
 * notification whose light colour is the requested value.
 */
package com.beldetia.aio_extended_api;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class DeviceControl {
    /**
     * Colours are 0xRRGGBB values with a zero top byte, in the form rgbSet passes to setLights.
     */
    public static final int RED = 0x00ff0000;
    public static final int GREEN = 0x0000ff00;
    public static final int BLUE = 0x000000ff;

    /**
     * 打开风扇
     *
     * @param speed PWM value written to the fan
     */
    public static boolean fanStart(String speed) {
        // Enabling is written before the speed. The writes swallow their own errors, so this
        // returns true even when the files can't be written.
        SystemUtil.write("/sys/class/fan_xms/AVCfan/enable", "1");
        SystemUtil.write("/sys/class/fan_xms/AVCfan/pwm", speed);
        return true;
    }

    /**
     * 关闭风扇
     */
    public static boolean fanStop() {
        SystemUtil.write("/sys/class/fan_xms/AVCfan/enable", "0");
        return true;
    }

    /**
     * 设置RGB灯
     */
    public static void rgbSet(Context context, int color) {

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ex_background);
        // The colour is passed with on and off times of 0, and the light colour is the only
        // setting that varies between calls.
        builder.setLights(color, 0, 0);
        Notification notification = builder.build();
        // device-specific notification flag
        notification.flags |= 0x8000;
        // Every call posts with id 0, so a new colour replaces the previous notification instead
        // of adding one.
        notificationManager.notify(0, notification);
    }
}
