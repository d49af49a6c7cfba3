/*
 * Request sent while a live is streaming: the live ID goes through accessors, while three bitrate
 * figures and a ts string sit in public fields with no accessors.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class StreamingLiveRequest extends RequestEntity {
    private static final long serialVersionUID = -1542769732894000665L;
    private Long liveID;
    public int media_bitrate;
    public int network_bitrate;
    public int media_encode_avg_bitrate;
    public String ts;

    public Long getLiveID() {
        return liveID;
    }

    public void setLiveID(Long liveID) {
        this.liveID = liveID;
    }
}
