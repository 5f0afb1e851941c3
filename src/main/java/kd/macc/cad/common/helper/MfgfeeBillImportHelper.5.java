package kd.macc.cad.common.helper;

import com.google.common.collect.Sets;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SrcBillEnum;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

// 制造费用单据导入helper
// Helper class for manufacturing fee bill import
public class MfgfeeBillImportHelper {

    private static final String ALGO_KEY_CLASS_NAME = MfgfeeBillImportHelper.class.getCanonicalName();
    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

    /***
     * 封装关联信息
     * @param orgId 组织id
     * @param busData 业务业务单据查询结果集
     * @param fiData 业务财务单据查询结果集
     * @param paramMap 上下文参数
     * @param costCenterIdList 导入关联需要判断分摊的成本中心id集合
     */
    private static void queryCostObject(Long orgId, DataSet busData, DataSet fiData, Map<String, Object> paramMap, List<Object> costCenterIdList) {
        // With no rows at all, none of the keys below are put into paramMap, so callers must treat
        // them as possibly absent.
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
        while (busIterator.hasNext()) {
            Row next = busIterator.next();
            //关联核心单据id
            // Associated core document ID
            srcBillIds.add(next.getLong("corebillid"));
            seqIds.add(next.getLong("corebillentryid"));
            // This key must use the same "billno@seq" form as the keys built from the purchase
            // order rows, or the removeAll that fills noPomCoreBillSeq will not match anything.
            // Example: bill PO0001, entry seq 1 gives "PO0001@1".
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
        // Both purchase order queries use the same bill and entry ids and take only bills in
        // status "C".
        QFilter outFilter = new QFilter("id", "in", srcBillIds);
        outFilter.and("billentry.id", "in", seqIds);
        outFilter.and("billstatus", "=", "C");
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
            // If both purchase order entities produce the same "billno@seq", the
            // pm_om_purorderbill row is stored last and wins.
            billObjMap.put(key, omBillEntryId);
            hasPomCoreBillSeq.add(key);
            objSrcBillEntryIds.add(omBillEntryId);
            // The value is "manufacturing order number@entry seq", keyed by the manufacturing
            // order entry id.
            mftOrderInfoMap.put(omBillEntryId, dynamicObject.getString("ombillno") + "@" + dynamicObject.getString("omseq"));
        }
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
            // Each id is parsed from its string form, so a non-numeric element throws
            // NumberFormatException.
            costCenterIdList.forEach(s -> costCenterIds.add(Long.parseLong(String.valueOf(s))));

            Map<String, DynamicObject> ruleMap = CostObjectHelper.getRulesMap(orgId, costCenterIds);
            String org = String.valueOf(orgId);
            DynamicObject orgRule = ruleMap.get(org);
            costCenterIds.forEach(s -> {
                // Rule keys join the org id and the cost center id with no separator, so org 100
                // with cost center 200 looks up "100200". A cost center with no rule of its own
                // falls back to the org-level rule, and with neither it gets an empty bizType and
                // is never counted as material allocation.
                DynamicObject rule = ruleMap.get(org.concat(String.valueOf(s)));
                String bizType = "";
                if (rule != null) {
                    bizType = rule.getString("biztype");
                } else if (orgRule != null) {
                    bizType = orgRule.getString("biztype");
                }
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
        // billObjMap and billDynamicObjMap are set only when at least one purchase order row
        // matched.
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
                    // Keyed by probill, so when several cost objects share one production entry,
                    // only the last one read is kept.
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
                    // Keyed by material only, so one cost object per material is kept across all
                    // listed cost centers, and the last one read wins.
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
        String srcBill = mfgFeeImpSch.getString("srcbill");
        String algoKey = ALGO_KEY_CLASS_NAME + ".queryApData()";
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
        if (isProcess) {
            DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
            // Only the first scheme entry's expense item is used, so the scheme needs at least one
            // entry here.
            expenId = entreaties.get(0).getLong("expenseitem.id");
        }
        //应付过滤时间段
        for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
            // Every range entry adds both bounds with AND, so several entries narrow the window to
            // their overlap. A single entry {1st → 31st} keeps bookdates in that month.
            // Precondition: paramMap maps the cost account id to a period id, and that period id
            // to a non-null range.
            generalFilter.and("bookdate", ">=", entry.getKey());
            generalFilter.and("bookdate", "<=", entry.getValue());
        }
        if ("fi".equals(type)) {
            String field;
            if (isProcess) {
                // The expense item is written in as a constant column because these entries have
                // none (the filter below requires 0). The other branch requires a non-zero item,
                // so the two modes pick disjoint entries.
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
            // For the "check" operation, entries that were already imported are kept in the
            // result.
            if(paramMap.get("operation") == null || !"check".equals(paramMap.get("operation"))){
                generalFilter.and("detailentry.id", "not in", existIds);
            }
            // The default of "1" excludes rows where istanspay is true unless the parameter says
            // otherwise.
            String filterIstanspay = CadBgParamUtils.getCadBgParamForString("filterIstanspay", "1");
            if("1".equals(filterIstanspay)){
                generalFilter.and("istanspay", "=", false);
            }
            DataSet fiDataSet = QueryServiceHelper.queryDataSet(algoKey, "ap_finapbill", field, generalFilter.toArray(), null);
            //查询核销记录扣减
            if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.CHECK_AP_RECORD)) {
                Set<Long> billIds = new HashSet<>(32);
                // The loop runs over a copy, so fiDataSet itself stays usable for the join below.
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
                                // Only verify records dated on or before the begin date of the
                                // enabled start period are deducted. With no enabled start-cost
                                // row or no begin date, no deduction is made.
                                asstFilter.and("billdate", "<=", startDate);
                                // Grouping by entryid leaves at most one row per entry, so the
                                // left join cannot duplicate finance rows.
                                DataSet vr4Assets = QueryServiceHelper.queryDataSet("queryVR4Asst", "ap_verifyrecord", "entry.e_billentryid as entryid,entry.e_localverifyamt verifyamount", new QFilter[]{asstFilter}, null).groupBy(new String[]{"entryid"}).sum("verifyamount").finish();
                                // The verify dataset is closed on both paths. A failure while
                                // closing is attached as suppressed to the exception already
                                // thrown, so the first error is not lost.
                                Throwable e = null;
                                try {
                                    fiDataSet = fiDataSet.leftJoin(vr4Assets).on("entryid", "entryid").select(fiDataSet.getRowMeta().getFieldNames(), new String[]{"verifyamount"}).finish();
                                    // Verified amounts are subtracted from both e_amount and
                                    // e_localamt. Example: 1000 with 300 verified gives 700. A
                                    // null verifyamount means the entry has no record, so the
                                    // amounts stay as they are. The output column names match the
                                    // unadjusted dataset so callers read the same fields.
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

                // Business bills are also limited to bizdate on or after the start period's begin
                // date, but only when the parameter is on and a begin date was found.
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
                        // Rows with a non-zero srcbusentryid point back to a source entry. They
                        // are dropped only when that source's bizdate is strictly before
                        // beginDate, and a source dated exactly on beginDate is kept. The copy
                        // leaves busDataSet intact for the later filter.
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
                        // A length above 1 means at least one id was appended. The substring drops
                        // the trailing comma, so ids 11 and 12 give "srcbusentryid not in(11,12)".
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

}
