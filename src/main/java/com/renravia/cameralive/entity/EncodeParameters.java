/*
 * Holds encoding settings with defaults and supplies the option lists a settings screen can offer.
 * Resolution lists come from opening a camera once and reading its supported preview sizes. The
 * four fixed 16:9 sizes are added, each mapped to the smallest larger preview size, and the lists
 * are sorted and cached in static fields per camera, so later calls skip the camera. The
 * constructor reads those lists to pick default resolutions for the back and front cameras. The
 * performance probes delegate to the native engine and yield 0 on any error.
 */
package com.renravia.cameralive.entity;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.renravia.cameralive.core.NativeEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EncodeParameters {

    /**
     * Per-camera caches filled by getAvailableResolution: index 0 uses the Back lists and index 1
     * the Front lists, and a non-null full list marks the cache as filled.
     */
    static List<Size> availableResolutionBack, availableResolutionFront;
    static List<Size> availableResolutionBack16x9, availableResolutionFront16x9;
    /**
     * Fixed 16:9 encode sizes that are always offered; their preview fields are rewritten on each
     * camera probe.
     */
    static List<Size> ConstResolutionNeeded = new ArrayList<Size>();
    static {
        ConstResolutionNeeded.add(new Size(320, 180, 0, 0));
        ConstResolutionNeeded.add(new Size(480, 270, 0, 0));
        ConstResolutionNeeded.add(new Size(640, 360, 0, 0));
        ConstResolutionNeeded.add(new Size(960, 540, 0, 0));
    }


    public String no_video_image_path;
    public int video_fps = 15; //视频帧数
    public int video_bitrate = 360;   //视频码率 kbps
    public int audio_samplerate = 22050; //音频采样率 Hz
    public int audio_bitrate = 24; // 音频码率 kbps
    public boolean audio_volume_enhancement = true; // 音量增强
    public int audio_channel = 2;
    public boolean video_resolution_cut_to_square;  //是16:9 还是1:1
    public int video_format = ImageFormat.NV21;
    public boolean video_hardware_encode = false;

    /**
     * An encode size plus the camera preview size to capture at; the preview fields stay 0 for
     * sizes the camera reports directly and are set only for fixed sizes matched to a larger
     * preview size.
     */
    public static class Size {
        public int width;
        public int height;
        public int previewWidth = 0;
        public int previewHeight = 0;
        public Size(int width, int height, int previewWidth, int previewHeight) {
            this.width = width;
            this.height = height;
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }
        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    /**
     * Defaults for camera index 0 (video_resolution) and index 1 (video_resolution_1); they stay
     * 0x0 when the constructor finds no size.
     */
    public Size video_resolution = new Size(0, 0, 0, 0);
    public Size video_resolution_1 = new Size(0, 0, 0, 0);

    // 默认选取各摄像头 16:9 中高度不超过 360 的最大分辨率
    public EncodeParameters() {
        List<Size> back_list = getAvailableResolution(0, true);
        List<Size> front_list = getAvailableResolution(1, true);
        if (back_list != null) {
            for (Size size : back_list) {
                // A fresh copy is stored, so editing the default leaves the cached entry
                // unchanged. With a list 320x180, 640x360, 960x540 the loop ends at 640x360,
                // because 960x540 is taller than 360.
                if (size.height <= 360 && (video_resolution == null || video_resolution.height < size.height)) {
                    video_resolution = new Size(size.width, size.height, size.previewWidth, size.previewHeight);
                }
            }
        }
        if (front_list != null) {
            for (Size size : front_list) {
                if (size.height <= 360 && (video_resolution_1 == null || video_resolution_1.height < size.height)) {
                    video_resolution_1 = new Size(size.width, size.height, size.previewWidth, size.previewHeight);
                }
            }
        }
    }

    /**
     * Every integer from 2 to 50 inclusive, 49 values in all.
     */
    public static List<Integer> getAvailableFps() {
        List<Integer> allowed = new ArrayList<Integer>();
        for (int fps = 2; fps <= 50; fps++) {
            allowed.add(fps);
        }
        return allowed;
    }
    /**
     * Returns supported sizes sorted by height then width, only the 16:9 ones when is16x9 is set.
     * It returns null when the index is not below the device's camera count or the camera cannot
     * be opened or queried. Indexes other than 0 and 1 are probed each time and never cached.
     */
    public static List<Size> getAvailableResolution(int camera_index, boolean is16x9) {
        if (camera_index >= Camera.getNumberOfCameras()) {
            return null;
        }
        // The 16:9 list is stored together with the full list, so checking the full list is
        // enough.
        if (camera_index == 0 && availableResolutionBack != null) {
            return is16x9 ? availableResolutionBack16x9 : availableResolutionBack;
        }
        if (camera_index == 1 && availableResolutionFront != null) {
            return is16x9 ? availableResolutionFront16x9 : availableResolutionFront;
        }
        Log.d("Camera", "打开摄像头，获取参数");
        Camera mCamera = null;
        List<Camera.Size> camera_resolution_list = null;
        // Two attempts to open the camera, with a 100 ms pause after each failure; Camera.open
        // throws RuntimeException when it cannot open.
        for (int iTry = 1; iTry >= 0; --iTry) {
            try {
                // Up to API level 8 only the no-argument open exists, and it opens the first
                // back-facing camera.
                mCamera = (Build.VERSION.SDK_INT > 8 ? Camera.open(camera_index) : Camera.open());
                break;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        if (mCamera == null) {
            return null;
        }
        try {
            camera_resolution_list = mCamera.getParameters().getSupportedPreviewSizes();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The camera is released whether or not the query succeeds, since only its parameters
            // are needed.
            mCamera.release();
        }
        List<Size> preview_camera_resolution_list = new ArrayList<Size>();
        // Clears earlier results so a fixed size that this camera cannot cover stays 0x0.
        for (Size size : ConstResolutionNeeded) {
            size.previewHeight = size.previewWidth = 0;
        }
        // Every supported preview size is kept as-is and is also compared with each fixed size.
        for (Camera.Size size : camera_resolution_list) {
            preview_camera_resolution_list.add(new Size(size.width, size.height, 0, 0));

            // An exact match sets the preview size; otherwise a size at least as large on both
            // axes is taken when none is chosen yet, or when it is taller and has fewer pixels
            // than the current choice. Example for 480x270: 640x480 is taken, then 800x480 is
            // rejected because 384000 is not below 307200.
            for (Size ConstNeed : ConstResolutionNeeded) {
                if (size.width == ConstNeed.width && size.height == ConstNeed.height) {
                    ConstNeed.previewWidth = size.width;
                    ConstNeed.previewHeight = size.height;
                }
                else if (size.width >= ConstNeed.width && size.height >= ConstNeed.height) {
                    if (ConstNeed.previewHeight == 0 || ConstNeed.previewWidth == 0 ||
                            size.height > ConstNeed.height && size.width * size.height < ConstNeed.previewWidth * ConstNeed.previewHeight) {
                        ConstNeed.previewWidth = size.width;
                        ConstNeed.previewHeight = size.height;
                    }
                }
            }
        }
        // Exactly matched fixed sizes are already in the list; the others are added with their
        // preview size, which stays 0x0 when no supported size was large enough.
        for (Size ConstNeed : ConstResolutionNeeded) {
            if (ConstNeed.previewHeight == ConstNeed.height && ConstNeed.previewWidth == ConstNeed.width) continue;
            preview_camera_resolution_list.add(new Size(ConstNeed.width, ConstNeed.height, ConstNeed.previewWidth, ConstNeed.previewHeight));
        }

        List<Size> sub_camera_resolution_16x9_list = new ArrayList<Size>();
        for (Size size : preview_camera_resolution_list) {
            float ratio = (float) size.width / size.height;
            // Keeps sizes whose width to height ratio is within 0.001 of 16/9: 1280x720 passes,
            // 800x480 (1.667) does not.
            if (Math.abs(ratio - 16.0 / 9) < 1e-3) sub_camera_resolution_16x9_list.add(size);
        }

        // Ascending by height, then width; with equal heights the constructor keeps the narrowest,
        // as it replaces only on a strictly greater height.
        Collections.sort(sub_camera_resolution_16x9_list, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                if (lhs.height == rhs.height) return lhs.width - rhs.width;
                return lhs.height - rhs.height;
            }
        });
        Collections.sort(preview_camera_resolution_list, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                if (lhs.height == rhs.height) return lhs.width - rhs.width;
                return lhs.height - rhs.height;
            }
        });

        // Only results for cameras 0 and 1 are stored, and both lists of a camera are set
        // together.
        if (camera_index == 0) {
            availableResolutionBack = preview_camera_resolution_list;
            availableResolutionBack16x9 = sub_camera_resolution_16x9_list;
        }
        if (camera_index == 1) {
            availableResolutionFront = preview_camera_resolution_list;
            availableResolutionFront16x9 = sub_camera_resolution_16x9_list;
        }
        return is16x9 ? sub_camera_resolution_16x9_list : preview_camera_resolution_list;
    }

    /**
     * Steps of 40 kbps from 40 to 1000; once 1000 is added the step becomes 100, giving 1100, 1200
     * and so on up to 8000.
     */
    public static List<Integer> getAvailableVideoBitrate() { //kbps
        List<Integer> allowed = new ArrayList<Integer>();
        int mod = 40;
        for (int bitarte = 40; bitarte <= 8000; bitarte += mod) {
            allowed.add(bitarte);
            if (bitarte >= 1000) mod = 100;
        }
        return allowed;
    }

    /**
     * Steps of 8 kbps from 8 to 128; once 128 is added the step becomes 16, giving 144, 160 and so
     * on up to 256.
     */
    public static List<Integer> getAvailableAudioBitrate() { //kbps
        List<Integer> allowed = new ArrayList<Integer>();
        int mod = 8;
        for (int bitarte = 8; bitarte <= 256; bitarte += mod) {
            allowed.add(bitarte);
            if (bitarte >= 128) mod = 16;
        }
        return allowed;
    }

    public static List<Integer> getAvailableAudioSamplerate() { //Hz
        List<Integer> allowed = new ArrayList<Integer>();
        allowed.add(8000);
        allowed.add(11025);
        allowed.add(16000);
        allowed.add(22050);
        allowed.add(32000);
        allowed.add(44100);
        return allowed;
    }

    /**
     * Returns the native engine's measured encode throughput, or 0 when creating the engine or
     * measuring throws, including Errors, because Throwable is caught.
     */
    public static long getDeviceEncodePerformancePixelPerMs() {
        try {
            NativeEngine eng = new NativeEngine();
            return eng.caculateMaxEncodePixelsPerMs();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Same probe, but it passes "libhw_avc" to the extended measurement and also returns 0 on any
     * Throwable.
     */
    public static long getDeviceEncodePerformancePixelPerMs_hardware() {
        try {
            NativeEngine eng = new NativeEngine();
            return eng.caculateMaxEncodePixelsPerMsEx("libhw_avc");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }
}
