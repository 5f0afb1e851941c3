/*
 * A single constant that maps the audited bill status to the stored code "C" with a localized
 * name.
 */
package kd.macc.cad.common.enums;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 单据基础状态枚举
 */
public enum BillBaseEnum {
    // 单据状态：已审核
    BILL_STATUS_AUDITED("C", new MultiLangEnumBridge("已审核", "BillBaseEnum_0", "macc-cad-common"));

    private String value;
    private MultiLangEnumBridge bridge;

    BillBaseEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the text through the bridge on every call, so the name follows the current language.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
