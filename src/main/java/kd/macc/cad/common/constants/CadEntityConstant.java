/*
 * Collects entity keys as String constants in one interface, so the cost-accounting modules can
 * refer to forms, bills and base data by a shared name instead of scattered literals. Each field
 * is implicitly public, static and final, and each value is a compile-time constant, so the
 * compiler copies the string into every class that uses it. After changing a value, every
 * dependent class must be recompiled, or it keeps the old key. No field refers to another and
 * nothing runs at load time, so declaration order has no effect. Several names hold the same
 * string: ENTITY_CAD_ROUTE and ENTITY_CAD_ROUTER both hold "cad_router", and SCA_START_STD_COST
 * repeats ENTITY_SCA_STARTSTDCOST. Such aliases compare equal with equals, and also with ==
 * because string literals are interned.
 */
package kd.macc.cad.common.constants;

/**
 * 实体常量列表
 */
public interface CadEntityConstant {
    //同步规则设置
    String ENTITY_CAD_ROUTERSYNCRULE = "cad_routersyncrule";
    //同步保存规则
    String ENTITY_CAD_SYNCRULESAVE="cad_syncrulesave";
    /**
     * 期初单据
     */
    String ENTITY_CAL_INITBILL = "cal_initbill";
    /**
     * 生产成本核算结果
     */
    String ENTITY_CAL_COSTRECORD = "cal_costrecord";
    /**
     * 要素科目设置
     */
    String ENTITY_CAD_SUBELEMENT_ACCOUNT="cad_subelement_account";
    /**
     * This key is distinct from ENTITY_CAD_SUBELEMENT_ACCOUNT above. It shortens "subelement" to
     * "subele" and adds "_edit", so neither string is a prefix of the other, and it carries no
     * documenting comment of its own.
     */
    String ENTITY_CAD_SUBELE_ACCOUNT_EDIT="cad_subele_account_edit";
    /**
     * 费用要素设置
     */
    String ENTITY_CAD_SUBELEMENTEXPENSE="cad_subelementexpense";
    //要素设置编辑页面
    String CAD_SUBELEMENTEXPENSEEDIT = "cad_subelementexpenseedit";
    /**
     * 成本策略模板
     */
    String ENTITY_CAL_BD_CALPOLICY ="cal_bd_calpolicy";
    /**
     * 成本要素
     */
    String ENTITY_ELEMENT = "cad_element";
    /**
     * 成本子要素
     */
    String ENTITY_SUBELEMENT = "cad_subelement";
    /**
     * 物料基本信息
     */
    String ENTITY_BD_MATERIAL="bd_material";
    /**
     * 成本要素关系表
     */
    String ENTITY_ELEMENT_RELATION = "cad_elementdetail";

    /**
     * 同步pdm工艺路线
     */
    String BAR_SYNCROUTE="syncpdmprocessroute";

    /**
     * pdmxx实体
     */
    String ENTITY_PDM_ROUTE = "pdm_route";

    /**
     * 工艺路线
     */
    String ENTITY_CAD_ROUTE = "cad_router";

    /**
     * 成本项目
     */
    String ENTITY_COSTTYPE = "cad_costtype";

    //成本档案
    /**
     * 期初成本核算范围规则
     */
    String ENTITY_CAL_BD_CALRANGE = "cal_bd_calrange";
    /**
     * 成本核算科目
     */
    String ENTITY_CAL_BD_ACCOUNTTYPE = "cal_bd_accounttype";

    //成本要素子要素相关

    /**
     * 成本计算材料过滤保存
     */
    String ENTITY_CAD_STDCALCMATFILTERSAVA = "cad_stdcalcmatfiltersava";

    /**
     * 子要素----物料
     */
    String ENTITY_SUBELEMENT_MATERIAL_REL = "cad_subelement_material";

    /**
     * 子要素物料编辑页面
     */
    String ENTITY_SUBELEMENT_MATERIAL_EDIT = "cad_subele_material_edit";

    //成本要素关系表
    /**
     * 成本要素关系表
     */
    String ENTITY_CAD_ELEMENTDETAIL = "cad_elementdetail";

    //成本设置
    /**
     * 物料BOM成本设置
     */
    String ENTITY_CAD_MATCOSTINFO = "cad_matcostinfo";

    /**
     * bom成本设置
     */
    String ENTITY_CAD_BOMSETTING = "cad_bomsetting";

    /**
     * 工艺路线成本设置
     */
    String ENTITY_CAD_ROUTERSETTING = "cad_routersetting";

    /**
     * 成本结构明细表
     */
    String ENTITY_CAD_COSTSTRUCTURESHEET = "sca_coststructuresheet";

    //价格管理
    /**
     * 物料采购价目表
     */
    String ENTITY_CAD_PURPRICES = "cad_purprices";

    /**
     * 计算采购价格
     */
    String ENTITY_CAD_CALCPURPRICES = "cad_calcpurprices";

    /**
     * 成本委外单价
     */
    String ENTITY_CAD_OUTSOURCEPRICE = "cad_outsourceprice";

    /**
     * 内部分配率公式定义
     */
    String ENTITY_CAD_RESOURCERATE = "cad_resourcerate";

