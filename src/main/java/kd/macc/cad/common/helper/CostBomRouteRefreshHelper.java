/*
 * Refreshes cost BOM settings and cost route settings so that each points at the newest audited,
 * enabled cost BOM or route for its key column. refreshBom(Long) and refreshRoute(Long) read the
 * automatic-execution rules of one accounting org, resolve a material set for each rule row, and
 * pass it in batches to the detailed overloads. Those overloads query the current settings and the
 * candidate BOMs or routes, pick the newest one per keycol, update settings that point elsewhere,
 * and create settings for keycols that have none. Each save that goes through recordChangedData is
 * reported to the remote change-record service. Route refresh then trims duplicate settings.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.dto.Bom;
import kd.macc.cad.common.dto.Router;
import kd.macc.cad.common.dto.RouterSetting;
import kd.macc.cad.common.enums.BillBaseEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @description: 刷新成本BOM和成本路线设置工具类
 */
public class CostBomRouteRefreshHelper {

    private static Log logger = LogFactory.getLog(CostBomRouteRefreshHelper.class);

    /**
     * Columns kept from the cost BOM side of the left join in refreshBom. Each name must also
     * appear in the second cad_costbom query's field list, because the filters after the join read
     * id, keycol and manuorg from the joined result.
     */
    private static String leftStr[] = new String[]{"id", "material", "isenablematerialversion", "auditdate", "type", "version", "auxproperty","keycol","manuorg"};
    //加工入库
    private static final String MATERIAL_ROUTER_TYPE = "A";


    /**
     * Runs the automatic BOM refresh for one accounting org and returns the summed counts from the
     * detailed refreshBom. For each cost type it handles material-group rows first, then
     * group-standard rows, then rows with no group. That order lets the later passes skip
     * materials that a more specific rule has already claimed. Returns 0 when no rule setting
     * targets the org.
     */
    public static int refreshBom(Long calOrgId){
        int size = 0;
        //分物料组刷新成本BOM
        Map<Long,Map<String,List<DynamicObject>>> autoExecRuleMap = getAutoExecRuleMap(calOrgId);

        // classifiedMaterials is created fresh for each cost type, so a material is excluded only
        // from later passes of the same cost type and may still be refreshed again under another
        // cost type.
        for(Map.Entry<Long,Map<String,List<DynamicObject>>> autoExecRule:autoExecRuleMap.entrySet()){
            Long costTypeId = autoExecRule.getKey();
            Map<String,List<DynamicObject>> ruleDetailsMap = autoExecRule.getValue();
            //已刷过的数据不再刷新
            Set<Long> classifiedMaterials = new HashSet<>();
            //按物料组的设置
            if(ruleDetailsMap.containsKey("matgroup")){
                List<DynamicObject> matgroupList = ruleDetailsMap.get("matgroup");
                for(DynamicObject matGroup:matgroupList){
                    DynamicObjectCollection dcs = new DynamicObjectCollection();
                    DynamicObject matGroupStdObj = matGroup.getDynamicObject("matgroupstd");
                    DynamicObject matGroupObj = matGroup.getDynamicObject("matgroup");
                    long sourceOrg = matGroup.getLong("sourceorg.id");
                    long sourceManuOrg = matGroup.getLong("sourcemanuorg.id");
                    boolean refreshNewMat = matGroup.getBoolean("refreshnewmat");
                    boolean refreshMatAttr = matGroup.getBoolean("refreshMatAttr");
                    dcs.add(matGroupObj);
                    // The one-element collection limits the lookup to this row's single group
                    // under the row's standard, unlike the group-standard pass below, which passes
                    // null.
                    Set<Long> classifiedMaterialIds = MaterialGroupHelper.getClassifiedMaterialId(dcs,false,matGroupStdObj);
                    // The ids are recorded for the later passes. This pass does not subtract
                    // earlier matches, so two group rows that share a material both send it to
                    // refreshBom.
                    if(!CadEmptyUtils.isEmpty(classifiedMaterialIds)){
                        classifiedMaterials.addAll(classifiedMaterialIds);
                    }
                    // Splits the ids into calls of at most 100000 materials. For example, 250000
                    // ids give three calls of 100000, 100000 and 50000, and their returned counts
                    // are added to size. Each batch is wrapped in a new HashSet because the
                    // detailed overload takes a Set.
                    for (List<Long> materialIdList : Lists.partition(new ArrayList<>(classifiedMaterialIds), 100000)) {
                        size += refreshBom(sourceOrg, sourceManuOrg, costTypeId, new HashSet<>(materialIdList), refreshNewMat,refreshMatAttr);
                    }
                }
            }
            //按物料组标准的设置
            if(ruleDetailsMap.containsKey("matgroupstd")){
                List<DynamicObject> matgroupList = ruleDetailsMap.get("matgroupstd");
                for(DynamicObject matGroup:matgroupList){
                    DynamicObject matGroupStdObj = matGroup.getDynamicObject("matgroupstd");
                    long sourceOrg = matGroup.getLong("sourceorg.id");
                    long sourceManuOrg = matGroup.getLong("sourcemanuorg.id");
                    boolean refreshNewMat = matGroup.getBoolean("refreshnewmat");
                    boolean refreshMatAttr = matGroup.getBoolean("refreshMatAttr");
                    // A null group collection asks for every material classified under the
                    // standard, not only under one group.
                    Set<Long> classifiedMaterialIds = MaterialGroupHelper.getClassifiedMaterialId(null,false,matGroupStdObj);
                    // Drops materials already taken by a material-group row of the same cost type,
                    // so such a material is refreshed only with the group row's source org,
                    // manufacturing org and flags.
                    classifiedMaterialIds.removeAll(classifiedMaterials);
                    if(!CadEmptyUtils.isEmpty(classifiedMaterialIds)){
                        classifiedMaterials.addAll(classifiedMaterialIds);
                    }
                    for (List<Long> materialIdList : Lists.partition(new ArrayList<>(classifiedMaterialIds), 100000)) {
                        size += refreshBom(sourceOrg, sourceManuOrg, costTypeId, new HashSet<>(materialIdList), refreshNewMat,refreshMatAttr);
                    }
                }
            }
            //未启用物料组的设置
            if(ruleDetailsMap.containsKey("nogroup")){
                List<DynamicObject> matgroupList = ruleDetailsMap.get("nogroup");
                for(DynamicObject matGroup:matgroupList){
                    long sourceOrg = matGroup.getLong("sourceorg.id");
                    long sourceManuOrg = matGroup.getLong("sourcemanuorg.id");
                    boolean refreshNewMat = matGroup.getBoolean("refreshnewmat");
                    boolean refreshMatAttr = matGroup.getBoolean("refreshMatAttr");
                    // With no group set, the rule covers every material that OrgHelper returns for
                    // the source org, minus those already claimed by the two group passes. The
                    // result is not added to classifiedMaterials because no later pass reads it.
                    Set<Long> classifiedMaterialIds = OrgHelper.getMaterialByCalOrgId(Collections.singleton(sourceOrg));
                    classifiedMaterialIds.removeAll(classifiedMaterials);
                    for (List<Long> materialIdList : Lists.partition(new ArrayList<>(classifiedMaterialIds), 100000)) {
                        size += refreshBom(sourceOrg, sourceManuOrg, costTypeId, new HashSet<>(materialIdList), refreshNewMat,refreshMatAttr);
                    }
                }
            }
        }
        return size;
    }

