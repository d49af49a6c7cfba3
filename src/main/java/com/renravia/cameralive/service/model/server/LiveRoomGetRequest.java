/*
 * Holds one primitive long roomID over RequestEntity, which reads 0, not null, when never set.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class LiveRoomGetRequest extends RequestEntity {
    private static final long serialVersionUID = -1295574776892591065L;
    private long roomID;

    public long getRoomID() {
        return roomID;
    }

    public void setRoomID(long roomID) {
        this.roomID = roomID;
    }
}
