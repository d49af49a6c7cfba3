/*
 * Request for the stream-transfer server list; it adds no fields to RequestEntity.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class StreamTransferRequest extends RequestEntity {
    private static final long serialVersionUID = 2728230641289375619L;
}
