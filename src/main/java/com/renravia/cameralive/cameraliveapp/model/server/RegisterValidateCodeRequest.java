/*
 * Request bean carrying one cellPhone string over RequestEntity, with a plain getter and setter;
 * the value is null until set.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class RegisterValidateCodeRequest extends RequestEntity {
    private static final long serialVersionUID = -355071887209013411L;
    private String cellPhone;

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }
}
