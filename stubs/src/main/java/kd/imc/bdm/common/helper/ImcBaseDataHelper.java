/*
 * Replacement for the sibling base-data module's basedata helper (not available here): the filters of the
 * match settings, buildings and invoice titles an org may use, by the host's basedata visibility.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Filters of the settings visible to an org.
 */
public class ImcBaseDataHelper {

    /**
     * The blue-invoice match settings (bdm_match_ori_inv_setting) visible to the org.
     */
    public static QFilter getBillMatchSettingFilter(long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bdm_match_ori_inv_setting", orgId);
    }

    /**
     * The red-confirmation match settings (bdm_match_redconfirm) visible to the org.
     */
    public static QFilter getMatchRedConfirmConfigSettingFilter(long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bdm_match_redconfirm", orgId);
    }

    /**
     * The org's red confirmations (sim_red_confirm_bill).
     */
    public static QFilter getRedConfirmFilter(long orgId) {
        return new QFilter("org", "=", orgId);
    }

    /**
     * The buildings and estates (bdm_estatelease_info) visible to the org.
     */
    public static QFilter getMatchBuildingFilter(Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bdm_estatelease_info", orgId);
    }

    /**
     * The invoice titles (bdm_invice_title_strate) visible to the org.
     */
    public static QFilter getInvTitleFilter(Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bdm_invice_title_strate", orgId);
    }

    /**
     * The red-confirmation mail push settings (bdm_red_mail_push_setting) visible to the org.
     */
    public static QFilter getRedConfirmBillMailSettingFilter(Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bdm_red_mail_push_setting", orgId);
    }

    /**
     * The red-confirmation mail templates (bdm_mail_redconfirm) visible to the org.
     */
    public static QFilter getBdmMailRedConfirmFilter(Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bdm_mail_redconfirm", orgId);
    }


    /** The buyer titles of the org. */
    public static QFilter getInvTitleFilter(Object orgId) {
        return new QFilter("org.id", "=", orgId);
    }
}
