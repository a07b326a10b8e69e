/*
 * Stand-in for the host platform's operation service. The platform's own part of an operation: "save" stores the
 * records (new ones get ids), "submit" and "audit" set the bill status (B, C) and store them; any other operation
 * key does nothing of its own. Then the project's handler that the registry (src/main/resources/registry.json,
 * "operations": {entity: {operation: {"class", "method"}}}) names for the entity and operation is called on a new
 * instance with the records and the result, to which it adds the records it refuses.
 */
package kd.bos.servicehelper.operation;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return executeOperate(operationKey, entityNumber,
                BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityNumber)), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        if ("submit".equals(operationKey) || "audit".equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("billstatus", "submit".equals(operationKey) ? "B" : "C");
            }
        }
        if ("save".equals(operationKey) || "submit".equals(operationKey) || "audit".equals(operationKey)) {
            SaveServiceHelper.save(dataEntities);
        }
        Arrays.stream(dataEntities).map(DynamicObject::getPkValue).forEach(result.getSuccessPkIds()::add);
        JSONObject operations = DispatchServiceHelper.registry().getJSONObject("operations");
        JSONObject entityOperations = operations == null ? null : operations.getJSONObject(entityNumber);
        JSONObject handler = entityOperations == null ? null : entityOperations.getJSONObject(operationKey);
        if (handler != null) {
            try {
                Class<?> type = Class.forName(handler.getString("class"));
                type.getMethod(handler.getString("method"), DynamicObject[].class, OperationResult.class)
                        .invoke(type.getDeclaredConstructor().newInstance(), dataEntities, result);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(e.toString());
            }
        }
        return result;
    }
}
