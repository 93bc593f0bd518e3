/*
 * Checks the link between the SDK and an OpService app installed in the test: what XDeviceApi2
 * reports to it after init, the status getters it forwards, and how the SDK answers op center
 * messages sent through OpService.sendMessage. Reports arrive as JSON strings in
 * opService.getReports(), which field() parses by index. setUp clears the static communicator and
 * attaches XHawk, and tearDown exits the SDK. The second test runs without installing the service,
 * to pin the getters' fallback values.
 */
package com.beldetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.beldetia.HostPart;
import com.beldetia.aio.opservice.OpService;
import com.beldetia.opcenter.OpCenterNativeApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The OpService app and the op center's messages. */
@RunWith(RobolectricTestRunner.class)
public class OpServiceTest {
    private Application app;
    private OpService opService;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        // A new app process: the communicator of an earlier test's app is gone.
        XDeviceApi2.mOpcCommunicator = null;
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        HostPart.attachXHawk(app);
    }

    @After
    public void tearDown() {
        HostPart.exitSdk();
    }

    @Test
    public void sdkReportsToTheOpServiceAndAnswersTheOpCenter() throws Exception {
        // The service is installed and given its server settings before init, so the getters below
        // read those values.
        opService = HostPart.installOpService(app);
        opService.setOpConsoleServerAddress("localhost:7000");
        opService.setBoundGameServer("localhost:7001", "game-1", "uuid-1", true);
        XDeviceApi2.init(app);
        // Init sends two reports asynchronously, hence the await: the first has mission_state
        // ended, and the second has type accessories.
        HostPart.await(() -> opService.getReports().size() == 2);
        assertTrue(opService.hasListener(pkg));
        assertEquals("ended", field(0, "mission_state"));
        assertEquals("accessories", field(1, "type"));

        assertEquals(OpService.VERSION_CODE, XDeviceApi2.getOpServiceVersionCode());
        assertTrue(XDeviceApi2.isOpConsoleServerConnected());
        assertEquals("localhost:7000", XDeviceApi2.getOpConsoleServerAddress());
        assertTrue(XDeviceApi2.hasBoundGameServer());
        assertTrue(XDeviceApi2.isBoundGameServerOnline());
        assertEquals("localhost:7001", XDeviceApi2.getBoundGameServerAddress());
        assertEquals("game-1", XDeviceApi2.getBoundGameServerGameID());
        assertEquals("uuid-1", XDeviceApi2.getBoundGameServerUUID());

        // QueryState is answered synchronously, because the third report is there as soon as
        // sendMessage returns; the mission stays ended.
        assertEquals(0, opService.sendMessage(pkg, "{\"type\":\"QueryState\"}"));
        assertEquals(3, opService.getReports().size());
        assertEquals(OpCenterNativeApi.MISSION_STATE_ENDED, OpCenterNativeApi.getMissionState());

        // begin_mission moves the state to running at once, while its report only arrives later.
        assertEquals(0, opService.sendMessage(pkg, "{\"type\":\"begin_mission\"}"));
        assertEquals(OpCenterNativeApi.MISSION_STATE_RUNNING, OpCenterNativeApi.getMissionState());
        HostPart.await(() -> opService.getReports().size() == 4);
        assertEquals("running", field(3, "mission_state"));
        // A second begin_mission is answered with the state.
        assertEquals(0, opService.sendMessage(pkg, "{\"type\":\"begin_mission\"}"));
        assertEquals("running", field(4, "mission_state"));

        // end_mission adds a sixth report, with state ended.
        assertEquals(0, opService.sendMessage(pkg, "{\"type\":\"end_mission\"}"));
        HostPart.await(() -> opService.getReports().size() == 6);
        assertEquals("ended", field(5, "mission_state"));

        // An unknown type, a missing type key, text that is not JSON, and null each give -1.
        assertEquals(-1, opService.sendMessage(pkg, "{\"type\":\"unknown\"}"));
        assertEquals(-1, opService.sendMessage(pkg, "{\"no_type\":1}"));
        assertEquals(-1, opService.sendMessage(pkg, "not json"));
        assertEquals(-1, opService.sendMessage(pkg, null));

        // exit removes the app's listener, and a second init and exit pair leaves no bound service
        // connection behind.
        XDeviceApi2.exit();
        assertFalse(opService.hasListener(pkg));
        XDeviceApi2.init(app);
        XDeviceApi2.exit();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void withoutTheOpServiceAppTheGettersGiveTheirFallbacks() {
        // Without the OpService package, getOpServiceVersionCode gives -1, the booleans are false
        // and the strings are empty.
        XDeviceApi2.init(app);
        assertEquals(-1, XDeviceApi2.getOpServiceVersionCode());
        assertFalse(XDeviceApi2.isOpConsoleServerConnected());
        assertEquals("", XDeviceApi2.getOpConsoleServerAddress());
        assertFalse(XDeviceApi2.hasBoundGameServer());
        assertEquals("", XDeviceApi2.getBoundGameServerUUID());
    }

    /**
     * Parses the report at the given index as JSON and returns the named string field; it throws
     * if the report or the field is absent.
     */
    private String field(int report, String name) throws Exception {
        List<String> reports = opService.getReports();
        return new JSONObject(reports.get(report)).getString(name);
    }
}
