/*
 * Stand-in for the video player's native library behind com.renravia.VideoPlayer, which can't be
 * had here. It decodes and shows nothing: native_start(cmd) "plays" the URL quoted at the end of
 * the command by reading it (a file path or file:// URL, http:// by a plain GET, rtmp:// by TCP after a line "PLAY <path>")
 * at a nominal rate of 256 KiB a second, sends the messages play, pause, resume and stop to
 * org.libsdl.SDLView.onNativeMessage, honours pause, play, seek (in files and over http) and stop,
 * reports durations from the bytes read, and returns when the source ends (or loops with -loop) or stop is asked.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define BYTES_PER_SECOND (256.0 * 1024)
#define CHUNK 4096

static jclass sdl_view;
static jmethodID on_message;
static volatile int playing, paused, stop_asked, seek_to = -1;
static volatile long long bytes_read, total_bytes;

static void message(JNIEnv *env, const char *msg) {
    if (!sdl_view)
        return;
    jstring jmsg = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticVoidMethod(env, sdl_view, on_message, jmsg);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, jmsg);
}

JNIEXPORT jint JNICALL Java_com_renravia_VideoPlayer_native_1init(JNIEnv *env, jobject self) {
    if (!sdl_view) {
        jclass cls = (*env)->FindClass(env, "org/libsdl/SDLView");
        if (!cls)
            return -1;
        sdl_view = (*env)->NewGlobalRef(env, cls);
        on_message = (*env)->GetStaticMethodID(env, cls, "onNativeMessage", "(Ljava/lang/String;)V");
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renravia_VideoPlayer_native_1uninit(JNIEnv *env, jobject self) {
    stop_asked = 1;
    return 0;
}

/* Opens a TCP connection to host[:port] of url; for http sends a GET of its path. */
static int open_stream(const char *url, int http) {
    char host[256], port[16];
    const char *p = strstr(url, "://") + 3;
    size_t n = strcspn(p, ":/");
    if (n == 0 || n >= sizeof(host))
        return -1;
    memcpy(host, p, n);
    host[n] = 0;
    snprintf(port, sizeof(port), "%d", p[n] == ':' ? atoi(p + n + 1) : (http ? 80 : 1935));
    struct addrinfo hints = {0}, *res;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0)
        return -1;
    int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd >= 0 && !http) {
        const char *path = strchr(p, '/');
        char line[512];
        snprintf(line, sizeof(line), "PLAY %s\n", path ? path : "/");
        send(fd, line, strlen(line), MSG_NOSIGNAL);
    }
    if (fd >= 0 && http) {
        const char *path = strchr(p, '/');
        char request[2048];
        snprintf(request, sizeof(request), "GET %s HTTP/1.0\r\nHost: %s\r\n\r\n", path ? path : "/", host);
        send(fd, request, strlen(request), MSG_NOSIGNAL);
        /* skip the headers, keeping Content-Length */
        char line[1024];
        size_t len = 0;
        char c;
        while (read(fd, &c, 1) == 1) {
            if (c != '\n') {
                if (len + 1 < sizeof(line))
                    line[len++] = c;
                continue;
            }
            line[len] = 0;
            if (len <= 1)
                break;
            if (strncasecmp(line, "Content-Length:", 15) == 0)
                total_bytes = atoll(line + 15);
            len = 0;
        }
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_com_renravia_VideoPlayer_native_1start(JNIEnv *env, jobject self, jstring jcmd) {
    const char *cmd = (*env)->GetStringUTFChars(env, jcmd, NULL);
    int loop = strstr(cmd, " -loop ") != NULL;
    const char *q = strrchr(cmd, '"');
    const char *open_quote = q ? q - 1 : NULL;
    while (open_quote && open_quote > cmd && *open_quote != '"')
        open_quote--;
    char *url = (q && open_quote && *open_quote == '"') ? strndup(open_quote + 1, q - open_quote - 1) : strdup("");
    (*env)->ReleaseStringUTFChars(env, jcmd, cmd);

    FILE *file = NULL;
    int fd = -1;
    bytes_read = total_bytes = 0;
    stop_asked = paused = 0;
    seek_to = -1;
    if (strncmp(url, "http://", 7) == 0)
        fd = open_stream(url, 1);
    else if (strncmp(url, "rtmp://", 7) == 0)
        fd = open_stream(url, 0);
    else {
        file = fopen(strncmp(url, "file://", 7) == 0 ? url + 7 : url, "rb");
        if (file) {
            fseek(file, 0, SEEK_END);
            total_bytes = ftell(file);
            fseek(file, 0, SEEK_SET);
        }
    }
    if (!file && fd < 0) {
        free(url);
        return -2;
    }

    playing = 1;
    message(env, "play");
    char buf[CHUNK];
    while (!stop_asked) {
        if (paused) {
            usleep(20000);
            continue;
        }
        if (seek_to >= 0 && total_bytes > 0) {
            long long target = total_bytes * seek_to / 10000;
            if (file) {
                fseek(file, target, SEEK_SET);
                bytes_read = target;
            } else {
                /* http: a backward seek asks for the address again, a forward one reads ahead and drops */
                if (target < bytes_read) {
                    close(fd);
                    fd = open_stream(url, 1);
                    bytes_read = 0;
                }
                while (fd >= 0 && bytes_read < target) {
                    ssize_t n = read(fd, buf, target - bytes_read < CHUNK ? target - bytes_read : CHUNK);
                    if (n <= 0)
                        break;
                    bytes_read += n;
                }
            }
            seek_to = -1;
        }
        ssize_t n = file ? (ssize_t) fread(buf, 1, CHUNK, file) : read(fd, buf, CHUNK);
        if (n <= 0) {
            if (loop && file) {
                fseek(file, 0, SEEK_SET);
                bytes_read = 0;
                continue;
            }
            break;
        }
        bytes_read += n;
        usleep((useconds_t) (n / BYTES_PER_SECOND * 1000000));
    }
    if (file)
        fclose(file);
    if (fd >= 0)
        close(fd);
    free(url);
    message(env, "stop");
    playing = 0;
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_renravia_VideoPlayer_native_1getTotalDuration(JNIEnv *env, jobject self) {
    return total_bytes / BYTES_PER_SECOND;
}

JNIEXPORT jdouble JNICALL Java_com_renravia_VideoPlayer_native_1getDuration(JNIEnv *env, jobject self) {
    return bytes_read / BYTES_PER_SECOND;
}

JNIEXPORT jint JNICALL Java_com_renravia_VideoPlayer_native_1stop(JNIEnv *env, jobject self) {
    stop_asked = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renravia_VideoPlayer_native_1setFilter(JNIEnv *env, jobject self, jstring filter) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renravia_VideoPlayer_native_1pause(JNIEnv *env, jobject self) {
    if (playing && !paused) {
        paused = 1;
        message(env, "pause");
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renravia_VideoPlayer_native_1play(JNIEnv *env, jobject self) {
    if (playing && paused) {
        paused = 0;
        message(env, "resume");
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renravia_VideoPlayer_native_1seek(JNIEnv *env, jobject self, jint position) {
    seek_to = position;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renravia_VideoPlayer_native_1isPlaying(JNIEnv *env, jobject self) {
    return playing;
}

JNIEXPORT jint JNICALL Java_com_renravia_VideoPlayer_native_1isPaused(JNIEnv *env, jobject self) {
    return paused;
}

JNIEXPORT jint JNICALL Java_com_renravia_VideoPlayer_native_1setLicenseInfo(JNIEnv *env, jclass cls, jstring license, jstring company, jstring app) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renravia_VideoPlayer_native_1enableReport(JNIEnv *env, jclass cls, jint enable) {
    return 0;
}
