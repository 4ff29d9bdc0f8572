/*
 * Stand-in for the absent JNI library "native-lib" (libnative-lib.so, loaded by
 * ru.ixrevia.ecgdongle.model.usb.NativeUsb) together with the USB ECG dongle behind it.
 *
 * It implements every native method NativeUsb declares and plays a dongle on the other end of
 * the 64-byte reports: requests written by sendMessage are answered with the replies the Java
 * request/reply classes read, and a started research streams data reports.
 *
 *  Protocol v2 (model/protocol/v2): request = 2, CRC8 of bytes 2..63 (poly 0x31, start 0xFF),
 *  report number, payload. A request whose CRC does not match is taken as protocol v1.
 *    0x01 read settings page (byte 7)  -> 1,1, u16 report no., 3 bytes, page, 6 doubles
 *    0x02 control (byte 3: 0 stop, 1 start; bytes 4..11 access code) -> start (only with the
 *         dongle's own code): identity, settings pages, then data reports 1,2, mode, reply no.,
 *         int16 samples interleaved; stop: one last data report with mode 0
 *    0x03 read identity                -> 1,3, uuid low, uuid high, 3 ints, channel count
 *    0x06 get access code              -> 1,6, int64 access code
 *  Protocol v1 (model/reply/packet): request = 2, command.
 *    1 settings (byte 2: 0 read, 1 write) -> 1,1, mode, mains index, 2 doubles, 3 u16, 2 u8, u16
 *    2 change mode (byte 2 = mode bits, 0x01 = streaming; stop: a last data report with the
 *      new mode), 4 set config, 5 set time (both start): no reply
 *    3 status                          -> 1,3, uuid low, uuid high, 3 ints
 *    6 stop stream / timestamp         -> 1,6, int64 device time
 *
 * The access code this dongle reports is its own and is not a code the app accepts.
 * Data replies (readDataReply) are channel-major int blocks followed by packet number, sequence
 * and mode, paced at the dongle's 1000 Hz; when filtering is on a moving average over one mains
 * period is applied per channel. connect claims the USB interface (as libusb does), so the Java
 * side can release it on disconnect. Built by the Maven build with gcc (pom.xml, antrun
 * execution "native-lib", output target/native, surefire -Djava.library.path).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define REPORT 64
#define QUEUE 64
#define MAX_CHANNELS 8
#define MAX_WINDOW 64
#define RATE_HZ 1000

/* the dongle's own access code; the app's device check does not accept it */
static const int64_t DONGLE_ACCESS_CODE = 0x2C740D0000C0FFEELL;
static const int DONGLE_CHANNELS = 2;

enum { ERR_EXIT_REQUESTED = 1, ERR_IO = -1, ERR_NO_DEVICE = -4, ERR_BUSY = -6, ERR_TIMEOUT = -7 };

typedef struct {
    int fd, interface_id, ep_in, ep_out;
    char path[128];
    pthread_mutex_t lock;
    pthread_cond_t cond;
    uint8_t queue[QUEUE][REPORT];
    int q_head, q_count;
    int streaming;              /* research running */
    int proto;                  /* protocol of the last request: 1 or 2 */
    uint8_t mode;               /* mode bits reported in data */
    int64_t start_ns;           /* research start, for pacing */
    long produced;              /* samples produced since start */
    int packet_no, reply_no;
    int version, channels, samples, modes;   /* data reply parser configuration */
    int filter_on, window;
    int fhist[MAX_CHANNELS][MAX_WINDOW];
    int fpos, ffill;
    long fsum[MAX_CHANNELS];
    int interrupted, waiting;   /* a read is interrupted only while one waits */
    int got, session_got, lost, lost_facts;
    uint8_t crc_table[256];
} Dongle;

JNIEXPORT void JNICALL
Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_disconnect(JNIEnv *env, jobject self, jlong handle);

static Dongle *D(jlong h) { return (Dongle *) (intptr_t) h; }

static int64_t now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static void throw_usb(JNIEnv *env, int reason) {
    jclass c = (*env)->FindClass(env, "ru/ixrevia/ecgdongle/model/usb/exception/UsbRequestFailedException");
    if (c == NULL) return;
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(I)V");
    if (ctor == NULL) return;
    jobject e = (*env)->NewObject(env, c, ctor, (jint) reason);
    if (e != NULL) (*env)->Throw(env, (jthrowable) e);
}

static void put16(uint8_t *b, int at, int v) { b[at] = v & 0xFF; b[at + 1] = (v >> 8) & 0xFF; }

