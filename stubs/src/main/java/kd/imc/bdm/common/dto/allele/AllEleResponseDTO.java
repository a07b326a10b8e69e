/*
 * Replacement for the sibling base-data module's answer of the all-electronic tax platform (not available here).
 */
package kd.imc.bdm.common.dto.allele;

/**
 * Whether the platform did the request, its error code and text, and the data it answered.
 */
public class AllEleResponseDTO<T> {

    private final boolean success;
    private final String errcode;
    private String description;
    private final T data;

    public AllEleResponseDTO(boolean success, String errcode, String description, T data) {
        this.success = success;
        this.errcode = errcode;
        this.description = description;
        this.data = data;
    }

    public boolean getSuccess() {
        return success;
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

    /** True when a virtual device answered in place of the platform; never here. */
    public boolean isVirtual() {
        return false;
    }
}
