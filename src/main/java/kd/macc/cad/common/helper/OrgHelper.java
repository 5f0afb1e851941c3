/*
 * Works out which accounting organisations a user may use, through the permission service and the
 * org-unit service filtered by code "10". It turns those organisations, their cost centers and
 * their cost center groups into ComboItem lists for selectors. Other lookups read cost accounts,
 * cost type organisations, and the cad_centermanuorg records that tie cost centers to factories
 * within a date window (effectdate at or before now, expdate after now). Every method is static
 * and stands alone; most read the user or login organisation from RequestContext. The two
 * multi-factory methods share one static cache, and the deprecated overloads repeat newer ones
 * with the app fixed to "cal".
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 组织信息帮助类
 */
public class OrgHelper {

    /**
     * Cache shared by isOrgEnableMultiFactory and getOrgEnableMultiFactory across every caller in
     * the JVM. It only ever receives true entries and nothing here clears it, so an organisation
     * found enabled is not read again, while disabled or unset organisations are asked again on
     * each call.
     */
    private static Map<Long, Boolean> orgEnableMultiFactoryMap = new HashMap<>(200);



    /**
     * 获取当前用户有权限的核算组织
     */
    public static List<ComboItem> getOrgComboItems(String entityId, String appNum) {

        // Permitted accounting organisation ids come from getCurrAccountOrg. The bos_org query
        // returns them sorted by number, and the loop below then moves the login organisation to
        // the front.
        List<Long> permCalOrgIds = OrgHelper.getCurrAccountOrg(entityId, appNum);
        QFilter filter = new QFilter("id", "in", permCalOrgIds);
        DynamicObjectCollection cols = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{filter}, "number asc");
        // An empty query returns null rather than an empty list, including when the user has no
        // permitted organisation, so callers must check for null.
        if (CollectionUtils.isEmpty(cols)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        // fItem holds the first item added, which stays at index 0 until the login organisation is
        // swapped in.
        ComboItem fItem = null;
        int i = 0;
        for (DynamicObject acctOrg : cols) {
            String acctOrgId = acctOrg.getString("id");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrgId);
            if (i == 0) {
                fItem = item;
            }
            // A repeated item, judged by ComboItem equality, is skipped before i is incremented,
            // so i always equals the index at which the next item is added.
            if (acctItems.contains(item)) {
                continue;
            }
            acctItems.add(item);
            // 登陆组织排第一个
            String loginOrgId = String.valueOf(RequestContext.get().getOrgId());
            // Swaps the login organisation with the first entry. Example: orgs sorted A(1), B(2),
            // C(3) with login org 3; C is added at index 2, then index 0 becomes C and index 2
            // becomes A, giving C, B, A. When the login org is already first, both writes put the
            // same item at index 0.
            if (acctOrgId.equals(loginOrgId)) {
                acctItems.set(0, item);
                acctItems.set(i, fItem);
            }
            i++;
        }

