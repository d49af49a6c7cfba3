/*
 * Runs an Android camera preview for a live stream and passes its frames on as video data. start
 * registers this object on the SurfaceHolder from the shared LiveContext and opens the camera at
 * once if the surface is already valid; otherwise surfaceCreated and surfaceChanged open the
 * camera and start preview, and surfaceDestroyed closes it. Preview frames reach onPreviewFrame
 * through a reused callback buffer and go to an FPSController, which hands them back through
 * onFrame to the base class callback; the newest frame is also kept for JPEG thumbnails. Open,
 * setup, start, stop and close are synchronized on the instance, and the calls run open, setup,
 * start (apply focus, flash and zoom, then bind buffers), stop, close. applyCameraParameters
 * writes back into cameraParameters the settings the device actually supports.
 */
package com.renravia.cameralive.core;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.renravia.cameralive.core.base.DataCapturerBase;
import com.renravia.cameralive.entity.CameraParameters;
import com.renravia.cameralive.entity.LiveContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 视频抓取器，负责抓取视频。开启摄像头后，不断回调帧数据。
 */
public final class VideoCapturer extends DataCapturerBase implements android.view.SurfaceHolder.Callback, Camera.PreviewCallback, FPSController.FPSControllerCallback {

    /**
     * True only from a successful camera_startCapture until camera_stopCapture; onPreviewFrame
     * forwards frames only while it is set, and camera_close checks it to stop preview before
     * release.
     */
    Boolean isCapturing = false;
    /**
     * Shared session state: liveParameters give camera index, rotation, fps and resolution, and
     * cameraParameters hold the surface holder, the open camera and the focus, torch and zoom
     * requests.
     */
    LiveContext liveContext;

    BufferBridge bufferBridge = null;
    /**
     * Created anew by each camera_startCapture with the current video_fps; camera_stopCapture
     * stops it and detaches its callback but keeps the object.
     */
    FPSController fpsController = null;

    Camera camera;
    /**
     * Index the open camera was opened with; reset compares it with liveParameters.camera_index to
     * choose between reopening and reconfiguring.
     */
    int currentCameraIndex;

    byte[] cachedData = null;
    /**
     * Newest NV21 preview frame for thumbnailCapture, dropped when capture stops.
     */
    byte[] cachedDataForThumbnailCapture = null;

    public VideoCapturer(LiveContext context) {

        liveContext = context;
    }

    @Override
    public Boolean start() {

        beginCapture();

        return true;
    }

    @Override
    public void stop() {

        // A surface created or changed after this no longer opens the camera.
        if (liveContext.cameraParameters.surface_holder != null)
            liveContext.cameraParameters.surface_holder.removeCallback(this);
        stopCapture();
    }

    @Override
    public Boolean reset() {

        // Switching to another camera index needs a full close and reopen. The same camera reruns
        // camera_setup with its preview stopped, as a new preview size can't be set while it runs
        // and the callback buffers are sized for it again. Nothing happens while no camera is open.
        if (camera != null)
            if (currentCameraIndex != liveContext.liveParameters.camera_index) {
                stopCapture();
                beginCapture();
            } else {
                boolean capturing = isCapturing;
                camera_stopCapture();
                camera_setup();
                if (capturing)
                    camera_startCapture();
            }

        return true;
    }

    /**
     * Encodes the cached preview frame as JPEG, lowering quality until the size in whole kilobytes
     * is within desiredLimit, and returns null when no frame is cached. Example: with desiredLimit
     * 50, a 120 KB result at quality 80 is redone at 70, 60 and so on, stopping at the first
     * result of 50 KB or less, or after quality 0.
     */
    public byte[] thumbnailCapture(int desiredLimit) {

        // Read once into a local so the null check and the encoding use the same array even if
        // onPreviewFrame replaces the field meanwhile.
        byte[] data = cachedDataForThumbnailCapture;
        if (data != null) {
            // Reads the preview size from the camera, so a cached frame is expected only while the
            // camera is open.
            Camera.Size size = camera.getParameters().getPreviewSize();

            YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);

            int quality = 80;
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();

            Rect rect = new Rect(0, 0, size.width, size.height);

            image.compressToJpeg(rect, quality, ostream);
            data = ostream.toByteArray();

            // Sizes are whole kilobytes (integer division), so anything under 1024 bytes counts as
            // 0. Quality drops by 10 per pass from 80, down to 0 at the least.
            while ((data.length / 1024) > desiredLimit && quality > 0) {
                quality -= 10;
                ostream.reset();
                image.compressToJpeg(rect, quality, ostream);
                data = ostream.toByteArray();
            }

            return data;
        }

