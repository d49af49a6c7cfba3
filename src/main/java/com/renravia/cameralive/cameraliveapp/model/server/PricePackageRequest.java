/*
 * Request for the price package list; it adds no fields to RequestEntity.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class PricePackageRequest extends RequestEntity {
    private static final long serialVersionUID = 8457784353364262363L;
}
