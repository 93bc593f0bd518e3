/*
 * Records this device's logcat output into hourly text files. setContext and setFileName set
 * static state, which getInstance reads when it first builds the single instance and creates the
 * log directory. start launches a LogRecordThread that runs logcat and appends lines of the
 * current hour to <name>_yyyyMMddHH.txt. It also schedules a timer task that, at each hour
 * boundary, hands the thread a new file and deletes all but the newest LOG_FILE_MAX_NUM files. The
 * LOGx methods are separate level-gated wrappers around android.util.Log.
 */
package com.beldetia.os;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * LogCat实现类
 *
 */
@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue", "UnusedReturnValue", "unused"})
public class LogCatHelper {

    // Number of hourly files kept; with 12 matching files the two oldest are deleted, and with 10
    // or fewer none are.
    public static int LOG_FILE_MAX_NUM = 10;

    public final static String TAG = "LogCatHelper";
    static protected Context sContext;
    static protected String sFileName;
    static protected String sPath;

    public final static int VERBOSE = 0;
    public final static int DEBUG = 1;
    public final static int INFO = 2;
    public final static int WARN = 3;
    public final static int ERROR = 4;
    public final static int OFF = 5;

    // A message passes when its level is at least this value: INFO (2) lets LOGI, LOGW and LOGE
    // through and drops LOGD and LOGV, while OFF (5) drops all of them.
    protected static int logLevel = INFO;

    public static void setLevel(int level) {
        logLevel = level;
    }

    public static void LOGE(String tag, String text) {
        if (logLevel <= ERROR)
            Log.e(tag, text);
    }

    public static void LOGW(String tag, String text) {
        if (logLevel <= WARN)
            Log.w(tag, text);
    }

    public static void LOGI(String tag, String text) {
        if (logLevel <= INFO)
            Log.i(tag, text);
    }

    public static void LOGD(String tag, String text) {
        if (logLevel <= DEBUG)
            Log.d(tag, text);
    }

    public static void LOGV(String tag, String text) {
        if (logLevel <= VERBOSE)
            Log.v(tag, text);
    }

    // The context and path are only read when getInstance first builds the instance, so later
    // calls do not move the log directory.
    public static void setContext(Context context, String path) {
        sContext = context;
        sPath = path;
    }

    // Read at every file switch and cleanup, so a change applies from the next file; null means
    // the name "Device_0000".
    public static void setFileName(String filename) {
        sFileName = filename;
    }

    private static LogCatHelper instance = null;

    public static synchronized LogCatHelper getInstance() {
        if (null == instance) {
            instance = new LogCatHelper(sContext, sPath);
        }

        return instance;
    }

    private String dirPath;
    // Used as the directory name when no context was given, and passed to the record thread.
    private int pid = android.os.Process.myPid();
    private LogRecordThread mLogRecordThread;

    protected Timer timer = new Timer();
    // Runs on the timer's own thread; it only hands the new path to the record thread through
    // updateFile, and the record thread makes the switch between the lines it reads.
    protected TimerTask task = new TimerTask() {
        @Override
        public void run() {
            LOGI(TAG, "TimerTask" + " start");
            String filepath = dirPath + "/";
            if (sFileName == null)
                filepath += "Device_0000";
            else
                filepath += sFileName;

            filepath = filepath + "_" + FormatDate.getFormatDate() + ".txt";

            if (mLogRecordThread != null) {
                mLogRecordThread.updateFile(filepath);
            }

            clearOldLogFile();
        }
    };

