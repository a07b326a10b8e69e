/*
 * Replacement for the sibling base-data module's save helper (not available here): stores records of any mix of
 * entities through the host's save service, one call per entity.
 */
package kd.imc.bdm.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves and updates of records grouped by entity.
 */
public class ImcSaveServiceHelper {

    /** Returns the record saved. */
    public static Object save(DynamicObject object) {
        save(new DynamicObject[] {object});
        return object;
    }

    /** Returns the records saved, as an array. */
    public static Object save(DynamicObject[] objects) {
        return save(Arrays.asList(objects));
    }

    public static Object save(List<DynamicObject> objects) {
        for (DynamicObject[] sameEntity : byEntity(objects)) {
            SaveServiceHelper.save(sameEntity);
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static void update(DynamicObject object) {
        SaveServiceHelper.update(object);
    }

    public static void update(DynamicObject[] objects) {
        update(Arrays.asList(objects));
    }

    public static void update(List<DynamicObject> objects) {
        for (DynamicObject[] sameEntity : byEntity(objects)) {
            SaveServiceHelper.update(sameEntity);
        }
    }

    /** Runs the host's save operation on the records of the entity. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, objects, option);
    }

    private static List<DynamicObject[]> byEntity(List<DynamicObject> objects) {
        Map<String, List<DynamicObject>> groups = objects.stream().collect(Collectors.groupingBy(
                object -> object.getDataEntityType().getName(), LinkedHashMap::new, Collectors.toList()));
        return groups.values().stream().map(group -> group.toArray(new DynamicObject[0])).collect(Collectors.toList());
    }
}
