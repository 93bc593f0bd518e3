package com.beldetia.io;

/**
 * A view of count bytes of buffer, from offset.
 */
public class BufferPointer {
    public byte[] buffer;
    public int offset;
    public int count;
}
