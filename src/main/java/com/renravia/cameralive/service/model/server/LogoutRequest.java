/*
 * Declares nothing over RequestEntity except the serialVersionUID constant.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class LogoutRequest extends RequestEntity {
    private static final long serialVersionUID = -3179840925202370096L;
}
