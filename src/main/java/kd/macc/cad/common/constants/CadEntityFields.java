/*
 * Holds the field lists used to read the costing entities, each a single comma-separated string of
 * field paths. A dotted path reaches into an entry (entryentity.qty), a nested sub-entry
 * (entryentity.subentryentity.qty) or a referenced object (costtype.currency), and a path followed
 * by a space and a second name gives that column an alias. The lists ending in GROUP name columns
 * that also appear, as a field or an alias, in the matching result list, and 分组 marks them as the
 * grouping dimensions. The tracking-calculation lists alias their nested fields to the flat names
 * of CALCSIMULATIONRESULT, so rows from both entities come out with the same column names. Every
 * concatenated piece must end with a comma except the last, otherwise two field names fuse into
 * one unknown name.
 */
package kd.macc.cad.common.constants;

/**
 * 实体的所有字段枚举
 */
public class CadEntityFields {
    /**
     * 成本BOM设置实体 字段
     */
    public static final String BOMSETTING = "costtype,number,remark,material,bomversion,auxprop,keycol,keycolid,project,tracknumber,configuredcode,lot,bomtype,bom,status,enable,creator,"
            + "createtime,modifier,modifytime,audit,auditdate,bizctrl,chargedefsubelement,chargestdrate,isbomversion,isauxprop,"
            + "consideryieldrate,considersubmaterialloss,considervalidperiod,lossrateformula,isdowncalc";

    /**
     * Field list for the routing cost setting: header fields first, then the materialentry rows,
     * including materialentry.seq for row order. Unlike BOMSETTING, where keycol and keycolid are
     * header fields, here they are read per material entry row. A routing setting can therefore
     * carry several materials, each with its own auxiliary data.
     */
    public final static String ROUTERSETTING = "costtype,number,remark,router,version,routertype,matgroup,considerpreparetime,status,enable,creator,createtime,modifier,modifytime,audit,auditdate,"
            + "materialentry.material,materialentry.auxpty,materialentry.configuredcode,materialentry.tracknumber,materialentry.project,materialentry.lot,materialentry.bizctrl,materialentry.seq,"
            + "materialentry.keycol,materialentry.keycolid";

    /**
     * 成本要素价格设置下的资源费率实体字段
     */
    public final static String RESOURCERATE = "costtype,billno,currency,remark,datasrc,workcenter,resource,pricerule,workhourunit,element,subelement,preworkhourprice,realworkhourprice,creator,createtime,"
            + "modifier,modifytime,auditor,auditdate,billstatus,calcbasis,qty,amount,resourceunit,entryentity.attaelement,entryentity.attasubelement,"
            + "entryentity.seq,entryentity.attaqty,entryentity.attaamt";

    /**
     * 成本要素价格设置下的资源外协加工实体字段
     */
    public final static String RESOURCEOUT = "costtype,billno,currency,datasrc,material,auxpty,resource,element,subelement,pricerule,"
            + "calcbasis,resourceunit,qty,amount,creator,createtime,modifier,modifytime,auditor,auditdate,billstatus,"
            + "entryentity.attaelement,entryentity.attasubelement,entryentity.attaqty,entryentity.attaamt," + "ressupentry.supplier,ressupentry.quotaratio,ressupentry.unitprice,"
            + "manuorg,srcroute,route,pdmrouteid,processseq,operationno,operation,operationdesc,workstation";

    /**
     * 成本外协加工定价实体字段
     */
    public final static String OUTSOURCEPRICE = "costtype,billno,currency,remark,material,matversion,auxpty,keycol,keycolid,project,tracknumber,"
            + "configuredcode,lot,bat,element,subelement,pricerule,price,creator,createtime,modifier,modifytime,auditor,auditdate,billstatus,entryentity.extelement,"
            + "entryentity.extsubelement,entryentity.amount";

    /**
     * 核算目录价格维护实体字段
     */
    public final static String PURPRICES = "costtype,billno,currency,remark,material,matversion,auxpty,keycol,keycolid,project,tracknumber,"
            + "configuredcode,lot,pricerule,amount,creator,createtime,modifier,modifytime,auditor,auditdate,entryentity.element,entryentity.subelement,"
            + "entryentity.price,entryentity.rate,entryentity.seq,billstatus";

