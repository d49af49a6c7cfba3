/*
 * Request for the terminal user's info; it adds no fields to RequestEntity.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class TerminalUserInfoRequest extends RequestEntity {
    private static final long serialVersionUID = 513541334907754513L;
}
