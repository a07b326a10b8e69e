/*
 * Holds an all-electronic issue or red-confirmation request: seller and buyer, original invoice,
 * amounts, red reason and line items.
 */
package kd.imc.sim.common.dto.allele.issue;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;

/**
 * 数电开票（申请红字确认单）请求：字段按单据（发票、红字确认单）上的字段命名，由单据转换得到
 */
public class AllEleIssueRequestDTO extends AllEleRequestDTO {

    /**
     * Defaults to false, and the only accessor in the class is its setter.
     */
    private boolean justQuery;
    private String salerTaxNo;
    private String salerName;
    private String buyerTaxNo;
    private String buyerName;
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    /**
     * Amount before tax and total tax, kept as BigDecimal.
     */
    private BigDecimal invoiceAmount;
    private BigDecimal totalTax;
    /**
     * Red-reversal reason code as a string; this class does not check which code set is used.
     */
    private String redReason;
    private String applicant;
    private String specialType;
    private List<AllEleIssueItemDTO> items;

    /**
     * The only accessor in the class; the other fields have no setter or getter here.
     */
    public void setJustQuery(boolean justQuery) {
        this.justQuery = justQuery;
    }
}
