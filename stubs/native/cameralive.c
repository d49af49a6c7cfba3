/*
 * Stand-in for libcameralive, the live encoder and RTMP sender behind
 * com.renravia.cameralive.core.NativeEngine, which can't be had here. It encodes nothing: start()
 * connects to the host and port of the rtmp URL at the end of the command, names the stream in a
 * line "PUBLISH <path>", and, on its own thread,
 * sends there (and to the -rtmp2flv or local .flv file the command names) the bytes push_data
 * queues, no more than its video (-maxrate) and audio (-b:a) bitrates allow, reporting willstart,
 * didstart, streaming (or error) through the event listener;
 * encode_info() reports what was pushed and sent in the last second; end() stops and reports
 * willstop, didstop. The speed tests send to the URL's host and port and time it.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define QUEUE_CAPACITY (16 * 1024 * 1024)

typedef struct Packet {
    struct Packet *next;
    int type; /* 0: NV21 video frame, 1: s16le PCM */
    int length;
    unsigned char data[];
} Packet;

typedef struct {
    long long video_bytes, audio_bytes, video_frames, audio_frames, sent_bytes;
} Counters;

static JavaVM *jvm;
static jobject event_listener;
static jmethodID on_event_method;
static jobject log_listener;
static int log_level;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queue_cond = PTHREAD_COND_INITIALIZER;
static Packet *queue_head, *queue_tail;
static long long queued_bytes, queued_video, queued_audio;
static pthread_t sender;
static int sender_running, stopping, sock = -1;
static FILE *flv;
static int fps, target_video_bps, target_audio_bps;
static long long start_ms, total_sent, last_push_ms[2], credit[2];
static Counters current, last_second;
static long long second_started_ms;

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static void send_event(const char *name, const char *msg) {
    JNIEnv *env;
    int attached = 0;
    if (!event_listener)
        return;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
        attached = 1;
    }
    jstring jname = (*env)->NewStringUTF(env, name);
    jstring jmsg = msg ? (*env)->NewStringUTF(env, msg) : NULL;
    (*env)->CallIntMethod(env, event_listener, on_event_method, 0, jname, jmsg);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, jname);
    if (jmsg)
        (*env)->DeleteLocalRef(env, jmsg);
    if (attached)
        (*jvm)->DetachCurrentThread(jvm);
}

/* Connects to the host and port of url (scheme://host[:port]/...) and names the stream; -1 with
 * errno on failure. */
static int connect_url(const char *url, int default_port) {
    char host[256], port[16];
    const char *p = strstr(url, "://");
    p = p ? p + 3 : url;
    size_t n = strcspn(p, ":/ ?\"");
    if (n == 0 || n >= sizeof(host)) {
        errno = EINVAL;
        return -1;
    }
    memcpy(host, p, n);
    host[n] = 0;
    if (p[n] == ':')
        snprintf(port, sizeof(port), "%d", atoi(p + n + 1));
    else
        snprintf(port, sizeof(port), "%d", default_port);
    struct addrinfo hints = {0}, *res;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) {
        errno = EHOSTUNREACH;
        return -1;
    }
    int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
        int err = errno;
        close(fd);
        fd = -1;
        errno = err;
    }
    freeaddrinfo(res);
    if (fd >= 0) {
        /* names the stream to the ingest: PUBLISH /app/stream */
        const char *path = strchr(p, '/');
        char line[512];
        snprintf(line, sizeof(line), "PUBLISH %.*s\n", path ? (int) strcspn(path, " ?\"") : 1, path ? path : "/");
        send(fd, line, strlen(line), MSG_NOSIGNAL);
    }
    return fd;
}

static int send_all(int fd, const unsigned char *data, long long length) {
    while (length > 0) {
        ssize_t n = send(fd, data, length, MSG_NOSIGNAL);
        if (n <= 0)
            return -1;
        data += n;
        length -= n;
    }
    return 0;
}

static void roll_second(long long now) {
    if (now - second_started_ms >= 1000) {
        last_second = current;
        memset(&current, 0, sizeof(current));
        second_started_ms = now;
    }
}

static char *command, *url, *flv_path;

