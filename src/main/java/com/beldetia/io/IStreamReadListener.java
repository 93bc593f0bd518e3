package com.beldetia.io;

public interface IStreamReadListener {
    /**
     * New data is available through stream.getReadBuffer.
     */
    void onStreamRead(IStreamable stream);
}
