/*
 * A single source bill type with the value "A" and a localized name.
 */
package kd.macc.cad.common.enums;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 应付费用引入方案的来源单据
 */
public enum SrcBillEnum {
    // 工序委外的应付单，生成的归集单委外类型为 A
    AMOUNT_CREDITLOCAL("A", new MultiLangEnumBridge("工序委外应付单", "SrcBillEnum_0", "macc-cad-common"));

    private String value;
    private MultiLangEnumBridge bridge;

    SrcBillEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    /**
     * Returns "A", which the constant's comment gives as the outsourcing type on collection bills
     * generated from this source.
     */
    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
