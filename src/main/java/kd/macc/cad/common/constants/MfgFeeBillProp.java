/*
 * Names the property keys of a fee bill as String constants beside those from BaseProp. These
 * include header keys such as cost account, period, cost center and expense item, source-tracking
 * keys in both single and plural forms, the entry names mfgfeebillentry and voucherentry, and
 * grouping keys such as product group, allocation mode and source type. Each is a compile-time
 * constant copied into callers when they are compiled.
 */
package kd.macc.cad.common.constants;

public class MfgFeeBillProp extends BaseProp {

    public static final String COSTACCOUNT = "costaccount";

    public static final String PERIOD = "period";

    public static final String COSTCENTER = "costcenter";

    public static final String EXPENSEITEM = "expenseitem";

    public static final String CURRENCY = "currency";

    public static final String BIZDATE = "bizdate";

    public static final String BENEFCOSTCENTER = "benefcostcenter";

    public static final String ELEMENT = "element";

    public static final String SUBELEMENT = "subelement";

    public static final String TOTALAMOUNT = "totalamount";

    public static final String SRCBILLNUM = "srcbillnum";

    public static final String SRCSYS = "srcsys";

    public static final String SOURCE = "source";

    public static final String IMPSCHID = "impschid";

    public static final String SRCBILLID = "srcbillid";

    public static final String RANGE = "range";

    public static final String MANUORG = "manuorg";

    public static final String BOOKDATE = "bookdate";

    public static final String SRCBILLTYPE = "srcbilltype";

    public static final String OUTSOURCETYPE = "outsourcetype";

    /**
     * The plural keys (impschids, srcbillids, srcbillnums, mulsrcsys) are literals distinct from
     * their single forms, so each names a separate property.
     */
    public static final String IMPSCHIDS = "impschids";

    public static final String SRCBILLIDS = "srcbillids";

    public static final String SRCBILLNUMS = "srcbillnums";

    public static final String MULSRCSYS = "mulsrcsys";

    public static final String MFGFEEBILLENTRY = "mfgfeebillentry";

    public static final String AMOUNT = "amount";

    public static final String VOUCHERENTRY = "voucherentry";

    public static final String SRCBILLENTRYID = "srcbillentryid";

    public static final String ACCOUNT = "account";
    public static final String SRCBILLENTRYIDS = "srcbillentryids";
    public static final String APPNUM = "appnum";
    /**
     * Values such as "material" or "period" repeat literals from other classes in this package,
     * but each class holds its own copy, so changing one leaves the others unchanged.
     */
    public static final String PRODUCTGROUP = "productgroup";// 产品分组
    public static final String ALLOCMOLD = "allocmold";// 分摊方式
    public static final String MATERIAL = "material";//物料
    public static final String AUXPTY = "auxpty";//物料辅助属性
    public static final String COSTOBJECT = "costobject";//成本对象
    public static final String SOURCETYPE = "sourcetype";//来源单据类型
}
