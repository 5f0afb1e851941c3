/*
 * Builds the organization lists, data-rule filters, collection configuration plans and source-bill
 * query filters that a cost data import runs on. Organizations listed under an accounting
 * organization in the "10" view are intersected with what the current user (read from
 * RequestContext) may see, and can be returned as ComboItem options. getConfigPlanIds gathers plan
 * ids from the accounting organization and its superiors, keeping the nearest organization's plan
 * for each bill@method@dimension key, and getCollConfigs loads the enabled configurations behind
 * those plans. The per-configuration maps built by getCollConfigMappingMap,
 * getCollSelectValueMappingMap and getCollConfigFilterMap are then passed to getSrcQFilters, which
 * adds cost-center, order-entry, manufacturing-org, general-parameter and date conditions.
 * getInnerSys separately maps source entity names to cost centers from cad_sysparam and records
 * each cost center's range string in the CollectReport.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;

/**
 * 数据引入帮助类
 */
public class ImportServiceHelper {
    private final static Log logger = LogFactory.getLog(ImportServiceHelper.class);
    // 组织类型字段
    public static List<String> orgFields = Collections.unmodifiableList(Arrays.asList("org","bizorg",
            "productionorg","billentry.entryreqorg","purorg"));
    // 行政组织字段
    public static List<String> adminOrgFields = Collections.unmodifiableList(Arrays.asList("bizdept",
            "treeentryentity.producedept","billentry.producedept","productworkshop"));
    // 工作中心字段
    public static List<String> workCenterFields = Collections.unmodifiableList(Arrays.asList("treeentryentity.workcenter",
            "billentry.oprworkcenter","billentry.workcenter","billentry.workcenterid","sumentry.workcenter"));