    /**
     * 内部分配率结果
     */
    String ENTITY_CAD_RESOURCEOUT = "cad_resourceout";

    /**
     * 成本项目同步
     */
    String ENTITY_SYNCCOSTTYPE = "cad_synccosttype";
    /**
     * 标准费率设置
     */
    String ENTITY_CAD_STDRATESETTING = "cad_stdratesetting";
    /**
     * 成本归集规则
     */
    String ENTITY_CAD_COSTOBJETRULE = "cad_costobjectrule";
    /**
     * 成本归集对象
     */
    String ENTITY_CAD_COSTOBJECT = "cad_costobject";

    /*计划产量*/
    String ENTITY_CAD_PLANNEDOUTPUTBILL="cad_plannedoutputbill";

    //基础数据
    /**
     * 成本中心
     */
    String ENTITY_BOS_COSTCENTER = "bos_costcenter";

    /**
     * 工作中心
     */
    String ENTITY_MPDM_WORKCENTRE = "mpdm_workcentre";

    /**
     * 生产工艺
     */
    String ENTITY_SFC_MANFTECH = "sfc_manftech";

    /**
     * 外协工艺
     */
    String ENTITY_SFC_XMANFTECH = "sfc_xmanftech";

    /**
     * 工艺技术标准
     */
    String ENTITY_OM_MFTTECHNICS = "om_mfttechnics";

    /**
     * 成本中心来源视图
     */
    String ENTITY_BOS_COSTCENTERSOURCE = "bos_costcentersource";

    /**
     * 成本中心来源同步对照
     */
    String ENTITY_BOS_COSTCENTERSOURCEMAP = "bos_costcentersourcemap";

    /**
     * 生产订单(PLM/pom)
     */
    String ENTITY_POM_MFTORDER = "pom_mftorder";
    /**
     * 生产订单(OM)
     */
    String ENTITY_OM_MFTORDER = "om_mftorder";
    /**
     * 生产订单F7(OM)
     */
    String ENTITY_OM_MFTORDER_F7 = "om_mftorder_f7";
    /**
     * 生产订单F7(PLM/pom)
     */
    String ENTITY_POM_MFTORDER_F7 = "pom_mftorder_f7";

    /**
     * 生产入库单
     */
    String ENTITY_MDC_MFTMANUINBILL = "im_mdc_mftmanuinbill";

    /**
     * 生产退料单
     */
    String ENTITY_MDC_MFTRETURNBILL = "im_mdc_mftreturnbill";

    /**
     * 委外完工入库单
     */
    String ENTITY_MDC_OMCMPLINBILL= "im_mdc_omcmplinbill";


    /**
     * 产品入库单
     */
    String ENTITY_IM_PRODUCTINBILL="im_productinbill";
    /**
     * 系统参数
     */
    String ENTITY_CAD_SYSPARAM = "cad_sysparam";

    /**
     * 系统参数设置表
     */
    String ENTITY_CAD_SYSPARAMSETTING = "cad_sysparamsetting";

    /**
     * 成本归集设置
     */
    String ENTITY_CAD_COSTCOLLECTIONSETTING = "cad_costcollectionsetting";

    /**
     * 实际产量录入单
     */
    String ENTITY_CAD_FACTNEDOUTPUTBILL = "cad_factnedoutputbill";

    /**
     * 成本BOM
     */
    String ENTITY_CAD_BOM = "cad_costbom";
    /**
     * bom版本
     */
    String ENTITY_BD_BOMVERSION = "bd_bomversion";
    /**
     * 灵活属性
     */
    String ENTITY_BD_FLEXAUXPROP = "bd_flexauxprop";
    /**
     * 工艺路线
     */
    String ENTITY_CAD_ROUTER="cad_router";
    /**
     * 资源用量采集
     */
    String ENTITY_SCA_RESOURCEUSE = "sca_resourceuse";

    /**
     * 人工费用颗粒度表
     */
    String ENTITY_ECA_WORKHOURSFEE = "eca_workhoursfee";

    /**
     * 快速计算输入项
     */
    String ENTITY_CAD_COSTDRIVER = "cad_costdriver";

    /**
     * 费用单据明细表
     */
    String ENTITY_ER_EXPENSEITEMEDIT="er_expenseitemedit";

    /**
     * 制造费用分配时点都新
     */
    String ENTITY_SCA_MFGFEEIMPSCH="sca_mfgfeeimpsch";

    /**
     * 材料分摊
     */
    String ENTITY_SCA_MATALLOC = "sca_matalloc";

    /**
     * 生产制造费用分配
     */
    String ENTITY_SCA_MFGFEEALLOC = "sca_mfgfeealloc";

    /**
     * The stored key ends in "new" although the constant name does not. Callers therefore receive
     * "sca_mfgfeeallocstdnew", while ENTITY_ACA_MFGFEEALLOCSTD further down holds
     * "aca_mfgfeeallocstd" with no suffix.
     */
    String ENTITY_SCA_MFGFEEALLOCSTD = "sca_mfgfeeallocstdnew";
    /**
     * 制造费用差异调整报表
     */
    String ENTITY_SCA_OVERHEADALLOTCOST= "sca_overheadallotcost";
    /**
     * 标准制造费用分配
     */
    String ENTITY_ACA_MFGFEEALLOCSTD = "aca_mfgfeeallocstd";

