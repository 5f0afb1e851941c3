/*
 * Maps the short string codes stored in system parameter settings to constants, each paired with a
 * localized display label supplied by a MultiLangEnumBridge. The constants are grouped by the
 * Chinese section comments: component generation types, bill ranges for several collection kinds,
 * import time scopes, restore ranges and dimensions, completion allocation modes, cost calculation
 * algorithms, initialization bill identifiers and tracking cost sources. Callers turn a stored
 * code back into a constant through getEnumByValue, and read the code or label with getValue and
 * getName. Codes are not unique across the enum, so lookup depends on declaration order.
 */
package kd.macc.cad.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * Declaration order matters: getEnumByValue scans values() from the top and returns the first
 * constant whose code matches, so moving a constant can change what a stored code resolves to.
 */
public enum SysParamEnum {
    /**
     * Several component types come in pairs with different codes but the same label resource key;
     * for example, EXCEL and TPLIMPORT both load SysParamEnum_1, so both display the same text.
     */
    COMPTYPE_OBJECTRULE("OBJECTRULE", new MultiLangEnumBridge("按成本核算对象规则生成","SysParamEnum_0","macc-cad-common")),
    COMPTYPE_EXCEL("EXCEL", new MultiLangEnumBridge("模板引入","SysParamEnum_1","macc-cad-common")),
    COMPTYPE_TPLIMPORT("TPLIMPORT", new MultiLangEnumBridge("模板引入","SysParamEnum_1","macc-cad-common")),
    COMPTYPE_API("API", new MultiLangEnumBridge("API接口","SysParamEnum_2","macc-cad-common")),
    COMPTYPE_APIINTERFACE("APIINTERFACE", new MultiLangEnumBridge("API接口","SysParamEnum_2","macc-cad-common")),
    COMPTYPE_MANUAL("MANUAL", new MultiLangEnumBridge("手工录入","SysParamEnum_3","macc-cad-common")),
    COMPTYPE_MANUALENTER("MANUALENTER", new MultiLangEnumBridge("手工录入","SysParamEnum_3","macc-cad-common")),
    COMPTYPE_SYS("SYS", new MultiLangEnumBridge("内部系统引入","SysParamEnum_4","macc-cad-common")),
    /**
     * Its code "OBJECTRULE" repeats the code of COMPTYPE_OBJECTRULE, which is declared earlier, so
     * getEnumByValue("OBJECTRULE") always yields COMPTYPE_OBJECTRULE; this constant is reached
     * only by a direct reference.
     */
    COMPTYPE_SYS_OBJECTRULE("OBJECTRULE", new MultiLangEnumBridge("内部系统引入","SysParamEnum_4","macc-cad-common")),
    COMPTYPE_SYS_INNERSYSIMPORT("INNERSYSIMPORT", new MultiLangEnumBridge("内部系统引入","SysParamEnum_4","macc-cad-common")),

    // 成本核算范围选项值
    // 计划产量归集
    BILLRANGE_JHSC_SCGD("SCGD", new MultiLangEnumBridge("生产工单","SysParamEnum_5","macc-cad-common")),
    /**
     * Each label triple is the default Chinese text, a resource key and the resource project name,
     * all passed to MultiLangEnumBridge.
     */
    BILLRANGE_JHSC_WWGD("WWGD", new MultiLangEnumBridge("委外工单","SysParamEnum_6","macc-cad-common")),
    BILLRANGE_JHSC_WGRK("WGRK", new MultiLangEnumBridge("完工产量归集单","SysParamEnum_40","macc-cad-common")),

    // 完工入库单归集
    BILLRANGE_WGRK_WIPCOMPELETE("WIPCOMPELETE", new MultiLangEnumBridge("完工入/退库单","SysParamEnum_8","macc-cad-common")),
    BILLRANGE_WGRK_WIPCOMPELETEBACK("WIPCOMPELETEBACK", new MultiLangEnumBridge("完工入库退回","SysParamEnum_9","macc-cad-common")),
    BILLRANGE_WGRK_PRODUCTCOMPELETE("PRODUCTCOMPELETE", new MultiLangEnumBridge("生产入/退库单","SysParamEnum_10","macc-cad-common")),
    BILLRANGE_WGRK_PRODUCTCOMPELETEBACK("PRODUCTCOMPELETEBACK", new MultiLangEnumBridge("生产入库退回","SysParamEnum_11","macc-cad-common")),
    BILLRANGE_WGRK_WWGRK("WWGRK", new MultiLangEnumBridge("委外完工入/退库单","SysParamEnum_12","macc-cad-common")),

