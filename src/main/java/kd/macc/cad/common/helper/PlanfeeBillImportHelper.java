/*
 * Builds planned-fee collection bills (cad_planfeebill) for an org and its cost accounts. The
 * public entry prepares a shared paramMap with per-cost-center manufacturing orgs,
 * per-cost-account currency and period dates and one run timestamp, calls the dispatched
 * mfgFeeService to collect, then numbers and saves any bills in its own list, reporting progress
 * in three steps. Private routines turn posted ledger voucher lines into bills and merge them by a
 * grouping key; they also turn AP payable and estimate lines, tied to cost objects through
 * purchase and work orders, into bills. paramMap is their only shared state and must already map
 * each cost account id to its period id.
 */
package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.macc.cad.common.dto.MfgFeeReportConfig;
import kd.macc.cad.common.dto.PlanFeeImportReport;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.cad.common.enums.SrcBillEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Every member is static and the class keeps no state between calls; all run state travels in the
 * paramMap argument, so two runs only interact when they are given the same map.
 */
public class PlanfeeBillImportHelper {

    /**
     * Prefix for the algo key passed to QueryServiceHelper.queryDataSet in queryApData, which
     * appends ".queryApData()" to the canonical class name.
     */
    private static final String ALGO_KEY_CLASS_NAME = PlanfeeBillImportHelper.class.getCanonicalName();
    private static final Log logger = LogFactory.getLog(PlanfeeBillImportHelper.class);

    //归集单来源分录id串的长度上限
    private static final int idCapacity = 1300;
    //总账
    private static final String GL = "gl";
    //应付
    private static final String AP = "ap";
    private static final Integer BATCH_SIZE = 85;
    /**
     * Fields loaded for each import scheme in buildGlBills; later steps read the scheme's
     * accountviews, assgrp, srcbizsys, manuorg, accountbook and the first row of entryentity from
     * this load, so a field dropped here leaves those reads without data.
     */
    private static final String FEEIMPSCH_FILEDS = "id,billno,org,costaccount,manuorg,srcbizsys,accountbook,srcbill,accountview,accountviews,assgrp,"
            + "entryentity.costcentertype,costcenter,expenseitemtype,expenseitem,amount,productgroup";

    /**
     * 按系统方案费用引入 汇总费用数据生成计划费用归集单
     *
     * @param orgId           业务组织
     * @param costAccountSet  核算范围
     * @param costCenterIdList 过滤成本中心
     * @param paramMap        参数
     * @param progressId      调用进度条服务的入参
     */
    public static ExecuteResult importPlanFeeBillBySys(Long orgId, Set<Long> costAccountSet, List<Object> costCenterIdList, Map<String, Object> paramMap,String progressId) {
        // Step 1 of 3; the finally block closes the bar by passing -1, which refreshProgress turns
        // into complete = total.
        refreshProgress(ResManager.loadKDString("计划费用归集开始", "PlanfeeBillImportHelper_0", "macc-cad-common", new Object[0]), 1, 3, false,progressId);
        ExecuteResult result = new ExecuteResult();
        PlanFeeImportReport report = null;
        try {
            // The report is taken from paramMap when the caller supplied one, otherwise created
            // and stored back, so the dispatched service, which receives the same paramMap, and
            // helpers such as buildGlBills that read "report" all log into one report object.
            Object paramReport = paramMap.get("report");
            if (paramReport == null) {
                report = new PlanFeeImportReport();
                paramMap.put("report", report);
            } else {
                report = (PlanFeeImportReport) paramReport;
            }
            // Setup must come before any bill building: centerManuMap, "currency"+costAccountId,
            // the "period@"+periodId end dates, the periodId-to-date-range maps and currDate are
            // all read later by key. addCurrentPeriodLastDate needs paramMap to already map each
            // cost account id string to a Long period id. currDate is reused as createtime and
            // modifytime, so every bill of one run carries the same timestamp.
            buildCostCenterManuOrgMap(orgId,paramMap);
            //组装币别
            addCurrency(paramMap,costAccountSet);
            //组装期初时间与期末时间
            addCurrentPeriodLastDate(paramMap,costAccountSet);
            // 添加当前调整时间
            paramMap.put("currDate", new Date());
            List<DynamicObject> saveBillList = new ArrayList<>(100);
            // Check mode (operation equal to "check") skips the dispatched collection and instead
            // hands back saveBillList under "checkResult" without numbering or saving anything.
            boolean isCheck = paramMap.get("operation") != null && "check".equals(paramMap.get("operation"));
            int successQty = 0;
            // Starts empty so that only an explicit "false" from the service triggers the
            // no-scheme exit; in check mode it stays empty and falls through to the check branch.
            String isCollConfig = "";
            refreshProgress(ResManager.loadKDString("处理成本归集配置方案引入", "PlanfeeBillImportHelper_1", "macc-cad-common", new Object[0]), 2, 3, false,progressId);
            if (!isCheck){
                List<Long> importCostCenterIds = new ArrayList<>();
                // Ids arrive as arbitrary objects and are converted through toString; a value that
                // is not a decimal long throws NumberFormatException, which the catch below turns
                // into the generic error result.
                costCenterIdList.forEach(p -> importCostCenterIds.add(Long.parseLong(p.toString())));
                report.logReportDetail(ResManager.loadKDString("调用成本归集配置方案计划费用归集服务进行归集", "PlanfeeBillImportHelper_2", "macc-cad-common", new Object[0]));
                // The service receives the same paramMap, so entries it adds or reads are shared
                // with this run. It answers with string values under successQty, the number of
                // records it collected, and isCollConfig.
                Map<String, String> resultInfo = (Map<String, String>)DispatchServiceHelper.invokeBizService("macc", "cad",
                        "mfgFeeService", "importMfgBills", new Object[] {orgId, costAccountSet, importCostCenterIds, "cad_planfeebill", paramMap});
                // A missing or empty count is read as 0; a non-numeric one throws and ends in the
                // catch block.
                successQty = StringUtils.isEmpty(resultInfo.get("successQty")) ?  0  :  Integer.parseInt(resultInfo.get("successQty"));
                // An empty flag becomes a single space rather than "false", so only a service that
                // explicitly reports "false" reaches the no-scheme notification.
                isCollConfig = StringUtils.isEmpty(resultInfo.get("isCollConfig")) ? " " : String.valueOf(resultInfo.get("isCollConfig"));
                report.logCheckDesc(String.format(ResManager.loadKDString("调用成本归集配置方案计划费用归集服务归集到数据【%s】条","PlanfeeBillImportHelper_3", "macc-cad-common", new Object[0]),successQty));
            }
            // The same text is written as both fields of the report tip and as the failure
            // notification; the run ends here and only the progress update in the finally block
            // still runs.
            if("false".equals(isCollConfig)){
                report.logTip(ResManager.loadKDString("没有符合条件的计划费用引入方案或成本归集配置方案。 ","PlanfeeBillImportHelper_4", "macc-cad-common", new Object[0]),
                        ResManager.loadKDString("没有符合条件的计划费用引入方案或成本归集配置方案。 ","PlanfeeBillImportHelper_4", "macc-cad-common", new Object[0]));
                result.setFalseNotification(ResManager.loadKDString("没有符合条件的计划费用引入方案或成本归集配置方案。 ","PlanfeeBillImportHelper_4", "macc-cad-common", new Object[0]));
                return result;
            }
            // 如果是校验,则直接组装校验数据
            if (isCheck) {
                // Callers in check mode read the candidate bills from paramMap under
                // "checkResult"; the returned result carries no notification.
                paramMap.put("checkResult", saveBillList);
                return result;
            }
            // Fails only when both sources are empty: nothing in the local list and a service
            // count of 0. The four "\n" arguments fill the %1$s to %4$s slots so each checklist
            // item starts on its own line.
            if(CadEmptyUtils.isEmpty(saveBillList) && successQty ==0){
                result.setFalseNotification(String.format(ResManager.loadKDString("没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。"
                        ,"PlanfeeBillImportHelper_5", "macc-cad-common", new Object[0]),"\n", "\n", "\n", "\n"));
                return result;
            }
            // 生成编码
            CodeRuleServiceHelper.injectNumbers("cad_planfeebill", saveBillList);

            // 保存
            report.logReportDetail(ResManager.loadKDString("保存引入的归集单", "PlanfeeBillImportHelper_6", "macc-cad-common", new Object[0]));
            // Step 3 of 3, shown just before the save; by now the bills have received numbers from
            // the cad_planfeebill code rule.
            refreshProgress(ResManager.loadKDString("保存引入的归集单", "PlanfeeBillImportHelper_6", "macc-cad-common", new Object[0]), 3, 3, false,progressId);
            // All prepared bills are saved in one call; an exception here is caught below and
            // reported as a failed import instead of reaching the caller.
            SaveServiceHelper.save(saveBillList.toArray(new DynamicObject[0]));
            report.logCheckDesc(String.format(ResManager.loadKDString("【%s】张归集单保存成功", "PlanfeeBillImportHelper_7", "macc-cad-common", new Object[0]), saveBillList.size()));
            // The reported count adds locally saved bills to the service count, e.g. 2 saved here
            // and 7 from the service gives 9.
            result.setSuccessQty((saveBillList.size() + successQty));
            result.setSuccessNotificatio(String.format(ResManager.loadKDString("引入成功【%s】条数据。 ", "PlanfeeBillImportHelper_8", "macc-cad-common", new Object[0]), (saveBillList.size() + successQty)));
        } catch (Exception e) {
            // Any exception in the steps above, including the service call and the save, is passed
            // to the report's logError and returned as a failure notification; the finally block
            // still completes the progress bar.
            String errorMsg = ResManager.loadKDString("内部系统错误", "PlanfeeBillImportHelper_9", "macc-cad-common", new Object[0]);
            report.logError(e, errorMsg);
            result.setFalseNotification(ResManager.loadKDString("归集存在异常，请查看归集报告。", "PlanfeeBillImportHelper_10", "macc-cad-common", new Object[0]));
            return result;
        } finally {
            //刷新进度条
            refreshProgress(ResManager.loadKDString("操作完成，归集结束", "PlanfeeBillImportHelper_11", "macc-cad-common", new Object[0]), -1, 0, false,progressId);
        }
        return result;
    }

