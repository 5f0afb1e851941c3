/*
 * Collects the coded values and localized display names for cost objects, grouped by constant-name
 * prefix: business type, object rule, source order type, code and name rules, status, origin type
 * and cost object rule elements. Every constant carries a value string, and all but one carry a
 * bridge that loads the display text. Two static lookups search all constants by value, across all
 * groups. getName returns the display text or null, while getEnumByValue returns the constant
 * itself and throws when nothing matches.
 */
package kd.macc.cad.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 核算对象枚举类
 *
 */
public enum CostObjectEnum {
    BIZTYPE_RO("RO", new MultiLangEnumBridge("工单法", "CostObjectEnum_0", "macc-cad-common")),
    BIZTYPE_SO("SO", new MultiLangEnumBridge("分批法", "CostObjectEnum_1", "macc-cad-common")),
    BIZTYPE_PZ("PZ", new MultiLangEnumBridge("品种法", "CostObjectEnum_2", "macc-cad-common")),
    BIZTYPE_FL("FL", new MultiLangEnumBridge("分类法", "CostObjectEnum_3", "macc-cad-common")),
    /**
     * The RULE_ and SOTYPE_ counterparts carry prefixed values ("RULE_SW", "SOTYPE_SW"), so a
     * lookup by "SW" finds only this constant.
     */
    BIZTYPE_SW("SW", new MultiLangEnumBridge("服务工单", "CostObjectEnum_26", "macc-cad-common")),
    BIZTYPE_SP("SP", new MultiLangEnumBridge("服务项目", "CostObjectEnum_27", "macc-cad-common")),
    BIZTYPE_CU("CU", new MultiLangEnumBridge("自定义", "CostObjectEnum_28", "macc-cad-common")),
    
    RULE_SN("SN", new MultiLangEnumBridge("源单编号+源单行号", "CostObjectEnum_4", "macc-cad-common")),
    RULE_PN("PN", new MultiLangEnumBridge("产品+生产编号", "CostObjectEnum_5", "macc-cad-common")),
    RULE_CP("CP", new MultiLangEnumBridge("产品", "CostObjectEnum_6", "macc-cad-common")),
    RULE_SW("RULE_SW", new MultiLangEnumBridge("源单单号+源单行号+项目号", "CostObjectEnum_29", "macc-cad-common")),
    RULE_SP("RULE_SP", new MultiLangEnumBridge("项目号", "CostObjectEnum_30", "macc-cad-common")),
    /**
     * Shares the value "CU" with BIZTYPE_CU, which is declared first. As a result getName("CU")
     * and getEnumByValue("CU") both resolve to BIZTYPE_CU and never reach this constant; the
     * display text is the same either way.
     */
    RULE_CU("CU", new MultiLangEnumBridge("自定义", "CostObjectEnum_28", "macc-cad-common")),
    
    SOTYPE_SB("SB", new MultiLangEnumBridge("生产编号", "CostObjectEnum_7", "macc-cad-common")),
    SOTYPE_PB("PB", new MultiLangEnumBridge("工单", "CostObjectEnum_8", "macc-cad-common")),
    SOTYPE_WPB("WPB", new MultiLangEnumBridge("委外工单", "CostObjectEnum_9", "macc-cad-common")),
    SOTYPE_SW("SOTYPE_SW", new MultiLangEnumBridge("检修工单", "CostObjectEnum_31", "macc-cad-common")),
    SOTYPE_SP("SOTYPE_SP", new MultiLangEnumBridge("项目", "CostObjectEnum_32", "macc-cad-common")),

    CODE_RULE_SRC("CR_SRC", new MultiLangEnumBridge("成本中心编码-源单编号-源单行号", "CostObjectEnum_10", "macc-cad-common")),
    CODE_RULE_PRO("CR_PRO", new MultiLangEnumBridge("成本中心编码-产品编码-生产编号", "CostObjectEnum_11", "macc-cad-common")),
    CODE_RULE_NAME_SRC("CRN_SRC", new MultiLangEnumBridge("成本中心名称-源单编号-源单行号", "CostObjectEnum_12", "macc-cad-common")),
    CODE_RULE_NAME_PRO("CRN_PRO", new MultiLangEnumBridge("成本中心名称-产品名称-生产编号", "CostObjectEnum_13", "macc-cad-common")),
    CODE_RULE_CP("CR_CP", new MultiLangEnumBridge("成本中心编码-产品编码", "CostObjectEnum_14", "macc-cad-common")),
    CODE_RULE_NAME_CP("CRN_CP", new MultiLangEnumBridge("成本中心名称-产品名称", "CostObjectEnum_15", "macc-cad-common")),
    CODE_CENTER_NU("CR_CEN", new MultiLangEnumBridge("成本中心编码", "CostObjectEnum_33", "macc-cad-common")),
    CODE_RULE_NAME_CEN("CRN_CEN", new MultiLangEnumBridge("成本中心名称", "CostObjectEnum_34", "macc-cad-common")),
    CODE_RULE_COP("CR_COP", new MultiLangEnumBridge("成本中心编码-项目号", "CostObjectEnum_35", "macc-cad-common")),
    CODE_RULE_NAME_COP("CRN_COP", new MultiLangEnumBridge("成本中心名称-项目号", "CostObjectEnum_36", "macc-cad-common")),


