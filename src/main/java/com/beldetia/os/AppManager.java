/*
 * Lists installed packages as AppInfo objects, holding the Context, PackageManager and persistent
 * data path those objects read. Filtering happens in two stages. onFilter sees the raw PackageInfo
 * before any label or icon is loaded, and onSubmit sees the built AppInfo, which is disposed when
 * rejected. getVrAppInfoList uses the second stage to keep apps by their VR platform flags.
 */
package com.beldetia.os;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("DefaultFileTemplate")
public class AppManager {

    /**
     * Application filter interface.
     */
    public interface AppInfoFilter {
        
        boolean onFilter(PackageInfo pi);
        
        boolean onSubmit(AppInfo appInfo);

    }
    
    private static final String TAG = AppManager.class.getSimpleName();
    
    protected Context        mContext;
    protected PackageManager mPackageManager;
    protected String         mPersistentDataPath;
    
    public AppManager(Context context) {
        mContext = context;

        // With a null context the other fields stay null, and every getAppInfoList call returns
        // the given list unchanged, or a new empty one.
        if(mContext == null) {
            return;
        }

        mPackageManager = mContext.getPackageManager();
        mPersistentDataPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + mContext.getPackageName() + "/files";
        Log.i(TAG, "AppManager is initialized successfully:mPersistentDataPath=" + mPersistentDataPath);
    }

    public List<AppInfo> getAppInfoList(int flags, AppInfoFilter filter, List<AppInfo> result) {
        // A caller's list is appended to and returned, so several queries can share one list.
        if(result == null) {
            result = new ArrayList<AppInfo>();
        }

        if(mPackageManager != null) {
            List<PackageInfo> pkgList = mPackageManager.getInstalledPackages(flags);
            if(filter == null) {
                for(PackageInfo p : pkgList) {
                    result.add(new AppInfo(this, p));
                }
            }
            else {
                for(PackageInfo p : pkgList) {
                    if(filter.onFilter(p)) {
                        AppInfo appInfo = new AppInfo(this, p);
                        if(filter.onSubmit(appInfo)) {
                            result.add(appInfo);
                        }
                        else {
                            appInfo.dispose();
                        }
                    }
                }
            }
            
        }
        
        return result;
    }
    
    public List<AppInfo> getAppInfoList(AppInfoFilter filter) {
        return getAppInfoList(PackageManager.GET_META_DATA, filter, null);
    }
    
    /**
     * Keeps apps whose flags share a bit with the mask. For example, VR_PLATFORM_CARDBOARD |
     * VR_PLATFORM_DAYDREAM is 5, so an app flagged VR_PLATFORM_GEARVR (2) gives 2 & 5 = 0 and is
     * dropped.
     */
    public List<AppInfo> getVrAppInfoList(final int vrPlatformMask) {
        // Cardboard and Daydream apps are found by their activities.
        return getAppInfoList(PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES, new AppInfoFilter() {
            @Override
            public boolean onFilter(PackageInfo pi) {
                return true;
            }
            
            @Override
            public boolean onSubmit(AppInfo appInfo) {
                return (appInfo.mVrPlatform & vrPlatformMask) != 0;
            }
        }, null);
    }
}
