/*
 * Wraps one primitive long roomID on top of RequestEntity, so it reads 0, never null, until
 * setRoomID is called.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class CheckWatermarkRequest extends RequestEntity {
    private static final long serialVersionUID = -2875293200062377941L;
    private long roomID;

    public long getRoomID() {
        return roomID;
    }

    public void setRoomID(long roomID) {
        this.roomID = roomID;
    }
}
