/*
 * Serializable base with no fields of its own, extended by the request models above.
 */
package com.renravia.cameralive.service.model.server.base;

import java.io.Serializable;

/**
 * 请求实体基类：其字段作为表单字段发送
 */
public class RequestEntity implements Serializable {
    private static final long serialVersionUID = -2104425178126226125L;
}
