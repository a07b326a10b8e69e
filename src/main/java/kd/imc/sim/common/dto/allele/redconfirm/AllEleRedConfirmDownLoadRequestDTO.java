/*
 * Holds the query conditions for downloading red confirmation bills. Only identity has a setter.
 * Every other field can only be read here and keeps its default of null or false unless it is
 * written by reflection.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 下载红字确认单的参数：身份（0销方、1购方）、对方、状态、录入日期、原蓝票、确认单编号、分页、组织及更新方式
 */
public class AllEleRedConfirmDownLoadRequestDTO {

    private String identity;
    /**
     * This is primitive, so it reads false whenever it is not written.
     */
    private boolean fromAutoBusiness;
    private String otherSideName;
    private String otherSideTaxNo;
    private String redConfirmBillStatus;
    private String startDate;
    private String endDate;
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String redConfirmBillNo;
    /**
     * Page and page size are boxed and may be null, so unboxing them to int without a check throws
     * NullPointerException.
     */
    private Integer page;
    private Integer pageSize;
    private Long orgId;
    /**
     * This is a boxed flag, so null is a third state distinct from false, and getOnlyUpdate passes
     * that null on to callers.
     */
    private Boolean onlyUpdate;
    private String salerTaxNo;
    private boolean updateHead;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public boolean isFromAutoBusiness() {
        return fromAutoBusiness;
    }

    public String getOtherSideName() {
        return otherSideName;
    }

    public String getOtherSideTaxNo() {
        return otherSideTaxNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Boolean getOnlyUpdate() {
        return onlyUpdate;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    /**
     * Returns the primitive field boxed, so unlike getOnlyUpdate this never yields null.
     */
    public Boolean getUpdateHead() {
        return updateHead;
    }
}
