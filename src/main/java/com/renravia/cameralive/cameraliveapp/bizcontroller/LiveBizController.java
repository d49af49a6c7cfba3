/*
 * Connects the live screen to the SLiveController singleton. The constructor registers with
 * UIEventManager, sets up the SDK and becomes its event listener. onEvent drives prepare, start,
 * stop, rotate and unprepare, and onSet edits camera parameters. All stream state lives in the SDK
 * singleton and in LocalCache, which is reopened on each use, so stored settings reach the stream
 * only when ui.live.prepare calls applySettings.
 */
package com.renravia.cameralive.cameraliveapp.bizcontroller;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import com.renravia.cameralive.CameraLive;
import com.renravia.cameralive.SLiveController;
import com.renravia.cameralive.cameraliveapp._BuildConfig;
import com.renravia.cameralive.cameraliveapp.model.Settings;
import com.renravia.cameralive.cameraliveapp.service.LocalCache;
import com.renravia.cameralive.cameraliveapp.service.ServerApiController;
import com.renravia.cameralive.entity.CameraParameters;
import com.renravia.cameralive.entity.EncodeParameters;
import com.renravia.cameralive.entity.LiveParameters;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;
import com.renravia.cameralive.service.model.server.base.Const;

/**
 * Translates the live screen's UI events and camera settings into SLiveController calls, and
 * sends every live event of the SDK back as "notify.live.event" with Object[]{name, data}. A start
 * refused before the SDK is asked goes back as "error.live.start" with a message.
 */
public class LiveBizController implements UIEventManager.IUIEventReceiver, CameraLive.ILiveEventListener {
    /**
     * Kept only to open LocalCache, so settings and the current room are read fresh on each use.
     */
    Context context;

    /**
     * Registers this instance for every UI event and sets up the SDK with the app's licence key.
     */
    public LiveBizController(Context c) {
        this.context = c;
        UIEventManager.sharedInstance().registerEventReceiver(this);

        // The setup outcome is only logged; construction continues whether or not setup succeeds.
        SLiveController.sharedInstance().setup(ServerApiController.sharedInstance(), c, _BuildConfig.SDKLicense,
                new CameraLive.ISetupResultCallback() {
                    @Override
                    public void onSetupResult(SetupResult result) {
                        Log.i("LiveBizController", "setup: " + result);
                    }
                });
        SLiveController.sharedInstance().setLiveEventListener(this);
    }

    @Override
    public int on_event(int code, String name, Object data) {
        // The numeric code is dropped and only name and data travel, posted asynchronously; 0 is
        // always returned.
        UIEventManager.sharedInstance().sendEventAsyn("notify.live.event", new Object[]{name, data});
        return 0;
    }

    /**
     * The current encode parameters and the live flags of the settings go into the SDK's live
     * parameters.
     */
    void applySettings() {
        Settings settings = new LocalCache(context).getSettings();
        EncodeParameters encode = settings.currentEncodeParameters();
        // The SDK's own parameters are read, the fields from settings are copied over them, and
        // the whole object is set back, so fields not listed here keep their SDK values.
        LiveParameters live = SLiveController.sharedInstance().getLiveParameters();
        live.video_fps = encode.video_fps;
        live.video_bitrate = encode.video_bitrate;
        live.video_resolution = encode.video_resolution;
        live.video_resolution_1 = encode.video_resolution_1;
        live.audio_bitrate = encode.audio_bitrate;
        live.audio_samplerate = encode.audio_samplerate;
        // These three come from settings.liveParameters rather than from the current encode
        // parameters.
        live.audio_volume_enhancement = settings.liveParameters.audio_volume_enhancement;
        live.video_hardware_encode = settings.liveParameters.video_hardware_encode;
        live.live_mode = settings.liveParameters.live_mode;
        SLiveController.sharedInstance().setLiveParameters(live);
    }

    @Override
    public Boolean onEvent(UIEventManager manager, String event, Object param) {
        SLiveController live = SLiveController.sharedInstance();
        if (event.equalsIgnoreCase("ui.live.prepare")) {
            CameraParameters camera = live.getCameraParameters();
            // param must be a SurfaceHolder, or the cast throws.
            camera.surface_holder = (SurfaceHolder) param;
            live.setCameraParameters(camera);
            // Settings are applied before prepare so that the prepared stream uses them.
            applySettings();
            live.prepare();
        } else if (event.equalsIgnoreCase("ui.live.unprepare")) {
            live.unprepare();
        } else if (event.equalsIgnoreCase("ui.live.start")) {
            LocalCache cache = new LocalCache(context);
            LiveRoomEntity room = cache.getCurrentRoom();
            if (room == null) {
                UIEventManager.sharedInstance().sendEventAsyn("error.live.start", "请先设置当前直播间");
                // Returning true marks the event as handled even though the start was refused.
                return true;
            }
            Integer tryFlag = cache.getTryFlag();
            String preset = cache.getSettings().qualityPreset;
            // A missing try flag counts as not a trial, and the preset matches "auto" in any case,
            // so "AUTO" also gives true.
            live.startLive(room.roomID, tryFlag != null && tryFlag == Const.TryFlag.Try.ordinal(), "auto".equalsIgnoreCase(preset));
        } else if (event.equalsIgnoreCase("ui.live.stop")) {
            live.stopLive();
        } else if (event.equalsIgnoreCase("ui.live.rotate")) {
            // param must be an Integer; it is written into the live parameters before reset.
            live.getLiveParameters().video_rotation = (Integer) param;
            live.reset();
        } else {
            // Event names not listed here yield null; handled ones yield true.
            return null;
        }
        return true;
    }

    @Override
    public Object onGet(UIEventManager manager, String getter) {
        return null;
    }

    @Override
    public Boolean onSet(UIEventManager manager, String name, Object value) {
        // Camera parameters are fetched for every name but written back only for zoom, focus and
        // torch.
        SLiveController live = SLiveController.sharedInstance();
        CameraParameters camera = live.getCameraParameters();
        if (name.equalsIgnoreCase("camera.zoom")) {
            camera.zoom_level = (Integer) value;
        } else if (name.equalsIgnoreCase("camera.auto_focus")) {
            camera.focus_mode_auto = (Boolean) value;
        } else if (name.equalsIgnoreCase("camera.torch")) {
            camera.torch_on = (Boolean) value;
        } else if (name.equalsIgnoreCase("camera.swap")) {
            LiveParameters parameters = live.getLiveParameters();
            // Toggles between cameras 0 and 1; any other index becomes 0, for example 2 gives 0.
            parameters.camera_index = parameters.camera_index == 0 ? 1 : 0;
            live.reset();
            // Swapping returns before setCameraParameters, so only the live parameters and reset
            // apply.
            return true;
        } else {
            // Unknown names return null and change nothing.
            return null;
        }
        live.setCameraParameters(camera);
        return true;
    }
}
