package com.beldetia.io.usb;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamReadListener;
import com.beldetia.io.IStreamStateChangedListener;
import com.beldetia.io.IStreamable;
import com.beldetia.io.uvc.UvcStream;
import com.beldetia.os.LogCatHelper;

/**
 * {@link IStreamable} implementation on the USB stream. This usb stream may refer to Hid-USB or Standard-USB.
 * On the USB streams which support read operation, {@link UsbStream} creates an independent thread to manage
 * the reading process. And meanwhile , this thread will broadcast when finish a loop of reading operation. You
 * may give a {@link IStreamReadListener} to `listen` the reading.
 *
 *
 */
public class UsbStream implements IStreamable, Runnable {
    public static final String TAG  = "UsbStream";

    /**
     * The default instance is a UvcStream, not a NativeUsbStream.
     */
    public static UsbStream newInstance(Context context){
        LogCatHelper.LOGD(TAG,"Instantiate a java usb stream.");
        return new UvcStream(context);
    }

    /**
     * Auto connect is set false by default.
     */
    public boolean autoConnect = false;
    protected boolean mIsOpen = false;

    /**
     * Default ids used unless a constructor or setAddress replaces them.
     */
    protected int mVID = 0x046D,mPID = 0x0843,mClass = -1, mSubclass = -1, mProtocol = -1;

    protected int mDID;

    protected String mAddress;

    protected Context mContext;

    public UsbStream(Context context){
        mContext = context;
    }

    public UsbStream(Context context, int vid, int pid, int did){
        mContext = context;
        mVID = vid;
        mPID = pid;
        mDID = did;
    }

    public UsbStream(Context context, String addr){
        mContext = context;
        mAddress = addr;
    }

    public UsbStream(Context context, String address,int vid, int pid, int did){
        mContext = context;
        mAddress = address;
        mVID = vid;
        mPID = pid;
        mDID = did;
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    /**
     * Data arrives through the read thread. Consumers get it from getReadBuffer inside
     * onStreamRead.
     */
    @Override
    public int read(byte[] buffer, int offset, int count) {
        //The read method is moved to a specific thread.
        //Do nothing in IStreamRead interface.
        return 0;
    }

    @Override
    public int write(byte[] buffer, int offset, int count) {
        return 0;
    }

    @Override
    public void setOnStreamStateChangedListener(IStreamStateChangedListener listener) {
        mStateChangedListener = listener;
    }

    @Override
    public void setOnStreamReadListener(IStreamReadListener listener) {
        mReadListener = listener;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    @Override
    public void setAddress(String address) {
        // Example: "vid=0x1234,pid=0x5678,did=2" becomes [vid, 0x1234, pid, 0x5678, did, 2]. This
        // gives mVID = 4660 and mPID = 22136 from hex, and mDID = 2 from decimal. Six fields are
        // required, and the address must not be empty. The address is cleared so the ids are used
        // instead.
        if(address.toLowerCase().charAt(0)== 'v'){
            mAddress = null;
            String[] params = address.replaceAll("=",",").split(",");
            mVID = Integer.parseInt(params[1].replace("0x",""),16);
            mPID = Integer.parseInt(params[3].replace("0x",""),16);
            mDID = Integer.parseInt(params[5],10);
        }else {
            mAddress = address;
        }

    }

    @Override
    public boolean isEnabled() {
        return isOpen() && mIsEnabled;
    }

    public void enableReadThread(boolean isEnable) {
        // The flag is recorded even when the thread state does not change, so open() can apply it
        // later.
        mIsEnabled = isEnable;
        if(isEnable){
            if(mReadThread == null) {
                mReadThread = new HandlerThread("Usb Read Thread");
                mReadThread.start();
                mReadHandler = new Handler(mReadThread.getLooper());
                // run() is posted once; its own loop keeps the thread reading until the read id
                // changes.
                mReadHandler.post(this);
            }
        }else{
            if(mReadThread != null){
                // The id must change before quitting. quitSafely only takes effect after the
                // posted run() returns, and run() loops until it sees a new id.
                ++mReadThreadId;
                mReadThread.quitSafely();
                mReadThread = null;
                mReadHandler = null;
            }
        }
    }

    @Override
    public void setEnabled(boolean isEnable) {
        // While closed, only the flag is stored; open() starts the thread if it is set.
        if(isOpen()){
            enableReadThread(isEnable);
        }else {
            mIsEnabled = isEnable;
        }
    }

    public int getVendorId() {
        return mVID;
    }

    public int getProductId() {
        return mPID;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    public int readFeatureReport(byte[] buffer, int count, int offset) {
        return 0;
    }

    public int writeFeatureReport(byte[] buffer, int count, int offset) {
        return 0;
    }

    @Override
    public int writeChannel(int channel, byte[] buffer, int offset, int count) {
        return 0;
    }

    public void setAutoConnect(boolean isAuto) {
        this.autoConnect = isAuto;
    }

    @Override
    public void run(){

    }

    /**
     * Notified about stream state changes such as open, close and open failure.
     */
    protected IStreamStateChangedListener mStateChangedListener;

    /**
     * If this usb stream supports read operation.
     * Whenever a new bulk of data is available, broadcast to update.
     */
    protected IStreamReadListener mReadListener;

    /**
     * If the usb stream supports read operation, the stream is recommanded to
     * work on a independtent thread which is to read data from usb stream.
     * This read thread needs to be enable for default. For example, you may
     * disable the read thread. Then the read thread will cancel the loop.
     *
     * The whether enable this read thread method is {@link this#enableReadThread(boolean)}.
     */
    protected HandlerThread mReadThread;

    protected Handler mReadHandler;

    /**
     * Whether read thread is enable.
     *
     */
    protected boolean mIsEnabled = true;

    /**
     * Returns the buffer info after a loop of reading operation.
     * @param buffer
     *  contains data info and properties info (offset & length)
     */
    @Override
    public void getReadBuffer(BufferPointer buffer){
        // The stream's own array is handed out, not a copy. The next read overwrites it, so
        // consumers must copy before returning.
        buffer.buffer = mBufferRead;
        buffer.offset = 0;
        buffer.count = mSizeHasRead;
    }

    protected byte[] mBufferRead;

    /**
     * Read thread is designed to avoid the condition that you specify an infinity timeout for the
     * reading operation like : HID / Bulk Transfer.
     * And meanwhile after a complete read operation in the loop, broadcast is to launched to let other
     * subscribers get the idea that a new bulk of data has come.
     */
    protected volatile int mReadThreadId  = -1;

    protected int mSizeHasRead;

    public int getReadBufferSize() {
        return mSizeRead;
    }

    /**
     * You can not change the buffer size after the read thread has been enabled.
     * @param size
     *  the size of read buffer
     */
    public void setReadBufferSize(int size) {
        // The size is stored in both branches. NativeUsbStream sizes its buffer only in open(), so
        // a new size applies from the next open.
        if(mIsEnabled){
            LogCatHelper.LOGE(TAG,"Don't resize read buffer when the stream is mIsEnabled"+" size="+size);
            this.mSizeRead = size;
        }else {
            LogCatHelper.LOGE(TAG,"resize read buffer"+" size="+size);
            this.mSizeRead = size;
        }

    }

    /**
     * -1 means unset; NativeUsbStream uses 64 in that case.
     */
    protected int mSizeRead = -1;

}
