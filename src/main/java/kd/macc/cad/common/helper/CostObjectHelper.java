/*
 * Builds and looks up cost-accounting objects (`cad_costobject`) and the cost-object rules
 * (`cad_costobjectrule`) that govern them. Rules are found per accounting org and cost center,
 * falling back to the org-level rule with cost center 0. The rule maps it builds use string keys
 * that the grouping and calculation-dimension methods later parse, so the key formats must stay in
 * step. New cost objects are assembled from production-order rows, bare materials or source bills,
 * each with a reduced auxiliary-property id from `getEffectCostAuxpty`. Other methods map
 * manufacturing bills to cost centers through date-bounded source mappings and build composite
 * keys of existing cost objects so callers can skip duplicates.
 */
package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 成本核算对象公用方法
 */
public class CostObjectHelper {

    private static final Log logger = LogFactory.getLog(CostObjectHelper.class);

    /**
     * 默认生产编号
     */
    public final static String PNO_DEF_VALUE = "000001";

    /**
     * 根据会计主体和成本中心获取核算对象规则
     * @param acctOrgId 会计组织
     * @param costCenterId 成本中心
     * @return 核算对象规则
     */
    public static DynamicObject getRuleBy(Object acctOrgId, Object costCenterId) {
        // Each id goes through `String.valueOf` and then `Long.valueOf`, so a `Long`, a numeric
        // `String` or any object printing as digits is accepted. A null id prints as "null" and
        // makes `Long.valueOf` throw `NumberFormatException`.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountorg", QCP.equals, Long.valueOf(String.valueOf(acctOrgId))));
        filters.add(new QFilter("enable", QCP.equals, true));
        filters.add(new QFilter("status", QCP.equals, "C"));
        QFilter costCenterQf = new QFilter("costcenter", QCP.equals,  Long.valueOf(String.valueOf(costCenterId)));
        filters.add(costCenterQf);
        //首先根据会计主体、成本中心查询
        DynamicObject rule = QueryServiceHelper.queryOne("cad_costobjectrule",
                "id,accountorg,costcenter,biztype,sotype,rule,objrule,objruleass,objrulename,objrulenameass,pnorule,pnoruleass,"
                        + "rulenumberext,rulenameext",
                filters.toArray(new QFilter[] {}));
        // Fallback lookup: the cost-center condition is removed by reference and replaced with
        // costcenter = 0, so the org-level rule applies. For example, with no rule for org 100 and
        // center 200, the rule of org 100 with center 0 is returned.
        if (rule == null) {
            //如果没有找到成本中心为空找一下
            filters.remove(costCenterQf);
            costCenterQf = new QFilter("costcenter", QCP.equals,  0L);
            filters.add(costCenterQf);
            rule = QueryServiceHelper.queryOne("cad_costobjectrule",
                    "id,accountorg,costcenter,biztype,sotype,rule,objrule,objruleass,objrulename,objrulenameass,pnorule,pnoruleass,"
                            + "rulenumberext,rulenameext",
                    filters.toArray(new QFilter[] {}));
        }
        // Null when neither the center-specific nor the org-level rule exists; when several rules
        // match a step, `queryOne` yields just one of them.
        return rule;
    }

    /**
     *
     * @param acctOrgId 会计组织
     * @param enableCostCenters 启用的成本中心IDs
     * @param objRules 规则
     * @return 成本中心按核算对象规则的分组
     */
    public static Map<String,List<Long>> groupCostCenterByRules(Long acctOrgId,
            List<Long> enableCostCenters, Map<String, DynamicObject> objRules){
        //key: acctOrgId + calMethod
        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = new HashMap<>(16);
        // Keys must match those built by `getRulesMap`: the org id concatenated directly with the
        // center id, or the org id alone. With org 100 and center 200, the method tries "100200"
        // and then "100". The center is grouped under the org id plus the rule's biztype, e.g.
        // "100RO". Centers with no rule at either level are left out of the result.
        for(Long costCenterId : enableCostCenters){
            String key = String.valueOf(acctOrgId).concat(String.valueOf(costCenterId));
            DynamicObject rule = objRules.get(key);
            if(rule==null){
                rule = objRules.get(String.valueOf(acctOrgId));
            }
            if(rule!=null){
                String costCalMethod = rule.getString("biztype");
                acctOrgCalmethodCostCentersMap.computeIfAbsent(acctOrgId +costCalMethod,p->new ArrayList<>())
                        .add(costCenterId);
            }
        }
        return acctOrgCalmethodCostCentersMap;
    }


    /**
     * 根据会计主体和成本中心获取规则列表 规则的成本中心为空时 以会计主体为key
     * @param acctOrgId 会计组织
     * @param costCenterIds 创建好的成本中心ID列表
     * @return acctOrgCostCenterId与规则的对应
     */
    public static Map<String, DynamicObject> getRulesMap(Long acctOrgId,
            List<Long> costCenterIds) {
        // The caller's list is copied before 0 is appended, so both the center-level rules and the
        // org-level rule (costcenter 0) come back in one query and the argument is not changed.
        Map<String, DynamicObject> acctOrgRulesMap = new HashMap<>(16);
        List<Long> costCenter0 = new ArrayList<>(costCenterIds);
        costCenter0.add(0L);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountorg", QCP.equals, acctOrgId));
        filters.add(new QFilter("enable", QCP.equals, true));
        filters.add(new QFilter("status", QCP.equals, "C"));
        QFilter costCenterQf = new QFilter("costcenter", QCP.in,  costCenter0);
        filters.add(costCenterQf);
        //首先根据会计主体、成本中心查询
        DynamicObjectCollection rules = QueryServiceHelper.query("cad_costobjectrule",
                "id,accountorg,costcenter,costcalcdimension,biztype,sotype,rule,objrule,objruleass,objrulename,"
                        + "objrulenameass,pnorule,pnoruleass,rulenumberext,rulenameext",
                filters.toArray(new QFilter[] {}));
        for (DynamicObject rule : rules) {
            String accountOrg = rule.getString("accountorg");
            String costCenter = rule.getString("costcenter");
            // Keys are the org id alone when the rule's cost center counts as empty, otherwise the
            // org id followed directly by the center id. When two rules produce the same key, the
            // later row in the query overwrites the earlier one.
            if (CadEmptyUtils.isEmpty(costCenter)) {
                acctOrgRulesMap.put(accountOrg, rule);
            } else {
                acctOrgRulesMap.put(accountOrg.concat(costCenter),rule);
            }
        }
        return acctOrgRulesMap;
    }


    /**
     * 规则优先的标准，启用的成本中心拿去跟规则里面的成本中心Id匹配  匹配不上则取会计主体的规则
     * @param enableCostCenters
     * @return key: accountOrg + calmethod   value: costCenterId
     */
    public static Map<String,List<Long>> groupCostCenterByRules(List<Long> enableCostCenters, Map<String, DynamicObject> objRules){
        // Two passes over the same rules. The first pass groups each enabled center that a rule
        // names directly under that rule's org plus biztype. The second pass adds every center
        // still unmatched to the group of each rule without a cost center. For example, with
        // centers {1,2}, a rule for center 1 with biztype RO and an org-level rule with biztype CU
        // on org 9, the result is {"9RO":[1], "9CU":[2]}.
        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = new HashMap<>(16);
        //规则优先的标准，规则里面找规则互相匹配

        List<Long> costCenterIds = new ArrayList<>(enableCostCenters);
        //找规则的成本中心
        List<Long> hashRuleCostCenters = new ArrayList<>(10);
        for(Map.Entry<String, DynamicObject> objectEntry : objRules.entrySet()){
            DynamicObject rule = objectEntry.getValue();
            String calMethod = rule.getString("biztype");
            Long accountOrg = rule.getLong("accountorg");
            Long costCenterId = rule.getLong("costcenter");
            // Rules for centers outside the enabled list are ignored. A center named by several
            // rules (for example with different biztypes) lands in each of their groups.
            if (!costCenterIds.contains(costCenterId)) {
                continue;
            }
            acctOrgCalmethodCostCentersMap.computeIfAbsent(accountOrg + calMethod, p -> new ArrayList<>())
                    .add(costCenterId);
            hashRuleCostCenters.add(costCenterId);
        }
        //未匹配到规则的匹配会计主体
        costCenterIds.removeAll(hashRuleCostCenters);
        /*匹配会计主体*/
        for(Map.Entry<String, DynamicObject> objectEntry : objRules.entrySet()){
            DynamicObject rule = objectEntry.getValue();
            String calMethod = rule.getString("biztype");
            Long accountOrg = rule.getLong("accountorg");
            Long costCenterId = rule.getLong("costcenter");
            // Only rules with an empty cost center take the leftovers. If the map holds several
            // such rules, each unmatched center is added under every one of them.
            if (!CadEmptyUtils.isEmpty(costCenterId)) {
                continue;
            }
            costCenterIds.forEach(ccs->{
                acctOrgCalmethodCostCentersMap.computeIfAbsent(accountOrg + calMethod, p -> new ArrayList<>())
                        .add(ccs);
            });
        }
        return acctOrgCalmethodCostCentersMap;
    }