static void put32(uint8_t *b, int at, int32_t v) {
    for (int i = 0; i < 4; i++) b[at + i] = ((uint32_t) v >> (8 * i)) & 0xFF;
}

static void put64(uint8_t *b, int at, int64_t v) {
    for (int i = 0; i < 8; i++) b[at + i] = ((uint64_t) v >> (8 * i)) & 0xFF;
}

static void putd(uint8_t *b, int at, double d) {
    int64_t v;
    memcpy(&v, &d, 8);
    put64(b, at, v);
}

static int64_t get64(const uint8_t *b, int at) {
    uint64_t v = 0;
    for (int i = 7; i >= 0; i--) v = (v << 8) | b[at + i];
    return (int64_t) v;
}

static uint8_t crc8(Dongle *d, const uint8_t *b, int from, int to) {
    uint8_t crc = 0xFF;
    for (int i = from; i < to; i++) crc = d->crc_table[crc ^ b[i]];
    return crc;
}

/* caller holds the lock */
static void enqueue(Dongle *d, const uint8_t *report) {
    if (d->q_count == QUEUE) {           /* overflow: the oldest reply is lost */
        d->q_head = (d->q_head + 1) % QUEUE;
        d->q_count--;
        d->lost++;
        d->lost_facts++;
    }
    memcpy(d->queue[(d->q_head + d->q_count) % QUEUE], report, REPORT);
    d->q_count++;
    pthread_cond_broadcast(&d->cond);
}

static void data_report(Dongle *d, uint8_t *r);

/* research stopped: the last data report shows the new mode */
static void stop_research(Dongle *d, uint8_t mode) {
    uint8_t r[REPORT];
    int was_streaming = d->streaming;
    d->streaming = 0;
    d->mode = mode;
    if (!was_streaming) return;
    data_report(d, r);
    memset(r + 4, 0, REPORT - 4);
    enqueue(d, r);
}

static void identity_v2(Dongle *d) {
    uint8_t r[REPORT] = {1, 3};
    put64(r, 2, 0x0D0C0B0A09080706LL);  /* uuid, low half */
    put64(r, 10, 0x2C74000D00000001LL); /* uuid, high half */
    put32(r, 18, 1);                    /* device id */
    put32(r, 22, RATE_HZ);              /* frequency */
    put32(r, 26, REPORT);               /* frame size */
    r[30] = DONGLE_CHANNELS;
    enqueue(d, r);
}

static void settings_page_v2(Dongle *d, int page) {
    uint8_t r[REPORT] = {1, 1};
    put16(r, 2, d->reply_no++ & 0xFFFF);
    r[7] = page;
    for (int i = 0; i < 3; i++) {
        putd(r, 8 + 16 * i, 1.0);       /* level (gain) */
        putd(r, 16 + 16 * i, 0.0);      /* amplitude (offset) */
    }
    enqueue(d, r);
}

static void start_research(Dongle *d, uint8_t mode) {
    d->streaming = 1;
    d->mode = mode;
    d->start_ns = now_ns();
    d->produced = 0;
    d->packet_no = 0;
    d->session_got = 0;
}

static void handle_v2(Dongle *d, const uint8_t *b) {
    uint8_t r[REPORT] = {0};
    switch (b[2]) {
        case 0x01:
            settings_page_v2(d, b[7]);
            break;
        case 0x02:
            if (b[3] == 0) {                        /* stop */
                stop_research(d, 0);
            } else if (get64(b, 4) == DONGLE_ACCESS_CODE) {   /* start: only with our code */
                identity_v2(d);
                for (int p = 0; p < 3; p++) settings_page_v2(d, p);
                start_research(d, 0x01);
            }
            break;
        case 0x03:
            identity_v2(d);
            break;
        case 0x06:
            r[0] = 1; r[1] = 6;
            put64(r, 2, DONGLE_ACCESS_CODE);
            enqueue(d, r);
            break;
        default:
            break;                                  /* unknown report: ignored */
    }
}

static void settings_v1(Dongle *d) {
    uint8_t r[REPORT] = {1, 1};
    r[2] = d->mode;
    r[3] = 0;                   /* mains frequency index */
    putd(r, 4, 1.0);            /* gain zero */
    putd(r, 12, 1.0);           /* gain other */
    put16(r, 20, 100);          /* rf threshold */
    put16(r, 22, 100);          /* rq threshold */
    put16(r, 24, 1000);         /* max value */
    r[26] = 5;                  /* median */
    r[27] = 1;                  /* average */
    put16(r, 28, RATE_HZ);      /* f value */
    enqueue(d, r);
}

