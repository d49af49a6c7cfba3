/*
 * Answers bus gets and sets for settings and user data by reading and writing a LocalCache, and
 * serves two UI events: fetching user info from the server and checking that a current room exists
 * before a network test. On construction it registers on UIEventManager with no names, so it
 * receives every event, get and set. It then fills in quality presets derived from the device's
 * measured encode speed. Each access builds a fresh LocalCache from the stored context, so values
 * are read from and written back to the cache each time rather than held here.
 */
package com.renravia.cameralive.cameraliveapp.bizcontroller;

import android.content.Context;

import com.renravia.cameralive.cameraliveapp.bizcontroller.util.AppQualityPresetGenerator;
import com.renravia.cameralive.cameraliveapp.model.Settings;
import com.renravia.cameralive.cameraliveapp.service.LocalCache;
import com.renravia.cameralive.cameraliveapp.service.ServerApiController;
import com.renravia.cameralive.entity.EncodeParameters;
import com.renravia.cameralive.service.ServerAPIService;
import com.renravia.cameralive.service.model.server.TerminalUserInfoResponse;

import java.util.HashMap;

public class SettingBizController implements UIEventManager.IUIEventReceiver {
    Context context;

    public SettingBizController(Context context)
    {
        this.context = context;
        UIEventManager.sharedInstance().registerEventReceiver(this);

        this.generateQualityPresetFromPerformance();
    }

    void generateQualityPresetFromPerformance()
    {
        generateQualityPresetFromPerformance(false);
    }

    /**
     * Presets are rebuilt when forceGenerate is true, or otherwise only while qualityPresetDic is
     * still null, so after one successful run a plain construction leaves stored settings alone.
     */
    void generateQualityPresetFromPerformance(boolean forceGenerate)
    {
        Settings settings = new LocalCache(this.context).getSettings();

        if(forceGenerate || settings.qualityPresetDic == null )
        {
            // If neither query returns a resolution, an empty map is stored instead; it is
            // non-null, so later constructions skip generation until a forced refresh.
            if(EncodeParameters.getAvailableResolution(0,false) != null ||
                    EncodeParameters.getAvailableResolution(1,false) != null)
            {
                settings.devicePerformancePixelPerMs = EncodeParameters.getDeviceEncodePerformancePixelPerMs();
                settings.qualityPresetDic = new AppQualityPresetGenerator(true).getQualityPresetByPerformence(settings.devicePerformancePixelPerMs);
                // Assumes the generated map has a "high" entry; its fps, both resolutions and both
                // bitrates plus the sample rate become the default live parameters.
                EncodeParameters encodeParameters = settings.qualityPresetDic.get("high");



                //设置默认
                settings.liveParameters.video_fps = encodeParameters.video_fps;
                settings.liveParameters.video_resolution = encodeParameters.video_resolution;
                settings.liveParameters.video_resolution_1 = encodeParameters.video_resolution_1;

                settings.liveParameters.video_bitrate = encodeParameters.video_bitrate;
                settings.liveParameters.audio_bitrate = encodeParameters.audio_bitrate;
                settings.liveParameters.audio_samplerate = encodeParameters.audio_samplerate;

                // The Settings object came from its own LocalCache read, so nothing is kept until
                // it is written back here.
                new LocalCache(this.context).setSettings(settings);
            }
            else
            {
                settings.qualityPresetDic = new HashMap<String,EncodeParameters>();
                new LocalCache(this.context).setSettings(settings);
            }


        }
    }

    @Override
    public Boolean onEvent(UIEventManager manager, String event, Object param) {

        if(event.equalsIgnoreCase("ui.user.info"))
        {
            // The result is rebroadcast as "data.user.info" whatever status or message the server
            // callback reports, so listeners must cope with a failed or null result.
            ServerApiController.sharedInstance().getUserInfo(new ServerAPIService.ServerAPICallback<TerminalUserInfoResponse>() {
                @Override
                public void complete(final TerminalUserInfoResponse result, CallbackStatus status, String message) {
                    UIEventManager.sharedInstance().sendEventAsyn("data.user.info", result);
                }
            });
        }else if(event.equalsIgnoreCase("ui.setting.network_test")) {
            //检查当前频道是否存在
            Object channel = new LocalCache(this.context).getCurrentRoom();
            // Only a missing room produces a reply; when a room exists this receiver sends nothing
            // further.
            if(channel == null) {
                UIEventManager.sharedInstance().sendEventAsyn("error.setting.network_test", "请先设置当前直播间");
            }
        }
        // Null counts as not handled, so this receiver never marks an event as handled.
        return null;
    }

    @Override
    public Object onGet(UIEventManager manager, String getter) {

        // Names match case-insensitively; unknown names return null, which UIEventManager.get
        // skips, so another receiver's value can stand.
        if(getter.equalsIgnoreCase("settings"))
        {
            return new LocalCache(this.context).getSettings();
        }else  if(getter.equalsIgnoreCase("cache.user_info"))
        {
            return new LocalCache(this.context).getUserInfo();
        }else if(getter.equalsIgnoreCase("user_code")) {
            return new LocalCache(this.context).getUserCode();
        }
        else if(getter.equalsIgnoreCase("user_psw")) {
        return new LocalCache(this.context).getUserPasswd();
        }else if(getter.equalsIgnoreCase("login_state")) {
            return new LocalCache(this.context).getLoginState();
        }else if(getter.equalsIgnoreCase("show_help")) {
                return new LocalCache(this.context).getShowHelp();
        }else if(getter.equalsIgnoreCase("home_url")) {
            return new LocalCache(this.context).getSettings().serverAddress;
        }else if(getter.equalsIgnoreCase("sys_version")) {
            return new LocalCache(this.context).getSysVersion();
        }else if(getter.equalsIgnoreCase("agent_name")) {
            return new LocalCache(this.context).getAgentName();
        }else if (getter.equalsIgnoreCase("accepted_license"))
        {
            return new LocalCache(this.context).getAcceptLicense();
        }
        return null;
    }

    @Override
    public Boolean onSet(UIEventManager manager, String name, Object value) {

        if(name.equalsIgnoreCase("settings"))
        {
            // The value must be of the type cast here, or a ClassCastException is thrown back into
            // the bus caller.
            return new LocalCache(this.context).setSettings((Settings)value);
        } else if(name.equalsIgnoreCase("show_help")) {
            return new LocalCache(this.context).setShowHelp((Boolean)value);
        }else if (name.equalsIgnoreCase("accepted_license"))
        {
            return new LocalCache(this.context).setAcceptLicense((Boolean)value);
        }else if(name.equalsIgnoreCase("refresh_quality")) {
            // The value is ignored; this forces a full preset rebuild and always reports the set
            // as handled.
            this.generateQualityPresetFromPerformance(true);
            return true;
        }
        return null;
    }
}
