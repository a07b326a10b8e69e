/*
 * Validates merged invoice application bills and adjusts them after merging. checkMergeAmount
 * rejects rows with the wrong sign, zero amounts and misplaced discount rows. When negative-row
 * merging is allowed, it instead repeatedly asks BillNegativeOffsetMethod to split off offsetting
 * source bills, then re-derives row quantities from prices. The other checks cover three cases:
 * partly applied source bills found through the relations and detail map, tax deviation per row,
 * and deduction-taxed bills that may hold only one non-discount row.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

public class BillCheckMethod {

    /**
     * 明细合并校验
     */
    public static List<MergeRemoveBillDTO> checkMergeAmount(DynamicObject bill,
                                                            List<BillRelationDTO> relations,
                                                            Map<Long,DynamicObject> detailId2BillMap,
                                                            DynamicObject rule,
                                                            boolean isMergeItem){
        // Delegates with positiveIssue false, so offset passes work directly on the given bill and
        // relations rather than on copies.
        return checkMergeAmount(bill,relations,detailId2BillMap,rule,isMergeItem,false);
    }

	/**
	 * 明细合并校验
	 */
	public static List<MergeRemoveBillDTO> checkMergeAmount(DynamicObject bill, List<BillRelationDTO> relations,
			Map<Long, DynamicObject> detailId2BillMap, DynamicObject rule, boolean isMergeItem, boolean positiveIssue) {
		BigDecimal totalAmount = bill.getBigDecimal("totalamount");
		if (totalAmount.compareTo(BigDecimal.ZERO) == 0) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("\u5408\u5e76\u4e4b\u540e\u5355\u636e\u603b\u91d1\u989d\u4e0d\u80fd\u4e3a0,\u5f00\u7968\u7533\u8bf7\u5355\u7f16\u53f7%s\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u9700\u8981\u5408\u5e76\u7684\u5355\u636e\uff01",
							"BillCheckMethod_0", "imc-sim-service", new Object[0]),
							bill.getString("billno")));
		}
		// Negative or zero rows are tolerated only when the rule enables negative-row merging and
		// either items are being merged or the rule's nomergeoffset flag is set. Special type E06
		// always turns this off.
		boolean isNegativeRowMerge = ItemMerge2OneHelper.isNegativeRowMerge(rule)
				&& (isMergeItem || rule.getBoolean("nomergeoffset"));
		if ("E06".equals(bill.getString("specialtype"))) {
			isNegativeRowMerge = false;
		}
		boolean isContainNegativeRowMerge = false;
		DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
		// 明细剩余有效金额校验
		for (int i = 0; i < items.size(); i++) {
			DynamicObject item = items.get(i);
			// Row type 2 rows must share the bill total's sign and be nonzero. Otherwise the
			// method throws, or, when negative-row merging is allowed, it only records that an
			// offset pass is needed.
			if ("2".equals(item.getString("rowtype"))) {
				if (totalAmount.compareTo(BigDecimal.ZERO) > 0
						&& item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) < 0) {
					if (!isNegativeRowMerge) {
						throw new KDBizException(String.format(ResManager.loadKDString(
								"\u5408\u5e76\u5931\u8d25\uff0c\u8d1f\u6570\u5546\u54c1\u51b2\u62b5\u4e0d\u4e86,\u5f00\u7968\u7533\u8bf7\u5355\u7f16\u53f7%1$s\uff0c\u5546\u54c1\u540d\u79f0[%2$s]\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u9700\u8981\u5408\u5e76\u7684\u5355\u636e\uff01",
								"BillCheckMethod_1", "imc-sim-service", new Object[0]),
								bill.getString("billno"), item.getString("goodsname")));

					}
					isContainNegativeRowMerge = true;
				}
				if (totalAmount.compareTo(BigDecimal.ZERO) < 0
						&& item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) > 0) {
					if (!isNegativeRowMerge) {
						throw new KDBizException(String.format(ResManager.loadKDString(
								"\u5408\u5e76\u5931\u8d25\uff0c\u6b63\u6570\u5546\u54c1\u51b2\u62b5\u4e0d\u4e86,\u5f00\u7968\u7533\u8bf7\u5355\u7f16\u53f7%1$s\uff0c\u5546\u54c1\u540d\u79f0[%2$s]\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u9700\u8981\u5408\u5e76\u7684\u5355\u636e\uff01",
								"BillCheckMethod_2", "imc-sim-service", new Object[0]),
								bill.getString("billno"), item.getString("goodsname")));
					}
					isContainNegativeRowMerge = true;
				}
				if (item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) == 0) {
					if (!isNegativeRowMerge) {
						throw new KDBizException(String.format(ResManager.loadKDString(
								"\u5408\u5e76\u4e4b\u540e\u660e\u7ec6\u91d1\u989d\u4e0d\u80fd\u4e3a0,\u5f00\u7968\u7533\u8bf7\u5355\u7f16\u53f7%1$s\uff0c\u5546\u54c1\u540d\u79f0[%2$s]\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u9700\u8981\u5408\u5e76\u7684\u5355\u636e\uff01",
								"BillCheckMethod_3", "imc-sim-service", new Object[0]),
								bill.getString("billno"),
								item.getString("goodsname")));
					}
					isContainNegativeRowMerge = true;
				}
			} else if ("1".equals(item.getString("rowtype"))) {
				if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
					throw new KDBizException(String.format(ResManager.loadKDString(
							"\u5408\u5e76\u5931\u8d25\uff0c\u8d1f\u6570\u5355\u636e\u4e0d\u5141\u8bb8\u6709\u6298\u6263\u884c,\u5f00\u7968\u7533\u8bf7\u5355\u7f16\u53f7%1$s\uff0c\u5546\u54c1\u540d\u79f0[%2$s]\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u9700\u8981\u5408\u5e76\u7684\u5355\u636e\uff01",
							"BillCheckMethod_4", "imc-sim-service", new Object[0]),
							bill.getString("billno"),
							item.getString("goodsname")));
				}
				if (i == 0) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("\u5408\u5e76\u5931\u8d25\uff0c\u7b2c\u4e00\u884c\u4e0d\u80fd\u4e3a\u6298\u6263\u884c\uff0c\u5f00\u7968\u7533\u8bf7\u5355\u7f16\u53f7%1$s\uff0c\u5546\u54c1\u540d\u79f0[%2$s]\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u9700\u8981\u5408\u5e76\u7684\u5355\u636e\uff01",
									"BillCheckMethod_8", "imc-sim-service", new Object[0]),
							bill.getString("billno"),
							item.getString("goodsname")));
				}
				// Safe to read i - 1 here because the i == 0 case has already thrown.
				DynamicObject preItem = items.get(i - 1);
				if ("1".equals(preItem.getString("rowtype"))) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("\u5408\u5e76\u5931\u8d25\uff0c\u6298\u6263\u884c\u4e0a\u4e00\u884c\u4e0d\u80fd\u4e3a\u6298\u6263\u884c\uff0c\u5f00\u7968\u7533\u8bf7\u5355\u7f16\u53f7%1$s\uff0c\u5546\u54c1\u540d\u79f0[%2$s]\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u9700\u8981\u5408\u5e76\u7684\u5355\u636e\uff01",
									"BillCheckMethod_5", "imc-sim-service", new Object[0]),
							bill.getString("billno"),
							item.getString("goodsname")));
				}
				if (preItem.getBigDecimal("remainvalidamount")
						.compareTo(item.getBigDecimal("remainvalidamount").abs()) < 0) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("\u5408\u5e76\u5931\u8d25\uff0c\u6298\u6263\u884c\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u88ab\u6298\u6263\u884c\uff0c\u5f00\u7968\u7533\u8bf7\u5355\u7f16\u53f7%1$s\uff0c\u5546\u54c1\u540d\u79f0[%2$s]\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u9700\u8981\u5408\u5e76\u7684\u5355\u636e\uff01",
									"BillCheckMethod_6", "imc-sim-service", new Object[0]),
							bill.getString("billno"), item.getString("goodsname")));
				}

				// Keys come from BillMergeMethod.getMergeBillDetailKey with the same rule and true
				// flag on both rows. Any difference means the discount is not attached to a
				// matching row.
				if (!BillMergeMethod.getMergeBillDetailKey(item, null, rule, true).equals(
						BillMergeMethod.getMergeBillDetailKey(preItem, null, rule, true))) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("\u5408\u5e76\u5931\u8d25\uff0c\u6298\u6263\u884c\u4e0a\u4e00\u884c\u4e0d\u4e3a\u8be5\u884c\u7684\u88ab\u6298\u6263\u884c\uff0c\u5f00\u7968\u7533\u8bf7\u5355\u7f16\u53f7%1$s\uff0c\u5546\u54c1\u540d\u79f0[%2$s]\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u9700\u8981\u5408\u5e76\u7684\u5355\u636e\uff01",
									"BillCheckMethod_7", "imc-sim-service", new Object[0]),
							bill.getString("billno"), item.getString("goodsname")));
				}
			}
		}
		List<MergeRemoveBillDTO> removeBills = new ArrayList<>();
		if (isContainNegativeRowMerge) {
			DynamicObject backupBill = bill;
			List<BillRelationDTO> backupRelations = relations;
			MergeRemoveBillDTO removeBill;
			// Repeats until differentGoodsItemsMerge returns null. Each returned DTO is removed
			// from the live relations and bill and then collected, so the next pass sees the
			// reduced data.
			do {
				// With positiveIssue, each pass runs on a fresh deep clone of the current bill and
				// on a JSON round-trip copy of the current relations.
				if (positiveIssue) {
					backupBill = (DynamicObject) new CloneUtils(false, false).clone(bill);
					backupRelations = JSONObject.parseArray(JSONObject.toJSONString(relations), BillRelationDTO.class);
				}
				removeBill = BillNegativeOffsetMethod.differentGoodsItemsMerge(backupRelations, detailId2BillMap,
						backupBill, rule, positiveIssue);
				if (removeBill != null) {
					BillNegativeOffsetMethod.removeNegativeBill(removeBill, relations, bill);
					removeBills.add(removeBill);
				}
			} while (removeBill != null);
			// The last pass's working copies supply the bill number, rows and relations. The head
			// amounts are then recalculated from those rows.
			if (positiveIssue) {
				bill.set("billno", backupBill.get("billno"));
				bill.set("sim_original_bill_item", backupBill.get("sim_original_bill_item"));
				BillMergeMethod.calcBillHeadAmount(bill);
				relations.clear();
				relations.addAll(backupRelations);
			}
			// When negative offset mode 3 or negative quantity type 2 applies, quantities are left
			// as they are. Otherwise they are rebuilt from prices.
			boolean isNumAdd = "3".equals(rule.getString("negativeoffset")) || "2".equals(rule.getString("negativenumtype"));
			if (!isNumAdd) {
				DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
				for (DynamicObject billItem : billItems) {
					// 不含税金额 和 数量 * 单价 是否相等
					if ("0".equals(bill.getString("hsbz"))) {
						// A zero or missing price cannot yield a quantity, so the quantity becomes
						// zero.
						if (MathUtils.isNullOrZero(billItem.getBigDecimal("unitprice"))) {
							billItem.set("remainvalidnum", BigDecimal.ZERO);
						} else {
							// When price × quantity fails the DIFF_01 compare against the amount,
							// the quantity is recalculated with UnitPriceHelper.calcNum and the
							// bill's mergelable is set to "2". For example, price 10 × quantity 3
							// against an amount of 25 triggers calcNum(25, 10).
							if (BigDecimalUtil.compare(
									BigDecimalUtil.multiply(billItem.getBigDecimal("unitprice"),
											billItem.getBigDecimal("remainvalidnum")),
									billItem.getBigDecimal("remainvalidamount").subtract(billItem.getBigDecimal("remainvalidtax")),
									InvoiceConstant.DIFF_01)) {
								BigDecimal num = UnitPriceHelper.calcNum(
										billItem.getBigDecimal("remainvalidamount").subtract(billItem.getBigDecimal("remainvalidtax")),
										billItem.getBigDecimal("unitprice"));
								billItem.set("remainvalidnum", num);
								bill.set("mergelable", "2");
							}
						}
					} else {
						// 含税时按含税单价重新计算数量
						if (MathUtils.isNullOrZero(billItem.getBigDecimal("taxunitprice"))) {
							billItem.set("remainvalidnum", BigDecimal.ZERO);
							continue;
						}
						if (BigDecimalUtil.compare(
								BigDecimalUtil.multiply(billItem.getBigDecimal("taxunitprice"),
										billItem.getBigDecimal("remainvalidnum")),
								billItem.getBigDecimal("remainvalidamount"), InvoiceConstant.DIFF_01)) {
							BigDecimal num = UnitPriceHelper.calcNum(billItem.getBigDecimal("remainvalidamount"),
									billItem.getBigDecimal("taxunitprice"));
							billItem.set("remainvalidnum", num);
							bill.set("mergelable", "2");
						}
					}
				}
			}
		}
		return removeBills;
	}



    /**
     * 部分行申校验
     */
    public static void checkPartApply(Map<Long,DynamicObject> detailId2BillMap, DynamicObject bill,List<BillRelationDTO> relations){
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for(DynamicObject item:items){
            long tdetailPk = item.getLong("id");
            for(BillRelationDTO relation:relations){
                if(relation.gettDetailId().compareTo(tdetailPk)==0){
                    Long sdetailPk = relation.getsDetailId();
                    DynamicObject sBill = detailId2BillMap.get(sdetailPk);
                    if("1".equals(sBill.getString("confirmstate"))){
                        throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u5355\u636e\u5305\u542b\u90e8\u5206\u7533\u8bf7\u7684\u5355\u636e\u4e0d\u652f\u6301\u5408\u5e76\u89c4\u5219\uff1a\u6b63\u8d1f\u5408\u5e76\u65f6\uff0c\u660e\u7ec6\u5408\u5e76\u5269\u4f59\u91d1\u989d\u4e0e\u540c\u7a0e\u7387\u7684\u884c\u5408\u5e76",
                                "BillCheckMethod_9", "imc-sim-service", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 判断明细税额与重算税额的差是否超出偏差
     */
    public static boolean checkItemIsMoreThanDeviation(DynamicObject item,DynamicObject tObj,BigDecimal diff){
        BigDecimal itemTaxAmount = item.getBigDecimal("remainvalidamount");
        BigDecimal tax = item.getBigDecimal("remainvalidtax");
        BigDecimal deduction = BillCalcMethod.getDeduction(tObj,item);
        //折扣行 不计算减除额
        if("1".equals(item.getString("rowtype"))){
            deduction=BigDecimal.ZERO;
        }
        BigDecimal calcTax =  TaxCalcUtil.calTax(itemTaxAmount.subtract(tax), deduction, item.getString("taxrate"),
                false, 6);
        return !BigDecimalUtil.compare(calcTax, tax, diff);
    }


    /**
     * 校验差额 只允许单行明细
     */
    public static void checkDeduction(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            boolean isDeduction = TaxedTypeEnum.alleTaxedTypeDeduction(bill.getString("taxationstyle")) ||
                    TaxedTypeEnum.deduction.getValue().equals(bill.getString("taxationstyle")) ||
                    bill.getBigDecimal("deduction").compareTo(BigDecimal.ZERO) != 0;
            if (!isDeduction) {
                continue;
            }
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            // Discount rows (type 1) are not counted. For example, one goods row plus its discount
            // row passes, while two goods rows throw.
            if (items.stream().filter(item -> !item.getString("rowtype").equals("1")).count() > 1) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5dee\u989d\u5f81\u7a0e\u4e0d\u80fd\u5305\u542b\u591a\u884c\u660e\u7ec6\uff0c\u5f00\u7968\u7533\u8bf7\u5355\u7f16\u53f7%s\uff0c\u8bf7\u9009\u62e9\u660e\u7ec6\u5408\u5e76\u8fdb\u884c\u5904\u7406\uff01",
                        "BillCheckMethod_13", "imc-sim-service", new Object[0]), bill.getString("billno")));
            }
        }
    }
}
