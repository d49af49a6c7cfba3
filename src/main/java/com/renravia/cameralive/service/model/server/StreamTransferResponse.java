/*
 * Reply listing the stream-transfer servers as StreamTransferEntity items.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;
import java.util.ArrayList;
import java.util.List;

public class StreamTransferResponse extends ResponseEntity {
    private static final long serialVersionUID = 4547246102387458736L;
    /**
     * Starts as an empty ArrayList, so a fresh response reports no servers instead of null; the
     * setter stores whatever list it is given.
     */
    private List<StreamTransferEntity> streamTransfers = new ArrayList<StreamTransferEntity>();

    public List<StreamTransferEntity> getStreamTransfers() {
        return streamTransfers;
    }

    public void setStreamTransfers(List<StreamTransferEntity> streamTransfers) {
        this.streamTransfers = streamTransfers;
    }
}
