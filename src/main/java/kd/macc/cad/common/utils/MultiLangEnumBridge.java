/*
 * Holds a default text with its resource id and system type, and resolves it to the current
 * language through ResManager.loadKDString on each call.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言文本桥接
 */
public class MultiLangEnumBridge {

    private String description;

    private String resourceID;

    private String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * 按资源标识取当前语言的文本
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
