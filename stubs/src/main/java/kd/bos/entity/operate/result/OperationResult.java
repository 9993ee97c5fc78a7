// Stand-in for the host platform (kd.bos): plain in-memory result of an operation: success, success pks, errors and warnings.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
    private ValidateResultCollection validateResult;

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

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    /** Adds an error or warning; it is also listed in getValidateResult(). */
    public void addErrorInfo(IOperateInfo info) {
        allErrorOrValidateInfo.add(info);
        if (!(info instanceof OperateErrorInfo)) {
            return;
        }
        if (validateResult == null) {
            validateResult = new ValidateResultCollection();
            validateResult.getValidateErrors().add(new ValidateResult());
        }
        validateResult.getValidateErrors().get(0).getAllErrorInfo().add((OperateErrorInfo) info);
    }

    /** The errors and warnings added, or null when there are none. */
    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