static void handle_v1(Dongle *d, const uint8_t *b) {
    uint8_t r[REPORT] = {0};
    switch (b[1]) {
        case 1:
            settings_v1(d);
            break;
        case 2:
            if (b[2] & 0x01) start_research(d, b[2]);
            else stop_research(d, b[2]);
            break;
        case 3:
            r[0] = 1; r[1] = 3;
            put64(r, 2, 0x0D0C0B0A09080706LL);
            put64(r, 10, 0x2C74000C00000001LL);
            put32(r, 18, RATE_HZ);      /* usb rate */
            put32(r, 22, 0);            /* ble rate */
            put32(r, 26, REPORT);       /* data length */
            enqueue(d, r);
            break;
        case 4:
        case 5:
            start_research(d, 0x09);
            break;
        case 6:
            r[0] = 1; r[1] = 6;
            put64(r, 2, DONGLE_ACCESS_CODE);
            enqueue(d, r);
            break;
        default:
            break;
    }
}

/* one sample of channel ch at sample index n: a 1 Hz beat-like wave plus mains hum */
static int sample_at(int ch, long n) {
    double t = (double) n / RATE_HZ;
    double phase = fmod(t, 1.0);
    double beat = phase < 0.04 ? sin(phase / 0.04 * M_PI) * 800.0 : 0.0;
    double hum = 40.0 * sin(2 * M_PI * 50.0 * t);
    return (int) ((ch + 1) * beat / 2 + hum);
}

static int filtered(Dongle *d, int ch, int v) {
    if (!d->filter_on || d->window < 2) return v;
    d->fsum[ch] += v - d->fhist[ch][d->fpos];
    d->fhist[ch][d->fpos] = v;
    int n = d->ffill < d->window ? d->ffill + 1 : d->window;
    return (int) (d->fsum[ch] / n);
}

static void advance_filter(Dongle *d) {
    if (!d->filter_on || d->window < 2) return;
    d->fpos = (d->fpos + 1) % d->window;
    if (d->ffill < d->window) d->ffill++;
}

/*
 * Waits (lock held) until `count` samples are due at 1000 Hz or the read is interrupted.
 * Returns 0 when due, ERR_EXIT_REQUESTED when interrupted.
 */
static int wait_due(Dongle *d, long count) {
    for (;;) {
        if (d->interrupted) { d->interrupted = 0; return ERR_EXIT_REQUESTED; }
        int64_t due = d->start_ns + (int64_t) ((d->produced + count) * (1000000000LL / RATE_HZ));
        int64_t now = now_ns();
        if (now >= due) return 0;
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        int64_t wake = (int64_t) ts.tv_sec * 1000000000LL + ts.tv_nsec + (due - now);
        ts.tv_sec = wake / 1000000000LL;
        ts.tv_nsec = wake % 1000000000LL;
        d->waiting++;
        pthread_cond_timedwait(&d->cond, &d->lock, &ts);
        d->waiting--;
    }
}

/* a raw data report in the protocol's layout (caller holds the lock, samples are due) */
static void data_report(Dongle *d, uint8_t *r) {
    memset(r, 0, REPORT);
    r[0] = 1; r[1] = 2;
    r[2] = d->mode;
    r[3] = d->packet_no++ & 0xFF;
    int per = (REPORT - 4) / 2 / DONGLE_CHANNELS;
    for (int i = 0; i < per; i++)
        for (int c = 0; c < DONGLE_CHANNELS; c++)
            put16(r, 4 + 2 * (i * DONGLE_CHANNELS + c), (int16_t) sample_at(c, d->produced + i));
    d->produced += per;
}

