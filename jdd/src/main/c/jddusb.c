/*
 * Native side of com.alvozo.jdd.usb.implementations.libusb.JNI over libusb-1.0.
 * A device reference (jlong) points to a jdd_dev entry that lives as long as the library: it
 * holds the libusb device, its open handle and the cancel flags of its endpoints.
 */
#include <jni.h>
#include <libusb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI_FN(name) Java_com_alvozo_jdd_usb_implementations_libusb_JNI_##name
#define READ_STEP_MS 100

typedef struct jdd_dev {
    libusb_device *dev;
    libusb_device_handle *handle;
    int claimed;
    volatile int cancel[32];
    struct jdd_dev *next;
} jdd_dev;

static libusb_context *ctx;
static JavaVM *jvm;
static jobject listener;
static jdd_dev *devices;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t event_thread;
static volatile int running;
static int hotplug_registered;
static libusb_hotplug_callback_handle hotplug_handle;

static void throw_jni(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "com/alvozo/jdd/usb/implementations/libusb/JNIException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

static int check(JNIEnv *env, int rc) {
    if (rc < 0) {
        throw_jni(env, libusb_error_name(rc));
    }
    return rc;
}

static jdd_dev *entry(libusb_device *dev) {
    pthread_mutex_lock(&lock);
    jdd_dev *d = devices;
    while (d != NULL && d->dev != dev) {
        d = d->next;
    }
    if (d == NULL) {
        d = calloc(1, sizeof(jdd_dev));
        d->dev = libusb_ref_device(dev);
        d->next = devices;
        devices = d;
    }
    pthread_mutex_unlock(&lock);
    return d;
}

/* The open handle of the device, opened on first use. */
static libusb_device_handle *handle_of(JNIEnv *env, jlong ref) {
    jdd_dev *d = (jdd_dev *) (intptr_t) ref;
    if (d == NULL) {
        throw_jni(env, "no device");
        return NULL;
    }
    if (d->handle == NULL && check(env, libusb_open(d->dev, &d->handle)) < 0) {
        return NULL;
    }
    return d->handle;
}

static void notify(libusb_device *dev, const char *method) {
    JNIEnv *env;
    if (listener == NULL || (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "(J)V");
    if (mid != NULL) {
        (*env)->CallVoidMethod(env, listener, mid, (jlong) (intptr_t) entry(dev));
    }
    (*env)->ExceptionClear(env);
}

static int LIBUSB_CALL hotplug(libusb_context *c, libusb_device *dev, libusb_hotplug_event event, void *user) {
    notify(dev, event == LIBUSB_HOTPLUG_EVENT_DEVICE_ARRIVED ? "deviceConnected" : "deviceDisconnected");
    return 0;
}

static void *events(void *unused) {
    struct timeval tv = { 0, 200000 };
    while (running) {
        libusb_handle_events_timeout_completed(ctx, &tv, NULL);
    }
    return NULL;
}

JNIEXPORT jstring JNICALL JNI_FN(init)(JNIEnv *env, jclass cls, jobject l, jint level, jstring suffix) {
    if (ctx == NULL && check(env, libusb_init(&ctx)) < 0) {
        ctx = NULL;
        return NULL;
    }
    libusb_set_option(ctx, LIBUSB_OPTION_LOG_LEVEL, level);
    (*env)->GetJavaVM(env, &jvm);
    listener = (*env)->NewGlobalRef(env, l);
    if (libusb_has_capability(LIBUSB_CAP_HAS_HOTPLUG)) {
        hotplug_registered = libusb_hotplug_register_callback(ctx,
                LIBUSB_HOTPLUG_EVENT_DEVICE_ARRIVED | LIBUSB_HOTPLUG_EVENT_DEVICE_LEFT, 0, LIBUSB_HOTPLUG_MATCH_ANY,
                LIBUSB_HOTPLUG_MATCH_ANY, LIBUSB_HOTPLUG_MATCH_ANY, hotplug, NULL, &hotplug_handle) == LIBUSB_SUCCESS;
    }
    running = 1;
    pthread_create(&event_thread, NULL, events, NULL);
    const struct libusb_version *v = libusb_get_version();
    char text[128];
    const char *s = (*env)->GetStringUTFChars(env, suffix, NULL);
    snprintf(text, sizeof text, "libusb %d.%d.%d (%s)%s", v->major, v->minor, v->micro, s,
            hotplug_registered ? "" : " without hot-plug events");
    (*env)->ReleaseStringUTFChars(env, suffix, s);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL JNI_FN(shutdown)(JNIEnv *env, jclass cls) {
    if (ctx == NULL) {
        return;
    }
    running = 0;
    if (hotplug_registered) {
        libusb_hotplug_deregister_callback(ctx, hotplug_handle);
        hotplug_registered = 0;
    }
    pthread_join(event_thread, NULL);
    pthread_mutex_lock(&lock);
    while (devices != NULL) {
        jdd_dev *d = devices;
        devices = d->next;
        if (d->handle != NULL) {
            libusb_close(d->handle);
        }
        libusb_unref_device(d->dev);
        free(d);
    }
    pthread_mutex_unlock(&lock);
    libusb_exit(ctx);
    ctx = NULL;
    if (listener != NULL) {
        (*env)->DeleteGlobalRef(env, listener);
        listener = NULL;
    }
}

/* One USBDevice per interface of each device that matches; -1 matches any id or class. */
static jobjectArray connected(JNIEnv *env, jint vid, jint pid, jint ifClass) {
    jclass cls = (*env)->FindClass(env, "com/alvozo/jdd/usb/implementations/libusb/USBDevice");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(JIILjava/lang/String;BBB)V");
    if (ctx == NULL) {
        throw_jni(env, "libusb is not initialized");
        return NULL;
    }
    libusb_device **list;
    ssize_t count = libusb_get_device_list(ctx, &list);
    if (count < 0) {
        check(env, (int) count);
        return NULL;
    }
    jobject found[256];
    int n = 0;
    for (ssize_t i = 0; i < count && n < 256; i++) {
        struct libusb_device_descriptor desc;
        struct libusb_config_descriptor *config;
        if (libusb_get_device_descriptor(list[i], &desc) < 0 || (vid != -1 && desc.idVendor != vid)
                || (pid != -1 && desc.idProduct != pid) || libusb_get_active_config_descriptor(list[i], &config) < 0) {
            continue;
        }
        jdd_dev *d = entry(list[i]);
        char serial[256] = "";
        if (desc.iSerialNumber != 0 && (d->handle != NULL || libusb_open(d->dev, &d->handle) == 0)) {
            libusb_get_string_descriptor_ascii(d->handle, desc.iSerialNumber, (unsigned char *) serial, sizeof serial);
        }
        for (int k = 0; k < config->bNumInterfaces && n < 256; k++) {
            const struct libusb_interface_descriptor *itf = &config->interface[k].altsetting[0];
            if (ifClass == -1 || itf->bInterfaceClass == ifClass) {
                found[n++] = (*env)->NewObject(env, cls, ctor, (jlong) (intptr_t) d, (jint) desc.idVendor,
                        (jint) desc.idProduct, (*env)->NewStringUTF(env, serial), (jbyte) itf->bInterfaceNumber,
                        (jbyte) itf->bInterfaceClass, (jbyte) itf->bInterfaceSubClass);
            }
        }
        libusb_free_config_descriptor(config);
    }
    libusb_free_device_list(list, 1);
    jobjectArray result = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int k = 0; k < n; k++) {
        (*env)->SetObjectArrayElement(env, result, k, found[k]);
    }
    return result;
}

JNIEXPORT jobjectArray JNICALL JNI_FN(getConnectedDevices__II)(JNIEnv *env, jclass cls, jint vid, jint pid) {
    return connected(env, vid, pid, -1);
}

JNIEXPORT jobjectArray JNICALL JNI_FN(getConnectedDevices__III)(JNIEnv *env, jclass cls, jint vid, jint pid, jint ifClass) {
    return connected(env, vid, pid, ifClass);
}

JNIEXPORT jobjectArray JNICALL JNI_FN(getConnectedDevices__)(JNIEnv *env, jclass cls) {
    return connected(env, -1, -1, -1);
}

/* Writes send once within the timeout; reads wait in steps until data, cancel or timeout (0: none). */
static jint transfer(JNIEnv *env, int bulk, jbyteArray buf, jint off, jint len, jint timeout, jint ep, jlong ref) {
    libusb_device_handle *h = handle_of(env, ref);
    if (h == NULL) {
        return -1;
    }
    jdd_dev *d = (jdd_dev *) (intptr_t) ref;
    int in = (ep & 0x80) != 0;
    int slot = (ep & 0x0f) + (in ? 16 : 0);
    unsigned char *data = malloc(len > 0 ? len : 1);
    if (!in && len > 0) {
        (*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *) data);
    }
    d->cancel[slot] = 0;
    int done = 0, rc, waited = 0;
    do {
        unsigned int step = in && (timeout == 0 || timeout > READ_STEP_MS) ? READ_STEP_MS : (unsigned int) timeout;
        rc = bulk ? libusb_bulk_transfer(h, ep, data, len, &done, step) : libusb_interrupt_transfer(h, ep, data, len, &done, step);
        waited += step;
    } while (in && rc == LIBUSB_ERROR_TIMEOUT && done == 0 && !d->cancel[slot] && (timeout == 0 || waited < timeout));
    if (in && done > 0) {
        (*env)->SetByteArrayRegion(env, buf, off, done, (jbyte *) data);
    }
    free(data);
    if (rc < 0 && !(rc == LIBUSB_ERROR_TIMEOUT && in)) {
        check(env, rc);
    }
    return done;
}

JNIEXPORT jint JNICALL JNI_FN(sendBulkData)(JNIEnv *env, jclass c, jbyteArray b, jint o, jint l, jint t, jint ep, jlong r) {
    return transfer(env, 1, b, o, l, t, ep, r);
}

JNIEXPORT jint JNICALL JNI_FN(sendInterruptData)(JNIEnv *env, jclass c, jbyteArray b, jint o, jint l, jint t, jint ep, jlong r) {
    return transfer(env, 0, b, o, l, t, ep, r);
}

JNIEXPORT jint JNICALL JNI_FN(receiveBulkData)(JNIEnv *env, jclass c, jbyteArray b, jint o, jint l, jint t, jint ep, jlong r) {
    return transfer(env, 1, b, o, l, t, ep, r);
}

JNIEXPORT jint JNICALL JNI_FN(receiveInterruptData)(JNIEnv *env, jclass c, jbyteArray b, jint o, jint l, jint t, jint ep, jlong r) {
    return transfer(env, 0, b, o, l, t, ep, r);
}

JNIEXPORT void JNICALL JNI_FN(cancelTransfer)(JNIEnv *env, jclass c, jint ep, jlong ref) {
    jdd_dev *d = (jdd_dev *) (intptr_t) ref;
    if (d != NULL) {
        d->cancel[(ep & 0x0f) + ((ep & 0x80) ? 16 : 0)] = 1;
    }
}

JNIEXPORT jint JNICALL JNI_FN(controlTransfer)(JNIEnv *env, jclass c, jlong ref, jbyte type, jbyte request, jshort value,
        jshort index, jbyteArray data, jint ep, jint timeout) {
    libusb_device_handle *h = handle_of(env, ref);
    if (h == NULL) {
        return -1;
    }
    jsize len = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    unsigned char *buf = malloc(len > 0 ? len : 1);
    if (len > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) buf);
    }
    int rc = libusb_control_transfer(h, (uint8_t) type, (uint8_t) request, (uint16_t) value, (uint16_t) index, buf,
            (uint16_t) len, (unsigned int) timeout);
    if (rc > 0 && (type & 0x80) != 0) {
        (*env)->SetByteArrayRegion(env, data, 0, rc, (jbyte *) buf);
    }
    free(buf);
    return check(env, rc);
}

