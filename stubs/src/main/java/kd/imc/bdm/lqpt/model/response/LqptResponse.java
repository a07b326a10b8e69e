/*
 * Replacement for the sibling module's tax-platform ("lqpt") reply (not available here): error code, description
 * and the reply's data.
 */
package kd.imc.bdm.lqpt.model.response;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * A tax-platform reply carrying data of type T.
 */
public class LqptResponse<T> {

    private String errcode;
    private String description;
    private T data;

    /** True when the platform did the request (error code "0000"). */
    public boolean success() {
        return ErrorType.SUCCESS.getCode().equals(errcode);
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getData() {
        return data;
    }

    @SuppressWarnings("unchecked")
    public void setData(Object data) {
        this.data = (T) data;
    }
}