        return acctItems;

    }
    @Deprecated
    public static List<ComboItem> getOrgComboItems(String entityId) {

        // Same flow as the two-argument overload, except that getCurrAccountOrg(entityId) checks
        // permissions against the "cal" app.
        List<Long> permCalOrgIds = OrgHelper.getCurrAccountOrg(entityId);
        QFilter filter = new QFilter("id", "in", permCalOrgIds);
        DynamicObjectCollection cols = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{filter}, "number asc");
        if (CollectionUtils.isEmpty(cols)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ComboItem fItem = null;
        int i = 0;
        for (DynamicObject acctOrg : cols) {
            String acctOrgId = acctOrg.getString("id");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrgId);
            if (i == 0) {
                fItem = item;
            }
            if (acctItems.contains(item)) {
                continue;
            }
            acctItems.add(item);
            // 登陆组织排第一个
            String loginOrgId = String.valueOf(RequestContext.get().getOrgId());
            if (acctOrgId.equals(loginOrgId)) {
                acctItems.set(0, item);
                acctItems.set(i, fItem);
            }
            i++;
        }

        return acctItems;

    }

    /**
     * @Description 查询核算组织
     */
    public static List<ComboItem> getAccountOrg(String entityId ,String appNum) {

        List<ComboItem> orgItems = new ArrayList<>();
        // Lists the same permitted organisations as getOrgComboItems, but keeps them in number
        // order without moving the login organisation. An empty result is an empty list, not null.
        List<Long> orgIds = OrgHelper.getCurrAccountOrg(entityId,appNum);
        QFilter qfId = new QFilter("id", "in", orgIds);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{qfId}, "number asc");
        for (DynamicObject acctOrg : org) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrg.getString("id"));
            if (!orgItems.contains(item)) {
                orgItems.add(item);
            }
        }
        return orgItems;
    }

    @Deprecated
    public static List<ComboItem> getAccountOrg(String entityId) {

        List<ComboItem> orgItems = new ArrayList<>();
        // Deprecated twin that checks permissions against the "cal" app.
        List<Long> orgIds = OrgHelper.getCurrAccountOrg(entityId);
        QFilter qfId = new QFilter("id", "in", orgIds);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{qfId}, "number asc");
        for (DynamicObject acctOrg : org) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrg.getString("id"));
            if (!orgItems.contains(item)) {
                orgItems.add(item);
            }
        }
        return orgItems;
    }


    public static List<Long> getCurrAccountOrg(String entityId ,String appNum) {

        // Stays an empty list when the user has neither all-organisation permission nor any
        // permitted organisation.
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // An empty app number falls back to "sca". The number is then mapped to the app's inner
        // id, which is what getAllPermOrgs receives.
        if (CadEmptyUtils.isEmpty(appNum)){
            appNum = "sca";
        }
        String appInnerId = AppMetadataCache.getAppInfo(appNum).getId();
        // The permission item is a fixed id here, whereas getHasPermAccountOrgIdsByPermItem takes
        // it from the caller.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        // Full permission takes every organisation under code "10". Otherwise only the permitted
        // ids that hold that duty are kept, so a permitted organisation without it drops out.
        if (hasAllOrgPerm) {
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if (!CadEmptyUtils.isEmpty(allOrgIds)) {
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        return hasPermOrgIds;
    }

    @Deprecated
    public static List<Long> getCurrAccountOrg(String entityId) {

        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Same as the two-argument overload, but always checks permissions in the "cal" app.
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        if (hasAllOrgPerm) {
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if (!CadEmptyUtils.isEmpty(allOrgIds)) {
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        return hasPermOrgIds;
    }




    /**
     * 获取启用的成本中心
     */
    public static List<ComboItem> getCostCenterByAccoutOrg(String orgId) {

        // 根据组织取成本中心
        List<QFilter> filters = new ArrayList<>();
        // With an empty orgId no organisation filter is added, so enabled cost centers of every
        // accounting organisation are returned.
        if (!StringUtils.isEmpty(orgId)) {
            filters.add(new QFilter("accountorg", QCP.equals, Long.valueOf(orgId)));
        }
        // Only cost centers with status "C" that are also enabled are offered.
        filters.add(new QFilter("status", QCP.equals, "C"));
        filters.add(new QFilter("enable", QCP.equals, Boolean.TRUE));
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name",
                filters.toArray(new QFilter[0]), "number asc");
        // When no cost center matches, the method returns null, not an empty list.
        if (CadEmptyUtils.isEmpty(costCenter)) {
            return null;
        }
        List<ComboItem> centeritems = new ArrayList<>();

        for (DynamicObject center : costCenter) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(center.getString("name")));
            item.setValue(center.getString("id"));
            if (!centeritems.contains(item)) {
                centeritems.add(item);
            }
        }
        return centeritems;

    }

    /**
     * 获取启用的成本中心组
     */
    public static List<ComboItem> getCostCenterGroup(Long orgId, List<Long> manuOrgIds) {

        // 根据组织和工厂取成本中心组
        List<QFilter> filters = new ArrayList<>();
        // The organisation and factory filters are each optional; when both are empty, only the
        // date window applies.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filters.add(new QFilter("org", QCP.equals, orgId));
        }

        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            QFilter manuOrgFilter = new QFilter("manuorg", QCP.in, manuOrgIds);
            filters.add(manuOrgFilter);
        }
        Date date = new Date();
        // A group counts as current when effectdate <= now < expdate. A group whose effectdate
        // equals the current instant is included, while one whose expdate equals it is already
        // excluded.
        QFilter effectdate = new QFilter("effectdate", QCP.less_equals, date);
        effectdate.and("expdate", QCP.large_than, date);
        filters.add(effectdate);
        DynamicObject[] costCenterGroup = BusinessDataServiceHelper.load("cad_costcentergroup", "id,name",
                filters.toArray(new QFilter[0]), "number asc");
        // Returns null when no current group matches.
        if (CadEmptyUtils.isEmpty(costCenterGroup)) {
            return null;
        }
        List<ComboItem> centerGroupItems = new ArrayList<>();
        for (DynamicObject centerGroup : costCenterGroup) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(centerGroup.getString("name")));
            item.setValue(centerGroup.getString("id"));
            if (!centerGroupItems.contains(item)) {
                centerGroupItems.add(item);
            }
        }
        return centerGroupItems;
    }

    /**
     * 获取启用的成本中心
     */
    public static List<ComboItem> getCostCenter(Long orgId, List<Long> manuOrgIds, List<Long> costCenterGroupIds,String appId ,String entityId) {

        // 根据组织和工厂和组织成本中心取成本中心
        List<QFilter> filters = new ArrayList<>();

        // Applies the same accountorg, status and enable rules as getCostCenterByAccoutOrg,
        // narrowed further by factories and groups when they are given.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filters.add(new QFilter("accountorg", QCP.equals, orgId));
        }
        filters.add(new QFilter("status", QCP.equals, "C"));
        filters.add(new QFilter("enable", QCP.equals, Boolean.TRUE));
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            // CostCenterHelper builds the factory restriction from the organisation, factories,
            // app and entity, and it is ANDed with the other filters.
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(orgId, manuOrgIds,appId,entityId);
            filters.add(costCenterIdFilter);
        }

        if (!CadEmptyUtils.isEmpty(costCenterGroupIds)) {
            QFilter costGroupFilter = new QFilter("id", "in", costCenterGroupIds);
            // Reads the cost center of each entry row of the chosen groups under the alias
            // coscenterid; the set drops repeats across groups.
            DynamicObjectCollection cosCenterGroup = QueryServiceHelper.query("cad_costcentergroup", "entryentity.costcenter coscenterid", new QFilter[]{costGroupFilter});
            if (!CadEmptyUtils.isEmpty(cosCenterGroup)) {
                Set<Long> cosCenterId = cosCenterGroup.stream().map(dynamicObject -> dynamicObject.getLong("coscenterid")).collect(Collectors.toSet());
                QFilter manuOrgFilter = new QFilter("id", "in", cosCenterId);
                filters.add(manuOrgFilter);
            }else {
                // Groups were requested but hold no cost center. The condition 1=0 then makes the
                // load return nothing, instead of dropping the group restriction and returning
                // every center.
                filters.add(QFilter.of("1=0"));
            }
        }
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name",
                filters.toArray(new QFilter[0]), "number asc");
        if (CadEmptyUtils.isEmpty(costCenter)) {
            return null;
        }
        List<ComboItem> centeritems = new ArrayList<>();

        for (DynamicObject center : costCenter) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(center.getString("name")));
            item.setValue(center.getString("id"));
            if (!centeritems.contains(item)) {
                centeritems.add(item);
            }
        }
        return centeritems;

    }
    /**
     * 根据组织获取成本账簿
     */
    public static Long getCostAccountByAccoutOrg(Long accountOrgId) {
        // Only a main cost account of the organisation with standard costing enabled qualifies.
        QFilter accountorgQF = new QFilter("calorg", QCP.equals, accountOrgId);
        QFilter enablestdtQF = new QFilter("enablestandardcost", QCP.equals, true);
        QFilter ismainaccountQF = new QFilter("ismainaccount", QCP.equals, true);
        String orderby = "ismainaccount DESC, number ASC";
        DynamicObjectCollection result = QueryServiceHelper.query("cal_bd_costaccount",
                "id, name,ismainaccount", new QFilter[] { accountorgQF, enablestdtQF ,ismainaccountQF }, orderby);
        // Returns 0L unless exactly one account matches. Two main accounts with standard costing
        // for the same organisation also give 0L, so the sort order never has to choose between
        // them.
        if (result == null || result.size() == 0 || result.size() > 1) {
            return 0L;
        }
        DynamicObject costaccount = result.get(0);
        return costaccount.getLong("id");
    }

    /**
     * 根据核算组织取成本账簿信息
     */
    public static Long getCostAccountByOrg(Long orgId, String appId) {
        // Both the organisation and the app are required; if either is empty, the method returns
        // 0L without querying.
        if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(appId)) {
            return 0L;
        }
        // 条件：核算组织、已启用的成本账簿
        QFilter filter = new QFilter("calorg", QCP.in, orgId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");

        if (!CadEmptyUtils.isEmpty(orgId)) {
            // The calorg filter uses the in operator with a single id, so it matches that
            // organisation alone. StartCostHelper's filter, ANDed onto it, further restricts the
            // match to cost accounts that are enabled for this organisation and app.
            filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(orgId, appId));
        }
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount", "id,name", new QFilter[] { filter, statusFilter, enableFilter },
                "ismainaccount desc,number asc");
        // Among several matches the main account wins, then the lowest number; with no match the
        // method returns 0L.
        return CollectionUtils.isEmpty(ccs)
                ? 0L
                : ((DynamicObject)ccs.get(0)).getLong("id");
    }


    /**
     * 获取当前用户拥有权限的核算组织取值
     */
    public static List<Long> getHasPermAccountOrgIds(String entityId ,String appNum) {

        // Same computation as getCurrAccountOrg(entityId, appNum), including the "sca" default and
        // the empty list when nothing is permitted.
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (CadEmptyUtils.isEmpty(appNum)){
            appNum = "sca";
        }
        String appInnerId = AppMetadataCache.getAppInfo(appNum).getId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        if (hasAllOrgPerm) {
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if (!CadEmptyUtils.isEmpty(allOrgIds)) {
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }

        return hasPermOrgIds;
    }

    @Deprecated
    public static List<Long> getHasPermAccountOrgIds(String entityId) {

        // Deprecated twin checked against the "cal" app.
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        if (hasAllOrgPerm) {
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if (!CadEmptyUtils.isEmpty(allOrgIds)) {
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }

        return hasPermOrgIds;
    }

    public static List<Long> getHasPermAccountOrgIds(Long userId) {

        // Takes every organisation on which the given user has any permission, without narrowing
        // to an entity or permission item, and keeps those with duty "10".
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(userId).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");

        // Falls back to all organisations under code "10" only when both lists are empty. If the
        // user has permitted organisations but none with that duty, the filtered result is
        // returned as it is.
        if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
            orgIds = OrgUnitServiceHelper.getAllOrg("10");
        }

        return orgIds;

    }

    public static List<Long> getHasPermAccountOrgIdsByPermItem(String entityId, String appNum, String perm) {

        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (CadEmptyUtils.isEmpty(appNum)){
            appNum = "sca";
        }
        String appInnerId = AppMetadataCache.getAppInfo(appNum).getId();
        // Differs from getHasPermAccountOrgIds only in that the permission item comes from the
        // caller.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, perm);
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        if (hasAllOrgPerm) {
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if (!CadEmptyUtils.isEmpty(allOrgIds)) {
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        return hasPermOrgIds;

    }


    /**
     * 获取当前用户拥有权限的核算组织取值
     * 根据权限项获取拥有的核算组织范围
     */
    @Deprecated
    public static List<Long> getHasPermAccountOrgIdsByPermItem(String entityId, String perm) {

        // Deprecated twin that uses the "cal" app.
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, perm);
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        if (hasAllOrgPerm) {
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if (!CadEmptyUtils.isEmpty(allOrgIds)) {
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        return hasPermOrgIds;
    }

    /**
     * 获取当前用户拥有权限的核算组织取值范围
     */
    public static List<Long> getOrgRangBy(List<Long> orgIds, String strage) {

        List<Long> list = new ArrayList<>();

        // strage must not be null, since switching on a null String throws NullPointerException.
        // An unknown code falls to default and returns an empty list.
        switch (strage) {
            case "1":
            case "2":
                // Codes "1" and "2" take the given organisations plus all their subordinates, self
                // included, and return the service's list directly.
                list = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("10"), orgIds, true);
                break;
            case "5":
                // Code "5" ignores orgIds and returns every organisation under code "10".
                list = OrgUnitServiceHelper.getAllOrgByViewId(Long.parseLong("10"), true);
                break;
            case "7": // 本级
                // Code "7" copies orgIds unchanged into a new list.
                list.addAll(orgIds);
                break;
            case "6": // 本级及下级管理组织
                // Code "6" runs the same subordinate lookup as codes "1" and "2", but copies the
                // result into the local list and skips that copy when the result is empty.
                List<Long> listSub = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("10"), orgIds, true);
                if (!CadEmptyUtils.isEmpty(listSub)) {
                    list.addAll(listSub);
                }
                break;
            default:
                break;
        }
        return list;

    }

    /**
     * 核算组织是否打开多工厂
     */
    public static boolean isOrgEnableMultiFactory(Long calOrgId) {
        // A null organisation is never treated as multi-factory and is not looked up.
        if (calOrgId == null) {
            return false;
        }
        Boolean isEnable = orgEnableMultiFactoryMap.get(calOrgId);
        // 还没被设置过值的组织
        if (isEnable == null) {
            // On a cache miss, the multifactoryaccount parameter for this organisation is read
            // through SystemParamServiceHelper.
            isEnable = (Boolean) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10",calOrgId, 0L, "multifactoryaccount");
            // Only true is cached. Switching the parameter on is therefore seen at the next call,
            // but once an organisation is cached, a later switch-off is not seen.
            if (Boolean.TRUE.equals(isEnable)) {
                // 为true才放进去
                orgEnableMultiFactoryMap.put(calOrgId, isEnable);
            }
        }
        // An unset parameter comes back as null and counts as not enabled.
        if (isEnable == null) {
            return false;
        }
        return isEnable;
    }

    /**
     * @Description 查询核算组织
     */
    public static List<ComboItem> getOrgComboItems(String entityName, String permItemId, String appId) {
        // Unlike the other combo builders, this overload passes appId straight to getAllPermOrgs
        // without mapping it to the app's inner id, and it takes the permission item from the
        // caller.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityName, permItemId);
        QFilter filter = null;
        // Builds the id filter directly instead of going through getCurrAccountOrg. The list
        // building and login-first ordering below follow getOrgComboItems(entityId, appNum).
        if (rs.hasAllOrgPerm()) {
            filter = new QFilter("id", "in", OrgUnitServiceHelper.getAllOrg("10"));
        } else {
            filter = new QFilter("id", "in", OrgUnitServiceHelper.filterOrgDuty(rs.getHasPermOrgs(), "10"));
        }
        DynamicObjectCollection cols = QueryServiceHelper.query("bos_org", "id,name", new QFilter[] { filter }, "number asc");
        if (CollectionUtils.isEmpty(cols)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ComboItem fItem = null;
        int i = 0;
        for (DynamicObject acctOrg : cols) {
            String acctOrgId = acctOrg.getString("id");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrgId);
            if (i == 0) {
                fItem = item;
            }
            if (acctItems.contains(item)) {
                continue;
            }
            acctItems.add(item);
            // 登陆组织排第一个
            String loginOrgId = String.valueOf(RequestContext.get().getOrgId());
            // Performs the same swap: the login organisation moves to index 0 and the former first
            // item takes its place.
            if (acctOrgId.equals(loginOrgId)) {
                acctItems.set(0, item);
                acctItems.set(i, fItem);
            }
            i++;
        }

        return acctItems;

    }

    /**
     * 根据核算组织查询该组织下的物料集合
     */
    public static Set<Long> getMaterialByCalOrgId(final Set<Long> calOrgIds) {

        Set<Long> mats = new HashSet<>();
        // Runs one query per organisation, so cost grows with the number of ids. An empty set
        // returns an empty set, and a null set throws.
        for (Long calOrgId : calOrgIds) {
            // The base data filter limits bd_material to what the organisation may use. Only
            // masterid is read, so a material visible from several organisations counts once in
            // the set.
            QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material", calOrgId);
            DataSet dataSet = QueryServiceHelper.queryDataSet("getMaterialByCalOrgId", "bd_material", "masterid",
                    new QFilter[] { qfMat }, null);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long masterid = row.getLong("masterid");
                // Rows with an empty masterid are skipped.
                if (CadEmptyUtils.isEmpty(masterid)) {
                    continue;
                }
                mats.add(masterid);
            }
        }
        return mats;
    }

    /**
     * 根据核算组织查询该组织是否启用多工厂
     */
    public static List<Long> getOrgEnableMultiFactory(List<Long> orgIds) {

        List<Long> resultOrg = new ArrayList<>();
        // Empty input returns at once; a null list throws NullPointerException on isEmpty.
        if(orgIds.isEmpty()){
            return resultOrg;
        }
        for (Long orgId : orgIds) {
            // A cached entry is always true, so the organisation is added without reading the
            // parameter.
            Boolean isEnable = orgEnableMultiFactoryMap.get(orgId);
            if (isEnable == null) {
                // 还没被设置过值的组织
                Boolean multiFactoryAccount = (Boolean) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10",orgId, 0L, "multifactoryaccount");
                // Only a true parameter adds the organisation and caches it; false or unset leaves
                // it out and uncached, so it is read again next time. The output keeps the input
                // order.
                if (Boolean.TRUE.equals(multiFactoryAccount)) {
                    // 为true才放进去
                    orgEnableMultiFactoryMap.put(orgId, multiFactoryAccount);
                    resultOrg.add(orgId);
                }
            }else {
                resultOrg.add(orgId);
            }
        }
        return resultOrg;
    }

    /**
     * 获取当前用户有权限的核算组织
     */
    public static List<ComboItem> getMultiOrgComboItems(String entityId ,String appNum) {

        // Permitted organisations come from getCurrAccountOrg with appNum. The all-organisation
        // check below, however, calls getAllPermOrgs a second time with "sca" as given, not an
        // inner id.
        List<Long> permCalOrgIds = OrgHelper.getCurrAccountOrg(entityId ,appNum);
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()), "sca", entityId, "47150e89000000ac");
        QFilter filter = null;
        // With full permission every permitted organisation is listed; otherwise the list is cut
        // down to those with multifactoryaccount enabled.
        if (rs.hasAllOrgPerm()) {
            filter = new QFilter("id", "in", permCalOrgIds);
        } else {
            // getOrgEnableMultiFactory also fills the shared cache for each organisation it finds
            // enabled.
            List<Long> orgEnableMultiFactoryIds = getOrgEnableMultiFactory(permCalOrgIds);
            filter = new QFilter("id", "in", orgEnableMultiFactoryIds);
        }
        DynamicObjectCollection cols = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{filter}, "number asc");
        // When no organisation is left, the method returns null.
        if (CollectionUtils.isEmpty(cols)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ComboItem fItem = null;
        int i = 0;
        for (DynamicObject acctOrg : cols) {
            String acctOrgId = acctOrg.getString("id");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrgId);
            if (i == 0) {
                fItem = item;
            }
            if (acctItems.contains(item)) {
                continue;
            }
            acctItems.add(item);
            // 登陆组织排第一个
            String loginOrgId = String.valueOf(RequestContext.get().getOrgId());
            if (acctOrgId.equals(loginOrgId)) {
                acctItems.set(0, item);
                acctItems.set(i, fItem);
            }
            i++;
        }

        return acctItems;

    }
    @Deprecated
    public static List<ComboItem> getMultiOrgComboItems(String entityId) {

        List<Long> permCalOrgIds = OrgHelper.getCurrAccountOrg(entityId);
        // Deprecated twin that checks permissions against the "cal" app and always restricts to
        // multi-factory organisations, with no full-permission bypass.
        List<Long> orgEnableMultiFactoryIds = getOrgEnableMultiFactory(permCalOrgIds);
        QFilter filter = new QFilter("id", "in", orgEnableMultiFactoryIds);
        DynamicObjectCollection cols = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{filter}, "number asc");
        if (CollectionUtils.isEmpty(cols)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ComboItem fItem = null;
        int i = 0;
        for (DynamicObject acctOrg : cols) {
            String acctOrgId = acctOrg.getString("id");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrgId);
            if (i == 0) {
                fItem = item;
            }
            if (acctItems.contains(item)) {
                continue;
            }
            acctItems.add(item);
            // 登陆组织排第一个
            String loginOrgId = String.valueOf(RequestContext.get().getOrgId());
            if (acctOrgId.equals(loginOrgId)) {
                acctItems.set(0, item);
                acctItems.set(i, fItem);
            }
            i++;
        }

        return acctItems;

    }

    /**
     * 根据组织和制造工厂获取成本中心
     */
    public static List<ComboItem> getCentersByManuOrgIds(Long orgId, List<Long> manuList, String appId) {

        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        // 找出该组织下关联存在这些工厂的成本中心
        Set<Long> centerIds = getCenterIdsByManuOrgIds(orgId,manuList,appId);
        // When no mapping exists, getCenterIdsByManuOrgIds returns a set holding -1. This check
        // then passes, and the load below runs with that id.
        if (centerIds.isEmpty()){
            return null;
        }
        // The returned centers must also have status "C" and be enabled, so a center that is
        // mapped but disabled is dropped.
        QFilter filters = new QFilter("status", QCP.equals, "C");
        filters.and("enable", QCP.equals, Boolean.TRUE);
        filters.and("id",QCP.in,centerIds);
        // The load is given no sort order, so the list follows the load's order rather than number
        // order.
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name",
                filters.toArray());
        if (CadEmptyUtils.isEmpty(costCenter)) {
            return null;
        }
        List<ComboItem> centeritems = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(center.getString("name")));
            item.setValue(center.getString("id"));
            if (!centeritems.contains(item)) {
                centeritems.add(item);
            }
        }
        return centeritems;

    }

    /**
     * 根据组织和制造工厂获取成本中心
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuList, String appId) {

        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        // 找出该组织下关联存在这些工厂的成本中心
        final Set<Long> centerIds = new HashSet<>(20);
        Date nowTime = new Date();
        // Matches mapping records of the organisation for the given factories that have billstatus
        // "C", are current (effectdate <= now < expdate) and belong to the app.
        QFilter qFilter = new QFilter("org","=",orgId);
        qFilter.and("manuorg","in",manuList);
        qFilter.and("billstatus","=","C");
        qFilter.and("effectdate","<=",nowTime);
        qFilter.and("expdate",">",nowTime);
        qFilter.and("appnum", "=", appId);
        // Each entry row yields one costcenterid, and the set removes repeats when several
        // factories map to the same center.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter as costcenterid", qFilter.toArray());
        if(dynamicObjects.isEmpty()){
            // With no mapping, the set holds -1 instead of being empty, so a caller that feeds it
            // into an in filter still gets a non-empty id list.
            centerIds.add(-1L) ;
            return centerIds;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            centerIds.add(dynamicObject.getLong("costcenterid"));
        }
        return centerIds;
    }

    public static DynamicObjectCollection getCenterManyByManuOrgIds(Long orgId, List<Long> manuList, String appId) {

        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        Date nowTime = new Date();
        QFilter qFilter = new QFilter("org","=",orgId);
        // Unlike getCenterIdsByManuOrgIds, the factory restriction is optional here: an empty
        // manuList returns the mappings of every factory of the organisation.
        if (!CadEmptyUtils.isEmpty(manuList)) {
            qFilter.and("manuorg","in",manuList);
        }
        qFilter.and("billstatus","=","C");
        qFilter.and("effectdate","<=",nowTime);
        qFilter.and("expdate",">",nowTime);
        qFilter.and("appnum", "=", appId);
        // Rows are returned as they come, one per entry row, each carrying its factory and cost
        // center, with no deduplication.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_centermanuorg", "manuorg,entryentity.costcenter as costcenterid", qFilter.toArray());
        return dynamicObjects;
    }

    /**
     * 根据组织、成本中心获取存在的工厂
     */
    public static Set<Long> getCenterManuOrgByIds(Long orgId, Set<Long> centerIds, String appId) {

        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        // 找出该组织下关联存在这些工厂的成本中心
        final Set<Long> centerSet = new HashSet<>(20);
        Date nowTime = new Date();
        QFilter qFilter = new QFilter("org","=",orgId);
        // Filters on the given cost centers and reads costcenterid back. The result is therefore
        // the subset of centerIds that have a current mapping under the organisation and app, not
        // factory ids.
        qFilter.and("entryentity.costcenter","in",centerIds);
        qFilter.and("billstatus","=","C");
        qFilter.and("effectdate","<=",nowTime);
        qFilter.and("expdate",">",nowTime);
        qFilter.and("appnum", "=", appId);
        DynamicObjectCollection query = QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter as costcenterid", qFilter.toArray());
        // An empty query gives an empty set, not the -1 set of getCenterIdsByManuOrgIds.
        for (DynamicObject dynamicObject : query) {
            centerSet.add(dynamicObject.getLong("costcenterid"));
        }
        return centerSet;
    }
    
    public static Map<Long, Long> getCostCenterAndManuOrgMap(List<Long> costCenterIds, String appId) {

        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        final Map<Long, Long> costCenterAndManuOrgMap = new HashMap<>(128);
        Date nowTime = new Date();
        // No organisation filter applies: any current mapping record of the app for the given
        // centers counts.
        QFilter qFilter = new QFilter("entryentity.costcenter", "in", costCenterIds);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">", nowTime);
        qFilter.and("appnum", "=", appId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_centermanuorg", "manuorg,entryentity.costcenter as costcenterid", qFilter.toArray());
        if (dynamicObjects.isEmpty()) {
            return costCenterAndManuOrgMap;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Rows without a cost center are skipped.
            if (CadEmptyUtils.isEmpty(dynamicObject.getLong("costcenterid"))) {
                continue;
            }
            // A center mapped to several factories keeps only the factory of the last row read.
            // For center 5 with rows for factory 100 and then factory 200, the map holds 5 -> 200.
            costCenterAndManuOrgMap.put(dynamicObject.getLong("costcenterid"), dynamicObject.getLong("manuorg"));
        }
        return costCenterAndManuOrgMap;
    }

    public static Map<Long,List<Long>> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuList,List<Long> enableCostCenters,String appId) {

        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        // 找出该组织下关联存在这些工厂的成本中心
        final Map<Long,List<Long>> costCenterIdsMap  = new HashMap<>(20);
        Date nowTime = new Date();
        QFilter qFilter = new QFilter("org","=",orgId);
        // Runs the same mapping query as the three-argument getCenterIdsByManuOrgIds, but groups
        // the result by cost center.
        qFilter.and("manuorg","in",manuList);
        qFilter.and("billstatus","=","C");
        qFilter.and("effectdate","<=",nowTime);
        qFilter.and("expdate",">",nowTime);
        qFilter.and("appnum", "=", appId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_centermanuorg", "org,manuorg,entryentity.costcenter as costcenterid", qFilter.toArray());
        if(dynamicObjects.isEmpty()){

            // With no mapping the method returns an empty map, with no -1 entry.
            return costCenterIdsMap;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
          // Centers not in enableCostCenters are skipped, so that list must not be null once rows
          // exist.
          if (!enableCostCenters.contains(dynamicObject.getLong("costcenterid"))){
              continue;
          }
            // Each cost center collects the factory of every matching row. For example, rows
            // (center 5, factory 100), (5, 200) and (6, 100) give {5: [100, 200], 6: [100]}. A
            // factory that appears twice for a center is listed twice.
            costCenterIdsMap.computeIfAbsent(dynamicObject.getLong("costcenterid"),p -> new ArrayList<>()).add(dynamicObject.getLong("manuorg"));
        }
        return costCenterIdsMap;
    }

    @Deprecated
    public static List<Long> getHasPermAccountOrgIds() {

        // Same as getHasPermAccountOrgIds(Long) for the current request user, including the
        // fallback to all organisations when both lists are empty.
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");

        if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
            orgIds = OrgUnitServiceHelper.getAllOrg("10");
        }

        return orgIds;
    }

    /**
     * 根据核算组织获取对应组织中的组织仓库信息
     * 
     * @Description 根据核算组织带出的存货组织及其对应有权限的启用结束仓库
     * @param accOrg
     *            核算组织Id
     * @param entityId
     *            标识
     * @param appId
     *            应用编码
     */
    public static List<Long> getUserHasPermStoreOrgsByAccOrg(Long accOrg, String entityId, String appId) {
        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        // Production organisations come from getProOrgsByOrgEntity, which returns an empty list
        // for an empty organisation or entity.
        List<Long> proOrgsByOrgEntity = getProOrgsByOrgEntity(accOrg, entityId, appId);
        List<Long> inventoryOrgs = Lists.newArrayListWithExpectedSize(8);
        if (proOrgsByOrgEntity == null || proOrgsByOrgEntity.isEmpty()) {
            return inventoryOrgs;
        }
        // 得到所有的存货组织
        for (Long proOrg : proOrgsByOrgEntity) {
            // For each production organisation, the related organisations from view "04" to view
            // "05" are collected, the production organisation included. The combined list may hold
            // repeats.
            List<Long> wtInventoryOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", proOrg, true);
            if (wtInventoryOrgs != null) {
                inventoryOrgs.addAll(wtInventoryOrgs);
            }
        }
        // 查询上述存货组织所管辖的有效期初启用的仓库
        if (inventoryOrgs == null || inventoryOrgs.isEmpty()) {
            return inventoryOrgs;
        }
        QFilter orgQf = new QFilter("org", QCP.in, inventoryOrgs);
        QFilter statusQf = new QFilter("startstatus", QCP.equals, "B");
        // Looks for im_invstart records with startstatus "B" for the collected organisations.
        DynamicObjectCollection invStarts = QueryServiceHelper.query("im_invstart", "org", new QFilter[] { orgQf, statusQf });
        if (invStarts == null || invStarts.isEmpty()) {
            // With no such record, the full collected list is returned, so callers then get every
            // related organisation rather than an empty list.
            return inventoryOrgs;
        }
        // Otherwise one org id is returned per start record, in query order and with repeats
        // included.
        return invStarts.stream().map(dynamicObject -> dynamicObject.getLong("org")).collect(Collectors.toList());
    }

    /**
     * 根据核算组织获取对应组织中的生产组织信息
     * 
     * @Description 根据核算组织带出的生产组织及其有权限的单据标识
     * @param orgId
     *            核算组织Id
     * @param entityId
     *            标识
     * @param appNum
     *            应用编码
     */
    public static List<Long> getProOrgsByOrgEntity(Long orgId, String entityId, String appNum) {
        // An empty organisation or an empty entity gives a new empty list without calling the
        // import service.
        if (CadEmptyUtils.isEmpty(orgId)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        if (StringUtils.isEmpty(entityId)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // ImportServiceHelper does the permission-aware lookup with the given app number; this
        // method applies no default, so that number may be empty here.
        return ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, appNum);
    }

    public static List<Long> getCostCentersByOrg(long orgId) {
        List<QFilter> filters = new ArrayList<>();
        // Selects cost centers of the organisation that have status "C", are enabled and have
        // orgduty 4.
        filters.add(new QFilter("accountorg", QCP.equals, Long.valueOf(orgId)));
        filters.add(new QFilter("status", QCP.equals, "C"));
        filters.add(new QFilter("enable", QCP.equals, Boolean.valueOf(true)));
        filters.add(new QFilter("orgduty", QCP.equals, Long.valueOf(4L)));
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id",
                filters.toArray(new QFilter[0]));
        // When no center matches, the method returns null rather than an empty list.
        if (costCenters.isEmpty()) {
            return null;
        }
        return (List<Long>)costCenters.stream().map(dynamicObject -> Long.valueOf(dynamicObject.getLong("id")))
                .collect(Collectors.toList());
    }

    public static List<Long> getOrgOrderByNumber(List<Long> orgIds) {
        List<Long> result = new ArrayList<>(10);
        List<QFilter> filters = Lists.newArrayList();
        // Ids missing from bos_org are dropped, so the result can be shorter than orgIds. A
        // repeated input id comes back once, because the in filter matches each row once.
        filters.add(new QFilter("id", QCP.in, orgIds));
        DataSet dataSet = QueryServiceHelper.queryDataSet("getOrgInfo", "bos_org", "id",
                filters.toArray(new QFilter[0]), "number asc");
        // A null data set yields an empty list.
        if (dataSet == null) {
            return result;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long id = row.getLong("id");
            result.add(id);
        }
        return result;
    }
    
    public static Long getInvOrgIdByProduce(Long manuOrgId) {
        Long stOrgId = 0L;
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(manuOrgId);
        param.setFromViewType("04");
        param.setToViewType("05");
        param.setDirectViewType("toorg");
        param.setIncludeSelf(true);
        // Asks for organisations related to the factory from view "04" to view "05" in the toorg
        // direction, with the factory itself included.
        List<Long> invList = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        if (!CadEmptyUtils.isEmpty(invList)) {
            Set<Long> invSet = Sets.newHashSet(invList);
            // The factory itself is preferred when it is in the list; otherwise the first related
            // id is taken. With no relation the method returns 0L.
            if (invSet.contains(manuOrgId)) {
                stOrgId = manuOrgId;
            } else {
                stOrgId = invList.get(0);
            }
        }
        return stOrgId;
    }
    
    public static List<Long> getProOrgIdsByCalcOrg(Long calcOrg) {
        final List<Long> prodOrgs = new ArrayList<>(10);
        final OrgRelationParam param = new OrgRelationParam();
        // Follows the named relation Accounting_TO_Production_S from view "10" to view "04", with
        // the organisation itself included; with no relation the list is empty.
        param.setNumber("Accounting_TO_Production_S");
        param.setOrgId(calcOrg);
        param.setToViewType("04");
        param.setFromViewType("10");
        param.setDirectViewType("toorg");
        param.setIncludeSelf(true);
        List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        if (!CadEmptyUtils.isEmpty(bizRelationOrgIds)) {
            prodOrgs.addAll(bizRelationOrgIds);
        }
        return prodOrgs;
    }
    
    /*
     * 根据核算成本类型获取核算组织
     * 
     * */
    public static Long getCalcOrgByCostType(Long mnCostTypeId,Long hsCostTypeId,final String appNum) {
        Long calOrg=0L;
        // Only appNum "sca" uses the cost type organisation table. Any other value, null included,
        // reads the create organisation of mnCostTypeId instead, so hsCostTypeId is then ignored.
        if ("sca".equals(appNum)) {
            final Date date = new Date();
            // A record counts when its cost type is hsCostTypeId, its bizstatus is "1" and
            // effectdate <= now < invaliddate.
            QFilter filter=new QFilter("costtype",QCP.equals,hsCostTypeId);
            filter.and(new QFilter("bizstatus",QCP.equals,"1"));
            filter.and(new QFilter("effectdate",QCP.less_equals,date));
            filter.and(new QFilter("invaliddate",QCP.large_than,date));
            // queryOne yields at most one record; when none matches, calOrg stays 0L.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "calorg",
                    new QFilter[] { filter });
            if (dynamicObject != null) {
                calOrg = dynamicObject.getLong("calorg");
            }
        }else {
            // CostTypeHelper loads the cost type with its createorg field; if the cost type is
            // missing, the result stays 0L.
            DynamicObject dynamicObject = CostTypeHelper.getCostType(mnCostTypeId, "createorg");
            if(dynamicObject !=null) {
                calOrg= dynamicObject.getLong("createorg.id");
            }
        }
        return calOrg;
    }
}
