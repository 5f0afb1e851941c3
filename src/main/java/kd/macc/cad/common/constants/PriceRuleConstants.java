package kd.macc.cad.common.constants;

/**
 * The IDs are boxed Long, so compare them with equals(), not ==, against IDs read elsewhere; Long
 * objects above 127 are not shared. Each comment gives the pricing kind and the rule.
 */
public interface PriceRuleConstants {
	//外购：手工录入
	Long PUR_MANUALLY_ID = 1561473165543441408L;
	//自制：手工录入自制件计划价
    Long SELFRES_MANUALLY_ID = 1561473407269314560L;
	//自制：手动录入
	Long SELFRES_PLANRESOURCERATE_ID = 1938502639356500992L;
	//委外资源：手工录入
	Long OUTRES_MANUALLY_ID = 1561473634642534400L;
	//委外加工费：手工录入
	Long OUTPRI_MANUALLY_ID = 1561473826901041152L;
	//外购：按照核算项目比例分摊设定
	Long PUR_RATE_ID = 1561474246138758144L;
	//自制：按物料自制核算项目分摊
	Long SELFRES_RATE_ID = 1561474736930791424L;
	//委外资源：按物料自制核算项目分摊
	Long OUTRES_RATE_ID = 1561475188414062592L;
	//委外加工费：按委外核算项目分摊
	Long OUTPRI_RATE_ID = 1561475451841519616L;
    //外购: 标准成本
	Long PUR_STDCOST_ID = 1615075477611882496L;
    //自制: 标准成本
	Long SELFRES_STDCOST_ID = 1621573102292974592L;
    //委外资源: 标准成本
	Long OUTRES_STDCOST_ID = 1621573369948288000L;
    //委外加工费: 标准成本
	Long OUTPRI_STDCOST_ID = 1621573558859740160L;
    //外购: 采购订单/采购入库单
	Long PUR_ORDER_ID = 1691346623956829184L;
    //委外资源: 生产订单/工序汇报
	Long OUTRES_ORDER_ID = 1691392403786699776L;
    //委外加工费: 生产订单/工序汇报
	Long OUTPRI_ORDER_ID = 1691393006592070656L;
    //外购: 采购合同
	Long PUR_CONTRACT_ID = 1691410192123565056L;
    //委外资源: 采购合同
	Long OUTRES_CONTRACT_ID = 1691416337148023808L;
    //委外加工费: 采购合同
	Long OUTPRI_CONTRACT_ID = 1691415875782971392L;
    //外购：计算采购价差
	Long PUR_CALBAL_ID = 1799327410945054897L;
    //工序拆并计划
    Long DELRULEPLAN_ID = 1561685000242660352L;
	//计价规则
	String PRICE_RULE = "pricerule";
}
