/*
 * Holds one negative-bill matching rule: the issue date window, unit price tolerance and blue
 * invoice order. It also holds switches for which lines may match which, the header and line match
 * fields, and comma-separated whitelists for tax uses and crediting status. Every field has a
 * plain getter and setter. Booleans and ints default to false and 0, and strings and BigDecimals
 * to null. A rule built without setters therefore has every switch off and matches by quantity,
 * because amountStandard is false.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

/**
 * 负数单匹配蓝票的规则配置，由 bdm_match_ori_inv_setting 转换而来
 */
public class MinusBillMatchConfig {

    /**
     * 匹配规则（bdm_match_ori_inv_setting）id
     */
    private Long id;
    /**
     * 开票日期范围起点偏移（月或日，1为当月或当日）
     */
    private int start;
    /**
     * 开票日期范围终点偏移
     */
    private int end;
    /**
     * 日期范围类型：month 按月，其余按日
     */
    private String timeType;
    /**
     * 单价偏差类型：none 不校验单价，percent 按百分比，其余按绝对值
     */
    private String unitPriceAffectType;
    /**
     * 单价允许偏差
     */
    private BigDecimal unitPriceAffect;
    /**
     * 蓝票匹配顺序：timefar、timenear、amountsmall、amountbig
     */
    private String blueOrder;
    /**
     * 数电票是否可匹配税控票
     */
    private boolean matchSkp;
    /**
     * 是否忽略单价
     */
    private boolean ignorePrice;
    /**
     * 销售折让时是否不校验单价
     */
    private boolean discountMatchPrice;
    /**
     * 负数明细行是否可匹配多条蓝票明细
     */
    private boolean matchMultiRow;
    /**
     * 数量起始小数位数
     */
    private int quantityLimit;
    /**
     * 表头匹配字段，逗号分隔
     */
    private String headField;
    /**
     * 明细匹配字段，逗号分隔
     */
    private String itemField;
    /**
     * true 按金额匹配，false 按数量匹配
     */
    private boolean amountStandard;
    /**
     * 销售折让时匹配的蓝票明细金额字段
     */
    private String matchAmountField;
    /**
     * 校验单价时使用的蓝票明细单价字段
     */
    private String matchPriceField;
    /**
     * 可匹配的增值税用途，逗号分隔，-1 表示空值
     */
    private String matchValueAddedTaxuses;
    /**
     * 可匹配的入账状态，逗号分隔，-1 表示空值
     */
    private String matchCreditingStatus;
    /**
     * 可匹配的消费税用途，逗号分隔，-1 表示空值
     */
    private String matchExciseTaxPurposes;
    /**
     * 一条蓝票明细是否可被多个负数明细行匹配
     */
    private boolean blueItemCanMatchMultiRow;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Start and end default to 0 when unset, and 0 is not the value the field notes give for the
     * current period; 1 is.
     */
    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * Only the value month selects months, and the field note gives every other value, null
     * included, the day unit.
     */
    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public String getUnitPriceAffectType() {
        return unitPriceAffectType;
    }

    public void setUnitPriceAffectType(String unitPriceAffectType) {
        this.unitPriceAffectType = unitPriceAffectType;
    }

    /**
     * The tolerance is null until set, whatever the tolerance type.
     */
    public BigDecimal getUnitPriceAffect() {
        return unitPriceAffect;
    }

    public void setUnitPriceAffect(BigDecimal unitPriceAffect) {
        this.unitPriceAffect = unitPriceAffect;
    }

    /**
     * The order is stored as a plain string such as timenear, and no check here limits it to the
     * four listed values.
     */
    public String getBlueOrder() {
        return blueOrder;
    }

    public void setBlueOrder(String blueOrder) {
        this.blueOrder = blueOrder;
    }

    public boolean getMatchSkp() {
        return matchSkp;
    }

    public void setMatchSkp(boolean matchSkp) {
        this.matchSkp = matchSkp;
    }

    public boolean getIgnorePrice() {
        return ignorePrice;
    }

    public void setIgnorePrice(boolean ignorePrice) {
        this.ignorePrice = ignorePrice;
    }

    public boolean getDiscountMatchPrice() {
        return discountMatchPrice;
    }

    public void setDiscountMatchPrice(boolean discountMatchPrice) {
        this.discountMatchPrice = discountMatchPrice;
    }

    /**
     * This lets one negative line use several blue lines, while blueItemCanMatchMultiRow lets one
     * blue line serve several negative lines.
     */
    public boolean getMatchMultiRow() {
        return matchMultiRow;
    }

    public void setMatchMultiRow(boolean matchMultiRow) {
        this.matchMultiRow = matchMultiRow;
    }

    /**
     * The value is an int with no range check here, and it defaults to 0.
     */
    public int getQuantityLimit() {
        return quantityLimit;
    }

    public void setQuantityLimit(int quantityLimit) {
        this.quantityLimit = quantityLimit;
    }

    /**
     * Header and line fields are single comma-separated strings, so for example amount,tax names
     * two fields; splitting them is left to callers.
     */
    public String getHeadField() {
        return headField;
    }

    public void setHeadField(String headField) {
        this.headField = headField;
    }

    public String getItemField() {
        return itemField;
    }

    public void setItemField(String itemField) {
        this.itemField = itemField;
    }

    /**
     * This decides what MinusBillItemDTO.matchAmountOrNum and QueryInvoiceDTO's remaining value
     * measure: amounts when true, quantities when false.
     */
    public boolean getAmountStandard() {
        return amountStandard;
    }

    public void setAmountStandard(boolean amountStandard) {
        this.amountStandard = amountStandard;
    }

    public String getMatchAmountField() {
        return matchAmountField;
    }

    public void setMatchAmountField(String matchAmountField) {
        this.matchAmountField = matchAmountField;
    }

    public String getMatchPriceField() {
        return matchPriceField;
    }

    public void setMatchPriceField(String matchPriceField) {
        this.matchPriceField = matchPriceField;
    }

    /**
     * In these whitelists the token -1 stands for an empty value, so 01,-1 admits the value 01 and
     * blank entries alike.
     */
    public String getMatchValueAddedTaxuses() {
        return matchValueAddedTaxuses;
    }

    public void setMatchValueAddedTaxuses(String matchValueAddedTaxuses) {
        this.matchValueAddedTaxuses = matchValueAddedTaxuses;
    }

    public String getMatchCreditingStatus() {
        return matchCreditingStatus;
    }

    public void setMatchCreditingStatus(String matchCreditingStatus) {
        this.matchCreditingStatus = matchCreditingStatus;
    }

    public String getMatchExciseTaxPurposes() {
        return matchExciseTaxPurposes;
    }

    public void setMatchExciseTaxPurposes(String matchExciseTaxPurposes) {
        this.matchExciseTaxPurposes = matchExciseTaxPurposes;
    }

    /**
     * The flag defaults to false, so without a setter call no blue line is marked for sharing
     * across negative lines.
     */
    public boolean getBlueItemCanMatchMultiRow() {
        return blueItemCanMatchMultiRow;
    }

    public void setBlueItemCanMatchMultiRow(boolean blueItemCanMatchMultiRow) {
        this.blueItemCanMatchMultiRow = blueItemCanMatchMultiRow;
    }
}
