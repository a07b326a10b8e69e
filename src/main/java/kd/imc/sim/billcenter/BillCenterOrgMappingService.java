/*
 * Decides which front systems are operable, and loads front-system configuration rows and
 * source-to-target org mapping rows. The operable list comes from the FRONT_OPERA_SYSTEM_LIST
 * value under BILL_CENTER_FRONT_OPERA, split on ";", with a fixed list of nine codes used when
 * that value is blank. The loaders share one pattern: they query only the ids of matching rows,
 * then load each full object by primary key and collect the results in a DynamicObjectCollection.
 * That costs one id query plus one load per match.
 */
package kd.imc.sim.billcenter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class BillCenterOrgMappingService {

    public List<String> getSystemCodeListMethod() {
        List<String> systemCodeList = new ArrayList<>();
        String operaSystemCfg = ImcConfigUtil.getValue("BILL_CENTER_FRONT_OPERA", "FRONT_OPERA_SYSTEM_LIST");
        // With one argument, isNoneBlank behaves like isNotBlank. Tokens are not trimmed, and
        // empty tokens between separators are kept, so "CH;;YH" gives "CH", "", "YH", while
        // trailing separators add nothing.
        if (StringUtils.isNoneBlank(operaSystemCfg)) {
            String[] array = operaSystemCfg.split(";");
            for (int i = 0; i < array.length; i++) {
                systemCodeList.add(array[i]);
            }
        } else {
            // This default list is used only when the config value is blank; a configured value
            // replaces it entirely.
            systemCodeList.add("CH");
            systemCodeList.add("CHIMEL");
            systemCodeList.add("GZCLXJH");
            systemCodeList.add("HQBH");
            systemCodeList.add("MSH");
            systemCodeList.add("PANDAH");
            systemCodeList.add("PH");
            systemCodeList.add("YH");
            systemCodeList.add("CLGH");
        }
        return systemCodeList;
    }

    /**
     * Reads the config again on every call. The match is exact and case-sensitive via
     * List.contains, and a null systemCode gives false because split never yields null.
     */
    public boolean dealCheckSystemCodeIsOpera(final String systemCode) {
        List<String> list = getSystemCodeListMethod();
        return list.contains(systemCode);
    }

    public DynamicObjectCollection loadAllFrontSystemList() {
        // The "1" = 1 filter matches every row, so every configured front system is loaded.
        QFilter qFilter = new QFilter("1", "=", 1);
        // 查询支持的接口系统
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_front_system_cfg",
                "id", new QFilter[] { qFilter });
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long pkId = dynamicObject.getLong("id");
            DynamicObject frontSystemObject = loadSingle(pkId);
            dynamicObjectCollection.add(frontSystemObject);
        }
        return dynamicObjectCollection;
    }

    public DynamicObject loadSingle(Long pkId) {
        return BusinessDataServiceHelper.loadSingle( pkId, "sim_front_system_cfg");
    }

    @SdkDeprecated
    public DynamicObject loadSingle(final QFilter qFilter) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_front_system_cfg",
                "id", new QFilter[] { qFilter });
        if (dynamicObject != null) {
            Long pkId = dynamicObject.getLong("id");
            return loadSingle(pkId);
        }
        return null;
    }

    public DynamicObjectCollection loadSourceTargetOrgMapping(final QFilter qFilter) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_source_targe_org_rel"
                , "id", new QFilter[] {qFilter});
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long pkId = dynamicObject.getLong("id");
            DynamicObject orgMappingObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_source_targe_org_rel");
            dynamicObjectCollection.add(orgMappingObject);
        }
        return dynamicObjectCollection;
    }

    @SdkDeprecated
    public DynamicObject loadSingleTargetOrgMapping(final QFilter qFilter) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_source_targe_org_rel",
                "id", new QFilter[] { qFilter });
        if (dynamicObject != null) {
            Long pkId = dynamicObject.getLong("id");
            DynamicObject orgMappingObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_source_targe_org_rel");
            return orgMappingObject;
        }
        return null;
    }

    @SdkDeprecated
    public DynamicObject loadSingleBySystemCode(final String systemCode) {
        // Front systems are matched by their number field, which holds the system code.
        QFilter qFilter = new QFilter("number", "=", systemCode);
        DynamicObject frontSystemObject = loadSingle(qFilter);
        return frontSystemObject;
    }

    /**
     * Same approach as loadAllFrontSystemList, but the caller supplies the filter.
     */
    public DynamicObjectCollection loadSystemCfgDataByCondition(final QFilter qFilter) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_front_system_cfg",
                "id", new QFilter[] { qFilter });
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long pkId = dynamicObject.getLong("id");
            DynamicObject systemCfgObject = this.loadSingle(pkId);
            dynamicObjectCollection.add(systemCfgObject);
        }
        return dynamicObjectCollection;
    }

}
