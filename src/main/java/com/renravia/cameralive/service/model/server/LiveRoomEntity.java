/*
 * Serializable summary of one room: id, title, description, picture, play and comment counts, and
 * three int settings. Some fields are public and some sit behind accessors.
 */
package com.renravia.cameralive.service.model.server;

import java.io.Serializable;

public class LiveRoomEntity implements Serializable {
    private static final long serialVersionUID = -29024395561433171L;
    /**
     * These six fields are public. roomID, roomTitle and roomPic also have accessors, while
     * roomDescription, playNum and commendNum are reachable only as fields.
     */
    public Long roomID;
    public String roomTitle;
    public String roomDescription;
    public String roomPic;
    public int playNum;
    public int commendNum;
    /**
     * isPublic, isRecord and status are private ints, reached only through their accessors, and
     * they default to 0.
     */
    private int isPublic;
    private int isRecord;
    private int status;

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
}
