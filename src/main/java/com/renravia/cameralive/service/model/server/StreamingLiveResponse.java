/*
 * Reply to a streaming-live call, carrying only the inherited result and message.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class StreamingLiveResponse extends ResponseEntity {
    private static final long serialVersionUID = 2797342807750996482L;
}
