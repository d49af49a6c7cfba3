/*
 * Holds one primitive long discussID that reads 0 when unset, while LiveRoomDiscussEntity keeps
 * discussID as a public nullable Long.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class LiveRoomDiscussDeleteRequest extends RequestEntity {
    private static final long serialVersionUID = -2814409114471009789L;
    private long discussID;

    public long getDiscussID() {
        return discussID;
    }

    public void setDiscussID(long discussID) {
        this.discussID = discussID;
    }
}
