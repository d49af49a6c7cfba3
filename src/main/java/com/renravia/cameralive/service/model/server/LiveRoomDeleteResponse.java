/*
 * Holds a boxed Long roomID that is null until set, so unboxing an unset getRoomID into a long
 * throws a NullPointerException.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class LiveRoomDeleteResponse extends ResponseEntity {
    private static final long serialVersionUID = 3120064639642359190L;
    private Long roomID;

    public Long getRoomID() {
        return roomID;
    }

    public void setRoomID(Long roomID) {
        this.roomID = roomID;
    }
}
