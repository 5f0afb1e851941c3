// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/** What an operation did: the ids it succeeded on and the errors of the others. */
public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return getAllErrorOrValidateInfo().isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** No summary message: each error carries its own. */
    public String getMessage() {
        return null;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Records a failed object under a check of its own. */
    public void addError(OperateErrorInfo error) {
        ValidateResult check = new ValidateResult();
        check.getAllErrorInfo().add(error);
        validateResult.getValidateErrors().add(check);
    }

    /** Adds another result's successes and errors to this one. */
    public void mergeOperateResult(OperationResult other) {
        successPkIds.addAll(other.successPkIds);
        validateResult.getValidateErrors().addAll(other.validateResult.getValidateErrors());
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        for (ValidateResult check : validateResult.getValidateErrors()) {
            all.addAll(check.getAllErrorInfo());
        }
        return all;
    }
}
