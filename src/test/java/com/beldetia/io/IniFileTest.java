/*
 * Tests IniFile parsing, saving and loading, and IoTInfo's saving through it. Text lines go
 * through fromStringLines; a save to disk and a load into a fresh IniFile then show which keys and
 * values survive. Lookups use section and key, with an optional default.
 */
package com.beldetia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** INI settings and IoTInfo. */
@RunWith(RobolectricTestRunner.class)
public class IniFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedFileLoadsBackWithSectionsCommentsAndEquals() throws Exception {
        IniFile ini = new IniFile();
        // The ';' comment, the line without '=' and the blank line are all dropped; the value is
        // split at the first '=', so the address keeps its own '=' signs.
        ini.fromStringLines(Arrays.asList("; a comment=ignored", "[XHawk-0]",
                "Address=VID=0x1f3b,PID=0x1010", "no equals sign", ""));
        String path = new File(tmp.getRoot(), "dir/settings.ini").getPath();
        // Save creates the missing "dir" directory.
        assertTrue(ini.save(path));

        IniFile back = new IniFile();
        assertTrue(back.load(path));
        assertEquals("VID=0x1f3b,PID=0x1010", back.getItem("XHawk-0", "Address"));
        assertFalse(back.containsItem("XHawk-0", "; a comment"));
        assertFalse(back.containsItem("XHawk-0", "no equals sign"));
        assertEquals("none", back.getItem("Missing", "Address", "none"));
        assertFalse(back.load(tmp.getRoot() + "/absent.ini"));

        back.clear();
        // After clear, a lookup without a default gives "".
        assertEquals("", back.getItem("XHawk-0", "Address"));
    }

    @Test
    public void sectionlessKeysAndNewlinesSurviveASaveAndLoad() {
        IniFile ini = new IniFile();
        // Keys before the first section go to section "", and Display does not inherit them.
        ini.fromStringLines(Arrays.asList("Version=4", "Owner=lab-7", "[Display]", "Mode=vr",
                "[Network]", "Banner=Welcome\\nto lab 7"));
        String path = new File(tmp.getRoot(), "lab.ini").getPath();
        assertTrue(ini.save(path));
        IniFile back = new IniFile();
        assertTrue(back.load(path));
        assertEquals("4", back.getItem("", "Version"));
        assertEquals("lab-7", back.getItem("", "Owner"));
        assertFalse(back.containsItem("Display", "Version"));
        assertEquals("Welcome\nto lab 7", back.getItem("Network", "Banner"));
    }

    @Test
    public void iotInfoWritesEachSetInfoToItsFile() {
        IoTInfo.getInstance().setInfo(IoTInfo.Camera_INFO, "/dev/bus/usb/001/002");
        IniFile saved = new IniFile();
        assertTrue(saved.load(Environment.getExternalStorageDirectory().getPath() + "/Beldetia/IoTInfo.txt"));
        assertEquals("/dev/bus/usb/001/002", saved.getItem("", IoTInfo.Camera_INFO));
        // The Dongle key is still present with an empty value, so each save writes all four keys,
        // not only the one that was set.
        assertTrue(saved.containsItem("", IoTInfo.Dongle_INFO));
    }
}
