/*
 * Offsets item rows of opposite sign inside a merged bill by folding them into each other, and
 * rewires each BillRelationDTO's target detail id to the row that absorbs its amount.
 * differentGoodsItemsMerge drives the flow: buildOffsetMap splits rows into offsetting rows (sign
 * not matching the bill total) and candidate rows grouped by a key, then each offsetting row gets
 * a filtered, sorted candidate list that executeOffset consumes through calcOffset. The bill's
 * item collection and the relations list are changed in place, and the "discountamount" value
 * written by buildOffsetMap is read by every later comparison. When positiveIssue is set and a row
 * cannot be absorbed, a MergeRemoveBillDTO naming a source bill is returned, and
 * removeNegativeBill can strip that bill's contribution. handleNumZero separately folds
 * zero-quantity rows into the largest row of the same tax rate.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class BillNegativeOffsetMethod {

    /**
     * Returns null after offsetting in place, or, with positiveIssue, the source bill to drop when
     * a row cannot be absorbed; with positiveIssue false, an unabsorbable row throws instead.
     */
    static MergeRemoveBillDTO differentGoodsItemsMerge(List<BillRelationDTO> relations, Map<Long, DynamicObject> detailId2BillMap,
                                                 DynamicObject bill, DynamicObject rule, boolean positiveIssue) {
        BillCheckMethod.checkPartApply(detailId2BillMap, bill, relations);

        // Must run before any comparison, because it also writes "discountamount" on every
        // non-discount row.
        Pair<List<DynamicObject>, Map<String, List<DynamicObject>>> pair = buildOffsetMap(rule, bill);
        //单上无冲抵商品行
        if (pair.getKey().size() == 0) {
            return null;
        }

        // With positiveIssue and a total not above zero, no offsetting is tried; the most negative
        // rowtype "2" row is picked instead, e.g. rows of -30 and -80 sort to -80 first.
        if (positiveIssue && bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) <= 0) {
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            List<DynamicObject> negativeItems = items.stream().filter(item -> "2".equals(item.getString("rowtype")) && item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) < 0)
                    .sorted(Comparator.comparing(item -> item.getBigDecimal("remainvalidamount")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(negativeItems)) {
                return findMaxRemoveNegativeBill(negativeItems.get(0), relations, detailId2BillMap);
            }
        }

        // negativeoffset "3" turns on both quantity accumulation and grouping by merge detail key.
        boolean isNumAdd = "3".equals(rule.getString("negativeoffset")) || "2".equals(rule.getString("negativenumtype"));
        boolean isFollowDetailMerge = "3".equals(rule.getString("negativeoffset"));

        //能够冲抵商品行,可合并税率商品行
        Map<String, List<DynamicObject>> beOffsetItemMaps = pair.getValue();

        Stream<DynamicObject> offsetingStream = pair.getKey().stream();
        // Descending order handles offsetting rows of small magnitude first when they are
        // negative, e.g. -10 before -50.
        if (positiveIssue) {
            offsetingStream = offsetingStream.sorted(Comparator.comparing(item -> item.getBigDecimal("remainvalidamount"), Comparator.reverseOrder()));
        }
        List<DynamicObject> offsettingItemList = offsetingStream.collect(Collectors.toList());
        for (DynamicObject offsettingItem : offsettingItemList) {
            // The key must be built the same way as in buildOffsetMap, or the group lookup finds
            // nothing.
            String mapKey = isFollowDetailMerge ? BillMergeMethod.getMergeBillDetailKey(offsettingItem, bill.getString("hsbz"), rule, false) : offsettingItem.getString("taxrate");
            // A missing group yields an empty list, which executeOffset rejects at once unless
            // positiveIssue.
            List<DynamicObject> beOffsetItems = beOffsetItemMaps.get(mapKey) == null ? new ArrayList<>() : beOffsetItemMaps.get(mapKey);
            List<DynamicObject> beOffsetItemList;
            if (isNumAdd) {
                Stream<DynamicObject> stream = beOffsetItems.stream();
                // When the offsetting row has a quantity, candidates without one and those failing
                // the amount/quantity rule are dropped, and the largest quantity comes first.
                if (offsettingItem.getBigDecimal("remainvalidnum").compareTo(BigDecimal.ZERO) != 0) {
                    stream = stream.filter(item -> item.getBigDecimal("remainvalidnum").compareTo(BigDecimal.ZERO) != 0)
                            .filter(item -> amountAndNumIsAllBigOrAllSmall(item, offsettingItem))
                            .sorted(Comparator.comparing(o -> o.getBigDecimal("remainvalidnum").abs(), Comparator.reverseOrder()));

                } else {
                    // With no quantity on the offsetting row, candidates are ordered by amount
                    // alone, without the discount.
                    stream = stream.sorted(Comparator.comparing(o -> o.getBigDecimal("remainvalidamount").abs(), Comparator.reverseOrder()));
                }
                beOffsetItemList = stream.collect(Collectors.toList());
            } else {
                // Orders by the same magnitude, amount plus discount, that executeOffset compares
                // against.
                beOffsetItemList = beOffsetItems.stream().sorted(Comparator.comparing(o -> o.getBigDecimal("remainvalidamount").add(o.getBigDecimal("discountamount")).abs(), Comparator.reverseOrder())).collect(Collectors.toList());
            }
            // Price filtering runs only under this rule pair and may leave the list empty.
            if ("2".equals(rule.getString("negativeoffset")) && "2".equals(rule.getString("priceoffsettype"))) {
                // 校验单价偏差是否合理
                beOffsetItemList = checkPriceDeviationOffset(offsettingItem, beOffsetItemList, rule);
            }
            boolean isRepeatOffset = executeOffset(offsettingItem, beOffsetItemList, bill, rule, relations, positiveIssue);
            // True means the row still holds an amount; without positiveIssue executeOffset has
            // already thrown on that path, so only a positive issue reaches here.
            if (positiveIssue && isRepeatOffset) {
                return findMaxRemoveNegativeBill(offsettingItem, relations, detailId2BillMap);
            }
        }
        return null;
    }

    /**
     * Picks, among relations targeting this row, the one with the most negative amount, e.g. -50
     * and -120 give -120, and reports that relation's source bill; null when no negative relation
     * exists.
     */
    private static MergeRemoveBillDTO findMaxRemoveNegativeBill(DynamicObject offsettingItem, List<BillRelationDTO> relations, Map<Long, DynamicObject> detailId2BillMap) {
        List<BillRelationDTO> mergeRelationList = relations.stream().filter(relation -> relation.gettDetailId() == offsettingItem.getLong("id")).filter(relation -> relation.getAmount().compareTo(BigDecimal.ZERO) < 0).sorted(Comparator.comparing(BillRelationDTO::getAmount)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(mergeRelationList)) {
            MergeRemoveBillDTO mergeRemoveBill = new MergeRemoveBillDTO();
            DynamicObject sBill = detailId2BillMap.get(mergeRelationList.get(0).getsDetailId());
            mergeRemoveBill.setBillId(sBill.getLong("id"));
            mergeRemoveBill.setBillNo(sBill.getString("billno"));
            mergeRemoveBill.setTotalAmount(sBill.getBigDecimal("totalamount"));
            return mergeRemoveBill;
        }
        return null;
    }

    /**
     * Reverses one source bill's contribution to the merged bill: its number, its amounts on each
     * target row, and its relations.
     */
    static void removeNegativeBill(MergeRemoveBillDTO removeBill, List<BillRelationDTO> relations, DynamicObject bill) {
        String billNo = bill.getString("billno");
        List<String> billNoList = new ArrayList<>(Splitter.on(",").splitToList(billNo));
        // List.remove drops only the first matching number.
        billNoList.remove(removeBill.getBillNo());
        bill.set("billno", String.join(",", billNoList));

        List<BillRelationDTO> removeRelationList = relations.stream().filter(relation -> relation.getsBillId().equals(removeBill.getBillId())).collect(Collectors.toList());
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        Map<Long, DynamicObject> itemMap = items.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
        for (BillRelationDTO relation : removeRelationList) {
            DynamicObject item = itemMap.get(relation.gettDetailId());
            if (item == null) {
                continue;
            }
            // The stored amount is reduced by amount plus tax, e.g. a row at 226 with a relation
            // of 100 amount and 13 tax falls to 113.
            item.set("remainvalidamount", item.getBigDecimal("remainvalidamount").subtract(relation.getAmount()).subtract(relation.getTax()));
            item.set("remainvalidtax", item.getBigDecimal("remainvalidtax").subtract(relation.getTax()));
            item.set("remainvalidnum", item.getBigDecimal("remainvalidnum").subtract(relation.getNum()));
            // Only rows whose amount reaches exactly zero are dropped; leftover tax or quantity
            // alone keeps a row.
            if (item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) == 0) {
                items.remove(item);
            }
        }
        // Head totals are recalculated from the updated rows before the relations are dropped.
        BillMergeMethod.calcBillHeadAmount(bill);

        // Relations are removed last because the loop above still reads them.
        relations.removeAll(removeRelationList);
    }

    /**
     * True only when both comparisons point the same way and neither is equal, e.g. candidate
     * 100/5 against -60/-3 passes, 100/2 against -60/-3 fails, and equal amounts always fail.
     */
    private static boolean amountAndNumIsAllBigOrAllSmall(DynamicObject item, DynamicObject offsettingItem) {
        int amountCompareValue = item.getBigDecimal("remainvalidamount").add(item.getBigDecimal("discountamount")).abs().compareTo(offsettingItem.getBigDecimal("remainvalidamount").abs());
        int numCompareValue;
        // An offsetting row without quantity counts as smaller in quantity, so only a strictly
        // larger amount passes.
        if (offsettingItem.getBigDecimal("remainvalidnum").compareTo(BigDecimal.ZERO) == 0) {
            numCompareValue = 1;
        } else {
            numCompareValue = item.getBigDecimal("remainvalidnum").abs().compareTo(offsettingItem.getBigDecimal("remainvalidnum").abs());
        }
        return amountCompareValue * numCompareValue > 0;
    }

    /**
     * Positive issue never throws here; otherwise an empty list fails, the message chosen by the
     * sign of the bill total.
     */
    private static void checkCanOffsetItems(List<DynamicObject> canOffsetItemList, DynamicObject bill, boolean positiveIssue) {
        if (positiveIssue) {
            return;
        }
        if (CollectionUtils.isEmpty(canOffsetItemList)) {
            if (bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并失败，负数商品冲抵不了,开票申请单编号%s，请重新调整需要合并的单据！", "BillNegativeOffsetMethod_1", "imc-sim-service"), bill.getString("billno")));
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("合并失败，正数商品冲抵不了,开票申请单编号%s，请重新调整需要合并的单据！", "BillNegativeOffsetMethod_2", "imc-sim-service"), bill.getString("billno")));
            }
        }
    }

    /**
     * Keeps candidates whose unit price lies within the rule's percentage band around the
     * offsetting row's price, preserving the input order.
     */
    private static List<DynamicObject> checkPriceDeviationOffset(DynamicObject offsettingItem, List<DynamicObject> orderOffsetItemList,
                                                                 DynamicObject rule) {
        List<DynamicObject> canOffsetItems = new ArrayList<>(orderOffsetItemList.size());
        for (DynamicObject offsetItem : orderOffsetItemList) {
            BigDecimal offsettingUnitPrice = offsettingItem.getBigDecimal("unitprice");
            BigDecimal offsetUnitPrice = offsetItem.getBigDecimal("unitprice");
            // A zero or missing offsetting price only pairs with candidates whose price is also
            // zero or missing.
            if (MathUtils.isNullOrZero(offsettingUnitPrice)) {
                if (MathUtils.isNullOrZero(offsetUnitPrice)) {
                    canOffsetItems.add(offsetItem);
                }
                continue;
            }
            // 左偏差
            BigDecimal leftPrice = offsettingUnitPrice.multiply(BigDecimal.ONE.add(rule.getBigDecimal("deviationleft").divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)));
            // Bound is price times one plus percent over 100, the percent rounded to five places;
            // price 10 with deviationleft -5 gives 9.5, and deviationright 5 gives 10.5.
            if (offsetUnitPrice.compareTo(leftPrice) < 0) {
                continue;
            }
            // 右偏差
            BigDecimal rightPrice = offsettingUnitPrice.multiply(BigDecimal.ONE.add(rule.getBigDecimal("deviationright").divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)));
            if (offsetUnitPrice.compareTo(rightPrice) > 0) {
                continue;
            }
            canOffsetItems.add(offsetItem);
        }
        return canOffsetItems;
    }

    //正合并判断重复开具
    private static boolean executeOffset(DynamicObject offsettingItem, List<DynamicObject> beOffsetItemList, DynamicObject bill, DynamicObject rule,
                                         List<BillRelationDTO> relations, boolean positiveIssue) {
        // Returns true when the offsetting row keeps an amount it could not place; an empty
        // candidate list fails immediately unless positiveIssue.
        checkCanOffsetItems(beOffsetItemList, bill, positiveIssue);
        boolean isNumAdd = "3".equals(rule.getString("negativeoffset")) || "2".equals(rule.getString("negativenumtype"));
        DynamicObjectCollection mergeItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        Iterator<DynamicObject> iterator = beOffsetItemList.iterator();
        while (iterator.hasNext()) {
            DynamicObject canOffsetItem = iterator.next();
            //数量累加时，金额与数量须同大或同小
            if (isNumAdd) {
                // Under quantity accumulation, a candidate failing the amount/quantity rule is
                // passed over but stays in the list.
                if (!amountAndNumIsAllBigOrAllSmall(canOffsetItem, offsettingItem)) {
                    continue;
                }
            }
            int compare = canOffsetItem.getBigDecimal("remainvalidamount").add(canOffsetItem.getBigDecimal("discountamount")).abs().compareTo(offsettingItem.getBigDecimal("remainvalidamount").abs());
            // A larger candidate absorbs the whole offsetting row; relations move first, then
            // calcOffset removes the offsetting row and the method ends.
            if (compare > 0) {
                //冲抵项并入被冲抵项
                relations.stream().filter(relation -> relation.gettDetailId().equals(offsettingItem.getLong("id"))).forEach(relation -> {
                    relation.settDetailId(canOffsetItem.getLong("id"));
                });
                calcOffset(mergeItems, canOffsetItem, offsettingItem);
                return false;
            } else {
                //带折扣的被冲抵项跳过
                if (canOffsetItem.getBigDecimal("discountamount").compareTo(BigDecimal.ZERO) == 0) {
                    // Equal magnitudes cancel: e.g. candidate 100 and offsetting -100 are both
                    // removed and zeroed, and both rows' relations move to the next remaining
                    // candidate, which keeps its own amount.
                    if (compare == 0) {
                        iterator.remove();
                        // With no other candidate left to receive the relations, the pair cannot
                        // be placed and the row counts as unabsorbed.
                        if (beOffsetItemList.size() == 0) {
                            checkCanOffsetItems(new ArrayList<>(1), bill, positiveIssue);
                            return true;
                        }
                        relations.stream().filter(relation -> relation.gettDetailId().equals(canOffsetItem.getLong("id"))).forEach(relation -> {
                            relation.settDetailId(beOffsetItemList.get(0).getLong("id"));
                        });
                        mergeItems.remove(canOffsetItem);
                        canOffsetItem.set("remainvalidamount", BigDecimal.ZERO);
                        canOffsetItem.set("remainvalidnum", BigDecimal.ZERO);
                        canOffsetItem.set("remainvalidtax", BigDecimal.ZERO);
                        relations.stream().filter(relation -> relation.gettDetailId().equals(offsettingItem.getLong("id"))).forEach(relation -> {
                            relation.settDetailId(beOffsetItemList.get(0).getLong("id"));
                        });
                        mergeItems.remove(offsettingItem);
                        return false;
                    } else {
                        //被冲抵项并入冲抵项
                        calcOffset(mergeItems, offsettingItem, canOffsetItem);
                        if (beOffsetItemList.size() == 0) {
                            checkCanOffsetItems(new ArrayList<>(1), bill, positiveIssue);
                            return true;
                        }
                        // The absorbed candidate leaves the list so the later fallback does not
                        // pick it.
                        iterator.remove();
                        if (beOffsetItemList.size() == 0) {
                            checkCanOffsetItems(new ArrayList<>(1), bill, positiveIssue);
                            return true;
                        }

                        // Relations of the absorbed candidate now point at the offsetting row that
                        // took its amount.
                        relations.stream().filter(relation -> relation.gettDetailId().equals(canOffsetItem.getLong("id"))).forEach(relation -> {
                            relation.settDetailId(offsettingItem.getLong("id"));
                        });
                    }
                }
            }
        }
        // A remainder gets one more try against the first candidate still listed, which may have
        // been skipped above for its discount or quantity.
        if (offsettingItem.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) != 0) {
            if (beOffsetItemList.size() > 0) {
                DynamicObject canOffsetItem = beOffsetItemList.get(0);
                int compare = canOffsetItem.getBigDecimal("remainvalidamount").add(canOffsetItem.getBigDecimal("discountamount")).abs().compareTo(offsettingItem.getBigDecimal("remainvalidamount").abs());
                if (compare > 0 && (!isNumAdd || amountAndNumIsAllBigOrAllSmall(canOffsetItem, offsettingItem))) {
                    relations.stream().filter(relation -> relation.gettDetailId().equals(offsettingItem.getLong("id"))).forEach(relation -> {
                        relation.settDetailId(canOffsetItem.getLong("id"));
                    });
                    calcOffset(mergeItems, canOffsetItem, offsettingItem);
                }
            }
        }
        //走到最后还有剩余金额不为0的
        if (offsettingItem.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) != 0) {
            // Any remainder after both passes means the row could not be fully offset.
            checkCanOffsetItems(new ArrayList<>(1), bill, positiveIssue);
            return true;
        }
        return false;
    }

    /**
     * Moves removeItem's amount, tax and quantity onto item and drops removeItem from the
     * collection, e.g. 100/13/5 plus -40/-5.2/-2 gives 60/7.8/3, leaving removeItem zeroed.
     */
    private static void calcOffset(DynamicObjectCollection mergeItems, DynamicObject item, DynamicObject removeItem) {
        mergeItems.remove(removeItem);
        item.set("remainvalidamount", item.getBigDecimal("remainvalidamount").add(removeItem.getBigDecimal("remainvalidamount")));
        item.set("remainvalidtax", item.getBigDecimal("remainvalidtax").add(removeItem.getBigDecimal("remainvalidtax")));
        item.set("remainvalidnum", item.getBigDecimal("remainvalidnum").add(removeItem.getBigDecimal("remainvalidnum")));
        removeItem.set("remainvalidamount", BigDecimal.ZERO);
        removeItem.set("remainvalidnum", BigDecimal.ZERO);
        removeItem.set("remainvalidtax", BigDecimal.ZERO);
    }

    /**
     * Returns offsetting rows and candidate groups; rowtype "1" rows are never entries, only read
     * as the discount of the row before them.
     */
    private static Pair<List<DynamicObject>, Map<String, List<DynamicObject>>> buildOffsetMap(DynamicObject rule, DynamicObject bill) {
        boolean isFollowDetailMerge = "3".equals(rule.getString("negativeoffset"));

        boolean isAmountBiggerThanZero = bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0;
        DynamicObjectCollection mergeItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        List<DynamicObject> offsetItemList = new ArrayList<>(mergeItems.size());
        Map<String, List<DynamicObject>> beOffsetItemMap = new HashMap<>(mergeItems.size());
        for (int i = 0; i < mergeItems.size(); i++) {
            DynamicObject mergeItem = (DynamicObject) mergeItems.get(i);
            if ("1".equals(mergeItem.getString("rowtype"))) {
                continue;
            }
            BigDecimal discountAmount = BigDecimal.ZERO;
            // The discount is the amount of a directly following rowtype "1" row, otherwise zero.
            if (i != mergeItems.size() - 1 && "1".equals(((DynamicObject) mergeItems.get(i + 1)).getString("rowtype"))) {
                discountAmount = ((DynamicObject) mergeItems.get(i + 1)).getBigDecimal("remainvalidamount");
            }
            mergeItem.set("discountamount", discountAmount);
            //与单据总额同号的为被冲抵项
            if (bill.getBigDecimal("totalamount").multiply(mergeItem.getBigDecimal("remainvalidamount")).compareTo(BigDecimal.ZERO) > 0) {
                //被冲抵项按税率或明细合并键分组
                String mapKey = isFollowDetailMerge ? BillMergeMethod.getMergeBillDetailKey(mergeItem, bill.getString("hsbz"), rule, false) : mergeItem.getString("taxrate");
                // Candidates are grouped by tax rate, or by merge detail key under negativeoffset
                // "3", matching the key used in differentGoodsItemsMerge.
                List<DynamicObject> list = beOffsetItemMap.computeIfAbsent(mapKey, k -> new ArrayList<>());
                list.add(mergeItem);
            } else {
                // Rows whose amount shares no sign with the total, zero-amount rows included,
                // become offsetting rows; one followed by a discount row is rejected when the
                // total is not positive.
                if (i != mergeItems.size() - 1 && "1".equals(((DynamicObject) mergeItems.get(i + 1)).getString("rowtype"))) {
                    if (!isAmountBiggerThanZero) {
                        throw new KDBizException(String.format(ResManager.loadKDString("不支持被折扣行冲抵负数行", "BillNegativeOffsetMethod_4", "imc-sim-service"), bill.getString("billno")));
                    }
                }
                offsetItemList.add(mergeItem);
            }
        }
        return Pair.of(offsetItemList, beOffsetItemMap);
    }

    /**
     * Runs only for detail merging with samerowtypemerge "1" and numzerohandletype "2", folding
     * zero-quantity rows whose relations carried a quantity into the largest same-rate row.
     */
    static void handleNumZero(DynamicObject mergeRule, boolean isMergeDetail, DynamicObject tObj, List<BillRelationDTO> relations) {
        if (!isMergeDetail) {
            return;
        }
        if (!("1".equals(mergeRule.getString("samerowtypemerge")) && "2".equals(mergeRule.getString("numzerohandletype")))) {
            return;
        }
        DynamicObjectCollection mergeItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        Map<String, List<DynamicObject>> taxRateMap = new HashMap<>(mergeItems.size());
        Map<Object, List<DynamicObject>> numZeroItemsMap = new HashMap<>(mergeItems.size());
        for (int i = 0; i < mergeItems.size(); i++) {
            DynamicObject mergeItem = (DynamicObject) mergeItems.get(i);
            if ("1".equals(mergeItem.getString("rowtype"))) {
                continue;
            }
            if (MathUtils.isNullOrZero(mergeItem.getBigDecimal("remainvalidnum"))) {
                // A zero-quantity row is only moved when some relation targeting it has a
                // quantity; other zero-quantity rows are left alone and join no group.
                boolean hasNum = relations.stream().filter(relation -> relation.gettDetailId().equals(mergeItem.getLong("id"))).anyMatch(relation -> !MathUtils.isNullOrZero(relation.getNum()));
                if (hasNum) {
                    // Each list holds the row, then its following discount row if any; i++ keeps
                    // that discount row from being visited again.
                    List<DynamicObject> numZeroItems = numZeroItemsMap.computeIfAbsent(mergeItem.get("id"), k -> new ArrayList<>());
                    numZeroItems.add(mergeItem);
                    if (i != mergeItems.size() - 1) {
                        DynamicObject nextItem = (DynamicObject) mergeItems.get(i + 1);
                        if ("1".equals(nextItem.getString("rowtype"))) {
                            numZeroItems.add(mergeItems.get(i + 1));
                            i++;
                        }
                    }
                }
            } else {
                // Rows with a quantity become the possible targets, grouped by tax rate.
                List<DynamicObject> taxRateGroup = taxRateMap.computeIfAbsent(mergeItem.getString("taxrate"), k -> new ArrayList<>());
                taxRateGroup.add(mergeItem);
            }
        }
        if (numZeroItemsMap.size() == 0) {
            return;
        }
        Set<Map.Entry<Object, List<DynamicObject>>> entries = numZeroItemsMap.entrySet();
        for (Map.Entry<Object, List<DynamicObject>> entry : entries) {
            List<DynamicObject> numZeroItems = entry.getValue();
            DynamicObject numZeroItem = numZeroItems.get(0);
            List<DynamicObject> sameRateList = taxRateMap.get(numZeroItem.getString("taxrate"));
            if (CollectionUtils.isEmpty(sameRateList)) {
                throw new KDBizException(String.format(ResManager.loadKDString("商品行分摊不了,开票申请单编号%1$s，商品名称%2$s，商品税率%3$s，请重新调整需要合并的单据！", "BillNegativeOffsetMethod_3", "imc-sim-service"), tObj.getString("billno"), numZeroItem.getString("goodsname"), numZeroItem.getString("taxrate")));
            }
            // Descending by amount, so the first row is the largest of that rate.
            sameRateList.sort((k1, k2) -> k2.getBigDecimal("remainvalidamount").compareTo(k1.getBigDecimal("remainvalidamount")));
            DynamicObject maxSameRate = sameRateList.get(0);
            mergeNumZeroRow2MaxRow(maxSameRate, numZeroItem, relations, mergeItems);
            // A second entry is the zero-quantity row's discount row, which must follow the target
            // row's own discount.
            if (numZeroItems.size() == 2) {
                DynamicObject numZeroDiscountItem = numZeroItems.get(1);
                DynamicObject maxSameRateDiscount = getMaxSameRateDiscount(mergeItems, maxSameRate);
                if (maxSameRateDiscount == null) {
                    // With no discount row after the target, the orphaned discount row is moved
                    // right after it and takes its goods name instead of being merged.
                    DynamicObject remove = mergeItems.remove(mergeItems.indexOf(numZeroDiscountItem));
                    mergeItems.add(mergeItems.indexOf(maxSameRate) + 1, remove);
                    numZeroDiscountItem.set("goodsname", maxSameRate.get("goodsname"));
                    continue;
                }
                mergeNumZeroRow2MaxRow(maxSameRateDiscount, numZeroDiscountItem, relations, mergeItems);
            }
        }
    }

    /**
     * Adds amount and tax only; the target's quantity stays unchanged, and the source row's
     * relations are redirected before it is removed.
     */
    private static void mergeNumZeroRow2MaxRow(DynamicObject maxSameRate, DynamicObject numZeroItem, List<BillRelationDTO> relations, DynamicObjectCollection mergeItems) {
        maxSameRate.set("remainvalidamount", maxSameRate.getBigDecimal("remainvalidamount").add(numZeroItem.getBigDecimal("remainvalidamount")));
        maxSameRate.set("remainvalidtax", maxSameRate.getBigDecimal("remainvalidtax").add(numZeroItem.getBigDecimal("remainvalidtax")));
        relations.stream().filter(relation -> relation.gettDetailId().equals(numZeroItem.getLong("id"))).forEach(relation -> {
            relation.settDetailId(maxSameRate.getLong("id"));
        });
        mergeItems.remove(numZeroItem);
    }

    /**
     * Returns the row right after maxSameRate when it is a rowtype "1" discount row, otherwise
     * null, also null when maxSameRate is last.
     */
    private static DynamicObject getMaxSameRateDiscount(DynamicObjectCollection mergeItems, DynamicObject maxSameRate) {
        int maxSameRateIndex = mergeItems.indexOf(maxSameRate);
        if (maxSameRateIndex == mergeItems.size() - 1) {
            return null;
        } else {
            DynamicObject nextRow = (DynamicObject) mergeItems.get(maxSameRateIndex + 1);
            if ("1".equals(nextRow.getString("rowtype"))) {
                return nextRow;
            }
        }
        return null;
    }
}
