/*
 * Declares no fields of its own over ResponseEntity beyond the serialVersionUID constant.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class DeleteLiveResponse extends ResponseEntity {
    private static final long serialVersionUID = 3102228744887297882L;
}
