/*
 * Has no fields of its own over ResponseEntity beyond the serialVersionUID constant.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class LogoutResponse extends ResponseEntity {
    private static final long serialVersionUID = 1662464065035944396L;
}
