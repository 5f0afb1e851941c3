/*
 * String keys for the fields and entries of a product accounting group record. They sit in an
 * interface, so each is implicitly public, static and final, and any implementing class can use
 * them unqualified.
 */
package kd.macc.cad.common.constants;

/**
 * 
 *	产品核算组常量类
 */
public interface ProductGroupProp {
	public static final String ORG = "org";
	public static final String CAL_ORG ="calorg";
	public static final String MANUORG = "manuorg";
	public static final String  GROUP_TYPE = "grouptype";
	public static final String DESC = "desc";
	public static final String ENTRYENTITY = "entryentity";
	public static final String MATERIAL = "material";
	public static final String MATVERSION = "matversion";
	public static final String AUXPTY = "auxpty";
	public static final String PRODUCT_TYPE = "producttype";
	public static final String STOCK_TYPE = "stocktype";
	public static final String ALLOC_TYPE = "alloctype";
	public static final String WEIGHT = "weight";
	public static final String UNAUDITFLAG = "unauditflag";
	public static final String STATUS = "status";
	/**
	 * Here the constant names and the stored keys differ: EFFECTIVEDATE yields "effectdate" and
	 * INVALIDDATE yields "expdate".
	 */
	public static final String EFFECTIVEDATE = "effectdate";
	public static final String INVALIDDATE = "expdate";
	public static final String WEIGHTENTRY = "weightentry";
	/**
	 * The WEIGHTENTRY_ prefix exists only in the constant names; the keys themselves are the bare
	 * "element" and "subelement".
	 */
	public static final String WEIGHTENTRY_ELEMENT = "element";
	public static final String WEIGHTENTRY_SUBELEMENT = "subelement";
	public static final String ALLOCWEIGHT = "allocweight";
	/**
	 * These two constant names begin with a lowercase i, so every reference must match that
	 * spelling exactly.
	 */
	public static final String iMPORTTYPE_W = "w";
	public static final String iMPORTTYPE_P = "p";
	public static final String GROUPCATEGORY = "groupcategory";
	public static final String GROUPFIELD = "groupfield";
	public static final String SOURCE = "source";
	public static final String APPNUM = "appnum";
	public static final String SRCBILLNUMBER = "srcbillnumber";
	public static final String SRCBILLROW = "srcbillrow";
	public static final String PROBILL = "probill";
	public static final String FIXEDAMT = "fixedamt";
}
