/*
 * Names the property keys of a fee import scheme as String constants beside those from BaseProp.
 * They cover the account book and account views, assistant group settings, cost centers, expense
 * items, amount, cost elements and benefiting cost centers.
 */
package kd.macc.cad.common.constants;

public class MfgFeeImpSchProp extends BaseProp {

    public static final String ACCOUNTBOOK = "accountbook";
    public static final String SRCBIZSYS = "srcbizsys";
    public static final String ACCOUNTVIEW = "accountview";
    public static final String ACCOUNTVIEWS = "accountviews";
    public static final String SRCBILL = "srcbill";
    public static final String ISFROMGL = "isfromgl";

    public static final String SHOWASSGRP = "showassgrp";
    public static final String ASSGRP = "assgrp";
    /**
     * The constant is named ASSGRPCON, but its value is the full string "assgrpcondition".
     */
    public static final String ASSGRPCON = "assgrpcondition";

    public static final String BIZDATE = "bizdate";

    /**
     * Several keys come in pairs, a type key beside the plain key, for cost center, expense item
     * and benefiting cost center.
     */
    public static final String COSTCENTERTYPE = "costcentertype";
    public static final String COSTCENTER = "costcenter";
    public static final String EXPENSEITEMTYPE = "expenseitemtype";
    public static final String EXPENSEITEM = "expenseitem";
    public static final String AMOUNT = "amount";

    public static final String ELEMENT = "element";
    public static final String SUBELEMENT = "subelement";

    public static final String BENEFCOSTCENTERTYPE = "benefcostcentertype";
    public static final String BENEFCOSTCENTER = "benefcostcenter";
}
