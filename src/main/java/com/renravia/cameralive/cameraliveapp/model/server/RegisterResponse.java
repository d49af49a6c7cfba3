/*
 * Response to a registration call; it adds no fields to ResponseEntity.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class RegisterResponse extends ResponseEntity {
    private static final long serialVersionUID = -8659092375441802265L;
}
