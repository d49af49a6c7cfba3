/*
 * Gathers one room's full detail: id, title, description and picture, the int settings and
 * statuses, play and comment counts, an mqServer String, one nested EncoderInfoEntity and a list
 * of LiveTaskEntity records. Every field is private with a plain accessor pair and no checks, so
 * the object carries whatever values are set on it.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;
import java.util.ArrayList;
import java.util.List;

public class LiveRoomGetResponse extends ResponseEntity {
    private static final long serialVersionUID = -3101727527882908677L;
    /**
     * roomID is a boxed Long and reads null when unset, while every int field below reads 0.
     */
    private Long roomID;
    private String roomTitle;
    private String roomDescription;
    private String roomPic;
    private int isPublic;
    private int isRecord;
    private int status;
    /**
     * vodStatus and status are set separately, and nothing here keeps the two consistent with each
     * other.
     */
    private int vodStatus;
    private int playNum;
    private int commendNum;
    private String mqServer;
    /**
     * encoderInfo starts null with no default object, so callers must check it before calling
     * getDeviceCode on it.
     */
    private EncoderInfoEntity encoderInfo;
    /**
     * lives starts as an empty ArrayList, so getLives is non-null until setLives stores another
     * list; the getter hands out that list itself, not a copy.
     */
    private List<LiveTaskEntity> lives = new ArrayList<LiveTaskEntity>();

    public Long getRoomID() {
        return roomID;
    }

    public void setRoomID(Long roomID) {
        this.roomID = roomID;
    }

    public String getRoomTitle() {
        return roomTitle;
    }

    public void setRoomTitle(String roomTitle) {
        this.roomTitle = roomTitle;
    }

    public String getRoomDescription() {
        return roomDescription;
    }

    public void setRoomDescription(String roomDescription) {
        this.roomDescription = roomDescription;
    }

    public String getRoomPic() {
        return roomPic;
    }

    public void setRoomPic(String roomPic) {
        this.roomPic = roomPic;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public int getIsRecord() {
        return isRecord;
    }

    public void setIsRecord(int isRecord) {
        this.isRecord = isRecord;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVodStatus() {
        return vodStatus;
    }

    public void setVodStatus(int vodStatus) {
        this.vodStatus = vodStatus;
    }

    public int getPlayNum() {
        return playNum;
    }

    public void setPlayNum(int playNum) {
        this.playNum = playNum;
    }

    public int getCommendNum() {
        return commendNum;
    }

    public void setCommendNum(int commendNum) {
        this.commendNum = commendNum;
    }

    public String getMqServer() {
        return mqServer;
    }

    public void setMqServer(String mqServer) {
        this.mqServer = mqServer;
    }

    public EncoderInfoEntity getEncoderInfo() {
        return encoderInfo;
    }

    public void setEncoderInfo(EncoderInfoEntity encoderInfo) {
        this.encoderInfo = encoderInfo;
    }

    public List<LiveTaskEntity> getLives() {
        return lives;
    }

    public void setLives(List<LiveTaskEntity> lives) {
        this.lives = lives;
    }
}
