/*
 * Names the keys of a BOM selection setting form for standard cost. They cover the main-screen
 * cost type, sub-screen BOM selection and material configuration fields, creator and modifier
 * fields, quick-setting options, and button and flag keys. Several constant names differ from
 * their string values, so matching must go by the value.
 */
package kd.macc.cad.common.constants;

public class CadBomSettinglProp {
    
    //标准成本定义设置基础属性
   //（主界面）成本类型
    public static final String COSTTYPE = "costtype";   
    //（子界面）BOM选单设置  物料
    public static final String MATERIAL = "material";   
    //（子界面）BOM选单设置  备注
    public static final String REMARK = "remark"; 
    
    //（子界面）BOM选单设置  BOM版本
    public static final String MATVERSION = "bomversion";  
    //（子界面）BOM选单设置  辅助属性
    public static final String ASSISTPROP = "auxprop";   
    //（子界面）BOM选单设置  BOM业务管控
    public static final String BIZCTRL = "bizctrl";        
    //（子界面）BOM选单设置  BOM类型
    public static final String BOMTYPE = "bomtype";       
    //（子界面）BOM选单设置  BOM
    public static final String BOM = "bom";               
    //（子界面）BOM选单设置  物料配置编码
    public static final String CONFIGUREDCODE = "configuredcode";
    //（子界面）物料配置设置  追踪号
    public static final String TRACKNUMBER = "tracknumber";
    //（子界面）物料配置设置  是否BOM版本控制
    public static final String ISBOMVERSION = "isbomversion";       
    //（子界面）物料配置设置  是否辅助属性控制
    public static final String ISAUXPROP = "isauxprop";      
    
    //创建人
    public static final String CREATER = "creater";
    //创建时间
    public static final String CREATEDATE = "createdate";
    //修改人
    public static final String MODIFIER = "modifier";
    //修改时间
    public static final String MODIFYDATE = "modifydate";   
      
    //同步到成本类型
    public static final String ITEM_SYSNCOSTTYPE = "syncosttype";
    //来源单据
    public static final String SRC_ENTITYFORM = "srcentityform";
    
    //（子界面）快速设置
    //生产用料是否增加良率
    public static final String CONSIDER_YIELDRATE = "consideryieldrate";
    //生产用料是否增加委外加工消耗的损耗
    public static final String CONSIDER_SUBMATERIAL_LOSS = "considersubmaterialloss";
    //损耗计算规则
    public static final String LOSSRATE_FORMULA = "lossrateformula";
    //加工费成本要素
    public static final String CHARGE_DEF_SUBELEMENT = "chargedefsubelement";
    //标准费率
    public static final String CHARGE_STDRATE = "chargestdrate";
    
    
    //快速设置
    public static final String BTN_QUICKUPDATE = "quickupdate";

    //刷新BOM版本
    public static final String BTN_REFBOMVERSION = "refBomversion";

    //刷新BOM
    public static final String REFRESHBOM = "refreshbom";

    //自动执行加载规则
    public static final String AUTOEXECRULE = "autoexecrule";

    //批量修改
    public static final String BATCHUPDATE = "batchupdate";

    //自动执行物料降阶试算
    public static final String ISDOWNCALC = "isdowncalc";

    public static final String MATCALCPROP = "matcalcprop";
    }
