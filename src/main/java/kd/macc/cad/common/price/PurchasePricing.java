/*
 * Runs custom pricing rules that fill a standard-cost price list entity. For each org it resolves
 * cost types and queries enabled cad_calcruleplan rows whose rule is not the manual one. It groups
 * those rows by cost type, rule and plan name, then loads each rule's plugin class by name and
 * calls it. Returned rows go in batches of 10000 to the subclass transform that matches the
 * entity. For every entity except cad_resourcerate, effective prices of that rule whose material
 * was not returned may then be expired. Progress goes through ProgressHelper, and the method
 * returns a map with per-org counts, a total, a failure flag and failure text.
 */
package kd.macc.cad.common.price;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description: 标准成本卷算价目表-采购取价
 */
public abstract class PurchasePricing {

    /**
     * Key naming the query DataSet opened on cad_calcruleplan.
     */
    private final static String algoKey = "kd.macc.cad.common.abs.PurchasePricing";

    /**
     * Rows per transform call: a plugin result of 25000 rows is handed over as batches of 10000,
     * 10000 and 5000.
     */
    private static final Integer batchSize = 10000;

    public static final Log logger = LogFactory.getLog(PurchasePricing.class);

    /**
     * 取价规则执行
     * @param entityName 目标实体名称
     * @param orgList 核算组织ID
     * @param accountList 成本核算体系
     * @param createId 操作人员
     * @param miCostType 用户指定成本类型
     * @return 取价结果统计及执行失败的规则提示（如果存在）
     * @throws ClassNotFoundException 插件反射得到的类不存在
     * @throws InstantiationException new自定义取价插件类对象失败
     * @throws IllegalAccessException build自定义取价插件类对象异常
     */
    public Map<String, Object> executeRulePlugin(String entityName, List<Long> orgList, List<Long> accountList, Long createId, Long miCostType,String appNum,String progressId) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        logger.info("executeRulePlugin param entityName==>{},orgList==>{},accountList==>{},costType == >{}", entityName,orgList,accountList,miCostType);

        Map<String, Object> map = new HashMap<>();

