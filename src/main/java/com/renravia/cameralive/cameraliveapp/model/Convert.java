/*
 * Builds a new LiveRoomEntity from a room query response by copying ID, title, description, record
 * flag, play and commend counts, picture, public flag and status field by field.
 */
package com.renravia.cameralive.cameraliveapp.model;

import com.renravia.cameralive.service.model.server.LiveRoomEntity;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;

public class Convert {
    /**
     * A null response throws NullPointerException on the first getter call.
     */
    public static LiveRoomEntity from(LiveRoomGetResponse roomGetRsp) {
        LiveRoomEntity roomEntity = new LiveRoomEntity();
        roomEntity.roomID = roomGetRsp.getRoomID();
        roomEntity.roomTitle = roomGetRsp.getRoomTitle();
        roomEntity.roomDescription = roomGetRsp.getRoomDescription();
        roomEntity.setIsRecord(roomGetRsp.getIsRecord());
        roomEntity.playNum = roomGetRsp.getPlayNum();
        roomEntity.commendNum = roomGetRsp.getCommendNum();
        roomEntity.roomPic = roomGetRsp.getRoomPic();
        roomEntity.setIsPublic(roomGetRsp.getIsPublic());
        roomEntity.setStatus(roomGetRsp.getStatus());
        return roomEntity;
    }
}
