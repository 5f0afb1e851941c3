/*
 * Puts two separate groups in one enum: two modes, "1" and "2", for how the cost center and
 * expense item are filled, and two amount types.
 */
package kd.macc.cad.common.enums;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 费用引入方案分录的取值方式和金额类型
 */
public enum ScaMfgFeeImpSchEnum {
    // 成本中心、费用项目的取值方式
    VALUETYPE_FIXED("1", new MultiLangEnumBridge("固定值", "ScaMfgFeeImpSchEnum_0", "macc-cad-common")),
    VALUETYPE_MATCH("2", new MultiLangEnumBridge("匹配核算维度", "ScaMfgFeeImpSchEnum_1", "macc-cad-common")),

    // 金额类型，与凭证分录的金额字段同名
    AMOUNT_DEBITLOCAL("debitlocal", new MultiLangEnumBridge("借方金额", "ScaMfgFeeImpSchEnum_2", "macc-cad-common")),
    /**
     * The values of the two groups never collide, but callers must still choose from the right
     * group, because both groups share one type.
     */
    AMOUNT_CREDITLOCAL("creditlocal", new MultiLangEnumBridge("贷方金额", "ScaMfgFeeImpSchEnum_3", "macc-cad-common"));

    private String value;
    private MultiLangEnumBridge bridge;

    ScaMfgFeeImpSchEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
