/*
 * Reads plan schemes (cad_planscheme) and their entry rows of period ranges for fee allocation:
 * which schemes are enabled for a cost account, which periods and dates a scheme covers, and
 * whether a period may be operated on. Each entry has a start and an end period, enabled and close
 * flags, and an execution method. Most methods treat a SUMMARY entry as standing for its start
 * period alone, and expand any other entry to every non-adjustment bd_period of the start period's
 * type whose id lies between the start and end ids. Some methods load the scheme from cache and
 * scan entries from last to first, using the first enabled, unclosed one. Others query entries as
 * a DataSet filtered on those flags.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 费用分配单计划方案工具类
 */
public class PlanFeeAllocHelper {

    /**
     * Values of an entry's excutemethod. The code only tests for SUMMARY, so DIRECT or any other
     * value takes the range path.
     */
    public static final String SUMTYPE_DIRECT = "DIRECT";
    public static final String SUMTYPE_SUMMARY = "SUMMARY";

    /**
     * 获取计划方案列表
     *
     * @param costaccountId
     * @return
     */
    public static List<Long> getPlanEnableSchemeList(Long costaccountId) {

        // Only enabled schemes of the cost account are read, newest modification first. The
        // DataSet is closed in finally even if reading a row fails.
        QFilter qFilter = new QFilter("costaccount", "=", costaccountId);
        qFilter.and("enable", "=", Boolean.TRUE);

        DataSet resultDs = QueryServiceHelper.queryDataSet("PlanFeeAllocHelper-getPlanEnableSchemeList", "cad_planscheme", "id",
                qFilter.toArray(), "modifytime desc");

        List<Long> ids = new ArrayList<>(10);
        try {
            for (Row row : resultDs) {
                ids.add(row.getLong("id"));
            }
        } finally {
            resultDs.close();
        }
        return ids;
    }

