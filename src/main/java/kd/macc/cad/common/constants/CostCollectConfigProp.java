package kd.macc.cad.common.constants;

/**
 * 财务费用归集设置表字段标识集合接口
 */
public interface CostCollectConfigProp {

    /**
     * 编号
     */
    String NUMBER = "number";

    /**
     * 普通属性 组织
     */
    String ORG = "org";
    /**
     * 成本账簿
     */
    String COSTACCOUNT = "costaccount";
    /**
     * 源单据名称
     */
    String SOURCE_BILL = "sourcebill";
    /**
     * 成本中心分摊单
     */
    String COST_BILL = "costbill";
    /**
     * 关联方法
     */
    String CAL_METHOD = "calmethod";
    /**
     * 核算维度
     */
    String COST_CALC_DIMENSION = "costcalcdimension";
    /**
     * 是否使用预置处理 0 否 1是
     */
    String PRESET = "preset";
    /**
     * 成本字段名称
     */
    String COSTFIELDNAME = "costfieldname";
    /**
     * 源字段名称
     */
    String SOURCEFIELDNAME = "sourcefieldname";
    /**
     * 成本对象名称
     */
    String COSTOBJNAME = "costobjname";
    /**
     * 源单据名称
     */
    String SRCBILLNAME = "srcbillname";
    /**
     * 匹配成本对象
     */
    String MATCHCOSTOBJ = "matchcostobj";
    /**
     * 源字段标识
     */
    String SRCFIELD = "srcfieldid";
    /**
     * 是否自动生成成本对象
     */
    String AUTOGENERATEOBJ = "autogenerateobj";
    /**
     * 成本字段标识
     */
    String COSTFIELD = "costfield";
    /**
     * 被取值字段
     */
    String SELECTVALUE = "selectvalue";
    /**
     * 成本动因
     */
    String COSTDRIVER = "costdriver";
    /**
     * 作业活动
     */
    String WORKACTIVITY = "workactivity";
}