static void *sender_main(void *arg) {
    int streaming = 0;
    send_event("willstart", NULL);
    if (url) {
        sock = connect_url(url, 1935);
        if (sock < 0) {
            send_event("error", strerror(errno));
            return NULL;
        }
    }
    if (flv_path)
        flv = fopen(flv_path, "wb");
    send_event("didstart", NULL);
    pthread_mutex_lock(&lock);
    while (!stopping) {
        Packet *packet = queue_head;
        if (!packet) {
            pthread_cond_wait(&queue_cond, &lock);
            continue;
        }
        queue_head = packet->next;
        if (!queue_head)
            queue_tail = NULL;
        queued_bytes -= packet->length;
        if (packet->type == 0)
            queued_video -= packet->length;
        else
            queued_audio -= packet->length;
        pthread_mutex_unlock(&lock);
        int failed = sock >= 0 && send_all(sock, packet->data, packet->length) != 0;
        if (flv)
            fwrite(packet->data, 1, packet->length, flv);
        pthread_mutex_lock(&lock);
        if (!failed) {
            current.sent_bytes += packet->length;
            total_sent += packet->length;
        }
        free(packet);
        if (failed) {
            pthread_mutex_unlock(&lock);
            send_event("error", strerror(errno));
            pthread_mutex_lock(&lock);
            break;
        }
        if (!streaming) {
            streaming = 1;
            pthread_mutex_unlock(&lock);
            send_event("streaming", NULL);
            pthread_mutex_lock(&lock);
        }
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

/* The value after option (e.g. "-r") in the command, or NULL. */
static char *option_value(const char *cmd, const char *option) {
    char key[32];
    snprintf(key, sizeof(key), " %s ", option);
    const char *p = strstr(cmd, key);
    if (!p)
        return NULL;
    p += strlen(key);
    size_t n = strcspn(p, " ");
    return strndup(p, n);
}

static void clear_queue(void) {
    while (queue_head) {
        Packet *next = queue_head->next;
        free(queue_head);
        queue_head = next;
    }
    queue_tail = NULL;
    queued_bytes = queued_video = queued_audio = 0;
}

JNIEXPORT void JNICALL Java_com_renravia_cameralive_core_NativeEngine_init(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_renravia_cameralive_core_NativeEngine_start(JNIEnv *env, jobject self, jstring jcmd) {
    const char *cmd = (*env)->GetStringUTFChars(env, jcmd, NULL);
    free(command);
    free(url);
    free(flv_path);
    command = strdup(cmd);
    (*env)->ReleaseStringUTFChars(env, jcmd, cmd);
    url = flv_path = NULL;

    /* the rtmp URL is the quoted output at the end: "rtmp://host:port/app/stream timeout=1 ..." */
    char *q = strstr(command, "\"rtmp://");
    if (q)
        url = strndup(q + 1, strcspn(q + 1, " \""));
    flv_path = option_value(command, "-rtmp2flv");
    if (!flv_path) {
        char *f = strstr(command, " -f flv ");
        if (f && !url) {
            f += strlen(" -f flv ");
            while (*f == ' ')
                f++;
            if (*f)
                flv_path = strndup(f, strcspn(f, " "));
        }
    }
    char *r = option_value(command, "-r");
    fps = r ? atoi(r) : 0;
    free(r);
    /* bitrates in the app's unit: a k of 1024 bit/s */
    char *maxrate = option_value(command, "-maxrate");
    target_video_bps = maxrate ? atoi(maxrate) * 1024 : 0;
    free(maxrate);
    char *audio_rate = option_value(command, "-b:a");
    target_audio_bps = audio_rate ? atoi(audio_rate) * 1024 : 0;
    free(audio_rate);

    pthread_mutex_lock(&lock);
    clear_queue();
    stopping = 0;
    total_sent = 0;
    memset(&current, 0, sizeof(current));
    memset(&last_second, 0, sizeof(last_second));
    start_ms = second_started_ms = last_push_ms[0] = last_push_ms[1] = now_ms();
    credit[0] = credit[1] = 0;
    pthread_mutex_unlock(&lock);
    sender_running = pthread_create(&sender, NULL, sender_main, NULL) == 0;
}

JNIEXPORT void JNICALL Java_com_renravia_cameralive_core_NativeEngine_end(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    stopping = 1;
    pthread_cond_broadcast(&queue_cond);
    pthread_mutex_unlock(&lock);
    if (sender_running)
        pthread_join(sender, NULL);
    sender_running = 0;
    if (sock >= 0)
        close(sock);
    sock = -1;
    if (flv)
        fclose(flv);
    flv = NULL;
    pthread_mutex_lock(&lock);
    clear_queue();
    pthread_mutex_unlock(&lock);
    send_event("willstop", NULL);
    send_event("didstop", NULL);
}

JNIEXPORT jint JNICALL Java_com_renravia_cameralive_core_NativeEngine_push_1data(JNIEnv *env, jobject self, jbyteArray data, jint type) {
    jsize length = (*env)->GetArrayLength(env, data);
    pthread_mutex_lock(&lock);
    if (!sender_running || stopping || queued_bytes + length > QUEUE_CAPACITY) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    long long now = now_ms();
    roll_second(now);
    if (type == 0)
        current.video_frames++;
    else
        current.audio_frames++;
    /* as an encoder writes at its bitrates (0: no limit), a frame or buffer gives only the bytes
     * that its kind's bitrate has allowed since the last one (in bit-ms, a second's worth at most) */
    int kind = type != 0;
    long long target = type == 0 ? target_video_bps : target_audio_bps;
    credit[kind] += target * (now - last_push_ms[kind]);
    if (credit[kind] > target * 1000)
        credit[kind] = target * 1000;
    last_push_ms[kind] = now;
    jsize encoded = target <= 0 || credit[kind] / 8000 >= length ? length : (jsize) (credit[kind] / 8000);
    credit[kind] -= (long long) encoded * 8000;
    if (encoded == 0) {
        pthread_mutex_unlock(&lock);
        return length;
    }
    Packet *packet = malloc(sizeof(Packet) + encoded);
    packet->next = NULL;
    packet->type = type;
    packet->length = encoded;
    (*env)->GetByteArrayRegion(env, data, 0, encoded, (jbyte *) packet->data);
    if (queue_tail)
        queue_tail->next = packet;
    else
        queue_head = packet;
    queue_tail = packet;
    queued_bytes += encoded;
    if (type == 0) {
        queued_video += encoded;
        current.video_bytes += encoded;
    } else {
        queued_audio += encoded;
        current.audio_bytes += encoded;
    }
    pthread_cond_signal(&queue_cond);
    pthread_mutex_unlock(&lock);
    return length;
}

static void set_int(JNIEnv *env, jobject obj, jclass cls, const char *name, jint value) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static void set_float(JNIEnv *env, jobject obj, jclass cls, const char *name, jfloat value) {
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"), value);
}

JNIEXPORT void JNICALL Java_com_renravia_cameralive_core_NativeEngine_encode_1info(JNIEnv *env, jobject self, jobject info) {
    jclass cls = (*env)->GetObjectClass(env, info);
    pthread_mutex_lock(&lock);
    long long now = now_ms();
    roll_second(now);
    Counters s = last_second;
    int video_bps = (int) (s.video_bytes * 8);
    if (target_video_bps > 0 && video_bps > target_video_bps)
        video_bps = target_video_bps;
    int audio_bps = (int) (s.audio_bytes * 8);
    if (target_audio_bps > 0 && audio_bps > target_audio_bps)
        audio_bps = target_audio_bps;
    long long elapsed = now - start_ms;
    set_int(env, info, cls, "encode_fps", fps);
    set_int(env, info, cls, "video_encode_bitrate", video_bps);
    set_int(env, info, cls, "audio_encode_bitrate", audio_bps);
    set_int(env, info, cls, "media_bitrate", video_bps + audio_bps);
    set_float(env, info, cls, "video_encode_fps", (float) s.video_frames);
    set_float(env, info, cls, "audio_encode_fps", (float) s.audio_frames);
    set_int(env, info, cls, "video_buffer_data_length", (int) queued_video);
    set_int(env, info, cls, "audio_buffer_data_length", (int) queued_audio);
    set_int(env, info, cls, "encoded_video_data_length", (int) (s.video_bytes));
    set_int(env, info, cls, "encoded_audio_data_length", (int) (s.audio_bytes));
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "encoded_pts_ms", "J"), sender_running ? elapsed : 0);
    set_float(env, info, cls, "buffer_remaining_rate", 1.0f - (float) queued_bytes / QUEUE_CAPACITY);
    set_int(env, info, cls, "write_bitrate", (int) (s.sent_bytes * 8));
    set_int(env, info, cls, "network_avg_bitrate", elapsed > 0 ? (int) (total_sent * 8 * 1000 / elapsed) : 0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_renravia_cameralive_core_NativeEngine_reset_1video_1param(JNIEnv *env, jobject self, jint new_fps, jint bitrate) {
    pthread_mutex_lock(&lock);
    if (new_fps > 0)
        fps = new_fps;
    if (bitrate > 0)
        target_video_bps = bitrate;
    pthread_mutex_unlock(&lock);
}

/* Sends up to max_bytes to url's host and port within timeout_ms; bit/s, or -1 when it can't connect. */
static long long measure(const char *target, long long max_bytes, int timeout_ms) {
    int fd = connect_url(target, 1935);
    if (fd < 0)
        return -1;
    struct timeval tv = {timeout_ms / 1000, (timeout_ms % 1000) * 1000};
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
    static unsigned char chunk[64 * 1024];
    long long sent = 0, begin = now_ms();
    while (sent < max_bytes && now_ms() - begin < timeout_ms) {
        ssize_t n = send(fd, chunk, sizeof(chunk), MSG_NOSIGNAL);
        if (n <= 0)
            break;
        sent += n;
    }
    long long elapsed = now_ms() - begin;
    close(fd);
    return elapsed > 0 ? sent * 8 * 1000 / elapsed : sent * 8 * 1000;
}

JNIEXPORT jlong JNICALL Java_com_renravia_cameralive_core_NativeEngine_caculateRtmpNetworkBitrate(JNIEnv *env, jobject self, jstring jurl) {
    const char *target = (*env)->GetStringUTFChars(env, jurl, NULL);
    long long bps = measure(target, 8LL * 1024 * 1024, 1000);
    (*env)->ReleaseStringUTFChars(env, jurl, target);
    return bps;
}

JNIEXPORT jint JNICALL Java_com_renravia_cameralive_core_NativeEngine_caculateRtmpNetworkBitrateWhenRunning(JNIEnv *env, jobject self, jint bytes, jint timeout_ms) {
    if (!url)
        return -1;
    return (jint) measure(url, bytes, timeout_ms > 0 ? timeout_ms : 1000);
}

/* Pixels of an NV21 frame that one pass (luma sum plus chroma swap) handles per ms. */
static jlong pixels_per_ms(void) {
    const int w = 1280, h = 720, rounds = 20;
    unsigned char *frame = calloc(w * h * 3 / 2, 1);
    volatile unsigned long sum = 0;
    long long begin = now_ms();
    for (int r = 0; r < rounds; r++) {
        for (int i = 0; i < w * h; i++)
            sum += frame[i];
        for (int i = w * h; i + 1 < w * h * 3 / 2; i += 2) {
            unsigned char t = frame[i];
            frame[i] = frame[i + 1];
            frame[i + 1] = t;
        }
    }
    long long elapsed = now_ms() - begin;
    free(frame);
    return (jlong) w * h * rounds / (elapsed > 0 ? elapsed : 1);
}

JNIEXPORT jlong JNICALL Java_com_renravia_cameralive_core_NativeEngine_caculateMaxEncodePixelsPerMs(JNIEnv *env, jobject self) {
    return pixels_per_ms();
}

JNIEXPORT jlong JNICALL Java_com_renravia_cameralive_core_NativeEngine_caculateMaxEncodePixelsPerMsEx(JNIEnv *env, jobject self, jstring encoder) {
    return pixels_per_ms();
}

JNIEXPORT void JNICALL Java_com_renravia_cameralive_core_NativeEngine_kkk(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_renravia_cameralive_core_NativeEngine_set_1log_1level(JNIEnv *env, jobject self, jint level) {
    log_level = level;
}

JNIEXPORT void JNICALL Java_com_renravia_cameralive_core_NativeEngine_set_1event_1callback(JNIEnv *env, jobject self, jobject listener) {
    if (event_listener)
        (*env)->DeleteGlobalRef(env, event_listener);
    event_listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    if (listener)
        on_event_method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "on_event",
                                              "(ILjava/lang/String;Ljava/lang/Object;)I");
}

JNIEXPORT void JNICALL Java_com_renravia_cameralive_core_NativeEngine_set_1log_1callback(JNIEnv *env, jobject self, jobject listener) {
    if (log_listener)
        (*env)->DeleteGlobalRef(env, log_listener);
    log_listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
}
