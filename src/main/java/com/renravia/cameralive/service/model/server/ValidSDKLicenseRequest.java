/*
 * Request that checks an SDK license string, with an int counterFlag sent alongside it; the two
 * default to null and 0.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class ValidSDKLicenseRequest extends RequestEntity {
    private static final long serialVersionUID = 3330036650896806617L;
    private String license;
    private int counterFlag;

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public int getCounterFlag() {
        return counterFlag;
    }

    public void setCounterFlag(int counterFlag) {
        this.counterFlag = counterFlag;
    }
}
