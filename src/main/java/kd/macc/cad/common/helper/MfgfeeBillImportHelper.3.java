package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Builds manufacturing fee collection bills from payable business and financial rows. Shared state
 * is passed through paramMap, whose keys are read and written across these methods.
 */
public class MfgfeeBillImportHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

    /**
     * Upper limit on source rows passed to one createSaveBill call.
     */
    private static final Integer BATCH_SIZE = 85;

    /**
     * 查询当前计划期间开始日期前一年内已归集的业务应付单，并补充委外工单映射
     */
    private static Set<Long> queryHistoryBusBill(Map<String, Object> paramMap, Long orgId, Set<String> coreBillNoSeq, Map<Date, Date> dataRange) {
        // With no cost objects, an empty set is returned and billObjMap is left untouched.
        Set<Long> historyEntryIds = new HashSet<>(16);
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
        Date beginDate = new Date();
        // The loop keeps the key of the last entry, so dataRange is expected to hold a single
        // start-to-end pair. If the map is empty, beginDate stays at the current time.
        for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
            beginDate = entry.getKey();
        }
        //当前计划期间开始日期
        filter.and("bookdate", "<", beginDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(beginDate);
        //查12期之内的日期By start date of current period
        cal.add(Calendar.YEAR, -1);
        filter.and("bookdate", ">", cal.getTime()); //当前期间前一年date
        filter.and("costobject", "in", costObjectIds);
        DataSet beforeMfgDs = QueryServiceHelper.queryDataSet("querybeforemfg", "cad_mfgfeebill", "costobject,srcbillid", new QFilter[]{filter}, null);
        //获取应付单id
        Set<Long> apBusIds = new HashSet<>(256);
        beforeMfgDs.forEach(s -> {
            String srcBillId = s.getString("srcbillid");
            // srcbillid can hold several payable ids joined with "@", the same way merged bills
            // are built below. Empty pieces are skipped. Every other piece must be numeric, or
            // parseLong throws.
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
            // This key format must match orderObjKey in billBuild and the entries of
            // coreBillNoSeq, or the lookups miss.
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long omBillEntryId = dynamicObject.getLong("ombillentryid");
            billObjMap.put(key, omBillEntryId);
        }
        // This runs after the first loop, so for the same billno@seq key the outsourcing purchase
        // order entry replaces the one from pm_purorderbill.
        for (DynamicObject dynamicObject : pomMftOrderDynamicObj) {
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long pomBillEntryId = dynamicObject.getLong("pombillentryid");
            billObjMap.put(key, pomBillEntryId);
        }

        paramMap.put("billObjMap", billObjMap);
        return historyEntryIds;
    }


    private static List<DynamicObject> billBuild(DynamicObject mfgApFeeImpSach,
                                                 List<Object> costCenterIdList, DataSet busDataSet, DataSet fiDataSet,
                                                 Map<String, Object> paramMap, boolean isMfgDealBeforeAmount) {
        //有绑定委外单的核算对象
        Map<Long, DynamicObject> costObjectMap = (Map<Long, DynamicObject>) paramMap.get("billDynamicObjMap");
        //有绑定委外单的核算对象
        Map<Long, DynamicObject> pzCostObjectMap = new HashMap<>(16);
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
            String orderObjKey = row.getString("corebillno") + "@" + row.getString("corebillentryseq");
            // 获取生产任务单id
            Long costObjKey = getCostObjectKey(paramMap, orderObjKey);
            String key = costObjKey + "@" + row.getString("expenseitem");
            busMap.computeIfAbsent(key, s -> new ArrayList<>()).add(row);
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
            String key = row.getString("corebillno") + "@" + row.getString("corebillentryseq") + "@" + row.getString("expenseitem");
            fiMap.computeIfAbsent(key, s -> new ArrayList<>()).add(row);
        }

        // 业务行
        if (!busMap.isEmpty()) {
            paramMap.put("apBillType", "bus");
            List<Long> expenseitemIdList = new ArrayList<>(16);
            for (Map.Entry<String, List<Row>> entry : busMap.entrySet()) {
                // All rows in a group share one expense item because it is part of the key, so the
                // first row is enough. Repeated ids across groups are resolved by the merge
                // function in expenseitemIdToMasterId.
                expenseitemIdList.add(entry.getValue().get(0).getLong("expenseitem"));
            }
            // 费用项目id to masterid
            Map<Long, Long> expenseitemMap = expenseitemIdToMasterId(expenseitemIdList);
            for (Map.Entry<String, List<Row>> entry : busMap.entrySet()) {
                // This is reset before every group so one group's setting does not carry into the
                // next.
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
            // This replaces the "bus" value for the whole financial pass, so the business pass
            // must run first.
            paramMap.put("apBillType", "fi");
            for (Map.Entry<String, List<Row>> entry : fiMap.entrySet()) {
                if (entry.getValue().size() > BATCH_SIZE) {
                    List<List<Row>> partition = Lists.partition(entry.getValue(), BATCH_SIZE);
                    for (List<Row> rows : partition) {
                        // Financial rows are built without previously collected amounts or master
                        // id mapping.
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
        Set<String> noPomCoreBillSeq = (Set<String>) paramMap.get("noPomCoreBillSeq");
        // Bills without a cost object are merged only when noPomCoreBillSeq is non-empty.
        // Otherwise each one is kept as built.
        if (resultList.size() > 0 && !CadEmptyUtils.isEmpty(noPomCoreBillSeq)) {
            resultList.forEach(s -> {
                if (s.get("costobject") == null) {
                    // These six fields define one merged bill. The first bill seen for a key is
                    // the one mutated, and later bills only add to it.
                    String mergeKey = String.format("%s@%s@%s@%s@%s@%s", s.get("costaccount"), s.get("period"),
                            s.get("costcenter"), s.get("expenseitem"), s.get("srcbilltype"), s.get("outsourcetype"));
                    if (mergeBills.containsKey(mergeKey)) {
                        DynamicObject mergeMfgBill = mergeBills.get(mergeKey);
                        String srcBillId = mergeMfgBill.getString("srcbillid");
                        String srcBillNum = mergeMfgBill.getString("srcbillnum");
                        // "@" is the separator that queryHistoryBusBill splits on. srcbillnum uses
                        // "," instead.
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
        if (!CadEmptyUtils.isEmpty(mergeBills)) {
            finalResultList.addAll(mergeBills.values());
        }
        return finalResultList;
    }

    /**
     * 费用项目id转换为masterid
     */
    public static Map<Long, Long> expenseitemIdToMasterId(List<Long> expenseitemIdList) {
        Map<Long, Long> expenseitemMap = new HashMap<>();
        try {
            if (!CadEmptyUtils.isEmpty(expenseitemIdList)) {
                QFilter filter = new QFilter("id", "in", expenseitemIdList);
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("er_expenseitemedit", "id,masterid", filter.toArray());
                if (!dynamicObjectCollection.isEmpty()) {
                    // On duplicate ids, the first masterid is kept.
                    expenseitemMap = dynamicObjectCollection.stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("masterid"), (o1, o2) -> o1));
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, and the map built so far, possibly empty, is returned.
            // Callers must handle missing expense items.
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
        Map<String, BigDecimal> resultMap = new HashMap<>();
        Set<Long> srcBillEntryIds = new HashSet<>();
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
        for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
            // Each entry adds another "<" condition, and they are combined with AND. With several
            // entries, the earliest start date decides.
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
                // Amounts are summed per probill@expenseitem across all earlier bills. For
                // example, 100 and 40 for the same pair give 140.
                resultMap.merge(key, totalAmount, BigDecimal::add);
            }
            logger.info("buildMfgFeeMapCosObj result ==>{}", resultMap);
            return resultMap;
        }
        return resultMap;
    }

    /**
     * Returns 0 when billObjMap is absent, and null or the stored value when the key is missing.
     * Callers concatenate the result into a string.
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
}
