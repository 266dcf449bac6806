// Stand-in for the host platform's OperationResult: whether an operation succeeded, the pks it
// did, and the errors and validation messages it gave.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(IOperateInfo info) {
        infos.add(info);
        success = false;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public void mergeOperateResult(OperationResult other) {
        if (other == null) {
            return;
        }
        success = success && other.success;
        successPkIds.addAll(other.successPkIds);
        infos.addAll(other.infos);
        if (message == null) {
            message = other.message;
        }
    }
}
