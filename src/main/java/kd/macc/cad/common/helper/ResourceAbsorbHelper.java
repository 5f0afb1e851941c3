/*
 * Gathers and prepares data for resource consumption collection. It fills a ResourceAbsorbParam
 * with the cost accounts, currencies and current periods of an accounting org, and looks up the
 * cost type an org uses. It loads self-made resource rates and outsourced quotes into a keyed map,
 * and getResourceByPriceRule searches that map in a fixed order with a date check, so both methods
 * must build keys the same way. It also deletes source bills and their sca_resourceabsorb bills,
 * or writes negated reversal copies where vouchers exist, and finds source bills that have no
 * absorb bill yet.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.ResourceAbsorbParam;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.UUIDUtils;

/**
 * All methods are static, and the class keeps no state except the logger.
 */
public class ResourceAbsorbHelper {

    private static final Log logger = LogFactory.getLog(ResourceAbsorbHelper.class);

    /*
    设置核算组织下的成本账簿、币别及当前期间
     */
    public static void buildCostAndPeriod(Long acctOrgId,
                                          ResourceAbsorbParam resourceSbsParam) {

        // The org is set on the parameter object before any lookup, so it is recorded even when no
        // cost accounts are found.
        resourceSbsParam.setAccountOrg(acctOrgId);

        Set<Long> costAccountIds = new HashSet<>();
        String selectFields = "entryentity.costaccount.id as id," +
                "entryentity.calpolicy.currency as currency," +
                "entryentity.calpolicy.currency.amtprecision as amtprecision," +
                "entryentity.calpolicy.currency.priceprecision as priceprecision";
        // Each returned row carries the aliased fields id, currency, amtprecision and
        // priceprecision, which the loop below reads by those aliases.
        DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(acctOrgId, true, selectFields, "sca");
        for (DynamicObject costAccount : costAccounts) {
            costAccountIds.add(costAccount.getLong("id"));
            resourceSbsParam.getCostActCurrMap().put(costAccount.getLong("id"), costAccount.getLong("currency"));
            // Keyed by currency, so when several cost accounts share a currency, the row read last
            // replaces the earlier ones; any of them gives the same currency precision fields.
            resourceSbsParam.getCurreyMap().put(costAccount.getLong("currency"), costAccount);
        }
        resourceSbsParam.setCostAccountSet(costAccountIds);

        QFilter orgQF = new QFilter("org", QCP.equals, acctOrgId);
        // Restricts the system control query to the cost accounts just collected, so the period
        // maps only hold accounts known to the cost account maps.
        QFilter costAccountQF = new QFilter("entry.costaccount", QCP.in, costAccountIds);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity",
                "id," +
                        "entry.costaccount as costaccount," +
                        "entry.currentperiod AS currentperiod," +
                        "entry.currentperiod.begindate as begindate", new QFilter[]{orgQF, costAccountQF});

