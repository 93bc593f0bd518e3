/*
 * Exercises the logging helpers: LogCatHelper2 writing the app's log to one file from a chosen
 * level, LogCatHelper keeping one file per hour and pruning old ones on an hourly task, the level
 * gates of both helpers, and LogFile's BLE and USB counters. Tests that start a capture stop it in
 * finally, so a running capture does not carry into later tests. Files are written asynchronously,
 * so tests poll with HostPart.await and read through read(), which treats a missing file as empty.
 */
package com.beldetia.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import com.beldetia.HostPart;
import com.beldetia.sdk.XDeviceApi2;
import com.beldetia.utils.LogFile;
import com.beldetia.utils.ReflectUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** Logs. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setLogLevelWritesTheAppsLogFromThatLevel() {
        // Capture goes to <root>/Beldetia/TraceLog/Device_0000.log. With DEBUG as the level, debug
        // lines are kept and verbose lines are dropped.
        XDeviceApi2.setLogLevel(app, LogCatHelper2.DEBUG, tmp.getRoot().getPath());
        try {
            Log.v("LogsTest", "a verbose line");
            Log.d("LogsTest", "a debug line");
            File log = new File(tmp.getRoot(), "Beldetia/TraceLog/Device_0000.log");
            HostPart.await(() -> read(log).contains("a debug line"));
            // Each line has logcat's threadtime layout: MM-dd HH:mm:ss.SSS, pid, tid, the level
            // letter, then tag and message.
            assertTrue(read(log).matches("(?s).*\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} +\\d+ +\\d+ D LogsTest: a debug line.*"));
            assertFalse(read(log).contains("a verbose line"));
        } finally {
            LogCatHelper2.getInstance().stop();
        }
    }

    @Test
    public void aNewLogLevelTakesEffectWhileLogging() throws Exception {
        String path = tmp.getRoot().getPath();
        File log = new File(tmp.getRoot(), "Beldetia/TraceLog/Device_0000.log");
        XDeviceApi2.setLogLevel(app, LogCatHelper2.INFO, path);
        try {
            // Raising the level on a running capture has to take effect without a restart. The
            // info line is logged before the warning, so once the warning has arrived, the missing
            // info line shows it was filtered out rather than delayed.
            XDeviceApi2.setLogLevel(app, LogCatHelper2.WARN, path);
            Log.i("LogsTest", "an info line after WARN");
            Log.w("LogsTest", "a warning line after WARN");
            HostPart.await(() -> read(log).contains("a warning line after WARN"));
            assertFalse(read(log).contains("an info line after WARN"));

            XDeviceApi2.setLogLevel(app, LogCatHelper2.OFF, path);
            // After OFF there is no later line to wait for, so the test sleeps before and after
            // logging the error and then checks that it never reached the file.
            Thread.sleep(200);
            Log.e("LogsTest", "an error line after OFF");
            Thread.sleep(1000);
            assertFalse(read(log).contains("an error line after OFF"));
        } finally {
            LogCatHelper2.getInstance().stop();
        }
    }

    @Test
    public void logCatHelperKeepsHourlyFilesAndPrunesTheOldest() throws Exception {
        LogCatHelper.setContext(app, tmp.getRoot().getPath());
        LogCatHelper helper = LogCatHelper.getInstance();
        File dir = new File(tmp.getRoot(), "Beldetia/TraceLog");
        // Twelve older hourly files are created, hours 10 to 21 of one day, plus notes.txt, which
        // does not match the Device_0000_ pattern.
        for (int hour = 10; hour < 22; hour++) {
            assertTrue(new File(dir, "Device_0000_20260101" + hour + ".txt").createNewFile());
        }
        assertTrue(new File(dir, "notes.txt").createNewFile());
        helper.start();
        try {
            Log.i("LogsTest", "an hourly line");
            // The current hour's file is Device_0000_ followed by yyyyMMddHH in local time.
            String hour = new SimpleDateFormat("yyyyMMddHH").format(new Date());
            File file = new File(dir, "Device_0000_" + hour + ".txt");
            HostPart.await(() -> read(file).contains("I LogsTest: an hourly line"));
            // The hourly task is due at the top of the next hour.
            long hourStart = System.currentTimeMillis() / 3600000 * 3600000;
            // The task time lies within an hour of the current hour's start and falls exactly on
            // an hour boundary; at 14:20, for example, the start is 14:00, and the task time must
            // be a multiple of 3600000 ms no more than 3599999 ms away.
            assertEquals(hourStart, helper.task.scheduledExecutionTime(), 3600000 - 1);
            assertEquals(0, helper.task.scheduledExecutionTime() % 3600000);

            // An hour later: the task switches to that hour's file and prefix, and prunes.
            Object thread = ReflectUtil.getField(helper, "mLogRecordThread");
            Field prefix = thread.getClass().getDeclaredField("mLogcatFormatData");
            prefix.setAccessible(true);
            // The record thread's mLogcatFormatData is set to a stale prefix, so running the task
            // by hand has something to replace; afterwards, new lines must still reach the current
            // hour's file.
            prefix.set(thread, "01-01 00:");
            helper.task.run();
            Log.i("LogsTest", "the next hour's line");
            HostPart.await(() -> read(file).contains("I LogsTest: the next hour's line"));
            String[] left = dir.list();
            Arrays.sort(left);
            // Twelve old files, notes.txt and the current file make 14, and 11 remain. That means
            // the three oldest hourly files (hours 10 to 12) were pruned, the earliest survivor is
            // hour 13, and notes.txt, sorting last, is kept.
            assertEquals(11, left.length);
            assertEquals("Device_0000_2026010113.txt", left[0]);
            assertEquals("notes.txt", left[10]);
        } finally {
            helper.stop();
        }
    }

    @Test
    public void levelGatesPassWhatIsAtOrAboveTheirLevel() {
        // With WARN, LOGI is dropped and LOGW kept; OFF drops even LOGE; VERBOSE lets LOGV
        // through. That gives two records for gate1, the second at VERBOSE.
        LogCatHelper.setLevel(LogCatHelper.WARN);
        LogCatHelper.LOGI("gate1", "dropped");
        LogCatHelper.LOGW("gate1", "kept");
        LogCatHelper.setLevel(LogCatHelper.OFF);
        LogCatHelper.LOGE("gate1", "dropped");
        LogCatHelper.setLevel(LogCatHelper.VERBOSE);
        LogCatHelper.LOGV("gate1", "verbose");
        // The static level outlives this test, so it is set back to INFO.
        LogCatHelper.setLevel(LogCatHelper.INFO);
        assertEquals(2, ShadowLog.getLogsForTag("gate1").size());
        assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("gate1").get(1).type);

        // LogCatHelper2's gate is set through the instance. ERROR drops the warning and keeps the
        // error, which leaves one record for gate2.
        LogCatHelper2 helper2 = LogCatHelper2.getInstance(app);
        helper2.setLevel(LogCatHelper2.ERROR);
        LogCatHelper2.LOGW("gate2", "dropped");
        LogCatHelper2.LOGE("gate2", "kept");
        helper2.setLevel(LogCatHelper2.OFF);
        assertEquals(1, ShadowLog.getLogsForTag("gate2").size());
        // generateCmd builds a logcat command that silences every tag by default (*:s), uses
        // threadtime format, writes to the given file, and rotates over LOG_FILE_MAX_NUM files of
        // 10240 kB each.
        assertEquals("logcat *:s -v threadtime -f x.log -n " + LogCatHelper2.LOG_FILE_MAX_NUM + " -r 10240",
                helper2.generateCmd("x.log"));
    }

    @Test
    public void logFileCountsTheBlePacketsItLost() throws Exception {
        // Each 20-byte packet carries a 24-bit counter, big-endian, in bytes 11 to 13. The
        // sequence repeats fe, steps to ff, then jumps to 0x020102, skipping 0x020100 and
        // 0x020101.
        for (int cnt : new int[]{0x0200fe, 0x0200fe, 0x0200ff, 0x020102}) {
            byte[] packet = new byte[20];
            packet[11] = (byte) (cnt >> 16);
            packet[12] = (byte) (cnt >> 8);
            packet[13] = (byte) cnt;
            LogFile.writeByteBle("j18-ble.txt", packet);
        }
        LogFile.writeByteBle("j18-ble.txt", new byte[19]);
        String[] lines = read(new File(LogFile.basePath, "j18-ble.txt")).split("\n", -1);
        // Splitting with limit -1 gives four entries: three lines plus the empty tail after the
        // last newline. The repeated fe count and the 19-byte packet add no line.
        assertEquals(4, lines.length);
        assertEquals("000  00000   00200fe", lines[0]);
        assertTrue(lines[1].endsWith("00200ff"));
        // Going from ff to 0x020102 skips two counter values, which are reported as lost cnt:2.
        assertTrue(lines[2].endsWith("0020102  ===lost cnt:2=="));

        // Each writeUsb call appends a line with an increasing count. The first line shows 00 and
        // -0001 before count 0000001, and the last line, count 0000003, may end with a timeout
        // note in ms.
        LogFile.writeUsb();
        LogFile.writeUsb();
        LogFile.writeUsb();
        String usb = read(new File(LogFile.basePath, "log-usb.txt"));
        assertTrue(usb.startsWith("00  -0001   0000001\n"));
        assertTrue(usb.matches("(?s).*\n\\S+ +\\d+   0000003( =+ timeout \\d+ ms =+)?\n"));
    }

    /**
     * A missing file reads as empty, so polling can start before the helper has created the file;
     * any read error fails the test.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
