/*
 * Response holding the list of available price packages.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

import java.util.ArrayList;
import java.util.List;

public class PricePackageResponse extends ResponseEntity {
    private static final long serialVersionUID = 359585114307280140L;
    /**
     * Starts as an empty list, so the getter returns null only after setPricePackage(null).
     */
    private List<PricePackageEntity> pricePackage = new ArrayList<PricePackageEntity>();

    public List<PricePackageEntity> getPricePackage() {
        return pricePackage;
    }

    public void setPricePackage(List<PricePackageEntity> pricePackage) {
        this.pricePackage = pricePackage;
    }
}