        // Each row maps its cost account to its current period, and that period to its begin date;
        // a period shared by several accounts is stored once.
        for (DynamicObject re : res) {
            resourceSbsParam.getCostAccountPeriodMap().put(re.getLong("costaccount"), re.getLong("currentperiod"));
            resourceSbsParam.getPeriodTimeMap().put(re.getLong("currentperiod"), re.getDate("begindate"));
        }
    }

    /**
     * Returns the id and name of a cost type of type "0" assigned to the org, limited to status
     * "1" and to records whose validity window contains the current time.
     */
    public static DynamicObject getCostTypeByOrg(long org, long manuOrg) {

        QFilter filter = new QFilter("costtype.type", QCP.equals, "0");
        boolean enableFactory = OrgHelper.isOrgEnableMultiFactory(org);
        if (enableFactory) {
            // 启用多工厂
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrg, true);
            Long invOrg;
            // Example: an empty list gives 0, a list holding manuOrg gives manuOrg, and a list [A,
            // B] without it gives A.
            if (CadEmptyUtils.isEmpty(allToOrg)) {
                // 无对应库存组织
                invOrg = 0L;
            } else if (allToOrg.contains(manuOrg)) {
                // 包含就用生产组织
                invOrg = manuOrg;
            } else {
                // 否则取第一个库存组织
                invOrg = allToOrg.get(0);
            }
            filter.and("storageorgunit", QCP.equals, invOrg);
        } else {
            // 未启用多工厂
            filter.and("calorg", QCP.equals, org);
        }

        filter.and("costtype", QCP.not_equals, 0L);
        filter.and("bizstatus",QCP.equals,"1");
        // Together with the next line this forms a half-open window: effectdate <= now <
        // invaliddate.
        filter.and("effectdate", QCP.less_equals, new Date());
        filter.and("invaliddate", QCP.large_than, new Date());

        DynamicObject costTypeObj = QueryServiceHelper.queryOne("cal_bd_costtypeorg",
                "costtype.id as costType," +
                        "costtype.name as name",
                new QFilter[]{filter});
        return costTypeObj;
    }

    /**
     * 查询自制定额与外协报价，并按成本类型、资源、工作中心/工序分组
     *
     * @param costTypes    所有可用成本类型
     * @param resources    查询出来的所有成本类型对应的资源
     * @param timeFilter   时间过滤
     * @return 取到对应资源数据 进行循环取值 从上到下 直到命中结束
     */
    public static Map<String, List<DynamicObject>> getResourceMap(Set<Long> costTypes, Set<Long> resources, QFilter timeFilter) {
        // 查询自制资源 工作中心/自制资源分组
        // 成本类型+资源+工作中心
        // 查询外协资源  工序/资源分组
        // 成本类型+资源+工艺路线+工序序列+工序号
        Map<String, List<DynamicObject>> resourceMap = new HashMap<>(16);
        // This single filter is reused for both loads below; the route condition is added only
        // after the first load has run.
        QFilter filter = new QFilter("costtype", QCP.in, costTypes);
        if (timeFilter != null) {
            filter.and(timeFilter);
        }
        // Only bills with status "C" are taken as usable rates.
        filter.and("billstatus", QCP.equals, "C");
        filter.and("resource", QCP.in, resources);
        logger.info("资源耗用量归集_资源ID集合==>{},成本类型==>{}", resources, costTypes);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_resourcerate",
                "billno," +
                        "workcenter," +
                        "resource," +
                        "pricerule," +
                        "costtype," +
                        "calcbasis," +
                        "element," +
                        "subelement," +
                        "resourceunit," +
                        "qty," +
                        "amount," +
                        "effectdate," +
                        "expdate," +
                        "entryentity.attaelement," +
                        "entryentity.attasubelement," +
                        "entryentity.attaqty," +
                        "entryentity.attaamt", new QFilter[]{filter});
        // Rates are grouped per key in load order; filterByTime later returns the first list entry
        // whose date window fits, so that order decides between overlapping rates.
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Example: cost type 10, resource 20, work center 30 gives "zz@10@20@30"; a rate read
            // with work center id 0 is what the second lookup in getResourceByPriceRule asks for.
            String key = "zz" + "@" + dynamicObject.getLong("costtype.id") + "@" +
                    dynamicObject.getLong("resource.id") + "@" + dynamicObject.getLong("workcenter.id");
            logger.info("资源耗用量归集_获取自制资源对应key为==>{}", key);
            resourceMap.computeIfAbsent(key, s -> new ArrayList<>()).add(dynamicObject);
        }

        // Appended after the self-made load, so only the outsourced quotes must have a route id
        // greater than 0.
        filter.and(new QFilter("pdmrouteid", QCP.large_than, 0L));


        DynamicObject[] objects = BusinessDataServiceHelper.load("cad_resourceout",
                "material," +
                        "auxpty," +
                        "pdmrouteid," +
                        "processseq," +
                        "operationno," +
                        "resource," +
                        "pricerule," +
                        "costtype," +
                        "calcbasis," +
                        "element," +
                        "subelement," +
                        "resourceunit," +
                        "qty," +
                        "amount," +
                        "effectdate," +
                        "expdate," +
                        "entryentity.attaelement," +
                        "entryentity.attasubelement," +
                        "entryentity.attaqty," +
                        "entryentity.attaamt", new QFilter[]{filter});
        for (DynamicObject resourceOut : objects) {
            // Example: cost type 10, resource 20, route 40, sequence "1", operation "10" gives
            // "wx@10@20@40@1@10", the same form getResourceByPriceRule builds from a source bill.
            String key = "wx" + "@" + resourceOut.getLong("costtype.id") + "@" + resourceOut.getLong("resource.id") + "@" +
                    resourceOut.getLong("pdmrouteid") + "@" +
                    resourceOut.getString("processseq") + "@" + resourceOut.getString("operationno");
            logger.info("资源耗用量归集_获取外协资源对应key为==>{}", key);
            resourceMap.computeIfAbsent(key, s -> new ArrayList<>()).add(resourceOut);
        }
        return resourceMap;
    }


    /*
     * 删除未产生凭证的源单与相关资源耗用量归集单，
     * 如果已有凭证，则对源单及对应的资源耗用量归集单生成冲销单据；
     * 非sca应用直接删除源单
     */
    public static Set<Long> delOrRevertEntity(Set<Long> allSourceIds, String sourceEntity,String appNum,Set<String> revertHeadFields, Set<String> revertBodyFields){
        // Collects the source ids that get deleted; reversed ids are left out, so callers can tell
        // the two outcomes apart.
        Set<Long> deletedIds = new HashSet<>(16);
        if (CadEmptyUtils.isEmpty(allSourceIds)) {
            return deletedIds;
        }
        // Only the "sca" app checks for vouchers; any other app deletes the source bills and
        // touches no absorb bills.
        if ("sca".equals(appNum)) {
            // Ids are handled in batches of at most 20000, and each batch is reversed and deleted
            // in full before the next starts.
            List<List<Long>> partitions = Lists.partition(new ArrayList<>(allSourceIds), 20000);
            for (List<Long> existSourceIds : partitions) {
                //源单是否已生成凭证
                DynamicObjectCollection voucheredResourceAbsorbs = getVoucheredResourceAbsorb(existSourceIds);
                //已有凭证
                Set<Long> needRevertAbsorbs = new HashSet<>();
                Set<Long> needRevertEntities = new HashSet<>();
                // Absorb ids and their source ids are gathered together, so the source bills and
                // absorb bills of one batch are reversed as a group.
                for (DynamicObject voucheredResourceAbsorb : voucheredResourceAbsorbs) {
                    needRevertAbsorbs.add(voucheredResourceAbsorb.getLong("id"));
                    needRevertEntities.add(voucheredResourceAbsorb.getLong("sourcebill"));
                }
                //需要生成冲销的数据
                CloneUtils cloneUtils = new CloneUtils(Boolean.TRUE, Boolean.TRUE);
                // Maps each original source id to the id of its reversal copy; the absorb
                // reversals below use it to point at the reversal instead of the original.
                Map<Long, Long> idCxIdMap = new HashMap<>(needRevertEntities.size());
                // One random code is shared by every renamed and reversal bill number in this
                // batch.
                String randomCode = UUIDUtils.getUUIDN(4);
                if (!needRevertEntities.isEmpty()) {
                    // The originals are renamed with the code plus "pz", marked voucher type "1"
                    // and saved before cloning, so each clone starts from the renamed number.
                    DynamicObject[] revertEntities = BusinessDataServiceHelper.load(needRevertEntities.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType(sourceEntity));
                    for (DynamicObject revertRecord : revertEntities) {
                        revertRecord.set("billno", revertRecord.getString("billno").concat(randomCode).concat("pz"));
                        revertRecord.set("vouchertype", "1");
                    }
                    SaveServiceHelper.save(revertEntities);
                    List<DynamicObject> revertResults = new ArrayList<>(revertEntities.length);
                    for (DynamicObject revertEntity : revertEntities) {
                        long oldId = revertEntity.getLong("id");
                        // Example: bill number "ZY001" with code "ab12" becomes "ZY001ab12pz" on
                        // the original, and the clone becomes "ZY001ab12pzab12cx".
                        DynamicObject entity = (DynamicObject) cloneUtils.clone(revertEntity);
                        // A fresh id makes the clone save as a new record rather than overwrite
                        // the original.
                        long cxId = ID.genLongId();
                        entity.set("id", cxId);
                        idCxIdMap.put(oldId, cxId);
                        entity.set("billno", entity.getString("billno").concat(randomCode).concat("cx"));
                        entity.set("createtime", TimeServiceHelper.now());
                        entity.set("creator", RequestContext.get().getCurrUserId());
                        entity.set("modifytime", TimeServiceHelper.now());
                        entity.set("modifier", RequestContext.get().getCurrUserId());
                        entity.set("auditor", RequestContext.get().getCurrUserId());
                        entity.set("auditdate", TimeServiceHelper.now());
                        // Voucher type "-1" marks the copy as the reversal, next to the original's
                        // "1".
                        entity.set("vouchertype", "-1");
                        for (String revertHeadField : revertHeadFields) {
                            // Every listed head field is negated as it stands, so the reversal
                            // totals cancel the original.
                            entity.set(revertHeadField, entity.getBigDecimal(revertHeadField).negate());
                        }
                        DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
                        for (DynamicObject dynamicObject : entryentity) {
                            for (String revertBodyField : revertBodyFields) {
                                BigDecimal current = dynamicObject.getBigDecimal(revertBodyField);
                                // Body values equal to zero are left as they are; only non-zero
                                // values are negated.
                                if (current.compareTo(BigDecimal.ZERO) != 0) {
                                    dynamicObject.set(revertBodyField, dynamicObject.getBigDecimal(revertBodyField).negate());
                                }
                            }
                        }
                        revertResults.add(entity);
                    }
                    //保存冲销源单
                    SaveServiceHelper.save(revertResults.toArray(new DynamicObject[0]));
                }
                //更新已有凭证的资源耗用量归集单
                if (!needRevertAbsorbs.isEmpty()) {
                    // These absorb bills belong to the source bills just reversed, so their source
                    // ids are keys of idCxIdMap.
                    DynamicObject[] resourceAbsorbs = BusinessDataServiceHelper.load(needRevertAbsorbs.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("sca_resourceabsorb"));
                    for (DynamicObject resourceAbsorb : resourceAbsorbs) {
                        // Example: "RA001" with code "ab12" becomes "RA001ab12pz", and its
                        // reversal copy below becomes "RA001ab12pzcx".
                        resourceAbsorb.set("billno", resourceAbsorb.getString("billno").concat(randomCode).concat("pz"));
                    }
                    //保存更新后的单号
                    SaveServiceHelper.save(resourceAbsorbs);
                    List<DynamicObject> revertAbsorbs = new ArrayList<>(resourceAbsorbs.length);
                    for (DynamicObject resourceAbsorb : resourceAbsorbs) {
                        DynamicObject clone = (DynamicObject) cloneUtils.clone(resourceAbsorb);
                        clone.set("billno", clone.getString("billno").concat("cx"));
                        clone.set("createtime", TimeServiceHelper.now());
                        clone.set("creator", RequestContext.get().getCurrUserId());
                        clone.set("modifytime", TimeServiceHelper.now());
                        long oldId = clone.getLong("sourcebill");
                        // The reversal absorb bill is linked to the reversal source bill, while
                        // the original stays linked to the original.
                        clone.set("sourcebill", idCxIdMap.get(oldId));
                        clone.set("modifier", RequestContext.get().getCurrUserId());
                        clone.set("auditor", RequestContext.get().getCurrUserId());
                        clone.set("auditdate", TimeServiceHelper.now());
                        // A single space is the value getVoucheredResourceAbsorb treats as "no
                        // voucher", so the reversal counts as not yet vouchered.
                        clone.set("vouchernum", " ");
                        DynamicObjectCollection entryEntity = clone.getDynamicObjectCollection("entryentity");
                        for (DynamicObject dynamicObject : entryEntity) {
                            // Both amount and quantity are negated on every entry, with no zero
                            // check, unlike the source bill body fields.
                            BigDecimal amount = dynamicObject.getBigDecimal("amount");
                            BigDecimal qty = dynamicObject.getBigDecimal("qty");
                            dynamicObject.set("amount", amount.negate());
                            dynamicObject.set("qty", qty.negate());
                        }
                        revertAbsorbs.add(clone);
                    }
                    //保存冲销的资源耗用量归集单
                    SaveServiceHelper.save(revertAbsorbs.toArray(new DynamicObject[0]));
                }
                // Source ids of the batch with no vouchered absorb bill are deleted outright,
                // absorb bills first and then the source bills.
                Sets.SetView<Long> difference = Sets.difference(new HashSet<>(existSourceIds), needRevertEntities);
                if (!difference.isEmpty()) {
                    deletedIds.addAll(difference);
                    delResourceAbsorb(difference);
                    delSourceEntity(difference, sourceEntity);
                }
            }
        }else {
            // Every id counts as deleted here, since no voucher check is made for other apps.
            deletedIds.addAll(allSourceIds);
            List<List<Long>> partitions = Lists.partition(new ArrayList<>(allSourceIds), 20000);
            for (List<Long> existSourceIds : partitions) {
                delSourceEntity(existSourceIds, sourceEntity);
            }
        }

        return deletedIds;
    }

    private static DynamicObjectCollection  getVoucheredResourceAbsorb(List<Long> existSourceIds){
        // Two queries: the first finds absorb bills that carry a voucher number, the second
        // returns all absorb bills of their source bills.
        if (!CadEmptyUtils.isEmpty(existSourceIds)) {
            QFilter filter = new QFilter("sourcebill", QCP.in, existSourceIds);
            // A voucher number of a single space means none; the reversal copies are saved with
            // that value.
            filter.and("vouchernum",QCP.not_equals," ");
            DynamicObjectCollection voucheredResourceAbsorbs = QueryServiceHelper.query("sca_resourceabsorb", "id,sourcebill", new QFilter[]{filter});
            Set<Long> sourceBillIds = new HashSet<>(voucheredResourceAbsorbs.size());
            for (DynamicObject voucheredResourceAbsorb : voucheredResourceAbsorbs) {
                long sourceBillId = voucheredResourceAbsorb.getLong("sourcebill");
                // Zero or empty source ids are skipped, so bills without a source bill are not
                // pulled in.
                if (!CadEmptyUtils.isEmpty(Long.valueOf(sourceBillId))) {
                    sourceBillIds.add(sourceBillId);
                }
            }
            if (!sourceBillIds.isEmpty()) {
                QFilter sourceBillQf = new QFilter("sourcebill", QCP.in, sourceBillIds);
                return QueryServiceHelper.query("sca_resourceabsorb", "id,sourcebill", new QFilter[]{sourceBillQf});
            }
        }
        // An empty collection is returned both for empty input and when nothing is vouchered, so
        // callers can always iterate the result.
        return new DynamicObjectCollection();
    }

    //删除资源耗用量归集
    private static void  delResourceAbsorb(Set<Long> resourceUseIds){
        // Matches on sourcebill, so the ids passed in are source bill ids, and every absorb bill
        // of those sources is deleted.
        QFilter filter = new QFilter("sourcebill", QCP.in, resourceUseIds);
        DeleteServiceHelper.delete("sca_resourceabsorb", new QFilter[]{filter});
    }

    //删除源单
    private static void  delSourceEntity(Collection<Long> resourceUseIds, String sourceEntity){
        // Matches on the primary id of the given source entity.
        QFilter filter = new QFilter("id", QCP.in, resourceUseIds);
        DeleteServiceHelper.delete(sourceEntity, new QFilter[]{filter});

    }

    /**
     * 根据价格规则取价，依次匹配：
     * 成本类型+资源+工作中心
     * 成本类型+资源+0
     * 成本类型+资源+工艺路线+工序序列+工序号
     *
     * @param costType      成本类型
     * @param dynamicObject 源单实体对象
     * @param resultMap     自制定额+外协报价根据工作中心/工序，自制资源/外协资源分类的成本规则表
     * @return 返回价格规则对应的价格单
     */
    public static DynamicObject getResourceByPriceRule(Long costType, DynamicObject dynamicObject, Map<String, List<DynamicObject>> resultMap, ResourceAbsorbParam resourceSbsParam) {
        // Reference fields may hold a loaded object or a plain id, and both forms are read as an
        // id.
        long workCenter = dynamicObject.get("workcenter") instanceof DynamicObject ?
                dynamicObject.getLong("workcenter.id") : dynamicObject.getLong("workcenter");
        long resource = dynamicObject.get("resource") instanceof DynamicObject ?
                dynamicObject.getLong("resource.id") : dynamicObject.getLong("resource");
        long route = dynamicObject.get("route") instanceof DynamicObject ? dynamicObject.getLong("route.id") : dynamicObject.getLong("route");
        String processseq = dynamicObject.getString("processseq");
        String operationno = dynamicObject.getString("operationno");
        //自制定额
        //成本类型+资源+工作中心
        String key = "zz" + "@" + costType + "@" + resource + "@" + workCenter;
        if (resultMap.get(key) != null) {
            DynamicObject resourceObj = filterByTime(dynamicObject, resultMap.get(key));
            if (resourceObj != null) {
                return resourceObj;
            }
        }
        //未指定工作中心的自制定额
        key = "zz" + "@" + costType + "@" + resource + "@" + 0;
        if (resultMap.get(key) != null) {
            DynamicObject resourceObj = filterByTime(dynamicObject,resultMap.get(key));
            if (resourceObj != null) {
                return resourceObj;
            }
        }
        //外协
        //成本类型+资源+工艺路线+工序序列+工序号
        key = "wx" + "@" + costType + "@" + resource + "@" + route + "@"
                + processseq + "@" + operationno;
        if (resultMap.get(key) != null) {
            DynamicObject resourceObj = filterByTime(dynamicObject, resultMap.get(key));
            if (resourceObj != null) {
                return resourceObj;
            }
        }
        // Null means no rate or quote was valid for the source bill's date under any of the three
        // keys.
        return null;
    }

    private static DynamicObject filterByTime(DynamicObject targetObj, List<DynamicObject> matchObj) {
        // The price date takes priority; the booking date is used only when the price date is
        // empty.
        Date matchDate = targetObj.getDate("pricedate") == null ? targetObj.getDate("bookdate") : targetObj.getDate("pricedate");
        for (DynamicObject dynamicObject : matchObj) {
            Date effectDate = dynamicObject.getDate("effectdate");
            Date expDate = dynamicObject.getDate("expdate");
            // The window is half-open: a rate starting on the match date qualifies, one expiring
            // on the match date does not.
            if (effectDate.compareTo(matchDate) <= 0) {
                if (expDate.compareTo(matchDate) > 0) {
                    // Returns the first fitting entry in list order, which is the order
                    // getResourceMap loaded them in.
                    return dynamicObject;
                }
            }
        }
        return null;
    }

    /**
     * 根据成本类型集合获取默认成本规则方案
     * @param costTypes 成本类型集合
     * @return 成本类型对应的成本规则<成本类型,成本规则单>
     */
    public static Map<Long, DynamicObject> getRulePlanByCostTypes(Set<Long> costTypes) {
        Map<Long, DynamicObject> resultMap = new HashMap<>();
        //根据有效的成本类型ID筛出有共享成本类下级成本类型
        QFilter filter = new QFilter("id", QCP.in, costTypes);
        filter.and("costtypeentry.costtypeattr",QCP.equals,"1");
        filter.and("enable",QCP.equals,true);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype as costType", new QFilter[]{filter});
        //下级成本类型 <--> 成本类型ID
        Map<Long, Long> map = new HashMap<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Maps each entry's cost type to its parent id; if an entry cost type sits under
            // several parents, the last row read wins.
            map.put(dynamicObject.getLong("costType"), dynamicObject.getLong("id"));
        }
        //获取默认的成本规则分组表
        if (!map.isEmpty()) {
            Set<Long> costTypeSet = map.keySet();
            QFilter qFilter = new QFilter("costtype", QCP.in, costTypeSet);
            // Only default, enabled rule plans of the entry cost types are loaded, and each is
            // stored under the parent cost type id from the input.
            qFilter.and("default",QCP.equals,true);
            qFilter.and("enable",QCP.equals,true);
            DynamicObject[] rulePlans = BusinessDataServiceHelper.load("cad_calcruleplan", "costtype,number,name,selfresourceentry.sereslevel,selfresourceentry.seresrule,outresourceentry.outreslevel,outresourceentry.outresrule", new QFilter[]{qFilter});
            for (DynamicObject rulePlan : rulePlans) {
                // When one parent maps to several plans, the plan read last replaces the earlier
                // ones.
                resultMap.put(map.get(rulePlan.getLong("costtype.id")), rulePlan);
            }
        }
        return resultMap;
    }

    /**
     *
     * @param sourceBillIds  所有源单数据idList
     * @return 返回未生成资源归集数据的源单id集合
     */
    public static Set<Long> getUnAbsorbResource(List<Long> sourceBillIds) {
        // Empty or null input yields an empty set without querying.
        Set<Long> difference = new HashSet<>(32);
        if (!CadEmptyUtils.isEmpty(sourceBillIds)) {
            Set<Long> alreadyGen = new HashSet<>(32);
            QFilter sourceIdQf = new QFilter("sourcebill", QCP.in, sourceBillIds);
            // The DataSet is closed by try-with-resources, including when reading a row fails.
            try (DataSet absorbDataSet = QueryServiceHelper.queryDataSet("checkAbsorb_getUnabsorb","sca_resourceabsorb", "sourcebill", new QFilter[]{sourceIdQf}, null)) {
                for (Row row : absorbDataSet) {
                    alreadyGen.add(row.getLong("sourcebill"));
                }
            }
            // Sets.difference gives a view of the input ids that have no absorb bill, for example
            // input {1, 2, 3} with absorb bills for 2 gives {1, 3}.
            difference = Sets.difference(new HashSet<>(sourceBillIds), alreadyGen);
        }
        return difference;
    }

}
