/*
 * Rebuilds the target original bill from a hotel workbench payload after conversion, then hands
 * the result to the inherited fill and match steps. When the "bills" option variable holds JSON,
 * afterConvert first runs convertHotelData. That method parses the JSON into a
 * BillCenterHotelProcessDTO and copies its buyer and terminal fields onto a single kept header. It
 * keeps only the mapped item rows whose source id and entry id appear in the payload, overwrites
 * their amounts, quantities and prices, and recomputes the header totals. Only after that do
 * fillinItem, fillInBill, matchBill and convertEatateLease run, sharing one map and one set
 * between them.
 */
package kd.imc.sim.formplugin.billcenter.convert;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.billcenter.workhotel.dto.BillCenterHotelProcessDTO;
import kd.imc.sim.billcenter.workhotel.dto.BillCenterHotelProcessItemDTO;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

public class IsomerismBill2OriginalBillWorkHotelConvertPlugin
    extends AbstractIsomerismBill2OriginalBillConvertPlugin {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
    }

    /**
     * 重新计算单据头
     * @param newBill
     * @param items
     */
    private void calcBillHead(DynamicObject newBill, DynamicObjectCollection items) {
        // Sums amount, tax and taxamount over the given items into the header, and seeds the
        // surplus and old totals from the same sums; items of amount 100 and 50 with tax 6 and 3
        // give invoiceamount 150 and totaltax 9, and an empty collection gives zeros.
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            invoiceAmount = invoiceAmount.add(item.getBigDecimal("amount"));
            totalTax = totalTax.add(item.getBigDecimal("tax"));
            totalAmount = totalAmount.add(item.getBigDecimal("taxamount"));
        }
        newBill.set("invoiceamount", invoiceAmount);
        newBill.set("totaltax", totalTax);
        newBill.set("totalamount", totalAmount);
        newBill.set("surplusamount", invoiceAmount);
        newBill.set("surplustax", totalTax);
        newBill.set("oldtotalamount", totalAmount);
    }

    /**
     * 清空并产出新原始单摘要
     * @param entitySet
     * @param process
     * @return
     */
    private DynamicObject createNewOriginalBill(ExtendedDataEntitySet entitySet, BillCenterHotelProcessDTO process) {
        // Takes the first target header found for the main type, so at least one must exist or the
        // index throws.
        ExtendedDataEntity extendedData = entitySet.FindByEntityKey(getTgtMainType().getName())[0];
                DynamicObject newBill = extendedData.getDataEntity();
                newBill.set("invoicetype", process.getInvoicetype());
                newBill.set("buyername", process.getBuyername());
                newBill.set("buyertaxno", process.getBuyertaxno());
                newBill.set("buyeraddr", process.getBuyeraddr());
                newBill.set("buyerbank", process.getBuyerbank());
                newBill.set("buyeremail", process.getBuyeremail());
                newBill.set("buyerphone", process.getBuyerphone());
                newBill.set("jqbh", process.getJqbh());
                newBill.set("terminalno", process.getTerminalno());
                newBill.set("account", process.getAccount());
                newBill.set("buyerproperty", process.getBuyerproperty());
                
                // Empties the header list registered under sim_original_bill and re-registers just
                // this entity, so later steps see one header carrying the payload's buyer data.
                entitySet.getExtDataEntityMap().get("sim_original_bill").clear();//清空原单据头数据
                List<ExtendedDataEntity> extendedDataEntities = new ArrayList<>(4);
                extendedDataEntities.add(extendedData);
                entitySet.AddExtendedDataEntities("sim_original_bill", extendedDataEntities); 
                return newBill;
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        // Without a non-blank "bills" value the hotel rebuild is skipped and the remaining steps
        // work on the mapped data unchanged.
        String billStr = (String) getOption().getVariables().get("bills");
        if (StringUtils.isNotBlank(billStr)) {//表单transfer过来的
            this.convertHotelData(e, billStr);
        }
        fillinItem(e);
        // This map and the set below start empty and are passed to fillInBill, then matchBill, in
        // that order; convertEatateLease receives the same map last.
        Map<Long, List<DynamicObject>> orgBillMaps = new HashMap<>(16);

        Set<String> taxNoSet = new HashSet<>(16);

        fillInBill(e, orgBillMaps, taxNoSet);
        matchBill(orgBillMaps, taxNoSet);

        convertEatateLease(orgBillMaps);
    }

    /**
     * 转换工作台酒店数据，不验证
     * @param e
     * @param billStr
     */
    private void convertHotelData(AfterConvertEventArgs e, String billStr) {
        BillCenterHotelProcessDTO process = JSONObject.parseObject(billStr,
                BillCenterHotelProcessDTO.class);
        // Keys each payload item by sid, a fixed separator string and sdetailid, e.g. sid 10 and
        // sdetailid 20 give "10", the separator, then "20"; on a duplicate key the first item
        // wins.
        Map<String, BillCenterHotelProcessItemDTO> itemsMap = process.getItems()
                .stream()
                .collect(Collectors.toMap(
                        k -> k.getSid() + "\u25cf\u25c6\u25a0"
                                + k.getSdetailid(),
                        v -> v, (v1, v2) -> v1));
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        DynamicObject newBill = createNewOriginalBill(entitySet, process);
        
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        ExtendedDataEntity[] itemExtendedDataEntities = entitySet
                .FindByEntityKey("sim_original_bill_item");
        DynamicObjectCollection items = newBill
                .getDynamicObjectCollection("sim_original_bill_item");
        // The header's item collection starts empty, and only rows matched in the payload are
        // added back below.
        items.clear();//清空明细
        // True for an all-electronic invoice type or when iselepaper is "1"; the flag is passed to
        // PriceHelper for the unit price calculation.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(newBill.getString("invoicetype"))
                || "1".equals(newBill.getString("iselepaper"));
        List<ExtendedDataEntity> extendedDataEntities = new ArrayList<>(items.size());
        for (ExtendedDataEntity itemExtendedDataEntity : itemExtendedDataEntities) {//只保留用户保留的原始单明细
            // The first ConvertSource row is the source record, and its header id and isomerism
            // entry id are read through the conversion field properties to build the lookup key.
            DynamicObject source = ((List<DynamicObject>)itemExtendedDataEntity.getValue("ConvertSource")).get(0);
            Object sourceId = srcfldPro.get("id").getValue(source);
            Object sourceEntryId = srcfldPro.get("sim_isomerism_item_data.id")
                    .getValue(source);

            BillCenterHotelProcessItemDTO processItem = itemsMap.get(sourceId + "\u25cf\u25c6\u25a0"
                    + sourceEntryId);

            // Rows with no payload entry are dropped, being added neither to items nor to the
            // re-registered entity list.
            if (processItem != null) {
                extendedDataEntities.add(itemExtendedDataEntity);
                DynamicObject item = itemExtendedDataEntity.getDataEntity();
                items.add(item);
                item.set("taxamount", processItem.getTotalamount());
                item.set("tax", processItem.getTax());
                // Net amount is derived from the payload, e.g. totalamount 106 with tax 6 gives
                // amount 100.
                item.set("amount",
                        processItem.getTotalamount().subtract(processItem.getTax()));

                item.set("remainvalidtax", processItem.getTax());
                // With hsbz "1" the remaining valid amount is tax-inclusive (106 in the example
                // above), otherwise net (100).
                item.set("remainvalidamount",
                        "1".equals(newBill.getString("hsbz")) ? item.get("taxamount")
                                : item.get("amount"));
                item.set("num", processItem.getUnpushnum());
                item.set("remainvalidnum", processItem.getUnpushnum());
                item.set("taxunitprice", processItem.getPrice());//含税单价
                
                //计算不含税单价
                if (!MathUtils.isNullOrZero(processItem.getUnpushnum())) {
                    item.set("unitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("amount"),processItem.getUnpushnum(),isAllEle));
               }

            }
        }
        // Totals come only from the rows kept above.
        calcBillHead(newBill, items);
        // Replaces the registered item entities with the kept ones so they stay in step with the
        // header's item collection.
        entitySet.getExtDataEntityMap().get("sim_original_bill_item").clear();
        entitySet.AddExtendedDataEntities("sim_original_bill_item", extendedDataEntities);
        e.setTargetExtDataEntitySet(entitySet);

    }
}
