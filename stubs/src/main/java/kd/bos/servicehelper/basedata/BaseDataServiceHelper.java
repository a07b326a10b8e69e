/*
 * Stand-in for the host platform's basedata service: the filter of basedata visible to an org, that is records
 * created by the org, assigned to it (useorg), or with no org at all (shared). The org conditions are one group,
 * so that what a caller adds with "and" holds for all of them.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        QFilter orgFilter = new QFilter("createorg", "=", orgId).or("useorg", "=", orgId).or("createorg", "=", 0L);
        return new QFilter("1", "=", 1).and(orgFilter);
    }
}
