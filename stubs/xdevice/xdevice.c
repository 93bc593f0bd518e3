/*
 * Stand-in of libxdevice, the SDK's native library, which drives the headset and can't be had here.
 * It simulates the headset behind it: one XHawk VPU ("XHawk-0") and four XCobra controllers
 * ("XCobra-0".."XCobra-3"), each keeping its values by attribute id (XDeviceApi2's XVpuAttributes /
 * XControllerAttributes numbering). It implements only the natives that the SDK's Java calls
 * (NativeXDeviceApi, NativeXDeviceApiEx, DeviceConnection, OpCenterNativeApi, AioTestApi); HidApi's
 * natives are in hid.c. The identity strings that only real hardware could report (serial numbers,
 * names, revisions before any upgrade) are this stand-in's own plain values. The licence check, like
 * every licence stand-in, always refuses.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

/* XDeviceApi2 numbering. */
enum { CTX_INT_SDK_VERSION = 0, CTX_STR_SDK_VERSION = 1, CTX_INT_ALG_VERSION = 2 };
enum {
    C_STR_FIRMWARE = 0, C_STR_SOFTWARE = 1, C_STR_HARDWARE = 2, C_STR_SERIAL = 3, C_STR_DEVICE_NAME = 4,
    C_STR_MODEL = 5, C_STR_MANUFACTURER = 6, C_INT_CONNECTION = 9, C_INT_POWER_MODE = 10,
    C_OBJ_IMU = 14, C_OBJ_6DOF = 16, C_INT_BUTTONS = 18, C_OBJ_STATE = 21, C_STR_ADDRESS = 24,
    C_INT_BIND_ID = 25
};
enum {
    V_STR_SOFTWARE = 0, V_STR_HARDWARE = 1, V_STR_SERIAL = 2, V_STR_DEVICE_NAME = 3, V_STR_MODEL = 4,
    V_STR_FPGA = 5, V_INT_CONNECTION = 11, V_INT_PAIRED = 21, V_OBJ_TRACKING = 23
};
enum {
    ACT_UNPAIR = 0, ACT_UNPAIR_ALL, ACT_START_PAIRING, ACT_STOP_PAIRING, ACT_CONNECT_BY_BIND_ID,
    ACT_CONNECT_ALL_PAIRED, ACT_DISCONNECT_BY_INDEX, ACT_DISCONNECT_BY_BIND_ID, ACT_DISCONNECT_ALL,
    ACT_VIBRATE, ACT_VIBRATE_V, ACT_SLEEP, ACT_WAKEUP, ACT_CONNECT_BY_MAC, ACT_UNPAIR_BY_BIND_ID,
    ACT_LOAD_MARKER_SETTING = 16, ACT_RESET_MARKER_SETTINGS, ACT_LOAD_CAMERA_CALIBRATION,
    ACT_SET_POSITION_SMOOTH
};
enum { EVT_FW_START = 100, EVT_FW_PROGRESS, EVT_FW_SUCCESS, EVT_FW_FAIL };
enum { EVT_AUTH_RESULT = 200, EVT_JAVA_BROADCAST, EVT_OPC_REPORT };
enum { FW_TYPE_MCU = 0, FW_TYPE_BLE_HOST = 1, FW_TYPE_FPGA = 2, FW_TYPE_MAX = 4, FW_PROJ_MAX = 2 };
enum { FW_FAIL_FILE_NOT_VALID = 0, FW_FAIL_TIMEOUT = 6 };
enum { DISCONNECTED = 0, CONNECTED = 3 };
enum { POWER_AWAKE = 0, POWER_SLEEP = 1 };
enum { MISSION_RUNNING = 0, MISSION_ENDED = 1 };
/* Licence refusals posted with EVT_AUTH_RESULT. */
enum { AUTH_REFUSED_NO_DEVELOPER_INFO = -1, AUTH_REFUSED = -2 };

#define SDK_VERSION_CODE 100
#define SDK_VERSION_NAME "1.0.0-stand-in"
#define SDK_BUILD_INFO "libxdevice stand-in"
#define SDK_ALG_VERSION_CODE 1

#define NUM_DEVICES 5 /* 0: the VPU, 1..4: controllers 0..3 */
#define NUM_CONTROLLERS 4
#define NUM_ATTRS 32
#define MAX_CONTEXTS 16
#define MAX_CONFIGS 32
#define MAX_CAMERAS 8
#define MAX_REGISTERS 64
#define MAX_CALIBRATIONS 8
#define DEVICE_HANDLE_BASE 0x100L
#define CONTEXT_HANDLE_BASE 0x10000L
#define EXT_FLAG 0x40000000L
#define XHAWK_VID 0x1f3b
#define XHAWK_PID 0x1010

typedef enum { T_NONE, T_INT, T_FLOAT, T_BOOL, T_STR } value_type;

typedef struct {
    value_type type;
    int i;
    float f;
    char *s;
} value;

typedef struct {
    float position[3], rotation[4], gyroscope[3], accelerometer[3], axes[6];
    int buttons, fed_position, fed_rotation;
    long long timestamp;
} pose;

typedef struct {
    int addr, value;
} reg;

typedef struct {
    const char *name;
    value attrs[NUM_ATTRS];
    pose pending, published; /* controllers */
} device;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static device devices[NUM_DEVICES];
static long contexts[MAX_CONTEXTS];
static long last_context;
static int next_bind_id = 1;

static char *content_id, *package_name, *developer_id, *developer_key, *data_path;
static int status_buf_length;

/* VPU state outside its attributes. */
static char *ble_version;
static float position_smooth;
static int tracking_configs, upgrading, mission_state = MISSION_ENDED;
static int aging_enabled, aging_mode, camera_mode;
static int ble_rf_on, ble_rf_power, ble_rf_timeout, ble_rf_channel;
static reg fpga_registers[MAX_REGISTERS], camera_registers[MAX_REGISTERS];
static int fpga_register_count, camera_register_count;
static char *ir_led_calibrations[MAX_CALIBRATIONS], *camera_calibrations[MAX_CALIBRATIONS];
static struct { int vid, pid; } cameras[MAX_CAMERAS];
static int camera_count;

/* ---------------------------------------------------------------- events */

/*
 * Events come from the headset's side: each reaches Java EVENT_LATENCY_MS after its cause, in the
 * order the causes came.
 */
#define EVENT_LATENCY_MS 100

typedef struct message {
    long which;
    int id, wparam, lparam;
    char *text;
    long long due;
    struct message *next;
} message;

static pthread_mutex_t queue_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queue_cond = PTHREAD_COND_INITIALIZER;
static message *queue_head, *queue_tail;

static long long now_ms(void);

static void post(long which, int id, int wparam, int lparam, const char *text) {
    message *m = calloc(1, sizeof(message));
    m->which = which;
    m->id = id;
    m->wparam = wparam;
    m->lparam = lparam;
    m->text = text ? strdup(text) : NULL;
    m->due = now_ms() + EVENT_LATENCY_MS;
    pthread_mutex_lock(&queue_lock);
    if (queue_tail) queue_tail->next = m; else queue_head = m;
    queue_tail = m;
    pthread_cond_signal(&queue_cond);
    pthread_mutex_unlock(&queue_lock);
}

