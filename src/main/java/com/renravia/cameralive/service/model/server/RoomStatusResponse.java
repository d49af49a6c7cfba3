/*
 * Returns a byte type, live and vod status ints, a play count, a comment count and an activity
 * time String over ResponseEntity.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class RoomStatusResponse extends ResponseEntity {
    private static final long serialVersionUID = 1945469455193713042L;
    /**
     * type is a byte, so it holds only -128 to 127; passing an int to setType needs an explicit
     * cast, and (byte) 200 is stored as -56.
     */
    private byte type;
    private int liveStatus;
    private int vodStatus;
    /**
     * This field is named playCount here, while LiveRoomGetResponse and LiveRoomEntity use
     * playNum.
     */
    private int playCount;
    private int commendNum;
    private String activityTime;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public int getLiveStatus() {
        return liveStatus;
    }

    public void setLiveStatus(int liveStatus) {
        this.liveStatus = liveStatus;
    }

    public int getVodStatus() {
        return vodStatus;
    }

    public void setVodStatus(int vodStatus) {
        this.vodStatus = vodStatus;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getCommendNum() {
        return commendNum;
    }

    public void setCommendNum(int commendNum) {
        this.commendNum = commendNum;
    }

    public String getActivityTime() {
        return activityTime;
    }

    public void setActivityTime(String activityTime) {
        this.activityTime = activityTime;
    }
}
