/*
 * Returns a boxed Long roomID, so when roomID was never set getRoomID gives null rather than 0.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class LiveRoomCreateResponse extends ResponseEntity {
    private static final long serialVersionUID = -533446135244924212L;
    private Long roomID;

    public Long getRoomID() {
        return roomID;
    }

    public void setRoomID(Long roomID) {
        this.roomID = roomID;
    }
}
