/*
 * Carries a title, a description and two int settings over RequestEntity, with one plain accessor
 * pair per field.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class LiveRoomCreateRequest extends RequestEntity {
    private static final long serialVersionUID = -3696924657747961324L;
    private String roomTitle;
    private String roomDescription;
    /**
     * isPublic and isRecord are ints, not booleans, so any int is stored as given, both read 0
     * when never set, and no range check happens here.
     */
    private int isPublic;
    private int isRecord;

    public String getRoomTitle() {
        return roomTitle;
    }

    public void setRoomTitle(String roomTitle) {
        this.roomTitle = roomTitle;
    }

    public String getRoomDescription() {
        return roomDescription;
    }

    public void setRoomDescription(String roomDescription) {
        this.roomDescription = roomDescription;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public int getIsRecord() {
        return isRecord;
    }

    public void setIsRecord(int isRecord) {
        this.isRecord = isRecord;
    }
}
