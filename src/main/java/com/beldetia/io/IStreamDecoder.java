/*
 * Contract for stream decoders: each provides a recycle call.
 */
package com.beldetia.io;

public interface IStreamDecoder {
    void recycle();
}
