/*
 * Keeps the numeric fields of a red confirmation bill's invoice lines consistent while the user
 * edits them on the add form. Each edit handler runs its recalculation for one row inside the
 * model's beginInit/endInit bracket. It then refreshes the touched row fields through updateField
 * and recomputes the header totals through countHeadAmount. Quantities and amounts on a red line
 * are kept zero or negative, while unit prices stay positive. Quantity and amount edits are
 * checked against the remaining red-reversible quantity or amount of the linked original invoice
 * line, loaded from sim_vatinvoice. The goods selection handler reuses the unit-price and
 * tax-inclusive-unit-price handlers to fill in a whole row.
 */
package kd.imc.sim.formplugin.redconfirm.control;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;

/**
 * 红字确认单新增界面 控制类
 */
public class RedConfirmBillAddControl {



    /**
     * 处理编辑【单张明细数量】字段值修改
     * param：index 编辑行索引
     */
    public static void editNum(AbstractFormPlugin plugin, int editIndex, BigDecimal newNum, BigDecimal oldValue) {
        // The model is put into init mode before any setValue so that the recalculated values are
        // written without firing the form's change handlers again; the matching endInit sits in
        // the finally block, so it also runs on every early return below.
        plugin.getView().getModel().beginInit();
        IFormView view = plugin.getView();

        try {
            Object applicant = view.getModel().getValue("applicant");
            // When the applicant is the seller, the later branches leave unit prices as they are
            // and only amounts and tax are recalculated (see the saleApplicant checks further
            // down).
            boolean saleApplicant = RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant);

            //含税单价 明细数量、含税金额影响单价
            BigDecimal taxUnitPrice = (BigDecimal)view.getModel().getValue("taxunitprice",editIndex);
            BigDecimal unitPrice = (BigDecimal) view.getModel().getValue("unitprice", editIndex);
            Object hsbz = view.getModel().getValue("hsbz");

            // 明细数量必须小于0
            if(!BigDecimalUtil.lessZero(newNum)){
                plugin.getView().showTipNotification(ResManager.loadKDString("红字确认单数量不能大于或者等于0", "RedConfirmBillAddControl_0",
                        "imc-sim-service", new Object[0]), 3000);
                view.getModel().setValue("num",oldValue,editIndex);
                return;
            }
            // 比较与原票明细可红冲数量
            QFilter qFilter =  new QFilter("items.id", "=" , view.getModel().getValue("originalinvoiceitemid"));
            // Loads the original invoice that owns the linked line, fetching only the remaining
            // red-reversible quantity of its items; the loop below then picks the item whose
            // primary key equals the linked line id.
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "items.itemremainrednum", qFilter.toArray());
            // 判断可红冲数量是否足够
            if (blueInvoice != null) {
                DynamicObjectCollection items = blueInvoice.getDynamicObjectCollection("items");
                for(DynamicObject item : items){
                    if(item.getPkValue().equals(view.getModel().getValue("originalinvoiceitemid"))){
                        BigDecimal itemremainrednum = item.getBigDecimal("itemremainrednum");
                        // The new negative quantity may use up at most the remaining quantity:
                        // with 5 remaining, -5 gives 0 and passes, while -6 gives -1 and is
                        // rejected with the old value restored.
                        if ((itemremainrednum.add(newNum)).compareTo(BigDecimal.ZERO) < 0) {
                            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行红字确认单数量不能大于原蓝票明细剩余可红冲数量%s", "RedConfirmBillAddControl_8",
                                    "imc-sim-service", new Object[0]), (editIndex + 1), itemremainrednum.stripTrailingZeros()), 5000);
                            view.getModel().setValue("num", oldValue, editIndex);
                            return;
                        }
                    }
                }
            }
            BigDecimal itemTaxAmount = BigDecimal.ZERO;
            BigDecimal itemAmount = BigDecimal.ZERO;
            BigDecimal itemAmountNotUp = BigDecimal.ZERO;
            String zzstsgl;
            // The bill's tax-inclusive flag chooses the driver: "1" drives from the tax-inclusive
            // unit price and tax-inclusive amount, anything else drives from the unit price and
            // amount.
            if("1".equals(hsbz)){
                // With no tax-inclusive unit price there is nothing to multiply, so the existing
                // amounts are kept and the prices are derived back from them with the new quantity
                // instead.
                if(BigDecimalUtil.compareZero(taxUnitPrice)){
                    itemTaxAmount = (BigDecimal)view.getModel().getValue("taxamount", editIndex);
                    itemAmount = (BigDecimal) view.getModel().getValue("amount",editIndex);
                    // 单价为0时，根据金额和数量反算单价
                    if (!BigDecimalUtil.compareZero(itemTaxAmount)) {
                        taxUnitPrice = PriceHelper.calcPriceOrNum(itemTaxAmount, newNum, true);
                        view.getModel().setValue("taxunitprice", taxUnitPrice, editIndex);
                    }
                    if (!BigDecimalUtil.compareZero(itemAmount)) {
                        unitPrice = PriceHelper.calcPriceOrNum(itemAmount, newNum, true);
                        view.getModel().setValue("unitprice", unitPrice, editIndex);
                    }
                }else {
                    //计算
                    taxUnitPrice = (BigDecimal)view.getModel().getValue("taxunitprice");
                    unitPrice = (BigDecimal) view.getModel().getValue("unitprice");
                    // Example: a tax-inclusive unit price of 11.3 and a quantity of -3 give a
                    // tax-inclusive amount of -33.90, rounded half-up to cents.
                    itemTaxAmount = taxUnitPrice.multiply(newNum).setScale(2,RoundingMode.HALF_UP);
                    view.getModel().setValue("taxamount",itemTaxAmount,editIndex);
                    //计算明细金额
                    if (!BigDecimalUtil.compareZero(unitPrice)) {
                        itemAmount = unitPrice.multiply(newNum).setScale(2, RoundingMode.HALF_UP);
                        view.getModel().setValue("amount", itemAmount, editIndex);
                    }
                }
            }else {
                // Mirror of the tax-inclusive branch: with a zero unit price the amounts stay and
                // both prices are derived from them with the new quantity.
                if(BigDecimalUtil.compareZero(unitPrice)){
                    itemTaxAmount = (BigDecimal)view.getModel().getValue("taxamount", editIndex);
                    itemAmount = (BigDecimal) view.getModel().getValue("amount",editIndex);
                    // 单价为0时，根据金额和数量反算单价
                    if (!BigDecimalUtil.compareZero(itemTaxAmount)) {
                        taxUnitPrice = PriceHelper.calcPriceOrNum(itemTaxAmount, newNum, true);
                        view.getModel().setValue("taxunitprice", taxUnitPrice, editIndex);
                    }
                    if (!BigDecimalUtil.compareZero(itemAmount)) {
                        unitPrice = PriceHelper.calcPriceOrNum(itemAmount, newNum, true);
                        view.getModel().setValue("unitprice", unitPrice, editIndex);
                    }
                }else {
                    //计算
                    unitPrice = (BigDecimal) view.getModel().getValue("unitprice");
                    //计算明细金额和税额 2位
                    itemAmountNotUp = unitPrice.multiply(newNum).setScale(13, RoundingMode.HALF_UP);
                    itemAmount = unitPrice.multiply(newNum).setScale(2, RoundingMode.HALF_UP);
                    view.getModel().setValue("amount",itemAmount,editIndex);

                    String taxRate = (String)view.getModel().getValue("taxrate");
                    String revenueCode = (String)view.getModel().getValue("goodscode");
                    if (StringUtils.isNotBlank(taxRate)) {
                        zzstsgl =(String)view.getModel().getValue("zzstsgl",editIndex);
                        BigDecimal tax;
                        // The 1.5% rate combined with this zzstsgl value routes the tax to
                        // ReduceOnePoint5Helper with the goods tax code; every other rate is taxed
                        // as amount × rate rounded to cents.
                        if (new BigDecimal("0.015").compareTo(new BigDecimal(taxRate)) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl)) {
                            tax = ReduceOnePoint5Helper.getTaxAmountBHS(itemAmountNotUp,new BigDecimal(taxRate),revenueCode);
                        }else {
                            tax = itemAmountNotUp.multiply(new BigDecimal(taxRate)).setScale(2,RoundingMode.HALF_UP);
                        }
                        // Example: unit price 10, quantity -3 and rate 0.13 give amount -30.00,
                        // tax -3.90 and tax-inclusive amount -33.90; for a non-seller applicant
                        // the tax-inclusive unit price becomes 10 × 1.13 passed through
                        // PriceHelper.getValue.
                        itemTaxAmount = itemAmount.add(tax);
                        if(!saleApplicant){
                            taxUnitPrice = PriceHelper.getValue(unitPrice.multiply(BigDecimal.ONE.add(new BigDecimal(taxRate))), true);
                            view.getModel().setValue("taxunitprice",taxUnitPrice,editIndex);
                        }
                        view.getModel().setValue("taxamount",itemTaxAmount,editIndex);
                        view.getModel().setValue("tax",tax,editIndex);
                    }
                }
            }
            // A second pass with the row's tax rate reconciles tax, amount and tax-inclusive
            // amount, whichever branch above produced them; it is skipped entirely when the row
            // has no tax rate.
            String taxRate = (String)view.getModel().getValue("taxrate", editIndex);
            if(StringUtils.isNotBlank(taxRate)){
                BigDecimal tax = BigDecimal.ZERO;
                // 计算税额
                // 含税金额与明细金额均不为0时，税额为二者差值
                if (!BigDecimalUtil.compareZero(itemTaxAmount) && !BigDecimalUtil.compareZero(itemAmount)) {
                    tax = itemTaxAmount.subtract(itemAmount);
                }
                // 明细金额不为空且不为0、含税金额为0时，计算含税金额
                if (null != itemAmount && !BigDecimalUtil.compareZero(itemAmount) && BigDecimalUtil.compareZero(itemTaxAmount)){
                    String revenueCode = (String)view.getModel().getValue("goodscode");
                    zzstsgl =(String)view.getModel().getValue("zzstsgl",editIndex);
                    if (new BigDecimal("0.015").compareTo(new BigDecimal(taxRate)) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl)) {
                        tax = ReduceOnePoint5Helper.getTaxAmountBHS(itemAmountNotUp,new BigDecimal(taxRate),revenueCode);
                    }else {
                        tax = itemAmountNotUp.multiply(new BigDecimal(taxRate)).setScale(2,RoundingMode.HALF_UP);
                    }
                    itemTaxAmount = tax.add(itemAmount);
                    view.getModel().setValue("taxamount",itemTaxAmount, editIndex);
                    if(!saleApplicant){
                        taxUnitPrice = PriceHelper.calcPriceOrNum(itemTaxAmount,newNum, true);
                        view.getModel().setValue("taxunitprice", taxUnitPrice, editIndex);
                    }
                }
                // 当明细金额为0，同时含税金额不为0，则重新计算单价
                if (BigDecimalUtil.compareZero(itemAmount) && !BigDecimalUtil.compareZero(itemTaxAmount)) {
                    itemAmount = itemTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)), 2, RoundingMode.HALF_UP);
                    tax = itemTaxAmount.subtract(itemAmount);
                    view.getModel().setValue("amount",itemAmount, editIndex);
                    if(!saleApplicant){
                        unitPrice = PriceHelper.calcPriceOrNum(itemAmount,newNum, true);
                        view.getModel().setValue("unitprice", unitPrice, editIndex);
                    }
                }
                view.getModel().setValue("tax", tax, editIndex);
            }
        } finally {
            // Ending init here rather than at each return keeps the model consistent even when a
            // validation fails or a lookup throws; the refresh and header totals that follow run
            // only when the body completes.
            view.getModel().endInit();
        }
        // 更新界面字段
        updateField(plugin, editIndex,null);
        // 更新表头金额
        countHeadAmount(plugin);
    }

    /**
     * 处理编辑【单张明细金额】字段值修改
     * param：index 编辑行索引
     */
    public static void editAmount(AbstractFormPlugin plugin, int editIndex, BigDecimal newAmount, BigDecimal oldAmount) {
        IFormView view = plugin.getView();
        // The amount handler recalculates quantity, tax and tax-inclusive amount from a new
        // amount, using the same init-mode bracket as the quantity handler.
        view.getModel().beginInit();
        try {
            // 金额等于0 清空单张发票明细数据
            if (BigDecimalUtil.compareZero(newAmount)) {
                view.getModel().setValue("num", BigDecimal.ZERO, editIndex);
                view.getModel().setValue("tax", BigDecimal.ZERO, editIndex);
                view.getModel().setValue("taxamount", BigDecimal.ZERO, editIndex);
                return;
            }
            // 明细金额不能大于0
            if (BigDecimalUtil.greaterZero(newAmount)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("红字确认单明细金额不能大于0", "RedConfirmBillAddControl_1",
                        "imc-sim-service", new Object[0]), 3000);
                view.getModel().setValue("amount", oldAmount, editIndex);
                return;
            }
            // 比较与原票明细可红冲金额
            QFilter qFilter =  new QFilter("items.id", "=" , view.getModel().getValue("originalinvoiceitemid"));
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "items.itemremainredamount", qFilter.toArray());
            // 判断可红冲金额是否足够
            if (blueInvoice != null) {
                DynamicObjectCollection items = blueInvoice.getDynamicObjectCollection("items");
                for(DynamicObject item : items){
                    if(item.getPkValue().equals(view.getModel().getValue("originalinvoiceitemid"))){
                        BigDecimal itemRemainAmount = item.getBigDecimal("itemremainredamount");
                        // Same rule as for quantity: with 100.00 remaining, an amount of -100.00
                        // passes and -100.01 is rejected, and the message shows the remaining
                        // amount without trailing zeros.
                        if ((itemRemainAmount.add(newAmount)).compareTo(BigDecimal.ZERO) < 0) {
                            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行红字确认单明细金额不能大于原蓝票明细剩余可红冲金额%s", "RedConfirmBillAddControl_7",
                                    "imc-sim-service", new Object[0]), (editIndex + 1), itemRemainAmount.stripTrailingZeros().toPlainString()), 5000);
                            view.getModel().setValue("amount", oldAmount, editIndex);
                            return;
                        }
                    }
                }
            }
            BigDecimal unitPrice = (BigDecimal) view.getModel().getValue("unitprice", editIndex);
            // 单价不为0 改变明细数量
            if (!BigDecimalUtil.compareZero(unitPrice)) {
                BigDecimal num = PriceHelper.calcPriceOrNum(newAmount, unitPrice, true);
                view.getModel().setValue("num", num, editIndex);
            }
            String taxRate = (String)view.getModel().getValue("taxrate", editIndex);
            // 判断调整税额小项金额
            if(StringUtils.isNotBlank(taxRate)){
                //根据明细金额和税率计算税额、含税金额
                String revenueCode = (String)view.getModel().getValue("goodscode");
                String zzstsgl = (String)view.getModel().getValue("zzstsgl",editIndex);
                BigDecimal tax;
                // 当税率为1.5%且特定业务类型为是时，按减按1.5%规则计算税额
                if (new BigDecimal("0.015").compareTo(new BigDecimal(taxRate)) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl)) {
                    tax = ReduceOnePoint5Helper.getTaxAmountBHS(newAmount,new BigDecimal(taxRate),revenueCode);
                } else {
                    tax = newAmount.multiply(new BigDecimal(taxRate)).setScale(2, RoundingMode.HALF_UP);
                }
                // Example: amount -100.00 at rate 0.06 gives tax -6.00 and tax-inclusive amount
                // -106.00; with a blank tax rate neither tax field is touched.
                BigDecimal itemTaxAmount = newAmount.add(tax);
                view.getModel().setValue("tax", tax, editIndex);
                view.getModel().setValue("taxamount", itemTaxAmount, editIndex);
            }
        } finally {
            view.getModel().endInit();
        }
        // 更新界面字段
        updateField(plugin, editIndex,null);
        // 更新表头金额
        countHeadAmount(plugin);
    }

    /**
     * 处理编辑【明细单价】字段值修改
     * param：index 编辑行索引
     */
    public static void editUnitPrice(AbstractFormPlugin plugin, int editIndex, BigDecimal newUnitPrice, BigDecimal oldUnitPrice) {
        IFormView view = plugin.getView();
        // The unit-price handler recalculates the row from a new unit price; unlike quantities and
        // amounts, unit prices must not be negative.
        view.getModel().beginInit();
        try {
            // 单价等于0 清空含税单价 设置数量为0
            if (BigDecimalUtil.compareZero(newUnitPrice)) {
                view.getModel().setValue("taxunitprice",BigDecimal.ZERO, editIndex);
                view.getModel().setValue("num", BigDecimal.ZERO, editIndex);
                return;
            }
            // 判断输入单价小于0 返回原单价
            if (BigDecimalUtil.lessZero(newUnitPrice)) {
                // A negative unit price is rejected with a tip and the previous unit price is
                // restored.
                plugin.getView().showTipNotification(ResManager.loadKDString("明细单价不能小于0", "RedConfirmBillAddControl_2",
                        "imc-sim-service", new Object[0]), 3000);
                view.getModel().setValue("unitprice", oldUnitPrice, editIndex);
                return;
            }
            // When a quantity exists, the amount is recomputed from price × quantity. Example:
            // price 10 and quantity -3 give amount -30.00, tax at 0.13 of -3.90, tax-inclusive
            // amount -33.90, and the tax-inclusive unit price is derived from -33.90 and -3.
            BigDecimal num = (BigDecimal) view.getModel().getValue("num", editIndex);
            String taxRate = (String)view.getModel().getValue("taxrate", editIndex);
            // 明细数量不为0，改变含税单价、含税金额、税额
            if (!BigDecimalUtil.compareZero(num)) {
                // 计算明细金额
                BigDecimal itemAmount = newUnitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);
                view.getModel().setValue("amount", itemAmount, editIndex);
                if(StringUtils.isNotBlank(taxRate)){
                    //计算税金额
                    BigDecimal itemTax = itemAmount.multiply(new BigDecimal(taxRate)).setScale(2, RoundingMode.HALF_UP);
                    //计算含税总金额
                    BigDecimal itemTaxAmount =  itemTax.add(itemAmount);
                    //计算含税单价
                    BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(itemTaxAmount, num, true);

                    view.getModel().setValue("taxunitprice", taxUnitPrice, editIndex);
                    view.getModel().setValue("taxamount", itemTaxAmount, editIndex);
                    view.getModel().setValue("tax", itemTax, editIndex);
                }
            } else {
                // 明细数量为0，根据明细金额改变数量
                BigDecimal itemAmount = (BigDecimal) view.getModel().getValue("amount", editIndex);
                // 明细金额不为0时，重新计算明细数量
                if (!BigDecimalUtil.compareZero(itemAmount)) {
                    // With no quantity yet, the quantity is derived from the existing amount and
                    // the new price, so a row that had only an amount gets its quantity filled in.
                    num = UnitPriceHelper.calcNum(itemAmount, newUnitPrice);
                    view.getModel().setValue("num", num, editIndex);
                }
            }
        } finally {
            view.getModel().endInit();
        }
        // 更新界面字段
        updateField(plugin, editIndex,null);
        // 更新表头金额
        countHeadAmount(plugin);
    }

    /**
     * 更新字段
     */
    public static void updateField(AbstractFormPlugin plugin, int editIndex,Set<String> fields) {
        // A null set is replaced by a new one. A set supplied by the caller has the standard row
        // fields added to it in place, and because it is a set the duplicate unitprice entry is
        // refreshed only once.
        if(null == fields){
            fields = new HashSet<>();
        }
        Collections.addAll(fields,
                new String[]{"tax", "unitprice", "amount", "taxamount", "taxunitprice", "unitprice","num"});
        for (String field : fields) {
            // Each listed field is redrawn only for the given row index.
            plugin.getView().updateView(field, editIndex);
        }
    }

    /**
     * 计算表头金额和税额总计
     */
    public static void countHeadAmount(AbstractFormPlugin plugin) {
        // The header totals are rebuilt from scratch by summing every row, rather than adjusted by
        // the change to one row, so any number of edited rows is reflected.
        IFormView view = plugin.getView();
        view.getModel().beginInit();
        DynamicObjectCollection itemList = view.getModel().getEntryEntity("items");
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        // Without an items entry the header fields are left unchanged, though the init bracket is
        // still closed and the header fields are still refreshed.
        if(null != itemList){
            for (DynamicObject item : itemList) {
                // Row amount, tax and tax-inclusive amount map to invoiceamount, totaltax and
                // totalamount; e.g. rows of -30.00 and -70.00 give an invoiceamount of -100.00.
                invoiceAmount= invoiceAmount.add(item.getBigDecimal("amount")) ;
                totalTax = totalTax.add(item.getBigDecimal("tax"));
                totalAmount = totalAmount.add(item.getBigDecimal("taxamount"));
            }
            view.getModel().setValue("totaltax", totalTax);
            view.getModel().setValue("totalamount", totalAmount);
            view.getModel().setValue("invoiceamount",invoiceAmount);
        }

        // The view refresh comes after endInit so that the summed values written in init mode are
        // shown.
        view.getModel().endInit();
        plugin.getView().updateView("totaltax");
        plugin.getView().updateView("totalamount");
        plugin.getView().updateView("invoiceamount");
    }

    /**
     * 修改税率字段重新计算税额，含税金额
     */
    public static void editTaxRate(AbstractFormPlugin plugin, int editIndex, String taxRate) {
        IFormView view = plugin.getView();
        // The tax-rate handler reapplies a new tax rate to the row, keeping the side the bill is
        // driven from and recomputing the other side.
        view.getModel().beginInit();
        try {
            // 当税率为空时返回
            if (StringUtils.isBlank(taxRate)) {
                // A blank rate changes nothing; the return still passes through the finally block,
                // so init mode is closed.
                return;
            }

            // A tax-inclusive bill keeps the tax-inclusive amount fixed and re-splits it into
            // amount and tax; otherwise the amount is kept and the tax-inclusive amount is
            // rebuilt.
            String hsbz = (String) view.getModel().getValue("hsbz");
            //含税标志为是时，需要根据含税金额、税率重新计算明细金额、税额
            if ("1".equals(hsbz)){
                BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", editIndex);
                // A row without a tax-inclusive amount has nothing to split, so the method leaves
                // before refreshing.
                if (BigDecimalUtil.compareZero(taxAmount)) {
                    return;
                }
                // Example: a tax-inclusive amount of -113.00 at rate 0.13 gives amount -100.00 and
                // tax -13.00; the tax is the remainder, so amount plus tax always equals the kept
                // total.
                BigDecimal itemAmount = taxAmount.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)), 2, RoundingMode.HALF_UP);
                view.getModel().setValue("amount", itemAmount, editIndex);

                BigDecimal itemTax = taxAmount.subtract(itemAmount);
                view.getModel().setValue("tax", itemTax , editIndex);
                BigDecimal num = (BigDecimal) view.getModel().getValue("num", editIndex);
                //计算明细单价
                if (!BigDecimalUtil.compareZero(num)){
                    BigDecimal unitPrice = PriceHelper.calcPriceOrNum(itemAmount, num, true);
                    view.getModel().setValue("unitprice",unitPrice,editIndex);
                }
            }else {
                //含税标志为否，明细金额不等于0时，需要根据明细金额、税率重新计算含税金额、税额
                BigDecimal itemAmount = (BigDecimal) view.getModel().getValue("amount", editIndex);
                if (!BigDecimalUtil.compareZero(itemAmount)) {
                    // 计算税额
                    BigDecimal itemTax = itemAmount.multiply(new BigDecimal(taxRate)).setScale(2, RoundingMode.HALF_UP);
                    // 根据税率重新计算含税金额
                    BigDecimal taxAmount = itemTax.add(itemAmount);
                    view.getModel().setValue("taxamount", taxAmount, editIndex);
                    view.getModel().setValue("tax", itemTax, editIndex);
                    BigDecimal num = (BigDecimal) view.getModel().getValue("num", editIndex);
                    if (!BigDecimalUtil.compareZero(num)){
                        BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, true);
                        view.getModel().setValue("taxunitprice",taxUnitPrice,editIndex);
                    }
                } else {
                    // A row with zero amount is left untouched and no refresh or header recount
                    // happens.
                    return;
                }
            }
        } finally {
            view.getModel().endInit();
        }
        // 更新界面字段
        updateField(plugin, editIndex,null);
        // 更新表头金额
        countHeadAmount(plugin);
    }

    /**
     * 处理编辑【单张明细含税金额】字段值修改
     * param：index 编辑行索引
     */
    public static void editTaxAmount(AbstractFormPlugin plugin, int editIndex, BigDecimal newTaxAmount, BigDecimal oldTaxAmount) {
        IFormView view = plugin.getView();
        // The tax-inclusive amount handler splits a new tax-inclusive amount into amount and tax,
        // derives the quantity and checks the result against the original line's remaining red
        // amount.
        view.getModel().beginInit();
        try {
            // 含税金额等于0 清空单张发票明细数据
            if (BigDecimalUtil.compareZero(newTaxAmount)) {
                // A zero tax-inclusive amount zeroes the quantity, tax and amount of the row.
                view.getModel().setValue("num", BigDecimal.ZERO, editIndex);
                view.getModel().setValue("tax", BigDecimal.ZERO, editIndex);
                view.getModel().setValue("amount", BigDecimal.ZERO, editIndex);
                return;
            }
            // 含税金额不能大于0
            if (BigDecimalUtil.greaterZero(newTaxAmount)) {
                // Positive tax-inclusive amounts are rejected and the previous value is restored.
                plugin.getView().showTipNotification(ResManager.loadKDString("明细含税金额不能大于0", "RedConfirmBillAddControl_3",
                        "imc-sim-service", new Object[0]), 3000);
                view.getModel().setValue("taxamount", oldTaxAmount, editIndex);
                return;
            }
            BigDecimal taxUnitPrice = (BigDecimal)view.getModel().getValue("taxunitprice", editIndex);
            BigDecimal unitprice = (BigDecimal)view.getModel().getValue("unitprice", editIndex);
            BigDecimal num;
            //含税金额变更修改明细数量
            String taxRate = (String)view.getModel().getValue("taxrate", editIndex);
            // With a blank tax rate nothing is recalculated, and the new tax-inclusive amount
            // stays on the row as entered.
            if(StringUtils.isNotBlank(taxRate)) {
                BigDecimal tax;
                BigDecimal itemAmount;
                BigDecimal itemAmountNotUp;
                //含税金额变更修改税额、明细金额
                String revenueCode = (String) view.getModel().getValue("goodscode");
                String zzstsgl = (String)view.getModel().getValue("zzstsgl",editIndex);
                /**
                 * 税率为1.5%、特定业务且为指定税收分类编码时
                 * 税额=含税金额/(1+5%)*1.5%
                 * 不含税金额=含税金额-税额
                 */
                if (new BigDecimal("0.015").compareTo(new BigDecimal(taxRate)) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl) && "3040502020102000000".equals(revenueCode)) {
                    // Example of this branch: -105.00 / 1.05 = -100, × 0.015 gives tax -1.50, so
                    // the amount is -103.50; because the amount is already exact to cents, it also
                    // serves as the unrounded amount.
                    tax = newTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal("0.05")),13, RoundingMode.HALF_UP)
                            .multiply(new BigDecimal(taxRate)).setScale(2,RoundingMode.HALF_UP);
                    itemAmount = newTaxAmount.subtract(tax);
                    itemAmountNotUp = itemAmount;
                }else {
                    //保留13位的明细金额，用于计算数量
                    itemAmountNotUp = newTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)), 13, RoundingMode.HALF_UP);
                    // The amount is rounded to cents and the tax takes the remainder, e.g. -33.90
                    // at 0.13 gives amount -30.00 and tax -3.90.
                    itemAmount = newTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)), 2, RoundingMode.HALF_UP);
                    tax = newTaxAmount.subtract(itemAmount);
                }
                // The quantity is computed from the 13-decimal amount, not the rounded one, so
                // cent rounding does not skew it; with unit price 10 the example above yields -3.
                num = UnitPriceHelper.calcNum(itemAmountNotUp, unitprice);
                // 比较与原票明细可红冲金额
                QFilter qFilter =  new QFilter("items.id", "=" , view.getModel().getValue("originalinvoiceitemid"));
                // The check runs on the computed amount, not on the entered tax-inclusive value,
                // because the remaining red-reversible figure of the original line is an amount.
                DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "items.itemremainredamount", qFilter.toArray());
                // 判断可红冲金额是否足够
                if (blueInvoice != null) {
                    DynamicObjectCollection items = blueInvoice.getDynamicObjectCollection("items");
                    for(DynamicObject item : items){
                        if(item.getPkValue().equals(view.getModel().getValue("originalinvoiceitemid"))){
                            BigDecimal itemRemainAmount = item.getBigDecimal("itemremainredamount");
                            // If the amount would exceed the remainder, the previous tax-inclusive
                            // amount is restored and none of the computed values are written.
                            if ((itemRemainAmount.add(itemAmount)).compareTo(BigDecimal.ZERO) < 0) {
                                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行红字确认单明细金额不能大于原蓝票明细剩余可红冲金额%s", "RedConfirmBillAddControl_7",
                                        "imc-sim-service", new Object[0]), (editIndex + 1), itemRemainAmount.stripTrailingZeros().toPlainString()), 5000);
                                view.getModel().setValue("taxamount", oldTaxAmount, editIndex);
                                return;
                            }
                        }
                    }
                }
                // The row values are written only after the remaining-amount check has passed, so
                // a rejected edit leaves quantity, tax and amount as they were.
                view.getModel().setValue("num",num,editIndex);
                view.getModel().setValue("tax",tax,editIndex);
                view.getModel().setValue("amount",itemAmount,editIndex);
                // An existing tax-inclusive unit price is kept. Only a missing one is filled in,
                // as tax-inclusive amount / quantity, and only when a quantity exists to divide
                // by.
                if (BigDecimalUtil.compareZero(taxUnitPrice) && !BigDecimalUtil.compareZero(num)){
                    taxUnitPrice = PriceHelper.calcPriceOrNum(newTaxAmount,num, true);
                    view.getModel().setValue("taxunitprice", taxUnitPrice);
                }
            }
        } finally {
            view.getModel().endInit();
        }
        updateField(plugin, editIndex,null);
        // 更新表头金额
        countHeadAmount(plugin);
    }

    /**
     * 处理编辑【明细含税单价】字段值修改
     * param：index 编辑行索引
     * 含税单价改动修改明细数量
     */
    public static void editTaxUnitPrice(AbstractFormPlugin plugin, int editIndex, BigDecimal newTaxUnitPrice, BigDecimal oldTaxUnitPrice) {
        IFormView view = plugin.getView();
        // The tax-inclusive unit-price handler recalculates the row from a new tax-inclusive unit
        // price. The goods selection handler also calls it with an old value of zero.
        view.getModel().beginInit();
        try {
            // 含税单价等于0
            if (BigDecimalUtil.compareZero(newTaxUnitPrice)) {
                // A zero tax-inclusive unit price zeroes the quantity and the unit price, and the
                // amounts stay.
                view.getModel().setValue("num", BigDecimal.ZERO, editIndex);
                view.getModel().setValue("unitprice", BigDecimal.ZERO, editIndex);
                return;
            }
            // 含税单价小于0
            if (BigDecimalUtil.lessZero(newTaxUnitPrice)) {
                // Negative tax-inclusive unit prices are rejected and the old one is written back.
                plugin.getView().showTipNotification(ResManager.loadKDString("明细含税单价不能小于0", "RedConfirmBillAddControl_4",
                        "imc-sim-service", new Object[0]), 3000);
                view.getModel().setValue("taxunitprice", oldTaxUnitPrice, editIndex);
                return;
            }
            // A row that already has a quantity keeps it and recomputes the amounts, while a row
            // without one keeps its tax-inclusive amount and derives the quantity.
            BigDecimal num = (BigDecimal)view.getModel().getValue("num", editIndex);
            // 明细数量不为0，则重新计算含税金额、明细金额、税额
            if (!BigDecimalUtil.compareZero(num)){
                // The product is rounded to two decimals. Example: 11.3 × -3 = -33.90. At 0.13 the amount
                // is -30.00, the tax -3.90 and the unit price 10.
                BigDecimal itemTaxAmount = newTaxUnitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);
                view.getModel().setValue("taxamount", itemTaxAmount);
                String taxRate = (String)view.getModel().getValue("taxrate", editIndex);
                if(StringUtils.isNotBlank(taxRate)) {
                    //计算明细金额
                    BigDecimal itemAmount = itemTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)), 2, RoundingMode.HALF_UP);
                    //计算税额 含税金额-明细金额
                    BigDecimal itemTax = itemTaxAmount.subtract(itemAmount);
                    BigDecimal unitPrice = PriceHelper.calcPriceOrNum(itemAmount, num, true);
                    view.getModel().setValue("amount", itemAmount, editIndex);
                    view.getModel().setValue("tax", itemTax, editIndex);
                    view.getModel().setValue("unitprice", unitPrice, editIndex);
                }
            }else{
                // 明细数量为0，则重新计算明细数量
                BigDecimal itemTaxAmount = (BigDecimal)view.getModel().getValue("taxamount", editIndex);
                if (!BigDecimalUtil.compareZero(itemTaxAmount)){
                    // Example: a tax-inclusive amount of -33.90 with a tax-inclusive unit price of
                    // 11.3 gives a quantity of -3, and the unit price then comes from the row's
                    // amount over that quantity.
                    num = UnitPriceHelper.calcNum(itemTaxAmount, newTaxUnitPrice);
                    BigDecimal itemAmount = (BigDecimal) view.getModel().getValue("amount", editIndex);
                    BigDecimal itemPrice = PriceHelper.calcPriceOrNum(itemAmount, num, true);
                    view.getModel().setValue("num", num, editIndex);
                    view.getModel().setValue("unitprice", itemPrice, editIndex);
                } else {
                    // With neither quantity nor tax-inclusive amount there is nothing to derive,
                    // so the method leaves without refreshing the row.
                    return;
                }
            }
        } finally {
            view.getModel().endInit();
        }
        // 更新界面字段
        updateField(plugin, editIndex,null);
        // 更新表头金额
        countHeadAmount(plugin);
    }

    /**
     * 当选择商品时，带出商品下各字段信息
     * param：index 编辑行索引
     * param : event 商品选择事件对象
     */
    public static void editGoodsId(AbstractFormPlugin plugin, AfterF7SelectEvent event, int selectRow) {
        // On goods selection, the goods data is copied onto the row and the row is priced by
        // handing the goods price to the matching unit-price handler, depending on both
        // tax-inclusive flags.
        IFormView view = plugin.getView();
        // 选择一条商品
        if(event.getListSelectedRowCollection().size() > 1){
            // Only a single selected goods record may fill a row; selecting more than one aborts
            // with a business exception.
            throw  new KDBizException(ResManager.loadKDString("请选择一条内容", "RedConfirmBillAddControl_5",
                    "imc-sim-service", new Object[0]));
        }
        // The selected goods are read back from the row's goodsid field; an empty value, for
        // example a cleared selection, leaves the row untouched.
        DynamicObject goodsInfo = (DynamicObject)view.getModel().getValue("goodsid", selectRow);
        if(goodsInfo == null){
            return;
        }
        // Init mode is entered only after the selection checks, so the early exits above never
        // open it.
        view.getModel().beginInit();
        try {
            view.getModel().setValue("goodsname", goodsInfo.getString("name"),selectRow);
            view.getModel().setValue("specification", goodsInfo.getString("specifications"),selectRow);
            view.getModel().setValue("unit", goodsInfo.getString("unit"),selectRow);

            BigDecimal goodsInfoPrice = (BigDecimal) goodsInfo.get("price");
            Object goodsHsbz = goodsInfo.get("isinclusive");

            String hsbz = (String) view.getModel().getValue("hsbz");
            String taxRate = goodsInfo.getString("taxrate");
            view.getModel().setValue("taxrate", taxRate,selectRow);
            view.getModel().setValue("taxratecodeid",  goodsInfo.get("taxcode"),selectRow);
            // The goods tax code is resolved through TaxClassCodeCheckHelper; if no entry comes
            // back, the selection is refused with an exception and the finally block still ends
            // init mode.
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCodeById(DynamicObjectUtil.getDynamicObjectLongValue(goodsInfo.getDynamicObject("taxcode")));
            if (null == taxClassCode) {
                throw new KDBizException(ResManager.loadKDString("税收分类编码为汇总项或不存在", "RedConfirmBillAddControl_6",
                        "imc-sim-service", new Object[0]));
            }
            // The row's goods code is taken from the tax class entry's mergecode, which the 1.5%
            // calculations in the other handlers later read.
            view.getModel().setValue("goodscode", taxClassCode.get("mergecode"),selectRow);

            // 商品含税标志不为空且商品价格不为0时计算明细
            if (StringUtils.isNotBlank(goodsHsbz) && !BigDecimalUtil.compareZero(goodsInfoPrice)){
                //商品含税标志是和发票含税标志一致，直接设置单价，然后计算明细
                if ("1".equals(goodsHsbz) && "1".equals(hsbz)) {
                    view.getModel().setValue("taxunitprice", goodsInfoPrice, selectRow);
                    // When both the goods and the bill are tax-inclusive, the goods price is used
                    // directly as the tax-inclusive unit price; the zero old value matters only if
                    // the price is rejected as negative.
                    editTaxUnitPrice(plugin, selectRow, goodsInfoPrice, BigDecimal.ZERO);
                }else if("0".equals(goodsHsbz) && "0".equals(hsbz)) {
                    view.getModel().setValue("unitprice", goodsInfoPrice, selectRow);
                    editUnitPrice(plugin, selectRow, goodsInfoPrice, BigDecimal.ZERO);
                //商品价格为不含税价格，发票含税标志为是，需要重新计算含税单价，然后再进行明细计算
                }else if("0".equals(goodsHsbz) && "1".equals(hsbz)) {
                    // Tax-exclusive goods on a tax-inclusive bill: a price of 100 at 0.13 becomes
                    // 113 (through PriceHelper.getValue) before it is handed on as the
                    // tax-inclusive unit price.
                    BigDecimal taxUnitPrice = PriceHelper.getValue(goodsInfoPrice.multiply(BigDecimal.ONE.add(new BigDecimal(taxRate))), true);
                    view.getModel().setValue("taxunitprice", taxUnitPrice);
                    editTaxUnitPrice(plugin, selectRow, taxUnitPrice, BigDecimal.ZERO);
                //商品价格为含税价格，发票含税标志为否，需要重新计算不含税单价（明细单价），然后再进行明细计算
                } else {
                    // Any other pair of flags, such as tax-inclusive goods on a tax-exclusive
                    // bill, converts the price the other way: 113 with 1 + 0.13 gives a unit price
                    // of 100.
                    BigDecimal unitPrice = PriceHelper.calcPriceOrNum(goodsInfoPrice,
                            BigDecimal.ONE.add(new BigDecimal(taxRate)), true);
                    view.getModel().setValue("unitprice", unitPrice);
                    editUnitPrice(plugin, selectRow, unitPrice, BigDecimal.ZERO);
                }
            }
        } finally {
            view.getModel().endInit();
        }
        // Besides the standard numeric row fields that updateField always adds, the descriptive
        // fields copied from the goods are refreshed as well.
        Set<String> fields = new HashSet<>();
        Collections.addAll(fields,
                new String[]{"goodscode","taxratecodeid", "taxrate","unit",  "specification", "goodsname"});
        // 更新字段
        updateField(plugin, selectRow, fields);

        // 更新表头金额
        countHeadAmount(plugin);
    }

    /**
     * 优惠政策内容不能为空
     */
    public static void checkZZSTSGLNotNull(DynamicObjectCollection items) {
        // Each row is checked in order, and the first offending row aborts the loop with an
        // exception.
        for (int i = 0; i < items.size(); i++) {
            String privilegeFlag = items.get(i).getString("taxpremark");
            String privilegeType = items.get(i).getString("zzstsgl");
            String rowtype = items.get(i).getString("rowtype");
            // Rows with an empty row type, rows of type "1" and rows that already carry
            // preferential policy content are exempt from the check.
            if (Handle.isEmpty(rowtype) || "1".equals(rowtype) || Handle.isNotEmpty(privilegeType)) {
                continue;
            }
            // A remaining row that marks the preferential policy flag as "1" while its policy
            // content is empty fails validation.
            if (!Handle.isEmpty(privilegeFlag) && "1".equals(privilegeFlag)) {
                throw new KDBizException(ResManager.loadKDString("享受优惠政策时优惠政策内容不能为空。", "RedConfirmBillAddDialogPlugin_18", "imc-sim-formplugin", new Object[0]));
            }
        }
    }
}
