package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 条件匹配：判断单据是否满足规则上保存的过滤条件（filter_tag），用于备注、方案、开票人策略、
 * 红字确认单匹配规则、风险管控等配置的适用范围。
 * <p>
 * 条件以 JSON 保存，格式为
 * <pre>
 * {"filterRow":[
 *     {"fieldName":"buyertaxno","compareType":"=","value":["91110000XXXXXXXXXX"]},
 *     {"fieldName":"invoiceamount","compareType":"&gt;=","value":["1000"],"logic":"or"}
 * ]}
 * </pre>
 * <ul>
 * <li>fieldName：单据字段，可用点号取基础资料或分录字段（如 org.number、sim_original_bill_item.goodsname）。</li>
 * <li>compareType：=、!=、&lt;&gt;、&gt;、&gt;=、&lt;、&lt;=、in、not in、like、not like、is null、is not null。</li>
 * <li>value：值数组；in / not in 取整个数组，is null / is not null 不取值，其余取第一个值；
 * like / not like 的值不含 % 时按"包含"处理。</li>
 * <li>logic：and（默认）或 or，表示本行与前面各行的连接方式，第一行忽略；按 SQL 的习惯 and 先于 or 结合。</li>
 * </ul>
 * 条件为空或没有条件行时，所有单据都满足。比较由 {@link QFilter#test(DynamicObject)} 完成。
 */
public class ConditionMatchHelper {

    private static final Log LOGGER = LogFactory.getLog(ConditionMatchHelper.class);

    public static boolean verify(String filterTag, DynamicObject data) {
        if (StringUtils.isBlank(filterTag)) {
            return true;
        }
        QFilter filter = buildFilter(filterTag);
        if (filter == null) {
            return true;
        }
        boolean verify = filter.test(data);
        LOGGER.info(String.format("条件匹配：条件[%s]，结果[%s]", filter, verify));
        return verify;
    }

    /**
     * Builds one QFilter chain from the rows of the condition; null when there are no rows.
     */
    private static QFilter buildFilter(String filterTag) {
        JSONObject filterJson = JSONObject.parseObject(filterTag);
        JSONArray filterRows = filterJson.getJSONArray("filterRow");
        if (filterRows == null || filterRows.isEmpty()) {
            return null;
        }
        // and binds before or: the rows between two "or" rows form one group
        QFilter filter = null;
        QFilter group = null;
        for (int i = 0; i < filterRows.size(); i++) {
            JSONObject row = filterRows.getJSONObject(i);
            QFilter rowFilter = buildRowFilter(row);
            if (group == null) {
                group = rowFilter;
            } else if ("or".equalsIgnoreCase(row.getString("logic"))) {
                filter = filter == null ? group : filter.or(group);
                group = rowFilter;
            } else {
                group.and(rowFilter);
            }
        }
        return filter == null ? group : filter.or(group);
    }

    private static QFilter buildRowFilter(JSONObject row) {
        String fieldName = row.getString("fieldName");
        String compareType = row.getString("compareType").trim().toLowerCase();
        JSONArray values = row.getJSONArray("value");
        switch (compareType) {
            case QCP.in:
            case QCP.not_in:
                return new QFilter(fieldName, compareType, values == null ? new Object[0] : values.toArray());
            case QCP.is_null:
            case QCP.is_notnull:
                return new QFilter(fieldName, compareType);
            case QCP.like:
            case QCP.not_like:
                String pattern = firstValue(values) == null ? "" : firstValue(values).toString();
                return new QFilter(fieldName, compareType, pattern.contains("%") ? pattern : "%" + pattern + "%");
            default:
                return new QFilter(fieldName, compareType, firstValue(values));
        }
    }

    private static Object firstValue(JSONArray values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
