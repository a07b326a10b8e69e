/*
 * Helpers around invoice application bills: they fill drawer, seller and goods fields, tell
 * whether a bill has been fully issued, and load bills and match bills by id. Some lookups are
 * split into batches whose size comes from configuration. Two static methods release VAT invoices
 * held by invalidated or red-letter bills. They set the occupy status back to "0", and for red
 * bills they take the red amount and tax off each blue invoice line. Both then hand the saved
 * invoices to the wide-invoice service. The red-bill path runs under a distributed lock so that
 * concurrent deletions do not overwrite each other's remaining amounts.
 */
package kd.imc.sim.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.match.BillMatchHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class OriginalBillHelper {
    /**
     * Shared by the instance and static methods alone; every bill list passed to the two mapping
     * methods is logged in full as JSON.
     */
    private static Log LOGGER = LogFactory.getLog(OriginalBillHelper.class);

    /**
     * Modifies each bill in place and saves nothing. The strategy is chosen from the bill's "jqbh"
     * value together with the bill, and each of the three people fields is overwritten with
     * whatever the strategy returns, even when it is empty.
     */
    public void setDrawer(List<DynamicObject> list) {
        for (DynamicObject originalBill : list) {
            DrawerInfo drawerInfo = DrawerStrategyWithFilterHelper.getOriginalBillDrawerStrategy(originalBill.get("jqbh"), originalBill);
            originalBill.set("drawer", drawerInfo.getDrawer());
            originalBill.set("payee", drawerInfo.getPayee());
            originalBill.set("reviewer", drawerInfo.getReviewer());
        }
    }

    /**
     * Collects the distinct seller tax numbers first, so one settings lookup serves all the bills.
     * Each bill is then passed to the match helper along with the settings for its own tax number.
     * Bills whose tax number has no settings are left untouched. Changes stay on the objects and
     * nothing is saved here.
     */
    public void setSaleInfo(List<DynamicObject> bills) {
        LOGGER.info(String.format("OriginalBillMappingServiceImpl sellerMapping bills:%s", SerializationUtils.toJsonString(bills)));
        Set<String> taxNoSet = new HashSet<>(bills.size());
        for (DynamicObject bill : bills) {
            taxNoSet.add(bill.getString("salertaxno"));
        }
        Map<Object, List<DynamicObject>> settingByTaxNo = BillValidaterHelper.getSettingByTaxNo(taxNoSet);
        BillMatchHelper billMatchHelper = new BillMatchHelper();
        for (DynamicObject bill : bills) {
            List<DynamicObject> settings = settingByTaxNo.get(bill.getString("salertaxno"));
            if (CollectionUtils.isEmpty(settings)) {
                continue;
            }
            billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
            String salerBank = bill.getString("salerbank");
            if (StringUtils.isNotBlank(salerBank)) {
                bill.set("salerbank", salerBank);
            }
            String salerAddr = bill.getString("saleraddr");
            if (StringUtils.isNotBlank(salerAddr)) {
                bill.set("saleraddr", salerAddr);
            }
        }
    }

    /**
     * Same as the two-argument form with the push match rule "0".
     */
    public static Map<String, Object> setGoodsInfoMapping(List<DynamicObject> billDOs) {
        return OriginalBillHelper.setGoodsInfoMapping(billDOs, "0");
    }

    /**
     * Works on BillVo copies of the bills. The mapped goods data ends up on those copies, which
     * come back under the "data" key, and the result map is the only channel for failures that are
     * not thrown.
     */
    public static Map<String, Object> setGoodsInfoMapping(List<DynamicObject> billDOs, String pushMatchRules) {
        LOGGER.info(String.format("OriginalBillHelper goodsInfoMapping bills:%s", SerializationUtils.toJsonString(billDOs)));
        ArrayList<BillVo> bills = Lists.newArrayListWithExpectedSize(billDOs.size());
        for (DynamicObject billDO : billDOs) {
            BillVo vo = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, billDO);
            vo.setPushMatchRules(pushMatchRules);
            bills.add(vo);
        }
        Map<String, Object> resultMap = Maps.newHashMap();
        List<String> failBillList = Lists.newArrayList();

        // The check comes after conversion, so an empty input list still reaches this line and
        // throws the "bill data must not be empty" error.
        if (CollectionUtils.isEmpty(bills)) {
            throw new KDBizException(ResManager.loadKDString("申请单数据不能为空", "OriginalBillHelper_0", "imc-sim-service"));
        }
        for (BillVo bill : bills) {
            if (null == bill.getBillDetail()) {
                throw new KDBizException(String.format(ResManager.loadKDString("申请单:%s明细不能为空", "OriginalBillHelper_1", "imc-sim-service"), bill.getBillNo()));
            }
        }
        // The organization of the first bill is used to load goods data for every bill in the
        // batch. Callers should therefore pass bills from a single organization.
        Long orgId = bills.get(0).getOrgId();

        Map<String, DynamicObject> pushGoodsInfoData = MaterialToGoodsInfoHelp.loadPushGoodsInfoData(orgId, bills);

        for (BillVo bill : bills) {
            List<BillDetailVo> billDetail = bill.getBillDetail();
            for (BillDetailVo detailVo : billDetail) {
                // Each detail line is matched by itself. A line that finds no goods info does not
                // stop the loop; it adds one message naming the bill number and the goods name to
                // failBillList.
                DynamicObject goodsInfo = MaterialToGoodsInfoHelp.getMappingGoodsInfo(detailVo, bill.getPushMatchRules(), pushGoodsInfoData);
                if (null != goodsInfo) {
                    MaterialToGoodsInfoHelp.setDetail(detailVo, goodsInfo, bill.getFillValueRule());
                } else {
                    failBillList.add(String.format(ResManager.loadKDString("单据编号：%1$s明细行：%2$s 匹配失败", "OriginalBillHelper_7", "imc-sim-service"), bill.getBillNo(), detailVo.getGoodsName()));
                }
            }
        }

        // An empty lookup only adds a "msg" entry; "data" is still returned. In that case every
        // detail line will also have failed and appear under "failInfo".
        if (CollectionUtils.isEmpty(pushGoodsInfoData)) {
            LOGGER.info("goodsInfoMapping 没有找到对应的开票项");
            resultMap.put("msg", ResManager.loadKDString("映射失败，没有找到对应的开票项", "OriginalBillHelper_5", "imc-sim-service"));
        }
        if (!CollectionUtils.isEmpty(failBillList)) {
            resultMap.put("failInfo", failBillList);
        }
        resultMap.put("data", bills);
        return resultMap;
    }

    /**
     * Reads only the confirm state and the two surplus fields of the bill found by its number. A
     * blank number or a missing bill throws.
     */
    public boolean isBillAllIssue(String billno) {
        if (StringUtils.isBlank(billno)) {
            throw new MsgException(ErrorType.EMPTY_PARAM);
        }

        DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(
                "sim_original_bill",
                String.join(",", "confirmstate", "surplusamount", "surplustax"),
                new QFilter("billno", "=", billno).toArray()
        );
        if (originalBill == null) {
            throw new MsgException(ResManager.loadKDString("查无此单据", "OriginalBillHelper_6", "imc-sim-service"));
        }

        String confirmState = originalBill.getString("confirmstate");
        // Confirm states "0" and "1" always count as not fully issued, whatever the surplus is.
        if ("0".equals(confirmState) || "1".equals(confirmState)) {
            return false;
        }

        BigDecimal surplusAmount = originalBill.getBigDecimal("surplusamount");
        BigDecimal surplusTax = originalBill.getBigDecimal("surplustax");

        // The bill counts as fully issued when the surplus amount alone is zero, or when amount
        // plus tax nets to zero. For example, a surplus amount of 100 with a surplus tax of -100
        // gives true, while 100 with 13 gives false.
        return surplusAmount.compareTo(BigDecimal.ZERO) == 0 || surplusAmount.add(surplusTax).compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 作废发票删除
     */
    public static void invalidBillDelete(List<Pair<String, String>> invalidInvoiceCodeNo) {
        if (CollectionUtils.isEmpty(invalidInvoiceCodeNo)) {
            return;
        }
        // Loaded invoices are saved only when some were found. The wide-invoice service is called
        // either way, with an empty list if there was no match.
        DynamicObject[] invoices = queryInvoice(invalidInvoiceCodeNo);
        if (invoices.length != 0) {
            for (DynamicObject invoice1 : invoices) {
                invoice1.set("occupystatus", "0");
            }
            ImcSaveServiceHelper.update(invoices);
        }

        WideInvoiceSevice.dealWideInvoiceOccupyStatus(Arrays.stream(invoices).collect(Collectors.toList()));
    }

    /**
     * 红字发票删除
     */
    public static void redBillDelete(List<DynamicObject> redBills, List<Pair<String, String>> invalidInvoiceCodeNo) {
        // The caller's invalidInvoiceCodeNo list is emptied and then filled with the blue invoice
        // code and number of each red bill. The list is an output as well as an input.
        if (CollectionUtils.isEmpty(redBills)) {
            return;
        }
        invalidInvoiceCodeNo.clear();
        Map<String, DynamicObjectCollection> redBillItems = new HashMap<>(redBills.size());
        for (DynamicObject redBill : redBills) {
            invalidInvoiceCodeNo.add(Pair.of(redBill.getString("blueinvoicecode"), redBill.getString("blueinvoiceno")));
            DynamicObjectCollection collection = redBillItems.computeIfAbsent(redBill.getString("blueinvoicecode") + "blueinvoicecode" + redBill.getString("blueinvoiceno"), k -> new DynamicObjectCollection());
            collection.addAll(redBill.getDynamicObjectCollection("sim_original_bill_item"));
        }
        // Every caller shares the same lock name, so red-bill deletions run one at a time. The
        // unlock sits in finally, so the early return when no invoice is found still releases it.
        DLock lock = DLock.create("deleteRed");
        lock.lock();
        try {
            DynamicObject[] invoices = queryInvoice(invalidInvoiceCodeNo);

            if (invoices.length == 0) {
                return;
            }
            for (DynamicObject invoice1 : invoices) {
                invoice1.set("occupystatus", "0");

                DynamicObjectCollection items = redBillItems.get(invoice1.getString("invoicecode") + "blueinvoicecode" + invoice1.getString("invoiceno"));
                if (CollectionUtils.isEmpty(items)) {
                    continue;
                }
                // Red items with a blue item id of 0 are dropped. The remaining items are grouped
                // by the id of the blue invoice line they reduce, so several red items can add up
                // against one line.
                Map<Long, List<DynamicObject>> billItems = items.stream().filter(k -> k.getLong("blueinvoiceitemid") != 0).collect(Collectors.groupingBy(k -> k.getLong("blueinvoiceitemid")));
                DynamicObjectCollection invoiceItems = invoice1.getDynamicObjectCollection("items");
                for (DynamicObject invoiceItem : invoiceItems) {
                    List<DynamicObject> billItemList = billItems.get(invoiceItem.getLong("id"));
                    if (CollectionUtils.isEmpty(billItemList)) {
                        continue;
                    }

                    //使用了多少金额
                    BigDecimal amount = BigDecimal.ZERO;
                    BigDecimal tax = BigDecimal.ZERO;
                    for (DynamicObject billItem : billItemList) {
                        amount = amount.add(billItem.getBigDecimal("amount"));
                        tax = tax.add(billItem.getBigDecimal("tax"));
                    }

                    if (MathUtils.isNullOrZero(amount)) {
                        continue;
                    }
                    // Takes the summed red amount and tax off the line's remaining red amount and
                    // tax. For example, a remaining amount of 500 with red items of 120 and 80
                    // leaves 300. Lines whose summed amount is zero are skipped and keep their tax
                    // unchanged.
                    invoiceItem.set("itemremainredamount", invoiceItem.getBigDecimal("itemremainredamount").subtract(amount));
                    invoiceItem.set("itemremainredtax", invoiceItem.getBigDecimal("itemremainredtax").subtract(tax));
                }
            }
            ImcSaveServiceHelper.update(invoices);

            WideInvoiceSevice.dealWideInvoiceOccupyStatus(Arrays.stream(invoices).collect(Collectors.toList()));
        } finally {
            lock.unlock();
        }
    }

    public static DynamicObject[] queryInvoice(List<Pair<String, String>> invoiceCodeNoList) {
        // The seed term gives the OR chain something to start from, and each code/number pair is
        // ORed onto it. Only the occupy, status, code, number and remaining red amount and tax
        // fields are loaded.
        QFilter qFilter = new QFilter("invoicecode", "=", "-1").and("invoiceno", "=", "-1");
        for (Pair<String, String> invoiceCodeNo : invoiceCodeNoList) {
            qFilter.or(InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCodeNo.getKey(), invoiceCodeNo.getValue()));
        }
        return BusinessDataServiceHelper.load("sim_vatinvoice", String.join(",", "occupystatus", "billstatus", "invoicecode", "invoiceno", "itemremainredamount", "itemremainredtax"), qFilter.toArray());
    }

    public static DynamicObject[] queryOriginalbillsByIds(Object[] billIds) {
        return queryOriginalbillsByIds(billIds, "", "");
    }

    public static DynamicObject[] queryOriginalbillsByIds(Object[] billIds, String orderBy) {
        return queryOriginalbillsByIds(billIds, "", orderBy);
    }

    /**
     * A blank field list means every property of the bill entity. A blank orderBy means the load
     * runs without ordering.
     */
    public static DynamicObject[] queryOriginalbillsByIds(Object[] billIds, String fields, String orderBy) {
        if (StringUtils.isBlank(fields)) {
            fields = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true);
        }
        // 按配置的数量分批查询
        int size = BigDecimalUtil.transDecimal(ImcConfigUtil.getValue("sim_orginal_bill_query", "sim_orginal_bill_query_size")).intValue();
        // Batching runs only when the configured size is positive and smaller than the id count;
        // otherwise one query is made. For example, 250 ids with a size of 100 give group = (250 +
        // 99) / 100 = 3, with batches of 100, 100 and 50.
        if (size > 0 && billIds.length > size) {
            long start = System.currentTimeMillis();
            int group = (billIds.length + size - 1) / size;
            // Each batch is collected into a set, so duplicate ids inside a batch collapse.
            // orderBy applies within each batch only, and the results are simply joined batch
            // after batch.
            List<Set<Object>> idSetList = Stream.iterate(0, i -> i + 1).limit(group).map(i -> Arrays.stream(billIds).skip((long) i * size).limit(size).collect(Collectors.toSet())).collect(Collectors.toList());
            List<DynamicObject> billList = new ArrayList<>(16);
            DynamicObject[] dataArray;
            for (Set<Object> billIdSet : idSetList) {
                dataArray = StringUtils.isBlank(orderBy) ?
                        BusinessDataServiceHelper.load("sim_original_bill", fields, new QFilter("id", "in", billIdSet).toArray()) :
                        BusinessDataServiceHelper.load("sim_original_bill", fields, new QFilter("id", "in", billIdSet).toArray(), orderBy);
                if (dataArray != null) {
                    Collections.addAll(billList, dataArray);
                }
            }
            LOGGER.info("查询开票申请单数量:" + billIds.length + ",分页:" + group + ",耗时:" + (System.currentTimeMillis() - start));
            return billList.toArray(new DynamicObject[0]);
        }
        return StringUtils.isBlank(orderBy) ?
                BusinessDataServiceHelper.load("sim_original_bill", fields, new QFilter("id", "in", billIds).toArray()) :
                BusinessDataServiceHelper.load("sim_original_bill", fields, new QFilter("id", "in", billIds).toArray(), orderBy);
    }

    /**
     * Uses the same configured batch size as queryOriginalbillsByIds. Match bills are loaded by
     * primary key with the full entity type, so all fields come back and no order is applied.
     */
    public static DynamicObject[] queryMatchBillByIds(Object[] matchBillIds) {
        // 按配置的数量分批查询
        int size = BigDecimalUtil.transDecimal(ImcConfigUtil.getValue("sim_orginal_bill_query", "sim_orginal_bill_query_size")).intValue();
        if (size > 0 && matchBillIds.length > size) {
            int group = (matchBillIds.length + size - 1) / size;
            List<Set<Object>> idSetList = Stream.iterate(0, i -> i + 1).limit(group).map(i -> Arrays.stream(matchBillIds).skip((long) i * size).limit(size).collect(Collectors.toSet())).collect(Collectors.toList());
            List<DynamicObject> billList = new ArrayList<>(16);
            DynamicObject[] dataArray;
            for (Set<Object> billIdSet : idSetList) {
                dataArray = BusinessDataServiceHelper.load(billIdSet.toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"));
                if (dataArray != null) {
                    Collections.addAll(billList, dataArray);
                }
            }
            return billList.toArray(new DynamicObject[0]);
        }
        return BusinessDataServiceHelper.load(matchBillIds, EntityMetadataCache.getDataEntityType("sim_match_bill"));
    }

}
