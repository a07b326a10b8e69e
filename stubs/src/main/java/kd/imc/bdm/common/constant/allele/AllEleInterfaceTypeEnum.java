/*
 * Replacement for the sibling base-data module's all-electronic interface table (not available here): the path of
 * each request on the tax platform's gateway, and of the combined channel's requests.
 */
package kd.imc.bdm.common.constant.allele;

/**
 * Gateway requests by their paths.
 */
public enum AllEleInterfaceTypeEnum {

    RED_CONFIRM_BILL_APPLY("/redconfirm/apply", "/combine/redconfirm/apply"),
    RED_CONFIRM_BILL_UPDATE("/redconfirm/update", "/combine/redconfirm/update"),
    RED_CONFIRM_RESULT_QUERY("/redconfirm/result", "/combine/redconfirm/result"),
    ASYNC_ISSUE_INVOICE_QUERY("/invoice/async/result", "/combine/invoice/async/result");

    private final String requestPath;
    private final String combinePath;

    AllEleInterfaceTypeEnum(String requestPath, String combinePath) {
        this.requestPath = requestPath;
        this.combinePath = combinePath;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public String getCombinePath() {
        return combinePath;
    }
}
