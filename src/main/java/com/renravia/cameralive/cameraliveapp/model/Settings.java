/*
 * Holds the app settings, which LocalCache saves as JSON.
 */
package com.renravia.cameralive.cameraliveapp.model;

import com.renravia.cameralive.entity.EncodeParameters;
import com.renravia.cameralive.entity.LiveParameters;

import java.util.Map;

public class Settings {
    public String serverAddress;

    public String qualityPreset = "high";
    public LiveParameters liveParameters = new LiveParameters();
    public Map<String, EncodeParameters> qualityPresetDic;

    public Long devicePerformancePixelPerMs;
    public Long devicePerformancePixelPerMs_hardware;

    /**
     * Returns the preset named by qualityPreset, or the manual liveParameters when that name is
     * null, "manual" in any letter case, or absent from qualityPresetDic; e.g. "high" with no
     * "high" entry returns liveParameters.
     */
    public EncodeParameters currentEncodeParameters(){
        if(qualityPreset == null ||
           qualityPreset.equalsIgnoreCase("manual") ||
           !qualityPresetDic.containsKey(qualityPreset))
        {
            return liveParameters;
        }

        return qualityPresetDic.get(qualityPreset);
    }
}
