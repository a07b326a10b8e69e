/*
 * Splits an original bill's remaining amounts into new invoices, one invoice for each user-entered
 * amount. buildOriginBillItemDTO first turns the bill's item rows into work items, binding each
 * discount row (rowtype "1") to the row before it. splitUserInputInvoiceAmount then creates one
 * invoice per amount and calls splitBillItem, which consumes work items from the shared list and
 * removes each one once it is fully used. Each filled row goes through buildItem, to a by-quantity
 * or by-price split or to handleZKItem for negative rows, and ends in buildItemAndRelation. That
 * method appends the invoice line, records a BillRelationDTO and adds to the invoice totals. The
 * work-item list is mutated across amounts, so buildOriginBillItemDTO must run before the split
 * and its list must be passed to every later call.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.bill.HSAmountSplitHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.formplugin.bill.billsplit.SplitAmountDTO;
import kd.imc.sim.formplugin.bill.splitMerge.split.dto.SplitOriginBillItemDTO;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;

/**
 * <p>
 * <h1>处理拆分金额的帮助类</h1><br>
 * </p>
 */
public class BillSplitAmountHelper {

    private static final Log log = LogFactory.getLog(BillSplitAmountHelper.class);

    /**
     * Scale used for every ratio between a split amount and a row's total amount, so proportions
     * keep 16 decimal places before amounts are rounded to 2.
     */
    private static final int PROPORTION_NUMBER_DIGIT = 16;

    /**
     * Returns the text before the first comma, for example "B001,B002" gives "B001"; a value
     * without commas comes back whole, and any exception during the split returns the input
     * unchanged.
     */
    public String getMergeBillNoFirst(String billNo) {
        try {
            String[] billNos = billNo.split(",");
            return billNos[0];
        } catch (Exception e) {
            return billNo;
        }
    }

    /**
     * 构建原始单据明细
     */
    public List<SplitOriginBillItemDTO> buildOriginBillItemDTO(SplitRequestDTO requestDTO) {
        // Only non-discount rows become list entries; a discount row is reachable solely through
        // the zkItem of the row it follows, so the first item row must not be a discount row or
        // the lookup of the previous entry fails at index -1.
        List<SplitOriginBillItemDTO> splitOriginBillItemDTOList = new ArrayList<>();
        BigDecimal totalBillNum = BigDecimal.ZERO;
        for (DynamicObject originBillItem : requestDTO.getBill().getDynamicObjectCollection("sim_original_bill_item")) {
            SplitOriginBillItemDTO splitOriginBillItemDTO = new SplitOriginBillItemDTO();
            splitOriginBillItemDTO.setId(originBillItem.getPkValue());
            // Total and remaining split amount both start from the row's remaining valid
            // tax-inclusive amount; only the remaining value is reduced later by the split.
            splitOriginBillItemDTO.setSurplusSplitTotalAmount(originBillItem.getBigDecimal("remainvalidamount"));
            splitOriginBillItemDTO.setTotalAmount(originBillItem.getBigDecimal("remainvalidamount"));
            splitOriginBillItemDTO.setRowType(originBillItem.getString("rowtype"));
            // Example: an item of 100 followed by a discount of -10 leaves one entry with total
            // 90, remaining 90 and rowtype "2", holding the -10 row as its zkItem.
            if ("1".equals(originBillItem.getString("rowtype"))) {
                //如果明细是折扣行
                SplitOriginBillItemDTO bzkItem = splitOriginBillItemDTOList.get(splitOriginBillItemDTOList.size() - 1);
                //将折扣行和被折扣行绑定
                bzkItem.setZkItem(splitOriginBillItemDTO);
                //重置拆分类型
                bzkItem.setRowType("2");
                //加上折扣行的金额
                bzkItem.setTotalAmount(bzkItem.getTotalAmount().add(splitOriginBillItemDTO.getSurplusSplitTotalAmount()));
                // The remaining amount is folded in the same way as the total, so the pair is
                // split as one net amount.
                bzkItem.setSurplusSplitTotalAmount(bzkItem.getSurplusSplitTotalAmount().add(splitOriginBillItemDTO.getSurplusSplitTotalAmount()));
            } else {
                // Every row that is not a discount row is normalised to rowtype "0", whatever
                // value it had.
                splitOriginBillItemDTO.setRowType("0");
                splitOriginBillItemDTOList.add(splitOriginBillItemDTO);
            }
            // Quantities of all rows, discount rows included, are summed into the request's total
            // bill quantity.
            totalBillNum = totalBillNum.add(originBillItem.getBigDecimal("num"));
        }
        //设置总数量
        requestDTO.setTotalBillNum(totalBillNum);
        return splitOriginBillItemDTOList;
    }


