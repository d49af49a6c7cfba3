/*
 * Serializable record of one live entry: a nullable Long id, a record name, a begin time String,
 * an int status and an int sort value. LiveRoomGetResponse keeps a list of these.
 */
package com.renravia.cameralive.service.model.server;

import java.io.Serializable;

public class LiveTaskEntity implements Serializable {
    private static final long serialVersionUID = -1568672327019128600L;
    private Long liveID;
    private String recordName;
    /**
     * beginTime is a String and is not parsed or checked here.
     */
    private String beginTime;
    private int liveStatus;
    /**
     * sort is stored as given, and nothing in this class orders entries by it.
     */
    private int sort;

    public Long getLiveID() {
        return liveID;
    }

    public void setLiveID(Long liveID) {
        this.liveID = liveID;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public int getLiveStatus() {
        return liveStatus;
    }

    public void setLiveStatus(int liveStatus) {
        this.liveStatus = liveStatus;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