/* ---------------------------------------------------------------- helpers */

static void set_str(char **field, const char *s) {
    free(*field);
    *field = s ? strdup(s) : NULL;
}

static void set_attr_int(device *d, int key, int v) {
    d->attrs[key].type = T_INT;
    d->attrs[key].i = v;
}

static void set_attr_str(device *d, int key, const char *s) {
    set_str(&d->attrs[key].s, s);
    d->attrs[key].type = T_STR;
}

static const char *attr_str(device *d, int key) {
    return d->attrs[key].type == T_STR ? d->attrs[key].s : NULL;
}

static int attr_int(device *d, int key) {
    return d->attrs[key].type == T_INT ? d->attrs[key].i : 0;
}

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static jstring new_jstr(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void sleep_ms(int ms) {
    struct timespec ts = {ms / 1000, (ms % 1000) * 1000000L};
    nanosleep(&ts, NULL);
}

static void init_devices(void) {
    static int done;
    char text[32];
    if (done) return;
    done = 1;
    device *vpu = &devices[0];
    vpu->name = "XHawk-0";
    set_attr_str(vpu, V_STR_SOFTWARE, "1.0.0");
    set_attr_str(vpu, V_STR_HARDWARE, "stand-in");
    set_attr_str(vpu, V_STR_SERIAL, "XHAWK-STANDIN-0");
    set_attr_str(vpu, V_STR_DEVICE_NAME, "XHawk-0");
    set_attr_str(vpu, V_STR_MODEL, "XHawk");
    set_attr_str(vpu, V_STR_FPGA, "1.0.0");
    set_attr_int(vpu, V_INT_CONNECTION, DISCONNECTED);
    set_attr_int(vpu, V_INT_PAIRED, 0);
    set_str(&ble_version, "1.0.0");
    static const char *names[NUM_CONTROLLERS] = {"XCobra-0", "XCobra-1", "XCobra-2", "XCobra-3"};
    for (int i = 0; i < NUM_CONTROLLERS; i++) {
        device *c = &devices[i + 1];
        c->name = names[i];
        set_attr_str(c, C_STR_FIRMWARE, "1.0.0");
        set_attr_str(c, C_STR_SOFTWARE, "1.0.0");
        set_attr_str(c, C_STR_HARDWARE, "stand-in");
        snprintf(text, sizeof text, "XCOBRA-STANDIN-%d", i);
        set_attr_str(c, C_STR_SERIAL, text);
        set_attr_str(c, C_STR_DEVICE_NAME, names[i]);
        set_attr_str(c, C_STR_MODEL, "XCobra");
        set_attr_str(c, C_STR_MANUFACTURER, "Beldetia");
        set_attr_int(c, C_INT_CONNECTION, DISCONNECTED);
        set_attr_int(c, C_INT_POWER_MODE, POWER_AWAKE);
    }
}

static int live_context(long h) {
    for (int i = 0; i < MAX_CONTEXTS; i++)
        if (h != 0 && contexts[i] == h) return 1;
    return 0;
}

/* The device of a plain handle, or NULL. */
static device *device_of(long h) {
    long i = h - DEVICE_HANDLE_BASE;
    return i >= 0 && i < NUM_DEVICES ? &devices[i] : NULL;
}

static long handle_of(device *d) {
    return DEVICE_HANDLE_BASE + (d - devices);
}

/* The device of an extended handle, or NULL. */
static device *device_of_ext(long h) {
    return (h & EXT_FLAG) ? device_of(h & ~EXT_FLAG) : NULL;
}

static device *vpu_of(device *d) {
    return d == &devices[0] ? d : NULL;
}

static device *controller_of(device *d) {
    return d && d != &devices[0] ? d : NULL;
}

/* ---------------------------------------------------------------- NativeXDeviceApi */

#define API(name) Java_com_beldetia_sdk_NativeXDeviceApi_##name
#define EX(name) Java_com_beldetia_sdk_NativeXDeviceApiEx_##name
#define AIO(name) Java_com_beldetia_sdk_AioTestApi_##name
#define FEED(name) Java_com_beldetia_hardware_DeviceConnection_##name
#define OPC(name) Java_com_beldetia_opcenter_OpCenterNativeApi_##name

JNIEXPORT jint JNICALL API(init)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    init_devices();
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Frees every context; the devices keep their state, as hardware does. */
JNIEXPORT jint JNICALL API(exit)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    memset(contexts, 0, sizeof contexts);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jlong JNICALL API(newContext)(JNIEnv *env, jclass cls, jint type) {
    long h = 0;
    pthread_mutex_lock(&lock);
    init_devices();
    for (int i = 0; i < MAX_CONTEXTS; i++) {
        if (contexts[i] == 0) {
            h = contexts[i] = CONTEXT_HANDLE_BASE + ++last_context;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return h;
}

JNIEXPORT jint JNICALL API(releaseContext)(JNIEnv *env, jclass cls, jlong h) {
    int ret = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CONTEXTS; i++) {
        if (h != 0 && contexts[i] == h) {
            contexts[i] = 0;
            ret = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jlong JNICALL API(getDeviceHandle)(JNIEnv *env, jclass cls, jlong ctx, jstring name) {
    long h = 0;
    char *n = jstr(env, name);
    pthread_mutex_lock(&lock);
    init_devices();
    for (int i = 0; n && live_context(ctx) && i < NUM_DEVICES; i++)
        if (strcmp(devices[i].name, n) == 0) h = handle_of(&devices[i]);
    pthread_mutex_unlock(&lock);
    free(n);
    return h;
}

/* A context's attributes, as a value. */
static value context_attr(int key) {
    value v = {T_NONE};
    if (key == CTX_INT_SDK_VERSION) { v.type = T_INT; v.i = SDK_VERSION_CODE; }
    if (key == CTX_STR_SDK_VERSION) { v.type = T_STR; v.s = SDK_VERSION_NAME; }
    if (key == CTX_INT_ALG_VERSION) { v.type = T_INT; v.i = SDK_ALG_VERSION_CODE; }
    return v;
}

/* The value of key on a device or context handle; T_NONE where it has none. Call under lock. */
static value lookup(long h, int key) {
    value none = {T_NONE};
    device *d = device_of(h);
    if (live_context(h)) return context_attr(key);
    if (!d || key < 0 || key >= NUM_ATTRS) return none;
    return d->attrs[key];
}

JNIEXPORT jint JNICALL API(getInt)(JNIEnv *env, jclass cls, jlong h, jint key, jint def) {
    pthread_mutex_lock(&lock);
    value v = lookup(h, key);
    pthread_mutex_unlock(&lock);
    return v.type == T_INT ? v.i : def;
}

JNIEXPORT jfloat JNICALL API(getFloat)(JNIEnv *env, jclass cls, jlong h, jint key, jfloat def) {
    pthread_mutex_lock(&lock);
    value v = lookup(h, key);
    pthread_mutex_unlock(&lock);
    return v.type == T_FLOAT ? v.f : def;
}

JNIEXPORT jboolean JNICALL API(getBool)(JNIEnv *env, jclass cls, jlong h, jint key, jboolean def) {
    pthread_mutex_lock(&lock);
    value v = lookup(h, key);
    pthread_mutex_unlock(&lock);
    return v.type == T_BOOL ? (jboolean) v.i : def;
}

JNIEXPORT jstring JNICALL API(getString)(JNIEnv *env, jclass cls, jlong h, jint key, jstring def) {
    pthread_mutex_lock(&lock);
    value v = lookup(h, key);
    char *s = v.type == T_STR && v.s ? strdup(v.s) : NULL;
    pthread_mutex_unlock(&lock);
    if (!s) return def;
    jstring r = new_jstr(env, s);
    free(s);
    return r;
}

/* Big-endian writers for the fromBytes layouts of XDeviceApi2's records. */
static unsigned char *put_int(unsigned char *p, unsigned int v) {
    for (int i = 3; i >= 0; i--) *p++ = (unsigned char) (v >> (8 * i));
    return p;
}

static unsigned char *put_long(unsigned char *p, unsigned long long v) {
    p = put_int(p, (unsigned int) (v >> 32));
    return put_int(p, (unsigned int) v);
}

static unsigned char *put_floats(unsigned char *p, const float *f, int n) {
    for (int i = 0; i < n; i++) {
        unsigned int bits;
        memcpy(&bits, &f[i], 4);
        p = put_int(p, bits);
    }
    return p;
}

static int from_bytes(JNIEnv *env, jobject obj, const unsigned char *bytes, int n) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "fromBytes", "([B)V");
    if (!m) return -1;
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) bytes);
    (*env)->CallVoidMethod(env, obj, m, a);
    return 0;
}

static int instance_of(JNIEnv *env, jobject obj, const char *cls) {
    jclass c = (*env)->FindClass(env, cls);
    if (!c) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return obj && (*env)->IsInstanceOf(env, obj, c);
}

static void set_floats(JNIEnv *env, jobject obj, const char *field, const float *f, int n) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "[F");
    jfloatArray a = (*env)->GetObjectField(env, obj, id);
    (*env)->SetFloatArrayRegion(env, a, 0, n, f);
}

