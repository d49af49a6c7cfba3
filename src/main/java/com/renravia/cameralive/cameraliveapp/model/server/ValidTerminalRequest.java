/*
 * Request to validate a terminal, carrying an integer counterFlag that defaults to 0 and a
 * deviceCode string that is null until set, along with the base RequestEntity fields.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class ValidTerminalRequest extends RequestEntity {
    private static final long serialVersionUID = 8457784353364262363L;
    private int counterFlag;
    private String deviceCode;

    public int getCounterFlag() {
        return counterFlag;
    }

    public void setCounterFlag(int counterFlag) {
        this.counterFlag = counterFlag;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }
    
}