    /**
     * 获取中途用户输入的金额，构建开票数据
     *
     * @param requestDTO
     * @return
     */
    public List<BillRelationDTO> splitUserInputInvoiceAmount(SplitRequestDTO requestDTO, List<SplitOriginBillItemDTO> splitOriginBillItemDTOList, List<SplitAmountDTO> splitAmountDTOList) {
        // One relations list collects the source-to-target links for every invoice built in this
        // call.
        List<BillRelationDTO> relations = new ArrayList<>();
        //保证拆分金额是正序的
        Collections.sort(splitAmountDTOList);
        DynamicObject originBill = requestDTO.getBill();
        // The organisation's split configuration may be absent; a null config makes handleItem
        // fall back to splitting by quantity.
        DynamicObject hsConfigDO = HSAmountSplitHelper.getHSAmountSplitConfigDynamicObject(DynamicObjectUtil.getDynamicObjectLongValue(originBill.get("orgid")));
        for (SplitAmountDTO splitAmountDTO : splitAmountDTOList) {
            // Each amount gets its own new invoice, and splitBillItem fills that invoice's lines
            // from wherever the previous amount stopped in the shared list.
            DynamicObject invoiceDynamicObject = buildInvoiceMain(requestDTO, originBill);
            splitAmountDTO.setInvoiceDynamicObject(invoiceDynamicObject);
            splitBillItem(originBill, invoiceDynamicObject, splitAmountDTO.getAmount(), relations, splitOriginBillItemDTOList, hsConfigDO);
        }
        return relations;
    }

    /**
     * 构建要保存的开票数据
     *
     * @param requestDTO
     * @return
     */
    private DynamicObject buildInvoiceMain(SplitRequestDTO requestDTO, DynamicObject originBill) {
        // The new invoice starts as a copy of the bill's header fields without its item
        // collection.
        DynamicObject waitInvoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObjectWithOutItems(originBill, waitInvoiceDynamicObject);
        //设置开票单据编号
        String invoiceBillNo = (String) requestDTO.getBillNoMap().get(originBill.getString("billno"));
        //设置开票单据id
        waitInvoiceDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        // The bill number comes from the request's map keyed by the original bill number, so an
        // unmapped bill gives a null number.
        waitInvoiceDynamicObject.set("billno", invoiceBillNo);
        // For a bill number joined from several bills, only the first one is stored as the batch
        // reference.
        waitInvoiceDynamicObject.set("batchbelong", getMergeBillNoFirst(originBill.getString("billno")));
        //设置金额合计为0
        waitInvoiceDynamicObject.set("invoiceamount", BigDecimal.ZERO);
        // Totals start at zero because buildItemAndRelation adds each new line's amount and tax to
        // them.
        waitInvoiceDynamicObject.set("totaltax", BigDecimal.ZERO);
        waitInvoiceDynamicObject.set("totalamount", BigDecimal.ZERO);
        waitInvoiceDynamicObject.set("totalamount", BigDecimal.ZERO);
        //设置是否享受减税
        waitInvoiceDynamicObject.set("taxedtype", "0");
        // Invoices from a reduced taxation style are marked "1"; all others keep "0".
        if (ReducedHelper.isReduced(originBill.getString("taxationstyle"))) {
            waitInvoiceDynamicObject.set("taxedtype", "1");
        }
        //设置备注信息
        waitInvoiceDynamicObject.set("remark", originBill.getString("invoiceremark"));
        //设置专票额外数据
        InvoiceUtils.setSpecialItemToInvoiceByBill(originBill, waitInvoiceDynamicObject);
        // Shared main-invoice setup runs last, after every header field above is set.
        AbstractBillSplitServiceImpl.buildMainInvoiceData(waitInvoiceDynamicObject);
        return waitInvoiceDynamicObject;
    }

