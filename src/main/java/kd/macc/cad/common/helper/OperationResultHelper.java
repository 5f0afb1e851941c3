/*
 * Builds one error string from an operation result: the top-level message first, then each
 * non-empty error or validation detail message, joined with no separator.
 */
package kd.macc.cad.common.helper;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 操作结果辅助类
 */
public class OperationResultHelper {

    public static String errorMsgHandle(OperationResult auditResult) {
        StringBuilder errMessage = new StringBuilder();
        if (!StringUtils.isEmpty(auditResult.getMessage())) {
            errMessage.append(auditResult.getMessage());
        }
        // 给出具体的提交错误原因
        for (IOperateInfo errInfo : auditResult.getAllErrorOrValidateInfo()) {
            String detailMessage = errInfo.getMessage();
            if (!StringUtils.isEmpty(detailMessage)) {
                // Messages are concatenated directly, so details "A" and "B" after an empty
                // top-level message give "AB"; an empty result gives "".
                errMessage.append(detailMessage);
            }
        }
        return errMessage.toString();
    }
}