    /**
     * 标准成本数据-汇总层实体字段
     */
    public static final String CALCSIMULATIONRESULT = "calcdate,costtype,costtype.currency,level,keycol,keycolid,ismaindata,material,auxproperty,matvers,project,tracknumber,configuredcode,lot,"
            + "bom,processroute,treepath,isleaf,rootnode,"
            + "entryentity.calcbasis,entryentity.resource,entryentity.element,entryentity.subelement,entryentity.qty,entryentity.price,entryentity.stdprice,"
            + "entryentity.subkeycol,entryentity.submaterial,entryentity.submatvers,entryentity.subauxproperty,entryentity.subproject,entryentity.subtracknumber,entryentity.subconfiguredcode,entryentity.sublot,"
            + "entryentity.datatype";

    /**
     * 标准成本数据-汇总层实体需要分组的字段
     */
    public static final String CALCSIMULATIONRESULTGROUP = "calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,"
            + "auxproperty,matvers,project,tracknumber,configuredcode,lot,bom,entryentity.element,entryentity.subelement";

    /**
     * 标准成本批号审核-标准成本追踪计算-二级实体字段
     */
    public static final String TRACKSTDCALCRESULT = "calcdate,costtype,costtype.currency,"
            + "entryentity.entrykeycol keycol,entryentity.entrykeycolid keycolid,entryentity.entryismaindata ismaindata,"
            + "entryentity.entrymaterial material,entryentity.entryauxproperty auxproperty,entryentity.entrymatvers matvers,entryentity.entryproject project,entryentity.entrytracknumber tracknumber,entryentity.entryconfiguredcode configuredcode,entryentity.entrylot lot,"
            + "entryentity.entrybomid bom,entryentity.entryprocessrouteid processroute,entryentity.entrytreepath treepath,"
            + "entryentity.entryisleaf isleaf,entryentity.entryrootnode rootnode,"
            + "entryentity.subentryentity.calcbasis,entryentity.subentryentity.resource,entryentity.subentryentity.element entryentity.element,entryentity.subentryentity.subelement entryentity.subelement,"
            + "entryentity.subentryentity.qty,entryentity.subentryentity.price,entryentity.subentryentity.stdprice,"
            + "entryentity.subentryentity.subkeycol,entryentity.subentryentity.submaterial,entryentity.subentryentity.submatvers,entryentity.subentryentity.subauxproperty,entryentity.subentryentity.subproject,"
            + "entryentity.subentryentity.subtracknumber,entryentity.subentryentity.subconfiguredcode,entryentity.subentryentity.sublot,"
            + "entryentity.subentryentity.datatype";

    /**
     * 标准成本批号审核-标准成本追踪计算-更新所用字段
     */
    public static final String TRACKSTDCALCRESULTFORUPDATE = "calcdate,costtype,costtype.currency,0 level,"
            + "entryentity.entrykeycol keycol,entryentity.entrykeycolid keycolid,entryentity.entryismaindata ismaindata,"
            + "entryentity.entrymaterial material,entryentity.entryauxproperty auxproperty,entryentity.entrymatvers matvers,entryentity.entryproject project,entryentity.entrytracknumber tracknumber,entryentity.entryconfiguredcode configuredcode,entryentity.entrylot lot,"
            + "entryentity.entrybomid bom,entryentity.entryprocessrouteid processroute,entryentity.entrytreepath treepath,"
            + "entryentity.entryisleaf isleaf,entryentity.entryrootnode rootnode,"
            + "entryentity.subentryentity.calcbasis entryentity.calcbasis,entryentity.subentryentity.resource entryentity.resource,entryentity.subentryentity.element entryentity.element,entryentity.subentryentity.subelement entryentity.subelement,"
            + "entryentity.subentryentity.qty entryentity.qty,entryentity.subentryentity.price entryentity.price,entryentity.subentryentity.stdprice entryentity.stdprice,"
            + "entryentity.subentryentity.subkeycol entryentity.subkeycol,entryentity.subentryentity.submaterial entryentity.submaterial,entryentity.subentryentity.submatvers entryentity.submatvers,entryentity.subentryentity.subauxproperty entryentity.subauxproperty,entryentity.subentryentity.subproject entryentity.subproject,"
            + "entryentity.subentryentity.subtracknumber entryentity.subtracknumber,entryentity.subentryentity.subconfiguredcode entryentity.subconfiguredcode,entryentity.subentryentity.sublot entryentity.sublot,"
            + "entryentity.subentryentity.datatype entryentity.datatype";

