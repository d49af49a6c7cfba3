/*
 * JNI bridge to the native streaming engine. The static initializer loads the SDL2 library before
 * cameralive, so both are in place before any native method runs. The caller starts the engine
 * with a command string, pushes raw buffers with push_data, and can query encoding stats or change
 * video parameters mid-run. Log lines and events come back through the two listener interfaces
 * registered with set_log_callback and set_event_callback.
 */
package com.renravia.cameralive.core;

import com.renravia.cameralive.entity.EncodeInfo;

//调用libcameralive.so  引擎
public class NativeEngine {

    static {
        System.loadLibrary("SDL2");
        System.loadLibrary("cameralive");
    }

    /**
     * Levels accepted by set_log_level; lower values are more severe, and NativeEngineDataReceiver
     * selects FFAPI_LOG_INFO.
     */
    public final static int FFAPI_LOG_QUIET = -8;
    public final static int FFAPI_LOG_PANIC = 0;
    public final static int FFAPI_LOG_FATAL = 8;
    public final static int FFAPI_LOG_ERROR = 16;
    public final static int FFAPI_LOG_WARNING = 24;
    public final static int FFAPI_LOG_INFO = 32;
    public final static int FFAPI_LOG_VERBOSE = 40;
    public final static int FFAPI_LOG_DEBUG = 48;

    public native void init();

    public native void start(String cmd);

    public native void end();

    public native long caculateRtmpNetworkBitrate(String streamUrl);

    public native long caculateMaxEncodePixelsPerMsEx(String streamUrl);

    public native long caculateMaxEncodePixelsPerMs();

    public native int caculateRtmpNetworkBitrateWhenRunning(int testSize, int durationMs);

    //@return 0 buffer已满
    //@return >0 操作成功
    //@return -1 操作失败
    public native int push_data(byte[] data, int type);

    public native void kkk();

    public native void encode_info(EncodeInfo info);

    public native void set_log_level(int level);

    public native void set_event_callback(IEventListener l);

    public native void set_log_callback(ILogListener l);

    public native void reset_video_param(int fpsChange, int bitrate);

    public interface ILogListener {
        int on_log(int level, String content);
    }

    public interface IEventListener {
        int on_event(int type, String name, Object object);
    }
}
