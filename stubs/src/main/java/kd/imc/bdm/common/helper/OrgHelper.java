/*
 * Replacement for the sibling base-data module's org helper (not available here): orgs are the basedata "bdm_org"
 * of the store, their taxpayer's number in "epinfo.number".
 */
package kd.imc.bdm.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Orgs by taxpayer.
 */
public class OrgHelper {

    /** The ids of the orgs of the taxpayer with this number. */
    public List<Long> getOrgIdsByTaxNo(String taxNo) {
        return QueryServiceHelper.query("bdm_org", "id", new QFilter("epinfo.number", "=", taxNo).toArray())
                .stream().map(org -> org.getLong("id")).collect(Collectors.toList());
    }
}
