/*
 * Runs the native engine for one live session. onStart builds a command line from LiveParameters
 * and starts the engine; the command covers inputs, rotation, mirror, crop and watermark filters,
 * buffer sizes, codec, and stream URL and/or local FLV path. onData feeds video and audio buffers
 * to push_data, and onStop ends the engine. When the engine reports a full buffer, about three
 * seconds of video are force-dropped. The difference between dropped audio time and dropped video
 * time then decides which stream to drop, so the two stay aligned. Engine events of type didstop
 * or error stop further pushing, and every event is forwarded to the listener set with
 * setEventListener.
 */
package com.renravia.cameralive.core;

import android.os.Environment;
import android.util.Log;

import com.renravia.cameralive.core.base.DataReceiverBase;
import com.renravia.cameralive.entity.EncodeInfo;
import com.renravia.cameralive.entity.EncodeParameters;
import com.renravia.cameralive.entity.LiveContext;
import com.renravia.cameralive.entity.LiveParameters;
import com.renravia.cameralive.service.model.server.base.Const;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NativeEngineDataReceiver extends DataReceiverBase implements NativeEngine.IEventListener, NativeEngine.ILogListener {

    public static final int DATATYPE_VIDEO = 0;
    public static final int DATATYPE_AUDIO = 1;
    /**
     * Seconds of video discarded after a full-buffer result, converted to frames at each trigger;
     * at 25 fps (40 ms per frame) that is 3*1000/40 = 75 frames.
     */
    public static final int DROP_VIDEO_SEC_WHEN_BUFFER_FULL = 3;

    final static String MovieFolderName = "Live";

    NativeEngine engine = new NativeEngine();
    LiveParameters liveParam = null;
    boolean canPushData = false;
    NativeEngine.IEventListener eventL = null;
    int aframe = 0;
    int vframe = 0;

    boolean dropNextVideoData = false;
    boolean dropNextAudioData = false;
    /**
     * Whole milliseconds per video frame, 1000 / video_fps with integer division (30 fps gives
     * 33), so onStart needs a positive video_fps.
     */
    long ms_pre_video_frame;

    boolean video_buffer_full;
    boolean audio_buffer_full;

    long drop_video_frame;
    long drop_audio_frame_bytes;
    /**
     * Dropped audio time minus dropped video time in milliseconds; positive means more audio than
     * video has been lost.
     */
    long av_pts_gap_ms;
    /**
     * Countdown of video buffers still to be discarded. While it is non-zero, audio buffers are
     * also discarded but do not advance the countdown.
     */
    long force_drop_video_frame;

    public NativeEngineDataReceiver() {
        engine.set_log_callback(this);
        engine.set_event_callback(this);
    }

    public void setEventListener(NativeEngine.IEventListener l) {
        eventL = l;
    }

    /**
     * The engine fills the object first, then drop_data_ms is overwritten with the locally tracked
     * dropped video time; 50 drops at 40 ms gives 2000.
     */
    public void getEncodeInfo(EncodeInfo returnedInfo) {
        engine.encode_info(returnedInfo);

        returnedInfo.drop_data_ms = (int) (drop_video_frame * ms_pre_video_frame);
    }

    /**
     * Returns false without starting the engine when License.valid() is false; otherwise it starts
     * the engine with the finished command and returns true.
     */
    @Override
    protected boolean onStart(LiveContext ctx) {

        liveParam = ctx.liveParameters;
        video_buffer_full = false;
        audio_buffer_full = false;

        ms_pre_video_frame = 1000 / liveParam.video_fps;

        drop_video_frame = 0;
        drop_audio_frame_bytes = 0;
        av_pts_gap_ms = 0;
        force_drop_video_frame = 0;

        String cmdTemplate = makeEmptyCmd();


        // When the no-video image file exists, the image-looping template replaces raw camera
        // input. video_bitrate is set to 0 on the shared parameters, which makes onData return 0
        // for video after pushing it.
        if (liveParam.no_video_image_path != null && !liveParam.no_video_image_path.isEmpty() &&
                new File(liveParam.no_video_image_path).exists()) {
            cmdTemplate = makeFixedFrameCmd();
            cmdTemplate = cmdTemplate.replace("{no_video_image_path}", liveParam.no_video_image_path);

            liveParam.video_bitrate = 0;
        }

        EncodeParameters.Size video_resolution = null;

        // Camera index 0 uses video_resolution and any other index uses video_resolution_1; every
        // size below comes from this choice.
        if (liveParam.camera_index == 0) {
            video_resolution = liveParam.video_resolution;
        } else {
            video_resolution = liveParam.video_resolution_1;
        }

        // Input buffer bytes for buffer_size_msec of data: video at 4 bytes per pixel, audio as
        // 16-bit samples. For example, 500 ms at 640x480 and 25 fps gives 15,360,000 bytes, and
        // 500 ms at 44100 Hz stereo gives 88,200 bytes.
        int vbus = (int) ((liveParam.buffer_size_msec / 1000.0) * (
                video_resolution.width * video_resolution.height * 4 * liveParam.video_fps)); //4字节空间),
        int abus = (int) ((liveParam.buffer_size_msec / 1000.0) * (liveParam.audio_samplerate * liveParam.audio_channel * 2));

        //需要自动旋转
        String rotateTransposeFilter = null;
        //需要水平镜象
        boolean mirror = liveParam.camera_index == 1;
        // Rotation 0 uses one transpose and rotation 3 uses two (a 180-degree turn); other values
        // add no rotation filter.
        if(liveParam.video_rotation == 0){
            rotateTransposeFilter = "transpose=1";
        }else if(liveParam.video_rotation == 3){
            rotateTransposeFilter = "transpose=1,transpose=1";
        }

        // For camera 1 the mirrored variant replaces the plain rotation filter. Rotations other
        // than 0, 3 and 1 keep the unmirrored choice.
        if(mirror){
            if(liveParam.video_rotation == 0){
                rotateTransposeFilter = "transpose=1,vflip";
            }else if(liveParam.video_rotation == 3){
                rotateTransposeFilter = "vflip";
            }else if(liveParam.video_rotation == 1){
                rotateTransposeFilter = "hflip";
            }
        }

        String resultScaleSize = null;
        String resultOutputSize = null;
        String videoFilter = "";
        String audioFilter = "";
        String mapFilter = "";

        String watermarkVideoFilter = "";


        if (liveParam.watermarks != null && liveParam.watermarks.size() > 0) {
            String watermarkFilters = "";
            long last_id = -1;

            // Only image-type watermarks are used. A position preset overwrites the size and
            // coordinates: 10% of the input width, height -1 to keep the aspect ratio, and a 5%
            // margin from the chosen corners.
            for (LiveParameters.Watermark wmi : liveParam.watermarks) {
                if (wmi.type == Const.WatermarkType.Image.ordinal()) {

                    if (wmi.position == Const.WatermarkPosition.LeftTop.ordinal()) {
                        wmi.width = "iw*0.1";
                        wmi.height = "-1";
                        wmi.xcoordinate = "W*0.05";
                        wmi.ycoordinate = "H*0.05";

                    } else if (wmi.position == Const.WatermarkPosition.LeftBottom.ordinal()) {
                        wmi.width = "iw*0.1";
                        wmi.height = "-1";
                        wmi.xcoordinate = "W*0.05";
                        wmi.ycoordinate = "H*0.9-H*0.05";

                    } else if (wmi.position == Const.WatermarkPosition.RightTop.ordinal()) {
                        wmi.width = "iw*0.1";
                        wmi.height = "-1";
                        wmi.xcoordinate = "W*0.9-W*0.05";
                        wmi.ycoordinate = "H*0.05";

                    } else if (wmi.position == Const.WatermarkPosition.RightBottom.ordinal()) {
                        //右下角
                        wmi.width = "iw*0.1";
                        wmi.height = "-1";
                        wmi.xcoordinate = "W*0.9-W*0.05";
                        wmi.ycoordinate = "H*0.9-H*0.05";

                    }

                    // iw and in_w are swapped for the video width in pixels so the watermark
                    // scales relative to the video, not to its own image; "iw*0.1" at 1280 wide
                    // becomes "1280*0.1". An empty value becomes "0".
                    String wwidth = (wmi.width == null || wmi.width.length() <= 0) ? "0" : wmi.width.replaceAll("iw|in_w", Integer.toString(video_resolution.width));
                    String wheight = (wmi.height == null || wmi.height.length() <= 0) ? "0" : wmi.height.replaceAll("ih|in_h", Integer.toString(video_resolution.height));


                    // Each watermark becomes a looping movie source scaled and labeled w<id>,
                    // ending in ';' so the overlays can follow.
                    watermarkFilters += String.format("movie=%s:loop=1,scale=%s:%s[w%d];", wmi.content, wwidth, wheight, wmi.id);
                    String video_vh = "";
                    String previous = "";

                    // Overlays are chained: the first draws onto input 0, and each later one
                    // labels the previous result o<previous id> and draws onto it. Ids 1 and 2
                    // give "[0][w1]overlay=x:y[o1];[o1][w2]overlay=x:y".
                    if (last_id >= 0) {
                        video_vh += String.format("[o%d];", last_id, last_id);
                        previous = "o" + last_id;
                    } else {
                        previous = "0";
                    }
                    String wxcoord = (wmi.xcoordinate == null || wmi.xcoordinate.length() <= 0) ? "0" : wmi.xcoordinate;
                    String wycoord = (wmi.ycoordinate == null || wmi.ycoordinate.length() <= 0) ? "0" : wmi.ycoordinate;
                    String current = String.format("w%d",wmi.id);

                    video_vh += String.format("[%s][%s]overlay=%s:%s", previous, current,
                            wxcoord, wycoord);

                    watermarkVideoFilter += video_vh;
                    last_id = wmi.id;
                }
            }

            // The movie sources are prepended only if at least one image watermark produced an
            // overlay.
            if (last_id >= 0) {
                watermarkVideoFilter = watermarkFilters + watermarkVideoFilter;
            }
        }
        // The raw input is declared at the preview size when one is set; the output is always
        // width x height, and a mismatch between them triggers the crop below.
        if (video_resolution.previewWidth > 0 && video_resolution.previewHeight > 0) {
            resultScaleSize = video_resolution.previewWidth + "x" + video_resolution.previewHeight;
        } else {
            resultScaleSize = video_resolution.width + "x" + video_resolution.height;
        }

        resultOutputSize = video_resolution.width + "x" + video_resolution.height;

        int vbuffsize = liveParam.video_buffer_size;
        int abuffsize = liveParam.audio_buffer_size;

        //缓冲区大小未传时使用按时长计算的大小
        if (vbuffsize == 0) {
            vbuffsize = vbus;
        }

        if (abuffsize == 0) {
            abuffsize = abus;
        }

        if (rotateTransposeFilter != null) {
            videoFilter += "-vf " + rotateTransposeFilter;
        }

        // A watermark chain without a rotation filter still needs the -vf prefix in front of it.
        if (videoFilter.isEmpty() && !watermarkVideoFilter.isEmpty()) {
            videoFilter += "-vf ";
        }


        if (!resultOutputSize.equalsIgnoreCase(resultScaleSize)) {
            // An empty chain starts with "-vf crop=W:H"; an existing chain is joined through the
            // label sout, e.g. "-vf transpose=1[sout];[sout]crop=640:480".
            videoFilter = (videoFilter.isEmpty() || videoFilter.equals("-vf ") ? "-vf " : (videoFilter + "[sout];[sout]")) + "crop=" + resultOutputSize.replace("x", ":");
        }

        if (!watermarkVideoFilter.isEmpty()) {
            // Joined the same way as the crop, through the label watermark, or it starts the -vf
            // option if nothing precedes it.
            videoFilter = (videoFilter.isEmpty() || videoFilter.equals("-vf ") ? "-vf " : (videoFilter + "[watermark];[watermark]")) + watermarkVideoFilter;
        }//滤镜链

        if (liveParam.audio_volume_enhancement) {
            audioFilter = "-af volume=2";
        }//音量增强

        String output = "", outputToFlv = "";

        // 1: 网络直播
        if ((liveParam.live_mode & LiveParameters.LIVE_MODE_SERVER) != 0) {

            String out = liveParam.live_address + liveParam.live_id;
            if (liveParam.live_address_extra_param != null && !liveParam.live_address_extra_param.isEmpty()) {
                if (!out.contains("?"))
                    out += "?";
                else
                    out += "&";
                out += liveParam.live_address_extra_param;
            }

            // The URL is quoted, with timeout and buffer options appended inside the quotes as a
            // single argument.
            output = "\"" + out + " timeout=1 buffer=100\"";
        }

        // 2: 本地录制
        if ((liveParam.live_mode & LiveParameters.LIVE_MODE_LOCAL) != 0) {

            // Recordings go to the public Movies directory under Live, named by local time as
            // yyyy_MM_dd_HH_mm_ss.flv. When streaming as well, the path is passed through the
            // -rtmp2flv option.
            File movieRootPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES);//系统相册
            File mediaFileSaveFolder = new File(movieRootPath, MovieFolderName);//文件夹
            mediaFileSaveFolder.mkdirs();//如果没有则创建

            String name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".flv";
            File saveFile = new File(mediaFileSaveFolder, name);

            outputToFlv = saveFile.getAbsolutePath();

            if ((liveParam.live_mode & LiveParameters.LIVE_MODE_SERVER) != 0) {
                outputToFlv = "-rtmp2flv " + outputToFlv;
            }

        }

        String vcodec = liveParam.video_hardware_encode ? "libhw_avc" : "libx264";

        // Literal (not regex) placeholder replacement. "{s}" does not match "{sout}" because the
        // brace must follow s directly. bufsize is half the bitrate, so a video_bitrate of 800
        // gives maxrate 800k and bufsize 400k.
        String cmd = cmdTemplate.replace("{report}", "")
                .replace("{r}", "" + liveParam.video_fps)
                .replace("{s}", resultScaleSize)
                .replace("{sout}", resultOutputSize)
                .replace("{vbuffersize}", "" + vbuffsize)
                .replace("{ar}", "" + liveParam.audio_samplerate)
                .replace("{ac}", "" + liveParam.audio_channel)
                .replace("{abuffersize}", "" + abuffsize)
                .replace("{vf}", videoFilter)
                .replace("{af}", audioFilter)
                .replace("{map}", mapFilter)
                .replace("{maxrate}", liveParam.video_bitrate + "k")
                .replace("{bufsize}", (liveParam.video_bitrate / 2) + "k")
                .replace("{vcodec}", vcodec)
                .replace("{b:a}", liveParam.audio_bitrate + "k")
                .replace("{outflv}", outputToFlv)
                .replace("{out}", output)
        ;//输出文件名

        engine.set_log_level(NativeEngine.FFAPI_LOG_INFO);

        canPushData = true;
        if (!License.valid()) {
            return false;

        }
        Log.d("NativeEngineDR", "engine.start:" + cmd);

        engine.start(cmd);
        //start ffmpeg_engine;
        return true;
    }

    /**
     * Template with two engine inputs: raw nv21 video at {s} from buffer:video and s16le audio
     * from buffer:audio, both filled later through push_data. Output is a baseline-profile FLV at
     * {sout}.
     */
    private String makeEmptyCmd() {
        return "cameralive_engine {report} -sws_flags fast_bilinear -f rawvideo -r {r} -s {s} -pix_fmt nv21 -analyzeduration 0 -probesize 32 -buffersize {vbuffersize} -i buffer:video " +
                "-f s16le " +
                "-ar {ar} -ac {ac} -analyzeduration 0 -probesize 32 -buffersize {abuffersize} -i buffer:audio " +
                "{vf} " +
                "{af} " +
                "{map} " +
                "-g 15 " +//关键帧间隔
                "-keyint_min 15 " +//i/p/b最大间隔
                "-threads 8 " +//编码线程数
                "-profile baseline -level 20 " +
                "-preset veryfast " +
                "-rc-lookahead 3 "+
                "-vcodec {vcodec} -qmin 20 -maxrate {maxrate} -bufsize {bufsize} -pix_fmt nv21 " +
                "-acodec libfdk_aac  -b:a {b:a} " +
                "-s {sout} " +
                "-f flv " +
                "{outflv} " +
                "{out}";
    }

    /**
     * Loops a still image as video input while audio still comes from buffer:audio. The video is
     * fixed at 120x80 with libx264 at maxrate 8k, so {s}, {vcodec}, {maxrate} and the video buffer
     * size are not used.
     */
    private String makeFixedFrameCmd() {
        // 无视频时循环推送一张图片
        return "cameralive_engine {report} " +
                        "-loop 1 " +
                        "-i {no_video_image_path} " +
                        "-f s16le " +
                        "-ar {ar} -ac {ac} -analyzeduration 0 -probesize 32 -buffersize {abuffersize} -i buffer:audio {vf} {af} {map} " +
                        "-g 20 " +//关键帧间隔
                        "-r {r} -threads 4 " +
                        "-profile baseline -level 20 " +
                        "-preset veryfast " +
                        "-tune zerolatency " +//延迟
                        "-vcodec libx264 -qmin 20 -maxrate 8k " +
                        "-s 120x80 " +
                        "-pix_fmt yuv420p " +
                        "-acodec aac -strict experimental " +
                        " -b:a {b:a}  " +
                        "-f flv {outflv} " +
                        "{out}";
    }

    @Override
    protected void onStop() {
        canPushData = false;
        engine.end();
    }

    public void resetVideoParam(int fpsChange, int bitrate) {
        engine.reset_video_param(fpsChange, bitrate);
    }

    /**
     * Converts dropped video frames and dropped audio bytes to milliseconds and subtracts them. At
     * 30 fps, 60 dropped frames is 2000 ms; at 44100 Hz stereo, 352,800 dropped bytes is also 2000
     * ms, so the gap is 0.
     */
    void caculateAVPtsGap() {

        long video_pts = (drop_video_frame * 1000) / liveParam.video_fps;
        av_pts_gap_ms = (int) ((drop_audio_frame_bytes * 1000) / (liveParam.audio_samplerate * 2 * liveParam.audio_channel) - video_pts);

    }

    @Override
    protected int onData(byte[] buf, int type) {
        // After onStop, or a didstop or error event, buffers are discarded with 0 and not counted
        // as drops.
        if (!canPushData) return 0;
        if (type == DATATYPE_VIDEO) {
            // Video is pushed only when no forced drop is pending and audio loss does not lead
            // video loss by 100 ms or more.
            if (force_drop_video_frame == 0 && av_pts_gap_ms < 100) {

                int ret = engine.push_data(buf, type);
                // In fixed-image mode (bitrate 0) the result is always 0 and no drop accounting
                // happens.
                if (liveParam.video_bitrate <= 0) return 0;
                // A 0 result means the engine buffer is full: the frame counts as dropped, the gap
                // is recomputed, and the next 3 seconds of video frames are scheduled to be
                // dropped.
                if (ret == 0) {
                    drop_video_frame += 1;
                    caculateAVPtsGap();

                    video_buffer_full = true;
                    force_drop_video_frame = DROP_VIDEO_SEC_WHEN_BUFFER_FULL * 1000 / ms_pre_video_frame;
                } else if (ret > 0) {
                    video_buffer_full=false;
                }
                return ret;
            } else {

                // Dropping video here raises the video side of the gap, which lowers av_pts_gap_ms
                // until video may be pushed again.
                Log.d("NativeEngineDR", String.format("Engine:drop video,av_gap:%.1fs _ %d", av_pts_gap_ms / 1000.0, force_drop_video_frame));
                drop_video_frame += 1;

                if (force_drop_video_frame != 0) {
                    force_drop_video_frame -= 1;
                }
                caculateAVPtsGap();
                return 0;
            }
        } else if (type == DATATYPE_AUDIO) {
            // Audio is pushed only when no forced drop is pending and video loss does not lead
            // audio loss by 100 ms or more.
            if (force_drop_video_frame == 0 && av_pts_gap_ms > -100) {
                int ret = engine.push_data(buf, type);

                if (ret == 0) {
                    drop_audio_frame_bytes += buf.length;
                    caculateAVPtsGap();

                    audio_buffer_full = true;
                    // A full audio buffer also starts the forced video drop, relieving the engine
                    // while audio keeps its place in the gap.
                    force_drop_video_frame = DROP_VIDEO_SEC_WHEN_BUFFER_FULL * 1000 / ms_pre_video_frame;
                } else if (ret > 0) {
                    audio_buffer_full=false;
                }
                return ret;
            } else {
                Log.d("NativeEngineDR", String.format("Engine:drop audio,av_gap:%.1fs / %d", av_pts_gap_ms / 1000.0, drop_audio_frame_bytes));
                // Dropped audio bytes raise the gap, which lets video through again once the
                // streams are back within 100 ms of each other.
                drop_audio_frame_bytes += buf.length;
                caculateAVPtsGap();
            }
        }
        return 0;
    }

    @Override
    public int on_log(int level, String content) {


        Log.d("NativeEngine", "[" + level + "]" + content);
        return 0;
    }

    @Override
    public int on_event(int level, String name, Object object) {

        if (name.equalsIgnoreCase("didstop") ||
                name.equalsIgnoreCase("error")) {
            canPushData = false;
        }

        if (eventL != null) {
            eventL.on_event(level, name, object);
        }

        return 0;
    }
}
