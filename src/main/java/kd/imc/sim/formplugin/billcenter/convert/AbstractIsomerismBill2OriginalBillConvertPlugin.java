/*
 * Provides protected steps that run on the target bills of a convert from bill-center data to
 * invoicing application bills, editing them in place without saving. fillInBill walks each target
 * bill, stamps source fields, defaults the org and seller, and fills the caller's org-keyed map
 * and tax-number set. matchBill and convertEatateLease read only that map and set, so they must
 * run after fillInBill with the same two collections. fillinItem works on the target bills
 * directly and needs no earlier step.
 */
package kd.imc.sim.formplugin.billcenter.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

/**
 * 账单中心数据（sim_isomerism_bill_data）转开票申请单（sim_original_bill）的公共转换：
 * 补全明细，补全单据并按组织分组、带出销方，匹配销方开票信息，补全不动产经营租赁明细
 */
public abstract class AbstractIsomerismBill2OriginalBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Key of the item entry on the target bill; fillinItem and convertEatateLease both read it.
     */
    private static final String ITEM = "sim_original_bill_item";

    /**
     * 补全明细：序号，未指定的行性质为普通行
     */
    protected void fillinItem(AfterConvertEventArgs e) {
        // Only entities keyed by the target main type are visited, so entry-level entities in the
        // set are not touched.
        for (ExtendedDataEntity billEntity : e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName())) {
            DynamicObjectCollection items = billEntity.getDataEntity().getDynamicObjectCollection(ITEM);
            for (int i = 0; i < items.size(); i++) {
                // Sequence is rebuilt from collection order, so rows merged from several sources
                // get contiguous numbers, e.g. three rows get 1, 2, 3.
                items.get(i).set("seq", i + 1);
                if (StringUtils.isBlank(items.get(i).getString("rowtype"))) {
                    // A blank row type becomes "2"; a row that already has one keeps it.
                    items.get(i).set("rowtype", "2");
                }
            }
        }
    }

    /**
     * 补全单据：来源系统为账单中心，textfield1 为账单的系统编码，未确认；
     * 未指定组织的取当前组织，按组织的企业信息带出销方税号和名称；按组织分组并收集销方税号
     */
    protected void fillInBill(AfterConvertEventArgs e, Map<Long, List<DynamicObject>> orgBillMaps, Set<String> taxNoSet) {
        for (ExtendedDataEntity billEntity : e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName())) {
            DynamicObject bill = billEntity.getDataEntity();
            // Only the first convert source is read, so when several source rows merge into one
            // bill, textfield1 gets the first one's system code.
            DynamicObject source = ((List<DynamicObject>) billEntity.getValue("ConvertSource")).get(0);
            bill.set("systemsource", "BILL_CENTER");
            bill.set("textfield1", source.getString("system_code"));
            bill.set("confirmstate", "0");
            // A missing org reads as 0, which triggers the fallback to the request's current org.
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
            if (orgId == 0L) {
                orgId = RequestContext.get().getOrgId();
                bill.set("orgid", orgId);
            }
            // One org load per bill; a missing org or an org without enterprise info leaves the
            // seller fields as they were.
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
            DynamicObject epInfo = org == null ? null : org.getDynamicObject("epinfo");
            // Tax number and name are filled together and only when the tax number is blank, so a
            // mapped tax number keeps its mapped name.
            if (epInfo != null && StringUtils.isBlank(bill.getString("salertaxno"))) {
                bill.set("salertaxno", epInfo.getString("number"));
                bill.set("salername", epInfo.getString("name"));
            }
            // Every bill lands in the map under its final org id, including bills with no seller
            // tax number, which matchBill then finds no setting for.
            orgBillMaps.computeIfAbsent(orgId, k -> new ArrayList<>()).add(bill);
            // Distinct non-blank tax numbers are collected so matchBill can load all settings in
            // one query.
            if (StringUtils.isNotBlank(bill.getString("salertaxno"))) {
                taxNoSet.add(bill.getString("salertaxno"));
            }
        }
    }

    /**
     * 匹配销方开票信息：未填写的销方地址电话、开户行及账号取销方税号的开票设置（sim_invoice_setting）
     */
    protected void matchBill(Map<Long, List<DynamicObject>> orgBillMaps, Set<String> taxNoSet) {
        // With no tax numbers no bill can find a setting, so the query is skipped.
        if (taxNoSet.isEmpty()) {
            return;
        }
        // A single load covers every collected tax number rather than one query per bill.
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting", "taxno,invoiceaddr,openuserbank",
                new QFilter("taxno", "in", taxNoSet).toArray());
        // If two settings share a tax number, the first one loaded wins instead of throwing a
        // duplicate-key error.
        Map<String, DynamicObject> settingMap = Arrays.stream(settings)
                .collect(Collectors.toMap(setting -> setting.getString("taxno"), Function.identity(), (v1, v2) -> v1));
        for (List<DynamicObject> bills : orgBillMaps.values()) {
            for (DynamicObject bill : bills) {
                DynamicObject setting = settingMap.get(bill.getString("salertaxno"));
                if (setting == null) {
                    continue;
                }
                // Address/phone and bank are filled independently; a value already on the bill is
                // never overwritten.
                if (StringUtils.isBlank(bill.getString("saleraddr"))) {
                    bill.set("saleraddr", setting.getString("invoiceaddr"));
                }
                if (StringUtils.isBlank(bill.getString("salerbank"))) {
                    bill.set("salerbank", setting.getString("openuserbank"));
                }
            }
        }
    }

    /**
     * 不动产经营租赁（E06）单据没有租赁明细时，按组织匹配不动产租赁信息，每行商品补一行租赁明细
     */
    protected void convertEatateLease(Map<Long, List<DynamicObject>> orgBillMaps) {
        for (Map.Entry<Long, List<DynamicObject>> orgBills : orgBillMaps.entrySet()) {
            for (DynamicObject bill : orgBills.getValue()) {
                // Only E06 bills are handled, and a bill that already has lease rows is left alone
                // so rows are not added twice.
                if (!"E06".equals(bill.getString("specialtype")) || !bill.getDynamicObjectCollection("estatesales").isEmpty()) {
                    continue;
                }
                // The map key is the org fillInBill settled on, including the current-org
                // fallback.
                DynamicObject estateInfo = matchEstateLease(orgBills.getKey(), bill);
                if (estateInfo == null) {
                    continue;
                }
                // One lease row per item row, all pointing to the same lease info; e.g. a bill
                // with 3 items gets 3 identical lease rows.
                for (int i = 0; i < bill.getDynamicObjectCollection(ITEM).size(); i++) {
                    DynamicObject estateItem = bill.getDynamicObjectCollection("estatesales").addNew();
                    estateItem.set("salebasedata", estateInfo.getPkValue());
                    estateItem.set("saledetailaddress", estateInfo.getString("detailaddress"));
                    estateItem.set("salecrosscitysign", estateInfo.getString("crosscitysign"));
                    estateItem.set("saleunit", estateInfo.getString("areaunit"));
                }
            }
        }
    }

    /**
     * 组织的不动产租赁信息中按优先级第一条条件满足（或无条件）的
     */
    private static DynamicObject matchEstateLease(Long orgId, DynamicObject bill) {
        // Runs one query per E06 bill, ordered by ascending priority, so the lowest priority value
        // is tried first.
        DynamicObject[] estateInfos = BusinessDataServiceHelper.load("bdm_estatelease_info",
                "filter_tag,detailaddress,crosscitysign,areaunit",
                new QFilter("org", "=", orgId).and("estatetype", "=", "estateLeaseInfo").toArray(), "priority asc");
        for (DynamicObject estateInfo : estateInfos) {
            String filterTag = estateInfo.getString("filter_tag");
            // A blank condition matches any bill; otherwise the bill is tested against it, and
            // null is returned when no record fits.
            if (StringUtils.isBlank(filterTag) || ConditionMatchHelper.verify(filterTag, bill)) {
                return estateInfo;
            }
        }
        return null;
    }
}
