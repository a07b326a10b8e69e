/*
 * Replacement for the sibling base-data module's mail-setting helper (not available here): picks, among the
 * settings the filter lets through, the one whose control strategy is nearest to the org: the org's own
 * ("ctrlstrategy" 7), then an assigned one (2), then the others; the newest first among equals.
 */
package kd.imc.bdm.common.helper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * Settings by control strategy.
 */
public class MailSettingHelper {

    private static final List<String> STRATEGY_ORDER = Arrays.asList("7", "2");

    public static DynamicObject getSettingByCtrlStrategy(String entityName, QFilter filter) {
        DynamicObject[] settings = BusinessDataServiceHelper.load(entityName,
                PropertieUtil.getAllPropertiesSplitByComma(entityName, true), filter.toArray());
        return Arrays.stream(settings).min(Comparator.comparingInt(MailSettingHelper::strategyRank)
                .thenComparing(setting -> -setting.getLong("id"))).orElse(null);
    }

    /** The same pick; the bill the setting is for does not narrow it further. */
    public static DynamicObject getSettingByCtrlStrategy(String entityName, QFilter filter, DynamicObject bill) {
        return getSettingByCtrlStrategy(entityName, filter);
    }

    private static int strategyRank(DynamicObject setting) {
        int rank = STRATEGY_ORDER.indexOf(setting.getString("ctrlstrategy"));
        return rank < 0 ? STRATEGY_ORDER.size() : rank;
    }
}
