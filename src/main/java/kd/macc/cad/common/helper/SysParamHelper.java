/*
 * Reads the cost accounting parameter rows in cad_sysparam and the cost collection settings in
 * cad_costcollectionsetting, and turns them into query filters, cost center id lists, import date
 * ranges and yes/no flags. The cost center methods share one rule: a row for a given organization
 * and cost center takes precedence, and a row of the same organization whose cost center is empty
 * serves as the organization-wide fallback. The date scope methods start from the current calendar
 * month, move its start up to the cost account begin date if that is later, and then switch to the
 * current or next accounting period according to the importperiodscope text. The CollectReport
 * variants also record a readable range and reminder entries on the report. Every method is static
 * and keeps no state, so each call runs its own queries.
 */
package kd.macc.cad.common.helper;

import java.text.SimpleDateFormat;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.CollectReportDetail;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description 系统参数帮助类
 */

public class SysParamHelper {

    /**
     * 获取系统参数中指定字段的取值方式
     */
    public static String getScaSysParamAddType(String orgId, String costCenterId, String addType, String appNumQF) {
        // The two key columns are always selected next to the requested column, because the loop
        // below needs them to build the match key for each row.
        String fields = "accountorg, costcenter," + addType;
        DynamicObjectCollection sysParams = getScaSysParamByOrg(orgId, appNumQF, fields);
        if (CadEmptyUtils.isEmpty(sysParams)) {
            return "";
        }

        // The composite key joins organization and cost center with "@". For example, orgId "100"
        // and costCenterId "200" give "100@200", which is compared with the same join of each
        // row's accountorg and costcenter.
        String paramKey = orgId + "@" + costCenterId;
        // 组织且成本中心为空时的默认取值方式
        String orgDefaultWay = "";
        // An exact row with a non-empty value ends the loop at once. Org-wide rows only record a
        // fallback, and if several have an empty cost center, the last one read wins.
        for (DynamicObject sysParam : sysParams) {
            String key = sysParam.getString("accountorg") + "@" + sysParam.getString("costcenter");
            String value = sysParam.getString(addType);

            // 组织+成本中心时，优先使用它本身的取值方式
            if (key.equals(paramKey) && !StringUtils.isEmpty(value)) {
                return value;
            }

            // 成本中心为空时，取其他默认值
            if (CadEmptyUtils.isEmpty(sysParam.getString("costcenter"))) {
                // A blank value on an org-wide row resets the fallback to "". So the method
                // returns "" when there are no rows, when no row matches, or when the matching
                // rows hold blank values.
                orgDefaultWay = StringUtils.isNotEmpty(sysParam.getString(addType)) ? sysParam.getString(addType) : "";
            }
        }
        return orgDefaultWay;
    }

    /**
     * 根据核算组织获取导入成本中心fid过滤条件
     * 有配置：有特定配置用特定配置，其余则用其他配置
     * 无配置：无法查询到数据
     */
    public static QFilter getSysParamCostCenterQF(Long orgId, String addType, String addWay, String appId) {
        return getSysParamCostCenterQF(orgId, addType, addWay, "id", appId);
    }