    /**
     * Three keys end in "_mfgfeebill" and differ only by prefix: this one, ENTITY_ACA_MFGFEEBILL
     * ("aca_") and ENTITY_CAD_MFGFEEBILL ("cad_"). Matching on the suffix alone would therefore
     * hit all three.
     */
    String ENTITY_SCA_MFGFEEBILL = "sca_mfgfeebill";

    /**
     * 自定义费用
     */
    String ENTITY_SCA_DIYCOSTDRIVER = "sca_diycostdriver";

    /**
     * 工作量采集
     */
    String ENTITY_SCA_WORKQTYCOLLEC = "sca_workqtycollec";

    /**
     * 分控实体
     */
    String ENTITY_CAL_SYSCTRLENTITY = "cal_sysctrlentity";
    /**
     * 会计期间
     */
    String ENTITY_BD_PERIOD = "bd_period";

    /**
     * 核算账簿
     */
    String ENTITY_CAL_BD_COSTACCOUNT = "cal_bd_costaccount";
    /**
     * 期末核算在产品数量录入单
     */
    String ENTITY_SCA_WIPCALWIZARDS = "sca_wipcalwizards";
    /**
     * 期末核算完工成本结转向导
     */
    String ENTITY_SCA_FINISHCALWIZARDS = "sca_finishcalwizards";
    /**
    标准成本核算核算
     */
    String ENTITY_CAD_STDCALCNEW = "cad_stdcalcnew";

    /**
     * 实际成本核算核算
     */
    String ENTITY_CAD_COSTUPDATEESTABLISHED = "cad_costupdateestablished";
    /**
     * 实际成本核算
     */
    String ENTITY_CAD_COSTUPDATENEW= "cad_costupdatenew";
    /**
     * 重新核算结果表
     */
    String ENTITY_CAD_CALCSIMULATIONRESULT= "cad_calcsimulationresult";
    /**
     * 核算过程跟踪分录报表
     */
    String ENTITY_CAD_TRACKSTDCALCRESULT= "cad_trackstdcalcresult";
    /**
     * 生效核算结果表
     */
    String ENTITY_CAD_CALCEFFECTIVERESULT= "cad_calceffectiveresult";

    /**
     * 投入产出报表
     */
    String ENTITY_CAD_INPUTOUTPUTRPT="cad_inputoutputrpt";
    /*PLM工序汇报单*/
    String ENTITY_POM_PROCESSREPORTBILL = "pom_processreportbill";
    /*SFC工序汇报单*/
    String ENTITY_SFC_PROCESSREPORTBILL = "sfc_processreportbill";
    /*PLM生产订单汇报*/
    String ENTITY_POM_MFTORDERREPORT="pom_mftorderreport";
    /*工序汇报单*/
    String ENTITY_OM_PROCESSREPORT="om_processreport";

    /** 作业反冲调整*/
    String ENTITY_SFC_REPORTRESOURCE_ADJUST = "sfc_reportresource_adjust";


    /**
     * PDM物料清单
     */
    String PDM_MFTBOM = "pdm_mftbom";

    /**
     * "cad_stdcalcmatfilter" is a prefix of ENTITY_CAD_STDCALCMATFILTERSAVA's
     * "cad_stdcalcmatfiltersava". A startsWith test against this key is true for both strings, so
     * only equals tells the two apart.
     */
    String ENTITY_CAD_STDCALCMATFILTER = "cad_stdcalcmatfilter";
    /**
     * 物料业务信息
     */
    String ENTITY_BD_MATERIALMFTINFO = "bd_materialmftinfo";

    /**
     * 核算组织
     */
    String ENTITY_BD_ACCOUNTINGSYS = "bd_accountingsys";
    //开账标识表
    String ENTITY_SCA_STARTSTDCOST ="sca_startstdcost";
    //拟结账凭证表
    String ENTITY_CAL_CLOSEACCOUNTTABLE ="cal_closeaccounttable";

    /**
     * 物料用量采集
     */
    String ENTITY_SCA_MATUSECOLLECT = "sca_matusecollect";
    /**
     * This key differs from ENTITY_SCA_MATUSECOLLECT just above only in its "aca_" prefix. The two
     * are separate strings and never compare equal.
     */
    String ENTITY_ACA_MATUSECOLLECT = "aca_matusecollect";

    /**
     * 检查项
     */
    String ENTITY_SCA_CHECKITEM = "sca_checkitem";

    /**
     * 数据检查项
     */
    String ENTITY_SCA_DATACHECKITEM = "sca_datacheckitem";

    /**
     * This is the "aca_" key beside ENTITY_SCA_CHECKITEM. Note that ENTITY_SCA_DATACHECKITEM and
     * ENTITY_SCA_DIFFCHECKITEM also end in "checkitem", so a suffix match would return four keys.
     */
    String ENTITY_ACA_CHECKITEM = "aca_checkitem";

    /**
     * 差异检查项
     */
    String ENTITY_SCA_DIFFCHECKITEM = "sca_diffcheckitem";

