package kd.sdk.macc.aca.extpoint;

import java.util.Map;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * These hooks run before and after each level of the actual cost calculation.
 */
@SdkPlugin(name = "实际成本计算-层级计算扩展插件")
@SdkPublic
public interface IActCostCalcLvlPlugin {

    /**
     * 层级计算之前
     * @param lvl
     * @param taskId
     * @param param
     */
    void levelCalcBefore(int lvl, String taskId, Map<String, Object> param);

    /**
     * 层级计算之后
     * @param lvl
     * @param taskId
     * @param param
     */
    void levelCalcAfter(int lvl, String taskId, Map<String, Object> param);
}
