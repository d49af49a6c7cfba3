/*
 * Returns a list of LiveRoomEntity summaries and, unlike LiveRoomDiscussListResponse, carries no
 * total count.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;
import java.util.ArrayList;
import java.util.List;

public class LiveRoomListResponse extends ResponseEntity {
    private static final long serialVersionUID = 1724322089114600135L;
    /**
     * It is an empty ArrayList by default, so an unset response yields an empty, non-null list.
     */
    private List<LiveRoomEntity> liveRooms = new ArrayList<LiveRoomEntity>();

    public List<LiveRoomEntity> getLiveRooms() {
        return liveRooms;
    }

    public void setLiveRooms(List<LiveRoomEntity> liveRooms) {
        this.liveRooms = liveRooms;
    }
}