    private LogCatHelper(Context context, String path) {
        String activeName;
        if (null == context) {
            Log.e(TAG, "mContext is null");
            activeName = "" + pid;
        } else
            activeName = context.getPackageName();

        // Without a path the directory is <external storage>/Beldetia/TraceLog/<package name or
        // pid>; with a path it is <path>/Beldetia/TraceLog/, with no per-app level.
        if (TextUtils.isEmpty(path))
            dirPath = Environment.getExternalStorageDirectory().getPath()
                    + "/Beldetia/TraceLog/" + activeName;
        else
            dirPath = path + "/Beldetia/TraceLog/";

        // The grandparent, then the parent, then the directory itself are created in turn. The
        // constructor stops at the first failure, leaving dirPath set to a directory that may not
        // exist.
        File path0 = new File(dirPath);
        File path1 = path0.getParentFile();
        File path2 = path1.getParentFile();
        try {
            if (!path2.exists()) {
                boolean ret = path2.mkdirs();
                if (!ret) {
                    Log.e(TAG, "Create parent directory failed. path2:"
                            + path2);
                    return;
                }
            }

            if (!path1.exists()) {
                boolean ret = path1.mkdirs();
                if (!ret) {
                    Log.e(TAG, "Create parent directory failed. path1:"
                            + path1);
                    return;
                }
            }

            if (!path0.exists()) {
                boolean ret = path0.mkdirs();
                if (!ret) {
                    Log.e(TAG, "Create parent directory failed. path0:"
                            + path0);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the names of the hourly log files in the directory,
     * or null if the directory can't be listed.
     *
     * @param dirPath directory to scan
     * @return list of matching file names
     */
    LinkedList<String> getLogFileList(String dirPath) {
        LinkedList<String> list = new LinkedList<String>();
        File dir = new File(dirPath);
        if (!dir.exists()) {
            Log.i(TAG, "dirPath:" + dirPath + " is not exists");
            return null;
        } else if (!dir.isDirectory()) {
            Log.i(TAG, "dirPath:" + dirPath + " is not isDirectory");
            return null;
        }

        // listFiles returns null on an I/O error, which is passed on as a null list.
        File[] dirlists = dir.listFiles();
        if (null == dirlists)
            return null;

        for (int j = 0; j < dirlists.length; j++) {
            File file = dirlists[j];
            // Lists only the hourly files that start() and the task write, <name>_yyyyMMddHH.txt.
            if (file.isFile() && file.getName().matches(Pattern.quote(sFileName == null ? "Device_0000" : sFileName)
                    + "_\\d{4}[0,1][0-9][0-3][0-9][0-2][0-9]\\.txt")) {
                list.add(file.getName());
            }
        }
        // Oldest first: the names differ only in their hour.
        Collections.sort(list);
        return list;
    }

    private void clearOldLogFile() {
        LinkedList<String> list = getLogFileList(dirPath);
        // Sorted oldest first and then reversed, the list has the newest files at indices 0 to
        // LOG_FILE_MAX_NUM - 1, and only the later indices are deleted.
        if (null != list && list.size() >= LOG_FILE_MAX_NUM) {
            Collections.reverse(list);
            for (int i = LOG_FILE_MAX_NUM; i < list.size(); i++) {
                String filename = list.get(i);
                File oldlog = new File(dirPath, filename);
                if (oldlog.exists())
                    oldlog.delete();
            }
        }
    }

    public void stop() {
        if (null != mLogRecordThread) {
            mLogRecordThread.stopThread();
        }
    }

    // The first call starts the thread and the hourly timer. Later calls only point the existing
    // thread at the current hour's file, so the timer task is scheduled once.
    public void start() {
        String filepath = dirPath + "/";
        if (sFileName == null)
            filepath += "Device_0000";
        else
            filepath += sFileName;

        filepath = filepath + "_" + FormatDate.getFormatDate() + ".txt";
        if (mLogRecordThread == null) {
            mLogRecordThread = new LogRecordThread(pid, filepath);
            mLogRecordThread.start();
            // For example, 1,800,000 ms past an epoch hour gives a delay of 1,800,000 ms, half an
            // hour, to the next boundary.
            long delay = 3600000 - System.currentTimeMillis() % 3600000;
            // First at the next hour, then hourly.
            timer.schedule(task, delay, 3600000);
        } else {
            mLogRecordThread.updateFile(filepath);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private static class FormatDate {
        public static String getFormatDate() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");// 设置日期格式
            return sdf.format(new Date(System.currentTimeMillis()));
        }

        /**
         * Gives the "MM-dd HH:" form that threadtime lines begin with, used to keep only lines of
         * the current hour.
         */
        public static String getlogcatFormatDate() {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:");// 设置日期格式
            return sdf.format(new Date(System.currentTimeMillis()));
        }

        /**
         * For example, 3 gives the yyyyMMddHH stamp of three hours earlier.
         */
        public static String getFormatDateHoursAgo(int hours) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");// 设置日期格式
            return sdf.format(new Date(System.currentTimeMillis() - hours * 1000 * 60 * 60));
        }

        public static String getFormatTime() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
            return sdf.format(new Date(System.currentTimeMillis()));
        }
    }

    static class LogRecordThread extends Thread {
        private String cmds;
        private String mPid;

        private volatile String mLogcatFormatData;
        private FileOutputStream fos = null;// 日志文件输出流
        /**
         * Set by updateFile from the timer thread and taken over by run on the record thread,
         * which alone writes to and closes the current stream.
         */
        private volatile FileOutputStream fos1 = null;// 日志文件输出流
        private BufferedReader reader = null;// logcat进程的输出流
        private Process logcatProcess = null;// logcat进程
        /**
         * Cleared by stopThread; run checks it after each line is read, so stopping takes effect
         * when logcat next emits a line.
         */
        volatile Boolean mWorking;
        private String mClearCmd;

        public LogRecordThread(int pid, String filepath) {
            LOGI(TAG, "LogRecordThread " + pid + " " + filepath);
            mPid = pid + "";

            try {
                File f = new File(filepath);
                if (!f.exists()) {
                    f.createNewFile();
                }
                // Opens in append mode, so restarting within the same hour adds to that hour's
                // file.
                fos = new FileOutputStream(f, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only lines that start with this month-day-hour prefix, the leading "MM-dd HH:" of
            // threadtime output, are written. updateFile takes the new hour's prefix.
            mLogcatFormatData = FormatDate.getlogcatFormatDate();
            LOGE(TAG, "mLogcatFormatData " + mLogcatFormatData);
            // Threadtime output starts each line with the month, day and time, followed by pid,
            // tid, level and tag, which is why the month-day-hour prefix matches; *:v includes
            // every tag at verbose level.
            cmds = "logcat *:v -v threadtime";
            mClearCmd = "logcat -c";
            mWorking = true;
        }

        public void updateFile(String filepath) {
            try {
                File f = new File(filepath);
                if (!f.exists()) {
                    f.createNewFile();
                }

                fos1 = new FileOutputStream(f, true);
                mLogcatFormatData = FormatDate.getlogcatFormatDate();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void stopThread() {
            if (mWorking == true) {
                mWorking = false;
                LOGI(TAG, "stopThread");
            }
        }

        @Override
        public void run() {
            super.run();

            try {
                logcatProcess = Runtime.getRuntime().exec(cmds);
                // Reads logcat's standard output through a 1024-character buffer; readLine blocks
                // until logcat emits a line.
                reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()), 1024);
                String line = null;
                while ((line = reader.readLine()) != null && mWorking) {
                    if (line.length() == 0) {
                        continue;
                    }

                    // Lines from earlier hours that logcat still holds in its buffer are dropped,
                    // and so is every line when no file could be opened.
                    if (fos != null && line.startsWith(mLogcatFormatData)) {
                        fos.write((line + "\r\n").getBytes());
                    }

                    // Switch to the file set by updateFile()
                    if (fos1 != null) {
                        // The swap is done on this thread, between writes, so the old stream is
                        // never closed while a write to it is in progress.
                        if (fos != null) fos.close();
                        fos = fos1;
                        fos1 = null;
                    }
                }
            } catch (Exception e) {
                LOGE(TAG, "e:" + e.toString());
            } finally {
                // Destroying the process ends logcat before the reader and the current file stream
                // are closed.
                if (logcatProcess != null) {
                    logcatProcess.destroy();
                    logcatProcess = null;
                }
                try {
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }
                    if (fos != null) {
                        fos.close();
                        fos = null;
                    }

                } catch (Exception e2) {
                    LOGE(TAG, "e2:" + e2.toString());
                }
            }
        }
    }
}
