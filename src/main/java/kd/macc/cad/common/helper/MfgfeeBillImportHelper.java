package kd.macc.cad.common.helper;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReportDetail;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.dto.MfgFeeReportConfig;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.cad.common.enums.SrcBillEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Imports manufacturing fee collect bills from GL and AP import schemes and from the
 * cost collect configuration, and records the outcome in the collect report.
 */
public class MfgfeeBillImportHelper {

    /**
     * Prefix for the algo query key used by queryApData, so its DataSet queries carry this class's
     * canonical name.
     */
    private static final String ALGO_KEY_CLASS_NAME  = MfgfeeBillImportHelper.class.getCanonicalName();

    private static final Log logger                  = LogFactory.getLog(MfgfeeBillImportHelper.class);

    private static final int idCapacity              = 1300;

    /**
     * Value matched against srcbizsys.number in getImpSchIdCollec to select voucher-based import
     * schemes.
     */
    private static final String GL                   = "gl";

    /**
     * Value matched against srcbizsys.number in getImpSchIdCollec to select payable-based import
     * schemes.
     */
    private static final String AP                   = "ap";

    /**
     * Upper row count per generated AP bill; billBuild splits larger groups with Lists.partition,
     * so 200 rows in one group become bills built from 85, 85 and 30 rows.
     */
    private static final Integer                    BATCH_SIZE                 = 85;

    /**
     * Field list for loading full AP import schemes; buildGlBills loads the same fields through an
     * inline string.
     */
    private static final String FEEIMPSCH_FILEDS = "id,billno,org,costaccount,manuorg,srcbizsys,accountbook,groupfield,srcfield,srcbill,accountview,accountviews,assgrp,assgrpcondition,entryentity.costcentertype,costcenter,expenseitemtype,expenseitem,amount,productgroup";

