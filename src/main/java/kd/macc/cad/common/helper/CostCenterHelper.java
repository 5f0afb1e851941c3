/*
 * Provides three lookups. One builds an id filter from OrgHelper's mapping of factories to cost
 * centers. One lists the enabled, audited cost centers of an org for the given duties. One lists
 * the order entry ids whose routing operations fall on given work centers, and records which work
 * center each entry matched.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本中心帮助类
 */
public class CostCenterHelper {

    /**
     * 多工厂时按工厂取成本中心的过滤条件（成本中心与工厂对应关系 cad_centermanuorg）；没有对应的成本中心时条件为 id = -1
     */
    public static QFilter getCostCenterByMultFactoryForList(Long orgId, List<Long> manuOrgIds, String appId, String entityId) {
        // Builds an id-in filter from the center ids that OrgHelper returns for the org, factories
        // and app.
        return new QFilter("id", QCP.in, OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgIds, appId));
    }

    /**
     * 取核算组织下指定职能类型、启用且已审核的成本中心
     */
    public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgDutyIds) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("accountorg", QCP.equals, orgId));
        filters.add(new QFilter("orgduty", QCP.in, orgDutyIds));
        filters.add(new QFilter("enable", QCP.equals, Boolean.TRUE));
        // "C" is the audited status code, the same value as BillBaseEnum's audited constant,
        // written here as a literal.
        filters.add(new QFilter("status", QCP.equals, "C"));
        List<Long> costCenterIds = new ArrayList<>(16);
        QueryServiceHelper.query("bos_costcenter", "id", filters.toArray(new QFilter[0]))
                .forEach(costCenter -> costCenterIds.add(costCenter.getLong("id")));
        return costCenterIds;
    }

    /**
     * 取工序在这些工作中心上的生产订单分录 id（生产工艺路线 sfc_manftech）
     */
    public static List<Long> getOrderEntryIds(List<Long> workCenterIds) {
        // Uses a new map that the caller never sees, so the entry to work center pairs are
        // dropped, and null means order entries are not restricted.
        return getOrderEntryIds(workCenterIds, "sfc_manftech", new HashMap<>(16), null);
    }

    /**
     * 取已审核工艺路线中有效工序在这些工作中心上的订单分录 id，并记下分录对应的工作中心；
     * 传了订单分录 id 时只在这些分录中取
     */
    public static List<Long> getOrderEntryIds(List<Long> workCenterIds, String techEntity,
                                              Map<Long, Long> entryIdWorkCenterMap, List<Long> orderEntryIds) {
        // The LinkedHashSet keeps first-seen order and drops an entry that matches through several
        // operations.
        Set<Long> entryIds = new LinkedHashSet<>(16);
        // A null or empty list of work centers returns an empty list without running a query.
        if (CadEmptyUtils.isEmpty(workCenterIds)) {
            return new ArrayList<>(entryIds);
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("oprentryentity.oprworkcenter", QCP.in, workCenterIds));
        filters.add(new QFilter("oprentryentity.oprinvalid", QCP.equals, false));
        filters.add(new QFilter("billstatus", QCP.equals, "C"));
        // A null or empty orderEntryIds list means order entries are not restricted.
        if (!CadEmptyUtils.isEmpty(orderEntryIds)) {
            filters.add(new QFilter("mftentryseq.id", QCP.in, orderEntryIds));
        }
        Set<Long> workCenters = new HashSet<>(workCenterIds);
        for (DynamicObject row : QueryServiceHelper.query(techEntity,
                "mftentryseq.id entryid,oprentryentity.oprworkcenter oprworkcenter,oprentryentity.oprinvalid oprinvalid",
                filters.toArray(new QFilter[0]))) {
            long entryId = row.getLong("entryid");
            long workCenter = row.getLong("oprworkcenter");
            // 一行一道工序：只取落在这些工作中心上的有效工序
            if (entryId == 0L || !workCenters.contains(workCenter) || row.getBoolean("oprinvalid")) {
                continue;
            }
            entryIds.add(entryId);
            // If an entry matches on two work centers, the later row overwrites the value, so the
            // map keeps only the last one.
            entryIdWorkCenterMap.put(entryId, workCenter);
        }
        return new ArrayList<>(entryIds);
    }
}
