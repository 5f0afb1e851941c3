/*
 * Picks which material-use collection entries (sca_matusecollect) should be imported into material
 * allocation (sca_matalloc) for one cost account, period and app, and supplies the lookups the
 * import needs. The import methods read a shared parameter map: source bill ids or entry ids take
 * precedence, otherwise the org, manufacturing org and period dates bound the query.
 * getImportDataToList and getNeedIncludeIds left-join candidate entries with existing allocation
 * rows, delete rows whose recorded audit date no longer matches the entry's audit date, and return
 * the entries to import again. Allocation standards are loaded by getMatAllocStdMap into a map
 * keyed by a seven-part '@' string, which getMatAllocStdCostDriver probes from most to least
 * specific; setMatAllocStdNull uses both to fill empty cost drivers. Other helpers fetch material
 * flags, out-inventory type flags and audited cost records grouped by bill and entry.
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 引入成本数据
 *
 */
public class MatAllocDataHelper {

    private final static Log logger = LogFactory.getLog(MatAllocDataHelper.class);

    /**
     * Column list for the full import query: header fields plus one row per entry, with entry
     * columns aliased (entryid, seq, material, qty, costobject and so on) so callers read them by
     * flat names. getImportData uses it unless isAlgox is true, in which case only id and entryid
     * are read.
     */
    public static final String fields = "id, billno,bookdate, bizdate, org, manuorg, costcenter, biztype,srcbiztype, appnum, sourcebillid, srcauditdate, auditdate,"
            + "entryentity.id As entryid, entryentity.seq As seq, entryentity.material As material, entryentity.material.baseunit As baseunit, entryentity.material.group As materialgroup, "
            + "entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,"
            + "entryentity.qty AS qty, entryentity.warehouse AS warehouse, entryentity.location AS location,entryentity.outinvtype AS outinvtype,"
            + "entryentity.costobject AS costobject, entryentity.unit AS unit,entryentity.sourcebillentryid AS sourcebillentryid,"
            + "entryentity.isrework AS isrework,entryentity.configuredcode AS configuredcode,entryentity.tracknumber AS tracknumber,"
            + "entryentity.project AS project,entryentity.lotcoderule AS lotcoderule,entryentity.subproductnum AS subproductnum";

    /**
     * 获取引入数据
     * @param costaccountMap
     * @param appNum
     * @return
     */
    public static DynamicObjectCollection getImportData(Map<String, Object> costaccountMap, String appNum) {
        // isAlgox is optional in the map; when it is absent or false the full column list is
        // queried.
        boolean queryId = false;
        if(costaccountMap.get("isAlgox") != null) {
            queryId = (boolean)costaccountMap.get("isAlgox");
        }
        String queryFields =  queryId ? "id,entryentity.id as entryid" : fields;
        // Route 1: when source bill ids are given, entries are chosen by source bill and app
        // number only, with no period or org bounds. The cast expects the map to hold a HashSet.
        Set<Long> collecSrcBillIds = (HashSet<Long>) costaccountMap.get("collecSrcBillIds");
        if (collecSrcBillIds != null && !collecSrcBillIds.isEmpty()) {
            QFilter filter = new QFilter("sourcebillid", "in", collecSrcBillIds);
            filter.and("appnum", "=", costaccountMap.get("appnum"));
            // With autoFinishCalc present, entries that already have an allocation row for the
            // same org, cost account and period are excluded. notInclude returns null when there
            // are none, and then nothing is added.
            if (costaccountMap.containsKey("autoFinishCalc")) {
                QFilter temp = notInclude(costaccountMap);
                if (temp != null) {
                    filter.and(temp);
                }
            }
            return QueryServiceHelper.query("sca_matusecollect", queryFields, filter.toArray());
        } else {
            // Route 2: explicit entry ids. getNeedIncludeIds first deletes stale allocation rows
            // and narrows the ids to those that still need import, so this query can return fewer
            // entries than were passed in.
            Set<Long> matUseBillIds = (HashSet<Long>) costaccountMap.get("matUseBillIds");
            if (matUseBillIds != null && !matUseBillIds.isEmpty()) {
                matUseBillIds = getNeedIncludeIds(costaccountMap, matUseBillIds);
                QFilter filter = new QFilter("entryentity.id", "in", matUseBillIds);
                filter.and("appnum", "=", costaccountMap.get("appnum"));
                return QueryServiceHelper.query("sca_matusecollect", queryFields, filter.toArray());
            }
        }

        // Route 3, used when neither id set is given: bound by accounting org, and by
        // manufacturing org. That is either the single one given, or, when manuorg is 0 and the
        // cost account has multiple factories enabled, the production orgs the current user may
        // use for sca_matalloc in this app.
        Long orgId = (Long) costaccountMap.get("org");
        QFilter orgIdQF = new QFilter("org", "=", orgId);
        Long manuorg = (Long) costaccountMap.get("manuorg");
        if (manuorg != 0L) {
            orgIdQF = orgIdQF.and(new QFilter("manuorg", "=", manuorg));
        } else {
            if (CostAccountHelper.isEnableMulFactory((Long) costaccountMap.get("costaccountId"))) {
                List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_matalloc", appNum);
                orgIdQF = orgIdQF.and(new QFilter("manuorg", "in", manuorgList));
            }
        }

        Object currentperiodId = costaccountMap.get("currentperiodId");
        QFilter periodQF = new QFilter("id", "=", currentperiodId);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "begindate, enddate", new QFilter[] { periodQF });
        // An unknown period id makes the method return null rather than an empty collection, so
        // callers must handle null.
        if (periods.size() == 0) {
            return null;
        }
        DynamicObject period = (DynamicObject) periods.get(0);
        QFilter begindateQF = new QFilter("bookdate", ">=", period.getDate("begindate"));
        QFilter enddateQF = new QFilter("bookdate", "<=", period.getDate("enddate"));

