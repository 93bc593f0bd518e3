package com.beldetia.io;

import android.content.Context;

/**
 * A device stream: opened, read and written, with listeners for its state and its reads.
 * State codes passed to the listener: 3 opened, 4 attached, -1 open failed, -2 closed or detached.
 */
public interface IStreamable {
    void open();

    void close();

    int read(byte[] buffer, int offset, int count);

    int write(byte[] buffer, int offset, int count);

    int writeChannel(int channel, byte[] buffer, int offset, int count);

    /**
     * Fills outBufPtr with the data of the latest read.
     */
    void getReadBuffer(BufferPointer outBufPtr);

    void setOnStreamStateChangedListener(IStreamStateChangedListener listener);

    void setOnStreamReadListener(IStreamReadListener listener);

    Context getContext();

    boolean isOpen();

    String getAddress();

    void setAddress(String address);

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
