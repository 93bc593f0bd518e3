/*
 * Filters Android logging through one shared static threshold and can also run a background logcat
 * process that writes rotated log files. The static LOGx methods compare logLevel with their level
 * constant and pass the message on to android.util.Log. A lazily created singleton holds the
 * output path, the file name and the spawned Process. start creates the directory, builds the file
 * path and runs the command from generateCmd, and stop destroys that process so a later start can
 * spawn a new one. The level must be set below OFF before start is called, or no process is
 * launched.
 */
package com.beldetia.os;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class LogCatHelper2 {
	public final static String TAG ="LogCatHelper2";

	public static int LOG_FILE_MAX_NUM = 10;
	
	public final static int VERBOSE = 2;
	public final static int DEBUG = 3;
	public final static int INFO = 4;
	public final static int WARN = 5;
	public final static int ERROR = 6;
	public final static int OFF = 8;
	/**
	 * Starts at OFF (8), which is above ERROR (6), so every LOGx call is silent by default; with
	 * INFO (4), LOGI, LOGW and LOGE pass but LOGD and LOGV do not.
	 */
	protected static int logLevel = OFF;
	
	public void setLevel(int level) {
		logLevel = level;
	}
	
	public static void LOGE(String tag, String data){
		if (logLevel <= ERROR) {
			Log.e(tag, data);
		}
	}
	
	public static void LOGW(String tag, String data){
		if (logLevel <= WARN) {
			Log.w(tag, data);
		}
	}
	
	public static void LOGI(String tag, String data){
		if (logLevel <= INFO) {
			Log.i(tag, data);
		}
	}
	
	public static void LOGD(String tag, String data){
		if (logLevel <= DEBUG) {
			Log.d(tag, data);
		}
	}
	
	public static void LOGV(String tag, String data){
		if (logLevel <= VERBOSE) {
			Log.v(tag, data);
		}
	}
	private static LogCatHelper2 instance = null;
    protected String mPath = null;
    private LogCatHelper2(Context context) {}
    /**
     * The first null check takes no lock; creation goes through the synchronized
     * syncNewDefaultInstance, which checks again so only one instance is built.
     */
    public static LogCatHelper2 getInstance(Context context){
    	if (null == instance) {
    		instance = syncNewDefaultInstance(context);
		}
    	return instance;
    }
    
    public void setLogPath(String path) {
    	this.mPath = path;
    }
    
    private static synchronized LogCatHelper2 syncNewDefaultInstance(Context context){
    	if (null == instance) {
    		instance = new LogCatHelper2(context);
		}
    	return instance;
    }
    
    /**
     * Returns null until the Context overload has created the instance.
     */
    public static LogCatHelper2 getInstance(){
    	return instance;
    }
    
    private Process mProcess;
    protected String mFileName = null;
    protected Context mContext = null;
    public void stop(){
        if(mProcess != null){
            mProcess.destroy();
            mProcess = null;
        }
    }

    /**
     * Writes to <mPath or external storage>/Beldetia/TraceLog/<mFileName>.log. logcat is spawned
     * only when logLevel is below OFF and none is running.
     */
    public void start(){
        String logPath = "";
        if (TextUtils.isEmpty(mPath)) {
        	logPath = Environment.getExternalStorageDirectory().getPath()+
        			"/Beldetia/TraceLog/";
		}else {
			logPath = mPath + "/Beldetia/TraceLog/";
		}
        File file =new File(logPath);
        try {
			if  (!file.exists())  {
				// If the directory cannot be created, start returns before any process is spawned.
				if  (!file.mkdirs())  {
		        	Log.e(TAG, "Create parent directory failed. path0:"+file);
					return;
				}			
			}
		} catch (Exception e) {
			// Other exceptions are printed and start carries on.
			e.printStackTrace();
		}
        
        logPath = logPath + "/";
        if(mFileName == null){
            mFileName = "Device_0000";
        }
        logPath = logPath + mFileName + ".log";
        
        // The mProcess check stops repeated start calls from running a second logcat until stop
        // clears it.
        if(logLevel < OFF && mProcess == null){
        	String cmds = generateCmd(logPath);
        	try {
        	  mProcess = Runtime.getRuntime().exec(cmds);
          	} catch (IOException e) {
          		e.printStackTrace();
          	}
        }
    }
    
    /**
     * Turns the threshold into a logcat priority letter; for example DEBUG (3) gives "logcat *:d
     * -v threadtime -f <path> -n 10 -r 10240", which rotates at 10240 KB and keeps
     * LOG_FILE_MAX_NUM files. Levels above ERROR map to "s".
     */
    String generateCmd(String logPath) {
    	return "logcat *:" +
    			(logLevel <= VERBOSE? "v" :
    				logLevel <= DEBUG? "d" :
    				logLevel <= INFO? "i" :
    				logLevel <= WARN? "w" :
    				logLevel <= ERROR? "e" : "s") +
    			" -v threadtime -f " + logPath + " -n " + LOG_FILE_MAX_NUM + " -r 10240";
    }
}
