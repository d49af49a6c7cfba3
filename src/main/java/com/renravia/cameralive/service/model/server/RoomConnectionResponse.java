/*
 * Declares no fields over ResponseEntity apart from its serialVersionUID constant.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class RoomConnectionResponse extends ResponseEntity {
    private static final long serialVersionUID = 1099561980690496310L;
}
