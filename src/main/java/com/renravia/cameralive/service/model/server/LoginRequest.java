/*
 * Bundles a user code and a password with client and device details, a network type and a
 * validcode over RequestEntity. Every field except netType is a String. Each field has one plain
 * setter and getter, with no checks, trimming or hashing.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class LoginRequest extends RequestEntity {
    private static final long serialVersionUID = 1698129939222756607L;
    private String userCode;
    /**
     * userPasswd is held as the exact String passed to setUserPasswd, and this class does not
     * transform it.
     */
    private String userPasswd;
    private String appVersion;
    /**
     * os, mobileID, hardwareID, deviceCode, imsi and mac are free-form Strings with no format
     * check, and any of them reads null when unset.
     */
    private String os;
    private String mobileID;
    private String hardwareID;
    private String deviceCode;
    private String imsi;
    private String mac;
    /**
     * netType is the only primitive field and reads 0 when never set.
     */
    private int netType;
    /**
     * LoginResponse has a field with the same name, and nothing in either class copies one into
     * the other.
     */
    private String validcode;

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getUserPasswd() {
        return userPasswd;
    }

    public void setUserPasswd(String userPasswd) {
        this.userPasswd = userPasswd;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getMobileID() {
        return mobileID;
    }

    public void setMobileID(String mobileID) {
        this.mobileID = mobileID;
    }

    public String getHardwareID() {
        return hardwareID;
    }

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getNetType() {
        return netType;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public String getValidcode() {
        return validcode;
    }

    public void setValidcode(String validcode) {
        this.validcode = validcode;
    }
}
