/*
 * Carries a primitive long recordID with a recordName and an int sort over RequestEntity;
 * LiveTaskEntity holds the same name and sort pair.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class RecordUpdateRequest extends RequestEntity {
    private static final long serialVersionUID = 367814685389922006L;
    /**
     * When unset, recordID reads 0, whereas recordID in the comment requests is a nullable Long.
     */
    private long recordID;
    private String recordName;
    private int sort;

    public long getRecordID() {
        return recordID;
    }

    public void setRecordID(long recordID) {
        this.recordID = recordID;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
