/*
 * Replacement for the sibling base-data module's list of the all-electronic tax platform's interfaces (not
 * available here): the request path each request names, and the path of the same request on the combined
 * channel.
 */
package kd.imc.bdm.common.constant.allele;

/**
 * Interfaces of the all-electronic tax platform.
 */
public enum AllEleInterfaceTypeEnum {

    QUERY_INVOICE_RED_PRE("invoice/redpre/query"),
    ASYNC_QUERY_INVOICE_PURPOSE_STATUS_REQ("invoice/purposestatus/async/request"),
    ASYNC_QUERY_INVOICE_PURPOSE_STATUS_RSP("invoice/purposestatus/async/response"),
    RED_CONFIRM_BILL_APPLY("redconfirm/apply"),
    RED_CONFIRM_BILL_UPDATE("redconfirm/update"),
    RED_CONFIRM_RESULT_QUERY("redconfirm/result"),
    ASYNC_ISSUE_INVOICE_QUERY("invoice/async/result"),
    QUERY_INVOICE_BY_ORDERNO("invoice/issue/queryByOrderNo"),
    ISSUE_INVOICE_QUERY("invoice/issue/query"),
    DOWN_FILE("invoice/file/down");

    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public String getCombinePath() {
        return "combine/" + requestPath;
    }
}
