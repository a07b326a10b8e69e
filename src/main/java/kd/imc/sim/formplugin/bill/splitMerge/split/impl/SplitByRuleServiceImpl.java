/*
 * Splits a merged bill into invoices. Its rows, built by
 * BillSplitAmountHelper.buildOriginBillItemDTO, are grouped so no group exceeds the line limit.
 * Each group becomes one whole invoice through wholeInvoice, or several invoices through
 * BillSplitAmountHelper when its net amount is over the limit. Every invoice then gets its red or
 * blue type from the sign of its total and a new order number, and red-info bills are converted to
 * sim_red_info. Every relation's target table is then set from the bill's red type.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.formplugin.bill.billsplit.SplitAmountDTO;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeMethod;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitAmountHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.dto.SplitOriginBillItemDTO;

/**
 * 按拆分规则拆票：合并后的单据按每张发票的行数上限和金额上限（不含税）拆成待开发票。
 * 被折扣行和它的折扣行总在同一张发票上；一组明细超过金额上限时按金额拆分（BillSplitAmountHelper）。
 */
public class SplitByRuleServiceImpl extends AbstractBillSplitServiceImpl {

    /**
     * 内置的拆分规则，不从拆分规则中加载：不拆分，系统默认（按设备限额拆分）
     */
    public static final Set<String> DEFAULT_RULE = Set.of(BillMergeMethod.NO_SPLIT_RULE, "000000_s");

