/*
 * Appends text to named files under basePath, keeping one open stream per name in a shared node
 * list, and logs per-name packet timing. writeStr opens, or recreates, a file the first time a
 * name is seen and starts a one-second timer that turns each node's sample count into an fps
 * value. writeUsb and writeByteBle build one line per sample from that node state and hand it to
 * writeStr, and save closes the streams. Lookups, additions and the timer pass take sNodeLock.
 */
package com.beldetia.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Writes a message log to the public folder(/sdcard/Beldetia/Debug/).
 */
public class LogFile {
    public static String TAG = "DebugFile";
    /**
     * Computed once when the class loads; each name is appended to it, so a name with slashes
     * creates subdirectories.
     */
    public static String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Beldetia/Debug/";

    protected static Object sNodeLock = new Object();
    protected static List<Node> nodeList = new ArrayList<Node>();
    protected static Timer mFpsTimer = null;
    protected static void addNode(Node node) {
        synchronized (sNodeLock) {
            nodeList.add(node);
        }
    }

    protected static Node getNode(String name) {
        synchronized (sNodeLock) {
            for (Node n : nodeList) {
                if (name != null && n.name.equals(name)) {
                    return n;
                }
            }
            return null;
        }
    }

    /**
     * Runs on the timer thread once a second: fps becomes the number of samples counted since the
     * previous tick, e.g. 48 setCnt or addCnt calls in that second give fps 48.
     */
    protected static TimerTask mFpsTimerTask = new TimerTask() {
        @Override
        public void run() {
            synchronized (sNodeLock) {
                for (Node n : nodeList) {
                    if (n != null) {
                        n.updateFps();
                    }
                }
            }
        }
    };

    /**
     * The node of name; the first call makes it through writeStr, so the first sample is logged as
     * the first.
     */
    protected static Node getSampleNode(String name) {
        // If writeStr could not create the file, no node was added and this returns null; the
        // callers then log a bare newline.
        Node node = getNode(name);
        if (node == null) {
            writeStr(name, "");
            node = getNode(name);
        }
        return node;
    }

    protected static FileOutputStream getNodeFile(String name) {
        synchronized (sNodeLock) {
            for (Node n : nodeList) {
                if (n.name != null && n.name.equals(name)) {
                    return n.fos;
                }
            }
            return null;
        }
    }

    /**
     * Nodes stay in the list after their streams close, and an IOException from one close ends the
     * loop and reaches save, which prints it.
     */
    protected static void closeAll() throws IOException {
        for (Node n : nodeList) {
            if (n.fos != null) {
                n.fos.close();
            }
        }
    }


    protected static class Node {
        public String name;
        public FileOutputStream fos;

        /**
         * -1 marks a node with no sample yet; writeUsb and writeByteBle take their first-sample
         * branch on it.
         */
        int lastCnt = -1;
        public long lastTime = -1;
        public int fCount = 0;  // frames count
        public int fps = -1; // frames per second

        public Node(String fileName, FileOutputStream fileOutputStream) {
            name = fileName;
            fos = fileOutputStream;
        }

        public void setTime(long time) {
            lastTime = time;
        }

        public void setCnt(int cnt) {
            lastCnt = cnt;
            fCount++;
        }

        public void addCnt() {
            lastCnt++;
            fCount++;
        }

        public void updateFps() {
            fps = fCount;
            fCount = 0;
        }

        /**
         * True only when the new counter is exactly one above the last, e.g. last 0x10 and current
         * 0x11.
         */
        public boolean checkCnt(int currentCnt) {
            if (currentCnt == lastCnt + 1) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    public static void writeStr(String name, String msg) {
        try {
            if (name == null) {
                Log.e(TAG, "error name is null");
                return;
            }
            FileOutputStream fos = getNodeFile(name);
            if (fos == null) {
                // First write for this name: any existing file is deleted and recreated, so each
                // run starts empty, and the new stream is registered as a node for later writes.
                File file = new File(basePath + name);
                File dir = file.getParentFile();
                // When the directory cannot be made, no node is added, so getSampleNode returns
                // null for this name.
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.e(TAG, "Create parent directory failed.");
                    return;
                }
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                file.setWritable(true);
                fos = new FileOutputStream(file);
                addNode(new Node(name, fos));
            }
            // Created once on the first writeStr; it first fires after 1000 ms and then every 1000
            // ms.
            if (mFpsTimer == null) {
                mFpsTimer = new Timer("FPS Count Timer");
                mFpsTimer.schedule(mFpsTimerTask, 1000, 1000);
            }
            if (fos != null) {
                fos.flush();
                fos.write(msg.getBytes());
                // sync forces each write to the storage device, so lines survive a crash at the
                // cost of one disk sync per line; getBytes uses the platform default charset.
                fos.getFD().sync();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public static void writeUsb() {
        Node node = getSampleNode("log-usb.txt");

        String msg = "";

        if (node != null) {
            if (node.lastCnt == -1)
            {
                // setCnt(0) then addCnt leave lastCnt at 1 and fCount at 2, so the first line
                // shows 00, the current fps and counter 0000001.
                node.setCnt(0);
                node.addCnt();
                node.setTime(System.currentTimeMillis());

                msg += String.format("%02d  %05d   %07x", 0, node.fps, node.lastCnt);

            }
            else {
                long time = System.currentTimeMillis() - node.lastTime;
                node.addCnt();
                node.setTime(System.currentTimeMillis());
                // A gap over 20 ms adds a timeout marker, e.g. fps 50, 25 ms and counter 0x1a give
                // "050  00025   000001a ===== timeout 025 ms =====".
                if (time > 20)
                    msg += String.format("%03d  %05d   %07x ===== timeout %03d ms =====", node.fps, time, node.lastCnt, time);
                else
                    msg += String.format("%03d  %05d   %07x", node.fps, time, node.lastCnt);
            }

        }

        msg += "\n";

        writeStr("log-usb.txt", msg);
    }



    public static void writeByteBle(String name, byte[] data) {
        // The counter is read from bytes 11 to 13, and anything under 20 bytes is dropped without
        // a line.
        if (data == null || data.length < 20) {
            return;
        }

        // Bytes 11 to 13 form a 24-bit big-endian counter, and each part is masked after shifting
        // so a negative byte's sign extension is dropped: 0x01, 0x02, 0xFF give 0x0102FF, not a
        // negative value.
        int cnt = (data[11] << 16) & 0xFF0000 | (data[12] << 8) & 0x00FF00 | (data[13]) & 0x0000FF;

        String msg = "";
        Node node = getSampleNode(name);
        if (node != null) {
            if (node.lastCnt == -1)
            {
                node.setCnt(cnt);
                node.setTime(System.currentTimeMillis());

                msg += String.format("%03d  %05d   %07x", 0, 0, cnt);

            }
            else {
                // check if the data receiving repeatedly.
                if ((cnt - node.lastCnt) == 0)
                    return;

                long time = System.currentTimeMillis() - node.lastTime;
                msg += String.format("%03d  %05d   %07x", node.fps, time, cnt);
                if (!node.checkCnt(cnt)) {
                    // A gap counts the skipped packets as cnt - lastCnt - 1, e.g. last 5 and
                    // current 8 report lost cnt:2.
                    msg += "  ===lost cnt:" + (cnt - node.lastCnt - 1) + "==";
                }
                // The counter and time move only after a non-repeated packet, so a duplicate
                // neither shifts lastTime nor counts toward fps.
                node.setCnt(cnt);
                node.setTime(System.currentTimeMillis());
            }
        }

        msg += "\n";

        writeStr(name, msg);
    }

    public static void save() {
        try {
            LogFile.closeAll();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