    /**
     * 计划方案最后一个已启用且未锁定期间范围的日期范围
     */
    public static String getPeriodDateRange(Long schemeId) {

        String dateRange = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject dynamicObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "cad_planscheme");
        if (dynamicObj != null) {
            DynamicObjectCollection entryentity = dynamicObj.getDynamicObjectCollection("entryentity");
            // Entries are walked from last to first, and only the first enabled, unclosed one is
            // formatted. If there is none, or the scheme is not found, the result stays "".
            for (int index = entryentity.size() - 1; index >= 0; index--) {
                DynamicObject dyn = entryentity.get(index);
                if (!dyn.getBoolean("enabled") || dyn.getBoolean("close")) {
                    continue;
                }
                String excutemethod = dyn.getString("excutemethod");
                // A SUMMARY entry covers only its start period, so both dates come from
                // startperiod and are joined as "begin～end" in yyyy-MM-dd form.
                if (SUMTYPE_SUMMARY.equals(excutemethod)) {
                    dateRange = simpleDateFormat.format(dyn.getDate("startperiod.begindate"));
                    dateRange = dateRange.concat("～").concat(simpleDateFormat.format(dyn.getDate("startperiod.enddate")));
                    break;
                }
                // Any other method spans from the start period's begin date to the end period's
                // end date.
                dateRange = simpleDateFormat.format(dyn.getDate("startperiod.begindate"));
                dateRange = dateRange.concat("～").concat(simpleDateFormat.format(dyn.getDate("endperiod.enddate")));
                break;
            }
        }
        return dateRange;
    }

    /**
     * 判断期间是否关闭
     *
     * @param schemeId 方案id
     * @param periodId 期间id
     * @return
     */
    public static String checkPeriodClosed(Long schemeId, Long periodId) {

        DynamicObject dynamicObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "cad_planscheme");
        boolean inPeriodRange = false;
        String errorMsg = "";
        if (dynamicObj != null) {
            DynamicObjectCollection entryentity = dynamicObj.getDynamicObjectCollection("entryentity");
            // Every entry is checked, last first. A SUMMARY entry matches only when periodId
            // equals its start period id. Other entries match any id from start to end inclusive,
            // so id order is treated as period order.
            for (int index = entryentity.size() - 1; index >= 0; index--) {
                DynamicObject dyn = entryentity.get(index);
                String excutemethod = dyn.getString("excutemethod");
                if (SUMTYPE_SUMMARY.equals(excutemethod)) {
                    if (periodId == dyn.getLong("startperiod.id")) {
                        inPeriodRange = true;
                        // The loop stops only at a matching entry that is disabled or closed; an
                        // enabled, open match keeps scanning. With entries A (periods 1..3, open)
                        // and B (3..5, closed), period 3 meets B first and gets the error.
                        if (!dyn.getBoolean("enabled") || dyn.getBoolean("close")) {

                            errorMsg = ResManager.loadKDString("操作失败，非已启用未锁定的期间范围不允许进行操作。", "PlanFeeAllocHelper_0", "macc-cad-common", new Object[0]);
                            break;
                        }
                    }
                } else {
                    if (periodId >= dyn.getLong("startperiod.id") && periodId <= dyn.getLong("endperiod.id")) {
                        inPeriodRange = true;
                        if (!dyn.getBoolean("enabled") || dyn.getBoolean("close")) {

                            errorMsg = ResManager.loadKDString("操作失败，非已启用未锁定的期间范围不允许进行操作。", "PlanFeeAllocHelper_0", "macc-cad-common", new Object[0]);
                            break;
                        }
                    }
                }
            }
        }
        // A period in no entry, or a scheme not found, gets the same message. "" is returned only
        // when the period lies in some entry and no matching entry is disabled or closed.
        if (!inPeriodRange) {

            errorMsg = ResManager.loadKDString("操作失败，非已启用未锁定的期间范围不允许进行操作。", "PlanFeeAllocHelper_0", "macc-cad-common", new Object[0]);
        }
        return errorMsg;
    }

    /**
     * 判断计划方案下是否存在已启用且未锁定的期间范围，不存在时返回错误信息
     *
     * @param schemeId
     * @return
     */
    public static String checkPlanLastEnablePeriodClosed(Long schemeId) {

        DynamicObject dynamicObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "cad_planscheme");
        boolean existEnableUnClose = false;
        String errorMsg = "";
        if (dynamicObj != null) {
            DynamicObjectCollection entryentity = dynamicObj.getDynamicObjectCollection("entryentity");
            // Any enabled, unclosed entry is enough; its position does not matter.
            for (int index = entryentity.size() - 1; index >= 0; index--) {
                DynamicObject dyn = entryentity.get(index);
                if (dyn.getBoolean("enabled") && !dyn.getBoolean("close")) {
                    existEnableUnClose = true;
                    break;
                }
            }
            // This check sits inside the null test, so a scheme that is not found returns "",
            // unlike checkPeriodClosed, which returns an error.
            if (!existEnableUnClose) {

                // The message is filled with the scheme's number and name as its first and second
                // arguments.
                errorMsg = String.format(ResManager.loadKDString("计划方案“%1$s/%2$s”下，不存在已启用且未锁定的期间范围。", "PlanFeeAllocHelper_1", "macc-cad-common", new Object[0]), dynamicObj.getString("number"), dynamicObj.getString("name"));
            }
        }
        return errorMsg;
    }

    /**
     * 计划方案多期间，已启用且未锁定的最后一个期间
     *
     * @param schemeId 方案id
     * @return
     */
    public static List<Long> getPlanLastEnablePeriods(Long schemeId) {

        DynamicObject dynamicObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "cad_planscheme");

        List<Long> periodIds = new ArrayList<Long>(10);
        // A scheme not found yields an empty list rather than null.
        if (dynamicObj == null) {
            return periodIds;
        }
        DynamicObjectCollection entryentity = dynamicObj.getDynamicObjectCollection("entryentity");
        int index = entryentity.size() - 1;
        // Disabled or closed entries only step the index. The first usable entry from the end is
        // expanded, and the break after it ends the loop.
        while (index >= 0) {
            DynamicObject dyn = entryentity.get(index);
            if (!dyn.getBoolean("enabled") || dyn.getBoolean("close")) {
                index--;
                continue;
            }

            Long startperiod = dyn.getLong("startperiod.id");
            Long endperiod = dyn.getLong("endperiod.id");
            String excutemethod = dyn.getString("excutemethod");
            if (SUMTYPE_SUMMARY.equals(excutemethod)) {
                // A SUMMARY entry contributes just its start period id, with no bd_period query.
                periodIds.add(startperiod);
            } else {
                // A range entry becomes the ids of the start period's type from start to end,
                // leaving out adjustment periods and sorted ascending. Entry 5..7 gives [5, 6, 7]
                // when all three are normal periods.
                Long periodType = dyn.getLong("startperiod.periodtype.id");
                QFilter periodFilter = new QFilter("periodtype", "=", periodType);
                periodFilter.and("id", ">=", startperiod);
                periodFilter.and("id", "<=", endperiod);
                periodFilter.and("isadjustperiod", "=", false);
                DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", periodFilter.toArray(),
                        "id asc");
                periods.forEach(p -> {
                    periodIds.add(p.getLong("id"));
                });
            }
            break;
        }
        return periodIds;
    }

    /**
     * 计划方案起始期间
     *
     * @param schemeId 方案id
     * @return
     */
    public static List<Long> getPlanStartPeriods(Long schemeId) {
        // Covers every enabled, unclosed entry returned by the query, not only the first.
        return getPeriodIds(schemeId, true, false);
    }

    /**
     * 获取计划方案期间id集合
     *
     * @param schemeId
     * @param enable
     * @param close
     * @return
     */
    private static List<Long> getPeriodIds(Long schemeId, Boolean enable, Boolean close) {
        QFilter qFilter = new QFilter("id", "=", schemeId);
        // Passing null for enable or close leaves that flag unfiltered. The two public callers use
        // (true, false) and (true, null).
        if (enable != null) {
            qFilter.and("entryentity.enabled", "=", enable);
        }
        if (close != null) {
            qFilter.and("entryentity.close", "=", close);
        }

        DataSet resultDs = QueryServiceHelper.queryDataSet("PlanFeeAllocHelper-queryPeriod", "cad_planscheme",
                "entryentity.excutemethod excutemethod,entryentity.startperiod.periodtype periodtype,entryentity.startperiod startperiod,entryentity.endperiod endperiod,entryentity.enabled enable,entryentity.close close", qFilter.toArray(), null);

        List<Long> periodIds = new ArrayList<>(10);
        try {
            // An empty result returns the empty list; the finally block still closes the DataSet.
            if (resultDs.isEmpty()) {
                return periodIds;
            }
            for (Row row : resultDs) {
                Long periodType = row.getLong("periodtype");
                Long startperiod = row.getLong("startperiod");
                Long endperiod = row.getLong("endperiod");
                String excutemethod = row.getString("excutemethod");
                // SUMMARY entries, and ranges whose start equals their end, add only the start id
                // and skip the bd_period query.
                if (SUMTYPE_SUMMARY.equals(excutemethod) || startperiod.equals(endperiod)) {
                    periodIds.add(startperiod);
                } else {
                    QFilter periodFilter = new QFilter("periodtype", "=", periodType);
                    periodFilter.and("id", ">=", startperiod);
                    periodFilter.and("id", "<=", endperiod);
                    periodFilter.and(new QFilter("isadjustperiod", "=", false));
                    // No sort order is requested here, and entries with overlapping ranges can add
                    // the same id more than once.
                    DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", periodFilter.toArray());
                    periods.forEach(p -> {
                        periodIds.add(p.getLong("id"));
                    });
                }
            }
        } finally {
            resultDs.close();
        }
        return periodIds;
    }

    /**
     * 计划方案起始期间开始结束日期
     */
    public static Date[] getPlanStartPeriodBeginAndEndDate(Long schemeId) {

        QFilter qFilter = new QFilter("id", "=", schemeId);
        qFilter.and("entryentity.enabled", "=", true);
        qFilter.and("entryentity.close", "=", false);

        DataSet resultDs = QueryServiceHelper.queryDataSet("PlanFeeAllocHelper-queryPeriod", "cad_planscheme",
                "entryentity.excutemethod excutemethod,entryentity.startperiod.begindate begindate,entryentity.startperiod.enddate stenddate,entryentity.endperiod.enddate enddate", qFilter.toArray(), null);
        // Each row overwrites date, so the last row read decides the result. Null is returned when
        // no enabled, unclosed entry exists.
        Date[] date = null;
        try {
            if (resultDs.isEmpty()) {
                return null;
            }
            for (Row row : resultDs) {
                String excutemethod = row.getString("excutemethod");
                // As in getPeriodDateRange, a SUMMARY entry ends on its start period's end date,
                // while other entries end on the end period's end date.
                if (SUMTYPE_SUMMARY.equals(excutemethod)) {
                    date = new Date[]{row.getDate("begindate"), row.getDate("stenddate")};
                } else {
                    date = new Date[]{row.getDate("begindate"), row.getDate("enddate")};
                }
            }
        } finally {
            resultDs.close();
        }
        return date;
    }

    /**
     * 计划方案下所有已启用期间id集合
     *
     * @param schemeId 方案id
     * @return
     */
    public static List<Long> getPlanStartAllPeriods(Long schemeId) {
        // Includes enabled entries whether closed or not.
        return getPeriodIds(schemeId, Boolean.TRUE, null);
    }

    /**
     * 应获取所有日期范围内的所有期间,返回期间id集合（不做汇总处理）
     *
     * @param schemeId 方案id
     * @return
     */

    public static List<Long> getAllPeriodsNoSummaryHandle(Long schemeId) {
        QFilter qFilter = new QFilter("id", "=", schemeId);
        qFilter.and("entryentity.enabled", "=", true);
        DataSet resultDs = QueryServiceHelper.queryDataSet("PlanFeeAllocHelper-queryPeriod", "cad_planscheme",
                "entryentity.excutemethod excutemethod,entryentity.startperiod.periodtype periodtype,entryentity.startperiod startperiod,entryentity.endperiod endperiod,entryentity.enabled enable,entryentity.close close", qFilter.toArray(), null);

        List<Long> periodIds = new ArrayList<>(10);
        try {
            if (resultDs.isEmpty()) {
                return periodIds;
            }

            // Every enabled entry is expanded as a range, SUMMARY included. A SUMMARY entry
            // spanning periods 5..7 gives three ids here but only 5 in getPeriodIds.
            for (Row row : resultDs) {
                Long periodType = row.getLong("periodtype");
                Long startperiod = row.getLong("startperiod");
                Long endperiod = row.getLong("endperiod");
                QFilter periodFilter = new QFilter("periodtype", "=", periodType);
                periodFilter.and(new QFilter("isadjustperiod", "=", false));
                periodFilter.and("id", ">=", startperiod);
                periodFilter.and("id", "<=", endperiod);
                DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", periodFilter.toArray());
                periods.forEach(p -> {
                    periodIds.add(p.getLong("id"));
                });
            }
        } finally {
            resultDs.close();
        }
        return periodIds;
    }

    /**
     * 获取导入的日期范围
     *
     * @param schemeId 方案id
     * @return
     */
    public static List<Map<String, Date>> getImportScopeDate(Long schemeId) {
        // The result holds at most one map, with keys "start" and "end". The list is empty when no
        // entry is enabled and unclosed.
        List<Map<String, Date>> importScopeList = new ArrayList<>();
        Map<String, Date> importScopeDate = new HashMap<>(16);

        DynamicObject dynamicObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "cad_planscheme");
        // The loaded scheme is used without a null check, so schemeId must refer to an existing
        // scheme.
        DynamicObjectCollection entryentity = dynamicObj.getDynamicObjectCollection("entryentity");
        int index = entryentity.size() - 1;
        while (index >= 0) {
            DynamicObject dyn = entryentity.get(index);
            if (!dyn.getBoolean("enabled") || dyn.getBoolean("close")) {
                index--;
                continue;
            }
            String excutemethod = dyn.getString("excutemethod");
            Date startDate = dyn.getDynamicObject("startperiod")
                    .getDate("begindate");
            Date endDate = dyn.getDynamicObject("endperiod")
                    .getDate("enddate");
            // A SUMMARY entry's end is replaced by its start period's end date, so its range
            // covers that one period.
            if (SUMTYPE_SUMMARY.equals(excutemethod)) {
                endDate = dyn.getDynamicObject("startperiod")
                        .getDate("enddate");
            }

            importScopeDate.put("start", startDate);
            importScopeDate.put("end", endDate);
            importScopeList.add(importScopeDate);
            break;
        }

        return importScopeList;
    }

    /**
     * 判断计划方案是存在已启用未关闭的期间
     *
     * @param schemeId
     * @return
     */
    public static boolean checkPlanSchemeEnableUnclose(Long schemeId) {
        boolean existEnableUnclosePeriods = false;
        DynamicObject dynamicObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "cad_planscheme");
        DynamicObjectCollection entryentity = dynamicObj.getDynamicObjectCollection("entryentity");
        // Like checkPlanLastEnablePeriodClosed, but it returns a boolean and expects the scheme to
        // exist.
        for (int index = entryentity.size() - 1; index >= 0; index--) {
            DynamicObject dyn = entryentity.get(index);
            if (dyn.getBoolean("enabled") && !dyn.getBoolean("close")) {
                existEnableUnclosePeriods = true;
                break;
            }
        }
        return existEnableUnclosePeriods;
    }

    /**
     * 计划方案已启用的未关闭的期间
     *
     * @param schemeId
     * @return
     */
    public static List<Long> getPlanSchemeEnableUnclosePeriods(Long schemeId) {
        List<Long> periodIds = Lists.newArrayList();
        DynamicObject dynamicObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "cad_planscheme");
        DynamicObjectCollection entryentity = dynamicObj.getDynamicObjectCollection("entryentity");
        int index = entryentity.size() - 1;
        while (index >= 0) {
            DynamicObject dyn = entryentity.get(index);
            if (!dyn.getBoolean("enabled") || dyn.getBoolean("close")) {
                index--;
                continue;
            }
            // The period filter is built before the method is checked. SUMMARY entries do not use
            // it and add only the start id.
            QFilter periodFilter = new QFilter("periodtype", "=", dyn.getDynamicObject("startperiod").getLong("periodtype.id"));
            periodFilter.and(new QFilter("isadjustperiod", "=", false));
            periodFilter.and("id", ">=", dyn.getLong("startperiod.id"));
            periodFilter.and("id", "<=", dyn.getLong("endperiod.id"));

            String excutemethod = dyn.getString("excutemethod");
            if (SUMTYPE_SUMMARY.equals(excutemethod)) {
                periodIds.add(dyn.getLong("startperiod.id"));
            } else {
                // As in getPlanLastEnablePeriods, only the last enabled, unclosed entry is
                // expanded. Here no order is requested for the period ids.
                DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", periodFilter.toArray());
                periods.forEach(p -> {
                    periodIds.add(p.getLong("id"));
                });
            }
            break;
        }
        return periodIds;
    }

}