    /**
     * 核心：将金额逐一拆分到对应的明细中
     */
    private void splitBillItem(DynamicObject originBill, DynamicObject invoiceDynamicObject, BigDecimal maxUserInputSplitAmount, List<BillRelationDTO> relations, List<SplitOriginBillItemDTO> splitOriginBillItemDTOList, DynamicObject hsConfigDO) {
        // Rows are removed through this iterator; the recursive branch makes a fresh iterator over
        // the same list and breaks right after, so the outer iterator is never advanced after the
        // list changes.
        Iterator<SplitOriginBillItemDTO> iterator = splitOriginBillItemDTOList.iterator();
        //循环处理用户输入的金额，每循环一次，splitOriginBillItemDTOList会指针移动到下一行，直到处理完用户输入的金额
        while (iterator.hasNext() && splitOriginBillItemDTOList.size() != 0) {
            //获取一行明细
            SplitOriginBillItemDTO billItemDTO = iterator.next();
            //获取这一行的拆分金额剩余拆分金额;含折扣行
            BigDecimal surplusSplitTotalAmount = billItemDTO.getSurplusSplitTotalAmount();
            // Non-null only for rows built with a bound discount row; its negative amounts are
            // split in step with this row.
            SplitOriginBillItemDTO zkItem = billItemDTO.getZkItem();
            //需要拼装明细，明细的暂存数据和按比例处理数据
            BigDecimal proportion = BigDecimal.ONE;
            // 用户输入的金额小于明细剩余金额
            if (maxUserInputSplitAmount.compareTo(surplusSplitTotalAmount) < 0) {
                // 用户输入金额占明细总金额的比值
                proportion = maxUserInputSplitAmount.divide(billItemDTO.getTotalAmount(), PROPORTION_NUMBER_DIGIT, RoundingMode.HALF_UP);
                // 存在折扣行时，扣除折扣行按比例分摊的金额
                BigDecimal realItemTotalAmount =  billItemDTO.getSurplusSplitTotalAmount();
                // With a discount, the discount share is removed from the input so the positive
                // line plus the negative line add up to the entered amount.
                if (zkItem != null) {
                    BigDecimal zkAmount = zkItem.getTotalAmount().multiply(proportion).setScale(2, RoundingMode.HALF_UP);
                    maxUserInputSplitAmount = maxUserInputSplitAmount.subtract(zkAmount);
                    // 被折扣行剩余金额
                    realItemTotalAmount = realItemTotalAmount.subtract(zkAmount);
                    // 被折扣部分本次不处理金额返回给剩余金额
                    surplusSplitTotalAmount = realItemTotalAmount.subtract(maxUserInputSplitAmount);
                } else {
                    // 金额返回给剩余金额
                    surplusSplitTotalAmount = surplusSplitTotalAmount.subtract(maxUserInputSplitAmount);
                }
                //将剩余的金额填充到明细(无折扣行)
                buildItem(billItemDTO, maxUserInputSplitAmount, relations, proportion, invoiceDynamicObject, originBill, hsConfigDO);
                // 根据被折扣行比例生成对应的要填充明细金额
                if (zkItem != null) {
                    // Recomputed with the same ratio and rounding as above, so the discount line
                    // matches the amount already taken out of the input.
                    BigDecimal zkAmount = zkItem.getTotalAmount().multiply(proportion).setScale(2, RoundingMode.HALF_UP);
                    buildZKItem(originBill, invoiceDynamicObject, relations, billItemDTO, zkAmount, hsConfigDO);
                }
                //设置剩余金额
                billItemDTO.setSurplusSplitTotalAmount(surplusSplitTotalAmount);
                // The entered amount is exhausted inside this row; the row stays in the list with
                // its reduced remainder for the next amount.
                break;
            } else if (maxUserInputSplitAmount.compareTo(surplusSplitTotalAmount) == 0) {
                // 拆分输入金额等于本行剩余金额，将之前拆出多余的金额填充进去，本条拆票明细生成
                if (billItemDTO.getTotalAmount().compareTo(surplusSplitTotalAmount) != 0) {
                    // A row already partly split gets the ratio of its remainder to its total;
                    // continuing the example, remainder 45 over total 90 gives 0.5.
                    proportion = surplusSplitTotalAmount.divide(billItemDTO.getTotalAmount(), PROPORTION_NUMBER_DIGIT, RoundingMode.HALF_UP);
                }
                if (zkItem != null) {
                    // 计算折扣行填入金额
                    BigDecimal zkAmount;
                    // When the row was never split, the discount's own remaining amount is used
                    // directly, so no rounding residue is left on the discount row.
                    if (proportion.compareTo(BigDecimal.ONE) == 0) {
                        zkAmount = zkItem.getSurplusSplitTotalAmount().setScale(2, RoundingMode.HALF_UP);
                    } else {
                        zkAmount = zkItem.getTotalAmount().multiply(proportion).setScale(2, RoundingMode.HALF_UP);
                    }
                    // 压折扣后填入金额
                    maxUserInputSplitAmount = maxUserInputSplitAmount.subtract(zkAmount);
                }
                // For a non-negative row buildItem derives the line from the proportion, so the
                // amount passed here only matters for negative rows.
                buildItem(billItemDTO, maxUserInputSplitAmount, relations, proportion, invoiceDynamicObject, originBill, hsConfigDO);
                if (zkItem != null) {
                    // 计算折扣行填入金额
                    BigDecimal zkAmount;
                    if (proportion.compareTo(BigDecimal.ONE) == 0) {
                        zkAmount = zkItem.getSurplusSplitTotalAmount().setScale(2, RoundingMode.HALF_UP);
                    } else {
                        zkAmount = zkItem.getTotalAmount().multiply(proportion).setScale(2, RoundingMode.HALF_UP);
                    }
                    buildZKItem(originBill, invoiceDynamicObject, relations, billItemDTO, zkAmount, hsConfigDO);
                }
                //将该行从小表中删除，并退出循环，因为用户输入的金额已经在这条明细中全部拆分完毕
                //删掉当前这条明细
                iterator.remove();
                break;
            } else if (maxUserInputSplitAmount.compareTo(surplusSplitTotalAmount) > 0) {
                //拆分输入超过本行剩余金额
                if (billItemDTO.getTotalAmount().compareTo(surplusSplitTotalAmount) != 0) {
                    // Same remainder-to-total ratio as the equal case, so the line takes
                    // everything left on this row.
                    proportion = surplusSplitTotalAmount.divide(billItemDTO.getTotalAmount(), PROPORTION_NUMBER_DIGIT, RoundingMode.HALF_UP);
                }
                // 折扣行按被折扣行的比例拆分
                if (zkItem != null) {
                    // 使用剩余未分配金额，不用逆推
                    surplusSplitTotalAmount = surplusSplitTotalAmount.subtract(zkItem.getSurplusSplitTotalAmount());
                }
                buildItem(billItemDTO, surplusSplitTotalAmount, relations, proportion, invoiceDynamicObject, originBill, hsConfigDO);
                // The row's whole remainder, net of discount, is taken out of the input; an input
                // of 150 against a row with 90 left carries 60 to the next row.
                maxUserInputSplitAmount = maxUserInputSplitAmount.subtract(billItemDTO.getSurplusSplitTotalAmount());
                if (zkItem != null) {
                    // 计算折扣行填入金额
                    BigDecimal zkAmount = zkItem.getTotalAmount().multiply(proportion).setScale(2, RoundingMode.HALF_UP);
                    buildZKItem(originBill, invoiceDynamicObject, relations, billItemDTO, zkAmount, hsConfigDO);
                }
                //删掉已处理完成的当前行
                iterator.remove();
                //递归处理，直到处理完用户输入的金额
                splitBillItem(originBill, invoiceDynamicObject, maxUserInputSplitAmount, relations, splitOriginBillItemDTOList, hsConfigDO);
                break;
            }
        }
    }