static void set_int_field(JNIEnv *env, jobject obj, const char *field, int v) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "I"), v);
}

static void set_long_field(JNIEnv *env, jobject obj, const char *field, long long v) {
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "J"), v);
}

/* XTrackingInfo.TRACKING_ST_* of controller n's published pose. */
static int tracking_state(int n) {
    pose *p = &devices[n + 1].published;
    return (p->fed_rotation ? 1 : 0) + (p->fed_position ? 2 : 0);
}

static long long recognized_mask(void) {
    long long mask = 0;
    for (int n = 0; n < NUM_CONTROLLERS; n++)
        if (tracking_state(n) != 0) mask |= 1LL << n;
    return mask;
}

JNIEXPORT jint JNICALL API(get)(JNIEnv *env, jclass cls, jlong h, jint key, jobjectArray args) {
    jobject arg = args && (*env)->GetArrayLength(env, args) > 0 ? (*env)->GetObjectArrayElement(env, args, 0) : NULL;
    unsigned char bytes[64], *p = bytes;
    int ret = -1;
    pthread_mutex_lock(&lock);
    device *c = controller_of(device_of(h));
    pose pub = c ? c->published : (pose) {0};
    int connected = c && attr_int(c, C_INT_CONNECTION) == CONNECTED;
    long long mask = recognized_mask();
    pthread_mutex_unlock(&lock);
    if (!arg) return -1;
    if (c && key == C_OBJ_STATE && instance_of(env, arg, "com/beldetia/sdk/XControllerState")) {
        jclass k = (*env)->GetObjectClass(env, arg);
        (*env)->SetBooleanField(env, arg, (*env)->GetFieldID(env, k, "connected", "Z"), (jboolean) connected);
        set_floats(env, arg, "rotation", pub.rotation, 4);
        set_floats(env, arg, "position", pub.position, 3);
        set_floats(env, arg, "accelerometer", pub.accelerometer, 3);
        set_floats(env, arg, "gyroscope", pub.gyroscope, 3);
        set_floats(env, arg, "axes", pub.axes, 6);
        set_long_field(env, arg, "timestamp", pub.timestamp);
        set_int_field(env, arg, "button_state", pub.buttons);
        ret = 0;
    } else if (c && key == C_OBJ_6DOF && instance_of(env, arg, "com/beldetia/sdk/XDeviceApi2$X6DofInfo")) {
        p = put_floats(p, pub.position, 3);
        p = put_floats(p, pub.rotation, 4);
        p = put_long(p, pub.timestamp);
        ret = from_bytes(env, arg, bytes, p - bytes);
    } else if (c && key == C_OBJ_IMU && instance_of(env, arg, "com/beldetia/sdk/XDeviceApi2$XImuInfo")) {
        float magnetism[3] = {0};
        p = put_floats(p, pub.accelerometer, 3);
        p = put_floats(p, pub.gyroscope, 3);
        p = put_floats(p, magnetism, 3);
        p = put_long(p, pub.timestamp);
        ret = from_bytes(env, arg, bytes, p - bytes);
    } else if (h == DEVICE_HANDLE_BASE && key == V_OBJ_TRACKING
               && instance_of(env, arg, "com/beldetia/sdk/XDeviceApi2$XTrackingInfo")) {
        jclass k = (*env)->GetObjectClass(env, arg);
        int n = (*env)->GetIntField(env, arg, (*env)->GetFieldID(env, k, "index", "I"));
        if (n < 0 || n >= NUM_CONTROLLERS) return -1;
        pthread_mutex_lock(&lock);
        pub = devices[n + 1].published;
        int state = tracking_state(n);
        pthread_mutex_unlock(&lock);
        p = put_int(p, n);
        p = put_int(p, state);
        p = put_floats(p, pub.position, 3);
        p = put_floats(p, pub.rotation, 4);
        p = put_long(p, pub.timestamp);
        p = put_long(p, mask);
        ret = from_bytes(env, arg, bytes, p - bytes);
    }
    return ret;
}

/* args[0] as a string, or NULL. */
static char *string_arg(JNIEnv *env, jobjectArray args) {
    if (!args || (*env)->GetArrayLength(env, args) < 1) return NULL;
    jobject a = (*env)->GetObjectArrayElement(env, args, 0);
    return instance_of(env, a, "java/lang/String") ? jstr(env, a) : NULL;
}

static int is_mac_address(const char *s) {
    unsigned int b[6];
    char end;
    return s && strlen(s) == 17
           && sscanf(s, "%2x:%2x:%2x:%2x:%2x:%2x%c", &b[0], &b[1], &b[2], &b[3], &b[4], &b[5], &end) == 6;
}

