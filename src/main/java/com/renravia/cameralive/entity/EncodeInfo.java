/*
 * Plain data holder for encoder and sender statistics: bitrates, encode frame rates, buffered
 * video and audio amounts, encoded data lengths with the latest timestamp, remaining buffer share
 * and dropped data time.
 */
package com.renravia.cameralive.entity;

public class EncodeInfo {
    public int encode_fps;

    public int video_encode_bitrate;  //实时hardware_encode 后的码率
    public int audio_encode_bitrate;
    public int media_bitrate; //需要写入的码率,每秒大小

    public float video_encode_fps;
    public float audio_encode_fps;

    public int video_buffer_data_length;
    public int audio_buffer_data_length; //内存缓存中的文件容量(ms)

    public int encoded_video_data_length;
    public int encoded_audio_data_length;
    public long encoded_pts_ms;


    public float buffer_remaining_rate; //内存缓存中的可用容量
    public float target_video_bitrate_rate; //目标video码率

    public int write_bitrate;  //nativeEngine中发到网络上的码率,rtmp或socket发送到网络上的码率
    public int drop_data_ms;
    public int network_avg_bitrate;

}
