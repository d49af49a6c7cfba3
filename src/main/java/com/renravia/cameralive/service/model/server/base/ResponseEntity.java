/*
 * Base of the reply models, holding the result code and message that each subclass inherits.
 */
package com.renravia.cameralive.service.model.server.base;

import java.io.Serializable;

/**
 * 应答实体基类：result 为 Const.ServiceResult 的序号，-1 表示应答中没有结果
 */
public class ResponseEntity implements Serializable {
    private static final long serialVersionUID = 6218725433400283511L;
    /**
     * Since 0 is Succed, a default of 0 would pass an unset reply as a success.
     */
    private int result = -1;
    private String resultMsg;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