    /**
     * 根据会计主体和成本中心获取规则列表 规则的成本中心为空时 key中不含成本中心
     *
     * @param acctOrgId     会计组织
     * @param costCenterIds 创建好的成本中心ID列表
     * @return acctOrgCostCenterId与规则的对应
     */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long acctOrgId,
                                                         List<Long> costCenterIds) {
        // Same query as `getRulesMap`, but keys carry "@" separators plus biztype and calculation
        // dimension, so one org or center may hold several rules. Examples are "100@RO@5" for an
        // org-level rule and "100@200@RO@5" for a center rule. `getCalDimensionIds` tells the two
        // shapes apart by their three or four parts.
        Map<String, DynamicObject> acctOrgRulesMap = new HashMap<>(16);
        List<Long> costCenter0 = new ArrayList<>(costCenterIds);
        costCenter0.add(0L);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountorg", QCP.equals, acctOrgId));
        filters.add(new QFilter("enable", QCP.equals, true));
        filters.add(new QFilter("status", QCP.equals, "C"));
        QFilter costCenterQf = new QFilter("costcenter", QCP.in, costCenter0);
        filters.add(costCenterQf);
        //首先根据会计主体、成本中心查询
        DynamicObjectCollection rules = QueryServiceHelper.query("cad_costobjectrule",
                "id,accountorg,costcenter,costcalcdimension,biztype,sotype,rule,objrule,objruleass,objrulename,"
                        + "objrulenameass,pnorule,pnoruleass,rulenumberext,rulenameext",
                filters.toArray(new QFilter[]{}));
        for (DynamicObject rule : rules) {
            String accountOrg = rule.getString("accountorg");
            String costCenter = rule.getString("costcenter");
            String bizType = rule.getString("biztype");
            String costCalcDimension=rule.getString("costcalcdimension");
            if (CadEmptyUtils.isEmpty(costCenter)) {
                String key=accountOrg.concat("@").concat(bizType).concat("@").concat(costCalcDimension);
                acctOrgRulesMap.put(key, rule);
            } else {
                String key=accountOrg.concat("@").concat(costCenter).concat("@").concat(bizType).concat("@").concat(costCalcDimension);
                acctOrgRulesMap.put(key, rule);
            }
        }
        return acctOrgRulesMap;
    }


    /**
     * 封装成本核算对象Dy
     *
     * @param costCenterId 成本中心
     * @param rule         核算对象规则
     * @param proBill      工单
     * @return 核算对象对象
     */
    public static DynamicObject wrapBillObject4Save(Long costCenterId, DynamicObject rule, DynamicObject proBill,
                                                    Map<String, Set<Long>> existCostObjectManuEntryIdsMap) {
        // The number prefix is the rule's `objruleass`, then "-", then the cost-center number and
        // "-". An `objruleass` of "A" with center "CC01" gives "A-CC01-"; an empty `objruleass`
        // gives "CC01-". The name prefix is built the same way from `objrulenameass` and the
        // localized center name.
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache(costCenterId,
                "bos_costcenter");
        String ruleAss=rule.getString("objruleass");
        String ccNumber=costCenter.getString("number") + "-";
        ruleAss=StringUtils.isEmpty(ruleAss)? ccNumber : ruleAss + "-"+ ccNumber;
        String ruleNameAss=rule.getString("objrulenameass");
        String ccName=costCenter.getLocaleString("name").getLocaleValue() + "-";
        ruleNameAss=StringUtils.isEmpty(ruleNameAss)? ccName : ruleNameAss + "-"+ ccName;
        // The extension lists are comma-separated codes matched exactly. `rulenumberext` decides
        // whether material number (`CR_CPBM`) and model (`CR_GGXH`) are appended; `rulenameext`
        // does the same for material name (`CRN_CPMC`) and model (`CRN_GGXH`).
        String[] ruleNumberExt=rule.getString("rulenumberext").split(",");
        String[] ruleNameExt=rule.getString("rulenameext").split(",");

        // 核算对象单据编号 = 所属成本中心编码/名称 + 源单编号/名称 + 源单分录 + 源单物料编码+规格型号编码
        String srcNum = proBill.getString("billno");
        String srcRow = proBill.getString("entryseq");
        String materialNumber=proBill.getString("materialNumber");
        String materialName=proBill.getString("materialName");
        String materialModelnum=proBill.getString("materialModelnum");
        // Base number is prefix + bill number + "-" + entry sequence, e.g. "A-CC01-MO001-1". With
        // `CR_CPBM` set and material "M9", it becomes "A-CC01-MO001-1-M9".
        String billNo = ruleAss + srcNum + "-" + srcRow;
        if(Arrays.asList(ruleNumberExt).contains("CR_CPBM") && !CadEmptyUtils.isEmpty(materialNumber))
            billNo = billNo+"-"+materialNumber;
        if(Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(materialModelnum))
            billNo = billNo+"-"+materialModelnum;

        // Duplicate check: the map is keyed by org id string (see
        // `getExistCostObjectManuEntryIdsMap`). If this order entry already has a cost object
        // under the rule's org, null is returned and callers must skip nulls. The check runs
        // before any id is generated.
        Set<Long> manuEntryIds = existCostObjectManuEntryIdsMap.get(rule.getString("accountorg")); // 当前组织下已生成成本核算对象的制造单ID
        if(!CadEmptyUtils.isEmpty(manuEntryIds) && manuEntryIds.contains(proBill.getLong("entryId"))){
            // 已存在成本核算对象则跳过
            return null;
        }

        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
        // The primary key is set here from `DB.genLongId`, so the object carries its id before
        // being saved.
        costObject.set("id", DB.genLongId("cad_costobject"));
        costObject.set("costobjectrule", rule.get("id"));
        costObject.set("org", rule.get("accountorg"));
        costObject.set("billstatus", "C");
        costObject.set("costcenter", costCenterId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());//未结算
        costObject.set("sotype", rule.getString("sotype")); //订单类型
        costObject.set("rule", rule.getString("rule"));//规则
        costObject.set("originype", CostObjectEnum.ORIGINYPE_EXCEL.getValue()); // 来源类型
        costObject.set("biztype", rule.getString("biztype")); //计算方式
        // 以下为工单字段
        costObject.set("probill", proBill.get("entryId"));//已完工生产工单/已完工委外加工单
        costObject.set("srcbillnumber", proBill.get("billno"));//源单编号
        costObject.set("srcbillrow", proBill.get("entryseq"));//源单行号
        costObject.set("material", proBill.get("material"));//物料
        costObject.set("producttype", proBill.get("producttype"));//产品类型  生产工单代码行中的产品类型
        costObject.set("manuorg", proBill.get("org"));//生产组织 工单上的生产组织
        costObject.set("isoutsource", false);//是否委外
        costObject.set("weight", 1);//权重
        costObject.set("configuredcode", proBill.get("configuredcode"));//配置代码
        costObject.set("tracknumber", proBill.get("tracknumber"));//跟踪号
        costObject.set("isrework", proBill.getBoolean("isrework"));//是否返工
        String billtype = proBill.getString("billtype");
        // The outsourcing flag was set false above and turns true only for outsourcing orders
        // (`om_mftorder`).
        if ("om_mftorder".equals(billtype)) {//委外
            costObject.set("isoutsource", true);
        }
        // The BOM version is copied only when the bill says material versions are enabled;
        // otherwise the field stays unset.
        if (proBill.getBoolean("isenablematerialversion")) {//BOM
            costObject.set("bomversion", proBill.getLong("bom"));
        }
        //获取源单的辅助属性
        DynamicObject srcAuxpty = getAuxptyByManuBill(billtype, proBill.getLong("entryId"));
        costObject.set("auxpty", getEffectCostAuxpty(getMaterialById(proBill.getLong("material")), srcAuxpty));//辅助属性

        // Truncation to 255 characters comes after the duplicate check, which is by entry id
        // rather than number.
        if(billNo.length()>255){
            billNo = billNo.substring(0,255); // 单据编号太长，只保留前255位
        }
        costObject.set("billno", billNo);

        // 核算对象名称 = 所属成本中心名称 +源单的单据编号/名称  + 源单分录+源单物料名称+规格型号
        String billName = ruleNameAss + srcNum + "-" + srcRow;
        if(Arrays.asList(ruleNameExt).contains("CRN_CPMC") && !CadEmptyUtils.isEmpty(materialName))
            billName = billName+"-"+materialName;
        if(Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(materialModelnum))
            billName = billName+"-"+materialModelnum;

        if(billName.length()>255){
            billName = billName.substring(0, 255); // 单据名称太长，只保留前255位
        }
        costObject.set("name", billName);

        costObject.set("creator", RequestContext.get().getUserId());
        // Creation time comes from the bill's `transmittime`, while the audit date is the current
        // time; the object is created already audited (status C).
        costObject.set("createtime", proBill.getDate("transmittime"));
        costObject.set("auditor", RequestContext.get().getUserId());
        costObject.set("auditdate", new java.util.Date());
        return costObject;
    }


    /**
     * 封装成本核算对象Dy:无源单
     *
     * @param costCenterId 成本中心
     * @param mat 物料
     * @param ruleItem      规则
     * @return 核算对象对象
     */
    public static DynamicObject wrapMaterialObject4Save(Map<Long,Long> costCenterAndManuOrgMap,Long costCenterId,DynamicObject ruleItem,Map<String,Object> params,DynamicObject mat) {
        // Builds a cost object for a material with no source bill. The number is prefix + material
        // number, then "-" + `params` producenum when present, then "-" + model when `CR_GGXH` is
        // listed. For example: "CC01-M9-P7-X1".
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache(costCenterId,
                "bos_costcenter");
        String ruleAss=ruleItem.getString("objruleass");
        String ccNumber=costCenter.getString("number") + "-";
        ruleAss=StringUtils.isEmpty(ruleAss)? ccNumber : ruleAss + "-"+ ccNumber;
        String ruleNameAss=ruleItem.getString("objrulenameass");
        String ccName=costCenter.getLocaleString("name").getLocaleValue() + "-";
        ruleNameAss=StringUtils.isEmpty(ruleNameAss)? ccName : ruleNameAss + "-"+ ccName;

        String matNumber=mat.getString("number"); // 物料编码
        String modelnum=mat.getString("modelnum"); // 规格型号
        String[] ruleNumberExt=ruleItem.getString("rulenumberext").split(",");
        String[] ruleNameExt=ruleItem.getString("rulenameext").split(",");

        String billNo = ruleAss +matNumber;
        String srcNo = "";
        // When `params` is non-empty it is expected to contain a producenum entry, because its
        // `toString` is called directly.
        if(!CadEmptyUtils.isEmpty(params) && !CadEmptyUtils.isEmpty(params.get("producenum").toString()))
            srcNo = params.get("producenum").toString();
        if(!CadEmptyUtils.isEmpty(srcNo))
            billNo = billNo+"-"+srcNo;
        if(Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(modelnum))
            billNo = billNo+"-"+modelnum;
        // Returns null if a cost object with this exact number already exists; callers must skip
        // null. The check uses the number before the auxiliary-id suffix and truncation further
        // down.
        QFilter billNoFiler = new QFilter("billno", QCP.equals, billNo);
        if(QueryServiceHelper.exists("cad_costobject", new QFilter[]{billNoFiler}))
            return null;

        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
        costObject.set("costobjectrule", ruleItem.get("id"));
        costObject.set("org", ruleItem.get("accountorg"));
        costObject.set("billstatus", "C");
        costObject.set("costcenter", costCenter.getPkValue());
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());//未结算
        costObject.set("sotype", ruleItem.getString("sotype")); //订单类型
        costObject.set("rule", ruleItem.getString("rule"));//规则
        costObject.set("originype", CostObjectEnum.ORIGINYPE_EXCEL.getValue()); // 来源类型
        costObject.set("biztype", ruleItem.getString("biztype")); //计算方式
        // Manufacturing org comes from the center-to-org map and defaults to 0 when the center is
        // not mapped.
        Long manuOrg = costCenterAndManuOrgMap.get(costCenterId)==null?0L:costCenterAndManuOrgMap.get(costCenterId);
        costObject.set("manuorg",manuOrg);//生产组织
        // For the order method (`BIZTYPE_SO`) an empty production number becomes `PNO_DEF_VALUE`.
        // The number string is already built at this point, so the default shows up only in the
        // name suffix and the producenum field.
        if(StringUtils.isEmpty(srcNo) && CostObjectEnum.BIZTYPE_SO.getValue().equals(ruleItem.getString("biztype")))//计算方式为订单法时，若生产订单号为空，则生产订单号等于PNO_DEF_VALUE
        	srcNo = PNO_DEF_VALUE;
        if(CostObjectEnum.BIZTYPE_SO.getValue().equals(ruleItem.getString("biztype")))//生产订单号 订单法
        	costObject.set("producenum", srcNo);
        else
        	costObject.set("producenum", null);
        costObject.set("material", mat.get("masterid"));//物料
        // Every `params` entry is written as a field of the cost object, so keys must be
        // `cad_costobject` properties. A producenum or auxpty entry here overrides what was set
        // above.
        if(!CadEmptyUtils.isEmpty(params)){
            for(Map.Entry<String,Object> entry : params.entrySet()){
                String key = entry.getKey();
                Object value = entry.getValue();
                costObject.set(key,value);
            }
        }

        // 辅助属性
        DynamicObject auxptyObj = costObject.getDynamicObject("auxpty");
        costObject.set("auxpty", getEffectCostAuxpty(getMaterialById(mat.getLong("masterid")), auxptyObj));


        Long auxpty = 0L;
        if(!CadEmptyUtils.isEmpty(auxptyObj)){
            auxpty = auxptyObj.getLong("id");
        }
        String auxptyIdStr = "";
        // 非RO计算方式时，编号和名称追加辅助属性ID的后5位
        if(!CadEmptyUtils.isEmpty(auxpty) && !CostObjectEnum.BIZTYPE_RO.getValue().equals(ruleItem.getString("biztype"))){
            auxptyIdStr = String.valueOf(auxpty);
            if(auxptyIdStr.length()>5){
                auxptyIdStr = auxptyIdStr.substring(auxptyIdStr.length()-5);
            }
        }
        if(!CadEmptyUtils.isEmpty(auxptyIdStr))
            billNo = billNo +"-"+auxptyIdStr;

        if(billNo.length()>255){
            billNo = billNo.substring(0,255); // 单据编号太长，只保留前255位
        }
        costObject.set("billno", billNo);

        String matName=mat.getString("name"); // 物料名称
        String billName = ruleNameAss + matName;
        if(!CadEmptyUtils.isEmpty(srcNo))
            billName = billName+"-"+srcNo;
        if(Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(modelnum))
            billName = billName+"-"+modelnum;

        if(!CadEmptyUtils.isEmpty(auxptyIdStr))
            billName = billName +"-"+auxptyIdStr;

        if(billName.length()>255){
            billName = billName.substring(0, 255); // 单据名称太长，只保留前255位
        }

        costObject.set("name", billName);
        costObject.set("producttype", "C");
        costObject.set("weight", 1); // 默认1
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new java.util.Date());
        // Classification method (`BIZTYPE_FL`) or a versioned material leaves the object in status
        // A without auditor. Otherwise the object keeps status C from above and gets auditor and
        // audit date; the last two branches set the same fields.
        if(CostObjectEnum.BIZTYPE_FL.getValue().equals(ruleItem.getString("biztype")) || mat.getBoolean("isenablematerialversion"))//当计算方式为分类法或物料启用版本时 核算对象的状态为暂存
            costObject.set("billstatus", "A");
        else if(!mat.getBoolean("isenablematerialversion") && mat.getBoolean("isuseauxpty") && !CadEmptyUtils.isEmpty(costObject.getLong("auxpty"))){//启用了辅助属性且辅助属性有值的情况下，核算对象状态为已生效
            costObject.set("billstatus", "C");
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new java.util.Date());
        }else{
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new java.util.Date());
        }
        return costObject;
    }


    /**
     * 封装成本核算对象Dy:由源单生成
     *
     * @param costCenterId 成本中心
     * @param ruleItem      规则
     * @param srcBill 源单
     * @return 核算对象对象
     */
    public static DynamicObject wrapMaterialObject4Save(Long costCenterId,DynamicObject ruleItem,DynamicObject srcBill) {
        // Builds a cost object from a source-bill row, with origin type RULE and a global id from
        // `DB.genGlobalLongId`. The prefix is built as in `wrapBillObject4Save`. The number is
        // prefix + material number, then the production number (order method only) and model
        // (`CR_GGXH`) when present.
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache(costCenterId,
                "bos_costcenter");
        String ruleAss=ruleItem.getString("objruleass");
        String ccNumber=costCenter.getString("number") + "-";
        ruleAss=StringUtils.isEmpty(ruleAss)? ccNumber : ruleAss + "-"+ ccNumber;
        String ruleNameAss=ruleItem.getString("objrulenameass");
        String ccName=costCenter.getLocaleString("name").getLocaleValue() + "-";
        ruleNameAss=StringUtils.isEmpty(ruleNameAss)? ccName : ruleNameAss + "-"+ ccName;


        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
        costObject.set("id", DB.genGlobalLongId());
        costObject.set("costobjectrule", ruleItem.get("id"));
        costObject.set("org", ruleItem.get("accountorg"));
        costObject.set("billstatus", "C");
        costObject.set("costcenter", costCenter.getPkValue());
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());//未结算
        costObject.set("sotype", ruleItem.getString("sotype")); //订单类型
        costObject.set("rule", ruleItem.getString("rule"));//规则
        costObject.set("originype", CostObjectEnum.ORIGINYPE_RULE.getValue()); // 来源类型
        costObject.set("biztype", ruleItem.getString("biztype")); //计算方式
        costObject.set("manuorg",srcBill.getLong("org"));//生产组织

        String srcNo = "";
        // Only the order method (`BIZTYPE_SO`) carries a production number. For other methods
        // producenum is cleared, and the suffix in number and name is skipped.
        if(CostObjectEnum.BIZTYPE_SO.getValue().equals(ruleItem.getString("biztype"))) {//生产订单号 订单法
            costObject.set("producenum", srcBill.getString("productnum"));//生产编号
            srcNo = srcBill.getString("productnum");
        }else
            costObject.set("producenum", null);
        costObject.set("material", srcBill.getLong("material"));//物料


        String matNumber=srcBill.getString("materialNumber"); // 物料编码
        String modelnum=srcBill.getString("materialModelnum"); // 规格型号
        String[] ruleNumberExt=ruleItem.getString("rulenumberext").split(",");
        String[] ruleNameExt=ruleItem.getString("rulenameext").split(",");

        String billNo = ruleAss +matNumber;
        if(!CadEmptyUtils.isEmpty(srcNo))
            billNo = billNo+"-"+srcNo;
        if(Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(modelnum))
            billNo = billNo+"-"+modelnum;
        // Returns null when the number already exists, after an id has been generated; callers
        // must skip null.
        QFilter billNoFiler = new QFilter("billno", QCP.equals, billNo);
        if(QueryServiceHelper.exists("cad_costobject", new QFilter[]{billNoFiler}))
            return null;

        if(billNo.length()>255){
            billNo = billNo.substring(0,255); // 单据编号太长，只保留前255位
        }
        costObject.set("billno", billNo);


        String matName=srcBill.getString("materialName"); // 物料名称
        String billName = ruleNameAss + matName;
        if(!CadEmptyUtils.isEmpty(srcNo))
            billName = billName+"-"+srcNo;
        if(Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(modelnum))
            billName = billName+"-"+modelnum;

        if(billName.length()>255){
            billName = billName.substring(0, 255); // 单据名称太长，只保留前255位
        }
        costObject.set("name", billName);
        costObject.set("producttype", "C");
        costObject.set("weight", 1); // 默认1
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new java.util.Date());

        // The BOM version is read from the bill's bomversion field only when material versions are
        // enabled on the bill.
        if (srcBill.getBoolean("isenablematerialversion")) {//BOM
            costObject.set("bomversion", srcBill.getLong("bomversion"));
        }
        //获取源单的辅助属性
        String billtype = srcBill.getString("billtype");
        DynamicObject srcAuxpty = getAuxptyByManuBill(billtype,srcBill.getLong("entryId"));
        costObject.set("auxpty", getEffectCostAuxpty(getMaterialById(srcBill.getLong("material")), srcAuxpty));

        // Only the classification method stays in status A without audit data; every other method
        // leaves status C and records the current user and time as auditor.
        if(CostObjectEnum.BIZTYPE_FL.getValue().equals(ruleItem.getString("biztype"))) {//当计算方式为分类法时 核算对象的状态为暂存
            costObject.set("billstatus", "A");
        }else{
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new java.util.Date());
        }
        return costObject;
    }

    /**
     * 获取生效的辅助属性
     * @param mat
     * @param srcAuxpty
     * @return
     */
    public static Long getEffectCostAuxpty(DynamicObject mat,DynamicObject srcAuxpty){
        // Returns an auxiliary-property id that keeps only the properties affecting cost. Null
        // input or a material with no auxiliary entries gives 0. If every entry affects price, the
        // source id is returned unchanged. Otherwise the source's JSON value loses the keys of
        // non-affecting properties. For example, {"f1":10,"f2":20} with f2 not affecting becomes
        // {"f1":10}. The result is looked up by exact JSON text or saved as a new
        // `bd_flexauxprop`.
        logger.info("获取辅助属性。参数：物料{}，源单辅助属性{}",mat==null?"null":mat.getPkValue(),srcAuxpty==null?"null":srcAuxpty.getPkValue());

        Set<Long> auxptyIdSet = new HashSet<>(16);
        if(srcAuxpty==null || mat==null){
            return 0L;
        }
        DynamicObjectCollection isaffectprices = mat.getDynamicObjectCollection("auxptyentry");
        // Collects the ids of auxiliary properties the material marks as not affecting price;
        // these are the keys to drop.
        for(DynamicObject price : isaffectprices){
            Long auxptyId = price.getLong("auxpty.id");
            if(!price.getBoolean("isaffectprice")){
                auxptyIdSet.add(auxptyId);
            }
        }


        if(CadEmptyUtils.isEmpty(isaffectprices)){//没有辅助属性
            return 0L;
        }
        if(CadEmptyUtils.isEmpty(auxptyIdSet)){//辅助属性都影响成本
            return srcAuxpty.getLong("id");
        }
        logger.info("获取辅助属性-移除不影响成本的辅助属性。参数：物料{}，源单辅助属性{}",mat.getPkValue(),srcAuxpty.getPkValue());
        // 清理辅助属性
        String auxStr = (String) srcAuxpty.get(1);
        JSONObject auxptyJsonObject = (JSONObject)JSON.parse(auxStr);
        DynamicObject[] auxproperty = BusinessDataServiceHelper.load("bd_auxproperty", "flexfield",
                new QFilter[] {new QFilter("id", QCP.in, auxptyIdSet)});
        for(DynamicObject aux : auxproperty){
            auxptyJsonObject.remove(aux.getString("flexfield"));
        }
        // If removing the non-affecting keys leaves nothing, 0 is returned and no record is looked
        // up or created.
        if(auxptyJsonObject.size() == 0) return 0L;
        String jsonString = auxptyJsonObject.toJSONString();

        // 查询是否已经存在
        DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache("bd_flexauxprop",
                "id", new QFilter[]{new QFilter("value", QCP.equals, jsonString)});
        if(auxptyObj!=null) return auxptyObj.getLong("id");
        auxptyObj = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
        auxptyObj.set("id", DB.genLongId("t_bd_flexauxpropdata"));
        auxptyObj.set("value", jsonString);
        auxptyObj.set("createtime", new Date());
        //新开事务进行保存
        try(TXHandle txHandle = TX.requiresNew()){
            SaveServiceHelper.save(new DynamicObject[]{auxptyObj});
        }
        return auxptyObj.getLong("id");
    }

    /**
     * 获取辅助属性：物料有辅助属性分录时取源单辅助属性
     * @param mat
     * @param srcAuxpty
     * @return
     */
    public static Long getAuxpty(DynamicObject mat,DynamicObject srcAuxpty){
        // Unlike `getEffectCostAuxpty`, no property is ever removed. The source id is returned
        // whenever the material has any auxiliary entry, otherwise 0.
        logger.info("获取辅助属性。参数：物料{}，源单辅助属性{}",mat==null?"null":mat.getPkValue(),srcAuxpty==null?"null":srcAuxpty.getPkValue());

        if(srcAuxpty==null || mat==null){
            return 0L;
        }
        DynamicObjectCollection isaffectprices = mat.getDynamicObjectCollection("auxptyentry");
        if(CadEmptyUtils.isEmpty(isaffectprices)){//没有辅助属性
            return 0L;
        }
        return srcAuxpty.getLong("id");
    }




    /**
     * 获取成本核算对象生效的辅助属性：增加了物料计算维度是否含辅助属性的集合
     * @param mat 物料实体
     * @param srcAuxpty 辅助属性
     * @param materialMap 物料计算维度是否含辅助属性
     * @param calmethod 计算方式
     * @return
     */
    public static Long getEffectCostAuxptyNew(DynamicObject mat, DynamicObject srcAuxpty, Map<Long, Boolean> materialMap, String calmethod) {
        // Variant of `getEffectCostAuxpty` where `materialMap` (material id to "calculation
        // dimension includes auxiliary") and the calculation method decide. Non-RO methods keep
        // the whole source id or 0. Only the RO method trims non-affecting properties.
        logger.info("获取辅助属性。参数：物料{}，源单辅助属性{}",mat==null?"null":mat.getPkValue(),srcAuxpty==null?"null":srcAuxpty.getPkValue());
        Set<Long> auxptyIdSet = new HashSet<>(16);
        if(srcAuxpty==null || mat==null){
            return 0L;
        }
        long id = mat.getLong("id");
        DynamicObjectCollection isaffectprices = mat.getDynamicObjectCollection("auxptyentry");
        
        Boolean isAffectPriceFlag = Boolean.FALSE;
        
        Boolean isAffectPrice = Boolean.FALSE;
        
        // `isAffectPrice` records whether any entry affects price. `isAffectPriceFlag` starts
        // equal to it, but non-RO methods may override it from `materialMap`.
        for(DynamicObject price : isaffectprices){
        	  Long auxptyId = price.getLong("auxpty.id");
        	  boolean isaffectprice = price.getBoolean("isaffectprice");
        	  // 不影响成本
        	  if(!isaffectprice){
        		  auxptyIdSet.add(auxptyId);
        	  } else {
        		  //存在影响成本的辅助属性
        		  isAffectPriceFlag=isaffectprice;
        		  isAffectPrice=isaffectprice;
        	  }
        }

        //非RO计算方式按物料计算维度的设置判断
        if(!CostObjectEnum.BIZTYPE_RO.getValue().equals(calmethod)&&!CadEmptyUtils.isEmpty(materialMap)&&materialMap.containsKey(id)){
            isAffectPriceFlag=materialMap.get(id);
        }

        //物料没有辅助属性，或非RO计算方式且不按辅助属性核算时，辅助项ID为0
        if(CadEmptyUtils.isEmpty(isaffectprices)||(!(CostObjectEnum.BIZTYPE_RO.getValue().equals(calmethod)||isAffectPriceFlag))) return 0L;
        // RO with no price-affecting entry keeps the full source id.
        if(CostObjectEnum.BIZTYPE_RO.getValue().equals(calmethod)&&!isAffectPriceFlag) return srcAuxpty.getLong("id");
        // Non-RO methods that reach here keep the full source id without trimming.
        if(!CostObjectEnum.BIZTYPE_RO.getValue().equals(calmethod)) return srcAuxpty.getLong("id");
        if(CadEmptyUtils.isEmpty(auxptyIdSet)){//辅助属性都影响成本
            return srcAuxpty.getLong("id");
        }
        // Only RO with a mix of affecting and non-affecting entries reaches here. It trims and
        // reuses or saves the flex record exactly as `getEffectCostAuxpty` does.
        if(isAffectPrice){
            logger.info("获取辅助属性-移除不影响成本的辅助属性。参数：物料{}，源单辅助属性{}",mat.getPkValue(),srcAuxpty.getPkValue());
            // 清理辅助属性
            String auxStr = (String) srcAuxpty.get(1);
            JSONObject auxptyJsonObject = (JSONObject)JSON.parse(auxStr);
            DynamicObject[] auxproperty = BusinessDataServiceHelper.load("bd_auxproperty", "flexfield",
                    new QFilter[] {new QFilter("id", QCP.in, auxptyIdSet)});
            for(DynamicObject aux : auxproperty){
                auxptyJsonObject.remove(aux.getString("flexfield"));
            }
            if(auxptyJsonObject.size() == 0) return 0L;
            String jsonString = auxptyJsonObject.toJSONString();

            // 查询是否已经存在
            DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache("bd_flexauxprop",
                    "id", new QFilter[]{new QFilter("value", QCP.equals, jsonString)});
            if(auxptyObj!=null) return auxptyObj.getLong("id");
            auxptyObj = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
            auxptyObj.set("id",DB.genLongId("t_bd_flexauxpropdata"));
            auxptyObj.set("value", jsonString);
            auxptyObj.set("createtime", new Date());
            //新开事务进行保存
            try(TXHandle txHandle = TX.requiresNew()){
                SaveServiceHelper.save(new DynamicObject[]{auxptyObj});
            }
            return auxptyObj.getLong("id");
        }
        return 0L;
    }

    /**
     * 车间 或 组织 或 行政组织 QF 生成
     * @param entryIdsForWorkCenter 考虑车间时的工单分录ID
     * @param orgs 主页面 组织
     * @param adminOrgIds 行政组织
     * @param isConsiderWorkCenters 是否考虑车间
     * @return QFilter
     */
    public static QFilter getWcOrOrgOrAoQFByWay(List<Long> entryIdsForWorkCenter, List<Long> orgs, List<Long> adminOrgIds,
                                                    Boolean isConsiderWorkCenters) {

        // Combines up to three conditions with OR: bill entries or their parent entries by id
        // (when `isConsiderWorkCenters` is true), org, and producing department. Returns null when
        // none applies, so callers must handle null. `isConsiderWorkCenters` is unboxed and must
        // not be null.
        QFilter wcOrOrgOrAoQF = null;

        if(isConsiderWorkCenters && !CadEmptyUtils.isEmpty(entryIdsForWorkCenter)){
            // Entry ids are split into IN lists of at most 30000, e.g. 70000 ids give chunks of
            // 30000, 30000 and 10000. Each chunk checks both `treeentryentity.id` and
            // `treeentryentity.pid`.
            List<List<Long>> partition = Lists.partition(entryIdsForWorkCenter, 30000);
            for(List<Long> list : partition){
                if(wcOrOrgOrAoQF==null){
                    wcOrOrgOrAoQF = new QFilter("treeentryentity.id", QCP.in, list);
                    wcOrOrgOrAoQF.or("treeentryentity.pid", QCP.in, list);
                }else{
                    wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("treeentryentity.id", QCP.in, list));
                    wcOrOrgOrAoQF.or("treeentryentity.pid", QCP.in, list);
                }
            }
        }

        if(!CadEmptyUtils.isEmpty(orgs)){
            if(wcOrOrgOrAoQF==null)
                wcOrOrgOrAoQF = new QFilter("org", QCP.in, orgs);
            else
                wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("org", QCP.in, orgs));
        }
        if(!CadEmptyUtils.isEmpty(adminOrgIds)){
            if(wcOrOrgOrAoQF==null)
                wcOrOrgOrAoQF = new QFilter("treeentryentity.producedept", QCP.in, adminOrgIds);
            else
                wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("treeentryentity.producedept", QCP.in, adminOrgIds));
        }
        return wcOrOrgOrAoQF;
    }

    /**
     * 获取计算方式
     * @param accountOrg 会计主体
     * @param costcenter 成本中心
     * @return biztype 业务类型
     */
    public static String getCostCalMethod(Long accountOrg, Long costcenter) {
        // Same two-step lookup as `getRuleBy` (center-specific, then center 0) with `Long` ids.
        // Only the rule's biztype is returned, or null when no enabled rule in status C exists at
        // either level.
        List<QFilter> filters = new ArrayList<>();
        QFilter costcenterQF = new QFilter("costcenter", QCP.equals, costcenter);
        filters.add(new QFilter("accountorg", QCP.equals, accountOrg));
        filters.add(costcenterQF);
        filters.add(new QFilter("enable", QCP.equals, true));
        filters.add(new QFilter("status", QCP.equals, "C"));
        //首先根据会计主体、成本中心查询
        DynamicObject rule = QueryServiceHelper.queryOne("cad_costobjectrule",
                "id,accountorg,costcenter,biztype,sotype,rule,objrule,objruleass,objrulename,objrulenameass,pnorule,pnoruleass",
                filters.toArray(new QFilter[] {}));
        if (rule != null) {
            return rule.getString("biztype");
        }else {
            //如果没有找到成本中心为空找一下
            filters.remove(costcenterQF);
            costcenterQF = new QFilter("costcenter", QCP.equals,  0L);
            filters.add(costcenterQF);
            rule = QueryServiceHelper.queryOne("cad_costobjectrule",
                    "id,accountorg,costcenter,biztype,sotype,rule,objrule,objruleass,objrulename,objrulenameass,pnorule,pnoruleass",
                    filters.toArray(new QFilter[] {}));
            if (rule != null) {
                return rule.getString("biztype");
            }else {
                return null;
            }
        }
    }

    /**
     * 判断 是否存在 核算对象规则
     * @param accountOrg 会计主体
     * @return true 存在；false 不存在
     */
    public static boolean isExistCostObjectRule(Long accountOrg) {

        // True when the org has any rule in status C, whatever its cost center. Unlike the other
        // lookups, the enable flag is not checked.
        QFilter filter = new QFilter("accountorg", QCP.equals, accountOrg);
        filter.and(new QFilter("status", QCP.equals, "C"));
        DynamicObject rule = QueryServiceHelper.queryOne("cad_costobjectrule", "id",
                new QFilter[] { filter });
        if (rule == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 需要排除的实体标识
     */
    private static List<String> relatedBlacklist = Arrays.asList("cad_costobjectf7", "cad_costobjectaccount");

    /**
     * 获取成本核算对象关联的业务单据类型
     * @param dataEntitys 成本核算对象
     * @return
     */
    public static Map<ExtendedDataEntity, String> getCostObjectRelatedInfo(Map<Long, ExtendedDataEntity> dataEntitys) {

        // Reads platform metadata for entities whose field references `cad_costobjectf7`. It then
        // asks each of those entities which of the given cost-object ids it uses. The result maps
        // each referenced `ExtendedDataEntity` to the entity's display name in 【】 brackets.
        String sql = "SELECT FObjectTypeId, FTableName, FFieldName " +
                "FROM T_META_OBJECTTYPEREF " +
                "WHERE FREFOBJECTTYPEID = 'cad_costobjectf7'";

        ResultSetHandler<Map<String, Map<String, String>>> handler = new ResultSetHandler<Map<String, Map<String, String>>>(){


            @Override
            public Map<String, Map<String, String>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, String>> dataMapAll = new HashMap<>(16);
                while (rs.next()){
                    String objectId = rs.getString("FObjectTypeId");
                    // 跳过空值及需要排除的实体
                    if(StringUtils.isEmpty(objectId) || relatedBlacklist.contains(objectId)) continue;
                    String table = rs.getString("FTableName");
                    Map<String, String> itemMap = dataMapAll.computeIfAbsent(table, s -> new HashMap<>());
                    // 同一表取标识最短的实体
                    if(itemMap.get("entity") == null || objectId.length() < itemMap.get("entity").length()){
                        itemMap.put("entity", objectId);
                        itemMap.put("table", table);
                    }
                    dataMapAll.put(table, itemMap);
                }
                return dataMapAll;
            }
        };
        Map<String, Map<String, String>> dataMapAll = DB.query(DBRoute.meta, sql, handler);
        logger.info("获取引用了成本核算对象的单据名的数据集合大小：" + dataMapAll.size());

        // Returns null, not an empty map, when no referencing entity is found; callers must check
        // for null.
        if(CadEmptyUtils.isEmpty(dataMapAll)) return null;

        Map<ExtendedDataEntity, String> infoMap = new HashMap<>(16);
        for(Map.Entry<String, Map<String, String>> entry : dataMapAll.entrySet()){
            Map<String, String> dataMap = entry.getValue();
            String entity = dataMap.get("entity");
            DynamicObjectCollection costobjects = null;
            try{
                // 以下实体的核算对象字段在分录上
                if("cad_factnedoutputbill".equals(entity) || "sca_resourceuse".equals(entity)
                        || "aca_matusecollect".equals(entity) || "sca_matusecollect".equals(entity)){
                    QFilter filter = new QFilter("entryentity.costobject", QCP.in, dataEntitys.keySet());
                    costobjects = QueryServiceHelper.query(entity, "entryentity.costobject costobject", new QFilter[]{filter});
                } else {
                    QFilter filter = new QFilter("costobject", QCP.in, dataEntitys.keySet());
                    costobjects = QueryServiceHelper.query(entity, "costobject", new QFilter[]{filter});
                }
                MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
                if(CadEmptyUtils.isEmpty(costobjects)) continue;
                // A cost object used by several entities keeps the display name of whichever
                // entity is processed last. Entities are visited in `HashMap` order.
                for(DynamicObject costobject : costobjects)
                    infoMap.put(dataEntitys.get(costobject.getLong("costobject")), new StringBuilder().append('【').append(type.getDisplayName()).append('】').toString());
            }catch (Exception e){
                logger.error("获取引用成本核算对象的单据错误。异常信息如下：", e);
            }
        }
        return infoMap;
    }

    /**
     * 根据核算对象IDs 生成 probillIDs
     * @param objIds
     * @return
     */
    public static Map<Boolean, Set<Long>> getProbillEntryIds(Object[] objIds) {

        // Groups the order entry ids (`probill`) of the given cost objects by their outsourcing
        // flag: false for production orders, true for outsourcing orders. This is the input
        // `uplook` expects; an empty map comes back when nothing is found.
        Map<Boolean, Set<Long>> probillEntryIdMap = new HashMap<>(10);
        QFilter filter = new QFilter("id", QCP.in, objIds);
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject",
                "id,probill,isoutsource",
                new QFilter[] {filter});

        if (CadEmptyUtils.isEmpty(rows)) {
            return probillEntryIdMap;
        }

        for (DynamicObject row : rows) {
            probillEntryIdMap.computeIfAbsent(row.getBoolean("isoutsource"), p -> new HashSet<>(10))
                .add(row.getLong("probill"));
        }
        return probillEntryIdMap;

    }

    /**
     * 根据明细生成的来源单据列表上查并定位至该来源单据对应的列表
     * @param view 界面对象
     * @param probillEntryIdMap 生产工单分录ID
     */
    public static void uplook(IFormView view, Map<Boolean,Set<Long>> probillEntryIdMap) {

        // An empty map shows a "no related data" notification. Otherwise each group opens its own
        // source list, false for `pom_mftorder` and true for `om_mftorder`, so up to two lists may
        // be shown.
        if(CadEmptyUtils.isEmpty(probillEntryIdMap)){
            view.showErrorNotification(ResManager.loadKDString("没有关联的数据。","CostObjectHelper_9",
                    "macc-cad-common", new Object[0]));
            return;
        }

        for(Map.Entry<Boolean, Set<Long>> probill : probillEntryIdMap.entrySet()){
            if(!probill.getKey()) { // 生产
                uplookBySource(view, probill.getValue(), "pom_mftorder");
            }
            else { // 委外
                uplookBySource(view, probill.getValue(), "om_mftorder");
            }
        }

    }



    /**
     * 根据明细生成的来源单据列表上查并定位至该来源单据对应的列表
     * @param view 界面对象
     * @param probillEntryIds 生产工单分录ID
     * @param entity 加工工单实体标识
     */
    public static void uplookBySource(IFormView view, Set<Long> probillEntryIds, String entity) {
        // 提示文本
        String msg = ResManager.loadKDString("生产工单没有权限查看，请联系管理员。","CostObjectHelper_10",
                "macc-cad-common", new Object[0]);
        // Any failure while reading the entity's metadata is shown as the permission message
        // matching the entity (production or outsourcing). The query then maps entry ids to their
        // bill headers. The `HashMap` collapses several entries of one bill to one header id
        // before the bill or list is shown.
        if("om_mftorder".equals(entity)){
            msg = ResManager.loadKDString("委外工单没有权限查看，请联系管理员。","CostObjectHelper_11",
                    "macc-cad-common", new Object[0]);
        }
        // 校验源单实体元数据
        try{
            MetadataServiceHelper.getDataEntityType(entity);
        }catch (Exception e){
            logger.error("没有权限查看", e);
            view.showErrorNotification(msg);
            return;
        }
        QFilter filter = new QFilter("treeentryentity.id", QCP.in, probillEntryIds); // 数据库中的关系是单据分录id
        DynamicObjectCollection rows = QueryServiceHelper.query(entity,"id,org,treeentryentity.id entryid",
                new QFilter[] {filter});

        if (CadEmptyUtils.isEmpty(rows)) {
            view.showErrorNotification(ResManager.loadKDString("没有关联的数据。","CostObjectHelper_9",
                    "macc-cad-common", new Object[0]));
            return;
        }

        Map<Object, Object> probillIds = new HashMap<>();
        rows.forEach(s -> probillIds.put(s.get("id"), s.get("org")));
        SrcBillShowerUtils.showSearchUpBillOrList(view, entity, Lists.newArrayList(probillIds.keySet()), null);
    }

    /**
     * 判断核算对象是否已结算
     * @param costObject
     * @return
     */
    public static boolean isSettlement(Long costObject) {
        // A cost object counts as settled as soon as any `cad_costobjectaccount` row for it has
        // bizstatus B.
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("costobject", QCP.equals, costObject));
        qfList.add(new QFilter("bizstatus", QCP.equals, "B"));
        if (QueryServiceHelper.exists("cad_costobjectaccount", qfList.toArray(new QFilter[0]))) {
            return true;
        }
        return false;
    }

    /**
     * 获取存在已结算状态成本对象
     * @param costObjects
     * @return
     */
    public static List<Long> getSettlCostObject(List<Long> costObjects) {
        // Ids are queried in IN lists of at most 50000. The result is a `List` with one element
        // per settled account row, so an object with several such rows appears more than once.
        QFilter bizFilter = new QFilter("bizstatus", QCP.equals, "B");
        List<List<Long>> splitLists = Lists.partition(costObjects, 50000);
        List<Long> costObjectIds = new ArrayList<>(10);
        for(List<Long> list : splitLists){
            QFilter objFiler = new QFilter("costobject", QCP.in, list);
            DynamicObjectCollection costObjectAccounts = QueryServiceHelper.query("cad_costobjectaccount", "costobject", new QFilter[]{ objFiler, bizFilter});
            for(DynamicObject costObject : costObjectAccounts){
                costObjectIds.add(costObject.getLong("costobject"));
            }
        }
        return costObjectIds;
    }

    /**
     * 获取存在已结算状态成本账务的所有成本对象
     * @param costAccountId
     * @return
     */
    public static Set<Long> getSettlCostObject(Long costAccountId) {
        // Collects into a set the cost objects that have a settled (bizstatus B) row under the
        // given cost account, removing repeats.
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("costaccount", QCP.equals, costAccountId));
        qfList.add(new QFilter("bizstatus", QCP.equals, "B"));
        DynamicObjectCollection costObjectAccounts = QueryServiceHelper.query("cad_costobjectaccount", "costobject", qfList.toArray(new QFilter[0]));
        Set<Long> costObjectIds = new HashSet<>(16);
        for(DynamicObject costObject : costObjectAccounts){
            costObjectIds.add(costObject.getLong("costobject"));
        }
        return costObjectIds;
    }

    /**
     * Loads the cost-center source mappings that might apply to the given bills. It checks the
     * bills' orgs, work centers (the operation work center from the map for cross-process bills)
     * and producing departments. Rows are grouped under "sourcedata@sourcetype", e.g.
     * "1001@bos_org", which is exactly the key `getCostCenter` looks up. Nothing is queried, and
     * an empty map returned, when `importScopeDate` is empty.
     */
    public static Map<String,List<DynamicObject>> getCenterByManuBill(DynamicObject[] manuBills,List<Long> costCenters,Map<Long,Long> manuEntryIdAndWorkCenterMap, List<Map<String,Date>> importScopeDate) {
        Map<String,List<DynamicObject>> costCenterSourceDataListMap = new HashMap<>(16);
        Set<Long> org1 = new HashSet<>(50);
        Set<Long> workCenters = new HashSet<>(50);
        Set<Long> adminOrgs = new HashSet<>(50);
        for(DynamicObject manu : manuBills){
            org1.add(manu.getLong("org"));
            adminOrgs.add(manu.getLong("producedept"));
            boolean isprocedure = manu.getBoolean("isprocedure");
            if(isprocedure)//如果是跨工序
                workCenters.add(manuEntryIdAndWorkCenterMap.get(manu.getLong("entryId")));//获取工序工作中心
            else
                workCenters.add(manu.getLong("workcenter"));
        }
        if(CadEmptyUtils.isEmpty(org1) && CadEmptyUtils.isEmpty(workCenters) && CadEmptyUtils.isEmpty(adminOrgs)){
            return costCenterSourceDataListMap;
        }

        //核算组织、车间 行政组织 如果成本中心映射.组织一致 且 日期范围覆盖 生产日则取对应的成本中心；没取到则核算对象成本中心为空
        QFilter qfDataId = new QFilter("entryentity.sourcedata",QCP.in,org1.toArray());
        qfDataId.and("entryentity.sourcetype",QCP.equals,"bos_org");
        if(CollectionUtils.isNotEmpty(workCenters)){
            QFilter qfWorkCenter = new QFilter("entryentity.sourcedata",QCP.in,workCenters.toArray());
            qfWorkCenter.and("entryentity.sourcetype",QCP.equals,"mpdm_workcentre");
            qfDataId.or(qfWorkCenter);
        }
        if(CollectionUtils.isNotEmpty(adminOrgs)){
            QFilter qfAdminOrg = new QFilter("entryentity.sourcedata",QCP.in,adminOrgs.toArray());
            qfAdminOrg.and("entryentity.sourcetype",QCP.equals,"bos_adminorg");
            qfDataId.or(qfAdminOrg);
        }
        QFilter ccFilter = new QFilter("costcenter",QCP.in,costCenters);
        QFilter enableFilter = new QFilter("costcenter.enable",QCP.equals,true);
        // Mappings are restricted to the given cost centers, centers that are enabled and centers
        // whose `orgduty` is 4.
        QFilter qfOrgduty = new QFilter("costcenter.orgduty",QCP.equals,4L);
        if(!CadEmptyUtils.isEmpty(importScopeDate)){
            Date startDate = importScopeDate.get(0).get("start");
            Date endDate = importScopeDate.get(0).get("end");
            // A mapping qualifies if its validity overlaps the period: effect date before the
            // period end and expiry date after the period start. For example, a mapping valid from
            // day 5 to day 12 overlaps a period from day 10 to day 20. A second period, when
            // given, is ORed in the same way.
            QFilter dateFilter = new QFilter("effectdate",QCP.less_than,endDate).and(new QFilter("expdate",QCP.large_than,startDate));
            if(importScopeDate.size()>1){
                Date nextStartDate = importScopeDate.get(1).get("start");
                Date nextEndDate = importScopeDate.get(1).get("end");
                QFilter nextDateFilter = new QFilter("effectdate",QCP.less_than,nextEndDate).and(new QFilter("expdate",QCP.large_than,nextStartDate));
                dateFilter = dateFilter.or(nextDateFilter);
            }
            DynamicObjectCollection centerSourceMap = QueryServiceHelper.query(
                    "bos_costcentersourcemap",
                    "id,costcenter,costcenter.accountorg org,effectdate,expdate,entryentity.sourcetype,entryentity.sourcedata",
                    new QFilter[]{ qfDataId ,ccFilter,enableFilter,qfOrgduty,dateFilter});
            if(CadEmptyUtils.isEmpty(centerSourceMap)) return costCenterSourceDataListMap;
            for (DynamicObject sourceMap : centerSourceMap) {
                String mapKey = sourceMap.getLong("entryentity.sourcedata")+"@"+sourceMap.getString("entryentity.sourcetype");
                costCenterSourceDataListMap.computeIfAbsent(mapKey, s -> new ArrayList<>()).add(sourceMap);
            }
        }

        return costCenterSourceDataListMap;
    }

    /**
     * Returns the first mapping row whose validity contains the bill's `transmittime`, trying each
     * source in turn. The order is the bill's org, then the current work center (operation work
     * center for cross-process bills), then for cross-process bills the work center of the
     * previous node (`pnodeId`), then the producing department. The result is the source-map row,
     * not the cost center itself, or null when every step misses.
     */
    public static DynamicObject getCostCenter(DynamicObject manuBill,
                                         Map<String, List<DynamicObject>> costInfo,Map<Long,Long> manuEntryIdAndWorkCenterMap) {
        Date bizDate = manuBill.getDate("transmittime");
        //组织是否存在
        DynamicObject costCenter = getCostCenterBySrcBillDate(bizDate,costInfo.get(manuBill.getLong("org")+"@"+"bos_org"));
        boolean isprocedure = manuBill.getBoolean("isprocedure");
        if(costCenter==null){//如果不存在：当前工序的车间是否存在；当前车间是否存在；上一道工序的车间存在；
            if(isprocedure)//如果是跨工序
                costCenter = getCostCenterBySrcBillDate(bizDate,costInfo.get(manuEntryIdAndWorkCenterMap.get(manuBill.getLong("entryId"))+"@"+"mpdm_workcentre"));
            else
                costCenter = getCostCenterBySrcBillDate(bizDate,costInfo.get(manuBill.getLong("workcenter")+"@"+"mpdm_workcentre"));
            if(costCenter==null){//上一道工序的车间
                if(isprocedure)//如果是跨工序
                    costCenter = getCostCenterBySrcBillDate(bizDate,costInfo.get(manuEntryIdAndWorkCenterMap.get(manuBill.getLong("pnodeId"))+"@"+"mpdm_workcentre"));
            }
        }
        if(costCenter==null){//上面都没取到，取职能部门
            costCenter = getCostCenterBySrcBillDate(bizDate,costInfo.get(manuBill.getLong("producedept")+"@"+"bos_adminorg"));
        }
        return costCenter;
    }

    /**
     *entity：bos_costcentersourcemap source dimension
     */
    public static DynamicObject getCostCenterBySrcBillDate(Date bizDate,List<DynamicObject> costCenterSourceList){
        // Validity is half-open: effect date inclusive, expiry date exclusive. A bill dated
        // exactly on a mapping's expiry does not match it. A null business date is replaced by the
        // current time, and the first matching row in list order wins.
        if(CadEmptyUtils.isEmpty(costCenterSourceList)) return null;
        if(bizDate==null) bizDate = new Date();
        for(DynamicObject costCenterSource:costCenterSourceList){
            if (costCenterSource.getDate("effectdate").getTime() <= bizDate.getTime() &&
                    costCenterSource.getDate("expdate").getTime() > bizDate.getTime()) {
                return costCenterSource;
            }
        }
        return null;
    }

    /**
     * Only cross-process bills are looked up. Audited (status C) routings from both `sfc_manftech`
     * and `om_mfttechnics` are read with their valid operations, and each bill entry id is mapped
     * to an operation work center. When an entry has several operation rows, the last row read
     * overwrites the earlier ones.
     */
    public static Map<Long,Long> getManuEntryIdAndWorkCenterMap(DynamicObjectCollection manuBills){
        Map<Long,Long> manuEntryIdAndWorkCenterMap = new HashMap<>(200);
        if(CadEmptyUtils.isEmpty(manuBills)) return manuEntryIdAndWorkCenterMap;
        Set<Long> entryIds = new HashSet<>(200);
        for(DynamicObject manuBill:manuBills){
            if(manuBill.getBoolean("isprocedure"))
                entryIds.add(manuBill.getLong("entryId"));
        }
        if(CadEmptyUtils.isEmpty(entryIds)) return manuEntryIdAndWorkCenterMap;
        //工艺路线、工序工作中心
        QFilter workCenterQf = new QFilter("mftentryseq.id",QCP.in,entryIds);
        QFilter billStatusQf = new QFilter("billstatus",QCP.equals,"C");
        QFilter oprinvalQf = new QFilter("oprentryentity.oprinvalid",QCP.equals,false);
        DynamicObjectCollection manfTechs = QueryServiceHelper.query(
                "sfc_manftech",
                "id,mftentryseq.id entryid,oprentryentity.oprworkcenter oprworkcenter",
                new QFilter[]{ workCenterQf,billStatusQf,oprinvalQf});
        DynamicObjectCollection manfTechnics = QueryServiceHelper.query(
                "om_mfttechnics",
                "id,mftentryseq.id entryid,oprentryentity.oprworkcenter oprworkcenter",
                new QFilter[]{ workCenterQf,billStatusQf,oprinvalQf});
        // The outsourcing routings are appended to the production routing collection, so both feed
        // the same map and the later collection wins on shared entry ids.
        if(!CadEmptyUtils.isEmpty(manfTechnics)) manfTechs.addAll(manfTechnics);
        manfTechs.forEach(p->{
            if(!CadEmptyUtils.isEmpty(p.getLong("entryid")))
                manuEntryIdAndWorkCenterMap.put(p.getLong("entryid"),p.getLong("oprworkcenter"));
        });
        return manuEntryIdAndWorkCenterMap;
    }

    /**
     * 获取主产品物料IDS
     * @param proBills
     * @return
     */
    public static Set<Object> getMainMatIds(List<DynamicObject> proBills) {
        // Only rows whose product type is C are counted as main products; the set drops repeated
        // materials.
        Set<Object> matIds = new HashSet<>();
        for(DynamicObject proBill : proBills){
            if("C".equals(proBill.getString("producttype")))
                matIds.add(proBill.get("material"));
        }
        return matIds;
    }

    public static DynamicObject getMaterialById(Long matId){
        return BusinessDataServiceHelper.loadSingleFromCache(matId, "bd_material");
    }

    /**
     * 获取实体的指定字段
     * @return
     */
    public static DynamicObject getPropertyBySrcbill(String entity,String propertyField, QFilter qFilter) {
        return BusinessDataServiceHelper.loadSingleFromCache(
                entity,
                propertyField,
                new QFilter[] {qFilter});
    }

    /**
     * The cached load returns the whole bill matching the entry id. The method therefore walks the
     * bill's entries to find the one with this id and returns that entry's auxiliary property, or
     * null. The comparison unboxes `entryId`, so values rather than references are compared.
     */
    public static DynamicObject getAuxptyByManuBill(String entity,Long entryId) {
        QFilter filter = new QFilter("treeentryentity.id", QCP.equals, entryId);
        DynamicObject srcAuxpty = getPropertyBySrcbill(entity, "treeentryentity.auxproperty", filter);
        if (srcAuxpty != null) {
            DynamicObjectCollection treeEntryEntity = srcAuxpty.getDynamicObjectCollection("treeentryentity");
            if (treeEntryEntity != null && !treeEntryEntity.isEmpty()) {
                for (DynamicObject dynamicObject : treeEntryEntity) {
                    // 当前工单资源匹配到当前物料行上
                    if (entryId == dynamicObject.getLong("id")) {
                        return dynamicObject.getDynamicObject("auxproperty");
                    }
                }
            }
        }
        return null;
    }

    /**
     *
     * @param org 组织
     * @param costCenters 成本中心
     * @return 已生成的核算对象：组织 -> 核算对象所属制造单分录ID集合
     */
    public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(Long org, List<Long> costCenters,List<Long> mftOrderEntryIds) {
        // Same as the four-argument form without filling a `probill`-to-cost-center map.
        return getExistCostObjectManuEntryIdsMap(org, costCenters, mftOrderEntryIds,null);
    }

    /**
     *
     * @param org 组织
     * @param costCenters 成本中心
     * @return 已生成的核算对象：组织 -> 核算对象所属制造单分录ID集合
     */
    public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(Long org, List<Long> costCenters,
                                                                           List<Long> mftOrderEntryIds,Map<Long,Long> probillCostcenterMap) {
        // Only cost objects of the org with biztype RO are read. The result maps the org id string
        // to their order entry ids, matching the key `wrapBillObject4Save` uses for its duplicate
        // check.
        Map<String, Set<Long>> existCostObjectManuEntryIdsMap = new HashMap<>(16);
        QFilter filters = new QFilter("org", QCP.equals, org);
        filters.and(new QFilter("biztype", QCP.in, "RO"));
        if(!CadEmptyUtils.isEmpty(mftOrderEntryIds)){
            // The `probill` IN condition is built by `InFilterHelper` with a batch size of 20000,
            // for large entry lists.
            filters.and(InFilterHelper.getQFilterByBachSize("probill", new ArrayList<>(mftOrderEntryIds), QCP.in,20000));
        }
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "org,costcenter,probill",
                new QFilter[] {filters});
        costObjects.forEach(costObject -> {
            existCostObjectManuEntryIdsMap.computeIfAbsent(costObject.getString("org"),p->new HashSet<>())
                .add(costObject.getLong("probill"));
            // When a map is supplied it also receives `probill` to cost center, the last cost
            // object read winning for a repeated entry.
            if(probillCostcenterMap!=null){
                probillCostcenterMap.put(costObject.getLong("probill"),costObject.getLong("costcenter"));
            }
        });

        return existCostObjectManuEntryIdsMap;
    }


    /**
     * 获取核算对象的工单分录ID：组织+成本中心 -> 工单分录ID集合
     * @param acctOrgId
     * @param costCenterIds
     * @return
     */
    public static Map<String, Set<Long>> getExistCostObjectProBillEntryids(Long acctOrgId, Set<Long> costCenterIds) {
        // Keys are the org id concatenated directly with the center id, e.g. "100200". Each key
        // holds the order entry ids of its cost objects.
        QFilter filter = new QFilter("org", QCP.equals, acctOrgId);
        filter.and(new QFilter("costcenter", QCP.in, costCenterIds));
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject",
                "org,costcenter,probill",
                new QFilter[] {filter});
        Map<String, Set<Long>> proBIllIds = new HashMap<>(16);
        rows.forEach(p -> proBIllIds.computeIfAbsent(p.getString("org") + p.getString("costcenter"),
                r -> new HashSet<>())
                .add(p.getLong("probill")));
        return proBIllIds;
    }

    /**
     * 获取核算对象-物料分组
     * @param acctOrgId 会计主体
     * @param costCenterIds 成本中心
     * @param isUnSettle 只取未结算
     * @return
     */
    public static Map<String, List<String>> getExistCostObjectMaterialMap(Long acctOrgId, List<Long> costCenterIds, Boolean isUnSettle) {

        // Keys are org + center concatenated; values are "material@bomversion@auxpty" strings such
        // as "300@0@0", one per cost object, repeats kept. `isUnSettle` is unboxed and must not be
        // null; true limits the result to unsettled objects.
        Map<String, List<String>> matMap = new HashMap<>(200);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, acctOrgId));
        filters.add(new QFilter("costcenter", QCP.in, costCenterIds));
        if(isUnSettle){
            filters.add(new QFilter("bizstatus", QCP.equals, CostObjectEnum.BIZSTATUS_UNSETTLE.getValue()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject",
                "org,costcenter,material,bomversion,auxpty",
                filters.toArray(new QFilter[0]));

        if(CadEmptyUtils.isEmpty(rows)){
            return matMap;
        }
        for(DynamicObject row : rows){
            String key = row.getString("org") + row.getString("costcenter");
            matMap.computeIfAbsent(key, p -> new ArrayList<>(1000))
                    .add(row.getString("material").concat("@").concat(row.getString("bomversion")).concat("@")
                            .concat(row.getString("auxpty")));
        }

        return matMap;

    }
    /**
     * 获取核算对象-物料分组
     * @param acctOrgId 会计主体
     * @param costCenterIds 成本中心
      * @return
     */
    public static Map<String, DynamicObject> getExistCostObjectMapForMaterial(Long acctOrgId, List<Long> costCenterIds,String appNum){

        // Maps "costcenter@material@bomversion@auxpty" to the cost-object row. When two rows share
        // a key, the later one replaces the earlier. The unsettled-only filter applies only for
        // the sca app.
        Map<String, DynamicObject> matMap = new HashMap<>(200);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, acctOrgId));
        filters.add(new QFilter("costcenter", QCP.in, costCenterIds));
        if("sca".equals(appNum)){
            filters.add(new QFilter("bizstatus", QCP.equals, CostObjectEnum.BIZSTATUS_UNSETTLE.getValue()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject",
                "id,org,costcenter,producenum,material,bomversion,auxpty",
                filters.toArray(new QFilter[0]));

        if(CadEmptyUtils.isEmpty(rows)){
            return matMap;
        }
        for(DynamicObject row : rows){
            matMap.put(row.getString("costcenter").concat("@").concat(row.getString("material")).concat("@").concat(row.getString("bomversion")).
                    concat("@").concat(row.getString("auxpty")), row);
        }

        return matMap;

    }

    /**
     * 获取核算对象-物料分组
     * @param acctOrgId 会计主体
     * @param costCenterIds 成本中心
      * @return
     */
    public static Map<String, List<String>> getExistCostObjectMaterialMapForFP(Long acctOrgId, List<Long> costCenterIds,String appNum){

        // Same grouping as `getExistCostObjectMaterialMap` but with producenum as a fourth part,
        // e.g. "300@0@0@P7". The unsettled filter depends on the app being sca.
        Map<String, List<String>> matMap = new HashMap<>(200);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, acctOrgId));
        filters.add(new QFilter("costcenter", QCP.in, costCenterIds));
        if("sca".equals(appNum)){
            filters.add(new QFilter("bizstatus", QCP.equals, CostObjectEnum.BIZSTATUS_UNSETTLE.getValue()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject",
                "org,costcenter,producenum,material,bomversion,auxpty",
                filters.toArray(new QFilter[0]));

        if(CadEmptyUtils.isEmpty(rows)){
            return matMap;
        }
        for(DynamicObject row : rows){
            String key = row.getString("org") + row.getString("costcenter");
            matMap.computeIfAbsent(key, p -> new ArrayList<>(1000))
                    .add(row.getString("material").concat("@").concat(row.getString("bomversion")).concat("@")
                            .concat(row.getString("auxpty")).concat("@")
                            .concat(row.getString("producenum")));
        }

        return matMap;

    }

    /**
     * 获取已生成的对象Map 成本核算对象
     * @param acctOrgId 会计主体
     * @param costCenterIds 成本中心ids
     * @param selectFields 查询字段
     * @return
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap (Long acctOrgId, List<Long> costCenterIds, String selectFields, String appNum) {
        // Same as the five-argument form without narrowing by order entry ids.
        return getExistCostObjectMap(acctOrgId, costCenterIds, selectFields, appNum, null);
    }


    /**
     * Groups cost objects by org, or by org + center + biztype when cost centers are given. Within
     * each group, objects are keyed by `getCostObjectStr` over `selectFields`. Unlike
     * `getExistCostObjectMap`, all bill statuses are read and the method can be narrowed by
     * calculation method.
     */
    public static Map<String, Map<String, DynamicObject>> getEcaExistCostObjectMap(Long acctOrgId, List<Long> costCenterIds,
                                                                                   String selectFields, String calcMethod) {
        Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(200);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, acctOrgId));
        if(!CadEmptyUtils.isEmpty(costCenterIds)) filters.add(new QFilter("costcenter", QCP.in, costCenterIds));
        if(!CadEmptyUtils.isEmpty(calcMethod)) filters.add(new QFilter("biztype", QCP.equals, calcMethod));

        String otherFields = "id,org,costcenter,calckeycol";
        // 补充查询字段中未包含的字段
        if (!selectFields.contains("configuredcode")) otherFields = otherFields + ",configuredcode";
        if (!selectFields.contains("tracknumber")) otherFields = otherFields + ",tracknumber";
        if (!selectFields.contains("projectnumber")) otherFields = otherFields + ",projectnumber";
        if (!selectFields.contains("lot")) otherFields = otherFields + ",lot";
        if (!selectFields.contains("material")) otherFields = otherFields + ",material";
        if (!selectFields.contains("bomversion")) otherFields = otherFields + ",bomversion";
        if (!selectFields.contains("auxpty")) otherFields = otherFields + ",auxpty";
        if (!selectFields.contains("isoutsource")) // 是否委外
            otherFields = otherFields + ",isoutsource";
        if (!selectFields.contains("biztype")) // 计算方式
            otherFields = otherFields + ",biztype";

        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", otherFields + "," + selectFields,
                filters.toArray(new QFilter[0]));

        if (CadEmptyUtils.isEmpty(costObjects)) {
            return existCostObjectMap;
        }
        // 未指定成本中心时按组织分组
        if(CadEmptyUtils.isEmpty(costCenterIds)) {
            String strKey;
            for (DynamicObject costObject : costObjects) {
                strKey = getCostObjectStr(costObject, selectFields, ",");
                existCostObjectMap.computeIfAbsent(costObject.getString("org"), p -> new HashMap<>(200))
                        .put(strKey, costObject);
            }
            return existCostObjectMap;
        }

        // Objects with the same `getCostObjectStr` key in one group overwrite each other, so the
        // last one read is kept.
        for (DynamicObject costObject : costObjects) {
            String strKey = getCostObjectStr(costObject, selectFields, ",");
            existCostObjectMap.computeIfAbsent(costObject.getString("org") + costObject.getString("costcenter") +
                    costObject.getString("biztype"), p -> new HashMap<>(200))
                    .put(strKey, costObject);
        }
        return existCostObjectMap;
    }

    /**
     * 获取已生成的对象Map 成本核算对象
     * @param acctOrgId 会计主体
     * @param costCenterIds 成本中心ids
     * @param selectFields 查询字段
     * @return
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long acctOrgId, List<Long> costCenterIds,
                                                                                String selectFields,String appNum,
                                                                                           List<Long> mftOrderEntryIds) {
        // Returns an empty map when `selectFields` is empty. Otherwise it reads only status C cost
        // objects of the org, optionally narrowed by cost centers and order entry ids. Objects are
        // grouped by org, or by org + center when centers are given, and keyed inside each group
        // by `getCostObjectStr`.
        Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(200);
        if(CadEmptyUtils.isEmpty(selectFields)){
            return existCostObjectMap;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, acctOrgId));
        filters.add(new QFilter("billstatus", QCP.equals, "C"));
        if(!CadEmptyUtils.isEmpty(costCenterIds)) filters.add(new QFilter("costcenter", QCP.in, costCenterIds));
        if(!CadEmptyUtils.isEmpty(mftOrderEntryIds)) filters.add(new QFilter("probill",QCP.in,mftOrderEntryIds));//增加源单工单过滤 缩小范围

        String otherFields = "id,org,costcenter,calckeycol,keycolfield";
        // 补充查询字段中未包含的字段
        if(!selectFields.contains("configuredcode")) otherFields =  otherFields + ",configuredcode";
        if(!selectFields.contains("tracknumber")) otherFields =  otherFields + ",tracknumber";
        if(!selectFields.contains("projectnumber")) otherFields =  otherFields + ",projectnumber";
        if(!selectFields.contains("lot")) otherFields =  otherFields + ",lot";
        if(!selectFields.contains("material")) otherFields =  otherFields + ",material";
        if(!selectFields.contains("bomversion")) otherFields =  otherFields + ",bomversion";
        if(!selectFields.contains("auxpty")) otherFields =  otherFields + ",auxpty";
        if(!selectFields.contains("isoutsource"))    // 是否委外
            otherFields =  otherFields + ",isoutsource";

        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", otherFields + "," + selectFields,
                filters.toArray(new QFilter[0]));

        if(CadEmptyUtils.isEmpty(costObjects)){
            return existCostObjectMap;
        }
        // 未指定成本中心时按组织分组
        if(CadEmptyUtils.isEmpty(costCenterIds)) {
            String strkey;
            for (DynamicObject costObject : costObjects) {
                strkey = getCostObjectStr(costObject, selectFields, ",");
                existCostObjectMap.computeIfAbsent(costObject.getString("org"), p -> new HashMap<>(200))
                        .put(strkey, costObject);
            }
            return existCostObjectMap;
        }

        for(DynamicObject costObject : costObjects){
            String strkey = getCostObjectStr(costObject, selectFields, ",");
            existCostObjectMap.computeIfAbsent(costObject.getString("org") + costObject.getString("costcenter"),
                    p -> new HashMap<>(200))
                    .put(strkey, costObject);
        }
        return existCostObjectMap;
    }

    /**
     * 获取核算对象-字符串
     * @param row
     * @param str
     * @param split
     * @return
     */
    public static String getCostObjectStr(DynamicObject row,String str,String split){
        // Builds the "@"-joined key of a cost object from the fields listed in `str`, in the order
        // listed and skipping null fields. For example, "material,auxpty,lot" with material 300,
        // reduced auxiliary 0 and lot L1 gives "300@0@L1". `split` is used as a regular expression
        // by `String.split`.
        String strRes = "";
        if(CadEmptyUtils.isEmpty(str)){
            return strRes;
        }
        String[] strings = str.split(split);
        Long materialId = 0L;
        Long auxpt = 0L;
        Long version = 0L;
        // 先遍历获取物料、版本、辅助属性
        for(String s : strings){
            if(row.get(s) != null){
                if("material".equals(s)){
                    // The material field may hold a loaded reference or a bare id, depending on
                    // how the row was read, so both shapes are handled.
                    if(row.get("material") instanceof DynamicObject){
                        materialId = row.getLong("material.id");
                    }
                    else{
                        materialId = row.getLong("material");
                    }
                    // 辅助项
                    long auxId = row.getLong("auxpty");
                    DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache(auxId,
                            "bd_flexauxprop");
                    // The stored auxiliary id is reduced with `getEffectCostAuxpty`, so keys from
                    // existing objects compare with the reduced ids given to new objects.
                    auxpt = getEffectCostAuxpty(getMaterialById(materialId) , auxptyObj);
                    // 版本
                    version = row.getLong("bomversion");
                }
            }
        }
        for(String s : strings){
            if(row.get(s)!=null) {
                if(CadEmptyUtils.isEmpty(strRes)) {
                    if("material".equals(s)){
                        strRes = String.valueOf(materialId);
                    }else if("bomversion".equals(s)){
                        strRes = String.valueOf(version);
                    }
                    else if("auxpty".equals(s)){
                        strRes = String.valueOf(auxpt);
                    }
                    else {
                        strRes = row.getString(s);
                    }
                }
                else{
                    if("material".equals(s))
                        strRes = strRes + "@"+ materialId;
                    else if("bomversion".equals(s))
                        strRes = strRes + "@"+ version;
                    else if("auxpty".equals(s))
                        strRes = strRes + "@"+ auxpt;
                    else
                        strRes = strRes + "@"+ row.getString(s);
                }
            }
        }
        return strRes;
    }
    /**
     * 获取成本核算对象主键，由来源单构建
     * @return
     */
    public static String getCostObjectHashCodeBySrcBill(DynamicObject srcBill, TreeMap<String, String> collConfigRuleMappingMap) {
        // Builds a comparable key from a source bill using the `TreeMap` of cost-object field to
        // source field. The sorted keys make the part order alphabetical by cost-object field. For
        // example, {auxpty, bomversion, material} yields "aux@ver@mat". An empty mapping gives an
        // empty string.
        String strRes = "";
        if(CadEmptyUtils.isEmpty(collConfigRuleMappingMap)) return strRes;
        Long materialId = 0L;
        Long version = 0L;
        Long auxpty = 0L;

        if(collConfigRuleMappingMap.containsKey("material")){
            // 先处理物料
            String material1Field = collConfigRuleMappingMap.get("material");
            if(!CadEmptyUtils.isEmpty(material1Field)){
                // The mapped material field must hold a numeric id, since its `toString` is parsed
                // as a long.
                materialId = Long.parseLong(srcBill.get(material1Field).toString());
                String versionField = collConfigRuleMappingMap.get("bomversion");
                String auxptyField = collConfigRuleMappingMap.get("auxpty");
                DynamicObject material = getMaterialById(materialId);
                if (material != null) {
                    // 辅助项
                    boolean isuseauxpty = material.getBoolean("isuseauxpty");
                    // The auxiliary id is reduced only for materials that use auxiliary properties
                    // and when auxpty is mapped; the BOM version is read only for versioned
                    // materials. Otherwise both stay 0.
                    if (isuseauxpty && !CadEmptyUtils.isEmpty(auxptyField)) {
                        long auxId = srcBill.getLong(auxptyField);
                        DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache(auxId,
                                "bd_flexauxprop");
                        auxpty = getEffectCostAuxpty(material , auxptyObj);
                    }
                    // 版本
                    boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
                    if (isenablematerialversion && !CadEmptyUtils.isEmpty(versionField))
                        version = srcBill.getLong(versionField);
                }
            }
        }

        for(Map.Entry<String, String> configRule : collConfigRuleMappingMap.entrySet()){
            String costField = configRule.getKey();
            String srcField = configRule.getValue();
            if(CadEmptyUtils.isEmpty(strRes)) {
                if("material".equals(costField)){
                    strRes = String.valueOf(materialId);
                }else if("bomversion".equals(costField)){
                    strRes = String.valueOf(version);
                }else if("auxpty".equals(costField)){
                    strRes = String.valueOf(auxpty);
                }
                else {
                    // The first plain field is taken only if the bill has that property. If it is
                    // missing, the key stays empty and the next field becomes the first part.
                    if(srcBill.containsProperty(srcField)) strRes = srcBill.getString(srcField);
                }
            }
            else{
                if("material".equals(costField))
                    strRes = strRes + "@"+ materialId;
                else if("bomversion".equals(costField))
                    strRes = strRes + "@"+ version;
                else if("auxpty".equals(costField))
                    strRes = strRes + "@"+ auxpty;
                else
                    strRes = strRes + "@"+ srcBill.getString(srcField);
            }
        }
        return strRes;
    }

    /**
     * 取核算对象规则 配置规则映射 Map<核算对象字段,源单字段>
     * @return
     */
    public static Map<String,String> getCollConfigRuleMappingMap(DynamicObject config, Boolean isOnlyParseField){
        // Reads the rule configuration's `costruleinfoentity` rows into cost-object field to
        // source field, skipping rows without a source field. With `isOnlyParseField` true, only
        // rows flagged `parsefield` are kept. A repeated cost field keeps the last row. The result
        // is a `HashMap`, so callers of `getCostObjectHashCodeBySrcBill` must copy it into a
        // `TreeMap`.
        Map<String,String> collConfigRuleMappingMap = new HashMap<>(16);
        DynamicObjectCollection costRuleInfoEntity = config.getDynamicObjectCollection("costruleinfoentity");
        if(CadEmptyUtils.isEmpty(costRuleInfoEntity)) return collConfigRuleMappingMap;
        for(DynamicObject field : costRuleInfoEntity){
            if(isOnlyParseField && !field.getBoolean("parsefield")) continue;
            String costfield = field.getString("costobjfield");
            String sourcefield = field.getString("srcbillfield");
            if(CadEmptyUtils.isEmpty(sourcefield)) continue;
            collConfigRuleMappingMap.put(costfield, sourcefield);
        }
        return collConfigRuleMappingMap;
    }

    /**
     * 获取核算对象需要汇总的字段
     * @param dimension 汇总字段
     * @return
     */
    public static Set<String> getCostObjectFields(String dimension) {
        // Expands comma-separated dimension codes into cost-object field names. CP expands to
        // material, BOM version and auxiliary property; any other non-empty unknown code is taken
        // as a field name as is. For example, "CP,PH" gives {material, bomversion, auxpty, lot}.
        Set<String> costObjectFields = new HashSet<>(10);
        if(CadEmptyUtils.isEmpty(dimension)){
            return costObjectFields;
        }
        String[] dimensionStr = dimension.split(",");
        for(String dim : dimensionStr){
            switch (dim){
                case "YDDH":
                    costObjectFields.add("srcbillnumber");
                    break;
                case "YDHH":
                    costObjectFields.add("srcbillrow");
                    break;
                case "CP":
                    costObjectFields.add("material");
                    costObjectFields.add("bomversion");
                    costObjectFields.add("auxpty");
                    break;
                case "XMH":
                    costObjectFields.add("projectnumber");
                    break;
                case "GZH":
                    costObjectFields.add("tracknumber");
                    break;
                case "PZH":
                    costObjectFields.add("configuredcode");
                    break;
                case "SCBH":
                    costObjectFields.add("producenum");
                    break;
                case "PH":
                    costObjectFields.add("lot");
                    break;
                default:
                    if(!CadEmptyUtils.isEmpty(dim))
                        costObjectFields.add(dim);
                    break;

            }
        }

        return costObjectFields;
    }

    /**
     * 获取计算方式列表项
     * @param appId 所属应用
     * @return
     */
    public static List<ComboItem> getCalMthodComboItem(String appId) {
        // The calculation methods offered depend on the app: sca gets RO and CU, eca gets SW, SP
        // and CU, and any other app gets RO, SO, PZ, FL and CU. The `LinkedHashMap` keeps that
        // order in the combo list.
        Map<String,LocaleString> itemMap =new LinkedHashMap<>(3);

        if("sca".equals(appId)){
             itemMap.put(CostObjectEnum.BIZTYPE_RO.getValue(),
                     new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_RO.getValue())));
             itemMap.put(CostObjectEnum.BIZTYPE_CU.getValue(),
                     new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_CU.getValue())));

        }else if("eca".equals(appId)){
            itemMap.put(CostObjectEnum.BIZTYPE_SW.getValue(),
                    new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_SW.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_SP.getValue(),
                    new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_SP.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_CU.getValue(),
                    new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_CU.getValue())));

        }else{
            itemMap.put(CostObjectEnum.BIZTYPE_RO.getValue(),
                    new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_RO.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_SO.getValue(),
                    new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_SO.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_PZ.getValue(),
                    new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_PZ.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_FL.getValue(),
                    new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_FL.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_CU.getValue(),
                    new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_CU.getValue())));

        }
        List<ComboItem> comboItems = new ArrayList<>(itemMap.size());
        for(Map.Entry<String,LocaleString> entry : itemMap.entrySet()){
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(entry.getValue());
            comboItems.add(item);
        }
        return comboItems;
    }

    /**
     * 根据组织、启用的成本中心、核算规则，取可用到计算的价值维
     * @param orgId 组织
     * @param enableCostCenters 启用的成本中心
     * @param objRules objRules map(组织/成本中心/计算方式，规则对象)
     * @return 可用到计算的价值维IDs
     */
    public static Set<Long> getCalDimensionIds(Long orgId,List<Long> enableCostCenters,
                                               Map<String, DynamicObject> objRules){
        // Parses the keys made by `getCostObjectRulesMap`. A three-part key "org@biztype@dim"
        // files its dimension under the org; a four-part key "org@center@biztype@dim" files it
        // under org + center. For example, keys "100@RO@7" and "100@200@RO@8" with centers 200 and
        // 300 give {8} for center 200 and {7} for center 300, so the result is {7,8}.
        Set<Long> calDimensionIds = new HashSet<>(16);
        Map<String,Set<Long> > orgCcsDimenMap = new HashMap<>(16);
        // 先取出规则对应的组织/成本中心,价值维ID
        // acctOrg + "@" + costCenterId + "@" + calMethod + "@" + calDimensionId
        for(Map.Entry<String , DynamicObject> rule :  objRules.entrySet()){
            String key = rule.getKey();
            String[] split = key.split("@");
            if(split.length==3){
                orgCcsDimenMap.computeIfAbsent(split[0],p->new HashSet<>()).add(Long.parseLong(split[2]));
            }
            if(split.length==4){
                orgCcsDimenMap.computeIfAbsent(split[0].concat(split[1]),p->new HashSet<>())
                        .add(Long.parseLong(split[3]));
            }
        }
        // 组织+成本中心 或 组织ID
        for(Long enableCostCenter : enableCostCenters){
            // A center without its own rule dimensions falls back to the org's; a center with
            // neither adds nothing.
            String key = String.valueOf(orgId).concat(String.valueOf(enableCostCenter));
            if(!orgCcsDimenMap.containsKey(key)){
                key = String.valueOf(orgId);
            }
            if(orgCcsDimenMap.get(key)!=null){
                calDimensionIds.addAll(orgCcsDimenMap.get(key));
            }
        }
        return calDimensionIds;
    }

    /**
     * 更新成本核算对象的成本中心
     * @param centerObjs
     */
    public static void updateCostObject(Set<String> centerObjs) {
        // Each string must be "costCenterId@costObjectId" with both parts present. All pairs are
        // written in one batch update on the cal route, and an empty or null set does nothing.
        if(centerObjs == null || centerObjs.isEmpty()){
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(centerObjs.size());
        // 将数据拼成sql参数
        for(String centerObj: centerObjs){
            String[] centerObjArray = org.apache.commons.lang3.StringUtils.split(centerObj,"@");
            SqlParameter[] params = new SqlParameter[2];
            // Type -5 is `java.sql.Types.BIGINT`. The ids are passed as the split strings, so each
            // part must be a valid number.
            params[0] = new SqlParameter("fcostcenterid", -5, centerObjArray[0]);
            params[1] = new SqlParameter("fid", -5, centerObjArray[1]);
            paramsList.add(params);
        }
        String sql = "update t_cad_costobject set fcostcenterid=? where fid = ?";
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }

    /**
     * 获取物料是否按辅助属性核算：启用且影响价格的辅助项的物料为true，其余按计算维度设置判断
     * @param materialIds
     * @param orgId
     * @return
     */
    public static Map<Long, Boolean> getAssistAffectPriceMatMap(Set<Long> materialIds,Long orgId){
        // Materials whose enabled auxiliary properties include one affecting price map to true.
        // The rest are decided by their calculation-dimension settings through `getAssistMap`.
        // Materials found by neither step are absent from the map, not false.
        Map<Long, Boolean> assistAffectPriceMatMap=new HashMap<>(10);
        //获取启用并且影响价格的辅助项的物料
        Set<Long> affectPriceDs = getAffectPriceDs(materialIds);
        if(!CadEmptyUtils.isEmpty(affectPriceDs))
            for (Long affectPriceD : affectPriceDs) {
                assistAffectPriceMatMap.put(affectPriceD,Boolean.TRUE);
            }
        Set<Long> newMatIds = new HashSet<>(10);
        newMatIds.addAll(materialIds);
        newMatIds.removeAll(assistAffectPriceMatMap.keySet());
        if(CadEmptyUtils.isEmpty(newMatIds)){
            return assistAffectPriceMatMap;
        }
        //下一步，获取计算维度
        Map<Long, Boolean> assistMap = getAssistMap(newMatIds, orgId);
        if(!CadEmptyUtils.isEmpty(assistMap))
            assistAffectPriceMatMap.putAll(assistMap);
        return assistAffectPriceMatMap;
    }

    /**
     * 获取启用并且影响价格的辅助项的物料
     * @param materialIdSet
     * @return
     */
    public static Set<Long> getAffectPriceDs(Set<Long> materialIdSet){
        // The join through `auxptyentry` can return one row per matching entry, so the data set is
        // made distinct before collecting ids. The try-with-resources block closes it.
        QFilter filter = new QFilter("id",QCP.in,materialIdSet);
        filter.and("isuseauxpty",QCP.equals,true);
        filter.and("auxptyentry.isaffectprice", QCP.equals,true);
        Set<Long> auxptyAffectPriceIds = new HashSet<>(10);
        try (DataSet ds = QueryServiceHelper.queryDataSet("effectpricemat",
                "bd_material",
                "id as effectpricemat",
                new QFilter[]{filter}, null).distinct()) {
            for (Row row : ds) {
                auxptyAffectPriceIds.add(row.getLong("effectpricemat"));
            }
        }
        return auxptyAffectPriceIds;
    }


    /**
     * 获取设置计算维度的物料
     * @param materialIds
     * @param orgId
     * @return
     */
    public static Map<Long, Boolean> getAssistMap(Set<Long> materialIds, Long orgId){
        //获取物料组
        Set<Long> groupIds = new HashSet<>(10);
        // Resolves the groups of the given materials so that `getAssistMapByMatOrGroup` can fall
        // back from material-level to group-level settings.
        QFilter matQf = new QFilter("id", QCP.in, materialIds);
        DynamicObjectCollection groupIdDyn = QueryServiceHelper.query("bd_material",
                "group",
                new QFilter[] {matQf});
        if(!CadEmptyUtils.isEmpty(groupIdDyn)){
            groupIdDyn.forEach(p->{
                groupIds.add(p.getLong("group"));
            });
        }
        return getAssistMapByMatOrGroup(materialIds,groupIds,orgId);
    }

    /**
     * 根据物料或物料组设置的计算维度，判断是否包含辅助项
     * @param materialIds
     * @param groupIds
     * @param orgId
     * @return
     */
    public static Map<Long, Boolean> getAssistMapByMatOrGroup(Set<Long> materialIds, Set<Long> groupIds, Long orgId){
        // A material maps to true when its calculation dimension text contains "assist". Settings
        // made for the material under the given calculation org are applied first. Group settings
        // fill only materials not yet set. The group query has no calculation-org condition and
        // keys by whatever materials its rows return.
        Map<Long, Boolean> materialMap=new HashMap<>(10);
        // 依据物料匹配
        QFilter matQf = new QFilter("calorg", QCP.equals, orgId);
        if(!CadEmptyUtils.isEmpty(materialIds)){
            matQf.and("entry.material", QCP.in, materialIds);
            DynamicObjectCollection dimensionObjByMat = QueryServiceHelper.query("cal_bd_materialdimension",
                    "entry.material material,entry.caldimension.caldimension caldimension",
                    new QFilter[] {matQf});
            if(!CadEmptyUtils.isEmpty(dimensionObjByMat)){
                dimensionObjByMat.forEach(x->{
                    String caldimension = x.getString("caldimension");
                    if(!CadEmptyUtils.isEmpty(caldimension))
                        materialMap.put(x.getLong("material"),caldimension.contains("assist"));
                });
            }
        }
        //依据物料组匹配
        if(!CadEmptyUtils.isEmpty(groupIds)){
            DynamicObjectCollection dimensionObjByGroup = QueryServiceHelper.query("cal_bd_materialdimension",
                    "entry.material material,entry.caldimension.caldimension caldimension",
                    new QFilter[] {new QFilter("entry.material.group.id", QCP.in, groupIds)});
            if(!CadEmptyUtils.isEmpty(dimensionObjByGroup)){
                dimensionObjByGroup.forEach(x->{
                    String caldimension = x.getString("caldimension");
                    if(!CadEmptyUtils.isEmpty(caldimension)&&!materialMap.containsKey(x.getLong("material")))
                        materialMap.put(x.getLong("material"),caldimension.contains("assist"));
                });
            }
        }
        return materialMap;
    }
    /**
     * 获取核算对象生成的名称
     * @param costObject 核算对象
     * @param dimension 汇总字段
     * @return
     */
    public static String[] getCostObjectName(DynamicObject costObject,String dimension) {

        // Returns {number, name}, each starting with the cost center's number or name and adding
        // "-" + one part per dimension code. For example, "CP,PH" with center CC01/Center,
        // material M1/Bolt and lot L1 gives {"CC01-M1-L1", "Center-Bolt-L1"}. A missing cost
        // center gives two empty strings.
        StringBuilder sbNumber= new StringBuilder();
        StringBuilder sbName= new StringBuilder();
        DynamicObject costcenter = costObject.getDynamicObject("costcenter");
        if(costcenter==null){
            return new String[]{sbNumber.toString(),sbName.toString()};
        }
        sbNumber.append(costcenter.getString("number"));
        sbName.append(costcenter.getString("name"));
        try {
            String[] dimensionStr = dimension.split(",");
            for (String dim : dimensionStr) {
                switch (dim) {
                    case "YDDH":
                        // Source bill number and row are written as the text "null" when missing.
                        // The reference codes CP, XMH, GZH and PZH add nothing when their
                        // reference is empty.
                        sbNumber.append("-").append(costObject.get("srcbillnumber")==null?"null":costObject.getString("srcbillnumber"));
                        sbName.append("-").append(costObject.get("srcbillnumber")==null?"null":costObject.getString("srcbillnumber"));
                        break;
                    case "YDHH":
                        sbNumber.append("-").append(costObject.get("srcbillrow")==null?"null":costObject.getString("srcbillrow"));
                        sbName.append("-").append(costObject.get("srcbillrow")==null?"null":costObject.getString("srcbillrow"));
                        break;
                    case "CP":
                        DynamicObject material = costObject.getDynamicObject("material");
                        if(material==null){
                            break;
                        }
                        sbNumber.append("-").append(material.getString("number"));
                        sbName.append("-").append(material.getString("name"));
                        break;
                    case "CRN_XMH":
                    case "XMH":
                        DynamicObject projectnumber = costObject.getDynamicObject("projectnumber");
                        if(projectnumber==null){
                            break;
                        }
                        sbNumber.append("-").append(projectnumber.getString("number"));
                        sbName.append("-").append(projectnumber.getString("name"));
                        break;
                    case "GZH":
                        DynamicObject tracknumber = costObject.getDynamicObject("tracknumber");
                        if(tracknumber==null){
                            break;
                        }
                        sbNumber.append("-").append(tracknumber.getString("number"));
                        // Track number and configured code use their number in the name as well.
                        sbName.append("-").append(tracknumber.getString("number"));
                        break;
                    case "PZH":
                        DynamicObject configuredcode = costObject.getDynamicObject("configuredcode");
                        if(configuredcode==null){
                            break;
                        }
                        sbNumber.append("-").append(configuredcode.getString("number"));
                        sbName.append("-").append(configuredcode.getString("number"));
                        break;
                    case "SCBH":
                        sbNumber.append("-").append(costObject.getString("producenum"));
                        sbName.append("-").append(costObject.getString("producenum"));
                        break;
                    case "PH":
                        sbNumber.append("-").append(costObject.getString("lot"));
                        sbName.append("-").append(costObject.getString("lot"));
                        break;
                    default:
                        // Unknown codes are read as field names. A reference contributes its
                        // number (or `billno`) and its name (falling back to the number); a plain
                        // value is used for both.
                        if(!CadEmptyUtils.isEmpty(dim)) {
                            Object dyn = costObject.get(dim);
                            if (dyn != null) {
                                String number = "" ;
                                String name = "";
                                if (dyn instanceof DynamicObject) {
                                    DynamicObject dynObj = (DynamicObject) dyn;
                                    if (dynObj.containsProperty("number")) {
                                        number = dynObj.getString("number");
                                    } else if (dynObj.containsProperty("billno")) {
                                        number = dynObj.getString("billno");
                                    }
                                    if (dynObj.containsProperty("name")) {
                                        name = dynObj.getString("name");
                                    } else {
                                        name = number;
                                    }
                                } else {
                                    number = costObject.getString(dim);
                                    name = costObject.getString(dim);
                                }
                                sbNumber.append("-").append(number);
                                sbName.append("-").append(name);
                            }
                        }
                        break;

                }
            }
        }catch (Exception ex){
            logger.error("生成成本对象名称失败",ex);
        }
        return new String[]{sbNumber.toString(),sbName.toString()};
    }


}
