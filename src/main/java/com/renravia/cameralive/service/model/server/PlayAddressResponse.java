/*
 * Returns three address Strings, rtmp, hls and rtsp, over ResponseEntity; each is independent and
 * stays null until its setter runs.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class PlayAddressResponse extends ResponseEntity {
    private static final long serialVersionUID = -2885144659732455170L;
    /**
     * Nothing requires all three to be set, so any one may be null while the others are filled.
     */
    private String rtmp;
    private String hls;
    private String rtsp;

    public String getRtmp() {
        return rtmp;
    }

    public void setRtmp(String rtmp) {
        this.rtmp = rtmp;
    }

    public String getHls() {
        return hls;
    }

    public void setHls(String hls) {
        this.hls = hls;
    }

    public String getRtsp() {
        return rtsp;
    }

    public void setRtsp(String rtsp) {
        this.rtsp = rtsp;
    }
}
