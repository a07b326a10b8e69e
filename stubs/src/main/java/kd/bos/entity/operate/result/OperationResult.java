/* Stand-in for the host platform's operation result: the records done and the messages of those that failed. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    /** True when no record failed. */
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The messages of the records that failed, one a line. */
    public String getMessage() {
        return errors.stream().map(IOperateInfo::getMessage).collect(java.util.stream.Collectors.joining("\n"));
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Records the message; its record no longer counts as done. */
    public void addErrorInfo(ValidationErrorInfo errorInfo) {
        errors.add(errorInfo);
        successPkIds.remove(errorInfo.getPkValue());
    }
}
