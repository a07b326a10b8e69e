/*
 * Copies ISV extension field values from an original bill onto a red confirmation bill.
 * getHeadAndItemIsvField works out which extension fields exist on both entities with the same
 * property type. It splits them into header fields and entry fields. setExtField then copies the
 * chosen fields between two objects, skipping any field either object lacks.
 */
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.MetadataUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ExtHelper {


    /**
     * A null bill or target returns without doing anything. Only the header list (the pair's key)
     * is copied here; entry-level fields are computed but not applied. The target is persisted
     * only when save is true.
     */
    public static void addExtFieldBillToRedConfirm(DynamicObject billDO, DynamicObject redConfirmBillObj, boolean save) {
        if(billDO == null || redConfirmBillObj == null){
            return;
        }
        Pair<List<String >,List<String >> headAndItemIsvField = getHeadAndItemIsvField("sim_original_bill", "sim_original_bill_item", "sim_red_confirm_bill", "items");
        setExtField(billDO,redConfirmBillObj,headAndItemIsvField.getKey());
        if(save){
            ImcSaveServiceHelper.save(redConfirmBillObj);
        }
    }


    /**
     * Only the source entity's extension field list drives the loop; the target's list is checked
     * just for emptiness. If either list is empty, a pair of two empty lists is returned. Each
     * field is tried on the header first and only falls back to the entries when the header check
     * fails, so a field lands in at most one list.
     */
    public static Pair<List<String >,List<String >> getHeadAndItemIsvField(String sTableId, String sItemTableId, String tTableId, String tItemTableId) {
        // 单据上已经存在的字段
        List<String> matchBillIsvExtFieldList = MetadataUtil.getIsvEntityItems(sTableId);
        if (CollectionUtils.isEmpty(matchBillIsvExtFieldList)) {
            return Pair.of(new ArrayList<>(1),new ArrayList<>(1));
        }
        List<String> redConfirmIsvExtFieldList = MetadataUtil.getIsvEntityItems(tTableId);
        if (CollectionUtils.isEmpty(redConfirmIsvExtFieldList)) {
            return Pair.of(new ArrayList<>(1),new ArrayList<>(1));
        }

        DynamicObjectType matchBillObjectType = EntityMetadataCache.getDataEntityType(sTableId);
        // The item table id must name an entry property on the entity, since the property is cast
        // to EntryProp to reach the entry row type.
        DynamicObjectType matchItemObjectType = ((EntryProp)matchBillObjectType.getProperty(sItemTableId)).getDynamicCollectionItemPropertyType();

        DynamicObjectType redConfirmObjectType = EntityMetadataCache.getDataEntityType(tTableId);
        DynamicObjectType redConfirmItemObjectType = ((EntryProp)redConfirmObjectType.getProperty(tItemTableId)).getDynamicCollectionItemPropertyType();

        // 红字确认单上和原始票据单上都存在的字段，且类型要一致
        List<String> headIsvExtFieldList = new ArrayList<>(matchBillIsvExtFieldList.size());
        List<String> itemIsvExtFieldList = new ArrayList<>(matchBillIsvExtFieldList.size());

        for (String extField : matchBillIsvExtFieldList) {
            DynamicProperty matchBillProperty = matchBillObjectType.getProperty(extField);
            DynamicProperty redConfirmProperty = redConfirmObjectType.getProperty(extField);

            // Property types are compared by reference, so a field counts as shared only when both
            // entities declare exactly the same type.
            if (matchBillProperty != null && redConfirmProperty != null &&
                    matchBillProperty.getPropertyType() == redConfirmProperty.getPropertyType()) {
                headIsvExtFieldList.add(extField);
            } else {
                DynamicProperty matchBillItemProperty = matchItemObjectType.getProperty(extField);
                DynamicProperty redConfirmItemProperty = redConfirmItemObjectType.getProperty(extField);

                if (matchBillItemProperty != null && redConfirmItemProperty != null &&
                        matchBillItemProperty.getPropertyType() == redConfirmItemProperty.getPropertyType()) {
                    itemIsvExtFieldList.add(extField);
                }
            }
        }
        return Pair.of(headIsvExtFieldList,itemIsvExtFieldList);
    }

    /**
     * Copies each listed field's value from source to target. Fields missing on either object are
     * skipped silently, and an empty list or null object makes this a no-op.
     */
    public static void setExtField(DynamicObject sourceObj,DynamicObject targetObj,List<String> fieldList){
        if (CollectionUtils.isEmpty(fieldList) || sourceObj == null || targetObj == null) {
            return;
        }
        for (String field : fieldList) {
            if (!DynamicObjectUtil.checkDynamicObjectHasField(sourceObj, field) || !DynamicObjectUtil.checkDynamicObjectHasField(targetObj, field)) {
                continue;
            }
            targetObj.set(field, sourceObj.get(field));
        }
    }
}
