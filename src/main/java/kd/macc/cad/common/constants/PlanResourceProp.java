/*
 * Field-key strings for a plan resource standard cost record, used to read and write its values by
 * name. Extending BaseProp lets callers reach these keys alongside any static keys that class
 * declares.
 */
package kd.macc.cad.common.constants;

/**
 * @Description 计划资源标准成本
 */
public class PlanResourceProp extends BaseProp{

	/**
	 * The constant is named ACCOUNTORG but the key it yields is "org", so searches for the stored
	 * field should use the value.
	 */
	public static final String ACCOUNTORG = "org";
	public static final String COSTACCOUNT = "costaccount";
	public static final String BILLNO = "billno";
	public static final String BIZDATE = "bizdate";//计划日期
	public static final String MANUORG = "manuorg";
	public static final String COSTCENTER = "costcenter";
	public static final String REMARK = "remark";
	public static final String SOURCETYPE = "sourcetype";

	public static final String BILLSTATUS = "billstatus";
	public static final String PLANSCHEME = "planscheme";//计划方案
	public static final String PERIOD = "period";
	public static final String CREATOR = "creator";
	public static final String CREATETIME = "createtime";
	public static final String MODIFIER = "modifier";
	public static final String MODIFYTIME = "modifytime";
	public static final String AUDITOR = "auditor";
	public static final String AUDITDATE = "auditdate";
	public static final String SRCBILLID = "srcbillid";

	/**
	 * 单位
	 */
	public static final String RESOURCEUNIT = "resourceunit";
}
