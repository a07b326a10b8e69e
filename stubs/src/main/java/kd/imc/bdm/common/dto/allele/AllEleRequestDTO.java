/* Replacement for the sibling base-data module's base request of the tax platform (not available here): the interface path. */
package kd.imc.bdm.common.dto.allele;

public class AllEleRequestDTO {

    private String request_path;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String requestPath) {
        this.request_path = requestPath;
    }
}
