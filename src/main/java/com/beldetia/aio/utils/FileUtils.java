/*
 * Reads a file into a caller-supplied buffer and copies one file to another, reporting failure
 * through return values instead of exceptions. Reading is a single read call, while copying goes
 * through buffered streams in 5 KB chunks.
 */
package com.beldetia.aio.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    static final String TAG = "FileUtils";

    /**
     * Returns the count from one read into stream, so a file longer than the buffer is cut to the
     * buffer's length. It returns -1 when the path is missing or is a directory, when the read
     * throws, or for an empty file read into a non-empty buffer.
     */
    public static int getFileContent(String sfilename, byte[] stream) {
        File file = new File(sfilename);
        int size = -1;
        if (!file.exists() || file.isDirectory()) {
            return size;
        }
        try (InputStream ins = new FileInputStream(file)) {
            size = ins.read(stream);
            Log.e(TAG, "size=" + size + "stream:" + stream[0] + ":" + stream[5] + ":" + stream[7]);
        } catch (FileNotFoundException ex) {
            Log.d(TAG, "The File doesn't not exist.");
        } catch (IOException ex) {
            Log.d(TAG, ex.getMessage());
        }
        return size;
    }

    /**
     * Overwrites newPath with the bytes of oldPath, since append is false. Returns false if
     * opening, reading or writing throws, and newPath may then be left partly written.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        FileOutputStream fs = null;
        FileInputStream inStream = null;
        BufferedOutputStream outbos = null;
        BufferedInputStream inbis = null;
        boolean success = true;
        try {
            int byteread = 0; // 读取的字节数
            inStream = new FileInputStream(oldPath); // 读入原文件
            inbis = new BufferedInputStream(inStream);
            fs = new FileOutputStream(newPath, false);
            outbos = new BufferedOutputStream(fs);
            byte[] buffer = new byte[1024 * 5];
            // read returns -1 only at end of file. Each pass writes just byteread bytes, so the
            // stale tail of the 5120-byte buffer after the last chunk is never copied.
            while ((byteread = inbis.read(buffer)) != -1) {
                outbos.write(buffer, 0, byteread);
            }
            outbos.flush();
            inbis.close();
            outbos.close();
            fs.close();
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            try {
                if (inStream != null) inStream.close();
                if (fs != null) fs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

}