    /**
     * Route counterpart of refreshBom(Long). It uses the same three-pass order, the same exclusion
     * of already claimed materials and the same 100000-id batches, but rule rows carry no
     * material-attribute flag here.
     */
    public static int refreshRoute(Long calOrgId){
        int size = 0;

        Map<Long,Map<String,List<DynamicObject>>> autoExecRuleMap = getAutoExecRuleMap(calOrgId);

        for(Map.Entry<Long,Map<String,List<DynamicObject>>> autoExecRule:autoExecRuleMap.entrySet()){
            Long costTypeId = autoExecRule.getKey();
            Map<String,List<DynamicObject>> ruleDetailsMap = autoExecRule.getValue();
            Set<Long> classifiedMaterials = new HashSet<>();
            if(ruleDetailsMap.containsKey("matgroup")){
                List<DynamicObject> matgroupList = ruleDetailsMap.get("matgroup");
                for(DynamicObject matGroup:matgroupList){
                    DynamicObjectCollection dcs = new DynamicObjectCollection();

                    DynamicObject matGroupStdObj = matGroup.getDynamicObject("matgroupstd");
                    DynamicObject matGroupObj = matGroup.getDynamicObject("matgroup");
                    long sourceOrg = matGroup.getLong("sourceorg.id");
                    long sourceManuOrg = matGroup.getLong("sourcemanuorg.id");
                    boolean refreshNewMat = matGroup.getBoolean("refreshnewmat");
                    dcs.add(matGroupObj);
                    Set<Long> classifiedMaterialIds = MaterialGroupHelper.getClassifiedMaterialId(dcs,false,matGroupStdObj);
                    if(!CadEmptyUtils.isEmpty(classifiedMaterialIds)){
                        classifiedMaterials.addAll(classifiedMaterialIds);
                    }
                    for (List<Long> materialIdList : Lists.partition(new ArrayList<>(classifiedMaterialIds), 100000)) {
                        size += refreshRoute(sourceOrg, sourceManuOrg, costTypeId, new HashSet<>(materialIdList), refreshNewMat);
                    }
                }
            }
            if(ruleDetailsMap.containsKey("matgroupstd")){
                List<DynamicObject> matgroupList = ruleDetailsMap.get("matgroupstd");
                for(DynamicObject matGroup:matgroupList){
                    DynamicObject matGroupStdObj = matGroup.getDynamicObject("matgroupstd");
                    long sourceOrg = matGroup.getLong("sourceorg.id");
                    long sourceManuOrg = matGroup.getLong("sourcemanuorg.id");
                    boolean refreshNewMat = matGroup.getBoolean("refreshnewmat");

                    Set<Long> classifiedMaterialIds = MaterialGroupHelper.getClassifiedMaterialId(null,false,matGroupStdObj);
                    classifiedMaterialIds.removeAll(classifiedMaterials);
                    if(!CadEmptyUtils.isEmpty(classifiedMaterialIds)){
                        classifiedMaterials.addAll(classifiedMaterialIds);
                    }
                    for (List<Long> materialIdList : Lists.partition(new ArrayList<>(classifiedMaterialIds), 100000)) {
                        size += refreshRoute(sourceOrg, sourceManuOrg, costTypeId, new HashSet<>(materialIdList), refreshNewMat);
                    }
                }
            }
            if(ruleDetailsMap.containsKey("nogroup")){
                List<DynamicObject> matgroupList = ruleDetailsMap.get("nogroup");
                for(DynamicObject matGroup:matgroupList){
                    long sourceOrg = matGroup.getLong("sourceorg.id");
                    long sourceManuOrg = matGroup.getLong("sourcemanuorg.id");
                    boolean refreshNewMat = matGroup.getBoolean("refreshnewmat");

                    Set<Long> classifiedMaterialIds = OrgHelper.getMaterialByCalOrgId(Collections.singleton(sourceOrg));
                    classifiedMaterialIds.removeAll(classifiedMaterials);

                    for (List<Long> materialIdList : Lists.partition(new ArrayList<>(classifiedMaterialIds), 100000)) {
                        size += refreshRoute(sourceOrg, sourceManuOrg, costTypeId, new HashSet<>(materialIdList), refreshNewMat);
                    }
                }
            }
        }
        return size;
    }

