/*
 * Extension hooks taking a task id, one for before and one for after actual cost calculation.
 */
package kd.sdk.macc.aca.extpoint;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "实际成本计算-计算扩展插件")
@SdkPublic
public interface IActCostCalcPlugin {

    /**
     * 实际成本计算前
     * @param taskId
     */
    void costCalcBefore(String taskId);

    /**
     * 实际成本计算后
     * @param taskId
     */
    void costCalcAfter(String taskId);
}
