/*
 * Mutable holder for camera state and controls: the open Camera, its preview SurfaceHolder, and
 * settings for torch, focus, white balance, exposure, zoom and orientation.
 */
package com.renravia.cameralive.entity;

import android.hardware.Camera;
import android.view.SurfaceHolder;

public class CameraParameters {
    public Camera camera;
    public Boolean torch_on = false;
    public Boolean focus_mode_auto = true;
    public Camera.Area focus_once;
    public String white_balance_mode;
    public String exposure_mode;
    public Integer zoom_level = 1;
    public Integer camera_orientation;
    public SurfaceHolder surface_holder;

}
