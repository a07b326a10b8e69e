/* Replacement for the sibling base-data module's tax-platform interface paths (not available here). */
package kd.imc.bdm.common.constant.allele;

public enum AllEleInterfaceTypeEnum {

    QUERY_INVOICE_BY_ORDERNO("/invoice/queryByOrderNo"),
    ISSUE_INVOICE_QUERY("/invoice/issueQuery"),
    DOWN_FILE("/invoice/downFile");

    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }
}
