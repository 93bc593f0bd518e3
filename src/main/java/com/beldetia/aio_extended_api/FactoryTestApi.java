/*
 * Runs factory tests that switch the fan on and off and step the RGB light through red, blue and
 * green, using one shared Timer whose single background thread runs both tasks. Each start method
 * cancels any running task of its kind and schedules a fresh one, and each stop method cancels it.
 * The instance is shared through getInstance.
 */
package com.beldetia.aio_extended_api;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class FactoryTestApi {
    protected static FactoryTestApi sFactoryTestApi;

    public static FactoryTestApi getInstance() {
        if (sFactoryTestApi == null) {
            sFactoryTestApi = new FactoryTestApi();
        }
        return sFactoryTestApi;
    }

    /**
     * 开始风扇测试
     */
    public boolean fantest_start() {
        // Toggles the fan every 5 s after a 10 ms delay: on at 0 s, off at 5 s, on at 10 s.
        // Each start gets a fresh task, because a TimerTask can be scheduled only once.
        if (fanTask != null) {
            fanTask.cancel();
        }
        fanTask = new FanTask();
        sTimer.schedule(fanTask, 10, 5000);
        return true;
    }

    /**
     * 停止风扇测试
     */
    public boolean fantest_stop() {
        if (fanTask != null) {
            fanTask.cancel();
        }
        return true;
    }

    /**
     * Both tests share this timer, so a slow run of one task delays the other.
     */
    protected Timer sTimer = new Timer();
    private static class FanTask extends TimerTask {
        /**
         * Held per task, so each new FanTask begins by turning the fan on.
         */
        protected boolean isOpen = false;

        @Override
        public void run() {
            if (isOpen == false) {
                DeviceControl.fanStart("250");
                isOpen = true;
            } else {
                DeviceControl.fanStop();
                isOpen = false;
            }
        }
    }

    protected FanTask fanTask = null;

    private enum RGB_VALUE {RED, BLUE, GREEN}

    private class RgbTask extends TimerTask {
        public Context mContext = null;

        public RgbTask(Context context) {
            mContext = context;
        }

        /**
         * Starts at GREEN so that the first run sets red.
         */
        protected RGB_VALUE status = RGB_VALUE.GREEN;

        @Override
        public void run() {
            // The cycle is GREEN→RED→BLUE→GREEN, and each run shows the colour that follows the
            // current status.
            if (status == RGB_VALUE.GREEN) {
                DeviceControl.rgbSet(mContext, DeviceControl.RED);
                status = RGB_VALUE.RED;
            } else if (status == RGB_VALUE.RED) {
                DeviceControl.rgbSet(mContext, DeviceControl.BLUE);
                status = RGB_VALUE.BLUE;
            } else if (status == RGB_VALUE.BLUE) {
                DeviceControl.rgbSet(mContext, DeviceControl.GREEN);
                status = RGB_VALUE.GREEN;
            }
        }
    }
    protected RgbTask rgbTask = null;

    public boolean rgbledtest_start(Context context) {
        if (rgbTask != null) {
            rgbTask.cancel();
        }
        rgbTask = new RgbTask(context);
        // The first colour comes after 20 ms and then a new one every second, so red, blue and
        // green each hold for one second.
        sTimer.schedule(rgbTask, 20, 1000);
        return true;
    }

    public boolean rgbledtest_stop(Context context) {
        if (rgbTask != null) {
            rgbTask.cancel();
        }
        // Clearing the field means a later start skips the cancel step.
        rgbTask = null;
        return true;
    }
}
