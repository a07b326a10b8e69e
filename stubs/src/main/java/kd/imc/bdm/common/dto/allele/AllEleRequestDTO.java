/*
 * Replacement for the sibling base-data module's request to the tax platform's all-electronic gateway (not
 * available here): the path asked for (or the combined channel's path), the account that logs in, and the
 * batch and order numbers a query names.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * A gateway request.
 */
public class AllEleRequestDTO {

    private String request_path;
    private String combinePatch;
    private String account;
    private boolean historySync;
    private String batchNo;
    private String orderNo;

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public void setCombinePatch(String combinePatch) {
        this.combinePatch = combinePatch;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setHistorySync(boolean historySync) {
        this.historySync = historySync;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }
}
