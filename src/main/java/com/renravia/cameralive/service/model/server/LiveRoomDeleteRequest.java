/*
 * Holds one primitive long roomID that reads 0 when never set, whereas LiveRoomDeleteResponse
 * keeps roomID as a nullable Long.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class LiveRoomDeleteRequest extends RequestEntity {
    private static final long serialVersionUID = -2155044242747779381L;
    private long roomID;

    public long getRoomID() {
        return roomID;
    }

    public void setRoomID(long roomID) {
        this.roomID = roomID;
    }
}