    /**
     * 填充对应的折扣行金额
     *
     * @param originBill            原始单据
     * @param waitInvoiceDynamicObject 待生成的发票
     * @param relations             拆票关系集合
     * @param maxItem               需要处理的明细
     * @param zkAmount              需要填充的金额
     */
    private void buildZKItem(DynamicObject originBill, DynamicObject waitInvoiceDynamicObject, List<BillRelationDTO> relations, SplitOriginBillItemDTO maxItem, BigDecimal zkAmount, DynamicObject hsConfigDO) {
        // Fills the bound discount row of the given item and lowers its remaining amount, so a
        // later split of the same row sees only what is left.
        SplitOriginBillItemDTO zkItem = maxItem.getZkItem();
        if (zkItem != null) {
            // A null proportion is passed because negative rows are routed to handleZKItem, which
            // works from the amount instead of a ratio.
            buildItem(zkItem, zkAmount, relations, null, waitInvoiceDynamicObject, originBill, hsConfigDO);
            zkItem.setSurplusSplitTotalAmount(zkItem.getSurplusSplitTotalAmount().subtract(zkAmount));
        }
    }

    /**
     * 填充对应的折扣行金额
     *
     * @param needSplitAmount       填充的金额
     * @param relations             拆票关系集合
     * @param maxItem                   需要处理的明细
     * @param waitInvoiceDynamicObject 待生成的发票
     * @param originBill            原始单据
     * @param billItem              原始明细
     */
    private void handleZKItem(BigDecimal needSplitAmount, List<BillRelationDTO> relations, SplitOriginBillItemDTO maxItem, DynamicObject waitInvoiceDynamicObject, DynamicObject originBill, DynamicObject billItem) {
        // 按税率倒算不含税金额
        BigDecimal newBHSAmount = needSplitAmount.divide(BigDecimal.ONE.add(new BigDecimal(billItem.getString("taxrate"))), 2, RoundingMode.HALF_UP);
        // Tax is the difference rather than a separate calculation, so amount plus tax always
        // equals the filled amount; -5 at rate 0.13 gives -4.42 and -0.58.
        BigDecimal newTax = needSplitAmount.subtract(newBHSAmount);
        // 不计算数量
        buildItemAndRelation(maxItem, relations, billItem, waitInvoiceDynamicObject, originBill, BigDecimal.ZERO, billItem.getBigDecimal("unitprice"), billItem.getBigDecimal("taxunitprice"), needSplitAmount, newBHSAmount, newTax);
    }

