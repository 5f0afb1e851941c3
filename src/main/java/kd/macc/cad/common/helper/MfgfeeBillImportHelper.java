package kd.macc.cad.common.helper;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReportDetail;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Imports manufacturing fee collect bills from GL and AP import schemes and from the
 * cost collect configuration, and records the outcome in the collect report.
 */
public class MfgfeeBillImportHelper {

    private static final String ALGO_KEY_CLASS_NAME  = MfgfeeBillImportHelper.class.getCanonicalName();

    private static final Log logger                  = LogFactory.getLog(MfgfeeBillImportHelper.class);

    private static final int idCapacity              = 1300;

    private static final String GL                   = "gl";

    private static final String AP                   = "ap";

    private static final Integer                    BATCH_SIZE                 = 85;

    private static final String FEEIMPSCH_FILEDS = "id,billno,org,costaccount,manuorg,srcbizsys,accountbook,groupfield,srcfield,srcbill,accountview,accountviews,assgrp,assgrpcondition,entryentity.costcentertype,costcenter,expenseitemtype,expenseitem,amount,productgroup";

    /**
     * Runs one manufacturing fee collection for an org: AP schemes first, then GL schemes, then
     * the cost collect configuration service. Failures are reported through the returned result
     * and the collect report rather than thrown, and the finally block always releases the
     * per-cost-account mutexes.
     */
    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountSet, List<Object> costCenterIdList, Map<String, Object> paramMap, String progressId) {
        // The report is shared through paramMap under "report", so a caller-supplied report is
        // reused and a new one is stored back for later steps.
        Object paramReport = paramMap.get("report");
        MfgFeeImportReport report = null;
        if (paramReport == null) {
            report = new MfgFeeImportReport();
            paramMap.put("report", report);
        }
        else {
            report = (MfgFeeImportReport) paramReport;
        }
        refreshProgress(ResManager.loadKDString("制造费用归集开始", "MfgfeeBillImportHelper_44", "macc-cad-common", new Object[0]), 1, 8, false, progressId,
                report.getId());
        ExecuteResult result = new ExecuteResult();
        try {
            // The report is persisted before any other work because the finally block reloads it
            // by id from cad_mfgfee_report.
            SaveServiceHelper.save(new DynamicObject[] { report.transfer2Dynamic() });
            buildCostCenterManuOrgMap(orgId, paramMap);
            report.logReportDetail(ResManager.loadKDString("查询来源总账的引入方案", "MfgfeeBillImportHelper_11", "macc-cad-common", new Object[0]));
            refreshProgress(ResManager.loadKDString("查询来源总账的引入方案", "MfgfeeBillImportHelper_11", "macc-cad-common", new Object[0]), 2, 8, false,
                    progressId, report.getId());
            DynamicObjectCollection glCollect = getImpSchIdCollec(orgId, costAccountSet, paramMap, GL);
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
            // This fills the "currency" + costAccountId keys that the AP currency loop unboxes, so
            // it must run before that loop.
            addCurrency(paramMap, costAccountSet);
            addCurrentPeriodLastDate(paramMap, costAccountSet);
            paramMap.put("currDate", new Date());
            List<DynamicObject> saveBillList = new ArrayList<>(100);
            refreshProgress(ResManager.loadKDString("处理应付引入", "MfgfeeBillImportHelper_45", "macc-cad-common", new Object[0]), 4, 8, false, progressId,
                    report.getId());
            if (!CadEmptyUtils.isEmpty(apCollect)) {
                report.logReportDetail(ResManager.loadKDString("查询“应付系统”的初始化币种。", "MfgfeeBillImportHelper_15", "macc-cad-common", new Object[0]));
                // Without a finished AP initialisation for the org, no AP bill is built. The
                // method returns early with the current report entry set to FAILURE, and the
                // finally block still runs.
                QFilter qFilter = new QFilter("isfinishinit", "=", true).and("org", "=", orgId);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("ap_init", "standardcurrency.id as currency", new QFilter[] { qFilter });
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
                // Schemes are loaded in ascending level order with only the fields listed in
                // FEEIMPSCH_FILEDS.
                DynamicObject[] mfgApFeeImpSachs = BusinessDataServiceHelper.load("sca_mfgfeeimpsch", FEEIMPSCH_FILEDS,
                        impIdQFilter.toArray(), "level asc");
                // Each AP scheme whose cost account currency differs from the AP standard currency
                // is flagged in paramMap as "<schemeId>@rate" = true.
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
                // Existing current-period AP bills are deleted only for a real import, never in
                // "check" mode.
                if (paramMap.get("operation") == null || !"check".equals(paramMap.get("operation"))) {
                    report.logReportDetail(ResManager.loadKDString("删除暂估及财务应付本期单据", "MfgfeeBillImportHelper_18", "macc-cad-common", new Object[0]));
                    int delNum = deleteApBill(orgId, costAccountSet, paramMap.get("appnum"), paramMap);
                    report.logCheckDesc(String.format(
                            ResManager.loadKDString("删除暂估及财务应付本期单据%s条。", "MfgfeeBillImportHelper_19", "macc-cad-common", new Object[0]), delNum));
                }
                saveBillList.addAll(buildApBills(orgId, costAccountSet, costCenterIdList, mfgApFeeImpSachs, paramMap));
            }
            
            refreshProgress(ResManager.loadKDString("处理凭证引入", "MfgfeeBillImportHelper_46", "macc-cad-common", new Object[0]), 5, 8, false, progressId,
                    report.getId());
            if (!CadEmptyUtils.isEmpty(glCollect)) {
                saveBillList.addAll(buildGlBills(orgId, costAccountSet, costCenterIdList, glCollect, paramMap));
            }
            // In check mode nothing is saved and the configuration service is not called. The
            // built bills are handed back under "checkResult" instead.
            boolean isCheck = (paramMap.get("operation") != null && "check".equals(paramMap.get("operation")));
            int successQty = 0;
            String isCollConfig = "";
            refreshProgress(ResManager.loadKDString("处理成本归集配置方案引入", "MfgfeeBillImportHelper_47", "macc-cad-common", new Object[0]), 6, 8, false,
                    progressId, report.getId());
            int deleteMfgBillSize = 0;
            boolean diffError = false;
            String diffErrorTip = "";
            if (!isCheck) {
                if (!CadEmptyUtils.isEmpty(saveBillList)) {
                    // Bill numbers are injected before saving so every collected bill is saved
                    // with a number from the cad_mfgfeebill code rule.
                    CodeRuleServiceHelper.injectNumbers("cad_mfgfeebill", saveBillList);
                    report.logReportDetail(ResManager.loadKDString("保存引入方案创建的归集单", "MfgfeeBillImportHelper_61", "macc-cad-common", new Object[0]));
                    refreshProgress(
                            ResManager.loadKDString("保存导入的归集单。", "MfgfeeBillImportHelper_23", "macc-cad-common", new Object[0]), 7, 8,
                            false, progressId, report.getId());
                    SaveServiceHelper.save(saveBillList.toArray(new DynamicObject[0]));
                    report.logCheckDesc(String.format(ResManager.loadKDString("%s张归集单保存成功。", "MfgfeeBillImportHelper_24", "macc-cad-common", new Object[0]),
                            saveBillList.size()));
                }
                List<Long> importCostCenterIds = new ArrayList<>();
                // Ids arrive as Objects and are converted through toString. A non-numeric id
                // throws and ends up in the catch block.
                costCenterIdList.forEach(costCenterId -> {
                    importCostCenterIds.add(Long.parseLong(costCenterId.toString()));
                });
                // The service receives the same report under "collectReport", so its entries land
                // in this report.
                paramMap.put("collectReport", report);
                Map<String, String> resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "mfgFeeService",
                        "importMfgBills", new Object[] { orgId, costAccountSet, importCostCenterIds, "cad_mfgfeebill", paramMap });
                // A missing or empty "successQty" or "deleteQty" counts as 0. A non-numeric value
                // throws into the catch block.
                successQty = StringUtils.isEmpty((String) resultInfo.get("successQty")) ? 0 : Integer.parseInt((String) resultInfo.get("successQty"));
                deleteMfgBillSize = StringUtils.isEmpty((String) resultInfo.get("deleteQty")) ? 0
                        : Integer.parseInt((String) resultInfo.get("deleteQty"));
                // A missing "isCollConfig" becomes " ", which is not "false", so the summary
                // branch below is still entered.
                isCollConfig = StringUtils.isEmpty((String) resultInfo.get("isCollConfig")) ? " " : String.valueOf(resultInfo.get("isCollConfig"));
                // A "confirm" type from the service is returned as falseInfo under the key
                // "confirm" and takes precedence over all other outcomes.
                diffError = resultInfo.get("type") != null && resultInfo.get("type").equals("confirm");
                diffErrorTip = resultInfo.get("msg") == null ? "" : String.valueOf(resultInfo.get("msg"));
                report.logReportDetail(ResManager.loadKDString("调用成本归集配置方案归集制造费用完成", "MfgfeeBillImportHelper_62", "macc-cad-common", new Object[0]));
                report.logCheckDesc(String.format(ResManager.loadKDString("成本归集配置方案归集【%s】条数据", "MfgfeeBillImportHelper_63", "macc-cad-common", new Object[0]), successQty));
            }
            if (diffError) {
                result.setSuccess(false);
                Map<String, String> falseInfo = new HashMap<>(2);
                falseInfo.put("confirm", diffErrorTip);
                result.setFalseInfo(falseInfo);
            }
            else if ((!CadEmptyUtils.isEmpty(glCollect)) || (!CadEmptyUtils.isEmpty(apCollect)) || successQty != 0 || !"false".equals(isCollConfig)) {
                // The value under "deleteMfgBillIds" is read as an int count and added to the
                // service's deleteQty.
                if (paramMap.get("deleteMfgBillIds") != null) {
                  deleteMfgBillSize += (int) paramMap.get("deleteMfgBillIds");
                }
                if (isCheck) {
                    paramMap.put("checkResult", saveBillList);
                    return result;
                }
                if ((paramMap.get("noCostObjectPom") != null && paramMap.get("mftOrderInfoMap") != null)) {
                    Set<Long> noCostObjectPomSet = (Set<Long>) paramMap.get("noCostObjectPom");
                    Map<Long, String> mftOrderInfoMap = (Map<Long, String>) paramMap.get("mftOrderInfoMap");
                    StringBuilder sb = new StringBuilder();
                    for (Long pomId : noCostObjectPomSet) {
                        String pomInfo = mftOrderInfoMap.get(pomId);
                        if (!CadEmptyUtils.isEmpty(pomInfo)) sb.append(pomInfo).append("，");
                    }
                    // The trailing full-width comma is dropped. For example, "A，B，" becomes "A，B".
                    String tipMsg = CadEmptyUtils.isEmpty(sb.toString()) ? "" : sb.substring(0, sb.length() - 1);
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
                    // This is reached only when nothing was saved locally, nothing was imported by
                    // the service and nothing was deleted. The four "\n" arguments split the
                    // checklist into lines.
                    if (CadEmptyUtils.isEmpty(saveBillList) && successQty == 0 && deleteMfgBillSize == 0) {
                        result.setFalseNotification(
                                String.format(
                                        ResManager.loadKDString(
                                                "没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。",
                                                "MfgfeeBillImportHelper_8", "macc-cad-common", new Object[0]),
                                        "\n", "\n", "\n", "\n"));
                    } else if (deleteMfgBillSize > 0) {
                        result.setSuccessNotificatio(String.format(ResManager.loadKDString("成功导入%1$s条数据，并删除%2$s条凭证不存在的数据。",
                                "MfgfeeBillImportHelper_51", "macc-cad-common", new Object[0]), saveBillList.size() + successQty, deleteMfgBillSize));
                    } else {
                        result.setSuccessNotificatio(String.format(
                                ResManager.loadKDString("成功导入%s条数据。", "MfgfeeBillImportHelper_9", "macc-cad-common", new Object[0]),
                                saveBillList.size() + successQty));
                    }
                }
                // The total is the bills saved here plus those imported by the configuration
                // service. In check mode the method has already returned.
                result.setSuccessQty(saveBillList.size() + successQty);
            }
            else {
                report.logTip(ResManager.loadKDString("没有已审核的实际费用引入方案或无可用的成本归集配置单。 ", "MfgfeeBillImportHelper_22", "macc-cad-common", new Object[0]),
                        ResManager.loadKDString("没有已审核的实际费用引入方案或无可用的成本归集配置单。 ", "MfgfeeBillImportHelper_22", "macc-cad-common", new Object[0]));
                result.setFalseNotification(ResManager.loadKDString("没有已审核的实际费用引入方案或无可用的成本归集配置单。 ", "MfgfeeBillImportHelper_22",
                        "macc-cad-common", new Object[0]));
            }
        } catch (Exception e) {
            // Any exception is absorbed here. The caller only sees a notification, and the details
            // go into the report.
            logger.error("制造费用归集报错{}", e.getMessage());
            String errorMsg = ResManager.loadKDString("内部系统错误", "MfgfeeBillImportHelper_52", "macc-cad-common", new Object[0]);
            report.logError(e, errorMsg);
            result.setFalseNotification(ResManager.loadKDString("归集存在异常，请查看归集报告。","MfgfeeBillImportHelper_53","macc-cad-common", new Object[0]));
        } finally {
            // The mutex for every cost account in the set is released on each exit path, including
            // the early returns.
            for (Long costAccountId : costAccountSet) {
                SimpleMutexHelper.releaseXMutex("mfgFeeImport", costAccountId + "mfgFeeImport");
            }
            if (report != null && !CadEmptyUtils.isEmpty(report.getId())) {
               // The persisted report is reloaded and its error field overwritten before saving,
               // so the save applies to the stored entity rather than a fresh one.
               DynamicObject mfgFeeReport = BusinessDataServiceHelper.loadSingle(report.getId(), "cad_mfgfee_report");
               mfgFeeReport.set("error", report.getError());
               SaveServiceHelper.save(new DynamicObject[] {report.transfer2Dynamic(mfgFeeReport)});
                if (!CadEmptyUtils.isEmpty(report.getId())) {
                    result.setReportId(report.getId());
                }
            }
            refreshProgress(
                    ResManager.loadKDString("操作完成，归集结束。", "MfgfeeBillImportHelper_54", "macc-cad-common", new Object[0]), -1, 0, false,
                    progressId, report.getId());
        }
        return result;
    }

}
