/*
 * Declares no fields beyond the serialVersionUID constant over ResponseEntity.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class LiveRoomDiscussCreateResponse extends ResponseEntity {
    private static final long serialVersionUID = -1146077295382899385L;
}
