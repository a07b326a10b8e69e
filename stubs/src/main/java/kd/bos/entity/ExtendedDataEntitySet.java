/* Stand-in for the host platform's extended data entity set: the records of a conversion, by entity or entry key. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> extDataEntityMap = new LinkedHashMap<>();

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return extDataEntityMap.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return extDataEntityMap;
    }

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> dataEntities) {
        extDataEntityMap.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(dataEntities);
    }
}