JNIEXPORT jlong JNICALL
Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_connect(JNIEnv *env, jobject self, jint fd, jstring path,
                                                       jint interfaceId, jint endpointIn, jint endpointOut) {
    Dongle *d = calloc(1, sizeof(Dongle));
    if (d == NULL) { throw_usb(env, -11); return 0; }
    d->fd = fd;
    d->interface_id = interfaceId;
    d->ep_in = endpointIn;
    d->ep_out = endpointOut;
    if (path != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        strncpy(d->path, p, sizeof d->path - 1);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    pthread_mutex_init(&d->lock, NULL);
    pthread_cond_init(&d->cond, NULL);
    for (int i = 0; i < 256; i++) {
        uint8_t crc = (uint8_t) i;
        for (int k = 0; k < 8; k++) crc = (crc & 0x80) ? (uint8_t) ((crc << 1) ^ 0x31) : (uint8_t) (crc << 1);
        d->crc_table[i] = crc;
    }
    d->proto = 2;
    /* as libusb does on the descriptor: claim the interface the Java side releases on disconnect */
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fc = (*env)->GetFieldID(env, cls, "connection", "Landroid/hardware/usb/UsbDeviceConnection;");
    jfieldID fi = fc ? (*env)->GetFieldID(env, cls, "usbInterface", "Landroid/hardware/usb/UsbInterface;") : NULL;
    jobject conn = fi ? (*env)->GetObjectField(env, self, fc) : NULL;
    jobject iface = conn ? (*env)->GetObjectField(env, self, fi) : NULL;
    if (iface != NULL) {
        jmethodID claim = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, conn), "claimInterface",
                                              "(Landroid/hardware/usb/UsbInterface;Z)Z");
        if (claim != NULL && !(*env)->CallBooleanMethod(env, conn, claim, iface, JNI_TRUE)
            && !(*env)->ExceptionCheck(env)) {
            Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_disconnect(env, self, (jlong) (intptr_t) d);
            throw_usb(env, ERR_BUSY);
            return 0;
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_disconnect(env, self, (jlong) (intptr_t) d);
        return 0;
    }
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL
Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_disconnect(JNIEnv *env, jobject self, jlong handle) {
    Dongle *d = D(handle);
    if (d == NULL) return;
    pthread_mutex_destroy(&d->lock);
    pthread_cond_destroy(&d->cond);
    free(d);
}

JNIEXPORT void JNICALL
Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_sendMessage(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes) {
    Dongle *d = D(handle);
    if (d == NULL) { throw_usb(env, ERR_NO_DEVICE); return; }
    uint8_t b[REPORT] = {0};
    jsize n = (*env)->GetArrayLength(env, bytes);
    (*env)->GetByteArrayRegion(env, bytes, 0, n < REPORT ? n : REPORT, (jbyte *) b);
    if (b[0] != 2) { throw_usb(env, ERR_IO); return; }   /* not an output report */
    pthread_mutex_lock(&d->lock);
    if (b[1] == crc8(d, b, 2, REPORT)) { d->proto = 2; handle_v2(d, b); }
    else { d->proto = 1; handle_v1(d, b); }
    pthread_mutex_unlock(&d->lock);
}

JNIEXPORT jint JNICALL
Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_readMessage(JNIEnv *env, jobject self, jlong handle,
                                                           jbyteArray bytes, jboolean force) {
    Dongle *d = D(handle);
    if (d == NULL) { throw_usb(env, ERR_NO_DEVICE); return 0; }
    uint8_t r[REPORT];
    int err = 0, len = 0;
    pthread_mutex_lock(&d->lock);
    if (d->q_count == 0 && !d->streaming) {
        /* silence: wait a little for a reply; with force a timeout is an error */
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        ts.tv_nsec += (force ? 100 : 20) * 1000000L;
        if (ts.tv_nsec >= 1000000000L) { ts.tv_sec++; ts.tv_nsec -= 1000000000L; }
        d->waiting++;
        while (d->q_count == 0 && !d->interrupted
               && pthread_cond_timedwait(&d->cond, &d->lock, &ts) == 0) {}
        d->waiting--;
    }
    if (d->interrupted) {
        d->interrupted = 0;
        err = ERR_EXIT_REQUESTED;
    } else if (d->q_count > 0) {
        memcpy(r, d->queue[d->q_head], REPORT);
        d->q_head = (d->q_head + 1) % QUEUE;
        d->q_count--;
        len = REPORT;
    } else if (d->streaming) {
        int per = (REPORT - 4) / 2 / DONGLE_CHANNELS;
        err = wait_due(d, per);
        if (!err) { data_report(d, r); len = REPORT; }
    } else if (force) {
        err = ERR_TIMEOUT;
    }
    if (len) { d->got++; d->session_got++; }
    pthread_mutex_unlock(&d->lock);
    if (err) { throw_usb(env, err); return 0; }
    if (len) (*env)->SetByteArrayRegion(env, bytes, 0, len, (jbyte *) r);
    return len;
}

JNIEXPORT void JNICALL
Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_readDataReply(JNIEnv *env, jobject self, jlong handle, jintArray out) {
    Dongle *d = D(handle);
    if (d == NULL) { throw_usb(env, ERR_NO_DEVICE); return; }
    pthread_mutex_lock(&d->lock);
    int channels = d->channels, samples = d->samples;
    jsize n = (*env)->GetArrayLength(env, out);
    if (channels <= 0 || samples <= 0 || n < channels * samples + 3) {
        pthread_mutex_unlock(&d->lock);
        throw_usb(env, -2);                   /* parser not configured for this array */
        return;
    }
    int err = 0;
    int *buf = calloc((size_t) n, sizeof(int));
    if (!d->streaming) {
        /* the research has stopped: one empty reply carrying the idle mode */
        buf[channels * samples + 2] = d->mode;
    } else if ((err = wait_due(d, samples)) == 0) {
        for (int i = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++)
                buf[c * samples + i] = filtered(d, c % MAX_CHANNELS, sample_at(c, d->produced + i));
            advance_filter(d);
        }
        d->produced += samples;
        buf[channels * samples] = d->packet_no++;
        buf[channels * samples + 1] = d->session_got;
        buf[channels * samples + 2] = d->mode;
        d->got++;
        d->session_got++;
    }
    pthread_mutex_unlock(&d->lock);
    if (!err) (*env)->SetIntArrayRegion(env, out, 0, n, buf);
    free(buf);
    if (err) throw_usb(env, err);
}

