/*
 * Checks QualityPresetGenerator built with true: the presets at performance 100000, picking a
 * preset under a network limit, and capping resolution by pixel throughput.
 */
package com.renravia.cameralive.biz;

import static org.junit.Assert.assertEquals;

import com.renravia.cameralive.cameraliveapp.AppTestSupport;
import com.renravia.cameralive.entity.EncodeParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QualityPresetGeneratorTest extends AppTestSupport {

    @Test
    public void presetsAreCappedByBitrateAndSize() {
        Map<String, EncodeParameters> presets = new QualityPresetGenerator(true).getQualityPresetByPerformence(100000);
        assertEquals("960x540", presets.get("superhigh").video_resolution.toString());
        assertEquals("640x360", presets.get("low").video_resolution.toString());
        assertEquals("640x360", presets.get("low").video_resolution_1.toString());
        assertEquals(20, presets.get("medium").video_fps);
    }

    @Test
    public void networkLimitPicksHighestPresetThatFits() {
        QualityPresetGenerator generator = new QualityPresetGenerator(true);
        assertEquals(600, generator.encodeParametersBy(100000, 100).video_bitrate);
        // nothing fits: the lowest preset stays
        assertEquals(400, generator.encodeParametersBy(100000, 1).video_bitrate);
    }

    @Test
    public void performanceLimitsTheResolution() {
        QualityPresetGenerator generator = new QualityPresetGenerator(true);
        // 5000 px/ms at 25 fps: 200000 px a frame, 480x270 fits and 640x360 does not
        assertEquals("480x270", generator.resolutionBelowPerformence(5000, 25, 0).toString());
    }
}
