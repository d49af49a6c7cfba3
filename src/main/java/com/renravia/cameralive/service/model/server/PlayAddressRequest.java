/*
 * Holds a room id, a live id and an int playType over RequestEntity; all are primitives that read
 * 0 until set.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class PlayAddressRequest extends RequestEntity {
    private static final long serialVersionUID = -3343233529436053654L;
    private long roomID;
    private long liveID;
    /**
     * playType is a bare int code, and which values are valid is not defined here.
     */
    private int playType;

    public long getRoomID() {
        return roomID;
    }

    public void setRoomID(long roomID) {
        this.roomID = roomID;
    }

    public long getLiveID() {
        return liveID;
    }

    public void setLiveID(long liveID) {
        this.liveID = liveID;
    }

    public int getPlayType() {
        return playType;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }
}
