/*
 * Replacement for the sibling base-data module's permission items (not available here): the operations a user
 * may be allowed per org, with their names.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Permission items of the invoicing module.
 */
public enum ImcPermItemEnum {

    IMC_SIM_CANCEL_INVOICE("作废"),
    INVOICE_PRINT("打印"),
    BTN_DOWNLOAD("下载");

    private final String description;

    ImcPermItemEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, "ImcPermItemEnum_" + name(), "imc-bdm-common");
    }
}