    /**
     * Groups the auto-execution rule entries of the org as cost type id, then bucket key, then
     * entries. An entry goes to "matgroup" when its group id is non-empty, even if a standard is
     * also set. Otherwise it goes to "matgroupstd" when a standard is set, and to "nogroup" when
     * neither is set. For example, an entry with group 5 and standard 2 goes to matgroup only.
     */
    private static Map<Long,Map<String,List<DynamicObject>>> getAutoExecRuleMap(Long calOrgId){
        Map<Long,Map<String,List<DynamicObject>>> autoExecRuleMap = new HashMap<>(16);
        QFilter filter = new QFilter("autoexecorg","=",calOrgId);
        DynamicObject[] autoExecRuleSettings = BusinessDataServiceHelper.load(
                "cad_autoexecrulesetting",
                "costtype,entryentity.matgroupstd,entryentity.matgroup,entryentity.sourceorg,entryentity.sourcemanuorg,entryentity.refreshnewmat,entryentity.refreshmatattr",
                new QFilter[]{filter});
        if(CadEmptyUtils.isEmpty(autoExecRuleSettings)){
            return autoExecRuleMap;
        }

        for(DynamicObject autoExecRuleSetting:autoExecRuleSettings){
            DynamicObjectCollection entryentity = autoExecRuleSetting.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry:entryentity){
                // The cost-type bucket is created inside the entry loop, so a rule setting without
                // entries adds no key, and the callers then do nothing for that cost type.
                Map<String,List<DynamicObject>> costtypeMap = autoExecRuleMap.computeIfAbsent(autoExecRuleSetting.getLong("costtype.id"),p->new HashMap<>());
                //物料组
                if(!CadEmptyUtils.isEmpty(entry.getLong("matgroup.id"))){
                    costtypeMap.computeIfAbsent("matgroup", p -> new ArrayList<>()).add(entry);
                }
                //物料组标准
                else if(!CadEmptyUtils.isEmpty(entry.getLong("matgroupstd.id"))){
                    costtypeMap.computeIfAbsent("matgroupstd", p -> new ArrayList<>()).add(entry);
                }
                //无物料组
                else{
                    costtypeMap.computeIfAbsent("nogroup", p -> new ArrayList<>()).add(entry);
                }
            }

        }
        return autoExecRuleMap;
    }


    /**
     * 刷新成本BOM设置
     * @param calOrgId 核算组织
     * @param manuorgId 生产组织
     * @param costTypeId 成本类型
     * @param materialIds 物料
     * @return
     */
    public static int refreshBom(Long calOrgId,Long manuorgId, Long costTypeId, Set<Long> materialIds,Boolean isOnlyRefreshNewMat,Boolean refreshMatAttr) {
        // Returns 0 without querying when the accounting org, the cost type or the material set is
        // empty. Otherwise the count is the sum of the change-record counts for updated and new
        // settings, plus the number of settings whose material attribute was rewritten.
        int size = 0;
        if (CadEmptyUtils.isEmpty(calOrgId) || CadEmptyUtils.isEmpty(costTypeId) || CadEmptyUtils.isEmpty(materialIds)) {
            return size;
        }
        Set<String> matIdsForNewBomSetting = new HashSet(16);
        //过滤出已维护的BOM设置
        QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
        QFilter enableFilter = new QFilter("enable","=","1");
        QFilter matFilter = new QFilter("material", "in",materialIds);
        QFilter[] qFilters = new QFilter[]{costTypeFilter, enableFilter,matFilter};
        // Existing enabled BOM settings for the cost type and materials. They become the right
        // side of the keycol join that decides which BOMs need a new setting and which need an
        // update.
        DataSet bomSettings = QueryServiceHelper.queryDataSet("cad.bomsetting.query","cad_bomsetting", "id,bom,material,bomversion,auxprop,keycol", qFilters, null);

        //生产组织、物料
        QFilter statusFilter = new QFilter("status", "=", BillBaseEnum.BILL_STATUS_AUDITED.getValue());
        if(!CadEmptyUtils.isEmpty(manuorgId)){
            // When a manufacturing org is given, the extra condition is attached to enableFilter,
            // which the cost BOM query below also uses.
            enableFilter.and(new QFilter("manuorg","=",manuorgId));
        }

        //核算组织
        QFilter calOrgIdQf = new QFilter("createorg", "=", calOrgId);
        //以下数组参数顺序不要随意改变，除非同步修改下方的查询语句
        QFilter[] filters = new QFilter[]{calOrgIdQf, matFilter, statusFilter,enableFilter};
        // First pass over cost BOMs: only id, keycol and the sort keys are read, and the rows are
        // limited to audited, enabled BOMs created by the accounting org for the given materials.
        DataSet bomRows = QueryServiceHelper.queryDataSet("cad.bom.query","cad_costbom", "id,keycol,auditdate,type,version,version.number versionnumber", filters, null);
        // Newest first: later audit date wins, and on equal audit dates the higher version number
        // wins. The loop below keeps the first row it meets for each keycol.
        bomRows = bomRows.orderBy(new String[]{"auditdate desc","versionnumber desc"});
        Set<String> existKcs = new HashSet<>(10);
        List<Long> bomIds = new ArrayList<>(10);
        while(bomRows.hasNext()){
            Row row = bomRows.next();
            String keycol = row.getString("keycol");
            // Set.add returns false for a keycol already seen, so only the first and newest BOM id
            // per keycol is kept. For example, rows (K1, id 11), (K1, id 7), (K2, id 9) in sorted
            // order give bomIds [11, 9].
            if(existKcs.add(keycol)){
                bomIds.add(row.getLong("id"));
            }
        }
        //以下数组参数顺序不要随意改变，除非同步修改下方的查询语句
        QFilter idFilter = new QFilter("id","in",bomIds);
        qFilters = new QFilter[]{idFilter};
        // Second pass reads the full fields of only the chosen BOMs, so each keycol appears at
        // most once in bomRows from here on.
        bomRows = QueryServiceHelper.queryDataSet("cad.bom.query","cad_costbom",
                "id,manuorg,material,keycol,material.isenablematerialversion as isenablematerialversion,auditdate,type,version,auxproperty,configuredcode", qFilters, null);

        //获取核算维度是否需要版本
        Boolean isUseVersion = getIsuseVersionCal(costTypeId);
        //对比两张表里面的数据
        DataSet resultDataSet = bomRows.copy().leftJoin(bomSettings).on("keycol","keycol").select(leftStr,new String[]{"id as setid", "bom as bomid"}).finish();
        // setid null means no setting exists for this keycol yet, so a new one is created. A
        // setting whose bom differs from the chosen BOM is fully updated.
        DataSet newDataSet = resultDataSet.filter("setid is null");
        //刷新所有字段
        DataSet updataDataSet = resultDataSet.filter("setid is not null and id != bomid");
        //单刷刷新属性
        DataSet refreshMatAttrDataSet = resultDataSet.filter("manuorg !=0 and setid is not null and id = bomid");
        Set<Long> materials = new HashSet<>(10);
        //筛选出新增的数据
        while (newDataSet.hasNext()){
            Row row = newDataSet.next();
            String keycol = row.getString("keycol");
            matIdsForNewBomSetting.add(keycol);
            materials.add(row.getLong("material"));
        }
        //筛选出需要更新的数据
        Set<Long> bomSetIds = new HashSet<>(16);
        // Each row here names a setting to reload and update. Its material is also added so one
        // attribute query covers both the new and the updated settings.
        while (updataDataSet.hasNext()) {
            Row next = updataDataSet.next();
            Long setid = next.getLong("setid");
            bomSetIds.add(setid);
            materials.add(next.getLong("material"));
        }

        DynamicObject[] bomSettingsForUpdate = null;
        if (bomSetIds.size() > 0) {
            //已存在的BOM设置
            bomSettingsForUpdate = BusinessDataServiceHelper.load(bomSetIds.toArray(), MetadataServiceHelper.getDataEntityType("cad_bomsetting"));
        }
        //获取物料生产信息属性
        Map<Long,String> matProduceInfoAttrMap = getMatProduceInfoAttr(calOrgId,manuorgId,materials);
        logger.info("刷新成本BOM设置。获取物料生产信息个数：{}。条件：核算组织：{}，生产组织：{}，物料：{}", matProduceInfoAttrMap.size(), calOrgId, manuorgId, SerializationUtils.toJsonString(materials));

        //在这里获取的BOM满足的条件是启用、已审核
        Map<String, Bom> matIdAndMaxAudDateBom = getMaxAuditDateBom(bomRows, isUseVersion);
        // With isOnlyRefreshNewMat set, existing settings keep their BOM, but new settings are
        // still created below.
        if (!isOnlyRefreshNewMat && !CadEmptyUtils.isEmpty(bomSettingsForUpdate)) {
            int updCount = updateBomSettings(bomSettingsForUpdate, matIdAndMaxAudDateBom, isUseVersion,matProduceInfoAttrMap);
            logger.info("刷新成本BOM设置。更新个数：{}", updCount);
            size += updCount;
        }
        if (!CadEmptyUtils.isEmpty(matIdsForNewBomSetting)) {
            int newCount = newBomSettings(costTypeId, matIdAndMaxAudDateBom, matIdsForNewBomSetting, isUseVersion,matProduceInfoAttrMap);
            logger.info("刷新成本BOM设置。新增个数：{}", newCount);
            size += newCount;
        }
        // The attribute-only DataSet is either read by updateBomSettingMatAttr or closed here, so
        // it is not left open when unused.
        if(refreshMatAttr){
            int updateMatAttr = updateBomSettingMatAttr(calOrgId,manuorgId,refreshMatAttrDataSet);
            size += updateMatAttr;
        } else {
            refreshMatAttrDataSet.close();
        }
        return size;
    }

    /**
     * Reloads the settings in the attribute-only set and rewrites matcalcprop and isdowncalc where
     * the current manufacturing info gives another value. It returns how many settings were sent
     * to update. These saves do not go through recordChangedData.
     */
    private static int updateBomSettingMatAttr(Long calOrgId, Long manuorgId, DataSet resultDataSet) {
        //单刷刷新属性
        Set<Long> bomIds = new HashSet<>(16);
        Set<Long> matIds = new HashSet<>(10);
        while(resultDataSet.hasNext()){
            Row row = resultDataSet.next();
            bomIds.add(row.getLong("setid"));
            matIds.add(row.getLong("material"));
        }
        // Only the three fields that are compared or written are loaded.
        DynamicObject[] bomSettingsForUpdates = BusinessDataServiceHelper.load("cad_bomsetting", "material,matcalcprop,isdowncalc", new QFilter[]{new QFilter("id","in",bomIds)});
        if(CadEmptyUtils.isEmpty(bomSettingsForUpdates)){
            return 0;
        }
        Map<Long, String> matProduceInfoAttrMap = getMatProduceInfoAttr(calOrgId, manuorgId, matIds);
        List<DynamicObject> updateObjs = new ArrayList<>(10);
        for(DynamicObject bomSettingsForUpdate:bomSettingsForUpdates){
            // The master id is used because getMatProduceInfoAttr keys its map by masterid.
            long material = bomSettingsForUpdate.getLong("material.masterid");
            String matcalcprop = bomSettingsForUpdate.getString("matcalcprop");
            // A setting is rewritten when its material has no entry in the map or when the mapped
            // value differs. For example, if the map lacks the material and the stored value is
            // already B, the condition is still true, so B is written again and the setting is
            // counted.
            if(!matProduceInfoAttrMap.containsKey(material) || !matProduceInfoAttrMap.get(material).equals(matcalcprop)) {
                bomSettingsForUpdate.set("matcalcprop", matProduceInfoAttrMap.getOrDefault(material, "B"));
                // B always turns downward calculation off, and A or C turns it on. newBomSettings
                // and updateBomSettings apply the same rule.
                if("B".equals(matProduceInfoAttrMap.getOrDefault(material, "B"))){
                    bomSettingsForUpdate.set("isdowncalc", Boolean.FALSE);
                }else{
                    bomSettingsForUpdate.set("isdowncalc", Boolean.TRUE);
                }
                updateObjs.add(bomSettingsForUpdate);
            }
        }
        if(CadEmptyUtils.isEmpty(updateObjs)){
            return 0;
        }
        SaveServiceHelper.update(updateObjs.toArray(new DynamicObject[0]));
        return updateObjs.size();
    }

    /**
     * 获取物料生产信息
     * @param org 核算组织
     * @param manuOrg  生产组织
     * @param materialIds 物料
     */
    private static Map<Long,String> getMatProduceInfoAttr(Long org,Long manuOrg,Set<Long> materialIds){
        // Picks one calculation attribute per master material from audited, enabled manufacturing
        // info. It reads the given manufacturing org, or, when that is empty, the orgs related to
        // the accounting org through the business relation, including the accounting org itself.
        List<Long> productOrgs = new ArrayList<>(10);
        if(CadEmptyUtils.isEmpty(manuOrg)){
            OrgRelationParam param = new OrgRelationParam();
            param.setFromViewType("10");
            param.setToViewType("04");
            param.setOrgId(org);
            param.setIncludeSelf(true);
            productOrgs.addAll(OrgUnitServiceHelper.getBizRelationOrgIds(param));
        }else{
            productOrgs.add(manuOrg);
        }
        logger.info("刷新成本BOM设置。获取物料生产信息，委托的生产组织：{}",SerializationUtils.toJsonString(productOrgs));
        // The org-control filter for bd_materialmftinfo is built from productOrgs, so the info
        // rows of every org in that list are considered together.
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs),"bd_materialmftinfo");
        QFilter matInfoFilter = new QFilter("masterid", "in", materialIds);//物料
        QFilter statusFilter = new QFilter("status","=","C");//已审核
        QFilter enableFilter = new QFilter("enable","=","1");//已启用
        // level ranks the attribute codes inside the query: 10030 gives 1, 10020 gives 2, 10050
        // gives 3, and every other code gives 4.
        DataSet materialmftinfos = QueryServiceHelper.queryDataSet("getMatProduceInfo#1","bd_materialmftinfo","id,masterid,materialattr,ctrlstrategy,case when materialattr = '10030' then '1' when materialattr = '10020' then '2' when materialattr = '10050' then '3' when materialattr = '10040' then '4' else '4' end level", new QFilter[]{orgFilter, matInfoFilter,statusFilter,enableFilter}, null);
        // Ordering by ctrlstrategy descending, then level ascending, puts the preferred row of
        // each material first. For example, with equal ctrlstrategy, rows with 10050 (level 3) and
        // 10030 (level 1) are read as 10030 first, so the material maps to A.
        materialmftinfos = materialmftinfos.select(new String[]{"id", "masterid","materialattr","ctrlstrategy","level"}).orderBy(new String[]{"ctrlstrategy desc","level asc"});

        Map<Long,String> matAttrMap = new HashMap<>(16);
        while (materialmftinfos.hasNext()) {
            Row row = materialmftinfos.next();
            Long material = row.getLong("masterid");
            String materialAttr = row.getString("materialattr");
            // Only the first row per material counts; later, lower-ranked rows are skipped.
            if(matAttrMap.containsKey(material)){
                continue;
            }
            // 10020 and 10030 map to A and 10050 maps to C. 10040 and any other code map to B.
            if("10020".equals(materialAttr) || "10030".equals(materialAttr)){
                matAttrMap.put(material,"A");
            }else if("10050".equals(materialAttr)){
                matAttrMap.put(material,"C");
            }else if("10040".equals(materialAttr)){
                matAttrMap.put(material,"B");
            }else{
                matAttrMap.put(material,"B");
            }
        }
        return matAttrMap;
    }

    /**
     * Creates an audited, enabled BOM setting for each keycol in matIdsForNewBomSetting that has a
     * chosen BOM, then saves them in one call. It returns the count from recordChangedData, or 0
     * when nothing was created.
     */
    private static int newBomSettings(Long costTypeId, Map<String, Bom> matIdAndMaxAudDateBom, Set<String> matIdsForNewBomSetting, Boolean isUseVersion,Map<Long,String> matProduceInfoAttrMap) {
        int size = 0;

        if (CadEmptyUtils.isEmpty(matIdsForNewBomSetting)) {
            return size;
        }

        String userId = RequestContext.get().getUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> bomSettingObjForNew = new ArrayList<DynamicObject>(10);

        // getBatchBillNumbers skips the same missing keycols as the loop below, so the array
        // length equals the number of settings built.
        String[] batchNumber = getBatchBillNumbers(matIdAndMaxAudDateBom, matIdsForNewBomSetting);
        boolean isNeedNew = false;
        int count = 0;
        // count grows only when a setting is built, so it indexes the number array densely. For
        // example, with keycols K1, K2 and K3 where K2 has no BOM, K1 gets number 0, K3 gets
        // number 1, and two numbers were requested.
        for (String bomMatId : matIdsForNewBomSetting) {
            Bom bom = matIdAndMaxAudDateBom.get(bomMatId);
            if (bom == null) {
                continue;
            }
            DynamicObject bomSettingObj = BusinessDataServiceHelper.newDynamicObject("cad_bomsetting");

            bomSettingObj.set("costtype", costTypeId);
            bomSettingObj.set("number", batchNumber[count]);
            bomSettingObj.set("material", bom.getMaterialId());
            bomSettingObj.set("bomtype", bom.getType());
            if (isUseVersion) {
                bomSettingObj.set("bomversion", bom.getVersion());//将BOM版本记录下来
            }
            // This value is a default; the matcalcprop check below overwrites isdowncalc for every
            // new setting.
            bomSettingObj.set("isdowncalc", 1);
            bomSettingObj.set("consideryieldrate", 1);
            bomSettingObj.set("considersubmaterialloss", 1);
            bomSettingObj.set("considervalidperiod", 1);
            bomSettingObj.set("lossrateformula", "1");

            bomSettingObj.set("bom", bom.getId());
            bomSettingObj.set("creator", userId);
            bomSettingObj.set("createtime", now);
            bomSettingObj.set("modifier", userId);
            bomSettingObj.set("modifytime", now);
            bomSettingObj.set("auditor", userId);
            bomSettingObj.set("auditdate", now);
            bomSettingObj.set("enable", "1");
            bomSettingObj.set("status", BillBaseEnum.BILL_STATUS_AUDITED.getValue());
            bomSettingObj.set("effectdate", DateUtils.getDefaultEffectDate());
            bomSettingObj.set("expdate", DateUtils.getDeFaultExpDate());
            bomSettingObj.set("auxprop", bom.getAuxProperty());
            bomSettingObj.set("configuredcode",bom.getConfiguredcode());
            bomSettingObj.set("keycol",bom.getKeycol());
            //物料属性
            bomSettingObj.set("matcalcprop", matProduceInfoAttrMap.getOrDefault(bom.getMaterialId(),  "B"));
            if("B".equals(bomSettingObj.getString("matcalcprop"))){
                bomSettingObj.set("isdowncalc", Boolean.FALSE);
            } else {
                bomSettingObj.set("isdowncalc", Boolean.TRUE);
            }
            bomSettingObjForNew.add(bomSettingObj);
            isNeedNew = true;
            count++;
        }

        if (isNeedNew) {
            // Settings are saved as one batch. The count comes from the change-record service
            // rather than the length of the saved array.
            Object[] result = SaveServiceHelper.save(bomSettingObjForNew.toArray(new DynamicObject[0]));
            size = recordChangedData(result, "cad_bomsetting");
        }
        return size;
    }

    /**
     * Collects the primary keys of the DynamicObject entries in a save result and reports them
     * under the operation key refreshdata. It returns the count from the remote service, or 0 when
     * no objects were saved, without calling the service.
     */
    private static int recordChangedData(Object[] result, String entity) {
        List<Object> successPks = new ArrayList<>(16);
        for (Object obj : result) {
            if (obj instanceof DynamicObject) {
                DynamicObject dynamicObject = (DynamicObject) obj;
                successPks.add(dynamicObject.getPkValue());
            }
        }
        String opKey = "refreshdata";
        logger.info("当前实体：" + entity + "通过操作" + opKey + "变更数据条数：" + successPks.size());
        int size = 0;
        if (successPks.size() > 0) {
            // The service is reached by name through DispatchServiceHelper, and its return value
            // is cast to int as the number of change records.
            size = (int) DispatchServiceHelper.invokeBizService("macc",
                    "cad", "RecordCalcDataChangeService", "recordCalcChangedData", new Object[]{entity, successPks, opKey});
            logger.info("保存实体：" + entity + "变更记录成功条数：" + size);
        }
        return size;
    }


    /**
     * Counts only keycols with a chosen BOM, then asks the coding rule of cad_bomsetting for that
     * many numbers under the login org. A blank setting object is passed as the data the rule is
     * evaluated against.
     */
    private static String[] getBatchBillNumbers(Map<String, Bom> matIdAndMaxAudDateBom, Set<String> matIdsForNewBomSetting) {
        // 按能找到BOM的数量批量生成编码
        int billNoCount = 0;
        for (String bomMatId : matIdsForNewBomSetting) {
            Bom bom = matIdAndMaxAudDateBom.get(bomMatId);
            if (bom == null) {
                continue;
            }
            billNoCount++;
        }
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("cad_bomsetting");
        return CodeRuleServiceHelper.getBatchNumber("cad_bomsetting", dataInfo, RequestContext.get().getLoginOrg(), billNoCount);
    }


    /**
     * 更新BOM设置
     *
     * @param bomSettingsForUpdate 待更新的BOM设置
     * @param matIdAndMaxAudDateBom      <keycol,最大审核日期的成本BOM>MAP
     * @param isUseVersion         是否版本化取反的结果
     */
    private static int updateBomSettings(DynamicObject[] bomSettingsForUpdate, Map<String, Bom> matIdAndMaxAudDateBom, Boolean isUseVersion,Map<Long,String> matProduceInfoAttrMap) {
        // Points each setting at the chosen BOM for its keycol and copies that BOM's material,
        // auxiliary property, configured code, keycol and type onto it. It also resets the audit
        // fields and validity dates. Any exception, including one from the save, is logged and the
        // method then returns 0, because size is set only after recordChangedData returns.
        int size = 0;
        if (CadEmptyUtils.isEmpty(bomSettingsForUpdate)) {
            return size;
        }
        try {


            String userId = RequestContext.get().getUserId();
            Date now = TimeServiceHelper.now();
            List<DynamicObject> needUpdates = new ArrayList(10);
            for (DynamicObject bomSetting : bomSettingsForUpdate) {
                // A setting without a BOM is read as id 0, so it is updated whenever a chosen BOM
                // exists for its keycol.
                long existBomId = bomSetting.get("bom.id") == null ? 0 : bomSetting.getLong("bom.id");
                String keycol = bomSetting.getString("keycol");
                Bom maxAuditDateBom = matIdAndMaxAudDateBom.get(keycol);
                // Settings whose keycol has no chosen BOM, or that already point at it, are left
                // unchanged and not saved.
                if (matIdAndMaxAudDateBom != null && (maxAuditDateBom != null && existBomId != maxAuditDateBom.getId())) {
                    Long bomId = maxAuditDateBom.getId() == null ? 0 : maxAuditDateBom.getId();
                    bomSetting.set("bom", bomId);
                    bomSetting.set("material", maxAuditDateBom.getMaterialId());
                    bomSetting.set("auxprop", maxAuditDateBom.getAuxProperty());
                    bomSetting.set("configuredcode", maxAuditDateBom.getConfiguredcode());
                    bomSetting.set("keycol",maxAuditDateBom.getKeycol());
                    bomSetting.set("modifier", userId);
                    bomSetting.set("modifytime", now);
                    bomSetting.set("auditdate", now);
                    bomSetting.set("auditor", userId);
                    bomSetting.set("effectdate", DateUtils.getDefaultEffectDate());
                    bomSetting.set("expdate", DateUtils.getDeFaultExpDate());
                    //根据物料生产信息更新物控属性
                    bomSetting.set("matcalcprop",matProduceInfoAttrMap.getOrDefault(maxAuditDateBom.getMaterialId(),"B"));
                    if("B".equals(bomSetting.getString("matcalcprop"))){
                        bomSetting.set("isdowncalc", Boolean.FALSE);
                    } else {
                        bomSetting.set("isdowncalc", Boolean.TRUE);
                    }
                    bomSetting.set("bomtype", maxAuditDateBom.getType());
                    needUpdates.add(bomSetting);
                }
            }
            if (!CadEmptyUtils.isEmpty(needUpdates)) {
                Object[] result = SaveServiceHelper.save(needUpdates.toArray(new DynamicObject[0]));
                size = recordChangedData(result, "cad_bomsetting");
            }
        }catch (Exception e){
            logger.error("刷新BOM设置异常：",e);
        }
        return size;
    }

    /***
     * 获取要刷新的成本BOM，获取最大审核日期的成本BOM
     * @param rows   成本BOM数据
     * @param isUseVersion 核算维度是否需要成本版本
     * @return
     */
    private static Map<String, Bom> getMaxAuditDateBom(DataSet rows, Boolean isUseVersion) {
        Map<String, List<Bom>> matIdAndBomListMap = new HashMap<>(16);
        for (Row row : rows) {

            Date auditDate = row.getDate("auditdate");
            //审核日期为空则不做处理
            if (auditDate == null) {
                continue;
            }
            Long bomId = row.getLong("id");
            if (bomId == null) {
                continue;
            }
            Long materialId = row.getLong("material");
            Long type = row.getLong("type");
            Long version = row.getLong("version");
            Long auxproperty = row.getLong("auxproperty");
            Long configCode = row.getLong("configuredcode");
            String keycol = row.getString("keycol");
            Bom bom = new Bom();
            bom.setMaterialId(materialId);
            bom.setId(bomId);
            bom.setAuditDate(auditDate);
            bom.setType(type);
            bom.setVersion(version);
            bom.setAuxProperty(auxproperty);
            bom.setConfiguredcode(configCode);
            bom.setKeycol(keycol);
            List<Bom> bomList = matIdAndBomListMap.computeIfAbsent(keycol, v -> new ArrayList<>(10));
            bomList.add(bom);
        }
        Map<String, Bom> matIdAndMaxAudDateBom = new HashMap<>(16);
        for (Map.Entry<String, List<Bom>> entry : matIdAndBomListMap.entrySet()) {
            String keycol = entry.getKey();
            // Each list holds at least one Bom because lists are created only when a row is added,
            // so the Optional is always present.
            Bom maxAuditDateRouter = entry.getValue().stream().max(Comparator.comparing(Bom::getAuditDate)).get();
            matIdAndMaxAudDateBom.put(keycol, maxAuditDateRouter);

        }
        return matIdAndMaxAudDateBom;
    }

    /***
     * 是否版本化取反，用于更新和新增BOM使用字段，为了减少不必要的判断，在此位置取反
     * @param costTypeLongId
     * @return
     */
    private static Boolean getIsuseVersionCal(Long costTypeLongId) {
        // Reads only the isuseversion field of the cost type.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(costTypeLongId, "cad_costtype", "isuseversion");
        return !dynamicObject.getBoolean("isuseversion");
    }



    /**
     * 刷新成本路线设置
     *
     * @param calOrgId   核算组织
     * @param manuorgId   生产组织
     * @param costTypeId 成本类型
     * @param materialIds 物料
     * @param isOnlyRefreshNewMat 是否仅刷新新物料
     * @return
     */
    public static int refreshRoute(Long calOrgId,Long manuorgId, Long costTypeId, Set<Long> materialIds,Boolean isOnlyRefreshNewMat) {
        // Returns 0 for an empty org, cost type or material set. Otherwise it updates existing
        // type-A settings whose route is no longer the newest for their keycol, and then creates
        // settings for the remaining type-A routes. The result is the sum of the change-record
        // counts from both saves.
        int size = 0;
        if (CadEmptyUtils.isEmpty(calOrgId) || CadEmptyUtils.isEmpty(costTypeId) || CadEmptyUtils.isEmpty(materialIds)) {
            return size;
        }

        // Only type-A settings with exactly one material entry are returned, grouped by keycol.
        Map<String, List<RouterSetting>> matIdsForRouterSettingRefresh = filterRouterSettingForRefresh(costTypeId, materialIds);
        // Newest audited, enabled route per keycol, limited to the manufacturing org when one is
        // given.
        Map<String, Router> matIdAndMaxAudDateRouter = getMaxAuditDateRouterForMaterial(calOrgId, materialIds,manuorgId);
        if (!CadEmptyUtils.isEmpty(matIdsForRouterSettingRefresh)) {
            // This call also removes from matIdAndMaxAudDateRouter every keycol that already has a
            // setting. It must run before the creation loop below so that those keycols get no
            // second setting. The removal happens even when isOnlyRefreshNewMat skips the save.
            List<DynamicObject> routerSettingsForUpdate = constructRouterSettingForUpdate(matIdsForRouterSettingRefresh, matIdAndMaxAudDateRouter);
            if(!isOnlyRefreshNewMat && !CadEmptyUtils.isEmpty(routerSettingsForUpdate)) {
                Object[] result = SaveServiceHelper.save(routerSettingsForUpdate.toArray(new DynamicObject[0]));
                size += recordChangedData(result, "cad_routersetting");
            }
        }

        // 处理完已存在需更新的路线设置，在单独处理新增的 成本路线设置
        HashMap<String, Router> matIdAndMaxAudDateRouterMap = new HashMap<String, Router>();
        // 只取所需的物料类型的物料ID (加工入库的)
        for (Map.Entry<String, Router> entry : matIdAndMaxAudDateRouter.entrySet()) {
            Router router = entry.getValue();
            String processType = router.getProcessType();
            // Only routes whose process type equals MATERIAL_ROUTER_TYPE lead to new settings;
            // routes of other types for keycols without a setting are ignored.
            if (MATERIAL_ROUTER_TYPE.equals(processType)) {
                matIdAndMaxAudDateRouterMap.put(entry.getKey(), router);
            }

        }
        List<DynamicObject> routerSettingsForNew = constructRouterSettingForNew(costTypeId, matIdAndMaxAudDateRouterMap,manuorgId);
        if (!CadEmptyUtils.isEmpty(routerSettingsForNew)) {
            Object[] result = SaveServiceHelper.save(routerSettingsForNew.toArray(new DynamicObject[0]));
            // The two cleanups run only after new settings have been saved, because both query or
            // delete against the stored settings.
            size += recordChangedData(result, "cad_routersetting");
            //刷新完之后，检查一下物料下是否存在多条路线设置
            removeDuplicatedRouteSettingForPerMat(costTypeId, routerSettingsForNew);
            //多个路线刷到一个路线设置的场景
            removeDuplicatedRouteSettingForRouter(costTypeId,routerSettingsForNew);
        }
        return size;
    }

    /**
     * 多个路线刷到一个路线设置的场景
     * @param costTypeId 成本类型
     * @param routerSettingsForNew 新增的路线设置单据
     */
    private static void removeDuplicatedRouteSettingForRouter(Long costTypeId, List<DynamicObject> routerSettingsForNew){
        // Deletes every setting of type B or C in this cost type whose route is one of the routes
        // just given a new type-A setting. Type-A settings, including the new ones, are not
        // matched by the filter.
        List<Long> routerIds = new ArrayList<>(10);
        for(DynamicObject routerSetting : routerSettingsForNew){
            routerIds.add(routerSetting.getLong("router"));
        }
        QFilter filter = new QFilter("router", "in", routerIds);
        filter.and("costtype","=",costTypeId);
        filter.and("routertype","in", new String[]{"B", "C"});
        DeleteServiceHelper.delete("cad_routersetting", new QFilter[]{filter});
    }

    /***
     * 多个行存在多个相同物料 ，此物料只存一次
     * @param costTypeId
     * @param routerSettingsForNew
     */
    private static void removeDuplicatedRouteSettingForPerMat(Long costTypeId, List<DynamicObject> routerSettingsForNew) {
        //目前只处理核算组织的物料上在同一个路线上出现多条路线设置
        Set<Long> materialIdForNew = new HashSet<>(16);
        // Builds material@auxpty keys for the entries of the new settings. It then finds every
        // setting in the cost type that contains one of those materials and removes the matching
        // entries from settings that have more than one entry.
        HashSet<String> matAndAuxptySet = new HashSet<>();
        for (DynamicObject entry : routerSettingsForNew) {
            //一个物料上出现多条路线设置的场景，其物料都是在核算组织下的物料
            DynamicObjectCollection materialEntry = entry.getDynamicObjectCollection("materialentry");
            for (DynamicObject item : materialEntry) {
                long material = item.getLong("material.id");
                long auxpty = item.getLong("auxpty.id");
                materialIdForNew.add(material);
                // The key joins material id and auxiliary property id, for example 1001@0, so an
                // entry is removed only when both parts match a new setting.
                matAndAuxptySet.add(material + "@" + auxpty);
            }
        }

        // Materials are queried in batches of 10000 ids to keep the in-list bounded.
        for (List<Long> matIds : Lists.partition(new ArrayList<>(materialIdForNew), 10000)) {
            QFilter matIdFilter = new QFilter("materialentry.material", "in", matIds);
            QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
            DynamicObjectCollection routerSettings = QueryServiceHelper.query("cad_routersetting", "id", new QFilter[]{matIdFilter, costTypeFilter});
            Set<Long> routerSettingIds = routerSettings.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] routerSettingsObj = BusinessDataServiceHelper.load(routerSettingIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("cad_routersetting"));
            List<DynamicObject> routerSettingForSave = new ArrayList<>(10);
            for (DynamicObject routerSetting : routerSettingsObj) {
                DynamicObjectCollection entry = routerSetting.getDynamicObjectCollection("materialentry");
                // Single-entry settings, including the ones just created, are never trimmed. For
                // example, a setting with entries 1001@0 and 1002@5 keeps only 1002@5 when a new
                // setting holds 1001@0. A multi-entry setting is saved even when none of its
                // entries matched.
                if (entry.size() > 1) {
                    List<DynamicObject> materialToRemove = entry.stream().filter(item -> matAndAuxptySet.contains(item.getLong("material.id") + "@" + item.getLong("auxpty.id"))).collect(Collectors.toList());
                    entry.removeAll(materialToRemove);
                    routerSettingForSave.add(routerSetting);
                }
            }
            if (!CadEmptyUtils.isEmpty(routerSettingForSave)) {
                SaveServiceHelper.save(routerSettingForSave.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 构造新的路线设置
     *
     * @param costTypeId 成本类型
     * @param matIdAndMaxAudDateRouter <keycol, 最大审核日期的路线> MAP，只含加工入库的路线
     * @param manuorgId 生产组织
     * @return
     */
    private static List<DynamicObject> constructRouterSettingForNew(Long costTypeId, Map<String, Router> matIdAndMaxAudDateRouter,Object manuorgId) {
        // Builds one audited, enabled type setting per non-null route, each with one material
        // entry taken from the route. Numbers are requested in one batch sized to the map. When
        // that batch is missing or too short, one number is fetched at a time, and a
        // KDBizException is thrown if that also returns nothing.
        List<DynamicObject> routerSettingsForNew = new ArrayList<>(10);
        //先批量生成编码，再逐一生成路线设置
        String[] batchNumber = getBatchBillNumbers(matIdAndMaxAudDateRouter.size());
        String userId = RequestContext.get().getUserId();
        if (!CadEmptyUtils.isEmpty(matIdAndMaxAudDateRouter)) {
            int count = 0;
            for (Map.Entry<String, Router> mapEntry : matIdAndMaxAudDateRouter.entrySet()) {
                Router maxAuditDateRouter = mapEntry.getValue();
                if (maxAuditDateRouter == null) {
                    continue;
                }
                DynamicObject routerSettingObj = BusinessDataServiceHelper.newDynamicObject("cad_routersetting");
                DynamicObjectCollection entryEntity = routerSettingObj.getDynamicObjectCollection("materialentry");
                routerSettingObj.set("costtype", costTypeId);
                String num = batchNumber == null ? "null" : batchNumber.length + "";
                logger.info("路线设置数据数量:" + count + "  编号数组长度:" + num);
                // The batch entry is used only while the array exists and count is below its
                // length; otherwise the branch below requests a single number.
                if (batchNumber != null && (batchNumber == null || count < batchNumber.length)) {
                    routerSettingObj.set("number", batchNumber[count]);
                } else {
                    String[] batchNumberAgain = CodeRuleServiceHelper.getBatchNumber("cad_routersetting", routerSettingObj, RequestContext.get().getLoginOrg(), 1);
                    if (batchNumberAgain == null || batchNumberAgain.length == 0) {
                        throw new KDBizException(ResManager.loadKDString("“成本工艺路线设置”实体获取编号异常，请联系管理员处理。", "CostBomRouteRefreshHelper_0", "macc-cad-common", new Object[0]));
                    }
                    routerSettingObj.set("number", batchNumberAgain[0]);
                }
                routerSettingObj.set("router", maxAuditDateRouter.getId());
                // routertype copies the route's process type, which is the type-A value here
                // because refreshRoute filters the map before calling.
                routerSettingObj.set("routertype", maxAuditDateRouter.getProcessType());
                routerSettingObj.set("considerpreparetime", 1);
                DynamicObject entry = entryEntity.addNew();
                entry.set("material", maxAuditDateRouter.getMaterial());
                entry.set("auxpty", maxAuditDateRouter.getAuxproperty());
                entry.set("keycol",maxAuditDateRouter.getKeycol());
                //单据状态：已审核
                routerSettingObj.set("status", BillBaseEnum.BILL_STATUS_AUDITED.getValue());
                routerSettingObj.set("enable", 1);
                routerSettingObj.set("creator", userId);
                routerSettingObj.set("createtime", TimeServiceHelper.now());
                routerSettingObj.set("modifier", userId);
                routerSettingObj.set("modifytime", TimeServiceHelper.now());
                routerSettingObj.set("auditor", userId);
                routerSettingObj.set("auditdate", TimeServiceHelper.now());
                routerSettingObj.set("effectdate", DateUtils.getDefaultEffectDate());
                routerSettingObj.set("expdate", DateUtils.getDeFaultExpDate());
                routerSettingsForNew.add(routerSettingObj);
                count++;
            }
        }
        return routerSettingsForNew;
    }

    /**
     * 批量获取路线设置的单据编号
     *
     * @param billNoCount
     * @return
     */
    private static String[] getBatchBillNumbers(int billNoCount) {
        // Asks the cad_routersetting coding rule for billNoCount numbers under the login org,
        // using a blank setting as the evaluation data.
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("cad_routersetting");
        return CodeRuleServiceHelper.getBatchNumber("cad_routersetting", dataInfo, RequestContext.get().getLoginOrg(), billNoCount);
    }

    /**
     * @param matIdsForRouterSettingRefresh <keycol,路线设置的集合>
     * @param matIdAndMaxAudDateRouter      <keycol,最大审核日期的路线>
     * @return
     * @desc 组装需要更新的路线设置
     */
    private static List<DynamicObject> constructRouterSettingForUpdate(Map<String, List<RouterSetting>> matIdsForRouterSettingRefresh, Map<String, Router> matIdAndMaxAudDateRouter) {
        // Loads the settings chosen by getSettingIdAndMaxAudDateRouterMap in batches of 10000 and
        // sets each one's route to the newest route. It also resets the modifier, auditor, status,
        // audit time and validity dates. The settings are returned unsaved so the caller can skip
        // the save.
        List<DynamicObject> routerSettingsForUpdate = new ArrayList<DynamicObject>(10);
        String userId = RequestContext.get().getUserId();
        // This call removes the handled keycols from matIdAndMaxAudDateRouter, which is the shared
        // map the caller later uses for new settings.
        Map<Long, Router> settingIdAndMaxAudDateRouterMap = getSettingIdAndMaxAudDateRouterMap(matIdsForRouterSettingRefresh, matIdAndMaxAudDateRouter);
        Set<Long> settingIdsForUpdate = settingIdAndMaxAudDateRouterMap.keySet();
        for (List<Long> settingIds : Lists.partition(new ArrayList<Long>(settingIdsForUpdate), 10000)) {
            DynamicObject[] routerSettings = BusinessDataServiceHelper.load(settingIds.toArray(new Object[0]),
                    MetadataServiceHelper.getDataEntityType("cad_routersetting"));
            for (DynamicObject routerSetting : routerSettings) {
                Object id = routerSetting.getPkValue();
                // The primary key is used directly as the map key, so a setting is updated only
                // when its key equals one of the Long setting ids.
                Router maxAuditDateRouter = settingIdAndMaxAudDateRouterMap.get(id);
                if (maxAuditDateRouter != null) {
                    routerSetting.set("router", maxAuditDateRouter.getId());
                    routerSetting.set("modifier", userId);
                    routerSetting.set("modifytime", TimeServiceHelper.now());
                    routerSetting.set("auditor", userId);
                    routerSetting.set("status", BillBaseEnum.BILL_STATUS_AUDITED.getValue());
                    routerSetting.set("auditdate", TimeServiceHelper.now());
                    routerSetting.set("effectdate", DateUtils.getDefaultEffectDate());
                    routerSetting.set("expdate", DateUtils.getDeFaultExpDate());
                    routerSettingsForUpdate.add(routerSetting);
                }
            }
        }
        return routerSettingsForUpdate;
    }

    /**
     * @param matIdsForRouterSettingRefresh 按keycol分组的需要刷新的路线设置
     * @param matIdAndMaxAudDateRouter      <keycol,最大审核日期的路线>
     * @return
     * @desc 过滤出最大审核日期的路线设置
     */
    private static Map<Long, Router> getSettingIdAndMaxAudDateRouterMap(Map<String, List<RouterSetting>> matIdsForRouterSettingRefresh,
                                                                        Map<String, Router> matIdAndMaxAudDateRouter) {
        // Maps setting id to the newest route for its keycol and removes every keycol it meets
        // from matIdAndMaxAudDateRouter. When a keycol has several settings, only the first can be
        // updated. For example, with settings S1 and S2 on keycol K and newest route R9, S1 maps
        // to R9, K is removed, and S2 then finds no route and is skipped.
        Map<Long, Router> settingIdAndMaxAudDateRouterMap = new HashMap(16);
        for (Map.Entry<String, List<RouterSetting>> entry : matIdsForRouterSettingRefresh.entrySet()) {
            String keycol = entry.getKey();
            List<RouterSetting> routerSettingsForRefresh = entry.getValue();

            for (RouterSetting settingsForRefresh : routerSettingsForRefresh) {
                settingsForRefresh.getAuxptyId();
                Router maxAudDateRouter = matIdAndMaxAudDateRouter.get(keycol);
                if (maxAudDateRouter == null) {
                    // 说明物料在对应的生产组织下刷不到有效的路线
                    continue;
                }

                // When the setting already uses the newest route, the keycol is still removed so
                // that no new setting is created for it.
                if (settingsForRefresh.getRouterId().equals(maxAudDateRouter.getId())) {
                    // 当前的路线设置上的路线就是最大审核日期的路线,则无需再刷新
                    matIdAndMaxAudDateRouter.remove(keycol);
                    continue;
                }
                Long settingIdForUpdate = settingsForRefresh.getId();
                settingIdAndMaxAudDateRouterMap.put(settingIdForUpdate, maxAudDateRouter);
                matIdAndMaxAudDateRouter.remove(keycol);// 注意，此行不能漏

            }
        }
        return settingIdAndMaxAudDateRouterMap;
    }

    /**
     * @param calOrgId
     * @param materialIds 进行过分配的物料
     * @return
     * @desc 获取物料对应的最大审核日期的路线
     */
    private static Map<String, Router> getMaxAuditDateRouterForMaterial(Long calOrgId, Set<Long> materialIds,Long manuorgId) {
        // For each batch of 10000 materials, it takes the first route per keycol after sorting by
        // audit time, then version number, then route version number, all descending. It then
        // reads those routes in full. Routes without an audit time are skipped. Across batches, a
        // later audit time replaces the stored route.
        Map<String, Router> matIdAndMaxAudDateRouter = new HashMap<>(16);
        for (List<Long> matIds : Lists.partition(new ArrayList<>(materialIds), 10000)) {

            QFilter matFilter = new QFilter("material", "in", matIds);
            QFilter statusFilter = new QFilter("status", "in", BillBaseEnum.BILL_STATUS_AUDITED.getValue());
            QFilter enableFilter = new QFilter("enable","=","1");
            if(!CadEmptyUtils.isEmpty(manuorgId)){
                enableFilter.and(new QFilter("manuorg","=",manuorgId));
            }
            //核算组织
            QFilter calOrgIdQf = new QFilter("createorg", "=", calOrgId);

            QFilter[] qFilters = new QFilter[]{calOrgIdQf, matFilter, statusFilter,enableFilter};
            // 获取路线,对应字段不要乱动，同步修改后面代码
            DataSet routerDs = QueryServiceHelper.queryDataSet("cad.form.queryrouter", "cad_router",
                    "id,keycol,audittime,version,version.number versionnumber,routeversion,routeversion.number routeversionnumber", qFilters, null);
            // This ordering makes the first row per keycol the preferred route; a tie on audit
            // time is decided by version number and then by route version number.
            routerDs = routerDs.orderBy(new String[]{"audittime desc","versionnumber desc","routeversionnumber desc"});
            Set<String> existKcs = new HashSet<>(10);
            List<Long> routeIds = new ArrayList<>(10);
            while(routerDs.hasNext()){
                Row row = routerDs.next();
                String keycol = row.getString("keycol");
                // Set.add keeps only the first id per keycol within the batch. existKcs is local
                // to the batch, so the map comparison below settles keycols that occur in more
                // than one batch.
                if(existKcs.add(keycol)){
                    routeIds.add(row.getLong("id"));
                }
            }
            //以下数组参数顺序不要随意改变，除非同步修改下方的查询语句
            QFilter idFilter = new QFilter("id","in",routeIds);
            routerDs = QueryServiceHelper.queryDataSet("cad.form.queryrouter", "cad_router",
                    "id,processtype,material,auxproperty,keycol,audittime", new QFilter[]{idFilter}, null);
            for (Row row : routerDs) {
                Date auditTime = row.getDate("audittime");//审核时间
                if (auditTime == null) {
                    continue;
                }

                Long materialId = row.getLong("material");
                Long auxpropertyId = row.getLong("auxproperty");
                String keycol = row.getString("keycol");
                Router router = matIdAndMaxAudDateRouter.get(keycol);
                // Replacement requires a strictly later audit time. For example, a stored route
                // audited at 10:00 stays when another row for the same keycol is also at 10:00,
                // and is replaced by one at 11:00.
                if (router == null || auditTime.compareTo(router.getAuditDate()) > 0) {
                    router = new Router();
                    router.setId(row.getLong("id"));
                    router.setAuditDate(auditTime);
                    router.setProcessType(row.getString("processtype"));
                    router.setMaterial(materialId);
                    router.setAuxproperty(auxpropertyId);
                    router.setKeycol(row.getString("keycol"));
                    matIdAndMaxAudDateRouter.put(keycol, router);
                }
            }
        }
        return matIdAndMaxAudDateRouter;
    }


    /**
     * @param costTypeId
     * @param matIdsWhichUserHasPermission 对哪些物料进行刷新
     * @return
     * @desc 根据成本类型、用户权限下的物料过滤出需要更新的路线设置
     */
    private static Map<String, List<RouterSetting>> filterRouterSettingForRefresh(Long costTypeId, Set<Long> matIdsWhichUserHasPermission) {
        // 过滤成本类型
        QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
        // 过滤材料
        QFilter materialFilter = new QFilter("materialentry.material", "in", matIdsWhichUserHasPermission);

        // Only type-A settings are refreshed. Because entry fields are selected, the query returns
        // one row per material entry, not one per setting.
        QFilter routerTypeFilter = new QFilter("routertype", "=", "A");
        // 过滤出满足条件的路线设置
        DataSet routerSettingDs = QueryServiceHelper.queryDataSet("cad.common.filterRouterSettingForRefresh", "cad_routersetting",
                "id,router,materialentry.material material,materialentry.auxpty auxpty,materialentry.keycol keycol",
                new QFilter[]{costTypeFilter, materialFilter, routerTypeFilter}, null);
        if (routerSettingDs == null) {
            return new HashMap<>(16);
        }
        return getRouterSettingWhichEntryIsOneMaterial(routerSettingDs);
    }

    /**
     * @param routerSettingDs
     * @return
     * @desc 获取一个物料对应一条路线设置的集合
     */
    private static Map<String, List<RouterSetting>> getRouterSettingWhichEntryIsOneMaterial(DataSet routerSettingDs) {
        // Reads the entry rows twice: once to collect the entries of each setting, and once
        // grouped by setting and route to count them. Only settings with a single entry are kept,
        // grouped by keycol. For example, setting 7 with two entries is dropped, while settings 8
        // and 9 with one entry on keycol K both land in K's list.
        Map<String, List<RouterSetting>> matIdsForRouterSettingRefresh = new HashMap<>(16);
        //<路线设置,【物料,辅助属性,keycol】>
        Map<Long, List<ThreeTuple<Long, Long, String>>> settingIdAndMatIdMap = new HashMap<>(16);
        // Iterates a copy because routerSettingDs is read again by the groupBy below.
        for (Row row : routerSettingDs.copy()) {
            Long id = row.getLong("id");// 路线设置单ID
            Long materialId = row.getLong("material");
            Long auxpty = row.getLong("auxpty");
            String keycol = row.getString("keycol");
            settingIdAndMatIdMap.computeIfAbsent(id, s -> new ArrayList<>()).add(new ThreeTuple(materialId, auxpty,keycol));
        }
        // 按路线设置分组统计分录数
        DataSet routerSettingIdDs = routerSettingDs.groupBy(new String[]{"id", "router"}).count("totalcount").finish().select("id,router,totalcount");
        for (Row row : routerSettingIdDs) {
            Long totalCount = row.getLong("totalcount");
            Long routerSettingId = row.getLong("id");
            Long routerId = row.getLong("router");
            List<ThreeTuple<Long, Long, String>> settingIdAndMatIdList = settingIdAndMatIdMap.get(routerSettingId);

            for (ThreeTuple<Long, Long, String> settingIdAndMatTuple : settingIdAndMatIdList) {
                // Settings with more than one entry contribute nothing, so their routes are never
                // changed by this refresh.
                if (totalCount > 1) {
                    // 非单据体一条单据一个材料的场景，暂不处理
                    continue;
                }
                Long materialId = settingIdAndMatTuple.item1;
                Long auxptyId = settingIdAndMatTuple.item2;
                String keycol = settingIdAndMatTuple.item3;
                List<RouterSetting> routerSettings = matIdsForRouterSettingRefresh.get(keycol);
                RouterSetting routerSetting = new RouterSetting();
                routerSetting.setId(routerSettingId);
                routerSetting.setRouterId(routerId);
                routerSetting.setAuxptyId(auxptyId);
                routerSetting.setMaterialId(materialId);
                routerSetting.setKeycol(keycol);
                if (CadEmptyUtils.isEmpty(routerSettings)) {
                    routerSettings = new ArrayList<>(10);
                    routerSettings.add(routerSetting);
                    matIdsForRouterSettingRefresh.put(keycol, routerSettings);
                } else {
                    routerSettings.add(routerSetting);
                }
            }
        }
        return matIdsForRouterSettingRefresh;
    }

    /*
    获取物料id
     */
    public static Set<Long> getMaterialIds(Long calOrgId,String materialStr, String entity) {
        // With a newline-separated list of material numbers, it returns the master ids of those
        // numbers that also occur in the material field of the given entity visible to the org.
        // With an empty string, it returns every such material. For example, "M001\nM002" yields
        // only M001's master id when M002 is not used in the entity.
        Set<Long> materialIds = new HashSet<>(10);
        if (!CadEmptyUtils.isEmpty(materialStr)) {
            String[] mats = materialStr.split("\n");
            //过滤出物料ID
            QFilter filter = new QFilter("number", "in", mats);
            // Numbers are mapped to master ids so they match the ids stored in the entity's
            // material field.
            DynamicObjectCollection materials = QueryServiceHelper.query("bd_material","masterid id",new QFilter[]{filter});
            materialIds = materials.stream().map(item->item.getLong("id")).collect(Collectors.toSet());
            //过滤出用户权限下的物料，再与过滤条件上的物料取交集
            materialIds.retainAll(getMaterialIdByBaseEntity(calOrgId,entity));
        } else {
            //过滤出用户权限下的物料
            materialIds = getMaterialIdByBaseEntity(calOrgId,entity);
        }
        return materialIds;
    }

    /**
     * Collects the distinct non-empty material values of the given entity that the base-data
     * filter lets the accounting org see. The entity must have a field named material.
     */
    private static Set<Long> getMaterialIdByBaseEntity(Long calOrgId,String entity) {
        Set<Long> materialIds = new HashSet<>(10);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entity, calOrgId);
        DataSet dataSet = QueryServiceHelper.queryDataSet("getMaterialIdByBaseEntity",entity,"material",new QFilter[]{orgFilter},null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long material = row.getLong("material");
            if (!CadEmptyUtils.isEmpty(material)) {
                materialIds.add(material);
            }
        }
        return materialIds;
    }
}
