/*
 * Request for terminal version information, carrying an integer OS type that defaults to 0 when
 * not set.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class TerminalVersionRequest extends RequestEntity {
    private static final long serialVersionUID = 8457784353364262363L;
    private int osType;

    public int getOsType() {
        return osType;
    }

    public void setOsType(int osType) {
        this.osType = osType;
    }
    
}
