/*
 * Stand-in for the host platform's basedata service: the filter of basedata visible to an org, that is records
 * created by the org, assigned to it (useorg), or with no org at all (shared). The org conditions are one group,
 * so that what a caller adds with "and" holds for all of them. Assignments of basedata to further orgs are kept
 * in the host's entity "bos_basedata_assign" (entity, dataid, createorg, useorg).
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        QFilter orgFilter = new QFilter("createorg", "=", orgId).or("useorg", "=", orgId).or("createorg", "=", 0L);
        return new QFilter("1", "=", 1).and(orgFilter);
    }

    /** Prepares new basedata before it is assigned: a record without a use org is used by its create org. */
    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            if (DynamicObjectUtil.getDynamicObjectLongValue(dataEntity.get("useorg")) == 0L) {
                dataEntity.set("useorg", dataEntity.get("createorg"));
            }
        }
    }

    /** Assigns the records of the entity, created by the org, to the target orgs; an assignment made before stays one. */
    public static void batchAssignWithDetail(String entityName, Long createOrgId, List<Long> dataIds, List<Long> useOrgIds) {
        List<DynamicObject> assignments = new ArrayList<>();
        for (Long dataId : dataIds) {
            for (Long useOrgId : useOrgIds) {
                QFilter[] same = new QFilter("entity", "=", entityName).and("dataid", "=", dataId)
                        .and("useorg", "=", useOrgId).toArray();
                if (QueryServiceHelper.exists("bos_basedata_assign", same)) {
                    continue;
                }
                DynamicObject assignment = BusinessDataServiceHelper.newDynamicObject("bos_basedata_assign");
                assignment.set("entity", entityName);
                assignment.set("dataid", dataId);
                assignment.set("createorg", createOrgId);
                assignment.set("useorg", useOrgId);
                assignments.add(assignment);
            }
        }
        SaveServiceHelper.save(assignments.toArray(new DynamicObject[0]));
    }
}
