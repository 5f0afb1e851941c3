/*
 * Maps each mutually exclusive costing task, identified by an entity key and an operation key, to
 * a localized message saying that the task is already running. getErrorTip(String) is the lookup
 * entry point: it scans the constants by entity key and loads the matching message through the
 * bridge.
 */
package kd.macc.cad.common.enums;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 成本核算，互斥任务枚举
 *
 */
public enum AcaMutexEnum {
    MATALLOC_ALLOCATE("aca_matalloc", "op_allocate", (new MultiLangEnumBridge(
            "%s正在进行材料耗用分配，请稍后执行。",
            "AcaMutexEnum_0", "macc-cad-common"))),

    CALC_CALCULATE("aca_terminalcalwizards", "calc", (new MultiLangEnumBridge(
            "%s正在进行期末计算，请稍后执行。",
            "AcaMutexEnum_1", "macc-cad-common"))),

    REALTIME_CALCULATE("aca_realtimecalclog", "realtimecalc", (new MultiLangEnumBridge(
            "%s正在进行实时成本计算，请稍后执行。",
            "AcaMutexEnum_3", "macc-cad-common"))),

    CALC_COSTREDC("sca_factcostreduction", "reductcalc", (new MultiLangEnumBridge(
            "%s正在进行成本还原计算，请稍后执行。",
            "AcaMutexEnum_2", "macc-cad-common"))),

    CALCULATE("cad_inproallocstdval", "calculate", (new MultiLangEnumBridge(
            "“%s”正在进行“自定义在产品分配标准”计算，请稍后执行。",
            "AcaMutexEnum_4", "macc-cad-common")));

    private String entityKey;

    private String opKey;

    private MultiLangEnumBridge bridge;

    AcaMutexEnum(String entityKey, String opKey, MultiLangEnumBridge bridge) {
        this.entityKey = entityKey;
        this.opKey = opKey;
        this.bridge = bridge;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOpKey() {
        return opKey;
    }

    /**
     * Returns null for a null key or for a key that no constant has. For example,
     * "aca_terminalcalwizards" yields CALC_CALCULATE's text. The five entity keys are distinct, so
     * at most one constant matches.
     */
    public static String getErrorTip(String entityKey){
        if(entityKey == null){
            return null;
        }
        for(AcaMutexEnum se : values()){
            if(entityKey.equals(se.getEntityKey())){
                return se.getErrorTip();
            }
        }
        return null;
    }

    /**
     * Nothing here fills the %s placeholder in the message templates; formatting is left to the
     * caller.
     */
    private String getErrorTip() {
        return bridge.loadKDString();
    }

}
