/*
 * Names the property keys of a plan cost driver bill as String constants. Unlike the other Prop
 * classes in this package, it extends nothing, so it carries only these keys.
 */
package kd.macc.cad.common.constants;

public class PlanCostDriverProp {
    public static final String ENTRYENTITY = "entryentity";
    /**
     * The constant is named ACCOUNTORG, but its value is "org", so use the constant rather than a
     * literal spelled after its name.
     */
    public static final String ACCOUNTORG = "org";
    public static final String COSTACCOUNT = "costaccount";
    public static final String BILLNO = "billno";
    public static final String COSTDRIVER = "costdriver";
    public static final String COSTCENTER = "costcenter";
    public static final String REMARK = "remark";
    public static final String ALLOCCLASS = "allocclass";
    public static final String SOURCEID = "sourceid";
    public static final String MANUORG = "manuorg";
    public static final String PERIOD = "period";
    public static final String BILLSTATUS = "billstatus";
    public static final String COSTBASEUNIT = "costbaseunit";
    public static final String QTY="qty";
    public static final String BENEFCOSTCENTER="benefcostcenter";
    public static final String ORGDUTYNAME="orgdutyname";
    public static final String ENTRYQTY="entryqty";
    public static final String BASEUNIT="baseunit";
    public static final String SRCBILLNUMBER="srcbillnumber";
    public static final String SRCBILLROW="srcbillrow";
}