        QFilter costaccountQF = new QFilter("costaccount", "=", costaccountMap.get("costaccountId"));
        QFilter currPeriodQF = new QFilter("period", "=", currentperiodId);
        //不存在sca_matalloc分录
        QFilter existQF = null;
        QFilter appNumQF = new QFilter("appnum", "=", appNum);
        // Entry ids that already have an allocation row in this org scope, cost account, period
        // and app. They are excluded below so the same entry is not imported twice.
        List<Long> existAllocIds = new ArrayList<Long>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.alloc.MatAllocHelper",
                "sca_matalloc", "matcollect", new QFilter[] { orgIdQF, costaccountQF,currPeriodQF,appNumQF }, "");) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long matUseEntryId = row.getLong("matcollect");
                existAllocIds.add(matUseEntryId);
            }
        }
        if (existAllocIds.size() > 0) {
            // getQFilter splits a long list into chunks and ANDs the not-in parts, so the
            // exclusion holds across all chunks.
            existQF = getQFilter("entryentity.id", existAllocIds, "not in");
        }
        // 已审核单据
        QFilter billstatusQF = new QFilter("billstatus", "=", "C");
        // Optional cost object restriction. It stays null when the list is absent or empty, as
        // existQF does when nothing has been allocated yet.
        List<Long> costObjectList = (List<Long>) costaccountMap.get("costObjectList");
        QFilter costObjectQF = null;
        if (costObjectList != null && !costObjectList.isEmpty()) {
            costObjectQF = getQFilter("entryentity.costobject", costObjectList, "in");
        }
        // Only audited (status C) collection bills whose bookdate falls inside the period are
        // read.
        DynamicObjectCollection bills = QueryServiceHelper.query("sca_matusecollect", queryFields, new QFilter[] {
                billstatusQF, orgIdQF, existQF, begindateQF, enddateQF, costObjectQF, appNumQF });
        return bills;
    }

    /**
     * Uses the same three routes as getImportData but returns only entry ids. For the period route
     * it reconciles with existing allocation rows instead of simply excluding them.
     */
    public static List<Long> getImportDataToList(Map<String, Object> costaccountMap, String appNum) {
        Set<Long> collecSrcBillIds = (HashSet<Long>) costaccountMap.get("collecSrcBillIds");
        // Each route reads just the entry id aliased as entryid, which getEntryIdfromDs expects.
        String filedStr = "entryentity.id As entryid";
        if (collecSrcBillIds != null && !collecSrcBillIds.isEmpty()) {
            QFilter filter = new QFilter("sourcebillid", "in", collecSrcBillIds);
            filter.and("appnum", "=", costaccountMap.get("appnum"));
            if (costaccountMap.containsKey("autoFinishCalc")) {
                QFilter temp = notInclude(costaccountMap);
                if (temp != null) {
                    filter.and(temp);
                }
            }
            DataSet importDataIdDataSet = QueryServiceHelper.queryDataSet("MatAllocDataHelper.getImportDataToList", "sca_matusecollect", filedStr,
                    filter.toArray(), null);
            // Route 1 matches getImportData: source bills and app number, optionally minus already
            // allocated entries.
            return getEntryIdfromDs(importDataIdDataSet);
        } else {
            Set<Long> matUseBillIds = (HashSet<Long>) costaccountMap.get("matUseBillIds");
            if (matUseBillIds != null && !matUseBillIds.isEmpty()) {
                matUseBillIds = getNeedIncludeIds(costaccountMap, matUseBillIds);
                QFilter filter = new QFilter("entryentity.id", "in", matUseBillIds);
                filter.and("appnum", "=", costaccountMap.get("appnum"));
                DataSet importDataIdDataSet = QueryServiceHelper.queryDataSet("MatAllocDataHelper.getImportDataToList", "sca_matusecollect", filedStr,
                        filter.toArray(), null);
                return getEntryIdfromDs(importDataIdDataSet);
            }
        }

        Long orgId = (Long) costaccountMap.get("org");
        QFilter orgIdQF = new QFilter("org", "=", orgId);
        Long manuorg = (Long) costaccountMap.get("manuorg");
        if (manuorg != 0L) {
            orgIdQF = orgIdQF.and(new QFilter("manuorg", "=", manuorg));
        } else {
            if (CostAccountHelper.isEnableMulFactory((Long) costaccountMap.get("costaccountId"))) {
                List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_matalloc", appNum);
                orgIdQF = orgIdQF.and(new QFilter("manuorg", "in", manuorgList));
            }
        }

        // Unlike getImportData, the period bounds come from PeriodHelper; a null result ends the
        // method with null.
        Long currentperiodId = (Long) costaccountMap.get("currentperiodId");
        Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(currentperiodId);
        if (periodDate == null) {
            return null;
        }
        QFilter begindateQF = new QFilter("bookdate", ">=", periodDate[0]);
        QFilter enddateQF = new QFilter("bookdate", "<=", periodDate[1]);

        QFilter costaccountQF = new QFilter("costaccount", "=", costaccountMap.get("costaccountId"));
        QFilter currPeriodQF = new QFilter("period", "=", currentperiodId);
        // matalloc数据
        QFilter appNumQF = new QFilter("appnum", "=", appNum);
        // Existing allocation rows, with the audit date recorded when they were imported
        // (nsrcauditdate), in the same scope that the delete below uses.
        DataSet matAllocDs = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.alloc.MatAllocHelper",
                "sca_matalloc", "matcollect,nsrcauditdate", new QFilter[] { orgIdQF, costaccountQF,currPeriodQF,appNumQF }, "");
        // 已审核单据
        QFilter billstatusQF = new QFilter("billstatus", "=", "C");
        List<Long> costObjectList = (List<Long>) costaccountMap.get("costObjectList");
        QFilter costObjectQF = null;
        if (costObjectList != null && !costObjectList.isEmpty()) {
            costObjectQF = getQFilter("entryentity.costobject", costObjectList, "in");
        }
        // costObjectQF is last and may be null; only non-null filters are written to the log line.
        QFilter[] qfilterArr = {billstatusQF, orgIdQF,begindateQF,enddateQF,appNumQF,costObjectQF};
        StringBuilder filterSb = new StringBuilder();
        for (QFilter filter : qfilterArr) {
            if(filter != null) {
                filterSb.append(filter.toString()).append(" ");
            }
        }
        logger.info("材料耗用分配引入-获取需要引入的数据条件：{}",filterSb );
        DataSet matCollectDs = QueryServiceHelper.queryDataSet("MatAllocDataHelper.getImportDataToList", "sca_matusecollect", "entryentity.id As entryid,auditdate",
                qfilterArr, "entryentity.material asc");
        // 需要删除的数据
        Set<Long> needDelMatAllocs = new HashSet<>(128);
        // 需要引用的数据
        List<Long> needImportMatCols = new ArrayList<>();
        // When there are no candidate entries, nothing is joined or deleted and an empty list is
        // returned.
        if (!matCollectDs.isEmpty()) {
            // The left join keeps every candidate entry. matcollect and nsrcauditdate are null
            // where no allocation row exists.
            DataSet relateDs = matCollectDs.leftJoin(matAllocDs).on("entryid", "matcollect")
                    .select(new String[]{"entryid", "auditdate"}, new String[]{"matcollect", "nsrcauditdate"}).finish();
            for (Row relateData : relateDs) {
                Long matCollect = relateData.getLong("matcollect");
                Long entryId = relateData.getLong("entryid");
                Date srcAuditDate = relateData.getDate("nsrcauditdate");
                Date auditDate = relateData.getDate("auditdate");
                // Per-entry rule. If there is no allocation row, or either audit date is missing,
                // the entry is imported and any allocation row found is deleted. If both dates are
                // present but differ, the source was re-audited, so the old row is deleted and the
                // entry imported again. If the dates are equal, the entry is skipped. Example:
                // entry 101 audited at T2 with an allocation row stamped T1 is deleted and
                // returned; entry 102 stamped T2 on both sides is left out.
                if (srcAuditDate == null || auditDate == null) {
                    if (!CadEmptyUtils.isEmpty(matCollect)) {
                        needDelMatAllocs.add(matCollect);
                    }
                    needImportMatCols.add(entryId);
                } else {
                    if (srcAuditDate.compareTo(auditDate) != 0) {
                        // A matched row has matcollect equal to entryid, so adding entryId deletes
                        // that same allocation row.
                        needDelMatAllocs.add(entryId);
                        needImportMatCols.add(entryId);
                    }
                }
            }
            // Both source data sets are closed after the joined result has been read.
            relateDs.close();
        }
        matCollectDs.close();
        matAllocDs.close();
        if (!needDelMatAllocs.isEmpty()) {
            // Deletion is by matcollect, using a batch size of 20000 passed to InFilterHelper, and
            // is limited to the same org scope, cost account, period and app as the query above.
            QFilter matAllocDelQf = InFilterHelper.getQFilterByBachSize("matcollect", new ArrayList<>(needDelMatAllocs), "in", 20000);
            int deleteSize = DeleteServiceHelper.delete("sca_matalloc",
                    new QFilter[]{matAllocDelQf, orgIdQF, costaccountQF, currPeriodQF, appNumQF});
            logger.info("材料耗用分配引入-成功删除数据:{}条", deleteSize);
        }
        logger.info("材料耗用分配引入-需要引入数据id数据：{}", needImportMatCols.size());
        return needImportMatCols;
    }

    /**
     * Reads the data set into a list of entryid values and closes it, so the caller cannot reuse
     * the data set.
     */
    private static List<Long> getEntryIdfromDs(DataSet ds) {
        List<Long> totalIds = new ArrayList<>(1024);
        for (Row row : ds) {
            totalIds.add(row.getLong("entryid"));
        }
        ds.close();
        return totalIds;
    }

    /**
     * 获取条件
     * @param queryStr
     * @param list
     * @param qcp
     * @return
     */
    private static QFilter getQFilter (String queryStr, List<Long> list, String qcp) {
        // Builds one filter over list with operator qcp. A list no longer than
        // HugeInConfig.inMaxSize() gives a single filter. A longer list is partitioned: 'in'
        // chunks are ORed (the value is in any chunk) and any other operator is ANDed, which suits
        // 'not in' (the value is in no chunk). Example: with a limit of 1000 and 2500 ids, chunks
        // of 1000, 1000 and 500 give three filters joined this way.
        QFilter qf = null;
        if (list.size() > HugeInConfig.inMaxSize()) {
            List<List<Long>> lists = Lists.partition(list, HugeInConfig.inMaxSize());
            for (List<Long> tempList : lists ) {
                if (qf == null) {
                    qf = new QFilter(queryStr, qcp, tempList);
                } else {
                    if ("in".equals(qcp)) {
                        qf = qf.or(new QFilter(queryStr, qcp, tempList));
                    } else {
                        qf = qf.and(new QFilter(queryStr, qcp, tempList));
                    }
                }
            }
        } else {
            qf = new QFilter(queryStr, qcp, list);
        }
        return qf;
    }

    /**
     * 取未生成的数据
     *
     * @param costaccountMap 限定条件
     */
    private static QFilter notInclude(Map<String, Object> costaccountMap) {
        // Same exclusion as the period route of getImportData, but scoped by accounting org only,
        // with no manufacturing org or app number condition. Returns null when no allocation rows
        // exist.
        QFilter existQF = null;
        QFilter orgIdQF = new QFilter("org", "=", costaccountMap.get("org"));
        QFilter costaccountQF = new QFilter("costaccount", "=", costaccountMap.get("costaccountId"));
        QFilter currPeriodQF = new QFilter("period", "=", costaccountMap.get("currentperiodId"));
        List<Long> existAllocIds = new ArrayList<Long>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.alloc.MatAllocHelper",
                "sca_matalloc", "matcollect", new QFilter[] { orgIdQF, costaccountQF,currPeriodQF }, "");) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long matUseEntryId = row.getLong("matcollect");
                existAllocIds.add(matUseEntryId);
            }
        }
        if (existAllocIds.size() > 0) {
            existQF = getQFilter("entryentity.id", existAllocIds, "not in");
        }
        return existQF;
    }

    /**
     * 校验审核日期是否一致，不一致则删除sca_matalloc。
     *
     * @param costaccountMap
     * @param matUseCollectIds
     * @return
     */
    private static Set<Long> getNeedIncludeIds(Map<String, Object> costaccountMap, Set<Long> matUseCollectIds) {
        // Reads the given entries within the accounting org. Ids not found there drop out of the
        // result, because the join below starts from these rows.
        QFilter orgQf = new QFilter("org", "=", costaccountMap.get("org"));
        QFilter entryIdQf = InFilterHelper.getQFilterByBachSize("entryentity.id", new ArrayList<>(matUseCollectIds), "in", 20000);
        DataSet matCollectDs = QueryServiceHelper.queryDataSet("MatAllocDataHelper.getNeedIncludeIds", "sca_matusecollect", "entryentity.id AS entryid,auditdate",
                new QFilter[] { orgQf,entryIdQf }, "id desc");
        QFilter costAccountQf = new QFilter("costaccount", "=", costaccountMap.get("costaccountId"));
        QFilter periodQf = new QFilter("period", "=", costaccountMap.get("currentperiodId"));
        // Existing allocation rows are looked up by the same ids in this cost account and period;
        // no app number condition is applied here or in the delete.
        QFilter matCollectQf = new QFilter("matcollect", "in", matUseCollectIds);
        // 需要删除的数据
        Set<Long> needDelMatAllocs = new HashSet<>(128);
        Set<Long> needImportMatCols = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.alloc.MatAllocHelper",
                "sca_matalloc", "matcollect,nsrcauditdate", new QFilter[] { orgQf, costAccountQf,periodQf,matCollectQf }, "");) {
            // Applies the same rule as getImportDataToList: a missing row or date means import
            // (and delete any row), differing audit dates mean delete and re-import, and equal
            // dates mean skip.
            DataSet relateDs = matCollectDs.leftJoin(dataSet).on("entryid", "matcollect")
                    .select(new String[] { "entryid", "auditdate" }, new String[] { "matcollect", "nsrcauditdate" })
                    .finish();
            for (Row relateData : relateDs) {
                Long entryId = relateData.getLong("entryid");
                Long matCollect = relateData.getLong("matcollect");
                Date srcAuditDate =relateData.getDate("nsrcauditdate");
                Date auditDate = relateData.getDate("auditdate");
                if(srcAuditDate == null  || auditDate == null){
                    if (!CadEmptyUtils.isEmpty(matCollect)) {
                        needDelMatAllocs.add(matCollect);
                    }
                    needImportMatCols.add(entryId);
                }else {
                    if(srcAuditDate.compareTo(auditDate) != 0){
                        needDelMatAllocs.add(entryId);
                        needImportMatCols.add(entryId);
                    }
                }
            }
            relateDs.close();
        }
        matCollectDs.close();
        if (!needDelMatAllocs.isEmpty()) {
            QFilter matAllocDelQf = InFilterHelper.getQFilterByBachSize("matcollect", new ArrayList<>(needDelMatAllocs), "in", 20000);
            int deleteSize = DeleteServiceHelper.delete("sca_matalloc",
                    new QFilter[]{matAllocDelQf, orgQf, costAccountQf, periodQf});
            logger.info("材料耗用分配引入-成功删除数据:{}条", deleteSize);
        }
        // Returned as a set, so an entry that appears in several joined rows is listed once.
        return needImportMatCols;
    }

    /**
     * 调用材料成本核算服务
     *
     * @param params
     * @return
     */
    public static Map<String, List<Map<String, Object>>> getMatCost(Object[] params) {
        // Calls service MatCostInfoService, method getMatCost, under macc/cad through the dispatch
        // helper. The untyped result is cast, so the service must return this map shape.
        Map<String, List<Map<String, Object>>> result = (Map<String, List<Map<String, Object>>>) DispatchServiceHelper
                .invokeBizService("macc", "cad", "MatCostInfoService", "getMatCost", params);
        return result;
    }

    /**
     * 批量取材料
     * @param scaProcessList
     * @param costAccountMap
     * @param matMap
     */
    public static void dealBatchDataToSca(List<DynamicObject> scaProcessList, Map<String, Object> costAccountMap, Map<Long, DynamicObject> matMap,Map<String, Long> matAllocStdMap) {
        // 获取所有材料id，调用接口获取物料信息属性
        Set<Long> matIds = new HashSet<>(16);
        // Collects the distinct material ids of the batch, then reads their material-version flag,
        // auxiliary-property flag and name from bd_material in one query.
        for (DynamicObject bill : scaProcessList) {
            matIds.add(bill.getLong("material"));
        }
        DynamicObjectCollection mats = QueryServiceHelper.query("bd_material",
                "id, isenablematerialversion AS isusematver, isuseauxpty AS isuseauxpty, name As materialname",
                new QFilter[] { new QFilter("id", "in", matIds) });
        mats.forEach(e -> {
            // putIfAbsent keeps any material already in matMap, so repeated batches only add
            // materials not seen before.
            DynamicObject dynamicObject = matMap.putIfAbsent(e.getLong("id"), e);
        });
    }

    /**
     * 批量处理
     *
     * @param acaProcessList 待处理数据
     * @param costAccountMap 成本核算体系信息
     * @param isForwardAmountMap 出库类型信息
     */
    static void dealBatchDataToAca(List<DynamicObject> acaProcessList, Map<String, Object> costAccountMap,
                                          Map<Long,Boolean> isForwardAmountMap,Map<String, Long> matAllocStdMap) {

        // 获取所有出库类型id，，调用接口取出库类型信息
        Set<Long> outInvTypeIds = new HashSet<>(16);
        // Distinct out-inventory type ids of the batch; a single bd_invtype query reads their
        // isforwardamount flag.
        for (DynamicObject bill : acaProcessList) {
            outInvTypeIds.add(bill.getLong("outinvtype"));
        }

        DynamicObjectCollection outInvTypes = QueryServiceHelper.query("bd_invtype", "id, isforwardamount", new QFilter[] { new QFilter("id", "in", outInvTypeIds) });
        outInvTypes.forEach(e -> {
            // put overwrites, so a type already present in the map is replaced with the value just
            // read.
            isForwardAmountMap.put(e.getLong("id"),e.getBoolean("isforwardamount"));
        });
    }

    /**
     * 计算分配标准
     * @param ids
     */
    public static  void  setMatAllocStdNull(Set<Long> ids){
        // Only unallocated rows (allocstatus 0) among the given ids that still have no cost driver
        // (costdriver 0) are filled in; rows that already have one are untouched.
        QFilter idFilter = new QFilter("id", "in", ids);
        idFilter.and("allocstatus", "=", "0");
        idFilter.and("costdriver", "=", 0);
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("sca_matalloc",
                "id,org,costcenter,costdriver,manuorg, material,matversion,auxpty", new QFilter[]{idFilter});
        if(dynObjs.length==0){
            return;
        }
        Set<Long> orgIds = new HashSet<>();
        for(DynamicObject dynObj : dynObjs){
            orgIds.add(dynObj.getLong("org.id"));
        }
        //获取分配标准
        Map<String, Long> matAllocStdMap =  getMatAllocStdMap(orgIds,"sca");
        List<DynamicObject> saveObjs = new ArrayList<>();
        for (DynamicObject dynObj : dynObjs) {
            Long costdriverId = getMatAllocStdCostDriver(dynObj.getLong("org.id"), dynObj.getLong("manuorg.id"),
                    dynObj.getLong("costcenter.id"), dynObj.getLong("material.id"), dynObj.getLong("matversion.id"),
                    dynObj.getLong("auxpty.id"), dynObj.getLong("material.group.id"), matAllocStdMap);
            // getMatAllocStdCostDriver returns 0 when no key matches. Such rows are not saved, so
            // they keep costdriver 0.
            if (costdriverId != null && costdriverId > 0) {
                dynObj.set("costdriver", costdriverId);
                saveObjs.add(dynObj);
            }
        }
        if(saveObjs.size() ==0 ){
            return;
        }
        // Only the rows that received a cost driver are saved, in one call.
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 获取核算过账单记录
     * @param costAccountId
     * @param sourceBillEntryIds
     * @return
     */
    public static Map<Long,Map<Long,List<DynamicObject>>> getCalCostRecord(Long costAccountId, List<Long> sourceBillEntryIds){

        // The result is nested: bizbillid maps to bizbillentryid, which maps to that entry's cost
        // record rows. Example: rows (bill 7, entry 70), (7, 70) and (7, 71) give {7: {70: [r1,
        // r2], 71: [r3]}}. One entry can have several rows because each cost element line is its
        // own row.
        DynamicObjectCollection costRecords = getCalCostRecordData(costAccountId, sourceBillEntryIds);
        Map<Long, Map<Long, List<DynamicObject>>> resultMap = new HashMap<>();
        costRecords.forEach(e -> {
            Long bizbillid = e.getLong("bizbillid");
            long bizbillentryid = e.getLong("bizbillentryid");
            Map<Long, List<DynamicObject>> calCostRecEntryMap = resultMap.get(bizbillid);
            if(calCostRecEntryMap == null){
                calCostRecEntryMap = new HashMap<>();
                resultMap.put(bizbillid,calCostRecEntryMap);
            }
            calCostRecEntryMap.computeIfAbsent(bizbillentryid, s -> new ArrayList<>()).add(e);
        });
        return resultMap;
    }

    private static DynamicObjectCollection getCalCostRecordData(Long costAccountId, List<Long> sourceBillEntryIds){
        // The local column list shadows the class constant fields. Each returned row is one cost
        // element line of one entry.
        String fields =  "bizbillid,entry.bizbillentryid AS bizbillentryid,entry.actualcost AS actualcost,entry.material AS material,"
                + "entry.mversion.id AS matversion,entry.assist.id AS auxpty,"
                + "entry.subentrycostelement.sub_actualcost AS subactualcost,"
                + "entry.subentrycostelement.sub_unitactualcost AS subunitactualcost,"
                + "entry.subentrycostelement.costelement AS element,"
                + "entry.subentrycostelement.costsubelement AS subelement";

        // Only audited (status C) records of the given cost account whose entry points at one of
        // the source bill entries.
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity", fields,
                new QFilter[] { new QFilter("entry.bizbillentryid", "in", sourceBillEntryIds),
                        new QFilter("costaccount", "=", costAccountId), new QFilter("billstatus", "=", "C") });
        return costRecords;
    }

    /**
     * 根据条件，匹配最佳的分配标准
     * @param orgId  核算组织
     * @param manuOrg 生产组织
     * @param costcenter 成本中心
     * @param material  物料
     * @param matversion  物料版本
     * @param auxpty 辅助属性
     * @param materialgroup 物料分组
     * @param stdMap 分配标准
     * @return 分配标准id
     */
    public static Long getMatAllocStdCostDriver(Long orgId, Long manuOrg, Long costcenter, Long material, Long matversion, Long auxpty,Long materialgroup, Map<String, Long> stdMap) {
        // Null parts become 0 so they format as "0" and match the keys written by
        // getMatAllocStdMap; orgId is used as given.
        manuOrg = getLongVal(manuOrg);
        costcenter = getLongVal(costcenter);
        material = getLongVal(material);
        matversion = getLongVal(matversion);
        auxpty = getLongVal(auxpty);
        // Key parts in order: org, manufacturing org, cost center, material, material version,
        // auxiliary property, and a last slot that holds a material id for standards built from a
        // material group.
        String keyFormat = "%s@%s@%s@%s@%s@%s@%s";
        logger.info("获取分配标准完整的匹配串:核算组织：{}生产组织：{}，成本中心：{}，物料：{}，物料版本：{}，辅助属性：{}"
                , orgId, manuOrg, costcenter, material, matversion, auxpty);
        logger.info("匹配串：{}", String.format(keyFormat, orgId, manuOrg, costcenter, material, matversion, auxpty, 0));
        // 按从精确到宽泛的顺序依次匹配
        if (manuOrg != 0) {
            String key = String.format(keyFormat, orgId, manuOrg, costcenter, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, costcenter, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, manuOrg, 0, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, 0, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, manuOrg, costcenter, 0,0,0,material);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, costcenter, 0,0,0,material);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, manuOrg, 0, 0,0,0,material);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, 0, 0,0,0,material);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, manuOrg, costcenter, 0,0,0,0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, costcenter, 0,0,0,0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, manuOrg, 0, 0,0,0,0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, 0, 0,0,0,0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
        } else {
            // Without a manufacturing org, only the scopes with manufacturing org 0 are tried, in
            // the same material order.
            String key = String.format(keyFormat, orgId, 0, costcenter, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }

            key = String.format(keyFormat, orgId, 0, 0, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, costcenter, 0,0,0,material);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, 0, 0,0,0,material);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, costcenter, 0,0,0,0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, 0, 0,0,0,0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
        }
        // 0 rather than null means no match; callers test for a positive id.
        return 0L;
    }
    public static Map<String, Long> getMatAllocStdMap(Long orgId,String appnum) {
        // Single-org form of the set overload below.
        Set<Long> orgIds = new HashSet<>();
        orgIds.add(orgId);
        return getMatAllocStdMap(orgIds,appnum);
    }

    public static Map<String, Long> getMatAllocStdMap(Set<Long> orgIds,String appnum) {
        Map<String, Long> map = new HashMap<>(32);
        // Only audited standards of the given orgs and app whose expiry date has not passed at
        // call time.
        QFilter stdFilter = QFilter.of("billstatus =?", "C");
        stdFilter = stdFilter.and(new QFilter("org", "in", orgIds));
        stdFilter = stdFilter.and("appnum", "=", appnum);
        stdFilter = stdFilter.and("expdate", ">=", new Date());
        final String queryFields = "id,billno,org,manuorg,allocentry.costcenter costcenter,allocentry.bmaterial bmaterial,allocentry.matversion matversion,allocentry.auxpty auxpty,allocentry.materialgroup materialgroup,allocentry.materialgroup.longnumber materialgrouplongnumber,allocentry.materialgroup.standard standard,allocentry.costdriver costdriver";
        DataSet stdDataSet = QueryServiceHelper.queryDataSet("MatAllocHelper.getMatAllocStdMap",
                "sca_matallocstd", queryFields, new QFilter[] { stdFilter }, null);
        if (!stdDataSet.isEmpty()) {
            while (stdDataSet.hasNext()) {
                Row row = stdDataSet.next();
                Long costdriverId = row.getLong("costdriver");
                // getRowLongVal turns null columns into 0, so each key part formats as a number.
                Long materialgroup = getRowLongVal(row, "materialgroup");
                //如果不存在物料组
                if (CadEmptyUtils.isEmpty(materialgroup)) {
                    // A standard line without a material group is stored under one key, whose last
                    // slot is the group value.
                    String uniqKey = String.format("%s@%s@%s@%s@%s@%s@%s", getRowLongVal(row, "org"),getRowLongVal(row, "manuorg"),
                            getRowLongVal(row,"costcenter"),  getRowLongVal(row, "bmaterial"),
                            getRowLongVal(row, "matversion"),getRowLongVal(row, "auxpty"), materialgroup);
                    map.put(uniqKey, costdriverId);
                    continue;
                }
                // A line with a material group is expanded to one key per material in that group
                // and its subgroups, with the material id in the last slot. This matches the
                // group-material keys that getMatAllocStdCostDriver probes. Lines that produce the
                // same key overwrite each other, and the query sets no order, so which cost driver
                // is kept is not fixed.
                Set<Long> materialIds =
                        getGroupMaterial(materialgroup, getRowLongVal(row, "standard"), row.getString("materialgrouplongnumber"));
                for (Long id : materialIds) {
                    String uniqKey =  String.format("%s@%s@%s@%s@%s@%s@%s", getRowLongVal(row, "org"),getRowLongVal(row, "manuorg"),
                            getRowLongVal(row,"costcenter"),  getRowLongVal(row, "bmaterial"),
                            getRowLongVal(row, "matversion"),getRowLongVal(row, "auxpty"), id);
                    map.put(uniqKey, costdriverId);
                }
            }
        }
        stdDataSet.close();
        return map;
    }

    public static Set<Long> getGroupMaterial(Long groupId, Long standardId, String groupLongNum) {
        Set<Long> groupIds = Sets.newHashSet();
        // The group itself is always included, even when no long number is given.
        groupIds.add(groupId);
        if (StringUtils.isNotEmpty(groupLongNum)) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
            GroupProp group = (GroupProp)property;
            // Subgroups are found by long-number prefix. The separator is "!" unless the parent
            // property of bd_materialgroup is a ParentBasedataProp, which then supplies its own.
            String longNumberDLM = "!";
            if ((Object)group instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp)(Object)group).getLongNumberDLM();
            }

            QFilter groupFilter = new QFilter("standard", "=", standardId);
            // Prefix plus separator matches descendants only, not groups whose number merely
            // starts the same way. Example: long number 01 with separator ! matches 01!02 and
            // 01!02!05 but not 011. The search is limited to the same grouping standard.
            groupFilter.and("longnumber", "like", groupLongNum + longNumberDLM + "%");
            DataSet groupDs = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroup", "id,number,standard", groupFilter.toArray(), (String)null);
            for (Row row : groupDs) {
                groupIds.add(row.getLong("id"));
            }
            groupDs.close();
        }

        // Materials are collected from bd_materialgroupdetail for every group found; the set
        // removes materials listed more than once.
        QFilter filter = new QFilter("group", "in", groupIds);
        DataSet classifiedMaterialDataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail", "material", filter.toArray(), (String)null);
        Set<Long> materialIds = Sets.newHashSet();
        for (Row row : classifiedMaterialDataSet) {
            materialIds.add(row.getLong("material"));
        }
        classifiedMaterialDataSet.close();

        return materialIds;
    }
    private static Long getRowLongVal(Row row, String key) {
        return getLongVal(row.getLong(key));
    }
    /**
     * Maps null to 0 so key parts and comparisons always have a number.
     */
    private static Long  getLongVal(Long val) {
        if(val == null){
            return 0L;
        }
        return val;
    }
}