    /**
     * 根据核算组织获取导入成本中心fid过滤条件
     * 有配置：有特定配置用特定配置，其余则用其他配置
     * 没有配置：无法查询到数据
     */
    public static QFilter getSysParamCostCenterQF(Long orgId, String addType, String addWay, String qfField, String appId) {
        QFilter orgQF = new QFilter("accountorg", "=", orgId);
        QFilter addTypeQF1 = new QFilter(addType, "=", addWay);
        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] qf = {orgQF, addTypeQF1, appNumQF};
        // Only the costcenter column is read. Each returned row is a parameter entry of this
        // organization and app whose addType column equals addWay.
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costcenter", qf);
        if (sysParams.isEmpty()) {
            // No row uses addWay, so the result is an equality on -1. With that filter no record
            // is selected, as the method comment says for the unconfigured case.
            return new QFilter(qfField, "=", -1L);
        }
        // The ids are used only for the membership test that follows. The filters themselves are
        // built from getFieldList.
        List<Long> costCenterIds = DynamicObjectHelper.getIdList(sysParams, "costcenter");
        // 如果包含成本中心为空的全局配置，则排除其他方式指定的成本中心
        if (costCenterIds.contains(0L)) {
            // 查询配置为其他方式的成本中心
            QFilter notAddTypeQF = new QFilter(addType, "!=", addWay);
            List<QFilter> qfList = new ArrayList<>();
            qfList.add(orgQF);
            qfList.add(appNumQF);
            qfList.add(notAddTypeQF);
            // The second query drops the addWay condition and keeps organization and app, so it
            // collects every cost center that is configured with a different way. Those cost
            // centers must stay outside the org-wide rule.
            DynamicObjectCollection notMatchCostCenters = QueryServiceHelper.query("cad_sysparam", "costcenter", qfList.toArray(new QFilter[0]));
            if (notMatchCostCenters.isEmpty()) {
                // The global row applies and no cost center overrides it, so the returned "!= -1"
                // condition lets every record through. Example: only a global row with way X
                // exists, and X is asked for, so all cost centers qualify.
                return new QFilter(qfField, "!=", -1L);
            }
            // Example: the global row uses way X and cost center 5 has its own row with way Y.
            // Asking for X then gives "not in [5]", so every cost center except 5 falls under the
            // global X setting.
            return new QFilter(qfField, "not in", DynamicObjectHelper.getFieldList(notMatchCostCenters, "costcenter"));
        }
        // Without a global row, only cost centers that have their own row with addWay qualify, so
        // unconfigured cost centers are left out.
        return new QFilter(qfField, "in", DynamicObjectHelper.getFieldList(sysParams, "costcenter"));
    }

    /**
     * 根据核算组织获取导入成本中心fid过滤条件
     * 手工生成的业务单据：利用成本中心方式指定
     * 其他单据：利用该项参数，存在特殊参数，指定出不能读取的成本中心，不存在则查全部
     */
    public static QFilter getManualSysParamCostCenterQF(Long orgId, String addType, String appId) {
        String fields = "costcenter";
        QFilter orgQF = new QFilter("accountorg", "=", orgId);
        QFilter addTypeNotQF1 = new QFilter(addType, "!=", SysParamEnum.COMPTYPE_MANUAL.getValue());
        QFilter addTypeNotQF2 = new QFilter(addType, "!=", "");
        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] qf = {orgQF, addTypeNotQF1, addTypeNotQF2, appNumQF};
        // Picks the rows of this organization and app whose addType is set to something other than
        // manual. Rows with a blank addType are excluded by the second inequality.
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", fields, qf);
        if (CadEmptyUtils.isEmpty(sysParams)) {
            // A null return means no restriction. Callers must treat null as "read every cost
            // center" and not hand it to a query.
            return null;
        }

        // The flag is set by a row whose cost center id is empty, that is, an organization-wide
        // entry configured for a non-manual way.
        boolean hasGlobalNotManul = false;
        List<Object> costCenterIds = new ArrayList<>();
        for (DynamicObject sysParam : sysParams) {
            costCenterIds.add(sysParam.get("costcenter"));
            if (CadEmptyUtils.isEmpty(sysParam.getLong("costcenter"))) {
                hasGlobalNotManul = true;
            }
        }

        if (!hasGlobalNotManul) {
            // Without a global non-manual row, every cost center is manual unless it is listed
            // with another way, so the listed ids are excluded.
            return new QFilter("id", "not in", costCenterIds);
        } else {
            // With a global non-manual row, only cost centers explicitly set to manual are
            // allowed. This lookup filters on org, type and appnum.
            QFilter addTypeQF = new QFilter(addType, "=", SysParamEnum.COMPTYPE_MANUAL.getValue());
            QFilter[] qf2 = {orgQF, addTypeQF, appNumQF};
            DynamicObjectCollection res2 = QueryServiceHelper.query("cad_sysparam", fields, qf2);
            if (CadEmptyUtils.isEmpty(res2)) {
                // No cost center is explicitly manual, so an impossible id of -1 makes the filter
                // select nothing.
                return new QFilter("id", "=", -1L);
            } else {
                return new QFilter("id", "in", DynamicObjectHelper.getFieldList(res2, "costcenter"));
            }
        }
    }

    /**
     * 根据核算组织获取导入成本中心id list
     */
    public static List<Object> getSysParamCostCenter(String orgId, String addType, String addWay, String appId) {
        return getSysParamCostCenter(orgId, addType, addWay, appId, null);
    }

    public static List<Object> getSysParamCostCenter(String orgId, String addType, String addWay, String appId, String orgduty) {
        // An empty org string becomes 0L instead of reaching Long.parseLong, which would throw on
        // "". A non-numeric string still throws NumberFormatException.
        Long orgIdLong = StringUtils.isEmpty(orgId) ? 0L : Long.parseLong(orgId);
        List<QFilter> qfList = new ArrayList<>(10);
        qfList.add(new QFilter("accountorg", "=", orgIdLong));
        // The parameter filter is applied to bos_costcenter's own id column. This works because
        // getSysParamCostCenterQF builds its in, not in and -1 conditions from cost center ids.
        qfList.add(getSysParamCostCenterQF(orgIdLong, addType, addWay, "id", appId));
        qfList.add(new QFilter("enable", "=", Boolean.TRUE));
        if (!StringUtils.isEmpty(orgduty)) {
            qfList.add(new QFilter("orgduty.number", "=", orgduty));
        }
        // Disabled cost centers are dropped. When orgduty is given, only cost centers whose
        // organization duty number equals it remain.
        DynamicObjectCollection dyCostCenter = QueryServiceHelper.query("bos_costcenter", "id", qfList.toArray(new QFilter[0]));

        List<Object> costCenterIds = new ArrayList<>(16);
        if (!CadEmptyUtils.isEmpty(dyCostCenter)) {
            dyCostCenter.forEach(p -> costCenterIds.add(p.get("id")));
        }
        return costCenterIds;
    }

    /**
     * 根据核算组织获取运行成本核算系统参数
     */
    public static DynamicObjectCollection getScaSysParamByOrg(String orgId, String appNum, String fields) {
        // Long.valueOf throws NumberFormatException when orgId is null or not numeric, so callers
        // must pass a numeric id string.
        QFilter orgQF = new QFilter("accountorg", "=", Long.valueOf(orgId));
        QFilter appNumQF = new QFilter("appnum", "=", appNum);
        QFilter[] qf = {orgQF, appNumQF};
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", fields, qf);
        return sysParams;
    }

    /**
     * 取系统参数开始日期和成本账簿起始日期大的最大日期
     */
    public static Date useMaxBeginDate(Date costAccountBeginDate, Date configDate) {
        // When either date is null the configured date is returned unchanged. Example: an account
        // begin date of 2 March against a month start of 1 March returns 2 March, while 1 February
        // against 1 March returns 1 March.
        if (costAccountBeginDate != null && configDate != null && costAccountBeginDate.after(configDate)) {
            return costAccountBeginDate;
        }
        return configDate;
    }
    public static Date useMinBeginDate(Date costAccountBeginDate, Date configDate) {
        // Mirror of useMaxBeginDate: the account date is returned only when both dates exist and
        // it is the earlier one. Otherwise configDate is returned, even if it is null.
        if (costAccountBeginDate != null && configDate != null && costAccountBeginDate.before(configDate)) {
            return costAccountBeginDate;
        }
        return configDate;
    }

    /**
     * 系统参数的导入时间范围转换成qfilter
     * <p>
     * 若未配置导入时间范围，则默认为当前月
     */
    public static QFilter getImportTimeScope(Long actOrg, String field, String appNum, CollectReport collectReport) {
        // The cost account begin date decides the lower bound. A null date means the account has
        // not been set up for this organization and app.
        Date costAccountBeginDate = CostAccountHelper.getCostAccountBeginDate(actOrg, appNum);
        Date beginDate = null;
        // 统一日期的格式为yyyy-MM-dd
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (costAccountBeginDate == null) {
            // 如果成本账簿生效日期为空
            // 1. 如果是成本对象，的起始日期为-23个月到当前月的月初中较小的
            if (collectReport.getCollectObjectEnum() == CollectObjectEnum.COST_OBJECT) {
                // For cost objects with no account begin date, the month start 23 months back
                // becomes the candidate. The window then runs from the earlier of that and the
                // current month start to the end of the current month.
                costAccountBeginDate = DateUtils.getMonthFirstDay(-23);
                beginDate = useMinBeginDate(costAccountBeginDate, DateUtils.getMonthFirstDay(0));
                QFilter collectionTime = new QFilter(field, ">=", beginDate);
                collectionTime.and(new QFilter(field, "<=", DateUtils.getMonthEndDay(0)));

                // The reminder and the range text are written only if no earlier step filled the
                // report's date range, so repeated calls on one report add the reminder at most
                // once.
                if (StringUtils.isEmpty(collectReport.getDateRange())) {
                    String range = simpleDateFormat.format(beginDate);
                    range = range.concat("～").concat(simpleDateFormat.format(DateUtils.getMonthEndDay(0)));
                    CollectReportDetail collectReportDetail = new CollectReportDetail(ResManager.loadKDString("获取归集时间范围", "SysParamHelper_0", "macc-cad-common"));
                    collectReportDetail.statusChange(CollectStatus.REMIND, ResManager.loadKDString("成本账簿未初始化，成本对象导入时，将放开日期导入。", "SysParamHelper_2", "macc-cad-common"));
                    collectReport.getEntryEntity().add(collectReportDetail);
                    collectReport.setDateRange(range);
                }
                // This branch returns without reading importperiodscope. The configured period
                // scope never narrows the widened cost object window.
                return collectionTime;
            }
            beginDate = DateUtils.getMonthFirstDay(0);
        } else {
            // The default window never starts before the account begin date. If the account starts
            // mid-month, the filter begins on that day instead of the first of the month.
            beginDate = useMaxBeginDate(costAccountBeginDate, DateUtils.getMonthFirstDay(0));
        }

        // This current-month filter is the default result. It is returned unchanged when no scope
        // is configured, when the needed period is missing, or when the scope text contains
        // neither key word.
        QFilter collectionTime = new QFilter(field, ">=", beginDate);
        collectionTime.and(new QFilter(field, "<=", DateUtils.getMonthEndDay(0)));

        DynamicObject sysParam = getSysParamDynamicObject(actOrg, appNum);
        String range = simpleDateFormat.format(beginDate);
        range = range.concat("～").concat(simpleDateFormat.format(DateUtils.getMonthEndDay(0)));

        // 校验该参数是否有配置
        if (sysParam != null && !StringUtils.isEmpty(sysParam.getString("importperiodscope"))) {
            // The scope is matched by substring, so a single stored text can hold "currentperiod",
            // "nextperiod" or both, and the branches below are chosen by which ones appear.
            String importPeriodScope = sysParam.getString("importperiodscope");
            long costAccountId = getCostAccountByOrg(actOrg, appNum);
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            DynamicObject nextPeriod = PeriodHelper.getNextPeriod(currentPeriod == null ? null : currentPeriod.getLong("id"));
            // The period range text is fetched before a branch is chosen. The report therefore
            // shows the period range whenever one can be built, and the default month range
            // otherwise.
            String importPeriodRange = getTimeStrByImportPeriodScope(importPeriodScope, actOrg, appNum);
            collectReport.setDateRange(CadEmptyUtils.isEmpty(importPeriodRange) ? range : importPeriodRange);

            // Only the current period: the window runs from its begin date to its end date, and
            // the end date passes through getDayEndTime before it becomes the upper bound.
            if (importPeriodScope.contains("currentperiod") && !importPeriodScope.contains("nextperiod")) {
                if (currentPeriod == null) {
                    // No current period exists for the cost account found, so the default month
                    // window is kept.
                    return collectionTime;
                }
                collectionTime = new QFilter(field, ">=", currentPeriod.getDate("begindate"));
                collectionTime.and(new QFilter(field, "<=", DateUtils.getDayEndTime(currentPeriod.getDate("enddate"))));
            } else if (!importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
                if (nextPeriod == null) {
                    return collectionTime;
                }
                collectionTime = new QFilter(field, ">=", nextPeriod.getDate("begindate"));
                collectionTime.and(new QFilter(field, "<=", DateUtils.getDayEndTime(nextPeriod.getDate("enddate"))));
            } else if (importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
                if (currentPeriod == null) {
                    return collectionTime;
                }
                Date startDate = currentPeriod.getDate("begindate");
                Date endDate = DateUtils.getDayEndTime(currentPeriod.getDate("enddate"));
                if (nextPeriod != null) {
                    endDate = DateUtils.getDayEndTime(nextPeriod.getDate("enddate"));
                }
                collectionTime = new QFilter(field, ">=", startDate);
                collectionTime.and(new QFilter(field, "<=", endDate));
            }
        } else {
            // Without a configured period scope the caller gets the month window. The report gains
            // a reminder entry that says so, along with the range text.
            CollectReportDetail collectReportDetail = new CollectReportDetail(ResManager.loadKDString("获取归集时间范围", "SysParamHelper_0", "macc-cad-common"));
            collectReportDetail.statusChange(CollectStatus.REMIND, ResManager.loadKDString("未配置时间范围，默认使用当前月。", "SysParamHelper_1", "macc-cad-common"));
            collectReport.getEntryEntity().add(collectReportDetail);

            collectReport.setDateRange(range);
        }
        return collectionTime;
    }

    /**
     * 系统参数的导入时间范围
     * <p>
     * 若未配置导入时间范围，则默认为当前月
     */
    public static List<Map<String, Date>> getImportScopeDate(Long actOrg, String appNum) {
        // Same start and end rules as getImportTimeScope, but the bounds are returned as a map
        // under the keys "start" and "end" and no filter is built.
        Date costAccountBeginDate = CostAccountHelper.getCostAccountBeginDate(actOrg, appNum);
        Date beginDate = null;

        if (costAccountBeginDate == null) {
            beginDate = DateUtils.getMonthFirstDay(0);
        } else {
            beginDate = useMaxBeginDate(costAccountBeginDate, DateUtils.getMonthFirstDay(0));
        }
        // The list holds at most one map. It stays empty when a scope is configured but contains
        // neither "currentperiod" nor "nextperiod", because none of the branches below adds the
        // map then.
        List<Map<String, Date>> importScopeList = new ArrayList<>();
        Map<String, Date> importScopeDate = new HashMap<>(16);
        importScopeDate.put("start", beginDate);
        importScopeDate.put("end", DateUtils.getMonthEndDay(0));

        DynamicObject sysParam = getSysParamDynamicObject(actOrg, appNum);

        // 校验该参数是否有配置
        if (sysParam != null && !StringUtils.isEmpty(sysParam.getString("importperiodscope"))) {
            String importPeriodScope = sysParam.getString("importperiodscope");
            long costAccountId = getCostAccountByOrg(actOrg, appNum);
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            DynamicObject nextPeriod = PeriodHelper.getNextPeriod(currentPeriod == null ? null : currentPeriod.getLong("id"));

            // Each branch overwrites "start" and "end" on the map that already holds the month
            // defaults, and adds that map to the list. A missing period returns those defaults.
            if (importPeriodScope.contains("currentperiod") && !importPeriodScope.contains("nextperiod")) {
                if (currentPeriod == null) {
                    importScopeList.add(importScopeDate);
                    return importScopeList;
                }
                importScopeDate.put("start", currentPeriod.getDate("begindate"));
                importScopeDate.put("end", DateUtils.getDayEndTime(currentPeriod.getDate("enddate")));
                importScopeList.add(importScopeDate);
            } else if (!importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
                if (nextPeriod == null) {
                    importScopeList.add(importScopeDate);
                    return importScopeList;
                }
                importScopeDate.put("start", nextPeriod.getDate("begindate"));
                importScopeDate.put("end", DateUtils.getDayEndTime(nextPeriod.getDate("enddate")));
                importScopeList.add(importScopeDate);
            } else if (importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
                if (currentPeriod == null) {
                    importScopeList.add(importScopeDate);
                    return importScopeList;
                }
                Date startDate = currentPeriod.getDate("begindate");
                Date endDate = DateUtils.getDayEndTime(currentPeriod.getDate("enddate"));
                if (nextPeriod != null) {
                    endDate = DateUtils.getDayEndTime(nextPeriod.getDate("enddate"));
                }
                importScopeDate.put("start", startDate);
                importScopeDate.put("end", endDate);
                importScopeList.add(importScopeDate);
            }
        } else {
            // No scope is configured, so the list carries only the default month window.
            importScopeList.add(importScopeDate);
        }
        return importScopeList;
    }

    /**
     * 系统参数的导入时间范围转换成qfilter
     * <p>
     * 若未配置导入时间范围，则默认为当前月
     */
    public static QFilter getImportTimeScope(Long actOrg, String field, String appNum) {
        // Same filter as the CollectReport overload, without the cost object special case and
        // without writing any range text or reminder.
        Date costAccountBeginDate = CostAccountHelper.getCostAccountBeginDate(actOrg, appNum);
        Date beginDate = null;

        if (costAccountBeginDate == null) {
            beginDate = DateUtils.getMonthFirstDay(0);
        } else {
            beginDate = useMaxBeginDate(costAccountBeginDate, DateUtils.getMonthFirstDay(0));
        }

        // The month window is built before the parameter row is read, so it remains the answer in
        // every case where the period scope cannot apply.
        QFilter collectionTime = new QFilter(field, ">=", beginDate);
        collectionTime.and(new QFilter(field, "<=", DateUtils.getMonthEndDay(0)));

        DynamicObject sysParam = getSysParamDynamicObject(actOrg, appNum);

        // 校验该参数是否有配置
        if (sysParam != null && !StringUtils.isEmpty(sysParam.getString("importperiodscope"))) {
            String importPeriodScope = sysParam.getString("importperiodscope");
            long costAccountId = getCostAccountByOrg(actOrg, appNum);
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            DynamicObject nextPeriod = PeriodHelper.getNextPeriod(currentPeriod == null ? null : currentPeriod.getLong("id"));

            if (importPeriodScope.contains("currentperiod") && !importPeriodScope.contains("nextperiod")) {
                if (currentPeriod == null) {
                    return collectionTime;
                }
                collectionTime = new QFilter(field, ">=", currentPeriod.getDate("begindate"));
                collectionTime.and(new QFilter(field, "<=", DateUtils.getDayEndTime(currentPeriod.getDate("enddate"))));
            } else if (!importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
                if (nextPeriod == null) {
                    return collectionTime;
                }
                collectionTime = new QFilter(field, ">=", nextPeriod.getDate("begindate"));
                collectionTime.and(new QFilter(field, "<=", DateUtils.getDayEndTime(nextPeriod.getDate("enddate"))));
            } else if (importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
                if (currentPeriod == null) {
                    return collectionTime;
                }
                Date startDate = currentPeriod.getDate("begindate");
                Date endDate = DateUtils.getDayEndTime(currentPeriod.getDate("enddate"));
                if (nextPeriod != null) {
                    endDate = DateUtils.getDayEndTime(nextPeriod.getDate("enddate"));
                }
                collectionTime = new QFilter(field, ">=", startDate);
                collectionTime.and(new QFilter(field, "<=", endDate));
            }
        }
        return collectionTime;
    }

    /**
     * 获取成本核算-系统参数-成本累积Tab页配置信息
     */
    public static DynamicObject getSysParamDynamicObject(Long actOrg, String appNum) {
        // A null organization becomes -1, so the lookup runs with an id that no row is expected to
        // carry and returns null instead of failing.
        QFilter qfScope = new QFilter("actorg", "=", actOrg == null ? -1L : actOrg);
        qfScope.and(new QFilter("tab", "=", "costaccumultabpage"));
        qfScope.and(new QFilter("appnum", "=", appNum));
        QFilter[] filters = new QFilter[]{qfScope};
        // Only the row from the cost accumulation tab is read. queryOne gives the first matching
        // row, or null when none exists.
        return QueryServiceHelper.queryOne("cad_sysparam", "importperiodscope,importtimescope,num", filters);
    }

    /**
     * 系统参数的导入时间范围转换成qfilter
     * <p>
     * 若未配置导入时间范围，则默认当前月
     */
    public static QFilter getImportTimeScope(String field, DynamicObject sysParam, CollectReport collectReport,
                                             long actOrg, String appNum) {
        // The caller passes the parameter row in. This lets several filters be built from one row
        // read, while the account begin date and the periods are still queried here.
        Date costAccountBeginDate = CostAccountHelper.getCostAccountBeginDate(actOrg, appNum);

        Date beginDate = null;
        if (costAccountBeginDate == null) {
            // 若成本账簿生效日期为空，那么默认的起始日期为当前月的月初
            beginDate = DateUtils.getMonthFirstDay(0);
        } else {
            beginDate = useMaxBeginDate(costAccountBeginDate, DateUtils.getMonthFirstDay(0));
        }

        QFilter collectionTime = new QFilter(field, ">=", beginDate);
        collectionTime.and(new QFilter(field, "<=", DateUtils.getMonthEndDay(0)));
        // 统一日期的格式为yyyy-MM-dd
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String range = simpleDateFormat.format(beginDate);
        range = range.concat("～").concat(simpleDateFormat.format(DateUtils.getMonthEndDay(0)));

        // 校验该参数是否有配置
        if (sysParam != null && !StringUtils.isEmpty(sysParam.getString("importperiodscope"))) {
            String importPeriodScope = sysParam.getString("importperiodscope");
            long costAccountId = getCostAccountByOrg(actOrg, appNum);
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            DynamicObject nextPeriod = PeriodHelper.getNextPeriod(currentPeriod == null ? null : currentPeriod.getLong("id"));
            String importPeriodRange = getTimeStrByImportPeriodScope(importPeriodScope, actOrg, appNum);
            // Unlike the other CollectReport overload, the range text is overwritten whether or
            // not the report already has one.
            collectReport.setDateRange(CadEmptyUtils.isEmpty(importPeriodRange) ? range : importPeriodRange);

            if (importPeriodScope.contains("currentperiod") && !importPeriodScope.contains("nextperiod")) {
                if (currentPeriod == null) {
                    return collectionTime;
                }
                collectionTime = new QFilter(field, ">=", currentPeriod.getDate("begindate"));
                collectionTime.and(new QFilter(field, "<=", DateUtils.getDayEndTime(currentPeriod.getDate("enddate"))));
            } else if (!importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
                if (nextPeriod == null) {
                    return collectionTime;
                }
                collectionTime = new QFilter(field, ">=", nextPeriod.getDate("begindate"));
                collectionTime.and(new QFilter(field, "<=", DateUtils.getDayEndTime(nextPeriod.getDate("enddate"))));
            } else if (importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
                if (currentPeriod == null) {
                    return collectionTime;
                }
                Date startDate = currentPeriod.getDate("begindate");
                Date endDate = DateUtils.getDayEndTime(currentPeriod.getDate("enddate"));
                if (nextPeriod != null) {
                    endDate = DateUtils.getDayEndTime(nextPeriod.getDate("enddate"));
                }
                collectionTime = new QFilter(field, ">=", startDate);
                collectionTime.and(new QFilter(field, "<=", endDate));
            }
        } else {
            // The reminder goes through logStatusChange on the report itself rather than through a
            // separately added detail entry.
            collectReport.logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("未配置时间范围，默认使用当前月。", "SysParamHelper_1", "macc-cad-common"));
            collectReport.setDateRange(range);
        }
        return collectionTime;
    }

    /**
     * 系统参数的导入时间范围转换成qfilter
     * <p>
     * 若未配置导入时间范围，则默认当前月
     */
    public static QFilter getImportTimeScope(String field, DynamicObject sysParam, long actOrg, String appNum) {
        // Filter-only twin of the overload above, for callers that already hold the parameter row
        // and need no report output.
        Date costAccountBeginDate = CostAccountHelper.getCostAccountBeginDate(actOrg, appNum);

        Date beginDate = null;
        if (costAccountBeginDate == null) {
            // 若成本账簿生效日期为空，那么默认的起始日期为当前月的月初
            beginDate = DateUtils.getMonthFirstDay(0);
        } else {
            beginDate = useMaxBeginDate(costAccountBeginDate, DateUtils.getMonthFirstDay(0));
        }

        QFilter collectionTime = new QFilter(field, ">=", beginDate);
        collectionTime.and(new QFilter(field, "<=", DateUtils.getMonthEndDay(0)));

        // 校验该参数是否有配置
        if (sysParam != null && !StringUtils.isEmpty(sysParam.getString("importperiodscope"))) {
            String importPeriodScope = sysParam.getString("importperiodscope");
            long costAccountId = getCostAccountByOrg(actOrg, appNum);
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            DynamicObject nextPeriod = PeriodHelper.getNextPeriod(currentPeriod == null ? null : currentPeriod.getLong("id"));

            if (importPeriodScope.contains("currentperiod") && !importPeriodScope.contains("nextperiod")) {
                if (currentPeriod == null) {
                    return collectionTime;
                }
                collectionTime = new QFilter(field, ">=", currentPeriod.getDate("begindate"));
                collectionTime.and(new QFilter(field, "<=", DateUtils.getDayEndTime(currentPeriod.getDate("enddate"))));
            } else if (!importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
                if (nextPeriod == null) {
                    return collectionTime;
                }
                collectionTime = new QFilter(field, ">=", nextPeriod.getDate("begindate"));
                collectionTime.and(new QFilter(field, "<=", DateUtils.getDayEndTime(nextPeriod.getDate("enddate"))));
            } else if (importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
                if (currentPeriod == null) {
                    return collectionTime;
                }
                Date startDate = currentPeriod.getDate("begindate");
                Date endDate = DateUtils.getDayEndTime(currentPeriod.getDate("enddate"));
                if (nextPeriod != null) {
                    endDate = DateUtils.getDayEndTime(nextPeriod.getDate("enddate"));
                }
                collectionTime = new QFilter(field, ">=", startDate);
                collectionTime.and(new QFilter(field, "<=", endDate));
            }
        }
        return collectionTime;
    }

    /**
     * 获取系统参数设置里面内部系统导入的单据类型的范围
     */
    public static List<String> getSysImportBillRanges(Long org, String billType, String appNum) {

        // Every parameter row of the organization and app is read, whatever its cost center, so
        // the ranges of all rows are merged.
        QFilter filter = new QFilter("accountorg", "=", org);
        filter.and("appnum", "=", appNum);
        // 先声明一个初始的fields，再根据不同单据类型改为不同的查询字段
        String fields = "billrange";
        // The column depends on the bill type: resource use bills read resourcerange, the two
        // material collection types read matcollectrange, and everything else reads billrange.
        if ("cad_factnedoutputbill".equals(billType)) {
            fields = "billrange";
        }
        if ("sca_resourceuse".equals(billType)) {
            fields = "resourcerange";
        }
        if ("sca_matusecollect".equals(billType) || "aca_matusecollect".equals(billType)) {
            fields = "matcollectrange";
        }
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", fields, new QFilter[]{filter});

        List<String> billRanges = new ArrayList<>(10);
        for (DynamicObject sysParam : sysParams) {
            String ranges = sysParam.getString(fields);
            // Each column holds a comma-separated list of bill numbers. Empty pieces are skipped,
            // and a number already collected from an earlier row is not added again, so first-seen
            // order is kept.
            String[] split = ranges.split(",");
            for (String s : split) {
                if (!CadEmptyUtils.isEmpty(s)) {
                    if (!billRanges.contains(s)) {
                        billRanges.add(s);
                    }
                }
            }
        }
        return billRanges;
    }

    /**
     * 根据导入时间范围获取对应时间
     * <p>
     * 废弃方法
     *
     * @param importTimeScope 导入时间范围
     * @param num             相对当前月的月份偏移
     */
    @Deprecated
    public static String getTimeStrByImportTimeScope(String importTimeScope, int num) {
        // A blank scope returns null, as does a scope that matches none of the four branches
        // below.
        if (CadEmptyUtils.isEmpty(importTimeScope)) {
            return null;
        }
        String start = "";
        String end = "";
        // 含上月
        if (importTimeScope.contains("previousmonth")) {
            // With a positive num the range runs from the first day num months back to the end of
            // the current month. For example, num 2 gives the start of the month two back through
            // the end of this month.
            if (num > 0) {
                start = DateUtils.formatDate(DateUtils.getMonthFirstDay(-num), "yyyy-MM-dd");
                end = DateUtils.formatDate(DateUtils.getMonthEndDay(0), "yyyy-MM-dd");
            } else {
                start = DateUtils.formatDate(DateUtils.getMonthFirstDay(1), "yyyy-MM-dd");
                end = DateUtils.formatDate(DateUtils.getMonthEndDay(-num), "yyyy-MM-dd");
                // 若又配置了当前月, 则从当前月的月初开始
                if (importTimeScope.contains("currentmonth")) {
                    start = DateUtils.formatDate(DateUtils.getMonthFirstDay(0), "yyyy-MM-dd");
                }
            }
            return start + "～" + end;
        } else if (!importTimeScope.contains("currentmonth") && importTimeScope.contains("previousonlymonth")) {
            // Previous month only: both bounds move num months back, so the range covers exactly
            // that one month.
            start = DateUtils.formatDate(DateUtils.getMonthFirstDay(-num), "yyyy-MM-dd");
            end = DateUtils.formatDate(DateUtils.getMonthEndDay(-num), "yyyy-MM-dd");
            return start + "～" + end;
        } else if (importTimeScope.contains("currentmonth") && !importTimeScope.contains("previousonlymonth")) {
            start = DateUtils.formatDate(DateUtils.getMonthFirstDay(0), "yyyy-MM-dd");
            end = DateUtils.formatDate(DateUtils.getMonthEndDay(0), "yyyy-MM-dd");
            return start + "～" + end;
        } else if (importTimeScope.contains("currentmonth") && importTimeScope.contains("previousonlymonth")) {
            // With both current month and previous-only month, two separate single-month ranges
            // are built and joined with "；": first the month num back, then the current month.
            start = DateUtils.formatDate(DateUtils.getMonthFirstDay(-num), "yyyy-MM-dd");
            end = DateUtils.formatDate(DateUtils.getMonthEndDay(-num), "yyyy-MM-dd");
            String str1 = start + "～" + end;
            start = DateUtils.formatDate(DateUtils.getMonthFirstDay(0), "yyyy-MM-dd");
            end = DateUtils.formatDate(DateUtils.getMonthEndDay(0), "yyyy-MM-dd");
            String str2 = start + "～" + end;
            return str1 + "；" + str2;
        }
        return null;
    }

    /**
     * 根据导入范围获取对应时间
     */
    public static String getTimeStrByImportPeriodScope(String importPeriodScope,
                                                       Long orgId, String appNum) {
        // Either a blank scope or an empty organization id returns null before any period lookup
        // runs.
        if (CadEmptyUtils.isEmpty(importPeriodScope) || CadEmptyUtils.isEmpty(orgId)) {
            return null;
        }
        String start = "";
        String end = "";
        // The period lookup follows getCostAccountByOrg. When no account is found, that method
        // returns 0, and the text depends on what PeriodHelper returns for that id.
        long costAccountId = getCostAccountByOrg(orgId, appNum);
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        DynamicObject nextPeriod = PeriodHelper.getNextPeriod(currentPeriod == null ? null : currentPeriod.getLong("id"));


        // The same three scope cases as the filter methods, but the end dates are formatted as
        // stored and not passed through getDayEndTime, since only yyyy-MM-dd text is produced.
        if (importPeriodScope.contains("currentperiod") && !importPeriodScope.contains("nextperiod")) {
            if (currentPeriod == null) {
                return null;
            }
            start = DateUtils.formatDate(currentPeriod.getDate("begindate"), "yyyy-MM-dd");
            end = DateUtils.formatDate(currentPeriod.getDate("enddate"), "yyyy-MM-dd");
            return start + "～" + end;
        } else if (!importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
            if (nextPeriod == null) {
                return null;
            }
            start = DateUtils.formatDate(nextPeriod.getDate("begindate"), "yyyy-MM-dd");
            end = DateUtils.formatDate(nextPeriod.getDate("enddate"), "yyyy-MM-dd");
            return start + "～" + end;
        } else if (importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
            if (currentPeriod == null) {
                return null;
            }
            // With no next period, the combined range falls back to the current period alone, just
            // as the filter methods do.
            start = DateUtils.formatDate(currentPeriod.getDate("begindate"), "yyyy-MM-dd");
            end = DateUtils.formatDate(currentPeriod.getDate("enddate"), "yyyy-MM-dd");
            if (nextPeriod != null) {
                end = DateUtils.formatDate(nextPeriod.getDate("enddate"), "yyyy-MM-dd");
            }
            return start + "～" + end;
        }
        return null;
    }

    /**
     * 获取成本中心系统参数是否启用字段
     *
     * @param value  存值 字段值
     */
    public static Boolean getEnableEffectByOrg(Long org, String appnum, String value) {
        // For the sca app, these three values count as enabled without any lookup, even when org
        // is empty.
        if ("sca".equals(appnum)) {
            if ("sca_diycostdriver".equals(value) || "cad_costcentergroup".equals(value) || "cad_plancostdriver".equals(value)) {
                return true;
            }
        }

        // An empty organization or a null value is treated as not enabled.
        if (CadEmptyUtils.isEmpty(org) || value == null) {
            return false;
        } else {
            // The flags live on the setting tab row of the organization. The app condition is
            // added only when appnum is not empty, so with no app the rows of every app can match.
            QFilter acctOrgFilter = new QFilter("actorg", "=", org);
            acctOrgFilter.and("tab", "=", "settingtabpage");
            if (!CadEmptyUtils.isEmpty(appnum)) {
                acctOrgFilter.and("appnum", "=", appnum);
            }
            DynamicObject[] costAccumulParams = BusinessDataServiceHelper.load(
                    "cad_sysparam",
                    "id,actorg,effectcontrol",
                    new QFilter[]{acctOrgFilter}
            );

            if (costAccumulParams.length > 0) {
                // Only the first loaded row is read. If several rows match, the outcome depends on
                // load order.
                String effectcontrol = costAccumulParams[0].getString("effectcontrol");
                if (CadEmptyUtils.isEmpty(effectcontrol)) {
                    return false;
                } else {
                    // This is a plain substring test on the stored text, so a value that appears
                    // inside a longer stored entry also counts as enabled.
                    return effectcontrol.contains(value);
                }
            } else {
                return false;
            }
        }
    }

    /**
     * 获取成本核算系统参数是否合并单据
     */
    public static Boolean isMergeBill(Long orgId, Long costAccountId, String appId) {
        // eca 不合并单据
        if ("eca".equals(appId)) {
            return false;
        }

        // The query asks whether a row explicitly turns merging off. Rows with merging on, and the
        // absence of any row, both lead to merging.
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId)
                , new QFilter("costaccount", "=", costAccountId)
                , new QFilter("tab", "=", "costaccounttabpage")
                , new QFilter("appnum", "=", appId)
                , new QFilter("ismergebill", "=", Boolean.FALSE)
        };

        boolean isNotMergeBill = QueryServiceHelper.exists("cad_sysparam", filters);
        // Inverts the existence check. Example: no matching row gives true, and a row with
        // ismergebill false gives false.
        return !isNotMergeBill;
    }

    /**
     * 获取成本归集配置中不需要归集的原始单据
     *
     * @return map key=原始单据，value：{{id-fbasedataId}}
     */
    public static Map<String, Map<String, Set<Long>>> getNotNeedCollectBillBizIdsMap(Long org, String collectionbill, String appNum) {
        // Result shape: source bill number, then "biztype" or "invscheme", then the set of base
        // data ids taken from the setting entries.
        Map<String, Map<String, Set<Long>>> resultMap = new HashMap<>(16);
        QFilter filter = new QFilter("org", "=", org);
        filter.and("bizsettingentry.collectionbill", "=", collectionbill);
        filter.and("appnum", "=", appNum);

        // The aliases in the select list name the columns that the loop reads, so changing an
        // alias here requires the same change in the row reads below.
        DataSet ccSetting = QueryServiceHelper.queryDataSet(
                "kd.macc.cad.common.helper.SysParamHelper#getNotNeedCollectBillBizIdsMap"
                , "cad_costcollectionsetting"
                , "org,bizsettingentry.collectionbill collectionbill,bizsettingentry.sourcebill sourcebill,bizsettingentry.biztype.fbasedataid.id biztype,bizsettingentry.invscheme.fbasedataid.id invscheme"
                , new QFilter[]{filter}
                , null
        );
        if (ccSetting == null) {
            return resultMap;
        }

        while (ccSetting.hasNext()) {
            Row row = ccSetting.next();
            // Rows of the same source bill share one inner map. Each row adds its business type id
            // and inventory scheme id, and duplicates collapse in the sets.
            Map<String, Set<Long>> bizIdsMap = resultMap.computeIfAbsent(row.getString("sourcebill"), p -> new HashMap<>());
            bizIdsMap.computeIfAbsent("biztype", p -> new HashSet<>()).add(row.getLong("biztype"));
            bizIdsMap.computeIfAbsent("invscheme", p -> new HashSet<>()).add(row.getLong("invscheme"));
        }
        // The DataSet is closed only after the loop finishes normally.
        ccSetting.close();
        return resultMap;
    }

    /**
     * 获取成本归集配置中不需要归集的原始单据
     *
     * @return map key=selectField字段名，value：{{id-fbasedataId}}
     */
    public static Map<String, Set<Long>> getNotNeedCollectBillBizIdsMap(Long org, String collectionBillType, String sourceBillType, String selectFields, String appNum) {
        Map<String, Set<Long>> resultMap = new HashMap<>(16);
        QFilter filter = new QFilter("org", "=", org);
        filter.and("bizsettingentry.collectionbill", "=", collectionBillType);
        filter.and("bizsettingentry.sourcebill", "=", sourceBillType);
        filter.and("appnum", "=", appNum);

        DataSet ccSetting = QueryServiceHelper.queryDataSet(
                "kd.macc.cad.common.helper.SysParamHelper#getNotNeedCollectBillBizIdsMap"
                , "cad_costcollectionsetting"
                , selectFields
                , new QFilter[]{filter}
                , null
        );
        // Each comma-separated piece of selectFields is used verbatim as a row column name. The
        // pieces must therefore match the dataset's column names exactly, including any alias and
        // any spaces.
        String[] selectFieldStr = selectFields.split(",");
        if (ccSetting == null) {
            return resultMap;
        }

        while (ccSetting.hasNext()) {
            Row row = ccSetting.next();
            for (String selectField : selectFieldStr) {
                Long biz = row.getLong(selectField);
                // Empty ids are left out, so a field whose values are all empty gets no entry in
                // the map at all.
                if (CadEmptyUtils.isEmpty(biz)) {
                    continue;
                }
                resultMap.computeIfAbsent(selectField, p -> new HashSet<>()).add(biz);
            }
        }
        ccSetting.close();
        return resultMap;
    }

    /**
     * 获取成本归集配置中不需要归集的原始单据
     *
     * @return set ids
     */
    public static Set<Long> getNotNeedCollectBillBizIds(Long org, String collectionBillType, String sourceBillType, String selectField, String appNum) {
        Set<Long> bizIds = new HashSet<>(10);
        QFilter filter = new QFilter("org", "=", org);
        filter.and("bizsettingentry.collectionbill", "=", collectionBillType);
        filter.and("bizsettingentry.sourcebill", "=", sourceBillType);
        filter.and("appnum", "=", appNum);

        DataSet ccSetting = QueryServiceHelper.queryDataSet(
                "kd.macc.cad.common.helper.SysParamHelper#getNotNeedCollectBillBizIds"
                , "cad_costcollectionsetting"
                , selectField
                , new QFilter[]{filter}
                , null
        );
        if (ccSetting == null) {
            return bizIds;
        }

        // Unlike the map variant, this loop does not check for empty ids, so whatever row.getLong
        // returns is added to the set.
        while (ccSetting.hasNext()) {
            Row row = ccSetting.next();
            Long biz = row.getLong(selectField);
            bizIds.add(biz);
        }
        ccSetting.close();
        return bizIds;
    }

    /**
     * 获得归集参数新增单据方式
     *
     * @param accountOrg 核算组织
     * @param costCenter 成本中心
     * @param newTypeKey 参数字段
     */
    public static String getCollectParamNewType(String accountOrg, String costCenter, String newTypeKey, String appNum) {
        // Returns "" when neither id is given, because the filter list then matches neither size
        // check below.
        String result = "";
        List<QFilter> filters = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(accountOrg)) {
            filters.add(new QFilter("accountorg", "=", Long.valueOf(accountOrg)));
        }
        if (!CadEmptyUtils.isEmpty(costCenter)) {
            filters.add(new QFilter("costcenter", "=", Long.valueOf(costCenter)));
        }
        //是否过滤产品
        QFilter appnumFilter = null;
        if (appNum != null) {
            appnumFilter = new QFilter("appnum", "=", appNum);
        }
        DynamicObject queryOne = null;
        // Organization and cost center together: the exact row is tried first, then the
        // organization's row whose cost center is 0. The app filter, when given, applies to both
        // attempts.
        if (!CadEmptyUtils.isEmpty(filters) && filters.size() == 2) {
            if (appnumFilter != null) {
                filters.add(appnumFilter);
            }
            queryOne = QueryServiceHelper.queryOne("cad_sysparam", newTypeKey, filters.toArray(new QFilter[]{}));
            if (queryOne == null) {
                // The fallback reuses accountorg, which is safe here because a list of size two
                // means both ids were present.
                List<QFilter> filters2 = new ArrayList<>();
                filters2.add(new QFilter("accountorg", "=", Long.valueOf(accountOrg)));
                filters2.add(new QFilter("costcenter", "=", Long.valueOf(0L)));
                if (appnumFilter != null) {
                    filters2.add(appnumFilter);
                }
                queryOne = QueryServiceHelper.queryOne("cad_sysparam", newTypeKey, filters2.toArray(new QFilter[]{}));
            }
        }

        // Exactly one of the two ids is given. Adding the app filter inside the earlier branch
        // grows that list past two, so only one of these branches ever runs per call.
        if (!CadEmptyUtils.isEmpty(filters) && filters.size() == 1) {
            if (appnumFilter != null) {
                filters.add(appnumFilter);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("cad_sysparam", newTypeKey, filters.toArray(new QFilter[]{}));
            if (!CadEmptyUtils.isEmpty(query)) {
                for (DynamicObject dynamicObject : query) {
                    // Any matching row set to "MANUAL" decides the result. Otherwise the first row
                    // returned supplies the value.
                    if ("MANUAL".equals(dynamicObject.getString(newTypeKey))) {
                        return "MANUAL";
                    }
                }
                queryOne = query.get(0);
            }
        }
        if (queryOne != null) {
            result = queryOne.getString(newTypeKey);
        }
        return result;
    }

    /**
     * 获取内部系统导入的单据与成本中心的对应关系
     *
     * @param org 核算组织
     * @param billType 内部导入的基础单据类型
     * @param costCenterList 成本中心
     * @return map key=单据编码，value=成本中心id
     */
    public static Map<String, List<Long>> getInnerSysByCostCenter(Long org, String billType, String appNum, List<Long> costCenterList) {
        // The caller's list is copied because entries are removed further down. The caller's own
        // list therefore stays unchanged.
        List<Long> costCenters = new ArrayList<>(10);
        costCenters.addAll(costCenterList);
        List<QFilter> filters = new ArrayList<>();
        QFilter orgQf = new QFilter("accountorg", "=", org);
        if (!CadEmptyUtils.isEmpty(org)) {
            filters.add(orgQf);
        }
        filters.add(new QFilter("appnum", "=", appNum));
        String field = "";
        // Each bill type picks its range column and adds the collection way that marks rule-driven
        // import. An unknown type leaves the column name empty and adds no extra condition.
        switch (billType) {
            case "cad_plannedoutputbill":
                filters.add(new QFilter("plancollecttype", "=", "OBJECTRULE"));
                field = "plancollectrange";
                break;
            case "cad_factnedoutputbill":
                filters.add(new QFilter("completetype", "=", "OBJECTRULE"));
                field = "billrange";
                break;
            case "sca_resourceuse":
                filters.add(new QFilter("resourceusetype", "=", "OBJECTRULE"));
                field = "resourcerange";
                break;

            case "sca_matusecollect":
            case "aca_matusecollect":
                filters.add(new QFilter("matcollectway", "=", "INNERSYSIMPORT"));
                field = "matcollectrange";
                break;
            default:
                break;
        }
        if (costCenters == null || costCenters.isEmpty()) {
            // With no cost centers passed in, the organization's cost centers are loaded through
            // CostCenterHelper with the fixed argument shown.
            costCenters = CostCenterHelper.getCostCenterByOrg(org, new Long[]{4L});
        }
        if (costCenters == null) {
            costCenters = new ArrayList<>(10);
        }
        DynamicObjectCollection sysParam = QueryServiceHelper.query("cad_sysparam", field + ",costcenter", filters.toArray(new QFilter[]{}));
        Map<String, List<Long>> map = new HashMap<>(16);
        DynamicObject mainDynamicObject = null;
        // unCostCenters is the same list object as costCenters. Each removal below leaves only the
        // cost centers that have no row of their own, and those are the ones the global row later
        // covers.
        List<Long> unCostCenters = costCenters;
        for (DynamicObject dy : sysParam) {
            String[] ranges = dy.getString(field).split(",");
            Long costcenter = dy.getLong("costcenter");
            // A cost center's own row maps every bill number in its range to that cost center.
            if (costCenters.contains(costcenter)) {
                for (String range : ranges) {
                    if (!CadEmptyUtils.isEmpty(range)) {
                        List<Long> list = new ArrayList<>(10);
                        if (map.containsKey(range)) {
                            list = map.get(range);
                        }
                        list.add(costcenter);
                        map.put(range, list);

                    }
                }
                unCostCenters.remove(costcenter);
            }
            // The row with an empty cost center is the organization-wide row. If more than one
            // exists, the last one read is used.
            if (CadEmptyUtils.isEmpty(costcenter)) {
                mainDynamicObject = dy;
            }
        }
        // Example: cost centers [10, 20, 30], a row for 10 with range "A,B", and a global row with
        // "B,C". The result is A→[10], B→[10, 20, 30] and C→[20, 30].
        if (mainDynamicObject != null) {
            String[] ranges = mainDynamicObject.getString(field).split(",");
            for (String range : ranges) {
                if (!CadEmptyUtils.isEmpty(range)) {
                    if (map.containsKey(range)) {
                        List<Long> list = map.get(range);
                        list.addAll(unCostCenters);
                        map.put(range, list);
                    } else {
                        // For bill numbers that only the global row names, the
                        // remaining-cost-center list itself is stored as the value, so several
                        // keys can share one list object.
                        map.put(range, unCostCenters);
                    }
                }

            }
        }
        return map;
    }

    public static DynamicObject getBillTypeParameter(String formId, long billTypeId) {
        // The entity metadata is read by the form number. Only bill entities carry a bill type
        // parameter form, so every other kind of entity returns null.
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Entity);
        EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        if (meta == null) {
            return null;
        }
        MainEntity entity = meta.getRootEntity();

        if (entity instanceof BillEntity) {
            String paramFormId = ((BillEntity) entity).getBillTypePara();
            return (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId, billTypeId);
        } else {
            return null;
        }
    }

    /**
     * 通过核算组织获取成本账簿
     */
    public static Long getCostAccountByOrg(Long orgId, String appId) {
        // Returns 0 without querying when either argument is empty. Callers then pass 0 on to
        // PeriodHelper.
        if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(appId)) {
            return 0L;
        }
        // Besides the calculating organization, the query keeps only enabled accounts with status
        // "C" that also pass the StartCostHelper condition for this organization and app.
        QFilter filter = new QFilter("calorg", "in", orgId);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filter.and(StartCostHelper.getEnableQfilterByOrg(orgId, null, appId));
        }
        // Sorting puts the main account first and then orders by number, so the main account is
        // preferred and otherwise the lowest number is used.
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount",
                "id,name", new QFilter[]{filter, statusFilter, enableFilter}, "ismainaccount desc,number asc");
        return CollectionUtils.isEmpty(ccs) ? 0L : ccs.get(0).getLong("id");
    }

    /**
     * 根据成本账簿获取还原维度和还原范围
     */
    public static DynamicObjectCollection getRestoreCalcRangeByCostAccount(Set<Long> costAccIdSet) {

        // Reads the restore dimension and restore range of every parameter row linked to any of
        // the given cost accounts. Other conditions such as the tab or app are not applied.
        QFilter prdQFilter = new QFilter("costaccount", "in", costAccIdSet);
        DynamicObjectCollection resCol = QueryServiceHelper.query("cad_sysparam", "id,restoredimension,restorecalcrange", prdQFilter.toArray());
        return resCol;
    }

}
