/*
 * Part of the libxdevice stand-in (see xdevice.c): the JNI side of com.beldetia.natives.HidApi.
 * It hands on to Debian's hidapi, libusb backend. That backend's paths read
 * "bus-port[.port]:config.interface" (e.g. "1-4:1.0"); the SDK reads "bus:device" (UsbUnlockApi.
 * formatAddress), so hid_get_path_string gives "bus:device:interface", with bus and device numbers
 * from the device's sysfs entry, and hid_open_path opens the enumerated device of that form.
 * Devices and enumerations travel to Java as native pointers.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <hidapi/hidapi.h>

#define HID(name) Java_com_beldetia_natives_HidApi_##name

#define PTR(p) ((void *) (intptr_t) (p))

JNIEXPORT jint JNICALL HID(hid_1init)(JNIEnv *env, jclass cls) {
    return hid_init();
}

JNIEXPORT jint JNICALL HID(hid_1exit)(JNIEnv *env, jclass cls) {
    return hid_exit();
}

JNIEXPORT jlong JNICALL HID(hid_1enumerate)(JNIEnv *env, jclass cls, jshort vid, jshort pid) {
    return (jlong) (intptr_t) hid_enumerate((unsigned short) vid, (unsigned short) pid);
}

JNIEXPORT jlong JNICALL HID(hid_1enumerate_1next)(JNIEnv *env, jclass cls, jlong devs) {
    return devs ? (jlong) (intptr_t) ((struct hid_device_info *) PTR(devs))->next : 0;
}

JNIEXPORT void JNICALL HID(hid_1free_1enumeration)(JNIEnv *env, jclass cls, jlong devs) {
    hid_free_enumeration(PTR(devs));
}

/* Reads a number from the file sysfs/<usb device>/<name>; -1 when there is none. */
static int sysfs_number(const char *device, int length, const char *name) {
    char file[256];
    int value = -1;
    snprintf(file, sizeof file, "/sys/bus/usb/devices/%.*s/%s", length, device, name);
    FILE *f = fopen(file, "r");
    if (f) {
        if (fscanf(f, "%d", &value) != 1) value = -1;
        fclose(f);
    }
    return value;
}

/* Writes the "bus:device:interface" of an entry to out; 0 when its sysfs entry can't be read. */
static int bus_address(const struct hid_device_info *d, char *out, size_t n) {
    const char *colon = strchr(d->path, ':');
    int length = colon ? (int) (colon - d->path) : (int) strlen(d->path);
    int bus = sysfs_number(d->path, length, "busnum"), device = sysfs_number(d->path, length, "devnum");
    if (bus < 0 || device < 0) return 0;
    snprintf(out, n, "%d:%d:%d", bus, device, d->interface_number);
    return 1;
}

/* The entry's path in bus:device:interface form, or hidapi's own where sysfs doesn't tell. */
JNIEXPORT jstring JNICALL HID(hid_1get_1path_1string)(JNIEnv *env, jclass cls, jlong devs) {
    if (!devs) return NULL;
    struct hid_device_info *d = PTR(devs);
    char address[64];
    return (*env)->NewStringUTF(env, bus_address(d, address, sizeof address) ? address : d->path);
}

/* Opens the enumerated device whose bus:device:interface is path, or else path as hidapi's own. */
JNIEXPORT jlong JNICALL HID(hid_1open_1path)(JNIEnv *env, jclass cls, jstring path) {
    if (!path) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct hid_device_info *all = hid_enumerate(0, 0);
    const char *target = p;
    char address[64];
    for (struct hid_device_info *d = all; d; d = d->next) {
        if (bus_address(d, address, sizeof address) && strcmp(address, p) == 0) {
            target = d->path;
            break;
        }
    }
    hid_device *dev = hid_open_path(target);
    hid_free_enumeration(all);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jlong) (intptr_t) dev;
}

JNIEXPORT void JNICALL HID(hid_1close)(JNIEnv *env, jclass cls, jlong dev) {
    if (dev) hid_close(PTR(dev));
}

/* Runs op on count bytes of buffer from offset, copying them in first when copy_in is set. */
static int on_buffer(JNIEnv *env, jbyteArray buffer, int offset, int count, int copy_in,
                     int (*op)(hid_device *, unsigned char *, size_t, int), hid_device *dev, int arg) {
    if (!dev || !buffer || offset < 0 || count <= 0 || offset + count > (*env)->GetArrayLength(env, buffer)) return -1;
    unsigned char *data = malloc(count);
    if (copy_in) (*env)->GetByteArrayRegion(env, buffer, offset, count, (jbyte *) data);
    int n = op(dev, data, count, arg);
    if (n > 0) (*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *) data);
    free(data);
    return n;
}

static int read_timeout(hid_device *dev, unsigned char *data, size_t n, int ms) {
    return hid_read_timeout(dev, data, n, ms);
}

static int get_feature(hid_device *dev, unsigned char *data, size_t n, int unused) {
    return hid_get_feature_report(dev, data, n);
}

static int send_feature(hid_device *dev, unsigned char *data, size_t n, int unused) {
    return hid_send_feature_report(dev, data, n);
}

JNIEXPORT jint JNICALL HID(hid_1read_1timeout)(JNIEnv *env, jclass cls, jlong dev, jbyteArray buffer,
                                              jint offset, jint count, jint ms) {
    return on_buffer(env, buffer, offset, count, 0, read_timeout, PTR(dev), ms);
}

/* The first byte of buffer at offset is the report id. */
JNIEXPORT jint JNICALL HID(hid_1get_1feature_1report)(JNIEnv *env, jclass cls, jlong dev, jbyteArray buffer,
                                                     jint count, jint offset) {
    return on_buffer(env, buffer, offset, count, 1, get_feature, PTR(dev), 0);
}

JNIEXPORT jint JNICALL HID(hid_1send_1feature_1report)(JNIEnv *env, jclass cls, jlong dev, jbyteArray buffer,
                                                      jint count, jint offset) {
    return on_buffer(env, buffer, offset, count, 1, send_feature, PTR(dev), 0);
}
