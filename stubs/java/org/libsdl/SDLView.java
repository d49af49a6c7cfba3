/*
 * Stand-in for the player's SDL glue (org.libsdl.SDLView), which can't be had here: it loads the
 * player's native stand-in (stubs/native/videoplayer.c, with Debian's SDL2 beside it), keeps the
 * surface the player sets, and hands the native library's messages to the handler.
 */
package org.libsdl;

import android.util.Log;
import android.view.Surface;

public class SDLView {

    public interface OnMessageHandler {
        void onMessage(String msg);
    }

    public static Surface theSurface;
    static OnMessageHandler handler;
    static int logLevel;
    static int width, height;

    static {
        System.loadLibrary("SDL2");
        System.loadLibrary("videoplayer");
    }

    public static void init() {
    }

    public static void mute(boolean mute) {
    }

    public static void setOnMessageHandler(OnMessageHandler messageHandler) {
        handler = messageHandler;
    }

    public static void enableLog(int level) {
        logLevel = level;
    }

    public static Surface getNativeSurface() {
        return theSurface;
    }

    public static void nativePause() {
    }

    public static void nativeResume() {
    }

    public static void onNativeSurfaceDestroyed() {
        width = height = 0;
    }

    public static void onNativeSurfaceChanged() {
        if (logLevel != 0)
            Log.d("SDLView", "surface " + width + "x" + height);
    }

    public static void onNativeResize(int w, int h, int pixelFormat) {
        width = w;
        height = h;
    }

    /** Called by the native player for each of its messages (play, stop, pause, resume, buffer, buffer_finish). */
    static void onNativeMessage(String msg) {
        OnMessageHandler h = handler;
        if (h != null)
            h.onMessage(msg);
    }
}