    // 资源耗用量
    BILLRANGE_ZYHY_PROCESSREPORT("PROCESSREPORT", new MultiLangEnumBridge("工序汇报单","SysParamEnum_13","macc-cad-common")),
    BILLRANGE_ZYHY_PROCESSADJUST("PROCESSADJUST", new MultiLangEnumBridge("汇报资源调整单","SysParamEnum_14","macc-cad-common")),
    BILLRANGE_ZYHY_MFTORDERREPORT("MFTORDERREPORT", new MultiLangEnumBridge("工单汇报单","SysParamEnum_15","macc-cad-common")),
    BILLRANGE_ZYHY_WGXHB("WGXHB", new MultiLangEnumBridge("委外工序汇报单","SysParamEnum_16","macc-cad-common")),

    // 材料耗用量
    BILLRANGE_CLHY_PROGET("PRO_GET", new MultiLangEnumBridge("生产领/退/补料单","SysParamEnum_17","macc-cad-common")),
    BILLRANGE_CLHY_PROFALLBACK("PRO_FALLBACK", new MultiLangEnumBridge("生产退料单","SysParamEnum_18","macc-cad-common")),
    BILLRANGE_CLHY_PROADD("PRO_ADD", new MultiLangEnumBridge("生产补料单","SysParamEnum_19","macc-cad-common")),
    BILLRANGE_CLHY_GETOUTSTORAGE("GET_OUTSTORAGE", new MultiLangEnumBridge("领料出库单","SysParamEnum_20","macc-cad-common")),
    BILLRANGE_CLHY_WLL("WLL", new MultiLangEnumBridge("委外领/退/补料单","SysParamEnum_21","macc-cad-common")),
    BILLRANGE_CLHY_WTL("WTL", new MultiLangEnumBridge("委外退料单","SysParamEnum_22","macc-cad-common")),
    BILLRANGE_CLHY_WBL("WBL", new MultiLangEnumBridge("委外补料单","SysParamEnum_23","macc-cad-common")),
    BILLRANGE_CLHY_CBTZ("CBTZ", new MultiLangEnumBridge("成本调整单","SysParamEnum_67","macc-cad-common")),

    // 导入时间范围
    IMPORTTIMESCOPE_PREVIOUSMONTH("previousmonth",new MultiLangEnumBridge("前N月","SysParamEnum_24","macc-cad-common")),
    IMPORTTIMESCOPE_CURRENTMONTH("currentmonth",new MultiLangEnumBridge("当前月","SysParamEnum_25","macc-cad-common")),
    IMPORTTIMESCOPE_PREVIOUSONLYMONTH("previousonlymonth",new MultiLangEnumBridge("前第N月","SysParamEnum_26","macc-cad-common")),
    IMPORTTIMESCOPE_NEXTMONTH("nextmonth",new MultiLangEnumBridge("下一月","SysParamEnum_27","macc-cad-common")),

    // 还原计算范围
    RESTORECALCRANGE_WIPCOM("WIPCOM",new MultiLangEnumBridge("完工入库单","SysParamEnum_28","macc-cad-common")),
    RESTORECALCRANGE_TRANSDIRBILL("TRANSDIRBILL",new MultiLangEnumBridge("调拨单","SysParamEnum_29","macc-cad-common")),
    RESTORECALCRANGE_PURINBILL("PURINBILL",new MultiLangEnumBridge("采购入库单","SysParamEnum_30","macc-cad-common")),

    //还原维度
    RESTOREDIMENSION_ORG("A",new MultiLangEnumBridge("核算组织","SysParamEnum_31","macc-cad-common")),
    RESTOREDIMENSION_ORGANDMANUORG("B",new MultiLangEnumBridge("核算组织+生产组织","SysParamEnum_32","macc-cad-common")),

