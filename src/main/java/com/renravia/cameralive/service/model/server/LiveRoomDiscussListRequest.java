/*
 * Holds paging and filter values over RequestEntity: a room id, a nullable record id, a page
 * number and size, a start time and two sort Strings, each behind a plain accessor pair.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class LiveRoomDiscussListRequest extends RequestEntity {
    private static final long serialVersionUID = 3977152430548447983L;
    private long roomID;
    /**
     * recordID is a nullable Long, so an unset value can be told apart from 0, unlike the
     * primitive roomID.
     */
    private Long recordID;
    /**
     * pagenum and pagesize default to 0 and are not checked here, and this class does not fix
     * whether pages count from 0 or 1.
     */
    private int pagenum;
    private int pagesize;
    /**
     * startTime, sort and orderBy are free Strings, stored without parsing or any check against
     * allowed values.
     */
    private String startTime;
    private String sort;
    private String orderBy;

    public long getRoomID() {
        return roomID;
    }

    public void setRoomID(long roomID) {
        this.roomID = roomID;
    }

    public Long getRecordID() {
        return recordID;
    }

    public void setRecordID(Long recordID) {
        this.recordID = recordID;
    }

    public int getPagenum() {
        return pagenum;
    }

    public void setPagenum(int pagenum) {
        this.pagenum = pagenum;
    }

    public int getPagesize() {
        return pagesize;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