    /**
     * 获取已被列入组织目录的主控组织，并且当前用户有权限的生产组织Id
     * @param accOrg
     * @param entityId
     * @return
     */
    @Deprecated
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrg, String entityId) {
        // 查询组织目录中的所有生产组织Id
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", accOrg, true);
        // When the directory lookup yields nothing, that result is handed back as it is and no
        // permission call is made, so callers receive whatever empty value the lookup produced.
        if( CadEmptyUtils.isEmpty(productOrgs) ) return productOrgs;

        // 当前用户有权限的组织id集合
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        // 当前用户id
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 产品id
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        // Asks for the user's permitted organizations for the "cal" application, the given entity
        // and a fixed permission item id; this deprecated overload passes no organization view
        // type, unlike the two newer overloads.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId,appInnerId, entityId,
                "47150e89000000ac");
        // 判断当前用户是否是所有组织的权限: false:否;
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        // 获取当前用户有权限的组织id
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        // With all-organization rights the allowed set is every "04" organization; otherwise only
        // permitted ids carrying that duty remain. If the user has neither, hasPermOrgIds stays
        // the empty list created above, so the retainAll below empties productOrgs.
        if( hasAllOrgPerm ){
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("04");
        }else{
            if( !CadEmptyUtils.isEmpty(allOrgIds) ){
                hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "04");
            }
        }
        // retainAll changes the list returned by getAllToOrg in place and keeps the directory's
        // order. Example: directory [1,2,3] and permitted [2,3,9] give [2,3].
        productOrgs.retainAll(hasPermOrgIds);
        return productOrgs;
    }

    /**
     * 获取已被列入组织目录的主控组织，并且当前用户有权限的生产组织Id
     * @param accOrg
     * @param entityId
     * @param appNum
     * @return
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrg, String entityId,String appNum) {
        // 查询组织目录中的所有生产组织Id
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", accOrg, true);
        // Same early exit as the deprecated overload: an empty directory result is returned
        // without any permission lookup.
        if( CadEmptyUtils.isEmpty(productOrgs) ) return productOrgs;

        // 当前用户有权限的组织id集合
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        // 当前用户id
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // An empty appNum falls back to "sca", so the permission check is made against that
        // application's id from AppMetadataCache.
        if (CadEmptyUtils.isEmpty(appNum)) {
            appNum = "sca";
        }
        String appInnerId = AppMetadataCache.getAppInfo(appNum).getId();
        // Unlike the deprecated overload, this call passes the "04" view type along with the same
        // fixed permission item id.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId,"04", appInnerId, entityId,
                "47150e89000000ac");
        // 判断当前用户是否是所有组织的权限: false:否;
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        // 获取当前用户有权限的组织id
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        // All-organization rights widen the allowed set to every "04" organization; a user with no
        // permitted ids leaves the allowed set empty.
        if( hasAllOrgPerm ){
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("04");
        }else{
            if( !CadEmptyUtils.isEmpty(allOrgIds) ){
                hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "04");
            }
        }
        // Intersects in place, keeping only directory organizations the user may see, in directory
        // order.
        productOrgs.retainAll(hasPermOrgIds);
        return productOrgs;
    }

    /**
     * 获取已被列入组织目录的主控组织，并且当前用户有权限的生产组织Id
     * @param accOrg
     * @param entityId
     * @param appNum
     * @return
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrg, String entityId, String perm, String appNum) {
        // 查询组织目录中的所有生产组织Id
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", accOrg, true);
        // Same flow as the three-argument overload; only the permission item id now comes from the
        // caller through perm.
        if( CadEmptyUtils.isEmpty(productOrgs) ) return productOrgs;

        // 当前用户有权限的组织id集合
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        // 当前用户id
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // An empty appNum again defaults to "sca" before its application id is read.
        if (CadEmptyUtils.isEmpty(appNum)) {
            appNum = "sca";
        }
        String appInnerId = AppMetadataCache.getAppInfo(appNum).getId();
        // The caller's perm value replaces the fixed permission item id used by the other
        // overloads.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "04", appInnerId, entityId,
                perm);
        // 判断当前用户是否是所有组织的权限: false:否;
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        // 获取当前用户有权限的组织id
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        // Chooses between every "04" organization and the duty-filtered permitted ids, exactly as
        // in the other overloads.
        if( hasAllOrgPerm ){
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("04");
        }else{
            if( !CadEmptyUtils.isEmpty(allOrgIds) ){
                hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "04");
            }
        }
        // The result is the directory list narrowed in place to the permitted ids.
        productOrgs.retainAll(hasPermOrgIds);
        return productOrgs;
    }

    /**
     * 获取已被列入组织目录的主控组织，并且当前用户有权限的库存组织和生产组织Id
     * @param accOrg
     * @return
     */
    public static List<Long> getUserHasPermOrgsByAccOrg(Long accOrg) {
        // 查询组织目录中的所有库存组织Id
        List<Long> invOrgs = getUserHasPermOrgs(accOrg,"05");
        // 查询组织目录中的所有生产组织Id
        List<Long> proOrgs = getUserHasPermOrgs(accOrg,"04");
        // removeAll followed by addAll merges the two lists without repeating shared ids: ids
        // present in both are dropped from the first list and re-added at the end with the second.
        // Example: invOrgs [1,2] and proOrgs [2,3] become [1,2,3].
        invOrgs.removeAll(proOrgs);
        invOrgs.addAll(proOrgs);
        return invOrgs;
    }

    /**
     *  获取当前用户有权限的专业组织Id
     * @param accOrg
     * @param type 组织类型
     * @return
     */
    public static List<Long> getUserHasPermOrgs(Long accOrg, String type) {
        // 查询组织目录中指定类型的所有组织Id
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", type, accOrg, true);
        // No organization of this type in the directory means an immediate return, skipping the
        // permission lookup.
        if( CadEmptyUtils.isEmpty(productOrgs) ) return productOrgs;
        // 当前用户有权限的组织id集合
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, type);
        // The fallback needs both lists empty: a user whose permitted organizations all lack this
        // type keeps an empty orgIds, so the retainAll below leaves nothing.
        if( CadEmptyUtils.isEmpty(permOrgIds)&&CadEmptyUtils.isEmpty(orgIds) ){
            // 没有分配此组织形态的组织，则默认所有组织拥有此权限
            orgIds = OrgUnitServiceHelper.getAllOrg(type);
        }
        // The directory list is narrowed in place to the allowed ids and returned.
        productOrgs.retainAll(orgIds);
        return productOrgs;
    }

    /**
     * 获取已被列入组织目录的主控组织和有生产组织属性的组织，并且当前用户有权限的生产组织
     * @param accOrg
     * @param entityId
     * @return
     */
    @Deprecated
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrg, String entityId){
        // Options are built from bos_org rows, so captions are the organization names and values
        // are their ids as strings.
        List<ComboItem> orgItems = new ArrayList<>();
        // 查询组织目录中的所有生产组织Id
        List<Long> userHasPermProOrgsByAccOrg = getUserHasPermProOrgsByAccOrg(accOrg,entityId);
        // The permitted id list becomes an "in" filter on bos_org, and only id and name are read
        // for each match.
        QFilter qfId = new QFilter("id","in", userHasPermProOrgsByAccOrg);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org","id,name",new QFilter[]{qfId});
        for(DynamicObject acctOrg:org){
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrg.getString("id"));
            // The contains check, which relies on ComboItem's equals, skips an item already
            // present before adding it.
            if(!orgItems.contains(item)){
                orgItems.add(item);
            }
        }
        // Order follows the query result rather than the permission list.
        return orgItems;
    }


    /**
     * 获取已被列入组织目录的主控组织和有生产组织属性的组织，并且当前用户有权限的生产组织
     * @param accOrg
     * @param entityId
     * @return
     */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrg, String entityId, String appNum){
        // Same as the deprecated overload, but the permitted ids come from the appNum-aware
        // permission lookup.
        List<ComboItem> orgItems = new ArrayList<>();
        // 查询组织目录中的所有生产组织Id
        List<Long> userHasPermProOrgsByAccOrg = getUserHasPermProOrgsByAccOrg(accOrg,entityId,appNum);
        // Filters bos_org by the permitted ids; an empty id list yields no options.
        QFilter qfId = new QFilter("id","in", userHasPermProOrgsByAccOrg);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org","id,name",new QFilter[]{qfId});
        for(DynamicObject acctOrg:org){
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrg.getString("id"));
            // An item already in the list, as judged by ComboItem's equals, is not added a second
            // time.
            if(!orgItems.contains(item)){
                orgItems.add(item);
            }
        }
        // Returns the options in query order, ready for a combo field.
        return orgItems;
    }

    /**
     * 通过组织视图类型查询当前用户有权限的组织Id
     * @param orgViewTyp
     * @return
     */
    public static List<Long> getHasPermOrgIdsByOrgViewType(String orgViewTyp) {
        // 当前用户有权限的组织id集合
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        // Keeps only the permitted organizations that carry the requested view type.
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, orgViewTyp);
        // Every organization of the type is treated as allowed only when the user has no permitted
        // organizations at all; permissions held only in other types give an empty result.
        if( CadEmptyUtils.isEmpty(permOrgIds)&&CadEmptyUtils.isEmpty(orgIds) ){
           // 没有分配此组织形态的组织，则默认所有组织拥有此权限
            orgIds = OrgUnitServiceHelper.getAllOrg(orgViewTyp);
        }
        // Unlike getUserHasPermOrgs, no directory intersection is applied, so the ids are not tied
        // to any accounting organization.
        return orgIds;
    }

    /**
     * 获取字段过滤条件下成本中心
     * @param userId 用户Id
     * @param accountOrgs 核算组织
     * @param costCenters 最终的成本中心
     * @param entity 实体名称
     * @param appNum
     * @return
     */
    public static List<Long> getCostCenterByDataRule(Long userId, List<Long> accountOrgs, Set<Long> costCenters, String entity, String appNum) {
        // A new list is built, so the caller's costCenters set is only read, never changed.
        List<Long> enableCostCenters = new ArrayList<>(10);
        // 数据规则：指定成本中心
        Set<Long> dyDataRuleCostCenterIds = getDyDataRuleCostCenter(userId, appNum,entity, "4730fc9f000003ae", accountOrgs);
        // 数据规则有指定成本中心时才过滤；否则直接返回全部成本中心
        if( !CadEmptyUtils.isEmpty(dyDataRuleCostCenterIds) ){
            // Keeps only the cost centers the data rule names, in the set's iteration order.
            // Example: costCenters {5,6,7} and rule ids {6,7,8} give 6 and 7.
            costCenters.forEach(
                    p ->{
                        if( dyDataRuleCostCenterIds.contains(p) ) enableCostCenters.add(p);
                    }
            );
        }else{
            // No rule ids means no restriction, so every passed cost center is returned; this also
            // covers the user lacking the specific permission, since the rule lookup then returns
            // an empty set.
            enableCostCenters.addAll(costCenters);
        }
        return enableCostCenters;
    }

    /**
     * 获取上报单和核算对象节点上设置的数据规则成本中心
     * @param userId 用户Id
     * @param entityName 实体对象
     * @param permItemId 控制维度
     * @param orgIds 核算组织
     * @return
     */
    public static Set<Long> getDyDataRuleCostCenter(Long userId, String appNum,String entityName, String permItemId, List<Long> orgIds) {
        // 当前实体指定属性的数据规则指定的成本中心
        Set<Long> dyDataRuleCostCenterIds = new HashSet<>(10);
        // Only a NumberFormatException is caught in this block; it is logged and the ids gathered
        // up to that point are returned.
        try{
            // 组织查看 数据规则[permItemId]
            QFilter dataRuleFilter = getDataRuleFiltersByImport(userId, appNum, entityName, permItemId, orgIds);
            // A null filter means no specific permission for the item, and the empty set tells
            // getCostCenterByDataRule to skip filtering.
            if( null == dataRuleFilter ) return dyDataRuleCostCenterIds;
            // The rule filter is applied to bos_costcentersourcemap and only the linked cost
            // center id is read, aliased costcenterid.
            DynamicObjectCollection dyDataRuleCostCenters = QueryServiceHelper.query("bos_costcentersourcemap", "costcenter.id costcenterid", new QFilter[]{dataRuleFilter});
            // Collecting into a set merges source map rows that point at the same cost center.
            dyDataRuleCostCenters.forEach(p -> dyDataRuleCostCenterIds.add(p.getLong("costcenterid")));
        } catch (NumberFormatException e) {
            // The message is logged at info level and the method carries on to return the set.
            logger.info("没有查询到数据规则中的成本中心"+e.getMessage());
        }
        return dyDataRuleCostCenterIds;
    }

    /**
     * 导入时获取数据规则过滤条件，无指定权限时返回null
     * @param userId 用户Id
     * @param appId 产品
     * @param entityNum 实体
     * @param permItemId 权限维度
     * @param orgIds 核算组织id
     * @return
     */
    public static QFilter getDataRuleFiltersByImport(Long userId,String appId,String entityNum,String permItemId,List<Long> orgIds){
        // Data rules are fetched only when the user holds the specific permission item for this
        // app and entity; otherwise null signals that no rule applies.
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(userId, appId, entityNum, permItemId);
        if (!hasPerm) {
            return null;
        } else {
            return getDataRuleFilters(userId, appId, entityNum, permItemId,orgIds);
        }
    }

    /**
     * 获取数据规则
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @param orgIds 核算组织id
     * @return
     */
    public static QFilter getDataRuleFilters(Long userId, String appId, String entityNum, String permItemId,List<Long> orgIds) {
        // The PermissionService is obtained from ServiceFactory on each call rather than kept in a
        // field.
        PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
        // The service result is passed straight back, so its outcome alone decides what
        // getDyDataRuleCostCenter does next.
        return permissionService.getDataRuleWithoutDim(userId, appId, entityNum, permItemId,orgIds);
    }

    /**
     * 配置方案跳转
     * @param pkIds
     * @param costEntryEntity
     * @param view
     */
    public static void seachConfig(Object[] pkIds, String costEntryEntity, IFormView view){
        // Only the selected rows whose collconfig is greater than 0 are read, so bills without a
        // configuration add no ids.
        QFilter filter = new QFilter("id", "in", pkIds);
        filter.and(new QFilter("collconfig", ">", 0L));
        DynamicObjectCollection rows = QueryServiceHelper.query(costEntryEntity, "collconfig",new QFilter[]{filter});
        // A set merges rows that share one configuration, so each configuration is listed once in
        // the target view.
        Set<Long> collConfigIds = new HashSet<>(16);
        rows.forEach(row -> collConfigIds.add(row.getLong("collconfig")));
        // With no configuration left, a tip is shown and no view is opened.
        if( CadEmptyUtils.isEmpty(collConfigIds)){
            view.showTipNotification(ResManager.loadKDString("当前所选归集单据的来源均为非按配置方案引入，不能联查配置单。", "ImportServiceHelper_0", "macc-cad-common"));
            return;
        }
        // 跳转界面
        SrcBillShowerUtils.showSearchUpBillOrList(view,"cad_costcollectconfig",new ArrayList<Long>(collConfigIds),null);
    }

    /**
     * 判断是否启用配置化提取
     * true 启用配置化；false 默认
     * @return  Boolean
     */
    public static Boolean isStartCollConfigScheme(){
        // Reads the single cad_bgparam row keyed StartCollConfigScheme.
        QFilter filter = new QFilter("key", "=", "StartCollConfigScheme");
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{filter});
        // A missing row means the configuration-based extraction is off.
        if(param ==null ) return Boolean.FALSE;
        // When the row exists, its value column decides the flag.
        return param.getBoolean("value");
    }

    /**
     * 获取成本归集配置方案
     * @param calOrgId 核算组织Id
     * @param costAccountId 成本账簿Id
     * @param calcDimensionIds 核算维度Ids
     * @param targetEntity 单据类型
     * @param appNum 当前核算组织对应产品标识
     * @return
     */
    public static List<DynamicObject> getCollConfigs(Long calOrgId, Long costAccountId, Set<Long> calcDimensionIds, String targetEntity, String appNum) {
        // Delegates with no output set and no method filter, so plans of every calculation method
        // are considered.
        return getCollConfigs(calOrgId, costAccountId, calcDimensionIds, targetEntity, appNum,null,null);
    }

    /**
     * 获取成本归集配置方案
     * @param calOrgId 核算组织Id
     * @param costAccountId 成本账簿Id
     * @param calcDimensionIds 核算维度Ids
     * @param targetEntity 单据类型
     * @param appNum 当前核算组织对应产品标识
     * @param allCollConfigIds 存储成本归集方案配置的主键id
     * @param bizTypes 获取方案的计算方法
     * @return
     */
    public static List<DynamicObject> getCollConfigs(Long calOrgId, Long costAccountId, Set<Long> calcDimensionIds, String targetEntity, String appNum,Set<Long> allCollConfigIds,Set<String> bizTypes) {
        // Restricts cad_costconfigplan rows to this target bill and the given calculation
        // dimensions before the organization hierarchy is walked.
        QFilter planFilter = new QFilter("costbill","=",targetEntity);
        planFilter.and(new QFilter("costcalcdimension","in",calcDimensionIds));
        // bizTypes narrows plans by calmethod only when it is non-empty; null or empty keeps every
        // method.
        if ( !CadEmptyUtils.isEmpty(bizTypes) ){
            planFilter.and(new QFilter("calmethod","in",bizTypes));
        }
        // configPlanIds holds, per bill@method@dimension key, the plan of the nearest organization
        // in the hierarchy.
        Set<Long> configPlanIds = getConfigPlanIds(calOrgId, costAccountId, targetEntity, appNum,planFilter);
        QFilter idFilter = new QFilter("id", "in", configPlanIds);
        // Each plan is expanded to its configinfoentity entries, giving one row per usage status
        // and configuration pair.
        DynamicObjectCollection collConfigSchemes  = QueryServiceHelper.query("cad_costconfigplan", "configinfoentity.usestatus usestatus,configinfoentity.costconfig costconfig", new QFilter[]{idFilter});
        // No entries gives null rather than an empty list, so callers must test for null.
        if ( CadEmptyUtils.isEmpty(collConfigSchemes) ){
            return null;
        }

        Set<Long> collConfigIds = new HashSet<Long>(16);
        for (DynamicObject collConfig : collConfigSchemes){
            Long costconfig = collConfig.getLong("costconfig");
            // Only entries whose usestatus is "1" are loaded, while allCollConfigIds, when given,
            // receives every referenced configuration whatever its status.
            if ("1".equals(collConfig.getString("usestatus"))){
                collConfigIds.add(costconfig);
            }
            if(null != allCollConfigIds) {
                allCollConfigIds.add(costconfig);
            }
        }
        final QFilter filter1 = new QFilter("id", "in", collConfigIds);
        // Loads full configuration objects, including the fieldmapentity, costruleinfoentity and
        // filter_tag data that the mapping and filter builders below read.
        DynamicObject[] collConfigs = BusinessDataServiceHelper.load("cad_costcollectconfig",
                "id,org,number,costbill,sourcebill,calmethod,costcalcdimension,costaccount,accountbook,accountviews,assgrp,assgrpcondition,srcdatatype,expenseitemamt,"
                        +"plugin,fieldmapentity.costfield,fieldmapentity.selectvalue,fieldmapentity.formuladesc,fieldmapentity.formula,fieldmapentity.sourcedata,fieldmapentity.sourcefield,"
                        +"filter_tag,costruleinfoentity.costobjfield,costruleinfoentity.srcbillfield,costruleinfoentity.parsefield,autogenerateobj,matchcostobj,modifytime,appnum,costdriver,ismergesource,"
                        +"workactivity,materialgroupstd", new QFilter[]{filter1});
        // A null load result is passed on as null; otherwise the array is wrapped as a fixed-size
        // list.
        return collConfigs == null ? null : Arrays.asList(collConfigs);
    }

    /**
     * 获取成本归集配置方案
     * @param calOrgId 核算组织Id
     * @param costAccountId 成本账簿Id
     * @param calcDimensionIds 核算维度Ids
     * @param targetEntity 单据类型
     * @param appNum 当前核算组织对应产品标识
     * @param allCollConfigIds 存储成本归集方案配置的主键id
     * @return
     */
    public static List<DynamicObject> getCollConfigs(Long calOrgId, Long costAccountId, Set<String> calcMethodTypes, Set<Long> calcDimensionIds, String targetEntity, String appNum,Set<Long> allCollConfigIds) {
        // Unlike the other overload, the calculation method filter is not part of the hierarchy
        // walk but is applied to the plan id query below, and it is added even when
        // calcMethodTypes is empty.
        QFilter planFilter = new QFilter("costbill","=",targetEntity);
        planFilter.and(new QFilter("costcalcdimension","in",calcDimensionIds));
        // The hierarchy walk therefore sees plans of every method for this bill and these
        // dimensions.
        Set<Long> configPlanIds = getConfigPlanIds(calOrgId, costAccountId, targetEntity, appNum, planFilter);
        QFilter idFilter = new QFilter("id", "in", configPlanIds);
        // The calcmethod condition is joined to the id condition, so only chosen plans with a
        // listed method are read.
        idFilter.and(new QFilter("calmethod","in",calcMethodTypes));
        DynamicObjectCollection collConfigSchemes  = QueryServiceHelper.query("cad_costconfigplan", "configinfoentity.usestatus usestatus,configinfoentity.costconfig costconfig", new QFilter[]{idFilter});
        // No matching entries gives null, as in the other overload.
        if ( CadEmptyUtils.isEmpty(collConfigSchemes) ){
            return null;
        }

        Set<Long> collConfigIds = new HashSet<Long>(16);
        for (DynamicObject collConfig : collConfigSchemes){
            Long costconfig = collConfig.getLong("costconfig");
            // Only entries with usestatus "1" are loaded; allCollConfigIds, when given, collects
            // every referenced configuration.
            if ("1".equals(collConfig.getString("usestatus"))){
                collConfigIds.add(costconfig);
            }
            if(null != allCollConfigIds) {
                allCollConfigIds.add(costconfig);
            }
        }

        final QFilter filter2 = new QFilter("id", "in", collConfigIds);

        // This overload loads fewer fields, leaving out costaccount, accountbook, accountviews,
        // assgrp, assgrpcondition, srcdatatype and expenseitemamt.
        DynamicObject[] collConfigs = BusinessDataServiceHelper.load("cad_costcollectconfig",
                "id,org,number,costbill,sourcebill,calmethod,costcalcdimension,plugin,fieldmapentity.costfield,fieldmapentity.selectvalue,fieldmapentity.formuladesc,fieldmapentity.formula,fieldmapentity.sourcedata,"
                        +"fieldmapentity.sourcefield,filter_tag,costruleinfoentity.costobjfield,costruleinfoentity.srcbillfield,costruleinfoentity.parsefield,autogenerateobj,matchcostobj,modifytime,appnum,"
                        +"costdriver,ismergesource,workactivity,materialgroupstd", new QFilter[]{filter2});
        // A null load gives null; otherwise the array is wrapped as a fixed-size list.
        return collConfigs == null ? null : Arrays.asList(collConfigs);
    }

    /**
     * 获取当前核算组织Id及其所有上级组织的配置方案
     * @param calOrgId 当前核算组织id
     * @param costAccountId 成本账簿id
     * @param targetEntity
     * @param appNum
     * @param qFilter
     * @return
     */
    public static Set<Long> getConfigPlanIds(Long calOrgId, Long costAccountId, String targetEntity, String appNum, QFilter qFilter){
        // result collects one single-entry map per chosen plan, keyed by bill@method@dimension
        // with the plan id as value.
        List<Map<String, Long>> result = new ArrayList<>(20);
        // Groups those single-entry maps by owning organization so each level of the hierarchy can
        // be consulted in turn.
        Map<Long, List<Map<String, Long>>> orgCollConfigMap = new HashMap<>(16);
        // 获取当前核算组织Id所有上级组织
        List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("10",calOrgId);
        logger.info("【getConfigPlanIds】获取当前核算组织的所有上级组织,当前组织==>{},上级组织==>{}",calOrgId,superiorOrgs);
        // The accounting organization is added to its superiors so one query covers every level;
        // this changes the list returned by getAllSuperiorOrgs.
        superiorOrgs.add(calOrgId);
        QFilter filter = new QFilter("org", "in", superiorOrgs);
        // Plans are limited to the current application number.
        filter.and("appnum","=",appNum);
        if( qFilter != null ){
            filter.and(qFilter);
        }
        DynamicObjectCollection collConfigSchemes = null;
        // With a cost account, plans bound to that account are tried first.
        if( !CadEmptyUtils.isEmpty(costAccountId) ){
            // 优先成本账簿维度
            QFilter costAccountQFilter = new QFilter("costaccount","=",costAccountId);
            collConfigSchemes = QueryServiceHelper.query("cad_costconfigplan", "id,org,costbill,calmethod,costcalcdimension", new QFilter[]{ filter,costAccountQFilter});
        }
        // If nothing matched or no account was given, the query is rerun without the account
        // condition; for the four listed targets the rerun accepts only plans whose costaccount is
        // 0, while other targets accept any account.
        if( CadEmptyUtils.isEmpty(collConfigSchemes) ){
            if ("aca_matalloc".equals(targetEntity) || "cad_mfgfeebill".equals(targetEntity) || "sca_diycostdriver".equals(targetEntity)||"cad_planresource".equals(targetEntity)) {
                filter.and("costaccount","=",0L);
            }
            collConfigSchemes = QueryServiceHelper.query("cad_costconfigplan", "id,org,costbill,calmethod,costcalcdimension", new QFilter[]{ filter});
        }
        // Returns null only if the query itself returned null.
        if ( null == collConfigSchemes) return null;
        collConfigSchemes.forEach(
                collConfigScheme -> {
                    Map<String, Long> map1 = new HashMap<>(16);
                    // key由（单据类型+计算方法+核算维度）组成
                    String key = collConfigScheme.getString("costbill")+"@"+collConfigScheme.getString("calmethod")+"@"+collConfigScheme.getLong("costcalcdimension");
                    map1.put(key, collConfigScheme.getLong("id"));
                    // Each plan becomes its own single-entry map appended to its organization's
                    // list.
                    orgCollConfigMap.computeIfAbsent(collConfigScheme.getLong("org"), p -> new ArrayList<>()).add(map1);
                }
        );
        // The accounting organization's own plans go in first, so they win over any superior plan
        // with the same key.
        List<Map<String, Long>> maps = orgCollConfigMap.get(calOrgId);
        if ( null != maps) {
            result.addAll(maps);
        }
        // 获取当前核算组织的直接上级组织(10:组织目录)
        Long upOrgId = OrgUnitServiceHelper.getDirectSuperiorOrg("10", Collections.singletonList(calOrgId)).values().iterator().next();
        // A missing superior id skips the climb, leaving only the organization's own plans.
        if ( !CadEmptyUtils.isEmpty(upOrgId)) {
            // 遍历上级，依次获取上级的配置方案
            recursionGetPlan(upOrgId, result, orgCollConfigMap, 1);
        }

        // Null, not an empty set, signals that no plan applies.
        if(CadEmptyUtils.isEmpty(result)) {
            return null;
        }
        // Flattens the chosen maps to their plan ids; each map holds exactly one entry, so this
        // yields one id per chosen plan.
        Set<Long> resultIds=new HashSet<>(20);
        for (Map<String, Long> map: result){
            for(Map.Entry<String, Long> entry:map.entrySet()){
                resultIds.add(entry.getValue());
            }
        }
        return resultIds;
    }

    /**
     * 获取上级成本归集配置方案
     * @param id 上级组织Id
     * @param result 当前组织所有组织方案
     * @param orgCollConfigMap 上级组织集合
     * @param count 递归次数，最多30次
     */
    private static void recursionGetPlan(Long id, List<Map<String, Long>> result, Map<Long, List<Map<String, Long>>> orgCollConfigMap,int count) {
        // Plans owned by the organization at this level, or null if it owns none.
        List<Map<String, Long>> list = orgCollConfigMap.get(id);
        if (list != null) {
            for (Map<String, Long> map : list) {
                // flag stays true until a plan with the same key is found already in result.
                boolean flag = true;
                String parentKey="";
                // Each map holds one entry, so this loop just reads its key.
                for(Map.Entry<String, Long> entry:map.entrySet()){
                    parentKey = entry.getKey();
                }
                // Compares with every plan chosen so far, including those added at lower levels,
                // so the nearest level wins. Example: the accounting org has key K with plan 11
                // and its parent has K with plan 21 and L with plan 22; result ends with K to 11
                // and L to 22.
                for (Map<String, Long> curreyMap : result) {
                    String curreyKey="";
                    for(Map.Entry<String,Long> entry : curreyMap.entrySet()){
                        curreyKey = entry.getKey();
                    }
                    if(parentKey.equals(curreyKey)){
                        flag = false;
                        break;
                    }
                }
                // A key not seen yet adds the superior's plan to the result.
                if(flag){
                    result.add(map);
                }
            }
        }
        // The climb stops after 30 levels even if a higher superior exists, and the limit is
        // logged.
        if(count == 30){
            logger.info("成本归集配置方案递归次数已达到最大值 ==>{}",count);
            return;
        }
        // 获取直接上级组织(10:组织目录)，下级已有相同key的方案不再取上级的
        Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg("10", Collections.singletonList(id));
        if (!CadEmptyUtils.isEmpty(directSuperiorOrg)) {
            // 上级的上级组织
            Long upOrgId = directSuperiorOrg.values().iterator().next();
            // Recurses one level up with the count raised by one.
            recursionGetPlan(upOrgId, result,orgCollConfigMap,count + 1);
        }
    }

    /**
     * 判断cad_sysparam中是否已存在核算组织的参数数据
     * @return 存在返回true，否则返回false
     */
    public static Boolean isOldUserForSysParamBizRange() {
        // True as soon as any cad_sysparam row carries an accounting organization greater than 0;
        // costcenter and appnum are not checked.
        QFilter filter = new QFilter("accountorg", ">", 0L);
        return QueryServiceHelper.exists("cad_sysparam",new QFilter[]{filter});
    }

    /**
     * 返回成本中心下的业务单元范围
     * @param accountOrg 核算组织
     * @param costCenters 成本中心
     * @param billRange 业务单元标识
     * @param appNum 产品标识
     * @return
     */
    public static Map<String, List<Long>> getInnerSys(Long accountOrg, List<Long> costCenters, String billRange, String appNum, CollectReport collectReport) {
        // Works on a copy so the caller's list is untouched; after the first loop the copy holds
        // only cost centers without a row of their own.
        List<Long> costCentersCopy = Lists.newArrayList(costCenters);
        // 定义用于存储返回数据的Map
        Map<String, List<Long>> billCostCentersMap = Maps.newHashMapWithExpectedSize(8);
        // 定义成本中心控制业务单元范围的map
        Map<Long,String> ccRangeMap = Maps.newHashMapWithExpectedSize(8);

        // 查询相关参数
        List<QFilter> filters = new ArrayList<>();
        // orgQf is built even when accountOrg is empty; it joins the first query only for a
        // non-empty accountOrg but is always used in the default-row query.
        QFilter orgQf = new QFilter("accountorg", "=", accountOrg);
        if (!CadEmptyUtils.isEmpty(accountOrg)) {
            // 核算组织
            filters.add(orgQf);
        }
        // The cost-center condition is added only when cost centers were passed; otherwise every
        // cost-center row of the organization is read.
        if (!CadEmptyUtils.isEmpty(costCentersCopy)) {
            // 成本中心
            filters.add(new QFilter("costcenter", "in", costCentersCopy));
        }
        // 产品标识
        filters.add(new QFilter("appnum", "=", appNum));
        // 获取核算组织下成本中心的参数设置
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costcenter,"+billRange, filters.toArray(new QFilter[0]));
        //  获取核算组织下默认参数设置
        filters.clear();
        // filters is reused for the organization default row, where costcenter 0 marks the setting
        // for cost centers without their own row.
        filters.add(orgQf);
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("costcenter", "=", 0L));
        // queryOne returns a single default row for the organization and app, or null when none
        // exists.
        DynamicObject orgSysParam = QueryServiceHelper.queryOne("cad_sysparam", "costcenter,"+billRange, filters.toArray(new QFilter[0]));

        // A fresh code-to-entity map is built for this call.
        Map<String, String> billRangeMap = getBillRangeMap();
        // 处理核算组织+成本中心下参数
        if (sysParams != null && sysParams.size() > 0) {
            // Each cost-center row is handled on its own; billRange names the cad_sysparam column
            // read, so the same code serves any range column.
            for(DynamicObject sysParam : sysParams){
                String completeCollectRange = sysParam.getString(billRange);
                long costCenter = sysParam.getLong("costcenter");
                // The range is a comma-separated list of codes such as SCGD or PRO_GET.
                if (StringUtils.isNotBlank(completeCollectRange)) {
                    // 范围不为空
                    ccRangeMap.put(costCenter,completeCollectRange);
                    // Example: "SCGD,PRO_GET" for cost center 5 adds 5 under pom_mftorder,
                    // im_mdc_mftproorder, im_mdc_mftreturnorder and im_mdc_mftfeedorder.
                    String[] ranges = completeCollectRange.split(",");
                    for (String range : ranges) {
                        // Codes missing from billRangeMap are skipped without any entry.
                        if (billRangeMap.containsKey(range)) {
                            billCostCentersMap.computeIfAbsent(billRangeMap.get(range), cc -> new ArrayList<>()).add(costCenter);
                            // Some codes add further entities beyond their own mapping, as the
                            // comments below list.
                            if ("WIPCOMPELETE".equals(range)) {
                                // 完工入库类型，追加im_mdc_mftreturnbill的范围
                                billCostCentersMap.computeIfAbsent("im_mdc_mftreturnbill", cc -> new ArrayList<>()).add(costCenter);
                            } else if ("PRO_GET".equals(range)) {
                                // 领料/退料类型分别追加生产退料单、生产补料单
                                billCostCentersMap.computeIfAbsent("im_mdc_mftreturnorder", cc -> new ArrayList<>()).add(costCenter);
                                billCostCentersMap.computeIfAbsent("im_mdc_mftfeedorder", cc -> new ArrayList<>()).add(costCenter);
                            } else if ("WLL".equals(range)) {
                                // 领料/退料类型分别追加委外退料单、委外补料单
                                billCostCentersMap.computeIfAbsent("im_mdc_omreturnbill", cc -> new ArrayList<>()).add(costCenter);
                                billCostCentersMap.computeIfAbsent("im_mdc_omfeedbill", cc -> new ArrayList<>()).add(costCenter);
                            } else if ("CBTZ".equals(range)) {
                                // 成本调整类型分别追加成本调整表
                                billCostCentersMap.computeIfAbsent("cal_costadjust_subentity", cc -> new ArrayList<>()).add(costCenter);
                            }
                        }
                    }
                    // With a primitive long this boxes to Long and calls remove(Object), removing
                    // the value rather than an index, so the cost center is kept out of the
                    // default handling below.
                    costCentersCopy.remove(costCenter);

                }else{
                    // A blank range is still recorded for the cost center in ccRangeMap.
                    ccRangeMap.put(costCenter,completeCollectRange);
                    billCostCentersMap.computeIfAbsent(billRangeMap.get(completeCollectRange), cc -> new ArrayList<>()).add(costCenter);
                    // The cost center is removed from the copy so the organization default does
                    // not override its own blank row.
                    costCentersCopy.remove(costCenter);
                }
            }

            // Cost centers left in the copy had no row of their own and take the organization
            // default when one exists; without it they get no entity and no ccRangeMap entry.
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                // 对于没有成本中心设置的，使用核算组织下默认参数设置
                String completeCollectRange = orgSysParam.getString(billRange);
                // A non-blank default is split into codes and applied to every remaining cost
                // center at once.
                if (StringUtils.isNotBlank(completeCollectRange)) {
                    // 范围不为空
                    String[] ranges = completeCollectRange.split(",");
                    for (String range : ranges) {
                        if (billRangeMap.containsKey(range)) {
                            // addAll files every remaining cost center under the code's entity in
                            // one step.
                            billCostCentersMap.computeIfAbsent(billRangeMap.get(range), cc -> new ArrayList<>()).addAll(costCentersCopy);
                            if ("WIPCOMPELETE".equals( range ))
                            {
                                // 完工入库类型，追加im_mdc_mftreturnbill的范围
                                billCostCentersMap.computeIfAbsent("im_mdc_mftreturnbill", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            
                            }
                            else if ("PRO_GET".equals( range ))
                            {
                                // 领料/退料类型分别追加生产退料单、生产补料单
                                billCostCentersMap.computeIfAbsent("im_mdc_mftreturnorder", cc -> new ArrayList<>()).addAll(costCentersCopy);
                                billCostCentersMap.computeIfAbsent("im_mdc_mftfeedorder", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }
                            else if ("WLL".equals( range ))
                            {
                                // 领料/退料类型分别追加委外退料单、委外补料单
                                billCostCentersMap.computeIfAbsent("im_mdc_omreturnbill", cc -> new ArrayList<>()).addAll(costCentersCopy);
                                billCostCentersMap.computeIfAbsent("im_mdc_omfeedbill", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }
                            else if ("CBTZ".equals( range ))
                            {
                                // 成本调整类型分别追加成本调整表
                                billCostCentersMap.computeIfAbsent("cal_costadjust_subentity", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }
                        }
                    }
                    // Each defaulted cost center gets the default range string in ccRangeMap.
                    for( Long costCenter:costCentersCopy){
                        ccRangeMap.put(costCenter,completeCollectRange);
                    }
                }else{
                    // A blank default still records the blank value for each remaining cost
                    // center.
                    for( Long costCenter:costCentersCopy){
                        ccRangeMap.put(costCenter,completeCollectRange);
                    }
                }
            }
        } else {
            // With no cost-center rows at all, every passed cost center takes the organization
            // default, handled like the branch above.
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                // 如果没有具体的成本中心设置，使用核算组织下默认参数设置
                String completeCollectRange = orgSysParam.getString(billRange);
               
                // The default range is split into codes in the same way as the per-cost-center
                // settings.
                if (StringUtils.isNotBlank(completeCollectRange)) {
                    // 范围不为空
                    String[] ranges = completeCollectRange.split(",");
                    for (String range : ranges) {
                        if (billRangeMap.containsKey(range)) {
                            // All passed cost centers are filed under the code's entity together.
                            billCostCentersMap.computeIfAbsent(billRangeMap.get(range), cc -> new ArrayList<>()).addAll(costCentersCopy);
                            if ("WIPCOMPELETE".equals( range ))
                            {
                                // 完工入库类型，追加im_mdc_mftreturnbill的范围
                                billCostCentersMap.computeIfAbsent("im_mdc_mftreturnbill", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            
                            }
                            else if ("PRO_GET".equals( range ))
                            {
                                // 领料/退料类型分别追加生产退料单、生产补料单
                                billCostCentersMap.computeIfAbsent("im_mdc_mftreturnorder", cc -> new ArrayList<>()).addAll(costCentersCopy);
                                billCostCentersMap.computeIfAbsent("im_mdc_mftfeedorder", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }
                            else if ("WLL".equals( range ))
                            {
                                // 领料/退料类型分别追加委外退料单、委外补料单
                                billCostCentersMap.computeIfAbsent("im_mdc_omreturnbill", cc -> new ArrayList<>()).addAll(costCentersCopy);
                                billCostCentersMap.computeIfAbsent("im_mdc_omfeedbill", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }
                            else if ("CBTZ".equals( range ))
                            {
                                // 成本调整类型分别追加成本调整表
                                billCostCentersMap.computeIfAbsent("cal_costadjust_subentity", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }
                        }
                    }
                    // Each cost center gets the default range string in ccRangeMap.
                    for( Long costCenter:costCentersCopy){
                        ccRangeMap.put(costCenter,completeCollectRange);
                    }
                }else{
                    billCostCentersMap.computeIfAbsent(billRangeMap.get(completeCollectRange), cc -> new ArrayList<>()).addAll(costCentersCopy);
                    // A blank default is still recorded for every passed cost center.
                    for( Long costCenter:costCentersCopy){
                        ccRangeMap.put(costCenter,completeCollectRange);
                    }
                }
            }
        }
        // The ranges are merged into the report's map; an entry already there for the same cost
        // center is overwritten.
        collectReport.getCcRangeMap().putAll(ccRangeMap);
        // Keys are source entity names; the same cost center can appear under several entities.
        return billCostCentersMap;
    }

    /**
     * Maps each range code stored in cad_sysparam to the source entity it admits; getInnerSys adds
     * further entities for some codes.
     */
    private static Map< String, String > getBillRangeMap()
    {
        // 初始化单据类型和实体名称的映射
        Map< String, String > billRangeMap = new HashMap<>(16);
        // Order and outsourcing order codes map to their order entities.
        billRangeMap.put("SCGD", "pom_mftorder");
        billRangeMap.put("WWGD", "om_mftorder");
        billRangeMap.put("WGRK", "cad_factnedoutputbill");
        billRangeMap.put("WIPCOMPELETE", "im_mdc_mftmanuinbill");
        billRangeMap.put("PRODUCTCOMPELETE", "im_productinbill");
        billRangeMap.put("WWGRK", "im_mdc_omcmplinbill");
        billRangeMap.put("PROCESSREPORT", "sfc_processreportbill");
        billRangeMap.put("PROCESSADJUST", "sfc_reportresource_adjust");
        // 移动工序汇报、厂内委外工序汇报分别适配
        billRangeMap.put("MFTORDERREPORT", "pom_mftorderreport");
        billRangeMap.put("WGXHB", "om_processreport");
        // 消耗执行单据，适配成本中心的业务单元范围
        billRangeMap.put("PRO_GET", "im_mdc_mftproorder");
        billRangeMap.put("GET_OUTSTORAGE", "im_materialreqoutbill");
        //委外领退料适配成本中心的业务单元范围
        billRangeMap.put("WLL","im_mdc_omoutbill");
        //获取成本调整
        billRangeMap.put("CBTZ","cal_costadjust_subentity");
        // A new HashMap is returned on each call, so changes by a caller do not carry over.
        return billRangeMap;
    }

    public static Boolean isStartMatAllocSubEntry() {
        // Reads the cad_bgparam row keyed isStartMatAllocSubEntry through loadSingleFromCache
        // rather than a direct query.
        QFilter filter = new QFilter("key", "=", "isStartMatAllocSubEntry");
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("cad_bgparam", "value", new QFilter[]{filter});
        // A missing row means false; otherwise the value column decides.
        if(param ==null ) return Boolean.FALSE;
        return param.getBoolean("value");
    }

    /**
     * 通过物料发布价格服务来获取物料价格信息
     * @param params 存放着需取价的物料、生产组织、业务日期、发布类型、物料计价方式
     * @param org 核算组织Id
     * @param costAccount 成本账簿Id
     * @param dataFrom 数据类型
     * @return
     */
    public static Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, final Long org, Long costAccount, final String dataFrom) {
        // Calls the MatCostInfoPriceService business service by name with "sca" as the last
        // argument whatever the caller's app, and casts the untyped result to the price map.
        Map<String, List<Map<String, Object>>> result =(Map<String, List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService("macc", "cad", "MatCostInfoPriceService",
                "getMatCost",new Object[]{params, org, costAccount, dataFrom,"sca"});
        return result;
    }

    /**
     * 获取来源单据的过滤条件（含时间范围）
     * @param calOrgId 当前核算组织
     * @param costCenterIds 成本中心字段们获取到的 成本中心Ids
     * @param manuOrgIds 生产组织 Id
     * @param config 当前配置方案对象
     * @param collConfigFilterMap 配置方案Id和配置方案过滤条件,即表单上填写的过滤条件
     * @param fieldMappingMap 配置方案字段映射
     * @param selectValueMappingMap 配置方案字段取值方式
     * @param costCentersourceTypeDataMap 存放成本中心与来源单据映射
     * @param mftOrderEntryIds 生产订单分录Ids
     * @param collectParamMap 成本归集通用参数
     * @param costAccountId 当前成本账簿
     * @param period 当前成本期间
     * @param appNum 当前核算组织对应的产品标识
     * @param configProEntryIdWorkCenterMap 记录当配置方案单据是生产订单时，工作中心对应条数的分录id键值对
     * @return
     */
    public static List<QFilter> getSrcQFilters(Long calOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, DynamicObject config,
                                               Map<Long, List<QFilter>> collConfigFilterMap, final Map<String, String> fieldMappingMap,
                                               final Map<String, String> selectValueMappingMap, final Map<String, Set<Long>> costCentersourceTypeDataMap,
                                               List<Long> mftOrderEntryIds, final Map<String, Object> collectParamMap, Long costAccountId,Long period,String appNum,
                                               Map<DynamicObject, Map<Long, Long>> configProEntryIdWorkCenterMap, CollectReport collectReport) {
        // 获取不含时间范围的过滤条件
        List<QFilter> collConfigFilter = getSrcQFiltersForNoTime(calOrgId, costCenterIds, manuOrgIds,
                config, collConfigFilterMap, fieldMappingMap, selectValueMappingMap,
                costCentersourceTypeDataMap, mftOrderEntryIds, costAccountId, period, appNum, configProEntryIdWorkCenterMap,collectReport,null);
        // The filters from getSrcQFiltersForNoTime are the base; the later steps only append date
        // conditions to that list.
        String targetEntity = config.getString("costbill.id");
        // cad_planresource gets no date condition at all.
        if ("cad_planresource".equals(targetEntity)) {
            return collConfigFilter;
        }
        // 计划产量、作业量归集、物料分量按业务日期，其余按记账日期
        String timeField;
        // Example: target cad_mfgfeebill takes the source field mapped to bookdate, while
        // aca_matalloc takes the one mapped to bizdate.
        if (!"cad_plannedoutputbill".equals(targetEntity) && !"sca_workqtycollec".equals(targetEntity)
                && !"aca_matalloc".equals(targetEntity)) {
            timeField = fieldMappingMap.get("bookdate");
        } else {
            timeField = fieldMappingMap.get("bizdate");
        }
        // Without a mapped date field no date condition can be built, so the base filters are
        // returned.
        if (CadEmptyUtils.isEmpty(timeField)) {
            return collConfigFilter;
        }
        // Cost objects from production or outsourcing orders with given entry ids are returned
        // without a date condition; the entry-id filter alone limits them.
        if ("cad_costobject".equals(targetEntity) && !CadEmptyUtils.isEmpty(mftOrderEntryIds)
                && ("pom_mftorder".equals(config.getDynamicObject("sourcebill").getString("number"))
                || "om_mftorder".equals(config.getDynamicObject("sourcebill").getString("number")))) {
            return collConfigFilter;
        }
        // 制造费用按当前期间的起止日期过滤
        if( "cad_mfgfeebill".equals(targetEntity) ){
            // 获取当前期间
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            // A missing current period is looked up as id 0.
            Set<Long> periodIds = new HashSet<Long>(2);
            periodIds.add(currentPeriod == null ? 0 : currentPeriod.getLong("id"));
            Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(periodIds);
            // When the period dates resolve, rows must fall between begindate and enddate, both
            // inclusive; otherwise no date condition is added.
            if( !CadEmptyUtils.isEmpty(dateByPeriod) ){
                QFilter timeQFilter = new QFilter(timeField, ">=", dateByPeriod.get("begindate"));
                timeQFilter.and(new QFilter(timeField, "<=", dateByPeriod.get("enddate")));
                collConfigFilter.add(timeQFilter);
            }
        } else if( "cad_plannedoutputbill".equals(targetEntity) && ("pom_mftorder".equals(config.getDynamicObject("sourcebill").getString("number")) ||
                "om_mftorder".equals(config.getDynamicObject("sourcebill").getString("number"))) ) {
            // 1.获取系统参数中的引入范围日期
            List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(calOrgId, appNum);
            // 2.获取系统范围配置，时间过滤条件
            final QFilter importTimeScopeFilter = SysParamHelper.getImportTimeScope(calOrgId, timeField, appNum,collectReport);
            // 3.分录的关闭结账日期在引入范围日期内
            QFilter importScopeDateFilter = getImportScopeDateFilter(importScopeDate, "treeentryentity.closebookdate");
            // Planned output from orders passes when it is inside the system time scope or when
            // its entry's close date falls within the import scope dates; or changes
            // importTimeScopeFilter itself.
            importTimeScopeFilter.or(importScopeDateFilter);
            collConfigFilter.add(importTimeScopeFilter);
        }else{
            // 拿到系统参数范围的时间过滤条件
            final QFilter importTimeScopeFilter = SysParamHelper.getImportTimeScope(calOrgId, timeField,appNum,collectReport);
            // Other targets take the system time scope for the chosen date field.
            collConfigFilter.add(importTimeScopeFilter);
        }
        // Explicit startDate and endDate in the collect parameters add a further inclusive range
        // on the same field, but only when no production order entries were passed.
        if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null
                && collectParamMap.get("endDate") != null && CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            // 按归集参数的开始时间和结束时间过滤
            QFilter collectTimeQFilter = new QFilter(timeField, ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter(timeField, "<=", collectParamMap.get("endDate")));
            collConfigFilter.add(collectTimeQFilter);
        }
        // Returns the base filters with any date conditions appended.
        return collConfigFilter;
    }

    /**
     * 获取方案中对应的字段的无时间范围限制的过滤条件
     * @param calOrgId 当前核算组织
     * @param costCenterIds 成本中心字段们获取到的 成本中心Ids
     * @param manuOrgIds 生产组织 Id
     * @param config 当前配置方案对象
     * @param collConfigFilterMap 配置方案Id和配置方案表单上所维护的过滤条件
     * @param fieldMappingMap 配置方案字段映射
     * @param selectValueMappingMap 配置方案字段取值方式
     * @param costCentersourceTypeDataMap 不同字段类型数据:key 对应 mpdm_workcentre，bos_adminorg等
     * @param mftOrderEntryIds 生产订单分录ID
     * @param costAccountId 当前成本账簿
     * @param period 当前成本期间
     * @param appNum 当前核算组织对应的产品标识
     * @param configProEntryIdWorkCenterMap 记录当配置方案单据是生产订单时，工作中心对应条数的分录id键值对
     * @param collectReport 记录归集报告
     * @param dsEntryIds 生产订单分录ID
     * @return
     */
    public static List<QFilter> getSrcQFiltersForNoTime(Long calOrgId, List<Long> costCenterIds, List<Long> manuOrgIds,
                                                        DynamicObject config, Map<Long, List<QFilter>> collConfigFilterMap,
                                                        Map<String, String> fieldMappingMap, Map<String, String> selectValueMappingMap,
                                                        Map<String, Set<Long>> costCentersourceTypeDataMap, List<Long> mftOrderEntryIds,
                                                        Long costAccountId,Long period,String appNum, Map<DynamicObject,Map<Long, Long>> configProEntryIdWorkCenterMap,CollectReport collectReport,
                                                        Set<Long> dsEntryIds) {
        // filters is what the early returns hand back; the normal path returns collConfigFilter
        // instead.
        List<QFilter> filters = new ArrayList<>(10);
        // "1" != 1 is a condition no row can meet, so a list holding only speFilter makes the
        // source query select nothing.
        QFilter speFilter = new QFilter("1","!=",1);
        // Without a configuration the result is that single impossible filter.
        if( config==null ){
            filters.add(speFilter);
            return filters;
        }
        Long configId = config.getLong("id");
        String targetBillEntity = config.getString("costbill.id");
        String sourceBillEntity = config.getString("sourcebill.id");
        // manuOrgField defaults to an empty string, which later turns off the manufacturing-org
        // condition.
        String manuOrgField = fieldMappingMap.getOrDefault("manuorg","");
        String costCenterField = fieldMappingMap.get("costcenter");
        //判断是否制造费用从凭证按辅助核算提取,这样的不加成本中心过滤.
        boolean vouCherAssgrp="cad_mfgfeebill".equals(targetBillEntity)&&"gl_voucher".equals(sourceBillEntity)&&"entries.assgrp".equals(costCenterField);
        // The stored filters are copied so appending here never changes the list held in
        // collConfigFilterMap.
        List<QFilter> storedConfigFilter = collConfigFilterMap.get(configId) == null ? new ArrayList<>(10): collConfigFilterMap.get(configId);
        List<QFilter> collConfigFilter = new ArrayList<>(storedConfigFilter);
        // 存在生产订单分录数据时，加上生产订单分录的过滤
        if( !CadEmptyUtils.isEmpty(mftOrderEntryIds) ) {
            // A source bill that dealHasOrderEntryId does not handle yields null, and the result
            // is the impossible filter so nothing is read.
            QFilter filter = dealHasOrderEntryId(mftOrderEntryIds,sourceBillEntity);
            if (filter == null) {
                filters.add(speFilter);
                return filters;
            }
            // The entry-id condition replaces the cost-center conditions; no cost-center filter is
            // added in this branch.
            collConfigFilter.add(filter);
        } else if(!CadEmptyUtils.isEmpty(dsEntryIds) && !"im_materialreqoutbill".equals(sourceBillEntity)
                && !"cad_costobject".equals(targetBillEntity)&& !"cad_plannedoutputbill".equals(targetBillEntity) ) {
            // dsEntryIds apply only when no production order entries were given, the source is not
            // im_materialreqoutbill and the target is neither cad_costobject nor
            // cad_plannedoutputbill; no cost-center condition is added here either.
            if( !CadEmptyUtils.isEmpty(dsEntryIds)){
                if( "sca_resourceuse".equals( targetBillEntity ) ) {
                    if("pom_mftorderreport".equals(sourceBillEntity)) {
                        // 移动工序汇报
                        List<Object> entryIdStrs = new ArrayList<>(dsEntryIds.size());
                        // pom_mftorderreport keeps entry ids as strings, so each id is converted
                        // before the filter is built.
                        dsEntryIds.forEach(entryId -> entryIdStrs.add(String.valueOf(entryId)));
                        // A batch size of 20000 is passed here, against 490000 in
                        // dealHasOrderEntryId.
                        collConfigFilter.add( InFilterHelper.getQFilterByBachSize("sumentry.mftentryid",entryIdStrs,"in", 20000));
                    } else {
                        collConfigFilter.add( InFilterHelper.getQFilterByBachSize("sumentry.manufactureentryid",new ArrayList<>(dsEntryIds),"in", 20000));
                    }
                }else{
                    // Other targets match the entry ids on billentry.manuentryid.
                    collConfigFilter.add( InFilterHelper.getQFilterByBachSize("billentry.manuentryid",new ArrayList<>(dsEntryIds),"in", 20000));
                }

            }
        }
        else{
            // 成本中心过滤条件
            QFilter ccFilter = null;
            // A missing cost center mapping normally blocks the whole query; the only exception is
            // a sca_diycostdriver whose cost driver has allocclass MATERIAL.
            if (costCenterField == null) {
                // 成本动因为物料类时，成本中心字段为空也按方案过滤条件提取
                boolean materialCostDriver = false;
                if (targetBillEntity.equals("sca_diycostdriver")) {
                    // Any error while reading the cost driver is logged and treated as a
                    // non-material driver.
                    try {
                        DynamicObject costDriver = config.getDynamicObject("costdriver");
                        if( !CadEmptyUtils.isEmpty(costDriver) ){
                            String allocClass = costDriver.getString("allocclass");
                            materialCostDriver = "MATERIAL".equals(allocClass);
                        }
                    } catch (Exception e) {
                        logger.error("配置方案{}，获取成本动因报错:",config.getString("number"),e);
                    }

                }
                // The material case returns just the configuration's stored filters, without
                // cost-center, manufacturing-org or general-parameter conditions.
                if( materialCostDriver){
                    filters.addAll(collConfigFilter);
                } else {
                    logger.info("配置方案{}，字段映射关系-成本中心对应源单字段为空，查询源单失败。", config.getString("number"));
                    filters.add(speFilter);
                }
                return filters;
            }
            // 成本中心字段可能有多个，以逗号分隔
            String[] splitCostCenterField = costCenterField.split(",");
            // Example: "costcenter" alone becomes costcenter in costCenterIds;
            // "costcenter,bizdept" ORs that with a bizdept condition on the admin-org ids.
            if ( splitCostCenterField.length == 1 && splitCostCenterField[0].contains("costcenter")) {
                ccFilter = new QFilter(splitCostCenterField[0], "in", costCenterIds);
            }else if( !CadEmptyUtils.isEmpty(splitCostCenterField) && CadEmptyUtils.isEmpty( mftOrderEntryIds ) ) {
                // Id sets from the cost-center source map, keyed by the entity the cost center
                // points at; any of them may be missing from the map.
                Set<Long> workCenterIds = costCentersourceTypeDataMap.get("mpdm_workcentre");
                Set<Long> adminOrgIds = costCentersourceTypeDataMap.get("bos_adminorg");
                Set<Long> bosOrgIds = costCentersourceTypeDataMap.get("bos_org");

                for (String splitCostCenter : splitCostCenterField) {
                    // Empty pieces, such as from a trailing comma, are skipped.
                    if (CadEmptyUtils.isEmpty( splitCostCenter)) continue;
                    if (splitCostCenter.contains("costcenter")) {
                        if (ccFilter == null) {
                            ccFilter = new QFilter(splitCostCenter, "in", costCenterIds);
                        } else {
                            ccFilter = ccFilter.or(new QFilter(splitCostCenter, "in", costCenterIds));
                        }
                    } else {
                        QFilter orgFilter =null;
                        // The field lists choose which id set applies; an unlisted field tries all
                        // three, ORed together by getWcOrOrgOrAoQFByWay.
                        if( orgFields.contains(splitCostCenter) ){
                            orgFilter = getWcOrOrgOrAoQFByWay(null,null,bosOrgIds,splitCostCenter,sourceBillEntity);
                        }else if( adminOrgFields.contains(splitCostCenter) ){
                            orgFilter = getWcOrOrgOrAoQFByWay(null,adminOrgIds,null,splitCostCenter,sourceBillEntity);
                        }else if( workCenterFields.contains(splitCostCenter) ){
                            orgFilter = getWcOrOrgOrAoQFByWay(workCenterIds,null,null,splitCostCenter,sourceBillEntity);
                        }else{
                            orgFilter = getWcOrOrgOrAoQFByWay(workCenterIds,adminOrgIds,bosOrgIds,splitCostCenter,sourceBillEntity);
                        }
                        // The first piece sets ccFilter even if its condition is null; a null
                        // orgFilter later is skipped, and a following costcenter piece starts
                        // fresh when ccFilter is still null.
                        if (ccFilter == null) {
                            ccFilter = orgFilter;
                        } else if( orgFilter != null ){
                            ccFilter = ccFilter.or(orgFilter);
                        }
                    }
                }
            }
            // The cost-center condition is added only when the costcenter mapping's select value
            // is not "2" and the voucher case flagged above does not apply.
            if (!"2".equals(selectValueMappingMap.get("costcenter")) && !vouCherAssgrp) {
                filters.add(ccFilter);
                // 生产订单来源且成本中心含工作中心时，补充工序分录的过滤
                if (!CadEmptyUtils.isEmpty(costCentersourceTypeDataMap.get("mpdm_workcentre"))
                        && ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(sourceBillEntity))
                        && CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
                    // Filled by CostCenterHelper.getOrderEntryIds and later copied into
                    // configProEntryIdWorkCenterMap.
                    Map<Long, Long> entryIdWorkCenterMap = new HashMap<>(16);
                    // 移动车间生产订单、厂内委外生产订单对应的工作中心生产订单分录Id
                    Set<Long> workCenter = costCentersourceTypeDataMap.get("mpdm_workcentre");
                    // The entity searched is sfc_manftech for pom_mftorder and om_mfttechnics for
                    // om_mftorder.
                    String manfethEntity = "pom_mftorder".equals(sourceBillEntity) ? "sfc_manftech" : "om_mfttechnics";
                    List<Long> entryIds = CostCenterHelper.getOrderEntryIds(new ArrayList(workCenter),manfethEntity,entryIdWorkCenterMap,mftOrderEntryIds);
                    // 新增车间工序id过滤
                    QFilter wcFilter = InFilterHelper.getQFilterByBachSize("treeentryentity.id", new ArrayList<>(entryIds), "in", 20000);
                    // For the "aca" app, rows whose treeentryentity.pid is among the ids match as
                    // well.
                    if("aca".equals(appNum)) wcFilter.or(InFilterHelper.getQFilterByBachSize("treeentryentity.pid", new ArrayList<>(entryIds), "in", 20000));

                    // The entry-id condition is ORed with the field conditions, so an order row
                    // matches through either.
                    if (ccFilter == null) {
                        ccFilter = wcFilter;
                    } else {
                        ccFilter = ccFilter.or(wcFilter);
                    }

                    // 保存按生产订单分录引入时，工作中心对应的条数Id
                    if( configProEntryIdWorkCenterMap != null ){
                        // Entries accumulate under this configuration's key across calls.
                        configProEntryIdWorkCenterMap.computeIfAbsent(config, p->new HashMap<>()).putAll(entryIdWorkCenterMap);
                    }
                }
                // The combined cost-center condition joins the configuration's own filters.
                collConfigFilter.add(ccFilter);
            }
        }
        QFilter manuOrgFilter = null;
        // Needs both ids and a mapped field; it is added in every branch that reaches here,
        // including the entry-id branches.
        if (!CadEmptyUtils.isEmpty(manuOrgIds) && !CadEmptyUtils.isEmpty(manuOrgField)) {
            // 生产组织-manuorg
            manuOrgFilter = new QFilter(manuOrgField, "in", manuOrgIds);
            collConfigFilter.add(manuOrgFilter);
        }
        // 提取来源单据（cal_costrecord_subentity）根据成本账簿、会计期间进行过滤
        if ("eca".equals(appNum) && "cal_costrecord_subentity".equals(config.getDynamicObject("sourcebill").getString("number"))) {
            // 成本账簿
            QFilter filter = new QFilter("costaccount", "=", costAccountId);
            // The period condition is added only for a non-empty period; the cost account
            // condition is added whenever this branch runs.
            if( !CadEmptyUtils.isEmpty(period)) {
                // 会计期间
                filter.and("period", "=", period);
            }
            // Both conditions travel as one filter joined with and.
            collConfigFilter.add(filter);
        }
        // 成本归集通用参数：跳过指定业务类型、进出存类型
        List<QFilter> collectParamsFilter = getCollectParamsQFilter(calOrgId,targetBillEntity, sourceBillEntity, appNum,collectReport);
        // General-parameter exclusions are appended last; an empty list adds nothing.
        if ( !CadEmptyUtils.isEmpty(collectParamsFilter)) {
            collConfigFilter.addAll(collectParamsFilter);
        }
        // The result holds the stored filters plus every condition appended above.
        return collConfigFilter;
    }

    /**
     *  获取成本中心为组织|行政组织|工作中心的差异化实体的过滤条件
     * @param workCenterIds 工作中心Ids
     * @param adminOrgIds 行政组织Ids
     * @param bosOrgIds 组织Ids
     * @param costCenterField 目标字段
     * @param sourceBillEntity 来源单据
     * @return QFilter
     */
    public static QFilter getWcOrOrgOrAoQFByWay(Set<Long> workCenterIds, Set<Long> adminOrgIds, Set<Long> bosOrgIds,String costCenterField, String sourceBillEntity) {
        // Stays null when all three id sets are empty.
        QFilter ccFilter =null;
        // Each non-empty id set adds one "in" condition on the same field, and the conditions are
        // ORed.
        if( !CadEmptyUtils.isEmpty(workCenterIds) ){
            ccFilter = new QFilter(costCenterField, "in", workCenterIds);
            // 生产订单剔除工序类型的事务类型
            if ("pom_mftorder".equals(sourceBillEntity)||"om_mftorder".equals(sourceBillEntity)) {
                // For order sources, transaction types marked isprocedure are excluded; this is
                // applied to the work-center condition before the other conditions are ORed on.
                ccFilter.and(new QFilter("transactiontype.isprocedure", "=",  Boolean.FALSE));
            }
        }
        if( !CadEmptyUtils.isEmpty(adminOrgIds) ){
            // productworkshop is read through its workshoporg property; the renamed field also
            // carries into the bos_org condition below.
            if ("productworkshop".equals(costCenterField)) {
                costCenterField = costCenterField + ".workshoporg";
            }
            if (ccFilter == null) {
                ccFilter = new QFilter(costCenterField, "in", adminOrgIds);
            } else {
                ccFilter = ccFilter.or(new QFilter(costCenterField, "in", adminOrgIds));
            }
        }
        // Organization ids add the last alternative on the same field.
        if( !CadEmptyUtils.isEmpty(bosOrgIds) ){
            if (ccFilter == null) {
                ccFilter = new QFilter(costCenterField, "in", bosOrgIds);
            } else {
                ccFilter = ccFilter.or(new QFilter(costCenterField, "in", bosOrgIds));
            }
        }
        // Returns the ORed condition, or null when no ids were given.
        return ccFilter;
    }

    /**
     * 获取引入范围日期内的单据过滤条件
     * @param importScopeDate 引入范围日期
     * @param field 日期字段
     * @return
     */
    public static QFilter getImportScopeDateFilter(List<Map<String, Date>> importScopeDate, String field) {
        // Null when no scope dates are given.
        QFilter dateFilter = null;
        if (!CadEmptyUtils.isEmpty(importScopeDate)) {
            // The first range is inclusive at both ends, built from its start and end entries.
            Date startDate = importScopeDate.get(0).get("start");
            Date endDate = importScopeDate.get(0).get("end");
            dateFilter = new QFilter(field, "<=", endDate).and(new QFilter(field, ">=", startDate));
            // A second range, if present, is ORed on; any ranges beyond the second are ignored.
            if (importScopeDate.size() > 1) {
                Date nextStartDate = importScopeDate.get(1).get("start");
                Date nextEndDate = importScopeDate.get(1).get("end");
                QFilter nextDateFilter = new QFilter(field, "<=", nextEndDate).and(new QFilter(field, ">=", nextStartDate));
                dateFilter = dateFilter.or(nextDateFilter);
            }
        }
        // Returns the combined range condition.
        return dateFilter;
    }


    /**
     * 成本归集方案对应的字段映射
     * @param costCollectConfigs
     * @return aa1111-->[physicalproorder:physicalproorder,prodate:prodate],aa1112-->[physicalproorder:physicalproorder,prodate:prodate]
     */
    public static Map<Long, Map<String, String>> getCollConfigMappingMap(List<DynamicObject> costCollectConfigs) {
        // Keyed by configuration id; each value maps costfield to sourcefield.
        Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);
        // Empty or missing input gives an empty map, never null.
        if ( CadEmptyUtils.isEmpty(costCollectConfigs)) {
            return collConfigMappingMap;
        }
        costCollectConfigs.forEach(collConfig -> {
            DynamicObjectCollection fields = collConfig.getDynamicObjectCollection("fieldmapentity");
            // Example: rows bookdate→billdate and costcenter→bizdept give configId → {bookdate:
            // billdate, costcenter: bizdept}; a repeated costfield keeps the last row's
            // sourcefield.
            for (DynamicObject field : fields) {
                String costfield = field.getString("costfield");
                String sourcefield = field.getString("sourcefield");
                // The inner map is created on the first row, so a configuration with no rows gets
                // no entry at all.
                collConfigMappingMap.computeIfAbsent(collConfig.getLong("id"), config -> new HashMap<>()).put(costfield, sourcefield);
            }
        });
        return collConfigMappingMap;
    }


    /**
     * 成本归集方案对应的字段取值方式映射
     * @param costCollectConfigs
     * @return aa1111-->[physicalproorder:2,prodate:1],aa1112-->[physicalproorder:2,prodate:2]
     */
    public static Map<Long, Map<String, String>> getCollSelectValueMappingMap(List<DynamicObject> costCollectConfigs) {
        // Keyed by configuration id; each value maps costfield to its selectvalue.
        Map<Long, Map<String, String>> collSelectValueMappingMap = new HashMap<>(16);
        // Empty or missing input gives an empty map.
        if (CadEmptyUtils.isEmpty(costCollectConfigs)) {
            return collSelectValueMappingMap;
        }
        costCollectConfigs.forEach(collConfig -> {
            DynamicObjectCollection fields = collConfig.getDynamicObjectCollection("fieldmapentity");
            for (DynamicObject field : fields) {
                // A costcenter selectvalue of "2" is what getSrcQFiltersForNoTime checks to leave
                // out the cost-center condition.
                String costField = field.getString("costfield");
                String selectValue = field.getString("selectvalue");
                // A repeated costfield keeps the last row's selectvalue.
                collSelectValueMappingMap.computeIfAbsent(collConfig.getLong("id"), config -> new HashMap<>()).put(costField, selectValue);
            }
        });
        return collSelectValueMappingMap;
    }

    /**
     * 成本归集方案对应的过滤条件，即配置方案上针对来源单据的过滤条件
     * @param costCollectConfigs
     * @param entity
     * @return
     */
    public static Map<Long, List<QFilter>> getCollConfigFilterMap(List<DynamicObject> costCollectConfigs, String entity) {
        // Keyed by configuration id; only configurations with at least one filter row get an
        // entry.
        Map<Long, List<QFilter>> collConfigFilterMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(costCollectConfigs)) {
            return collConfigFilterMap;
        }
        costCollectConfigs.forEach(collConfig -> {
            // filter_tag holds a serialized FilterCondition; a null result or one without rows
            // adds nothing for that configuration.
            String filterStr = collConfig.getString("filter_tag");
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                // Only for the aca_matalloc target are filter rows changed before building.
                if("aca_matalloc".equals(entity)){
                    // 物料分量去掉单据状态为C的过滤行
                    for (int i = 0; i < filterCondition.getFilterRow().size(); ) {
                        // The index advances only when no row is removed, and the loop stops after
                        // the first removal, so at most one billstatus = C row is dropped; the
                        // first value of each row is the one compared.
                        SimpleFilterRow filterRow = (SimpleFilterRow) filterCondition.getFilterRow().get(i);
                        FilterValue filterRowValue = (FilterValue) filterRow.getValue().get(0);
                        if ("billstatus".equals(filterRow.getFieldName()) && "C".equals(filterRowValue.getValue())) {
                            filterCondition.getFilterRow().remove(i);
                            break;
                        }
                        i++;
                    }
                }
                // The filter is built against the source bill's entity metadata, since the rows
                // name source fields.
                String sourceEntity = collConfig.getString("sourcebill.id");
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(sourceEntity);
                FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
                filterBuilder.buildFilter();
                // Each configuration object contributes one QFilter built from its rows.
                collConfigFilterMap.computeIfAbsent(collConfig.getLong("id"), config -> new ArrayList<>()).add(filterBuilder.getQFilter());
            }
        });
        return collConfigFilterMap;
    }

    /**
     * 根据生产订单分录形成过滤条件
     * @param mftOrderEntryIds 生产订单分录Ids
     * @param sourceBillEntity 来源单据
     * @return
     */
    private static QFilter dealHasOrderEntryId(List<Long> mftOrderEntryIds, String sourceBillEntity) {
        // Stays null for an empty id list or any source bill not handled below.
        QFilter filter = null;
        if ( !CadEmptyUtils.isEmpty( mftOrderEntryIds ) ) {
            // 生产订单
            if ("om_mftorder".equals(sourceBillEntity) || "pom_mftorder".equals(sourceBillEntity)) {
                // Order sources match on treeentryentity.id; a batch size of 490000 is passed to
                // InFilterHelper in every branch here.
                filter = InFilterHelper.getQFilterByBachSize("treeentryentity.id", new ArrayList<>(mftOrderEntryIds), "in",490000);
            } else if( "im_mdc_mftmanuinbill".equals(sourceBillEntity) || "im_mdc_omcmplinbill".equals(sourceBillEntity)|| "im_mdc_mftreturnbill".equals(sourceBillEntity)) {
                // 完工入库类单据 生产订单分录
                filter = InFilterHelper.getQFilterByBachSize("billentry.manuentryid", new ArrayList<>(mftOrderEntryIds), "in", 490000);
            } else if( "im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity)|| "im_mdc_mftfeedorder".equals(sourceBillEntity)|| "im_mdc_omoutbill".equals(sourceBillEntity) || "im_mdc_omreturnbill".equals(sourceBillEntity)|| "im_mdc_omfeedbill".equals(sourceBillEntity)) {
                // 生产及委外的领料、退料、补料单 生产订单分录
                filter = InFilterHelper.getQFilterByBachSize("billentry.manuentryid", new ArrayList<>(mftOrderEntryIds), "in",490000);
            }else if ("sfc_processreportbill".equals(sourceBillEntity)||"sfc_reportresource_adjust".equals(sourceBillEntity) || "pom_mftorderreport".equals(sourceBillEntity) || "om_processreport".equals(sourceBillEntity)) {
                // Of the four report sources, only pom_mftorderreport uses sumentry.mftentryid;
                // the other three use sumentry.manufactureentryid.
                if( "pom_mftorderreport".equals( sourceBillEntity ) ) {
                    // 移动工序汇报的生产订单分录Id为字符串
                    List<String> entryStrIds = new ArrayList<>(mftOrderEntryIds.size());
                    for( Long id : mftOrderEntryIds ){
                        entryStrIds.add(String.valueOf(id));
                    }
                    // The converted string ids are matched on sumentry.mftentryid.
                    filter = InFilterHelper.getQFilterByBachSize("sumentry.mftentryid", new ArrayList<>(entryStrIds), "in", 490000);
                }else{
                    filter = InFilterHelper.getQFilterByBachSize("sumentry.manufactureentryid", new ArrayList<>(mftOrderEntryIds), "in", 490000);
                }
            }else if ("cal_costrecord_subentity".equals(sourceBillEntity)) {
                // 提取来源单据（cal_costrecord_subentity），根据关联主单据分录id进行过滤
                filter = InFilterHelper.getQFilterByBachSize("entry.mainbillentryid",new ArrayList<>(mftOrderEntryIds), "in",490000);
            }
        }
        // A null result makes getSrcQFiltersForNoTime return the impossible filter, so nothing is
        // read.
        return filter;
    }

    /**
     * 成本归集通用参数过滤条件
     * @param orgId 核算组织
     * @param targetBillEntity 目标单据类型
     * @param sourceBillEntity 来源单据类型
     * @param appNum 当前制造云产品标识
     * @param collectReport 归集报告类
     * @return 返回通用参数构建的过滤条件
     */
    private static List<QFilter> getCollectParamsQFilter(Long orgId,String targetBillEntity, String sourceBillEntity, String appNum,CollectReport collectReport) {
        // 构建过滤条件的结果集
        List<QFilter> collConfigFilter = new ArrayList<>(10);
        // A blank source returns an empty list.
        if (CadEmptyUtils.isEmpty(sourceBillEntity)) return collConfigFilter;
        // Cost objects and planned output from orders exclude configured transaction types; the
        // other branches exclude business types and inventory schemes.
        if (("cad_costobject".equals(targetBillEntity) || "cad_plannedoutputbill".equals(targetBillEntity))&&
                ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(sourceBillEntity))) {
            // 业务类型过滤
            Set<Long> notNeedCollectBillBizIdsForCo = SysParamHelper.getNotNeedCollectBillBizIds(orgId,targetBillEntity,sourceBillEntity, "bizsettingentry.transactiontype.fbasedataid.id",appNum);
            // Only a non-empty set adds the not-in condition and records the skipped types on the
            // report.
            if (!CadEmptyUtils.isEmpty(notNeedCollectBillBizIdsForCo)){
                QFilter notCollRangeFilter = new QFilter("transactiontype", "not in", notNeedCollectBillBizIdsForCo);
                collConfigFilter.add(notCollRangeFilter);
                // 归集报告：记录已跳过的业务类型
                collectReport.setTransactionTypes(notNeedCollectBillBizIdsForCo);
            }
        } else if(("cad_factnedoutputbill".equals(targetBillEntity)&&("im_mdc_mftmanuinbill".equals(sourceBillEntity)||"im_mdc_mftreturnbill".equals(sourceBillEntity))
                ||"im_mdc_omcmplinbill".equals(sourceBillEntity))){
            // The condition above admits im_mdc_omcmplinbill for any target, while the other two
            // sources need the cad_factnedoutputbill target; the map is keyed by the exact
            // property paths requested.
            Map<String, Set<Long>> notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(orgId,
                    targetBillEntity, sourceBillEntity, "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id",appNum);
            Set<Long> bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
            Set<Long> invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
            // Each exclusion is also recorded on the report so it can show what was skipped.
            if(!CadEmptyUtils.isEmpty(bizTypeIds)){
                collectReport.setBizTypeIds(bizTypeIds);
                collConfigFilter.add(new QFilter("biztype", "not in", bizTypeIds));
            }
            if(!CadEmptyUtils.isEmpty(invSchemeIds)){
                collectReport.setInvSchemeIds(invSchemeIds);
                collConfigFilter.add(new QFilter("invscheme", "not in", invSchemeIds));
            }
        }else if((("sca_matusecollect".equals(targetBillEntity)||"aca_matusecollect".equals(targetBillEntity))&&
                ("im_mdc_mftproorder".equals(sourceBillEntity)||"im_mdc_mftreturnorder".equals(sourceBillEntity))||
                "im_mdc_mftfeedorder".equals(sourceBillEntity))||"im_mdc_omoutbill".equals(sourceBillEntity)||
                "im_mdc_omreturnbill".equals(sourceBillEntity)||"im_mdc_omfeedbill".equals(sourceBillEntity)||
                "im_materialreqoutbill".equals(sourceBillEntity)){
            // Same biztype and invscheme exclusions as above; by the grouping of the condition,
            // feed orders, the outsourcing sources and im_materialreqoutbill qualify for any
            // target, while the first two production sources need a material-use target.
            Map<String, Set<Long>> notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(orgId,
                    targetBillEntity, sourceBillEntity, "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id",appNum);
            Set<Long> bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
            Set<Long> invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
            // Business types found are excluded and recorded.
            if(!CadEmptyUtils.isEmpty(bizTypeIds)){
                collectReport.setBizTypeIds(bizTypeIds);
                collConfigFilter.add(new QFilter("biztype", "not in", bizTypeIds));
            }
            // Inventory schemes found are excluded and recorded.
            if(!CadEmptyUtils.isEmpty(invSchemeIds)){
                collectReport.setInvSchemeIds(invSchemeIds);
                collConfigFilter.add(new QFilter("invscheme", "not in", invSchemeIds));
            }
        }
        // An empty list means no general-parameter exclusion applies.
        return collConfigFilter;
    }

}
