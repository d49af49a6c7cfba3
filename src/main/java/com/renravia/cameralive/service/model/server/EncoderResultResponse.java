/*
 * Declares nothing of its own over ResponseEntity except the serialVersionUID constant.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class EncoderResultResponse extends ResponseEntity {
    private static final long serialVersionUID = -172237242060633201L;
}
