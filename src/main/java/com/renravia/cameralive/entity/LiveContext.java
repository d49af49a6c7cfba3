/*
 * Bundles the Android Context with the settings, live parameters and camera parameters, each
 * created as a new default object for every instance.
 */
package com.renravia.cameralive.entity;

import android.content.Context;

public class LiveContext {
    public Context context;
    public LiveSettings liveSettings = new LiveSettings();
    public LiveParameters liveParameters = new LiveParameters();
    public CameraParameters cameraParameters = new CameraParameters();


}
