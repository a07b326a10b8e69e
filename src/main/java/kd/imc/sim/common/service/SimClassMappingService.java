/*
 * Looks up the sim_class_mapping record for a system code.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统编码与处理类的映射配置（sim_class_mapping：number 系统编码，class_name 处理类全名）
 */
public class SimClassMappingService {

    /**
     * 按系统编码取映射配置，没有配置时返回 null
     */
    public static DynamicObject getInterfaceByCode(String systemCode) {
        // Filters on number only and returns the whole loaded record, or null when no record
        // matches.
        return BusinessDataServiceHelper.loadSingle("sim_class_mapping", new QFilter("number", "=", systemCode).toArray());
    }
}