    CODE_RULE_CPBM("CR_CPBM", new MultiLangEnumBridge("产品编码", "CostObjectEnum_16", "macc-cad-common")),
    CODE_RULE_NAME_CPMC("CRN_CPMC", new MultiLangEnumBridge("产品名称", "CostObjectEnum_17", "macc-cad-common")),
    CODE_RULE_GGXH("CR_GGXH", new MultiLangEnumBridge("规格型号", "CostObjectEnum_18", "macc-cad-common")),
    /**
     * Several constants reuse one message key, such as CostObjectEnum_18 here and for
     * CODE_RULE_GGXH, and CostObjectEnum_30 for the project-number entries. They show identical
     * text while keeping distinct values.
     */
    CODE_RULE_NAME_GGXH("CRN_GGXH", new MultiLangEnumBridge("规格型号", "CostObjectEnum_18", "macc-cad-common")),
    CODE_RULE_XMH("CR_XMH", new MultiLangEnumBridge("项目号", "CostObjectEnum_30", "macc-cad-common")),
    CODE_RULE_NAME_XMH("CRN_XMH", new MultiLangEnumBridge("项目号", "CostObjectEnum_30", "macc-cad-common")),

    /**
     * This constant is built with the one-argument constructor, so bridge stays null. Calling
     * getName() on it, or getName("000001"), returns null.
     */
    PNO_RULE_NO("000001"),

    BIZSTATUS_UNSETTLE("A", new MultiLangEnumBridge("未结算", "CostObjectEnum_20", "macc-cad-common")),
    BIZSTATUS_SETTLE("B", new MultiLangEnumBridge("已结算", "CostObjectEnum_21", "macc-cad-common")),

    ORIGINYPE_MANUAL("MANUAL", new MultiLangEnumBridge("手工录入", "CostObjectEnum_22", "macc-cad-common")),
    ORIGINYPE_API("API", new MultiLangEnumBridge("API", "CostObjectEnum_23", "macc-cad-common")),
    ORIGINYPE_EXCEL("EXCEL", new MultiLangEnumBridge("列表引入", "CostObjectEnum_24", "macc-cad-common")),
    ORIGINYPE_RULE("RULE", new MultiLangEnumBridge("规则引入", "CostObjectEnum_25", "macc-cad-common")),
    ORIGINYPE_CONFIG("CONFIG", new MultiLangEnumBridge("按配置方案生成", "CostObjectEnum_37", "macc-cad-common")),

    COST_BOJ_RULE_YDDH("YDDH", new MultiLangEnumBridge("源单单号", "CostObjectEnum_38", "macc-cad-common")),
    COST_BOJ_RULE_YDHH("YDHH", new MultiLangEnumBridge("源单行号", "CostObjectEnum_39", "macc-cad-common")),
    /**
     * Same value "CP" as RULE_CP, which is declared earlier. getEnumByValue("CP") therefore
     * returns RULE_CP and never this constant, and getName("CP") returns RULE_CP's text, which
     * uses the same message key.
     */
    COST_BOJ_RULE_CP("CP", new MultiLangEnumBridge("产品", "CostObjectEnum_6", "macc-cad-common")),
    COST_BOJ_RULE_XMH("XMH", new MultiLangEnumBridge("项目号", "CostObjectEnum_30", "macc-cad-common")),
    COST_BOJ_RULE_GZH("GZH", new MultiLangEnumBridge("跟踪号", "CostObjectEnum_40", "macc-cad-common")),
    COST_BOJ_RULE_PZH("PZH", new MultiLangEnumBridge("配置号", "CostObjectEnum_41", "macc-cad-common")),
    COST_BOJ_RULE_SCBH("SCBH", new MultiLangEnumBridge("生产编号", "CostObjectEnum_7", "macc-cad-common")),
    COST_BOJ_RULE_PH("PH", new MultiLangEnumBridge("批号", "CostObjectEnum_42", "macc-cad-common"));

    private String value;
    private MultiLangEnumBridge bridge;

    /**
     * Only PNO_RULE_NO is built with this constructor.
     */
    CostObjectEnum(String value) {
        this.value = value;
    }

    CostObjectEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans values() in declaration order and returns the first match's display text. A null
     * value, an unknown value and a match without a bridge all give null, so callers cannot tell
     * these cases apart.
     */
    public static String getName(String value){
        if(value == null){
            return null;
        }
        for(CostObjectEnum se : values()){
            if(value.equals(se.getValue())){
                return se.getName();
            }
        }
        return null;
    }

    public String getName() {
        return bridge == null ? null : bridge.loadKDString();
    }

    /**
     * Unlike getName, there is no null check. Every constant's value is non-null, so a null
     * argument matches nothing and the method throws a KDBizException reading "get cost object
     * enum property error: null". An unknown value such as "XX" throws the same way, and duplicate
     * values resolve to the earliest constant.
     */
    public static CostObjectEnum getEnumByValue(String value) {
        for (CostObjectEnum costObjectEnum : values()) {
            if (costObjectEnum.getValue().equals(value)) {
                return costObjectEnum;
            }
        }
        throw new KDBizException("get cost object enum property error: " + value);
    }

}
