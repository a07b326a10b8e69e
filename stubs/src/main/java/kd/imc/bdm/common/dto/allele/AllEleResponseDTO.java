/* Replacement for the sibling base-data module's reply of the tax platform (not available here). */
package kd.imc.bdm.common.dto.allele;

import kd.imc.bdm.common.message.constant.ErrorType;

public class AllEleResponseDTO<T> {

    private String errcode;
    private String description;
    private T data;
    private boolean virtual;

    public AllEleResponseDTO(String errcode, String description, T data) {
        this.errcode = errcode;
        this.description = description;
        this.data = data;
    }

    public Boolean getSuccess() {
        return ErrorType.SUCCESS.getCode().equals(errcode);
    }

    public String getErrcode() {
        return errcode;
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

    /** True when a virtual device answered (no real platform behind it); never here. */
    public boolean isVirtual() {
        return virtual;
    }
}
