/*
 * Request that names one price package to buy by its ID; the ID is a boxed Long, so it stays null
 * until set.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class PricePackageBuyRequest extends RequestEntity {
    private static final long serialVersionUID = 8457784353364262363L;
    private Long pricePackageID;

    public Long getPricePackageID() {
        return pricePackageID;
    }

    public void setPricePackageID(Long pricePackageID) {
        this.pricePackageID = pricePackageID;
    }
}