    //完工分摊方式
    OVERALL_REDUCT("OVERALL_REDUCT", new MultiLangEnumBridge("综合分摊","SysParamEnum_33","macc-cad-common")),
    ITEMIZED_REDUCT("ITEMIZED_REDUCT", new MultiLangEnumBridge("分项分摊","SysParamEnum_34","macc-cad-common")),

    // 成本方案算法
    CALTYPE_CAD_STDCALCNEW("cad_stdcalcnew", new MultiLangEnumBridge("标准成本卷算", "SysParamEnum_35","macc-cad-common")),
    CALTYPE_CAD_STDCALCNEW_SALE("cad_stdcalcnew_sale", new MultiLangEnumBridge("销售订单成本自动卷算", "SysParamEnum_52","macc-cad-common")),
    CALTYPE_SCA_FINISHCALWIZARDS("sca_finishcalwizards", new MultiLangEnumBridge("完工产品结算", "SysParamEnum_36","macc-cad-common")),
    CALTYPE_SCA_REALTIMEFINISHCAL("sca_realtimefinishcal", new MultiLangEnumBridge("自动完工结算", "SysParamEnum_57","macc-cad-common")),
    CALTYPE_SCA_WIPCALWIZARDS("sca_wipcalwizards", new MultiLangEnumBridge("期末成本计算", "SysParamEnum_37","macc-cad-common")),
    CALTYPE_ACA_TERMINALCALWIZARDS("aca_terminalcalwizards",new MultiLangEnumBridge("期末成本计算", "SysParamEnum_37","macc-cad-common")),
    CALTYPE_ACA_TERMINALCALWIZARDS_IN("aca_terminalcalwizards_in",new MultiLangEnumBridge("期末成本计算时检查", "SysParamEnum_58","macc-cad-common")),
    CALTYPE_SCA_DIFFERENCECALCWIZARDS("sca_differencecalcwizards", new MultiLangEnumBridge("差异分摊", "SysParamEnum_38","macc-cad-common")),
    CALTYPE_SCA_FACTCOSTREDUCTION("sca_factcostreduction", new MultiLangEnumBridge("实际成本还原", "SysParamEnum_39","macc-cad-common")),
    CALTYPE_CAD_COSTUPDATENEW("cad_costupdatenew",new MultiLangEnumBridge("标准成本更新", "SysParamEnum_53","macc-cad-common")),
    //初始化单据标识
    // 成本核算对象
    COSTBILL_CAD_COSTOBJECT("cad_costobject", new MultiLangEnumBridge("成本核算对象", "SysParamEnum_41","macc-cad-common")),
    // 计划产量归集单
    COSTBILL_CAD_PLANNEDOUTPUTBILL("cad_plannedoutputbill", new MultiLangEnumBridge("计划产量归集", "SysParamEnum_42","macc-cad-common")),
    // 实际产量归集单
    COSTBILL_CAD_FACTNEDOUTPUTBILL("cad_factnedoutputbill", new MultiLangEnumBridge("完工产量归集", "SysParamEnum_43","macc-cad-common")),
    // 资源耗用量归集
    COSTBILL_SCA_RESOURCEUSE("sca_resourceuse", new MultiLangEnumBridge("资源耗用量归集", "SysParamEnum_44","macc-cad-common")),
    // 材料耗用归集
    COSTBILL_SCA_MATUSECOLLECT("sca_matusecollect", new MultiLangEnumBridge("材料耗用归集", "SysParamEnum_45","macc-cad-common")),
    /**
     * Shares its label key SysParamEnum_45 with the sca_ entry above, so both show the same name
     * in different apps.
     */
    COSTBILL_ACA_MATUSECOLLECT("aca_matusecollect", new MultiLangEnumBridge("材料耗用归集", "SysParamEnum_45","macc-cad-common")),
    // 材料耗用分配
    COSTBILL_ACA_MATALLOC("aca_matalloc", new MultiLangEnumBridge("材料耗用分配", "SysParamEnum_46","macc-cad-common")),
    // 实际费用归集
    COSTBILL_CAD_MFGFEEBILL("cad_mfgfeebill", new MultiLangEnumBridge("实际费用归集", "SysParamEnum_68","macc-cad-common")),
    // 工时费用归集
    COSTBILL_ECA_WORKHOURSFEE("eca_workhoursfee", new MultiLangEnumBridge("工时费用归集", "SysParamEnum_48","macc-cad-common")),
//  作业数量归集
    COSTBILL_SCA_WORKQTYCOLLEC("sca_workqtycollec", new MultiLangEnumBridge("作业数量归集", "SysParamEnum_59","macc-cad-common")),
    // 计划费用归集
    COSTBILL_CAD_PLANFEEBILL("cad_planfeebill", new MultiLangEnumBridge("计划费用归集", "SysParamEnum_63","macc-cad-common")),
    // 计划资源归集
    COSTBILL_ECA_PLANRESOURCE("cad_planresource", new MultiLangEnumBridge("计划资源归集", "SysParamEnum_64","macc-cad-common")),
    // 计划作业归集
    COSTBILL_SCA_PLANWORK("cad_planwork", new MultiLangEnumBridge("计划作业归集", "SysParamEnum_65","macc-cad-common")),
    // 计划成本动因数值归集
    COSTBILL_CAD_PLANCOSTDRIVER("cad_plancostdriver", new MultiLangEnumBridge("计划成本动因数值归集", "SysParamEnum_66","macc-cad-common")),
    //在制品分配标准
    SCA_PROALLOCSTD("sca_proallocstd", new MultiLangEnumBridge("在制品分配标准", "SysParamEnum_60","macc-cad-common")),
    //成本子要素与物料对应表
    ACA_SUBELEMENTANDMAT("aca_subelementandmat", new MultiLangEnumBridge("成本子要素与物料对应表", "SysParamEnum_61","macc-cad-common")),
//	自定义成本动因值
    SCA_DIYCOSTDRIVER("sca_diycostdriver", new MultiLangEnumBridge("自定义成本动因值", "SysParamEnum_69","macc-cad-common")),
    /**
     * Has no section comment of its own; it is grouped with the initialization bill identifiers
     * that precede it.
     */
    ECA_WORKHOURSRATE("eca_workhoursrate", new MultiLangEnumBridge("工时费率价目表", "SysParamEnum_51","macc-cad-common")),

