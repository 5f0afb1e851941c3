package kd.macc.cad.common.helper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.enums.SrcBillEnum;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MfgfeeBillImportHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

    // 刷新进度
    protected static void refreshProgress(String opContent, int nowComplete, int total,
                                          Boolean isAddNum, String progressId) {
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        // Progress ids with no stored progress are ignored.
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        // With isAddNum the value is added to the stored count. Otherwise it replaces the count.
        // An empty total keeps the previous total, and -1 sets complete to total.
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
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        // Progress ids with no stored progress are ignored.
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        // With isAddNum the value is a step added to the stored count. Otherwise it replaces the
        // count.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // Total is overwritten only when a non-empty value is passed, so callers can keep the
        // earlier total.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步",
                "MfgfeeBillImportHelper_55", "macc-cad-common", new Object[0]));
        paramDto.setDurationTimes(0);
        // -1 marks the task as finished. It is checked after the count update, so complete ends
        // equal to total either way.
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
        setReportPressAndDur(progressId, reportid);
    }

    private static void setReportPressAndDur(String progressId, Long id) {
        int progress = MfgfeeBillImportHelper.getProgress(progressId);
        String duration = "";
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "cad_mfgfee_report", "createtime", qFilter.toArray());
        // Nothing is written when the report row does not exist.
        if(dynamicObject != null) {
            Date coldate = dynamicObject.getDate("createtime");
            if(coldate != null) {
                // Duration is in seconds with a fraction, for example 12500 ms since createtime
                // gives "12.5".
                duration = String.valueOf((System.currentTimeMillis() - coldate.getTime()) / 1000.0);
            }
            // The report row is updated in its own new transaction, so the progress write does not
            // depend on the caller's transaction.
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
        if (StringUtils.isEmpty(progressId)) {
            return 0;
        }
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return 0;
        }
        // An id that is empty, unknown or lacks a total or complete count reports 0 instead of
        // dividing.
        if (CadEmptyUtils.isEmpty(paramDto.getTotal()) || CadEmptyUtils.isEmpty(paramDto.getComplete())) {
            return 0;
        } else {
            // This is the integer percentage, truncated. For example, complete 2 of total 3 gives
            // 66.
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
        // The map is built only when multi-factory accounting is on and rows exist, so readers of
        // centerManuMap must handle its absence. A later row for the same cost center overwrites
        // an earlier one.
        if (orgEnableMultiFactory) {
            //查询成本中心对应的生产组织,构建map
            DynamicObjectCollection centerManyByManuOrgs = OrgHelper.getCenterManyByManuOrgIds(orgId, null, (String) paramMap.get("appnum"));
            if (!CadEmptyUtils.isEmpty(centerManyByManuOrgs)) {
                Map<Long, Long> centerManuMap = new HashMap<>();
                for (DynamicObject dynamicObject : centerManyByManuOrgs) {
                    long centerId = dynamicObject.getLong("costcenterid");
                    centerManuMap.put(centerId, dynamicObject.getLong("manuorg"));
                }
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
        Set<String> billType = new HashSet<>();
        billType.add("AP_BUS");
        billType.add("AP_FI");
        Set<Long> billIds = new HashSet<>(16);
        for (Long costAccount : costAccountSet) {
            QFilter qf = new QFilter("org", "=", orgId);
            qf.and("costaccount", "=", costAccount);
            qf.and("appnum", "=", appNum);
            // Each cost account's period is read from paramMap under the account id as a string.
            qf.and("period", "=", paramMap.get(String.valueOf(costAccount)));
            qf.and("srcbilltype", "in", billType);
            DynamicObjectCollection res = QueryServiceHelper.query("cad_mfgfeebill", "id",
                    new QFilter[]{qf});
            for (DynamicObject dy : res) {
                billIds.add(dy.getLong("id"));
            }
        }

        // The count returned is the number of distinct bill ids found across all cost accounts.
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
        MfgFeeImportReport report = (MfgFeeImportReport) paramMap.get("report");
        // 2. 获取已导入来源单ID
        report.logReportDetail(ResManager.loadKDString("获取已导入的源单。",
                "MfgfeeBillImportHelper_25", "macc-cad-common", new Object[0]));
        Map<Long, Set<Long>> existBillGlVoucherIds = new HashMap<>(16);
        // The entry ids already imported are passed to the queries so that those source entries
        // are not imported again.
        Set<Long> existIds = MfgfeeBillImportHelper.getImportedSrcBillEntryIds(orgId, costAccountSet, paramMap, existBillGlVoucherIds, null);
        report.logCheckDesc(String.format(ResManager.loadKDString("获取到已存在的单据%s条。",
                "MfgfeeBillImportHelper_26", "macc-cad-common", new Object[0]), existIds.size()));

        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        paramMap.put("isEnableMultiFactory", isEnableMultiFactory);
        String mfgDealBeforeAmount = CadBgParamUtils.getCadBgParamForString(orgId, "isMfgDealBeforeAmount", "1");
        boolean isMfgDealBeforeAmount = "1".equals(mfgDealBeforeAmount);
        // 3. 遍历范围内引入方案，引入暂估应付单和引入财务应付单
        for (DynamicObject mfgApFeeImpSach : mfgApFeeImpSachs) {
            // 暂估
            report.logReportDetail(String.format(
                    ResManager.loadKDString("引入方案【%s】查询暂估应付单", "MfgfeeBillImportHelper_27", "macc-cad-common", new Object[0]), mfgApFeeImpSach.getString("billno")));
            // DataSets are passed as copies to counting, cost-object linking and earlier-amount
            // lookup, so the originals stay unread for billBuild.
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
            queryCostObject(orgId, busDataSet.copy(), fiDataSet.copy(), paramMap, costCenterIdList);
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("导入方案“%s”财务/暂估应付单关联成本核算对象完成。", "MfgfeeBillImportHelper_32", "macc-cad-common", new Object[0]), mfgApFeeImpSach.getString("billno")));
            // 合单
            report.logReportDetail(String.format(
                    ResManager.loadKDString("导入方案“%s”财务/暂估应付单开始合单。", "MfgfeeBillImportHelper_33", "macc-cad-common", new Object[0]), mfgApFeeImpSach.getString("billno")));
            // This has to run before billBuild, because it puts this scheme's beforeBusAmountMap
            // into paramMap. If the background parameter is not set, the default "1" turns it on.
            if(isMfgDealBeforeAmount) {
                getBeforeBusAmount(orgId, busDataSet.copy(), paramMap, mfgApFeeImpSach);
            }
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
        Map<String, BigDecimal> beforeBusAmount = new HashMap<>();
        if(!dataSet.isEmpty()) {
            long impSachId = mfgFeeImpSch.getLong("id");
            Set<String> srcNumbers = new HashSet<>(50);
            Set<Long> seqs = new HashSet<>(50);
            Set<String> coreBillNoSeq = new HashSet<>(128);
            // 收集核心单据编号及分录行号
            Iterator<Row> busIterator = dataSet.iterator();
            while (busIterator.hasNext()) {
                Row next = busIterator.next();
                String coreBillNo = next.getString("corebillno");
                Long coreBillSeq = next.getLong("corebillentryseq");
                // Rows without a core bill number are skipped and never reach the amount map.
                if (CadEmptyUtils.isEmpty(coreBillNo)) {
                    continue;
                }
                srcNumbers.add(coreBillNo);
                seqs.add(coreBillSeq);
                coreBillNoSeq.add(coreBillNo.concat("@").concat(String.valueOf(coreBillSeq)));
            }
            String srcBill = mfgFeeImpSch.getString("srcbill");
            String periodId = String.valueOf(paramMap.get(mfgFeeImpSch.getString("costaccount.id")));
            Map<Date, Date> dataRange = (Map<Date, Date>) paramMap.get(periodId);
            QFilter generalFilter = new QFilter("billstatus", "=", "C");
            generalFilter.and("org", "=", orgId);
            generalFilter.and("biztype.domain", "=", "5");
            // 记账日期早于期间范围的起始日期
            for (Map.Entry<Date, Date> entry : dataRange.entrySet()){
                generalFilter.and("bookdate","<",entry.getKey());
            }
            // The two in filters match bill number and line number separately, so the exact pairs
            // are kept in coreBillNoSeq for the history query.
            generalFilter.and("entry.e_corebillno", "in", srcNumbers);
            generalFilter.and("entry.e_corebillentryseq", "in", seqs);
            Set<Long> historyEntryIds = queryHistoryBusBill(paramMap, orgId, coreBillNoSeq, dataRange);

            long expenId = 0;
            boolean isProcess = SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBill);
            if(isProcess) {
                // 取引入方案分录第一行的费用项目
                DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
                // Precondition: a scheme with this source bill needs at least one entry row,
                // because the first row's expense item is applied to every entry.
                expenId = entreaties.get(0).getLong("expenseitem.id");
            }
            String field;
            // For this source bill the expense item is a constant read from the scheme, and only
            // entries without their own expense item are taken. Otherwise only entries that carry
            // an expense item are taken.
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
            if(!CadEmptyUtils.isEmpty(historyEntryIds)) {
                Set<Long> idList = Sets.newHashSetWithExpectedSize(16);
                for(DynamicObject dynamicObject : dynamicObjects) {
                    idList.add(dynamicObject.getLong("entryid"));
                }
                // This removes the entries already returned by the main query, so the second query
                // does not add the same entry twice. It changes the set returned by
                // queryHistoryBusBill.
                historyEntryIds.removeAll(idList);
                DynamicObjectCollection dynamicObjects2 = QueryServiceHelper.query("ap_busbill",
                        field, new QFilter("entry.id", "in", historyEntryIds).toArray(),null);
                dynamicObjects.addAll(dynamicObjects2);
                logger.info("获取前期暂估单信息 {}", historyEntryIds);
            }
            // Amounts are summed unconverted unless this scheme has an entry under its id plus
            // "@rate". In that case each amount is converted into the currency stored for the
            // scheme's cost account.
            if(paramMap.get(impSachId + "@rate") == null) {
                for(DynamicObject dynamicObject : dynamicObjects) {
                    // The internal cost amount is used, and the local amount replaces it only when
                    // the internal cost amount is empty.
                    BigDecimal eAmount = CadEmptyUtils.isEmpty(dynamicObject.getBigDecimal("e_amount")) ?
                            dynamicObject.getBigDecimal("e_localamt") : dynamicObject.getBigDecimal("e_amount");
                    String orderObjKey = dynamicObject.getString("corebillno") + "@" + dynamicObject.getString("corebillentryseq");
                    Long costObjKey = getCostObjectKey(paramMap, orderObjKey);
                    // The accumulation key is cost object id@expense item, built from the order
                    // key corebillno@corebillentryseq.
                    String key = costObjKey + "@" + dynamicObject.getString("expenseitem");
                    beforeBusAmount.merge(key, eAmount, (a,b)-> b.add(a));
                }
            } else {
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
                    // The rates are cached in paramMap under currency@target currency@rate
                    // table@date, so bills that share these four values fetch the rate only once
                    // per run.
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
                    Boolean quoteType = (Boolean) exchangeRateByRules.get("quoteType");
                    BigDecimal rate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
                    if(rate != null && rate.compareTo(BigDecimal.ZERO) != 0) {
                        // When quoteType is true the rate is divided into the amount, otherwise
                        // multiplied, both at scale 10 with HALF_UP. For example, 100 at rate 8
                        // gives 12.5000000000 by division and 800.0000000000 by multiplication.
                        if(quoteType) {
                            BigDecimal amount = eAmount.divide(rate, 10, RoundingMode.HALF_UP);
                            beforeBusAmount.merge(key, amount, (a,b)-> b.add(a));
                        } else {
                            BigDecimal amount = eAmount.multiply(rate).setScale(10,RoundingMode.HALF_UP);
                            beforeBusAmount.merge(key, amount, (a,b)-> b.add(a));
                        }
                    } else {
                        // A zero or missing rate replaces the key's running sum with 0.00 rather
                        // than adding to it, so amounts merged earlier for the same cost object
                        // and expense item are dropped, and later rows add onto zero.
                        beforeBusAmount.put(key, new BigDecimal("0.00"));
                    }
                }
            }
        }
        // The map is stored even when the data set is empty, so the previous scheme's map is
        // always replaced.
        logger.info("getBeforeBusAmount beforeBusAmount ==>{}", beforeBusAmount);
        paramMap.put("beforeBusAmountMap", beforeBusAmount);
    }
}
