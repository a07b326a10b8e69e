/*
 * Shared login check for fully electronic invoice APIs, returning null on success so callers can
 * test for a failure result.
 */
package kd.imc.sim.common.helper.allele;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;

/**
 * 数电接口的公共校验
 */
public class ApiAllEHelper {

    /**
     * 数电账号登录校验：账号须是该税号已启用的数电账号，未指定账号时须有默认账号。通过时返回null，否则返回失败原因
     */
    public static ApiResult alleLoginCheck(String taxNo, String account) {
        // Without an explicit account, the default account for the tax number is used; if that is
        // blank too, the check fails.
        String loginAccount = StringUtils.isBlank(account) ? AllEleAuthHelper.getEleAccount(taxNo, true) : account;
        DynamicObject accountDO = AllEleAuthHelper.getAccountByTaxNo(taxNo);
        if (accountDO != null && StringUtils.isNotBlank(loginAccount)) {
            for (DynamicObject row : accountDO.getDynamicObjectCollection("accounts")) {
                // Only an exact match that is also enabled passes; a listed but disabled account
                // falls through to the failure.
                if (loginAccount.equals(row.getString("account")) && row.getBoolean("enable")) {
                    return null;
                }
            }
        }
        // The message shows loginAccount, which can be blank when no default account exists.
        return ApiResult.fail(String.format(ResManager.loadKDString("税号%1$s的数电账号%2$s未登录或未启用",
                "ApiAllEHelper_0", "imc-sim-service"), taxNo, loginAccount), ApiErrCodeEnum.ERROR.getCode());
    }
}