JNIEXPORT void JNICALL JNI_FN(reset)(JNIEnv *env, jclass c, jlong ref) {
    libusb_device_handle *h = handle_of(env, ref);
    if (h != NULL) {
        check(env, libusb_reset_device(h));
    }
}

/* Sets the configuration with the given index, by the bConfigurationValue of its descriptor. */
JNIEXPORT void JNICALL JNI_FN(setConfiguration)(JNIEnv *env, jclass c, jint index, jlong ref) {
    struct libusb_config_descriptor *config;
    libusb_device_handle *h = handle_of(env, ref);
    if (h != NULL && check(env, libusb_get_config_descriptor(((jdd_dev *) (intptr_t) ref)->dev, (uint8_t) index, &config)) == 0) {
        int value = config->bConfigurationValue;
        libusb_free_config_descriptor(config);
        check(env, libusb_set_configuration(h, value));
    }
}

JNIEXPORT jint JNICALL JNI_FN(getConfiguration)(JNIEnv *env, jclass c, jlong ref) {
    int config = 0;
    libusb_device_handle *h = handle_of(env, ref);
    if (h != NULL) {
        check(env, libusb_get_configuration(h, &config));
    }
    return config;
}

JNIEXPORT jstring JNICALL JNI_FN(getStringDescriptor)(JNIEnv *env, jclass c, jshort index, jlong ref) {
    unsigned char text[256] = "";
    libusb_device_handle *h = handle_of(env, ref);
    if (h == NULL || (index != 0 && check(env, libusb_get_string_descriptor_ascii(h, (uint8_t) index, text, sizeof text)) < 0)) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, (char *) text);
}