        return null;
    }

    /**
     * Pushes the requested focus mode, torch, zoom and one-shot focus area into the camera in a
     * single setParameters call, and writes back into cameraParameters what the device supports,
     * using null where a feature is absent. camera_startCapture calls it after preview has
     * started.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void applyCameraParameters() {

        if (camera != null) {
            Camera.Parameters p = camera.getParameters();
            CameraParameters target_parameters = liveContext.cameraParameters;

            List<String> focus = p.getSupportedFocusModes();
            // focus_mode_auto false asks for plain auto focus; a device without it has the request
            // cleared to null.
            if (target_parameters.focus_mode_auto != null && target_parameters.focus_mode_auto == false) {
                if (focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    target_parameters.focus_mode_auto = false;
                } else
                    target_parameters.focus_mode_auto = null;
            } else {
                // A null or true request takes the first supported of continuous video (skipped on
                // these two models and below API 14), continuous picture and auto. The continuous
                // modes set focus_mode_auto true, auto leaves it unchanged, and no match sets it
                // null.
                if (Build.MODEL.toLowerCase(Locale.US).indexOf("i959") < 0 && Build.MODEL.toLowerCase(Locale.US).indexOf("c620") < 0
                        && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) && Build.VERSION.SDK_INT >= 14) {// 连续聚焦模式(支持缩放的 知道要拍摄视频)，且android系统版本不低于4.0

                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    Log.d("Zoom", "p.setFocusMode:" + Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    target_parameters.focus_mode_auto = true;
                } else if (focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    Log.d("Zoom", "p.setFocusMode:" + Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    target_parameters.focus_mode_auto = true;
                } else if (focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    Log.d("Zoom", "p.setFocusMode:" + Camera.Parameters.FOCUS_MODE_AUTO);
                } else {
                    target_parameters.focus_mode_auto = null;
                    Log.d("Zoom", "p.setFocusMode:null");
                }
                // Parameters that carry a zoom-action key also get mode set to smart-auto.
                if (p.flatten().contains("zoom-action")) {
                    p.set("mode", "smart-auto");
                    Log.d("Zoom", "p.set(\"mode\", \"smart-auto\");");
                }
            }

            List<String> flash = p.getSupportedFlashModes();
            // torch_on true uses torch mode, and false turns flash off. When torch_on is null it
            // is filled in as false if off is supported. When the asked mode is unsupported,
            // torch_on becomes null.
            if (flash != null && flash.contains(Camera.Parameters.FLASH_MODE_TORCH) && target_parameters.torch_on != null && target_parameters.torch_on) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else if (flash != null && flash.contains(Camera.Parameters.FLASH_MODE_OFF) && target_parameters.torch_on != null && target_parameters.torch_on == false) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else if (flash != null && target_parameters.torch_on == null) {
                if (flash.contains(Camera.Parameters.FLASH_MODE_OFF))
                    target_parameters.torch_on = false;
            } else
                target_parameters.torch_on = null;

            // On cameras with a zoom-action key, a negative zoom_level is an optical zoom command
            // rather than a level: -3 starts wide, -2 starts tele, -1 stops.
            if (p.flatten().contains("zoom-action") && target_parameters.zoom_level != null && target_parameters.zoom_level < 0) {
                if (p.get("zoom-action").equalsIgnoreCase("optical-wide-start") && target_parameters.zoom_level == -2)
                    p.set("zoom-action", "zoom-stop");
                if (p.get("zoom-action").equalsIgnoreCase("optical-tele-start") && target_parameters.zoom_level == -3)
                    p.set("zoom-action", "zoom-stop");
                if (target_parameters.zoom_level == -3)
                    p.set("zoom-action", "optical-wide-start");
                else if (target_parameters.zoom_level == -2)
                    p.set("zoom-action", "optical-tele-start");
                else if (target_parameters.zoom_level == -1)
                    p.set("zoom-action", "zoom-stop");
            } else {
                // Otherwise a negative level is used as its magnitude, then clamped to
                // 0..getMaxZoom(). Example: -5 with a maximum of 30 becomes 5, and 40 becomes 30.
                if (target_parameters.zoom_level != null && target_parameters.zoom_level < 0)
                    target_parameters.zoom_level = -target_parameters.zoom_level;
                if (target_parameters.zoom_level != null && p.isZoomSupported()) {
                    if (target_parameters.zoom_level > p.getMaxZoom())
                        target_parameters.zoom_level = p.getMaxZoom();
                    if (target_parameters.zoom_level <= 0)
                        target_parameters.zoom_level = 0;
                    p.setZoom(target_parameters.zoom_level);
                    Log.d("Zoom", "p.setZoom:" + target_parameters.zoom_level);
                } else if (target_parameters.zoom_level == null) {
                    if (p.isZoomSupported())
                        target_parameters.zoom_level = 0;
                } else
                    target_parameters.zoom_level = null;
            }

            boolean goingToFocus = false;
            // focus_once is a one-shot focus area in the camera's -1000..1000 coordinate space.
            // Any running auto focus is cancelled first, and the request is cleared afterwards so
            // later calls do not focus again.
            if (Build.VERSION.SDK_INT >= 14 && target_parameters.focus_once != null && p.getMaxNumFocusAreas() > 0) {
                camera.cancelAutoFocus();
                List<Camera.Area> focusAreaList = new ArrayList<Camera.Area>();
                focusAreaList.add(target_parameters.focus_once);
                p.setFocusAreas(focusAreaList);
                if (p.getMaxNumMeteringAreas() > 0) {
                    Rect r = new Rect(target_parameters.focus_once.rect);
                    // Metering uses a square around the focus center whose half-side is 1.5 times
                    // the focus rect's half-width, clamped to -1000..1000. Example: focus rect
                    // (-100,-50,100,50) gives offset 150 and metering rect (-150,-150,150,150);
                    // near an edge the clamp cuts the square.
                    int offset = (int) ((r.centerX() - r.left) * 1.5);
                    int cx = r.centerX();
                    int cy = r.centerY();
                    r.left = clamp(cx - offset, -1000, 1000);
                    r.top = clamp(cy - offset, -1000, 1000);
                    r.right = clamp(cx + offset, -1000, 1000);
                    r.bottom = clamp(cy + offset, -1000, 1000);
                    List<Camera.Area> meterAreaList = new ArrayList<Camera.Area>();
                    // 1000 is the highest weight the Camera.Area API accepts.
                    meterAreaList.add(new Camera.Area(r, 1000));
                    p.setMeteringAreas(meterAreaList);
                }
                target_parameters.focus_once = null;
                goingToFocus = true;
            }

            Log.d("Camera", "Flatten:" + p.flatten());
            // A rejected parameter set is only logged, so the camera keeps its old settings while
            // cameraParameters already hold the values written back above.
            try {
                camera.setParameters(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("Camera", "SetParameters finished");

            // The focus pass starts only after the new focus areas are in place, and its callback
            // cancels auto focus when the pass ends.
            if (goingToFocus) {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {

                        camera.cancelAutoFocus();
                    }
                });
            }

            // After every call, whether or not a focus pass started, a background thread cancels
            // auto focus about 3 seconds later; errors from a camera released meanwhile are
            // ignored.
            new Thread() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        if (camera != null)
                            camera.cancelAutoFocus();
                    } catch (Exception e) {
                    }
                }
            }.start();
        }
    }

    /**
     * Opens the camera if surfaceCreated did not or failed, then starts preview;
     * camera_startCapture does nothing when no camera is open or preview is already running.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        if (camera == null) {
            camera_open();
        }

        camera_startCapture();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Only opens the camera; preview starts on the surfaceChanged call that follows creation.
        camera_open();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Releases the camera with the surface; a new surface reopens it through surfaceCreated.
        camera_close();
    }

    @Override
    public int onFrame(byte[] frame) {
        // Frames paced by FPSController are passed on as video data.
        return callback(frame, NativeEngineDataReceiver.DATATYPE_VIDEO);
    }

    /**
     * Every buffer goes back to the camera through addCallbackBuffer, whatever writeFrame returns,
     * because with setPreviewCallbackWithBuffer the camera fills only buffers that have been
     * handed back. While not capturing, the frame is cached and returned without being forwarded.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {

        cachedDataForThumbnailCapture = data;

        if (!isCapturing) {
            this.camera.addCallbackBuffer(data);
            return;
        }
        try {
            // An exception from writeFrame or addCallbackBuffer is logged and the frame is
            // dropped.
            if ((fpsController.writeFrame(data)) == 0)
                this.camera.addCallbackBuffer(data);
            else {
                this.camera.addCallbackBuffer(data);
            }
        } catch (Exception e) {
            Log.e("VideoCapture", "addCallbackBuffer error");
        }
    }

    /**
     * Returns false without a surface holder and true at once if a camera is already open.
     * Otherwise it tries Camera.open up to twice, 100 ms apart, opening
     * liveParameters.camera_index on API 9 and later and the default camera below that, then runs
     * camera_setup. Preview is not started here.
     */
    synchronized Boolean camera_open() {

        if (liveContext.cameraParameters.surface_holder == null)
            return false;

        Log.d("camera", "open");
        if (camera != null)
            return true;

        int reopenRetry = 1;
        for (int i = 0; i <= reopenRetry; i++) {
            try {
                if (Build.VERSION.SDK_INT > 8) {
                    camera = Camera.open(liveContext.liveParameters.camera_index);
                } else
                    camera = Camera.open();

                // The camera is published in cameraParameters and its index recorded before setup;
                // camera_close clears the shared reference again.
                liveContext.cameraParameters.camera = camera;
                currentCameraIndex = liveContext.liveParameters.camera_index;
                camera_setup();

                Camera.Size size = camera.getParameters().getPreviewSize();
                Log.d("VideoCapturer", "摄像头分辨率：" + size.width + "x" + size.height);

                return true;
            } catch (RuntimeException e) {
                // only a failed Camera.open is retried; a failure after the camera opened gives up at once
                if (i == reopenRetry || camera != null) {
                    e.printStackTrace();
                    Log.v("videocapture", "Camera.open 打开摄像头失败");
                    // Releases whatever was opened, leaving camera null.
                    camera_close();
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
                continue;
            }
        }

        return false;
    }

    /**
     * Applies display orientation, preview frame rate and preview size to the open camera.
     * camera_bindFrameHandler later sizes its buffers from this preview size. A RuntimeException
     * from setParameters passes to the caller.
     */
    synchronized Boolean camera_setup() {

        Camera.Parameters p = camera.getParameters();

        int angle = 0;

        switch (liveContext.liveParameters.video_rotation) {
            case 3:
                angle = 270;
                break;
            case 2:
                angle = 180;
                break;
            case 1:
                angle = 90;
                break;
            case 0:
                angle = 0;
                break;
        }
        // video_rotation 0..3 means 0, 90, 180 or 270 degrees, and the display turn is 90 minus
        // that, wrapped into 0..359: 0 gives 90, 1 gives 0, 2 gives 270, 3 gives 180. Any other
        // value keeps angle 0 and so gives 90.
        angle = 90 - angle;

        while (angle < 0)
            angle += 360;
        if (angle >= 360)
            angle %= 360;

        camera.setDisplayOrientation(angle);// 改变手机的预览方向。callback中的视频流仍是原始数据流

        if (Build.VERSION.SDK_INT > 8) {
            // Ranges are frames per second times 1000. Each range that contains video_fps*1000 is
            // set in turn, and a fixed range (min equal to max) ends the search; otherwise the
            // last containing range wins. Example: at 15 fps, [7000,30000] is set and then
            // [15000,15000] ends it. With no containing range, the default stays.
            List<int[]> fps_range = p.getSupportedPreviewFpsRange();
            for (int k = 0; k < fps_range.size(); k++) {
                if (fps_range.get(k)[0] <= liveContext.liveParameters.video_fps * 1000 && fps_range.get(k)[1] >= liveContext.liveParameters.video_fps * 1000) {
                    p.setPreviewFpsRange(fps_range.get(k)[0], fps_range.get(k)[1]);
                    if (fps_range.get(k)[0] == fps_range.get(k)[1])
                        break;
                }
            }
        } else {
            // Sets each listed rate in order and stops after the first one above video_fps, so the
            // result is that rate, or the last listed rate if none is higher. Example: rates 10,
            // 15, 30 with video_fps 15 end on 30.
            List<Integer> frameRates = p.getSupportedPreviewFrameRates();
            for (int k = 0; k < frameRates.size(); k++) {
                int fps = frameRates.get(k);
                p.setPreviewFrameRate(fps);
                if (fps > liveContext.liveParameters.video_fps)
                    break;
            }
        }

        // Camera index 0 uses video_resolution and any other index uses video_resolution_1; a
        // positive previewWidth or previewHeight overrides the matching width or height.
        if (liveContext.liveParameters.camera_index == 0)
            p.setPreviewSize(liveContext.liveParameters.video_resolution.previewWidth > 0 ? liveContext.liveParameters.video_resolution.previewWidth : liveContext.liveParameters.video_resolution.width, liveContext.liveParameters.video_resolution.previewHeight > 0 ? liveContext.liveParameters.video_resolution.previewHeight : liveContext.liveParameters.video_resolution.height);
        else
            p.setPreviewSize(liveContext.liveParameters.video_resolution_1.previewWidth > 0 ? liveContext.liveParameters.video_resolution_1.previewWidth : liveContext.liveParameters.video_resolution_1.width, liveContext.liveParameters.video_resolution_1.previewHeight > 0 ? liveContext.liveParameters.video_resolution_1.previewHeight : liveContext.liveParameters.video_resolution_1.height);

        Log.d("camera", "setParameters setupCamera");

        camera.setParameters(p);
        return true;
    }

    /**
     * Stops preview and frame pacing first, then detaches the display and the frame callback and
     * clears the shared camera reference before release. A second call finds camera null and does
     * nothing.
     */
    synchronized void camera_close() {

        if (camera != null) {
            Log.d("camera", "stopPreview");
            if (isCapturing)
                camera_stopCapture();
            try {
                camera.setPreviewDisplay(null);
            } catch (IOException ioe) {
            }
            camera.setPreviewCallbackWithBuffer(null);
            Log.d("camera", "release");
            liveContext.cameraParameters.camera = null;
            camera.release();
            camera = null;
        }
    }

    /**
     * Runs only when a camera is open and preview is not running. If setting the display or
     * starting preview fails, it returns with isCapturing still false, so a later surfaceChanged
     * or reset can try again. On success it applies parameters, replaces the FPSController, binds
     * the callback buffer and only then marks capture as on.
     */
    synchronized void camera_startCapture() {

        if ((camera != null) && (!isCapturing)) {
            Log.d("camera", "startPreview");
            try {
                camera.setPreviewDisplay(liveContext.cameraParameters.surface_holder);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            try {
            camera.startPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
                return;
            }
            applyCameraParameters();
            // A controller left behind by camera_stopCapture, already stopped but still
            // referenced, is detached and dropped before a new one paced at video_fps is created.
            if (fpsController != null) {
                fpsController.stop();
                fpsController.setFrameCallback(null);
                fpsController = null;
            }

            fpsController = new FPSController();
            fpsController.setFps(liveContext.liveParameters.video_fps);
            fpsController.setFrameCallback(this);
            fpsController.start();
            // Buffers are sized from the preview size that camera_setup chose, so setup must have
            // run before capture starts.
            camera_bindFrameHandler();
            // Set only after the frame callback is bound; from here on onPreviewFrame forwards
            // frames to fpsController.
            isCapturing = true;

            // These models are skipped here, as they are in applyCameraParameters, and so is a
            // camera on which applyCameraParameters set the plain auto focus asked for.
            if (Build.MODEL.toLowerCase(Locale.US).indexOf("i959") >= 0 || Build.MODEL.toLowerCase(Locale.US).indexOf("c620") >= 0
                    || Boolean.FALSE.equals(liveContext.cameraParameters.focus_mode_auto)) {
            } else {
                Log.d("camera", "准备设置 FOCUS_MODE_CONTINUOUS_VIDEO");
                Camera.Parameters p = camera.getParameters();
                List<String> FocusModes = p.getSupportedFocusModes();
                for (int k = 0; k < FocusModes.size(); k++) {
                    if (FocusModes.get(k).equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        // 连续聚焦模式(支持缩放的 知道要拍摄视频)
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        Log.d("camera", "setParameters getSupportedFocusModes");
                        camera.setParameters(p);
                        Log.d("videocapture", "支持自动变焦");
                        break;
                    }
                }
                Log.d("camera", "设置完毕 FOCUS_MODE_CONTINUOUS_VIDEO");
            }

            Log.v("videocapture", "surfaceChangestartPreview ");
        }
    }

    /**
     * Clears isCapturing before stopPreview, so a frame that arrives in between takes the
     * not-capturing path in onPreviewFrame and is not passed to the stopped controller. The cached
     * thumbnail frame is dropped with the preview it came from.
     */
    synchronized void camera_stopCapture() {

        if ((camera != null) && (isCapturing)) {
            if (fpsController != null) {
                fpsController.stop();
                fpsController.setFrameCallback(null);
            }
            isCapturing = false;

            camera.stopPreview();

            cachedDataForThumbnailCapture = null;
        }
    }

    /**
     * Buffer size is width times height times bits per pixel divided by 8; a 640x480 NV21 preview
     * at 12 bits per pixel needs 460800 bytes. A BufferBridge with that size and count 3 is built,
     * one buffer from it is queued to the camera, and onPreviewFrame keeps handing it back. If
     * building the BufferBridge throws, no frame callback is installed.
     */
    void camera_bindFrameHandler() {

        Camera.Size size = camera.getParameters().getPreviewSize();

        int bpp = ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat());

        int bufferSize = (int) ((size.width * size.height) * (bpp / 8.0));
        Log.v("videocapture", "摄像头buffer size：" + bufferSize + ";" + size.width + "x" + size.height + " bitsPerPixel:" + bpp);
        Log.v("VideoCapture", "PreviewFormat" + Integer.toString(camera.getParameters().getPreviewFormat()));
        try {
            cachedData = null;
            bufferBridge = new BufferBridge(bufferSize, 3);
        } catch (Exception e) {
            return;
        }

        Log.d("camera", "addCallbackBuffer");
        camera.addCallbackBuffer(bufferBridge.getBuffer());
        Log.d("camera", "setPreviewCallbackWithBuffer");
        camera.setPreviewCallbackWithBuffer(this);  // 自己实现 onPreviewFrame抓图
    }

    /**
     * Registers for surface events before checking validity, so a surface that becomes valid later
     * still opens the camera through the callbacks. Needs a non-null surface_holder.
     */
    void beginCapture() {

        liveContext.cameraParameters.surface_holder.addCallback(this);

        boolean surfaceValid = liveContext.cameraParameters.surface_holder.getSurface().isValid();
        if (surfaceValid) {
            Log.d("VideoCapturer", "surface valid, open camera now");
            camera_open();
            camera_startCapture();
        } else {
            Log.d("VideoCapturer", "surface not valid, open camera later");
        }
    }

    /**
     * Closing the camera also stops preview. The surface callback stays registered, so a new
     * surface can reopen the camera; stop removes the callback before calling this.
     */
    void stopCapture() {

        camera_close();
    }

    /**
     * Bounds x to [min, max]; used to keep the metering rectangle inside the -1000..1000 area.
     */
    private int clamp(int x, int min, int max) {

        if (x > max)
            return max;
        if (x < min)
            return min;
        return x;
    }
}
