/*
 * Supplies the app's quality presets through the base generator, taking the 16:9-only flag from a
 * build switch by default and removing the "low" entry from the preset map when another build
 * switch disables it.
 */
package com.renravia.cameralive.cameraliveapp.bizcontroller.util;

import com.renravia.cameralive.biz.QualityPresetGenerator;
import com.renravia.cameralive.cameraliveapp._BuildConfig;
import com.renravia.cameralive.entity.EncodeParameters;

import java.util.Map;

public class AppQualityPresetGenerator extends QualityPresetGenerator {
    public AppQualityPresetGenerator(){
        super(_BuildConfig.Switch.Only16x9Resolution);
    }

    /**
     * Lets the caller set the 16:9 restriction instead of using the build switch.
     */
    public AppQualityPresetGenerator(Boolean only16x9){
        super(only16x9);
    }

    @Override
    public Map<String, EncodeParameters> getQualityPresetByPerformence(long performance) {
        Map<String, EncodeParameters> dic = super.getQualityPresetByPerformence(performance);
        if(_BuildConfig.Switch.DisabledLowQualityPreset){
            dic.remove("low");
        }
        return dic;
    }
}
