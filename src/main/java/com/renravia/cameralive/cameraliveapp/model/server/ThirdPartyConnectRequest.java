/*
 * Request bean carrying a code, an invite code and an int userType over RequestEntity, through
 * plain getters and setters only.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class ThirdPartyConnectRequest extends RequestEntity {
    private static final long serialVersionUID = -3080888574596169539L;
    private String code;
    private String inviteCode;
    /**
     * An int, so it is 0 unless set; the two strings stay null unless set.
     */
    private int userType;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
}