static int file_readable(const char *path) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return 0;
    fclose(f);
    return 1;
}

/* Call under lock. */
static int load_tracking_config(const char *path) {
    if (!file_readable(path) || tracking_configs >= MAX_CONFIGS) return -1;
    tracking_configs++;
    return 0;
}

static void update_paired_number(void) {
    int paired = 0;
    for (int n = 1; n < NUM_DEVICES; n++)
        if (devices[n].attrs[C_INT_BIND_ID].type == T_INT) paired++;
    set_attr_int(&devices[0], V_INT_PAIRED, paired);
}

static void unpair(device *c) {
    c->attrs[C_INT_BIND_ID].type = T_NONE;
    set_attr_int(c, C_INT_CONNECTION, DISCONNECTED);
    update_paired_number();
}

static int paired(device *c) {
    return c->attrs[C_INT_BIND_ID].type == T_INT;
}

/* An action on a controller; call under lock. */
static int controller_action(device *c, int action, const char *address) {
    switch (action) {
        case ACT_UNPAIR:
        case ACT_UNPAIR_BY_BIND_ID:
            if (!paired(c)) return -1;
            unpair(c);
            return 0;
        case ACT_UNPAIR_ALL:
            for (int n = 1; n < NUM_DEVICES; n++) unpair(&devices[n]);
            return 0;
        case ACT_START_PAIRING:
            if (!paired(c)) set_attr_int(c, C_INT_BIND_ID, next_bind_id++);
            update_paired_number();
            return 0;
        case ACT_STOP_PAIRING:
            return 0;
        case ACT_CONNECT_BY_BIND_ID:
            if (!paired(c)) return -1;
            set_attr_int(c, C_INT_CONNECTION, CONNECTED);
            return 0;
        case ACT_CONNECT_ALL_PAIRED:
            for (int n = 1; n < NUM_DEVICES; n++)
                if (paired(&devices[n])) set_attr_int(&devices[n], C_INT_CONNECTION, CONNECTED);
            return 0;
        case ACT_DISCONNECT_BY_INDEX:
        case ACT_DISCONNECT_BY_BIND_ID:
            set_attr_int(c, C_INT_CONNECTION, DISCONNECTED);
            return 0;
        case ACT_DISCONNECT_ALL:
            for (int n = 1; n < NUM_DEVICES; n++) set_attr_int(&devices[n], C_INT_CONNECTION, DISCONNECTED);
            return 0;
        case ACT_VIBRATE:
        case ACT_VIBRATE_V:
            return attr_int(c, C_INT_CONNECTION) == CONNECTED ? 0 : -1;
        case ACT_SLEEP:
            set_attr_int(c, C_INT_POWER_MODE, POWER_SLEEP);
            return 0;
        case ACT_WAKEUP:
            set_attr_int(c, C_INT_POWER_MODE, POWER_AWAKE);
            return 0;
        case ACT_CONNECT_BY_MAC:
            if (!is_mac_address(address)) return -1;
            set_attr_str(c, C_STR_ADDRESS, address);
            set_attr_int(c, C_INT_CONNECTION, CONNECTED);
            return 0;
        default:
            return -1;
    }
}

/* An action on the VPU; call under lock. */
static int vpu_action(JNIEnv *env, jobjectArray args, int action, const char *path) {
    switch (action) {
        case ACT_LOAD_MARKER_SETTING:
            return load_tracking_config(path);
        case ACT_RESET_MARKER_SETTINGS:
            tracking_configs = 0;
            return 0;
        case ACT_LOAD_CAMERA_CALIBRATION:
            return file_readable(path) ? 0 : -1;
        case ACT_SET_POSITION_SMOOTH: {
            jobject a = args && (*env)->GetArrayLength(env, args) > 0 ? (*env)->GetObjectArrayElement(env, args, 0) : NULL;
            if (!instance_of(env, a, "java/lang/Number")) return -1;
            jmethodID m = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Number"), "floatValue", "()F");
            position_smooth = (*env)->CallFloatMethod(env, a, m);
            return 0;
        }
        default:
            return -1;
    }
}

JNIEXPORT jint JNICALL API(doAction)(JNIEnv *env, jclass cls, jlong h, jint action, jobjectArray args) {
    char *s = string_arg(env, args);
    int ret = -1;
    pthread_mutex_lock(&lock);
    device *d = device_of(h);
    if (controller_of(d)) ret = controller_action(d, action, s);
    else if (vpu_of(d)) ret = vpu_action(env, args, action, s);
    pthread_mutex_unlock(&lock);
    free(s);
    return ret;
}

/* The licence server's answer, which is always a refusal. */
JNIEXPORT void JNICALL API(initAuthorizeHandle)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int empty = !developer_id || !*developer_id || !developer_key || !*developer_key;
    pthread_mutex_unlock(&lock);
    post(0, EVT_AUTH_RESULT, empty ? AUTH_REFUSED_NO_DEVELOPER_INFO : AUTH_REFUSED, 0, NULL);
}

/* Keeps a copy of s in *field. */
static void keep_string(JNIEnv *env, char **field, jstring s) {
    char *v = jstr(env, s);
    pthread_mutex_lock(&lock);
    set_str(field, v);
    pthread_mutex_unlock(&lock);
    free(v);
}

JNIEXPORT void JNICALL API(setPackageName)(JNIEnv *env, jclass cls, jstring s) {
    keep_string(env, &package_name, s);
}

JNIEXPORT void JNICALL API(setContentId)(JNIEnv *env, jclass cls, jstring s) {
    keep_string(env, &content_id, s);
}

JNIEXPORT void JNICALL API(setDataPath)(JNIEnv *env, jclass cls, jstring s) {
    keep_string(env, &data_path, s);
}

JNIEXPORT void JNICALL API(setDeveloperInfo)(JNIEnv *env, jclass cls, jstring id, jstring key) {
    keep_string(env, &developer_id, id);
    keep_string(env, &developer_key, key);
}

