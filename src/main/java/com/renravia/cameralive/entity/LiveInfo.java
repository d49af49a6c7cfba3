package com.renravia.cameralive.entity;

/**
 * Fields are package-private, so only code in com.renravia.cameralive.entity can read or set them.
 */
public class LiveInfo {
    int encode_avg_bitrate;
    int encoded_video_data_length;
    int encoded_audio_data_length;
    long encoded_pts_ms;

    float buffer_remaining_rate; //内存缓存中的可用容量
    int video_buffer_data_length;
    int audio_buffer_data_length; //内存缓存中的文件容量(ms)

    float target_video_bitrate_rate;

    int encode_fps;

    int write_avg_bitrate;  //nativeEngine中发到网络上的码率,rtmp或socket发送到网络上的码率
    long drop_data_ms;

    int video_encode_bitrate;  //实时hardware_encode 后的码率
    int audio_encode_bitrate;
    int av_write_bitrate; //需要写入的码率


}
