/*
 * Derives the comprehensive status of original bills from a match bill's match status and the
 * upload results of the red confirm bills linked to it. setBillComprehensiveStatusByMatchBill
 * finds the original bills through sim_matchbill_relation and loads only their status field. It
 * then delegates to setBillsComprehensiveStatusByMatchBill and persists the change. Red confirm
 * bills are reached in two hops, match bill to sim_match_inv_relation to sim_red_confirm_bill.
 * Bills already in status 08, 09, 39 or 42 are never overwritten.
 */
package kd.imc.sim.formplugin.match;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.table.MatchBillConstant;

import org.apache.commons.collections.CollectionUtils;

/**
 * 根据匹配单设置原始单据的综合状态
 */
public class BillComprehensiveStatusHelper {

    /**
     * Lists id plus the match-bill fields that setBillsComprehensiveStatusByMatchBill reads.
     */
    public static final String SELECT_FIELD = String.join(",",
            "id",
            "matchstatus",
            "matchtarget",
            "pushdownstatus");

    /**
     * 根据匹配单关联的原始单据设置综合状态
     */
    public void setBillComprehensiveStatusByMatchBill(DynamicObject matchBill) {
        // The match bill is the target side (tbillid) of the relation, and the original bills are
        // its source side (sbillid).
        DynamicObjectCollection matchBillRelation = QueryServiceHelper.query("sim_matchbill_relation",
                "sbillid", new QFilter("tbillid",
                        "=", matchBill.getLong("id")).toArray());
        if (CollectionUtils.isEmpty(matchBillRelation)) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                "comprehensivestatus",
                new QFilter("id", "in", matchBillRelation.stream()
                        .map(v -> v.getLong("sbillid")).distinct().toArray()).toArray());
        setBillsComprehensiveStatusByMatchBill(matchBill, bills);
        ImcSaveServiceHelper.update(bills);
    }

    /**
     * 根据匹配单设置单据综合状态
     */
    public void setBillsComprehensiveStatusByMatchBill(DynamicObject matchBill, DynamicObject[] bills) {
        String matchStatus = matchBill.getString("matchstatus");
        if (StringUtils.isBlank(matchStatus) || bills == null || bills.length == 0) {
            return;
        }
        // Only the first bill's status is checked here. If it is one of the four protected codes,
        // the whole batch is left unchanged. setBillComprehensiveStatus also guards each bill
        // separately.
        String comprehensiveStatus = bills[0].getString("comprehensivestatus");
        switch (comprehensiveStatus) {
            case "08":
            case "09":
            case "39":
            case "42":
                return;
        }

        // 匹配失败时
        if (MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchStatus)) {
            setBillComprehensiveStatus(bills, "34");
            return;
        }

        // 匹配单关联的红字确认单
        int successSize = 0;
        int failSize = 0;
        DynamicObjectCollection redConfirmCollection = getRedConfirmByMatchBillIds(
                Collections.singletonList(matchBill.getPkValue()));
        // Only uploadstatus "1" and "2" are counted. Red confirms in any other state add to
        // neither count but still count toward the collection size used below.
        if (CollectionUtils.isNotEmpty(redConfirmCollection)) {
            for (DynamicObject redConfirm : redConfirmCollection) {
                if ("1".equals(redConfirm.getString("uploadstatus"))) {
                    successSize++;
                } else if ("2".equals(redConfirm.getString("uploadstatus"))) {
                    failSize++;
                }
            }
        }

        String matchTarget = matchBill.getString("matchtarget");
        // Match targets "1" and "2" pick the first status of each pair below; any other target
        // picks the second.
        boolean isMatchRedConfirm = "1".equals(matchTarget) || "2".equals(matchTarget);

        // 部分匹配成功
        if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatus)) {
            // For partial success, any failure gives 38 when nothing succeeded and 36 otherwise,
            // regardless of target.
            if (successSize == 0 && failSize == 0) {
                setBillComprehensiveStatus(bills, isMatchRedConfirm ? "40" : "32");
            } else if (failSize != 0) {
                setBillComprehensiveStatus(bills, successSize == 0 ? "38" : "36");
            } else {
                setBillComprehensiveStatus(bills, isMatchRedConfirm ? "40" : "36");
            }
            return;
        }

        // 其余匹配状态
        if (successSize == 0 && failSize == 0) {
            setBillComprehensiveStatus(bills, isMatchRedConfirm ? "41" : "33");
        } else if (failSize != 0) {
            setBillComprehensiveStatus(bills, successSize == 0 ? "38" : "36");
        } else if (successSize == redConfirmCollection.size() && "2".equals(matchBill.getString("pushdownstatus"))) {
            setBillComprehensiveStatus(bills, isMatchRedConfirm ? "41" : "37");
        } else {
            setBillComprehensiveStatus(bills, isMatchRedConfirm ? "40" : "36");
        }
    }

    public static DynamicObjectCollection getRedConfirmByMatchBillIds(List<Object> matchIds) {
        // Returns an empty collection when the match bills have no invoice relations, so callers
        // can call size() without a null check.
        DynamicObjectCollection query = QueryServiceHelper.query("sim_match_inv_relation", "tbillid", new QFilter("sbillid", "in", matchIds).toArray());
        if (CollectionUtils.isEmpty(query)) {
            return new DynamicObjectCollection();
        }
        List<Long> redIds = query.stream().map(v -> v.getLong("tbillid")).distinct().collect(Collectors.toList());
        return QueryServiceHelper.query("sim_red_confirm_bill", String
                .join(",", "uploadstatus", "id", "confirmstatus", "issuestatus"), new QFilter("id", "in", redIds).toArray());
    }

    private void setBillComprehensiveStatus(DynamicObject[] bills, String billComprehensiveStatus) {
        for (DynamicObject bill : bills) {
            String comprehensivestatusStr = bill.getString("comprehensivestatus");
            if (StringUtils.isBlank(comprehensivestatusStr)) {
                bill.set("comprehensivestatus", billComprehensiveStatus);
            } else {
                int comprehensivestatus = Integer.parseInt(comprehensivestatusStr);
                // The comparison is numeric, so a stored "8" is protected just like "08". A
                // non-numeric status throws NumberFormatException.
                if (comprehensivestatus == Integer.parseInt("08")
                        || comprehensivestatus == Integer.parseInt("09")
                        || comprehensivestatus == Integer.parseInt("39")
                        || comprehensivestatus == Integer.parseInt("42")) {
                    continue;
                }
                bill.set("comprehensivestatus", billComprehensiveStatus);
            }
        }
    }
}