    /**
     * 需要构建出具体的明细对象，并且记录原始单据与填充出的明细的关系
     *
     * @param billItemDTO               明细处理对象
     * @param relations             拆票关系集合
     * @param proportion            该拆票明细与原始的占比
     */
    private void buildItem(SplitOriginBillItemDTO billItemDTO, BigDecimal itemSplitJSHJ, List<BillRelationDTO> relations, BigDecimal proportion, DynamicObject invoiceDynamicObject, DynamicObject originBill, DynamicObject hsConfigDO) {
        //原始单据的明细
        DynamicObjectCollection billItems = originBill.getDynamicObjectCollection("sim_original_bill_item");
        // Only the first original row whose primary key matches the work item is filled;
        // afterwards the invoice's tax-inclusive total is recomputed from its untaxed total and
        // tax.
        for (DynamicObject billItem : billItems) {
            if (billItem.getPkValue() == billItemDTO.getId()) {
                //根据比例拿到金额
                if (billItemDTO.getTotalAmount().compareTo(BigDecimal.ZERO) < 0) {
                    //如果是负数的折扣行
                    handleZKItem(itemSplitJSHJ, relations, billItemDTO, invoiceDynamicObject, originBill, billItem);
                } else {
                    // Non-negative rows take their amounts from the row's remaining valid amount
                    // times the proportion.
                    handleItem(billItemDTO, relations, proportion, billItem, invoiceDynamicObject, originBill, hsConfigDO);
                }
                break;
            }
        }
        //设置价税合计
        invoiceDynamicObject.set("totalamount", invoiceDynamicObject.getBigDecimal("invoiceamount").add(invoiceDynamicObject.getBigDecimal("totaltax")));
    }