    /**
     * 拆票
     *
     * @param request     拆分请求：单据、开票单据编号映射
     * @param limitAmount 每张发票的不含税金额上限，null 或0为不限
     * @param limitLine   每张发票的行数上限，0为不限
     */
    public SplitResponseDTO split(SplitRequestDTO request, BigDecimal limitAmount, int limitLine) {
        DynamicObject bill = request.getBill();
        BillSplitAmountHelper amountHelper = new BillSplitAmountHelper();
        // Indexed by primary key because the DTOs hold only the row id.
        Map<Object, DynamicObject> billItems = new HashMap<>(16);
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            billItems.put(item.getPkValue(), item);
        }
        List<DynamicObject> invoices = new ArrayList<>(4);
        List<BillRelationDTO> relations = new ArrayList<>(16);
        for (List<SplitOriginBillItemDTO> group : groupByLine(amountHelper.buildOriginBillItemDTO(request), limitLine)) {
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            for (SplitOriginBillItemDTO row : group) {
                // Walks the row and then its discount chain, so a discounted row's totals include
                // its discount.
                for (SplitOriginBillItemDTO line = row; line != null; line = line.getZkItem()) {
                    amount = amount.add(billItems.get(line.getId()).getBigDecimal("remainvalidamount"));
                    tax = tax.add(billItems.get(line.getId()).getBigDecimal("remainvalidtax"));
                }
            }
            // remainvalidamount includes tax, so net is gross minus tax, and the limit is compared
            // with net.
            BigDecimal netAmount = amount.subtract(tax);
            // A red group has a negative net amount and never takes this branch; a null or
            // non-positive limit never splits either.
            if (limitAmount != null && limitAmount.signum() > 0 && netAmount.compareTo(limitAmount) > 0) {
                // 价税合计按不含税上限折算后，每张发票开到上限，剩余的开一张
                BigDecimal grossLimit = limitAmount.multiply(amount).divide(netAmount, 2, RoundingMode.DOWN);
                List<SplitAmountDTO> amounts = new ArrayList<>(4);
                // Cuts full pieces of grossLimit until the rest is used up, with the remainder as
                // the last piece: a rest of 300.00 with grossLimit 115.00 yields 115.00, 115.00
                // and 70.00.
                for (BigDecimal rest = amount; rest.signum() > 0; rest = rest.subtract(grossLimit)) {
                    amounts.add(new SplitAmountDTO(rest.min(grossLimit)));
                }
                // The helper's returned relations are kept, and the invoices are then read from
                // each SplitAmountDTO after it has run.
                relations.addAll(amountHelper.splitUserInputInvoiceAmount(request, group, amounts));
                amounts.forEach(splitAmount -> invoices.add(splitAmount.getInvoiceDynamicObject()));
            } else {
                invoices.add(wholeInvoice(request, group, billItems, relations));
            }
        }
        boolean isRedConfirm = BillHelper.isAllERedConfirm(bill);
        for (DynamicObject invoice : invoices) {
            // The sign of totalamount decides red or blue for every invoice, including those built
            // by the amount split.
            boolean isRed = invoice.getBigDecimal("totalamount").signum() < 0;
            invoice.set("issuetype", isRed ? IssueType.RED_INVOICE.getTypeCode() : IssueType.BLUE_INVOICE.getTypeCode());
            invoice.set("orderno", UUID.next());
            if (isRed) {
                // Red invoices point back to the blue invoice named on the bill.
                invoice.set("originalinvoicecode", bill.getString("blueinvoicecode"));
                invoice.set("originalinvoiceno", bill.getString("blueinvoiceno"));
                invoice.set("originalinvoicetype", bill.getString("blueinvoicetype"));
            }
        }
        // 专票红字（非数电）按红字信息表开具：填了红字信息表编号的可直接开票（状态3）
        if (BillHelper.isRedInfo(bill)) {
            // Every invoice, blue or red, is replaced by a red info object when the bill is a
            // red-info bill.
            invoices.replaceAll(invoice -> redInfo(bill, invoice));
        }
        // 数电红票按红字确认单开具，关系指向红字确认单
        for (BillRelationDTO relation : relations) {
            // The red confirm check takes precedence over red info; otherwise the table is
            // sim_vatinvoice, and this overwrites whatever table each relation was created with.
            relation.settTable(isRedConfirm ? "sim_red_confirm_bill"
                    : (BillHelper.isRedInfo(bill) ? "sim_red_info" : "sim_vatinvoice"));
        }
        return new SplitResponseDTO(invoices, relations);
    }

    /**
     * 拆出的红票转为红字信息表，id 与明细 id 不变
     */
    private DynamicObject redInfo(DynamicObject bill, DynamicObject invoice) {
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
        DynamicObjectUtil.copyDynamicObject(invoice, redInfo, true, true, true);
        redInfo.set("org", bill.get("orgid"));
        if (!bill.getString("infocode").trim().isEmpty()) {
            redInfo.set("status", "3");
        }
        return redInfo;
    }

    /**
     * 按行数上限分组，被折扣行连同折扣行计两行且不分开
     */
    private List<List<SplitOriginBillItemDTO>> groupByLine(List<SplitOriginBillItemDTO> rows, int limitLine) {
        List<List<SplitOriginBillItemDTO>> groups = new ArrayList<>(4);
        List<SplitOriginBillItemDTO> group = new ArrayList<>(16);
        int lines = 0;
        for (SplitOriginBillItemDTO row : rows) {
            int rowLines = row.getZkItem() == null ? 1 : 2;
            // Example with limitLine 3: a plain row (1 line), a discounted row with its discount
            // (2 lines) and another plain row give groups [plain, discounted pair] and [plain];
            // the non-empty check lets a pair stand alone in a group even when limitLine is 1.
            if (limitLine > 0 && lines + rowLines > limitLine && !group.isEmpty()) {
                groups.add(group);
                group = new ArrayList<>(16);
                lines = 0;
            }
            group.add(row);
            lines += rowLines;
        }
        // The last group is added even when empty, so a bill with no rows still yields one group.
        groups.add(group);
        return groups;
    }

    /**
     * 一组明细按剩余金额、税额和数量整行开成一张发票
     */
    private DynamicObject wholeInvoice(SplitRequestDTO request, List<SplitOriginBillItemDTO> group,
                                       Map<Object, DynamicObject> billItems, List<BillRelationDTO> relations) {
        DynamicObject bill = request.getBill();
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObjectWithOutItems(bill, invoice);
        invoice.set("id", DBServiceHelper.genGlobalLongId());
        // The invoice number comes from the request's billNoMap, keyed by the bill number;
        // batchbelong takes the part of the bill number before the first comma.
        invoice.set("billno", request.getBillNoMap().get(bill.getString("billno")));
        invoice.set("batchbelong", bill.getString("billno").split(",")[0]);
        invoice.set("remark", bill.getString("invoiceremark"));
        InvoiceUtils.setSpecialItemToInvoiceByBill(bill, invoice);
        buildMainInvoiceData(invoice);
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (SplitOriginBillItemDTO row : group) {
            for (SplitOriginBillItemDTO line = row; line != null; line = line.getZkItem()) {
                DynamicObject billItem = billItems.get(line.getId());
                DynamicObject item = items.addNew();
                DynamicObjectUtil.copyDynamicObject(billItem, item);
                item.set("id", DBServiceHelper.genGlobalLongId());
                // seq is zero-based, taken from the row's position right after addNew.
                item.set("seq", items.size() - 1);
                BigDecimal tax = billItem.getBigDecimal("remainvalidtax");
                // The bill row's amount includes tax while the invoice row's amount is net: 113.00
                // gross with 13.00 tax becomes amount 100.00 and taxamount 113.00.
                BigDecimal amount = billItem.getBigDecimal("remainvalidamount").subtract(tax);
                item.set("amount", amount);
                item.set("tax", tax);
                item.set("taxamount", billItem.getBigDecimal("remainvalidamount"));
                item.set("num", billItem.getBigDecimal("remainvalidnum"));
                // The first row of a chain takes the DTO's row type (used for a discounted row),
                // while discount rows keep their own rowtype from the bill.
                item.set("rowtype", line == row ? row.getRowType() : billItem.getString("rowtype"));
                // Bill field names map to different invoice field names (policylogo to taxpremark,
                // policycontants to zzstsgl, goodssimplename to simplegoodsname) before the two
                // utilities adjust the row.
                item.set("originseq", billItem.getInt("originalseq"));
                item.set("taxpremark", billItem.getString("policylogo"));
                item.set("zzstsgl", billItem.getString("policycontants"));
                item.set("simplegoodsname", billItem.getString("goodssimplename"));
                SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
                ZeroTaxMarkUtil.handlerZeroTaxMark(item);
                invoiceAmount = invoiceAmount.add(amount);
                totalTax = totalTax.add(tax);
                // One relation is created per invoice row, with push type "1"; the source bill
                // number is left empty, and the price is the bill row's unitprice.
                BillRelationDTO relation = new BillRelationDTO(bill.getLong("id"), "", billItem.getLong("id"),
                        invoice.getLong("id"), invoice.getString("billno"), item.getLong("id"), amount, tax,
                        item.getBigDecimal("num"), billItem.getBigDecimal("unitprice"), "sim_vatinvoice");
                relation.setPushType("1");
                relation.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
                relations.add(relation);
            }
        }
        invoice.set("invoiceamount", invoiceAmount);
        invoice.set("totaltax", totalTax);
        invoice.set("totalamount", invoiceAmount.add(totalTax));
        // More than 8 rows sets inventorymark to "1".
        invoice.set("inventorymark", items.size() > 8 ? "1" : "0");
        return invoice;
    }
}
