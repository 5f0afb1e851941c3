/*
 * Answers cost-update questions for a target cost type by reading platform entities: which
 * calculation org and cost account are active now, whether per-period or full update is switched
 * on, which accounting periods an update may target, and which calc keys an update bill reaches.
 * Most period lookups follow one chain: active cal_bd_costtypeorg rows give org and account pairs,
 * those pairs select enabled sca_startstdcost entries for period types and a start period, and
 * those select cal_sysctrlentity for the current period. PeriodHelper then turns period ids into
 * dates and neighbouring periods. The class also builds effect and expiry date QFilters for
 * per-period updates, opens the update wizard and report hyperlinks, and checks a user flag and a
 * permission. No state is kept between calls apart from the logger and constant strings.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.constants.CostInfoRptParam;
import kd.macc.cad.common.constants.ProductInfoRptParam;
import kd.macc.cad.common.constants.StorageInfoRptParam;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;

public class CostUpdateHelper {
    /**
     * Shared logger, written by getRelatedKeyCols and isEnabledUpdate.
     */
    private static Log logger = LogFactory.getLog(CostUpdateHelper.class);
    /**
     * Query key passed to queryDataSet in getRelatedKeyCols; isEnabledUpdate declares its own
     * local key of the same name, which hides this one there.
     */
    private static final String algoKey = "kd.macc.cad.common.helper.CostUpdateHelper";
    public final static String CLOSECALLBACK_LISTCLASS = "kd.macc.cad.formplugin.costupdatebill.CostUpdateNewListPlugin";
    public final static String CLOSECALLBACK_FROMCLASS = "kd.macc.cad.formplugin.costupdatebill.CostUpdateNewEditPlugin";
    public final static Long AUTOENDCAL_USERID = 1L;

    /**
     * @Description: 是否定向到审核后自动进入成本核对页
     * @Return: boolean
     */
    public static boolean isAuditToUpdateConfirmPage() {
        // Looks up the preference row of the user on the current request; queryOne yields at most
        // one row.
        QFilter userIdFilter = new QFilter("user","=",RequestContext.getOrCreate().getCurrUserId());
        DynamicObject userRecord = QueryServiceHelper.queryOne("cad_userdatarecord",
                "audittoconfirm",
                new QFilter[] {userIdFilter});
        // A missing record and a false flag give the same answer, so a user with no saved
        // preference is not redirected to the confirm page.
        if(userRecord != null && userRecord.getBoolean("audittoconfirm")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @Description: 进入成本更新向导
     * @Return: void
     */
    public static void showUpdateWizard(IFormView view, Map<String, Object> customParams, Object costUpdateId) {
        // The wizard opens in edit status as a new main tab, and the update bill id is passed as
        // the custom parameter costupdateid next to the caller's map.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cad_updatewizard");
        formShowParameter.setCaption(ResManager.loadKDString("成本更新向导", "CostUpdateHelper_4", "macc-cad-common", new Object[0]));
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCustomParam("costupdateid", costUpdateId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Links the wizard to the calling view's page, so the caller must pass a view that already
        // has a page id.
        formShowParameter.setParentPageId(view.getPageId());
        view.showForm(formShowParameter);
    }

    /**
     * 是否自动结账页
     * @return  TRUE：是
     */
    public static boolean isAutoEndPeriodCalPage() {
        // Returns a fixed false whatever the context, so callers that branch on it always take the
        // not-auto-close path.
        return Boolean.FALSE;
    }

    /**
    * @Description 判断源单与目标资源字段是否一致
    * @Return Boolean
    */
    public static Boolean isEqualFields(DynamicObject sourceBill, DynamicObject targetResource) {
        // Both sides are reduced to an element#subelement#qty#amount string; BigDecimal.toString
        // keeps the scale, so a qty of 1.0 on one side and 1.00 on the other gives different
        // strings and the method returns false.
        String SPLIT = "#";
        String src = sourceBill.getLong("element.id") + SPLIT + sourceBill.getLong("subelement.id") + SPLIT +
                sourceBill.getBigDecimal("qty") + SPLIT + sourceBill.getBigDecimal("amount");
        String tar = targetResource.getLong("element.id") + SPLIT + targetResource.getLong("subelement.id") + SPLIT +
                targetResource.getBigDecimal("qty") + SPLIT + targetResource.getBigDecimal("amount");
        if(!src.equals(tar)) return false;

        // Entry rows become keys of the same shape and are compared as sets, so row order does not
        // matter and duplicate rows collapse: a source with two identical rows and a target with
        // one such row both give a set of size 1 and compare equal.
        Set<String> srcEntrys = new HashSet<>(10);
        Set<String> tarEntrys = new HashSet<>(10);
        DynamicObjectCollection srcEntryEntities = sourceBill.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection tarEntryEntities = targetResource.getDynamicObjectCollection("entryentity");
        srcEntryEntities.forEach(p -> {srcEntrys.add(p.getLong("attaelement.id") + SPLIT
                + p.getLong("attasubelement.id") + SPLIT
                + p.getBigDecimal("attaqty") + SPLIT
                + p.getBigDecimal("attaamt"));});
        tarEntryEntities.forEach(p -> {tarEntrys.add(p.getLong("attaelement.id") + SPLIT
                + p.getLong("attasubelement.id") + SPLIT
                + p.getBigDecimal("attaqty") + SPLIT
                + p.getBigDecimal("attaamt"));});
        // Equal sizes plus an empty remainder after removeAll prove the two key sets are equal;
        // either check alone would not.
        if(srcEntrys.size() != tarEntrys.size()) return false;

        srcEntrys.removeAll(tarEntrys);
        if(!CadEmptyUtils.isEmpty(srcEntrys)) return false;

        return true;
    }

    /**
     * 目标成本类型 是否启用按期进行成本更新
     * @param costTypeId
     * @return  true：启用
     */
    public static boolean isUpdateByPeriod(Long costTypeId) {
        // getIsUpdateByPeriod returns "true", "false" or a localized warning text for mixed
        // settings; only the exact "true" counts, so a mixed setup is treated as not enabled.
        String statu = getIsUpdateByPeriod(costTypeId);
        return Boolean.TRUE.toString().equals(statu);
    }
    /**
     * 目标成本类型 所属核算组织 的成本核算体系
     * @param costTypeId
     * @return
     */
    public static Long getCostAccountByCostType(Long costTypeId) {
        // Selects cost-type org rows with bizstatus "1" that are valid now, meaning effectdate <=
        // now < invaliddate; the same window is rebuilt in every lookup below.
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[] {
                new QFilter("costtype","=",costTypeId),
                new QFilter("bizstatus","=","1"),
                new QFilter("effectdate","<=",date),
                new QFilter("invaliddate",">",date)
        };
        DynamicObject costTypeOrgs = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costaccount", filters);
        // With no active row the result is 0L rather than null; if several rows match, queryOne
        // supplies the account of just one of them.
        if(costTypeOrgs == null) return 0L;
        return costTypeOrgs.getLong("costaccount");
    }

    /**
     * 系统控制参数配置下，核算组织体系编码下的当前期间的期间id
     * @param costTypeId
     * @return
     */
    public static Long getCurPeriodId(Long costTypeId) {
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[] {
                new QFilter("costtype","=",costTypeId),
                new QFilter("bizstatus","=","1"),
                new QFilter("effectdate","<=",date),
                new QFilter("invaliddate",">",date)
        };
        // Every active org and cost account pair becomes one AND-ed condition, and the pairs are
        // OR-ed together into a single filter.
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        QFilter filter = null;
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            QFilter f = new QFilter("org","=", costTypeOrg.getLong("calorg"));
            f.and("entryentity.costaccount","=", costTypeOrg.getLong("costaccount"));
            // The first pair starts the filter and each later pair is OR-ed onto it; the filter
            // stays null only when there are no rows.
            if(filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }
        }
        // Null when the cost type has no active org row.
        if(filter == null) return null;
        filters = new QFilter[] {
                filter,
                new QFilter("appnum","=","sca"),
                new QFilter("entryentity.isenabled","=",Boolean.TRUE)
        };
        // Reads the enabled standard-cost start entries of the sca app for those pairs, taking the
        // period type and start period of each.
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", "org,entryentity.costaccount costaccount," +
                "entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod", filters);
        Long startPeriodId = 0L;
        Set<Long> typeIds = new HashSet<>(16);
        filter = null;
        for(DynamicObject startStdCost  : startStdCosts) {
            // Overwritten on every row, so it ends holding the last row's start period; here it
            // only acts as a non-empty check before the final query.
            startPeriodId = startStdCost.getLong("startperiod");
            typeIds.add(startStdCost.getLong("periodtype"));
            // The second filter uses the entry.costaccount path, the layout of cal_sysctrlentity,
            // rather than entryentity.costaccount.
            QFilter f = new QFilter("org","=", startStdCost.getLong("org"));
            f.and("entry.costaccount","=", startStdCost.getLong("costaccount"));
            if(filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }
        }
        // Null when no enabled start entry exists or the last start period is empty.
        if(typeIds.isEmpty() || CadEmptyUtils.isEmpty(startPeriodId)) return null;

        // Only system control rows whose account is enabled and whose start period is set count;
        // the current period of the one row returned is the result.
        filters = new QFilter[] {
                filter,
                new QFilter("entry.costaccount.enable","=", Boolean.TRUE),
                new QFilter("entry.startperiod","!=", 0L),
                new QFilter("entry.startperiod", "is not null", "null")
        };
        DynamicObject curPeriod = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod as currentperiod", filters);
        if(curPeriod == null) return null;
        return curPeriod.getLong("currentperiod");
    }
    /**
     * 期间切换时，获取期间
     */
    public static List<Long> getPeriodIds(Long costTypeId) {
        // Background parameter costUpdateGetCurrPeriod = 1 forces the current-period logic.
        // Otherwise the system-date logic is used only when isEndInit is true; with the parameter
        // at 0 and no current period set, getPeriodIdsForOld is used.
        boolean isGetCurrPeriod = CadBgParamUtils.getCadParamForInt("costUpdateGetCurrPeriod",0) == 1;
        if(isGetCurrPeriod) {
            return getPeriodIdsForOld(costTypeId);
        } else if(isEndInit(costTypeId)) {
            return getPeriodIdsForSysDate(costTypeId);
        } else {
            return getPeriodIdsForOld(costTypeId);
        }
    }

    /**
     * 成本更新 期间切换时，根据当前系统时间 处理结果（初始化结账结束）
     * @return
     */
    public static List<Long> getPeriodIdsForSysDate(Long costTypeId) {
        // Returns the period containing today and the period after it, so at most two ids; the
        // list is empty when there is no active org row or no period for today.
        List<Long> result = new ArrayList<>(1);
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[] {
                new QFilter("costtype","=",costTypeId),
                new QFilter("bizstatus","=","1"),
                new QFilter("effectdate","<=",date),
                new QFilter("invaliddate",">",date)
        };
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        if(costTypeOrgs == null || costTypeOrgs.size() == 0) return result;
        // Only the first active row's cost account decides the period calendar, even when several
        // orgs are active.
        Long costAccountId = costTypeOrgs.get(0).getLong("costaccount");
        // The date comes from new Date() on the server here, while the org window above uses
        // TimeServiceHelper.now().
        DynamicObject curPeriod = PeriodHelper.getPeriodByDate(new Date(), costAccountId);
        if(curPeriod == null) return result;
        // When there is no next period the list holds only the current period.
        DynamicObject nextPeriod = PeriodHelper.getNextPeriod(curPeriod.getLong("id"));
        result.add(curPeriod.getLong("id"));
        if(nextPeriod != null) {
            result.add(nextPeriod.getLong("id"));
        }
        return result;
    }

    /**
     * 存货组织对应核算体系的当前期间 不为空且开启 期初结账
     * @param costTypeId
     * @return
     */
    public static Boolean isEndInit(Long costTypeId) {
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[] {
                new QFilter("costtype","=",costTypeId),
                new QFilter("bizstatus","=","1"),
                new QFilter("effectdate","<=",date),
                new QFilter("invaliddate",">",date)
        };
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        // A cost type with no active org row counts as not initialised.
        if(CadEmptyUtils.isEmpty(costTypeOrgs)) return Boolean.FALSE;
        QFilter filter = null;
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            QFilter f = new QFilter("org","=", costTypeOrg.getLong("calorg"));
            f.and("entryentity.costaccount","=", costTypeOrg.getLong("costaccount"));
            if(filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }
        }
        if(filter == null) return Boolean.FALSE;
        filters = new QFilter[] {
                filter,
                new QFilter("appnum","=","sca"),
                new QFilter("entryentity.isenabled","=",Boolean.TRUE)
        };
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", "org,entryentity.costaccount costaccount," +
                "entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod", filters);
        Long startPeriodId = 0L;
        Set<Long> typeIds = new HashSet<>(16);
        filter = null;
        for(DynamicObject startStdCost  : startStdCosts) {
            // Unlike the sibling methods this keeps the largest start period among rows; a 0 start
            // is replaced by the first row, so start periods 101, 105 and 103 give 105. It is used
            // only for the empty check.
            if(startPeriodId == 0
                    || startPeriodId < startStdCost.getLong("startperiod")) {
                startPeriodId = startStdCost.getLong("startperiod");
            }
            typeIds.add(startStdCost.getLong("periodtype"));
            QFilter f = new QFilter("org","=", startStdCost.getLong("org"));
            f.and("entry.costaccount","=", startStdCost.getLong("costaccount"));
            if(filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }
        }
        // False when no enabled start entry exists or every start period is empty.
        if(typeIds.isEmpty() || CadEmptyUtils.isEmpty(startPeriodId)) return Boolean.FALSE;

        filters = new QFilter[] {
                filter,
                new QFilter("entry.costaccount.enable","=", Boolean.TRUE),
                new QFilter("entry.startperiod","!=", 0L),
                new QFilter("entry.startperiod", "is not null", "null")
        };
        DynamicObject curPeriod = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod as currentperiod", filters);
        // True only when a system control row is found and its current period id is non-empty; a
        // row whose current period is still 0 gives false.
        if(curPeriod == null) return Boolean.FALSE;
        Long currentPeriodId = curPeriod.getLong("currentperiod");
        if(CadEmptyUtils.isEmpty(currentPeriodId)) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * 成本更新 期间切换时，根据当前期间 处理结果
     * @param costTypeId
     * @return
     */
    public static List<Long> getPeriodIdsForOld(Long costTypeId) {
        // Empty list on every failed lookup, so callers cannot tell "nothing configured" from "no
        // periods found".
        List<Long> result = new ArrayList<>(1);
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[] {
                new QFilter("costtype","=",costTypeId),
                new QFilter("bizstatus","=","1"),
                new QFilter("effectdate","<=",date),
                new QFilter("invaliddate",">",date)
        };
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        QFilter filter = null;
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            QFilter f = new QFilter("org","=", costTypeOrg.getLong("calorg"));
            f.and("entryentity.costaccount","=", costTypeOrg.getLong("costaccount"));
            if(filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }
        }
        if(filter == null) return result;
        filters = new QFilter[] {
                filter,
                new QFilter("appnum","=","sca"),
                new QFilter("entryentity.isenabled","=",Boolean.TRUE)
        };
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", "org,entryentity.costaccount costaccount," +
                "entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod", filters);
        Long startPeriodId = 0L;
        Set<Long> typeIds = new HashSet<>(16);
        filter = null;
        for(DynamicObject startStdCost  : startStdCosts) {
            // The last row's start period is kept; it anchors the search when no current period is
            // set, and is compared with the current period below.
            startPeriodId = startStdCost.getLong("startperiod");
            typeIds.add(startStdCost.getLong("periodtype"));
            QFilter f = new QFilter("org","=", startStdCost.getLong("org"));
            f.and("entry.costaccount","=", startStdCost.getLong("costaccount"));
            if(filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }
        }
        if(typeIds.isEmpty() || CadEmptyUtils.isEmpty(startPeriodId)) return result;

        filters = new QFilter[] {
                filter,
                new QFilter("entry.costaccount.enable","=", Boolean.TRUE),
                new QFilter("entry.startperiod","!=", 0L),
                new QFilter("entry.startperiod", "is not null", "null")
        };
        DynamicObject curPeriod = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod as currentperiod", filters);
        if(curPeriod == null) return result;
        Long currentPeriodId = curPeriod.getLong("currentperiod");
        // No current period yet: the period before the start period (if any) goes first, then up
        // to two periods per period type that end after the start date. With start P5 and one type
        // this gives P4, P5, P6.
        if(CadEmptyUtils.isEmpty(currentPeriodId)) {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(startPeriodId);
            if(dates == null || dates.length != 2) return result;
            List<Long> periodIds = new ArrayList<>(3);
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(startPeriodId);
            if(previousPeriod != null) {
                periodIds.add(previousPeriod.getLong("id"));
            }
            // The previous period comes first and only the ids from getPeriodIds are sorted, so
            // the whole list is not fully ordered.
            periodIds.addAll(getPeriodIds(typeIds,dates[0]));
            return periodIds;
        } else {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(currentPeriodId);
            if(dates == null || dates.length != 2) return result;
            List<Long> periodIds = new ArrayList<>(3);
            // The period before the current one is offered only while the current period is still
            // the start period; later on the list starts at the current period.
            if(startPeriodId.equals(currentPeriodId)) {
                DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(currentPeriodId);
                if(previousPeriod != null) {
                    periodIds.add(previousPeriod.getLong("id"));
                }
            }
            // From the current period's start date, up to two periods per type are added: the
            // current one and the next.
            periodIds.addAll(getPeriodIds(typeIds,dates[0]));
            return periodIds;
        }
    }

    /**
     * 根据存货组织，成本账簿获取当前期间以及下一个期间
     * @param orgId
     * @param costAccountId
     * @return  当前期间以及下一个期间
     */
    public static List<Long> getPeriodIds(Long orgId, Long costAccountId) {
        // Same period search for a single org and cost account pair; no start period is needed and
        // the anchor is always the current period's start date.
        List<Long> result = new ArrayList<>(1);
        QFilter[] filters = new QFilter[] {
                new QFilter("org","=",orgId),
                new QFilter("entryentity.costaccount","=", costAccountId),
                new QFilter("appnum","=","sca"),
                new QFilter("entryentity.isenabled","=",Boolean.TRUE)
        };
        DynamicObjectCollection startStdCost = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.calpolicy.periodtype periodtype",filters);
        Set<Long> typeIds = new HashSet<>(16);
        startStdCost.forEach(p -> {
            typeIds.add(p.getLong("periodtype"));
        });
        // Without an enabled start entry there is no period type to search, so the list is empty.
        if(typeIds.isEmpty()) return result;
        // This query filters on org.id, where the cost-type methods filter on org.
        filters = new QFilter[] {
                new QFilter("org.id","=",orgId),
                new QFilter("entry.costaccount","=", costAccountId),
                new QFilter("entry.costaccount.enable","=", Boolean.TRUE),
                new QFilter("entry.startperiod","!=", 0L),
                new QFilter("entry.startperiod", "is not null", "null")
        };
        DynamicObject curPeriod = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod as currentperiod", filters);
        if(curPeriod == null) return result;
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(curPeriod.getLong("currentperiod"));
        // Fewer than two dates means the period could not be resolved, and the result stays empty.
        if(dates == null || dates.length != 2) return result;
        return getPeriodIds(typeIds,dates[0]);
    }

    /**
     * 获取报表查询期间的id范围
     * @param costTypeId
     * @return 查询条件
     */
    public static QFilter getRptPeriodQFilter(Long costTypeId) {
        // Filter on id -1, returned whenever a lookup below comes up empty, instead of a filter
        // that leaves periods unrestricted.
        QFilter result = new QFilter("id", "=", -1L);
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[] {
                new QFilter("costtype","=",costTypeId),
                new QFilter("bizstatus","=","1"),
                new QFilter("effectdate","<=",date),
                new QFilter("invaliddate",">",date)
        };
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        QFilter filter = null;
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            QFilter f = new QFilter("org","=", costTypeOrg.getLong("calorg"));
            f.and("entryentity.costaccount","=", costTypeOrg.getLong("costaccount"));
            if(filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }
        }
        if(filter == null) return result;
        filters = new QFilter[] {
                filter,
                new QFilter("appnum","=","sca"),
                new QFilter("entryentity.isenabled","=",Boolean.TRUE)
        };
        // Sorted by start period ascending with a limit of 1, so only the entry with the earliest
        // start period is used from here on.
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", "org,entryentity.costaccount costaccount," +
                "entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod", filters, "entryentity.startperiod asc", 1);
        if(CadEmptyUtils.isEmpty(startStdCosts)) return result;
        DynamicObject startStd = startStdCosts.get(0);
        Long startPeriodId = startStd.getLong("startperiod");
        filter = null;
        // The system control filter is built from that single entry's org and cost account only.
        QFilter f = new QFilter("org","=", startStd.getLong("org"));
        f.and("entry.costaccount","=", startStd.getLong("costaccount"));
        if(filter == null) {
            filter = f;
        }
        if(CadEmptyUtils.isEmpty(startPeriodId)) return result;
        filters = new QFilter[] {
                filter,
                new QFilter("entry.costaccount.enable","=", Boolean.TRUE),
                new QFilter("entry.startperiod","!=", 0L),
                new QFilter("entry.startperiod", "is not null", "null")
        };
        DynamicObject curPeriod = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod as currentperiod", filters);
        if(curPeriod == null) return result;
        Long currentPeriod = curPeriod.getLong("currentperiod");
        // The period type filter uses "in" with a single value, the earliest entry's period type.
        result = new QFilter("periodtype", "in", startStd.getLong("periodtype"));
        // While the earliest start period is also the current period, the lower id bound is the
        // previous period (or the start period if none). With start = current = P5 and previous
        // P4, the filter is periodtype = T and id >= P4.
        if(startPeriodId.equals(currentPeriod)) {
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(currentPeriod);
            if(previousPeriod != null) {
                result.and("id", ">=", previousPeriod.getLong("id"));
            } else {
                result.and("id", ">=", startStd.getLong("startperiod"));
            }
        } else {
            result.and("id", ">=", startStd.getLong("startperiod"));
        }
        return result;
    }

    /**
     * 获取报表查询期间的id范围
     * @param orgId
     * @param costAccountId
     */
    public static QFilter getRptPeriodQFilter(Long orgId, Long costAccountId) {
        // Same id -1 filter is returned when there is no start entry.
        QFilter result = new QFilter("id", "=", -1L);
        QFilter[] filters = new QFilter[] {
                new QFilter("org","=",orgId),
                new QFilter("entryentity.costaccount","=", costAccountId),
                new QFilter("appnum","=","sca"),
                new QFilter("entryentity.isenabled","=",Boolean.TRUE)
        };
        DynamicObjectCollection startStdCost = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod",
                filters, "entryentity.startperiod asc", 1);
        if(startStdCost.isEmpty()) return result;
        DynamicObject startStd = startStdCost.get(0);
        // Allows the earliest entry's period type, excludes adjusting periods, and sets the lower
        // bound at its start period id; the current period is not consulted.
        result = new QFilter("periodtype", "=", startStd.getLong("periodtype"));
        result.and(new QFilter("isadjustperiod", "=", false));
        result.and("id", ">=", startStd.getLong("startperiod"));
        return result;
    }

    /**
     * 根据期间类型id，从最近的期间开始，每个期间类型最多获取2个期间id
     * @param typeIds
     * @param date
     * @return
     */
    private static List<Long> getPeriodIds(Set<Long> typeIds, Date date) {
        // Only non-adjusting periods of the given types whose end date is strictly after the date,
        // read in ascending end-date order; callers pass a non-empty type set.
        QFilter[] filters = new QFilter[] {
                new QFilter("periodtype","in", typeIds),
                new QFilter("enddate",">", date),
                new QFilter("isadjustperiod", "=", Boolean.FALSE)
        };
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,periodtype", filters, "enddate asc");
        Map<Long,List<Long>> mapTypes = new HashMap<>(16);
        for (DynamicObject period : periods) {
            Long periodType = period.getLong("periodtype");
            // Each type gets its own list in the map, built on first sight of that type.
            List<Long> periodIds = mapTypes.get(periodType);
            if(periodIds == null) {
                periodIds = new ArrayList<>(1);
            }
            // Once a type holds two ids, later periods of that type are skipped. With types A and
            // B and periods A1, A2, A3, B1, B2 the result keeps A1, A2, B1 and B2.
            if(periodIds.size() > 1) continue;
            periodIds.add(period.getLong("id"));
            mapTypes.put(periodType, periodIds);
        }
        List<Long> periodIds = new ArrayList<>(16);
        for(Map.Entry<Long,List<Long>> mapType : mapTypes.entrySet()){
            periodIds.addAll(mapType.getValue());
        }
        // The final list is sorted by numeric id, not by date, and the ids of different types are
        // mixed together.
        periodIds.sort(Comparator.naturalOrder());
        return periodIds;
    }

    /**
     * 判断分录选择是否更新当前层
     * @param srcCostTypeId
     * @param targetCostTypeId
     * @return
     */
    public static Boolean isUpdateCurLevel(Long srcCostTypeId, Long targetCostTypeId) {
        // True when an update bill exists for the same source and target cost types with
        // updatestatus 'N' and iscalccurlevel set.
        QFilter[] filters = new QFilter[]{
                new QFilter("srccosttype","=", srcCostTypeId),
                new QFilter("targetcosttype","=", targetCostTypeId),
                new QFilter("updatestatus","=", 'N'),
                new QFilter("iscalccurlevel","=", Boolean.TRUE)
        };
        return QueryServiceHelper.exists("cad_costupdatenew", filters);
    }

    /**
     * 添加按期间进行向下更新的过滤条件（以便让多天的单据只取期间开始日期当天的）
     * @param filters 过滤条件
     * @param periodtime 待取期间的日期期间
     * @return 新的过滤条件
     */
    public static List<QFilter> getPeriodQFilter(List<QFilter> filters, Date[] periodtime) {
        // All given filters are AND-ed into one condition built on the first filter.
        QFilter allFilters = null;
        for (QFilter f : filters) {
            if(allFilters == null) {
                allFilters = f;
            } else {
                allFilters.and(f);
            }
        }
        // An empty list is returned as is, without any period condition.
        if(allFilters == null) return filters;
        // Rows with zero-length validity, where effectdate equals expdate, are excluded from both
        // branches.
        allFilters.and(QFilter.of("effectdate != expdate", null));
        QFilter filter1 = allFilters.copy();
        QFilter filter2 = allFilters.copy();
        Date startDate = periodtime[0];
        // The end bound comes from DateUtils.getLastSecond applied to the period's end date with
        // -1.
        Date endDate = DateUtils.getLastSecond(periodtime[1],-1);
        // Branch one keeps rows valid at the period start (effectdate <= start < expdate); branch
        // two keeps rows taking effect inside the period. A row that expires exactly at the start
        // fails both, since expdate > start is false.
        filter1.and(new QFilter("effectdate", "<=", startDate).and(new QFilter("expdate", ">",startDate)));
        filter2.and(new QFilter("effectdate", ">=", startDate).and(new QFilter("effectdate","<", endDate)));
        // The caller's list is cleared and refilled with one OR-ed filter, so the returned list is
        // the same object.
        filters.clear();
        filters.add(filter1.or(filter2));
        return filters;
    }

    /**
     * 更新期间保留有效和失效时间都在期间内的
     * @param filters
     * @param periodtime
     * @return
     */
    public static List<QFilter> getPeriodQF(List<QFilter> filters, Date[] periodtime) {
        // Unlike getPeriodQFilter this appends to the caller's list instead of replacing it. It
        // keeps every row whose validity overlaps [start, end]: effectdate <= end and expdate >
        // start. A row valid from the 20th of the previous month to the 5th of this period is
        // kept.
        filters.add(QFilter.of("effectdate != expdate", null));
        Date startDate = periodtime[0];
        Date endDate = periodtime[1];
        QFilter filter1 = new QFilter("effectdate", "<=", endDate).and(new QFilter("expdate", ">",startDate));
        filters.add(filter1);
        return filters;
    }

    /**
     * 收集成本主数据的期间过滤条件
     * @param periodtime 待取期间的日期期间
     * @return 过滤条件
     */
    public static QFilter getPeriodQFilter(Date[] periodtime) {
        // Same two-branch condition as the list version, but with no other filters; rows valid at
        // the period start OR taking effect before the adjusted end date.
        QFilter allFilters = QFilter.of("effectdate != expdate", null);
        QFilter filter1 = allFilters.copy();
        QFilter filter2 = allFilters.copy();
        Date startDate = periodtime[0];
        Date endDate = DateUtils.getLastSecond(periodtime[1],-1);
        filter1.and(new QFilter("effectdate", "<=", startDate).and(new QFilter("expdate", ">",startDate)));
        filter2.and(new QFilter("effectdate", ">=", startDate).and(new QFilter("effectdate","<", endDate)));
        return filter1.or(filter2);
    }

    /**
     * 获取 存货组织与成本账簿对应 对应的 成本更新 是否启用按期成本更新
     * @param orgId 存货组织
     * @param costAccountId 成本账簿
     * @return true：启用
     */
    public static Boolean isUpdateByPeriod(Long orgId, Long costAccountId) {
        // True when a cad_sysparam row exists for this org and cost account on the
        // costaccounttabpage tab of the sca app with isupdatebyperiod set.
        QFilter[] filters = new QFilter[] {
                new QFilter("org","=",orgId),
                new QFilter("costaccount", "=", costAccountId),
                new QFilter("tab", "=", "costaccounttabpage"),
                new QFilter("appnum", "=", "sca"),
                new QFilter("isupdatebyperiod","=",Boolean.TRUE)
        };
        return QueryServiceHelper.exists("cad_sysparam", filters);
    }

    /**
     * 报表查询条件 期间是否为空
     * @param param 查询条件
     * @return true：期间不为空
     */
    public static Boolean isQueryPeriod(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        DynamicObject queryPeriod = filterInfo.getDynamicObject("queryperiod");
        // A missing period or one with id 0 both count as no period chosen.
        if(queryPeriod == null || queryPeriod.getLong("id") == 0) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * 目标成本类型中设置成本类型的 存货组织 对应 成本更新 是否启用按期成本更新
     * @param costTypeId
     * @return true：启用；部分启用时返回提示信息
     */
    public static String getIsUpdateByPeriod(Long costTypeId) {
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[] {
                new QFilter("costtype","=",costTypeId),
                new QFilter("bizstatus","=","1"),
                new QFilter("effectdate","<=",date),
                new QFilter("invaliddate",">",date)
        };
        // Pairs here filter on costaccount directly, matching the cad_sysparam layout, not
        // entryentity.costaccount.
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        QFilter filter = null;
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            QFilter f = new QFilter("org","=", costTypeOrg.getLong("calorg"));
            f.and("costaccount","=", costTypeOrg.getLong("costaccount"));
            if(filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }
        }
        if(filter == null) return Boolean.FALSE.toString();
        filters = new QFilter[] {
                filter,
                new QFilter("tab", "=", "costaccounttabpage"),
                new QFilter("appnum", "=", "sca")
        };
        DynamicObjectCollection sysParam = QueryServiceHelper.query("cad_sysparam", "isupdatebyperiod", filters);
        // Without any parameter row the answer is "false".
        if(sysParam.isEmpty()) return Boolean.FALSE.toString();
        Set<Boolean> isPeriods = new HashSet<>(2);
        sysParam.forEach(p -> {
            isPeriods.add(p.getBoolean("isupdatebyperiod"));
        });
        // The distinct flag values decide the result: {true} gives "true", {true, false} gives the
        // localized warning text, and {false} gives "false".
        if(isPeriods.size() == 1 && isPeriods.contains(Boolean.TRUE)) {
            return Boolean.TRUE.toString();
        } else if(isPeriods.size() == 2) {
            return ResManager.loadKDString("目标成本类型关联了多个账簿，且部分启用按期进行成本更新，部分没有启用按期进行成本更新。",
                    "CostUpdateHelper_2", "macc-cad-common", new Object[0]);
        } else {
            return Boolean.FALSE.toString();
        }
    }

    /**
     * 目标成本类型中设置成本类型的 存货组织 及对应的低层码更新明细页签 是否启用更新全部单据和重算低层码
     * @param costTypeId
     * @return true：启用
     */
    public static Boolean getIsAllUpdate(Long costTypeId) {
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[] {
                new QFilter("costtype","=",costTypeId),
                new QFilter("bizstatus","=","1"),
                new QFilter("effectdate","<=",date),
                new QFilter("invaliddate",">",date)
        };
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        QFilter filter = null;
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            QFilter f = new QFilter("org","=", costTypeOrg.getLong("calorg"));
            f.and("costaccount","=", costTypeOrg.getLong("costaccount"));
            if(filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }
        }
        if(filter == null) return Boolean.FALSE;
        filters = new QFilter[] {
                filter,
                new QFilter("tab", "=", "costaccounttabpage"),
                new QFilter("appnum", "=", "sca")
        };
        // Reads isallupdate from every parameter row of the active org and cost account pairs.
        DynamicObjectCollection sysParam = QueryServiceHelper.query("cad_sysparam", "isallupdate", filters);
        if(sysParam.isEmpty()) return Boolean.FALSE;
        Set<Boolean> isAllUpdates = new HashSet<>(2);
        sysParam.forEach(p -> {
            isAllUpdates.add(p.getBoolean("isallupdate"));
        });
        // True only when every row has isallupdate set; mixed or all-false rows give false.
        return isAllUpdates.size() == 1 && isAllUpdates.contains(Boolean.TRUE);
    }

    /**
     * 获取待更新成本计算key
     * @param updateBill
     * @return <成本计算keyID，层次标识（1：直接更新，2：关联更新）>
     */
    public static Map<Long, String> getRelatedKeyCols(DynamicObject updateBill) {
        // Result map from calc key id to level: "1" for keys picked directly by the bill, "2" for
        // keys reached through shared root nodes. Planned-price keys are held in a second map
        // until the root search is done.
        Map<Long, String> relatedKeyColMap = new HashMap<>(16);
        Map<Long, String> relateCalcPurKeyColMap = new HashMap<>(16);
        DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
        // A bill without entries yields an empty map.
        if(entrys.isEmpty()) return relatedKeyColMap;
        Set<Long> matGrpIds = new HashSet<>(16);
        Map<String, Object> values = new HashMap<>(7);
        // A single entry with a track number switches the root-node search for the whole bill to
        // cad_trackstdcalcresult.
        Boolean isTrackUpdate = Boolean.FALSE;
        for(DynamicObject entry :entrys) {
            Long tracknumber = entry.getLong("tracknumber.id");
            if(!CadEmptyUtils.isEmpty(tracknumber)) {
                isTrackUpdate = true;
            }
            Long matId = entry.getLong("material.id");
            Long matGrpId = entry.getLong("matgrp.id");
            // A material entry is resolved to its calc key from material, version, aux property,
            // project, track number, configured code and lot; the values map is cleared and reused
            // for each entry. A group is used only when no material is set.
            if(!CadEmptyUtils.isEmpty(matId)) {
                values.clear();
                values.put("material", entry.getLong("material.id"));
                values.put("matvers", entry.getLong("matversion.id"));
                values.put("auxproperty", entry.getLong("auxprop.id"));
                values.put("project", entry.getLong("project.id"));
                values.put("tracknumber", entry.getLong("tracknumber.id"));
                values.put("configuredcode", entry.getLong("configuredcode.id"));
                values.put("lot", entry.getString("lot"));
                Long keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), Boolean.FALSE).getId();
                // An entry whose calc key cannot be resolved is logged and skipped.
                if(CadEmptyUtils.isEmpty(keyColId)) {
                    logger.info("更新申请单keycol= {}", keyColId);
                    continue;
                }
                relatedKeyColMap.put(keyColId,"1");
            } else if(!CadEmptyUtils.isEmpty(matGrpId)) {
                matGrpIds.add(matGrpId);
            }
        }
        if(!CadEmptyUtils.isEmpty(matGrpIds)) {
            // Material group entries are expanded to their materials through
            // bd_materialgroupdetail, matching group.masterid.
            QFilter[] filters = new QFilter[] {
                    new QFilter("group.masterid","in", matGrpIds)
            };
            List<Long> materialIds = new ArrayList<>(16);
            DynamicObjectCollection matGroups = QueryServiceHelper.query("bd_materialgroupdetail", "material", filters);
            matGroups.forEach(p -> {materialIds.add(p.getLong("material"));});
            if(!CadEmptyUtils.isEmpty(materialIds)) {
                QFilter filter = new QFilter("costtype","=", updateBill.getLong("srccosttype.id"));
                filter.and("material", "in", materialIds);
                // Calc record 0 is used when the bill has none; only main-data, non-leaf
                // simulation rows of the source cost type are taken.
                filter.and("calcrecord", "=", CadEmptyUtils.isEmpty(updateBill.getLong("calcrecord.id")) ? Long.parseLong("0") : updateBill.getLong("calcrecord.id"));
                filter.and("ismaindata","=",1);
                filter.and("isleaf", "=", "0");
                DynamicObjectCollection calcs = QueryServiceHelper.query("cad_calcsimulationresult", "keycolid", new QFilter[] {filter});
                for(DynamicObject calc :calcs) {
                    relatedKeyColMap.put(calc.getLong("keycolid"),"1");
                }

                // 收集计划价
                filter = new QFilter("costtype","=", updateBill.getLong("srccosttype.id"));
                // Planned-price keys of the same materials go to their own map, so they do not
                // seed the root-node search.
                filter.and("material", "in", materialIds);
                DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_calcpurprices", "keycolid", new QFilter[] {filter});
                for (DynamicObject purPrice : purPrices) {
                    relateCalcPurKeyColMap.put(purPrice.getLong("keycolid"), "1");
                }
            }
            // When groups were given but no key was found, key 1L is added as "1" so the map is
            // not empty; the root search then runs on that key.
            if(CadEmptyUtils.isEmpty(relatedKeyColMap)) {
                relatedKeyColMap.put(1L,"1");
            }
        }
        logger.info(String.format("relatedKeyColMap:%s",relatedKeyColMap));
        // 如果只计算当前层则直接返回
        if(updateBill.getBoolean("iscalccurlevel")) {
            relatedKeyColMap.putAll(relateCalcPurKeyColMap);
            return relatedKeyColMap;
        }
        // 通过根节点找到所有关联的key
        Set<Long> keyColIds = new HashSet<>(16);
        keyColIds.addAll(relatedKeyColMap.keySet());
        DataSet calcData = null;
        QFilter costTypeFilter = new QFilter("costtype","=", updateBill.getLong("srccosttype.id"));
        QFilter entryQFilter = new QFilter("entryentity.entrylevel", "=", 0);
        logger.info("isTrackUpdate:{}",isTrackUpdate);
        // Without track numbers, any simulation row whose own key or an entry sub-key is among the
        // keys supplies a root node. With track numbers, only level-0, main-data, non-leaf rows
        // with no effectdate are searched.
        if(Boolean.FALSE.equals(isTrackUpdate)) {
            QFilter keyColFilter = new QFilter("keycolid", "in", keyColIds);
            keyColFilter.or("entryentity.subkeycolid", "in", keyColIds);
            calcData = QueryServiceHelper.queryDataSet(algoKey, "cad_calcsimulationresult",
                    "rootnode", new QFilter[] {costTypeFilter, keyColFilter}, null);
        } else {
            QFilter keyColFilter = new QFilter("keycolid", "in", keyColIds);
            keyColFilter.and("ismaindata","=",1);
            keyColFilter.and("isleaf", "=", "0");
            keyColFilter.and("effectdate", "is null", null);
            calcData = QueryServiceHelper.queryDataSet(algoKey, "cad_trackstdcalcresult",
                    "rootnode", new QFilter[] {costTypeFilter, entryQFilter, keyColFilter}, null);
        }
        // Distinct root nodes are collected and the DataSet is closed before the next query opens
        // another.
        Set<String> rootnodesIds = new HashSet<>(10);
        Iterator<Row> it = calcData.iterator();
        while (it.hasNext()) {
            rootnodesIds.add(it.next().getString("rootnode"));
        }
        DataSetUtils.colse(calcData);

        // 计划价加上
        relatedKeyColMap.putAll(relateCalcPurKeyColMap);

        // Without any root node the map holds only direct and planned-price keys.
        if(CadEmptyUtils.isEmpty(rootnodesIds)) {
            return relatedKeyColMap;
        }
        QFilter rootNodesIsFilter = new QFilter("rootnode", "in", rootnodesIds);
        DataSet relateDataSet = null;
        // Every row under those roots is read; the track query selects a constant 0 as
        // subkeycolid, which the empty check below drops, so only keycolid is used.
        if(Boolean.FALSE.equals(isTrackUpdate)) {
            relateDataSet = QueryServiceHelper.queryDataSet(algoKey, "cad_calcsimulationresult",
                    "keycolid,entryentity.subkeycolid subkeycolid", new QFilter[] {costTypeFilter, rootNodesIsFilter}, null);
        } else {
            relateDataSet = QueryServiceHelper.queryDataSet(algoKey, "cad_trackstdcalcresult",
                    "keycolid,0L subkeycolid", new QFilter[] {costTypeFilter, rootNodesIsFilter, entryQFilter}, null);
        }
        it = relateDataSet.iterator();
        while(it.hasNext()) {
            Row row = it.next();
            Long keyColId = row.getLong("keycolid");
            // Keys already in the map keep their level and empty ids are skipped. If the bill
            // selects key 10 and its root holds key 20 with sub-key 30, the map becomes {10:"1",
            // 20:"2", 30:"2"}.
            if(!relatedKeyColMap.containsKey(keyColId) && !CadEmptyUtils.isEmpty(keyColId)) {
                relatedKeyColMap.put(keyColId, "2");
            }
            Long subKeyColId = row.getLong("subkeycolid");
            if(!relatedKeyColMap.containsKey(subKeyColId) && !CadEmptyUtils.isEmpty(subKeyColId)) {
                relatedKeyColMap.put(subKeyColId, "2");
            }
        }
        DataSetUtils.colse(relateDataSet);
        logger.info(String.format("relatedKeyColMap：%s",relatedKeyColMap));
        return relatedKeyColMap;
    }

    /**
     * 获取 更新成本类型对应的成本更新信息（单据号，单据id）
     * @param tarCostTypeIds 更新成本类型
     * @return <单据号，单据id>
     */
    public static Map<String, Long> getUpdateIds(Set<Long> tarCostTypeIds) {
        Map<String, Long> result = new HashMap<>(16);
        // An empty or null set returns an empty map without querying.
        if(CadEmptyUtils.isEmpty(tarCostTypeIds)) return result;
        // A bill matches when the cost type is its main target or one of its attached target cost
        // types, and only bills with updatestatus "Y" count.
        QFilter costTypeFilter = new QFilter("targetcosttype","in", tarCostTypeIds);
        costTypeFilter.or(new QFilter("attachtargetcosttype.fbasedataid", "in", tarCostTypeIds));
        QFilter[] filters = new QFilter[] {
                costTypeFilter,
                new QFilter("updatestatus","=","Y")
        };
        DataSet updateNewDataSet = QueryServiceHelper.queryDataSet("CostUpdateHelper.getUpdateNumbers.updateNew",
                "cad_costupdatenew", "id updateid, updatebillid establishedid", filters, null);
        if(updateNewDataSet.isEmpty()) {
            DataSetUtils.colse(updateNewDataSet);
            return result;
        }
        // Established ids are read from a copy, so the original DataSet is still open for the join
        // below.
        DataSet establishedDataSet = updateNewDataSet.copy();
        List<Long> establishedIds = new ArrayList<>(16);
        Iterator<Row> it = establishedDataSet.iterator();
        while (it.hasNext()) {
            establishedIds.add(it.next().getLong("establishedid"));
        }
        DataSetUtils.colse(establishedDataSet);
        filters = new QFilter[] {
                new QFilter("id", "in", establishedIds)
        };
        // Looks up the established bills referenced by the update bills to get their bill numbers.
        establishedDataSet = QueryServiceHelper.queryDataSet("CostUpdateHelper.getUpdateNumbers.updateEtablished",
                "cad_costupdateestablished", "id,billno establishedno", filters, null);
        if(establishedDataSet.isEmpty()) {
            DataSetUtils.colse(establishedDataSet);
            DataSetUtils.colse(updateNewDataSet);
            return result;
        }
        // Left join on establishedid = id; rows without a number or update id are skipped. If two
        // update bills point to the same established bill, the later row overwrites the earlier
        // one in the map.
        DataSet data = updateNewDataSet.leftJoin(establishedDataSet).on("establishedid", "id")
                .select(new String[] {"updateid", "establishedno"}).finish();
        it = data.iterator();
        String establishedNo;
        Long updateId;
        while (it.hasNext()) {
            Row row = it.next();
            establishedNo = row.getString("establishedno");
            updateId = row.getLong("updateid");
            if(CadEmptyUtils.isEmpty(establishedNo) || CadEmptyUtils.isEmpty(updateId)) continue;
            result.put(establishedNo, updateId);
        }
        // All three DataSets are closed before returning.
        DataSetUtils.colse(data);
        DataSetUtils.colse(establishedDataSet);
        DataSetUtils.colse(updateNewDataSet);
        return result;
    }

    /**
     * @Description 根据成本更新id获取报表超链接参数
     * @Return
     */
    public static ReportShowParameter getReportShowParameter(String key, Long updateBillId) {
        // Builds report parameters for the hyperlink key; for storage and product reports it
        // returns null when there is no active org row or no period for the update time. An
        // unknown key yields a parameter with no form id.
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String selectFields = "id,targetcosttype,updatetime";
        QFilter[] filters = new QFilter[] {
                new QFilter("id", "=", updateBillId)
        };
        DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew",
                selectFields, filters);
        // The target cost type and update time come from the update bill and drive the org and
        // period lookups below.
        Long tarCostTypeId = updateBill.getLong("targetcosttype");
        DynamicObject costTypeOrg = getCostTypeOrgInfo(tarCostTypeId);
        DynamicObject period;
        switch (key) {
            case "costinforpt":
                showParameter.setFormId("cad_costinforpt");
                CostInfoRptParam costParam = new CostInfoRptParam();
                costParam.setTargetCostTypeIds(Collections.singletonList(tarCostTypeId));
                // The cost report needs no org; it receives the target cost type, the
                // established-number map from getUpdateIds and this bill's id.
                costParam.setUpdateIds(getUpdateIds(Collections.singleton(tarCostTypeId)));
                costParam.setUpdateBillIds(Lists.newArrayList(updateBillId));
                showParameter.setCustomParam(CostInfoRptParam.class.getName(),
                        SerializationUtils.toJsonString(costParam));
                break;
            case "storageinforpt":
                showParameter.setFormId("cad_storageinforpt");
                if(costTypeOrg == null) return null;
                StorageInfoRptParam storageParam = new StorageInfoRptParam();
                storageParam.setOrgId(costTypeOrg.getLong("calorg"));
                storageParam.setCostAccountId(costTypeOrg.getLong("costaccount"));
                // The period containing the bill's update time is used as both start and end
                // period.
                period = PeriodHelper.getPeriodByDate(updateBill.getDate("updatetime"), costTypeOrg.getLong("costaccount"));
                if(period == null) return null;
                storageParam.setStartPeriodId(period.getLong("id"));
                storageParam.setEndPeriodId(period.getLong("id"));
                storageParam.setUpdateBillIds(Lists.newArrayList(updateBill.getLong("id")));
                showParameter.setCustomParam(StorageInfoRptParam.class.getName(),
                        SerializationUtils.toJsonString(storageParam));
                break;
            case "productinforpt":
                showParameter.setFormId("cad_productinforpt");
                if(costTypeOrg == null) return null;
                ProductInfoRptParam productParam = new ProductInfoRptParam();
                productParam.setOrgId(costTypeOrg.getLong("calorg"));
                productParam.setCostAccountId(costTypeOrg.getLong("costaccount"));
                // Same single-period range as the storage report, taken from the update time and
                // the org's cost account.
                period = PeriodHelper.getPeriodByDate(updateBill.getDate("updatetime"), costTypeOrg.getLong("costaccount"));
                if(period == null) return null;
                productParam.setStartPeriodId(period.getLong("id"));
                productParam.setEndPeriodId(period.getLong("id"));
                productParam.setUpdateBillIds(Lists.newArrayList(updateBillId));
                showParameter.setCustomParam(ProductInfoRptParam.class.getName(),
                        SerializationUtils.toJsonString(productParam));
                break;
            default:
                break;
        }

        // Every key, including an unknown one, gets the HyperLink source marker and hasRight set.
        showParameter.setCustomParam("source", "HyperLink");
        showParameter.setHasRight(true);
        return showParameter;
    }

    /**
     * 根据目标成本类型获取核算组织 和成本账簿
     * @param tarCostTypeId
     * @return
     */
    private static DynamicObject getCostTypeOrgInfo(Long tarCostTypeId) {
        // Same active-window lookup as elsewhere; queryOne returns one row even when several orgs
        // match.
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[] {
                new QFilter("costtype","=",tarCostTypeId),
                new QFilter("bizstatus","=","1"),
                new QFilter("effectdate","<=",date),
                new QFilter("invaliddate",">",date)
        };
        return QueryServiceHelper.queryOne("cal_bd_costtypeorg", "calorg,costaccount", filters);
    }

    /**
     * 通过id查询编码
     * @param entityName
     * @param ids
     * @return
     */
    public static List<String> getNumberByIds(String entityName, List<Long> ids) {
        QFilter[] filters = new QFilter[] {
                new QFilter("id","in", ids)
        };
        // Numbers come back in query order, not in the order of ids, and ids with no row are
        // simply missing, so the list can be shorter.
        DynamicObjectCollection tracks = QueryServiceHelper.query(entityName,"number",  filters);
        List<String> numbers = new ArrayList<>(tracks.size());
        tracks.forEach(p -> {numbers.add(p.getString("number"));});
        return numbers;
    }

    /**
     * 数据量是否大于参数表（T_IM_INVDBPARAM）设置的最大量
     * @param establishedId
     * @return true：大于
     */
    public static boolean isEnabledUpdate(Long establishedId) {
        String algoKey = "kd.macc.cad.common.helper.CostUpdateHelper.isEnableUpdate";
        // Row limit from the scm parameter costupdate_maxsize, 200000 when not set.
        int maxSize = CadBgParamUtils.getScmParamForInt("costupdate_maxsize", 200000);
        int size = 0;
        // Counts the rows of T_CAD_COSTUPESTBISH_COST for this established bill through the cal
        // route.
        String sql = "SELECT COUNT(1) FSIZE FROM T_CAD_COSTUPESTBISH_COST WHERE FID = " + establishedId;
        DataSet sizeData = DB.queryDataSet(algoKey, new DBRoute("cal"), sql);
        Iterator<Row> it = sizeData.iterator();
        // With no result row the count stays 0.
        if(it.hasNext()) size = Integer.parseInt(it.next().get("FSIZE").toString());
        DataSetUtils.colse(sizeData);
        logger.info(String.format("T_IM_INVDBPARAM表设置的最大量为%s，当前“成本更新”页签数据量为%s", maxSize, size));
        // True only when the count is strictly above the limit: with the default, 200000 rows give
        // false and 200001 give true.
        return maxSize < size;
    }

    /**
     * 根据基础资料id 返回其中存在批号、配置号、跟踪号或项目的数据的字段值
     */
    public static String isUpdateByKeyCol(String entityName, List<Long> ids, String field) {
        // Keeps ids whose row has a lot other than a single space, or a positive configured code,
        // track number or project.
        QFilter[] filters = new QFilter[] {
                new QFilter("id","in", ids),
                new QFilter("lot","!=", " ")
                        .or(new QFilter("configuredcode",">", 0L)
                                .or(new QFilter("tracknumber",">", 0L)
                                        .or(new QFilter("project",">", 0L))))
        };
        DynamicObjectCollection datas = QueryServiceHelper.query(entityName, field,  filters);
        // Null, not an empty string, when no row qualifies.
        if(datas.isEmpty()) return null;
        StringBuilder sg = new StringBuilder();
        for (DynamicObject data : datas) {
            // Each value gets a leading "、" and substring(1) drops the first one, so values A and
            // B give "A、B".
            sg.append("、");
            sg.append(data.getString(field));
        }
        return sg.substring(1);
    }

    /**
     * 是否有更新成本权限
     */
    public static boolean hasUpdatePerm(String entityName) {
        // Checks the current request user against the sca app, the given entity and a fixed
        // permission item id.
        Long userId = RequestContext.get().getCurrUserId();
        String appId = "sca";
        String permItemId = "0+QWS0TKCRIL";
        return PermissionServiceHelper.checkPermission(userId, appId, entityName, permItemId);
    }
}