JNIEXPORT jbyteArray JNICALL JNI_FN(getDescriptor)(JNIEnv *env, jclass c, jshort type, jshort index, jlong ref) {
    unsigned char buf[4096];
    libusb_device_handle *h = handle_of(env, ref);
    int n = h == NULL ? -1 : check(env, libusb_get_descriptor(h, (uint8_t) type, (uint8_t) index, buf, sizeof buf));
    if (n < 0) {
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) buf);
    return result;
}

/* The DFU functional descriptor (type 0x21, 7 bytes in DFU 1.0) among the extra bytes of the interface. */
JNIEXPORT jobject JNICALL JNI_FN(getDfuDescriptor)(JNIEnv *env, jclass c, jint ifNr, jlong ref) {
    jdd_dev *d = (jdd_dev *) (intptr_t) ref;
    struct libusb_config_descriptor *config;
    jobject result = NULL;
    if (d == NULL || check(env, libusb_get_active_config_descriptor(d->dev, &config)) < 0) {
        return NULL;
    }
    for (int k = 0; k < config->bNumInterfaces; k++) {
        const struct libusb_interface_descriptor *itf = &config->interface[k].altsetting[0];
        for (int i = 0; itf->bInterfaceNumber == ifNr && i + 7 <= itf->extra_length; i += itf->extra[i] > 0 ? itf->extra[i] : 1) {
            const unsigned char *x = itf->extra + i;
            if (x[1] == 0x21 && x[0] >= 7) {
                jclass cls = (*env)->FindClass(env, "com/alvozo/jdd/usb/descriptors/USBDFUFunctionalDescriptor");
                jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(II)V");
                result = (*env)->NewObject(env, cls, ctor, (jint) (x[3] | x[4] << 8), (jint) (x[5] | x[6] << 8));
                break;
            }
        }
    }
    libusb_free_config_descriptor(config);
    return result;
}

