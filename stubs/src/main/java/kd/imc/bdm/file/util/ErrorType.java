/*
 * Replacement for the sibling base-data module's error codes (not available here).
 */
package kd.imc.bdm.file.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Error codes and their texts.
 */
public enum ErrorType {

    USER_ERROR_A0160("未查询到数据");

    private final String description;

    ErrorType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, "ErrorType_" + name(), "imc-bdm-common");
    }
}