        // Step total passed to each progress refresh. It starts at 2 and grows by one per org and
        // by three per rule that has a plugin, so its final value is only known as the loop
        // advances.
        int total = 2;
        try {
            ProgressHelper.refreshProgress(ResManager.loadKDString("取价开始","PurchasePricing_1","macc-cad-common"), 1, total, false, progressId);
            int count = 0;
            // The same map is handed to every plugin as customParams, so plugins can read and
            // change these keys. existFailedCalcRule stays false unless some plugin call throws.
            map.put("existFailedCalcRule", false);
            StringBuilder failedCalcRuleTips = new StringBuilder();
            for (Long org : orgList) {
                int subCount = 0;
                //按当前核算组织找成本类型（如果多核算体系，求并集），通过成本类型找所有符合条件的取价计划
                DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,"cad_calcruleplan",getFields(entityName),new QFilter[]{getQFilter(entityName,getCostTypes(org,accountList,miCostType))},null);
                // Keeps the ungrouped DataSet so the finally block can close it as well as the
                // grouped one built from it.
                DataSet planDataSet = dataSet;
                // Grouping leaves one row per cost type, rule and plan name, so a rule listed in
                // several entries of one plan runs only once. For example, plan A with entries
                // using rules 5, 5 and 7 yields two plugin calls.
                dataSet = dataSet.groupBy(new String[]{"costtype", "rule", "name"}).finish();
                total++;
                try {
                for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext(); ) {
                    Row row = iterator.next();
                    Long costType = row.getLong("costtype");
                    Long ruleId = row.getLong("rule");
                    row.getString("name");
                    //查规则，拿到插件名称
                    DynamicObject rule = QueryServiceHelper.queryOne("cad_calcrule", "plugin,name", new QFilter[]{new QFilter("id", "=", ruleId)});
                    String pluginStr = rule.getString("plugin");
                    String ruleName = rule.getString("name");
                    // A rule without a plugin class is skipped with a log line and adds no
                    // progress steps.
                    if(CadEmptyUtils.isEmpty(pluginStr)){
                        logger.info("标准成本卷算价目表采购取价，采购取价规则==>{}对应的插件为空，取价退出。",rule.getString("name"));
                        continue;
                    }
                    String s = String.format(ResManager.loadKDString("【%1$s】正在取价","PurchasePricing_2","macc-cad-common"), ruleName);
                    total++;
                    ProgressHelper.refreshProgress(s, 1, total, true, progressId);
                    // Class-loading and instantiation failures are not caught here. They end the
                    // whole run through the declared exceptions, after the finally blocks close
                    // the DataSets and make the last progress call.
                    Class<?> clazz = Class.forName(pluginStr);
                    PurEventPlugin plugin = (PurEventPlugin) clazz.newInstance();
                    List<PricePluginPojo> pricePojoList = null;
                    // A throwing plugin marks the run as failed and appends its message.
                    // pricePojoList stays null, so that rule gets no transform and no expiry, and
                    // the loop moves on to the next rule.
                    try {
                        pricePojoList = plugin.pricingPluginCall(entityName, org, costType, ruleId,appNum,map);
                    } catch (Exception e) {
                        logger.error("采购取价过程发生异常。", e);
                        map.put("existFailedCalcRule", true);
                        failedCalcRuleTips.append(e.getMessage()).append("\n");
                    }
                    logger.info("自定义采购取价共返回数据==>{}条", pricePojoList == null ? 0 : pricePojoList.size());
                    s = String.format(ResManager.loadKDString("【%1$s】正在处理取价结果","PurchasePricing_3","macc-cad-common"), ruleName);
                    total++;
                    ProgressHelper.refreshProgress(s, 1, total, true, progressId);
                    if (pricePojoList != null && !pricePojoList.isEmpty()) {
                        //分批处理
                        List<List<PricePluginPojo>> partition = Lists.partition(pricePojoList, batchSize);
                        for (List<PricePluginPojo> list : partition) {
                            // Dispatch by entity name. Any other name matches no branch, so its
                            // rows are neither saved nor counted.
                            if ("cad_purprices".equals(entityName)) {
                                subCount = subCount + purPriceTransform(costType, ruleId, createId, list);
                            } else if ("cad_outsourceprice".equals(entityName)) {
                                subCount = subCount + outPriceTransform(costType, ruleId, createId, list);
                            } else if ("cad_resourceout".equals(entityName)) {
                                subCount = subCount + outResourcePriceTransform(costType, ruleId, createId, list);
                            } else if ("cad_resourcerate".equals(entityName)) {
                                subCount = subCount + selfResourcePriceTransform(costType, ruleId, createId, list);
                            }
                        }
                        // Expiry runs once per rule on the full list, after all batches, so a
                        // material present in any batch keeps its price row in effect.
                        if(!"cad_resourcerate".equals(entityName)){
                            matNotExistInvalidPrice(entityName, costType, ruleId, createId, pricePojoList, map);
                        }
                    }
                    s = String.format(ResManager.loadKDString("【%1$s】取价完成","PurchasePricing_4","macc-cad-common"), ruleName);
                    total++;
                    ProgressHelper.refreshProgress(s, 1, total, true, progressId);
                }
                } finally {
                    dataSet.close();
                    planDataSet.close();
                }
                // The per-org count is stored under the org ID as text. A repeated org in orgList
                // overwrites its entry, while count adds both passes.
                map.put(String.valueOf(org), subCount);
                count += subCount;
            }
            // Stored as the StringBuilder itself, holding one line per failed plugin call.
            map.put("failedCalcRuleTips", failedCalcRuleTips);
            ProgressHelper.refreshProgress(ResManager.loadKDString("取价结束","PurchasePricing_5","macc-cad-common"), 1, total, true, progressId);
            map.put("count", count);
        } finally {
            // Runs even when an exception escapes, so the progress display always receives a final
            // call.
            ProgressHelper.refreshProgress(ResManager.loadKDString("","PurchasePricing_6","macc-cad-common"), -1, 0, false, progressId);
        }
        return map;
    }

    /**
     * When the rule's invalidprice flag is set, expires price rows of this cost type and rule that
     * are in effect now but whose material the plugin did not return. Example: the plugin returns
     * materials 101 and 102, and effective rows exist for 101 and 103. Only the 103 row gets its
     * expiry and modify time set to the time DateUtils.getPreSeveralEndDay(now, 1) gives.
     */
    private void matNotExistInvalidPrice(String entityName, Long costType, long ruleId, Long createId, List<PricePluginPojo> pricePojoList , Map<String, Object> customParams) {
        DynamicObject rule = QueryServiceHelper.queryOne("cad_calcrule", "invalidprice", new QFilter[]{new QFilter("id", "=", ruleId)});
        if(rule != null && rule.getBoolean("invalidprice")){
            Date now = new Date();

            List<String> materialIds = new ArrayList<>();
            for (PricePluginPojo pricePluginPojo : pricePojoList) {
                // Rows whose material ID CadEmptyUtils treats as empty are left out of the list of
                // materials to keep.
                if(CadEmptyUtils.isEmpty(Long.valueOf(pricePluginPojo.getMaterialId()))){
                    continue;
                }
                materialIds.add(String.valueOf(pricePluginPojo.getMaterialId()));
            }
            QFilter qFilter = new QFilter("costtype", "=", costType);
            qFilter.and("effectdate", "<=", now);
            qFilter.and("expdate", ">", now);
            qFilter.and("pricerule", "=", ruleId);
            DataSet dataSet = QueryServiceHelper.queryDataSet("matNotExistInvalidPrice",entityName, "id,material",
                    new QFilter[]{qFilter}, null);
            DataSet priceDataSet = dataSet;
            // If no material IDs were collected, no filter is applied and every effective row of
            // this rule is expired.
            if(!CadEmptyUtils.isEmpty(materialIds)){
                dataSet = dataSet.filter("material not in ("+ String.join(",", materialIds)+")");
            }
            List<Long> idList = new ArrayList<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                if(!CadEmptyUtils.isEmpty(id)){
                    idList.add(id);
                }
            }
            dataSet.close();
            // filter returns a new DataSet, so the unfiltered one needs its own close. Without the
            // filter, both variables point to one DataSet, which is closed once.
            if (priceDataSet != dataSet) {
                priceDataSet.close();
            }
            logger.info("需要失效的物料个数：{}",idList.size());
            if (CadEmptyUtils.isEmpty(idList)) {
                return;
            }
            // Updates go in chunks of 10000 IDs to bound the IN list of each statement.
            List<List<Long>> ids = Lists.partition(idList, 10000);
            for (List<Long> idList1 : ids) {
                StringJoiner idFilter = new StringJoiner(",", "(", ")");
                for (Long id : idList1) {
                    idFilter.add(id.toString());
                }
                // Records the full number of rows to expire, not the chunk size, in the map the
                // caller returns. Each chunk writes the same value.
                customParams.put("updateCount",idList.size());
                String now1 = DateUtils.formatDate(DateUtils.getPreSeveralEndDay(now, 1), "yyyy-MM-dd HH:mm:ss");
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
                // Direct SQL on the entity's table alias, run on getDBRoute(), that sets expiry
                // time, modify time and modifier. It does not go through the entity save path that
                // invalidBill uses.
                DB.update(getDBRoute(),"update "+entityType.getAlias()+" set fexpdate="+"'"+now1+"'"+",fmodifytime="+"'"+now1+"'"+",fmodifierid="+createId+" where fid in "+idFilter.toString());
            }
        }
    }

    /**
     * Each transform receives one batch for a cost type and rule, with the operator ID as enterId,
     * and returns a count that is added to the org's total.
     */
    protected abstract int purPriceTransform(Long costType, long ruleId, Long enterId, List<PricePluginPojo> pricePojoList);

    protected abstract int outPriceTransform(Long costType, long ruleId, Long enterId, List<PricePluginPojo> pricePojoList);
    protected abstract int outResourcePriceTransform(Long costType, long ruleId, Long enterId, List<PricePluginPojo> pricePojoList);
    protected abstract int selfResourcePriceTransform(Long costType, long ruleId, Long enterId, List<PricePluginPojo> pricePojoList);


    /**
     * Helper for subclasses: sets expdate on every given object to the start of the day of now and
     * saves them all in one SaveServiceHelper.update call. An empty list is only logged.
     */
    protected void invalidBill(Date now, List<DynamicObject> invalidList, String name) {
        logger.info("自定义采购取价失效单据条数==>{},实体编号==>{}", invalidList.size(), name);
        Date expDate = DateUtils.getDayStartTime(now);
        if (!invalidList.isEmpty()) {
            for (DynamicObject invalid : invalidList) {
                invalid.set("expdate", expDate);
            }
            SaveServiceHelper.update(invalidList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * A user-chosen cost type skips the lookup. Otherwise it reads cost types enabled for the org:
     * bizstatus 1, effective now, and limited to the given accounts unless that list is empty. It
     * then keeps the entry cost types of cad_costtype rows with type 0 and entry attribute 1. The
     * set merges duplicates across accounts, and an org with no match yields an empty set.
     */
    private Set<Long> getCostTypes(Long org,List<Long> accountList,Long costType){
        Set<Long> costTypes = new HashSet<>();
        if(!CadEmptyUtils.isEmpty(costType)){
            costTypes.add(costType);
            return costTypes;
        }
        QFilter qFilter = new QFilter("calorg", "=", org);
        if(!accountList.isEmpty()){
            qFilter.and("costaccount", "in", accountList);
        }
        Date now = new Date();
        qFilter.and("effectdate", "<=", now);
        qFilter.and("invaliddate", ">", now);
        qFilter.and("bizstatus", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype", new QFilter[]{qFilter});
        if(!collection.isEmpty()){
            Set<Long> costTypeSrc = collection.stream().map(c -> c.getLong("costtype")).collect(Collectors.toSet());
            qFilter = new QFilter("id", "in", costTypeSrc);
            qFilter.and("type", "=", "0");
            qFilter.and("costtypeentry.costtypeattr", "=", "1");
            collection = QueryServiceHelper.query("cad_costtype", "costtypeentry.costtype.name as name,costtypeentry.costtype as costtype", new QFilter[]{qFilter});
            for (DynamicObject c : collection) {
                logger.info("标准成本卷算价目表采购取价,当前核算组织==>{},获取到对应的成本类型为==>{}",org,c.getString("name"));
                costTypes.add(c.getLong("costtype"));
            }
        }
        return costTypes;
    }

    /**
     * Excludes each entity's manual rule, and for cad_resourcerate also the plan resource-rate
     * rule. Any entity other than the three named ones is filtered on the outsource-price entry,
     * matching getFields.
     */
    private QFilter getQFilter(String entityName, Set<Long> costTypes) {
        QFilter qFilter = new QFilter("costtype", "in", costTypes);
        qFilter.and("enable", "=", true);
        if ("cad_purprices".equals(entityName)) {
            qFilter.and("purpricesentry.purrule", "!=", PriceRuleConstants.PUR_MANUALLY_ID);
        } else if ("cad_resourceout".equals(entityName)) {
            qFilter.and("outresourceentry.outresrule", "!=", PriceRuleConstants.OUTRES_MANUALLY_ID);
        } else if ("cad_resourcerate".equals(entityName)) {
            qFilter.and("selfresourceentry.seresrule", "!=", PriceRuleConstants.SELFRES_MANUALLY_ID);
            qFilter.and("selfresourceentry.seresrule", "!=", PriceRuleConstants.SELFRES_PLANRESOURCERATE_ID);
        } else {
            qFilter.and("outpriceentry.outprirule", "!=", PriceRuleConstants.OUTPRI_MANUALLY_ID);
        }
        return qFilter;
    }

    /**
     * Aliasing each entity's rule field as rule lets the main loop read row.getLong("rule") the
     * same way for every entity. These branches must stay in step with getQFilter.
     */
    private String getFields(String entityName){
        StringBuilder fields = new StringBuilder().append("id,name,number,costtype,");
        if ("cad_purprices".equals(entityName)) {
            fields.append("purpricesentry.purrule as rule");
        } else if ("cad_resourceout".equals(entityName)) {
            fields.append("outresourceentry.outresrule as rule");
        } else if ("cad_resourcerate".equals(entityName)) {
            fields.append("selfresourceentry.seresrule as rule");
        } else {
            fields.append("outpriceentry.outprirule as rule");
        }
        return fields.toString();
    }

    /**
     * Route for the direct SQL expiry update. Subclasses may override it.
     */
    protected DBRoute getDBRoute() {
        return DBRoute.of("cal");
    }
}