JNIEXPORT void JNICALL JNI_FN(open)(JNIEnv *env, jclass c, jlong ref, jbyte ifNr) {
    libusb_device_handle *h = handle_of(env, ref);
    if (h != NULL) {
        libusb_set_auto_detach_kernel_driver(h, 1);
        if (check(env, libusb_claim_interface(h, ifNr)) == 0) {
            ((jdd_dev *) (intptr_t) ref)->claimed |= 1 << ifNr;
        }
    }
}

JNIEXPORT void JNICALL JNI_FN(close)(JNIEnv *env, jclass c, jlong ref, jbyte ifNr) {
    jdd_dev *d = (jdd_dev *) (intptr_t) ref;
    if (d == NULL || d->handle == NULL) {
        return;
    }
    if (d->claimed & (1 << ifNr)) {
        libusb_release_interface(d->handle, ifNr);
        d->claimed &= ~(1 << ifNr);
    }
    if (d->claimed == 0) {
        libusb_close(d->handle);
        d->handle = NULL;
    }
}

JNIEXPORT void JNICALL JNI_FN(resetEp)(JNIEnv *env, jclass c, jlong ref, jint ep) {
    libusb_device_handle *h = handle_of(env, ref);
    if (h != NULL) {
        check(env, libusb_clear_halt(h, (unsigned char) ep));
    }
}