    /**
     * Same column list as TRACKSTDCALCRESULTFORUPDATE minus the leading constant column "0 level",
     * so rows read with it carry no level value. Edits to the shared part should be made in both
     * strings to keep the two aligned. Compared with TRACKSTDCALCRESULT, every sub-entry field
     * here is aliased to its entryentity.* name, not only element and subelement.
     */
    public static final String TRACKSTDCALCRESULTFORUPDATE2 = "calcdate,costtype,costtype.currency,"
            + "entryentity.entrykeycol keycol,entryentity.entrykeycolid keycolid,entryentity.entryismaindata ismaindata,"
            + "entryentity.entrymaterial material,entryentity.entryauxproperty auxproperty,entryentity.entrymatvers matvers,entryentity.entryproject project,entryentity.entrytracknumber tracknumber,entryentity.entryconfiguredcode configuredcode,entryentity.entrylot lot,"
            + "entryentity.entrybomid bom,entryentity.entryprocessrouteid processroute,entryentity.entrytreepath treepath,"
            + "entryentity.entryisleaf isleaf,entryentity.entryrootnode rootnode,"
            + "entryentity.subentryentity.calcbasis entryentity.calcbasis,entryentity.subentryentity.resource entryentity.resource,entryentity.subentryentity.element entryentity.element,entryentity.subentryentity.subelement entryentity.subelement,"
            + "entryentity.subentryentity.qty entryentity.qty,entryentity.subentryentity.price entryentity.price,entryentity.subentryentity.stdprice entryentity.stdprice,"
            + "entryentity.subentryentity.subkeycol entryentity.subkeycol,entryentity.subentryentity.submaterial entryentity.submaterial,entryentity.subentryentity.submatvers entryentity.submatvers,entryentity.subentryentity.subauxproperty entryentity.subauxproperty,entryentity.subentryentity.subproject entryentity.subproject,"
            + "entryentity.subentryentity.subtracknumber entryentity.subtracknumber,entryentity.subentryentity.subconfiguredcode entryentity.subconfiguredcode,entryentity.subentryentity.sublot entryentity.sublot,"
            + "entryentity.subentryentity.datatype entryentity.datatype";

    /**
     * 标准成本批号审核-标准成本追踪计算-分组字段
     */
    public final static String TRACKSTDCALCRESULTGROUP = "calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,"
            + "auxproperty,matvers,project,tracknumber,configuredcode,lot,bom,processroute,entryentity.element,entryentity.subelement";

    /**
     * 成本类型
     */
    public static final String COSTTYPE = "id,number,name,status,enable,createtime,masterid,ctrlstrategy,type,isupdate,issystem,currency,elementtype";

    /**
     * 模拟成本计算-标准成本 成本计算过程中用到的字段
     */
    public static final String CALCSIMULATION = "material,auxproperty,matvers,bom,keycolid,entryentity.datatype,entryentity.calcbasis,"
            + "entryentity.resource,entryentity.element,entryentity.subelement,entryentity.submaterial,entryentity.qty,entryentity.stdprice,entryentity.subkeycolid";

    /**
     * 模拟成本计算-标准成本追踪 成本计算过程中用到的字段
     */
    public static final String CALCTRACK = "material,auxproperty,matvers,bomid,keycolid,entryentity.entrykeycolid,entryentity.entrylevel," + "subentryentity.datatype,subentryentity.calcbasis,"
            + "subentryentity.resource,subentryentity.element,subentryentity.subelement,subentryentity.submaterial,subentryentity.qty,subentryentity.stdprice,subentryentity.subkeycolid";

    /**
     * 模拟成本计算-生效标准成本 成本计算过程中用到的字段
     */
    public static final String CALCEFFECTIVE = "material,auxproperty,matvers,bom,keycolid," + "entryentity.datatype,entryentity.calcbasis,"
            + "entryentity.resource,entryentity.element,entryentity.subelement,entryentity.submaterial,entryentity.qty,entryentity.stdprice,entryentity.subkeycolid";

    /**
     * 模拟成本计算-采购价格 成本计算过程中用到的字段
     */
    public static final String CALCPURPRICE = "material,auxpty,matversion,keycolid," + "entryentity.element,entryentity.subelement,entryentity.price";

    /**
     * 模拟成本计算-外协加工 成本计算过程中用到的字段
     */
    public static final String CALCOUTPRICE = "material,auxpty,matversion,element,subelement,price,keycolid,"
            + "entryentity.extsubelement,entryentity.amount";

    /**
     * 实际成本计算-物料收发存 成本计算过程中用到的字段
     */
    public static final String MATCOSTINFO = "currency,material,lot,configuredcode,tracknumber,project,"
            + "matversion,auxpty,keycol,keycolid,status,enable,bomtype,bom,processroute,"
            + "processversion,consideryieldrate,considersubmaterialloss,"
            + "considerpreparetime,considervalidperiod,iscalccurlevel," + "entryentity.element,entryentity.subelement,entryentity.standardcost,entryentity.stepamt";
}
