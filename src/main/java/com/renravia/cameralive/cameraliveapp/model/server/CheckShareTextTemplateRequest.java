/*
 * Request body for checking the share text template; withContent is a plain boolean, false unless
 * set, sent with the base RequestEntity fields.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class CheckShareTextTemplateRequest extends RequestEntity {
    private static final long serialVersionUID = 8457784353364262363L;
    private boolean withContent;

    public boolean isWithContent() {
        return withContent;
    }

    public void setWithContent(boolean withContent) {
        this.withContent = withContent;
    }
}
