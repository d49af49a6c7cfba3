/*
 * Returns an int total plus a list of LiveRoomDiscussEntity rows over ResponseEntity.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;
import java.util.ArrayList;
import java.util.List;

public class LiveRoomDiscussListResponse extends ResponseEntity {
    private static final long serialVersionUID = 2058331227076944944L;
    /**
     * datatotal is set apart from the list, and nothing here keeps it equal to
     * liveRoomDiscuss.size(); a page of 10 rows can carry a total of 95.
     */
    private int datatotal;
    /**
     * Starts as an empty ArrayList, and the getter returns that same list, so adding to it changes
     * this response.
     */
    private List<LiveRoomDiscussEntity> liveRoomDiscuss = new ArrayList<LiveRoomDiscussEntity>();

    public int getDatatotal() {
        return datatotal;
    }

    public void setDatatotal(int datatotal) {
        this.datatotal = datatotal;
    }

    public List<LiveRoomDiscussEntity> getLiveRoomDiscuss() {
        return liveRoomDiscuss;
    }

    public void setLiveRoomDiscuss(List<LiveRoomDiscussEntity> liveRoomDiscuss) {
        this.liveRoomDiscuss = liveRoomDiscuss;
    }
}