    /**
     * 刷新进度条
     */
    protected static void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum,String progressId) {
        // Progress is looked up by progressId; when none is registered the call does nothing, so
        // an id with no registered progress simply gets no updates.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null){
            return;
        }
        paramDto.setOpContent(opContent);
        // isAddNum true adds nowComplete to the stored count (e.g. 2 + 1 = 3); false stores
        // nowComplete as the absolute step.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // The total is replaced only when CadEmptyUtils does not report it empty; the closing call
        // from importPlanFeeBillBySys passes 0.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "PlanfeeBillImportHelper_12", "macc-cad-common", new Object[0]));
        paramDto.setDurationTimes(0);
        // -1 is the completion sentinel: after the other fields are set, complete is forced to the
        // stored total, e.g. total 3 gives 3 of 3.
        if (nowComplete == -1){
            paramDto.setComplete(paramDto.getTotal());
        }
        // The updated object has to be written back before readers of the progress see the change.
        ProgressHelper.setProgressParam(progressId,paramDto);
    }

    /**
     * 根据生产组织获取成本中心
     * @param orgId
     * @param paramMap
     */
    private static void buildCostCenterManuOrgMap(Long orgId, Map<String, Object> paramMap) {
        // Only orgs with multiple factories get a mapping; otherwise centerManuMap stays absent
        // from paramMap and every bill takes the import scheme's manuorg.
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        if (orgEnableMultiFactory) {
            DynamicObjectCollection centerManyByManuOrgs = OrgHelper.getCenterManyByManuOrgIds(orgId, null, (String)paramMap.get("appnum"));  //获取当前业务组织启用了多工厂的成本中心
            if (!CadEmptyUtils.isEmpty(centerManyByManuOrgs)) {
                Map<Long, Long> centerManuMap = new HashMap<>();
                //在此处取管理组织和成本中心的对应关联
                for (DynamicObject dynamicObject : centerManyByManuOrgs) {
                    // Keyed by cost center id with the related manuorg as value; when a cost
                    // center appears in several rows the last row wins. createSaveBill and
                    // setFillEntity look this up by the bill's costcenter.
                    long centerId = dynamicObject.getLong("costcenterid");
                    centerManuMap.put(centerId, dynamicObject.getLong("manuorg"));
                }
                paramMap.put("centerManuMap", centerManuMap);
            }
        }
    }

    /**
     * 从暂估应付单取当前期间之前的历史累计金额
     * 根据成本核算对象+费用项目分组
     * @param dataSet
     * @param paramMap
     */
    private static void getBeforeBusAmount(Long orgId, DataSet dataSet, Map<String, Object> paramMap,DynamicObject mfgFeeImpSch) {
        // key = 成本核算对象@费用项目  value = 历史累计金额
        Map<String, BigDecimal> beforeBusAmount = new HashMap<>();
        // With an empty dataset no query runs, yet an empty beforeBusAmountMap is still stored at
        // the end, so a later read of that key finds a map.
        if (!dataSet.isEmpty()) {
            long impSachId = mfgFeeImpSch.getLong("id");
            // Bill numbers and line sequences go into separate sets; the query below tests each
            // with its own "in", so a stored estimate matches when its number and its sequence
            // each appear somewhere in the input, not necessarily together.
            Set<String> srcNumbers = new HashSet<>(50);
            Set<Long> seqs = new HashSet<>(50);
            Iterator<Row> busIterator = dataSet.iterator();
            while (busIterator.hasNext()) {
                Row next = busIterator.next();
                srcNumbers.add(next.getString("corebillno"));
                seqs.add(next.getLong("corebillentryseq"));
            }
            String srcBill = mfgFeeImpSch.getString("srcbill");
            // Two-step lookup: paramMap maps the cost account id to the period id, and the period
            // id string maps to a one-entry begin-to-end date map built by
            // addCurrentPeriodLastDate.
            String periodId = String.valueOf(paramMap.get(mfgFeeImpSch.getString("costaccount.id")));
            // 开始日期与结束日期
            Map<Date, Date> dataRange = (Map<Date, Date>) paramMap.get(periodId);
            // Only audited estimate bills (status C) of this org whose business type domain is 5
            // are summed.
            QFilter generalFilter = new QFilter("billstatus", "=", "C");
            generalFilter.and("org", "=", orgId);
            generalFilter.and("biztype.domain", "=", "5");
            // The range map holds one entry, so this adds a single condition: booked before the
            // current period's begin date, i.e. in any earlier period.
            for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
                // 早于当前期间开始日期的
                generalFilter.and("bookdate", "<", entry.getKey());
            }
            //按核心单据号及行号查询历史暂估金额
            generalFilter.and("entry.e_corebillno", "in", srcNumbers);
            generalFilter.and("entry.e_corebillentryseq", "in", seqs);
            long expenId = 0;
            // When the scheme's srcbill equals the AMOUNT_CREDITLOCAL value, lines without an
            // expense item (id 0) are taken and all of them are charged to the expense item on the
            // scheme's first entry row, injected as a constant column; otherwise only lines with
            // their own non-zero expense item are taken.
            boolean isProcess = SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBill);
            if (isProcess) {
                // 如果是 按汇总取值  则根据指定的费用项目取值
                DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
                expenId = ((DynamicObject) entreaties.get(0)).getLong("expenseitem.id");
            }
            String field;
            if (isProcess) {
                // 组装字段
                field = "billno,basecurrency as currency,'" + expenId + "' expenseitem,entry.e_localamt as e_amount," +
                        "entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq,exratedate,exratetable.id as exratetableid";
                generalFilter.and("entry.e_expenseitem","=",0L);
            } else {
                field = "billno,basecurrency as currency, entry.e_expenseitem as expenseitem,entry.e_localamt as e_amount," +
                        "entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq,exratedate,exratetable.id as exratetableid";
                generalFilter.and("entry.e_expenseitem", "!=", 0L);
            }
            // Field aliases (currency, expenseitem, e_amount, corebillno, corebillentryseq) match
            // those used for current-period rows in queryApData, so the same keys can be built
            // from both.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("ap_busbill", field, generalFilter.toArray(),null);

            // No "<schemeId>@rate" flag in paramMap means amounts are summed as stored in local
            // currency; with the flag each line is converted to the cost account currency first.
            if (paramMap.get(impSachId + "@rate") == null) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String orderObjKey = dynamicObject.getString("corebillno") + "@" + dynamicObject.getString("corebillentryseq");
                    // 取到关联的成本核算对象
                    Long costObjKey = getCostObjectKey(paramMap, orderObjKey);

                    // The key is work-order entry id @ expense item. getCostObjectKey yields 0
                    // when billObjMap is absent and null when the line is not mapped, giving keys
                    // like "0@55" or "null@55". Equal keys are summed by merge, e.g. 100 and 50
                    // give 150.
                    String key = costObjKey + "@" + dynamicObject.getString("expenseitem");
                    BigDecimal amount = dynamicObject.getBigDecimal("e_amount");
                    // 累加
                    beforeBusAmount.merge(key, amount, (a, b) -> b.add(a));
                }
            } else {
                // The target currency comes from the "currency"+costAccountId entry written by
                // addCurrency.
                Long mfgCurrency = (Long)paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String orderObjKey = dynamicObject.getString("corebillno") + "@" + dynamicObject.getString("corebillentryseq");
                    // 取到关联的成本核算对象
                    Long costObjKey = getCostObjectKey(paramMap, orderObjKey);

                    String key = costObjKey + "@" + dynamicObject.getString("expenseitem");
                    Long currency = dynamicObject.getLong("currency");
                    Date rateDate = dynamicObject.getDate("exratedate");
                    Long reteTableId = dynamicObject.getLong("exratetableid");
                    // Cache key is source@target@rateTable@date; each rate is fetched once per key
                    // and kept in paramMap, and createSaveBill and setFillEntity use the same key
                    // format, so they reuse cached rates within a run.
                    String rateKey = currency + "@" + mfgCurrency + "@" + reteTableId + "@" + rateDate.toString();
                    Map<String, Object> exchangeRateByRules;
                    if (paramMap.get(rateKey) == null) {
                        exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency, mfgCurrency, reteTableId, rateDate);
                        paramMap.put(rateKey, exchangeRateByRules);
                    } else {
                        exchangeRateByRules = (Map<String, Object>) paramMap.get(rateKey);
                    }

                    logger.info("获取前期暂估单汇率信息,汇率key==>{},汇率==>{}", rateKey, exchangeRateByRules);
                    // quoteType true divides the amount by the rate, false multiplies; both keep
                    // 10 decimals with HALF_UP, e.g. 100 at rate 0.5 gives 200.0000000000 divided
                    // or 50.0000000000 multiplied.
                    Boolean quoteType = (Boolean)exchangeRateByRules.get("quoteType");
                    BigDecimal rate = (BigDecimal)exchangeRateByRules.get("exchangeRate");
                    // A missing or zero rate drops the line's amount but still registers the key
                    // with 0.00 if it was absent, so later lookups get zero instead of null.
                    if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                        beforeBusAmount.putIfAbsent(key,new BigDecimal("0.00"));
                    } else {
                        if (quoteType) {
                            BigDecimal amount = dynamicObject.getBigDecimal("e_amount").divide(rate, 10, RoundingMode.HALF_UP);
                            beforeBusAmount.merge(key, amount, (a, b) -> b.add(a));
                        } else {
                            BigDecimal amount = dynamicObject.getBigDecimal("e_amount").multiply(rate).setScale(10, RoundingMode.HALF_UP);
                            beforeBusAmount.merge(key, amount, (a, b) -> b.add(a));
                        }
                    }
                }
            }
        }
        logger.info("getBeforeBusAmount beforeBusAmount ==>{}",beforeBusAmount);
        // createSaveBill reads this map back when it offsets the first estimate bill of the run.
        paramMap.put("beforeBusAmountMap",beforeBusAmount);
    }

    /**
     * 查询当前期间之前已从暂估应付单生成的归集单金额，按委外工单分录+费用项目汇总
     * @param busBillNoSet
     * @param paramMap
     * @param mfgApFeeImpSach
     * @return
     */
    private static Map<String, BigDecimal> buildMfgFeeMapCosObj(Set<String> busBillNoSet, Map<String, Object> paramMap, DynamicObject mfgApFeeImpSach) {
        // The result key is work-order entry id @ expense item, the same form createSaveBill
        // builds from getCostObjectKey, so the two can be matched directly.
        Map<String, BigDecimal> resultMap = new HashMap<>();
        Set<Long> srcBillEntryIds = new HashSet<>();
        // Each incoming key is a "billno@seq" of a purchase order line; billObjMap from
        // queryCostObject translates it to the work-order entry id held in the cost object's
        // probill field.
        for (String billNoKey : busBillNoSet) {
            Map<String, Long> objMap = (Map<String, Long>) paramMap.get("billObjMap");
            if (objMap != null) {
                srcBillEntryIds.add(objMap.get(billNoKey));
            }
        }
        String periodId = String.valueOf(paramMap.get(mfgApFeeImpSach.getString("costaccount.id")));
        // 开始日期与结束日期
        Map<Date, Date> dataRange = (Map<Date, Date>)paramMap.get(periodId);
        // Selects earlier planned-fee bills of the scheme's org and app that came from estimate
        // bills (AP_BUS), in periods whose begin date lies before the current period's begin date.
        QFilter filter = new QFilter("org", "=", mfgApFeeImpSach.getDynamicObject("org").getLong("id"));
        filter.and("appnum", "=", paramMap.get("appnum"));
        filter.and("srcbilltype", "=", "AP_BUS");
        for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
            filter.and("period.begindate", "<", entry.getKey());
        }
        filter.and("costobject.probill", "in", srcBillEntryIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_planfeebill","id,costobject.probill as probill,expenseitem,totalamount", filter.toArray());
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long proEntryBillId = dynamicObject.getLong("probill");
                String expenSeitem = dynamicObject.getString("expenseitem");
                BigDecimal totalAmount = dynamicObject.getBigDecimal("totalamount");

                String key = proEntryBillId + "@" + expenSeitem;
                // Totals of several bills with the same key are added, e.g. 120 and 80 give 200.
                resultMap.merge(key, totalAmount, BigDecimal::add);
            }
            logger.info("buildMfgFeeMapCosObj result ==>{}",resultMap);
            return resultMap;
        }

        // Both a null and an empty query result end with an empty map, never null.
        return resultMap;
    }

    /**
     * 获取成本核算对象key
     * @param paramMap
     * @param orderObjKey
     * @return
     */
    private static Long getCostObjectKey(Map<String, Object> paramMap, String orderObjKey) {
        // The value returned is the work-order entry id stored in billObjMap, which createSaveBill
        // then uses to find the cost object. It is 0 when billObjMap is missing and null when the
        // order line has no entry in it; the logged branches return the same value as the final
        // line.
        Long costObjKey = 0L;
        // 取到关联的成本核算对象
        Map<String, Long> objMap = (Map<String, Long>) paramMap.get("billObjMap");
        if (objMap == null) {
            logger.info("未获取到委外工单 ==>{}", orderObjKey);
            return costObjKey;
        }
        // 取不到 计划委外采购单性质的记录  我们就不给他创建任何归集单
        costObjKey = objMap.get(orderObjKey);
        if (CadEmptyUtils.isEmpty(costObjKey)) {
            logger.info("未根据采购订单获取到委外工单 ==>{}", orderObjKey);
            return costObjKey;
        }
        return costObjKey;
    }

    private static void createSaveBill(List<DynamicObject> resultList, List<Row> rows, DynamicObject mfgApFeeImpSach,
                                       List<Object> costCenterIdList, Map<Long, DynamicObject> costObjectMap, Map<Long,DynamicObject> pzCostObjectMap,
                                       Map<String, Object> paramMap, Map<String, BigDecimal> mfgCostMap) {

        // All rows of one group take their header data from the first row, so rows must not be
        // empty.
        Row row = rows.get(0);
        // 取到采购订单的单号+行号
        String orderObjKey = row.getString("corebillno") + "@" + row.getString("corebillentryseq");
        // Set by queryCostObject, which must have run on the same paramMap; a purchase order line
        // in this set has no matching work order, and its bill is created without a cost center or
        // cost object and with allocation type A.
        Set<String> noPomCoreBillSeq = (Set<String>)paramMap.get("noPomCoreBillSeq");
        boolean hasCostObject = true;
        Object costCenterId = null;
        DynamicObject dynamicObject = null;
        Long costObjKey = null;
        if (noPomCoreBillSeq.contains(orderObjKey)) {
            //没匹配上委外工单
            hasCostObject = false;
        }else{
            // 取到关联的成本核算对象
            costObjKey = getCostObjectKey(paramMap, orderObjKey);
            // Lines mapped to no work-order entry (0 or null) produce no bill.
            if (CadEmptyUtils.isEmpty(costObjKey)) {
                logger.info("未根据采购订单获取到委外工单 ==>{}", orderObjKey);
                return;
            }

            // Lookup is by work-order entry id; if no work-order cost object exists, the
            // configured-type cost object for the row's material is tried.
            dynamicObject = costObjectMap.get(costObjKey);
            if (dynamicObject == null) {
                // 没有匹配上委外型成本核算对象,匹配配置型的
                if (CadEmptyUtils.isEmpty(pzCostObjectMap)) {
                    // Without any configured-type cost objects the work-order entry id is added to
                    // the "noCostObjectPom" set in paramMap, creating the set on first use, and
                    // the row group is skipped.
                    Set<Long> costObjKeySet = new HashSet<>(16);
                    if (paramMap.get("noCostObjectPom") != null) {
                        costObjKeySet = (Set<Long>) paramMap.get("noCostObjectPom");
                    }
                    costObjKeySet.add(costObjKey);
                    paramMap.put("noCostObjectPom", costObjKeySet);
                    logger.info("未根据委外工单获取到对应的成本核算对象 ==>{}", costObjKey);
                    return;
                }

                dynamicObject = pzCostObjectMap.get(row.getLong("material"));
                if (dynamicObject == null) {
                    return;
                }

            }
            // The selection check uses List.contains, i.e. equals, so costCenterIdList must hold
            // the same type as the queried costcenter value; a Long 101 does not equal a String
            // "101".
            costCenterId = (Object)dynamicObject.get("costcenter");
            // 未选择权限内的成本中心 跳过
            if (!costCenterIdList.contains(costCenterId)) {
                logger.info("成本核算对象对应的成本中心不在用户权限内 ==>{}", costObjKey);
                return;
            }
        }
        DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject("cad_planfeebill");

        //自动选中的成本中心=委外工单的
        long costObjectId = 0L;
        // The cost center's org duty number decides the allocation type: "4" gives C and, when the
        // scheme has exactly one entry row with a product group, that product group; "5" gives B;
        // anything else gives A.
        if(hasCostObject){
            mfgFeeBill.set("costcenter", Long.parseLong(String.valueOf(costCenterId)));
            costObjectId = dynamicObject.getLong("id");
            mfgFeeBill.set("costobject", costObjectId);
            //按成本中心的组织职能确定归集方式
            String orgDuty = dynamicObject.getString("orgduty");
            if("4".equals(orgDuty)){
                mfgFeeBill.set("allocmold", "C");
                //所属产品组，设置为引入方案的产品组
                DynamicObjectCollection entryEntity = mfgApFeeImpSach.getDynamicObjectCollection("entryentity");
                if (entryEntity != null && entryEntity.size() == 1) {
                    DynamicObject productGroup = entryEntity.get(0).getDynamicObject("productgroup");
                    if (productGroup != null) {
                        mfgFeeBill.set("productgroup", productGroup.getLong("id"));
                    }
                }
            }else if("5".equals(orgDuty)){
                mfgFeeBill.set("allocmold","B");
            }else {
                mfgFeeBill.set("allocmold", "A");
            }
        }else{
            //没有核算对象
            mfgFeeBill.set("allocmold", "A");
        }
        // The expense item is taken from the first row only, so every row of the group is booked
        // under it.
        long expenseItemId = row.getLong("expenseitem");
        mfgFeeBill.set("expenseitem", expenseItemId);
        mfgFeeBill.set("billstatus", "C");
        mfgFeeBill.set("source", SysParamEnum.COMPTYPE_SYS.getValue());
        long impSachId = mfgApFeeImpSach.getLong("id");
        mfgFeeBill.set("impschid", impSachId);
        mfgFeeBill.set("creator", RequestContext.get().getUserId());
        mfgFeeBill.set("createtime", paramMap.get("currDate"));
        mfgFeeBill.set("modifier", RequestContext.get().getUserId());
        mfgFeeBill.set("modifytime", paramMap.get("currDate"));
        mfgFeeBill.set("org", mfgApFeeImpSach.get("org"));
        mfgFeeBill.set("costaccount", mfgApFeeImpSach.get("costaccount"));

        //生产组织取值规则：如果成本中心启用了多工厂，则取成本中心对应的管理组织，否则取核算方案的管理组织
        Map<Long,Long> centerManuMap = (Map<Long, Long>)paramMap.get("centerManuMap");
        long manuOrgId = 0;
        // manuOrgId stays 0 when no multi-factory mapping exists; it still feeds the dedupe key
        // below.
        if(centerManuMap != null && centerManuMap.get(mfgFeeBill.getLong("costcenter")) != null){
            manuOrgId = centerManuMap.get(mfgFeeBill.getLong("costcenter"));
            mfgFeeBill.set("manuorg", manuOrgId);
        }else{
            mfgFeeBill.set("manuorg", mfgApFeeImpSach.get("manuorg"));
        }

        // The period comes from paramMap by cost account id, and bookdate is that period's end
        // date stored under "period@"+periodId.
        Object periodId = paramMap.get(mfgApFeeImpSach.getDynamicObject("costaccount").getString("id"));
        mfgFeeBill.set("bookdate", paramMap.get("period@" + periodId));
        mfgFeeBill.set("period", periodId);
        Long mfgCurrency = (Long)paramMap.get("currency" + mfgApFeeImpSach.getDynamicObject("costaccount").getString("id"));
        mfgFeeBill.set("currency", mfgCurrency);
        mfgFeeBill.set("sourcetype", "SYS");
        mfgFeeBill.set("appnum", paramMap.get("appnum"));
        mfgFeeBill.set("srcsys", mfgApFeeImpSach.getDynamicObject("srcbizsys"));
        // 填充一下多源基础资料来源系统分录
        DynamicObjectCollection mulSrcSys = mfgFeeBill.getDynamicObjectCollection("mulsrcsys");
        // One mulsrcsys row is added for the scheme's source system; ledger bills get theirs later
        // in fillMulSrcSys.
        DynamicObject srcSys = mulSrcSys.addNew();
        srcSys.set("fbasedataid", mfgApFeeImpSach.getDynamicObject("srcbizsys"));

        BigDecimal amount = BigDecimal.ZERO;
        StringJoiner srcBillId = new StringJoiner("@");
        StringJoiner srcBillNum = new StringJoiner(",");
        StringJoiner voucherentryId = new StringJoiner("@");
        Set<String> srcBillIdSet = new HashSet<>(16);
        Set<String> srcBillNumSet = new HashSet<>(16);
        // Source bill ids and numbers go through sets and are deduplicated, while entry ids are
        // joined in row order with "@" and keep every row; that "@" string is what
        // getImportedSrcBillEntryIds later splits to exclude already imported lines.
        for (Row dataRow : rows) {
            srcBillIdSet.add(dataRow.getString("id"));
            srcBillNumSet.add(dataRow.getString("billno"));
            voucherentryId.add(dataRow.getString("entryid"));

            if (paramMap.get(impSachId + "@rate") == null) {
                // 金额累计
                amount = amount.add(dataRow.getBigDecimal("e_amount"));
            }else{
                Long currency = dataRow.getLong("currency");
                Date rateDate = dataRow.getDate("exratedate");
                Long reteTableId = dataRow.getLong("exratetableid");
                // Same cache key and conversion rule as getBeforeBusAmount: quoteType true
                // divides, false multiplies, 10 decimals with HALF_UP.
                String rateKey = currency + "@" + mfgCurrency + "@" + reteTableId + "@" + rateDate.toString();
                Map<String, Object> exchangeRateByRules;
                if (paramMap.get(rateKey) == null) {
                    exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency, mfgCurrency, reteTableId, rateDate);
                    paramMap.put(rateKey, exchangeRateByRules);
                } else {
                    exchangeRateByRules = (Map<String, Object>) paramMap.get(rateKey);
                }

                logger.info("根据采购订单单号及行号获取到汇率计算方式,采购订单号==>{},汇率==>{},汇率key==>{}", new Object[]{
                        orderObjKey, exchangeRateByRules, rateKey});
                Boolean quoteType = (Boolean)exchangeRateByRules.get("quoteType");
                BigDecimal rate = (BigDecimal)exchangeRateByRules.get("exchangeRate");
                // Unlike getBeforeBusAmount, a missing or zero rate here abandons the whole bill,
                // so none of the group's rows are imported.
                if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                    logger.info("据采购订单单号及行号获取到汇率为0或为空,采购订单号==>{},汇率==>{}", orderObjKey, exchangeRateByRules);
                    return;
                }
                // 金额累计
                if (quoteType) {
                    amount = amount.add(dataRow.getBigDecimal("e_amount").divide(rate, 10, RoundingMode.HALF_UP));
                } else {
                    amount = amount.add(dataRow.getBigDecimal("e_amount").multiply(rate).setScale(10, RoundingMode.HALF_UP));
                }
            }
        }
        // HashSet iteration order decides the order of ids and numbers in the joined strings, so
        // it can differ between runs.
        srcBillIdSet.forEach(srcBillId::add);
        srcBillNumSet.forEach(srcBillNum::add);
        mfgFeeBill.set("srcbillid", srcBillId.toString());
        mfgFeeBill.set("srcbillnum", srcBillNum.toString());
        mfgFeeBill.set("voucherentry", voucherentryId.toString());

        //如果是业务单，且存在历史可以累计金额，则先合并累计，再做差处理
        if (StringUtils.equals((String) paramMap.get("apBillType"), "bus") && mfgCostMap != null) {
            mfgFeeBill.set("remark",
                    ResManager.loadKDString("从暂估应付单引入", "PlanfeeBillImportHelper_13", "macc-cad-common", new Object[0]));
            mfgFeeBill.set("srcbilltype", "AP_BUS");
            // For estimate bills (apBillType "bus" with mfgCostMap present) only the first bill of
            // the run, while isMerge is false, is offset: its amount minus this key's earlier
            // planned-fee bills plus its earlier estimate total, e.g. 500 - 300 + 200 = 400.
            // isMerge must be in paramMap as a Boolean, and getBeforeBusAmount must already have
            // stored beforeBusAmountMap.
            boolean isMerge = (boolean) paramMap.get("isMerge");
            if (!isMerge) {
                Map<String, BigDecimal> beforeBusAmount = (Map<String, BigDecimal>) paramMap.get("beforeBusAmountMap");
                String feeBillKey = costObjKey + "@" + row.getString("expenseitem");

                BigDecimal bigDecimal = mfgCostMap.get(feeBillKey);
                logger.info("暂估应付单==>{},当期金额==>{},从归集单获取到历史合计金额:==>{}", feeBillKey, amount, bigDecimal);
                if (bigDecimal != null) {
                    mfgFeeBill.set("totalamount", amount.subtract(bigDecimal));
                } else {
                    mfgFeeBill.set("totalamount", amount);
                }
                if (beforeBusAmount.get(feeBillKey) != null) {
                    BigDecimal beforeAmount = beforeBusAmount.get(feeBillKey);
                    logger.info("当前单据==>{},获取到历史金额合计为{}", row.getString("billno"), beforeAmount);
                    mfgFeeBill.set("totalamount", mfgFeeBill.getBigDecimal("totalamount").add(beforeAmount));
                }
                // After the first offset the flag flips, so every later estimate bill in the run
                // keeps its plain amount.
                paramMap.put("isMerge", true);
            } else {
                mfgFeeBill.set("totalamount", amount);
            }
        }else{
            mfgFeeBill.set("remark",
                    ResManager.loadKDString("从财务应付单引入", "PlanfeeBillImportHelper_14", "macc-cad-common", new Object[0]));
            // Any other case is booked as a payable bill (AP_FI) with the plain amount, and
            // mfgCostMap is ignored.
            mfgFeeBill.set("srcbilltype", "AP_FI");
            mfgFeeBill.set("totalamount", amount);
        }

        // outsourcetype A marks schemes whose srcbill is the AMOUNT_CREDITLOCAL value, B all
        // others.
        String srcBill = mfgApFeeImpSach.getString("srcbill");
        if(SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBill)){
            mfgFeeBill.set("outsourcetype", "A");
        }else{
            mfgFeeBill.set("outsourcetype", "B");
        }
        //多工厂组织按[生产组织+核算对象+费用项目+来源单据]去重，已被其他引入方案引入的不再生成
        if (paramMap.get("isEnableMultiFactory") != null){
            // For multi-factory runs a bill is dropped when an earlier call in the same run
            // already produced one with the same dimensions; the set lives in paramMap under
            // "createMfgFeeBillKey" across calls and schemes.
            Boolean isEnableMultiFactory = (Boolean)paramMap.get("isEnableMultiFactory");
            if(isEnableMultiFactory){
                StringBuilder sb = new StringBuilder();
                // The parts are appended without separators, e.g. manuorg 7, cost object 81,
                // expense item 9 and srcbillid "100" give "7819100".
                sb.append(manuOrgId).append(costObjectId).append(expenseItemId).append(srcBillId);

                Set<String> createMfgFeeBillKey = new HashSet<>(16);
                if(paramMap.get("createMfgFeeBillKey") != null){
                    createMfgFeeBillKey = (Set<String>)paramMap.get("createMfgFeeBillKey");
                    if(createMfgFeeBillKey.contains(sb.toString())){
                        logger.info("当前归集单维度{}已经被其他引入方案引入，不再重复引入",sb.toString());
                        return;
                    }
                }
                createMfgFeeBillKey.add(sb.toString());
                paramMap.put("createMfgFeeBillKey",createMfgFeeBillKey);
            }
        }
        BigDecimal resultAmount = mfgFeeBill.getBigDecimal("totalamount");
        logger.info("当前归集单源单id{},分录id{},最终金额合计为{}",
                new Object[] {srcBillId.toString(), voucherentryId.toString(), resultAmount});
        // Bills whose final amount is zero, such as an offset that cancels exactly, are not added.
        if (resultAmount.compareTo(BigDecimal.ZERO) != 0) {
            resultList.add(mfgFeeBill);
        }
    }

    /**
     * 查询成本核算对象
     */
    private static void queryCostObject(Long orgId,
                                        DataSet busData, DataSet fiData, Map<String, Object> paramMap, List<Object> costCenterIdList) {
        // When both datasets are empty the method returns before putting noPomCoreBillSeq or any
        // lookup map into paramMap.
        if (busData.isEmpty() && fiData.isEmpty()) {
            return;
        }
        // Both datasets are walked to gather source order ids, order line ids, materials and
        // "billno@seq" keys; rows from both sources share one set of each.
        Set<Long> srcBillIds = new HashSet<>(50);
        Set<Long> seqIds = new HashSet<>(50);
        Set<Long> materialIds = new HashSet<>(50);
        Set<String> allCoreBillSeq = new HashSet<>(50);
        Iterator<Row> busIterator = busData.iterator();
        Iterator<Row> fiIterator = fiData.iterator();
        while (busIterator.hasNext()) {
            Row next = busIterator.next();
            srcBillIds.add(next.getLong("corebillid"));
            seqIds.add(next.getLong("corebillentryid"));
            allCoreBillSeq.add(next.getString("corebillno") + "@" + next.getString("corebillentryseq"));
            materialIds.add(next.getLong("material"));
        }
        while (fiIterator.hasNext()) {
            Row next = fiIterator.next();
            srcBillIds.add(next.getLong("corebillid"));
            seqIds.add(next.getLong("corebillentryid"));
            allCoreBillSeq.add(next.getString("corebillno") + "@" + next.getString("corebillentryseq"));
            materialIds.add(next.getLong("material"));
        }
        // The same id, line and status filter is run against pm_purorderbill and
        // pm_om_purorderbill; each matched line yields its work-order number, id and entry id.
        QFilter outFilter = new QFilter("id", "in", srcBillIds);
        outFilter.and("billentry.id", "in", seqIds);
        outFilter.and("billstatus", "=", "C");
        // 查询采购订单分录是否含委外工序,有则再拿委外工单的id
        DynamicObjectCollection omMftOrderDynamicObj = QueryServiceHelper.query("pm_purorderbill", "billno,"
                        + "billentry.seq as seq,billentry.mftorderentryseq as omseq,"
                        + "billentry.mftordernumber as ombillno,billentry.mftorderid ombillid,"
                        + "billentry.mftorderentryid ombillentryid"
                , outFilter.toArray());

        QFilter pomFilter = new QFilter("id", "in", srcBillIds);
        pomFilter.and("billentry.id", "in", seqIds);
        pomFilter.and("billstatus", "=", "C");
        // 查询计划委外采购订单分录是否含委外工序,有则再拿委外工单的id
        DynamicObjectCollection pomMftOrderDynamicObj = QueryServiceHelper.query("pm_om_purorderbill", "billno as billno,"
                        + "billentry.seq as seq,billentry.mftorderentryseq as pomseq,"
                        + "billentry.mftordernumber as pombillno,billentry.mftorderid pombillid,"
                        + "billentry.mftorderentryid pombillentryid"
                , pomFilter.toArray());

        // 组装好采购订单(采购申请单)与委外工序对应的map
        Map<String, Long> billObjMap = new HashMap<>();
        // billObjMap maps "billno@seq" to the work-order entry id; lines from pm_om_purorderbill
        // are put second and so replace a pm_purorderbill line with the same key.
        Set<Long> objSrcBillEntryIds = new HashSet<>(50);
        Set<String> hasPomCoreBillSeq = new HashSet<>(50);
        for (DynamicObject dynamicObject : omMftOrderDynamicObj) {
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long omBillEntryId = dynamicObject.getLong("ombillentryid");
            billObjMap.put(key, omBillEntryId);

            hasPomCoreBillSeq.add(key);
            objSrcBillEntryIds.add(omBillEntryId);
        }
        for (DynamicObject dynamicObject : pomMftOrderDynamicObj) {
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long pomBillEntryId = dynamicObject.getLong("pombillentryid");
            billObjMap.put(key, pomBillEntryId);

            hasPomCoreBillSeq.add(key);
            objSrcBillEntryIds.add(pomBillEntryId);
        }

        // A cost center counts as configured-type (BIZTYPE_PZ) when its own rule says so, or,
        // lacking a rule, when the org-level rule does. Rule keys are the org id string alone or
        // followed directly by the cost center id, e.g. org 100 and cost center 5 give "1005".
        Set<Long> pzCostCenterIds = new HashSet<>(16);
        if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
            List<Long> costCenterIds  = new ArrayList<>();
            costCenterIdList.forEach(s-> costCenterIds.add(Long.parseLong(String.valueOf(s))));
            Map<String, DynamicObject> ruleMap = CostObjectHelper.getRulesMap(orgId, costCenterIds);
            String org = String.valueOf(orgId);
            DynamicObject orgRule = ruleMap.get(org);
            costCenterIds.forEach(s->{
                DynamicObject rule = ruleMap.get(org.concat(String.valueOf(s)));
                String bizType = "";
                if (rule != null){
                    bizType = rule.getString("biztype");
                } else if(orgRule != null){
                    bizType = orgRule.getString("biztype");
                }
                if (CostObjectEnum.BIZTYPE_PZ.getValue().equals(bizType)){
                    pzCostCenterIds.add((Long) s);
                }
            });
        }

        // What remains are order lines with no purchase-order match; createSaveBill builds bills
        // for these without cost objects.
        allCoreBillSeq.removeAll(hasPomCoreBillSeq);
        paramMap.put("noPomCoreBillSeq", allCoreBillSeq);

        // billObjMap and the work-order cost object map are stored only when at least one match
        // exists; without billObjMap getCostObjectKey returns 0 for every line.
        if (!billObjMap.isEmpty()) {
            paramMap.put("billObjMap", billObjMap);
            // 查询成本核算对象
            QFilter filter4 = new QFilter("billstatus", "=", "C");
            filter4.and("org", "=", orgId);
            filter4.and("probill", "in", objSrcBillEntryIds);
            // Audited cost objects are indexed by probill; if several share one probill the last
            // row read wins.
            Map<Long, DynamicObject> map = new HashMap<>(50);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costobject","id,probill,srcbillnumber,srcbillrow,costcenter,costcenter.orgduty.number AS orgduty", filter4.toArray());
            if (dynamicObjects != null && dynamicObjects.size()>0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long proBillEntryId = dynamicObject.getLong("probill");
                    map.put(proBillEntryId, dynamicObject);
                }
            }
            paramMap.put("billDynamicObjMap", map);
        }
        // Configured-type cost objects are fetched only when such cost centers and materials
        // exist, and are indexed by material, last row winning, for the fallback lookup in
        // createSaveBill.
        if (!CadEmptyUtils.isEmpty(pzCostCenterIds) && !CadEmptyUtils.isEmpty(materialIds)){
            QFilter filter4 = new QFilter("billstatus", "=", "C");
            filter4.and("org", "=", orgId);
            filter4.and("costcenter", "in", pzCostCenterIds);
            filter4.and("material", "in", materialIds);
            Map<Long, DynamicObject> map = new HashMap<>(50);
            DynamicObjectCollection pzCostObject = QueryServiceHelper.query("cad_costobject","id,material,srcbillnumber,srcbillrow,costcenter,costcenter.orgduty.number AS orgduty", filter4.toArray());
            if (pzCostObject != null && pzCostObject.size()>0) {
                for (DynamicObject costObject : pzCostObject) {
                    long materialId = costObject.getLong("material");
                    map.put(materialId, costObject);
                }
            }
            paramMap.put("pzBillDynamicObjMap", map);
        }

    }


    /**
     * 查询财务应付单或暂估应付单数据
     *
     * @param orgId
     * @param paramMap
     * @param existIds
     * @param type
     * @param mfgFeeImpSch
     * @return
     */
    private static DataSet queryApData(Long orgId, Map<String, Object> paramMap, Set<Long> existIds, String type, DynamicObject mfgFeeImpSch) {

        // Returns current-period lines of payable bills (type "fi", ap_finapbill) or, for any
        // other type, estimate bills (ap_busbill), with both shapes aliased to the same column
        // names plus an importtype column so later code can read them alike.
        String srcBill = mfgFeeImpSch.getString("srcbill");
        String algoKey = ALGO_KEY_CLASS_NAME + ".queryApData()";

        String periodId = String.valueOf(paramMap.get(mfgFeeImpSch.getString("costaccount.id")));
        // 开始日期与结束日期
        Map<Date, Date> dataRange = (Map<Date, Date>)paramMap.get(periodId);
        QFilter generalFilter = new QFilter("billstatus", "=", "C");
        generalFilter.and("org", "=", orgId);
        generalFilter.and("biztype.domain", "=", "5");
        long expenId = 0;
        // As in getBeforeBusAmount, the AMOUNT_CREDITLOCAL source setting selects lines without an
        // expense item and charges them to the scheme's first-row expense item; otherwise lines
        // with their own expense item are used.
        boolean isProcess = SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBill);
        if (isProcess) {
            // 如果是 按汇总取值  则根据指定的费用项目取值
            DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
            expenId = ((DynamicObject) entreaties.get(0)).getLong("expenseitem.id");
        }
        // Both bounds are inclusive: the single range entry restricts bookdate to the current
        // period's begin and end dates.
        for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
            // 开始日期与结束日期之间的  引入期间内的
            generalFilter.and("bookdate", ">=", entry.getKey());
            generalFilter.and("bookdate", "<=", entry.getValue());
        }
        if ("fi".equals(type)) {
            String field;
            if (isProcess) {
                // 组装字段
                field = "id,billno,basecurrency as currency,exratedate,exratetable.id as exratetableid,detailentry.id as entryid,billtypeid as billtype,'"+expenId+"' expenseitem,detailentry.e_amountbase as e_amount," +
                        "detailentry.corebillno as corebillno,detailentry.corebillentryseq as corebillentryseq,detailentry.material as material,detailentry.corebillid as corebillid,detailentry.corebillentryid as corebillentryid,'fi' importtype";
                generalFilter.and("detailentry.expenseitem","=",0L);
            } else {
                field = "id,billno,basecurrency as currency,exratedate,exratetable.id as exratetableid,detailentry.id as entryid,billtypeid as billtype, detailentry.expenseitem as expenseitem,detailentry.e_amountbase as e_amount," +
                        "detailentry.corebillno corebillno,detailentry.corebillentryseq as corebillentryseq,detailentry.material as material,detailentry.corebillid as corebillid,detailentry.corebillentryid as corebillentryid,'fi' importtype";
                generalFilter.and("detailentry.expenseitem", "!=", 0L);
            }
            // Outside check mode, lines whose entry ids are in existIds (already imported) are
            // excluded; check mode sees them all.
            if (paramMap.get("operation") == null || !"check".equals(paramMap.get("operation"))) {
                // 不是校验模式  则过滤掉已存在的
                generalFilter.and("detailentry.id", "not in", existIds);
            }

            DataSet fiDataSet = QueryServiceHelper.queryDataSet(algoKey, "ap_finapbill", field, generalFilter.toArray(), null);
            // When the CHECK_AP_RECORD parameter is on, amounts verified up to the begin date of
            // the cost account's enabled standard cost start period are subtracted from each
            // payable line.
            if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.CHECK_AP_RECORD)) {
                Set<Long> billIds = new HashSet<>(32);
                // A copy is iterated to gather bill ids, so that fiDataSet itself is left for the
                // join and the return.
                DataSet fiCopyDataSet = fiDataSet.copy();
                for (Row row : fiCopyDataSet) {
                    Long fiId = row.getLong("id");
                    billIds.add(fiId);
                }
                fiCopyDataSet.close();
                if (!CadEmptyUtils.isEmpty(billIds)) {
                    QFilter asstFilter = new QFilter("entry.e_billid", "in", billIds);

                    if (!CadEmptyUtils.isEmpty(dataRange)) {

                        Long costAccountId = mfgFeeImpSch.getLong("costaccount.id");
                        QFilter qFilter = new QFilter("org", "=", orgId);
                        qFilter.and("entryentity.costaccount", "=", costAccountId);
                        qFilter.and("entryentity.isenabled", "=", true);
                        // The start period comes from the enabled standard cost start of this org
                        // and cost account; without it, or without its begin date, nothing is
                        // subtracted.
                        DynamicObject startCostDy = QueryServiceHelper.queryOne("sca_startstdcost",
                                "entryentity.startperiod startperiod", qFilter.toArray());
                        //启用期间的开始日期
                        Date startDate = null;
                        if (startCostDy != null) {
                            long startPeriodId = startCostDy.getLong("startperiod");

                            Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(startPeriodId));
                            if (dateByPeriod != null) {
                                startDate = dateByPeriod.get("begindate");
                            }
                        }

                        if (startDate != null) {
                            asstFilter.and("billdate", "<=", startDate);
                            //按分录汇总核销金额
                            DataSet vr4Assets = QueryServiceHelper.queryDataSet("queryVR4Asst", "ap_verifyrecord", "entry.e_billentryid as entryid,entry.e_localverifyamt verifyamount", new QFilter[]{asstFilter}, null);
                            vr4Assets = vr4Assets.groupBy(new String[]{"entryid"}).sum("verifyamount").finish();
                            //扣减已核销金额
                            try {
                                // The left join keeps every payable line; a line without
                                // verification gets a null verifyamount and keeps e_amount,
                                // otherwise e_amount minus verifyamount, e.g. 1000 - 400 = 600.
                                // The verification dataset is closed whether the join succeeds or
                                // not.
                                fiDataSet = fiDataSet.leftJoin(vr4Assets).on("entryid", "entryid").select(fiDataSet.getRowMeta().getFieldNames(), new String[]{"verifyamount"}).finish();
                                fiDataSet = fiDataSet.select("id,billno,currency,exratedate,exratetableid,entryid,billtype,expenseitem,material,case when verifyamount is null then e_amount else e_amount-verifyamount end e_amount,corebillno,corebillentryseq,corebillid,corebillentryid,importtype");
                            } finally {
                                if (vr4Assets != null) {
                                    vr4Assets.close();
                                }
                            }
                        }
                    }

                }
            }
            return fiDataSet;
        } else {
            // Estimate fields add srcbusentryid (the entry named by e_srcentryid) and bizdate,
            // which the filter below needs.
            String field;
            if (isProcess) {
                // 组装字段
                field = "id,billno,basecurrency as currency,exratedate,exratetable.id as exratetableid,entry.id as entryid,billtype,'"+expenId+"' expenseitem,entry.e_localamt as e_amount," +
                        "entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq,entry.e_material as material,entry.corebillid as corebillid,entry.corebillentryid as corebillentryid,'bus' importtype,entry.e_srcentryid srcbusentryid,bizdate";
                generalFilter.and("entry.e_expenseitem","=",0L);
            } else {
                field = "id,billno,basecurrency as currency,exratedate,exratetable.id as exratetableid,entry.id as entryid,billtype, entry.e_expenseitem as expenseitem,entry.e_localamt as e_amount," +
                        "entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq,entry.e_material as material,entry.corebillid as corebillid,entry.corebillentryid as corebillentryid,'bus' importtype,entry.e_srcentryid srcbusentryid,bizdate";
                generalFilter.and("entry.e_expenseitem", "!=", 0L);
            }

            if (paramMap.get("operation") == null || !"check".equals(paramMap.get("operation"))) {
                //剔除已引入的来源单据
                generalFilter.and("entry.id", "not in", existIds);
            }
            // With CHECK_AP_RECORD on and a start period found, only estimate bills whose bizdate
            // is on or after that period's begin date are read.
            Date beginDate = null;
            if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.CHECK_AP_RECORD)) {
                if (!CadEmptyUtils.isEmpty(dataRange)) {

                    Long costAccountId = mfgFeeImpSch.getLong("costaccount.id");
                    QFilter qFilter = new QFilter("org", "=", orgId);
                    qFilter.and("entryentity.costaccount", "=", costAccountId);
                    qFilter.and("entryentity.isenabled", "=", true);
                    DynamicObject startCostDy = QueryServiceHelper.queryOne("sca_startstdcost",
                            "entryentity.startperiod startperiod", qFilter.toArray());
                    if (startCostDy != null) {
                        long startPeriodId = startCostDy.getLong("startperiod");

                        Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(startPeriodId));
                        if (dateByPeriod != null) {
                            //启用期间的开始日期
                            beginDate = dateByPeriod.get("begindate");
                        }
                    }
                }
                if(beginDate!=null){
                    //仅累积启用期间开始后业务单据的金额
                    generalFilter.and("bizdate", ">=", beginDate);
                }
            }
            DataSet busDataSet = QueryServiceHelper.queryDataSet(algoKey, "ap_busbill", field, generalFilter.toArray(), null);
            // Lines that name a source entry (srcbusentryid != 0) are dropped when that source
            // entry's bizdate is before the begin date, so they are excluded together with the
            // source estimates the bizdate filter already left out.
            if(busDataSet !=null && CadBgParamUtils.getBgParamBoolean(BgParamEnum.CHECK_AP_RECORD) && beginDate!=null){

                logger.info("开始日期:{}",beginDate);
                //获取源单分录id
                DataSet cxDataSet  = busDataSet.copy().filter("srcbusentryid !=0");
                Set<Long> cxEntryIds = new HashSet<>(32);
                Set<Long> filterEntryId = new HashSet<>(32);
                if(cxDataSet!=null){
                    for (Row row : cxDataSet) {
                        Long cxEntryId = row.getLong("srcbusentryid");
                        cxEntryIds.add(cxEntryId);
                    }
                    cxDataSet.close();
                }
                logger.info("销单分录id:{}",SerializationUtils.toJsonString(cxEntryIds));
                if(!CadEmptyUtils.isEmpty(cxEntryIds)){
                    //根据id查询对应的业务日期
                    QFilter entryIdQf = new QFilter("entry.id","in",cxEntryIds);
                    DataSet srcDataSet = QueryServiceHelper.queryDataSet("MfgBillImp-filbizdate", "ap_busbill", "entry.id entryid,bizdate",
                            new QFilter[]{entryIdQf}, null);
                    if(srcDataSet!=null) {
                        for (Row row : srcDataSet) {
                            Long entryId = row.getLong("entryid");
                            Date bizDate = row.getDate("bizdate");
                            if (bizDate!=null && bizDate.before(beginDate)) {
                                filterEntryId.add(entryId);
                            }
                        }
                        srcDataSet.close();
                    }
                }
                logger.info("需要排除的销单分录id:{}",SerializationUtils.toJsonString(filterEntryId));

                // Builds the filter text from the collected ids, e.g. 11 and 12 give
                // "srcbusentryid not in(11,12)"; with no ids the length check leaves the dataset
                // unfiltered.
                StringBuilder sb = new StringBuilder();
                for (Long entryId : filterEntryId) {
                    sb.append(entryId).append(",");
                }
                logger.info("过滤str：{}",sb);
                if(sb.length()>1) {
                    String filterStr = "srcbusentryid not in(" + sb.substring(0,sb.length()-1) + ")";
                    busDataSet = busDataSet.filter(filterStr);
                }

            }
            return busDataSet;
        }
    }

    /**
     * 找到凭证 按引入方案 拆分表头源单
     *
     * @param paramMap
     * @return
     */
    private static List<DynamicObject> buildGlBills(Long orgId, Set<Long> costAccountSet, List<Object> costCenterIdList, DynamicObjectCollection glCollect, Map<String, Object> paramMap) {
        // Loads the given schemes, reconciles previously imported vouchers, groups posted voucher
        // lines, builds one bill per matched line and merges them by grouping key. With no schemes
        // an empty list is returned and paramMap is left unchanged.
        List<DynamicObject> resultBillList = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(glCollect)) {
            return resultBillList;
        }
        Map<String, DynamicObjectCollection> cacheMap = new HashMap<>();
        paramMap.put("cacheMap", cacheMap);
        QFilter impIdQFilter = new QFilter("id", "in", toArrIds(glCollect));
        // Schemes are ordered by level ascending, then latest audit first; since isVoucherRepeat
        // lets only the first bill per cost account and voucher line through, this order decides
        // which scheme claims a line that several match.
        DynamicObject[] mfgFeeImpSachs = BusinessDataServiceHelper.load("sca_mfgfeeimpsch",
                FEEIMPSCH_FILEDS, impIdQFilter.toArray(), "level asc,auditdate desc");

        List<DynamicObject> dynamicObjects = Arrays.asList(mfgFeeImpSachs);
        // Selected cost centers are compared as strings, so the list may hold Long or String ids.
        Set<String> costCenterIdSet = new HashSet<>(16);
        if (costCenterIdList != null && !costCenterIdList.isEmpty()) {
            costCenterIdList.forEach(id -> {
                costCenterIdSet.add(id.toString());
            });
        }
        // A fresh set per call, stored for isVoucherRepeat; it holds
        // "costAccountId@voucherEntryId" keys.
        Set<String> repeatSchSet = new HashSet<>();
        paramMap.put("repeatSchSet", repeatSchSet);
        PlanFeeImportReport report = (PlanFeeImportReport) paramMap.get("report");
        report.logReportDetail(ResManager.loadKDString("获取已导入的源单", "PlanfeeBillImportHelper_15", "macc-cad-common", new Object[0]));
        //已生成归集单id - 其凭证分录id
        Map<Long, Set<Long>> existBillGlVoucherIds = new HashMap<>(16);
        //凭证分录id - 已生成的归集单id及创建时间
        Map<Long, Map<Long, Date>> existMfgBills = new HashMap<>(16);
        // Collects the entry ids of bills already in the current period, to exclude them from the
        // voucher query, and, for voucher-sourced bills, which entries each bill holds and, per
        // entry, the bill and its create time.
        Set<Long> voucherEntryIds = getImportedSrcBillEntryIds(orgId, costAccountSet, paramMap, existBillGlVoucherIds, existMfgBills);

        //校验不标记为已引入
        boolean isCheck = paramMap.get("operation") != null && "check".equals(paramMap.get("operation"));
        // Outside check mode existing bills are brought up to date: a bill is deleted when a line
        // it covers was posted after the bill was created, or when a line it covers no longer
        // exists, and all lines of that bill leave the exclusion set so they are imported again.
        if(!isCheck){
            //对已经被引入的凭证进行处理
            QFilter idQFilter = new QFilter("entries.id", "in", voucherEntryIds);
            DataSet glVoucherIdsDs = QueryServiceHelper.queryDataSet("getGlVoucherIds", "gl_voucher", "entries.id entryid,posttime", idQFilter.toArray(), null);
            Set<Long> existVoucherEntryIds = new HashSet<>(16);
            //待删除已引入的归集单
            Set<Long> deleteMfgBillIds = new HashSet<>(16);
            glVoucherIdsDs.forEach(s -> {
                long voucherEntryId = s.getLong("entryid");
                existVoucherEntryIds.add(voucherEntryId);
                //如果凭证的过账时间晚于已生成归集单的创建时间,则待删除,需要重新生成
                Map<Long, Date> existBillDateMap = existMfgBills.get(voucherEntryId);
                // Each entry maps to a single bill (the last one read), so
                // values().iterator().next() is that bill's create time and
                // keySet().iterator().next() its id.
                if (s.get("posttime") != null && !CadEmptyUtils.isEmpty(existBillDateMap) && s.getDate("posttime").getTime() > existBillDateMap.values().iterator().next().getTime()) {
                    long mfgBillId = existBillDateMap.keySet().iterator().next();
                    deleteMfgBillIds.add(mfgBillId);
                    //待删除归集单的凭证分录从已引入集合中移除, 以便重新生成
                    if(!CadEmptyUtils.isEmpty(existBillGlVoucherIds.get(mfgBillId))){
                        voucherEntryIds.removeAll(existBillGlVoucherIds.get(mfgBillId));
                    }
                    logger.info("update voucherEntryId ==>{}", voucherEntryId);
                }
            });
            glVoucherIdsDs.close();
            logger.info("voucherEntryId update, deleteMfgBillIds size ==> {}", deleteMfgBillIds.size());
            //存在已删除的凭证
            Set<Long> deleteVoucherEntryIds = new HashSet<>(voucherEntryIds.size());
            deleteVoucherEntryIds.addAll(voucherEntryIds);
            deleteVoucherEntryIds.removeAll(existVoucherEntryIds);
            if (!CadEmptyUtils.isEmpty(deleteVoucherEntryIds)) {
                logger.info("delete voucherEntryIds size ==>{}", deleteVoucherEntryIds.size());
                deleteVoucherEntryIds.forEach(s->{
                    Map<Long, Date> existBillDateMap = existMfgBills.get(s);
                    if (!CadEmptyUtils.isEmpty(existBillDateMap)) {
                        long mfgBillId = existBillDateMap.keySet().iterator().next();
                        deleteMfgBillIds.add(mfgBillId);
                        //待删除归集单的凭证分录从已引入集合中移除, 以便重新生成
                        if(!CadEmptyUtils.isEmpty(existBillGlVoucherIds.get(mfgBillId))){
                            voucherEntryIds.removeAll(existBillGlVoucherIds.get(mfgBillId));
                        }
                    }
                });
            }
            if (!CadEmptyUtils.isEmpty(deleteMfgBillIds)) {
                logger.info("deleteMfgBillIds size ==>{}", deleteMfgBillIds.size());
                // 删除需要重新生成的归集单
                paramMap.put("deleteMfgBillIds",deleteMfgBillIds.size());
                // Only the number of deleted bills is published in paramMap under
                // "deleteMfgBillIds"; the ids themselves go straight to DeleteServiceHelper.
                MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_planfeebill");
                DeleteServiceHelper.delete(dt, deleteMfgBillIds.toArray());
            }
        }

        // Maps "sourcetype@sourcedataId" to cost-center mapping records, used by toMfgFeeBill when
        // a voucher's assist items give no cost center directly.
        Map<String,List<DynamicObject>> costCenterSourceDataListMap = getCostCenterSourceDataMap(costCenterIdList);
        report.logCheckDesc(String.format(ResManager.loadKDString("获取到已存在的单据【%s】条", "PlanfeeBillImportHelper_16", "macc-cad-common", new Object[0]), voucherEntryIds.size()));
        report.logReportDetail(ResManager.loadKDString("查询凭证并按科目和期间对凭证数据分组", "PlanfeeBillImportHelper_17", "macc-cad-common", new Object[0]));
        //凭证分录id--核算科目
        Map<Long,Long> vouIdToAccountMap = new HashMap<>(16);
        // 按引入方案对凭证分组
        Map<String, List<DynamicObject>> srcBillMap = getAllSrcBillByImpSch(mfgFeeImpSachs, paramMap, orgId, voucherEntryIds, vouIdToAccountMap);
        report.logCheckDesc(String.format(ResManager.loadKDString("共获得凭证分组数据【%s】组", "PlanfeeBillImportHelper_18", "macc-cad-common", new Object[0]), srcBillMap.size()));
        logger.info("importPlanFeeBillBySys getAllSrcBillByImpSch size ==>{}",srcBillMap.keySet());
        //获取辅助核算配置
        Map<String, List<String>> flexFieldMap = getFlexFieldMap();
        logger.info("getFlexFieldMap result ==>{}",flexFieldMap);
        //查询账簿类型
        Set<Long> booksTypeIds = new HashSet<>(10);
        // Book types of all schemes are resolved once and stored as "accountBookType@"+id;
        // getVoucher reads these to build the same account@period@bookType@org key used to group
        // voucher lines.
        for (DynamicObject dynamicObject : dynamicObjects) {
            booksTypeIds.add(dynamicObject.getLong("accountbook.bookstype.id"));
        }
        if (!booksTypeIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", booksTypeIds);
            DynamicObjectCollection accountBookTypes = QueryServiceHelper.query("bd_accountbookstype", "id,accounttype",
                    new QFilter[] {filter});
            for (DynamicObject accountBookType : accountBookTypes) {
                // map.key:账簿类型  value：账簿类型accountbooksatype
                paramMap.put("accountBookType@" + accountBookType.getLong("id"), accountBookType.getString("accounttype"));
            }
        }

        List<DynamicObject> billList = new ArrayList<>();
        // 每一个引入方案 筛选数据
        for (DynamicObject mfgFeeImpSch : dynamicObjects) {
            // Later steps use only the first entry row of a scheme; a scheme with no rows is
            // skipped.
            DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
            // entryentity为空，则之后读不到数据报错
            if (entreaties.size() == 0) {
                continue;
            }
            DynamicObject mfgFeeImpSchRow = (DynamicObject) entreaties.get(0);
            Long schCostCenterId = mfgFeeImpSchRow.getLong("costcenter.id");
            // A scheme bound to a cost center outside the selection is skipped; schemes without
            // one pass.
            if (!CadEmptyUtils.isEmpty(schCostCenterId)
                    && !costCenterIdSet.contains(schCostCenterId.toString())) {
                // 方案指定的成本中心不在所选成本中心内则跳过
                logger.info("符合的成本中心集合==>{},当前成本中心==>{}", costCenterIdSet, schCostCenterId);
                continue;
            }
            report.logReportDetail(String.format(ResManager.loadKDString("引入方案【%s】开始匹配凭证", "PlanfeeBillImportHelper_19", "macc-cad-common", new Object[0]),
                    mfgFeeImpSch.getString("billno")));
            //匹配凭证，匹配失败跳过
            // key为凭证id，value为符合条件的凭证分录集合
            Map<String, List<DynamicObject>> voucherMap = getVoucher(mfgFeeImpSch, paramMap, srcBillMap);
            if (CadEmptyUtils.isEmpty(voucherMap)) {
                report.logCheckDesc(String.format(ResManager.loadKDString("引入方案【%s】未匹配到符合条件的凭证", "PlanfeeBillImportHelper_20", "macc-cad-common", new Object[0]),
                        mfgFeeImpSch.getString("billno")));
                logger.info("当前单据未匹配到符合条件的凭证==>{}", srcBillMap);
                continue;
            }
            report.logCheckDesc(String.format(ResManager.loadKDString("引入方案【%1$s】匹配凭证完成，分组数据【%2$s】条", "PlanfeeBillImportHelper_21", "macc-cad-common", new Object[0]),
                    mfgFeeImpSch.getString("billno"), voucherMap == null ? 0 : voucherMap.size()));
            report.logReportDetail(String.format(ResManager.loadKDString("引入方案【%s】生成归集单", "PlanfeeBillImportHelper_22", "macc-cad-common", new Object[0]),
                    mfgFeeImpSch.getString("billno")));
            if (!CadEmptyUtils.isEmpty(voucherMap)) {
                toMfgFeeBill(mfgFeeImpSch, billList, voucherMap, paramMap,flexFieldMap,costCenterSourceDataListMap);
            }
            // billList is shared across schemes, so the logged count is cumulative rather than per
            // scheme.
            report.logCheckDesc(String.format(ResManager.loadKDString("引入方案【%1$s】生成归集单【%2$s】条", "PlanfeeBillImportHelper_23", "macc-cad-common", new Object[0]),
                    mfgFeeImpSch.getString("billno"), billList.size()));
        }
        report.logReportDetail(ResManager.loadKDString("开始合单", "PlanfeeBillImportHelper_24", "macc-cad-common", new Object[0]));
        // 合单
        // key 核算组织+会计核算组织+会计核算体系+会计期间+核算方式+成本中心+核算科目+费用项目+产品组
        Map<String, DynamicObject> groupBillMap = new HashMap<>(16);
        Map<String, Integer> billCurrCountMap = new HashMap<>(16);
        // One StringBuilder serves every key; getBillGroupKey resets its length on each call.
        StringBuilder groupKey = new StringBuilder();
        // 保存来源系统，用于填充多源基础资料
        Map<String, Set<String>> srcSysCombMap = new HashMap<>(16);
        for (DynamicObject bill : billList) {
            long costCenterId = bill.getLong("costcenter");
            // Bills whose costcenter is not among the selected ids, including bills left without
            // one (read as 0), are neither merged nor returned.
            if (!costCenterIdSet.contains(Long.toString(costCenterId))) {
                logger.info("成本中心不满足要求,自动跳过==>{}", costCenterId);
                continue;
            }
            generateGroupBill(groupBillMap, bill, groupKey, billCurrCountMap, srcSysCombMap,vouIdToAccountMap);
        }
        // 填充多源
        fillMulSrcSys(groupBillMap, srcSysCombMap);
        // 过滤出金额非0数据
        Map<String, DynamicObject> resultMap = groupBillMapFilterAmount(groupBillMap);

        // Groups that merged to a zero total were dropped just before; the rest are returned
        // without numbers and without being saved.
        if (!resultMap.isEmpty()) {
            resultBillList.addAll(resultMap.values());
        }
        report.logCheckDesc(String.format(ResManager.loadKDString("合单完成，合单后单据【%s】条", "PlanfeeBillImportHelper_25", "macc-cad-common", new Object[0]), resultBillList.size()));
        return resultBillList;
    }

    /**
     * Loads cost-center mapping records for the selected cost centers and indexes each by
     * "sourcetype@sourcedataId" of every entry row, so a record with several rows appears under
     * several keys. effectdate and expdate are loaded for getCostCenterBySrcBillDate.
     */
    private static Map<String, List<DynamicObject>> getCostCenterSourceDataMap(List<Object> costCenterIds) {
        Map<String, List<DynamicObject>> costCenterSourceDataListMap = new HashMap<>(16);
        QFilter ccFilter = new QFilter("costcenter","in",costCenterIds);
        DynamicObject[] centerSourceMap = BusinessDataServiceHelper.load("bos_costcentersourcemap", "id,costcenter,effectdate,expdate,entryentity.sourcetype,entryentity.sourcedata", ccFilter.toArray());
        if(CadEmptyUtils.isEmpty(centerSourceMap)){
            return costCenterSourceDataListMap;
        }
        for (DynamicObject sourceMap : centerSourceMap) {
            DynamicObjectCollection entryEntity = sourceMap.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                String mapKey = entry.getString("sourcetype") + "@" + entry.getLong("sourcedata.id");
                costCenterSourceDataListMap.computeIfAbsent(mapKey,s->new ArrayList<>()).add(sourceMap);
            }
        }
        return costCenterSourceDataListMap;
    }

    /**
     * Copies only groups with a non-zero total, e.g. +300 and -300 merged to 0 are dropped.
     */
    private static Map<String, DynamicObject> groupBillMapFilterAmount(Map<String, DynamicObject> groupBillMap) {
        Map<String, DynamicObject> resultMap = new HashMap<>();
        for (Map.Entry<String, DynamicObject> entry : groupBillMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            BigDecimal amount = dynamicObject.getBigDecimal("totalamount");
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                resultMap.put(entry.getKey(), dynamicObject);
            } else {
                logger.info("当前归集单金额合并后为0,自动跳过");
            }
        }
        return resultMap;
    }

    /**
     * 填充多源来源系统为总账应用
     * @param groupBillMap
     * @param srcSysCombMap
     */
    private static void fillMulSrcSys(Map<String, DynamicObject> groupBillMap, Map<String, Set<String>> srcSysCombMap) {
        // Each merged bill gets one more mulsrcsys row pointing at the deployed gl app
        // (deploystatus 2); if that app is not found no row is added.
        QFilter filter = new QFilter("number", "=", "gl");
        filter.and("deploystatus", "=", "2");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", filter.toArray());
        if (dynamicObject != null) {
            String sourceSysId = dynamicObject.getString("id");
            for (DynamicObject bill : groupBillMap.values()) {
                DynamicObjectCollection mulSrcSys = bill.getDynamicObjectCollection("mulsrcsys");
                DynamicObject srcSys = mulSrcSys.addNew();
                srcSys.set("fbasedataid", sourceSysId);
            }
        }
    }

    /**
     * 获取所有的凭证数据
     * @param mfgFeeImpSchs
     * @param paramMap
     * @param orgId
     * @param voucherEntryIds
     * @param vouIdToAccountMap 凭证分录id与科目的对应
     * @return
     */
    private static Map<String, List<DynamicObject>> getAllSrcBillByImpSch(DynamicObject[] mfgFeeImpSchs,
                                                                          Map<String, Object> paramMap, Long orgId, Set<Long> voucherEntryIds, Map<Long,Long> vouIdToAccountMap) {
        // origAccountViewIds is declared outside the loop, so each scheme's translation covers its
        // own accounts and those of every scheme before it; the union of all translations and all
        // periods drives one voucher query.
        Set<Long> accountViewIds = new HashSet<>(16);
        Set<Long> origAccountViewIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> accountBookOrg = new HashSet<>(5);
        for (DynamicObject mfgFeeImpSch : mfgFeeImpSchs) {
            DynamicObjectCollection collection = mfgFeeImpSch.getDynamicObjectCollection("accountviews");
            for (DynamicObject dynamicObject : collection) {
                origAccountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            Long currPeriod = (Long)paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));
            Set<Long> transAccountViewIds = tranAccountViewIds(origAccountViewIds,currPeriod);
            accountViewIds.addAll(transAccountViewIds);
            periodIds.add(currPeriod);

            // Vouchers are queried for the orgs of the schemes' account books.
            accountBookOrg.add(mfgFeeImpSch.getDynamicObject("accountbook").getLong("org.id"));
        }
        QFilter orgQF = new QFilter("org", "in", accountBookOrg);
        //只获取叶子节点科目
        Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountViewIds);
        logger.info("原科目==>{},查询到的叶子节点科目==>{}",accountViewIds,leafAccountViewIds);
        // Only leaf accounts are queried, so a scheme naming a parent account picks up the lines
        // booked on its leaves.
        QFilter accountViewQF = new QFilter("entries.account", "in", leafAccountViewIds);
        // 已过账
        QFilter billStatusQF = new QFilter("ispost", "=", true);
        QFilter currPeriodQF = new QFilter("period.id", "in", periodIds);
        logger.info("getAllSrcBillByImpSch periodIds==>{}",JSON.toJSONString(periodIds));
        // Already imported lines are excluded only outside check mode and only when some exist.
        QFilter idNotQF = null;
        if (!CadEmptyUtils.isEmpty(voucherEntryIds)
                && (paramMap.get("operation") == null || !"check"
                .equals(paramMap.get("operation")))) {
            // 过滤掉已经生成单据的凭证
            idNotQF = new QFilter("entries.id", "not in", voucherEntryIds);
        }
        Set<String> numbers = new HashSet<>();
        numbers.add("sca");
        numbers.add("cad");
        // Vouchers whose source system number is sca or cad are excluded.
        QFilter sourceSysQF = new QFilter("sourcesys.number", "not in", numbers); // 排除成本核算自身凭证
        String fields = "id,org.id as org,sourcesys,bookeddate,booktype.accounttype as accountType,sourcesys.number AS srcSysNum,period.id AS periodId,vouchertype,"
                + "billno AS srcbillnum,entries.id AS voucherentry,entries.account.id AS accountId,"
                + "entries.assgrp.id AS assgrpId,"
                + "entries.assgrp.value AS assgrpValue,"
                + "entries.account.dc AS dc,"
                + "entries.debitlocal AS debitlocal,"
                + "entries.creditlocal AS creditlocal";
        QFilter[] qf = {orgQF, accountViewQF, billStatusQF, currPeriodQF, idNotQF, sourceSysQF};
        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", fields, qf);
        logger.info("获取到的未解析的凭证条数 : " + vouchers.size());
        Map<String, List<DynamicObject>> srcBillMap = new HashMap<>(16);
        if (vouchers.isEmpty()) {
            return srcBillMap;
        }
        // 按  科目@会计期间@账簿类型@组织 分组
        StringBuilder srcBillKeySb = new StringBuilder();
        // Group key is account@period@bookType@org, e.g. "1001@2002@1@3003"; getVoucher must build
        // its lookup in the same order and format.
        for (DynamicObject srcBill : vouchers) {
            srcBillKeySb.setLength(0);
            long accountId = srcBill.getLong("accountId");
            srcBillKeySb.append(accountId)
                    .append('@')
                    .append(srcBill.getString("periodId"))
                    .append('@')
                    .append(srcBill.getString("accountType"))
                    .append('@').append(srcBill.getString("org"));
            srcBillMap.computeIfAbsent(srcBillKeySb.toString(), s -> new ArrayList<>()).add(srcBill);
            // Records each voucher line's account for getBillGroupKey, which looks the account up
            // by voucherentry.
            vouIdToAccountMap.put(srcBill.getLong("voucherentry"),accountId);
        }
        return srcBillMap;
    }

    /**
     * Versioned accounts are translated to the version valid at the period's end date: startdate
     * on or before it and enddate after it. The original ids are returned when no master id, no
     * period dates or no valid version is found.
     */
    private static Set<Long> tranAccountViewIds(Set<Long> origAccountViewIds,Long currPeriod) {
        //版本化科目的话，需要做一次科目转换
        Set<Long> accountViewIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("id","in",origAccountViewIds);
        DynamicObject[] accountViews = BusinessDataServiceHelper.load("bd_accountview","id,masterid",qFilter.toArray());
        Set<Long> accountViewMasterIds = new HashSet<>(16);
        for (DynamicObject accountView : accountViews) {
            accountViewMasterIds.add(accountView.getLong("masterid"));
        }
        if(!CadEmptyUtils.isEmpty(accountViewMasterIds)){
            Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(currPeriod));
            if(dateByPeriod != null){
                QFilter dateQFilter = new QFilter("startdate","<=",dateByPeriod.get("enddate"));
                dateQFilter.and(new QFilter("enddate",">",dateByPeriod.get("enddate")));
                QFilter midQFilter = new QFilter("masterid","in",accountViewMasterIds);
                DataSet rows = QueryServiceHelper.queryDataSet("getAccountViewId", "bd_accountview", "id", new QFilter[]{dateQFilter,midQFilter}, null);
                rows.forEach(s-> accountViewIds.add(s.getLong("id")));
                rows.close();
                logger.info("科目版本化转换结果，原始科目==>{},转换科目==>{}",origAccountViewIds,accountViewIds);
            }
        }
        if(CadEmptyUtils.isEmpty(accountViewIds)){
            return origAccountViewIds;
        }
        return accountViewIds;
    }

    /**
     * 获取已引入的单据ID
     *
     * @param orgId
     * @param costAccountSet
     * @param paramMap
     * @param existBillGlVoucherIds 归集单id-凭证分录id记录
     * @param existMfgBills 凭证分录id-归集单id及创建时间记录
     * @return
     */
    private static Set<Long> getImportedSrcBillEntryIds(Long orgId, Set<Long> costAccountSet, Map<String, Object> paramMap,Map<Long,Set<Long>> existBillGlVoucherIds,Map<Long, Map<Long,Date>> existMfgBills) {
        // 获取已经导入的源单分录
        Set<Long> voucherEntryIds = new HashSet<>(16);
        // Scans, per cost account, this app's planned-fee bills of the org in that cost account's
        // current period.
        String appNum = (String) paramMap.get("appnum");
        for (Long costAccountId : costAccountSet) {
            QFilter qf = new QFilter("org", "=", orgId);
            qf.and("costaccount", "=", costAccountId);
            qf.and("appnum", "=", appNum);
            //本期计划费用归集单已存的源单不再引入
            qf.and("period", "=", paramMap.get(String.valueOf(costAccountId)));
            DynamicObjectCollection res = QueryServiceHelper.query("cad_planfeebill", "id,voucherentry,srcbilltype,createtime", new QFilter[] {qf});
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
                // voucherentry is an "@"-joined id list and each part is parsed as a long, so a
                // non-numeric part throws. Bills of every source type add to the exclusion set,
                // but only VOUCHER bills fill the two maps.
                for (String srcBillEntryId : srcBillEntryIds.split("@")) {
                    long billEntryId = Long.parseLong(srcBillEntryId);
                    voucherEntryIds.add(billEntryId);
                    if (existMfgBills != null && "VOUCHER".equals(srcBillType)) {
                        Map<Long, Date> billDateMap = new HashMap<>(2);
                        billDateMap.put(id, entry.getDate("createtime"));
                        // put replaces the map, so a line covered by several bills keeps only the
                        // last bill read.
                        existMfgBills.put(billEntryId, billDateMap);
                    }
                    if ("VOUCHER".equals(srcBillType)) {
                        existBillGlVoucherIds.computeIfAbsent(id, p->new HashSet<>(16)).add(billEntryId);
                    }
                }
            }
        }

        logger.info("获取到源单分录ID条数==>{}", voucherEntryIds.size());
        return voucherEntryIds;
    }

    //按分组key合并归集单，来源分录id串过长时另起新单
    private static void generateGroupBill(Map<String, DynamicObject> groupBillMap, DynamicObject bill,
                                          StringBuilder groupKey, Map<String, Integer> billCurrCountMap, Map<String, Set<String>> srcSysCombMap,Map<Long,Long> vouIdToAccountMap) {
        // Bills group under commonBillKey plus a counter suffix, starting at "@1".
        String commonBillKey = getBillGroupKey(bill, groupKey,vouIdToAccountMap);
        if (!billCurrCountMap.containsKey(commonBillKey)) {
            billCurrCountMap.put(commonBillKey, 1);
        }
        String currBillKey = commonBillKey + "@" + billCurrCountMap.get(commonBillKey);
        String  srcSys = bill.getString("srcsys");
        srcSysCombMap.computeIfAbsent(currBillKey,s->new HashSet<>()).add(srcSys);
        if (!groupBillMap.containsKey(currBillKey)) {
            // The first bill of a group becomes the merged bill and is changed by every later
            // merge.
            groupBillMap.put(currBillKey, bill);
        } else {
            DynamicObject needSavedBill = groupBillMap.get(currBillKey);
            String srcBillEntryIds = needSavedBill.getString("voucherentry");

            // When the merged voucherentry string exceeds idCapacity (1300 characters) the counter
            // moves on; the current bill is still merged into the old group, since its key was
            // fixed above, and the next bill opens "@2", so a group can end somewhat over the
            // limit.
            if (srcBillEntryIds.length() > idCapacity) {
                //来源分录id串超过长度上限，后续单据合并到新单
                Integer currBillCount = billCurrCountMap.get(commonBillKey);
                billCurrCountMap.put(commonBillKey, ++currBillCount);
            }

            String impSchIds = needSavedBill.getString("impschid");
            String srcBillIds = needSavedBill.getString("srcbillid");
            String socBillNumbs = needSavedBill.getString("srcbillnum");
            String vouchers = needSavedBill.getString("voucherentry");

            String currImpSchIds = bill.getString("impschid");
            String currSrcBillIds = bill.getString("srcbillid");
            String currSocBillNumbs = bill.getString("srcbillnum");
            String currVouchers = bill.getString("voucherentry");
            // Each id list is extended only when the incoming value does not already appear inside
            // the joined string; source numbers and entry ids are compared as whole items.
            if (!impSchIds.contains(currImpSchIds)) {
                impSchIds = impSchIds + "@" + currImpSchIds;
                needSavedBill.set("impschid", impSchIds);
            }
            if (!srcBillIds.contains(currSrcBillIds)) {
                srcBillIds = srcBillIds + "@" + currSrcBillIds;
                needSavedBill.set("srcbillid", srcBillIds);
            }
            if (!Arrays.asList(socBillNumbs.split(",")).contains(currSocBillNumbs)) {
                socBillNumbs = socBillNumbs + "," + currSocBillNumbs;
                needSavedBill.set("srcbillnum", socBillNumbs);
            }

            // Wrapping both sides in "@" makes entry ids match whole, e.g. "17" is not found in
            // "@117@5@".
            if (!("@" + vouchers + "@").contains("@" + currVouchers + "@")){
                vouchers = vouchers + "@" + currVouchers;
                needSavedBill.set("voucherentry", vouchers);
            }
            BigDecimal totalAmount = needSavedBill.getBigDecimal("totalamount");
            BigDecimal currTotalAmount = bill.getBigDecimal("totalamount");

            // Amounts always add, even when no id was appended.
            needSavedBill.set("totalamount", totalAmount.add(currTotalAmount));
        }
    }

    /**
     * Merge key is
     * org@org@costAccount@period@allocmold@costcenter@account@expenseitem@productgroup, with the
     * org twice. The account comes from vouIdToAccountMap by the bill's voucher entry and becomes
     * "null" when not found.
     */
    private static String getBillGroupKey(DynamicObject bill, StringBuilder groupKey, Map<Long,Long> vouIdToAccountMap) {
        groupKey.setLength(0);
        char split = '@';
        Long orgId = bill.getLong("org.id");
        Long costAccountId = bill.getLong("costaccount.id");
        String period = bill.getString("period");
        String allocMold = bill.getString("allocmold");
        Long costCenterId = bill.getLong("costcenter");

        //取凭证分录的科目
        Long vouCherEntryId =  bill.getLong("voucherentry");
        Long accountId = vouIdToAccountMap.get(vouCherEntryId);
        Long expenseItemId = bill.getLong("expenseitem");
        Long productGroupId = bill.getLong("productgroup");
        groupKey.append(orgId).append(split)
                .append(orgId).append(split)
                .append(costAccountId).append(split)
                .append(period).append(split)
                .append(allocMold).append(split)
                .append(costCenterId).append(split)
                .append(accountId).append(split)
                .append(expenseItemId).append(split)
                .append(productGroupId);
        return groupKey.toString();
    }

    /**
     * 获取引入方案的id集合
     *
     * @param idCollec
     * @return
     */
    private static Object[] toArrIds(DynamicObjectCollection idCollec) {
        // Returns the "id" of every row in order; null gives an empty array.
        if (idCollec == null) {
            return new Object[0];
        }
        int size = idCollec.size();
        Object[] ids = new Object[size];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = idCollec.get(i).get("id");
        }
        return ids;
    }

    /**
     * 获取引入方案
     *
     * @param orgId
     * @param costAccountSet
     * @param paramMap
     * @param sys
     * @return
     */
    private static DynamicObjectCollection getImpSchIdCollec(Long orgId, Set<Long> costAccountSet, Map<String, Object> paramMap, String sys) {
        // Audited schemes (status C) of the org, app and cost accounts whose source business
        // system number equals sys, ordered by level.
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costAccountQF = new QFilter("costaccount", "in", costAccountSet);
        QFilter billStatusQF = new QFilter("billstatus", "=", "C");
        QFilter appNumQF = new QFilter("appnum", "=", paramMap.get("appnum"));
        QFilter srcBizSysFilter = new QFilter("srcbizsys.number", "=", sys);
        QFilter[] mfgFeeImpSchQF = {orgQF, costAccountQF, billStatusQF, appNumQF, srcBizSysFilter};
        return QueryServiceHelper.query("sca_mfgfeeimpsch", "id,costaccount,accountbook,srcbill",
                mfgFeeImpSchQF, "level asc");
    }

    /**
     * 组装币别
     * @param paramMap
     * @param costAccountSet
     */
    private static void addCurrency(Map<String, Object> paramMap, Set<Long> costAccountSet) {
        // 查询核算体系的币别
        DynamicObjectCollection costAccountCollec = QueryServiceHelper.query("cal_bd_costaccount", "id, calpolicy.currency AS currency", new QFilter[] {new QFilter("id", "in", costAccountSet)});
        // Stores each cost account's policy currency as "currency"+costAccountId; without results
        // nothing is stored and later reads of that key return null.
        if (CadEmptyUtils.isEmpty(costAccountCollec)) {
            return;
        }
        for (DynamicObject costAccount : costAccountCollec) {
            paramMap.put("currency" + costAccount.getString("id"), costAccount.get("currency"));
        }
    }

    /**
     *  组装期初时间与期末时间
     * @param paramMap
     * @param costAccountSet
     */
    private static void addCurrentPeriodLastDate(Map<String, Object> paramMap, Set<Long> costAccountSet) {
        // 本期期末
        Set<Long> periodIdSet = new HashSet<>(16);
        // Expects paramMap to map each cost account id string to a Long period id; any other type
        // throws ClassCastException.
        for (Object costAccount : costAccountSet) {
            String costAccountId = costAccount.toString();
            Long periodId = (Long) paramMap.get(costAccountId);
            periodIdSet.add(periodId);
        }
        // 期间取 引入期间
        paramMap.put("periodIds",periodIdSet);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
                "id, begindate,enddate", new QFilter[] {new QFilter("id", "in", periodIdSet)});
        // Per period, stores "period@"+id to the end date and the period id string to a one-entry
        // begin-to-end map. These share paramMap's key space with cost account ids, which are also
        // plain id strings.
        periods.forEach(e-> {
            String periodKey = getPeriodKey(e.getLong("id"));
            paramMap.put(periodKey, e.getDate("enddate"));
            Map<Date, Date> rangeMap = new HashMap<>();
            rangeMap.put(e.getDate("begindate"), e.getDate("enddate"));
            paramMap.put(e.getString("id"), rangeMap);
        });
    }

    /**
     * 获取期间key
     *
     * @param periodId
     * @return
     */
    private static String getPeriodKey(Long periodId) {
        // Other methods build "period@"+periodId inline, so this format must stay the same.
        return "period@" + periodId;
    }

    /**
     * 根据匹配的凭证生成归集单
     *
     * @param mfgFeeImpSch
     * @param billList
     * @param voucherMap
     * @param paramMap
     * @param flexFieldMap
     * @param costCenterSourceDataListMap
     */
    private static void toMfgFeeBill(DynamicObject mfgFeeImpSch,
                                     List<DynamicObject> billList,
                                     Map<String, List<DynamicObject>> voucherMap,
                                     Map<String, Object> paramMap,
                                     Map<String,List<String>> flexFieldMap,
                                     Map<String,List<DynamicObject>> costCenterSourceDataListMap) {
        // Only the first scheme row decides how cost center and expense item are found.
        DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
        DynamicObject mfgFeeImpSchRow =  entreaties.get(0);
        String costCenterType = mfgFeeImpSchRow.getString("costcentertype");
        String expenseType = mfgFeeImpSchRow.getString("expenseitemtype");
        // Reused for every voucher line: cleared, then replaced by the parsed assist values when
        // present.
        LinkedHashMap<String,Object> vAssgrpValueMap = new LinkedHashMap<> (16);
        for (Map.Entry<String, List<DynamicObject>> voucherEntry : voucherMap.entrySet()) {
            List<DynamicObject> vouchers = voucherEntry.getValue();
            for (DynamicObject voucher : vouchers) {
                DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject("cad_planfeebill");
                vAssgrpValueMap.clear();
                String assgrpValue = voucher.getString("assgrpValue");
                if(!StringUtils.isEmpty(assgrpValue)){
                    vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
                }
                logger.info("vAssgrpValueMap ==>{}",vAssgrpValueMap);

                //如果成本中心是指定类型
                if(ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(costCenterType)){
                    // Fixed type takes the scheme row's cost center; when the type is neither
                    // fixed nor match the bill keeps no cost center.
                    mfgFeeBill.set("costcenter", mfgFeeImpSchRow.getLong("costcenter.id"));
                //如果成本中心是匹配类型
                }else if(ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(costCenterType)){
                    //先根据核算维度里辅助核算项目配置
                    List<String> flexFields = flexFieldMap.get("bos_costcenter");
                    // Match type reads the cost center from assist items first, then via the
                    // cost-center mapping of the work center, the admin org and finally the
                    // business org found in the assist items, each valid on the period's end date;
                    // a line with none is skipped.
                    long benCenter = getFlexFieldValue(flexFields,vAssgrpValueMap);
                    if(CadEmptyUtils.isEmpty(benCenter)){
                        //取辅助核算项逻辑，优先取成本中心，没有则取工作中心-->行政组织-->业务组织
                        Object periodId = paramMap.get(mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
                        Date periodEndDate = (Date)paramMap.get("period@" + periodId);
                        //上面规则取不到成本中心，取map里面的工作中心获取成本中心
                        flexFields = flexFieldMap.get("mpdm_workcentre");
                        long workCenterId = getFlexFieldValue(flexFields,vAssgrpValueMap);
                        List<DynamicObject> costCenterSourceList = costCenterSourceDataListMap.get("mpdm_workcentre@" + workCenterId);
                        benCenter = getCostCenterBySrcBillDate(periodEndDate,costCenterSourceList);
                        if(CadEmptyUtils.isEmpty(benCenter)){
                            //上面规则取不到成本中心，取map里面的行政组织获取成本中心
                            flexFields = flexFieldMap.get("bos_adminorg");
                            long adminOrgId = getFlexFieldValue(flexFields,vAssgrpValueMap);
                            costCenterSourceList = costCenterSourceDataListMap.get("bos_adminorg@" + adminOrgId);
                            benCenter = getCostCenterBySrcBillDate(periodEndDate,costCenterSourceList);

                        }
                        if(CadEmptyUtils.isEmpty(benCenter)){
                            //上面规则取不到成本中心，通过map里面的业务组织获取成本中心
                            flexFields = flexFieldMap.get("bos_org");
                            long orgId = getFlexFieldValue(flexFields,vAssgrpValueMap);
                            costCenterSourceList = costCenterSourceDataListMap.get("bos_org@" + orgId);
                            benCenter = getCostCenterBySrcBillDate(periodEndDate,costCenterSourceList);
                        }
                        if(CadEmptyUtils.isEmpty(benCenter)){
                            logger.info("当前成本中心为空,自动跳过，凭证分录id -> {}",voucher.getLong("voucherentry"));
                            continue;
                        }

                    }
                    mfgFeeBill.set("costcenter",benCenter);
                }
                //如果费用项目是指定类型
                if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(expenseType)) {
                    mfgFeeBill.set("expenseitem", mfgFeeImpSchRow.getLong("expenseitem.id"));
                //如果费用项目是匹配类型
                } else if (ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(expenseType)) {
                    //从凭证辅助核算项中获取不为空的费用项目
                    List<String> flexFields = flexFieldMap.getOrDefault("er_expenseitemedit", Collections.emptyList());
                    // Match type takes the first non-zero expense item among the configured assist
                    // fields; a line without one is skipped, and a non-numeric assist value
                    // throws.
                    Long expenseItemId = 0L;
                    for(String flexField:flexFields){
                        if(vAssgrpValueMap.get(flexField) == null){
                            continue;
                        }
                        long expId = Long.parseLong(String.valueOf(vAssgrpValueMap.get(flexField)));
                        if(!CadEmptyUtils.isEmpty(expId)){
                            expenseItemId = expId;
                            break;
                        }
                    }
                    if(CadEmptyUtils.isEmpty(expenseItemId)){
                        logger.info("费用项目为空,自动跳过，凭证分录id -> {}",voucher.getLong("voucherentry"));
                        continue;
                    }
                    mfgFeeBill.set("expenseitem",expenseItemId);
                }

                // 填充实体相关字段
                mfgFeeBill = setEntityValue(mfgFeeBill, Collections.singletonList(voucher), mfgFeeImpSch, paramMap);
                if (mfgFeeBill != null) {
                    // Deduplicates per cost account and voucher line across schemes; only the
                    // first scheme to reach a line keeps its bill.
                    String onlyKey = mfgFeeImpSch.getString("costaccount.id") + "@" + voucher.getString("voucherentry");
                    if (isVoucherRepeat(onlyKey, paramMap)) {
                        // 当前凭证已被引入
                        logger.info("批量引入,当前凭证已被引入成功,凭证key==>{}", onlyKey);
                        continue;
                    }
                    billList.add(mfgFeeBill);
                    logger.info("billList size ==>{}",billList.size());
                }
            }

        }
    }

    /**
     * Returns the cost center of the first mapping valid on the date, effectdate inclusive and
     * expdate exclusive, so a mapping expiring exactly on the date does not match. A null date or
     * no mappings give 0.
     */
    private static long getCostCenterBySrcBillDate(Date bizDate,List<DynamicObject> costCenterSourceList) {
        long costCenter = 0L;
        if(bizDate == null || CadEmptyUtils.isEmpty(costCenterSourceList)){
            return costCenter;
        }
        for (DynamicObject costCenterSource : costCenterSourceList) {
            if(costCenterSource.getDate("effectdate").getTime() <=bizDate.getTime()
            && costCenterSource.getDate("expdate").getTime()>bizDate.getTime()){
                costCenter = costCenterSource.getLong("costcenter.id");
                break;
            }
        }
        return costCenter;
    }

    /**
     * Walks flex fields in order and stops at the first non-null value other than 0; if every
     * value is 0 or missing it returns 0. Values are parsed as longs, so non-numeric text throws.
     */
    private static long getFlexFieldValue(List<String> flexFields, LinkedHashMap<String, Object> vAssgrpValueMap) {
        long flexFieldValue = 0L;
        if(CadEmptyUtils.isEmpty(flexFields) || CadEmptyUtils.isEmpty(vAssgrpValueMap)){
            return flexFieldValue;
        }
        for(String flexField:flexFields){
            if(vAssgrpValueMap.get(flexField) == null){
                continue;
            }
            flexFieldValue = Long.parseLong(String.valueOf(vAssgrpValueMap.get(flexField)));
            if(!CadEmptyUtils.isEmpty(flexFieldValue)){
                break;
            }
        }
        return flexFieldValue;
    }

    /**
     * Expects "repeatSchSet" already stored by buildGlBills. Returns false and records the key on
     * first sight, true afterwards.
     */
    private static boolean isVoucherRepeat(String onlyKey, Map<String, Object> paramMap) {
        Set<String> repeatSchSet = (HashSet<String>)paramMap.get("repeatSchSet");
        if (repeatSchSet.contains(onlyKey)) {
            return true;
        } else {
            repeatSchSet.add(onlyKey);
            return false;
        }
    }

    /**
     * 按成本中心的组织职能填充归集方式
     *
     * @param mfgFeeBill
     * @param paramMap
     * @param mfgFeeImpSchRow
     */
    private static void fillAllocMold(DynamicObject mfgFeeBill, Map<String, Object> paramMap, DynamicObject mfgFeeImpSchRow) {
        // 如果已填充过了 则忽略
        if (!StringUtils.isEmpty(mfgFeeBill.getString("allocmold"))) {
            return;
        }
        Long costCenterId = mfgFeeBill.getLong("costcenter");
        // 空  直接按核算对象
        if (CadEmptyUtils.isEmpty(costCenterId)) {
            mfgFeeBill.set("allocmold","A");
            return;
        }
        // Org-duty results are cached per cost center in paramMap under "costCenterDutyMap",
        // created on first use, so each cost center is queried once per run; a cached C still sets
        // the product group on the new bill.
        Map<Long,String> costCenterDutyMap = (Map<Long,String>) paramMap.get("costCenterDutyMap");
        if (CadEmptyUtils.isEmpty(costCenterDutyMap)) {
            costCenterDutyMap = new HashMap<>();
            paramMap.put("costCenterDutyMap",costCenterDutyMap);
        }
        String allocMold = costCenterDutyMap.get(costCenterId);
        // 已处理过的成本中心
        if (!StringUtils.isEmpty(allocMold)) {
            mfgFeeBill.set("allocmold",allocMold);
            if("C".equals(allocMold)){
                // 所属产品组 设置为引入方案的产品组
                setProductGroup(mfgFeeBill,mfgFeeImpSchRow);
            }
            return;
        }
        DynamicObject costCenter =
                QueryServiceHelper.queryOne("bos_costcenter",
                        "orgduty.number AS orgduty", new QFilter[]
                                {new QFilter("id", "=", costCenterId)});
        // Same mapping as createSaveBill: duty 4 gives C plus the scheme row's product group, 5
        // gives B, anything else A.
        String orgduty = costCenter.getString("orgduty");
        if ("4".equals(orgduty)) {
            allocMold = "C";
            // 所属产品组 设置为引入方案的产品组
            setProductGroup(mfgFeeBill,mfgFeeImpSchRow);
        }else if("5".equals(orgduty)) {
            allocMold = "B";
        }else {
            allocMold = "A";
        }
        mfgFeeBill.set("allocmold",allocMold);
        costCenterDutyMap.put(costCenterId,allocMold);
    }

    /**
     * Does nothing when either argument is null or the scheme row has no product group, leaving
     * the bill's previous value.
     */
    private static void setProductGroup(DynamicObject mfgFeeBill, DynamicObject mfgFeeImpSchRow) {
        if (mfgFeeBill == null || mfgFeeImpSchRow == null) {
            return;
        }
        // 所属产品组 设置为引入方案的产品组
        DynamicObject productGroup = mfgFeeImpSchRow.getDynamicObject("productgroup");
        if (productGroup != null) {
            mfgFeeBill.set("productgroup", productGroup.getLong("id"));
        }
    }

    /**
     * 填充实体数据
     *
     * @param mfgFeeBill
     * @param vouchers
     * @param mfgFeeImpSch
     * @param paramMap
     * @return 填充后的归集单
     */
    private static DynamicObject setEntityValue(DynamicObject mfgFeeBill,
                                                List<DynamicObject> vouchers,
                                                DynamicObject mfgFeeImpSch, Map<String, Object> paramMap) {
        // Passes the scheme's first entry row along; it decides the amount side and the product
        // group.
        DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
        DynamicObject mfgFeeImpSchRow = (DynamicObject) entreaties.get(0);
        return setFillEntity(mfgFeeBill, mfgFeeImpSch, paramMap, vouchers, mfgFeeImpSchRow);
    }

    private static List<String> getAmountTypeList(DynamicObject mfgFeeImpSchRow) {
        //amountType借方，贷方，借方-贷方,贷方-借方
        String amountTypes = mfgFeeImpSchRow.getString("amount");
        // amount is a comma-separated list of chosen sides; empty parts are dropped, so ",x,y,"
        // yields [x, y]. One item means a single side, two mean a net amount.
        String[] amountTypeArr = amountTypes.split(",");
        List<String> amountTypeList = new ArrayList<>();
        for (String amountType : amountTypeArr) {
            if (!StringUtils.isEmpty(amountType)) {
                amountTypeList.add(amountType);
            }
        }
        return amountTypeList;
    }

    /**
     * 填充实体数据
     *
     * @param mfgFeeBill
     * @param mfgFeeImpSch
     * @param paramMap
     * @param vouchers
     * @param mfgFeeImpSchRow 引入方案行
     * @return
     */
    private static DynamicObject setFillEntity(DynamicObject mfgFeeBill, DynamicObject mfgFeeImpSch,
                                               Map<String, Object> paramMap,
                                               List<DynamicObject> vouchers, DynamicObject mfgFeeImpSchRow) {

        Map<Long,Long> centerManuMap = (Map<Long, Long>)paramMap.get("centerManuMap");
        mfgFeeBill.set("billstatus", "C");
        mfgFeeBill.set("source", SysParamEnum.COMPTYPE_SYS.getValue());
        mfgFeeBill.set("impschid", mfgFeeImpSch.getLong("id"));
        mfgFeeBill.set("creator", RequestContext.get().getUserId());
        mfgFeeBill.set("createtime", paramMap.get("currDate"));
        mfgFeeBill.set("modifier", RequestContext.get().getUserId());
        mfgFeeBill.set("modifytime", paramMap.get("currDate"));
        mfgFeeBill.set("org", mfgFeeImpSch.get("org"));
        mfgFeeBill.set("costaccount", mfgFeeImpSch.get("costaccount"));
        //生产组织取值规则：如果成本中心启用了多工厂，则取成本中心对应的管理组织，否则取核算方案的管理组织
        if(centerManuMap != null && centerManuMap.get(mfgFeeBill.getLong("costcenter")) != null){
            mfgFeeBill.set("manuorg", centerManuMap.get(mfgFeeBill.getLong("costcenter")));
        }else{
            mfgFeeBill.set("manuorg", mfgFeeImpSch.get("manuorg"));
        }

        Object periodId = paramMap.get(mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
        mfgFeeBill.set("period", periodId);
        mfgFeeBill.set("bookdate", paramMap.get("period@" + periodId));
        //核算方案的币别
        mfgFeeBill.set("currency",paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id")));
        // The amount precision of the cost account currency is read once per bill; without it
        // amounts keep their scale until conversion.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_currency", "amtprecision", new QFilter[]{new QFilter("id", "=", paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id")))});
        // Source number, system, bill id, voucher entry and account come from the first voucher
        // only.
        mfgFeeBill.set("srcbillnum", vouchers.get(0).getString("srcbillnum"));
        mfgFeeBill.set("srcsys", vouchers.get(0).get("sourcesys"));
        mfgFeeBill.set("srcbillid", vouchers.get(0).getLong("id"));
        mfgFeeBill.set("appnum", paramMap.get("appnum"));
        mfgFeeBill.set("srcbilltype", "VOUCHER");//非业务模块单据
        mfgFeeBill.set("voucherentry", vouchers.get(0).get("voucherentry"));
        mfgFeeBill.set("account", vouchers.get(0).get("accountId"));
        mfgFeeBill.set("sourcetype", "SYS");
        //赋值归集方式
        fillAllocMold(mfgFeeBill, paramMap, mfgFeeImpSchRow);
        // amountType 借方，贷方，借减贷，贷减借
        for (DynamicObject voucher : vouchers) {
            // totalamount is overwritten on each pass, so with several vouchers only the last
            // counts; toMfgFeeBill always passes one.
            List<String> amountTypeList = getAmountTypeList(mfgFeeImpSchRow);
            BigDecimal amountValue = BigDecimal.ZERO;
            String dc = voucher.getString("dc");
            // The sign follows the account direction dc: a debit side gives debit for dc 1 and
            // -debit for -1; a credit side gives -credit for 1 and credit for -1; two sides give
            // debit - credit for 1 and credit - debit for -1, e.g. debit 100, credit 30, dc 1
            // gives 70. Other dc values leave 0.
            if (amountTypeList.size() == 1) {
                if (ScaMfgFeeImpSchEnum.AMOUNT_DEBITLOCAL.getValue()
                        .equals(amountTypeList.get(0))) {
                    //引入借方
                    if ("1".equals(dc)) {
                        amountValue = voucher.getBigDecimal("debitlocal");
                    }
                    if ("-1".equals(dc)) {
                        amountValue = voucher.getBigDecimal("debitlocal").multiply(new BigDecimal(-1));
                    }
                } else if (ScaMfgFeeImpSchEnum.AMOUNT_CREDITLOCAL.getValue()
                        .equals(amountTypeList.get(0))) {
                    //引入贷方
                    if ("1".equals(dc)) {
                        amountValue = voucher.getBigDecimal("creditlocal").multiply(new BigDecimal(-1));
                    }
                    if ("-1".equals(dc)) {
                        amountValue = voucher.getBigDecimal("creditlocal");
                    }
                }
            } else if (amountTypeList.size() == 2) {
                //借减贷
                if ("1".equals(dc)) {
                    amountValue = voucher.getBigDecimal("debitlocal").subtract(
                            voucher.getBigDecimal("creditlocal"));
                }
                if ("-1".equals(dc)) {
                    amountValue = voucher.getBigDecimal("creditlocal").subtract(
                            voucher.getBigDecimal("debitlocal"));
                }

            }
            // Rounding to the currency precision happens before conversion, e.g. 123.456 at
            // precision 2 gives 123.46, then multiplied at rate 7 gives 864.2200000000.
            if (dynamicObject != null) {
                amountValue = amountValue.setScale(dynamicObject.getInt("amtprecision"), RoundingMode.HALF_UP);
            }
            long accBookCurreyId = mfgFeeImpSch.getLong("accountbook.basecurrency.id");
            long curreyId = (Long)paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
            //币别不一致通过接口取汇率
            long rateTableId = mfgFeeImpSch.getLong("accountbook.exratetable.id");
            Date bookDate = voucher.getDate("bookeddate");
            // Converts only when the account book's base currency differs from the cost account
            // currency; a missing or zero rate sets the amount to 0.00.
            if (curreyId != accBookCurreyId) {
                String rateKey = accBookCurreyId + "@" + curreyId + "@" + rateTableId + "@" + bookDate.toString();
                Map<String, Object> exchangeRateByRules;
                if (paramMap.get(rateKey) == null) {
                    exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(accBookCurreyId, curreyId, rateTableId, bookDate);
                    paramMap.put(rateKey, exchangeRateByRules);
                } else {
                    exchangeRateByRules = (Map<String, Object>) paramMap.get(rateKey);
                }

                logger.info("总账引入数据,成本账簿与会计账簿币别不一致,引入方案ID==>{},汇率==>{}", mfgFeeImpSch.getLong("id"), exchangeRateByRules);
                Boolean quoteType = (Boolean)exchangeRateByRules.get("quoteType");
                BigDecimal rate = (BigDecimal)exchangeRateByRules.get("exchangeRate");
                if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                    logger.info("总账引入数据,调用接口获取汇率为空,接口key==>{},汇率==>{}", rateKey, exchangeRateByRules);
                    amountValue = new BigDecimal("0.00");
                }else{
                    if (quoteType) {
                        amountValue = amountValue.divide(rate, 10, RoundingMode.HALF_UP);
                    } else {
                        amountValue =  amountValue.multiply(rate).setScale(10, RoundingMode.HALF_UP);
                    }
                }
            }
            mfgFeeBill.set("totalamount", amountValue);

        }
        return mfgFeeBill;
    }

    /**
     * 获取辅助核算项范围
     * @return
     */
    private static Map<String, List<String>> getFlexFieldMap() {
        // 核算维度--辅助核算项目预配置的范围
        return getFlexFieldMap(new String[]{"bos_costcenter","er_expenseitemedit","mpdm_workcentre","bos_org","bos_adminorg"});
    }

    /**
     * Maps each value-source entity number to the assist fields (flexfield) of the assist types
     * using it; an entity with no types is absent, so callers get null or their default.
     */
    private static Map<String, List<String>> getFlexFieldMap(String[] entityArr) {
        Map<String, List<String>> map = new HashMap<>();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_asstacttype", "number, flexfield, valuesource.number AS valuesourceNum", new QFilter[] {new QFilter("valuesource.number", "in", entityArr)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            map.computeIfAbsent(dynamicObject.getString("valuesourceNum"), r -> new ArrayList<>()).add(dynamicObject.getString("flexfield"));
        }
        return map;
    }

    /**
     * 匹配凭证
     *
     * @param mfgFeeImpSch
     * @param paramMap
     * @return
     */
    private static Map<String, List<DynamicObject>> getVoucher(DynamicObject mfgFeeImpSch,
                                                               Map<String, Object> paramMap,
                                                               Map<String, List<DynamicObject>> srcBillMap) {

        // Gathers only the lines grouped under a leaf of the scheme's translated accounts with the
        // same period, book type and book org.
        DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
        DynamicObject mfgFeeImpSchRow =  (DynamicObject) entreaties.get(0);
        Long currPeriod = (Long)paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));
        Long accountBookOrg = mfgFeeImpSch.getDynamicObject("accountbook").getLong("org.id");
        //引入的凭证根据账簿类型区分
        String booksType = paramMap.get("accountBookType@" + mfgFeeImpSch.getString("accountbook.bookstype.id")).toString();
        List<DynamicObject> srcBillList = new ArrayList<>();
        //根据引入方案中科目查询凭证
        DynamicObjectCollection collection = mfgFeeImpSch.getDynamicObjectCollection("accountviews");
        Set<Long> accountViewsId = new HashSet<>();
        for (DynamicObject dynamicObject : collection) {
            Long accountViewId = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
            accountViewsId.add(accountViewId);
        }
        //根据引入方案的科目和期间获取对应的叶子节点科目数据
        Set<Long> transAccountViewIds = tranAccountViewIds(accountViewsId, currPeriod);
        Set<Long> leafAccountIds = AccountViewHelper.getLeafAccountViewByIds(Sets.newHashSet(transAccountViewIds));
        for (Long accountViewId : leafAccountIds) {
            List<DynamicObject> list = srcBillMap.get(accountViewId + "@" + currPeriod + "@" + booksType + "@" + accountBookOrg);
            if (!CadEmptyUtils.isEmpty(list)) {
                srcBillList.addAll(list);
            }
        }
        //科目、期间、账簿类型、组织 这种维度查询的凭证都没有，直接跳过不处理
        if (srcBillList.isEmpty()) {
            // Null rather than an empty map signals no candidates; buildGlBills treats both as no
            // match.
            return null;
        }
        List<String> amountTypeList = getAmountTypeList(mfgFeeImpSchRow);
        Map<String,List<DynamicObject>> voucherMap = new HashMap<>(16);
        // Matched lines are grouped by voucher id.
        for (DynamicObject voucher : srcBillList) {
            // 借0贷0则跳过
            if (isAmountZero(voucher, amountTypeList)) {
                continue;
            }
            filterAssgrp(voucher, voucherMap,mfgFeeImpSch);
        }
        return voucherMap;
    }

    private static void filterAssgrp(DynamicObject voucher,  Map<String,List<DynamicObject>> voucherMap,DynamicObject mfgFeeImpSch) {

        //voucherAssgrp:{"bos_sysdataassgrprow_ke":"471011698744667136","bos_sysdataassgrprow_ke2":"471011703876849664"}
        String assgrpValue = voucher.getString("assgrpValue");
        LinkedHashMap<String, Object> vAssgrpValueMap = new LinkedHashMap<>();
        if (!StringUtils.isEmpty(assgrpValue)) {
            vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
        }
        //assgrpMap:{"FixFlex":[]},{"bos_sysdataassgrprow_ke2":["471011703876849664","471011703876849664","471011703876849664","471011703876849664"],"bos_sysdataassgrprow_ke":["471011701259603968","471011698744667136"]}
        boolean isAll = false;
        // No or empty assist configuration on the scheme accepts every line. Otherwise each assist
        // key the line carries that also appears in the configuration must have its value in the
        // configured list; keys absent from the configuration are ignored, and a line with no
        // assist values at all is rejected.
        String assgrp = mfgFeeImpSch.getString("assgrp");
        if (StringUtils.isEmpty(assgrp)) {
            //没有辅助核算配置
            isAll = true;
        } else {
            Map<String,List<String>> srcAssgrpMap = SerializationUtils.fromJsonString(assgrp, Map.class);
            if (CadEmptyUtils.isEmpty(srcAssgrpMap)) {
                isAll = true;
            }
        }

        if (isAll) {
            voucherMap.computeIfAbsent(voucher.getString("id"), s->new ArrayList<>()).add(voucher);
        } else {
            Map<String,List<String>> assgrpMap = SerializationUtils.fromJsonString(assgrp, Map.class);
            if (!CadEmptyUtils.isEmpty(vAssgrpValueMap)) {
                for (Map.Entry<String, Object> entry: vAssgrpValueMap.entrySet()) {
                    String voucherKey = entry.getKey();
                    String voucherValue = String.valueOf(entry.getValue());
                    List<String> list = assgrpMap.get(voucherKey);
                    //判断资源值是否在某以资源范围内
                    if (list != null) {
                        if (!list.contains(voucherValue)) {
                            //不在范围内不处理
                            return;
                        }
                    }
                }
                voucherMap.computeIfAbsent(voucher.getString("id"), s->new ArrayList<>()).add(voucher);
            }
        }

    }

    /**
     * Debit-only schemes skip lines with zero debit, credit-only ones lines with zero credit, and
     * two-side schemes lines where debit equals credit.
     */
    private static boolean isAmountZero(DynamicObject voucher, List<String> amoutTypeList) {
        if (amoutTypeList.size() == 1) {
            // 如果录入方案是借方 而该科目金额是0 忽略
            if (ScaMfgFeeImpSchEnum.AMOUNT_DEBITLOCAL.getValue()
                    .equals(amoutTypeList.get(0))
                    && BigDecimal.ZERO
                    .compareTo(voucher.getBigDecimal("debitlocal")) == 0) {
                return true;
            } else if (ScaMfgFeeImpSchEnum.AMOUNT_CREDITLOCAL.getValue()
                    .equals(amoutTypeList.get(0))
                    && BigDecimal.ZERO
                    .compareTo(voucher.getBigDecimal("creditlocal"))
                    == 0) {
                // 如果录入方案是贷方 而该科目金额是0 忽略
                return true;
            }
        } else if (amoutTypeList.size() == 2) {
            BigDecimal amoutValue = voucher.getBigDecimal("debitlocal")
                    .subtract(voucher.getBigDecimal("creditlocal"));
            // 借贷相抵为零
            if (BigDecimal.ZERO.compareTo(amoutValue) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将引入方案配置记录到报告
     *
     * @param collection
     * @param paramMap
     * @param report
     */
    private static void addToConfig(DynamicObjectCollection collection,
                                    Map<String, Object> paramMap,
                                    PlanFeeImportReport report) {
        // One report config per scheme row holding cost account, its period when paramMap has one,
        // account book and srcbill; all are added to the report's config set.
        if (collection != null) {
            Set<MfgFeeReportConfig> configList = new HashSet<>(collection.size());
            for (DynamicObject dynamicObject : collection) {
                MfgFeeReportConfig config = new MfgFeeReportConfig();
                config.setAccountOrgId(dynamicObject.getLong("costaccount"));
                Object period = paramMap.get(dynamicObject.getString("costaccount"));
                if (period != null) {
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
