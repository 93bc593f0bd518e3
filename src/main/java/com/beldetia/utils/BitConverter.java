/*
 * Writes a 32-bit int, or a float's raw bits, into a byte array as four bytes at a given offset,
 * in big-endian or little-endian order. The overloads without a flag take the order from
 * isBigEndian, which yields little-endian.
 */
package com.beldetia.utils;

public class BitConverter {
    public static void write(byte[] buf, int offset, int a, boolean isB) {
        if (isB) {
            for (int i = 0; i < 4; ++i) {
                // For a = 0x01020304, big-endian stores 01 02 03 04 and the loop below stores 04
                // 03 02 01; buf must have four bytes free from offset on.
                buf[offset + i] = (byte) (a >> ((3 - i) * 8));
            }
        }
        else {
            for (int i = 0; i < 4; ++i) {
                buf[offset + i] = (byte) (a >> (i * 8));
            }
        }
    }

    public static boolean isBigEndian() {
        // Default byte order is little-endian.
        return false;
    }

    public static void write(byte[] buf, int offset, float a, boolean isB) {
        // Raw bits keep a NaN's exact bit pattern instead of folding it to one canonical NaN.
        int fb = Float.floatToRawIntBits(a);
        write(buf, offset, fb, isB);
    }

    public static void write(byte[] buf, int offset, int a) {
        write(buf, offset, a, isBigEndian());
    }

    public static void write(byte[] buf, int offset, float a) {
        int fb = Float.floatToRawIntBits(a);
        write(buf, offset, fb, isBigEndian());
    }
}
