/*
 * Holds a primitive long roomID and a String startTime over RequestEntity.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class RoomStatusRequest extends RequestEntity {
    private static final long serialVersionUID = 1789431249814475550L;
    private long roomID;
    /**
     * startTime is kept as a raw String with no date parsing or format check, and it reads null
     * when unset.
     */
    private String startTime;

    public long getRoomID() {
        return roomID;
    }

    public void setRoomID(long roomID) {
        this.roomID = roomID;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