JNIEXPORT void JNICALL API(setStatusBufLength)(JNIEnv *env, jclass cls, jint length) {
    pthread_mutex_lock(&lock);
    status_buf_length = length;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL API(internalGetNativeMsg)(JNIEnv *env, jclass cls, jobject msg) {
    pthread_mutex_lock(&queue_lock);
    long long wait;
    while (!queue_head || (wait = queue_head->due - now_ms()) > 0) {
        if (!queue_head) {
            pthread_cond_wait(&queue_cond, &queue_lock);
        } else {
            pthread_mutex_unlock(&queue_lock);
            sleep_ms((int) wait);
            pthread_mutex_lock(&queue_lock);
        }
    }
    message *m = queue_head;
    queue_head = m->next;
    if (!queue_head) queue_tail = NULL;
    pthread_mutex_unlock(&queue_lock);
    jclass k = (*env)->GetObjectClass(env, msg);
    (*env)->SetLongField(env, msg, (*env)->GetFieldID(env, k, "which", "J"), m->which);
    set_int_field(env, msg, "msgId", m->id);
    set_int_field(env, msg, "wparam", m->wparam);
    set_int_field(env, msg, "lparam", m->lparam);
    (*env)->SetObjectField(env, msg, (*env)->GetFieldID(env, k, "text", "Ljava/lang/String;"), new_jstr(env, m->text));
    free(m->text);
    free(m);
}

/* Call under lock: the VPU is connected while its camera is open; each change is broadcast. */
static void update_vpu_connection(void) {
    int open = 0;
    for (int i = 0; i < camera_count; i++)
        if (cameras[i].vid == XHAWK_VID && cameras[i].pid == XHAWK_PID) open = 1;
    int state = open ? CONNECTED : DISCONNECTED;
    if (attr_int(&devices[0], V_INT_CONNECTION) != state) {
        set_attr_int(&devices[0], V_INT_CONNECTION, state);
        post(DEVICE_HANDLE_BASE, EVT_JAVA_BROADCAST, state, 0, open ? "XHawk-0 connected" : "XHawk-0 disconnected");
    }
}

JNIEXPORT jboolean JNICALL API(internalUVCInit)(JNIEnv *env, jclass cls, jstring name, jint vid, jint pid,
                                                jint fd, jint bus, jint dev) {
    if (!name) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    init_devices();
    int known = 0;
    for (int i = 0; i < camera_count; i++)
        if (cameras[i].vid == vid && cameras[i].pid == pid) known = 1;
    if (!known && camera_count < MAX_CAMERAS) {
        cameras[camera_count].vid = vid;
        cameras[camera_count++].pid = pid;
        known = 1;
    }
    update_vpu_connection();
    pthread_mutex_unlock(&lock);
    return (jboolean) known;
}

JNIEXPORT void JNICALL API(internalUVCExitDevice)(JNIEnv *env, jclass cls, jint vid, jint pid) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < camera_count; i++) {
        if (cameras[i].vid == vid && cameras[i].pid == pid) {
            cameras[i] = cameras[--camera_count];
            break;
        }
    }
    update_vpu_connection();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL API(internalUVCExit)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    camera_count = 0;
    update_vpu_connection();
    pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------- NativeXDeviceApiEx */

JNIEXPORT jlong JNICALL EX(handleFromOldVerHandle)(JNIEnv *env, jclass cls, jlong h) {
    pthread_mutex_lock(&lock);
    int known = device_of(h) || live_context(h);
    pthread_mutex_unlock(&lock);
    return known ? (h | EXT_FLAG) : 0;
}

/* A string attribute of the device of an extended handle, when the device is of that kind. */
static jstring ex_string(JNIEnv *env, jlong h, int want_vpu, int key) {
    pthread_mutex_lock(&lock);
    device *d = device_of_ext(h);
    char *s = NULL;
    if (d && (want_vpu ? vpu_of(d) != NULL : controller_of(d) != NULL) && attr_str(d, key))
        s = strdup(attr_str(d, key));
    pthread_mutex_unlock(&lock);
    jstring r = new_jstr(env, s);
    free(s);
    return r;
}

