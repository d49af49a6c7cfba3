/*
 * Response bean with an order id, a total price and a pay status on top of ResponseEntity, exposed
 * only through getters and setters.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class PricePackageBuyResponse extends ResponseEntity {
    private static final long serialVersionUID = -4389161777544566294L;
    /**
     * The two Long values are null when unset; payStatus, an int, defaults to 0.
     */
    private Long orderID;
    private Long totalPrice;
    private int payStatus;

    public Long getOrderID() {
        return orderID;
    }

    public void setOrderID(Long orderID) {
        this.orderID = orderID;
    }

    public Long getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Long totalPrice) {
        this.totalPrice = totalPrice;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }
}
