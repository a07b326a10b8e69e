/*
 * Rounds unit prices and quantities to the decimal places an invoice allows: 13 for fully
 * electronic invoices and 8 otherwise. calcPriceOrNum divides and getValue rounds an existing
 * value. Both strip trailing zeros and keep whole numbers at scale 0. The tax-inclusive price
 * helpers build on these two, and the convert methods turn BigDecimal price and quantity fields in
 * item lists into plain strings.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 开票单价计算：按发票允许的小数位数计算单价（或数量）
 */
public class PriceHelper {

    /**
     * 数电票单价、数量最多保留的小数位数
     */
    private static final int ALL_E_PRICE_SCALE = 13;

    /**
     * 税控发票单价、数量最多保留的小数位数
     */
    private static final int PRICE_SCALE = 8;

    /**
     * 金额除以数量得到单价（或金额除以单价得到数量），四舍五入到发票允许的小数位数并去掉末尾的0。
     * 例如 100 / 3 在税控发票下为 33.33333333。
     *
     * @param amount     金额
     * @param numOrPrice 数量（或单价），不能为0
     * @param isAllEle   是否数电票
     */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal numOrPrice, boolean isAllEle) {
        // A zero or null divisor is rejected with a business exception, so divide never reaches
        // ArithmeticException.
        if (numOrPrice == null || numOrPrice.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(ResManager.loadKDString("数量或单价为0，无法计算", "PriceHelper_0", "imc-sim-service"));
        }
        // With isAllEle true, 100 / 3 gives 33.3333333333333 at 13 places; a result of 0.50000000
        // at 8 places strips to 0.5.
        BigDecimal value = amount.divide(numOrPrice, isAllEle ? ALL_E_PRICE_SCALE : PRICE_SCALE, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        // 整数去掉末尾0后会变成科学计数（如 2E+2），还原为整数精度
        return value.scale() < 0 ? value.setScale(0) : value;
    }

    /**
     * 单价按发票允许的小数位数四舍五入并去掉末尾的0，例如 113.000000001 在税控发票下为 113
     *
     * @param price    单价
     * @param isAllEle 是否数电票
     */
    public static BigDecimal getValue(BigDecimal price, boolean isAllEle) {
        // Rounding comes before stripping: 113.000000001 becomes 113.00000000 and then 113 at 8
        // places, but stays 113.000000001 at 13 places.
        BigDecimal value = price.setScale(isAllEle ? ALL_E_PRICE_SCALE : PRICE_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        return value.scale() < 0 ? value.setScale(0) : value;
    }

    /**
     * 由不含税单价和税率计算含税单价：单价 ×（1 + 税率），例如 10 在税率 0.13 下为 11.3；单价为空时为0
     *
     * @param unitPrice 不含税单价
     * @param taxRate   税率
     * @param isAllEle  是否数电票
     */
    public static BigDecimal calTaxUnitPrice(BigDecimal unitPrice, BigDecimal taxRate, boolean isAllEle) {
        if (unitPrice == null) {
            return BigDecimal.ZERO;
        }
        // A null tax rate counts as 0, so the price is only rounded; 10 at rate 0.06 gives 10.60,
        // then 10.6.
        return getValue(unitPrice.multiply(BigDecimal.ONE.add(taxRate == null ? BigDecimal.ZERO : taxRate)), isAllEle);
    }


    /**
     * 含税单价：有数量时为含税金额除以数量，否则为不含税单价乘以（1 + 税率）；都没有时为空
     *
     * @param taxRate   税率
     * @param num       数量
     * @param taxAmount 含税金额
     * @param unitPrice 不含税单价
     * @param isAllEle  是否数电票
     */
    public static BigDecimal getTaxUnitPriceByBHS(BigDecimal taxRate, BigDecimal num, BigDecimal taxAmount, BigDecimal unitPrice,
                                                  boolean isAllEle) {
        // Quantity takes precedence over unit price: num 3 with taxAmount 33.9 gives 11.3 whatever
        // unitPrice is.
        if (num != null && num.signum() != 0) {
            return calcPriceOrNum(taxAmount, num, isAllEle);
        }
        if (unitPrice != null && unitPrice.signum() != 0) {
            // Dividing by 1 reuses calcPriceOrNum only for its rounding and zero stripping; a null
            // or zero unit price falls through to null.
            return calcPriceOrNum(unitPrice.multiply(BigDecimal.ONE.add(taxRate == null ? BigDecimal.ZERO : taxRate)), BigDecimal.ONE, isAllEle);
        }
        return null;
    }

    /**
     * 发票明细（items）的单价、数量转为不带多余0的文本，供页面原样显示，例如 11.30000000 为 "11.3"
     */
    public static void convertInvoicePrice2Str(List<Map<String, Object>> invoices) {
        convertItemPrice2Str(invoices, "items");
    }

    /**
     * 单据明细（sim_original_bill_item）的单价、数量转为不带多余0的文本
     */
    public static void convertMapPrice2Str(List<Map<String, Object>> bills) {
        convertItemPrice2Str(bills, "sim_original_bill_item");
    }

    /**
     * 页面提交的发票（JSON）明细的单价、数量转为不带多余0的文本
     */
    @SuppressWarnings("unchecked")
    public static void convertPrice2Str(JSONArray invoices) {
        // JSONArray is a List and its JSONObject elements are Maps, so the double cast lets page
        // JSON take the shared path.
        convertItemPrice2Str((List<Map<String, Object>>) (List<?>) invoices, "items");
    }

    @SuppressWarnings("unchecked")
    private static void convertItemPrice2Str(List<Map<String, Object>> heads, String entry) {
        for (Map<String, Object> head : heads) {
            Object items = head.get(entry);
            // Heads without a list under the entry key, including heads missing the key, are
            // skipped.
            if (!(items instanceof List)) {
                continue;
            }
            for (Map<String, Object> item : (List<Map<String, Object>>) items) {
                for (String field : new String[]{"unitprice", "taxunitprice", "num"}) {
                    // Only BigDecimal values are converted, so strings and other number types stay
                    // as they are; toPlainString keeps 100.00 as "100" rather than 1E+2.
                    if (item.get(field) instanceof BigDecimal) {
                        item.put(field, ((BigDecimal) item.get(field)).stripTrailingZeros().toPlainString());
                    }
                }
            }
        }
    }
}