    /**
     * 按明细拆分
     *
     * @param billItemDTO               处理项
     * @param relations             拆票关系
     * @param proportion            拆票比例
     * @param billItem              原始订单对象
     * @param waitInvoiceDynamicObject 新建的发票
     * @param originBill            原始订单对象
     */

    private void handleItem(SplitOriginBillItemDTO billItemDTO, List<BillRelationDTO> relations, BigDecimal proportion, DynamicObject billItem, DynamicObject waitInvoiceDynamicObject, DynamicObject originBill, DynamicObject hsConfigDO) {
        // 是否按照数量拆，默认都按数量

        ImmutableSet<String> splitRuleByNum = ImmutableSet.of("1", "2");
        // Rules "1" and "2", or a missing config, split by quantity; any other rule value splits
        // by price, and rule "4" also fixes the quantity.
        if (hsConfigDO == null || splitRuleByNum.contains(hsConfigDO.getString("splitrule"))) {
            splitByNum(billItemDTO, relations, proportion, billItem, waitInvoiceDynamicObject, originBill);
        } else {
            splitByPrice(billItemDTO, relations, proportion, billItem, waitInvoiceDynamicObject, originBill, hsConfigDO);
        }

    }

    /**
     * Keeps the original unit prices and derives a new quantity from the split amount. Example:
     * remaining 113 at rate 0.13 with proportion 0.5 gives 56.50 tax-inclusive, 50.00 untaxed and
     * 6.50 tax. If the unit price or remaining quantity is zero, the remaining quantity is used as
     * it is.
     */
    private void splitByNum(SplitOriginBillItemDTO billItemDTO, List<BillRelationDTO> relations, BigDecimal proportion, DynamicObject billItem, DynamicObject waitInvoiceDynamicObject, DynamicObject originBill) {
        // 数量
        BigDecimal newNum = billItem.getBigDecimal("remainvalidnum");
        BigDecimal billItemRemainAmount = billItem.getBigDecimal("remainvalidamount");
        // 不含税单价
        BigDecimal billItemUnitPrice = billItem.getBigDecimal("unitprice");
        // 含税单价
        BigDecimal billItemTaxUnitPrice = billItem.getBigDecimal("taxunitprice");
        BigDecimal billItemTaxRate = new BigDecimal(billItem.getString("taxrate"));

        // Tax-inclusive amount first, rounded to cents; the untaxed amount is then backed out of
        // it by dividing by one plus the tax rate.
        BigDecimal newHSAmount = billItemRemainAmount.multiply(proportion).setScale(2, RoundingMode.HALF_UP);
        BigDecimal newBHSAmount = newHSAmount.divide(BigDecimal.ONE.add(billItemTaxRate), 2, RoundingMode.HALF_UP);

        // 单价和数量都不为0，则按照数量计算新明细的数量
        if (!MathUtils.isZero(billItemUnitPrice) && !MathUtils.isZero(newNum)) {
            // The quantity is computed by UnitPriceHelper from the untaxed amount and the
            // unchanged untaxed unit price.
            newNum = UnitPriceHelper.calcNum(newBHSAmount, billItemUnitPrice);
        }

        // 价税合计-不含税==税额
        BigDecimal newTax = newHSAmount.subtract(newBHSAmount);
        // 不含税单价不变
        buildItemAndRelation(billItemDTO, relations, billItem, waitInvoiceDynamicObject, originBill, newNum, billItemUnitPrice, billItemTaxUnitPrice, newHSAmount, newBHSAmount, newTax);
    }

