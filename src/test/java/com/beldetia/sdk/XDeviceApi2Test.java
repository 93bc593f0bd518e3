/*
 * Tests of the handle-based API. Each test attaches an XHawk through HostPart, starts the SDK and
 * opens an AGIA context, then looks up the camera "XHawk-0" and controller "XCobra-1" by name.
 * Attributes are read through typed getters that return the caller's default where no value
 * applies. Actions return 0 on success and a negative code when the device, argument or state
 * doesn't fit. Controller input pushed through DeviceConnection is read back as state, pose, IMU
 * and tracking records. Firmware upgrades run asynchronously and report to a listener that records
 * each event in order.
 */
package com.beldetia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beldetia.HostPart;
import com.beldetia.hardware.DeviceConnection;
import com.beldetia.sdk.XDeviceApi2.XActions;
import com.beldetia.sdk.XDeviceApi2.XControllerAttributes;
import com.beldetia.sdk.XDeviceApi2.XDeviceHandle;
import com.beldetia.sdk.XDeviceApi2.XVpuAttributes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Attributes and actions, firmware upgrade, the controller data feed. */
@RunWith(RobolectricTestRunner.class)
public class XDeviceApi2Test {
    /**
     * Holds the firmware image files that a test creates; JUnit removes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XDeviceHandle context;
    private XDeviceHandle vpu;
    private XDeviceHandle controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The XHawk is attached before init, so the camera is already present when the SDK starts.
        HostPart.attachXHawk(app);
        XDeviceApi2.init(app);
        context = XDeviceApi2.newContext(XDeviceApi2.XDeviceContext_AGIA);
        vpu = XDeviceApi2.getDeviceHandle(context, "XHawk-0");
        controller = XDeviceApi2.getDeviceHandle(context, "XCobra-1");
    }

    @After
    public void tearDown() {
        // The context is released before the SDK exits, the reverse of the order set up in setUp.
        XDeviceApi2.releaseContext(context);
        HostPart.exitSdk();
    }

    @Test
    public void devicesGiveTheirAttributesAndTakeActions() {
        assertEquals(vpu, XDeviceApi2.getDeviceHandle(context, "XHawk-0"));
        assertNotEquals(vpu, controller);
        // An unknown name still returns a handle, but its native handle is 0. Two such lookups are
        // not equal, whereas known names give equal handles.
        XDeviceHandle unknown = XDeviceApi2.getDeviceHandle(context, "XCobra-4");
        assertEquals(0, unknown.getNativeHandle());
        assertNotEquals(unknown, XDeviceApi2.getDeviceHandle(context, "XCobra-4"));

        // Each query passes a default of its own. The unknown device's serial comes back as
        // "none", an unreported battery level as -7, and an int attribute read through getFloat as
        // 1.5.
        assertEquals(XDeviceApi.DEV_CONN_ST_CONNECTED,
                XDeviceApi2.getInt(vpu, XVpuAttributes.kXVpuAttr_Int_ConnectionState, -1));
        assertEquals(new XController(controller).getSerialNumber(),
                XDeviceApi2.getString(controller, XControllerAttributes.kXCAttr_Str_SerialNumber, null));
        assertEquals("none", XDeviceApi2.getString(unknown, XControllerAttributes.kXCAttr_Str_SerialNumber, "none"));
        assertEquals(-7, XDeviceApi2.getInt(controller, XControllerAttributes.kXCAttr_Int_Battery, -7));
        assertEquals(1.5f, XDeviceApi2.getFloat(vpu, XVpuAttributes.kXVpuAttr_Int_ImuFps, 1.5f), 0);
        assertTrue(XDeviceApi2.getBool(vpu, XVpuAttributes.kXVpuAttr_Int_ConnectionState, true));

        // Connecting by MAC address stores that address as the Address attribute and leaves the
        // controller connected. Once it is disconnected by index, vibrate is refused.
        assertEquals(0, XDeviceApi2.doAction(controller, XActions.kXAct_ConnectControllerByMacAddr, "00:11:22:AA:BB:CC"));
        assertEquals("00:11:22:AA:BB:CC", XDeviceApi2.getString(controller, XControllerAttributes.kXCAttr_Str_Address, ""));
        assertEquals(XDeviceApi.DEV_CONN_ST_CONNECTED, new XController(controller).getConnectState());
        assertEquals(0, XDeviceApi2.doAction(controller, XActions.kXAct_Vibrate));
        assertEquals(0, XDeviceApi2.doAction(controller, XActions.kXAct_DisconnectControllerByIndex));
        assertTrue(XDeviceApi2.doAction(controller, XActions.kXAct_Vibrate) < 0);
    }

    @Test
    public void actionsAreRefusedWhereTheyDoNotFit() {
        // Negative results come from several cases. These are connecting by MAC with no argument
        // or a malformed one, a marker settings path of "/", sleep on the camera, and an absent
        // calibration file. They also include smoothing given as a string and wakeup on the
        // context handle. Smoothing given as the float 0.5 succeeds.
        assertTrue(XDeviceApi2.doAction(controller, XActions.kXAct_ConnectControllerByMacAddr) < 0);
        assertTrue(XDeviceApi2.doAction(controller, XActions.kXAct_ConnectControllerByMacAddr, "not-an-address") < 0);
        assertTrue(XDeviceApi2.doAction(controller, XActions.kXAct_LoadMarkerSettingFile, "/") < 0);
        assertTrue(XDeviceApi2.doAction(vpu, XActions.kXAct_Sleep) < 0);
        assertTrue(XDeviceApi2.doAction(vpu, XActions.kXAct_LoadCameraCalibrationFile, "/absent") < 0);
        assertTrue(XDeviceApi2.doAction(vpu, XActions.kXAct_SetPositionSmooth, "fast") < 0);
        assertEquals(0, XDeviceApi2.doAction(vpu, XActions.kXAct_SetPositionSmooth, 0.5f));
        assertTrue(XDeviceApi2.doAction(context, XActions.kXAct_Wakeup) < 0);

        // After all controllers are unpaired, a bind-ID connect fails. Starting pairing brings the
        // camera's paired count to 1, and the bind-ID connect then works. Unpairing by bind ID
        // leaves the controller disconnected.
        assertEquals(0, XDeviceApi2.doAction(controller, XActions.kXAct_UnpairAllControllers));
        assertTrue(XDeviceApi2.doAction(controller, XActions.kXAct_ConnectControllerByBindID) < 0);
        assertEquals(0, XDeviceApi2.doAction(controller, XActions.kXAct_StartPairingController));
        assertEquals(1, XDeviceApi2.getInt(vpu, XVpuAttributes.kXVpuAttr_Int_PairedNumber, -1));
        assertEquals(0, XDeviceApi2.doAction(controller, XActions.kXAct_ConnectControllerByBindID));
        assertEquals(0, XDeviceApi2.doAction(controller, XActions.kXAct_UnpairControllerByBindId));
        assertEquals(XDeviceApi.DEV_CONN_ST_DISCONNECTED, new XController(controller).getConnectState());
    }

    @Test
    public void recordsKeepTheirByteLayout() {
        // The constructor argument 99 becomes the timestamp. The record serializes to 52 bytes,
        // and the round trip restores the index, position, timestamp and marker mask. The pose
        // record is 36 bytes and the IMU record 44 bytes.
        XDeviceApi2.XTrackingInfo info = new XDeviceApi2.XTrackingInfo(99);
        info.index = 2;
        info.state = 3;
        info.position = new float[]{1, 2, 3};
        info.recognizedMarkerMask = 4;
        byte[] bytes = info.toBytes();
        assertEquals(52, bytes.length);
        XDeviceApi2.XTrackingInfo back = new XDeviceApi2.XTrackingInfo();
        back.fromBytes(bytes);
        assertEquals(2, back.index);
        assertArrayEquals(info.position, back.position, 0);
        assertEquals(99, back.timestamp);
        assertEquals(4, back.recognizedMarkerMask);
        assertEquals(36, new XDeviceApi2.X6DofInfo().toBytes().length);
        assertEquals(44, new XDeviceApi2.XImuInfo().toBytes().length);
    }

    @Test
    public void controllerFeedIsReadBackAndTracked() {
        // Every feed call for controller 1 returns 0. The touchpad call gives pad 0, touched, at x
        // 0.25 and y -0.5.
        assertEquals(0, DeviceConnection.internalUpdateControllerPosition(1, 0.1f, 0.2f, 0.3f));
        assertEquals(0, DeviceConnection.internalUpdateControllerRotation(1, 0, 0, 0.6f, 0.8f));
        assertEquals(0, DeviceConnection.internalUpdateControllerGyroscope(1, 1, 2, 3));
        assertEquals(0, DeviceConnection.internalUpdateControllerAccelerometer(1, 0, 9.8f, 0));
        assertEquals(0, DeviceConnection.internalUpdateControllerButtons(1, 0x5));
        assertEquals(0, DeviceConnection.internalUpdateControllerTouchpad(1, 0, true, 0.25f, -0.5f));
        // This snapshot, taken before the commit, gives the baseline that the committed state's
        // timestamp must not fall below.
        XControllerState before = new XControllerState();
        XDeviceApi2.getAttribute(controller, XControllerAttributes.kXCAttr_Obj_ControllerState, before);
        assertEquals(0, DeviceConnection.internalUpdateControllerState(1));

        XControllerState state = new XControllerState();
        // After the commit, each pushed value is read back, and the touchpad y of -0.5 lands at
        // AXES_INDEX_TOUCHPAD_Y.
        assertEquals(0, XDeviceApi2.getAttribute(controller, XControllerAttributes.kXCAttr_Obj_ControllerState, state));
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f}, state.getPosition(), 0);
        assertArrayEquals(new float[]{0, 0, 0.6f, 0.8f}, state.getRotation(), 0);
        assertArrayEquals(new float[]{0, 9.8f, 0}, state.getAccelerometer(), 0);
        assertEquals(0x5, state.getButtonPressedMask());
        assertEquals(-0.5f, state.getAxes()[state.AXES_INDEX_TOUCHPAD_Y], 0);
        assertTrue(state.getTimestamp() >= before.getTimestamp());

        // The pose record matches the state's position and timestamp, and the IMU record carries
        // the gyroscope values (1, 2, 3).
        XDeviceApi2.X6DofInfo pose = new XDeviceApi2.X6DofInfo();
        assertEquals(0, XDeviceApi2.getAttribute(controller, XControllerAttributes.kXCAttr_Obj_6DofInfo, pose));
        assertArrayEquals(state.getPosition(), pose.position, 0);
        assertEquals(state.getTimestamp(), pose.timestamp);
        XDeviceApi2.XImuInfo imu = new XDeviceApi2.XImuInfo();
        assertEquals(0, XDeviceApi2.getAttribute(controller, XControllerAttributes.kXCAttr_Obj_ImuInfo, imu));
        assertArrayEquals(new float[]{1, 2, 3}, imu.gyroscope, 0);

        // The index field chooses which controller is queried. Controller 1 reports pose tracked
        // and the same rotation, with its marker bit 1 << 1 = 0x2 set.
        XDeviceApi2.XTrackingInfo track = new XDeviceApi2.XTrackingInfo();
        track.index = 1;
        assertEquals(0, XDeviceApi2.getAttribute(vpu, XVpuAttributes.kXVpuAttr_Obj_TrackingInfo, track));
        assertEquals(XTrackingInfo.TRACKING_ST_POSE_TRACKED, track.state);
        assertArrayEquals(state.getRotation(), track.rotation, 0);
        assertTrue((track.recognizedMarkerMask & 0x2) != 0);
    }

    @Test
    public void badFeedsAndQueriesAreRefused() {
        // Several inputs are refused. These are controller index 4, touchpad id 7 and state index
        // -1 on the feed side. On the query side they are a tracking index of 4, a tracking record
        // passed where controller state is expected, and no output object at all.
        assertTrue(DeviceConnection.internalUpdateControllerPosition(4, 0, 0, 0) < 0);
        assertTrue(DeviceConnection.internalUpdateControllerTouchpad(0, 7, true, 0, 0) < 0);
        assertTrue(DeviceConnection.internalUpdateControllerState(-1) < 0);
        XDeviceApi2.XTrackingInfo track = new XDeviceApi2.XTrackingInfo();
        track.index = 4;
        assertNotEquals(0, XDeviceApi2.getAttribute(vpu, XVpuAttributes.kXVpuAttr_Obj_TrackingInfo, track));
        assertNotEquals(0, XDeviceApi2.getAttribute(controller, XControllerAttributes.kXCAttr_Obj_ControllerState, track));
        assertNotEquals(0, XDeviceApi2.getAttribute(controller, XControllerAttributes.kXCAttr_Obj_ControllerState));
    }

    @Test
    public void upgradeReportsProgressAndSetsTheVersion() throws Exception {
        // A 10000-byte zero-filled file serves as the MCU image.
        File image = tmp.newFile("mcu.bin");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[10000]);
        }
        Listener listener = new Listener();
        // The first upgrade is accepted with 0, and a second one started right after it, before it
        // completes, is refused.
        assertEquals(0, XDeviceApi2.startUpgrading(vpu, XDeviceApi2.FW_PROJ_AIO, XDeviceApi2.FW_TYPE_MCU,
                image.getPath(), "2.3.4", listener));
        assertNotEquals(0, XDeviceApi2.startUpgrading(vpu, XDeviceApi2.FW_PROJ_AIO, XDeviceApi2.FW_TYPE_MCU,
                image.getPath(), "2.3.5", new Listener()));
        // The event just before "complete" must be progress "100", and there are more than three
        // events in all. Both the MCU version and the software revision then read the new "2.3.4".
        HostPart.await(() -> listener.events.contains("complete"));
        assertEquals("100", listener.events.get(listener.events.size() - 2));
        assertTrue(listener.events.size() > 3);
        assertEquals("2.3.4", new XVpu(vpu).GetMcuFirmwareVersion());
        assertEquals("2.3.4", XDeviceApi2.getString(vpu, XVpuAttributes.kXVpuAttr_Str_SoftwareRevision, null));
    }

    @Test
    public void upgradeFailsOnABadImageOrArguments() {
        Listener listener = new Listener();
        // The FPGA version is recorded so the test can check that a failed upgrade leaves it
        // unchanged.
        String version = new XVpu(vpu).GetFpgaVersion();
        // Project 3, type 5 and a controller handle are each refused at once. A well-formed call
        // on a missing file is accepted with 0. It fails later through the listener, with
        // FW_FAIL_REASON_FILE_NOT_VALID as its first event and no "complete".
        assertNotEquals(0, XDeviceApi2.startUpgrading(vpu, 3, XDeviceApi2.FW_TYPE_FPGA, "/absent", "9", listener));
        assertNotEquals(0, XDeviceApi2.startUpgrading(vpu, XDeviceApi2.FW_PROJ_AIO, 5, "/absent", "9", listener));
        assertNotEquals(0, XDeviceApi2.startUpgrading(controller, XDeviceApi2.FW_PROJ_AIO, XDeviceApi2.FW_TYPE_FPGA, "/absent", "9", listener));
        assertEquals(0, XDeviceApi2.startUpgrading(vpu, XDeviceApi2.FW_PROJ_AIO, XDeviceApi2.FW_TYPE_FPGA,
                new File(tmp.getRoot(), "absent.bin").getPath(), "9", listener));
        HostPart.await(() -> !listener.events.isEmpty());
        assertEquals("failure " + XDeviceApi2.FW_FAIL_REASON_FILE_NOT_VALID, listener.events.get(0));
        assertEquals(version, new XVpu(vpu).GetFpgaVersion());
        assertFalse(listener.events.contains("complete"));
    }

    /**
     * Records each callback as a string: "failure <reason>", "complete" or the progress number.
     * The copy-on-write list lets the test thread poll while callbacks add to it.
     */
    static class Listener implements XDeviceApi2.IVpuFirmwareUpgradingListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onFailure(int reason) {
            events.add("failure " + reason);
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }

        @Override
        public void onProgressUpdate(int progress) {
            events.add(String.valueOf(progress));
        }
    }
}