    /**
     * 检查配置方案
     */
    String ENTITY_SCA_CHECKCONFIG = "sca_checkconfig";

    /**
     * 任务配置
     */
    String ENTITY_SCA_TASKCONFIG = "sca_taskconfig";

    /**
     * 任务执行记录
     */
    String ENTITY_SCA_TASKRECORD = "sca_taskrecord";

    /**
     *  组织
     */
    String ENTITY_BOS_ORG= "bos_org";

    /**
     * 组织关系
     */
    String ENTITY_BOS_ORG_ORGRELATION = "bos_org_orgrelation";
    /**
     * 业务应用信息
     */
    String ENTITY_BOS_DEVPORTAL_BIZAPP= "bos_devportal_bizapp";

    /**
     * 自动执行方案
     */
    String ENTITY_SCA_AUTOEXECSHEME = "sca_autoexecsheme";

    /**
     * 方案执行记录
     */
    String ENTITY_SCA_SCHEMELOG = "sca_schemelog";

    /**
     * 会计势图
     */
    String ENTITY_BD_ACCOUNTVIEW = "bd_accountview";

    /**
     * 凭证
     */
    String ENTITY_GL_VOUCHER = "gl_voucher";

    /*按订单归集*/
    String ENTITY_SCA_MFGFEEALLOCCO = "sca_mfgfeeallocco";
    /*按成本中心归集*/
    String ENTITY_SCA_MFGFEEALLOCCC = "sca_mfgfeealloccc";

    /**
     * 成本变更结果
     */
    String ENTITY_SCA_COSTCHANGERECORD = "sca_costchangerecord";

    /**
     * 成本差异结转单
     */
    String ENTITY_SCA_FINISHDIFFBILL = "sca_finishdiffbill";

    /**
     * 成本未吸收差异
     */
    String ENTITY_SCA_UNABSORBDIFF = "sca_unabsorbdiff";

    /*制造维度产品数量采集*/
    String ENTITY_SCA_RESOURCEABSORB = "sca_resourceabsorb";

    /**
     * 成本盘点单
     */
    String ENTITY_SCA_COSTCONFIRM = "sca_costconfirm";
    /**
     * The key uses the "mpdm_" prefix shared with ENTITY_MPDM_WORKCENTRE and
     * ENTITY_MPDM_RESOURCES, and has no documenting comment.
     */
    String ENTITY_MPDM_TRANSACTPRODUCT = "mpdm_transactproduct";
    /**
    按产品归集成本中心
     */
    String ENTITY_CAD_PRODUCTINTOGROUP = "cad_productintogroup";

    /**
     * 标准制造费用归集
     */
    String ENTITY_ACA_MFGFEEBILL = "aca_mfgfeebill";
    /**
     * 标准制造费用分配(成本中心)
     */
    String ENTITY_ACA_MFGFEEALLOCCC = "aca_mfgfeealloccc";
    /**
     * 标准制造费用分配(订单)
     */
    String ENTITY_ACA_MFGFEEALLOCCO = "aca_mfgfeeallocco";
    /**
     * 标准制造费用分配--方案
     */
    String ENTITY_ACA_CALCPARAM = "aca_calcparam";
    /**
     * 标准材料分摊
     */
    String ENTITY_ACA_MATALLOC = "aca_matalloc";
    /**
     * Four keys begin with "cad_costobject": this one, ENTITY_CAD_COSTOBJECT,
     * ENTITY_CAD_COSTOBJECTF7 and ENTITY_CAD_COSTOBJETRULE, whose value is "cad_costobjectrule".
     * Distinguish them with equals, not with a prefix test.
     */
    String ENTITY_CAD_COSTOBJECTACCOUNT = "cad_costobjectaccount";

    /**
     * 采购定价规则Bos
     */
    String ENTITY_CAD_PURPRICINGRULE = "cad_purpricingrule";
    /**
     * 采购定价规则ORM
     */
    String ENTITY_CAD_PURPRICINGRULE_RES = "cad_purpricingrule_res";
    /**
     * 资源
     */
    String ENTITY_MPDM_RESOURCES = "mpdm_resources";
    /**
     * 采购订单
     */
    String ENTITY_PM_PURORDERBILL = "pm_purorderbill";
    /**
     * 合同模板
     */
    String ENTITY_CONM_PURCONTRACT = "conm_purcontract";
    /**
     * 供应商
     */
    String ENTITY_BD_SUPPLIER = "bd_supplier";
    /**
     * 自动执行任务日志跟踪表
     */
    String ENTITY_CAD_CALCTASKRECORD = "cad_calctaskrecord";
    /**
     * 采购价格源数据
     */
    String ENTITY_CAD_PURPRICEDATASRC = "cad_purpricedatasrcnew";
    /**
     * 采购定价规则执行日志
     */
    String ENTITY_CAD_TASKEXECUTELOG = "cad_taskexecutelog";

    /**
     * 仓库
     */
    String ENTITY_BD_WAREHOUSE = "bd_warehouse";

    /*成本更新进度表*/
    String ENTITY_CAD_COSTUPDATEPROGRESS = "cad_costupdateprogress";

    /*币别*/
    String ENTITY_BD_CURRENCY = "bd_currency";

