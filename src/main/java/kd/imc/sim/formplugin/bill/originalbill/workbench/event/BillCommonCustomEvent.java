/*
 * Supplies shared workbench data. One method puts a seller's e-invoicing accounts into a
 * caller-supplied map, and the other lists an org's enabled split rules as code and name pairs.
 * Neither method reads or writes the view.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.sim.common.dto.bill.workbench.SplitOrMergeRuleDTO;

/**
 * 工作台的公共数据：开票账号、拆分规则
 */
public class BillCommonCustomEvent {

    /**
     * 销方的数电开票账号：可开票的启用账号（accounts）和默认账号（defaultAccount）
     */
    public void initAccount(String salerTaxNo, Map<String, Object> map) {
        DynamicObject accountDO = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);
        // With no account for the tax number, the page still gets both keys, an empty list and a
        // blank default, so it need not test for missing keys.
        if (accountDO == null) {
            map.put("accounts", new ArrayList<>(0));
            map.put("defaultAccount", "");
            return;
        }
        Pair<String, Map<String, String>> accounts = AllEleAuthHelper.getBusinessAccountList(accountDO, true, true);
        // Only the keys of the account map are sent as the account list; the left side of the pair
        // is the default account.
        map.put("accounts", new ArrayList<>(accounts.getRight().keySet()));
        map.put("defaultAccount", accounts.getLeft());
    }

    /**
     * 组织启用的拆分规则：编码和名称
     */
    public List<SplitOrMergeRuleDTO> getSplitRules(long orgId) {
        List<SplitOrMergeRuleDTO> rules = new ArrayList<>(8);
        for (DynamicObject rule : QueryServiceHelper.query(SplitRuleHelper.ENTITY, "number,name",
                new QFilter("org", "=", orgId).and("enable", "=", "1").toArray())) {
            rules.add(new SplitOrMergeRuleDTO(rule.getString("number"), rule.getString("name")));
        }
        return rules;
    }
}
