/*
 * Verifies that AppManager sorts installed packages into VR platforms by what their manifests
 * carry, using Robolectric's shadow package manager to install fake packages. The install helper
 * builds a PackageInfo whose label is the last segment of the package name and links each given
 * activity back to it. The test then checks the per-platform lists, icon file names and paths, and
 * that launching, saving and disposing an AppInfo behave as asserted.
 */
package com.beldetia.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Installed apps. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs a fake package whose label is the text after the last dot, so com.example.gear
     * gives gear, which later shows up as mName; each activity shares the package's
     * ApplicationInfo, so app-level data can be reached from it.
     */
    private PackageInfo install(String packageName, Bundle metaData, ActivityInfo... activities) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        info.applicationInfo.metaData = metaData;
        for (ActivityInfo activity : activities) {
            activity.packageName = packageName;
            activity.applicationInfo = info.applicationInfo;
        }
        // An empty varargs array becomes null, which is the form a package with no activities
        // takes, so the gear and flat packages exercise that case.
        info.activities = activities.length == 0 ? null : activities;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    private static ActivityInfo activity(String name, Bundle metaData) {
        ActivityInfo activity = new ActivityInfo();
        activity.name = name;
        activity.metaData = metaData;
        return activity;
    }

    @Test
    public void vrAppsAreListedByTheirPlatform() throws Exception {
        Bundle gear = new Bundle();
        // Application-level meta-data under this key is what places the gear package in the Gear
        // VR list.
        gear.putString("com.samsung.android.vr.application.mode", "vr_only");
        install("com.example.gear", gear);
        Drawable icon = app.getResources().getDrawable(
                app.getResources().getIdentifier("ex_background", "drawable", app.getPackageName()), null);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.gear", icon);
        // A GoogleUnityActivity counts a package as Cardboard whether it is the only activity or
        // the second, which gives the Cardboard count of 2 below.
        install("com.example.cardboard", null, activity("com.google.unity.GoogleUnityActivity", null));
        install("com.example.unity", null, activity("com.example.Plain", null),
                activity("com.google.unity.GoogleUnityActivity", null));
        Bundle daydream = new Bundle();
        // Activity meta-data naming an icon resource marks the daydream package; the resource id
        // is mapped to the drawable so that the icon can be loaded and saved.
        daydream.putInt("com.google.android.vr.icon", 0x7f020001);
        install("com.example.daydream", null, activity("com.example.Plain", null), activity("com.example.Vr", daydream));
        shadowOf(app.getPackageManager()).addDrawableResolution("com.example.daydream", 0x7f020001, icon);
        // With no meta-data and no activities, this package is in none of the three VR lists, yet
        // it counts toward the full list.
        install("com.example.flat", null);

        AppManager manager = new AppManager(app);
        List<AppInfo> gearApps = manager.getVrAppInfoList(AppInfo.VR_PLATFORM_GEARVR);
        assertEquals(1, gearApps.size());
        assertEquals("com.example.gear", gearApps.get(0).mPackageName);
        assertEquals("gear", gearApps.get(0).mName);
        assertEquals(2, manager.getVrAppInfoList(AppInfo.VR_PLATFORM_CARDBOARD).size());
        List<AppInfo> daydreamApps = manager.getVrAppInfoList(AppInfo.VR_PLATFORM_DAYDREAM);
        assertEquals(1, daydreamApps.size());
        // Icon file names follow package_label_kind.png. Daydream gets a front icon, and neither
        // app has a back icon, so both back paths are empty strings.
        assertEquals("com.example.daydream_daydream_FrontIcon.png", daydreamApps.get(0).getFrontIconPath());
        assertEquals("", daydreamApps.get(0).getBackIconPath());
        // The full list is checked with a floor of five rather than an exact count, since packages
        // other than the five fake ones may also be installed.
        assertTrue(manager.getAppInfoList(null).size() >= 5);

        AppInfo gearApp = gearApps.get(0);
        assertEquals("com.example.gear_gear_Icon.png", gearApp.getFrontIconPath());
        // The Gear icon is saved as a file with nonzero length under mPersistentDataPath.
        assertTrue(new File(manager.mPersistentDataPath, gearApp.getIconPath()).length() > 0);
        assertEquals("", gearApp.getBackIconPath());
        // Nothing to launch, and a file that can't be opened, are no crash.
        gearApp.startActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The output directory passed here is the icon file's own path, which is a regular file,
        // so the write cannot open its target.
        gearApp.saveBitmap(manager.mPersistentDataPath + "/" + gearApp.getIconPath(), "x.png", gearApp.mIconBm, true);
        gearApp.dispose();
        // After dispose, getIconPath returns an empty string.
        assertEquals("", gearApp.getIconPath());
    }
}