    /*快速刷新及更新*/
    String ENTITY_CAD_QUICKAPPLYUPDATE = "cad_quickapplyupdate";

    /*成本更新后合并报表*/
    String ENTITY_CAL_COSTRECORD_SUBENTITY = "cal_costrecord_subentity";

    /**
     * 刷新BOM设置
     */
    String ENTITY_CAD_REFRESHBOMSETTING = "cad_refreshbomsetting";
    /**
     * 刷新工艺路线设置
     */
    String ENTITY_CAD_REFRESHROUTERETTING = "cad_refreshroutersetting";

    /**
     * 开账表
     */
    String SCA_START_STD_COST = "sca_startstdcost";
    /**
     * 核算账簿
     */
    String CAL_BD_COST_ACCOUNT = "cal_bd_costaccount";

    /**
     * 核算结果表
     */
    String CAD_CALC_EFFECTIVE_RESULT = "cad_calceffectiveresult";

    /**
     * 物料出库单
     */
    String ENTITY_MATGET_OUTSTORAGE = "im_materialreqoutbill";
    /**
     * The constant name has an underscore between PRO and ORDER, but the key "im_mdc_mftproorder"
     * has none. Code that builds or compares the literal must use the value as written.
     */
    String ENTITY_MDC_MFTPRO_ORDER = "im_mdc_mftproorder";
    /**
     * 工序退料单
     */
    String ENTITY_IM_MDC_MFTRETURNORDER = "im_mdc_mftreturnorder";
    /**
     * 工序补料单
     */
    String ENTITY_IM_MDC_MFTFEEDORDER = "im_mdc_mftfeedorder";
    /**
     * 委外出库单
     */
    String ENTITY_IM_MDC_OMOUTBILL = "im_mdc_omoutbill";
    /**
     * 委外退料申请
     */
    String ENTITY_IM_MDC_OMRETURNBILL = "im_mdc_omreturnbill";
    /**
     * 委外补料申请
     */
    String ENTITY_IM_MDC_OMFEEDBILL = "im_mdc_omfeedbill";
    /**
     * 子要素-物料
     */
    String ENTITY_CAD_SUBELEMENT_MATERIAL = "cad_subelement_material";
    /*材料分摊（SCA实体）*/
    String ENTITY_SCA_MATALLOCSTD = "sca_matallocstd";
    /**
     * 核算体系成本类型
     */
    String ENTITY_CAL_BD_COSTTYPEORG= "cal_bd_costtypeorg";
    /**
     * 制造费用归集
     */
    String ENTITY_CAD_MFGFEEBILL = "cad_mfgfeebill";
    /**
     * 非生产类成本中心
     */
    String ENTITY_CAD_NONPRODALLOC = "cad_nonprodalloc";
    /**
     * 辅助生产类成本中心
     */
    String ENTITY_CAD_AUXPRODALLOC = "cad_auxprodalloc";
    /**
     * 基本生产类费用
     */
    String ENTITY_CAD_BASICALLOC = "cad_basicalloc";
    /**
     * 制造费用分配(按订单)
     */
    String ENTITY_CAD_MFGFEEALLOCCO = "cad_mfgfeeallocco";
    /**
     * 制造费用分配报表
     */
    String ENTITY_CAD_ALLOC_REPORT = "cad_allocreport";
    /**
     * 制造费用分配明细报表
     */
    String ENTITY_CAD_ALLOC_REPORT_DETAIL = "cad_allocreportdetail";

    /**
     * 检查任务设置
     */
    String  ENTITY_CAD_CHECKTASKSETTING = "cad_checktasksetting";
    /**
     * 采购应付单
     */
    String  AP_BUS = "ap_busbill";
    /**
     * 总账应付单
     */
    String  AP_FI = "ap_finapbill";

    /**
     * plm订单日志
     */
    String POM_XMFTORDERLOG = "pom_xmftorderlog";
    /**
     * omm订单日志
     */
    String OM_XMFTORDERLOG = "om_xmftorderlog";

    /**
     * plm订单拆分日志
     */
    String POM_MFTORDER_SPLITLOG = "pom_mftorder_splitlog";
    /**
     * omm订单拆分日志
     */
    String OM_MFTORDER_SPLITOG = "om_mftorder_splitog";

    /**
     * 核算参数设置-差异结转执行日志表
     */
    String ENTITY_SCA_DIFFTASKRUNNING = "sca_difftaskrunning";

    /**
     * 成本还原重算执行记录表
     */
    String ENTITY_SCA_COSTREDTASKRUNNING = "sca_costredtaskrunning";

    /**
     *  PLM联产品成本。版本锁定表
     */
    String ENTITY_SCA_RESTORECALCREPORT = "sca_restore_calcreport";

    /**
     * PLM联产品成本。版本锁定明细表
     */
    String ENTITY_SCA_RESTORECALCREPORTDETAIL = "sca_checkreportdetail";

    /**
     * PLM差异重算明细表
     */
    String ENTITY_SCA_DIFFCALCRESULT = "sca_diffcalcresult";

    /**
     * 联产品成本。版本锁定表
     */
    String ENTITY_SCA_RESTORE_CALCREPORT = "sca_restore_calcreport";

