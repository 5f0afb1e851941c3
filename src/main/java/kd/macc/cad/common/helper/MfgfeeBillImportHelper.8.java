package kd.macc.cad.common.helper;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.dto.MfgFeeReportConfig;
import kd.macc.cad.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Builds manufacturing fee bills from ledger voucher rows using an import scheme. paramMap serves
 * as a shared per-run cache of periods, currencies, rates and cost-center modes.
 */
public class MfgfeeBillImportHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);
    private static void fillAllocMold(DynamicObject mfgFeeBill, Map<String, Object> paramMap, DynamicObject mfgFeeImpSchRow) {
        // An allocation mode already on the bill is kept.
        if(!StringUtils.isEmpty(mfgFeeBill.getString("allocmold"))){
            return;
        }

        Long costCenterId = mfgFeeBill.getLong("costcenter");
        // A bill without a cost center defaults to "A".
        if(CadEmptyUtils.isEmpty(costCenterId)){
            mfgFeeBill.set("allocmold", "A");
            return;
        }
        Map<Long, String> costCenterDutyMap = (Map<Long, String>) paramMap.get("costCenterDutyMap");
        if(CadEmptyUtils.isEmpty(costCenterDutyMap)){
            costCenterDutyMap = new HashMap<>();
            paramMap.put("costCenterDutyMap", costCenterDutyMap);
        }
        String allocMold = costCenterDutyMap.get(costCenterId);
        if(!StringUtils.isEmpty(allocMold)){
            mfgFeeBill.set("allocmold", allocMold);
            // The product group is not cached, so a cached "C" still has to copy it from the
            // scheme row.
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
        // Org duty number "4" maps to "C" with product group, "5" maps to "B", and anything else
        // maps to "A". The result is cached per cost center in paramMap so each center is queried
        // once.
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

    private static void setProductGroup(DynamicObject mfgFeeBill, DynamicObject mfgFeeImpSchRow) {
        if(mfgFeeBill == null || mfgFeeImpSchRow == null){
            return;
        }
        DynamicObject productGroup = mfgFeeImpSchRow.getDynamicObject("productgroup");
        if(productGroup != null){
            mfgFeeBill.set("productgroup", productGroup.getLong("id"));
        }
    }

    private static DynamicObject setEntityValue(DynamicObject mfgFeeBill, List<DynamicObject> vouchers,
                                                DynamicObject mfgFeeImpSch, Map<String, Object> paramMap){
//        费用资源--订单层面（取一条记录即可）
        DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
        // Only the first scheme entry row is used, so the scheme needs at least one.
        DynamicObject mfgFeeImpSchRow = entreaties.get(0);
        return setFillEntity(mfgFeeBill, mfgFeeImpSch, paramMap, vouchers, mfgFeeImpSchRow);
    }

    private static List<String> getAmountTypeList(DynamicObject mfgFeeImpSchRow) {
        String amountTypes = mfgFeeImpSchRow.getString("amount");
        // Empty pieces are dropped, so "a,,b" yields two types.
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
     * vouchers must hold at least one row; bill-level source fields come from the first one.
     * Period, book date and currency are read from paramMap, keyed by the cost account id.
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
        if(centerManuMap != null && centerManuMap.get(mfgFeeBill.getLong("costcenter")) != null){
            long manuOrgId = centerManuMap.get(mfgFeeBill.getLong("costcenter"));
            // A mismatch between the cost center's manufacturing org and the scheme's returns
            // null, and no bill is produced for these vouchers.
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
            // Without a cost-center mapping, the scheme's manufacturing org is used as is.
            mfgFeeBill.set("manuorg", mfgFeeImpSch.get("manuorg"));
        }
        Object periodId = paramMap.get(mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
        mfgFeeBill.set("period", periodId);
        mfgFeeBill.set("bookdate", paramMap.get("period@" + periodId));

        mfgFeeBill.set("currency", paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id")));
        //设置金额精度
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                new QFilter[]{
                        new QFilter("id", "=", paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id")))
                });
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
        for (DynamicObject voucher : vouchers) {
            List<String> amountTypeList = getAmountTypeList(mfgFeeImpSchRow);
            BigDecimal amountValue = getVoucherDcAmount(voucher, amountTypeList);
            if(dynamicObject != null){
                // Rounding to the currency precision happens before conversion, so a converted
                // amount ends up at scale 10, not at the currency precision.
                amountValue = amountValue.setScale(dynamicObject.getInt("amtprecision"), RoundingMode.HALF_UP);
            }
            long accBookCurreyId = mfgFeeImpSch.getLong("accountbook.basecurrency.id");
            // The currency must be stored in paramMap as a Long for this cast and unboxing.
            long curreyId = (long)paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
            long rateTableId = mfgFeeImpSch.getLong("accountbook.exratetable.id");
            Date bookDate = voucher.getDate("bookeddate");
            if(curreyId != accBookCurreyId){
                // The cache key joins from-currency, to-currency, rate table and the booked date's
                // toString, so each distinct day is fetched once per paramMap.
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
                    // When quoteType is true the rate is divided into the amount, otherwise it is
                    // multiplied. For example, 100 at rate 8 gives 12.5000000000 or
                    // 800.0000000000.
                    if(quoteType){
                        amountValue = amountValue.divide(rate, 10, RoundingMode.HALF_UP);
                    }else {
                        amountValue = amountValue.multiply(rate).setScale(10, RoundingMode.HALF_UP);
                    }
                }else {
                    logger.info("总账引入数据,调用接口获取汇率为空,接口key==>{},汇率==>{}",
                            rateKey, exchangeRateByRules);
                    // A missing or zero rate turns the amount into 0.00 rather than leaving it
                    // unconverted.
                    amountValue = new BigDecimal("0.00");
                }
            }
            mfgFeeBill.set("totalamount", amountValue);
        }
        return mfgFeeBill;
    }

    public static BigDecimal getVoucherDcAmount(DynamicObject voucher, List<String> amountTypeList) {
        BigDecimal amountValue = BigDecimal.ZERO;
        String dc = voucher.getString("dc");
        // The list size decides the formula; with two entries the types themselves are not
        // checked. Any dc other than "1" or "-1", or an unrecognised single type, yields zero. For
        // example, single debit type, dc "-1", debitlocal 100 gives -100; two types, dc "1", debit
        // 100, credit 30 gives 70.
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

    private static Map<String, List<String>> getFlexFieldMap() {
        // This is the default set of value-source entities.
        return getFlexFieldMap(new String[]{"bos_costcenter", "er_expenseitemedit", "mpdm_workcentre", "bos_org", "bos_adminorg"});
    }

    public static Map<String, List<String>> getFlexFieldMap(String[] entityArr) {
        Map<String, List<String>> map = new HashMap<>();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_asstacttype",
                "number, flexfield, valuesource.number AS valuesourceNum",
                new QFilter[]{
                        new QFilter("valuesource.number", "in", entityArr),
                });
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Flex fields are grouped by the value-source entity number; several assist types may
            // share one entity.
            map.computeIfAbsent(dynamicObject.getString("valuesourceNum"), r -> new ArrayList<>())
                    .add(dynamicObject.getString("flexfield"));
        }
        return map;
    }

    private static Map<String, List<DynamicObject>> getVoucher(DynamicObject mfgFeeImpSch,
                                      Map<String, Object> paramMap,
                                      Map<String, List<DynamicObject>> srcBillMap) {
//        费用资源--订单层面（取一条记录即可）
        DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
        // Only the first entry row supplies the amount types.
        DynamicObject mfgFeeImpSchRow = entreaties.get(0);
        Long currPeriod = (Long)paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));;
        Long accountBookOrg = mfgFeeImpSch.getDynamicObject("accountbook").getLong("org.id");
        String booksType = paramMap.get("accountBookType@" + mfgFeeImpSch.getString("accountbook.bookstype.id")).toString();
        List<DynamicObject> srcBillList = new ArrayList<>();
        DynamicObjectCollection collection = mfgFeeImpSch.getDynamicObjectCollection("accountviews");
        Set<Long> accountViewsId = new HashSet<>();
        for (DynamicObject dynamicObject : collection) {
            Long accountViewId = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
            accountViewsId.add(accountViewId);
        }
        // The selected account views are first mapped to the current period and then expanded to
        // their leaf accounts, because source rows are keyed by leaf account.
        Set<Long> transAccountViewIds = tranAccountViewIds(accountViewsId, currPeriod);
        Set<Long> leafAccountIds = AccountViewHelper.getLeafAccountViewByIds(Sets.newHashSet(transAccountViewIds));
        for(Long accountViewId : leafAccountIds){
            // Source rows are looked up by "accountViewId@period@booksType@accountBookOrg"; leaves
            // with no rows contribute nothing.
            List<DynamicObject> list = srcBillMap.get(accountViewId + "@"
                    + currPeriod + "@"
                    + booksType + "@"
                    + accountBookOrg);
            if(!CadEmptyUtils.isEmpty(list)){
                srcBillList.addAll(list);
            }
        }
        if(srcBillList.isEmpty()){
            // No matching source rows for any leaf account yields null rather than an empty map.
            return null;
        }
        List<String> amountTypeList = getAmountTypeList(mfgFeeImpSchRow);
        Map<String, List<DynamicObject>> voucherMap = new HashMap<>(16);
        // Zero-amount rows are skipped before the dimension filter, so they never reach
        // voucherMap.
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

    private static void filterAssgrp(DynamicObject voucher, Map<String, List<DynamicObject>> voucherMap, DynamicObject mfgFeeImpSch) {
        String assgrpValue = voucher.getString("assgrpValue");
        LinkedHashMap<String, Object> vAssgrpValueMap =  new LinkedHashMap<>();
        if(!StringUtils.isEmpty(assgrpValue)){
            vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
        }

        boolean isAll = false;
        String assgrp = mfgFeeImpSch.getString("assgrp");
        if(StringUtils.isEmpty(assgrp)){
            isAll = true;
        } else {
            Map<String, List<String>> srcAssgrpMap = SerializationUtils.fromJsonString(assgrp, Map.class);
            if(CadEmptyUtils.isEmpty(srcAssgrpMap)){
                isAll = true;
            }
        }
        // Every voucher is accepted when the scheme has no dimension setting or it deserialises to
        // an empty map.
        if (isAll){// 全部匹配
            // Accepted rows are grouped by their "id", so rows sharing an id end up in one list.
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

    public static boolean isFilterAssgrp(LinkedHashMap<String, Object> vAssgrpValueMap, Map<String, List<String>> assgrpMap, Map<String, String> assgrpConditionMap) {
        // A voucher with no dimension values is always filtered out once any dimension condition
        // exists.
        if(CadEmptyUtils.isEmpty(vAssgrpValueMap)) {
            return true;
        }
        // Only dimensions the voucher carries are checked. A dimension that is configured but
        // absent from the voucher cannot cause filtering, and unknown condition strings neither
        // filter nor pass explicitly.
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
            // A blank condition is treated the same as "in".
            if(StringUtils.isBlank(condition) || "in".equals(condition)) {
                if (!list.contains(voucherValue)) {
                    return true;
                }
            } else if ("not in".equals(condition)) {
                if (list.contains(voucherValue)) {
                    return true;
                }
            } else if ("=".equals(condition)) {
                // Passes only when exactly one value is configured and it equals the voucher's
                // value; with two or more configured values the voucher is always filtered out.
                if(!(list.size() <= 1 && list.get(0).equals(voucherValue))){
                    return true;
                }
            } else if("!=".equals(condition)) {
                // Filters only when exactly one value is configured and it matches; with several
                // configured values "!=" never filters.
                if (list.size() == 1 && list.get(0).equals(voucherValue)) {
                    return true;
                }
            }
        }
        return false;
    }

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

    private static void addToConfig(DynamicObjectCollection collection,
                                    Map<String, Object> paramMap,
                                    MfgFeeImportReport report) {
        // A null collection adds nothing to the report.
        if(collection != null){
            // A HashSet collapses configs that are equal by MfgFeeReportConfig's equals and
            // hashCode.
            Set<MfgFeeReportConfig> configList = new HashSet<>(collection.size());
            for (DynamicObject dynamicObject : collection) {
                MfgFeeReportConfig config = new MfgFeeReportConfig();
                config.setAccountOrgId(dynamicObject.getLong("costaccount"));
                Object period = paramMap.get(dynamicObject.getString("costaccount"));
                if(period != null){
                    // The period is parsed from its string form, so it may be stored as any
                    // numeric type.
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
