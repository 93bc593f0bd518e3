/*
 * Walks through the SDK as an app would use it, with HostPart supplying the device, the OpService
 * app and the main looper. After init, the test waits for OpService to register this app. It then
 * creates a context, queries the VPU and runs an MCU upgrade. Next it connects a controller,
 * injects a pose and buttons, and reads them back. Finally it exchanges mission messages with
 * OpService and exits. Two volatile fields pass results from callbacks to the awaits that poll
 * them.
 */
package com.beldetia.example;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.beldetia.HostPart;
import com.beldetia.aio.opservice.OpService;
import com.beldetia.hardware.DeviceConnection;
import com.beldetia.sdk.XContext;
import com.beldetia.sdk.XController;
import com.beldetia.sdk.XControllerState;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceApi2;
import com.beldetia.sdk.XVpu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The SDK's start: an app on the headset, run under Robolectric, which does the host's part.
 * Run it with: mvn -q test -Dtest=XDeviceExample
 */
@RunWith(RobolectricTestRunner.class)
public class XDeviceExample {
    /**
     * Volatile because the upgrade listener sets it, possibly on another thread, while
     * HostPart.await reads it in its polling loop.
     */
    private volatile boolean mUpgradeEnded;
    /**
     * Holds the info string of the latest native broadcast; the final await compares it with the
     * disconnect message.
     */
    private volatile String mLastBroadcast;

    @Test
    public void run() throws Exception {
        // The host's part: the app, the XHawk on USB, the OpService app, and broadcasts.
        Application app = RuntimeEnvironment.getApplication();
        HostPart.attachXHawk(app);
        OpService opService = HostPart.installOpService(app);
        opService.setOpConsoleServerAddress("localhost:7000");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("Licence answer (AuthResult): result " + intent.getIntExtra("result", 0));
            }
        }, new IntentFilter("com.beldetia.aio.opservice.AuthResult"));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mLastBroadcast = intent.getStringExtra("info");
                System.out.println("Native broadcast: " + mLastBroadcast);
            }
        }, new IntentFilter("com.beldetia.aio.NativeBroadcastEvent"));

        // The app.
        System.out.println("SDK init: " + XDeviceApi.init(app));
        // Creating a context only after OpService has a listener for this package ensures that
        // init's binding has completed on the main looper.
        HostPart.await(() -> opService.hasListener(app.getPackageName()));
        XContext context = XDeviceApi.newContext();
        System.out.println("SDK version: " + context.getSdkVersionName() + " (code " + context.getSdkVersionCode() + ")");

        XVpu vpu = context.getVpu();
        System.out.println("VPU connect state: " + vpu.getConnectState());
        System.out.println("VPU MCU firmware: " + vpu.GetMcuFirmwareVersion());
        File image = new File(app.getCacheDir(), "mcu-2.0.1.bin");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The image holds 64 KiB of zeros, and its name carries the same version string passed
            // to startUpgrading.
            out.write(new byte[64 * 1024]);
        }
        // The upgrade targets the device handle "XHawk-0" from a separate XDeviceApi2 context;
        // onFailure and onComplete both set mUpgradeEnded, so the await below ends on either
        // outcome.
        int started = XDeviceApi2.startUpgrading(XDeviceApi2.getDeviceHandle(XDeviceApi2.newContext(XDeviceApi2.XDeviceContext_AGIA), "XHawk-0"),
                XDeviceApi2.FW_PROJ_AIO, XDeviceApi2.FW_TYPE_MCU, image.getPath(), "2.0.1",
                new XDeviceApi2.IVpuFirmwareUpgradingListener() {
                    @Override
                    public void onFailure(int reason) {
                        System.out.println("MCU upgrade failed, reason " + reason);
                        mUpgradeEnded = true;
                    }

                    @Override
                    public void onComplete() {
                        System.out.println("MCU upgrade complete");
                        mUpgradeEnded = true;
                    }

                    @Override
                    public void onProgressUpdate(int progress) {
                        System.out.println("MCU upgrade progress: " + progress + "%");
                    }
                });
        System.out.println("MCU upgrade started: " + started);
        // Fails only if neither callback arrives within 5 s.
        HostPart.await(() -> mUpgradeEnded);
        System.out.println("VPU MCU firmware now: " + vpu.GetMcuFirmwareVersion());

        XController controller = context.getController(0);
        System.out.println("Controller 0 connect to 00:1A:7D:DA:71:13: " + controller.connectToAddress("00:1A:7D:DA:71:13"));
        System.out.println("Controller 0 connected: " + controller.isConnected());
        System.out.println("Controller 0 serial: " + controller.getSerialNumber());
        DeviceConnection.internalUpdateControllerPosition(0, 0.1f, 1.2f, -0.3f);
        // 0.7071 is about the square root of 0.5, so two such values squared sum to about 1, which
        // makes the four values a unit quaternion.
        DeviceConnection.internalUpdateControllerRotation(0, 0, 0.7071f, 0, 0.7071f);
        DeviceConnection.internalUpdateControllerButtons(0, 0x1);
        // Called after the position, rotation and buttons of controller 0 have all been set.
        DeviceConnection.internalUpdateControllerState(0);
        XControllerState state = new XControllerState();
        // Fills the caller's state object, which getPosition, getRotation and getButtonPressedMask
        // then read.
        controller.getControllerState(state);
        System.out.println("Controller 0 state: position " + Arrays.toString(state.getPosition())
                + ", rotation " + Arrays.toString(state.getRotation()) + ", buttons " + state.getButtonPressedMask());

        System.out.println("OpService version code: " + XDeviceApi2.getOpServiceVersionCode());
        System.out.println("Op console server: " + XDeviceApi2.getOpConsoleServerAddress());
        System.out.println("begin_mission answered: " + opService.sendMessage(app.getPackageName(), "{\"type\":\"begin_mission\"}"));
        // Waits until OpService has collected exactly three reports after begin_mission.
        HostPart.await(() -> opService.getReports().size() == 3);
        for (String report : opService.getReports()) {
            System.out.println("OpService received: " + report);
        }
        opService.sendMessage(app.getPackageName(), "{\"type\":\"end_mission\"}");

        System.out.println("SDK exit: " + XDeviceApi.exit());
        // The receiver registered above stores each broadcast's info, and the test ends once the
        // device's disconnect message arrives after exit.
        HostPart.await(() -> "XHawk-0 disconnected".equals(mLastBroadcast));
    }
}
