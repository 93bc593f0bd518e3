/*
 * Joins state and read listening, and adds a read callback that carries a channel number.
 */
package com.beldetia.io;

public interface IStreamListener extends IStreamStateChangedListener, IStreamReadListener {
    void onStreamRead(int channel, IStreamable stream);
}
