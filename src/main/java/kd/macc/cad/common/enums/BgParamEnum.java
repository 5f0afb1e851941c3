/*
 * Names the background parameter keys used when maintaining costing parameters; each constant
 * wraps the string key for one parameter.
 */
package kd.macc.cad.common.enums;

/**
 * 维护成本核算参数-背景参数枚举
 */
public enum BgParamEnum {
    /**
     * 直接材料是否需要分配
     */
    DIRECT_MAT_ALLOC("directMatAlloc"),
    /**
     * 是否复制成根方案
     */
    COPY_ROOT_SCHEME("copyRootScheme"),
    /**
     * 是否查询不同版本工艺：未设置默认查询同一版本(N)，N：同一版本；Y：不同版本
     */
    QUERY_TECH_NX("queryTechNx"),
    /**
     * 检查单职工薪酬是否排除有维护的员工
     */
    CHECK_AP_RECORD("checkApRecord"),
    /**
     * 更新资源类型的批量处理条数
     */
    RESOURCE_BATCH_SIZE("resourceBatchSize"),
    /**
     * 生产类型对象管理费是否分配到侧成本对象
     */
    PRODUCT_JOIN_TO_SIDE("isProductTJoinToSide"),
    /**
     * 数据引入页面是否展示管理组织
     */
    IS_SHOW_MANUORG("isShowManuorg");

    /**
     * Constant names and keys differ, e.g. PRODUCT_JOIN_TO_SIDE carries "isProductTJoinToSide", so
     * use getKey() rather than name().
     */
    private String key;

    BgParamEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
