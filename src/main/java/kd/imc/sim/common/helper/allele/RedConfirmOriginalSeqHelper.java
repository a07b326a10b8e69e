/*
 * Maps the line sequence numbers of the original blue invoice to line ids, so that red
 * confirmation lines numbered from 1 can find their source lines.
 */
package kd.imc.sim.common.helper.allele;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 红字确认单明细与原蓝票明细的序号对应
 */
public class RedConfirmOriginalSeqHelper {

    /**
     * 原蓝票明细序号（从1开始）到明细id：明细序号从0开始时（有序号为0的行）每个序号加1
     *
     * @param invoiceItems 原蓝票明细行（seq、id）
     */
    public static Map<Integer, Long> getOriginalSeqItemIdMap(DynamicObjectCollection invoiceItems) {
        // A single zero shifts every entry: seqs 0, 1, 2 become keys 1, 2, 3, while seqs 1, 2, 3
        // stay as they are.
        boolean startZero = invoiceItems.stream().anyMatch(item -> item.getInt("seq") == 0);
        Map<Integer, Long> seqItemIdMap = new HashMap<>(invoiceItems.size());
        for (DynamicObject item : invoiceItems) {
            // If two lines share a sequence, the later line's id overwrites the earlier one.
            seqItemIdMap.put(startZero ? item.getInt("seq") + 1 : item.getInt("seq"), item.getLong("id"));
        }
        return seqItemIdMap;
    }
}
