/*
 * Wraps one installed package: its label, its icon as a bitmap, and VR platform flags read from
 * application and activity meta-data, plus front and back icons for apps flagged
 * VR_PLATFORM_DAYDREAM. The icon getters write these bitmaps as PNG files under the manager's
 * persistent data path and return the file names. The manager supplies the PackageManager, Context
 * and that path, so it must have been built with a non-null context. dispose recycles the bitmaps,
 * after which every path getter returns an empty string.
 */
package com.beldetia.os;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("DefaultFileTemplate")
public  class AppInfo {

    /**
     * Can run with cardboard platform.
     */
    public static final int VR_PLATFORM_CARDBOARD = 0x1;
    
    /**
     * Can run with gear platform.
     */
    public static final int VR_PLATFORM_GEARVR    = 0x2;
    
    /**
     * Can run with daydream platform.
     */
    public static final int VR_PLATFORM_DAYDREAM  = 0x4;
    
    protected AppManager  mManager;
    protected String      mPackageName;
    protected PackageInfo mPackageInfo;
    protected String      mName;
    protected Drawable    mIcon;
    protected Bitmap      mIconBm;
    
    /**
     * VR platform flags.
     */
    protected int mVrPlatform;

    /**
     * Set only for a VR_PLATFORM_DAYDREAM app; otherwise null, and getFrontIconPath then falls
     * back to the main icon.
     */
    protected Drawable mFrontIcon;
    protected Bitmap   mFrontIconBm;
    protected Drawable mBackIcon;
    protected Bitmap   mBackIconBm;
    
    @SuppressWarnings("ComparisonToPrimitiveBoolean")
    public AppInfo(AppManager manager, PackageInfo packageInfo) {
        mManager = manager;
        mPackageInfo = packageInfo;
        // With a null PackageInfo every field but the manager stays null or zero.
        if(mPackageInfo != null) {
            Bundle metaData = mPackageInfo.applicationInfo.metaData;
            mPackageName = mPackageInfo.packageName;
            mName = (String)mPackageInfo.applicationInfo.loadLabel(mManager.mPackageManager);
            mIcon = mManager.mPackageManager.getApplicationIcon(mPackageInfo.applicationInfo);
            mIconBm = drawable2Bitmap(mIcon);
            
            // The constructor sets at most one flag: a GearVR match skips the activity scan, and
            // the scan stops at its first Cardboard or Daydream match.
            mVrPlatform = 0;
            
            // Check GearVR platform.
            if(mVrPlatform == 0 && metaData != null) {
                String mode = metaData.getString("com.samsung.android.vr.application.mode", "");
                // Any other value, or a missing key, leaves the flag clear.
                if("vr_only".equals(mode)) {
                    mVrPlatform |= VR_PLATFORM_GEARVR;
                }
            }
            
            // Check Cardboard and Daydream platforms.
            if(mVrPlatform == 0 && mPackageInfo.activities != null && mPackageInfo.activities.length != 0) {
                for (ActivityInfo activity : mPackageInfo.activities) {
                    if ("com.google.unity.GoogleUnityActivity".equals(activity.name)) {
                        mVrPlatform |= VR_PLATFORM_CARDBOARD;
                        // This returns from the constructor, so a Cardboard app gets no front or
                        // back icon; every other field is already set by now.
                        return;
                    }
                    
                    metaData = activity.metaData;
                    if (metaData != null && metaData.get("com.google.android.vr.icon") != null) {
                        mVrPlatform |= VR_PLATFORM_DAYDREAM;
                        
                        // The first activity that carries the icon key supplies both icons, as
                        // resource ids of the app. The background key may be absent, which leaves
                        // its bitmap null.
                        mFrontIcon = mManager.mPackageManager.getDrawable(mPackageName, metaData.getInt("com.google.android.vr.icon"), mPackageInfo.applicationInfo);
                        mFrontIconBm = drawable2Bitmap(mFrontIcon);
                        
                        mBackIcon = mManager.mPackageManager.getDrawable(mPackageName, metaData.getInt("com.google.android.vr.icon_background"), mPackageInfo.applicationInfo);
                        mBackIconBm = drawable2Bitmap(mBackIcon);
                        
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Convert drawable resource to bitmap.
     *
     * @param drawable
     *          Drawable resource.
     *
     * @return Bitmap object.
     */
    public static Bitmap drawable2Bitmap(Drawable drawable){
        if(drawable instanceof BitmapDrawable){
            return ((BitmapDrawable)drawable).getBitmap();
        }
        else if(drawable instanceof NinePatchDrawable){
            // A nine-patch is drawn onto a new bitmap at its intrinsic size, with an alpha channel
            // (ARGB_8888) unless it reports itself opaque, in which case the smaller RGB_565 is
            // used.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                                                drawable.getOpacity() != android.graphics.PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                                     drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        else{
            // Any other drawable type, such as a vector or layered icon, yields null, which the
            // path getters turn into an empty string.
            return null;
        }
    }
    
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void saveBitmap(String directory, String fileName, Bitmap b, boolean overwrite) throws IOException {
        FileOutputStream fout = null;
        
        try {

            File dir = new File(directory);
            if(!dir.exists()) {
                dir.mkdirs();
            }

            String filePath = directory + "/" + fileName;
            // With overwrite false an existing file is left untouched, so the first bitmap saved
            // under a name stays in place.
            if(!overwrite) {
                File file = new File(filePath);
                if(file.exists()) {
                    return;
                }
            }

            fout = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        
        // PNG is lossless, so the quality argument 100 does not change the output.
        b.compress(Bitmap.CompressFormat.PNG, 100, fout);
        
        try {
            if (fout != null)
                fout.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        try {
            if (fout != null)
                fout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public String getBitmapPath(String suffix, Bitmap b) {
        if(b == null) {
            return "";
        }
        
        // For example, package "com.example.game", label "Space/Run" and suffix "Icon" give
        // "com.example.game_Space/Run_Icon.png". The next line turns this into
        // "com.example.game_Space_Run_Icon.png", since a slash would name a subdirectory.
        String fileName = mPackageName + "_" + mName + "_" + suffix + ".png";
        fileName = fileName.replace("/", "_");
        try {
            saveBitmap(mManager.mPersistentDataPath, fileName, b, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns only the file name, relative to the manager's persistent data path, and returns
        // it even when the save failed.
        return fileName;
    }
    
    public String getIconPath() {
        return getBitmapPath("Icon", mIconBm);
    }

    public String getFrontIconPath() {
        if (mFrontIconBm == null) {
            return getIconPath();
        } else {
            return getBitmapPath("FrontIcon", mFrontIconBm);
        }
    }

    /**
     * Returns an empty string when the app has no background icon.
     */
    public String getBackIconPath() {
        return getBitmapPath("BackIcon", mBackIconBm);
    }

    public void startActivity() {
        // getLaunchIntentForPackage returns null for a package with no launcher activity, which
        // has nothing to start.
        Intent intent = mManager.mPackageManager.getLaunchIntentForPackage(mPackageName);
        if (intent != null) {
            mManager.mContext.startActivity(intent);
        }
    }
    
    /**
     * After this the bitmaps must not be drawn; the fields are nulled so each one is recycled at
     * most once.
     */
    public void dispose() {
        if(mIconBm != null) {
            mIconBm.recycle();
            mIconBm = null;
        }

        if(mFrontIconBm != null) {
            mFrontIconBm.recycle();
            mFrontIconBm = null;
        }

        if(mBackIconBm != null) {
            mBackIconBm.recycle();
            mBackIconBm = null;
        }
    }
    
}
