package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.enums.SrcBillEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Builds manufacturing fee collection bills (cad_mfgfeebill) from payable rows that were grouped
 * by purchase order line. Caches and results flow through the shared paramMap between calls.
 */
public class MfgfeeBillImportHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);
    
    /**
     * 生成归集单数据
     */
    private static void createSaveBill(List<DynamicObject> resultList, List<Row> groupedApDataByOrderObjRowList, DynamicObject mfgApFeeImpSach,
                                  List<Object> userCostCenterIdList, Map<Long, DynamicObject> costObjectMap, Map<Long, DynamicObject> pzCostObjectMap, Map<String, Object> paramMap,
                                  Map<String, BigDecimal> mfgfeeBillToMap, Map<Long,Long> expenseItemMap) {
        // The group must hold at least one row. Its first row supplies the order key, material,
        // expense item and bill number for the whole bill. Every early return below drops the
        // group with no bill created.
        Row row = groupedApDataByOrderObjRowList.get(0);
        String orderObjKey = row.getString("corebillno") +"@" + row.getString("corebillentryseq");

        // 是否有成本核算对象
        boolean withCostObject = true;
        Object costCenterId = null;
        DynamicObject costObject = null;
        Long costObjKey = null;
        // Order lines listed in noPomCoreBillSeq skip the cost object lookup and always get
        // allocation mode A.
        if(((Set<String>)paramMap.get("noPomCoreBillSeq")).contains(orderObjKey)) {
            withCostObject = false;
        } else {
            // 获取成本核算对象
            costObjKey = getCostObjectKey(paramMap, orderObjKey);
            if(CadEmptyUtils.isEmpty(costObjKey)) {
                logger.info("未根据采购订单获取到委外工单 ==>{}", orderObjKey);
                return;
            }

            costObject = costObjectMap.get(costObjKey);
            if(costObject == null) {
                // When pzCostObjectMap is given, the material is the fallback lookup, and a miss
                // is dropped without being recorded. Otherwise the key is added to
                // noCostObjectPom, which accumulates in paramMap across calls.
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
            // Bills whose cost center is outside the user's permitted list are not generated.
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
            // orgduty "4" maps to mode C, "5" to B, and any other value to A.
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
        // When expenseItemMap is non-empty it replaces the row's expense item, and a key it lacks
        // yields null.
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
        // A manufacturing org mapped from the cost center overrides the scheme's own. A conflict
        // does not stop processing here. It is checked after the amounts are summed so that the
        // log can list the source ids.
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

            // The row amount e_amount is preferred, and e_localamt is used when it is empty.
            BigDecimal localAmount = CadEmptyUtils.isEmpty(row2.getBigDecimal("e_amount")) ? row2.getBigDecimal("e_localamt") : row2.getBigDecimal("e_amount");

            // 判断是否有汇率，没有则直接按金额处理
            if(paramMap.get(impSchId + "@rate") == null) {
                totalAmount = totalAmount.add(localAmount);
                continue;
            }

            Long sourceCurrency = row2.getLong("currency");
            Date exRateDate = row2.getDate("exratedate");
            Long exRateTableId = row2.getLong("exratetableid");
            String mapKey = sourceCurrency + "@" + currency + "@" + exRateTableId + "@" +exRateDate.toString();

            Map<String, Object> exRateMap;
            // Exchange rate lookups are cached in paramMap by source currency, target currency,
            // table and date, so repeated keys cost one service call.
            if(paramMap.get(mapKey) == null) {
                exRateMap = BaseDataServiceHelper.getExchangeRateMap(sourceCurrency,currency,exRateTableId ,exRateDate);
                paramMap.put(mapKey,exRateMap);
            } else {
                exRateMap = (Map<String, Object>)paramMap.get(mapKey);
            }

            logger.info("根据采购订单单号及行号获取到汇率计算方式,采购订单号==>{},汇率==>{},汇率key==>{}",orderObjKey,exRateMap,mapKey);

            Boolean quoteType = (Boolean)exRateMap.get("quoteType");
            BigDecimal exRate = (BigDecimal)exRateMap.get("exchangeRate");
            // A missing or zero rate on any row drops the whole bill, not just that row.
            if(exRate == null || exRate.compareTo(BigDecimal.ZERO) == 0) {
                logger.info("据采购订单单号及行号获取到汇率为0或为空,采购订单号==>{},汇率==>{}",orderObjKey,exRateMap);
                return;
            }
            // With quoteType true the amount is divided: 100 at rate 8 gives 12.5000000000.
            // Otherwise it is multiplied: 100 × 0.125 gives 12.5 at scale 10.
            if(quoteType) {
                totalAmount = totalAmount.add(localAmount.divide(exRate, 10, RoundingMode.HALF_UP));
            }else {
                totalAmount = totalAmount.add(localAmount.multiply(exRate).setScale(10, RoundingMode.HALF_UP));
            }
        }

        // The sets remove duplicate source bills. Their join order follows HashSet iteration, not
        // row order.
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

            boolean isGatherLog = (boolean)paramMap.get("isMerge");
            if(!isGatherLog) {
                // 历史暂估金额合计
                Map<String, BigDecimal> beforeBusApOperate = (Map<String, BigDecimal>)paramMap.get("beforeBusAmountMap");
                // Payable history is keyed by cost object and expense item. For example, 500 this
                // period less 300 already collected gives 200. A beforeBusAmountMap entry is then
                // added back on top.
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
                // After the first bill goes through this path, isMerge is true. Later calls
                // sharing this paramMap set the plain total with no history adjustment.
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
        if(SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBillType)) {
            saveBill.set("outsourcetype", "A");
        } else {
            saveBill.set("outsourcetype", "B");
        }

        // With multiple factories, a dimension key already seen in this paramMap blocks a second
        // bill. The key is recorded before the zero-amount check, so a discarded zero bill still
        // blocks later ones.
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

            createMfgFeeBillKey.add(mfgFeeBillDimension.toString());
            paramMap.put("createMfgFeeBillKey", createMfgFeeBillKey);
        }

        // 归集单合计金额不等于0才生成归集单
        BigDecimal totalAmount2 = saveBill.getBigDecimal("totalamount");
        // Only a zero total is skipped. Negative totals, which can come from the history
        // subtraction, still produce a bill.
        if(totalAmount2.compareTo(BigDecimal.ZERO) !=0) {
            resultList.add(saveBill);
        }
    }
}
