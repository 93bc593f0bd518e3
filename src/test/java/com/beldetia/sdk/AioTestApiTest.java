/*
 * Drives the factory-test calls of AioTestApi against a VPU handle taken from a fresh AGIA device
 * context, checking versions, camera registers, camera mode, capture, tracking config, calibration
 * and pose reads. setUp creates the context and fetches the handle before each test, and tearDown
 * releases the context, so no test reuses another's context. The second test feeds inputs that
 * each call is expected to reject with a negative code, a zero handle or null.
 */
package com.beldetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldetia.hardware.DeviceConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The factory-test natives over the VPU. */
@RunWith(RobolectricTestRunner.class)
public class AioTestApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XDeviceApi2.XDeviceHandle context;
    private long vpu;

    @Before
    public void setUp() {
        context = XDeviceApi2.newContext(XDeviceApi2.XDeviceContext_AGIA);
        vpu = AioTestApi.getVpuInstanceHandle(context.getNativeHandle());
    }

    @After
    public void tearDown() {
        XDeviceApi2.releaseContext(context);
    }

    @Test
    public void factoryTestsReadAndKeepTheVpusSettings() throws Exception {
        assertNotEquals(0, vpu);
        XVpu xvpu = new XVpu(XDeviceApi2.getDeviceHandle(context, "XHawk-0"));
        // The version reads of the factory API must match what XVpu reports for the device named
        // XHawk-0 in the same context.
        assertEquals(xvpu.GetMcuFirmwareVersion(), AioTestApi.readVpuFirmwareVersion(vpu));
        assertEquals(xvpu.GetFpgaVersion(), AioTestApi.readVpuFpgaVersion(vpu));

        // 0x1234 is written, but only 0x34, its low byte, is read back.
        assertEquals(0, AioTestApi.writeCameraRegistery(vpu, 0x3012, 0x1234, 1));
        assertEquals(0x34, AioTestApi.readCameraRegistery(vpu, 0x3012, 2));
        assertEquals(0, AioTestApi.startCameraMode(vpu));
        // getVpuCameraMode reports 1 while the camera mode runs and 0 after it stops.
        assertEquals(1, AioTestApi.getVpuCameraMode(vpu));
        assertEquals(0, AioTestApi.stopCameraMode(vpu));
        assertEquals(0, AioTestApi.getVpuCameraMode(vpu));

        File frame = new File(tmp.getRoot(), "frame.raw");
        // capture writes exactly the requested byte count, here 640 * 480 = 307200, to the given
        // path.
        assertEquals(0, AioTestApi.capture(vpu, frame.getPath(), 640 * 480));
        assertEquals(640 * 480, frame.length());

        // The config is cleared first so the mark count starts from a known state; loading an
        // empty file still yields a count of 1, and clearing brings it back to 0.
        AioTestApi.clearTrackingConfig(vpu);
        assertEquals(0, AioTestApi.LoadTrackingConfig(vpu, tmp.newFile("markers.json").getPath()));
        assertEquals(1, AioTestApi.getMarkNumber(vpu));
        assertEquals(0, AioTestApi.clearTrackingConfig(vpu));
        assertEquals(0, AioTestApi.getMarkNumber(vpu));

        // With no calibration stored, the read returns a negative code; after writes to slots 0
        // and 1 it returns 9, and clearing makes it negative again.
        AioTestApi.clearCameraCalibration(vpu);
        assertTrue(AioTestApi.readCameraCalibration(vpu, "") < 0);
        assertEquals(0, AioTestApi.writeCameraCalibration(vpu, 0, "fx=1"));
        assertEquals(0, AioTestApi.writeCameraCalibration(vpu, 1, "fy=22"));
        assertEquals(9, AioTestApi.readCameraCalibration(vpu, ""));
        assertEquals(0, AioTestApi.clearCameraCalibration(vpu));
        assertTrue(AioTestApi.readCameraCalibration(vpu, "") < 0);

        // Feeding a rotation and a state for controller 2 through DeviceConnection lets
        // getTrackingPoseData report that controller: id 2, rotation component 2 equal to 1, and a
        // state of either rotation or pose tracked.
        DeviceConnection.internalUpdateControllerRotation(2, 0, 1, 0, 0);
        DeviceConnection.internalUpdateControllerState(2);
        AioTestApi.TrackInfo info = new AioTestApi.TrackInfo();
        assertEquals(0, AioTestApi.getTrackingPoseData(vpu, 2, info));
        assertEquals(2, info.mTrackId);
        assertEquals(1, info.mRotation[2], 0);
        assertTrue(info.mState == XTrackingInfo.TRACKING_ST_ROTATION_TRACKED
                || info.mState == XTrackingInfo.TRACKING_ST_POSE_TRACKED);
    }

    @Test
    public void factoryTestsRefuseWhatDoesNotFit() {
        // A zero context handle gives a zero VPU handle and a null serial number.
        assertEquals(0, AioTestApi.getVpuInstanceHandle(0));
        assertNull(AioTestApi.readVpuSN(0));
        // Slot 8 for IR LED calibration is rejected. For the BLE RF call, 39 as the last argument
        // passes and 40 fails.
        assertTrue(AioTestApi.writeIrLedCalibration(vpu, 8, "x") < 0);
        assertTrue(AioTestApi.setBleSocRf(vpu, true, 4, 100, 40) < 0);
        assertEquals(0, AioTestApi.setBleSocRf(vpu, true, 4, 100, 39));
        // A capture into a directory that does not exist, a missing config file, and track id 4
        // all return negative codes.
        assertTrue(AioTestApi.capture(vpu, tmp.getRoot().getPath() + "/absent/frame.raw", 10) < 0);
        assertTrue(AioTestApi.LoadTrackingConfig(vpu, "/absent.json") < 0);
        assertTrue(AioTestApi.getTrackingPoseData(vpu, 4, new AioTestApi.TrackInfo()) < 0);
    }
}
