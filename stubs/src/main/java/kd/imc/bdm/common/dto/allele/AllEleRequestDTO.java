/*
 * Replacement for the sibling base-data module's request to the all-electronic tax platform (not available
 * here): the interface it goes to.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * A request to the all-electronic tax platform.
 */
public class AllEleRequestDTO {

    private String request_path;

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }
}
