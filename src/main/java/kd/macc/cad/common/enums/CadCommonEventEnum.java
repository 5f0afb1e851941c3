/*
 * Lists event names for the common module's listeners; its one constant carries
 * "calcSettleTaskExec".
 */
package kd.macc.cad.common.enums;

/**
 * 公共模块下事件监听枚举
 */
public enum CadCommonEventEnum {
    CALC_SETTLE_TASK_EXEC("calcSettleTaskExec");

    private String value;

    CadCommonEventEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