    /**
     * Runs the whole collection for one org and returns an ExecuteResult carrying notifications,
     * the success count and the report id. paramMap must already map each cost account id (as a
     * string) to its current period id and may hold "appnum", "operation" ("check" builds without
     * saving) and a prepared "report".
     */
    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountSet, List<Object> costCenterIdList, Map<String, Object> paramMap, String progressId) {
        // A caller-supplied report is reused so several runs can log into one report; otherwise a
        // new one gets a fresh global id and is put back under "report", where buildApBills and
        // buildGlBills read it.
        Object paramReport = paramMap.get("report");
        MfgFeeImportReport report = null;
        if (paramReport == null) {
            report = new MfgFeeImportReport();
            report.setId(DB.genGlobalLongId());
            report.setCreateTime(new Date());
            paramMap.put("report", report);
        }
        else {
            report = (MfgFeeImportReport) paramReport;
        }
        // Step 1 of 8; the two-argument-plus-report overload also writes progress and elapsed
        // seconds into the report row.
        refreshProgress(ResManager.loadKDString("制造费用归集开始", "MfgfeeBillImportHelper_44", "macc-cad-common", new Object[0]), 1, 8, false, progressId,
                report.getId());
        ExecuteResult result = new ExecuteResult();
        try {
            // The report row is saved before any other work because setReportPressAndDur updates
            // it by id and the finally block reloads it with loadSingle.
            SaveServiceHelper.save(new DynamicObject[] { report.transfer2Dynamic() });
            // Must run before any bill is built: createSaveBill and setFillEntity read
            // "centerManuMap" to choose or check the production organization.
            buildCostCenterManuOrgMap(orgId, paramMap);
            report.logReportDetail(ResManager.loadKDString("查询来源总账的引入方案", "MfgfeeBillImportHelper_11", "macc-cad-common", new Object[0]));
            refreshProgress(ResManager.loadKDString("查询来源总账的引入方案", "MfgfeeBillImportHelper_11", "macc-cad-common", new Object[0]), 2, 8, false,
                    progressId, report.getId());
            // GL schemes are queried first but built after the AP bills; both lists come back
            // ordered by level ascending.
            DynamicObjectCollection glCollect = getImpSchIdCollec(orgId, costAccountSet, paramMap, GL);
            // Records each scheme's cost account, period, account book and source bill in the
            // report's config set.
            addToConfig(glCollect, paramMap, report);
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("查询到来源“总账”的导入方案%s条数据。", "MfgfeeBillImportHelper_12", "macc-cad-common", new Object[0]), (glCollect == null ? 0 : glCollect.size())));
            report.logReportDetail(ResManager.loadKDString("查询来源“应付”的导入方案。", "MfgfeeBillImportHelper_13", "macc-cad-common", new Object[0]));
            refreshProgress(ResManager.loadKDString("查询来源“应付”的导入方案。", "MfgfeeBillImportHelper_13", "macc-cad-common", new Object[0]), 3, 8, false,
                    progressId, report.getId());
            DynamicObjectCollection apCollect = getImpSchIdCollec(orgId, costAccountSet, paramMap, AP);
            addToConfig(apCollect, paramMap, report);
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("查询到来源“应付”的导入方案%s条数据。", "MfgfeeBillImportHelper_14", "macc-cad-common", new Object[0]), (apCollect == null ? 0 : apCollect.size())));
            // addCurrency and addCurrentPeriodLastDate fill "currency<costAccountId>",
            // "period@<periodId>" and the date range keyed by period id; queryApData,
            // getBeforeBusAmount, createSaveBill and setFillEntity all read these keys, so both
            // calls must precede the bill builders.
            addCurrency(paramMap, costAccountSet);
            addCurrentPeriodLastDate(paramMap, costAccountSet);
            // A single timestamp shared as createtime and modifytime of every bill built in this
            // run.
            paramMap.put("currDate", new Date());
            // Collects AP bills first and GL bills after; this list is what gets numbered and
            // saved, or returned as "checkResult" in check mode.
            List<DynamicObject> saveBillList = new ArrayList<>(100);
            refreshProgress(ResManager.loadKDString("处理应付引入", "MfgfeeBillImportHelper_45", "macc-cad-common", new Object[0]), 4, 8, false, progressId,
                    report.getId());
            // The whole AP branch runs only when at least one AP scheme was found.
            if (!CadEmptyUtils.isEmpty(apCollect)) {
                report.logReportDetail(ResManager.loadKDString("查询“应付系统”的初始化币种。", "MfgfeeBillImportHelper_15", "macc-cad-common", new Object[0]));
                // The org's AP initialization record supplies the payable standard currency used
                // for the rate decision below.
                QFilter qFilter = new QFilter("isfinishinit", "=", true).and("org", "=", orgId);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("ap_init", "standardcurrency.id as currency", new QFilter[] { qFilter });
                // Without an AP initialization the run stops with a failure entry; the return
                // below still passes through the finally block, so mutexes are released and the
                // report is saved.
                if (dynamicObject == null) {
                    result.setFalseNotification(ResManager.loadKDString("应付主币种未初始化，请检查配置。", "MfgfeeBillImportHelper_1", "macc-cad-common",
                     new Object[0]));
                    CollectReportDetail currentEntry = report.getCurrentEntry();
                    currentEntry.setStatus(CollectStatus.FAILURE.getKey());
                    logger.warn("应付主币种未初始化!,核算组织ID ==>{}", orgId);
                    report.logTipMarkError(
                            ResManager.loadKDString("应付“主币种”未初始化，请检查配置。", "MfgfeeBillImportHelper_16", "macc-cad-common", new Object[0]),
                            "test");
                    return result;
                }
                report.logCheckDesc(ResManager.loadKDString("初始化币种查询成功。", "MfgfeeBillImportHelper_17", "macc-cad-common", new Object[0]));
                QFilter impIdQFilter = new QFilter("id", "in", toArrIds(apCollect));
                // Reloads the AP schemes with all fields needed later, keeping the level-ascending
                // order so lower levels are processed first.
                DynamicObject[] mfgApFeeImpSachs = BusinessDataServiceHelper.load("sca_mfgfeeimpsch", FEEIMPSCH_FILEDS,
                        impIdQFilter.toArray(), "level asc");
                // Flags a scheme with "<schemeId>@rate" when its cost account's currency differs
                // from the AP standard currency; createSaveBill and getBeforeBusAmount then
                // convert each amount through an exchange rate instead of summing it as is.
                for (DynamicObject feeImpSach : mfgApFeeImpSachs) {
                    Long costAccountId = feeImpSach.getLong("costaccount.id");
                    Long feeCurrency = (Long) paramMap.get("currency" + costAccountId);
                    Long initCurrency = dynamicObject.getLong("currency");
                    if (feeCurrency.longValue() != initCurrency.longValue()) {
                        long id = feeImpSach.getLong("id");
                        paramMap.put(id + "@rate", true);
                        logger.info("应付单ID ==>{}对应的币种与应付主币种不一致", id);
                    }
                }
                // Outside check mode, every current-period AP_BUS and AP_FI bill for the org, cost
                // accounts and appnum is removed so the bills built below replace them rather than
                // add to them.
                if (paramMap.get("operation") == null || !"check".equals(paramMap.get("operation"))) {
                    report.logReportDetail(ResManager.loadKDString("删除暂估及财务应付本期单据", "MfgfeeBillImportHelper_18", "macc-cad-common", new Object[0]));
                    int delNum = deleteApBill(orgId, costAccountSet, paramMap.get("appnum"), paramMap);
                    report.logCheckDesc(String.format(
                            ResManager.loadKDString("删除暂估及财务应付本期单据%s条。", "MfgfeeBillImportHelper_19", "macc-cad-common", new Object[0]), delNum));
                }
                // Adds the merged AP bills built for every AP scheme.
                saveBillList.addAll(buildApBills(orgId, costAccountSet, costCenterIdList, mfgApFeeImpSachs, paramMap));
            }
            
            refreshProgress(ResManager.loadKDString("处理凭证引入", "MfgfeeBillImportHelper_46", "macc-cad-common", new Object[0]), 5, 8, false, progressId,
                    report.getId());
            // GL bills are built only when GL schemes exist; buildGlBills may delete stale voucher
            // bills and record their count under "deleteMfgBillIds".
            if (!CadEmptyUtils.isEmpty(glCollect)) {
                saveBillList.addAll(buildGlBills(orgId, costAccountSet, costCenterIdList, glCollect, paramMap));
            }
            // Same check-mode test as above; in check mode nothing is saved and the remote service
            // is not called.
            boolean isCheck = (paramMap.get("operation") != null && "check".equals(paramMap.get("operation")));
            int successQty = 0;
            String isCollConfig = "";
            refreshProgress(ResManager.loadKDString("处理成本归集配置方案引入", "MfgfeeBillImportHelper_47", "macc-cad-common", new Object[0]), 6, 8, false,
                    progressId, report.getId());
            int deleteMfgBillSize = 0;
            boolean diffError = false;
            String diffErrorTip = "";
            // The non-check path saves the built bills and then calls the remote config-based
            // collection service.
            if (!isCheck) {
                if (!CadEmptyUtils.isEmpty(saveBillList)) {
                    // Bill numbers are assigned by the code rule for cad_mfgfeebill before saving,
                    // since the bills are still new objects.
                    CodeRuleServiceHelper.injectNumbers("cad_mfgfeebill", saveBillList);
                    report.logReportDetail(ResManager.loadKDString("保存引入方案创建的归集单", "MfgfeeBillImportHelper_61", "macc-cad-common", new Object[0]));
                    refreshProgress(
                            ResManager.loadKDString("保存导入的归集单。", "MfgfeeBillImportHelper_23", "macc-cad-common", new Object[0]), 7, 8,
                            false, progressId, report.getId());
                    SaveServiceHelper.save(saveBillList.toArray(new DynamicObject[0]));
                    report.logCheckDesc(String.format(ResManager.loadKDString("%s张归集单保存成功。", "MfgfeeBillImportHelper_24", "macc-cad-common", new Object[0]),
                            saveBillList.size()));
                }
                // Cost center ids arrive as Objects; going through toString lets the list hold
                // Long, String or other numeric types before handing Long values to the service.
                List<Long> importCostCenterIds = new ArrayList<>();
                costCenterIdList.forEach(costCenterId -> {
                    importCostCenterIds.add(Long.parseLong(costCenterId.toString()));
                });
                // The report travels to the remote service inside paramMap under "collectReport"
                // so the service can log into the same report.
                paramMap.put("collectReport", report);
                // The service answers with a string map; keys read below are successQty,
                // deleteQty, isCollConfig, type and msg, each possibly absent.
                Map<String, String> resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "mfgFeeService",
                        "importMfgBills", new Object[] { orgId, costAccountSet, importCostCenterIds, "cad_mfgfeebill", paramMap });
                successQty = StringUtils.isEmpty((String) resultInfo.get("successQty")) ? 0 : Integer.parseInt((String) resultInfo.get("successQty"));
                deleteMfgBillSize = StringUtils.isEmpty((String) resultInfo.get("deleteQty")) ? 0
                        : Integer.parseInt((String) resultInfo.get("deleteQty"));
                // An empty isCollConfig becomes a blank, which is not "false", so it counts as a
                // configuration being present in the branch test below.
                isCollConfig = StringUtils.isEmpty((String) resultInfo.get("isCollConfig")) ? " " : String.valueOf(resultInfo.get("isCollConfig"));
                // A type of "confirm" marks a difference that the caller must confirm; it takes
                // precedence over every other outcome.
                diffError = resultInfo.get("type") != null && resultInfo.get("type").equals("confirm");
                diffErrorTip = resultInfo.get("msg") == null ? "" : String.valueOf(resultInfo.get("msg"));
                report.logReportDetail(ResManager.loadKDString("调用成本归集配置方案归集制造费用完成", "MfgfeeBillImportHelper_62", "macc-cad-common", new Object[0]));
                report.logCheckDesc(String.format(ResManager.loadKDString("成本归集配置方案归集【%s】条数据", "MfgfeeBillImportHelper_63", "macc-cad-common", new Object[0]), successQty));
            }
            // Difference error: the result fails and carries the service message under the
            // "confirm" key for the caller to show.
            if (diffError) {
                result.setSuccess(false);
                Map<String, String> falseInfo = new HashMap<>(2);
                falseInfo.put("confirm", diffErrorTip);
                result.setFalseInfo(falseInfo);
            }
            else if ((!CadEmptyUtils.isEmpty(glCollect)) || (!CadEmptyUtils.isEmpty(apCollect)) || successQty != 0 || !"false".equals(isCollConfig)) {
                // buildGlBills stores the number of GL bills it deleted (an int, not the ids); it
                // is added to the service's delete count.
                if (paramMap.get("deleteMfgBillIds") != null) {
                  deleteMfgBillSize += (int) paramMap.get("deleteMfgBillIds");
                }
                // Check mode ends here, returning the unsaved bills through "checkResult" in
                // paramMap.
                if (isCheck) {
                    paramMap.put("checkResult", saveBillList);
                    return result;
                }
                // Both keys are present only after AP rows were processed: "noCostObjectPom" is
                // added by createSaveBill for linked orders that have no cost object, and
                // "mftOrderInfoMap" by queryCostObject.
                if ((paramMap.get("noCostObjectPom") != null && paramMap.get("mftOrderInfoMap") != null)) {
                    Set<Long> noCostObjectPomSet = (Set<Long>) paramMap.get("noCostObjectPom");
                    Map<Long, String> mftOrderInfoMap = (Map<Long, String>) paramMap.get("mftOrderInfoMap");
                    StringBuilder sb = new StringBuilder();
                    // Each entry in mftOrderInfoMap is "orderNumber@seq"; the values are joined
                    // with a full-width comma, and the trailing one is cut off below, so ids A and
                    // B give "A，B".
                    for (Long pomId : noCostObjectPomSet) {
                        String pomInfo = mftOrderInfoMap.get(pomId);
                        if (!CadEmptyUtils.isEmpty(pomInfo)) sb.append(pomInfo).append("，");
                    }
                    String tipMsg = CadEmptyUtils.isEmpty(sb.toString()) ? "" : sb.substring(0, sb.length() - 1);
                    // With deletions the message reports both the deleted count and the unlinked
                    // orders; otherwise only the orders.
                    if (deleteMfgBillSize > 0) {
                        report.logTipMarkError(ResManager.loadKDString("错误信息", "MfgfeeBillImportHelper_49", "macc-cad-common", new Object[0]), 
                                String.format(ResManager.loadKDString(
                                        "数据导入完毕：删除%1$s条凭证不存在的数据；委外工单“%2$s”未生成成本核算对象，请检查是否需要生成成本核算对象。",
                                        "MfgfeeBillImportHelper_50", "macc-cad-common", new Object[0]), deleteMfgBillSize, tipMsg));
                        result.setFalseNotification(String.format(ResManager.loadKDString(
                                "数据导入完毕：删除%1$s条凭证不存在的数据；委外工单“%2$s”未生成成本核算对象，请检查是否需要生成成本核算对象。", "MfgfeeBillImportHelper_50",
                                "macc-cad-common", new Object[0]), deleteMfgBillSize, tipMsg));
                    } else {
                        report.logTipMarkError(ResManager.loadKDString("错误信息", "MfgfeeBillImportHelper_49", "macc-cad-common", new Object[0]),
                                String.format(ResManager.loadKDString(
                                        "数据导入完毕，委外工单“%s”未生成成本核算对象，请检查是否需要生成成本核算对象。",
                                        "MfgfeeBillImportHelper_10", "macc-cad-common", new Object[0]), tipMsg));
                        result.setFalseNotification(String.format(ResManager.loadKDString(
                                "数据导入完毕，委外工单“%s”未生成成本核算对象，请检查是否需要生成成本核算对象。",
                                "MfgfeeBillImportHelper_10", "macc-cad-common", new Object[0]), tipMsg));
                    }
                } else {
                    // Nothing saved, nothing imported by the service and nothing deleted: a
                    // failure notice lists the things to check, and the four "\n" arguments fill
                    // its %1$s to %4$s placeholders as line breaks.
                    if (CadEmptyUtils.isEmpty(saveBillList) && successQty == 0 && deleteMfgBillSize == 0) {
                        result.setFalseNotification(
                                String.format(
                                        ResManager.loadKDString(
                                                "没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。",
                                                "MfgfeeBillImportHelper_8", "macc-cad-common", new Object[0]),
                                        "\n", "\n", "\n", "\n"));
                    } else if (deleteMfgBillSize > 0) {
                        // Count reported is saved AP and GL bills plus the service's success
                        // count, e.g. 3 saved and 5 imported gives 8.
                        result.setSuccessNotificatio(String.format(ResManager.loadKDString("成功导入%1$s条数据，并删除%2$s条凭证不存在的数据。",
                                "MfgfeeBillImportHelper_51", "macc-cad-common", new Object[0]), saveBillList.size() + successQty, deleteMfgBillSize));
                    } else {
                        result.setSuccessNotificatio(String.format(
                                ResManager.loadKDString("成功导入%s条数据。", "MfgfeeBillImportHelper_9", "macc-cad-common", new Object[0]),
                                saveBillList.size() + successQty));
                    }
                }
                // The success quantity is set even when the notification above is a failure, so it
                // can be 0.
                result.setSuccessQty(saveBillList.size() + successQty);
            }
            else {
                // No scheme of either source and no configuration: logged as a tip in the report
                // and returned as a failure.
                report.logTip(ResManager.loadKDString("没有已审核的实际费用引入方案或无可用的成本归集配置单。 ", "MfgfeeBillImportHelper_22", "macc-cad-common", new Object[0]),
                        ResManager.loadKDString("没有已审核的实际费用引入方案或无可用的成本归集配置单。 ", "MfgfeeBillImportHelper_22", "macc-cad-common", new Object[0]));
                result.setFalseNotification(ResManager.loadKDString("没有已审核的实际费用引入方案或无可用的成本归集配置单。 ", "MfgfeeBillImportHelper_22",
                        "macc-cad-common", new Object[0]));
            }
        } catch (Exception e) {
            // Any exception in the run is caught here; the report keeps the stack through logError
            // and the caller only gets a pointer to the report.
            logger.error("制造费用归集报错{}", e.getMessage());
            String errorMsg = ResManager.loadKDString("内部系统错误", "MfgfeeBillImportHelper_52", "macc-cad-common", new Object[0]);
            report.logError(e, errorMsg);
            result.setFalseNotification(ResManager.loadKDString("归集存在异常，请查看归集报告。","MfgfeeBillImportHelper_53","macc-cad-common", new Object[0]));
        } finally {
            // Releases one exclusive mutex per cost account, keyed "<costAccountId>mfgFeeImport",
            // on every exit path including the early returns.
            for (Long costAccountId : costAccountSet) {
                SimpleMutexHelper.releaseXMutex("mfgFeeImport", costAccountId + "mfgFeeImport");
            }
            // Reloads the persisted report and copies the in-memory error into it before saving,
            // so error text and details written by transfer2Dynamic reach the database together.
            if (report != null && !CadEmptyUtils.isEmpty(report.getId())) {
               DynamicObject mfgFeeReport = BusinessDataServiceHelper.loadSingle(report.getId(), "cad_mfgfee_report");
               mfgFeeReport.set("error", report.getError());
               SaveServiceHelper.save(new DynamicObject[] {report.transfer2Dynamic(mfgFeeReport)});
                if (!CadEmptyUtils.isEmpty(report.getId())) {
                    result.setReportId(report.getId());
                }
            }
            // nowComplete -1 makes refreshProgress copy the stored total into complete, which
            // reports the run as finished.
            refreshProgress(
                    ResManager.loadKDString("操作完成，归集结束。", "MfgfeeBillImportHelper_54", "macc-cad-common", new Object[0]), -1, 0, false,
                    progressId, report.getId());
        }
        return result;
    }





    // 刷新进度
    protected static void refreshProgress(String opContent, int nowComplete, int total,
                                          Boolean isAddNum, String progressId) {
        // No progress record for this id means no progress tracking; the call returns without
        // doing anything.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        // With isAddNum, nowComplete is an increment to the stored count; without it, nowComplete
        // is the absolute step number.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // The total is replaced only when a non-empty value is given, so callers can keep the
        // stored total.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步",
                "MfgfeeBillImportHelper_55", "macc-cad-common", new Object[0]));
        // Duration is reset on every call; elapsed time is tracked separately in the report row.
        paramDto.setDurationTimes(0);
        // -1 is the finishing sentinel: complete becomes the total, so with total 8 getProgress
        // returns 100.
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }

    /**
     * 刷新进度，并回写报告的进度和耗时
     * @param opContent
     * @param nowComplete
     * @param total
     * @param isAddNum
     * @param progressId
     * @param reportid
     */
    protected static void refreshProgress(String opContent, int nowComplete, int total,
                                          Boolean isAddNum, String progressId, Long reportid) {
        // Same update as the other overload; afterwards the report row gets the percentage and
        // elapsed seconds.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步",
                "MfgfeeBillImportHelper_55", "macc-cad-common", new Object[0]));
        paramDto.setDurationTimes(0);
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
        // Writes progress to the report row after the progress record is stored, so getProgress
        // reads the values just set.
        setReportPressAndDur(progressId, reportid);
    }

    /**
     * Writes the current percentage and the seconds since the report's createtime into
     * t_cad_mfgfee_report for the given report id.
     */
    private static void setReportPressAndDur(String progressId, Long id) {
        // Percentage is derived from the progress record, e.g. complete 3 of total 8 gives 37.
        int progress = MfgfeeBillImportHelper.getProgress(progressId);
        String duration = "";
        QFilter qFilter = new QFilter("id", "=", id);
        // Nothing is written if the report row does not exist yet; the driver saves the report
        // before its first progress refresh.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "cad_mfgfee_report", "createtime", qFilter.toArray());
        if(dynamicObject != null) {
            Date coldate = dynamicObject.getDate("createtime");
            if(coldate != null) {
                // Elapsed seconds as a decimal string, e.g. 12345 ms since creation gives
                // "12.345".
                duration = String.valueOf((System.currentTimeMillis() - coldate.getTime()) / 1000.0);
            }
            // The update runs in a new transaction, so it commits independently of any transaction
            // the caller holds.
            try (TXHandle handle = TX.requiresNew()) {
                DB.execute(DBRoute.of("cal"), "update t_cad_mfgfee_report set fprogress="+progress +
                        ",fduration="+duration+" where fid ="+id);
            }
        }
    }

    /**
     * 查询进度
     *
     * @param progressId
     * @return
     */
    public static int getProgress(String progressId) {
        // Returns 0 for a missing id, a missing progress record, or an empty total or complete
        // count.
        if (StringUtils.isEmpty(progressId)) {
            return 0;
        }
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return 0;
        }
        if (CadEmptyUtils.isEmpty(paramDto.getTotal()) || CadEmptyUtils.isEmpty(paramDto.getComplete())) {
            return 0;
        } else {
            // Integer percentage truncated toward zero: 5 of 8 is 62.5, returned as 62.
            return (int) (((double) paramDto.getComplete() / (double) paramDto.getTotal()) * 100);
        }
    }

    /**
     * 构建成本中心与生产组织的对应关系
     *
     * @param orgId
     */
    private static void buildCostCenterManuOrgMap(Long orgId, Map<String, Object> paramMap) {
        //判断当前维度是否启用分厂核算
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        // The map is built only for orgs with multi-factory costing; otherwise "centerManuMap"
        // stays absent and bills take the scheme's production org.
        if (orgEnableMultiFactory) {
            //查询成本中心对应的生产组织,构建map
            DynamicObjectCollection centerManyByManuOrgs = OrgHelper.getCenterManyByManuOrgIds(orgId, null, (String) paramMap.get("appnum"));
            if (!CadEmptyUtils.isEmpty(centerManyByManuOrgs)) {
                Map<Long, Long> centerManuMap = new HashMap<>();
                // If one cost center appears in several rows, the last row's production org wins.
                for (DynamicObject dynamicObject : centerManyByManuOrgs) {
                    long centerId = dynamicObject.getLong("costcenterid");
                    centerManuMap.put(centerId, dynamicObject.getLong("manuorg"));
                }
                // Stored only when there is data, so readers must handle a missing
                // "centerManuMap".
                paramMap.put("centerManuMap", centerManuMap);
            }
        }
    }

    /**
     * 删除AP对账单
     *
     * @param orgId
     * @param costAccountSet 成本账簿Id
     * @param appNum         业务场景
     * @return
     */

    private static int deleteApBill(Long orgId, Set<Long> costAccountSet,
                                    Object appNum, Map<String, Object> paramMap) {
        // Only bills whose source type is AP_BUS or AP_FI are targeted; voucher bills are left to
        // buildGlBills.
        Set<String> billType = new HashSet<>();
        billType.add("AP_BUS");
        billType.add("AP_FI");
        Set<Long> billIds = new HashSet<>(16);
        // Each cost account is filtered by its own current period, read from paramMap under the
        // cost account id string.
        for (Long costAccount : costAccountSet) {
            QFilter qf = new QFilter("org", "=", orgId);
            qf.and("costaccount", "=", costAccount);
            qf.and("appnum", "=", appNum);
            qf.and("period", "=", paramMap.get(String.valueOf(costAccount)));
            qf.and("srcbilltype", "in", billType);
            DynamicObjectCollection res = QueryServiceHelper.query("cad_mfgfeebill", "id",
                    new QFilter[]{qf});
            for (DynamicObject dy : res) {
                billIds.add(dy.getLong("id"));
            }
        }

        // Returns the number of bills removed; 0 without a delete call when nothing matched.
        if (billIds.isEmpty()) {
            return 0;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
        DeleteServiceHelper.delete(dt, billIds.toArray());
        return billIds.size();
    }

    /**
     * 根据方案生成AP账单
     * 根据采集的数据组装实体对象
     *
     * @param costAccountSet
     * @return
     */
    private static List<DynamicObject> buildApBills(Long orgId, Set<Long> costAccountSet,
                                                    List<Object> costCenterIdList,
                                                    DynamicObject[] mfgApFeeImpSachs,
                                                    Map<String, Object> paramMap) {
        List<DynamicObject> resultList = new ArrayList<>(10);
        // The report must already be in paramMap under "report"; the driver puts it there.
        MfgFeeImportReport report = (MfgFeeImportReport) paramMap.get("report");
        // 2. 获取已导入来源单ID
        report.logReportDetail(ResManager.loadKDString("获取已导入的源单。",
                "MfgfeeBillImportHelper_25", "macc-cad-common", new Object[0]));
        Map<Long, Set<Long>> existBillGlVoucherIds = new HashMap<>(16);
        // Passing null for existMfgBills collects only entry ids; existIds holds every entry id
        // already recorded in current-period bills, which queryApData uses to skip rows already
        // imported.
        Set<Long> existIds = MfgfeeBillImportHelper.getImportedSrcBillEntryIds(orgId, costAccountSet, paramMap, existBillGlVoucherIds, null);
        report.logCheckDesc(String.format(ResManager.loadKDString("获取到已存在的单据%s条。",
                "MfgfeeBillImportHelper_26", "macc-cad-common", new Object[0]), existIds.size()));

        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        // Stored for createSaveBill, which uses it to stop two schemes producing the same bill
        // dimension.
        paramMap.put("isEnableMultiFactory", isEnableMultiFactory);
        // Background parameter read per org, defaulting to "1"; when on, history amounts are
        // fetched and netted into estimated payable bills.
        String mfgDealBeforeAmount = CadBgParamUtils.getCadBgParamForString(orgId, "isMfgDealBeforeAmount", "1");
        boolean isMfgDealBeforeAmount = "1".equals(mfgDealBeforeAmount);
        // 3. 遍历范围内引入方案，引入暂估应付单和引入财务应付单
        for (DynamicObject mfgApFeeImpSach : mfgApFeeImpSachs) {
            // 暂估
            report.logReportDetail(String.format(
                    ResManager.loadKDString("引入方案【%s】查询暂估应付单", "MfgfeeBillImportHelper_27", "macc-cad-common", new Object[0]), mfgApFeeImpSach.getString("billno")));
            // Counts are taken on copies so busDataSet and fiDataSet themselves stay available for
            // the linking, history and bill-building steps below.
            DataSet busDataSet = queryApData(orgId, paramMap, existIds, "bus", mfgApFeeImpSach);
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("导入方案“%1$s”查询到暂估应付单%2$s张", "MfgfeeBillImportHelper_56", "macc-cad-common", new Object[0]),
                    mfgApFeeImpSach.getString("billno"), busDataSet.copy().count("id",false)));
            // 财务
            report.logReportDetail(String.format(
                    ResManager.loadKDString("导入方案“%s”查询财务应付单。", "MfgfeeBillImportHelper_29", "macc-cad-common", new Object[0]), mfgApFeeImpSach.getString("billno")));
            DataSet fiDataSet = queryApData(orgId, paramMap, existIds, "fi", mfgApFeeImpSach);
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("导入方案“%1$s”查询到财务应付单%2$s张。", "MfgfeeBillImportHelper_57", "macc-cad-common", new Object[0]),
                    mfgApFeeImpSach.getString("billno"), fiDataSet.copy().count("id",false)));
            // 财务应付单/暂估应付单 关联 成本核算对象
            report.logReportDetail(String.format(
                    ResManager.loadKDString("导入方案“%s”财务/暂估应付单关联成本核算对象。", "MfgfeeBillImportHelper_31", "macc-cad-common", new Object[0]), mfgApFeeImpSach.getString("billno")));
            // Must run before getBeforeBusAmount and billBuild: it fills billObjMap,
            // billDynamicObjMap, pzBillDynamicObjMap, noPomCoreBillSeq and mftOrderInfoMap in
            // paramMap for this scheme's rows.
            queryCostObject(orgId, busDataSet.copy(), fiDataSet.copy(), paramMap, costCenterIdList);
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("导入方案“%s”财务/暂估应付单关联成本核算对象完成。", "MfgfeeBillImportHelper_32", "macc-cad-common", new Object[0]), mfgApFeeImpSach.getString("billno")));
            // 合单
            report.logReportDetail(String.format(
                    ResManager.loadKDString("导入方案“%s”财务/暂估应付单开始合单。", "MfgfeeBillImportHelper_33", "macc-cad-common", new Object[0]), mfgApFeeImpSach.getString("billno")));
            // Puts the earlier estimated amounts for this scheme under "beforeBusAmountMap", which
            // createSaveBill adds back.
            if(isMfgDealBeforeAmount) {
                getBeforeBusAmount(orgId, busDataSet.copy(), paramMap, mfgApFeeImpSach);
            }
            // Builds bills for this scheme; the history netting inside applies only when the
            // parameter above is on.
            List<DynamicObject> apSaveList = billBuild(mfgApFeeImpSach, costCenterIdList, busDataSet, fiDataSet, paramMap, isMfgDealBeforeAmount);
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("导入方案“%1$s”合单完成，生成了%2$s张单据。", "MfgfeeBillImportHelper_58", "macc-cad-common", new Object[0]),
                    mfgApFeeImpSach.getString("billno"), apSaveList.size()));
            if (!CadEmptyUtils.isEmpty(apSaveList)) {
                resultList.addAll(apSaveList);
            }
        }
        return resultList;
    }

    /**
     * 获取前期累计暂估金额
     * @param orgId
     * @param dataSet
     * @param paramMap
     * @param mfgFeeImpSch
     */
    private static void getBeforeBusAmount(Long orgId, DataSet dataSet, Map<String, Object> paramMap, DynamicObject mfgFeeImpSch) {
        // Sums, per key "costObjectKey@expenseItem", the amounts of earlier estimated payable
        // entries that point at the same order lines as this period's rows, and stores the map
        // under "beforeBusAmountMap" (replacing any previous scheme's map, and leaving it empty
        // when the dataset is empty).
        Map<String, BigDecimal> beforeBusAmount = new HashMap<>();
        if(!dataSet.isEmpty()) {
            long impSachId = mfgFeeImpSch.getLong("id");
            Set<String> srcNumbers = new HashSet<>(50);
            Set<Long> seqs = new HashSet<>(50);
            Set<String> coreBillNoSeq = new HashSet<>(128);
            // 收集核心单据编号及分录行号
            Iterator<Row> busIterator = dataSet.iterator();
            // Rows without an order number are skipped, so they add nothing to the history lookup.
            while (busIterator.hasNext()) {
                Row next = busIterator.next();
                String coreBillNo = next.getString("corebillno");
                Long coreBillSeq = next.getLong("corebillentryseq");
                if (CadEmptyUtils.isEmpty(coreBillNo)) {
                    continue;
                }
                srcNumbers.add(coreBillNo);
                seqs.add(coreBillSeq);
                // Pair key in the form "orderNo@seq", e.g. "P001@2", used to tell current order
                // lines from history ones.
                coreBillNoSeq.add(coreBillNo.concat("@").concat(String.valueOf(coreBillSeq)));
            }
            String srcBill = mfgFeeImpSch.getString("srcbill");
            String periodId = String.valueOf(paramMap.get(mfgFeeImpSch.getString("costaccount.id")));
            // The range map built by addCurrentPeriodLastDate has one entry, period begin date to
            // end date.
            Map<Date, Date> dataRange = (Map<Date, Date>) paramMap.get(periodId);
            QFilter generalFilter = new QFilter("billstatus", "=", "C");
            generalFilter.and("org", "=", orgId);
            generalFilter.and("biztype.domain", "=", "5");
            // 记账日期早于期间范围的起始日期
            for (Map.Entry<Date, Date> entry : dataRange.entrySet()){
                generalFilter.and("bookdate","<",entry.getKey());
            }
            generalFilter.and("entry.e_corebillno", "in", srcNumbers);
            generalFilter.and("entry.e_corebillentryseq", "in", seqs);
            // Also extends "billObjMap" in paramMap so history rows can be mapped to cost object
            // keys below.
            Set<Long> historyEntryIds = queryHistoryBusBill(paramMap, orgId, coreBillNoSeq, dataRange);

            long expenId = 0;
            // When the scheme's source bill equals AMOUNT_CREDITLOCAL, entries without an expense
            // item (id 0) are taken and labelled with the expense item of the scheme's first entry
            // row; otherwise only entries that carry an expense item are taken.
            boolean isProcess = SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBill);
            if(isProcess) {
                // 取引入方案分录第一行的费用项目
                DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
                expenId = entreaties.get(0).getLong("expenseitem.id");
            }
            String field;
            if(isProcess) {
                field = "billno,basecurrency as currency,'" + expenId + "' expenseitem,entry.intercostamt as e_amount,entry.e_localamt as e_localamt,"
                        + "entry.id as entryid,entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq," +
                        "exratedate,exratetable.id as exratetableid";
                generalFilter.and("entry.e_expenseitem", "=", 0L);
            } else {
                field = "billno,basecurrency as currency, entry.e_expenseitem as expenseitem,entry.intercostamt as e_amount,entry.e_localamt as e_localamt," +
                        "entry.id as entryid,entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq," +
                        "exratedate,exratetable.id as exratetableid";
                generalFilter.and("entry.e_expenseitem", "!=", 0L);
            }

            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("ap_busbill",
                    field, generalFilter.toArray(),null);
            // History entry ids already returned by the main query are removed first, so each
            // entry is summed once.
            if(!CadEmptyUtils.isEmpty(historyEntryIds)) {
                Set<Long> idList = Sets.newHashSetWithExpectedSize(16);
                for(DynamicObject dynamicObject : dynamicObjects) {
                    idList.add(dynamicObject.getLong("entryid"));
                }
                historyEntryIds.removeAll(idList);
                DynamicObjectCollection dynamicObjects2 = QueryServiceHelper.query("ap_busbill",
                        field, new QFilter("entry.id", "in", historyEntryIds).toArray(),null);
                dynamicObjects.addAll(dynamicObjects2);
                logger.info("获取前期暂估单信息 {}", historyEntryIds);
            }
            // No rate flag for the scheme: amounts are summed as stored, with intercostamt
            // preferred and e_localamt used when it is empty.
            if(paramMap.get(impSachId + "@rate") == null) {
                for(DynamicObject dynamicObject : dynamicObjects) {
                    BigDecimal eAmount = CadEmptyUtils.isEmpty(dynamicObject.getBigDecimal("e_amount")) ?
                            dynamicObject.getBigDecimal("e_localamt") : dynamicObject.getBigDecimal("e_amount");
                    String orderObjKey = dynamicObject.getString("corebillno") + "@" + dynamicObject.getString("corebillentryseq");
                    Long costObjKey = getCostObjectKey(paramMap, orderObjKey);
                    // The key matches the one createSaveBill builds from the current row; an
                    // unmapped order gives a "null@..." or "0@..." key that no current group
                    // shares.
                    String key = costObjKey + "@" + dynamicObject.getString("expenseitem");
                    beforeBusAmount.merge(key, eAmount, (a,b)-> b.add(a));
                }
            } else {
                // Target currency is the cost account's currency stored by addCurrency.
                Long mfgCurrency = (Long) paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
                for(DynamicObject dynamicObject : dynamicObjects) {
                    BigDecimal eAmount = CadEmptyUtils.isEmpty(dynamicObject.getBigDecimal("e_amount")) ?
                            dynamicObject.getBigDecimal("e_localamt") : dynamicObject.getBigDecimal("e_amount");
                    String orderObjKey = dynamicObject.getString("corebillno") + "@" + dynamicObject.getString("corebillentryseq");
                    Long costObjKey = getCostObjectKey(paramMap, orderObjKey);
                    String key = costObjKey + "@" + dynamicObject.getString("expenseitem");
                    Long currency = dynamicObject.getLong("currency");
                    Date rateDate = dynamicObject.getDate("exratedate");
                    Long reteTableId = dynamicObject.getLong("exratetableid");
                    // Rate cache key "source@target@table@date"; the looked-up map is kept in
                    // paramMap, so createSaveBill and later rows reuse the same lookup.
                    String rateKey = currency + "@" + mfgCurrency + "@" + reteTableId + "@" + rateDate.toString();
                    Map<String, Object> exchangeRateByRules;
                    if (paramMap.get(rateKey) == null) {
                        exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency, mfgCurrency, reteTableId,
                                rateDate);
                        paramMap.put(rateKey, exchangeRateByRules);
                    } else {
                        exchangeRateByRules = (Map<String, Object>) paramMap.get(rateKey);
                    }
                    logger.info("获取前期暂估单汇率信息,汇率key==>{},汇率==>{}", rateKey, exchangeRateByRules);
                    // quoteType true means the amount is divided by the rate, false that it is
                    // multiplied; with 100 and rate 8 that gives 12.5 or 800, kept at 10 decimals,
                    // half up.
                    Boolean quoteType = (Boolean) exchangeRateByRules.get("quoteType");
                    BigDecimal rate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
                    if(rate != null && rate.compareTo(BigDecimal.ZERO) != 0) {
                        if(quoteType) {
                            BigDecimal amount = eAmount.divide(rate, 10, RoundingMode.HALF_UP);
                            beforeBusAmount.merge(key, amount, (a,b)-> b.add(a));
                        } else {
                            BigDecimal amount = eAmount.multiply(rate).setScale(10,RoundingMode.HALF_UP);
                            beforeBusAmount.merge(key, amount, (a,b)-> b.add(a));
                        }
                    } else {
                        // A zero or missing rate adds nothing. The key gets 0.00 only if it has
                        // no running sum yet, so amounts merged earlier are kept.
                        beforeBusAmount.putIfAbsent(key, new BigDecimal("0.00"));
                    }
                }
            }
        }
        logger.info("getBeforeBusAmount beforeBusAmount ==>{}", beforeBusAmount);
        paramMap.put("beforeBusAmountMap", beforeBusAmount);
    }





    /**
     * 查询当前计划期间开始日期前一年内已归集的业务应付单，并补充委外工单映射
     */
    private static Set<Long> queryHistoryBusBill(Map<String, Object> paramMap, Long orgId, Set<String> coreBillNoSeq, Map<Date, Date> dataRange) {
        // Returns the ids of estimated payable entries collected within the year before the
        // current period for the same cost objects but for order lines not in this period, and
        // adds their order-line-to-outsourcing-entry mappings to "billObjMap".
        Set<Long> historyEntryIds = new HashSet<>(16);
        // Cost objects come from queryCostObject; without them the result is an empty set and
        // paramMap is left unchanged.
        Map<Long, DynamicObject> costObjectMap = (Map<Long, DynamicObject>) paramMap.get("billDynamicObjMap");
        if (CadEmptyUtils.isEmpty(costObjectMap)) {
            return historyEntryIds;
        }
        //获取核算对象
        Set<Long> costObjectIds = new HashSet<>(256);
        costObjectMap.values().forEach(s -> costObjectIds.add(s.getLong("id")));
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", paramMap.get("appnum"));
        filter.and("srcbilltype", "=", "AP_BUS");
        // The range map holds one entry, so beginDate ends up as the current period's begin date;
        // it stays at now only when the map is empty.
        Date beginDate = new Date();
        for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
            beginDate = entry.getKey();
        }
        //当前计划期间开始日期
        filter.and("bookdate", "<", beginDate);
        // The window is strictly between one year before the period start and the period start,
        // e.g. a period starting on the 1st of a month covers the twelve months before it.
        Calendar cal = Calendar.getInstance();
        cal.setTime(beginDate);
        //查12期之内的日期By start date of current period
        cal.add(Calendar.YEAR, -1);
        filter.and("bookdate", ">", cal.getTime()); //当前期间前一年date
        filter.and("costobject", "in", costObjectIds);
        // srcbillid on these bills holds "@"-joined payable bill ids, e.g. "101@102" yields ids
        // 101 and 102.
        DataSet beforeMfgDs = QueryServiceHelper.queryDataSet("querybeforemfg", "cad_mfgfeebill", "costobject,srcbillid", new QFilter[]{filter}, null);
        //获取应付单id
        Set<Long> apBusIds = new HashSet<>(256);
        beforeMfgDs.forEach(s -> {
            String srcBillId = s.getString("srcbillid");
            String[] splitArr = srcBillId.split("@");
            if (!CadEmptyUtils.isEmpty(splitArr)) {
                for (String split : splitArr) {
                    if (!CadEmptyUtils.isEmpty(split)) {
                        apBusIds.add(Long.parseLong(split));
                    }
                }
            }
        });
        //先获取所有应付单上委外单的id
        //校验当前应付单上是否有当前正在处理的委外单
        QFilter apQFilter = new QFilter("id", "in", apBusIds);
        DataSet busDataSet = QueryServiceHelper.queryDataSet("getBusDs", "ap_busbill",
                "entry.id as entryid," +
                        "entry.e_corebillno as corebillno," +
                        "entry.e_corebillentryseq as corebillentryseq," +
                        "entry.corebillid as corebillid," +
                        "entry.corebillentryid as corebillentryid",
                apQFilter.toArray(), null);
        Set<Long> srcBillIds = new HashSet<>(128);
        Set<Long> seqIds = new HashSet<>(128);
        // Only entries whose "orderNo@seq" is not among this period's pairs are kept; with an
        // empty current set nothing is kept.
        busDataSet.forEach(s -> {
            String coreBillNo = s.getString("corebillno");
            Long coreBillSeq = s.getLong("corebillentryseq");
            //过滤不存在当前期间的委外单
            if (!CadEmptyUtils.isEmpty(coreBillNo)
                    && !CadEmptyUtils.isEmpty(coreBillNoSeq)
                    && !coreBillNoSeq.contains(coreBillNo.concat("@").concat(String.valueOf(coreBillSeq)))) {
                historyEntryIds.add(s.getLong("entryid"));
                srcBillIds.add(s.getLong("corebillid"));
                seqIds.add(s.getLong("corebillentryid"));
            }
        });

        //获取当前所有委外工单的id及billEntryId
        QFilter outFilter = new QFilter("id", "in", srcBillIds);
        outFilter.and("billentry.id", "in", seqIds);
        outFilter.and("billstatus", "=", "C");
        DynamicObjectCollection omMftOrderDynamicObj = QueryServiceHelper.query("pm_purorderbill",
                "billno,billentry.seq as seq,billentry.mftorderentryid ombillentryid", outFilter.toArray());

        //委外采购订单
        QFilter pomFilter = new QFilter("id", "in", srcBillIds);
        pomFilter.and("billentry.id", "in", seqIds);
        pomFilter.and("billstatus", "=", "C");
        DynamicObjectCollection pomMftOrderDynamicObj = QueryServiceHelper.query("pm_om_purorderbill",
                "billno,billentry.seq as seq,billentry.mftorderentryid pombillentryid", pomFilter.toArray());
        //append
        Map<String, Long> billObjMap = paramMap.get("billObjMap") == null ? new HashMap<>(16) : (Map<String, Long>) paramMap.get("billObjMap");
        for (DynamicObject dynamicObject : omMftOrderDynamicObj) {
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long omBillEntryId = dynamicObject.getLong("ombillentryid");
            billObjMap.put(key, omBillEntryId);
        }
        for (DynamicObject dynamicObject : pomMftOrderDynamicObj) {
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long pomBillEntryId = dynamicObject.getLong("pombillentryid");
            billObjMap.put(key, pomBillEntryId);
        }

        paramMap.put("billObjMap", billObjMap);
        return historyEntryIds;
    }


    /**
     * Turns one AP scheme's estimated and financial rows into bills: estimated rows are grouped by
     * "costObjectKey@expenseItem", financial rows by "orderNo@seq@expenseItem", each group (split
     * into batches of BATCH_SIZE) goes through createSaveBill, and bills without a cost object are
     * merged afterwards.
     */
    private static List<DynamicObject> billBuild(DynamicObject mfgApFeeImpSach,
                                                 List<Object> costCenterIdList, DataSet busDataSet, DataSet fiDataSet,
                                                 Map<String, Object> paramMap, boolean isMfgDealBeforeAmount) {
        //有绑定委外单的核算对象
        Map<Long, DynamicObject> costObjectMap = (Map<Long, DynamicObject>) paramMap.get("billDynamicObjMap");
        //有绑定委外单的核算对象
        Map<Long, DynamicObject> pzCostObjectMap = new HashMap<>(16);
        // Material-based cost objects exist only when queryCostObject found cost centers of the PZ
        // business type.
        if (paramMap.get("pzBillDynamicObjMap") != null) {
            pzCostObjectMap = (Map<Long, DynamicObject>) paramMap.get("pzBillDynamicObjMap");
        }

        List<DynamicObject> resultList = new ArrayList<>(16);
        Map<String, List<Row>> busMap = new HashMap<>(20);
        Map<String, List<Row>> fiMap = new HashMap<>(20);
        // 业务行
        Iterator<Row> busIterator = busDataSet.iterator();
        // 业务行的订单号@行号
        Set<String> busBillNoSet = new HashSet<>();
        while (busIterator.hasNext()) {
            Row row = busIterator.next();
            // Several order lines mapped to the same outsourcing entry share one group, e.g.
            // "P001@1" and "P001@2" both mapped to 500 with expense item 7 form group "500@7".
            String orderObjKey = row.getString("corebillno") + "@" + row.getString("corebillentryseq");
            // 获取生产任务单id
            Long costObjKey = getCostObjectKey(paramMap, orderObjKey);
            String key = costObjKey + "@" + row.getString("expenseitem");
            busMap.computeIfAbsent(key, s -> new ArrayList<>()).add(row);
            // These pairs feed buildMfgFeeMapCosObj, which looks up amounts already collected for
            // the same outsourcing entries.
            busBillNoSet.add(row.getString("corebillno") + "@" + row.getString("corebillentryseq"));
        }
        Map<String, BigDecimal> mfgCostMap = new HashMap<>(16);
        if (isMfgDealBeforeAmount) {
            // 已归集金额，key: probill@expenseitem
            mfgCostMap = buildMfgFeeMapCosObj(busBillNoSet, paramMap, mfgApFeeImpSach);
        }
        // 财务行
        Iterator<Row> fiIterator = fiDataSet.iterator();
        while (fiIterator.hasNext()) {
            Row row = fiIterator.next();
            // Financial rows keep their own order line in the key, so they are never combined
            // across order lines.
            String key = row.getString("corebillno") + "@" + row.getString("corebillentryseq") + "@" + row.getString("expenseitem");
            fiMap.computeIfAbsent(key, s -> new ArrayList<>()).add(row);
        }

        // 业务行
        if (!busMap.isEmpty()) {
            // Tells createSaveBill which branch to take; set before each loop because the same
            // paramMap key serves both.
            paramMap.put("apBillType", "bus");
            List<Long> expenseitemIdList = new ArrayList<>(16);
            for (Map.Entry<String, List<Row>> entry : busMap.entrySet()) {
                // The first row of each group stands for the whole group, as it does inside
                // createSaveBill.
                expenseitemIdList.add(entry.getValue().get(0).getLong("expenseitem"));
            }
            // 费用项目id to masterid
            Map<Long, Long> expenseitemMap = expenseitemIdToMasterId(expenseitemIdList);
            for (Map.Entry<String, List<Row>> entry : busMap.entrySet()) {
                // Reset per group so only the first batch of a group applies the history netting;
                // e.g. 200 rows build batches of 85, 85 and 30, and only the first subtracts and
                // adds history.
                paramMap.put("isMerge", false);
                // 超过批量大小时分批生成
                if (entry.getValue().size() > BATCH_SIZE) {
                    List<List<Row>> partition = Lists.partition(entry.getValue(), BATCH_SIZE);
                    for (List<Row> rows : partition) {
                        createSaveBill(resultList, rows, mfgApFeeImpSach, costCenterIdList, costObjectMap, pzCostObjectMap, paramMap, mfgCostMap, expenseitemMap);
                    }
                } else {
                    createSaveBill(resultList, entry.getValue(), mfgApFeeImpSach, costCenterIdList, costObjectMap, pzCostObjectMap, paramMap, mfgCostMap, expenseitemMap);
                }
            }
        }
        // 财务行
        if (!fiMap.isEmpty()) {
            paramMap.put("apBillType", "fi");
            for (Map.Entry<String, List<Row>> entry : fiMap.entrySet()) {
                if (entry.getValue().size() > BATCH_SIZE) {
                    List<List<Row>> partition = Lists.partition(entry.getValue(), BATCH_SIZE);
                    for (List<Row> rows : partition) {
                        // Financial bills get null for both maps, so createSaveBill takes its
                        // AP_FI branch and keeps raw expense item ids.
                        createSaveBill(resultList, rows, mfgApFeeImpSach, costCenterIdList, costObjectMap, pzCostObjectMap, paramMap, null, null);
                    }
                } else {
                    createSaveBill(resultList, entry.getValue(), mfgApFeeImpSach, costCenterIdList, costObjectMap, pzCostObjectMap, paramMap, null, null);
                }
            }
        }
        // 没有核算对象的归集单按维度合并到一张归集单上
        List<DynamicObject> finalResultList = new ArrayList<>(16);
        Map<String, DynamicObject> mergeBills = new HashMap<>(16);
        // Merging applies only when some rows lacked an outsourcing link; otherwise every bill is
        // returned as built.
        Set<String> noPomCoreBillSeq = (Set<String>) paramMap.get("noPomCoreBillSeq");
        if (resultList.size() > 0 && !CadEmptyUtils.isEmpty(noPomCoreBillSeq)) {
            resultList.forEach(s -> {
                if (s.get("costobject") == null) {
                    // Bills without a cost object that share cost account, period, cost center,
                    // expense item, source type and outsourcing type end up as one bill.
                    String mergeKey = String.format("%s@%s@%s@%s@%s@%s", s.get("costaccount"), s.get("period"),
                            s.get("costcenter"), s.get("expenseitem"), s.get("srcbilltype"), s.get("outsourcetype"));
                    // The first bill of a key absorbs later ones: source ids are "@"-joined,
                    // source numbers comma-joined and totals summed; its other fields, such as
                    // voucherentry, stay as they were.
                    if (mergeBills.containsKey(mergeKey)) {
                        DynamicObject mergeMfgBill = mergeBills.get(mergeKey);
                        String srcBillId = mergeMfgBill.getString("srcbillid");
                        String srcBillNum = mergeMfgBill.getString("srcbillnum");
                        srcBillId = srcBillId + "@" + s.getString("srcbillid");
                        srcBillNum = srcBillNum + "," + s.getString("srcbillnum");
                        mergeMfgBill.set("srcbillid", srcBillId);
                        mergeMfgBill.set("srcbillnum", srcBillNum);
                        BigDecimal totalAmount = mergeMfgBill.getBigDecimal("totalamount");
                        totalAmount = totalAmount.add(s.getBigDecimal("totalamount"));
                        mergeMfgBill.set("totalamount", totalAmount);
                    } else {
                        mergeBills.put(mergeKey, s);
                    }
                } else {
                    finalResultList.add(s);
                }
            });
        } else {
            finalResultList.addAll(resultList);
        }
        // Merged bills are appended after the bills that have a cost object.
        if (!CadEmptyUtils.isEmpty(mergeBills)) {
            finalResultList.addAll(mergeBills.values());
        }
        return finalResultList;
    }

    /**
     * 费用项目id转换为masterid
     */
    public static Map<Long, Long> expenseitemIdToMasterId(List<Long> expenseitemIdList) {
        // Maps expense item ids to master ids; for duplicate ids the first mapping is kept, ids
        // not found are absent, and any exception is logged with whatever map exists at that point
        // returned.
        Map<Long, Long> expenseitemMap = new HashMap<>();
        try {
            if (!CadEmptyUtils.isEmpty(expenseitemIdList)) {
                QFilter filter = new QFilter("id", "in", expenseitemIdList);
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("er_expenseitemedit", "id,masterid", filter.toArray());
                if (!dynamicObjectCollection.isEmpty()) {
                    expenseitemMap = dynamicObjectCollection.stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("masterid"), (o1, o2) -> o1));
                }
            }
        } catch (Exception e) {
            logger.info("MfgfeeBillImportHelper -> expenseitemIdToMasterId:{}", e);
        }
        return expenseitemMap;
    }

    /**
     * 汇总当前计划期间之前已归集的工单(probill)和费用项目的金额
     *
     * @param busBillNoSet          业务行的订单号@行号
     */
    private static Map<String, BigDecimal> buildMfgFeeMapCosObj(Set<String> busBillNoSet, Map<String, Object> paramMap, DynamicObject mfgApFeeImpSach) {
        // Sums totalamount of earlier-period estimated payable bills per "probill@expenseItem",
        // where probill is the outsourcing entry id of the bill's cost object.
        Map<String, BigDecimal> resultMap = new HashMap<>();
        Set<Long> srcBillEntryIds = new HashSet<>();
        // Each "orderNo@seq" is translated through billObjMap; a pair with no mapping adds null to
        // the id set.
        for (String billNoKey : busBillNoSet) {
            // 委外工单行标识
            Map<String, Long> objMap = (Map<String, Long>) paramMap.get("billObjMap");
            if (objMap != null) {
                srcBillEntryIds.add(objMap.get(billNoKey));
            }
        }
        // 只查询当前期间之前已归集的费用
        String periodId = String.valueOf(paramMap.get(mfgApFeeImpSach.getString("costaccount.id")));
        Map<Date, Date> dataRange = (Map<Date, Date>) paramMap.get(periodId);
        // 查询当前归集单的工单和费用项目是否存在已归集的工单(id)、费用项目(id)
        QFilter filter = new QFilter("org", "=", mfgApFeeImpSach.getDynamicObject("org").getLong("id"));
        filter.and("appnum", "=", paramMap.get("appnum"));
        filter.and("srcbilltype", "=", "AP_BUS");
        // Uses the single begin date of the range, so only bills of periods that start before the
        // current one are summed.
        for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
            filter.and("period.begindate", "<", entry.getKey());
        }
        //查询核算对象和费用项目
        filter.and("costobject.probill", "in", srcBillEntryIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_mfgfeebill",
                "id,costobject.probill as probill,expenseitem,totalamount", filter.toArray());
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long proEntryBillId = dynamicObject.getLong("probill");
                String expenSeitem = dynamicObject.getString("expenseitem");
                BigDecimal totalAmount = dynamicObject.getBigDecimal("totalamount");
                String key = proEntryBillId + "@" + expenSeitem;
                // Several bills of one outsourcing entry and expense item add up, e.g. 300 and 200
                // give 500.
                resultMap.merge(key, totalAmount, BigDecimal::add);
            }
            logger.info("buildMfgFeeMapCosObj result ==>{}", resultMap);
            return resultMap;
        }
        return resultMap;
    }

    /**
     * Resolves "orderNo@seq" to the outsourcing entry id through billObjMap; returns 0 when the
     * map is absent and null when the pair is not in it.
     */
    private static Long getCostObjectKey(Map<String, Object> paramMap, String orderObjKey) {
        Long costObjKey = 0L;
        Map<String, Long> objMap = (Map<String, Long>) paramMap.get("billObjMap");
        if (objMap == null) {
            logger.info("未获取到委外工单 ==>{}", orderObjKey);
            return costObjKey;
        }
        costObjKey = objMap.get(orderObjKey);
        if (CadEmptyUtils.isEmpty(costObjKey)) {
            logger.info("未根据采购订单获取到委外工单 ==>{}", orderObjKey);
            return costObjKey;
        }
        return costObjKey;
    }



    
    /**
     * 生成归集单数据
     */
    private static void createSaveBill(List<DynamicObject> resultList, List<Row> groupedApDataByOrderObjRowList, DynamicObject mfgApFeeImpSach,
                                  List<Object> userCostCenterIdList, Map<Long, DynamicObject> costObjectMap, Map<Long, DynamicObject> pzCostObjectMap, Map<String, Object> paramMap,
                                  Map<String, BigDecimal> mfgfeeBillToMap, Map<Long,Long> expenseItemMap) {
        // The first row supplies the order line, material and expense item for the whole batch.
        Row row = groupedApDataByOrderObjRowList.get(0);
        String orderObjKey = row.getString("corebillno") +"@" + row.getString("corebillentryseq");

        // 是否有成本核算对象
        boolean withCostObject = true;
        Object costCenterId = null;
        DynamicObject costObject = null;
        Long costObjKey = null;
        // noPomCoreBillSeq must already be set by queryCostObject; order lines without any
        // outsourcing link produce a bill without cost object, cost center or production-org
        // check.
        if(((Set<String>)paramMap.get("noPomCoreBillSeq")).contains(orderObjKey)) {
            withCostObject = false;
        } else {
            // 获取成本核算对象
            costObjKey = getCostObjectKey(paramMap, orderObjKey);
            // Order lines that cannot be mapped to an outsourcing entry produce no bill.
            if(CadEmptyUtils.isEmpty(costObjKey)) {
                logger.info("未根据采购订单获取到委外工单 ==>{}", orderObjKey);
                return;
            }

            // billDynamicObjMap is keyed by the cost object's probill, i.e. the outsourcing entry
            // id.
            costObject = costObjectMap.get(costObjKey);
            if(costObject == null) {
                // Fallback by material: when material-based cost objects exist but none matches,
                // the batch is dropped silently; when none exist, the outsourcing entry id is
                // recorded in "noCostObjectPom" for the driver's final message.
                if(!CadEmptyUtils.isEmpty(pzCostObjectMap)) {
                    // 根据料品去找对应的成本核算对象
                    costObject = pzCostObjectMap.get(row.getLong("material"));
                    if(costObject == null) {
                        return;
                    }
                } else {
                    Set<Long> noCostObjectPom = new HashSet<>(16);
                    if(paramMap.get("noCostObjectPom") != null) {
                        noCostObjectPom = (Set<Long>) paramMap.get("noCostObjectPom");
                    }
                    noCostObjectPom.add(costObjKey);
                    paramMap.put("noCostObjectPom", noCostObjectPom);
                    logger.info("未根据委外工单获取到对应的成本核算对象 ==>{}", costObjKey);
                    return;
                }
            }
            costCenterId = costObject.get("costcenter");
            // Only cost objects whose cost center is in the caller's list are billed; contains
            // compares by equals, so the element type must match what the cost object returns.
            if(!userCostCenterIdList.contains(costCenterId)) {
                logger.info("成本核算对象对应的成本中心不在用户权限内 ==>{}", costObjKey);
                return;
            }
        }

        DynamicObject saveBill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");
        long objId = 0L;
        if(withCostObject) {
            saveBill.set("costcenter", Long.parseLong(String.valueOf(costCenterId)));
            objId = costObject.getLong("id");
            saveBill.set("costobject", objId);

            String orgduty = costObject.getString("orgduty");
            // orgduty "4" gives allocmold C plus the product group of the scheme's only entry row
            // (left unset when the scheme has several), "5" gives B and any other value A, the
            // same mapping fillAllocMold uses for GL bills.
            if("4".equals(orgduty)){
                // 引入方案只有一行分录时，取其产品组作为归集单的产品组
                saveBill.set("allocmold", "C");
                DynamicObjectCollection entryEntityCollection = mfgApFeeImpSach.getDynamicObjectCollection("entryentity");
                if(entryEntityCollection != null  && entryEntityCollection.size() == 1){
                    DynamicObject entryEntity = entryEntityCollection.get(0);
                    DynamicObject productGroup = entryEntity.getDynamicObject("productgroup");
                    if(productGroup != null){
                        saveBill.set("productgroup",productGroup.getLong("id"));
                    }
                }
            } else if("5".equals(orgduty)) {
                saveBill.set("allocmold", "B");
            } else {
                saveBill.set("allocmold", "A");
            }
        } else {
            // 无成本核算对象
            saveBill.set("allocmold", "A");
        }

        long expenseItemId = row.getLong("expenseitem");
        // Estimated bills store the expense item's master id; financial bills pass no map and
        // store the raw id.
        saveBill.set("expenseitem", CadEmptyUtils.isEmpty(expenseItemMap) ? Long.valueOf(expenseItemId) : expenseItemMap.get(expenseItemId));
        saveBill.set("billstatus", "C");
        saveBill.set("source",SysParamEnum.COMPTYPE_SYS.getValue());

        long impSchId = mfgApFeeImpSach.getLong("id");
        saveBill.set("impschid", impSchId);
        saveBill.set("creator", RequestContext.get().getUserId());
        saveBill.set("createtime", paramMap.get("currDate"));
        saveBill.set("modifier", RequestContext.get().getUserId());
        saveBill.set("modifytime", paramMap.get("currDate"));

        // 引入方案上组织
        saveBill.set("org", mfgApFeeImpSach.get("org"));

        // 引入方案上成本帐簿
        saveBill.set("costaccount", mfgApFeeImpSach.get("costaccount"));

        // 获取对应的制造费用归集单生产组织
        Map<Long, Long> centerManuOrgMap = (Map<Long, Long>)paramMap.get("centerManuMap");
        DynamicObject manuOrg = mfgApFeeImpSach.getDynamicObject("manuorg");
        boolean isMatch = true;
        long manuOrgId = 0L;
        // When the cost center maps to a production org, that org is used; a scheme org that
        // differs marks the batch as mismatched, and the check further down drops it after the
        // amounts are summed.
        if(centerManuOrgMap != null && centerManuOrgMap.get(saveBill.getLong("costcenter")) != null) {
            manuOrgId = centerManuOrgMap.get(saveBill.getLong("costcenter"));
            if(manuOrg != null && manuOrg.getLong("id") != manuOrgId) {
                isMatch = false;
            }
            saveBill.set("manuorg", manuOrgId);
        } else {
            saveBill.set("manuorg", mfgApFeeImpSach.get("manuorg"));
        }

        // 设置会计期间及币别
        Object periodId = paramMap.get(mfgApFeeImpSach.getDynamicObject("costaccount").getString("id"));
        // The book date is the period end date stored by addCurrentPeriodLastDate under
        // "period@<periodId>".
        saveBill.set("bookdate", paramMap.get("period@" + periodId));
        saveBill.set("period", periodId);
        Long currency = (Long)paramMap.get("currency" + mfgApFeeImpSach.getDynamicObject("costaccount").getString("id"));
        saveBill.set("currency", currency);

        saveBill.set("sourcetype","SYS");
        saveBill.set("appnum",paramMap.get("appnum"));
        saveBill.set("srcsys",mfgApFeeImpSach.getDynamicObject("srcbizsys"));
        // 设置多选基础资料
        DynamicObjectCollection mulSrcSys = saveBill.getDynamicObjectCollection("mulsrcsys");
        DynamicObject mulSrcSysRow = mulSrcSys.addNew();
        mulSrcSysRow.set("fbasedataid", mfgApFeeImpSach.getDynamicObject("srcbizsys"));

        BigDecimal totalAmount = BigDecimal.ZERO;

        // Bill ids and numbers are de-duplicated through sets, while voucherentry keeps every
        // entry id of the batch in row order.
        StringJoiner srcBillId = new StringJoiner("@");
        StringJoiner srcBillNum = new StringJoiner(",");
        StringJoiner voucherentry = new StringJoiner("@");

        Set<String> srcBillIdSet = new HashSet<>(16);
        Set<String> srcBillNumSet = new HashSet<>(16);

        // 汇总各行金额，有汇率时按汇率折算
        for(Row row2 : groupedApDataByOrderObjRowList) {
            srcBillIdSet.add(row2.getString("id"));
            srcBillNumSet.add(row2.getString("billno"));
            voucherentry.add(row2.getString("entryid"));

            BigDecimal localAmount = CadEmptyUtils.isEmpty(row2.getBigDecimal("e_amount")) ? row2.getBigDecimal("e_localamt") : row2.getBigDecimal("e_amount");

            // 判断是否有汇率，没有则直接按金额处理
            if(paramMap.get(impSchId + "@rate") == null) {
                totalAmount = totalAmount.add(localAmount);
                continue;
            }

            Long sourceCurrency = row2.getLong("currency");
            Date exRateDate = row2.getDate("exratedate");
            Long exRateTableId = row2.getLong("exratetableid");
            // Same cache key form as in getBeforeBusAmount, so rates looked up there are reused
            // here.
            String mapKey = sourceCurrency + "@" + currency + "@" + exRateTableId + "@" +exRateDate.toString();

            Map<String, Object> exRateMap;
            if(paramMap.get(mapKey) == null) {
                exRateMap = BaseDataServiceHelper.getExchangeRateMap(sourceCurrency,currency,exRateTableId ,exRateDate);
                paramMap.put(mapKey,exRateMap);
            } else {
                exRateMap = (Map<String, Object>)paramMap.get(mapKey);
            }

            logger.info("根据采购订单单号及行号获取到汇率计算方式,采购订单号==>{},汇率==>{},汇率key==>{}",orderObjKey,exRateMap,mapKey);

            Boolean quoteType = (Boolean)exRateMap.get("quoteType");
            BigDecimal exRate = (BigDecimal)exRateMap.get("exchangeRate");
            // A missing or zero rate on any row drops the whole batch; no bill is produced for it.
            if(exRate == null || exRate.compareTo(BigDecimal.ZERO) == 0) {
                logger.info("据采购订单单号及行号获取到汇率为0或为空,采购订单号==>{},汇率==>{}",orderObjKey,exRateMap);
                return;
            }
            // Example: 100 at rate 8 gives 12.5 when quoteType is true and 800 when false, kept at
            // 10 decimals.
            if(quoteType) {
                totalAmount = totalAmount.add(localAmount.divide(exRate, 10, RoundingMode.HALF_UP));
            }else {
                totalAmount = totalAmount.add(localAmount.multiply(exRate).setScale(10, RoundingMode.HALF_UP));
            }
        }

        // Ids and numbers are joined in HashSet iteration order, not row order.
        srcBillIdSet.forEach(srcBillId::add);
        srcBillNumSet.forEach(srcBillNum::add);

        // 成本中心对应的生产组织和引入方案上的生产组织不一致
        if(!isMatch) {
            logger.info("成本中心对应的生产组织和引入方案上的生产组织不一致,引入方案==>{},成本中心==>{},源单id==>{}",impSchId,costCenterId,srcBillIdSet);
            return;
        }

        saveBill.set("srcbillid", srcBillId.toString());
        saveBill.set("srcbillnum", srcBillNum.toString());
        saveBill.set("voucherentry", voucherentry.toString());

        // 暂估应付单需扣除归集单上历史已引入的金额
        if(StringUtils.equals((String)paramMap.get("apBillType"), "bus") && mfgfeeBillToMap != null) {
            saveBill.set("remark", ResManager.loadKDString("从暂估应付单引入", "MfgfeeBillImportHelper_6", "macc-cad-common"));
            saveBill.set("srcbilltype","AP_BUS");

            // Only the first batch of a group nets history: total = current − already collected +
            // earlier estimated; e.g. current 200, collected 500 and earlier estimates 500 give
            // 200.
            boolean isGatherLog = (boolean)paramMap.get("isMerge");
            if(!isGatherLog) {
                // 历史暂估金额合计
                Map<String, BigDecimal> beforeBusApOperate = (Map<String, BigDecimal>)paramMap.get("beforeBusAmountMap");
                String orderObjAndExpenseItemKey = costObjKey + "@" + row.getString("expenseitem");
                BigDecimal mfgfeeBillSumAmount = mfgfeeBillToMap.get(orderObjAndExpenseItemKey);

                logger.info("暂估应付单==>{},当期金额==>{},从归集单获取到历史合计金额:==>{}", orderObjAndExpenseItemKey,totalAmount, mfgfeeBillSumAmount);
                if(mfgfeeBillSumAmount != null) {
                    totalAmount = totalAmount.subtract(mfgfeeBillSumAmount);
                    saveBill.set("totalamount", totalAmount);
                } else {
                    saveBill.set("totalamount", totalAmount);
                }

                if(beforeBusApOperate != null && beforeBusApOperate.get(orderObjAndExpenseItemKey) != null) {
                    BigDecimal beforeAmount = beforeBusApOperate.get(orderObjAndExpenseItemKey);
                    logger.info("当前单据==>{},获取到历史金额合计为{}", row.getString("billno"), beforeAmount);
                    saveBill.set("totalamount", saveBill.getBigDecimal("totalamount").add(beforeAmount));
                }
                // Marks the group as netted so later batches of the same group store their plain
                // totals.
                paramMap.put("isMerge", true);
            } else {
                saveBill.set("totalamount", totalAmount);
            }
        } else {
            saveBill.set("remark", ResManager.loadKDString("从财务应付单引入", "MfgfeeBillImportHelper_7", "macc-cad-common"));
            saveBill.set("srcbilltype","AP_FI");
            saveBill.set("totalamount", totalAmount);
        }

        // 委外类型
        String srcBillType = mfgApFeeImpSach.getString("srcbill");
        // Scheme source bill equal to AMOUNT_CREDITLOCAL gives outsourcing type A, anything else
        // B; billBuild also uses this value in its merge key.
        if(SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBillType)) {
            saveBill.set("outsourcetype", "A");
        } else {
            saveBill.set("outsourcetype", "B");
        }

        // With multi-factory costing, a dimension string shared across schemes in
        // "createMfgFeeBillKey" blocks a second scheme from building the same bill; parts are
        // concatenated without separators, e.g. 1, 2, 3 and "4@5" give "1234@5".
        if(paramMap.get("isEnableMultiFactory") != null && (boolean)paramMap.get("isEnableMultiFactory")) {
            StringBuilder mfgFeeBillDimension = new StringBuilder();
            mfgFeeBillDimension.append(manuOrgId).append(objId).append(expenseItemId).append(srcBillId);

            Set<String> createMfgFeeBillKey = new HashSet<>(16);
            if(paramMap.get("createMfgFeeBillKey") != null) {
                createMfgFeeBillKey = (Set<String>)paramMap.get("createMfgFeeBillKey");
                if(createMfgFeeBillKey.contains(mfgFeeBillDimension.toString())) {
                    logger.info("当前归集单维度{}已经被其他引入方案引入，不再重复引入",mfgFeeBillDimension.toString());
                    return;
                }
            }

            // The dimension is recorded before the zero-amount check, so it stays claimed even
            // when this bill is not kept.
            createMfgFeeBillKey.add(mfgFeeBillDimension.toString());
            paramMap.put("createMfgFeeBillKey", createMfgFeeBillKey);
        }

        // 归集单合计金额不等于0才生成归集单
        BigDecimal totalAmount2 = saveBill.getBigDecimal("totalamount");
        // Only non-zero totals become bills; a batch that nets to exactly 0 is dropped.
        if(totalAmount2.compareTo(BigDecimal.ZERO) !=0) {
            resultList.add(saveBill);
        }
    }


    // 制造费用单据导入helper
    // Helper class for manufacturing fee bill import


    /***
     * 封装关联信息
     * @param orgId 组织id
     * @param busData 业务业务单据查询结果集
     * @param fiData 业务财务单据查询结果集
     * @param paramMap 上下文参数
     * @param costCenterIdList 导入关联需要判断分摊的成本中心id集合
     */
    private static void queryCostObject(Long orgId, DataSet busData, DataSet fiData, Map<String, Object> paramMap, List<Object> costCenterIdList) {
        // With no rows of either kind, paramMap keeps whatever link maps an earlier scheme left in
        // it.
        if (busData.isEmpty() && fiData.isEmpty()) {
            return;
        }

        //核心参数 关联核心单据id 用做查询 委外mft订单单据id获取
        java.util.Set<Long> srcBillIds = new HashSet<>(50);
        //核心参数 关联核心单据分录id 用做查询 委外mft订单分录id获取
        java.util.Set<Long> seqIds = new HashSet<>(50);
        //存储物料id
        java.util.Set<Long> materialIds = new HashSet<>(50);
        //存储去重后财务单据,业务单据关联核心单据seq标识，如：应付000001@1
        //Store deduplicated financial bills and business bills, associated with the core bill sequence identifier, in the format: Payable000001@1
        java.util.Set<String> allCoreBillSeq = new HashSet<>(50);
        Iterator<Row> busIterator = busData.iterator();
        Iterator<Row> fiIterator = fiData.iterator();
        // Both datasets are read through the same code, so estimated and financial rows contribute
        // alike to the id sets and order-line pairs.
        while (busIterator.hasNext()) {
            Row next = busIterator.next();
            //关联核心单据id
            // Associated core document ID
            srcBillIds.add(next.getLong("corebillid"));
            seqIds.add(next.getLong("corebillentryid"));
            allCoreBillSeq.add(next.getString("corebillno") + "@" + next.getString("corebillentryseq"));
            materialIds.add(next.getLong("material"));
        }
        while (fiIterator.hasNext()) {
            Row next = fiIterator.next();
            //关联核心单据id
            // Associated core document ID
            srcBillIds.add(next.getLong("corebillid"));
            seqIds.add(next.getLong("corebillentryid"));
            allCoreBillSeq.add(next.getString("corebillno") + "@" + next.getString("corebillentryseq"));
            materialIds.add(next.getLong("material"));
        }
        QFilter outFilter = new QFilter("id", "in", srcBillIds);
        outFilter.and("billentry.id", "in", seqIds);
        outFilter.and("billstatus", "=", "C");
        // Purchase order lines map "orderNo@seq" to the outsourcing order entry id; only orders
        // with billstatus "C" are used.
        DynamicObjectCollection omMftOrderDynamicObj = QueryServiceHelper.query("pm_purorderbill", "billno,billentry.seq as seq,billentry.mftorderentryseq as omseq," +
                "billentry.mftordernumber as ombillno,billentry.mftorderid ombillid,billentry.mftorderentryid ombillentryid", outFilter.toArray());

        QFilter pomFilter = new QFilter("id", "in", srcBillIds);
        pomFilter.and("billentry.id", "in", seqIds);
        pomFilter.and("billstatus", "=", "C");
        DynamicObjectCollection pomMftOrderDynamicObj = QueryServiceHelper.query("pm_om_purorderbill", "billno as billno,billentry.seq as seq,billentry.mftorderentryseq as pomseq,billentry.mftordernumber as pombillno,billentry.mftorderid pombillid,billentry.mftorderentryid pombillentryid", pomFilter.toArray());

        //存储当前查询到的数据 采购订单号@核心单据分录号 ==委外seq,委外分录
        Map<String, Long> billObjMap = new HashMap<>();
        //存储委外订单分录id 用作查询关联的成本对象
        java.util.Set<Long> objSrcBillEntryIds = new HashSet<>(50);
        //存储委外订单id 所构成的key下存储对应的委外订单单据号和分录号
        Map<Long, String> mftOrderInfoMap = new HashMap<>(16);
        //存储已经存在委外订单的分录seq
        Set<String> hasPomCoreBillSeq = new HashSet<>(50);
        for (DynamicObject dynamicObject : omMftOrderDynamicObj) {
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long omBillEntryId = dynamicObject.getLong("ombillentryid");
            billObjMap.put(key, omBillEntryId);
            hasPomCoreBillSeq.add(key);
            objSrcBillEntryIds.add(omBillEntryId);
            mftOrderInfoMap.put(omBillEntryId, dynamicObject.getString("ombillno") + "@" + dynamicObject.getString("omseq"));
        }
        // Outsourcing purchase order lines run second, so for a pair found in both entities their
        // entry id wins in billObjMap.
        for (DynamicObject dynamicObject : pomMftOrderDynamicObj) {
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long pomBillEntryId = dynamicObject.getLong("pombillentryid");
            billObjMap.put(key, pomBillEntryId);
            hasPomCoreBillSeq.add(key);
            objSrcBillEntryIds.add(pomBillEntryId);
            mftOrderInfoMap.put(pomBillEntryId, dynamicObject.getString("pombillno") + "@" + dynamicObject.getString("pomseq"));
        }
        //儲存委外订单的相关信息到上下文
        paramMap.put("mftOrderInfoMap", mftOrderInfoMap);

        //成本中心物料分摊的id
        java.util.Set<Long> pzCostCenterIds = new HashSet<>(16);
        //查找业务类型为物料分摊的成本中心
        if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
            List<Long> costCenterIds = new ArrayList<>();
            costCenterIdList.forEach(s -> costCenterIds.add(Long.parseLong(String.valueOf(s))));

            // Rules are keyed by the org id string for the org-level rule and by org id followed
            // by cost center id for a center rule, e.g. org 10 and center 20 give "1020"; a center
            // rule overrides the org rule.
            Map<String, DynamicObject> ruleMap = CostObjectHelper.getRulesMap(orgId, costCenterIds);
            String org = String.valueOf(orgId);
            DynamicObject orgRule = ruleMap.get(org);
            costCenterIds.forEach(s -> {
                DynamicObject rule = ruleMap.get(org.concat(String.valueOf(s)));
                String bizType = "";
                if (rule != null) {
                    bizType = rule.getString("biztype");
                } else if (orgRule != null) {
                    bizType = orgRule.getString("biztype");
                }
                // Cost centers whose business type is BIZTYPE_PZ look up cost objects by material
                // instead of by outsourcing entry.
                if (CostObjectEnum.BIZTYPE_PZ.getValue().equals(bizType)) {
                    pzCostCenterIds.add(s);
                }
            });
        }
        // 采购订单号@核心单据分录号->未关联委外分录
        allCoreBillSeq.removeAll(hasPomCoreBillSeq);
        // 把没有委外订单的数据额外存储起来
        // Store the additional data without a delegate order
        paramMap.put("noPomCoreBillSeq", allCoreBillSeq);
        // billObjMap and billDynamicObjMap are replaced only when some link was found; cost
        // objects are keyed by probill, the last one winning for a shared probill.
        if (!billObjMap.isEmpty()) {
            paramMap.put("billObjMap", billObjMap);
            QFilter filter4 = new QFilter("billstatus", "=", "C");
            filter4.and("org", "=", orgId);
            filter4.and("probill", "in", objSrcBillEntryIds);
            Map<Long, DynamicObject> map = new HashMap<>(50);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costobject", "id," +
                    "probill,srcbillnumber,srcbillrow,costcenter,costcenter.orgduty.number AS orgduty", filter4.toArray());
            if (dynamicObjects != null && dynamicObjects.size() > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long proBillEntryId = dynamicObject.getLong("probill");
                    map.put(proBillEntryId, dynamicObject);
                }
            }
            paramMap.put("billDynamicObjMap", map);
        }

        //存在成本中心物料分摊 则且物料都存在的情况下 关联查询关联成本对象信息
        if (!CadEmptyUtils.isEmpty(pzCostCenterIds) && !CadEmptyUtils.isEmpty(materialIds)) {
            QFilter filter4 = new QFilter("billstatus", "=", "C");
            filter4.and("org", "=", orgId);
            filter4.and("costcenter", "in", pzCostCenterIds);
            filter4.and("material", "in", materialIds);
            Map<Long, DynamicObject> map = new HashMap<>(50);
            DynamicObjectCollection pzCostObject = QueryServiceHelper.query("cad_costobject", "id," +
                    "material,srcbillnumber,srcbillrow,costcenter,costcenter.orgduty.number AS orgduty", filter4.toArray());
            if (pzCostObject != null && pzCostObject.size() > 0) {
                for (DynamicObject costObject : pzCostObject) {
                    long materialId = costObject.getLong("material");
                    map.put(materialId, costObject);
                }
            }
            paramMap.put("pzBillDynamicObjMap", map);
        }
    }

    /**
     * 查询应付业务数据
     *
     * @param orgId        组织id
     * @param paramMap     上下文参数
     * @param existIds     已导入的分录id
     * @param type         区分是查询财务还是业务数据 fi/bus
     * @param mfgFeeImpSch 导入方案
     * @return 应付数据结果集
     */
    private static DataSet queryApData(Long orgId, Map<String, Object> paramMap, Set<Long> existIds, String type,
                                       DynamicObject mfgFeeImpSch) {
        // Returns this scheme's payable rows for the current period: financial rows ("fi") from
        // ap_finapbill detail entries or estimated rows ("bus") from ap_busbill entries, both with
        // a common column set used by billBuild and queryCostObject.
        String srcBill = mfgFeeImpSch.getString("srcbill");
        String algoKey = ALGO_KEY_CLASS_NAME + ".queryApData()";
        // The cost account's period id (set by the caller) gives the date range stored by
        // addCurrentPeriodLastDate.
        String periodId = String.valueOf(paramMap.get(mfgFeeImpSch.getString("costaccount.id")));
        Map<Date, Date> dataRange = (Map<Date, Date>) paramMap.get(periodId);
        //应付单的主表
        QFilter generalFilter = new QFilter("billstatus", "=", "C");
        generalFilter.and("org", "=", orgId);
        //查询 费用 单据类型的业务数据
        generalFilter.and("biztype.domain", "=", "5");

        //应付处理中用到的费用项目
        long expenId = 0L;
        boolean isProcess = SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBill);
        // For the AMOUNT_CREDITLOCAL source bill the expense item column is a constant taken from
        // the scheme's first entry row, and only entries with expense item 0 are selected.
        if (isProcess) {
            DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
            expenId = entreaties.get(0).getLong("expenseitem.id");
        }
        //应付过滤时间段
        for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
            generalFilter.and("bookdate", ">=", entry.getKey());
            generalFilter.and("bookdate", "<=", entry.getValue());
        }
        if ("fi".equals(type)) {
            String field;
            if (isProcess) {
                field = "id,billno,basecurrency as currency,exratedate,exratetable.id as exratetableid,detailentry.id as entryid,billtypeid as billtype,'" + expenId + "' expenseitem," +
                        "detailentry.intercostamt as e_amount,detailentry.e_amountbase as e_localamt," +
                        "detailentry.corebillno as corebillno,detailentry.corebillentryseq as corebillentryseq," +
                        "detailentry.material as material,detailentry.corebillid as corebillid,detailentry.corebillentryid as corebillentryid," +
                        "'fi' importtype";
                generalFilter.and("detailentry.expenseitem", "=", 0L);
            } else {
                field = "id,billno,basecurrency as currency,exratedate,exratetable.id as exratetableid,detailentry.id as entryid,billtypeid as billtype," +
                        " detailentry.expenseitem as expenseitem," +
                        "detailentry.intercostamt as e_amount,detailentry.e_amountbase as e_localamt," +
                        "detailentry.corebillno corebillno,detailentry.corebillentryseq as corebillentryseq," +
                        "detailentry.material as material,detailentry.corebillid as corebillid,detailentry.corebillentryid as corebillentryid," +
                        "'fi' importtype";
                generalFilter.and("detailentry.expenseitem", "!=", 0L);
            }
            // Outside check mode already-imported entries are excluded; in check mode they appear
            // again.
            if(paramMap.get("operation") == null || !"check".equals(paramMap.get("operation"))){
                generalFilter.and("detailentry.id", "not in", existIds);
            }
            // Background parameter defaulting to "1"; when "1", bills with istanspay true are left
            // out.
            String filterIstanspay = CadBgParamUtils.getCadBgParamForString("filterIstanspay", "1");
            if("1".equals(filterIstanspay)){
                generalFilter.and("istanspay", "=", false);
            }
            DataSet fiDataSet = QueryServiceHelper.queryDataSet(algoKey, "ap_finapbill", field, generalFilter.toArray(), null);
            //查询核销记录扣减
            if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.CHECK_AP_RECORD)) {
                Set<Long> billIds = new HashSet<>(32);
                for (Row row : fiDataSet.copy()) {
                    Long fiId = row.getLong("id");
                    billIds.add(fiId);
                }
                if (!CadEmptyUtils.isEmpty(billIds)) {
                    QFilter asstFilter = new QFilter("entry.e_billid", "in", billIds);
                    if(!CadEmptyUtils.isEmpty(dataRange)){
                        Long costAccountId = mfgFeeImpSch.getLong("costaccount.id");
                        QFilter qFilter = new QFilter("org", "=", orgId);
                        qFilter.and("entryentity.costaccount", "=", costAccountId);
                        qFilter.and("entryentity.isenabled", "=", Boolean.TRUE);
                        // The start period comes from the enabled entry of sca_startstdcost for
                        // this org and cost account; without it no subtraction happens.
                        DynamicObject startCostDy = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.startperiod startperiod", qFilter.toArray());
                        Date startDate = null;
                        if(startCostDy != null){
                            long startPeriodId = startCostDy.getLong("startperiod");
                            Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(startPeriodId));
                            if(dateByPeriod != null){
                                startDate = dateByPeriod.get("begindate");
                            }
                        }
                            if(startDate != null){
                                asstFilter.and("billdate", "<=", startDate);
                                // Verification amounts are summed per payable entry so the join
                                // adds at most one value per entry.
                                DataSet vr4Assets = QueryServiceHelper.queryDataSet("queryVR4Asst", "ap_verifyrecord", "entry.e_billentryid as entryid,entry.e_localverifyamt verifyamount", new QFilter[]{asstFilter}, null).groupBy(new String[]{"entryid"}).sum("verifyamount").finish();
                                // Hand-written resource handling: vr4Assets is closed in every
                                // case, and a close failure is attached as suppressed when the
                                // join itself failed.
                                Throwable e = null;
                                try {
                                    // Left join keeps entries without verification; for those
                                    // verifyamount is null and amounts stay as they are, otherwise
                                    // e.g. 1000 with 300 verified becomes 700 in both amount
                                    // columns.
                                    fiDataSet = fiDataSet.leftJoin(vr4Assets).on("entryid", "entryid").select(fiDataSet.getRowMeta().getFieldNames(), new String[]{"verifyamount"}).finish();
                                    fiDataSet = fiDataSet.select("id,billno,currency,exratedate,exratetableid,entryid,billtype,expenseitem,material,case when verifyamount is null then e_amount else e_amount-verifyamount end e_amount,case when verifyamount is null then e_localamt else e_localamt-verifyamount end e_localamt,corebillno,corebillentryseq,corebillid,corebillentryid,importtype");
                                } catch (Throwable e1) {
                                    e = e1;
                                    throw e1;
                                } finally {
                                    if (vr4Assets != null) {
                                        if (e != null) {
                                            try {
                                                vr4Assets.close();
                                            } catch (Throwable closeError) {
                                                e.addSuppressed(closeError);
                                            }
                                        } else {
                                            vr4Assets.close();
                                        }
                                    }

                                }
                            }
                    }

                }
            }
            return fiDataSet;
        } else {
            String field;
            if (isProcess) {
                field = "id,billno,basecurrency as currency,exratedate,exratetable.id as exratetableid,entry.id as entryid,billtype,'" + expenId + "' expenseitem," +
                        "entry.intercostamt as e_amount,entry.e_localamt as e_localamt," +
                        "entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq," +
                        "entry.e_material as material,entry.corebillid as corebillid,entry.corebillentryid as corebillentryid," +
                        "'bus' importtype,entry.e_srcentryid srcbusentryid,bizdate";
                generalFilter.and("entry.e_expenseitem", "=", 0L);
            } else {
                field = "id,billno,basecurrency as currency,exratedate,exratetable.id as exratetableid,entry.id as entryid,billtype," +
                        " entry.e_expenseitem as expenseitem," +
                        "entry.intercostamt as e_amount,entry.e_localamt as e_localamt," +
                        "entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq," +
                        "entry.e_material as material,entry.corebillid as corebillid,entry.corebillentryid as corebillentryid," +
                        "'bus' importtype,entry.e_srcentryid srcbusentryid,bizdate";
                generalFilter.and("entry.e_expenseitem", "!=", 0L);
            }
            if(paramMap.get("operation") == null || !"check".equals(paramMap.get("operation"))){
                generalFilter.and("entry.id", "not in", existIds);
            }

            // With CHECK_AP_RECORD and a start date, estimated entries with a business date before
            // the start date are excluded.
            Date beginDate = null;
            if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.CHECK_AP_RECORD)) {
                if(!CadEmptyUtils.isEmpty(dataRange)){
                    Long costAccountId = mfgFeeImpSch.getLong("costaccount.id");
                    QFilter qFilter = new QFilter("org", "=", orgId);
                    qFilter.and("entryentity.costaccount", "=", costAccountId);
                    qFilter.and("entryentity.isenabled", "=", Boolean.TRUE);
                    DynamicObject startCostDy = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.startperiod startperiod", qFilter.toArray());

                    if(startCostDy != null){
                        long startPeriodId = startCostDy.getLong("startperiod");
                        Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(startPeriodId));
                        if(dateByPeriod != null){
                            beginDate = dateByPeriod.get("begindate");
                        }
                    }
                }

                if(beginDate != null){
                    generalFilter.and("bizdate", ">=", beginDate);
                }
            }
            DataSet busDataSet = QueryServiceHelper.queryDataSet(algoKey, "ap_busbill", field, generalFilter.toArray(), null);

            if(busDataSet != null){
                //排除源单业务日期早于开始日期的红冲分录
                if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.CHECK_AP_RECORD)) {
                    if(beginDate != null){
                        logger.info("开始日期:{}",beginDate);
                        // Entries with a non-zero srcbusentryid point at a source entry; those
                        // whose source has a business date before the start date are filtered out
                        // below.
                        DataSet cxDataSet = busDataSet.copy().filter("srcbusentryid !=0");
                        Set<Long> cxEntryIds = new HashSet<>(32);
                        Set<Long> filterEntryId = new HashSet<>(32);
                        if (cxDataSet != null) {
                            for (Row row : cxDataSet) {
                                Long cxEntryId = row.getLong("srcbusentryid");
                                cxEntryIds.add(cxEntryId);
                            }
                        }
                        logger.info("销单分录id:{}", SerializationUtils.toJsonString(cxEntryIds));
                        if(!CadEmptyUtils.isEmpty(cxEntryIds)){
                            QFilter entryIdQf = new QFilter("entry.id","in",cxEntryIds);
                            DataSet srcDataSet = QueryServiceHelper.queryDataSet(
                                    "MfgBillImp-filbizdate",
                                    "ap_busbill",
                                    "entry.id entryid,bizdate",
                                    new QFilter[]{entryIdQf},null);
                            if(srcDataSet != null){
                                for (Row row : srcDataSet) {
                                    Long entryId = row.getLong("entryid");
                                    Date bizDate = row.getDate("bizdate");
                                    if(bizDate != null && bizDate.before(beginDate)){
                                        filterEntryId.add(entryId);
                                    }
                                }
                            }
                        }
                        logger.info("需要排除的销单分录id:{}", SerializationUtils.toJsonString(filterEntryId));
                        StringBuilder sb = new StringBuilder();
                        for (Long entryId : filterEntryId) {
                            sb.append(entryId).append(",");
                        }
                        logger.info("过滤str：{}", sb);
                        // Runs only when at least one id was collected; the trailing comma is cut,
                        // e.g. ids 5 and 9 give "srcbusentryid not in(5,9)".
                        if(sb.length() > 1){
                            String filterStr = "srcbusentryid not in(" + sb.substring(0,sb.length() - 1) + ")";
                            busDataSet = busDataSet.filter(filterStr);
                        }
                    }
                }
            }
            return busDataSet;
        }
    }





	/**
	 * Builds voucher-based bills for the given GL schemes: stale bills are deleted, posted
	 * vouchers are grouped per account, period, books type and org, each scheme turns matching
	 * entries into one bill per entry, and entries are then merged by group key with zero totals
	 * dropped.
	 */
	private static List<DynamicObject> buildGlBills(Long orgId, Set<Long> costAccountSet, List<Object> costCenterIdList,
			DynamicObjectCollection glCollect, Map<String, Object> paramMap) {
		List<DynamicObject> resultBillList = new ArrayList<>(10);
		if (CadEmptyUtils.isEmpty(glCollect)) {
			return resultBillList;
		}
		// 过程缓存
		Map<String, DynamicObjectCollection> cacheMap = new HashMap<>();
		paramMap.put("cacheMap", cacheMap);
		// 查询导入方案
		QFilter impIdQFilter = new QFilter("id", "in", toArrIds(glCollect));
		DynamicObject[] mfgFeeImpSachs = BusinessDataServiceHelper.load("sca_mfgfeeimpsch",
				"id,billno,org,costaccount,manuorg,srcbizsys,accountbook,groupfield,srcfield,srcbill,"
						+ "accountview,accountviews,assgrp,assgrpcondition,entryentity.costcentertype,"
						+ "costcenter,expenseitemtype,expenseitem,amount,productgroup",
				impIdQFilter.toArray(), "level asc,auditdate desc");
		List<DynamicObject> dynamicObjects = Arrays.asList(mfgFeeImpSachs);
		Set<String> costCenterIdSet = new HashSet<>(16);
		if (costCenterIdList != null && !costCenterIdList.isEmpty()) {
			costCenterIdList.forEach(id -> {
				costCenterIdSet.add(id.toString());
			});
		}
		// 处理重复方案
		Set<String> repeatSchSet = new HashSet<>();
		paramMap.put("repeatSchSet",repeatSchSet);

		MfgFeeImportReport report = (MfgFeeImportReport) paramMap.get("report");
		// 获取已导入的单据
		report.logReportDetail(ResManager.loadKDString("获取已导入的源单。", "MfgfeeBillImportHelper_25", "macc-cad-common"));
		// mfgBillId,<凭证分录ID集合> 已存在的制造费用单ID和其凭证分录ID
		Map<Long, Set<Long>> existBillGlVoucherIds = new HashMap<>(16);
		// voucherEntryId,<mfgBillId,生成时间>
		Map<Long, Map<Long, Date>> existMfgBills = new HashMap<>(16);
		// voucherEntryIds also holds entry ids of AP bills, but existMfgBills and
		// existBillGlVoucherIds are filled only for bills of type VOUCHER.
		Set<Long> voucherEntryIds = getImportedSrcBillEntryIds(orgId, costAccountSet, paramMap, existBillGlVoucherIds,
				existMfgBills);
		// 校验时，不再进行重新生成的校验
		boolean isCheck = paramMap.get("operation") != null && "check".equals(paramMap.get("operation"));
		// Check mode skips regeneration and deletion; already imported entries are kept as they
		// are.
		if (!isCheck) {

			// 源凭证 posttime 大于已存在单据生成时间的，或源凭证已被删除的，删除已生成的单据并重新生成
			QFilter idQFilter = new QFilter("entries.id", "in", voucherEntryIds);
			DataSet glVoucherIdsDs = QueryServiceHelper.queryDataSet("getGlVoucherIds", "gl_voucher",
					"entries.id entryid,posttime", idQFilter.toArray(), null);
			// 仍存在的凭证分录ID
			Set<Long> existVoucherEntryIds = new HashSet<>(16);
			Set<Long> deleteMfgBillIds = new HashSet<>(16);
			glVoucherIdsDs.forEach(s -> {
				long voucherEntryId = s.getLong("entryid");
				existVoucherEntryIds.add(voucherEntryId);
				Map<Long, Date> existBillDateMap = existMfgBills.get(voucherEntryId);
				// A voucher posted after the bill covering its entry was created causes that bill
				// to be deleted and all its entries to be released for reimport.
				if (s.get("posttime") != null && !CadEmptyUtils.isEmpty(existBillDateMap)) {
					if (s.getDate("posttime").getTime() > existBillDateMap.values().iterator().next().getTime()) {
						// 当前的生成时间大于 已生成的源凭证分录的生成时间
						long mfgBillId = existBillDateMap.keySet().iterator().next();
						deleteMfgBillIds.add(mfgBillId);
						if (!CadEmptyUtils.isEmpty(existBillGlVoucherIds.get(mfgBillId))) {
							// 移除重新生成的凭证分录ID（支持多次生成，先删除）
							voucherEntryIds.removeAll(existBillGlVoucherIds.get(mfgBillId));
						}
						logger.info("update voucherEntryId ==>{}", voucherEntryId);
					}
				}
			});

			logger.info("voucherEntryId update, deleteMfgBillIds size ==> {}", deleteMfgBillIds.size());
			// 已导入但凭证已不存在的分录
			Set<Long> deleteVoucherEntryIds = new HashSet<>(voucherEntryIds.size());
			deleteVoucherEntryIds.addAll(voucherEntryIds);
			deleteVoucherEntryIds.removeAll(existVoucherEntryIds);
			if (!CadEmptyUtils.isEmpty(deleteVoucherEntryIds)) {
				logger.info("delete voucherEntryIds size ==>{}", deleteVoucherEntryIds.size());
				deleteVoucherEntryIds.forEach(s -> {
					// 凭证已删除，对应的制造费用单也需删除
					Map<Long, Date> existBillDateMap = existMfgBills.get(s);
					if (!CadEmptyUtils.isEmpty(existBillDateMap)) {
						long mfgBillId = existBillDateMap.keySet().iterator().next();
						deleteMfgBillIds.add(mfgBillId);
						if (!CadEmptyUtils.isEmpty(existBillGlVoucherIds.get(mfgBillId))) {
							// 移除重新生成的凭证分录ID（支持多次生成，先删除）
							voucherEntryIds.removeAll(existBillGlVoucherIds.get(mfgBillId));
						}
					}
				});
			}
			if (!CadEmptyUtils.isEmpty(deleteMfgBillIds)) {
				logger.info("deleteMfgBillIds size ==>{}", deleteMfgBillIds.size());
				// Stores the count, not the ids; the driver adds it to the deleted total in its
				// message.
				paramMap.put("deleteMfgBillIds", deleteMfgBillIds.size());
				MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
				DeleteServiceHelper.delete(dt, deleteMfgBillIds.toArray());
			}
		}

		// 获取成本中心对应的源数据,在进行归集单生成的时候使用
		Map<String, List<DynamicObject>> costCenterSourceDataListMap = getCostCenterSourceDataMap(costCenterIdList);
		report.logCheckDesc(String.format(ResManager.loadKDString("获取到已存在的单据%s条。", "MfgfeeBillImportHelper_26",
				"macc-cad-common"), voucherEntryIds.size()));

		// 查询凭证，并按科目+期间对凭证数据分组
		report.logReportDetail(ResManager.loadKDString("查询凭证并按科目和期间对凭证数据分组。", "MfgfeeBillImportHelper_35", "macc-cad-common"));
		Map<Long, Long> vouIdToAccountMap = new HashMap<>(16);
        // Entries still in voucherEntryIds are excluded from the query outside check mode, so only
        // new or released entries come back.
        Map<String, List<DynamicObject>> srcBillMap = getAllSrcBillByImpSch(mfgFeeImpSachs, paramMap, orgId,
                voucherEntryIds, vouIdToAccountMap);
		report.logCheckDesc(String.format(ResManager.loadKDString("共获得凭证分组数据%s组。", "MfgfeeBillImportHelper_36", "macc-cad-common"),
				srcBillMap.size()));
		logger.info("importMfgFeeBillBySys getAllSrcBillByImpSch size ==>{}", srcBillMap.keySet());
		// 获取科目核算维度
		Map<String, List<String>> flexFieldMap = getFlexFieldMap();
		logger.info("getFlexFieldMap result ==>{}", flexFieldMap);
		// 账簿核算体系,查询账簿核算体系类型：财务 管理
		Set<Long> booksTypeIds = new HashSet<>(10);
		Map<String, String> groupFieldSrcKeyMap = new HashMap<>(4);
		// For a group field used by several schemes, the last scheme's source field wins.
		for (DynamicObject dynamicObject : dynamicObjects) {
			booksTypeIds.add(dynamicObject.getLong("accountbook.bookstype.id"));
			if (!CadEmptyUtils.isEmpty(dynamicObject.getString("groupfield"))
					&& !CadEmptyUtils.isEmpty(dynamicObject.getString("srcfield"))) {
				groupFieldSrcKeyMap.put(dynamicObject.getString("groupfield"), dynamicObject.getString("srcfield"));
			}
		}
		if (!CadEmptyUtils.isEmpty(groupFieldSrcKeyMap)) {
			// Flex fields of the group-field entities are added to the default map, so
			// toMfgFeeBill can read their values.
			Map<String, List<String>> groupFlexFieldMap = getFlexFieldMap(
					groupFieldSrcKeyMap.keySet().toArray(new String[0]));
			flexFieldMap.putAll(groupFlexFieldMap);
			logger.info("groupFlexFieldMap result ==>{}", flexFieldMap);
		}
		if (!booksTypeIds.isEmpty()) {
			QFilter filter = new QFilter("id", "in", booksTypeIds);
			DynamicObjectCollection accountBookTypes = QueryServiceHelper.query("bd_accountbookstype",
					"id,accounttype",
					new QFilter[] { filter });
			for (DynamicObject accountBookType : accountBookTypes) {
				// Stored as "accountBookType@<booksTypeId>"; getVoucher needs it to rebuild the
				// grouping key.
				paramMap.put("accountBookType@" + accountBookType.getLong("id"), accountBookType.getString("accounttype"));
			}
		}
		// 根据导入方案生成单据
		List<DynamicObject> billList = new ArrayList<>();
		for (DynamicObject mfgFeeImpSch : dynamicObjects) {
			DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
			if (entreaties.size() == 0) {
				continue;
			}
			DynamicObject mfgFeeImpSchRow = entreaties.get(0);
			// Only the scheme's first entry row is read here and in the later steps.
			Long schCostCenterId = mfgFeeImpSchRow.getLong("costcenter.id");
			// 如果导入方案的成本中心不为空，并且导入方案中的成本中心不包含于当前制造费用归集单的成本中心，那么也需要跳过
			if (!CadEmptyUtils.isEmpty(schCostCenterId) && !costCenterIdSet.contains(schCostCenterId.toString())) {
				logger.info("符合的成本中心集合==>{},当前成本中心==>{}", costCenterIdSet, schCostCenterId);
				continue;
			}
			// 按导入方案匹配凭证
			report.logReportDetail(String.format(ResManager.loadKDString("导入方案“%s”开始匹配凭证。", "MfgfeeBillImportHelper_37",
					"macc-cad-common"), mfgFeeImpSch.getString("billno")));
			Map<String, List<DynamicObject>> voucherMap = getVoucher(mfgFeeImpSch, paramMap, srcBillMap);
			// 匹配出当前导入方案的凭证分组数据
			if (CadEmptyUtils.isEmpty(voucherMap)) {
				report.logCheckDesc(String.format(ResManager.loadKDString("导入方案“%s”未匹配到符合条件的凭证。",
						"MfgfeeBillImportHelper_38", "macc-cad-common"), mfgFeeImpSch.getString("billno")));
				logger.info("当前单据未匹配到符合条件的凭证==>{}", srcBillMap);
				continue;
			}
			report.logCheckDesc(String.format(ResManager.loadKDString("导入方案“%1$s”匹配凭证完成，分组数据%2$s条。",
					"MfgfeeBillImportHelper_59", "macc-cad-common"), mfgFeeImpSch.getString("billno"),
					voucherMap == null ? 0 : voucherMap.size()));

			// 开始生成
			report.logReportDetail(String.format(ResManager.loadKDString("导入方案“%s”生成归集单",
					"MfgfeeBillImportHelper_40", "macc-cad-common"), mfgFeeImpSch.getString("billno")));
			// Appends to billList, which is shared by all schemes of this run.
			if (!CadEmptyUtils.isEmpty(voucherMap)) {
				toMfgFeeBill(mfgFeeImpSch, billList, voucherMap, paramMap, flexFieldMap, costCenterSourceDataListMap);
			}
			report.logCheckDesc(String.format(ResManager.loadKDString("导入方案“%1$s”生成归集单%2$s条。",
					"MfgfeeBillImportHelper_60", "macc-cad-common"), mfgFeeImpSch.getString("billno"), billList.size()));

		}

		// 对归集单进行合并
		report.logReportDetail(ResManager.loadKDString("开始合单", "MfgfeeBillImportHelper_42", "macc-cad-common"));
		Map<String, DynamicObject> groupBillMap = new HashMap<>(16);
		Map<String, Integer> billCurrCountMap = new HashMap<>(16);
		StringBuilder groupKey = new StringBuilder();
		Map<String, Set<String>> srcSysCombMap = new HashMap<>(16);
		// Bills whose cost center is not in the caller's list are dropped before merging.
		for (DynamicObject bill : billList) {
			long costCenterId = bill.getLong("costcenter");
			if (!costCenterIdSet.contains(Long.toString(costCenterId))) {
				logger.info("成本中心不满足要求,自动跳过==>{}", costCenterId);
				continue;
			}
			generateGroupBill(groupBillMap, bill, groupKey, billCurrCountMap, srcSysCombMap, vouIdToAccountMap,
					groupFieldSrcKeyMap);
		}
		// Every merged bill gets the deployed gl application as an extra source system row.
		fillMulSrcSys(groupBillMap, srcSysCombMap);
		// Merged bills whose totals net to zero are removed.
		Map<String, DynamicObject> resultMap = groupBillMapFilterAmount(groupBillMap);
		if (!resultMap.isEmpty()) {
			resultBillList.addAll(resultMap.values());
		}
		report.logCheckDesc(String.format(ResManager.loadKDString("合单完成，合单后单据%s条。", "MfgfeeBillImportHelper_43",
				"macc-cad-common"), resultBillList.size()));
		return resultBillList;
	}

	/**
	 * Indexes cost center mapping documents by each entry's "sourceType@sourceDataId", e.g.
	 * "mpdm_workcentre@88"; a document with several entries appears under several keys.
	 */
	private static Map<String, List<DynamicObject>> getCostCenterSourceDataMap(List<Object> costCenterIds) {
		Map<String, List<DynamicObject>> costCenterSourceDataListMap = new HashMap<>(16);
		QFilter ccFilter = new QFilter("costcenter", "in", costCenterIds);
		DynamicObject[] centerSourceMap = BusinessDataServiceHelper.load("bos_costcentersourcemap",
				"id,costcenter,effectdate,expdate,entryentity.sourcetype,entryentity.sourcedata", ccFilter.toArray());
		if (CadEmptyUtils.isEmpty(centerSourceMap)) {
			return costCenterSourceDataListMap;
		}
		for (DynamicObject sourceMap : centerSourceMap) {
			DynamicObjectCollection entryEntity = sourceMap.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
                String mapKey = entry.getString("sourcetype") + "@" + entry.getLong("sourcedata.id");
				costCenterSourceDataListMap.computeIfAbsent(mapKey, s -> new ArrayList<>()).add(sourceMap);
			}
		}
		return costCenterSourceDataListMap;
	}

	/**
	 * 过滤单据金额为0的归集单
	 *
	 * @param groupBillMap
	 *            合单后的 Map
	 * @return 返回过滤后的单据
	 */
	private static Map<String, DynamicObject> groupBillMapFilterAmount(Map<String, DynamicObject> groupBillMap) {
		Map<String, DynamicObject> resultMap = new HashMap<>();
		for (Map.Entry<String, DynamicObject> entry : groupBillMap.entrySet()) {
			DynamicObject dynamicObject = entry.getValue();
			BigDecimal amount = dynamicObject.getBigDecimal("totalamount");
			// Zero totals are dropped, e.g. +500 and −500 merged into one bill give 0 and the bill
			// is skipped.
			if (amount.compareTo(BigDecimal.ZERO) != 0) {
				resultMap.put(entry.getKey(), dynamicObject);
			} else {
				logger.info("当前归集单金额合并后为0,自动跳过");
			}
		}
		return resultMap;
	}

	private static void fillMulSrcSys(Map<String, DynamicObject> groupBillMap, Map<String, Set<String>> srcSysCombMap) {
		QFilter filter = new QFilter("number", "=", "gl");
		filter.and("deploystatus", "=", "2");
		// 查询已部署的名为gl的业务应用，存在时作为归集单的来源系统
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", filter.toArray());
		if (dynamicObject != null) {
			String sourceSysId = dynamicObject.getString("id");
			// One source system row is added to each bill.
			for (DynamicObject bill : groupBillMap.values()) {
				DynamicObjectCollection mulSrcSys = bill.getDynamicObjectCollection("mulsrcsys");
				DynamicObject srcSys = mulSrcSys.addNew();
				srcSys.set("fbasedataid", sourceSysId);
			}
		}

	}

	/**
	 * 按导入方案查询已过账的凭证并分组
	 *
	 * @param mfgFeeImpSchs
	 *            凭证导入方案
	 * @param paramMap
	 *            过程缓存
	 * @param orgId
	 *            制造组织ID
	 * @param voucherEntryIds
	 *            已生成的 voucher 分录 ID
	 * @param vouIdToAccountMap
	 *            凭证分录ID与科目ID的对应关系
	 * @return 返回凭证分组数据<科目ID@期间@会计核算体系@核算组织ID,凭证数据>
	 */
	private static Map<String, List<DynamicObject>> getAllSrcBillByImpSch(DynamicObject[] mfgFeeImpSchs,
			Map<String, Object> paramMap, Long orgId, Set<Long> voucherEntryIds,
			Map<Long, Long> vouIdToAccountMap) {
		// Loads the posted voucher entries for all GL schemes at once and groups them by
		// "accountId@periodId@accountType@orgId"; vouIdToAccountMap receives the account of every
		// entry.
		Set<Long> accountViewIds = new HashSet<>(16);
		Set<Long> origAccountViewIds = new HashSet<>(16);
		Set<Long> periodIds = new HashSet<>(16);
		Set<Long> accountBookOrg = new HashSet<>(5);
		// origAccountViewIds is shared across iterations, so each scheme's translation call
		// receives the accounts of all schemes seen so far.
		for (DynamicObject mfgFeeImpSch : mfgFeeImpSchs) {
			DynamicObjectCollection collection = mfgFeeImpSch.getDynamicObjectCollection("accountviews");
			for (DynamicObject dynamicObject : collection) {
				origAccountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
			}
			// The current period comes from the caller's cost account to period mapping.
			Long currPeriod = (Long) paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));
			Set<Long> transAccountViewIds = tranAccountViewIds(origAccountViewIds, currPeriod);
			accountViewIds.addAll(transAccountViewIds);
			periodIds.add(currPeriod);
			accountBookOrg.add(mfgFeeImpSch.getDynamicObject("accountbook").getLong("org.id"));
		}
		QFilter orgQF = new QFilter("org", "in", accountBookOrg);

		// Only leaf accounts are queried, because voucher entries are booked on leaf accounts.
		Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountViewIds);
		logger.info("原科目==>{},查询到的叶子节点科目==>{}", accountViewIds, leafAccountViewIds);
		QFilter accountViewQF = new QFilter("entries.account", "in", leafAccountViewIds);
		QFilter billStatusQF = new QFilter("ispost", "=", Boolean.TRUE);
		QFilter currPeriodQF = new QFilter("period.id", "in", periodIds);
		logger.info("getAllSrcBillByImpSch periodIds==>{}", JSON.toJSONString(periodIds));
		QFilter idNotQF = null;
        if (!CadEmptyUtils.isEmpty(voucherEntryIds)) {
            if (paramMap.get("operation") == null || !"check".equals(paramMap.get("operation"))) {
                idNotQF = new QFilter("entries.id", "not in", voucherEntryIds);
            }
        }
		// 排除业务系统生成类型的凭证
		Set<String> numbers = new HashSet<>();
		numbers.add("sca");
		numbers.add("cad");
		QFilter sourceSysQF = new QFilter("sourcesys.number", "not in", numbers);
		String fields = "id,org.id as org,sourcesys,bookeddate,booktype.accounttype as accountType,"
				+ "sourcesys.number AS srcSysNum,period.id AS periodId,vouchertype,billno AS srcbillnum,"
                + "entries.id AS voucherentry,entries.account.id AS accountId,entries.assgrp.id AS assgrpId,entries.assgrp.value AS assgrpValue,"
				+ "entries.account.dc AS dc,entries.debitlocal AS debitlocal,entries.creditlocal AS creditlocal";
		QFilter[] qf = new QFilter[] { orgQF, accountViewQF, billStatusQF, currPeriodQF, idNotQF, sourceSysQF };
		DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", fields, qf);
		logger.info("获取到的未解析的凭证条数 : " + vouchers.size());
		Map<String, List<DynamicObject>> srcBillMap = new HashMap<>(16);
		if (vouchers.isEmpty()) {
			return srcBillMap;
		}
		// <科目ID@期间@会计核算体系@核算组织ID,凭证数据>
		StringBuilder srcBillKeySb = new StringBuilder();
		// Example key "3001@55@1@100" for account 3001, period 55, books type 1 and org 100;
		// getVoucher builds the same form to look groups up.
		for (DynamicObject srcBill : vouchers) {
			srcBillKeySb.setLength(0);
			long accountId = srcBill.getLong("accountId");
			srcBillKeySb.append(accountId).append('@')
					.append(srcBill.getString("periodId")).append('@')
					.append(srcBill.getString("accountType")).append('@')
					.append(srcBill.getString("org"));
			srcBillMap.computeIfAbsent(srcBillKeySb.toString(), s -> new ArrayList<>()).add(srcBill);
            vouIdToAccountMap.put(srcBill.getLong("voucherentry"), accountId);
		}
		return srcBillMap;
    }






	/**
	 * 将科目转换为当前期间结束日期有效的科目版本，取不到时返回原科目
	 * @param origAccountViewIds 引入任务选择的科目
	 * @param currPeriod 当前期间
	 */
	public static Set<Long> tranAccountViewIds(Set<Long> origAccountViewIds, Long currPeriod) {
		// Maps account ids to their master ids and returns the versions valid at the current
		// period's end date (start date ≤ end date < version end date); when none is found, the
		// original ids are returned.
		Set<Long> accountViewIds = new HashSet<>(16);
		QFilter qFilter = new QFilter("id", "in", origAccountViewIds);
		DynamicObject[] accountViews = BusinessDataServiceHelper.load("bd_accountview", "id, masterid", qFilter.toArray());
		Set<Long> accountViewMasterIds = new HashSet<>(16);
		for (DynamicObject accountView : accountViews) {
			accountViewMasterIds.add(accountView.getLong("masterid"));
		}
		if (!CadEmptyUtils.isEmpty(accountViewMasterIds)) {
			Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(currPeriod));
			if (dateByPeriod != null) {
				QFilter dateQFilter = new QFilter("startdate", "<=", dateByPeriod.get("enddate"));
				dateQFilter.and(new QFilter("enddate", ">", dateByPeriod.get("enddate")));
				QFilter midQFilter = new QFilter("masterid", "in", accountViewMasterIds);
				DataSet rows = QueryServiceHelper.queryDataSet("getAccountViewId",
						"bd_accountview", "id", new QFilter[]{dateQFilter, midQFilter}, null);
				rows.forEach(s -> accountViewIds.add(s.getLong("id")));
			}
		}
		if(CadEmptyUtils.isEmpty(accountViewIds)){
			return origAccountViewIds;
		}
		return accountViewIds;
	}


	private static Set<Long> getImportedSrcBillEntryIds(Long orgId, Set<Long> costAccountSet,
	                                                    Map<String, Object> paramMap, Map<Long, Set<Long>> existBillGlVoucherIds,
	                                                    Map<Long, Map<Long, Date>> existMfgBills) {
		// Collects every entry id recorded in current-period bills of the org, cost accounts and
		// appnum; voucherentry holds "@"-joined ids, e.g. "11@12" yields 11 and 12.
		Set<Long> voucherEntryIds = new HashSet<>(16);
		String appNum = (String) paramMap.get("appnum");
		for (Long costAccountId : costAccountSet) {
			QFilter qf = new QFilter("org", "=", orgId);
			qf.and("costaccount", "=", costAccountId);
			qf.and("appnum", "=", appNum);
			qf.and("period", "=", paramMap.get(String.valueOf(costAccountId)));

			DynamicObjectCollection res = QueryServiceHelper.query("cad_mfgfeebill", "id,voucherentry,srcbilltype,createtime", new QFilter[]{qf});
			if (CadEmptyUtils.isEmpty(res)) {
				continue;
			}
			for (DynamicObject entry : res) {
				String srcBillEntryIds = entry.getString("voucherentry");
				String srcBillType = entry.getString("srcbilltype");
				long id = entry.getLong("id");
				if (StringUtils.isEmpty(srcBillEntryIds)) {
					continue;
				}
				for (String srcBillEntryId : srcBillEntryIds.split("@")) {
					long billEntryId = Long.parseLong(srcBillEntryId);
					voucherEntryIds.add(billEntryId);
					//需要获取已存在的当前科目组织下单据分录，以及单据创建日期
					if (existMfgBills != null && "VOUCHER".equals(srcBillType)) {
						Map<Long, Date> billDateMap = new HashMap<>(2);
						billDateMap.put(id, entry.getDate("createtime"));
						existMfgBills.put(billEntryId, billDateMap);
					}
					if ("VOUCHER".equals(srcBillType)) {
						existBillGlVoucherIds.computeIfAbsent(id, p -> new HashSet<>(16))
								.add(billEntryId);
					}
				}
			}
		}
		logger.info("获取到源单分录ID条数==>{}", voucherEntryIds.size());
		return voucherEntryIds;
	}


	/**
	 * Adds a voucher bill to its group in groupBillMap: the first bill of a group key is kept as
	 * the merged bill, and later ones add their ids, numbers and total to it.
	 */
	private static void generateGroupBill(Map<String, DynamicObject> groupBillMap, DynamicObject bill, StringBuilder groupKey, Map<String, Integer> billCurrCountMap, Map<String, Set<String>> srcSysCombMap, Map<Long, Long> vouIdToAccountMap, Map<String, String> groupFieldSrcKeyMap) {
		String commonBillKey = getBillGroupKey(bill, groupKey, vouIdToAccountMap, groupFieldSrcKeyMap);
		// Group counters start at 1, so the first group key is "commonKey@1".
		if (!billCurrCountMap.containsKey(commonBillKey)) {
			billCurrCountMap.put(commonBillKey, 1);
		}
		String currBillKey = commonBillKey + "@" + billCurrCountMap.get(commonBillKey);
		String srcSys = bill.getString("srcsys");
		srcSysCombMap.computeIfAbsent(currBillKey, s -> new HashSet<>()).add(srcSys);
		if (!groupBillMap.containsKey(currBillKey)) {
			groupBillMap.put(currBillKey, bill);
		} else {
			DynamicObject needSavedBill = groupBillMap.get(currBillKey);
			String srcBillEntryIds = needSavedBill.getString("voucherentry");

			// Once the merged voucherentry string is longer than 1300 characters, the counter
			// moves on and later bills start "commonKey@2"; the current bill is still merged into
			// the old group.
			if(srcBillEntryIds.length() > 1300){
				//分录ID串长度超出1300时,后续单据归并到新的分组key
				int currBillCount = billCurrCountMap.get(commonBillKey);
				billCurrCountMap.put(commonBillKey, currBillCount + 1);
			}

			String impSchIds = needSavedBill.getString("impschid");
			String srcBillIds = needSavedBill.getString("srcbillid");
			String socBillNumbs = needSavedBill.getString("srcbillnum");
			String vouchers = needSavedBill.getString("voucherentry");

			String currImpSchIds = bill.getString("impschid");
			String currSrcBillIds = bill.getString("srcbillid");
			String currSocBillNumbs = bill.getString("srcbillnum");
			String currVouchers = bill.getString("voucherentry");

			// Scheme ids and source ids are appended only when the string does not already contain
			// them.
			if (!impSchIds.contains(currImpSchIds)) {
				impSchIds = impSchIds + "@" + currImpSchIds;
				needSavedBill.set("impschid", impSchIds);
			}
			if (!srcBillIds.contains(currSrcBillIds)) {
				srcBillIds = srcBillIds + "@" + currSrcBillIds;
				needSavedBill.set("srcbillid", srcBillIds);
			}
			// Source numbers are compared as whole comma-separated items.
			if (!Arrays.asList(socBillNumbs.split(",")).contains(currSocBillNumbs)) {
				socBillNumbs = socBillNumbs + "," + currSocBillNumbs;
				needSavedBill.set("srcbillnum", socBillNumbs);
			}
			// Wrapping both sides in "@" matches whole ids, e.g. "@11@12@" contains "@12@" but not
			// "@1@".
			if (!("@" + vouchers + "@").contains("@" + currVouchers + "@")) {
				vouchers = vouchers + "@" + currVouchers;
				needSavedBill.set("voucherentry", vouchers);
			}

			BigDecimal totalAmount = needSavedBill.getBigDecimal("totalamount");
			BigDecimal currTotalAmount = bill.getBigDecimal("totalamount");
			needSavedBill.set("totalamount", totalAmount.add(currTotalAmount));
		}
	}


	/**
	 * Group key is org, org, cost account, period, allocmold, cost center, account, expense item
	 * and product group joined by "@", followed by one value per group field, with 0 for an absent
	 * or null field.
	 */
	private static String getBillGroupKey(DynamicObject bill, StringBuilder groupKey, Map<Long, Long> vouIdToAccountMap, Map<String, String> groupFieldSrcKeyMap) {
		groupKey.setLength(0);
		char split = '@';
		Long orgId = bill.getLong("org.id");
		Long costAccountId = bill.getLong("costaccount.id");
		String period = bill.getString("period");
		String allocMold = bill.getString("allocmold");

		Long costCenterId = bill.getLong("costcenter");

		// Before merging, a voucher bill holds a single entry id here, which vouIdToAccountMap
		// resolves to the voucher account.
		Long vouCherEntryId = bill.getLong("voucherentry");
		Long accountId = vouIdToAccountMap.get(vouCherEntryId);
		Long expenseItemId = bill.getLong("expenseitem");
		Long productGroupId = bill.getLong("productgroup");

		groupKey.append(orgId).append(split).append(orgId).append(split).append(costAccountId).append(split)
				.append(period).append(split).append(allocMold).append(split).append(costCenterId)
				.append(split).append(accountId).append(split).append(expenseItemId).append(split)
				.append(productGroupId);
		if(!CadEmptyUtils.isEmpty(groupFieldSrcKeyMap)){
			// Values are appended in the map's iteration order; the same map is used for every
			// bill, so keys stay comparable.
			for(String srcField : groupFieldSrcKeyMap.values()){
				long otherFieldId = 0L;
				if(bill.containsProperty(srcField) && bill.get(srcField) != null){
					otherFieldId = bill.getLong(srcField);
				}
				groupKey.append(split).append(otherFieldId);
			}
		}
		return groupKey.toString();
	}

	/**
	 * Returns the "id" of each element; null gives an empty array.
	 */
	private static Object[] toArrIds(DynamicObjectCollection idCollec) {
		if (idCollec == null) {
			return new Object[0];
		}
		int size = idCollec.size();
		Object[] ids = new Object[size];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((DynamicObject) idCollec.get(i)).get("id");
		}
		return ids;
	}

	/**
	 * <p>获取单据组织+成本账簿组合下已审核的引入方案</p>
	 *
	 * @param sys 来源业务系统编码
	 */
	private static DynamicObjectCollection getImpSchIdCollec(Long orgId, Set<Long> costAccountSet,
			Map<String, Object> paramMap, String sys) {
		// Selects schemes of the org with billstatus "C" for any of the cost accounts, the run's
		// appnum and the given source system number, ordered by level.
		QFilter orgQF = new QFilter("org", "=", orgId);
		QFilter costAccountQF = new QFilter("costaccount", "in", costAccountSet);
		QFilter billStatusQF = new QFilter("billstatus", "=", "C");
		QFilter appNumQF = new QFilter("appnum", "=", paramMap.get("appnum"));
		QFilter srcBizSysFilter = new QFilter("srcbizsys.number", "=", sys);
		QFilter[] mfgFeeImpSchQF = new QFilter[] { orgQF, costAccountQF, billStatusQF, appNumQF, srcBizSysFilter };
		return QueryServiceHelper.query("sca_mfgfeeimpsch", "id,costaccount,accountbook,srcbill", mfgFeeImpSchQF,
				"level asc");
	}

	/**
	 * Stores each cost account's currency from its calculation policy under
	 * "currency<costAccountId>"; unknown accounts get no key.
	 */
	private static void addCurrency(Map<String, Object> paramMap, Set<Long> costAccountSet) {
		DynamicObjectCollection costAccountCollec = QueryServiceHelper.query("cal_bd_costaccount",
				"id, calpolicy.currency AS currency",
				new QFilter[] { new QFilter("id", "in", costAccountSet) });
		if (CadEmptyUtils.isEmpty(costAccountCollec)) {
			return;
		}
		for (DynamicObject costAccount : costAccountCollec) {
			paramMap.put("currency" + costAccount.getString("id"), costAccount.get("currency"));
		}
	}

	/**
	 * Reads each cost account's current period from paramMap and stores the period ids,
	 * "period@<periodId>" to the end date, and the period id string to a single-entry begin-to-end
	 * map.
	 */
	private static void addCurrentPeriodLastDate(Map<String, Object> paramMap, Set<Long> costAccountSet) {
		Set<Long> periodIdSet = new HashSet<>(16);
		for (Object costAccount : costAccountSet) {
			String costAccountId = costAccount.toString();
			// Cost account ids and period ids are both plain numeric strings in the same paramMap,
			// so a period key and a cost account key cannot share a number.
			Long periodId = (Long) paramMap.get(costAccountId);
			periodIdSet.add(periodId);
		}
		paramMap.put("periodIds", periodIdSet);
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id, begindate,enddate", new QFilter[]{new QFilter("id", "in", periodIdSet)});
		periods.forEach(e -> {
			String periodKey = getPeriodKey(e.getLong("id"));
			paramMap.put(periodKey, e.getDate("enddate"));
			//记录期间开始与结束日期
			Map<Date, Date> rangeMap = new HashMap<>();
			rangeMap.put(e.getDate("begindate"), e.getDate("enddate"));
			paramMap.put(e.getString("id"), rangeMap);
		});
	}

	private static String getPeriodKey(Long periodId) {
		return "period@" + periodId;
	}

	/**
	 * Turns every voucher entry in the matched groups into one bill, resolving cost center and
	 * expense item from the scheme's first entry row either as fixed values or from the entry's
	 * auxiliary values, then appends the bills to billList.
	 */
	private static void toMfgFeeBill(DynamicObject mfgFeeImpSch, List<DynamicObject> billList, Map<String, List<DynamicObject>> voucherMap, Map<String, Object> paramMap, Map<String, List<String>> flexFieldMap, Map<String, List<DynamicObject>> costCenterSourceDataListMap) {
		DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
		DynamicObject mfgFeeImpSchRow = entreaties.get(0);
		String costCenterType = mfgFeeImpSchRow.getString("costcentertype");
		String expenseType = mfgFeeImpSchRow.getString("expenseitemtype");
		LinkedHashMap<String, Object> vAssgrpValueMap = new LinkedHashMap<>(16);

		//判断是否需要处理其他字段
		String groupField = mfgFeeImpSch.getString("groupfield");
		String srcField = mfgFeeImpSch.getString("srcfield");
		// The extra field is filled only when the scheme names both a group field and a source
		// field.
		boolean isDealOtherField = !CadEmptyUtils.isEmpty(groupField) && !CadEmptyUtils.isEmpty(srcField);
		long assgrpValueId = 0l;
		for (Map.Entry<String, List<DynamicObject>> voucherEntry : voucherMap.entrySet()) {
			List<DynamicObject> vouchers = voucherEntry.getValue();
			for (DynamicObject voucher : vouchers) {
				DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");
				//解析凭证分录的辅助核算项
				vAssgrpValueMap.clear();
				String assgrpValue = voucher.getString("assgrpValue");

				if(!StringUtils.isEmpty(assgrpValue)){
					// The auxiliary JSON replaces the cleared map, so an entry without auxiliary
					// values sees an empty map.
					vAssgrpValueMap = (LinkedHashMap) SerializationUtils.fromJsonString(assgrpValue, Map.class);
				}
				logger.info("vAssgrpValueMap ==>{}", vAssgrpValueMap);

				//处理其他字段
				if(isDealOtherField){
					List<String> flexFields = flexFieldMap.get(groupField);

					assgrpValueId = getFlexFieldValue(flexFields, vAssgrpValueMap);
					mfgFeeBill.set(srcField, assgrpValueId);
				}

				// A fixed cost center comes from the scheme; a matched one comes from the entry's
				// cost center flex fields.
				if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(costCenterType)) {
					mfgFeeBill.set("costcenter", mfgFeeImpSchRow.getLong("costcenter.id"));
				} else if (ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(costCenterType)) {
					List<String> flexFields = flexFieldMap.get("bos_costcenter");
					long benCenter = getFlexFieldValue(flexFields, vAssgrpValueMap);
					// Without a direct cost center the entry falls back, in order, to the mappings
					// for its work center, admin org and org, each valid at the period end date;
					// an entry still without a cost center is skipped.
					if (CadEmptyUtils.isEmpty(benCenter)) {
						Object periodId = paramMap.get(mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
						Date periodEndDate = (Date) paramMap.get("period@" + periodId);
						//通过工作中心反推成本中心
						flexFields = flexFieldMap.get("mpdm_workcentre");
						long workCenterId = getFlexFieldValue(flexFields, vAssgrpValueMap);
						List<DynamicObject> costCenterSourceList = costCenterSourceDataListMap.get("mpdm_workcentre@" + workCenterId);
						benCenter = getCostCenterBySrcBillDate(periodEndDate, costCenterSourceList);
						if (CadEmptyUtils.isEmpty(benCenter)) {
							//获取行政组织引入的成本中心
							flexFields = flexFieldMap.get("bos_adminorg");
							long adminOrgId = getFlexFieldValue(flexFields, vAssgrpValueMap);
							costCenterSourceList = costCenterSourceDataListMap.get("bos_adminorg@" + adminOrgId);
							benCenter = getCostCenterBySrcBillDate(periodEndDate, costCenterSourceList);
							if (CadEmptyUtils.isEmpty(benCenter)) {
								//获取业务组织引入的成本中心
								flexFields = flexFieldMap.get("bos_org");
								long orgId = getFlexFieldValue(flexFields, vAssgrpValueMap);
								costCenterSourceList = costCenterSourceDataListMap.get("bos_org@" + orgId);
								benCenter = getCostCenterBySrcBillDate(periodEndDate, costCenterSourceList);
							}
						}
						if (CadEmptyUtils.isEmpty(benCenter)) {
							logger.info("当前成本中心为空,自动跳过，凭证分录id -> {}", voucher.getLong("voucherentry"));
							continue;
						}
					}
					mfgFeeBill.set("costcenter", benCenter);
				}
				// A fixed expense item uses the scheme's master id; a matched one takes the first
				// non-zero expense item flex value, and an entry without one is skipped.
				if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(expenseType)) {
					mfgFeeBill.set("expenseitem", mfgFeeImpSchRow.getLong("expenseitem.masterid"));
				} else if (ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(expenseType)) {
					List<String> flexFields = flexFieldMap.getOrDefault("er_expenseitemedit", Collections.emptyList());
					Long expenseItemId = 0l;
					for (String flexField : flexFields) {
						if (vAssgrpValueMap.get(flexField) == null) {
							continue;
						}
						long expId = Long.parseLong(String.valueOf(vAssgrpValueMap.get(flexField)));
						if (!CadEmptyUtils.isEmpty(expId)) {
							expenseItemId = expId;
							break;
						}
					}
					if (CadEmptyUtils.isEmpty(expenseItemId)) {
						logger.info("费用项目为空,自动跳过，凭证分录id -> {}", voucher.getLong("voucherentry"));
						continue;
					}
					mfgFeeBill.set("expenseitem", expenseItemId);
				}

				// A null result means the cost center's production org differs from the scheme's,
				// so the entry produces no bill.
				mfgFeeBill = setEntityValue(mfgFeeBill, Collections.singletonList(voucher), mfgFeeImpSch, paramMap);
				if (mfgFeeBill != null) {
					// The key "costAccountId@voucherEntryId" is claimed by the first scheme that
					// reaches it in this run.
					String onlyKey = mfgFeeImpSch.getString("costaccount.id") + "@" + voucher.getString("voucherentry");
					if (isVoucherRepeat(onlyKey, paramMap)) {
						logger.info("批量引入,当前凭证已被引入成功,凭证key==>{}", onlyKey);
						continue;
					}
					billList.add(mfgFeeBill);
					logger.info("billList size ==>{}", billList.size());
				}
			}
		}

		//将费用项目ID转换为对应的主数据ID
		if(!CadEmptyUtils.isEmpty(billList)){
			List<Long> expenseitemIdList = new ArrayList<>();
			billList.forEach(x->expenseitemIdList.add(x.getLong("expenseitem")));
			Map<Long, Long> expenseitemMap = expenseitemIdToMasterId(expenseitemIdList);
			if(!CadEmptyUtils.isEmpty(expenseitemMap)){
				billList.forEach(x->x.set("expenseitem", expenseitemMap.get(x.getLong("expenseitem"))));
			}
		}
	}

	/**
	 * 通过业务日期获取有效的成本中心
	 */
	private static long getCostCenterBySrcBillDate(Date bizDate, List<DynamicObject> costCenterSourceList) {
		// Returns the cost center of the first mapping whose effect date ≤ date < expiry date, or
		// 0 when the date or the list is missing or nothing matches.
		long costCenter = 0l;
		if (bizDate == null || CadEmptyUtils.isEmpty(costCenterSourceList)) {
			return costCenter;
		}
		for (DynamicObject costCenterSource : costCenterSourceList) {
			if (costCenterSource.getDate("effectdate").getTime() <= bizDate.getTime() && costCenterSource.getDate("expdate").getTime() > bizDate.getTime()) {
				costCenter = costCenterSource.getLong("costcenter.id");
				break;
			}
		}
		return costCenter;
	}

	/**
	 * Returns the first non-zero value among the listed flex fields, e.g. fields ["f1","f2"] with
	 * values {f2: "77"} give 77; 0 when nothing matches.
	 */
	public static long getFlexFieldValue(List<String> flexFields, LinkedHashMap<String, Object> vAssgrpValueMap) {
		long flexFieldValue = 0;
		if (CadEmptyUtils.isEmpty(flexFields) || CadEmptyUtils.isEmpty(vAssgrpValueMap)) {
			return flexFieldValue;
		}
		for (String flexField : flexFields) {
			if (vAssgrpValueMap.get(flexField) == null) {
				continue;
			}
			flexFieldValue = Long.parseLong(String.valueOf(vAssgrpValueMap.get(flexField)));
			if (!CadEmptyUtils.isEmpty(flexFieldValue)) {
				break;
			}
		}
		return flexFieldValue;
	}

	/**
	 * Returns true for an already seen key; otherwise records it and returns false. Requires
	 * "repeatSchSet" set by buildGlBills.
	 */
	private static boolean isVoucherRepeat(String onlyKey, Map<String, Object> paramMap) {
		Set<String> repeatSchSet = (HashSet<String>) paramMap.get("repeatSchSet");
		if (repeatSchSet.contains(onlyKey)) {
			return true;
		} else {
			repeatSchSet.add(onlyKey);
			return false;
		}
	}




    /**
     * Sets allocmold from the cost center's org duty ("4" to C with the scheme row's product
     * group, "5" to B, else A), keeps a value already set, and uses A without a cost center.
     */
    private static void fillAllocMold(DynamicObject mfgFeeBill, Map<String, Object> paramMap, DynamicObject mfgFeeImpSchRow) {
        if(!StringUtils.isEmpty(mfgFeeBill.getString("allocmold"))){
            return;
        }

        Long costCenterId = mfgFeeBill.getLong("costcenter");
        if(CadEmptyUtils.isEmpty(costCenterId)){
            mfgFeeBill.set("allocmold", "A");
            return;
        }
        // Results are cached per cost center in paramMap under "costCenterDutyMap", so each cost
        // center is queried once per run.
        Map<Long, String> costCenterDutyMap = (Map<Long, String>) paramMap.get("costCenterDutyMap");
        if(CadEmptyUtils.isEmpty(costCenterDutyMap)){
            costCenterDutyMap = new HashMap<>();
            paramMap.put("costCenterDutyMap", costCenterDutyMap);
        }
        String allocMold = costCenterDutyMap.get(costCenterId);
        if(!StringUtils.isEmpty(allocMold)){
            mfgFeeBill.set("allocmold", allocMold);
            // A cached C still needs the product group set on this bill.
            if("C".equals(allocMold)){
                setProductGroup(mfgFeeBill, mfgFeeImpSchRow);
            }
            return;
        }

        DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter",
                "orgduty.number AS orgduty",
                new QFilter[]{
                        new QFilter("id", "=", costCenterId)
                });
        String orgduty = costCenter.getString("orgduty");
        if("4".equals(orgduty)){
            allocMold = "C";
            setProductGroup(mfgFeeBill, mfgFeeImpSchRow);
        }else if("5".equals(orgduty)){
            allocMold = "B";
        }else {
            allocMold = "A";
        }
        mfgFeeBill.set("allocmold", allocMold);
        costCenterDutyMap.put(costCenterId, allocMold);
    }

    /**
     * Copies the scheme row's product group id; nothing is set when either object or the product
     * group is null.
     */
    private static void setProductGroup(DynamicObject mfgFeeBill, DynamicObject mfgFeeImpSchRow) {
        if(mfgFeeBill == null || mfgFeeImpSchRow == null){
            return;
        }
        DynamicObject productGroup = mfgFeeImpSchRow.getDynamicObject("productgroup");
        if(productGroup != null){
            mfgFeeBill.set("productgroup", productGroup.getLong("id"));
        }
    }

    /**
     * Fills the common bill fields from the scheme's first entry row for the given vouchers.
     */
    private static DynamicObject setEntityValue(DynamicObject mfgFeeBill, List<DynamicObject> vouchers,
                                                DynamicObject mfgFeeImpSch, Map<String, Object> paramMap){
//        费用资源--订单层面（取一条记录即可）
        DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
        DynamicObject mfgFeeImpSchRow = entreaties.get(0);
        return setFillEntity(mfgFeeBill, mfgFeeImpSch, paramMap, vouchers, mfgFeeImpSchRow);
    }

    /**
     * Splits the scheme row's amount types on commas and drops empty parts, e.g. "a,,b" gives [a,
     * b]; the list size picks the amount rule.
     */
    private static List<String> getAmountTypeList(DynamicObject mfgFeeImpSchRow) {
        String amountTypes = mfgFeeImpSchRow.getString("amount");
        String[] amountTypeArr = amountTypes.split(",");
        List<String> amountTypeList = new ArrayList<>();
        for (String amountType : amountTypeArr){
            if(!StringUtils.isEmpty(amountType)){
                amountTypeList.add(amountType);
            }
        }
        return amountTypeList;
    }

    /**
     * Fills org, cost account, production org, period, currency, source and amount fields of a
     * voucher bill; returns null when the cost center's production org differs from the scheme's.
     */
    private static DynamicObject setFillEntity(DynamicObject mfgFeeBill, DynamicObject mfgFeeImpSch, Map<String, Object> paramMap,
                                               List<DynamicObject> vouchers, DynamicObject mfgFeeImpSchRow){
        Map<Long, Long> centerManuMap = (Map<Long, Long>) paramMap.get("centerManuMap");
        mfgFeeBill.set("billstatus", "C");
        mfgFeeBill.set("source", SysParamEnum.COMPTYPE_SYS.getValue());
        mfgFeeBill.set("impschid", mfgFeeImpSch.getLong("id"));
        mfgFeeBill.set("creator", RequestContext.get().getUserId());
        mfgFeeBill.set("createtime", paramMap.get("currDate"));
        mfgFeeBill.set("modifier", RequestContext.get().getUserId());
        mfgFeeBill.set("modifytime", paramMap.get("currDate"));
        mfgFeeBill.set("org", mfgFeeImpSch.get("org"));
        mfgFeeBill.set("costaccount", mfgFeeImpSch.get("costaccount"));
        //生产组织按成本中心带出（如果单据上存在成本中心，则按成本中心校验组织是否匹配，不存在成本中心则使用引入方案上的生产组织）
        DynamicObject manuOrg = mfgFeeImpSch.getDynamicObject("manuorg");
        // With a mapped production org the scheme's org must agree; without a mapping the scheme's
        // production org is used.
        if(centerManuMap != null && centerManuMap.get(mfgFeeBill.getLong("costcenter")) != null){
            long manuOrgId = centerManuMap.get(mfgFeeBill.getLong("costcenter"));
            if(manuOrg != null && manuOrg.getLong("id") != manuOrgId){
                logger.info("成本中心对应的生产组织和引入方案上的生产组织不一致,引入方案==>{},成本中心==>{},凭证==>{}",
                        mfgFeeImpSch.getLong("id"),
                        mfgFeeBill.getLong("costcenter"),
                        vouchers.get(0).get("voucherentry"));
                return null;
            }else {
                mfgFeeBill.set("manuorg", manuOrgId);
            }
        }else {
            mfgFeeBill.set("manuorg", mfgFeeImpSch.get("manuorg"));
        }
        Object periodId = paramMap.get(mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
        mfgFeeBill.set("period", periodId);
        // Book date is the period end date stored under "period@<periodId>".
        mfgFeeBill.set("bookdate", paramMap.get("period@" + periodId));

        mfgFeeBill.set("currency", paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id")));
        //设置金额精度
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                new QFilter[]{
                        new QFilter("id", "=", paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id")))
                });
        // Source fields come from the first voucher; toMfgFeeBill always passes exactly one.
        mfgFeeBill.set("srcbillnum", vouchers.get(0).getString("srcbillnum"));
        mfgFeeBill.set("srcsys", vouchers.get(0).get("sourcesys"));
        mfgFeeBill.set("srcbillid", vouchers.get(0).getLong("id"));
        mfgFeeBill.set("appnum", paramMap.get("appnum"));
        mfgFeeBill.set("srcbilltype", "VOUCHER");
        mfgFeeBill.set("voucherentry", vouchers.get(0).get("voucherentry"));
        mfgFeeBill.set("account", vouchers.get(0).get("accountId"));
        mfgFeeBill.set("sourcetype", "SYS");

        //处理分配方式与产品组字段
        fillAllocMold(mfgFeeBill, paramMap, mfgFeeImpSchRow);
        // Each voucher overwrites totalamount, so the bill holds the amount of the last voucher in
        // the list.
        for (DynamicObject voucher : vouchers) {
            List<String> amountTypeList = getAmountTypeList(mfgFeeImpSchRow);
            BigDecimal amountValue = getVoucherDcAmount(voucher, amountTypeList);
            if(dynamicObject != null){
                // Rounded to the currency precision first; a converted amount is then kept at 10
                // decimals.
                amountValue = amountValue.setScale(dynamicObject.getInt("amtprecision"), RoundingMode.HALF_UP);
            }
            long accBookCurreyId = mfgFeeImpSch.getLong("accountbook.basecurrency.id");
            long curreyId = (long)paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
            long rateTableId = mfgFeeImpSch.getLong("accountbook.exratetable.id");
            Date bookDate = voucher.getDate("bookeddate");
            // Conversion happens only when the cost account currency differs from the account
            // book's base currency, e.g. 100 at rate 8 gives 12.5 when quoteType is true and 800
            // when false.
            if(curreyId != accBookCurreyId){
                String rateKey = String.valueOf(accBookCurreyId) + "@"
                        + String.valueOf(curreyId) + "@"
                        + String.valueOf(rateTableId) + "@"
                        + bookDate.toString();
                Map<String, Object> exchangeRateByRules;
                if(paramMap.get(rateKey) == null){
                    exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(accBookCurreyId,
                            curreyId, rateTableId, bookDate);
                    paramMap.put(rateKey, exchangeRateByRules);
                }else {
                    exchangeRateByRules = (Map<String, Object>) paramMap.get(rateKey);
                }
                logger.info("总账引入数据,成本账簿与会计账簿币种不一致,引入方案ID==>{},汇率==>{}",
                        mfgFeeImpSch.getLong("id"), exchangeRateByRules);
                Boolean quoteType = (Boolean) exchangeRateByRules.get("quoteType");
                BigDecimal rate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
                if(rate != null && rate.compareTo(BigDecimal.ZERO) != 0){
                    if(quoteType){
                        amountValue = amountValue.divide(rate, 10, RoundingMode.HALF_UP);
                    }else {
                        amountValue = amountValue.multiply(rate).setScale(10, RoundingMode.HALF_UP);
                    }
                }else {
                    logger.info("总账引入数据,调用接口获取汇率为空,接口key==>{},汇率==>{}",
                            rateKey, exchangeRateByRules);
                    // A missing or zero rate turns the amount into 0.00, so the bill can be
                    // dropped later by groupBillMapFilterAmount.
                    amountValue = new BigDecimal("0.00");
                }
            }
            mfgFeeBill.set("totalamount", amountValue);
        }
        return mfgFeeBill;
    }

    /**
     * Signs the voucher amount by the account direction dc: a debit-only type gives debitlocal,
     * negated for dc "-1"; a credit-only type gives creditlocal, negated for dc "1"; two types
     * give debit − credit for dc "1" and credit − debit for dc "-1". Any other case gives 0.
     */
    public static BigDecimal getVoucherDcAmount(DynamicObject voucher, List<String> amountTypeList) {
        BigDecimal amountValue = BigDecimal.ZERO;
        String dc = voucher.getString("dc");
        if(amountTypeList.size() == 1){
            if(ScaMfgFeeImpSchEnum.AMOUNT_DEBITLOCAL.getValue().equals(amountTypeList.get(0))){
                if("1".equals(dc)){
                    amountValue = voucher.getBigDecimal("debitlocal");
                }
                if("-1".equals(dc)){
                    amountValue = voucher.getBigDecimal("debitlocal").multiply(new BigDecimal(-1));
                }
            }else if(ScaMfgFeeImpSchEnum.AMOUNT_CREDITLOCAL.getValue().equals(amountTypeList.get(0))){
                if("1".equals(dc)){
                    //与贷方金额取反
                    amountValue = voucher.getBigDecimal("creditlocal").multiply(new BigDecimal(-1));
                }
                if("-1".equals(dc)){
                    amountValue = voucher.getBigDecimal("creditlocal");
                }
            }
        }else if(amountTypeList.size() == 2){
            // Example: dc "1", debit 100 and credit 30 give 70; with dc "-1" the same entry gives
            // −70.
            if("1".equals(dc)){
                //借方金额-贷方金额
                amountValue = voucher.getBigDecimal("debitlocal").subtract(voucher.getBigDecimal("creditlocal"));
            }
            if("-1".equals(dc)){
                //贷方金额-借方金额
                amountValue = voucher.getBigDecimal("creditlocal").subtract(voucher.getBigDecimal("debitlocal"));
            }
        }
        return amountValue;
    }

    /**
     * Default flex field lookup for cost center, expense item, work center, org and admin org.
     */
    private static Map<String, List<String>> getFlexFieldMap() {
        return getFlexFieldMap(new String[]{"bos_costcenter", "er_expenseitemedit", "mpdm_workcentre", "bos_org", "bos_adminorg"});
    }

    /**
     * Maps each value source entity number to the flex field names of the auxiliary types using
     * it; one entity can have several flex fields.
     */
    public static Map<String, List<String>> getFlexFieldMap(String[] entityArr) {
        Map<String, List<String>> map = new HashMap<>();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_asstacttype",
                "number, flexfield, valuesource.number AS valuesourceNum",
                new QFilter[]{
                        new QFilter("valuesource.number", "in", entityArr),
                });
        for (DynamicObject dynamicObject : dynamicObjects) {
            map.computeIfAbsent(dynamicObject.getString("valuesourceNum"), r -> new ArrayList<>())
                    .add(dynamicObject.getString("flexfield"));
        }
        return map;
    }

    /**
     * Picks from srcBillMap the vouchers of this scheme's leaf accounts, current period, books
     * type and account book org, drops zero amounts and those failing the auxiliary conditions,
     * and groups the rest by voucher id; returns null when no voucher matches.
     */
    private static Map<String, List<DynamicObject>> getVoucher(DynamicObject mfgFeeImpSch,
                                      Map<String, Object> paramMap,
                                      Map<String, List<DynamicObject>> srcBillMap) {
//        费用资源--订单层面（取一条记录即可）
        DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
        DynamicObject mfgFeeImpSchRow = entreaties.get(0);
        Long currPeriod = (Long)paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));;
        Long accountBookOrg = mfgFeeImpSch.getDynamicObject("accountbook").getLong("org.id");
        // The books type was stored by buildGlBills under "accountBookType@<booksTypeId>"; the key
        // form must match getAllSrcBillByImpSch's grouping key.
        String booksType = paramMap.get("accountBookType@" + mfgFeeImpSch.getString("accountbook.bookstype.id")).toString();
        List<DynamicObject> srcBillList = new ArrayList<>();
        DynamicObjectCollection collection = mfgFeeImpSch.getDynamicObjectCollection("accountviews");
        Set<Long> accountViewsId = new HashSet<>();
        for (DynamicObject dynamicObject : collection) {
            Long accountViewId = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
            accountViewsId.add(accountViewId);
        }
        Set<Long> transAccountViewIds = tranAccountViewIds(accountViewsId, currPeriod);
        Set<Long> leafAccountIds = AccountViewHelper.getLeafAccountViewByIds(Sets.newHashSet(transAccountViewIds));
        for(Long accountViewId : leafAccountIds){
            List<DynamicObject> list = srcBillMap.get(accountViewId + "@"
                    + currPeriod + "@"
                    + booksType + "@"
                    + accountBookOrg);
            if(!CadEmptyUtils.isEmpty(list)){
                srcBillList.addAll(list);
            }
        }
        if(srcBillList.isEmpty()){
            return null;
        }
        List<String> amountTypeList = getAmountTypeList(mfgFeeImpSchRow);
        Map<String, List<DynamicObject>> voucherMap = new HashMap<>(16);
        for (DynamicObject voucher : srcBillList) {
            //判断金额是否为0
            if(isAmountZero(voucher, amountTypeList)){
                continue;
            }
            //核算维度匹配处理
            filterAssgrp(voucher, voucherMap, mfgFeeImpSch);
        }
        return voucherMap;
    }

    /**
     * Adds the voucher under its voucher id when the scheme has no auxiliary conditions, or when
     * isFilterAssgrp finds no failed condition.
     */
    private static void filterAssgrp(DynamicObject voucher, Map<String, List<DynamicObject>> voucherMap, DynamicObject mfgFeeImpSch) {
        String assgrpValue = voucher.getString("assgrpValue");
        LinkedHashMap<String, Object> vAssgrpValueMap =  new LinkedHashMap<>();
        if(!StringUtils.isEmpty(assgrpValue)){
            vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
        }

        boolean isAll = false;
        String assgrp = mfgFeeImpSch.getString("assgrp");
        // An empty or empty-parsed condition string means every voucher matches.
        if(StringUtils.isEmpty(assgrp)){
            isAll = true;
        } else {
            Map<String, List<String>> srcAssgrpMap = SerializationUtils.fromJsonString(assgrp, Map.class);
            if(CadEmptyUtils.isEmpty(srcAssgrpMap)){
                isAll = true;
            }
        }
        if (isAll){// 全部匹配
            voucherMap.computeIfAbsent(voucher.getString("id"), s -> new ArrayList<>()).add(voucher);
        } else {// 条件取值
            Map<String, List<String>> assgrpMap = SerializationUtils.fromJsonString(assgrp, Map.class);
            String assgrpCondition = mfgFeeImpSch.getString("assgrpcondition");
            Map<String, String> assgrpConditionMap = CadEmptyUtils.isEmpty(assgrpCondition)? new HashMap<>(8) : SerializationUtils.fromJsonString(assgrpCondition, Map.class);
            // 任一条件不满足，就过滤
            boolean filterAssgrp = isFilterAssgrp(vAssgrpValueMap, assgrpMap, assgrpConditionMap);
            if(filterAssgrp){
                // 过滤
                return;
            }
            //正常处理
            voucherMap.computeIfAbsent(voucher.getString("id"), s -> new ArrayList<>()).add(voucher);
        }
    }

    /**
     * Returns true when the voucher must be excluded: always without auxiliary values, otherwise
     * when any configured key fails its condition. Keys absent from the voucher are not checked,
     * and a blank condition counts as "in".
     */
    public static boolean isFilterAssgrp(LinkedHashMap<String, Object> vAssgrpValueMap, Map<String, List<String>> assgrpMap, Map<String, String> assgrpConditionMap) {
        if(CadEmptyUtils.isEmpty(vAssgrpValueMap)) {
            return true;
        }
        Iterator<Map.Entry<String, Object>> it = vAssgrpValueMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String voucherKey = entry.getKey();
            String voucherValue = String.valueOf(entry.getValue());
            List<String> list = assgrpMap.get(voucherKey);
            if(CadEmptyUtils.isEmpty(list)){
                continue;
            }
            String condition = assgrpConditionMap.get(voucherKey);
            // Example: list ["5","6"] with "in" excludes a voucher whose value is 7; with "not in"
            // it excludes a value of 6.
            if(StringUtils.isBlank(condition) || "in".equals(condition)) {
                if (!list.contains(voucherValue)) {
                    return true;
                }
            } else if ("not in".equals(condition)) {
                if (list.contains(voucherValue)) {
                    return true;
                }
            } else if ("=".equals(condition)) {
                // "=" keeps the voucher only when the list has one value equal to the voucher's.
                if(!(list.size() <= 1 && list.get(0).equals(voucherValue))){
                    return true;
                }
            } else if("!=".equals(condition)) {
                // "!=" excludes only when the list has a single value equal to the voucher's.
                if (list.size() == 1 && list.get(0).equals(voucherValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirrors getVoucherDcAmount's types: a single type checks that one column, two types check
     * debit − credit, and any other count never counts as zero.
     */
    private static boolean isAmountZero(DynamicObject voucher, List<String> amoutTypeList) {
        if(amoutTypeList.size() == 1){
            if(ScaMfgFeeImpSchEnum.AMOUNT_DEBITLOCAL.getValue().equals(amoutTypeList.get(0)) &&
                    BigDecimal.ZERO.compareTo(voucher.getBigDecimal("debitlocal")) == 0){
                return true;
            }
            if(ScaMfgFeeImpSchEnum.AMOUNT_CREDITLOCAL.getValue().equals(amoutTypeList.get(0)) &&
                    BigDecimal.ZERO.compareTo(voucher.getBigDecimal("creditlocal")) == 0){
                return true;
            }
        }else if(amoutTypeList.size() == 2){
            //借贷金额取差
            BigDecimal amoutValue = voucher.getBigDecimal("debitlocal").subtract(voucher.getBigDecimal("creditlocal"));
            if(BigDecimal.ZERO.compareTo(amoutValue) == 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Records one config per scheme with its cost account, the period mapped from that account in
     * paramMap, the account book and the source bill, and adds them to the report's config set; a
     * null collection adds nothing.
     */
    private static void addToConfig(DynamicObjectCollection collection,
                                    Map<String, Object> paramMap,
                                    MfgFeeImportReport report) {
        if(collection != null){
            Set<MfgFeeReportConfig> configList = new HashSet<>(collection.size());
            for (DynamicObject dynamicObject : collection) {
                MfgFeeReportConfig config = new MfgFeeReportConfig();
                config.setAccountOrgId(dynamicObject.getLong("costaccount"));
                Object period = paramMap.get(dynamicObject.getString("costaccount"));
                if(period != null){
                    long periodId = Long.parseLong(String.valueOf(period));
                    config.setPeriodId(periodId);
                }
                config.setAccountBook(dynamicObject.getLong("accountbook"));
                config.setSrcBill(dynamicObject.getString("srcbill"));
                configList.add(config);
            }
            report.getMfgFeeReportConfigSet().addAll(configList);
        }
    }
}
