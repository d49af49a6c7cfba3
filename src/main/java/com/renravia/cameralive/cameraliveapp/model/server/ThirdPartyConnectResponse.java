/*
 * Response bean returning a userCode and a passwd over ResponseEntity's own fields, through plain
 * getters and setters; both are null until set.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class ThirdPartyConnectResponse extends ResponseEntity {
    private static final long serialVersionUID = -1820723372882093328L;
    private String userCode;
    private String passwd;

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }
}
