/*
 * Recalculates tax, deduction and unit prices for bill detail rows during split and merge.
 * getDeduction picks the deduction that getTaxDeviation passes to TaxCalcUtil.calTax. calcPrice
 * rewrites a row's unit prices from its remaining amount, tax and quantity. calcBillTax refines a
 * bill tax figure by repeated recalculation, with a retry limit and a one-shot fallback.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

public class BillCalcMethod {

    /**
     * 获取税额偏差
     */
    public static BigDecimal getTaxDeviation(DynamicObject tObj,DynamicObject item,BigDecimal taxAmount,BigDecimal tax){
        return tax.subtract( TaxCalcUtil.calTax(taxAmount.subtract(tax),getDeduction(tObj,item),item.getString("taxrate"), false, 6));
    }

    /**
     * A nonzero row-level itemdeduction overrides the header deduction. For example, a header
     * value of 50 with a row value of 0 gives 50, and a row value of 20 gives 20.
     */
    public static BigDecimal getDeduction(DynamicObject tObj,DynamicObject item){
        BigDecimal deduction = tObj.getBigDecimal("deduction");
        if( item.getBigDecimal("itemdeduction").compareTo(BigDecimal.ZERO)!=0){
            deduction=item.getBigDecimal("itemdeduction");
        }
        return deduction;
    }

    /**
     * 明细行重新计算单价和含税单价
     */
    public static void calcPrice(DynamicObject item,boolean isAllEle){
        BigDecimal num = item.getBigDecimal("remainvalidnum");
        // Without a remaining quantity no price can be derived, so both prices are zeroed and the
        // size checks are skipped.
        if( MathUtils.isNullOrZero(num)){
            item.set("taxunitprice",BigDecimal.ZERO);
            item.set("unitprice",BigDecimal.ZERO);
            return;
        }
        BigDecimal unitPrice = item.getBigDecimal("unitprice");
        // Counts characters of the plain form without trailing zeros, including any sign and
        // decimal point. For example, 12.3400 becomes "12.34", which is 5 characters.
        int unitPriceLength = unitPrice.stripTrailingZeros().toPlainString().length();
        // Unit price is checked against the amount excluding tax, which is the remaining amount
        // minus the remaining tax.
        BigDecimal amount = item.getBigDecimal("remainvalidamount").subtract(item.getBigDecimal("remainvalidtax"));
        int priceMaxLength = 16;
        if (isAllEle) {
            priceMaxLength = 25;
        }
        // The price is recomputed when the product check against the amount with tolerance DIFF_01
        // returns true, or when the price text is too long. For example, num 3 × price 33.33 =
        // 99.99 against an amount of 100 leads to calcPriceOrNum(100, 3, isAllEle).
        if ( BigDecimalUtil.compare(BigDecimalUtil.multiply(num,unitPrice), amount, InvoiceConstant.DIFF_01)
                ||unitPriceLength > priceMaxLength) {
            item.set("unitprice",PriceHelper.calcPriceOrNum(amount,num,isAllEle));
        }

        BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
        int taxUnitPriceLength = taxUnitPrice.stripTrailingZeros().toPlainString().length();

        // Same rule for the tax-inclusive unit price, but measured against the full remaining
        // amount including tax.
        if ( BigDecimalUtil.compare(BigDecimalUtil.multiply(num,taxUnitPrice), item.getBigDecimal("remainvalidamount"),
                InvoiceConstant.DIFF_01) ||taxUnitPriceLength > priceMaxLength) {
            item.set("taxunitprice",PriceHelper.calcPriceOrNum(item.getBigDecimal("remainvalidamount"),num,isAllEle));
        }
    }


    /**
     * 计算总税 根据税率差额计算
     */
    @Deprecated
    public static BigDecimal calcBillTax(BigDecimal itemTaxAmount, BigDecimal tax, BigDecimal deduction, String taxRate, int calcCount) {
        return  calcBillTax(itemTaxAmount, tax, deduction, taxRate, calcCount,InvoiceConstant.DIFFF_06);
    }

    /**
     * Each pass taxes itemTaxAmount minus the current tax guess at scale 2, then taxes
     * itemTaxAmount minus that result at scale 6. When the compare check with singleDiff returns
     * true, it recurses with the new figure as the guess. Once calcCount exceeds 5, it returns a
     * single calTax call on the whole amount with the boolean flag set to true.
     */
    static BigDecimal calcBillTax( BigDecimal itemTaxAmount, BigDecimal tax, BigDecimal deduction, String taxRate, int calcCount,BigDecimal singleDiff ) {
        if (calcCount > 5) {
            return TaxCalcUtil.calTax(itemTaxAmount, deduction,taxRate, true, 2);
        }
        BigDecimal calcTax = TaxCalcUtil.calTax(itemTaxAmount.subtract(tax), deduction,taxRate,false, 2);
        BigDecimal calcTaxRepeat = TaxCalcUtil.calTax(itemTaxAmount.subtract(calcTax),deduction, taxRate, false,6);
        if (BigDecimalUtil.compare(calcTaxRepeat , calcTax, singleDiff)) {
            return calcBillTax(itemTaxAmount, calcTax, deduction, taxRate, calcCount + 1,singleDiff);
        }
        return calcTax;
    }

}
