/*
 * Adds no fields to ResponseEntity; the only member declared here is the serialVersionUID
 * constant.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class EndLiveResponse extends ResponseEntity {
    private static final long serialVersionUID = -3470532647126757975L;
}