    /**
     * 成本拆解表
     */
    String ENTITY_SCA_REDUCTREPORT = "sca_reductreport";

    /**
     * OMM订单拆解版本主表
     */
    String ENTITY_ACA_CALCREPORT = "aca_calcreport";

    /**
     * OMM订单拆解版本结果明细表
     */
    String ENTITY_ACA_TASKRUNNING = "aca_taskrunning";

    /**
     * PLM订单拆解版本主表
     */
    String ENTITY_SCA_CALCREPORT = "sca_calcreport";

    /**
     * PLM订单拆解版本结果明细表
     */
    String ENTITY_SCA_TASKRUNNING = "sca_taskrunning";


    /**
     * 初始化信息控制表
     */
    String AP_INIT = "ap_init";

    /**
     * 生产任务核算统计-成本中心组织关系
     */
    String ENTITY_CAD_CENTERMANUORG = "cad_centermanuorg";

    /**
     * This key shares the "cad_" prefix but is a separate string from the "bos_costcenter" held by
     * ENTITY_BOS_COSTCENTER.
     */
    String ENTITY_CAD_COSTCENTERGROUP = "cad_costcentergroup";

    //成本冲减暂估入库
    /**
     * PLM成本冲减暂估入库
     */
    String POM_MFTSTOCK = "pom_mftstock";
    /**
     * OMM成本冲减暂估入库
     */
    String OM_MFTSTOCK = "om_mftstock";
    /**
     * 批量修改计划价
     */
    String ENTITY_CAD_BATMODIFYPRICE = "cad_batmodifyprice";

    /**
     * 批量修改业务日志
     */
    String BIZDATE_MOD = "cad_bizdatemodify";

    /*存货类别表*/
    String INV_TYPE = "bd_invtype";

    /**
     * Like INV_TYPE above, this name lacks the ENTITY_ prefix, yet it holds the same kind of
     * value: a lower-case key string.
     */
    String AUX_TYPE = "bd_auxproperty";

    /**
     * The value "bd_flexauxprop" is identical to ENTITY_BD_FLEXAUXPROP, so the two names are
     * interchangeable aliases and compare equal with both equals and ==.
     */
    String AUX_VALUE = "bd_flexauxprop";

    /**
     * This key uses the "bd_" prefix of the neighbouring INV_TYPE and AUX_TYPE, and has no
     * documenting comment.
     */
    String BD_MATERIALGROUPSTANDARD="bd_materialgroupstandard";

    /**
     * "cad_costcalcdimension" is distinct from CAD_CALCDIMENSION's "cad_calcdimension" further
     * down. Neither is a prefix of the other.
     */
    String CAD_COSTCALCDIMENSION = "cad_costcalcdimension";

    /**
     * This key has no ENTITY_ prefix in its name. Its value shares "cad_costcollect" with
     * ENTITY_CAD_COSTCOLLECTIONSETTING's "cad_costcollectionsetting".
     */
    String CAD_COSTCOLLECTCONFIG = "cad_costcollectconfig";

    /**
     * This is a separate key from CAD_COSTCOLLECTCONFIG above. Both begin with "cad_cost", as do
     * many other keys in this interface.
     */
    String CAD_COSTCONFIGPLAN = "cad_costconfigplan";

    /**
     * 未吸收差异"制造维度调试"
     */
    String SCA_UNABSORBRPTNEW = "sca_unabsorbrptnew";

    /**
     * This key and ENTITY_SCA_PROALLOCSTD on the next line differ only in the prefix, "aca_"
     * versus "sca_".
     */
    String ENTITY_ACA_PROALLOCSTD="aca_proallocstd";
    String ENTITY_SCA_PROALLOCSTD = "sca_proallocstd";

    /**
     * The same prefix pairing as the two lines above: "aca_equivalent" here and "sca_equivalent"
     * on the next line.
     */
    String ENTITY_ACA_EQUIVALENT = "aca_equivalent";
    String ENTITY_SCA_EQUIVALENT="sca_equivalent";

    /**
     * This key shares the "eca_" prefix only with ENTITY_ECA_WORKHOURSFEE.
     */
    String ENTITY_ECA_COSTCARRYBILL = "eca_costcarrybill";

    /**
     * The key joins "bill" and "log" directly, giving three consecutive l characters in
     * "cad_configbilllog"; a literal compared against it must match exactly.
     */
    String CAD_CONFIGBILLLOG="cad_configbilllog";

    /**
     * Distinct from CAD_COSTCALCDIMENSION, as noted above. This key is the shorter
     * "cad_calcdimension".
     */
    String CAD_CALCDIMENSION = "cad_calcdimension";
    //物料成本信息设置
    String CAD_MATCALCSETING="cad_matcalcseting";
    //自动执行规则设置
    String ENTITY_CAD_AUTOEXECRULESETTING="cad_autoexecrulesetting";
    //标准成本核算记录
    String ENTITY_CAD_STDCALCRECORD="cad_stdcalcrecord";
    //计划成本核算日志表
    String SCA_PLANCOSTCALCLOG = "sca_plancostcalclog";
    //计划成本核算结果表
    String SCA_PLANCOSTCALCRESULT = "sca_plancostcalcresult";
    //销售订单成本核算记录表
    String ENTITY_SCA_SALORDERSTDCALCLOG = "sca_salorderstdcalclog";
    //计划成本计算设置
    String ENTITY_CAD_PLANCOSTSETTING = "cad_plancost_setting";
    //核算号设置
    String ENTITY_CAD_TRACKNUMBERSETTING = "cad_tracknumber_setting";
    //销售订单
    String ENTITY_SM_SALORDER = "sm_salorder";