    /**
     * 按价格拆分
     */
    private void splitByPrice(SplitOriginBillItemDTO billItemDTO, List<BillRelationDTO> relations, BigDecimal proportion, DynamicObject billItem, DynamicObject waitInvoiceDynamicObject, DynamicObject originBill, DynamicObject hsConfigDO) {

        // True for fully electronic invoice types or electronic-paper bills; it is passed to
        // PriceHelper.calcPriceOrNum when new prices are computed.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(originBill.getString("invoicetype")) || "1".equals(originBill.getString("iselepaper"));

        // 新明细的不含税单价
        BigDecimal newUintPrice = billItem.getBigDecimal("unitprice");
        // 新明细的含税单价
        BigDecimal newTaxUintPrice = billItem.getBigDecimal("taxunitprice");
        // 原始单据的剩余数量
        BigDecimal billItemNum = billItem.getBigDecimal("remainvalidnum");
        // Under rule "4" the quantity is the fixed number from the configuration instead of the
        // row's remaining quantity.
        if ("4".equals(hsConfigDO.getString("splitrule"))) {
            //定额
            billItemNum = hsConfigDO.getBigDecimal("splitpricefixednum");
        }
        // 剩余的含税金额
        BigDecimal billItemRemainAmount = billItem.getBigDecimal("remainvalidamount");
        // Amounts follow the same rounding chain as the quantity split; only the derived field
        // differs.
        BigDecimal billItemTaxRate = new BigDecimal(billItem.getString("taxrate"));

        // 新明细的含税价格
        BigDecimal newHSAmount = billItemRemainAmount.multiply(proportion).setScale(2, RoundingMode.HALF_UP);
        // 新明细的不含税价格
        BigDecimal newBHSAmount = newHSAmount.divide(BigDecimal.ONE.add(billItemTaxRate), 2, RoundingMode.HALF_UP);

        // 数量和单价都不为0，则按照数量重新计算新明细的单价
        if (!MathUtils.isZero(billItemNum) && !MathUtils.isZero(newUintPrice)) {
            // 含税价格和不含税价格按照相同的数量计算
            newUintPrice = PriceHelper.calcPriceOrNum(newBHSAmount, billItemNum, isAllEle);
            // 含税单价
            newTaxUintPrice = PriceHelper.calcPriceOrNum(newHSAmount, billItemNum, isAllEle);
        }

        // 价税合计-不含税==税额
        BigDecimal newTax = newHSAmount.subtract(newBHSAmount);
        // The quantity stays as chosen above while the prices are recomputed, which is the reverse
        // of the quantity split.
        buildItemAndRelation(billItemDTO, relations, billItem, waitInvoiceDynamicObject, originBill, billItemNum, newUintPrice, newTaxUintPrice, newHSAmount, newBHSAmount, newTax);
    }

