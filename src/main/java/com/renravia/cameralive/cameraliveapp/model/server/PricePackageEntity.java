/*
 * Serializable record of one price package: its name, business and bill types, live concurrency,
 * record validity time, bill count, total price and ID. Fields are public and also exposed through
 * matching getters and setters.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import java.io.Serializable;

public class PricePackageEntity implements Serializable {
    /**
     * A fixed serialization ID keeps instances serialized earlier readable after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = -14730343046491360L;
    public String packageName;
    /**
     * The two type codes are primitive ints and read as 0 when unset, while the Long fields below
     * read as null.
     */
    public int businessType;
    public int billType;
    public Long liveConcurrency;
    public Long recordValidDatatime;
    public Long billNum;
    public Long totalPrice;
    public Long id;
    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public int getBusinessType() {
        return businessType;
    }
    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }
    public int getBillType() {
        return billType;
    }
    public void setBillType(int billType) {
        this.billType = billType;
    }
    public Long getLiveConcurrency() {
        return liveConcurrency;
    }
    public void setLiveConcurrency(Long liveConcurrency) {
        this.liveConcurrency = liveConcurrency;
    }
    public Long getRecordValidDatatime() {
        return recordValidDatatime;
    }
    public void setRecordValidDatatime(Long recordValidDatatime) {
        this.recordValidDatatime = recordValidDatatime;
    }
    public Long getBillNum() {
        return billNum;
    }
    public void setBillNum(Long billNum) {
        this.billNum = billNum;
    }
    public Long getTotalPrice() {
        return totalPrice;
    }
    public void setTotalPrice(Long totalPrice) {
        this.totalPrice = totalPrice;
    }
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
}
