/*
 * Robolectric tests of the controller object. Each test starts the SDK on the test application and
 * takes a fresh context. It then drives a controller through naming, connecting, state updates,
 * power mode, pairing and the refusal of bad input. Controller input is pushed through
 * DeviceConnection's internal update calls, then committed with internalUpdateControllerState
 * before getControllerState reads it.
 */
package com.beldetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldetia.HostPart;
import com.beldetia.hardware.DeviceConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Controllers. */
@RunWith(RobolectricTestRunner.class)
public class XControllerTest {
    private XContext context;

    @Before
    public void setUp() {
        // init has to run before newContext. tearDown exits the SDK, which lets the next test's
        // init start again.
        XDeviceApi.init(RuntimeEnvironment.getApplication());
        context = XDeviceApi.newContext();
    }

    @After
    public void tearDown() {
        HostPart.exitSdk();
    }

    @Test
    public void controllerConnectsPairsAndReportsItsState() {
        // Controllers are looked up by index. The same index gives an equal object and a different
        // index does not. Index 3 is named "XCobra-3".
        XController controller = context.getController(3);
        assertEquals(controller, context.getController(3));
        assertNotEquals(controller, context.getController(2));
        assertEquals("XCobra-3", controller.getDeviceName());
        assertNotNull(controller.getSerialNumber());
        assertNotNull(controller.getModelName());
        assertNotNull(controller.getManufacturerName());
        assertNotNull(controller.getSoftwareRevision());
        assertNotNull(controller.getHardwareRevision());

        // A well-formed six-octet MAC address connects with result 0.
        assertEquals(0, controller.connectToAddress("A0:B1:C2:D3:E4:F5"));
        assertTrue(controller.isConnected());
        assertEquals(XDeviceApi.DEV_CONN_ST_CONNECTED, controller.getConnectState());
        // Button mask 0x2 is pushed for controller 3 and then committed, so the state read back
        // shows both the connection and the mask 0x2.
        DeviceConnection.internalUpdateControllerButtons(3, 0x2);
        DeviceConnection.internalUpdateControllerState(3);
        XControllerState state = new XControllerState();
        controller.getControllerState(state);
        assertTrue(state.isConnected());
        assertEquals(0x2, state.getButtonPressedMask());

        // Sleep and wakeup go through the handle-based action API on the controller's handle. The
        // power mode must change on sleep and come back to the recorded awake value on wakeup.
        int awake = controller.getPowerMode();
        XDeviceApi2.doAction(controller.mHandle, XDeviceApi2.XActions.kXAct_Sleep);
        assertNotEquals(awake, controller.getPowerMode());
        XDeviceApi2.doAction(controller.mHandle, XDeviceApi2.XActions.kXAct_Wakeup);
        assertEquals(awake, controller.getPowerMode());

        assertEquals(0, controller.pair());
        assertEquals(0, controller.disconnect());
        assertFalse(controller.isConnected());
        assertEquals(0, controller.unpair());
        // A second unpair, with nothing left paired, gives a negative result.
        assertTrue(controller.unpair() < 0);
    }

    @Test
    public void unknownControllersAndBadAddressesAreRefused() {
        // Index 4 is one past the last of the four controllers, so the lookup yields null.
        assertNull(context.getController(4));
        XController controller = context.getController(2);
        controller.disconnect();
        // A five-octet address and a null address are both refused with a negative result, and the
        // controller stays disconnected.
        assertTrue(controller.connectToAddress("A0:B1:C2:D3:E4") < 0);
        assertTrue(controller.connectToAddress(null) < 0);
        assertFalse(controller.isConnected());
    }
}
