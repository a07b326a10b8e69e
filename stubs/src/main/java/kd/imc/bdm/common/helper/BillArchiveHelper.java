/*
 * Replacement for the sibling base-data module's bill archive helper (not available here): where archived bills of
 * an entity are kept is the setting "bill_archive" / entity name of the config entity.
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * Archive entities of bills.
 */
public class BillArchiveHelper {

    /** The entity that holds the archived bills of the entity; null when bills are not archived. */
    public static String getArchiveEnetity(String entityName) {
        return ImcConfigUtil.getValue("bill_archive", entityName);
    }
}
