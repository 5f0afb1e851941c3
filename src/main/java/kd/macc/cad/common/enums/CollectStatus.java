/*
 * Lists the four results of a collection report step, each with a numeric string key and a
 * localized name.
 */
package kd.macc.cad.common.enums;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 归集报告步骤的处理结果，key 写入报告分录的结果字段
 */
public enum CollectStatus {
    /**
     * The keys "1" to "4" are the values that get stored, so reordering the constants changes
     * nothing stored, but changing a key leaves existing rows with values that no constant
     * matches.
     */
    DOING("1", new MultiLangEnumBridge("处理中", "CollectStatus_0", "macc-cad-common")),
    SUCCESS("2", new MultiLangEnumBridge("成功", "CollectStatus_1", "macc-cad-common")),
    FAILURE("3", new MultiLangEnumBridge("失败", "CollectStatus_2", "macc-cad-common")),
    REMIND("4", new MultiLangEnumBridge("提醒", "CollectStatus_3", "macc-cad-common"));

    private String key;
    private MultiLangEnumBridge bridge;

    CollectStatus(String key, MultiLangEnumBridge bridge) {
        this.key = key;
        this.bridge = bridge;
    }

    public String getKey() {
        return key;
    }

    /**
     * The name is loaded anew on each call and is never stored.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