    /**
     * The tracking cost source codes run from A to D. Only C and D are unique in the enum, since A
     * and B resolve to the restore dimension constants on lookup.
     */
    TRACK_MAT_CON_TRA("A", new MultiLangEnumBridge("取物料+配置号+跟踪号成本", "SysParamEnum_54","macc-cad-common")),
    TRACK_PLAN("B", new MultiLangEnumBridge("取工单计划成本", "SysParamEnum_62","macc-cad-common")),
    TRACK_MAT_CON("C", new MultiLangEnumBridge("取物料+配置号成本", "SysParamEnum_55","macc-cad-common")),
    TRACK_MAT("D", new MultiLangEnumBridge("取物料成本", "SysParamEnum_56","macc-cad-common"));

    /**
     * The stored code, which getEnumByValue compares against. It is set once in the constructor
     * and never reassigned.
     */
    private String value;
    /**
     * Holds the label source rather than a resolved string, so the text is produced each time
     * getName is called.
     */
    private MultiLangEnumBridge bridge;

    /**
     * Every constant passes a non-null code literal, which lets getEnumByValue call equals on the
     * stored code without a null check.
     */
    SysParamEnum(String value, MultiLangEnumBridge bridge){
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Calls loadKDString on every invocation instead of caching, so the label reflects whatever
     * language is in effect at call time.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Lookup is linear over all constants and returns the first match, so a duplicated code always
     * resolves to its earliest declaration.
     */
    public static SysParamEnum getEnumByValue(String value) {
        for (SysParamEnum costObjectEnum : SysParamEnum.values()) {
            // Equals is invoked on the stored code, so a null argument matches nothing and ends in
            // the exception instead of a NullPointerException.
            if (costObjectEnum.getValue().equals(value)) {
                return costObjectEnum;
            }
        }

        // Thrown for an unknown or null code, with the code appended to the message; callers get
        // no null return to check.
        throw new KDBizException("get system param enum property error: " + value);
    }
}
