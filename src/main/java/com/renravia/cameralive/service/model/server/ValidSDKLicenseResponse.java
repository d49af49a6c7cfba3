/*
 * Response to an SDK license validation; it adds no fields to ResponseEntity.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class ValidSDKLicenseResponse extends ResponseEntity {
    private static final long serialVersionUID = 359585114307280140L;

}
