/*
 * Holds one primitive long roomID over RequestEntity that reads 0 when never set, the same shape
 * as LiveRoomGetRequest.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class RoomIDRequest extends RequestEntity {
    private static final long serialVersionUID = 3608935196997036453L;
    private long roomID;

    public long getRoomID() {
        return roomID;
    }

    public void setRoomID(long roomID) {
        this.roomID = roomID;
    }
}
