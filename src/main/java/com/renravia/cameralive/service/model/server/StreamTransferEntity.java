/*
 * One stream-transfer server as listed in a StreamTransferResponse, holding its key, name,
 * internet IP and a default flag as plain serializable fields.
 */
package com.renravia.cameralive.service.model.server;

import java.io.Serializable;

public class StreamTransferEntity implements Serializable {
    private static final long serialVersionUID = 690497261207743169L;
    private String serverKey;
    private String serverName;
    private String internetIp;
    /**
     * An int rather than a boolean; a new instance holds 0, and nothing here limits the range of
     * values it takes.
     */
    private int defaultFlag;

    public String getServerKey() {
        return serverKey;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getInternetIp() {
        return internetIp;
    }

    public void setInternetIp(String internetIp) {
        this.internetIp = internetIp;
    }

    public int getDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(int defaultFlag) {
        this.defaultFlag = defaultFlag;
    }
}
