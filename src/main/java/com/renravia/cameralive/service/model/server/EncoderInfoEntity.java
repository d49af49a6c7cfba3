/*
 * Serializable holder of one deviceCode String with a plain accessor pair; LiveRoomGetResponse
 * holds one as its encoderInfo value.
 */
package com.renravia.cameralive.service.model.server;

import java.io.Serializable;

public class EncoderInfoEntity implements Serializable {
    private static final long serialVersionUID = 926932650219630255L;
    private String deviceCode;

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }
}
