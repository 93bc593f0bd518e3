/*
 * Keeps accessory addresses in an ini-format file under the external storage directory.
 * getInstance lazily creates one shared instance. The constructor loads the file if it exists,
 * otherwise it seeds four empty keys. setInfo stores one key and saves the whole map back to the
 * file.
 */
package com.beldetia.io;

import android.os.Environment;

import com.beldetia.os.LogCatHelper;

import java.util.ArrayList;

public class IoTInfo {
  // 单例模式
    protected static IoTInfo instance;

    /**
     * Synchronized so that concurrent first calls through getInstance create at most one instance.
     */
    public synchronized static IoTInfo getInstance() {
        if (instance == null) {
            instance = new IoTInfo();
        }
        return instance;
    }

    protected String cfgPath;
    protected IniFile mConfig;
    public final static String Camera_INFO = "Accessory_com.beldetia.xdevice_Camera";
    public final static String Dongle_INFO = "Accessory_com.beldetia.xdevice_Dongle";
    public final static String Controller0_INFO = "Accessory_com.beldetia.xdevice_Controller0";
    public final static String Controller1_INFO = "Accessory_com.beldetia.xdevice_Controller1";
    public IoTInfo() {
        cfgPath = Environment.getExternalStorageDirectory().getPath() + "/Beldetia/IoTInfo.txt";
        mConfig = new IniFile();
        if (FileUtility.exists(cfgPath)) {
                mConfig.load(cfgPath);
        } else {
            // Each line has the form "key=", which fromStringLines parses into section "" with an
            // empty value, so all four keys exist before any file is written.
            ArrayList<String> confs = new ArrayList<String>();
            confs.add(Camera_INFO + "=");
            confs.add(Dongle_INFO + "=");
            confs.add(Controller0_INFO + "=");
            confs.add(Controller1_INFO + "=");

            mConfig.fromStringLines(confs);
        }
    }
    public void setInfo(String info, String address) {
        LogCatHelper.LOGV("IoTInfo", "setInfo:" + info + ", " + address);
        // Section "" has no header, so toString writes these keys first in the saved file.
        mConfig.setItem("", info, address);
        mConfig.save(cfgPath);
    }

}
