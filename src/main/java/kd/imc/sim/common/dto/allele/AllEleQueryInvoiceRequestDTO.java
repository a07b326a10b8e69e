/*
 * Builds a query for the issue result of an all-electronic invoice, keyed by serial number and
 * account, on top of the shared request fields.
 */
package kd.imc.sim.common.dto.allele;

import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;

/**
 * 数电发票开具结果查询请求：按开票流水号查询
 */
public class AllEleQueryInvoiceRequestDTO extends AllEleRequestDTO {

    /**
     * Write-only here: the class has setters but no getters for its own fields.
     */
    private String serialNo;

    private String account;

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
