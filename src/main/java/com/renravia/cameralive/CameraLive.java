/*
 * Exposes a process-wide singleton for camera live streaming. setup checks a license key and
 * reports the result through a callback. The other methods pass preview, capture, parameter and
 * event calls to a CaptureController built over one shared LiveContext. The Android context and
 * the parameters are written into that LiveContext, which the controller and any
 * ExternalVideoCapturer receive when they are constructed. Engine events reach the app through an
 * internal listener that forwards them to the ILiveEventListener set at that moment.
 */
package com.renravia.cameralive;

import android.content.Context;

import com.renravia.cameralive.core.CaptureController;
import com.renravia.cameralive.core.Config;
import com.renravia.cameralive.core.ExternalVideoCapturer;
import com.renravia.cameralive.core.License;
import com.renravia.cameralive.core.NativeEngine;
import com.renravia.cameralive.entity.CameraParameters;
import com.renravia.cameralive.entity.EncodeInfo;
import com.renravia.cameralive.entity.EncodeParameters;
import com.renravia.cameralive.entity.LiveContext;
import com.renravia.cameralive.entity.LiveParameters;

public class CameraLive {

    public static String VERSION = Config.VERSION;
    public static String BUILD = Config.BUILD;

    /**
     * Lock that guards the lazy creation of the single instance in sharedInstance.
     */
    public static Object _syn = new Object();
    private static CameraLive _this;

    /**
     * Creates the instance on the first call while holding _syn, so concurrent first calls produce
     * only one object; later calls return that object.
     */
    public static CameraLive sharedInstance() {
        synchronized (_syn) {
            if (_this == null) {
                _this = new CameraLive();
            }
        }
        return _this;
    }

    private CameraLive() {

    }

    protected ExternalVideoCapturer externalVC = null;

    public interface ISetupResultCallback {
        public void onSetupResult(SetupResult result);

        enum SetupResult {
            LicenseValid,
            LicenseNotValid,
            LicenseExpired,
        }
    }

    public Boolean setup(Context context, String licenseKey, final ISetupResultCallback callback) {

        // Calls getAvailableResolution with the arguments 0 and 1 before the license check, and
        // discards both results.
        EncodeParameters.getAvailableResolution(0, false);
        EncodeParameters.getAvailableResolution(1, false);

        // The return value reflects only this check, and expiry is reported only to the callback.
        // For example, a valid key for which License.expired() is true returns true, while the
        // callback receives LicenseExpired.
        final Boolean valid = License.check(licenseKey);

        License update = new License();
        update.checkLicenseExpired(licenseKey, false, new Runnable() {
            @Override
            public void run() {
                // An invalid key gives LicenseNotValid whatever the expiry state; only a valid key
                // is then split into LicenseExpired or LicenseValid.
                ISetupResultCallback.SetupResult result = ISetupResultCallback.SetupResult.LicenseNotValid;
                if (valid) {
                    result = License.expired() ? ISetupResultCallback.SetupResult.LicenseExpired
                            : ISetupResultCallback.SetupResult.LicenseValid;
                }
                if (callback != null) {
                    callback.onSetupResult(result);
                }
            }
        });

        return valid;
    }

    protected EncodeInfo ei = new EncodeInfo();

    /**
     * Reads eventListener on every event, so a later setLiveEventListener takes effect without
     * registering again; with no listener set, the event is answered with 0.
     */
    NativeEngine.IEventListener engineEventListener = new NativeEngine.IEventListener() {
        @Override
        public int on_event(int code, String msg, Object obj) {
            if (eventListener != null) {
                return eventListener.on_event(code, msg, obj);
            }
            return 0;
        }
    };

    ISetupResultCallback onResultCallback = null;

    protected LiveContext liveContext = new LiveContext();
    protected CaptureController cc = new CaptureController(liveContext);

    public Boolean prepare(Context context) {
        // Stores the context in the shared liveContext before the preview starts, so the
        // controller can use it.
        liveContext.context = context;
        return prepare();
    }

    public Boolean prepare() {
        return cc.startPreview();
    }

    public void unprepare() {
        cc.stopPreview();
    }

    public void reset() {
        cc.resetPreview();
    }

    public void resetVideoParam(int fpsChange, int bitrate) {
        cc.resetVideoParam(fpsChange, bitrate);
    }

    public Boolean startLive() {
        return cc.startCapture();
    }

    public void stopLive() {
        cc.stopCapture();
    }

    public void setLiveEventListener(ILiveEventListener listener) {
        // The forwarding listener is registered with the controller on every call; passing null
        // keeps it registered, and events then return 0.
        eventListener = listener;
        cc.setEngineEventListener(engineEventListener);
    }

    public interface ILiveEventListener {
        public int on_event(int code, String msg, Object obj);
    }

    ILiveEventListener eventListener;

    public EncodeInfo getEncodeInfo() {
        return cc.getEncodeInfo();
    }

    public void setLiveParameters(LiveParameters liveParameters) {
        // Only stores the value into liveContext; unlike setCameraParameters, no updateParam call
        // follows.
        liveContext.liveParameters = liveParameters;
    }

    public LiveParameters getLiveParameters() {
        return liveContext.liveParameters;
    }

    public void setCameraParameters(CameraParameters cameraParameters) {
        liveContext.cameraParameters = cameraParameters;
        // Tells the controller to apply the camera parameters just stored in liveContext.
        cc.updateParam();
    }

    public CameraParameters getCameraParameters() {
        return liveContext.cameraParameters;
    }

    public byte[] thumbnailCapture(int scale) {
        return cc.thumbnailCapture(scale);
    }

    public void enableVideoPushing(Boolean enable) {
        // Each enable creates a new ExternalVideoCapturer over the shared liveContext and replaces
        // any earlier one; disabling detaches it from the controller.
        if (enable) {
            externalVC = new ExternalVideoCapturer(liveContext);
            cc.setExternalVideoCapturer(externalVC);
        } else {
            externalVC = null;
            cc.setExternalVideoCapturer(null);
        }
    }

    public int pushVideoData(byte[] data) {
        // Frames are dropped while pushing is disabled, and the method returns 0 in both cases.
        if (externalVC != null) {
            externalVC.pushVideoData(data);
        }
        return 0;
    }
}