static jint ex_int(jlong h, int want_vpu, int key) {
    pthread_mutex_lock(&lock);
    device *d = device_of_ext(h);
    int v = d && (want_vpu ? vpu_of(d) != NULL : controller_of(d) != NULL) ? attr_int(d, key) : -1;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jstring JNICALL EX(getVpuSoftwareRevision)(JNIEnv *env, jclass cls, jlong h) {
    return ex_string(env, h, 1, V_STR_SOFTWARE);
}

JNIEXPORT jstring JNICALL EX(getVpuFpgaVersion)(JNIEnv *env, jclass cls, jlong h) {
    return ex_string(env, h, 1, V_STR_FPGA);
}

JNIEXPORT jstring JNICALL EX(getVpuBleFirmwareVersion)(JNIEnv *env, jclass cls, jlong h) {
    pthread_mutex_lock(&lock);
    char *s = vpu_of(device_of_ext(h)) ? strdup(ble_version) : NULL;
    pthread_mutex_unlock(&lock);
    jstring r = new_jstr(env, s);
    free(s);
    return r;
}

JNIEXPORT jint JNICALL EX(getVpuConnectState)(JNIEnv *env, jclass cls, jlong h) {
    return ex_int(h, 1, V_INT_CONNECTION);
}

JNIEXPORT jstring JNICALL EX(getControllerSoftwareRevision)(JNIEnv *env, jclass cls, jlong h) {
    return ex_string(env, h, 0, C_STR_SOFTWARE);
}

JNIEXPORT jstring JNICALL EX(getControllerHardwareRevision)(JNIEnv *env, jclass cls, jlong h) {
    return ex_string(env, h, 0, C_STR_HARDWARE);
}

JNIEXPORT jstring JNICALL EX(getControllerDeviceName)(JNIEnv *env, jclass cls, jlong h) {
    return ex_string(env, h, 0, C_STR_DEVICE_NAME);
}

JNIEXPORT jstring JNICALL EX(getControllerModelName)(JNIEnv *env, jclass cls, jlong h) {
    return ex_string(env, h, 0, C_STR_MODEL);
}

JNIEXPORT jstring JNICALL EX(getControllerSerialNumber)(JNIEnv *env, jclass cls, jlong h) {
    return ex_string(env, h, 0, C_STR_SERIAL);
}

JNIEXPORT jstring JNICALL EX(getControllerManufacturerName)(JNIEnv *env, jclass cls, jlong h) {
    return ex_string(env, h, 0, C_STR_MANUFACTURER);
}

JNIEXPORT jint JNICALL EX(getControllerConnectState)(JNIEnv *env, jclass cls, jlong h) {
    return ex_int(h, 0, C_INT_CONNECTION);
}

JNIEXPORT jint JNICALL EX(getControllerPowerMode)(JNIEnv *env, jclass cls, jlong h) {
    return ex_int(h, 0, C_INT_POWER_MODE);
}

static int live_ext_context(jlong h) {
    pthread_mutex_lock(&lock);
    int live = (h & EXT_FLAG) && live_context(h & ~EXT_FLAG);
    pthread_mutex_unlock(&lock);
    return live;
}

JNIEXPORT jint JNICALL EX(getSdkVersionCode)(JNIEnv *env, jclass cls, jlong ctx) {
    return live_ext_context(ctx) ? SDK_VERSION_CODE : -1;
}

JNIEXPORT jint JNICALL EX(getSdkAlgorithmVersionCode)(JNIEnv *env, jclass cls, jlong ctx) {
    return live_ext_context(ctx) ? SDK_ALG_VERSION_CODE : -1;
}

JNIEXPORT jstring JNICALL EX(getSdkVersionName)(JNIEnv *env, jclass cls, jlong ctx) {
    return live_ext_context(ctx) ? new_jstr(env, SDK_VERSION_NAME) : NULL;
}

JNIEXPORT jstring JNICALL EX(getSdkBuildInfo)(JNIEnv *env, jclass cls, jlong ctx) {
    return live_ext_context(ctx) ? new_jstr(env, SDK_BUILD_INFO) : NULL;
}

/* Fills the private fields of an sdk.XTrackingInfo with track id's pose. */
JNIEXPORT jint JNICALL EX(getVpuTrackingPoseData)(JNIEnv *env, jclass cls, jlong h, jint id, jobject info) {
    if (id < 0 || id >= NUM_CONTROLLERS || !instance_of(env, info, "com/beldetia/sdk/XTrackingInfo")) return -1;
    pthread_mutex_lock(&lock);
    int vpu = vpu_of(device_of_ext(h)) != NULL;
    pose pub = devices[id + 1].published;
    int state = tracking_state(id);
    long long mask = recognized_mask();
    pthread_mutex_unlock(&lock);
    if (!vpu) return -1;
    set_floats(env, info, "position", pub.position, 3);
    set_floats(env, info, "rotation", pub.rotation, 4);
    set_int_field(env, info, "trackingId", id);
    set_int_field(env, info, "state", state);
    set_long_field(env, info, "timestamp", pub.timestamp);
    set_long_field(env, info, "recognized_mask", mask);
    return 0;
}

JNIEXPORT jint JNICALL EX(loadTrackingConfig)(JNIEnv *env, jclass cls, jlong h, jstring path) {
    char *p = jstr(env, path);
    pthread_mutex_lock(&lock);
    int ret = vpu_of(device_of_ext(h)) ? load_tracking_config(p) : -1;
    pthread_mutex_unlock(&lock);
    free(p);
    return ret;
}

JNIEXPORT jint JNICALL EX(clearTrackingConfigs)(JNIEnv *env, jclass cls, jlong h) {
    pthread_mutex_lock(&lock);
    int ret = vpu_of(device_of_ext(h)) ? 0 : -1;
    if (ret == 0) tracking_configs = 0;
    pthread_mutex_unlock(&lock);
    return ret;
}

/* ---------------------------------------------------------------- firmware upgrade */

typedef struct {
    int type, timeout_ms;
    char *image, *version;
} upgrade;

static void *run_upgrade(void *arg) {
    upgrade *u = arg;
    FILE *f = fopen(u->image, "rb");
    long size = 0, done = 0;
    int result = EVT_FW_SUCCESS, reason = 0;
    char chunk[4096];
    long long start = now_ms();
    post(DEVICE_HANDLE_BASE, EVT_FW_START, u->type, 0, NULL);
    if (f) {
        fseek(f, 0, SEEK_END);
        size = ftell(f);
        fseek(f, 0, SEEK_SET);
    }
    if (size <= 0) {
        result = EVT_FW_FAIL;
        reason = FW_FAIL_FILE_NOT_VALID;
    }
    /* The image goes over in 20 steps, a few milliseconds each. */
    long step = size / 20 + 1;
    while (result == EVT_FW_SUCCESS && done < size) {
        long want = step < (long) sizeof chunk ? step : (long) sizeof chunk, got = 0, n;
        for (long left = step; left > 0 && (n = fread(chunk, 1, left < want ? left : want, f)) > 0; left -= n) got += n;
        if (got <= 0) {
            result = EVT_FW_FAIL;
            reason = FW_FAIL_FILE_NOT_VALID;
            break;
        }
        done += got;
        sleep_ms(5);
        if (now_ms() - start > u->timeout_ms) {
            result = EVT_FW_FAIL;
            reason = FW_FAIL_TIMEOUT;
            break;
        }
        post(DEVICE_HANDLE_BASE, EVT_FW_PROGRESS, (int) (done * 100 / size), 0, NULL);
    }
    if (f) fclose(f);
    pthread_mutex_lock(&lock);
    if (result == EVT_FW_SUCCESS) {
        if (u->type == FW_TYPE_MCU) set_attr_str(&devices[0], V_STR_SOFTWARE, u->version);
        if (u->type == FW_TYPE_FPGA) set_attr_str(&devices[0], V_STR_FPGA, u->version);
        if (u->type == FW_TYPE_BLE_HOST) set_str(&ble_version, u->version);
    }
    upgrading = 0;
    pthread_mutex_unlock(&lock);
    post(DEVICE_HANDLE_BASE, result, reason, 0, NULL);
    free(u->image);
    free(u->version);
    free(u);
    return NULL;
}

JNIEXPORT jint JNICALL EX(startUpgrading)(JNIEnv *env, jclass cls, jlong h, jint project, jint type,
                                          jstring image, jstring version, jint timeout_ms) {
    if (project < 0 || project > FW_PROJ_MAX || type < 0 || type > FW_TYPE_MAX || !image || !version) return -1;
    pthread_mutex_lock(&lock);
    int refused = !vpu_of(device_of_ext(h)) || upgrading;
    if (!refused) upgrading = 1;
    pthread_mutex_unlock(&lock);
    if (refused) return -2;
    upgrade *u = calloc(1, sizeof(upgrade));
    u->type = type;
    u->timeout_ms = timeout_ms;
    u->image = jstr(env, image);
    u->version = jstr(env, version);
    pthread_t t;
    pthread_create(&t, NULL, run_upgrade, u);
    pthread_detach(t);
    return 0;
}

/* ---------------------------------------------------------------- controller feed */

static pose *pending(int id) {
    return id >= 0 && id < NUM_CONTROLLERS ? &devices[id + 1].pending : NULL;
}

#define FEED_BEGIN pthread_mutex_lock(&lock); pose *p = pending(id); if (p) {
#define FEED_END } pthread_mutex_unlock(&lock); return p ? 0 : -1;

JNIEXPORT jint JNICALL FEED(internalUpdateControllerPosition)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, jfloat z) {
    FEED_BEGIN
    p->position[0] = x; p->position[1] = y; p->position[2] = z;
    p->fed_position = 1;
    FEED_END
}

JNIEXPORT jint JNICALL FEED(internalUpdateControllerRotation)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, jfloat z, jfloat w) {
    FEED_BEGIN
    p->rotation[0] = x; p->rotation[1] = y; p->rotation[2] = z; p->rotation[3] = w;
    p->fed_rotation = 1;
    FEED_END
}

JNIEXPORT jint JNICALL FEED(internalUpdateControllerGyroscope)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, jfloat z) {
    FEED_BEGIN
    p->gyroscope[0] = x; p->gyroscope[1] = y; p->gyroscope[2] = z;
    FEED_END
}

JNIEXPORT jint JNICALL FEED(internalUpdateControllerAccelerometer)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, jfloat z) {
    FEED_BEGIN
    p->accelerometer[0] = x; p->accelerometer[1] = y; p->accelerometer[2] = z;
    FEED_END
}

JNIEXPORT jint JNICALL FEED(internalUpdateControllerButtons)(JNIEnv *env, jclass cls, jint id, jint bits) {
    FEED_BEGIN
    p->buttons = bits;
    FEED_END
}

