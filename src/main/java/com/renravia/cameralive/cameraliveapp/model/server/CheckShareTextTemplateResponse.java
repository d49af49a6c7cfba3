/*
 * Response carrying the share text template and its latest update time, both plain strings that
 * stay null until set, alongside the base ResponseEntity fields.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class CheckShareTextTemplateResponse extends ResponseEntity {
    private static final long serialVersionUID = 359585114307280140L;
    private String latestUpdateTime;
    private String shareTextTemplate;

    public String getLatestUpdateTime() {
        return latestUpdateTime;
    }

    public void setLatestUpdateTime(String latestUpdateTime) {
        this.latestUpdateTime = latestUpdateTime;
    }

    public String getShareTextTemplate() {
        return shareTextTemplate;
    }

    public void setShareTextTemplate(String shareTextTemplate) {
        this.shareTextTemplate = shareTextTemplate;
    }
    
}
