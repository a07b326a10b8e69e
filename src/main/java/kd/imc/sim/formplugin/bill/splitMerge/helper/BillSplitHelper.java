/*
 * Chooses per-invoice amount and line limits for a bill from its split rule and hands the split to
 * SplitByRuleServiceImpl. The limits come from the request's rule object, or else from the
 * request's limits or a device looked up by machine number; imc_no_split leaves both limits unset,
 * so the bill stays whole.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * 拆票入口：按单据的拆分规则定出每张发票的金额和行数上限，再拆成待开发票
 */
public class BillSplitHelper {

    /**
     * Without a machine number no device lookup is made, so only the request's own limits apply.
     */
    public static SplitResponseDTO splitBill(SplitRequestDTO request) {
        return splitBill(request, null);
    }

    /**
     * 拆分规则为请求中的规则（bdm_split_rule）时按它的上限拆；不拆分（imc_no_split）时整单开一张；
     * 其余按请求中的限额，没有时按设备（机器编号 jqbh）的单张发票限额拆
     *
     * @param request 拆分请求
     * @param jqbh    机器编号
     */
    public static SplitResponseDTO splitBill(SplitRequestDTO request, String jqbh) {
        DynamicObject bill = request.getBill();
        String ruleCode = bill.getString("splitrule");
        DynamicObject rule = request.getRuleObj();
        BigDecimal limitAmount = null;
        int limitLine = 0;
        // The rule object applies only when its number equals the bill's splitrule code; only this
        // branch sets a line limit, otherwise limitLine stays 0, meaning no line limit.
        if (rule != null && rule.getString("number").equals(ruleCode)) {
            limitAmount = rule.getBigDecimal("limitamount");
            limitLine = rule.getInt("limitline");
        } else if (!BillMergeMethod.NO_SPLIT_RULE.equals(ruleCode)) {
            LimitAmountsDTO limitAmounts = request.getLimitAmounts();
            if (limitAmounts == null && StringUtils.isNotBlank(jqbh)) {
                DynamicObject device = EquipmentUtil.getDevByCode(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")), jqbh);
                limitAmounts = device == null ? null : new LimitAmountsDTO(device);
            }
            // With no limits anywhere, or none for the invoice type, limitAmount stays null, which
            // the split treats as no amount limit.
            limitAmount = limitAmounts == null ? null : limitAmounts.getLimitAmount(bill.getString("invoicetype"));
        }
        return new SplitByRuleServiceImpl().split(request, limitAmount, limitLine);
    }
}
