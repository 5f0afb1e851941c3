/*
 * Entity identifier strings for the standard cost accounting area. The interface extends
 * CadEntityConstant, so an implementing class sees these names together with every identifier the
 * parent interface declares. The values span several prefixes, including sca_, sch_, im_, mdc_,
 * pom_, gl_, cad_, aca_, er_ and cal_, so the constants refer to entities beyond the sca_ set.
 * Each field is implicitly public, static and final, so the explicit modifiers add nothing.
 */
package kd.macc.cad.common.constants;

public interface ScaEntityConstant extends CadEntityConstant {
    /**
     * The data check item, task and result identifiers name three separate entities, and no tie
     * between them is declared here.
     */
    public final static String ENTITY_SCA_DATACHECKITEM = "sca_datacheckitem";
    public final static String ENTITY_SCA_DATACHECKTASK = "sca_datachecktask";
    public final static String ENTITY_SCA_DATACHECKRESULT = "sca_datacheckresult";
    public final static String ENTITY_SCH_SCHEDULE = "sch_schedule";
    public final static String ENTITY_SCH_JOB = "sch_job";
    public final static String ENTITY_SCA_MATUSECOLLECT = "sca_matusecollect";
    public final static String ENTITY_IM_MATERIALREQOUTBILL = "im_materialreqoutbill";
    public final static String ENTITY_MDC_MFTREQOUTBILL = "mdc_mftreqoutbill";
    /**
     * The name ends in MFTREQOUTBILL, but the identifier held is "im_mdc_mftproorder", so match on
     * the value when searching for where this entity is used.
     */
    public final static String ENTITY_IM_MDC_MFTREQOUTBILL = "im_mdc_mftproorder";
    public final static String ENTITY_IM_MDC_MFTFEEDORDER = "im_mdc_mftfeedorder";
    public final static String ENTITY_IM_MDC_MFTRETURNORDER = "im_mdc_mftreturnorder";
    public final static String ENTITY_POM_PROCESSREPORTBILL = "pom_processreportbill";
    public final static String ENTITY_GL_VOUCHER = "gl_voucher";
    public final static String ENTITY_SCA_MATALLOCSTD = "sca_matallocstd";
    public final static String ENTITY_SCA_STARTSTDCOST = "sca_startstdcost";
    public final static String ENTITY_SCA_MATALLOC = "sca_matalloc";
    public final static String ENTITY_SCA_MFGFEEBILL = "sca_mfgfeebill";
    public final static String ENTITY_SCA_UNABSORBDIFF = "sca_unabsorbdiff";
    public final static String ENTITY_SCA_TOTALMFGFEE = "sca_totalmfgfee";
    public final static String ENTITY_SCA_CALCRESULT = "sca_calcresult";
    public final static String ENTITY_SCA_COSTCONFIRM = "sca_costconfirm";
    public final static String ENTITY_CAD_COSTOBJECT = "cad_costobject";
    public final static String ENTITY_SCA_FINISHDIFFBILL = "sca_finishdiffbill";
    public final static String ENTITY_SCA_WIPCALWIZARDS = "sca_wipcalwizards";
    public final static String ENTITY_SCA_DIYCOSTDRIVER = "sca_diycostdriver";
    public final static String ENTITY_SCA_WORKQTYCOLLEC = "sca_workqtycollec";
    public final static String ENTITY_SCA_CALCRESULTRPT = "sca_calcresultrpt";
    /**
     * Holds "sca_calcdetailitemprt", spelled with prt at the end; lookups need that exact string.
     */
    public final static String ENTITY_SCA_CALCDETAILITEMRPT = "sca_calcdetailitemprt";
    public final static String ENTITY_SCA_CALCALLITEMRPT = "sca_calcallitemrpt";
    public final static String ENTITY_SCA_UNABSORBDIFFRPT = "sca_unabsorbdiffrpt";
    public final static String ENTITY_SCA_PRODIFFBILL = "sca_prodiffbill";
    public final static String ENTITY_SCA_CALCREPORT = "sca_calcreport";
    public final static String ENTITY_SCA_CALCREPORTDETAIL = "sca_calcreportdetail";
    public final static String ENTITY_SCA_DIFFRULE = "sca_diffrule";
    public final static String ENTITY_SCA_WIPCOSTINIT = "sca_wipcostinit";
    public final static String ENTITY_SCA_PURCHPRICEDIFF = "sca_purchpricediff";
    public final static String ENTITY_SCA_TASKRECORD = "sca_taskrecord";
    public final static String ENTITY_CAD_USERDATARECORD = "cad_userdatarecord";
    public final static String ENTITY_GL_ACCOUNTBOOK = "gl_accountbook";
    public final static String ENTITY_SCA_MFGFEEIMPSCH = "sca_mfgfeeimpsch";
    public final static String ENTITY_ER_EXPENSEITEMEDIT = "er_expenseitemedit";
    /**
     * The two calcresultrpt_ identifiers add suffixes to sca_calcresultrpt but are separate
     * strings, so changing the base constant does not change them.
     */
    public final static String ENTITY_SCA_CALCRESULTRPT_FACT = "sca_calcresultrpt_fact";
    public final static String ENTITY_SCA_CALCRESULTRPT_DETAIL = "sca_calcresultrpt_detail";
    public final static String ENTITY_SCA_AUTOEXECSHEME = "sca_autoexecsheme";
    public final static String ENTITY_SCA_AUTOEXEC_OPER = "sca_autoexec_oper";
    public final static String ENTITY_SCA_SCHEMELOG = "sca_schemelog";
    public final static String ENTITY_SCA_UNABSORBINIT = "sca_unabsorbinit";
    public final static String ENTITY_SCA_USERFINISHOFFSET = "sca_userfinishoffset";
    /**
     * The constant name ends in ALLOCSTD, while the identifier ends in allocstdnew.
     */
    public final static String ENTITY_SCA_MFGFEEALLOCSTD = "sca_mfgfeeallocstdnew";
    public final static String ENTITY_ACA_WIPCOSTINIT = "aca_wipcostinit";
    public final static String ENTITY_SCA_MFGFEEALLOCCC = "sca_mfgfeealloccc";
    public final static String ENTITY_CAL_COSTADJUST_SUBENTITY = "cal_costadjust_subentity";
    /**
     * The constant is named with CALLOG, but the identifier holds calclog.
     */
    public final static String ENTITY_SCA_AUTOFINISH_CALLOG = "sca_autofinish_calclog";
    public final static String ENTITY_CAD_BASICALLOC = "cad_basicalloc";
    public final static String ENTITY_SCA_ABSORBADJUST = "sca_absorbadjust";
    /**
     * Although it has no modifiers, this field is still public, static and final, as every
     * interface field is, so it behaves like the others.
     */
    String ENTITY_SCA_CLOSEACCOUNT = "sca_closeaccount";
}
