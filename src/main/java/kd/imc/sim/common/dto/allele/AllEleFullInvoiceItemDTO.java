/*
 * Holds one line of a full all-electronic invoice. Every value, including amounts, rate and
 * quantity, is kept as a String. The class has only getters, so the fields are filled from outside
 * this class.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电全量发票明细行
 */
public class AllEleFullInvoiceItemDTO {

    private String goodsName;
    private String unit;
    private String taxRate;
    /**
     * Line amount as text; callers have to parse it before doing any arithmetic.
     */
    private String detailAmount;
    private String taxAmount;
    /**
     * Quantity and unit price are strings and may be empty or null on lines without them.
     */
    private String num;
    private String unitPrice;
    private String goodsCode;
    /**
     * Zero-rate flag kept exactly as received.
     */
    private String zerotaxrateFlag;
    private String specModel;

    public String getGoodsName() {
        return goodsName;
    }

    public String getUnit() {
        return unit;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public String getDetailAmount() {
        return detailAmount;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public String getNum() {
        return num;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public String getZerotaxrateFlag() {
        return zerotaxrateFlag;
    }

    public String getSpecModel() {
        return specModel;
    }
}
