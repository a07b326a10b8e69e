/*
 * Replacement for the sibling base-data module's operation constants (not available here): the text of an
 * operation's failure.
 */
package kd.imc.bdm.common.constant;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Operation results as text.
 */
public class OperationConstant {

    /**
     * The messages of the records the operation refused, one per line.
     */
    public static String getErrorMsg(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
