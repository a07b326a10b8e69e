/*
 * Replacement for the sibling base-data module's list of the all-electronic tax platform's interfaces (not
 * available here): the request path each request names.
 */
package kd.imc.bdm.common.constant.allele;

/**
 * Interfaces of the all-electronic tax platform.
 */
public enum AllEleInterfaceTypeEnum {

    QUERY_INVOICE_RED_PRE("invoice/redpre/query"),
    ASYNC_QUERY_INVOICE_PURPOSE_STATUS_REQ("invoice/purposestatus/async/request"),
    ASYNC_QUERY_INVOICE_PURPOSE_STATUS_RSP("invoice/purposestatus/async/response");

    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }
}