    //编码规则设置数据
    String ENTITY_BD_CONFIGUREDCODE = "bd_configuredcode";
    //标准核算规则方案
    String CAD_CALCRULEPLAN = "cad_calcruleplan";
    //标准核算规则
    String CAD_CALCRULE = "cad_calcrule";
    /**
     * 标准核算规则方案
     */
    String ENTITY_CAD_CALCRULEPLAN = "cad_calcruleplan";
    /*分厂制造费用归集表*/
    String ENTITY_CAD_MFGFEE_REPORT = "cad_mfgfee_report";
    /*制造费用分配报表（动态单据）*/
    String ENTITY_CAD_ALLOC_CALCREPORT = "cad_alloccalcreport";
    /**
     * 核算参数设置--插件日志表
     */
    String ENTITY_CAD_DEBUGSETTING="cad_debugsetting";
    /**
     * BOM成本信息设置--插件日志表
     */
    String ENTITY_CAD_BOMRULESETTING = "cad_bomrulesetting";
    /**
     * 工艺路线设置--插件日志表
     */
    String ENTITY_CAD_ROUTERULESETTING = "cad_routerulesetting";

    /**
     * Three keys start with "cad_batmodify": this one, ENTITY_CAD_BATMODIFYPRICE and
     * ENTITY_CAD_BATMODIFYPRICERPT. BIZDATE_MOD ("cad_bizdatemodify") does not.
     */
    String ENTITY_CAD_BATMODIFYPERIOD= "cad_batmodifyperiod";

    String ENTITY_CAD_UPDATEWIZARD= "cad_updatewizard";

    /**
     * "cad_batmodifyprice" from ENTITY_CAD_BATMODIFYPRICE is a prefix of this key. A startsWith
     * test on the shorter key therefore also matches this one.
     */
    String ENTITY_CAD_BATMODIFYPRICERPT= "cad_batmodifypricerpt";
    /**
     * 关键字段查询
     */
    String ENTITY_CAD_KEYCOL = "cad_keycol";

    /**
     * 自动计算材料范围
     */
    String CAD_AUTO_CALC_MATERIAL_RANGE = "cad_autocalcmatrange";

    /**
     * 自动计算材料范围过程记录
     */
    String CAD_AUTO_CALC_RANGE_PROCESS_RECORD = "cad_aucalrangeprorecord";

    /**
     * 生产版本
     */
    String ENTITY_PDM_MANUVERSION = "pdm_manuversion";
    /**
     * 多计量单位
     */
    String ENTITY_BD_MULTIMEASUREUNIT = "bd_multimeasureunit";
    /**
     * 实时规划虚拟工序路线
     */
    String ENTITY_ACA_REALTIMEPARAM = "aca_realtimeparam";

    /**
     * This key and ENTITY_ACA_MFGPLANFEERESULT below share "aca_mfgplanfee" and differ only in the
     * ending.
     */
    String ENTITY_ACA_MFGPLANFEERATE = "aca_mfgplanfeerate";

    /**
     * Four keys begin with "aca_realtime": ENTITY_ACA_REALTIMEPARAM above, this one,
     * ENTITY_ACA_REALTIMECALCRESULT and ENTITY_ACA_REALTIMEFINISHCOSTRPT.
     */
    String ENTITY_ACA_REALTIMECALCLOG="aca_realtimecalclog";

    /**
     * The stored key is "aca_terminalcalwizards". Comparisons must use this exact value, not a
     * string derived from the constant's name.
     */
    String ENTITY_ACA_TERMINALCALCWIZARDS="aca_terminalcalwizards";

    String ENTITY_ACA_MFGPLANFEERESULT="aca_mfgplanfeeresult";

    /**
     * This key shares "aca_realtimecalc" with ENTITY_ACA_REALTIMECALCLOG, so a prefix test at that
     * length matches both.
     */
    String ENTITY_ACA_REALTIMECALCRESULT="aca_realtimecalcresult";

    String ENTITY_ACA_REALTIMEFINISHCOSTRPT="aca_realtimefinishcostrpt";

    /**
     * The key contains "proallocstd", the same stem as ENTITY_ACA_PROALLOCSTD and
     * ENTITY_SCA_PROALLOCSTD, but it starts with "cad_in". It is a separate string.
     */
    String ENTITY_CAD_INPROALLOCSTDVAL="cad_inproallocstdval";

    /**
     * Unlike ENTITY_OM_MFTORDER_F7 ("om_mftorder_f7"), this key has no underscore before "f7". It
     * is one of the four "cad_costobject" keys.
     */
    String ENTITY_CAD_COSTOBJECTF7="cad_costobjectf7";

