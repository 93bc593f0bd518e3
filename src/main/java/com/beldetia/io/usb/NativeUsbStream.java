package com.beldetia.io.usb;

import android.content.Context;
import android.util.Log;

import com.beldetia.natives.HidApi;
import com.beldetia.os.UsbUnlockApi;

/**
 * The hid usb stream.
 * Summary : Relies on a native hid api on Android.
 *
 */
public class NativeUsbStream  extends UsbStream {

    //region : method overrides.

    public NativeUsbStream(Context context) {
        super(context);
    }

    @Override
    public void run() {
        // Each run claims a new id. The loop ends once enableReadThread(false) increments
        // mReadThreadId or drops this thread (also when that came before the run), so at most one
        // loop keeps reading.
        mReadThreadId++;
        int curId = mReadThreadId;
        while (curId == mReadThreadId && Thread.currentThread() == mReadThread) {
            // mSizeHasRead keeps the last read result. getReadBuffer reports it as the count, so
            // listeners see only this read's bytes.
            mSizeHasRead = HidApi.hid_read_timeout(mHidPtr,    mBufferRead, 0, mSizeRead,  2);
            if(mSizeHasRead > 0 && mReadListener != null){
                mReadListener.onStreamRead(this);
            }
        }
    }

    protected String mHidAddress;
    protected long mHidPtr;

    @Override
    public void open() {
        // Reopening closes first, so the previous handle and read thread are released before a new
        // device is opened.
        if(mIsOpen){this.close();}
        //region prepare address.
        HidApi.hid_init();
        long hid_enumeration = HidApi.hid_enumerate((short) mVID, (short) mPID);
        // Zero means no device matched mVID/mPID. Listeners get state -1 and the stream stays
        // closed.
        if(hid_enumeration == 0){
            onOpenFailure();
            return;
        }
        mHidAddress = HidApi.hid_get_path_string(hid_enumeration);
        // The path string is taken before the enumeration is freed.
        HidApi.hid_free_enumeration(hid_enumeration);
        mAddress = UsbUnlockApi.formatAddress(mHidAddress);
        //endregion

        //region : Convert Address to an intptr.
        mHidPtr = HidApi.hid_open_path(mHidAddress);
        // If the first open fails, the address is unlocked and opened again. After one more
        // failure there is a final attempt 250 ms later.
        if(mHidPtr == 0){
            UsbUnlockApi.unlock(mAddress);
            mHidPtr = HidApi.hid_open_path(mHidAddress);
            if(mHidPtr == 0){
                try {  Thread.sleep(250);  } catch (InterruptedException e) {    e.printStackTrace();   }
                mHidPtr = HidApi.hid_open_path(mHidAddress);
            }
        }
        if(mHidPtr == 0){
            onOpenFailure();
            return;
        }
        //endregion

        //region : Initialize read buffer.
        if(mSizeRead == -1) {
            Log.i(TAG,"Use default read buffer size:" + (mSizeRead = 64));
        }
        // An existing buffer at least mSizeRead long is reused rather than reallocated.
        if(mBufferRead == null || mBufferRead.length < mSizeRead) {
            mBufferRead = new byte[mSizeRead];
        }
        //endregion

        enableReadThread(mIsEnabled);

        // State codes sent to the listener: 3 opened, -1 open failure, -2 closed.
        mIsOpen = true;
        if(mStateChangedListener != null){
            mStateChangedListener.onStreamStateChanged(this, 3);
        }
    }

    public void onOpenFailure() {
        if(mStateChangedListener != null){
            mStateChangedListener.onStreamStateChanged(this, -1);
        }
    }

    @Override
    public void close() {
        // Stopping the read thread first increments the read id, so the read loop stops calling
        // into the handle closed below.
        this.enableReadThread(false);
        if(mIsOpen){
            HidApi.hid_close(mHidPtr);
            mHidPtr = 0;
            HidApi.hid_exit();
            mIsOpen = false;
            if(mStateChangedListener != null){
                mStateChangedListener.onStreamStateChanged(this, -2);
            }
        }
    }

    @Override
    public int readFeatureReport(byte[] buffer, int count, int offset) {
        // Returns 0 when no handle is open.
        return mHidPtr == 0 ? 0 : HidApi.hid_get_feature_report(mHidPtr, buffer, count, offset);
    }

    @Override
    public int writeFeatureReport(byte[] buffer, int count, int offset) {
        return  mHidPtr == 0 ? 0 : HidApi.hid_send_feature_report(mHidPtr,buffer,count,offset);
    }


    //endregion
}