/* type 0 is the touch pad (axes 0, 1), 1 the joystick (axes 2, 3), 2 the pick-up axes (4, 5). */
JNIEXPORT jint JNICALL FEED(internalUpdateControllerTouchpad)(JNIEnv *env, jclass cls, jint id, jint type,
                                                              jboolean isAxis, jfloat x, jfloat y) {
    if (type < 0 || type > 2) return -1;
    FEED_BEGIN
    p->axes[type * 2] = x;
    p->axes[type * 2 + 1] = y;
    FEED_END
}

JNIEXPORT jint JNICALL FEED(internalUpdateControllerState)(JNIEnv *env, jclass cls, jint id) {
    FEED_BEGIN
    p->timestamp = now_ms();
    devices[id + 1].published = *p;
    set_attr_int(&devices[id + 1], C_INT_BUTTONS, p->buttons);
    FEED_END
}

/* ---------------------------------------------------------------- OpCenterNativeApi */

/* Appends s to out as a JSON string. */
static void json_string(char *out, size_t size, const char *s) {
    size_t n = strlen(out);
    if (n + 1 < size) out[n++] = '"';
    for (; s && *s && n + 3 < size; s++) {
        if (*s == '"' || *s == '\\') out[n++] = '\\';
        out[n++] = *s;
    }
    if (n + 1 < size) out[n++] = '"';
    out[n] = 0;
}

/* Call under lock. */
static void client_state_message(char *out, size_t size) {
    snprintf(out, size, "{\"type\":\"client_state\",\"package\":");
    json_string(out, size, package_name ? package_name : "");
    strncat(out, ",\"content_id\":", size - strlen(out) - 1);
    json_string(out, size, content_id ? content_id : "");
    strncat(out, mission_state == MISSION_RUNNING ? ",\"mission_state\":\"running\"}" : ",\"mission_state\":\"ended\"}",
            size - strlen(out) - 1);
}

/* The value of "type" in a JSON object, or NULL. */
static char *json_type(const char *json) {
    const char *p = json ? strstr(json, "\"type\"") : NULL;
    if (!p) return NULL;
    p += 6;
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    if (*p++ != ':') return NULL;
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    if (*p++ != '"') return NULL;
    const char *end = strchr(p, '"');
    return end ? strndup(p, end - p) : NULL;
}

JNIEXPORT jint JNICALL OPC(handleOpMessage)(JNIEnv *env, jclass cls, jstring json) {
    char *text = jstr(env, json), *type = json_type(text), report[1024];
    int state = -1;
    if (type && strcmp(type, "begin_mission") == 0) state = MISSION_RUNNING;
    if (type && strcmp(type, "end_mission") == 0) state = MISSION_ENDED;
    free(text);
    free(type);
    if (state < 0) return -1;
    pthread_mutex_lock(&lock);
    mission_state = state;
    client_state_message(report, sizeof report);
    pthread_mutex_unlock(&lock);
    post(0, EVT_OPC_REPORT, state, 0, report);
    return 0;
}

JNIEXPORT jstring JNICALL OPC(getClientStateMessage)(JNIEnv *env, jclass cls) {
    char out[1024];
    pthread_mutex_lock(&lock);
    client_state_message(out, sizeof out);
    pthread_mutex_unlock(&lock);
    return new_jstr(env, out);
}

JNIEXPORT jstring JNICALL OPC(getAccessoriesMessage)(JNIEnv *env, jclass cls) {
    char out[1024] = "{\"type\":\"accessories\",\"devices\":[";
    pthread_mutex_lock(&lock);
    init_devices();
    for (int i = 0; i < NUM_DEVICES; i++) {
        size_t n = strlen(out);
        snprintf(out + n, sizeof out - n, "%s{\"name\":\"%s\",\"connection_state\":%d}", i ? "," : "",
                 devices[i].name, attr_int(&devices[i], i == 0 ? V_INT_CONNECTION : C_INT_CONNECTION));
    }
    pthread_mutex_unlock(&lock);
    strncat(out, "]}", sizeof out - strlen(out) - 1);
    return new_jstr(env, out);
}

JNIEXPORT jint JNICALL OPC(getMissionState)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int s = mission_state;
    pthread_mutex_unlock(&lock);
    return s;
}

/* ---------------------------------------------------------------- AioTestApi */

/* The VPU behind a plain or extended handle. */
static int is_vpu(jlong h) {
    return vpu_of(device_of(h & ~EXT_FLAG)) != NULL;
}

JNIEXPORT jlong JNICALL AIO(getVpuInstanceHandle)(JNIEnv *env, jclass cls, jlong ctx) {
    pthread_mutex_lock(&lock);
    init_devices();
    int live = live_context(ctx & ~EXT_FLAG);
    pthread_mutex_unlock(&lock);
    return live ? DEVICE_HANDLE_BASE : 0;
}

static jstring aio_vpu_string(JNIEnv *env, jlong h, int key) {
    return is_vpu(h) ? ex_string(env, DEVICE_HANDLE_BASE | EXT_FLAG, 1, key) : NULL;
}

JNIEXPORT jstring JNICALL AIO(readVpuFirmwareVersion)(JNIEnv *env, jclass cls, jlong h) {
    return aio_vpu_string(env, h, V_STR_SOFTWARE);
}

JNIEXPORT jstring JNICALL AIO(readVpuHardwareVersion)(JNIEnv *env, jclass cls, jlong h) {
    return aio_vpu_string(env, h, V_STR_HARDWARE);
}

JNIEXPORT jstring JNICALL AIO(readVpuFpgaVersion)(JNIEnv *env, jclass cls, jlong h) {
    return aio_vpu_string(env, h, V_STR_FPGA);
}

JNIEXPORT jstring JNICALL AIO(readVpuSN)(JNIEnv *env, jclass cls, jlong h) {
    return aio_vpu_string(env, h, V_STR_SERIAL);
}

JNIEXPORT jstring JNICALL AIO(readVpuDeviceName)(JNIEnv *env, jclass cls, jlong h) {
    return aio_vpu_string(env, h, V_STR_DEVICE_NAME);
}

JNIEXPORT jstring JNICALL AIO(readVpuModelName)(JNIEnv *env, jclass cls, jlong h) {
    return aio_vpu_string(env, h, V_STR_MODEL);
}

/* Keeps value at addr among regs; call under lock. */
static int write_register(reg *regs, int *count, int addr, int value) {
    for (int i = 0; i < *count; i++) {
        if (regs[i].addr == addr) {
            regs[i].value = value;
            return 0;
        }
    }
    if (*count >= MAX_REGISTERS) return -1;
    regs[*count].addr = addr;
    regs[(*count)++].value = value;
    return 0;
}

static int read_register(reg *regs, int count, int addr) {
    for (int i = 0; i < count; i++)
        if (regs[i].addr == addr) return regs[i].value;
    return 0;
}

/* The low length bytes of value (1 to 4). */
static int bytes_of(int value, int length) {
    return length >= 4 ? value : value & (int) ((1u << (8 * length)) - 1);
}

