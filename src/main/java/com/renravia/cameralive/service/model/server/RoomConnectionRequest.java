/*
 * Holds roomID as a String, unlike the long or Long roomID in the other requests, so no numeric
 * parsing happens in this class.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class RoomConnectionRequest extends RequestEntity {
    private static final long serialVersionUID = -3412648029771669222L;
    private String roomID;

    public String getRoomID() {
        return roomID;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }
}
