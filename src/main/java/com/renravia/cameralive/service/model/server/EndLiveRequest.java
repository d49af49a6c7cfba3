/*
 * Holds a boxed Long liveID, so getLiveID returns null until it is set, unlike the primitive
 * liveID in DeleteLiveRequest.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class EndLiveRequest extends RequestEntity {
    private static final long serialVersionUID = -3521289658049934810L;
    private Long liveID;

    public Long getLiveID() {
        return liveID;
    }

    public void setLiveID(Long liveID) {
        this.liveID = liveID;
    }
}