    /**
     * 将填充信息更新到明细，并记录明细间的关系
     */
    private void buildItemAndRelation(SplitOriginBillItemDTO billItemDTO, List<BillRelationDTO> relations, DynamicObject billItem, DynamicObject waitInvoice, DynamicObject originBill, BigDecimal newNum, BigDecimal newUnitPrice, BigDecimal newTaxUnitPrice, BigDecimal newHSAmount, BigDecimal newBHSAmount, BigDecimal newTax) {
        // Each call appends one line to the invoice, copying every field of the original row and
        // then overwriting the split values.
        DynamicObjectCollection items = waitInvoice.getDynamicObjectCollection("items");
        DynamicObject invoiceItem = items.addNew();
        DynamicObjectUtil.copyDynamicObject(billItem, invoiceItem);
        //明细id
        Long targetDetailId = DBServiceHelper.genGlobalLongId();
        // The same generated id is stored as the relation's target detail id, which links the line
        // back to its source row.
        invoiceItem.set("id", targetDetailId);
        // 明细序号
        invoiceItem.set("seq", items.size() - 1);
        //设置简式商品名称
        invoiceItem.set("simplegoodsname", billItem.getString("goodssimplename"));
        // Names not already starting with "*" are wrapped, so "pen" becomes "*pen*".
        if (!invoiceItem.getString("simplegoodsname").startsWith("*")) {
            invoiceItem.set("simplegoodsname", "*" + invoiceItem.getString("simplegoodsname") + "*");
        }
        // 处理简式商品名称保护问题
        SimpleGoodsNameUtil.handlerSimpleGoodsName(invoiceItem);
        //数量
        invoiceItem.set("num", newNum);
        //不含税单价
        invoiceItem.set("unitprice", newUnitPrice);
        //含税单价
        invoiceItem.set("taxunitprice", newTaxUnitPrice);
        //不含税金额
        invoiceItem.set("amount", newBHSAmount);
        //含税金额
        invoiceItem.set("taxamount", newHSAmount);
        //税额
        invoiceItem.set("tax", newTax);
        //政策标识
        invoiceItem.set("taxpremark", billItem.getString("policylogo"));
        //政策内容
        invoiceItem.set("zzstsgl", billItem.getString("policycontants"));
        // Zero-tax marking runs only after the amounts, tax and policy fields are set on the line.
        ZeroTaxMarkUtil.handlerZeroTaxMark(invoiceItem);
        //折扣行类型
        if (newBHSAmount.compareTo(BigDecimal.ZERO) < 0) {
            //如果填充的金额小于0的话，就是折扣行，此时直接使用原始明细的rowType
            invoiceItem.set("rowtype", billItem.get("rowtype"));
        } else {
            //否则使用处理对象的rowType
            invoiceItem.set("rowtype", billItemDTO.getRowType());
        }
        //将本次拆票的关系存入relations集合中，后续将关系一同提交事务保存至数据库
        BillRelationDTO billRelationDTO = new BillRelationDTO();
        // The relation records the untaxed amount, the tax, the quantity scaled to 10 places when
        // present, and the original row's untaxed unit price, even when a price split changed the
        // line's price.
        billRelationDTO.setAmount(newBHSAmount);
        billRelationDTO.setTax(newTax);
        billRelationDTO.setsBillNo("");
        if (newNum!= null) {
            billRelationDTO.setNum(newNum.setScale(10, RoundingMode.HALF_UP));
        }
        billRelationDTO.setPrice(billItem.getBigDecimal("unitprice"));
        billRelationDTO.setsBillId(originBill.getLong("id"));
        billRelationDTO.setsDetailId(billItem.getLong("id"));
        billRelationDTO.settBillId((Long) waitInvoice.getPkValue());
        billRelationDTO.settBillNo(waitInvoice.getString("billno"));
        billRelationDTO.settDetailId(targetDetailId);
        billRelationDTO.settTable("sim_vatinvoice");
        billRelationDTO.setPushType("1");
        billRelationDTO.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(originBill.get("orgid")));
        // After the relation is stored, the invoice is flagged for an item list once it holds more
        // than 8 lines.
        relations.add(billRelationDTO);
        //设置清单标识
        waitInvoice.set("inventorymark", items.size() > 8 ? "1" : "0");
        //同时增加对应的发票合计
        waitInvoice.set("invoiceamount", waitInvoice.getBigDecimal("invoiceamount").add(newBHSAmount));
        // Totals only accumulate here; buildItem recomputes the tax-inclusive total after this
        // method returns.
        waitInvoice.set("totaltax", waitInvoice.getBigDecimal("totaltax").add(newTax));
    }
}
