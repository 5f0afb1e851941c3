/*
 * Names the property keys of a plan fee bill as String constants beside those from BaseProp. Many
 * values equal those in MfgFeeBillProp but are separate literals, and planscheme appears only in
 * this class among the key classes in this package.
 */
package kd.macc.cad.common.constants;

public class PlanFeeBillProp extends BaseProp {

    public static final String COSTACCOUNT = "costaccount";

    public static final String PERIOD = "period";

    public static final String COSTCENTER = "costcenter";

    public static final String EXPENSEITEM = "expenseitem";

    public static final String CURRENCY = "currency";

    public static final String BENEFCOSTCENTER = "benefcostcenter";

    public static final String TOTALAMOUNT = "totalamount";

    public static final String SRCSYS = "srcsys";

    public static final String SRCBILLID = "srcbillid";

    public static final String MANUORG = "manuorg";

    public static final String SRCBILLTYPE = "srcbilltype";

    public static final String BIZDATE = "bizdate";

    public static final String PLANSCHEME = "planscheme";

    /**
     * As in MfgFeeBillProp, the plural keys are literals distinct from srcbillid and srcsys, each
     * naming its own property.
     */
    public static final String IMPSCHIDS = "impschids";

    public static final String SRCBILLIDS = "srcbillids";

    public static final String SRCBILLNUMS = "srcbillnums";

    public static final String MULSRCSYS = "mulsrcsys";

    public static final String APPNUM = "appnum";
    public static final String ALLOCMOLD = "allocmold";// 分摊方式
    public static final String SOURCETYPE = "sourcetype";//来源单据类型

}
