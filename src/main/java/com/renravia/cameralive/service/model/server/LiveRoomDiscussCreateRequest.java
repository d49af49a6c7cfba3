/*
 * Carries a room id, comment text and an int level over RequestEntity, plus a record id and a
 * timestamp that may be null.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class LiveRoomDiscussCreateRequest extends RequestEntity {
    private static final long serialVersionUID = -2710643736215022197L;
    /**
     * roomID and discussLevel are primitives that default to 0, while recordID and timestamp are
     * boxed Longs that stay null when not set, so only those two can be left absent.
     */
    private long roomID;
    private String discussContent;
    private int discussLevel;
    private Long recordID;
    /**
     * No unit or clock is applied here, and the value is stored exactly as passed.
     */
    private Long timestamp;

    public long getRoomID() {
        return roomID;
    }

    public void setRoomID(long roomID) {
        this.roomID = roomID;
    }

    public String getDiscussContent() {
        return discussContent;
    }

    public void setDiscussContent(String discussContent) {
        this.discussContent = discussContent;
    }

    public int getDiscussLevel() {
        return discussLevel;
    }

    public void setDiscussLevel(int discussLevel) {
        this.discussLevel = discussLevel;
    }

    public Long getRecordID() {
        return recordID;
    }

    public void setRecordID(Long recordID) {
        this.recordID = recordID;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
