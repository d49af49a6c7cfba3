/*
 * Chooses video resolutions and whole encode presets from the device's encode throughput and the
 * available bandwidth. Resolution picks walk the list from EncodeParameters.getAvailableResolution
 * in order, keep the last size under a limit, and fall back to the first entry. The four fixed
 * presets cap resolution by bitrate, and encodeParametersBy picks one preset by network speed.
 */
package com.renravia.cameralive.biz;

import com.renravia.cameralive.entity.EncodeParameters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QualityPresetGenerator {
    boolean only16x9 = false;

    public QualityPresetGenerator(boolean only16x9){
        this.only16x9 = only16x9;
    }

    public EncodeParameters.Size resolutionBelowPerformence(long performance, int fps,int orientation){
        List<EncodeParameters.Size> resolutions = EncodeParameters.getAvailableResolution(orientation,only16x9);
        if(resolutions==null)
            return null;
        EncodeParameters.Size ret = resolutions.get(0);
        for(EncodeParameters.Size size : resolutions)
        {
            // The limit is in pixels per frame: performance 30000 at 30 fps allows 1,000,000, so
            // 1280x720 (921600) is kept and 1920x1080 (2073600) stops the walk. An fps of 0 throws
            // ArithmeticException.
            if(size.height*size.width > performance*1000/fps)
                break;
            ret = size;
        }
        return ret;
    }
    public EncodeParameters.Size resolutionForBitrate(int bitrateBps, int fps, EncodeParameters.Size maxSize,int orientation){
        // This works out to bits per frame divided by 50 and is used as a height cap. For example,
        // 1024000 bps at 24 fps gives 42666 bits, and 720/(36000/42666) truncates to 853. If the
        // bitrate is below fps, the integer quotient is 0, the cap becomes 0 and the first size is
        // returned.
        int maxBlockPerFrame = (int)(720.0/ (36000.0 / (bitrateBps/fps)));
        List<EncodeParameters.Size> resolutions = EncodeParameters.getAvailableResolution(orientation,only16x9);
        if(resolutions==null)
            return null;
        EncodeParameters.Size ret = resolutions.get(0);
        for(EncodeParameters.Size size : resolutions)
        {
            if(size.height*size.width > maxSize.width*maxSize.height || size.height>maxBlockPerFrame)
                break;
            ret = size;
        }
        return ret;
    }
    public EncodeParameters.Size getResolution(long performance, int bitrate, int fps,int orientation)
    {
        // Bitrate is taken in kbit/s and multiplied by 1000, while the presets below multiply by
        // 1024. The performance-limited size becomes the area cap.
        return resolutionForBitrate(bitrate*1000,fps, resolutionBelowPerformence(performance,fps, orientation),orientation);
    }

    public Map<String, EncodeParameters> getQualityPresetByPerformence(long performance)
    {
        Map<String, EncodeParameters> map = new HashMap<>();
        EncodeParameters ep = new EncodeParameters();
        ep.video_fps = 24;
        ep.video_bitrate = 1000;
        ep.audio_bitrate=96;
        ep.audio_samplerate = 22050;
        // Each preset sets one resolution for orientation 0 and one for orientation 1, each
        // bounded by the preset's size and by its bitrate's height cap.
        ep.video_resolution = resolutionForBitrate(ep.video_bitrate*1024,ep.video_fps,new EncodeParameters.Size(1280,720,0,0),0);
        ep.video_resolution_1 = resolutionForBitrate(ep.video_bitrate*1024,ep.video_fps,new EncodeParameters.Size(1280,720,0,0),1);
        map.put("superhigh",ep);

        ep = new EncodeParameters();
        ep.video_fps = 24;
        ep.video_bitrate = 800;
        ep.audio_bitrate=96;
        ep.audio_samplerate = 22050;
        ep.video_resolution = resolutionForBitrate(ep.video_bitrate*1024,ep.video_fps,new EncodeParameters.Size(960,540,0,0),0);
        ep.video_resolution_1 = resolutionForBitrate(ep.video_bitrate*1024,ep.video_fps,new EncodeParameters.Size(960,540,0,0),1);
        map.put("high",ep);

        ep = new EncodeParameters();
        ep.video_fps = 20;
        ep.video_bitrate = 600;
        ep.audio_bitrate=64;
        ep.audio_samplerate = 22050;
        ep.video_resolution = resolutionForBitrate(ep.video_bitrate*1024,ep.video_fps,new EncodeParameters.Size(960,540,0,0),0);
        ep.video_resolution_1 = resolutionForBitrate(ep.video_bitrate*1024,ep.video_fps,new EncodeParameters.Size(960,540,0,0),1);
        map.put("medium",ep);

        ep = new EncodeParameters();
        ep.video_fps = 20;
        ep.video_bitrate = 400;
        ep.audio_bitrate=64;
        ep.audio_samplerate = 22050;
        ep.video_resolution = resolutionForBitrate(ep.video_bitrate*1024,ep.video_fps,new EncodeParameters.Size(640,360,0,0),0);
        ep.video_resolution_1 = resolutionForBitrate(ep.video_bitrate*1024,ep.video_fps,new EncodeParameters.Size(640,360,0,0),1);
        map.put("low",ep);
        return map;
    }
    public EncodeParameters encodeParametersBy(long performance,double networkLimitInKBps)
    {
        Map<String, EncodeParameters> map = getQualityPresetByPerformence(performance);
        String def = null;
        // start from the preset with the lowest bitrate
        for(String key:map.keySet())
        {
            if(def == null || map.get(key).video_bitrate<map.get(def).video_bitrate)
                def = key;
        }
        // pick the highest bitrate that fits within 80% of the network limit
        for(String key : map.keySet())
        {
            // video_bitrate/8 is integer kB/s and is compared strictly. A 140 KB/s limit allows
            // 112, so 800 (100) fits and 1000 (125) does not, giving "high". If nothing fits, the
            // lowest preset is returned anyway.
            if( map.get(key).video_bitrate/8 < networkLimitInKBps*0.8 && map.get(key).video_bitrate > map.get(def).video_bitrate )
                def = key;
        }
        return map.get(def);
    }
}
