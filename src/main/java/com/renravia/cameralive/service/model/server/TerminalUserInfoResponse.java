/*
 * Reply describing a user's account: its identity, live and record billing figures, a
 * price-package end given as text and a record validity time given as a number. Every value is
 * stored as received, behind plain accessors.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class TerminalUserInfoResponse extends ResponseEntity {
    private static final long serialVersionUID = -2085844481186893479L;
    private String userCode;
    private String userName;
    /**
     * The Long fields can be null when a value is absent, whereas the int and long fields read 0
     * when unset, so for those an unset value can't be told apart from zero.
     */
    private Long liveConcurrency;
    /**
     * Held as an int; Const.LiveBillType lists Pack and Plane, but nothing in this class maps the
     * value to that enum.
     */
    private int liveBillType;
    private Long liveBillNum;
    /**
     * The package end time is kept as a String, while the record validity below is a long; neither
     * is parsed here.
     */
    private String livePricePackageEndDatetime;
    private Long recordBillNum;
    private long recordValidDatatime;
    private int liveDuration;

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getLiveConcurrency() {
        return liveConcurrency;
    }

    public void setLiveConcurrency(Long liveConcurrency) {
        this.liveConcurrency = liveConcurrency;
    }

    public int getLiveBillType() {
        return liveBillType;
    }

    public void setLiveBillType(int liveBillType) {
        this.liveBillType = liveBillType;
    }

    public Long getLiveBillNum() {
        return liveBillNum;
    }

    public void setLiveBillNum(Long liveBillNum) {
        this.liveBillNum = liveBillNum;
    }

    public String getLivePricePackageEndDatetime() {
        return livePricePackageEndDatetime;
    }

    public void setLivePricePackageEndDatetime(String livePricePackageEndDatetime) {
        this.livePricePackageEndDatetime = livePricePackageEndDatetime;
    }

    public Long getRecordBillNum() {
        return recordBillNum;
    }

    public void setRecordBillNum(Long recordBillNum) {
        this.recordBillNum = recordBillNum;
    }

    public long getRecordValidDatatime() {
        return recordValidDatatime;
    }

    public void setRecordValidDatatime(long recordValidDatatime) {
        this.recordValidDatatime = recordValidDatatime;
    }

    public int getLiveDuration() {
        return liveDuration;
    }

    public void setLiveDuration(int liveDuration) {
        this.liveDuration = liveDuration;
    }
}
