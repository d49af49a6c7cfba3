/*
 * Declares no fields over ResponseEntity apart from the serialVersionUID constant.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class LiveRoomUpdateResponse extends ResponseEntity {
    private static final long serialVersionUID = -3261368302312833736L;
}
