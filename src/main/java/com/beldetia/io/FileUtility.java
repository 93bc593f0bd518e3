package com.beldetia.io;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * File       : FileUtility.java
 * Description: This file should define some utility of file system.
 */
public class FileUtility {
    /** Class name */
    private final static String TAG = "FileUtility";

    /**
     * Create a file from asset.
     *
     * @param context   Application context
     * @param asset     Asset path
     * @param fullPath  File path
     * @param override  True if override the file existing
     * @return True if success
     */
    public static boolean createFileFromAsset(Context context, String asset, String fullPath, boolean override) {
        // Create empty file for read/write
        File file = createFile(fullPath, override);
        // createFile returns null when the file already exists and override is false, so nothing
        // is copied and the method returns false.
        if (file != null) {
            // Create successful
            byte[] buffer = null;
            int readCount = 0;
            InputStream is = null;
            try {
                // Open asset to read
                is = context.getAssets().open(asset);
                // The buffer is sized from available() and filled by a single read call.
                readCount = is.available();
                buffer = new byte[readCount];
                // Read all data
                is.read(buffer, 0, readCount);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                        is = null;
                    }
                    catch (Exception ex1) {
                        // Do nothing;
                    }
                }
            }
            FileOutputStream fos = null;
            try {
                // Save it to new file
                fos = new FileOutputStream(file);
                // If the asset could not be opened, buffer is still null, this write throws, and
                // the method returns false while the empty file created above remains.
                fos.write(buffer, 0, readCount);
                return true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (fos != null) {
                    try {
                        fos.close();
                        fos = null;
                    }
                    catch (Exception ex1) {
                        // Do nothing;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Read a file from assets.
     *
     * @param context   Application context
     * @param asset     Asset path
     * @return File bytes
     */
    public static byte[] getFileFromAsset(Context context, String asset) {
        byte[] buffer = null;
        InputStream is = null;
        try {
            // Open asset to read
            is = context.getAssets().open(asset);
            final int readCount = is.available();
            buffer = new byte[readCount];
            // Read all data
            is.read(buffer, 0, readCount);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any failure returns null instead of partially read bytes.
            buffer = null;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                }
                catch (Exception ex1) {
                    // Do nothing;
                }
            }
        }
        return buffer;
    }

    /**
     * Create a new file.
     *
     * @param fullPath  File path
     * @param override  Override flag
     * @return Output file if success to read or write.  Returns {@code null} if failure.
     */
    public static File createFile(String fullPath, boolean override) {
        File file = new File(fullPath);
        // With override set, an existing file is returned as is; createNewFile does not truncate
        // it, but a later FileOutputStream on it does.
        if (!file.exists() || override) {
            // Create parent directory
            File directory = file.getParentFile();
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    Log.e(TAG, "Create parent directory(" + directory.getPath() + ") failed");
                    return null;
                }
            }

            try {
                // Create new file
                file.createNewFile();
                return file;
            }
            catch (Exception ex) {
                // Creation failures are logged and end in a null return.
                Log.e(TAG, file.getPath());
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Check whether a file exists.
     *
     * @param fullPath  File path
     * @return True if exists
     */
    public static boolean exists(String fullPath) {
        return new File(fullPath).exists();
    }
}
