/*
 * Reply to a start-live call, adding the live's and the record's IDs and two stream addresses to
 * the result fields it inherits. The player check reads getLiveID from it, then uses that ID both
 * for the ingest path /live/<id> and to end the live.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class StartLiveResponse extends ResponseEntity {
    private static final long serialVersionUID = -586463030802930944L;
    private Long liveID;
    private Long recordID;
    private String rtmpAddress;
    private String streamingUrl;

    public Long getLiveID() {
        return liveID;
    }

    public void setLiveID(Long liveID) {
        this.liveID = liveID;
    }

    public Long getRecordID() {
        return recordID;
    }

    public void setRecordID(Long recordID) {
        this.recordID = recordID;
    }

    public String getRtmpAddress() {
        return rtmpAddress;
    }

    public void setRtmpAddress(String rtmpAddress) {
        this.rtmpAddress = rtmpAddress;
    }

    public String getStreamingUrl() {
        return streamingUrl;
    }

    public void setStreamingUrl(String streamingUrl) {
        this.streamingUrl = streamingUrl;
    }
}
