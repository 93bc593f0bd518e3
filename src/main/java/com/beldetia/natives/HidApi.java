/*
 * Wraps native HID calls from the xdevice library as static methods. The library loads when the
 * class initializes, so the first call to any method fails if it cannot be loaded. Callers
 * enumerate devices, take each entry's path, open by path, then read or exchange feature reports
 * through the returned handle.
 */
package com.beldetia.natives;

/**
 * HID device access in libxdevice. Devices are native pointers (0 for none) and enumerations are
 * native lists walked with hid_enumerate_next.
 */
public class HidApi {
    static {
        // Runs once, on first use of the class, before any native method can be reached.
        System.loadLibrary("xdevice");
    }

    public static native int hid_init();

    public static native int hid_exit();

    public static native long hid_enumerate(short vendorId, short productId);

    public static native long hid_enumerate_next(long enumeration);

    public static native void hid_free_enumeration(long enumeration);

    public static native String hid_get_path_string(long enumeration);

    public static native long hid_open_path(String path);

    public static native void hid_close(long device);

    public static native int hid_read_timeout(long device, byte[] buffer, int offset, int count, int milliseconds);

    /**
     * Unlike hid_read_timeout, count comes before offset here, and likewise in
     * hid_send_feature_report.
     */
    public static native int hid_get_feature_report(long device, byte[] buffer, int count, int offset);

    public static native int hid_send_feature_report(long device, byte[] buffer, int count, int offset);
}
