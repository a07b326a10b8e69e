/*
 * Stand-in for the host platform's conversion tracker: the links between source and target rows that a
 * conversion records (kd.bos.host.Conversion), kept in the store entity "botp_tracker", one record per target row:
 * sentity, sbillid, sentryid (source), tentity, tbillid, tentryid (target).
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    public static final String TRACKER_ENTITY = "botp_tracker";

    /** The source bills of the target bills, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetBillIds) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        QFilter filter = new QFilter("tentity", "=", targetEntity).and("tbillid", "in", Arrays.asList(targetBillIds));
        for (DynamicObject link : QueryServiceHelper.query(TRACKER_ENTITY, "sentity,sbillid", filter.toArray())) {
            sources.computeIfAbsent(link.getString("sentity"), k -> new HashSet<>()).add(link.getLong("sbillid"));
        }
        return sources;
    }

    /** The target rows made from the rows of the source bills (from the given source rows only, when named). */
    public static List<BFRow> loadTargetRowIds(String sourceEntity, Long[] sourceBillIds, Long[] sourceEntryIds) {
        QFilter filter = new QFilter("sentity", "=", sourceEntity).and("sbillid", "in", Arrays.asList(sourceBillIds));
        if (sourceEntryIds != null) {
            filter.and("sentryid", "in", Arrays.asList(sourceEntryIds));
        }
        List<BFRow> rows = new ArrayList<>();
        for (DynamicObject link : QueryServiceHelper.query(TRACKER_ENTITY, "sbillid,sentryid,tbillid,tentryid", filter.toArray())) {
            rows.add(new BFRow(new BFRowId(link.getLong("tbillid"), link.getLong("tentryid")),
                    new BFRowId(link.getLong("sbillid"), link.getLong("sentryid"))));
        }
        return rows;
    }
}
