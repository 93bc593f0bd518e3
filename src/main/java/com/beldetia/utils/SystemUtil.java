/*
 * Static helpers built on an Android Context: a cached check for an su binary in fixed system
 * directories, lookups of package presence and meta-data, a permission check for the calling app,
 * a dialog with optional OK and Cancel buttons, and opening a URI with a view intent. Only the
 * root check keeps state, in a static tri-state cache that is filled on the first call and reused
 * for the rest of the process.
 */
package com.beldetia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class SystemUtil {
    /**
     * Tri-state values for the root cache: 1 found, 0 not found, -1 not yet probed.
     */
    private final static int
        kSystemRootStateEnable = 1,
        kSystemRootStateDisable = 0,
        kSystemRootStateUnknow = -1;

    /**
     * Only isRooted writes this, and it never resets it to -1 once it holds 0 or 1.
     */
    private static int sSystemRootState = kSystemRootStateUnknow;

    /**
     * 检测手机当前是否为root权限
     **/
    public static boolean isRooted() {
        // A cached answer skips the file-system probe entirely.
        if (sSystemRootState == kSystemRootStateEnable) {
            return true;
        } else if (sSystemRootState == kSystemRootStateDisable) {
            return false;
        }
        String binPath = "/system/bin/";
        String xBinPath = "/system/xbin/";
        String sbinPath = "/system/sbin/";
        String suPath = "/sbin/";
        String vendsuPath = "/vendor/bin/";
        String[] paths = {binPath, xBinPath, sbinPath, suPath, vendsuPath};
        try {
            // Paths are tried in order and the first existing su file caches true; for example, if
            // /system/xbin/su exists, the loop stops at the second entry.
            for (String path : paths) {
                if ((new File(path + "su")).exists()) {
                    sSystemRootState = kSystemRootStateEnable;
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // Reached when no path has su or when a check threw, for example a SecurityException; both
        // cases are cached as false.
        sSystemRootState = kSystemRootStateDisable;
        return false;
    }
    public static boolean isAppInstalled(Context doCont, String appPkgName) {
        PackageManager packageManager = doCont.getPackageManager();
        // Starts true and is cleared only by NameNotFoundException; any other exception propagates
        // to the caller.
        boolean bExist = true;
        try {
            packageManager.getPackageInfo(appPkgName,
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            bExist = false;
        }
        return bExist;
    }
    public static Bundle getApplicationMetaData(Context doCont) {
        // Passing null makes the two-argument overload fall back to this app's own package.
        return getApplicationMetaData(doCont,null);
    }
    public static Bundle getApplicationMetaData(Context doCont, String appPkgName) {
        PackageManager doPackageManager = doCont.getPackageManager();
        if(StringUtil.isNullOrEmpty(appPkgName)){
            appPkgName = doCont.getPackageName(); //默认获取当前App元数据。
        }
        try {
            // GET_META_DATA is needed for metaData to be filled; null is returned both for an
            // unknown package and for an app without meta-data.
            ApplicationInfo appInfo = doPackageManager.getApplicationInfo(
                    appPkgName ,
                    PackageManager.GET_META_DATA);
            return appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    public static boolean checkPermission(Context doCont,String aPermission) {
        PackageManager pm = doCont.getPackageManager();
        // The check uses this app's own package name, so the result says whether this app holds
        // aPermission.
        return PackageManager.PERMISSION_GRANTED ==
                pm.checkPermission(aPermission, doCont.getPackageName());
    }
    public static void showMessageBox(Context context,String msg,String title, String okText, final Runnable onClickOk, String cancelText, final Runnable onClickCancel) {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
        aBuilder.setTitle(title);
        aBuilder.setMessage(msg);
        // A button is added only when its Runnable is non-null and its label is otherwise ignored,
        // so two null callbacks give a dialog with no buttons.
        if(onClickOk!=null) {
            aBuilder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onClickOk.run();
                }
            });
        }
        if(onClickCancel!=null) {
            aBuilder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onClickCancel.run();
                }
            });
        }
        aBuilder.show();
    }
    public static void openUrl(Context context,String url){
        // Uri.parse does not validate the string; startActivity throws ActivityNotFoundException
        // when no app handles ACTION_VIEW for the URI.
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW,uri);
        context.startActivity(it);
    }
}
