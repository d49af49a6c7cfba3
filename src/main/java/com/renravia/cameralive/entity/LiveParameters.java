/*
 * Extends the encode parameters with the live session setup: target address and id, one of three
 * output modes, the camera choice, rotation, buffer sizes, audio and dynamic bitrate switches, and
 * a list of watermarks.
 */
package com.renravia.cameralive.entity;

import com.renravia.cameralive.core.NativeEngine;

import java.util.List;

public class LiveParameters extends EncodeParameters {
    public static final int LIVE_MODE_SERVER = 1;
    public static final int LIVE_MODE_LOCAL = 2;
    public static final int LIVE_MODE_SERVER_LOCAL = 3;

    public String live_id = null;
    public String live_address = null;
    public String live_address_extra_param;
    public int live_mode = LIVE_MODE_SERVER;
    public int camera_index = 0; //摄像头 id
    public boolean audio_noise_removal;
    public int video_rotation; //视频的旋转角度
    public int buffer_size_msec = 3000; //缓存大小 ms
    public int video_buffer_size;
    public int audio_buffer_size;
    public boolean audio_bluetooth_enabled = true;
    public boolean video_dynamic_bitrate = true;

    public static class Watermark {
        public Long id;
        public int type;
        public int position;
        public int status;
        public String width;
        public String height;
        public String xcoordinate; //横坐标
        public String ycoordinate; //纵坐标
        public String content; //文字内容
    }

    public List<Watermark> watermarks;

    /**
     * Returns video_resolution for camera_index 0 and video_resolution_1 for any other index, not
     * only 1.
     */
    public EncodeParameters.Size currentResolution() {
        return this.camera_index == 0 ? video_resolution : video_resolution_1;
    }

    /**
     * Divides the native engine's RTMP bitrate measurement by 8 to get bytes per second; integer
     * division drops the remainder, so 8007 gives 1000.
     */
    public static long getRtmpNetworkSpeedBytePerSec(String rtmp_live_address) {
        NativeEngine eng = new NativeEngine();
        return eng.caculateRtmpNetworkBitrate(rtmp_live_address) / 8;
    }
}