    /**
     * Holds the same "aca_wipadjustbill" as ENTITY_ACA_WIPADJUST further down, so either name
     * yields the same key.
     */
    String ENTITY_ACA_WIPADJUSTBILL="aca_wipadjustbill";

    /**
     * This key shares the "sca_" prefix but no longer stem with its neighbours, and has no
     * documenting comment.
     */
    String ENTITY_SCA_INPRODUCEBILL = "sca_inproducebill";

    /**
     * Each of the next keys in this run inserts "plan" after "cad_" in an existing key:
     * "cad_planfeebill" here against "cad_mfgfeebill", then nonprodalloc, auxprodalloc, basicalloc
     * and costdriver. Their values are therefore never equal to the keys without "plan".
     */
    String ENTITY_CAD_PLANFEEBILL="cad_planfeebill";

    /**
     * This value is ENTITY_CAD_NONPRODALLOC's "cad_nonprodalloc" with "plan" inserted after
     * "cad_".
     */
    String ENTITY_CAD_PLANNONPRODALLOC="cad_plannonprodalloc";

    /**
     * This value is ENTITY_CAD_AUXPRODALLOC's "cad_auxprodalloc" with "plan" inserted after
     * "cad_".
     */
    String ENTITY_CAD_PLANAUXPRODALLOC="cad_planauxprodalloc";

    /**
     * This value is ENTITY_CAD_BASICALLOC's "cad_basicalloc" with "plan" inserted after "cad_".
     */
    String ENTITY_CAD_PLANBASICALLOC="cad_planbasicalloc";

    /**
     * A startsWith("cad_plan") test is not limited to this run of keys.
     * ENTITY_CAD_PLANNEDOUTPUTBILL ("cad_plannedoutputbill") and ENTITY_CAD_PLANCOSTSETTING
     * ("cad_plancost_setting") also match it.
     */
    String ENTITY_CAD_PLANRESOURCE="cad_planresource";

    String ENTITY_CAD_PLANWORK="cad_planwork";

    /**
     * This value is ENTITY_CAD_COSTDRIVER's "cad_costdriver" with "plan" inserted after "cad_".
     */
    String ENTITY_CAD_PLANCOSTDRIVER="cad_plancostdriver";

    /**
     * This key shares the "gl_" prefix with ENTITY_GL_VOUCHER, and no other key.
     */
    String ENTITY_GL_ACCOUNTBOOK="gl_accountbook";

    /**
     * The value "cad_resourcplanrate" differs from ENTITY_CAD_RESOURCERATE's "cad_resourcerate" by
     * the inserted "plan" and the dropped "e" in "resourc". The two never compare equal.
     */
    String ENTITY_CAD_RESOURCPLANRATE="cad_resourcplanrate";

    /**
     * This key also begins with "cad_plan", so the prefix caution noted above applies here too.
     */
    String ENTITY_CAD_PLANSCHEME="cad_planscheme";

    String ENTITY_CAD_COLREPORT="cad_colreport";

    /**
     * This key also begins with "cad_plan" and is distinct from the keys with "plan" inserted
     * above.
     */
    String ENTITY_CAD_PLANPERIOD="cad_planperiod";

    /**
     * The key contains a "new_" segment that most other keys lack. Callers must use the exact
     * value "cad_new_workactivity".
     */
    String ENTITY_CAD_NEW_WORKACTIVITY="cad_new_workactivity";

    /**
     * This key ends in "_subentity", like ENTITY_CAL_COSTRECORD_SUBENTITY; they differ in the
     * "costadjust" versus "costrecord" stem.
     */
    String ENTITY_CAL_COSTADJUST_SUBENTITY="cal_costadjust_subentity";

    /**
     * This key shares the "aca_" prefix with ENTITY_ACA_WIPCOSTINIT below, and has no documenting
     * comment.
     */
    String ENTITY_ACA_EWIPENTER="aca_ewipenter";

    String ENTITY_ACA_WIPCOSTINIT="aca_wipcostinit";

    /**
     * An alias: the value equals ENTITY_ACA_WIPADJUSTBILL, so both names resolve to
     * "aca_wipadjustbill" and compare equal with equals and ==.
     */
    String ENTITY_ACA_WIPADJUST="aca_wipadjustbill";

    /**
     * This key uses the "bd_" prefix of the other base-data keys such as ENTITY_BD_MATERIAL, and
     * has no documenting comment.
     */
    String ENTITY_BD_LOT="bd_lot";

    /**
     * This key begins with "sca_" but shares no longer stem with the other "sca_" keys.
     */
    String ENTITY_SCA_HALFPRDSTRUCTURE="sca_halfprdstructure";

    /**
     * Like AUX_TYPE and INV_TYPE, this name lacks the ENTITY_ prefix. Its value starts with
     * "cal_bd_", as do ENTITY_CAL_BD_CALPOLICY, ENTITY_CAL_BD_CALRANGE and the other "cal_bd_"
     * keys.
     */
    String CAL_BD_MATERIALDIMENSION= "cal_bd_materialdimension";
    /**
     * 成本核算结果表--核算期刊实体
     */
    String ENTITY_SCA_CALCRESULT="sca_calcresult";
}
