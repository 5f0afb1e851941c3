/*
 * Looks up accounting periods (bd_period) and the per-cost-account period control records
 * (cal_sysctrlentity) through the platform query services, and turns them into period ids, date
 * ranges, combo items or comparisons. Many single-account methods go through
 * getSysCtrlEntity(Long). It loads the control header matching the account and returns that
 * account's entry row, so callers read currentperiod, startperiod, calpolicy.periodtype or
 * isenabled straight off the entry. Moving between periods (previous, next, same-year ranges)
 * works on periodtype, periodyear and periodnumber, and most of those lookups skip adjustment
 * periods. All methods are static and share no state; each call runs its own queries, and a few
 * read through the platform cache.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 核算期间辅助类.
 */
public class PeriodHelper {

    /**
     * 获得核算期间列表.
     *
     * @param periodType
     *            核算期间类型
     * @return List<ComboItem>
     */
    public static List<ComboItem> getPeriodItems(Long periodType) {
        List<ComboItem> comboItemList = new ArrayList<>();
        QFilter orgFilter = new QFilter("periodtype.id", "=", periodType);
        // Reads only id and name of the periods whose period type matches; no sort order is
        // passed, so the item order is whatever the query returns.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bd_period", "id,name",
                orgFilter.toArray());
        for (DynamicObject dy : dynamicObjectCollection) {
            ComboItem item = new ComboItem();
            // 这里只设置 Caption & Value 即可
            item.setCaption(new LocaleString(dy.getString("name")));
            item.setValue(dy.getString("id"));
            // An item equal, by ComboItem.equals, to one already collected is not added again.
            if (!comboItemList.contains(item)) {
                comboItemList.add(item);
            }
        }
        return comboItemList;
    }

    /**
     * 获得当前核算期间.
     *
     * @param costAccountID
     *            核算账簿ID
     * @return DynamicObject 当前核算期间
     */
    public static DynamicObject getCurrentPeriod(Long costAccountID) {
        // getSysCtrlEntity returns the account's entry row rather than the control header, so
        // currentperiod is read directly from it; null when no control record matches the account.
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            return sysCtrl.getDynamicObject("currentperiod");
        }
        return null;
    }

    /**
     * 获取当前期间和上一个当前期间,注意可能有上期间为空
     */
    public static List<Long> getCurrentPreviousPeriod(Long costAccountID) {
        // The result holds zero, one or two ids: empty when the account has no control entry or no
        // current period, only the current id when no earlier non-adjustment period exists,
        // otherwise the current id followed by the previous one.
        List<Long> periodIds = new ArrayList<>(10);
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            DynamicObject currentPeriod = sysCtrl.getDynamicObject("currentperiod");
            if (currentPeriod != null) {
                periodIds.add(currentPeriod.getLong("id"));
                //取上个当前期间
                DynamicObject prePeriod = getPreviousPeriod(periodIds.get(0));
                if (prePeriod != null) {
                    periodIds.add(prePeriod.getLong("id"));
                }
            }
        }
        return periodIds;
    }

    /**
     * 获得当前核算期间和启用期间.
     *
     * @param costAccountID
     *            核算账簿ID
     * @return DynamicObject
     */
    public static DynamicObject getCurrentPeriodAndEnAblePeriod(Long costAccountID) {
        QFilter costAccountQf = new QFilter("entry.costaccount.id", "=", costAccountID);
        // Unlike getSysCtrlEntity(Long), the header must also match an enabled entry; the scan
        // below still compares account ids, so the row returned belongs to the requested account.
        QFilter isEnabledQf = new QFilter("entry.isenabled", "=", Boolean.TRUE);
        String fields = "org,entry.costaccount,entry.currentperiod,entry.startperiod";
        DynamicObject sysPeriod = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", fields,
                new QFilter[] {costAccountQf, isEnabledQf});
        DynamicObject retValue = null;
        if (sysPeriod == null) {
            return null;
        }
        DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
        // The header's entry collection is scanned and the first entry whose costaccount id equals
        // the argument is returned; null when no entry matches.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entryInfo = entrys.get(i);
            long recordCostAccountID = entryInfo.getLong("costaccount.id");
            if (costAccountID == recordCostAccountID) {
                retValue = entryInfo;
                break;
            }
        }
        return retValue;
    }

    /**
     * 获得删除的单据所对应的凭证是否在当前期间.
     *
     * @param billEntityNumber
     *            单据实体编码
     * @param billToVch
     *            单据id对应的凭证id
     * @return Map<Long, String> 不能删除凭证的ID列表
     */
    public static Map<Long, String> voucherInCurrentPeriod(String billEntityNumber, Map<Long, Long> billToVch) {
        // Keyed by voucher id, each value a localized message naming the source application; an
        // empty map means no voucher was found outside its account's current period.
        Map<Long, String> errorMap = new HashMap<>(16);
        // 获得删除的单据的核算期间
        Set<Long> billIdSet = new HashSet<>(10);
        // 删除的单据所对应的凭证的
        Set<Long> voucherIdSet = new HashSet<>(10);
        // Splits the bill-to-voucher pairs into bill ids for the bill query and voucher ids for
        // the gl_voucher query; several bills sharing one voucher yield a single voucher id.
        for (Map.Entry<Long, Long> billVoucherEntry : billToVch.entrySet()) {
            Long billId = billVoucherEntry.getKey();
            billIdSet.add(billId);
            Long voucherId = billVoucherEntry.getValue();
            voucherIdSet.add(voucherId);
        }
        QFilter billFilter = new QFilter("id", "in", billIdSet);
        DynamicObjectCollection bills = QueryServiceHelper.query(billEntityNumber, "id,org,costaccount",
                new QFilter[] {billFilter});
        // When none of the bills is found, no check is made and the empty map is returned.
        if (!CadEmptyUtils.isEmpty(bills)) {
            // The merge function keeps the first row if a bill id repeats, so toMap does not throw
            // on duplicate keys.
            Map<Long, Long> billCostAccountMap = bills.stream().collect(Collectors.toMap(x -> x.getLong("id"),
                    y -> y.getLong("costaccount"), (o1, o2) -> o1));
            Set<Long> costAccountIds = bills.stream().map(e -> e.getLong("costaccount")).collect(Collectors.toSet());
            // Both lookups run once per distinct cost account: the application number used in the
            // message, and the current period object from getAccountCurrentPeriodDynamicObject.
            Map<Long, String> costAccountAndAppNumberMap = StartCostHelper.getAppNumberByStartCost(costAccountIds);
            Map<Long, DynamicObject> costAccountPeriodMap = getAccountCurrentPeriodDynamicObject(costAccountIds);
            // 如果存在这些凭证，只要其中有一张单据不在删除日期内，则不能删除
            QFilter voucherFilter = new QFilter("id", "in", voucherIdSet);
            DynamicObjectCollection vouchers =
                QueryServiceHelper.query("gl_voucher", "id,bookeddate", new QFilter[] {voucherFilter});
            // A voucher id absent from gl_voucher gets no map entry, so bookDate is null for it
            // below and it is not flagged.
            Map<Long, Date> voucherDateMap = vouchers.stream().collect(
                Collectors.toMap(x -> x.getLong("id"), y -> y.getDate("bookeddate"), (o1, o2) -> o1));
            // Iterates the original pairs rather than the id sets, so each bill is checked against
            // its own voucher and its own account's current period.
            for (Map.Entry<Long, Long> entry : billToVch.entrySet()) {
                Long billId = entry.getKey();
                Long costAccountId = billCostAccountMap.get(billId);
                if (costAccountId != null) {
                    String appNumber = costAccountAndAppNumberMap.get(costAccountId);
                    String appName = AppIdHelper.getAppName(appNumber);
                    if (costAccountPeriodMap != null) {
                        DynamicObject currentPeriod = costAccountPeriodMap.get(costAccountId);
                        if (currentPeriod != null) {
                            Long voucherId = entry.getValue();
                            Date bookDate = voucherDateMap.get(voucherId);
                            // Flagged when the booked date lies strictly after the current
                            // period's end or strictly before its start; a date equal to either
                            // bound passes. Example: current period 1 Mar to 31 Mar, voucher
                            // booked 28 Feb is flagged, one booked 15 Mar is not.
                            if (bookDate != null && (bookDate.after(currentPeriod.getDate("enddate"))
                                || bookDate.before(currentPeriod.getDate("begindate")))) {
                                // A later bill pointing at the same voucher overwrites the earlier
                                // message for that voucher id.
                                errorMap.put(voucherId, String.format(ResManager
                                    .loadKDString("凭证来源系统为%s，不能删除核算已结账期间的凭证", "PeriodHelper_0", "macc-cad-common"), appName));
                            }
                        }
                    }
                }
            }
        }
        return errorMap;
    }

    /**
     * 获得核算账簿当前期间id.
     *
     * @param costAccountIDs
     *            核算账簿ID列表
     * @return Map<Long, Long>
     */
    public static Map<Long, Long> getAccountCurrentPeriod(Set<Long> costAccountIDs) {
        // Maps each requested account to its current period id; accounts without a control entry
        // are simply absent from the map.
        Map<Long, Long> retValue = new HashMap<>(16);
        QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIDs);
        String fields = "org,entry.currentperiod,entry.costaccount";
        DynamicObject[] sysPeriods =
            BusinessDataServiceHelper.load("cal_sysctrlentity", fields, new QFilter[] {filter});
        // A null load result yields null rather than an empty map, so callers have to handle both.
        if (sysPeriods == null) {
            return null;
        }
        for (DynamicObject sysPeriod : sysPeriods) {
            DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entryInfo = entrys.get(i);
                long recordCostAccountID = entryInfo.getLong("costaccount.id");
                long currentperiodID = entryInfo.getLong("currentperiod.id");
                // Only requested accounts are kept; putIfAbsent keeps the first entry met when one
                // account appears in more than one row.
                if (costAccountIDs.contains(recordCostAccountID)) {
                    retValue.putIfAbsent(recordCostAccountID, currentperiodID);
                }
            }
        }
        return retValue;
    }

    /**
     * 获得核算账簿当前期间记录
     *
     * @param costAccountIDs
     * @return
     */
    public static Map<Long, DynamicObject> getAccountCurrentPeriodDynamicObject(Set<Long> costAccountIDs) {
        // Same scan as getAccountCurrentPeriod but keeps the whole currentperiod object instead of
        // its id.
        Map<Long, DynamicObject> retValue = new HashMap<>(16);
        QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIDs);
        String fields = "org,entry.currentperiod,entry.costaccount";
        DynamicObject[] sysPeriods =
            BusinessDataServiceHelper.load("cal_sysctrlentity", fields, new QFilter[] {filter});
        if (sysPeriods == null) {
            return null;
        }
        for (DynamicObject sysPeriod : sysPeriods) {
            DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entryInfo = entrys.get(i);
                long recordCostAccountID = entryInfo.getLong("costaccount.id");
                DynamicObject currentperiod = entryInfo.getDynamicObject("currentperiod");
                if (costAccountIDs.contains(recordCostAccountID)) {
                    // putIfAbsent also replaces a stored null value, so a later entry that has a
                    // current period overrides an earlier one without.
                    retValue.putIfAbsent(recordCostAccountID, currentperiod);
                }
            }
        }
        return retValue;
    }

    /**
     * 获得核算账簿当前期间集合
     *
     * @param costAccountIDs
     * @return
     */
    public static Set<DynamicObject> getAccountCurrentPeriods(Set<Long> costAccountIDs) {
        // A hash set, so current period objects that are equal by DynamicObject equality are held
        // once even when several accounts share them; a null current period is added as a null
        // element.
        Set<DynamicObject> curPeriods = Sets.newHashSet();
        QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIDs);
        String fields = "org,entry.currentperiod,entry.costaccount";
        DynamicObject[] sysPeriods =
            BusinessDataServiceHelper.load("cal_sysctrlentity", fields, new QFilter[] {filter});
        if (sysPeriods == null) {
            return null;
        }
        for (DynamicObject sysPeriod : sysPeriods) {
            DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entryInfo = entrys.get(i);
                long recordCostAccountID = entryInfo.getLong("costaccount.id");
                DynamicObject currentPeriod = entryInfo.getDynamicObject("currentperiod");
                if (costAccountIDs.contains(recordCostAccountID)) {
                    curPeriods.add(currentPeriod);
                }
            }
        }
        return curPeriods;
    }

    /**
     * 获取核算账簿当前期间类型
     *
     * @param costAccountID
     * @return
     */
    public static DynamicObject getCurrentPeriodType(Long costAccountID) {
        // The period type is reached through the entry's calpolicy, which getSysCtrlEntity(Long)
        // loads via calpolicy.periodtype.
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            return sysCtrl.getDynamicObject("calpolicy.periodtype");
        }
        return null;
    }

    /**
     * 获取核算账簿当前期间截至日期
     *
     * @param costAccountID
     * @return
     */
    public static Date getCurrentPeriodenddate(Long costAccountID) {
        // Reads the end date through the nested path that getSysCtrlEntity(Long) includes as
        // entry.currentperiod.enddate.
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            return sysCtrl.getDate("currentperiod.enddate");
        }
        return null;
    }

    /**
     * 通过日期获得期间.
     *
     * @param date
     *            日期
     * @param costAccountID
     *            核算账簿ID
     * @return DynamicObject
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountID) {
        QFilter filter = new QFilter("id", "=", costAccountID);
        // 先查出来该成本账簿对应的核算体系的这个期间
        String fields = "calpolicy,calpolicy.periodtype";
        // Resolves the account's period type through its calpolicy, then delegates to the
        // three-argument overload with the default field list.
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[] {filter});
        DynamicObject period = PeriodHelper.getPeriodByDate(date, null, value.getLong("calpolicy.periodtype"));
        return period;
    }

    /**
     * 比较两个期间的大小
     *
     * @param period1
     *            期间1
     * @param period2
     *            期间2
     * @return 0:相同;1:大于;-1:小于
     */
    public static int compare2period(DynamicObject period1, DynamicObject period2) {
        // Starts at 1, so periods that overlap without matching any branch below are reported as
        // greater.
        int result = 1;
        // 0 only when both begin dates and both end dates are equal values.
        if (period1.get("begindate").equals(period2.get("begindate"))
            && period1.get("enddate").equals(period2.get("enddate"))) {
            result = 0;
        } else if (period1.getDate("begindate").after(period2.getDate("enddate"))
            || period1.get("begindate").equals(period2.get("enddate"))) {
            // Reached when period1 begins after period2 ends, or begins exactly at period2's end;
            // for example 1 Apr to 30 Apr against 1 Mar to 31 Mar.
            result = 1;
        } else if (period1.getDate("enddate").before(period2.getDate("begindate"))
            || period1.get("enddate").equals(period2.get("begindate"))) {
            // Mirror case: period1 ends before, or exactly at, period2's start; 1 Feb to 28 Feb
            // against 1 Mar to 31 Mar gives -1. Partly overlapping ranges such as 1 Mar to 15 Apr
            // against 1 Apr to 30 Apr match neither branch and keep 1.
            result = -1;
        }
        return result;
    }

    /**
     * 通过日期获得期间.
     *
     * @param date
     *            日期
     * @param selectField
     *            查询字段
     * @param periodType
     *            期间类型
     * @return DynamicObject
     */
    public static DynamicObject getPeriodByDate(Date date, String selectField, long periodType) {
        // A null field list falls back to id, name, number, beginDate and enddate.
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        // Selects the non-adjustment period of the given type whose closed range from beginDate to
        // enddate contains the date; queryOne returns at most one row.
        QFilter f = new QFilter("beginDate", "<=", date);
        QFilter g = new QFilter("enddate", ">=", date);
        QFilter t = new QFilter("periodtype", "=", periodType);
        QFilter q = new QFilter("isadjustperiod", "=", false);
        return QueryServiceHelper.queryOne("bd_period", selectField, new QFilter[] {f, g, t, q});
    }

    /**
     * 通过年期间和期间编号获取期间信息
     * 
     * @param year
     *            会计年期间
     * @param periodNum
     *            期间编号
     * @param selectField
     *            查询表头字段
     * @param periodType
     *            期间类型
     * @return
     */
    public static DynamicObject getPeriodByNumber(int year, int periodNum, String selectField, long periodType) {
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        // Unlike the date lookup, adjustment periods are not excluded here; only year, number and
        // type select the row.
        QFilter f = new QFilter("periodyear", "=", year);
        QFilter g = new QFilter("periodnumber", "=", periodNum);
        QFilter t = new QFilter("periodtype", "=", periodType);
        return QueryServiceHelper.queryOne("bd_period", selectField, new QFilter[] {f, g, t});
    }

    /**
     * 根据当前期间获取前期.
     *
     * @param curPeriodId
     *            当前期间
     * @return DynamicObject 前期
     */
    public static DynamicObject getPreviousPeriod(Object curPeriodId) {
        // A null id returns null before anything is loaded.
        if (curPeriodId == null) {
            return null;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // The current period is fully loaded to read its type, year and number.
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", "<", currPeriod.getInt("periodnumber"));
        // filterYear.and(filterNum) is widened by or with pYear, so the candidates are the same
        // year with a smaller number or any earlier year; for 2024 number 1 that leaves only
        // periods of 2023 and before.
        QFilter pfilter = filterYear.and(filterNum);
        QFilter pYear = new QFilter("periodyear", "<", currPeriod.getInt("periodyear"));
        pfilter.or(pYear);
        QFilter q = new QFilter("isadjustperiod", "=", false);

        // Sorting by year, then number, both descending, puts the nearest earlier non-adjustment
        // period first; for 2024 number 1 that is the last regular period of 2023.
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id",
            new QFilter[] {filterType, pfilter, q}, "periodyear desc, periodnumber desc");
        if (cols.size() > 0) {
            // Only the id was queried, so the winner is reloaded in full for callers that read its
            // type, year, name and other fields.
            return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
        }
        return null;
    }

    /**
     * 根据当前期间获取后一期间.
     *
     * @param curPeriodId
     *            当前期间
     * @return DynamicObject 后期
     */
    public static DynamicObject getNextPeriod(Object curPeriodId) {
        // Mirror of getPreviousPeriod: later numbers in the same year or any later year, sorted
        // ascending, so the last regular period of 2024 leads to the first regular period of 2025.
        if (curPeriodId == null) {
            return null;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", ">", currPeriod.getInt("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);
        QFilter pYear = new QFilter("periodyear", ">", currPeriod.getInt("periodyear"));
        pfilter.or(pYear);
        QFilter q = new QFilter("isadjustperiod", "=", false);

        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id",
            new QFilter[] {filterType, pfilter, q}, "periodyear asc, periodnumber asc");
        if (cols.size() > 0) {
            return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
        }
        return null;
    }

    /**
     * 获得启用期间.
     *
     * @param costAccountID
     *            核算账簿ID
     * @return DynamicObject 启用期间
     */
    public static DynamicObject getStartPeriod(Long costAccountID) {
        // Same entry lookup as getCurrentPeriod, reading startperiod instead; null when the
        // account has no control entry.
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            return sysCtrl.getDynamicObject("startperiod");
        }
        return null;
    }

    /**
     * 获得核算账簿的期间控制实体信息.
     *
     * @param costAccountID
     *            核算账簿ID
     * @return DynamicObject 核算期间控制实体信息
     */
    public static DynamicObject getSysCtrlEntity(Long costAccountID) {
        // Shared lookup behind getCurrentPeriod, getCurrentPreviousPeriod, getCurrentPeriodType,
        // getCurrentPeriodenddate, getStartPeriod and isEndInit; each reads a field from the
        // returned entry, so any field they read has to stay in this list.
        DynamicObject retValue = null;
        QFilter filter = new QFilter("entry.costaccount.id", "=", costAccountID);
        String fields =
            "org,entry.currentperiod,entry.startperiod,entry.costaccount,entry.currentperiod.begindate,entry.currentperiod.enddate,"
                + "entry.startperiod.begindate,entry.startperiod.enddate,entry.calpolicy,entry.calpolicy.periodtype,entry.isenabled";
        // No isenabled condition here, so entries of accounts not yet enabled are returned as
        // well; isEndInit reads that flag from them.
        DynamicObject sysPeriod =
            BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", fields, new QFilter[] {filter});
        if (sysPeriod == null) {
            return null;
        }
        DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entryInfo = entrys.get(i);
            long recordCostAccountID = entryInfo.getLong("costaccount.id");
            if (costAccountID == recordCostAccountID) {
                retValue = entryInfo;
                break;
            }
        }
        return retValue;
    }

    /**
     * 通过核算账簿ID，会计年度、期间编号获得核算期间.
     *
     * @param costAccountID
     *            核算账簿ID
     * @param selectField
     *            查询字段
     * @param year
     *            年度
     * @param month
     *            期间编号
     * @return DynamicObject 核算期间
     */
    public static DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
        // month is matched against periodnumber, so for a period type that is not monthly it still
        // means the period's sequence number within the year.
        QFilter filter = new QFilter("id", "=", costAccountID);
        // 先查出来该成本账簿对应的核算体系的这个期间
        String fields = "calpolicy,calpolicy.periodtype";
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[] {filter});
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        QFilter f = new QFilter("periodyear", "=", year);
        QFilter g = new QFilter("periodnumber", "=", month);
        QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
        QFilter q = new QFilter("isadjustperiod", "=", false);
        // Loaded through BusinessDataServiceHelper rather than queried, so a non-null result is an
        // entity holding the fields in selectField.
        return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[] {f, g, t, q});
    }

    /**
     * 通过核算账簿获取该会计年度下的所有期间id.
     *
     * @param costAccountID
     *            核算账簿ID
     * @param year
     *            年度
     * @return List<Long> 核算期间
     */
    public static List<Long> getPeriodByYear(long costAccountID, int year) {
        // Returns an empty list when the year has no regular periods of the account's period type;
        // the query passes no sort order.
        List<Long> periodIds = new ArrayList<>(10);
        QFilter filter = new QFilter("id", "=", costAccountID);
        // 先查出来该成本账簿对应的核算体系的这个期间
        String fields = "calpolicy,calpolicy.periodtype";
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[] {filter});
        String selectField = "id,name,number,beginDate,enddate";
        QFilter f = new QFilter("periodyear", "=", year);
        QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
        QFilter q = new QFilter("isadjustperiod", "=", false);
        DynamicObjectCollection collection =
            QueryServiceHelper.query("bd_period", selectField, new QFilter[] {f, t, q});
        if (collection != null && collection.size() > 0) {
            periodIds =
                collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        }
        return periodIds;
    }

    /**
     * 获得核算期间控制实体信息.
     * @param costAccountIds 核算账簿id
     * @param selects 查询字段
     * @return DynamicObjectCollection 核算期间控制实体信息
     */
    public static DynamicObjectCollection getSysCtrlEntity(Long[] costAccountIds, String selects) {
        // Returns flat query rows built from header and entry fields; the default select aliases
        // the entry fields as currentperiod, startperiod and costaccount, and a caller-supplied
        // string replaces that list entirely.
        QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIds);
        if (selects == null) {
            selects = "org,entry.currentperiod as currentperiod,entry.startperiod as startperiod,entry.costaccount as costaccount";
        }
        DynamicObjectCollection sysPeriods =
            QueryServiceHelper.query("cal_sysctrlentity", selects, new QFilter[] {filter});
        return sysPeriods;
    }

    /**
     * 核算账簿期初录入是否结束.
     * 
     * @param costAccountID
     *            核算账簿ID
     * @return 是否启用
     */
    public static boolean isEndInit(Long costAccountID) {
        // False both when no control entry exists for the account and when its isenabled flag is
        // false.
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            return sysCtrl.getBoolean("isenabled");
        }
        return false;
    }

    /**
     * 通过启用期间、当前期间获取这之间的所有期间
     *
     * @param startPeriod
     *            开始期间
     * @param endPeriod
     *            结束期间
     * @return List<Object> 核算期间
     */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
        // The period type comes from startPeriod only; from endPeriod just its enddate is used.
        Object periodType = startPeriod.get("periodtype.id");
        Date begindate = startPeriod.getDate("begindate");
        Date enddate = endPeriod.getDate("enddate");
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
        QFilter beginDateFilter = new QFilter("begindate", ">=", begindate);
        QFilter endDateFilter = new QFilter("enddate", "<=", enddate);
        // Returns ids of every period of that type lying wholly between the start period's begin
        // and the end period's end, adjustment periods included, at most 9999 keys and with no
        // ordering.
        return QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[] {periodTypeFilter, beginDateFilter, endDateFilter}, null, 9999);
    }
    
    /**
     * 通过期间id获取开始日期和结束日期.
     *
     * @param periodIds
     *            期间主键集合
     */
    public static Map<String, Date> getDateByPeriod(Set<Long> periodIds) {
        Map<String, Date> date = new HashMap<>(10);
        QFilter qfIds = new QFilter("id", "in", periodIds);
        // Sorted by begindate, so the first row supplies the earliest start and the last row's
        // enddate the end of the span; ids for January and March give 1 Jan to 31 Mar, spanning
        // February too.
        DynamicObjectCollection period = QueryServiceHelper.query("bd_period", "begindate,enddate",
            new QFilter[] {qfIds}, "begindate");
        // Null, not an empty map, when no id matches.
        if (period.size() == 0) {
            return null;
        }
        date.put("begindate", period.get(0).getDate("begindate"));
        date.put("enddate", period.get(period.size() - 1).getDate("enddate"));
        return date;
    }

    /**
     * 通过期间id获取结束日期.
     *
     * @param periodIds
     *            期间主键集合
     */
    public static Map<Long, Date> getEndDateByPeriod(Set<Long> periodIds) {
        Map<Long, Date> date = new HashMap<>(10);
        QFilter qfIds = new QFilter("id", "in", periodIds);
        DynamicObjectCollection periods =
            QueryServiceHelper.query("bd_period", "id,enddate", new QFilter[] {qfIds});
        // Null, not an empty map, when no id matches; otherwise one end date per found id.
        if (periods.size() == 0) {
            return null;
        }
        for (DynamicObject period : periods) {
            date.put(period.getLong("id"), period.getDate("enddate"));
        }
        return date;
    }

    /**
     * <p>
     * Title: getPeriodBeginDateAndEndDate
     * </p>
     * <p>
     * Description: 获得期间时间段，若期间包括当前时间，则取当前时间
     * </p>
     * 
     * @param period
     * @return
     */
    public static Map<String, Date> getPeriodBeginDateAndEndDate(DynamicObject period) {
        Map<String, Date> resultPeriod = new HashMap<>(16);

        Date beginDate = period.getDate("begindate");
        Date endDate = period.getDate("enddate");

        resultPeriod.put("begindate", beginDate);

        // The end is clipped to now when now lies within the period's range; for a period 1 May to
        // 31 May and now 15 May the result is 1 May to 15 May, while a period wholly past or
        // wholly future keeps its own end date.
        Date curDate = TimeServiceHelper.now();
        if (beginDate.compareTo(curDate) > 0 || curDate.compareTo(endDate) > 0) {
            resultPeriod.put("enddate", endDate);
        } else {
            resultPeriod.put("enddate", curDate);
        }

        return resultPeriod;
    }

    /**
     * <p>
     * Title: getPeriodStartAndEndTime
     * </p>
     * <p>
     * Description: 获取期间开始时间与结束时间
     * </p>
     *
     * @param periodId
     * @return
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        Date[] dates;
        List<String> selectFields = new ArrayList<>(2);
        selectFields.add("begindate");
        selectFields.add("enddate");
        // The sub-entity type limits the loaded object to begindate and enddate.
        MainEntityType type =
            (MainEntityType)EntityMetadataCache.getSubDataEntityType("bd_period", selectFields);
        Map<Object, DynamicObject> periods =
            BusinessDataServiceHelper.loadFromCache(new Object[] {periodId}, type);
        // Null when the id is not found, whether the cache result is empty or just lacks this key.
        if (CadEmptyUtils.isEmpty(periods)) {
            return null;
        }
        DynamicObject period = periods.get(periodId);
        if (period == null) {
            return null;
        }
        dates = new Date[] {period.getDate("begindate"), period.getDate("enddate")};
        return dates;
    }

    /**
     * <p>
     * Title: getPeriodLastDate
     * </p>
     * <p>
     * Description: 获取期间结束时间
     * </p>
     *
     * @return
     */
    public static Map<Long, Date> getPeriodLastDate() {
        // No filter is applied, so every period of every type is read, keyed by id; null only when
        // the query returns no rows.
        Map<Long, Date> date = new HashMap<>(100);
        DynamicObjectCollection periods =
            QueryServiceHelper.query("bd_period", "id,enddate", new QFilter[] {});
        if (periods.size() == 0) {
            return null;
        }
        for (DynamicObject period : periods) {
            date.put(period.getLong("id"), period.getDate("enddate"));
        }
        return date;
    }

    
    /**
     * 获取当前、前期、前前期
     *
     * @param org cal_bd_costaccount的id
     */
    public static List<ComboItem> getCurPrePre(Long org) {
        // Up to three items, newest first: current period, previous one and the one before; the
        // chain stops at the first missing period, and a null or unknown account gives an empty
        // list.
        List<ComboItem> periods = Lists.newArrayList();
        if (org != null) {
            DynamicObject period = getCurrentPeriod(org);
            // getComboItem is called twice per period, so the item added is a fresh one built by
            // the second call.
            if (getComboItem(period) != null) {
                periods.add(getComboItem(period));
            }
            if (period != null) {
                DynamicObject prePeriod = getPreviousPeriod(period.getLong("id"));
                if (getComboItem(prePeriod) != null) {
                    periods.add(getComboItem(prePeriod));
                }
                if (prePeriod != null) {
                    DynamicObject prePrePeriod = getPreviousPeriod(prePeriod.getLong("id"));
                    if (getComboItem(prePrePeriod) != null) {
                        periods.add(getComboItem(prePrePeriod));
                    }
                }
            }
        }
        return periods;
    }

    /**
     * Caption is the period name and value the id as a string, the same shape as getPeriodItems
     * produces; a null period gives null.
     */
    private static ComboItem getComboItem(DynamicObject period) {
        if (period != null) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(period.getString("name")));
            comboItem.setValue(period.getString("id"));
            return comboItem;
        }
        return null;
    }

    /**
     * 取核算账簿中最大的当前期间（此期间要包含这些核算账簿中其余期间）
     *
     * @param costAccountIDs
     *            核算账簿的id列表
     * @return DynamicObject 取核算账簿中最大的当前期间
     */
    public static DynamicObject getMaxCurrentPeriod(List<Long> costAccountIDs) {
        QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIDs);
        String fields = "org,entry.currentperiod,entry.costaccount";

        DynamicObject[] sysPeriods =
            BusinessDataServiceHelper.load("cal_sysctrlentity", fields, new QFilter[] {filter});

        if (sysPeriods == null) {
            return null;
        }
        DynamicObject maxPeriod = null;
        for (DynamicObject sysPeriod : sysPeriods) {
            DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entryInfo = entrys.get(i);
                // Entries of accounts that were not asked for are skipped, as in the methods above.
                if (!costAccountIDs.contains(entryInfo.getLong("costaccount.id"))) {
                    continue;
                }
                DynamicObject currentPeriod = entryInfo.getDynamicObject("currentperiod");
                // The first requested entry seeds the maximum even when its current period is
                // null; a null seed is replaced by the next requested entry.
                if (maxPeriod == null) {
                    maxPeriod = currentPeriod;
                } else if (currentPeriod != null) {
                    // Replaced only when compare2period reports the held period as strictly
                    // earlier: held March, next April gives -1 and April is kept; held April, next
                    // March gives 1 and April stays. Overlapping periods also give 1 and keep the
                    // held one.
                    maxPeriod = (compare2period(maxPeriod, currentPeriod) == -1) ? currentPeriod : maxPeriod;
                }
            }
        }
        return maxPeriod;
    }
    
    /**
     * 获取成本中心下使用标准成本的成本账簿中最大的当前期间
     * 
     * @param acctOrg
     *            成本中心 Long
     * @param appnum 应用编码
     * @return id
     */
    public static Long getMaxPeriodByAcctOrg(Long acctOrg, String appnum) {
        // Returns 0L, not null, when the org has no standard-cost account or none of them has a
        // current period.
        List<Long> costaccountList = CostAccountHelper.getOrgUseStdCostAccount(acctOrg, appnum);
        if (costaccountList.size() > 0) {
            DynamicObject period = getMaxCurrentPeriod(costaccountList);
            if (period != null) {
                return period.getLong("id");
            }
        }
        return 0L;
    }
    
    /**
     * 获取成本中心下使用标准成本的成本账簿的当前期间
     * 
     * @param acctOrg
     *            成本中心 Long
     * @return 当前期间集合
     */
    public static Set<DynamicObject> getPeriodsByAcctOrg(Long acctOrg, String appnum) {
        Set<DynamicObject> curPeriods = Sets.newHashSet();
        // The set stays empty when the org has no matching cost accounts.
        List<Long> costaccountList = CostAccountHelper.getOrgUseStdCostAccount(acctOrg, appnum);
        if (costaccountList.size() > 0) {
            // 去掉期间重复的
            curPeriods = getAccountCurrentPeriods(new HashSet<>(costaccountList));
        }
        return curPeriods;
    }
    
    /**
     * 判断业务日期是否在成本中心下若干成本账簿标准成本当前期间
     * 
     * @param bizeDate
     *            业务日期 Date
     * @param acctOrg
     *            成本中心 Long
     * @return true 在， false 不在
     */
    public static boolean isCurPeriodBizDate(Date bizeDate, Long acctOrg, String appNum) {
        boolean isCurPeriodBizDate = false;
        Set<DynamicObject> curPeriods = getPeriodsByAcctOrg(acctOrg, appNum);
        for (DynamicObject period : curPeriods) {
            Date beginDate = period.getDate("beginDate");
            Date enddate = period.getDate("enddate");
            // Inclusive on both ends, so a date equal to beginDate or enddate counts; the first
            // matching period ends the scan.
            if (bizeDate.compareTo(beginDate) >= 0 && bizeDate.compareTo(enddate) <= 0) {
                isCurPeriodBizDate = true;
                break;
            }
        }
        return isCurPeriodBizDate;
    }

    /**
     * <p>
     * Title: getPeriodStartAndEndTime
     * </p>
     * <p>
     * Description: 获取期间开始时间与结束时间
     * </p>
     *
     * @param periodIds
     * @return
     */
    public static Map<Long, Date[]> getPeriodStartAndEndTime(Set<Long> periodIds) {
        Map<Long, Date[]> periodStartEndTime = new HashMap<>(periodIds.size());
        List<String> selectFields = new ArrayList<>(2);
        selectFields.add("begindate");
        selectFields.add("enddate");
        selectFields.add("id");
        MainEntityType type =
            (MainEntityType)EntityMetadataCache.getSubDataEntityType("bd_period", selectFields);
        Map<Object, DynamicObject> periods =
            BusinessDataServiceHelper.loadFromCache(periodIds.toArray(new Object[] {}), type);
        // Ids missing from the cache result are skipped, so the map can hold fewer keys than
        // periodIds, and an empty result gives an empty map.
        if (!CadEmptyUtils.isEmpty(periods)) {
            for (Long periodId : periodIds) {
                DynamicObject period = periods.get(periodId);
                if (period == null) {
                    continue;
                }
                Date[] dates = new Date[] {period.getDate("begindate"), period.getDate("enddate")};
                periodStartEndTime.put(periodId, dates);
            }
        }
        return periodStartEndTime;
    }

    /**
     * <p>
     * Title: getSysCtrlEntity
     * </p>
     * <p>
     * Description: 根据核算账簿获取启用期间/当前期间/期间类型
     * </p>
     *
     * @param costAccountIds
     * @return
     */
    public static DynamicObjectCollection getSysCtrlEntity(List<Long> costAccountIds) {
        // Filters on the costaccount reference itself rather than its id path; each row carries
        // the aliases orgid, acctid, periodtype, startperiod and currentperiod.
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        String selects =
            "org orgid,entry.costaccount acctid,entry.calpolicy.periodtype periodtype,entry.startperiod startperiod,entry.currentperiod currentperiod";
        DynamicObjectCollection sysPeriods =
            QueryServiceHelper.query("cal_sysctrlentity", selects, new QFilter[] {filter});
        return sysPeriods;
    }
    
    /**
     * <p>
     * Title: getCurPeriodYear
     * </p>
     * <p>
     * Description: 根据当前期间获取当年截至当前期间的所有期间id
     * </p>
     * 
     * @param curPeriodId
     * @return
     */
    public static Set<Long> getCurPeriodYear(Long curPeriodId) {
        Set<Long> periodSet = new HashSet<>(10);
        // Empty set, never null, for a null id or a period not found through the cache.
        if (curPeriodId == null) {
            return periodSet;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(curPeriodId, type);
        if (currPeriod == null) {
            return periodSet;
        }
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filter = new QFilter("periodtype.id", "=", periodtypeid);
        // Same type and year, numbers up to and including the current one, with no isadjustperiod
        // condition, so adjustment periods in that range are included; year 2024 number 3 gives
        // periods 1, 2 and 3 of 2024.
        filter.and("periodyear", "=", currPeriod.getInt("periodyear"));
        filter.and("periodnumber", "<=", currPeriod.getInt("periodnumber"));
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", filter.toArray(), null);
        if (cols.size() > 0) {
            for (DynamicObject dyn : cols) {
                periodSet.add(dyn.getLong("id"));
            }
        }
        return periodSet;
    }
    
    /**
     * 获取期间：1 上年同期，2 本年截至当前期间，3 上年截至同期，其他 该期间类型下全部期间
     *
     * @param curPeriodId
     * @param gainType
     * @return
     */
    public static List<Long> getPeriodIdByType(Long curPeriodId, String gainType) {
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // Read through the cache; a period that is not found gives an empty list, as does a null
        // object in the overload below.
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(curPeriodId, type);
        if (currPeriod == null) {
            return new ArrayList<Long>(0);
        }
        return getPeriodIdByType(currPeriod, gainType);
    }
    
    /**
     * 获取期间：1 上年同期，2 本年截至当前期间，3 上年截至同期，其他 该期间类型下全部期间
     * 
     * @param curPeriodDyn
     * @param gainType
     * @return
     */
    public static List<Long> getPeriodIdByType(DynamicObject curPeriodDyn, String gainType) {
        if (curPeriodDyn == null) {
            return new ArrayList<Long>(0);
        }
        // Reads the type id, year and number from the period and hands them to the private
        // builder.
        return getPeriodIdByType(curPeriodDyn.getLong("periodtype.id"), curPeriodDyn.getInt("periodyear"),
            curPeriodDyn.getInt("periodnumber"), gainType);
    }
    
    /**
     * Starts from all periods of the type; gainType "1", "2" or "3" adds year and number
     * conditions, while any other value, including null, leaves the filter as is, so every period
     * of the type, adjustment ones included, is returned.
     */
    private static List<Long> getPeriodIdByType(Long periodType, int periodyear, int periodnumber, String gainType) {
        QFilter periodFilter = new QFilter("periodtype", "=", periodType);
        if ("1".equals(gainType)) {
            // Same period number one year back, with any result below zero replaced by -1; year
            // 2024 number 5 selects 2023 number 5.
            periodFilter.and("periodyear", "=", periodyear - 1 < 0 ? -1 : periodyear - 1);
            periodFilter.and("periodnumber", "=", periodnumber);
        }
        if ("2".equals(gainType)) {
            List<Integer> periodnums = new ArrayList<>(10);
            // Builds the numbers 1 to periodnumber; number 3 gives [1, 2, 3], and 0 or less gives
            // an empty list.
            for (int i = 1; i <= periodnumber; i++) {
                periodnums.add(i);
            }
            periodFilter.and("periodyear", "=", periodyear);
            periodFilter.and("periodnumber", "in", periodnums);
        }
        if ("3".equals(gainType)) {
            List<Integer> periodnums = new ArrayList<>(10);
            for (int i = 1; i <= periodnumber; i++) {
                periodnums.add(i);
            }
            // Same number range in the previous year, so year 2024 number 3 selects periods 1 to 3
            // of 2023; unlike type "1", this year value is not clamped.
            periodFilter.and("periodyear", "=", periodyear - 1);
            periodFilter.and("periodnumber", "in", periodnums);
        }
        DynamicObjectCollection periods =
            QueryServiceHelper.query("bd_period", "id", periodFilter.toArray());
        // The query passes no sort order, so the ids come back in whatever order it returns.
        List<Long> periodList = new ArrayList<>(12);
        periods.forEach(p -> {
            periodList.add(p.getLong("id"));
        });
        return periodList;
    }
    
    /**
     * 获取核算账簿启用期间年
     * 
     * @param costAccountId
     * @return
     */
    public static Set<Long> getYearByCostAccount(long costAccountId) {
        Set<Long> set = new HashSet<>(12);
        // Adjustment flag is compared with the char '0' here rather than with false as in the
        // other lookups; the rest of the filter comes from StartCostHelper.getPlanPeriodFilter for
        // this account.
        QFilter periodFilter = new QFilter("isadjustperiod", "=", '0');
        QFilter startPeriodFilter = StartCostHelper.getPlanPeriodFilter(costAccountId);
        periodFilter.and(startPeriodFilter);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", periodFilter.toArray());
        periods.forEach(p -> {
            // Only the year is kept, as a Long, so every period of one year collapses into a
            // single set entry.
            set.add(p.getLong("periodyear"));
        });
        return set;
    }
    
    /**
     * 期间--》期间年
     * 
     * @param periodIds
     * @return
     */
    public static Set<Long> getYearByPeriod(List<Long> periodIds) {
        Set<Long> set = new HashSet<>(12);
        // Only non-adjustment periods among the given ids contribute a year; duplicate years
        // collapse in the set.
        QFilter periodFilter = new QFilter("isadjustperiod", "=", '0');
        QFilter qfIds = new QFilter("id", "in", periodIds);
        periodFilter.and(qfIds);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber",
            periodFilter.toArray());
        periods.forEach(p -> {
            set.add(p.getLong("periodyear"));
        });
        return set;
    }
    
    /**
     * 获取期间类型和年度下的期间编号
     * 
     * @param periodType
     * @param periodYear
     * @return
     */
    public static Set<Long> getNumberByTypeYear(long periodType, long periodYear) {
        QFilter periodFilter = new QFilter("periodtype", "=", periodType);
        periodFilter.and(new QFilter("periodyear", "=", periodYear));
        periodFilter.and(new QFilter("isadjustperiod", "=", '0'));
        DynamicObjectCollection periods =
            QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", periodFilter.toArray());
        Set<Long> set = new HashSet<>(12);
        periods.forEach(p -> {
            // Collects the distinct period numbers of the regular periods in that type and year,
            // read as Long values.
            set.add(p.getLong("periodnumber"));
        });
        return set;
    }
    
}
