/*
 * Holds one primitive long liveID over RequestEntity; when unset it reads 0, unlike the nullable
 * Long liveID in EndLiveRequest.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class DeleteLiveRequest extends RequestEntity {
    private static final long serialVersionUID = -3026239342489546536L;
    private long liveID;

    public long getLiveID() {
        return liveID;
    }

    public void setLiveID(long liveID) {
        this.liveID = liveID;
    }
}
