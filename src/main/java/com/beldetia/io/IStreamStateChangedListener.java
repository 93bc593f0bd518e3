/*
 * Callback through which a stream reports each new state code, as listed on IStreamable.
 */
package com.beldetia.io;

public interface IStreamStateChangedListener {
    void onStreamStateChanged(IStreamable stream, int state);
}
