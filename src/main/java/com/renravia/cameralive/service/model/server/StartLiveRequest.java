/*
 * Request body for starting a live in a room: the room ID, a device code, a tryFlag and the
 * stream's video and audio encoding settings, each behind a plain getter and setter with no
 * checks. In the live-room player check only the room ID is set before the object goes through
 * invokeService, which answers with a StartLiveResponse.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class StartLiveRequest extends RequestEntity {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds for as long as
     * the field layout stays compatible.
     */
    private static final long serialVersionUID = 4495342338498493816L;
    /**
     * A boxed Long, so it stays null until set, while the int tryFlag defaults to 0.
     */
    private Long roomID;
    private String deviceCode;
    private int tryFlag;
    /**
     * Every encoding value, video and audio alike, is held as a String and passed on as given;
     * nothing here parses or range-checks it.
     */
    private String videoBitrate;
    private String videoDimension;
    private String videoFormat;
    private String videoFPS;
    private String audioBitrate;
    private String audioChannelCount;
    private String audioFormat;
    private String audioSampleRate;

    public Long getRoomID() {
        return roomID;
    }

    public void setRoomID(Long roomID) {
        this.roomID = roomID;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public int getTryFlag() {
        return tryFlag;
    }

    public void setTryFlag(int tryFlag) {
        this.tryFlag = tryFlag;
    }

    public String getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(String videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public String getVideoDimension() {
        return videoDimension;
    }

    public void setVideoDimension(String videoDimension) {
        this.videoDimension = videoDimension;
    }

    public String getVideoFormat() {
        return videoFormat;
    }

    public void setVideoFormat(String videoFormat) {
        this.videoFormat = videoFormat;
    }

    public String getVideoFPS() {
        return videoFPS;
    }

    public void setVideoFPS(String videoFPS) {
        this.videoFPS = videoFPS;
    }

    public String getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(String audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public String getAudioChannelCount() {
        return audioChannelCount;
    }

    public void setAudioChannelCount(String audioChannelCount) {
        this.audioChannelCount = audioChannelCount;
    }

    public String getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(String audioFormat) {
        this.audioFormat = audioFormat;
    }

    public String getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(String audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }
}