JNIEXPORT void JNICALL
Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_getSessionReplyStats(JNIEnv *env, jobject self, jlong handle, jintArray stats) {
    Dongle *d = D(handle);
    if (d == NULL) return;
    pthread_mutex_lock(&d->lock);
    jint s[4] = {d->got, d->session_got, d->lost, d->lost_facts};
    pthread_mutex_unlock(&d->lock);
    jsize n = (*env)->GetArrayLength(env, stats);
    (*env)->SetIntArrayRegion(env, stats, 0, n < 4 ? n : 4, s);
}

JNIEXPORT jobject JNICALL
Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_setFiltersEnabled(JNIEnv *env, jobject self, jlong handle, jboolean enabled,
                                                                 jint length, jint windowOrder, jint filterOrder,
                                                                 jint sampleRate, jboolean b) {
    /* length: the status length NativeUsb passes (the dongle's sample frequency);
       windowOrder: the mains frequency in Hz; filterOrder: the bit count */
    Dongle *d = D(handle);
    if (d != NULL) {
        pthread_mutex_lock(&d->lock);
        d->filter_on = enabled;
        /* averaging over one mains period (windowOrder = mains frequency in Hz) */
        int w = windowOrder > 0 ? (length > 0 ? length : RATE_HZ) / windowOrder : 0;
        d->window = w > MAX_WINDOW ? MAX_WINDOW : w;
        memset(d->fhist, 0, sizeof d->fhist);
        memset(d->fsum, 0, sizeof d->fsum);
        d->fpos = d->ffill = 0;
        pthread_mutex_unlock(&d->lock);
    }
    jclass c = (*env)->FindClass(env, "ru/ixrevia/transport/filter/FilterInfo");
    if (c == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(ZZIIIIIDD)V");
    if (ctor == NULL) return NULL;
    /* what the filter does: high pass 0.1 Hz, low pass at the sample rate, averaging window */
    return (*env)->NewObject(env, c, ctor, enabled, enabled, (jint) 0, windowOrder, filterOrder,
                             (jint) 0, (jint) 0, (jdouble) 0.1, (jdouble) sampleRate);
}

JNIEXPORT jboolean JNICALL
Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_terminateSendingRequest(JNIEnv *env, jobject self, jlong handle) {
    /* sends complete at once here, so there is never a pending one to end */
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_interruptReadWait(JNIEnv *env, jobject self, jlong handle) {
    Dongle *d = D(handle);
    if (d == NULL) return;
    pthread_mutex_lock(&d->lock);
    if (d->waiting) {
        d->interrupted = 1;
        pthread_cond_broadcast(&d->cond);
    }
    pthread_mutex_unlock(&d->lock);
}

JNIEXPORT void JNICALL
Java_ru_ixrevia_ecgdongle_model_usb_NativeUsb_configureDataReplyParser(JNIEnv *env, jobject self, jlong handle,
                                                                        jint version, jint channelCount,
                                                                        jint sampleCount, jint modeCount) {
    Dongle *d = D(handle);
    if (d == NULL) return;
    pthread_mutex_lock(&d->lock);
    d->version = version;
    d->channels = channelCount;
    d->samples = sampleCount;
    d->modes = modeCount;
    pthread_mutex_unlock(&d->lock);
}
