/*
 * Holds string keys for common bill fields, operator and date fields, entry collections, cost
 * dimensions and operation codes. All are public static final String literals, so callers use them
 * as compile-time constants. Most values match those of the same names in BaseProp.
 */
package kd.macc.cad.common.constants;

public class BaseBillProp {
	/**公共属性*/
	public static final String ID = "id";
	public static final String BILLNO = "billno";
	public static final String ORG = "org";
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
	 * ENTRYENTITY and SUBENTRYENTITY are separate keys, so the entry level and the sub-entry level
	 * are addressed by different strings.
	 */
	public static final String ENTRYENTITY = "entryentity";
	public static final String SUBENTRYENTITY = "subentryentity";
	
	public static final String AMOUNT = "amount";
	public static final String COSTCENTER = "costcenter";
	public static final String COSTOBJECT = "costobject";
	public static final String COSTACCOUNT = "costaccount";
	public static final String PERIOD = "period";
	public static final String CURRENCY = "currency";
	public static final String WAREHOUSE = "warehouse";
	public static final String LOCATION = "location";
	public static final String MATVERSION = "matversion";
	public static final String AUXPTY = "auxpty";
	public static final String LOTCODERULE = "lotcoderule";
	public static final String COSTDRIVER = "costdriver";
	/**
	 * The constant name EXPENSEIMTEM is spelled differently from its value "expenseitem", and the
	 * value is the key, so a rename of the constant must keep the string.
	 */
	public static final String EXPENSEIMTEM = "expenseitem";
	public static final String APPNUM = "appnum";
	public static final String BENEFCOSTCENTER = "benefcostcenter";
	
	/**
	 * These are operation codes, not field keys. As compile-time constants their values are
	 * inlined into calling classes, so changing one takes effect only in callers that are
	 * recompiled.
	 */
	public static final String SAVE = "save";
	public static final String SUBMIT = "submit";
	public static final String UNSUBMIT = "unsubmit";
	public static final String AUDIT = "audit";
	public static final String UNAUDIT = "unaudit";
	
	/**
	 * Holds the same value as BaseProp.MANUORG, so either constant names the same "manuorg" key.
	 */
	public static final String MANUORG = "manuorg";
}
