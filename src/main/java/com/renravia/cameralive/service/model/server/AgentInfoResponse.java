/*
 * Carries two String fields on top of ResponseEntity. Each field is read and written through a
 * plain accessor pair with no checks.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class AgentInfoResponse extends ResponseEntity {
    private static final long serialVersionUID = 2671521945691753783L;
    /**
     * Both fields start null and stay null until their setters run, and nothing trims or validates
     * them.
     */
    private String contactContent;
    private String protocal;

    public String getContactContent() {
        return contactContent;
    }

    public void setContactContent(String contactContent) {
        this.contactContent = contactContent;
    }

    public String getProtocal() {
        return protocal;
    }

    public void setProtocal(String protocal) {
        this.protocal = protocal;
    }
}
