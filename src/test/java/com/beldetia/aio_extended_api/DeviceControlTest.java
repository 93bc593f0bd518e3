/*
 * Robolectric tests of box control: LED colours posted by DeviceControl, the FactoryTestApi LED
 * and fan tests, and the file and command helpers in SystemUtil and FileUtils. The LED tests read
 * the app's notifications through the shadow NotificationManager. The command checks count child
 * processes and run the main looper through HostPart.await. Every file these tests touch lives
 * under the temporary folder.
 */
package com.beldetia.aio_extended_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;

import com.beldetia.HostPart;
import com.beldetia.aio.utils.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Box control. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards, so files written in one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rgbSetPostsTheColourAsALightNotification() {
        Application app = RuntimeEnvironment.getApplication();
        // These two checks fail early if the build's package name or the ex_background drawable is
        // not visible to the test.
        assertEquals("com.beldetia.xdevice_api", app.getPackageName());
        assertEquals("ex_background", app.getResources().getResourceEntryName(
                app.getResources().getIdentifier("ex_background", "drawable", app.getPackageName())));

        DeviceControl.rgbSet(app, DeviceControl.GREEN);
        // Two calls leave a single notification, so the second call replaces the first, and its
        // colour, BLUE, is the one left.
        DeviceControl.rgbSet(app, DeviceControl.BLUE);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(DeviceControl.BLUE, notification.ledARGB);
        // Masking with 0x8000 checks only that one bit and ignores the other flags.
        assertEquals(0x8000, notification.flags & 0x8000);
    }

    @Test
    public void factoryTestsCycleTheLedAndRestartTheFan() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        FactoryTestApi tests = FactoryTestApi.getInstance();
        assertTrue(tests.rgbledtest_start(app));
        // The first LED colour may be posted after the call returns, so the test runs the main
        // looper until one notification exists, then expects RED.
        HostPart.await(() -> shadowOf(manager).size() == 1);
        assertEquals(DeviceControl.RED, shadowOf(manager).getNotification(0).ledARGB);
        assertTrue(tests.rgbledtest_stop(app));

        assertTrue(tests.fantest_start());
        assertTrue(tests.fantest_stop());
        // The second start must succeed after a stop, so the fan test can be restarted.
        assertTrue(tests.fantest_start());
        assertTrue(tests.fantest_stop());
    }

    @Test
    public void filesAndCommandsOfTheBox() throws Exception {
        File file = tmp.newFile("pwm");
        SystemUtil.write(file.getPath(), "250");
        // The second write replaces the first: the file then holds "12", so getFileContent returns
        // 2 and the first byte is '1'.
        SystemUtil.write(file.getPath(), "12");
        byte[] content = new byte[8];
        assertEquals(2, FileUtils.getFileContent(file.getPath(), content));
        assertEquals('1', content[0]);
        // A directory path cannot be read as a file and gives -1.
        assertEquals(-1, FileUtils.getFileContent(tmp.getRoot().getPath(), content));
        File copy = new File(tmp.getRoot(), "copy");
        assertTrue(FileUtils.copyFile(file.getPath(), copy.getPath()));
        // A length of 2 shows that all of "12" was copied.
        assertEquals(2, copy.length());
        assertFalse(FileUtils.copyFile(tmp.getRoot() + "/absent", copy.getPath()));

        // A command leaves no process behind, and one that prints more than a pipe holds ends.
        long children = ProcessHandle.current().children().count();
        // The test expects exit code 0 even though the output exceeds the pipe, so the helper must
        // drain the output while the command runs.
        assertEquals(0, SystemUtil.execCommand("head -c 100000 /dev/zero", 5000));
        // A child leaves the process list only after it is reaped, which may come later, so the
        // test polls rather than checking once.
        HostPart.await(() -> ProcessHandle.current().children().count() <= children);
        // The command is also written to its own input: this one reads its ten characters.
        assertEquals(0, SystemUtil.execCommand("head -c 10", 5000));
        // A command that outlives its 100 ms limit gives -1.
        assertEquals(-1, SystemUtil.execCommand("sleep 5", 100));
        // This command ends without reading its input, which is longer than a pipe takes.
        StringBuilder touch = new StringBuilder("touch");
        // Each argument is at least 11 characters with its space, so 2000 of them make a command
        // line of over 22,000 characters.
        for (int i = 0; i < 2000; i++) {
            touch.append(' ').append(tmp.getRoot()).append("/touched-").append(i);
        }
        assertEquals(0, SystemUtil.execCommand(touch.toString(), 5000));
        // The last file existing shows that the whole command line reached the command.
        assertTrue(new File(tmp.getRoot(), "touched-1999").exists());
    }
}
