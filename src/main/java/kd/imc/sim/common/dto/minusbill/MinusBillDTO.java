/*
 * Describes a negative bill waiting to be matched against blue invoices: seller and buyer, invoice
 * type, its lines, the match rule and two invoice id filters. The lines list and the header JSON
 * start non-null. The config and both id collections start null, so a bill never given them
 * carries no rule and no filters.
 */
package kd.imc.sim.common.dto.minusbill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * 负数单：一张待匹配蓝票的负数（匹配）单据，含明细行、匹配规则及匹配范围限制
 */
public class MinusBillDTO {

    private String billNo;
    private String salerTaxNo;
    private String buyerTaxNo;
    private String buyerName;
    private String invoiceType;
    /**
     * 红冲原因（单据侧编码）
     */
    private String redreason;
    private Long orgId;
    private Long mergebillId;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show here.
     */
    private List<MinusBillItemDTO> items = new ArrayList<>();
    /**
     * The rule is null until set.
     */
    private MinusBillMatchConfig config;
    /**
     * 规则配置的表头匹配字段及其取值，匹配时会移除其中的字段，不能为空
     */
    private JSONObject headExtJson = new JSONObject();
    /**
     * 本批次已被其他单据匹配的蓝票id，这些蓝票不再参与匹配
     */
    private Set<Long> matchInvoiceIds;
    /**
     * 指定蓝票时，仅在这些蓝票id内匹配
     */
    private Collection<Long> limitInvoiceIds;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getRedreason() {
        return redreason;
    }

    public void setRedreason(String redreason) {
        this.redreason = redreason;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getMergebillId() {
        return mergebillId;
    }

    public void setMergebillId(Long mergebillId) {
        this.mergebillId = mergebillId;
    }

    public List<MinusBillItemDTO> getItems() {
        return items;
    }

    public void setItems(List<MinusBillItemDTO> items) {
        this.items = items;
    }

    public MinusBillMatchConfig getConfig() {
        return config;
    }

    public void setConfig(MinusBillMatchConfig config) {
        this.config = config;
    }

    /**
     * Returns the live object, so any fields removed from it during matching are gone for later
     * readers of this bill.
     */
    public JSONObject getHeadExtJson() {
        return headExtJson;
    }

    /**
     * Replacing the header JSON with null undoes its non-null default.
     */
    public void setHeadExtJson(JSONObject headExtJson) {
        this.headExtJson = headExtJson;
    }

    public Set<Long> getMatchInvoiceIds() {
        return matchInvoiceIds;
    }

    /**
     * Stores the caller's set itself, so if one set is given to several bills in a batch, they all
     * share the same object.
     */
    public void setMatchInvoiceIds(Set<Long> matchInvoiceIds) {
        this.matchInvoiceIds = matchInvoiceIds;
    }

    public Collection<Long> getLimitInvoiceIds() {
        return limitInvoiceIds;
    }

    /**
     * The collection stays null unless set, and null is a different value from an empty
     * collection.
     */
    public void setLimitInvoiceIds(Collection<Long> limitInvoiceIds) {
        this.limitInvoiceIds = limitInvoiceIds;
    }
}
