/*
 * Collects string keys for base data: common and operator fields, validity dates, cost-type and
 * cost-element properties, entry collections, cost dimensions, operation codes and effect-status
 * values. Many keys carry the same value as the constants of the same name in BaseBillProp, so
 * either class can be used for those keys. Some fields are named twice here under different
 * constants with the same string.
 */
package kd.macc.cad.common.constants;

public class BaseProp {
	/**公共属性*/
	public static final String ID = "id";
	public static final String BILLNO = "billno";
	public static final String ORG = "org";
	public static final String MANUORG = "manuorg";
	public static final String CREATEORG = "createorg";
	/**操作人属性*/
	public static final String CREATOR = "creator";
	public static final String MODIFIER = "modifier";
	public static final String AUDITOR = "auditor";
	/**单据状态属性*/
	public static final String BILLSTATUS = "billstatus";
	/**日期属性*/
	public static final String AUDITDATE = "auditdate";
	public static final String CREATETIME = "createtime";
	public static final String MODIFYTIME = "modifytime";
	/**分录属性*/
	public static final String MASTERID = "masterid";
	/**
	 * EFFECTDATE and EXPDATE hold the same strings as EFFECT_DATE and EXP_DATE further down, so
	 * each pair names a single key under two constants.
	 */
	public static final String EFFECTDATE = "effectdate";
	public static final String EXPDATE = "expdate";
	public static final String PLANSCHEME = "planscheme";
	public static final String ISSENDER = "issender";
	
	public static final String ISEXPENSE = "isexpense";
	public static final String ISBENEFICIARY = "isbeneficiary";
	public static final String ALLOCDIM = "allocdim";
	
	public static final String APPNUM = "appnum";
	
	
	//标准要素属性
	public static final String COSTTYPE = "costtype";
	public static final String ENTITYNAME = "entityname";
	
	//成本核算类型属性
	public static final String CURRENTCOSTTYPE = "currentcosttype";
	public static final String SYNCOSTTYPE = "syncosttype";
	
	public static final String ENTRYENTITY = "entryentity";
	public static final String SUBENTRYENTITY = "subentryentity";
	
	public static final String AMOUNT = "amount";
	public static final String COSTCENTER = "costcenter";
	public static final String PERIOD = "period";
	public static final String COSTCENTERGROUP = "costcentergroup";
	public static final String COSTOBJECT = "costobject";
	public static final String COSTACCOUNT = "costaccount";
	public static final String CURRENCY = "currency";
	public static final String WAREHOUSE = "warehouse";
	public static final String LOCATION = "location";
	public static final String MODELNUM = "modelnum";
	public static final String BASEUNIT = "baseunit";
	public static final String MATVERSION = "matversion";
	public static final String AUXPTY = "auxpty";
	public static final String LOTCODERULE = "lotcoderule";
	public static final String COSTDRIVER = "costdriver";
	/**
	 * As in BaseBillProp, the name EXPENSEIMTEM differs from its value "expenseitem"; lookups
	 * depend only on the value.
	 */
	public static final String EXPENSEIMTEM = "expenseitem";
	public static final String SUBELEMENT = "subelement";
	public static final String BENEFCOSTCENTER = "benefcostcenter";
	/**
	 * The key is "benfcostcentername" exactly as written; it is a separate literal, not built from
	 * BENEFCOSTCENTER's "benefcostcenter".
	 */
	public static final String BENFCOSTCENTERNAME = "benfcostcentername";
	public static final String CENTERGROUP = "centergroup";
	public static final String CENTERGROUPNAME = "centergroupname";

	//操作编码
	public static final String SAVE = "save";
	public static final String SUBMIT = "submit";
	public static final String UNSUBMIT = "unsubmit";
	public static final String AUDIT = "audit";
	public static final String UNAUDIT = "unaudit";
	
	//成本要素基础属性
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String STATUS = "status";
	public static final String ENABLE = "enable";
	public static final String REMARK = "remark";
	
	//生效状态
	public static final String DATA_TYPE_2="2";
	public static final String DATA_TYPE_3="3";
	
	//生效开始日期
	public static final String EFFECT_DATE="effectdate";
	
	//生效失效日期
	public static final String EXP_DATE="expdate";
	
	//来源id
	public static final String SOURCE_ID="sourceid";
	
	//生效状态（数据状态）
	public static final String EFFECT_STATUS="effectstatus";
}