JNIEXPORT jint JNICALL AIO(writeFpgaRegisetry)(JNIEnv *env, jclass cls, jlong h, jint addr, jint value) {
    if (!is_vpu(h)) return -1;
    pthread_mutex_lock(&lock);
    int ret = write_register(fpga_registers, &fpga_register_count, addr, value);
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL AIO(writeCameraRegistery)(JNIEnv *env, jclass cls, jlong h, jint addr, jint value, jint length) {
    if (!is_vpu(h) || length < 1 || length > 4) return -1;
    pthread_mutex_lock(&lock);
    int ret = write_register(camera_registers, &camera_register_count, addr, bytes_of(value, length));
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL AIO(readCameraRegistery)(JNIEnv *env, jclass cls, jlong h, jint addr, jint length) {
    if (!is_vpu(h) || length < 1 || length > 4) return -1;
    pthread_mutex_lock(&lock);
    int v = bytes_of(read_register(camera_registers, camera_register_count, addr), length);
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jint JNICALL AIO(setAgingMode)(JNIEnv *env, jclass cls, jlong h, jboolean enable, jint mode) {
    if (!is_vpu(h)) return -1;
    pthread_mutex_lock(&lock);
    aging_enabled = enable;
    aging_mode = mode;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL AIO(getVpuCameraMode)(JNIEnv *env, jclass cls, jlong h) {
    if (!is_vpu(h)) return -1;
    pthread_mutex_lock(&lock);
    int mode = camera_mode;
    pthread_mutex_unlock(&lock);
    return mode;
}

static jint set_camera_mode(jlong h, int mode) {
    if (!is_vpu(h)) return -1;
    pthread_mutex_lock(&lock);
    camera_mode = mode;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL AIO(startCameraMode)(JNIEnv *env, jclass cls, jlong h) {
    return set_camera_mode(h, 1);
}

JNIEXPORT jint JNICALL AIO(stopCameraMode)(JNIEnv *env, jclass cls, jlong h) {
    return set_camera_mode(h, 0);
}

JNIEXPORT jint JNICALL AIO(LoadTrackingConfig)(JNIEnv *env, jclass cls, jlong h, jstring path) {
    return is_vpu(h) ? EX(loadTrackingConfig)(env, cls, DEVICE_HANDLE_BASE | EXT_FLAG, path) : -1;
}

JNIEXPORT jint JNICALL AIO(clearTrackingConfig)(JNIEnv *env, jclass cls, jlong h) {
    return is_vpu(h) ? EX(clearTrackingConfigs)(env, cls, DEVICE_HANDLE_BASE | EXT_FLAG) : -1;
}

JNIEXPORT jint JNICALL AIO(getMarkNumber)(JNIEnv *env, jclass cls, jlong h) {
    if (!is_vpu(h)) return -1;
    pthread_mutex_lock(&lock);
    int n = tracking_configs;
    pthread_mutex_unlock(&lock);
    return n;
}

/* Writes a blank frame of len bytes to path. */
JNIEXPORT jint JNICALL AIO(capture)(JNIEnv *env, jclass cls, jlong h, jstring path, jlong len) {
    char *p = jstr(env, path);
    FILE *f = is_vpu(h) && p && len > 0 ? fopen(p, "wb") : NULL;
    free(p);
    if (!f) return -1;
    char zeros[4096] = {0};
    for (jlong left = len; left > 0; left -= sizeof zeros)
        fwrite(zeros, 1, left < (jlong) sizeof zeros ? left : (jlong) sizeof zeros, f);
    return fclose(f) == 0 ? 0 : -1;
}

/* BLE has 40 RF channels. */
JNIEXPORT jint JNICALL AIO(setBleSocRf)(JNIEnv *env, jclass cls, jlong h, jboolean on, jint power, jint timeout, jint channel) {
    if (!is_vpu(h) || channel < 0 || channel > 39) return -1;
    pthread_mutex_lock(&lock);
    ble_rf_on = on;
    ble_rf_power = power;
    ble_rf_timeout = timeout;
    ble_rf_channel = channel;
    pthread_mutex_unlock(&lock);
    return 0;
}

static jint write_calibration(JNIEnv *env, char **kept, jlong h, jint index, jstring content) {
    if (!is_vpu(h) || index < 0 || index >= MAX_CALIBRATIONS || !content) return -1;
    char *c = jstr(env, content);
    pthread_mutex_lock(&lock);
    set_str(&kept[index], c);
    pthread_mutex_unlock(&lock);
    free(c);
    return 0;
}

/* The length of what is kept, or -1 when nothing is. */
static jint read_calibration(char **kept, jlong h) {
    int length = -1;
    if (!is_vpu(h)) return -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CALIBRATIONS; i++)
        if (kept[i]) length = (length < 0 ? 0 : length) + (int) strlen(kept[i]);
    pthread_mutex_unlock(&lock);
    return length;
}

static jint clear_calibration(char **kept, jlong h) {
    if (!is_vpu(h)) return -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CALIBRATIONS; i++) set_str(&kept[i], NULL);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL AIO(writeIrLedCalibration)(JNIEnv *env, jclass cls, jlong h, jint index, jstring content) {
    return write_calibration(env, ir_led_calibrations, h, index, content);
}

JNIEXPORT jint JNICALL AIO(writeCameraCalibration)(JNIEnv *env, jclass cls, jlong h, jint index, jstring content) {
    return write_calibration(env, camera_calibrations, h, index, content);
}

JNIEXPORT jint JNICALL AIO(readIrLedCalibration)(JNIEnv *env, jclass cls, jlong h, jstring content) {
    return read_calibration(ir_led_calibrations, h);
}

JNIEXPORT jint JNICALL AIO(readCameraCalibration)(JNIEnv *env, jclass cls, jlong h, jstring content) {
    return read_calibration(camera_calibrations, h);
}

JNIEXPORT jint JNICALL AIO(clearIrLedCalibration)(JNIEnv *env, jclass cls, jlong h) {
    return clear_calibration(ir_led_calibrations, h);
}

JNIEXPORT jint JNICALL AIO(clearCameraCalibration)(JNIEnv *env, jclass cls, jlong h) {
    return clear_calibration(camera_calibrations, h);
}

JNIEXPORT jint JNICALL AIO(getTrackingPoseData)(JNIEnv *env, jclass cls, jlong h, jint id, jobject info) {
    if (!is_vpu(h) || !info || id < 0 || id >= NUM_CONTROLLERS) return -1;
    pthread_mutex_lock(&lock);
    pose pub = devices[id + 1].published;
    int state = tracking_state(id);
    long long mask = recognized_mask();
    pthread_mutex_unlock(&lock);
    jclass k = (*env)->GetObjectClass(env, info);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, k, "setRotation", "(FFFF)V"),
                           pub.rotation[3], pub.rotation[0], pub.rotation[1], pub.rotation[2]);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, k, "setPosition", "(FFF)V"),
                           pub.position[0], pub.position[1], pub.position[2]);
    set_int_field(env, info, "mTrackId", id);
    set_int_field(env, info, "mState", state);
    set_long_field(env, info, "mRecognizedMarkersMask", mask);
    set_long_field(env, info, "mTimestamp", pub.timestamp);
    return 0;
}
