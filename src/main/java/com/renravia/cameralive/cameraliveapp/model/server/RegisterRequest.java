/*
 * Request bean holding nine values over RequestEntity: user code, password, name, phone, email,
 * qq, invite code, an int flag and a check code. Each value has a plain getter and setter, and
 * nothing is checked.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class RegisterRequest extends RequestEntity {
    /**
     * A fixed serialVersionUID keeps the serialization id from changing when the class is
     * recompiled or edited.
     */
    private static final long serialVersionUID = 2406217193287742981L;
    private String userCode;
    private String passwd;
    private String userName;
    private String cellPhone;
    private String email;
    private String qq;
    private String inviteCode;
    /**
     * An int, so it reads 0 until set, while the String fields read null until set.
     */
    private int isValidateCode;
    private String validateCode;

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    /**
     * Returns the value exactly as it was set; this class does no hashing or masking.
     */
    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public int getIsValidateCode() {
        return isValidateCode;
    }

    public void setIsValidateCode(int isValidateCode) {
        this.isValidateCode = isValidateCode;
    }

    public String getValidateCode() {
        return validateCode;
    }

    public void setValidateCode(String validateCode) {
        this.validateCode = validateCode;
    }
}
