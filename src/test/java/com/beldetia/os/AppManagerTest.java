package com.beldetia.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** J17: installed apps. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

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
    public void vrAppsAreListedByTheirPlatform() {
        Bundle gear = new Bundle();
        gear.putString("com.samsung.android.vr.application.mode", "vr_only");
        install("com.example.gear", gear);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.gear", app.getResources().getDrawable(
                app.getResources().getIdentifier("ex_background", "drawable", app.getPackageName()), null));
        install("com.example.cardboard", null, activity("com.google.unity.GoogleUnityActivity", null));
        install("com.example.unity", null, activity("com.example.Plain", null),
                activity("com.google.unity.GoogleUnityActivity", null));
        install("com.example.flat", null);

        AppManager manager = new AppManager(app);
        List<AppInfo> gearApps = manager.getVrAppInfoList(AppInfo.VR_PLATFORM_GEARVR);
        assertEquals(1, gearApps.size());
        assertEquals("com.example.gear", gearApps.get(0).mPackageName);
        assertEquals("gear", gearApps.get(0).mName);
        // Activities are listed only when asked for.
        assertEquals(0, manager.getVrAppInfoList(AppInfo.VR_PLATFORM_CARDBOARD).size());
        List<AppInfo> all = manager.getAppInfoList(PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES, null, null);
        int cardboard = 0;
        for (AppInfo info : all) {
            cardboard += info.mVrPlatform == AppInfo.VR_PLATFORM_CARDBOARD ? 1 : 0;
        }
        assertEquals(2, cardboard);
        assertTrue(all.size() >= 4);

        AppInfo gearApp = gearApps.get(0);
        assertEquals("com.example.gear_gear_Icon.png", gearApp.getFrontIconPath());
        assertTrue(new File(manager.mPersistentDataPath, gearApp.getIconPath()).length() > 0);
        assertEquals("", gearApp.getBackIconPath());
        gearApp.dispose();
        assertEquals("", gearApp.getIconPath());
    }
}
