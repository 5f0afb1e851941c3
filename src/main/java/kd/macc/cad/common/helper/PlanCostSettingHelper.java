/*
 * Reads plan cost settings from cad_plancost_setting. One method tests whether a setting exists
 * for an organisation, leaving out the record with a given positive id. The other collects enabled
 * settings whose entries are flagged as plan cost into a map keyed by organisation id. Each
 * organisation holds a "transactiontype" set and a "biztype" set, filled from the rows of the
 * multi-valued base data fields.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description: 计划成本引用设置辅助类
 */
public class PlanCostSettingHelper {

    /**
     * 是否存在计划成本设置
     *
     * @param orgId 组织id
     * @return
     */
    public static boolean isHasPlnCostSetting(final Long orgId, Long id) {

        QFilter qFilter = new QFilter("org", "=", orgId);
        // An id of 0 or less adds no exclusion, so any setting for the organisation counts. The id
        // must not be null, because it is unboxed for this comparison.
        if (id > 0) {
            qFilter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists("cad_plancost_setting", qFilter.toArray());
    }

    /**
     * 是否设置了计划成本
     *
     * @param orgIds 组织id集合
     * @return map
     */
    public static Map<Long, Map<String, Set<Long>>> getIsPlanCostSettingInfo(Set<Long> orgIds) {
        Map<Long, Map<String, Set<Long>>> resultMap = Maps.newHashMap();
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("bizsettingentry.isplancost", "=", Boolean.TRUE));
        // With null or empty orgIds no organisation filter is added, so settings for all
        // organisations are returned.
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            filter.and(new QFilter("org", "in", orgIds));
        }

        // The fbasedataid paths select one transaction type id and one business type id per row
        // from the multi-valued entry fields. The aliases are the keys read from each row below.
        String selectFields = "org,bizsettingentry.isplancost isplancost,bizsettingentry.transactiontype.fbasedataid.id transactiontype,bizsettingentry.biztype.fbasedataid.id biztype";
        DataSet ccSetting = QueryServiceHelper.queryDataSet("getCollectBillBizIdsMap",
                "cad_plancost_setting", selectFields, new QFilter[]{filter}, null);
        if (ccSetting == null) {
            return resultMap;
        }
        while (ccSetting.hasNext()) {
            Row row = ccSetting.next();
            Long org = row.getLong("org");
            // Later rows for an organisation only add to its sets. Both sets were put into the
            // entry map on the organisation's first row, so these get calls find them.
            if (resultMap.containsKey(org)) {
                Long transactiontype = row.getLong("transactiontype");
                Long biztype = row.getLong("biztype");
                // Ids of 0 are left out, so an organisation whose rows all carry 0 still maps to
                // two empty sets.
                if (transactiontype != 0) {
                    resultMap.get(org).get("transactiontype").add(transactiontype);
                }
                if (biztype != 0) {
                    resultMap.get(org).get("biztype").add(biztype);
                }
            } else {
                Map<String, Set<Long>> entryMap = Maps.newHashMap();
                Long transactiontype = row.getLong("transactiontype");
                Long biztype = row.getLong("biztype");
                Set<Long> transactiontypeSet = Sets.newHashSet();
                Set<Long> biztypeSet = Sets.newHashSet();
                if (transactiontype != 0) {
                    transactiontypeSet.add(transactiontype);
                }
                if (biztype != 0) {
                    biztypeSet.add(biztype);
                }
                entryMap.put("transactiontype", transactiontypeSet);
                entryMap.put("biztype", biztypeSet);

                resultMap.put(org, entryMap);
            }
        }
        // The DataSet is closed once every row has been read.
        ccSetting.close();
        return resultMap;
    }


}
