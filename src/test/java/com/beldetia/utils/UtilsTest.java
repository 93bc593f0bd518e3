/*
 * Robolectric tests of the utility classes and of two enum lookups. They cover byte writing in
 * both orders, a multimap of distinct values, string helpers, and reflection over private members
 * up the class chain. They also cover package lookups and enums found by number, with fallbacks
 * for unknown numbers.
 */
package com.beldetia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.pm.PackageManager;

import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XControllerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Utilities. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void bitConverterWritesBothByteOrders() {
        // Writing 0x01020384 at offset 1 with true gives 01 02 03 84 in bytes 1..4, which is
        // big-endian. Without the flag, writing at offset 5 gives 84 03 02 01 in bytes 5..8. The
        // float 1.0 written big-endian is the IEEE 754 pattern 3f 80 00 00.
        byte[] buf = new byte[9];
        BitConverter.write(buf, 1, 0x01020384, true);
        BitConverter.write(buf, 5, 0x01020384);
        assertArrayEquals(new byte[]{0, 1, 2, 3, (byte) 0x84, (byte) 0x84, 3, 2, 1}, buf);
        BitConverter.write(buf, 0, 1.0f, true);
        assertArrayEquals(new byte[]{0x3f, (byte) 0x80, 0, 0}, Arrays.copyOf(buf, 4));
    }

    @Test
    public void listMapKeepsDistinctValuesPerKey() {
        // Adding 1 twice keeps a single 1. Removing a value twice, or from an absent key, is
        // harmless. For an absent key, tryGet gives an empty list where get gives null.
        ListMap<String, Integer> map = new ListMap<>();
        map.add("a", 1);
        map.add("a", 1);
        map.add("a", 2);
        assertEquals(Arrays.asList(1, 2), map.get("a"));
        map.remove("a", 1);
        map.remove("a", 1);
        map.remove("b", 1);
        assertEquals(Arrays.asList(2), map.tryGet("a"));
        assertTrue(map.tryGet("b").isEmpty());
        assertNull(map.get("b"));
        assertFalse(map.containsKey("b"));
    }

    @Test
    public void stringUtilJoinsPadsAndFindsSpecialCharacters() {
        // Joining an empty array gives "", and padLeft leaves a string longer than the width
        // unchanged. Underscore, space, hyphen and CJK characters don't count as special, but '@'
        // does.
        assertEquals("1-b-3", StringUtil.join("-", new Object[]{1, "b", 3}));
        assertEquals("", StringUtil.join("-", new Object[0]));
        assertEquals("007", StringUtil.padLeft("7", 3, '0'));
        assertEquals("1234", StringUtil.padLeft("1234", 3, '0'));
        assertEquals("7..", StringUtil.padRight("7", 3, '.'));
        assertFalse(StringUtil.isConSpeCharacters("XHawk_0 控制器-1"));
        assertTrue(StringUtil.isConSpeCharacters("a@b"));
        assertTrue(StringUtil.isNullOrEmpty(""));
        assertFalse(StringUtil.isNullOrEmpty("x"));
    }

    /**
     * Base's members are private, so only reflection reaches them from Derived. Derived adds a
     * private constructor and a private static field.
     */
    static class Base {
        private int secret = 5;

        private String hidden(String s) {
            return "hidden " + s;
        }
    }

    static class Derived extends Base {
        private static final String NAME = "derived";

        private Derived() {
        }
    }

    @Test
    public void reflectUtilReachesPrivateMembersUpTheClassChain() {
        // newInstance reaches the private constructor, and invoke and getField find Base's private
        // members from a Derived instance. A static field is read by class name. An absent field
        // or class yields null, but an absent method throws.
        Object derived = ReflectUtil.newInstance(Derived.class.getName(), new Class[0], new Object[0]);
        assertTrue(derived instanceof Derived);
        assertEquals("hidden x", ReflectUtil.invoke(derived, "hidden", new Class[]{String.class}, new Object[]{"x"}));
        assertEquals(5, ReflectUtil.getField(derived, "secret"));
        assertEquals("derived", ReflectUtil.getField(Derived.class.getName(), "NAME"));
        assertNull(ReflectUtil.getField(Derived.class.getName(), "absent"));
        assertNull(ReflectUtil.newInstance("com.example.Absent", new Class[0], new Object[0]));
        try {
            ReflectUtil.invoke(derived, "absent");
            fail();
        } catch (RuntimeException expected) {
            // A missing method is reported as a RuntimeException.
        }
    }

    @Test
    public void systemUtilLooksUpPackages() {
        // The app's own package is found and an absent one is not. Metadata is null both for the
        // absent package and for the test application. checkPermission must agree with
        // PackageManager's own answer.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(SystemUtil.isAppInstalled(app, app.getPackageName()));
        assertFalse(SystemUtil.isAppInstalled(app, "com.example.absent"));
        assertNull(SystemUtil.getApplicationMetaData(app, "com.example.absent"));
        assertNull(SystemUtil.getApplicationMetaData(app));
        assertEquals(app.getPackageManager().checkPermission("android.permission.INTERNET", app.getPackageName())
                == PackageManager.PERMISSION_GRANTED, SystemUtil.checkPermission(app, "android.permission.INTERNET"));
    }

    @Test
    public void enumsAreFoundByValue() {
        // Unknown numbers fall back to a default: 99 gives ANDROID_DEFAULT and 7 gives UNKNOWN. A
        // new controller state has 6 axes and reports itself disconnected.
        assertEquals(LaunchMode.UNITY_ENGINE, LaunchMode.valueOf(3));
        assertEquals(LaunchMode.ANDROID_DEFAULT, LaunchMode.valueOf(99));
        assertEquals(DeviceVersion.XIM_AGIA, DeviceVersion.valueOf(0x5000));
        assertEquals(DeviceVersion.UNKNOWN, DeviceVersion.valueOf(7));
        XControllerState state = new XControllerState();
        assertEquals(6, state.getAxes().length);
        assertFalse(state.isConnected());
    }
}
