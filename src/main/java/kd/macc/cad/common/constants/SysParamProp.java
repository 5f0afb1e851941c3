/*
 * Holds the string keys of the fields on a system parameter form, grouped by the entry entity or
 * tab they belong to: the basic info list, account permissions, restored cost tracking and
 * algorithm settings, time parameters and other settings. Each constant is a public static final
 * String, and it is the key strings, not the constant names, that any lookup by key compares.
 */
package kd.macc.cad.common.constants;

public class SysParamProp {
    //基本信息头部
    public static final String ENTRYENTITY = "paramlist";
    //核算组织
    public static final String ACCOUNTORG = "accountorg";
    //成本中心
    public static final String COSTCENTER = "costcenter";
    //标准算法公式版本
    public static final String TRANSACTIONTYPE = "transactiontype";
    //启用生产领料自动更新标准余额表
    public static final String ISAUTOUPDATE = "isautoupdate";
    //入库自动勾稽成套入库单
    public static final String COMPLETETYPE = "completetype";
    //生产依据
    public static final String PLANCOLLECTTYPE = "plancollecttype";
    //计划归集范围
    public static final String PLANCOLLECTRANGE = "plancollectrange";
    //单据范围
    public static final String BILLRANGE = "billrange";
    //多期间费用结转单据类型
    public static final String MFGFEEBILLTYPE = "mfgfeebilltype";
    //材料归集方式
    public static final String MATCOLLECTWAY = "matcollectway";
    //材料归集范围
    public static final String MATCOLLECTRANGE = "matcollectrange";
    //修改人
    public static final String MODIFIER = "modifier";
    //修改时间
    public static final String MODIFYDATE = "modifydate";
    //领料默认资源使用类型
    public static final String RESOURCEUSETYPE = "resourceusetype";
    //生产领料默认提货点
    public static final String WAREHOUSEPOINT = "warehousepoint";
    public static final String APPNUM = "appnum";

    //账簿权限头部
    public static final String ACCOUNT_ENTRYENTITY = "accountparamlist";
    /**
     * ORG and COSTACCOUNT are the column keys inside the account permission entry named just
     * above.
     */
    public static final String ORG = "org";
    public static final String COSTACCOUNT = "costaccount";

    //还原成本单据跟踪设置头部
    public static final String ISUPDATEBYPERIOD = "isupdatebyperiod";
    public static final String ISALLUPDATE = "isallupdate";
    //还原成本期间规则
    public static final String REDUCTSTRATEGY = "reductstrategy";
    //协同方式
    public static final String ASSISTANT = "assistant";
    //获取外购品采购价格
    public static final String OUTSOURCEPRICE = "outsourceprice";
    //还原成本维度特性设置
    public static final String RESTOREDIMENSION = "restoredimension";
    public static final String RESOURCERANGE = "resourcerange";
    //还原结存计算范围
    public static final String RESTORECALCRANGE = "restorecalcrange";
    //提取袋张单重来源
    public static final String RESTOREGETDATARANGE = "restoregetdatarange";

    //还原算法设置头部
    //计算单元分组-核算维度
    public static final String CALCKEYFIELD = "calckeyfield";
    //还原成本算法生成-核算维度
    public static final String REDUCTCALCKEYCOL = "reductcalckeycol";
    //物料层级计算单元字段
    public static final String MATLEVELCALCKEY = "matlevelcalckey";
    //还原成本算法生成-核算维度
    public static final String REDUCTRESTOREKEYCOL = "reductrestorekeycol";

    /**
     * Written in mixed case, unlike the all lower case keys around it, so any comparison against
     * it must keep that exact case.
     */
    public static final String ISMERGEBILL = "isMergeBill";

    //时间参数设置页签
    public static final String TIME_ENTRYENTITY   = "timelist";
    /**
     * These keys are fields of the time parameter entry declared just above.
     */
    public static final String ACTORG             = "actorg";
    public static final String ISPREVIOUSONETON   = "ispreviousoneton";
    /**
     * The key string ends in 1 and so does not match the constant name; search by the string value
     * when tracing where this field is used.
     */
    public static final String IMPORTTIMESCOPE    = "importtimescope1";
    public static final String IMPORTPERIODSCOPE  = "importperiodscope";

    //其他设置页签
    public static final String SETTING_ENTRYENTITY   = "settingparmlist";
    /**
     * The keys from here on belong to the other settings entry whose key is SETTING_ENTRYENTITY
     * above.
     */
    public static final String SETTINGORG             = "settingorg";
    // 跳转LBM控制页面
    public static final String EFFECTCONTROL          = "effectcontrol";
    public static final String HOUREXPENSE            = "hourexpense";
    public static final String STARTBOMROUTERULE = "startbomrouterule";
}
