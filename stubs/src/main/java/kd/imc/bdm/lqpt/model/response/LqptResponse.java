/*
 * Replacement for the sibling module's tax-platform ("lqpt") reply (not available here): error code, description
 * and the reply's data.
 */
package kd.imc.bdm.lqpt.model.response;

/**
 * A tax-platform reply carrying data of type T.
 */
public class LqptResponse<T> {

    private String errcode;
    private String description;
    private T data;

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
