/*
 * Returns a list of AppWatermark records on top of whatever ResponseEntity carries.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;
import java.util.ArrayList;
import java.util.List;

public class CheckWatermarkResponse extends ResponseEntity {
    private static final long serialVersionUID = -651203574895259915L;
    /**
     * Starts as an empty ArrayList, so the getter gives a non-null list until setWatermarks stores
     * another reference; that reference is kept as passed, null included.
     */
    private List<AppWatermark> watermarks = new ArrayList<AppWatermark>();

    public List<AppWatermark> getWatermarks() {
        return watermarks;
    }

    public void setWatermarks(List<AppWatermark> watermarks) {
        this.watermarks = watermarks;
    }
}
