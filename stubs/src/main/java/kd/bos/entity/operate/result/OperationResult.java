/** Stand-in of the platform class kd.bos.entity.operate.result.OperationResult: outcome of an operation (success, keys done, error and validation messages). */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();

    /** True while no error or validation message was added and the operation was not marked failed. */
    public boolean isSuccess() {
        return success && errorInfos.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The summary message; null when none was set. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Keys of the objects the operation completed (mutable). */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Every error and validation message, in order (mutable). */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    public void addErrorInfo(IOperateInfo info) {
        errorInfos.add(info);
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + isSuccess() + ", successPkIds=" + successPkIds + ", errors=" + errorInfos
            + (message == null ? "" : ", message=" + message) + "}";
    }
}
