/*
 * Reads the cad_tracknumber_setting entity for three purposes: checking whether an org already has
 * another setting, and building two per-org maps, one of tracked business type ids and one of
 * track rules ordered by level. Both map builders filter on enabled settings and on the entry's
 * istrack flag, and narrow to the given orgs only when that set is non-empty.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class TrackNumberSettingHelper {
    /**
     * 获取当前核算组织下是否有其他追踪设置
     *
     * @param orgId 核算组织
     * @param id    需排除的追踪设置ID
     */
    public static boolean isHasTrackNumberSetting(Long orgId, Long id) {
        // id is unboxed for the comparison, so it must be non-null. A zero or negative id adds no
        // exclusion, so any setting for the org counts.
        QFilter qFilter = new QFilter("org", "=", orgId);
        if (id > 0) {
            qFilter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists("cad_tracknumber_setting", qFilter.toArray());
    }

    /**
     * 查询业务设置中进行追踪的业务信息
     * @param orgIds 核算组织ID集合
     * @return 组织与进行追踪的业务信息对应map；{biztype:{业务信息ids}}
     */
    public static Map<Long, Map<String, Set<Long>>> getIsTrackNumberSettingInfo(Set<Long> orgIds) {
        // Each org maps to a one-key map whose key is "biztype" and whose value is the set of
        // tracked business type ids.
        Map<Long, Map<String, Set<Long>>> resultMap = Maps.newHashMap();
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("bizsettingentry.istrack", "=", Boolean.TRUE));
        // A null or empty org set adds no org condition, so settings for all orgs are returned.
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            filter.and(new QFilter("org", "in", orgIds));
        }
        String selectFields = "org,bizsettingentry.istrack istrack,bizsettingentry.biztype.fbasedataid.id biztype";
        DataSet ccSetting = QueryServiceHelper.queryDataSet("getIsTrackNumberSettingInfo", "cad_tracknumber_setting", selectFields, new QFilter[]{filter}, null);
        if (ccSetting == null) {
            return resultMap;
        }
        Map<String, Set<Long>> entryMap;
        while (ccSetting.hasNext()) {
            Row row = ccSetting.next();
            Long org = row.getLong("org");
            // A row with a zero biztype adds nothing to the set, but its org still gets an entry,
            // which may end up with an empty set.
            if (resultMap.containsKey(org)) {
                Long biztype = row.getLong("biztype");
                if(biztype!=0L){
                    resultMap.get(org).get("biztype").add(biztype);
                }
            } else {
                entryMap = Maps.newHashMap();
                Long biztype = row.getLong("biztype");
                Set<Long> biztypeSet = Sets.newHashSet();
                if (biztype  != 0L) {
                    biztypeSet.add(biztype);
                }
                entryMap.put("biztype", biztypeSet);
                resultMap.put(org, entryMap);
            }
        }
        // The DataSet is closed only after the loop has read every row.
        ccSetting.close();
        return resultMap;
    }

    /**
     * 获取组织与追踪号规则设置
     *
     * @param orgIds 核算组织ID集合
     * @return 组织与追踪号规则列表对应map
     */
    public static Map<Long, List<String>> getTrackNumberSettingInfo(Set<Long> orgIds) {
        Map<Long, List<String>> resultMap = Maps.newHashMap();
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("bizsettingentry.istrack", "=", Boolean.TRUE));
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            filter.and(new QFilter("org", "in", orgIds));
        }
        String selectFields = "org,entryentity.level level,entryentity.trackrule trackrule";
        DataSet ccSetting = QueryServiceHelper.queryDataSet("getTrackNumberSettingInfo", "cad_tracknumber_setting", selectFields, new QFilter[]{filter}, null);
        if (ccSetting == null) {
            return resultMap;
        }
        // 按组织ID和层级排序
        DataSet sourceSetting = ccSetting;
        // orderBy yields a new DataSet, so the unsorted source is kept in sourceSetting and both
        // are closed at the end. Sorting by org and level means each org's list holds its rules in
        // ascending level order.
        ccSetting = ccSetting.orderBy(new String[]{"org","level"});
        while (ccSetting.hasNext()) {
            Row row = ccSetting.next();
            Long org = row.getLong("org");
            if (resultMap.containsKey(org)) {
                String trackRule = row.getString("trackrule");
                // Rules are appended as read, so a rule that appears on several rows is listed
                // more than once.
                resultMap.get(org).add(trackRule);
            } else {
                List<String> tempList = Lists.newArrayList();
                String trackRule = row.getString("trackrule");
                tempList.add(trackRule);
                resultMap.put(org, tempList);
            }
        }
        ccSetting.close();
        sourceSetting.close();
        return resultMap;
    }

}
