/*
 * Builds reconciliation data sets that set source business bills beside the cost-collection bills
 * made from them, keeping only the rows where material or quantity disagree. getLogarithmInfo
 * picks a target entity. Each matching *Logarithm method joins a source set with a target query on
 * bill and entry keys, filters the differences and sorts them. Source sets start from an empty
 * seed query, and the rows that getCollconfigsDataSet fetches per collection configuration are
 * appended to it, using the cost centers, dates, business orgs and entry ids held in
 * LogarithmParam. Work-order rows also have change and split logs merged in, and the last helpers
 * resolve account flex fields to a flex property id.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.constants.MultiLanguageConstants;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 对数工具类
 */
public class LogarithmHelper {

    private static final Log logger = LogFactory.getLog(LogarithmHelper.class);
    /**
     * Key lists name the target-bill fields that getQueryConfigFields may pull from a
     * configuration's field mapping. A mapped cost field that is not in the list for its target
     * entity is not queried. This list serves cad_costobject.
     */
    private static String[] COSTOBJECT_KEY_STR = new String[]{"material"/*物料*/, "bookdate"/*入账日期*/};
    /**
     * Fields mapped for cad_plannedoutputbill. getPlannedOutputSource later reads material,
     * bizdate, qty and baseunit from the config rows under exactly these names.
     */
    private static String[] PLAN_KEY_STR = new String[]{"material"/*物料*/, "bizdate"/*业务日期*/, "srctransmittime"/*来源单据下达日期*/, "planneddate"/*计划完工日期*/,
            "qty"/*数量*/, "baseunit"/*基本单位*/};
    /**
     * Fields mapped for cad_factnedoutputbill. The source field mapped to bookdate also drives the
     * date window in getCollconfigsDataSet for this target.
     */
    private static String[] FACT_KEY_STR = new String[]{"material"/*物料*/, "bookdate"/*账务日期*/, "bizdate"/*业务日期*/, "baseunit"/*基本单位*/,
            "completeqty"/*完工产量*/};
    /**
     * Fields mapped for sca_resourceuse. The dotted names stay as column names, which is why
     * getResourceUseSource selects entryentity.workhour and entryentity.facthour from config rows.
     * For sfc_reportresource_adjust the material entry is removed, and the material comes from the
     * routing join instead.
     */
    private static String[] RES_KEY_STR = new String[]{"resource"/*资源*/, "entryentity.workhour"/*资源工时*/, "entryentity.facthour"/*资源工时*/,
            "entryentity.opra"/*工序*/, "entryentity.material"/*物料*/};
    /**
     * Fields mapped for both material-use targets. getMatUseCollectSource reads
     * entryentity.material and entryentity.qty from the config rows.
     */
    private static String[] MAT_KEY_STR = new String[]{"entryentity.material"/*物料*/, "entryentity.qty"/*数量*/};

    /**
     * Turns the report filter's startdate and enddate into a half-open window. The start is
     * midnight of the start day. The end string uses hour 24, which a default lenient
     * SimpleDateFormat rolls over to midnight at the start of the following day, so the whole end
     * day falls before the bound. If parsing fails, the error is logged and the missing key is
     * simply absent from the returned map.
     */
    public static Map<String, Date> getQueryTime(FilterInfo info) {
        Map<String, Date> map = new HashMap<>(16);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDateStr = sdf1.format(info.getDate("startdate")) + " 00:00:00";
        String endDateStr = sdf1.format(info.getDate("enddate")) + " 24:00:00";
        try {
            // sdf1 only reads the date part of the text, so the appended time is ignored and the
            // result is midnight of that day.
            map.put("startDate", sdf1.parse(startDateStr));
            map.put("endDate", sdf2.parse(endDateStr));
        } catch (ParseException e) {
            logger.info("日期格式转换错误：" + e.getMessage());
        }
        return map;
    }

    /**
     * Routes to the difference query for the given target entity. A blank or unrecognised entity
     * yields null, so callers must handle a null DataSet. ranges carries scope codes that some
     * branches use to narrow bill types; the cost-object branch does not receive it.
     */
    public static DataSet getLogarithmInfo(LogarithmParam logarithmParam, QFilter filter, String algoKey, String entity, Set<String> ranges) {
        DataSet dataSet = null;
        if (StringUtils.isBlank(entity)) {
            return dataSet;
        }
        switch (entity) {
            case "cad_costobject": //成本核算对象
                dataSet = getCostObjectLogarithm(logarithmParam, filter, algoKey);
                break;
            case "cad_plannedoutputbill": //计划产量归集单
                dataSet = getPlannedOutputLogarithm(logarithmParam, filter, algoKey, ranges);
                break;
            case "cad_factnedoutputbill": //完工产量归集单
                dataSet = getFactoutputLogarithm(logarithmParam, filter, algoKey, entity, ranges);
                break;
            case "sca_matusecollect": //直接材料归集单
            // Both material-use targets share one path. The entity name decides which table
            // getMatUseCollect queries and which configs apply.
            case "aca_matusecollect":
                dataSet = getMatUseCollectLogarithm(logarithmParam, filter, algoKey, entity, ranges);
                break;
            case "sca_resourceuse": //资源耗用量表
                dataSet = getResourceUseLogarithm(logarithmParam, filter, algoKey, entity, ranges);
                break;
            default:
        }
        return dataSet;
    }

    /**
     * 加载成本中心来源数据，key 为 来源类型@来源数据ID
     * @param costCenterIds
     * @param logarithmParam
     * @return
     */
    public static Map<String, List<DynamicObject>> getCostCenterSourceDataMap(List<Long> costCenterIds, LogarithmParam logarithmParam) {
        // Loads cost-center source maps whose validity overlaps the query window: effectdate
        // before the end and expdate after the start, so a map starting exactly at the end or
        // expiring exactly at the start is excluded. Each entry row is keyed as
        // sourcetype@sourcedataid, for example bos_adminorg@100, and the whole map object is added
        // under that key. A map with several entries is listed under several keys, and maps naming
        // the same source share one list.
        Map<String, List<DynamicObject>> costCenterSourceDataListMap = new HashMap(16);
        Date startDate = logarithmParam.getStartDate();
        Date endDate = logarithmParam.getEndDate();
        QFilter dateFilter = new QFilter("effectdate", "<", endDate).and("expdate", ">", startDate);
        QFilter ccFilter = new QFilter("costcenter", "in", costCenterIds);
        DynamicObject[] centerSourceMap = BusinessDataServiceHelper.load("bos_costcentersourcemap", "id,costcenter,effectdate,expdate,entryentity,entryentity.sourcetype,entryentity.sourcedata", new QFilter[]{ccFilter, dateFilter});
        // When nothing matched, an empty map is returned rather than null, so
        // getCollconfigsDataSet simply finds no source types.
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
     * Fetches the source-bill rows for every collection configuration that applies to the target
     * entity and returns them keyed by config id. Configs whose queries return nothing get no key.
     * The cost centers in logarithmParam are first cut down to those the current user may use
     * under the data rule. Only cost object rules of biztype RO contribute calculation dimensions
     * for choosing configs. Each config's field mapping decides both the selected columns and the
     * date field of the window filter.
     */
    public static Map<Long, DataSet> getCollconfigsDataSet(LogarithmParam logarithmParam, String entity) {
        Map<Long, DataSet> map = new HashMap(16);
        Long orgId = logarithmParam.getOrgId();
        String appNum = logarithmParam.getAppnum();
        ORM orm = new ORMImpl();
        List<Long> costCenterIds = logarithmParam.getCostCenterIds();
        // Only null short-circuits here; an empty list still goes through the data-rule and config
        // lookups below.
        if (costCenterIds == null) {
            return map;
        }
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(),
                Collections.singletonList(logarithmParam.getOrgId()), Sets.newHashSet(costCenterIds), entity, null);
        //查询成本对象 当中的成本核算维度
        Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(orgId, enableCostCenters);
        // Dimensions are gathered in a set, so several rules sharing one dimension pass it to the
        // config lookup once.
        Set<Long> calcDimensionIds = new HashSet<>( 10);
        objRules.values().forEach(p -> {
            if ("RO".equalsIgnoreCase(p.getString("biztype"))) {
                calcDimensionIds.add(p.getLong("costcalcdimension"));
            }
        });
        List<DynamicObject> collConfigList = ImportServiceHelper.getCollConfigs(orgId, null, calcDimensionIds, entity, appNum);
        if (CadEmptyUtils.isEmpty(collConfigList)) {
            return map;
        }
        //根据归集配置，获取映射字段
        Map<Long, Map<String, String>> collConfigMappingMap = ImportServiceHelper.getCollConfigMappingMap(collConfigList);
        //根据归集配置，获取取值值映射字段
        Map<Long, Map<String, String>> collSelectValueMappingMap = ImportServiceHelper.getCollSelectValueMappingMap(collConfigList);
        //根据归集配置，获取归集配置过滤条件
        Map<Long, List<QFilter>> collConfigFilterMap = ImportServiceHelper.getCollConfigFilterMap(collConfigList, entity);
        //可用成本中心的来源数据
        Map<String, List<DynamicObject>> costCenterSourceDataMap = getCostCenterSourceDataMap(enableCostCenters, logarithmParam);
        //成本中心下的成本源数据
        Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap(16);
        // Turns the sourcetype@id keys back into a type-to-ids index, so bos_adminorg@100 and
        // bos_adminorg@200 become bos_adminorg -> {100, 200}. A key without an @ part is skipped.
        // A non-numeric id part would make Long.parseLong throw.
        costCenterSourceDataMap.forEach((ccs, obj) -> {
            // 拆分 成本中心
            String[] srcDataStr = ccs.split("@");
            if (srcDataStr.length < 2) {
                return;
            }
            String sourceType = srcDataStr[0];
            Long sourceData = Long.parseLong(srcDataStr[1]);
            costCentersourceTypeDataMap.computeIfAbsent(sourceType, p -> new HashSet(10)).add(sourceData);
        });
        // The older bill range map is loaded only when this system parameter says so. Otherwise
        // billRangeMap stays null, and every config passes the range check inside the loop.
        Boolean isOldUserForSysParamBizRange = ImportServiceHelper.isOldUserForSysParamBizRange();
        //获取归集配置的单据范围
        Map<String, List<Long>> billRangeMap = isOldUserForSysParamBizRange ?
                OldCollectConfigHelper.getBillRangeMap(logarithmParam.getOrgId(), logarithmParam.getCostCenterIds(), entity, logarithmParam.getAppnum(), new CollectReport()) : null;

        collConfigList.forEach(config -> {
            long configId = config.getLong("id");
            //归集单据
            String targetBillEntity = config.getString("costbill.id");
            //源单
            String sourceBillEntity = config.getString("sourcebill.id");
            Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
            Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
            //兼容老数据 【新版本，没有打开开关不校验】
            if (isOldUserForSysParamBizRange && billRangeMap != null && !billRangeMap.containsKey("norange")) {
                if (!billRangeMap.containsKey(sourceBillEntity)) {
                    logger.info("源单：【" + sourceBillEntity + "】，不在目标单【" + targetBillEntity + "】设置的归集单据范围内");
                    return;
                }
                List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                if (CadEmptyUtils.isEmpty(ccsIds)) {
                    logger.info("源单：【" + sourceBillEntity + "】，目标单【" + targetBillEntity + "】，没有需要归集的成本中心");
                    return;
                }
            }
            //【不按成本中心】取源单
            List<QFilter> collConfigFilterExCenter = ImportServiceHelper.getSrcQFiltersForNoTime(orgId, enableCostCenters,
                    logarithmParam.getBizorgIds(), config, collConfigFilterMap, fieldMappingMap, selectValueMappingMap,
                    costCentersourceTypeDataMap, null, null, null, logarithmParam.getAppnum(), null, new CollectReport(), logarithmParam.getEntryIds());

            //【按成本中心】取源单
            List<QFilter> collConfigFilterInCenter = ImportServiceHelper.getSrcQFiltersForNoTime(orgId, enableCostCenters,
                    logarithmParam.getBizorgIds(), config, collConfigFilterMap, fieldMappingMap, selectValueMappingMap,
                    costCentersourceTypeDataMap, null, null, null, logarithmParam.getAppnum(), null, new CollectReport(), null);


            // The two filter lists built above differ only in their last argument: the first
            // passes the entry ids held in logarithmParam, the second passes null. Both then
            // receive the same extra filters from here on.
            List<QFilter> extraQfilters = new ArrayList<>();
            // Planned output is windowed on the source field mapped to bizdate, and every other
            // target on the one mapped to bookdate. Without such a mapping, no date filter is
            // added and rows of any date are queried. The window is half-open, start inclusive and
            // end exclusive, matching getQueryTime.
            String timeField = "";
            // 固定过滤范围
            if ("cad_plannedoutputbill".equals(entity)) {
                timeField = fieldMappingMap.get("bizdate");
            } else {
                timeField = fieldMappingMap.get("bookdate");
            }
            QFilter timeFilter = null;
            if (!CadEmptyUtils.isEmpty(timeField)) {
                timeFilter = new QFilter(timeField, ">=", logarithmParam.getStartDate());
                timeFilter.and(new QFilter(timeField, "<", logarithmParam.getEndDate()));
                extraQfilters.add(timeFilter);
            }
            // The warehouse-point restriction applies only to resource use fed by
            // pom_mftorderreport, and only when the parameter flag is set.
            if ("sca_resourceuse".equals(entity) && "pom_mftorderreport".equals(sourceBillEntity)
                    && logarithmParam.getIsWareHousePoint()) {  // 资源耗用量汇总表 + 汇报对象
                extraQfilters.add(new QFilter("sumentry.warehousepoint", "=", true));
            }
            // 资源耗用量汇总表，修改单据单据类型字段
            if ("sca_resourceuse".equals(entity)) {
                // Rows are restricted to the config's own source form: resource use keeps it in
                // docbilltype, other targets in billtype, and completed output adds no such filter
                // at all.
                extraQfilters.add(new QFilter("docbilltype.billformid", "=", sourceBillEntity));
            } else if (!"cad_factnedoutputbill".equals(entity)) {
                extraQfilters.add(new QFilter("billtype.billformid", "=", sourceBillEntity));
            }
            // The merged lists are sized for the config filters plus the extras. The extras are
            // appended to both lists, so both queries share the date and form restrictions.
            List<QFilter> allQfExCenters = new ArrayList<>(collConfigFilterExCenter.size() + extraQfilters.size());
            List<QFilter> allQfInCenters = new ArrayList<>(collConfigFilterInCenter.size() + extraQfilters.size());
            allQfExCenters.addAll(collConfigFilterExCenter);
            allQfExCenters.addAll(extraQfilters);
            allQfInCenters.addAll(collConfigFilterInCenter);
            allQfInCenters.addAll(extraQfilters);
            logger.info("查询源单过滤条件：{}:{}", allQfExCenters, allQfInCenters);
            DynamicObjectCollection fields = config.getDynamicObjectCollection("fieldmapentity");
            // The column list comes from getQueryConfigFields. Its fixed aliases and mapped
            // cost-field names are therefore the only names that the later select calls in the
            // *Source methods can refer to.
            String selectFields = getQueryConfigFields(fields, sourceBillEntity, entity);
            // 不按成本中心取源单、按成本中心取源单各执行一次，然后求并集去重
            DataSet tempDataExCenterSet = orm.queryDataSet("LogarithmHelper_getCollconfigsDataSet", sourceBillEntity, selectFields, allQfExCenters.toArray(new QFilter[0]), "", -1, null);
            DataSet tempDataInCenterSet = orm.queryDataSet("LogarithmHelper_getCollconfigsDataSet", sourceBillEntity, selectFields, allQfInCenters.toArray(new QFilter[0]), "", -1, null);
            DataSet tempDataSet = DataSetUtils.union(tempDataExCenterSet, tempDataInCenterSet).distinct();
            // Only non-empty results go into the map; a config without rows leaves no key, which
            // is why callers test size() greater than zero.
            if (tempDataSet.hasNext()) {
                //资源耗用量汇总表 + 工序调整表
                if ("sca_resourceuse".equals(entity) && "sfc_reportresource_adjust".equals(sourceBillEntity)) {
                    // queryDataSet 编号唯一
                    DataSet docExCenter = QueryServiceHelper.queryDataSet("adjust_exCenter", "sfc_reportresource_adjust", "sumentry.manftechno.billno AS manftechno", allQfExCenters.toArray(new QFilter[0]), "");
                    DataSet docInCenter = QueryServiceHelper.queryDataSet("adjust_inCenter", "sfc_reportresource_adjust", "sumentry.manftechno.billno AS manftechno", allQfInCenters.toArray(new QFilter[0]), "");
                    DataSet doc = DataSetUtils.union(docExCenter, docInCenter).distinct();
                    // The distinct routing numbers from both adjustment queries become the IN list
                    // for the sfc_manftech lookup below.
                    Set<String> manftechnoSet = new HashSet(64);
                    doc.forEach(e -> manftechnoSet.add(e.getString("manftechno")));
                    String selectField = "billno,material.masterid entryentity.material";
                    QFilter filter = new QFilter("billno", "in", manftechnoSet);
                    // Routing rows are grouped on number and material, so a routing with repeated
                    // material lines gives one row per material. The alias entryentity.material
                    // matches the name the resource-use source set later reads.
                    DataSet dataSetManftech = orm.queryDataSet("LogarithmHelper_manftech", "sfc_manftech", selectField, new QFilter[]{filter}, "", -1, null).groupBy(new String[]{"billno", "entryentity.material"}).finish();
                    // 按工艺路线编号关联，补充物料
                    DataSet dataSet = tempDataSet.join(dataSetManftech).on("manftechno", "billno")
                            .select(tempDataSet.getRowMeta().getFieldNames(), new String[]{"entryentity.material"}).finish();
                    // The joined set replaces the raw rows and keeps every original column plus
                    // the routing material. It is an inner join, so adjustment rows whose routing
                    // number has no sfc_manftech match are dropped.
                    map.put(configId, dataSet);
                } else {
                    map.put(configId, tempDataSet);
                }

            }
        });

        return map;
    }

    /**
     * Builds the select list for one config's source query. A fixed alias list is chosen from the
     * target entity and source form, so every config of a target yields the same column names.
     * Then each mapped cost field that is in the target's key list is appended as sourcefield AS
     * costfield, unless its selectvalue is "1". For example, a mapping material ->
     * treeentryentity.material.masterid adds ",treeentryentity.material.masterid AS material". A
     * source field containing a comma is appended as written, without an alias. An unrecognised
     * combination leaves the fixed part empty.
     */
    private static String getQueryConfigFields(DynamicObjectCollection fields, String sourceBillEntity, String entity) {
        String field = "";
        List<String> list = new ArrayList<String>(10);
        switch (entity) {
            case "cad_costobject": //成本核算对象
                list.addAll(Arrays.asList(COSTOBJECT_KEY_STR));
                if ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(sourceBillEntity)) {
                    field = "id,billno AS bizbillno,org AS bizorg,org.name AS bizorgname,transactiontype,transactiontype.name AS transactiontypename,transactiontype.isprocedure AS isprocedure,treeentryentity.id AS entryId,treeentryentity.seq AS entryseq,treeentryentity.producedept AS adminorg,treeentryentity.workcenter AS workcenter,billtype.billformid AS srcbilltype,billtype.billformid.name AS sourcebilltype,'A' AS targetbill,1 AS srcbillnum";
                }

                break;
            case "cad_plannedoutputbill": //计划产量归集单
                list.addAll(Arrays.asList(PLAN_KEY_STR));
                if ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(sourceBillEntity)) {
                    field = "id,billno AS bizbillno,org AS bizorg,org.name AS bizorgname,transactiontype,transactiontype.name AS transactiontypename,transactiontype.isprocedure AS isprocedure,treeentryentity.id AS entryId,treeentryentity.seq AS entryseq,treeentryentity.producedept AS adminorg,treeentryentity.workcenter AS workcenter,treeentryentity.bizstatus AS bizstatus,treeentryentity.closetime AS bizclosetime,billtype.billformid as srcbilltype,billtype.billformid.name as sourcebilltype,0L AS fromlogid,'B' AS targetbill,1 AS srcbillnum";
                } else if ("cad_factnedoutputbill".equals(sourceBillEntity)) {
                    // The localized form name is spliced into the select text as a quoted literal.
                    // This lets planned output take completed-output bills as a source with the
                    // same column layout as work orders.
                    String sourceBillType = ResManager.loadKDString("完工产量归集单", "LogarithmHelper_60", "macc-cad-common");
                    field = "id,billno AS bizbillno,manuorg AS bizorg,org.name AS bizorgname,0L transactiontype,' ' AS transactiontypename,1==0 AS isprocedure,entryentity.id AS entryId,entryentity.seq AS entryseq,0L AS adminorg,0L AS workcenter,' ' AS bizstatus,bookdate AS bizclosetime,'cad_factnedoutputbill' as srcbilltype,'" + sourceBillType + "' as sourcebilltype,0L AS fromlogid,'B' AS targetbill,1 AS srcbillnum";
                }
                break;
            case "cad_factnedoutputbill": //完工产量归集单
                list.addAll(Arrays.asList(FACT_KEY_STR));
                if ("im_mdc_mftmanuinbill".equals(sourceBillEntity) || "im_mdc_mftreturnbill".equals(sourceBillEntity)) {
                    // Inbound completion bills read the department from the entry's producedept
                    // when the entry has that property, otherwise from the header bizdept.
                    // getFactoutputSource and getCcQfilterByCostCenter make the same choice.
                    Set<String> billentrySet = EntityPropertyHelper.getEntryPropertys(sourceBillEntity, "billentry");
                    String dept = "bizdept";
                    if (billentrySet.contains("producedept")) {
                        dept = "billentry".concat(".").concat("producedept");
                    }
                    field = "id,billtype,billno AS bizbillno,productionorg AS bizorg,productionorg.name AS bizorgname,invscheme,invscheme AS transactiontype,invscheme.name AS transactiontypename,billentry.id AS entryId,billentry.seq AS entryseq," + dept + " AS adminorg,billentry.workcenterid AS workcenter,billentry.manubill AS manubillno,billtype.billformid AS srcbilltype,billtype.billformid.name AS sourcebilltype,'C' AS targetbill,1 AS srcbillnum";
                }
                if ("im_mdc_omcmplinbill".equals(sourceBillEntity)) {
                    field = "id,billtype,billno AS bizbillno,billentry.entryreqorg AS bizorg,bizorg.name AS bizorgname,invscheme,invscheme AS transactiontype,invscheme.name AS transactiontypename,billentry.id AS entryId,billentry.seq AS entryseq,billentry.producedept AS adminorg,0 AS workcenter,billentry.manubill AS manubillno,billtype.billformid as srcbilltype,billtype.billformid.name as sourcebilltype,'C' AS targetbill,1 AS srcbillnum";
                }

                break;
            case "sca_resourceuse": //资源耗用量表
                list.addAll(Arrays.asList(RES_KEY_STR));
                if ("sfc_processreportbill".equals(sourceBillEntity)) {
                    field = "id, billno AS bizbillno, org AS bizorg, org.name AS bizorgname, sumentry.seq AS seq,sumentry.completqty AS completqty,sumentry.manufacturenun AS manubillno,'' AS manftechno,0 AS transactiontype,'' AS transactiontypename,sumentry.repsubentryentity.seq AS subseq,sumentry.repsubentryentity.repactivity.unit AS subentryunit,docbilltype.billformid as srcbilltype,docbilltype.billformid.name as sourcebilltype,productworkshop.workshoporg AS adminorg,sumentry.workcenter AS workcenter,'D' AS targetbill,1 AS srcbillnum";
                }
                if ("sfc_reportresource_adjust".equals(sourceBillEntity)) {
                    // Adjustment bills contribute no mapped material. Removing it from the key
                    // list keeps any material mapping out of the select, and getCollconfigsDataSet
                    // adds the routing's material under the same column name.
                    list.remove("entryentity.material");
                    field = "id, billno AS bizbillno, org AS bizorg, org.name AS bizorgname, sumentry.seq AS seq,sumentry.completqty AS completqty,sumentry.manufacturenun AS manubillno,sumentry.manftechno.billno AS manftechno,0 AS transactiontype,'' AS transactiontypename,sumentry.repsubentryentity.seq AS subseq,sumentry.repsubentryentity.unit AS subentryunit,docbilltype.billformid as srcbilltype,docbilltype.billformid.name as sourcebilltype,productworkshop.workshoporg AS adminorg,sumentry.workcenter AS workcenter,'D' AS targetbill,1 AS srcbillnum";
                }
                if ("pom_mftorderreport".equals(sourceBillEntity)) {
                    field = "id, billno AS bizbillno, org AS bizorg, org.name AS bizorgname, sumentry.seq AS seq,sumentry.completqty AS completqty,sumentry.manufacturenun AS manubillno,'' AS manftechno,0 AS transactiontype,'' AS transactiontypename,sumentry.subentryentity.seq AS subseq,sumentry.subentryentity.repactivity.unit AS subentryunit,docbilltype.billformid as srcbilltype,docbilltype.billformid.name as sourcebilltype,sumentry.producedept AS adminorg,sumentry.workcenter AS workcenter,'D' AS targetbill,1 AS srcbillnum";
                }
                if ("om_processreport".equals(sourceBillEntity)) {
                    field = "id, billno AS bizbillno, org AS bizorg, org.name AS bizorgname, sumentry.seq AS seq,sumentry.completqty AS completqty,sumentry.manufacturenun AS manubillno,'' AS manftechno,0 AS transactiontype,'' AS transactiontypename,sumentry.repsubentryentity.seq AS subseq,sumentry.repsubentryentity.repactivity.unit AS subentryunit,docbilltype.billformid as srcbilltype,docbilltype.billformid.name as sourcebilltype,productworkshop.workshoporg AS adminorg,0 AS workcenter,'D' AS targetbill,1 AS srcbillnum";
                }
                break;
            case "sca_matusecollect": //直接材料归集单
            case "aca_matusecollect":
                list.addAll(Arrays.asList(MAT_KEY_STR));
                if ("im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity)
                        || "im_mdc_mftfeedorder".equals(sourceBillEntity)) {
                    field = "id,billtype,billno AS bizbillno,bizorg,bizorg.name AS bizorgname,invscheme,invscheme AS transactiontype,invscheme.name AS transactiontypename,bookdate,billentry.id AS entryId,billentry.seq AS entryseq,billentry.baseunit AS bizbaseunit,billentry.manubill AS manubillno,billentry.manuentry AS manuentry, bizdept AS adminorg,billentry.oprworkcenter AS workcenter,workshopid,'E' AS targetbill,1 AS srcbillnum,billtype.billformid AS srcbilltype,billtype.billformid.name AS sourcebilltype";
                }
                if ("im_materialreqoutbill".equals(sourceBillEntity)) {
                    field = "id,billtype,billno AS bizbillno,bizorg,bizorg.name AS bizorgname,invscheme,invscheme AS transactiontype,invscheme.name AS transactiontypename,bookdate,billentry.id AS entryId,billentry.seq AS entryseq,billentry.baseunit AS bizbaseunit,'' AS manubillno,'' AS manuentry, bizdept AS adminorg,0 AS workcenter, 0L AS workshopid,'E' AS targetbill,1 AS srcbillnum,billtype.billformid AS srcbilltype,billtype.billformid.name AS sourcebilltype";
                }
                if ("im_mdc_omoutbill".equals(sourceBillEntity) || "im_mdc_omreturnbill".equals(sourceBillEntity)
                        || "im_mdc_omfeedbill".equals(sourceBillEntity)) {
                    field = "id,billtype,billno AS bizbillno,bizorg,bizorg.name AS bizorgname,invscheme,invscheme AS transactiontype,invscheme.name AS transactiontypename,bookdate,billentry.id AS entryId,billentry.seq AS entryseq,billentry.baseunit AS bizbaseunit,billentry.manubill AS manubillno,billentry.manuentry AS manuentry,bizdept AS adminorg,billentry.oprworkcenter AS workcenter, 0L AS workshopid,'E' AS targetbill,1 AS srcbillnum,billtype.billformid AS srcbilltype,billtype.billformid.name AS sourcebilltype";
                }
                break;
            default:
        }

        StringBuilder sbField = new StringBuilder(field);
        for (DynamicObject obj : fields) {
            String costfield = obj.getString("costfield");
            String sourcefield = obj.getString("sourcefield");
            String selectValue = obj.getString("selectvalue");
            // Only key-list fields are appended. Mapping rows whose selectvalue is "1" never reach
            // the select list.
            if (list.contains(costfield) && !"1".equals(selectValue)) {
                String temp = "";
                if (sourcefield.split(",").length > 1) {
                    temp = sourcefield;
                } else {
                    temp = sourcefield + " AS " + costfield;
                }
                // A separator is added unless the fixed part already ends in a comma.
                if (field.endsWith(",")) {
                    sbField.append(temp);
                } else {
                    sbField.append(',').append(temp);
                }
            }
        }
        return sbField.toString();
    }



    /**
     * 获取成本归集配置的影射关系
     * @param costCollectConfigs
     * @return
     */
    public static Map<Long, Map<String, String>> getCollConfigMappingMap(List<DynamicObject> costCollectConfigs) {
        // Maps each config id to its cost-field -> source-field pairs. A later row with the same
        // cost field replaces the earlier one. A config without field rows gets no entry, so
        // looking it up returns null. An empty or null config list yields an empty map.
        Map<Long, Map<String, String>> collConfigMappingMap = new HashMap(16);
        if (CadEmptyUtils.isEmpty(costCollectConfigs)) {
            return collConfigMappingMap;
        }
        costCollectConfigs.forEach(collConfig -> {
            DynamicObjectCollection fields = collConfig.getDynamicObjectCollection("fieldmapentity");
            for (DynamicObject field : fields) {
                String costfield = field.getString("costfield");
                String sourcefield = field.getString("sourcefield");
                collConfigMappingMap.computeIfAbsent(collConfig.getLong("id"), config -> new HashMap()).put(costfield, sourcefield);
            }
        });
        return collConfigMappingMap;
    }

    /**
     * 成本核算对象差异单数据源
     *
     * @param logarithmParam
     * @param filter
     * @param algoKey
     * @return
     */
    public static DataSet getCostObjectLogarithm(LogarithmParam logarithmParam, QFilter filter, String algoKey) {
        // Reports cost objects whose material differs from the work-order entry they come from.
        // Source rows are paired with cost objects on entryId = probill and entryseq = srcbillrow.
        // The join is inner, so an order entry without a cost object, or a cost object without a
        // source row, is not listed. Results are sorted by business org, cost center and both bill
        // numbers.
        logger.info("成本核算对象差异单查询开始");
        DataSet dataSetSource = getCostObjectSource(logarithmParam, algoKey);
        DataSet dataSet = getCostObject(filter, algoKey);
        DataSet dataSetResult = dataSetSource.join(dataSet).on("entryId", "probill").on("entryseq", "srcbillrow")
                .select(new String[]{"bizorg", "bizbillno", "entryseq", "transactiontype", "bizmaterial", "srcbilltype"},
                        new String[]{"costcenter", "costobjectbillno", "material", "bizstatus", "sourcebilltype", "targetbill"})
                .finish()
                .filter("bizmaterial != material").orderBy(new String[]{"bizorg", "costcenter", "bizbillno", "costobjectbillno"});

        logger.info("成本核算对象差异单查询结束");
        return dataSetResult;
    }

    /**
     * 成本核算对象 - 源数据
     *
     * @param logarithmParam
     * @param algoKey
     * @return
     */
    public static DataSet getCostObjectSource(LogarithmParam logarithmParam, String algoKey) {
        // Builds the cost-object source set. The seed query uses the always-false filter 1 = 2, so
        // it returns no rows but fixes the column layout. Each config's rows are renamed to that
        // layout and unioned onto it. Rows whose transaction type works by process get their work
        // center from getResultDataSetByPlan, and the rest are kept as they are. With no config
        // data, the empty seed is returned.
        Map<Long, DataSet> collConfigDataSetMap = getCollconfigsDataSet(logarithmParam, "cad_costobject");
        String selectFiledsOne = "id,billno AS bizbillno,org AS bizorg,org.name AS bizorgname,transactiontype,transactiontype.name AS transactiontypename,transactiontype.isprocedure AS isprocedure,treeentryentity.id AS entryId,treeentryentity.seq AS entryseq,treeentryentity.material.masterid AS bizmaterial,treeentryentity.beginbookdate AS transmittime,treeentryentity.producedept AS adminorg,treeentryentity.workcenter AS workcenter,billtype.billformid AS srcbilltype,billtype.billformid.name AS sourcebilltype,'A' AS targetbill,1 AS srcbillnum";
        ORM orm = new ORMImpl();
        QFilter filter = new QFilter("1", "=", 2);
        DataSet dataSet = orm.queryDataSet(algoKey, "pom_mftorder", selectFiledsOne, new QFilter[]{filter}, "", -1, null);
        if (collConfigDataSetMap.size() > 0) {
            String queryFields = "id,bizbillno,bizorg,bizorgname,transactiontype,transactiontypename,isprocedure,entryId,entryseq,material AS bizmaterial,bookdate AS transmittime,adminorg,workcenter,srcbilltype,sourcebilltype,targetbill,srcbillnum";
            for (Map.Entry<Long, DataSet> map : collConfigDataSetMap.entrySet()) {
                DataSet dataset = map.getValue();
                // Config rows use target field names such as material and bookdate. They are
                // renamed here to bizmaterial and transmittime to line up with the seed columns.
                DataSet pomDataSet = dataset.select(queryFields);
                dataSet = DataSetUtils.union(dataSet, pomDataSet);
            }
            DataSet dataSetOne = dataSet.filter("isprocedure");//按工序 需求规则
            DataSet dataSetTwo = dataSet.filter("!isprocedure");//不按工序 打平
            dataSetOne = getResultDataSetByPlan(dataSetOne, "cad_costobject", algoKey);
            dataSet = dataSetOne.union(dataSetTwo);
        }
        return dataSet;
    }

    /**
     * Replaces the work center of process-based order rows with that of an operation on the
     * entry's routing. Entry ids are read from a copy, so the original set is still unread for the
     * joins below. The ids go to InFilterHelper with a batch size of 20000 and are used against
     * both the sfc_manftech and om_mfttechnics routing tables, whose rows are unioned.
     */
    private static DataSet getResultDataSetByPlan(DataSet dataSet, String entity, String algoKey) {
        DataSet ds = dataSet.copy();
        Set<Long> entryIds = new HashSet(10);
        while (ds.hasNext()) {
            Row row = ds.next();
            if (row == null) {
                continue;
            }
            entryIds.add(row.getLong("entryId"));
        }
        QFilter entryIdQf = InFilterHelper.getQFilterByBachSize("mftentryseq.id", new ArrayList<>(entryIds), "in", 20000);
        DataSet mftManftech = QueryServiceHelper.queryDataSet(algoKey, "sfc_manftech",
                "id,mftentryseq.id entryId,oprentryentity.id processentryid,oprentryentity.oprworkcenter workcenter,oprentryentity.oprno oprno", new QFilter[]{entryIdQf}, null);
        DataSet mftTech = QueryServiceHelper.queryDataSet(algoKey, "om_mfttechnics",
                "id,mftentryseq.id entryId,oprentryentity.id processentryid,oprentryentity.oprworkcenter workcenter,oprentryentity.oprno oprno", new QFilter[]{entryIdQf}, null);
        mftManftech = mftManftech.union(mftTech);
        // oprno is cast to Long before minP, so operation numbers compare as numbers: 9 comes
        // before 10, whereas a text comparison would put "10" first.
        DataSet groupbyDataSet = mftManftech.copy().select("id,entryId,processentryid,workcenter,cast(oprno as Long) as oprno")
                .groupBy(new String[]{"id"}).minP("oprno", "processentryid").finish();
        // Joining on both id and processentryid keeps only the routing rows that minP selected,
        // each carrying its own workcenter.
        DataSet manFtechDataSet = groupbyDataSet.join(mftManftech, JoinType.LEFT).on("id", "id").on("processentryid", "processentryid").select(mftManftech.getRowMeta().getFieldNames()).finish();
        // The two branches differ only in their column lists, because cost-object rows lack the
        // quantity, status and log columns that planned-output rows carry. In both, the left join
        // keeps order entries without a routing, giving them a null workcenter. The final select
        // restores the input's column order. The groupBy on every column removes duplicates when
        // an entry matches more than one routing row.
        if("cad_costobject".equals(entity)){
                dataSet = dataSet.join(manFtechDataSet, JoinType.LEFT).on("entryId", "entryId")
                        .select(new String[]{"id", "bizbillno", "bizorg", "bizorgname", "transactiontype", "transactiontypename", "isprocedure", "entryId",
                                "entryseq", "bizmaterial", "transmittime", "adminorg", "srcbilltype", "sourcebilltype", "targetbill", "srcbillnum"}
                                , new String[]{"workcenter"})
                        .finish().select(dataSet.getRowMeta().getFieldNames());
                return dataSet.groupBy(dataSet.getRowMeta().getFieldNames()).finish();
            }else{
                dataSet = dataSet.join(manFtechDataSet, JoinType.LEFT).on("entryId", "entryId")
                        .select(new String[]{"id", "bizbillno", "bizorg", "bizorgname", "transactiontype", "transactiontypename", "isprocedure", "entryId",
                                "entryseq", "bizmaterial", "transmittime", "adminorg", "bizbaseunit", "bizqty",
                                "bizstatus", "bizclosetime", "srcbilltype", "sourcebilltype", "fromlogid", "targetbill", "srcbillnum"}
                                , new String[]{"workcenter"})
                        .finish().select(dataSet.getRowMeta().getFieldNames());
                return dataSet.groupBy(dataSet.getRowMeta().getFieldNames()).finish();
            }

    }


    /**
     * 成本核算对象
     *
     * @param filter
     * @param algoKey
     * @return
     */
    public static DataSet getCostObject(QFilter filter, String algoKey) {
        // Queries cost objects as the target side. isoutsource '1' labels a row as an outsourced
        // work order, and any other value as a production work order.
        String outSource = ResManager.loadKDString("委外工单", "LogarithmHelper_38", "macc-cad-common");
        String proSource = ResManager.loadKDString("生产工单", "LogarithmHelper_39", "macc-cad-common");
        String selectFiledstwo = "id,billno AS costobjectbillno,org,manuorg,manuorg.name AS manuorgname,costcenter,bizstatus,probill,srcbillrow,material,createtime AS transmittime,case when isoutsource='1' then '"+outSource+"' else '"+proSource+"' end sourcebilltype,1 AS billnum";
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet(algoKey, "cad_costobject", selectFiledstwo, new QFilter[]{filter}, "", -1, null);

        return dataSet;
    }

    /**
     * 计划产量归集差异单数据来源
     *
     * @param logarithmParam
     * @param filter
     * @param algoKey
     * @return
     */
    public static DataSet getPlannedOutputLogarithm(LogarithmParam logarithmParam, QFilter filter, String algoKey, Set<String> ranges) {
        // Reports planned-output bills whose material differs from the source order entry or whose
        // quantity totals disagree. Source rows are work orders plus their change and split logs.
        // Totals are compared rather than single rows. For example, an entry planned at 100 with a
        // change log of +20 sums to 120; if its cost object's bills of 70 and 50 also sum to 120,
        // no quantity difference is shown.
        logger.info("计划产量归集差异单查询开始");
        logger.info("查询条件:" + filter.toString());
        String appNum = logarithmParam.getAppnum();
        DataSet dataSetSource = getPlannedOutputSource(logarithmParam, algoKey);
        // Change logs count when changestatus is B and biztime falls in the window. Split logs
        // count when orderstatus is C and createtime falls in the window.
        QFilter filterResLog = new QFilter("changestatus", "=", "B");
        filterResLog.and(new QFilter("biztime", ">=", logarithmParam.getStartDate()));
        filterResLog.and(new QFilter("biztime", "<", logarithmParam.getEndDate()));
        QFilter filterSplit = new QFilter("orderstatus", "=", "C");
        filterSplit.and(new QFilter("createtime", ">=", logarithmParam.getStartDate()));
        filterSplit.and(new QFilter("createtime", "<", logarithmParam.getEndDate()));
        // This filter restricts the fallback lookup of orders that logs point to but the source
        // set lacks. It requires the same business orgs and a task status other than A, and for
        // sca also product type C.
        QFilter filterUnCurManu = new QFilter("org", "in", logarithmParam.getBizorgIds());
        filterUnCurManu.and("treeentryentity.taskstatus", "!=", "A");
        if ("sca".equals(logarithmParam.getAppnum())) {
            filterUnCurManu.and("treeentryentity.producttype", "=", "C");
        }
        // collectMap lists transaction types to exclude per source form. getManuBills and
        // getOmManuBills turn them into not-in filters during the fallback lookup.
        Map<String, Map<String, Set<Long>>> collectMap = OldCollectConfigHelper.getCollectBillBizIdsMap(logarithmParam.getOrgId(), "cad_plannedoutputbill", logarithmParam.getAppnum());
        // Production and outsourced orders are merged with their own log types separately. Each
        // path works on a copy, so dataSetSource can be read twice.
        DataSet manuBillsSourceDataSet = dataSetSource.copy().filter("srcbilltype = 'pom_mftorder'");
        DataSet pomXmftOrderLogDataSet = getPomXmftOrderLog(filterResLog, algoKey);
        DataSet pomXmftOrderSplitLogDataSet = getPomMftOrderSplitLog(filterSplit, algoKey);
        manuBillsSourceDataSet = getManuBillDataSet(manuBillsSourceDataSet, pomXmftOrderLogDataSet, pomXmftOrderSplitLogDataSet, filterUnCurManu, false, algoKey, collectMap);

        DataSet omManuBillsSourceDataSet = dataSetSource.copy().filter("srcbilltype = 'om_mftorder'");
        DataSet omXmftOrderLogDataSet = getOmXmftOrderLog(filterResLog, algoKey);
        DataSet omXmftOrderSplitLogDataSet = getOmMftOrderSplitLog(filterSplit, algoKey);
        omManuBillsSourceDataSet = getManuBillDataSet(omManuBillsSourceDataSet, omXmftOrderLogDataSet, omXmftOrderSplitLogDataSet, filterUnCurManu, true, algoKey, collectMap);

        // The outsourced set is reordered to the production layout before the union. The groupBy
        // on every column then removes rows that both paths produced.
        DataSet dataSetPlanSource = manuBillsSourceDataSet.union(omManuBillsSourceDataSet.select(manuBillsSourceDataSet.getRowMeta().getFieldNames()))
                .groupBy(manuBillsSourceDataSet.getRowMeta().getFieldNames()).finish();

        DataSet dataSetPlan = getPlannedOutput(filter, algoKey);
        // For aca, the scope codes narrow both sides. SCGD keeps production orders and their logs,
        // and WWGD keeps outsourced ones. The source side is filtered on srcbilltype and the
        // target on sourceType; with neither code present, nothing is narrowed.
        if ("aca".equals(appNum)) {
            List<String> srcbilltype = new ArrayList<>(10);
            List<String> source = new ArrayList<>(10);
            if (ranges.contains("SCGD")) {
                srcbilltype.add(String.format("'%s'", "pom_mftorder"));
                source.add(String.format("'%s'", "pom_mftorder"));
                source.add(String.format("'%s'", "pom_xmftorderlog"));
                source.add(String.format("'%s'", "pom_mftorder_splitlog"));
            }
            if (ranges.contains("WWGD")) {
                srcbilltype.add(String.format("'%s'", "om_mftorder"));
                source.add(String.format("'%s'", "om_mftorder"));
                source.add(String.format("'%s'", "om_xmftorderlog"));
                source.add(String.format("'%s'", "om_mftorder_splitog"));
            }
            if (srcbilltype.size() > 0) {
                dataSetPlanSource = dataSetPlanSource.filter("srcbilltype in (" + StringUtils.join(srcbilltype, ",") + ")");
            }
            if (source.size() > 0) {
                dataSetPlan = dataSetPlan.filter("sourceType in (" + StringUtils.join(source, ",") + ")");
            }
        }

        // Planned quantities are summed per cost object and joined back as calqty, replacing the
        // per-bill value. Every bill of one cost object therefore carries the same total, while
        // qty keeps its own amount.
        DataSet dataSetQtySum = dataSetPlan.groupBy(new String[]{"costobject"}).sum("calqty").finish();
        DataSet dataSetPlanResult = dataSetPlan.leftJoin(dataSetQtySum).on("costobject", "costobject")
                .select(new String[]{"plannedoutputbillno", "accountorg", "manuorg", "costcenter", "sourcebill",
                                "srcbillrow", "material", "baseunit", "qty", "closestatus", "closetime", "bizdate", "billnum"},
                        new String[]{"calqty"})
                .finish();

        // Source quantities are summed per order, entry, material and entry seq into calbizqty. An
        // order row and its log rows then share one total for the comparison.
        DataSet dataSetPlanSourceSum = dataSetPlanSource.groupBy(new String[]{"id", "entryId", "bizmaterial", "entryseq"})
                .sum("bizqty").finish().select(new String[]{"id", "entryId", "bizmaterial", "entryseq", "bizqty calbizqty"});
        DataSet dataSetPlanSourceSeult = dataSetPlanSource.leftJoin(dataSetPlanSourceSum).on("id", "id").on("entryId", "entryId")
                .on("bizmaterial", "bizmaterial").on("entryseq", "entryseq")
                .select(dataSetPlanSource.getRowMeta().getFieldNames(), new String[]{"calbizqty"})
                .finish();

        // Pairs source and target on order id = sourcebill and entry seq = srcbillrow. A pair is
        // kept when the two totals differ or the materials differ, and the result is sorted like
        // the other reports.
        DataSet dataSet = dataSetPlanSourceSeult.join(dataSetPlanResult).on("id", "sourcebill").on("entryseq", "srcbillrow")
                .select(new String[]{"bizorg", "bizbillno", "entryseq", "transactiontype", "bizmaterial", "bizbaseunit", "bizqty", "bizstatus", "bizclosetime", "srcbilltype", "calbizqty"},
                        new String[]{"costcenter", "plannedoutputbillno", "material", "baseunit", "qty", "closestatus", "closetime", "sourcebilltype", "targetbill", "calqty"})
                .finish()
                .filter("calbizqty != calqty or bizmaterial != material").orderBy(new String[]{"bizorg", "costcenter", "bizbillno", "plannedoutputbillno"});

        logger.info("计划产量归集差异单查询结束");
        return dataSet;
    }

    /**
     * 计划产量归集差异单 - 源数据
     *
     * @param logarithmParam
     * @param algoKey
     * @return
     */
    public static DataSet getPlannedOutputSource(LogarithmParam logarithmParam, String algoKey) {
        // Follows the seed-and-union pattern of getCostObjectSource, adding unit, quantity, status
        // and log columns. Config rows expose bizdate, qty and baseunit, which are renamed to
        // transmittime, bizqty and bizbaseunit. Process-based rows then take the routing work
        // center.
        String selectFileds = "id,billno AS bizbillno,org AS bizorg,org.name AS bizorgname,transactiontype,transactiontype.name AS transactiontypename,transactiontype.isprocedure AS isprocedure,treeentryentity.id AS entryId,treeentryentity.seq AS entryseq,treeentryentity.material.masterid AS bizmaterial,treeentryentity.beginbookdate AS transmittime,treeentryentity.producedept AS adminorg,treeentryentity.workcenter AS workcenter,treeentryentity.baseunit AS bizbaseunit,treeentryentity.planbaseqty AS bizqty,treeentryentity.bizstatus AS bizstatus,treeentryentity.closetime AS bizclosetime,billtype.billformid as srcbilltype,billtype.billformid.name as sourcebilltype,0L AS fromlogid,'B' AS targetbill,1 AS srcbillnum";
        ORM orm = new ORMImpl();
        QFilter filter = new QFilter("1", "=", 2);

        DataSet dataSet = orm.queryDataSet(algoKey, "pom_mftorder", selectFileds, new QFilter[]{filter}, "", -1, null);
        Map<Long, DataSet> collConfigDataSetMap = getCollconfigsDataSet(logarithmParam, "cad_plannedoutputbill");
        if (collConfigDataSetMap.size() > 0) {
            String queryFields = "id,bizbillno,bizorg,bizorgname,transactiontype,transactiontypename,isprocedure,entryId,entryseq,material AS bizmaterial,bizdate AS transmittime,adminorg,workcenter,baseunit AS bizbaseunit,qty AS bizqty,bizstatus,bizclosetime,srcbilltype,sourcebilltype,fromlogid,targetbill,srcbillnum";
            DataSet tempDataSet;
            for (Map.Entry<Long, DataSet> map : collConfigDataSetMap.entrySet()) {
                DataSet dataset = map.getValue();
                tempDataSet = dataset.select(queryFields);
                dataSet = DataSetUtils.union(dataSet, tempDataSet);
            }
            DataSet dataSetOne = dataSet.filter("isprocedure");//按工序 需求规则
            DataSet dataSetTwo = dataSet.filter("!isprocedure");//不按工序 打平
            dataSetOne = getResultDataSetByPlan(dataSetOne, "cad_plannedoutputbill", algoKey);
            dataSet = dataSetOne.union(dataSetTwo);
        }
        return dataSet;
    }

    /**
     * Queries production orders matching the given filter, using the planned-output column layout.
     * A cost-center filter is built only when sources are given. Transaction types listed in
     * collectMap under pom_mftorder are excluded. Process-based rows then go through
     * getResultDataSetByPlan for their work center before both parts are unioned.
     */
    public static DataSet getManuBills(QFilter filter, List<Long> costCenterSources, String costCenterSourceType, String algoKey, Map<String, Map<String, Set<Long>>> collectMap) {
        // 兼容表达式的简单字段时，都要修改
        String selectFileds = "id,billno AS bizbillno,org AS bizorg,org.name AS bizorgname,transactiontype,transactiontype.name AS transactiontypename,transactiontype.isprocedure AS isprocedure,treeentryentity.id AS entryId,treeentryentity.seq AS entryseq,treeentryentity.material.masterid AS bizmaterial,treeentryentity.beginbookdate AS transmittime,treeentryentity.producedept AS adminorg,treeentryentity.workcenter AS workcenter,treeentryentity.baseunit AS bizbaseunit,treeentryentity.planbaseqty AS bizqty,treeentryentity.bizstatus AS bizstatus,treeentryentity.closetime AS bizclosetime,billtype.billformid as srcbilltype,billtype.billformid.name as sourcebilltype,0L AS fromlogid,'B' AS targetbill,1 AS srcbillnum";
        ORM orm = new ORMImpl();
        QFilter ccQfilterByCostCenter = getCcQfilterByCostCenter(costCenterSources, costCenterSourceType, "pom_mftorder");
        // Both setQfilter and the cost-center filter may stay null; they are still placed in the
        // filter array passed to the query.
        QFilter setQfilter = null;
        if (!CadEmptyUtils.isEmpty(collectMap)) {
            Map<String, Set<Long>> entryMap = collectMap.get("pom_mftorder");
            if (!CadEmptyUtils.isEmpty(entryMap)) {
                Set<Long> transactiontype = entryMap.get("transactiontype");
                if (!CadEmptyUtils.isEmpty(transactiontype)) {
                    setQfilter = new QFilter("transactiontype", "not in", transactiontype);
                }
            }
        }
        DataSet pomDataSet = orm.queryDataSet(algoKey, "pom_mftorder", selectFileds, new QFilter[]{filter, ccQfilterByCostCenter, setQfilter}, "", -1, null);
        DataSet dataSetOne = pomDataSet.filter("isprocedure");//按工序 需求规则
        DataSet dataSetTwo = pomDataSet.filter("!isprocedure");//不按工序 打平
        dataSetOne = getResultDataSetByPlan(dataSetOne, "cad_plannedoutputbill",algoKey);
        return dataSetOne.union(dataSetTwo);
    }

    /**
     * Outsourced counterpart of getManuBills, reading om_mftorder with the exclusions listed under
     * that key. The rows are returned as queried, without the routing work-center step.
     */
    public static DataSet getOmManuBills(QFilter filter, List<Long> costCenterSources, String costCenterSourceType, String algoKey, Map<String, Map<String, Set<Long>>> collectMap) {
        String selectFileds = "id,billno AS bizbillno,org AS bizorg,org.name AS bizorgname,transactiontype,transactiontype.name AS transactiontypename,transactiontype.isprocedure AS isprocedure,treeentryentity.id AS entryId,treeentryentity.seq AS entryseq,treeentryentity.material.masterid AS bizmaterial,treeentryentity.beginbookdate AS transmittime,treeentryentity.producedept AS adminorg,treeentryentity.workcenter AS workcenter,treeentryentity.baseunit AS bizbaseunit,treeentryentity.planbaseqty AS bizqty,treeentryentity.bizstatus AS bizstatus,treeentryentity.closetime AS bizclosetime,billtype.billformid as srcbilltype,billtype.billformid.name as sourcebilltype,0L AS fromlogid,'B' AS targetbill,1 AS srcbillnum";
        ORM orm = new ORMImpl();
        QFilter ccQfilterByCostCenter = getCcQfilterByCostCenter(costCenterSources, costCenterSourceType, "om_mftorder");
        QFilter setQfilter = null;
        if (!CadEmptyUtils.isEmpty(collectMap)) {
            Map<String, Set<Long>> entryMap = collectMap.get("om_mftorder");
            if (!CadEmptyUtils.isEmpty(entryMap)) {
                Set<Long> transactiontype = entryMap.get("transactiontype");
                if (!CadEmptyUtils.isEmpty(transactiontype)) {
                    setQfilter = new QFilter("transactiontype", "not in", transactiontype);
                }
            }
        }
        return orm.queryDataSet(algoKey, "om_mftorder", selectFileds, new QFilter[]{filter, ccQfilterByCostCenter, setQfilter}, "", -1, null);
    }

    /**
     * Reads production-order change logs, or returns null when pom_xmftorderlog is not registered
     * in bos_objecttype; getManuBillDataSet treats null as having no logs. Each row is rebuilt
     * column by column, with qty replaced by the delta that parseQty reads from the log text. For
     * example, "10->12↑" becomes 2.
     */
    public static DataSet getPomXmftOrderLog(QFilter filter, String algoKey) {
        boolean exists = QueryServiceHelper.exists("bos_objecttype", new QFilter[]{new QFilter("number", "=", "pom_xmftorderlog")});
        if (!exists) {
            return null;
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "pom_xmftorderlog", "id,xbillno,srcbillid,srcbillentryid,entryentity.qty as qty", new QFilter[]{filter}, null);
        int len = dataSet.getRowMeta().getFields().length;
        List<Object[]> dataList = new ArrayList<Object[]>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String qty = row.getString("qty");
            // parseQty gives null for text it cannot read, and String.valueOf turns that into the
            // text null. The filter qty != 'null' below drops those rows.
            qty = String.valueOf(parseQty(qty));
            Object[] dataRow = new Object[len];
            for (int i = 0; i < len; i++) {
                if ("qty".equals(dataSet.getRowMeta().getFieldName(i))) {
                    dataRow[i] = qty;
                } else {
                    dataRow[i] = row.get(i);
                }

            }
            dataList.add(dataRow);
        }
        String proBillChange = ResManager.loadKDString("生产工单变更单", "LogarithmHelper_40", "macc-cad-common");
        // Each row is tagged with the log form as srcbilltype and a localized label as
        // sourcebilltype, which are the names getManuBillDataSet selects.
        return Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(), dataSet.getRowMeta())
                .filter("qty != 'null'").addField("'pom_xmftorderlog'", "srcbilltype").addField(String.format("'%s'", proBillChange), "sourcebilltype");
    }

    /**
     * Outsourced twin of getPomXmftOrderLog. It reads om_xmftorderlog with the same qty parsing
     * and the same drop of unreadable rows, and returns null when the form is not registered.
     */
    public static DataSet getOmXmftOrderLog(QFilter filter, String algoKey) {
        boolean exists = QueryServiceHelper.exists("bos_objecttype", new QFilter[]{new QFilter("number", "=", "om_xmftorderlog")});
        if (!exists) {
            return null;
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "om_xmftorderlog", "id,xbillno,srcbillid,srcbillentryid,entryentity.qty as qty", new QFilter[]{filter}, null);
        int len = dataSet.getRowMeta().getFields().length;
        List<Object[]> dataList = new ArrayList<Object[]>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String qty = row.getString("qty");
            qty = String.valueOf(parseQty(qty));
            Object[] dataRow = new Object[len];
            for (int i = 0; i < len; i++) {
                if ("qty".equals(dataSet.getRowMeta().getFieldName(i))) {
                    dataRow[i] = qty;
                } else {
                    dataRow[i] = row.get(i);
                }

            }
            dataList.add(dataRow);
        }
        String outBillChange = ResManager.loadKDString("委外工单变更单", "LogarithmHelper_41", "macc-cad-common");
        return Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(), dataSet.getRowMeta())
                .filter("qty != 'null'").addField("'om_xmftorderlog'", "srcbilltype").addField(String.format("'%s'", outBillChange), "sourcebilltype");
    }

    /**
     * Reads production-order split logs, or returns null when the form is not registered. The
     * quantity is the change caused by the split, aftqty minus befqty, so splitting 100 down to 60
     * gives -40. The log id doubles as xbillno, so the bill number shown for a split is its id.
     */
    public static DataSet getPomMftOrderSplitLog(QFilter filter, String algoKey) {
        boolean exists = QueryServiceHelper.exists("bos_objecttype", new QFilter[]{new QFilter("number", "=", "pom_mftorder_splitlog")});
        if (!exists) {
            return null;
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "pom_mftorder_splitlog", "id,orderid as srcbillid,orderentryid as srcbillentryid,aftsplitqty as aftqty,befsplitqty as befqty,id as xbillno", new QFilter[]{filter}, null);
        String proBillSplit = ResManager.loadKDString("生产工单拆分单", "LogarithmHelper_42", "macc-cad-common");
        return dataSet.select("id,xbillno,srcbillid,srcbillentryid,aftqty-befqty as qty").filter("qty is not null")
                .addField("'pom_mftorder_splitlog'", "srcbilltype").addField(String.format("'%s'", proBillSplit), "sourcebilltype");
    }

    /**
     * Outsourced twin of getPomMftOrderSplitLog. It reads om_mftorder_splitog with the same
     * after-minus-before rule.
     */
    public static DataSet getOmMftOrderSplitLog(QFilter filter, String algoKey) {
        boolean exists = QueryServiceHelper.exists("bos_objecttype", new QFilter[]{new QFilter("number", "=", "om_mftorder_splitog")});
        if (!exists) {
            return null;
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "om_mftorder_splitog", "id,orderid as srcbillid,orderentryid as srcbillentryid,aftsplitqty as aftqty,befsplitqty as befqty,id as xbillno", new QFilter[]{filter}, null);
        String proBillSplit = ResManager.loadKDString("委外工单拆分单", "LogarithmHelper_61", "macc-cad-common");
        return dataSet.select("id,xbillno,srcbillid,srcbillentryid,aftqty-befqty as qty").filter("qty is not null")
                .addField("'om_mftorder_splitog'", "srcbilltype").addField(String.format("'%s'", proBillSplit), "sourcebilltype");
    }


    /**
     * Queries planned-output bills as the target side. qty is selected twice, so calqty can later
     * be replaced by the per-cost-object total while qty keeps the bill's own value. srcbilltype
     * is exposed as sourceType for the aca scope filter.
     */
    public static DataSet getPlannedOutput(QFilter filter, String algoKey) {
        String selectFiledstwo = "id, costobject,billno AS plannedoutputbillno,accountorg,manuorg,manuorg.name AS manuorgname,costcenter,sourcebill,sourcebillentry,costobject.srcbillrow AS srcbillrow,fromlogid,material,baseunit,qty,qty AS calqty,closestatu AS closestatus,closedatetime AS closetime,bizdate,srcbilltype sourceType,srcbilltype.name sourcebilltype,1 AS billnum,collconfig";
        ORM orm = new ORMImpl();
        return orm.queryDataSet(algoKey, "cad_plannedoutputbill", selectFiledstwo, new QFilter[]{filter}, "", -1, null);
    }

    /**
     * 完工产量归集差异单数据源
     *
     * @param logarithmParam
     * @param filter
     * @param entity
     * @param algoKey
     * @return
     */
    public static DataSet getFactoutputLogarithm(LogarithmParam logarithmParam, QFilter filter, String algoKey, String entity, Set<String> ranges) {
        // Reports completed-output bills whose quantity or material differs from the source
        // inbound entry. WIPCOMPELETE keeps production inbound and return bills, and WWGRK keeps
        // outsourced completion inbound bills. The same list filters srcbilltype on the source
        // side and completetype on the target side. Pairs match on id = sourcebill and entryId =
        // sourcebillentry, and single rows are compared directly rather than totals.
        logger.info("完工产量归集差异表查询开始" + entity);
        DataSet dataSetSource = getFactoutputSource(logarithmParam, algoKey);
        DataSet dataSetFact = getFactoutput(filter, algoKey, entity);
        List<String> srcbilltype = new ArrayList<>(10);
        if (ranges.contains("WIPCOMPELETE")) {
            srcbilltype.add(String.format("'%s'", "im_mdc_mftmanuinbill"));
            srcbilltype.add(String.format("'%s'", "im_mdc_mftreturnbill"));
        }
        if (ranges.contains("WWGRK")) {
            srcbilltype.add(String.format("'%s'", "im_mdc_omcmplinbill"));
        }
        if (srcbilltype.size() > 0) {
            dataSetSource = dataSetSource.filter("srcbilltype in (" + StringUtils.join(srcbilltype, ",") + ")");
            dataSetFact = dataSetFact.filter("completetype in (" + StringUtils.join(srcbilltype, ",") + ")");
        }

        DataSet dataSet = dataSetSource.join(dataSetFact).on("id", "sourcebill").on("entryId", "sourcebillentry")
                .select(new String[]{"bizorg", "manubillno", "bizbillno", "entryseq", "invscheme", "transactiontype", "bizmaterial", "bizbaseunit", "bizqty", "srcbilltype", "targetbill"},
                        new String[]{"costcenter", "factoutputbillno", "material", "baseunit", "completeqty", "costobject", "sourcebilltype",})
                .finish()
                .filter("bizqty != completeqty or bizmaterial != material")
                .orderBy(new String[]{"bizorg", "costcenter", "bizbillno", "factoutputbillno"});
        logger.info("完工产量归集差异表查询结束" + entity);
        return dataSet;
    }

    /**
     * 完工产量归集 - 源数据
     *
     * @param logarithmParam
     * @param algoKey
     * @return
     */
    public static DataSet getFactoutputSource(LogarithmParam logarithmParam, String algoKey) {
        // Seeds an empty im_mdc_mftmanuinbill query and unions each config's rows, renamed to
        // bizmaterial, bizbaseunit and bizqty, then makes the result distinct. The department
        // column comes from the entry's producedept when the entry has that property, otherwise
        // from the header bizdept.
        Set<String> billentrySet = EntityPropertyHelper.getEntryPropertys("im_mdc_mftmanuinbill", "billentry");
        String dept = "bizdept";
        if (billentrySet.contains("producedept")) {
            dept = "billentry".concat(".").concat("producedept");
        }
        String selectFileds = "id,billtype,billno AS bizbillno,productionorg AS bizorg,productionorg.name AS bizorgname,invscheme,invscheme AS transactiontype,invscheme.name AS transactiontypename,billentry.id AS entryId,billentry.seq AS entryseq," + dept + " AS adminorg,billentry.workcenterid AS workcenter,billentry.material.masterid AS bizmaterial,billentry.unit AS bizbaseunit,billentry.baseqty AS bizqty,billentry.manubill AS manubillno,billtype.billformid as srcbilltype,billtype.billformid.name as sourcebilltype,'C' AS targetbill,1 AS srcbillnum";
        QFilter filter = new QFilter("1", "=", 2);
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet(algoKey, "im_mdc_mftmanuinbill", selectFileds, new QFilter[]{filter}, "", -1, null);
        Map<Long, DataSet> collConfigDataSetMap = getCollconfigsDataSet(logarithmParam, "cad_factnedoutputbill");
        if (collConfigDataSetMap.size() > 0) {
            String queryFields = "id,billtype,bizbillno,bizorg,bizorgname,invscheme,transactiontype,transactiontypename,entryId,entryseq,adminorg,workcenter,material AS bizmaterial,baseunit AS bizbaseunit,completeqty AS bizqty,manubillno,srcbilltype,sourcebilltype,targetbill,srcbillnum";
            DataSet tempDataSet;
            for (Map.Entry<Long, DataSet> map : collConfigDataSetMap.entrySet()) {
                DataSet dataset = map.getValue();
                tempDataSet = dataset.select(queryFields);
                dataSet = DataSetUtils.union(dataSet, tempDataSet);
            }
        }
        return dataSet.distinct();
    }

    /**
     * 根据订单组织查询成本核算对象的源单
     *
     * @param logarithmParam
     * @param orgId
     * @return
     */
    public static Set<Long> queryObjSourceBill(LogarithmParam logarithmParam, long orgId) {
        // Collects the non-empty probill values of cost objects in the given org with billstatus
        // C, and also appends them to logarithmParam's entry id list. getCollconfigsDataSet reads
        // that list for its entry-scoped query, so the ids take effect only if this runs first. An
        // org id that CadEmptyUtils treats as empty returns an empty set and leaves the parameter
        // unchanged.
        Set<Long> entryIds = new HashSet<Long>(32);
        if (CadEmptyUtils.isEmpty(orgId)) {
            return entryIds;
        }
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        QFilter[] filters = new QFilter[]{orgQf, billStatusQf};
        DataSet costObjects = QueryServiceHelper.queryDataSet(
                "ColDiffRptBase.queryObj",
                "cad_costobject",
                "probill", filters, "id desc");
        if (costObjects != null) {
            for (Row costObject : costObjects) {
                Long proBill = costObject.getLong("probill");
                if (!CadEmptyUtils.isEmpty(proBill)) {
                    entryIds.add(proBill);
                }
            }
        }
        logarithmParam.getEntryIds().addAll(entryIds);
        return entryIds;
    }


    /**
     * 完工产量
     *
     * @param filter
     * @param algoKey
     * @param entity
     * @return
     */
    public static DataSet getFactoutput(QFilter filter, String algoKey, String entity) {
        // Queries the completed-output target under the given entity name. srcbilltype is exposed
        // as completetype, so the scope filter can match it against source form names.
        String selectFiledsThree = "id,billno AS factoutputbillno,org,manuorg,manuorg.name AS manuorgname,costcenter,sourcebill,sourcebillentry,material,baseunit,completeqty,entryentity.costobject AS costobject,bookdate,srcbilltype completetype,srcbilltype.name sourcebilltype,1 AS billnum";
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet(algoKey, entity, selectFiledsThree, new QFilter[]{filter}, "", -1, null);
        return dataSet;
    }


    /**
     * 材料耗用量归集差异表查询
     *
     * @param logarithmParam
     * @param filter
     * @param entity
     * @param algoKey
     * @return
     */
    public static DataSet getMatUseCollectLogarithm(LogarithmParam logarithmParam, QFilter filter, String algoKey, String entity, Set<String> ranges) {
        // Reports material-use bills whose quantity or material differs from the source entry.
        // PRO_GET keeps production issue, return and feed confirmations, GET_OUTSTORAGE keeps
        // requisition out bills, and WLL keeps the outsourced ones. The same list filters
        // srcbilltype on the source side and srcbill on the target side. Pairs match on id =
        // sourcebillid and entryId = sourceEntryId.
        logger.info("材料耗用归集差异表查询开始");
        if (StringUtils.isBlank(entity)) {
            return null;
        }
        DataSet dataSetSource = getMatUseCollectSource(logarithmParam, algoKey);
        DataSet dataSetMat = getMatUseCollect(filter, algoKey, entity);
        List<String> srcbilltype = new ArrayList<>(10);
        if (ranges.contains("PRO_GET")) {
            srcbilltype.add(String.format("'%s'", "im_mdc_mftproorder"));
            srcbilltype.add(String.format("'%s'", "im_mdc_mftreturnorder"));
            srcbilltype.add(String.format("'%s'", "im_mdc_mftfeedorder"));
        }
        if (ranges.contains("GET_OUTSTORAGE")) {
            srcbilltype.add(String.format("'%s'", "im_materialreqoutbill"));
        }
        if (ranges.contains("WLL")) {
            srcbilltype.add(String.format("'%s'", "im_mdc_omoutbill"));
            srcbilltype.add(String.format("'%s'", "im_mdc_omreturnbill"));
            srcbilltype.add(String.format("'%s'", "im_mdc_omfeedbill"));
        }
        if (srcbilltype.size() > 0) {
            dataSetSource = dataSetSource.filter("srcbilltype in (" + StringUtils.join(srcbilltype, ",") + ")");
            dataSetMat = dataSetMat.filter("srcbill in (" + StringUtils.join(srcbilltype, ",") + ")");
        }
        DataSet dataSet = dataSetSource.join(dataSetMat).on("id", "sourcebillid").on("entryId", "sourceEntryId")
                .select(new String[]{"bizorg", "manubillno", "bizbillno", "entryseq", "invscheme", "transactiontype", "bizmaterial", "bizbaseunit", "bizqty", "srcbilltype"},
                        new String[]{"costcenter", "matcollectbillno", "material", "unit", "qty",
                                "appnum", "sourcebilltype", "targetbill", "entryseq1"}).finish()
                .filter("bizqty != qty or bizmaterial != material").orderBy(new String[]{"bizorg", "costcenter", "bizbillno", "matcollectbillno"});
        logger.info("材料耗用归集差异表查询结束");
        return dataSet;
    }

    /**
     * 材料耗用归集差异表 源单据
     *
     * @param logarithmParam
     * @param algoKey
     * @return
     */
    public static DataSet getMatUseCollectSource(LogarithmParam logarithmParam, String algoKey) {
        // Builds the material-use source set from an empty im_mdc_mftproorder seed plus each
        // config's rows. Config columns entryentity.material and entryentity.qty are renamed to
        // bizmaterial and bizqty. An appnum of ACA, in any letter case, loads configs for
        // aca_matusecollect; any other value loads configs for sca_matusecollect.
        String selectFileds = "id,billtype,billno AS bizbillno,bizorg,bizorg.name AS bizorgname,invscheme,invscheme AS transactiontype,invscheme.name AS transactiontypename,bookdate,billentry.id AS entryId,billentry.seq AS entryseq,billentry.material.masterid AS bizmaterial,billentry.baseunit AS bizbaseunit,billentry.baseqty AS bizqty,billentry.manubill AS manubillno,billentry.manuentry AS manuentry, bizdept AS adminorg,billentry.oprworkcenter AS workcenter,workshopid,'E' AS targetbill,1 AS srcbillnum,billtype.billformid AS srcbilltype,billtype.billformid.name AS sourcebilltype";
        QFilter filter = new QFilter("1", "=", 2);
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet(algoKey, "im_mdc_mftproorder", selectFileds, new QFilter[]{filter}, "", -1, null);
        String entity = "sca_matusecollect";
        if ("ACA".equalsIgnoreCase(logarithmParam.getAppnum())) {
            entity = "aca_matusecollect";
        }
        Map<Long, DataSet> collConfigDataSetMap = getCollconfigsDataSet(logarithmParam, entity);
        if (collConfigDataSetMap.size() > 0) {
            String queryFields = "id,billtype,bizbillno,bizorg,bizorgname,invscheme,transactiontype,transactiontypename,bookdate,entryId,entryseq,entryentity.material AS bizmaterial,bizbaseunit,entryentity.qty AS bizqty,manubillno,manuentry,adminorg,workcenter,workshopid,targetbill,srcbillnum,srcbilltype,sourcebilltype";
            DataSet tempDataSet;
            for (Map.Entry<Long, DataSet> map : collConfigDataSetMap.entrySet()) {
                DataSet dataset = map.getValue();
                tempDataSet = dataset.select(queryFields);
                dataSet = DataSetUtils.union(dataSet, tempDataSet);
            }
        }
        return dataSet;
    }

    /**
     * 材料耗用归集差异表 -> 目标单据
     *
     * @param filter
     * @param algoKey
     * @return
     */
    public static DataSet getMatUseCollect(QFilter filter, String algoKey, String entity) {
        // Queries the material-use target with one row per entry. srcbilltype becomes srcbill for
        // the scope filter, and entryentity.seq is kept as entryseq1 so it does not clash with the
        // source's entryseq after the join.
        String selectFiledsThree = "id,billno AS matcollectbillno,org,manuorg,manuorg.name AS manuorgname,costcenter,srcbilltype AS srcbill,appnum,sourcebillid,entryentity.seq AS entryseq1,entryentity.sourcebillentryid AS sourceEntryId,entryentity.material AS material,entryentity.unit AS unit,entryentity.qty AS qty\t,bookdate,srcbilltype.name sourcebilltype,1 AS billnum";
        ORM orm = new ORMImpl();
        return orm.queryDataSet(algoKey, entity, selectFiledsThree, new QFilter[]{filter}, "", -1, null);
    }


    /**
     * 资源耗用量归集差异表查询
     *
     * @param logarithmParam
     * @param filter
     * @param entity
     * @param algoKey
     * @return
     */
    public static DataSet getResourceUseLogarithm(LogarithmParam logarithmParam, QFilter filter, String algoKey, String entity, Set<String> ranges) {
        // Reports resource-use rows that differ from the source report line. Each source row gets
        // a selectKey made of bill number, entry seq and sub-entry seq joined by dashes, for
        // example RB001-3-1. That key is matched against the target's resourceusebillno together
        // with id = srcbillid. Resource, material, hours and unit are compared, and for sca also
        // completed quantity against factuse.
        logger.info("资源耗用量归集差异表查询开始" + entity);
        String appnum = logarithmParam.getAppnum();
        DataSet dataSetSource = getResourceUseSource(logarithmParam, algoKey)
                .addField("bizbillno+'-'+cast(seq AS String)+'-'+cast(subseq AS String)", "selectKey");

        DataSet dataSetResource = getResourceUse(filter, algoKey, entity);
        List<String> srcbilltype = new ArrayList<>(10);
        List<String> sourcebilltype = new ArrayList<>(10);
        // Source rows are narrowed by form name and target rows by the localized label that
        // getResourceUse derives. Both lists are therefore built in step from the same scope
        // codes.
        if (ranges.contains("PROCESSREPORT")) {
            srcbilltype.add(String.format("'%s'", "sfc_processreportbill"));
            sourcebilltype.add(String.format("'%s'", MultiLanguageConstants.getCadProcessReportBill()));
        }
        if (ranges.contains("PROCESSADJUST")) {
            srcbilltype.add(String.format("'%s'", "sfc_reportresource_adjust"));
            sourcebilltype.add(String.format("'%s'", MultiLanguageConstants.getCadReportResourceAdjust()));
        }
        if (ranges.contains("MFTORDERREPORT")) {
            srcbilltype.add(String.format("'%s'", "pom_mftorderreport"));
            sourcebilltype.add(String.format("'%s'", MultiLanguageConstants.getCadMftOrderReport()));
        }
        if (ranges.contains("WGXHB")) {
            srcbilltype.add(String.format("'%s'", "om_processreport"));
            sourcebilltype.add(String.format("'%s'", MultiLanguageConstants.getCadProcessReport()));
        }
        if (srcbilltype.size() > 0) {
            dataSetSource = dataSetSource.filter("srcbilltype in (" + StringUtils.join(srcbilltype, ",") + ")");
        }
        if (sourcebilltype.size() > 0) {
            dataSetResource = dataSetResource.filter("sourcebilltype in (" + StringUtils.join(sourcebilltype, ",") + ")");
        }
        String filterStr = "entryresource != resource or bizmaterial != material or subentrysumqty != facthour or subentryunit != workhour";
        if ("sca".equals(appnum)) {
            filterStr = "entryresource != resource or bizmaterial != material or subentryunit != workhour or subentrysumqty != facthour or completqty != factuse";
        }
        DataSet dataSet3 = dataSetSource.join(dataSetResource).on("id", "srcbillid").on("selectKey", "resourceusebillno")
                .select(new String[]{"bizorg", "manubillno", "bizbillno", "subseq", "bizmaterial", "oprunit", "transactiontype",
                                "completqty", "srcbilltype", "entryresource", "subentryunit", "subentrysumqty", "targetbill", "sourcebilltype"},
                        new String[]{"costcenter", "resourceusebillno", "material", "resource", "workhour", "facthour", "factuse", "factbatch",
                                "costobject"})
                .finish()
                .filter(filterStr)
                .orderBy(new String[]{"bizorg", "costcenter", "bizbillno", "resourceusebillno"});
        logger.info("资源耗用量归集差异表查询结束" + entity);
        return dataSet3;
    }

    /**
     * 根据目标单据，查询资源耗用量
     *
     * @param filter
     * @param algoKey
     * @return
     */
    public static DataSet getResourceUse(QFilter filter, String algoKey, String entity) {
        // Queries the resource-use target. The case expression turns srcbilltype into the same
        // localized labels that the scope filter uses. Any value other than the three named forms
        // gets the process-report label.
        String selectFiledsThree = "id,billno AS resourceusebillno,org,manuorg,manuorg.name AS manuorgname,costcenter,resource,srcbillid,entryentity.material AS material,entryentity.workhour AS workhour,entryentity.facthour AS facthour,entryentity.factuse AS factuse,entryentity.factbatch AS factbatch,entryentity.costobject AS costobject,case when srcbilltype = 'sfc_processreportbill' then '"+MultiLanguageConstants.getCadProcessReportBill()+"' when srcbilltype = 'sfc_reportresource_adjust' then '"+MultiLanguageConstants.getCadReportResourceAdjust()+"' when srcbilltype = 'pom_mftorderreport' then '"+MultiLanguageConstants.getCadMftOrderReport()+"' else '"+MultiLanguageConstants.getCadProcessReport()+"' end sourcebilltype,1 AS billnum";
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet(algoKey, entity, selectFiledsThree, new QFilter[]{filter}, "", -1, null);
        return dataSet;
    }

    /**
     * 资源耗用量归集差异源数据获取
     *
     * @param logarithmParam
     * @param algoKey
     * @return
     */
    public static DataSet getResourceUseSource(LogarithmParam logarithmParam, String algoKey) {
        // Builds the resource-use source set from an empty sfc_processreportbill seed plus each
        // config's rows. Config columns are renamed to source names: mapped entryentity.workhour
        // lands in oprunit, entryentity.facthour in subentrysumqty and resource in entryresource,
        // which the difference filter then compares.
        String selectFileds = "id, billno AS bizbillno, org AS bizorg, org.name AS bizorgname, sumentry.seq AS seq,sumentry.sequnit AS oprunit,sumentry.completqty AS completqty,sumentry.manufacturenun AS manubillno,'' AS manftechno,0 AS transactiontype,'' AS transactiontypename,sumentry.repsubentryentity.seq AS subseq,sumentry.repsubentryentity.represources AS entryresource,sumentry.repsubentryentity.repactivity.unit AS subentryunit,sumentry.repsubentryentity.repactualqty AS subentrysumqty,docbilltype.billformid as srcbilltype,docbilltype.billformid.name as sourcebilltype,sumentry.material.masterid AS bizmaterial,productworkshop.workshoporg AS adminorg,sumentry.workcenter AS workcenter,'D' AS targetbill,1 AS srcbillnum";
        QFilter filter = new QFilter("1", "=", 2);
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet(algoKey, "sfc_processreportbill", selectFileds, new QFilter[]{filter}, "", -1, null);
        Map<Long, DataSet> collConfigDataSetMap = getCollconfigsDataSet(logarithmParam, "sca_resourceuse");
        if (collConfigDataSetMap.size() > 0) {
            String queryFields = "id,bizbillno,bizorg,bizorgname,seq,entryentity.workhour AS oprunit,completqty,manubillno,manftechno,transactiontype,transactiontypename,subseq,resource AS entryresource,subentryunit,entryentity.facthour AS subentrysumqty,srcbilltype,sourcebilltype,entryentity.material AS bizmaterial,adminorg,workcenter,targetbill,srcbillnum";
            DataSet tempDataSet;
            for (Map.Entry<Long, DataSet> map : collConfigDataSetMap.entrySet()) {
                DataSet dataset = map.getValue();
                tempDataSet = dataset.select(queryFields);
                dataSet = DataSetUtils.union(dataSet, tempDataSet);
            }
        }
        return dataSet;
    }

    /**
     * 获取账户下辅助核算
     *
     * @param account
     * @return
     */
    public static List<String> getAccountFlex(DynamicObjectCollection account) {
        // Returns the flex fields common to all accounts. {a,b,c} and {b,c,d} give {b,c}. The
        // first account's fields are added; every later account's fields are intersected.
        List<String> list = new ArrayList<>();
        // An empty collection gives an empty list. Once the running list becomes empty, every
        // later account leaves it empty.
        boolean first = true;
        for (DynamicObject dy : account) {
            Long accountId = dy.getLong("id");
            if (!first) {
                list.retainAll(getAssistByAcc(accountId));
            } else {
                list.addAll(getAssistByAcc(accountId));
                first = false;
            }
        }
        return list;
    }

    /**
     * 获取本身辅助核算
     *
     * @param accId
     * @return
     */
    private static List<String> getAssistByAcc(long accId) {
        // Lists the flex field names of the account's assist items whose value type is 1 or 2.
        // Assist items with other value types are left out.
        List<String> result = new ArrayList<>();
        QFilter accFilter = new QFilter("id", "=", accId);
        QFilter typeFilter = new QFilter("checkitementry.asstactitem.valuetype", "in", new String[]{"1", "2"});
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem.flexfield assist", new QFilter[]{accFilter, typeFilter});
        for (DynamicObject col : cols) {
            result.add(col.getString("assist"));
        }
        return result;
    }

    /**
     * 获取辅助核算
     *
     * @param source
     * @param flexfields
     * @return bos_flex_property Property row
     */
    public static DynamicObject getFlexPropertyId(String source, List<String> flexfields) {
        // Returns a bos_flex_property row whose flexfield is among the given names and whose
        // valuesource equals source, or null when none matches.
        QFilter flexFilter = new QFilter("flexfield", "in", flexfields);
        QFilter sourceFilter = new QFilter("valuesource", "=", source);
        DynamicObject result = QueryServiceHelper.queryOne("bos_flex_property", "id,flexfield", new QFilter[]{flexFilter, sourceFilter});
        if (result == null) {
            return null;
        }
        return result;
    }

    /**
     * 成本中心转bd_accountview的核算信息ID
     *
     * @param newAccounts
     * @return
     */
    public static Long getCostCenterAccountId(DynamicObjectCollection newAccounts) {
        // Maps the accounts' shared flex fields to the cost-center flex property id, returning 0
        // when there is none.
        List<String> AccountFlexs = getAccountFlex(newAccounts);
        DynamicObject dy = getFlexPropertyId("bos_costcenter", AccountFlexs);
        if (dy == null) {
            return 0L;
        }
        return dy.getLong("id");
    }

    /**
     * 报销费用明细转bd_accountview的核算信息ID
     *
     * @param newAccounts
     * @return
     */
    public static Long getExpenseitemeditAccountId(DynamicObjectCollection newAccounts) {
        // Same lookup as getCostCenterAccountId, but for the er_expenseitemedit value source; it
        // also returns 0 when nothing matches.
        List<String> AccountFlexs = getAccountFlex(newAccounts);
        DynamicObject dy = getFlexPropertyId("er_expenseitemedit", AccountFlexs);
        if (dy == null) {
            return 0L;
        }
        return dy.getLong("id");
    }

    /**
     * Reads the net change from change-log text of the form old->new followed by an arrow mark.
     * Spaces are removed before splitting, so "10 -> 12↑" gives 12 - 10 = 2 and "12->10↓" gives
     * -2. Null, empty text, text without "->" or with more than one "->", and a part that is not a
     * number all yield null; a parse failure is also logged.
     */
    private static BigDecimal parseQty(String qty) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(qty)) {
            return null;
        }
        String splictStr = "->";
        if (!qty.contains(splictStr)) {
            return null;
        }
        String[] split = qty.trim().replace(" ", "").split(splictStr);
        if (split.length != 2) {
            return null;
        }
        String endQtyStr = split[1];
        // The trailing arrow is required, so a bare "10->12" falls through and returns null at the
        // end.
        if (endQtyStr.endsWith("↓") || endQtyStr.endsWith("↑")) {
            String substring = endQtyStr.substring(0, endQtyStr.length() - 1);
            try {
                BigDecimal endQty = new BigDecimal(substring);
                BigDecimal startQty = new BigDecimal(split[0]);
                return endQty.subtract(startQty);
            } catch (Exception e) {
                logger.error("数量字符串解析异常,可能导致部分差异单数量错误", e);
                return null;
            }
        }
        return null;
    }

    /**
     * 将工单变更单、拆分单数据并入工单源数据
     * @param manuBillsSourceDataSet
     * @param xmftOrderLogDataSet
     * @param xmftOrderSplitLogDataSet
     * @param notCurrManuBillQFilter
     * @param isOutSource
     * @return
     */
    public static DataSet getManuBillDataSet(DataSet manuBillsSourceDataSet, DataSet xmftOrderLogDataSet,
                                             DataSet xmftOrderSplitLogDataSet, QFilter notCurrManuBillQFilter, Boolean isOutSource, String algoKey, Map<String, Map<String, Set<Long>>> collectMap) {
        // Merges change logs and then split logs into the order source set. Each log is
        // left-joined to the orders on srcbillid and srcbillentryid. A log whose order is in the
        // set (id not null) takes that order's columns and becomes an extra row, with the log
        // number and delta as bizbillno and bizqty. Logs whose order is missing are resolved
        // through getNotCurrManuBillDataSet. A null log set skips its step.
        DataSet logDataSet = xmftOrderLogDataSet == null ? null : xmftOrderLogDataSet.join(manuBillsSourceDataSet.copy(), JoinType.LEFT).on("srcbillid", "id").on("srcbillentryid", "entryId")
                .select(new String[]{"id as fromlogid", "srcbillid", "srcbillentryid", "xbillno as bizbillno", "cast(qty as BigDecimal) as bizqty", "srcbilltype", "sourcebilltype"},
                        new String[]{"id", "bizorg", "bizorgname", "transactiontype", "transactiontypename", "isprocedure", "entryId", "entryseq", "bizmaterial", "transmittime", "adminorg",
                                "workcenter", "bizbaseunit", "bizstatus", "bizclosetime", "targetbill", "srcbillnum"})
                .finish();
        // Matched log rows are reordered to the source layout, so the union below lines up column
        // by column.
        DataSet curLogDataSet = logDataSet == null ? null : logDataSet.filter("id is not null").select(manuBillsSourceDataSet.getRowMeta().getFieldNames());
        DataSet notCurLogDataSet = logDataSet == null ? null : logDataSet.filter("id is null");
        DataSet notCurrManuBillDataSet = getNotCurrManuBillDataSet(notCurLogDataSet, notCurrManuBillQFilter, isOutSource, algoKey, collectMap);
        // Here the orders found by the fallback lookup are the left side. The filter on bizbillno
        // removes orders that no log row joined to, leaving one row per log with the order's
        // columns filled in.
        notCurLogDataSet = notCurrManuBillDataSet == null ? null : notCurrManuBillDataSet.join(notCurLogDataSet, JoinType.LEFT).on("id", "srcbillid").on("entryId", "srcbillentryid")
                .select(new String[]{"id", "bizorg", "bizorgname", "transactiontype", "transactiontypename", "isprocedure", "entryId",
                                "entryseq", "bizmaterial", "transmittime", "adminorg", "workcenter", "bizbaseunit", "bizstatus",
                                "bizclosetime", "targetbill", "srcbillnum"},
                        new String[]{"fromlogid", "bizbillno", "bizqty", "srcbilltype", "sourcebilltype"})
                .finish().select(notCurrManuBillDataSet.getRowMeta().getFieldNames())
                .filter("bizbillno is not null");


        if (curLogDataSet != null) {
            manuBillsSourceDataSet = manuBillsSourceDataSet.union(curLogDataSet);
        }
        if (notCurLogDataSet != null) {
            manuBillsSourceDataSet = manuBillsSourceDataSet.union(notCurLogDataSet);
        }
        if (xmftOrderSplitLogDataSet == null) {
            return manuBillsSourceDataSet;
        }
        // Split logs join a copy of the set that already holds change-log rows, so
        // manuBillsSourceDataSet can still be unioned afterwards. xbillno is cast to String
        // because the split log fills it with its numeric id.
        DataSet splitLogDataSet = xmftOrderSplitLogDataSet.join(manuBillsSourceDataSet.copy(), JoinType.LEFT).on("srcbillid", "id").on("srcbillentryid", "entryId")
                .select(new String[]{"id as fromlogid", "srcbillid", "srcbillentryid", "cast(xbillno as String) as bizbillno", "qty as bizqty", "srcbilltype", "sourcebilltype"},
                        new String[]{"id", "bizorg", "bizorgname", "transactiontype", "transactiontypename", "isprocedure", "entryId", "entryseq", "bizmaterial", "transmittime", "adminorg",
                                "workcenter", "bizbaseunit", "bizstatus", "bizclosetime", "targetbill", "srcbillnum"})
                .finish();
        DataSet curSplitLogDataSet = splitLogDataSet.filter("id is not null").select(manuBillsSourceDataSet.getRowMeta().getFieldNames());
        DataSet notCurSplitLogDataSet = splitLogDataSet.filter("id is null");
        notCurrManuBillDataSet = getNotCurrManuBillDataSet(notCurSplitLogDataSet, notCurrManuBillQFilter, isOutSource, algoKey, collectMap);
        notCurSplitLogDataSet = notCurrManuBillDataSet == null ? null : notCurrManuBillDataSet.join(notCurSplitLogDataSet, JoinType.LEFT).on("id", "srcbillid").on("entryId", "srcbillentryid")
                .select(new String[]{"id", "bizorg", "bizorgname", "transactiontype", "transactiontypename", "isprocedure", "entryId",
                                "entryseq", "bizmaterial", "transmittime", "adminorg", "workcenter", "bizbaseunit", "bizstatus",
                                "bizclosetime", "targetbill", "srcbillnum"},
                        new String[]{"fromlogid", "bizbillno", "bizqty", "srcbilltype", "sourcebilltype"})
                .finish().select(notCurrManuBillDataSet.getRowMeta().getFieldNames())
                .filter("bizbillno is not null");
        if (curSplitLogDataSet != null) {
            manuBillsSourceDataSet = manuBillsSourceDataSet.union(curSplitLogDataSet);
        }
        if (notCurSplitLogDataSet != null) {
            manuBillsSourceDataSet = manuBillsSourceDataSet.union(notCurSplitLogDataSet);
        }
        return manuBillsSourceDataSet;
    }

    /**
     * Looks up orders that logs point to but the source set lacks. Order ids and entry ids go into
     * two separate IN filters with a batch size of 20000, so an order id from one log paired with
     * an entry id from another could also match. The later join on both keys in getManuBillDataSet
     * restores the exact pairs. Null cost-center sources are passed, so no cost-center filter is
     * built. A null input returns null.
     */
    private static DataSet getNotCurrManuBillDataSet(DataSet notCurLogDataSet, QFilter notCurrManuBillQFilter, Boolean isOutSource, String algoKey, Map<String, Map<String, Set<Long>>> collectMap) {
        if (notCurLogDataSet == null) {
            return null;
        }
        // The rows are read from a copy, so the caller's set is still unread when
        // getManuBillDataSet joins it.
        notCurLogDataSet = notCurLogDataSet.copy();
        Set<Long> ids = new HashSet<>(20);
        Set<Long> entryIds = new HashSet<Long>(20);
        while (notCurLogDataSet.hasNext()) {
            Row row = notCurLogDataSet.next();
            if (row == null) {
                continue;
            }
            ids.add(row.getLong("srcbillid"));
            entryIds.add(row.getLong("srcbillentryid"));
        }

        QFilter filter = InFilterHelper.getQFilterByBachSize("id", new ArrayList<>(ids), "in", 20000);
        filter.and(InFilterHelper.getQFilterByBachSize("treeentryentity.id", new ArrayList<>(entryIds), "in", 20000));
        filter.and(notCurrManuBillQFilter);
        if (isOutSource) {
            return getOmManuBills(filter, null, null, algoKey, collectMap);
        } else {
            return getManuBills(filter, null, null, algoKey, collectMap);
        }
    }

    /**
     * 根据成本中心查询对应的过滤条件
     *
     * @param costCenterSources
     * @param costCenterSourceType
     * @param entity               源单
     * @return
     */
    private static QFilter getCcQfilterByCostCenter(List<Long> costCenterSources, String costCenterSourceType, String entity) {
        // Builds the filter that ties a source form to cost centers for one source type:
        // production org, production department or work center. Each form maps to the field
        // holding that dimension; for example, bos_adminorg with pom_mftorder filters
        // treeentryentity.producedept. An empty or null list returns null. An unknown source type,
        // or a form without a mapping for the type, returns 1 != 1, which matches no rows.
        if (costCenterSources == null || costCenterSources.isEmpty()) {
            return null;
        }
        switch (costCenterSourceType) {
            case "bos_org" /*生产组织*/:
                // 生产订单
                if ("pom_mftorder".equals(entity)) {
                    return new QFilter("org", "in", costCenterSources);
                }
                // 委外工单
                if ("om_mftorder".equals(entity)) {
                    return new QFilter("org", "in", costCenterSources);
                }
                // 完工入库单
                if ("im_mdc_mftmanuinbill".equals(entity)) {
                    return new QFilter("productionorg", "in", costCenterSources);
                }
                // 委外完工入库单
                if ("im_mdc_omcmplinbill".equals(entity)) {
                    return new QFilter("billentry.entryreqorg", "in", costCenterSources);
                }
                // 生产退料单/生产超领单，生产补料，委外退料单，委外超领单，委外补料单
                if ("im_productinbill".equals(entity)) {
                    return new QFilter("bizorg", "in", costCenterSources);
                }
                // 工序调整单
                if ("sfc_reportresource_adjust".equals(entity)) {
                    return new QFilter("org", "in", costCenterSources);
                }
                // 生产工序汇报单
                if ("sfc_processreportbill".equals(entity)) {
                    return new QFilter("org", "in", costCenterSources);
                }
                // 工单汇报
                if ("pom_mftorderreport".equals(entity)) {
                    return new QFilter("org", "in", costCenterSources);
                }
                // 委外工序汇报单
                if ("om_processreport".equals(entity)) {
                    return new QFilter("org", "in", costCenterSources);
                }
                // 生产投料确认单 / 生产超领确认单 / 生产退料确认单/生产补料确认单
                if ("im_mdc_mftproorder".equals(entity)) {
                    return new QFilter("bizorg", "in", costCenterSources);
                }
                // 委外投料确认单 / 委外超领确认单 / 委外退料确认单/委外补料确认单
                if ("im_mdc_omoutbill".equals(entity)) {
                    return new QFilter("bizorg", "in", costCenterSources);
                }
                // 领用单
                if ("im_materialreqoutbill".equals(entity)) {
                    return new QFilter("bizorg", "in", costCenterSources);
                }
                break;
            case "bos_adminorg" /*生产部门*/:
                // 生产订单 分录
                if ("pom_mftorder".equals(entity)) {
                    return new QFilter("treeentryentity.producedept", "in", costCenterSources);
                }
                // 委外工单 分录
                if ("om_mftorder".equals(entity)) {
                    return new QFilter("treeentryentity.producedept", "in", costCenterSources);

                }
                // 完工入库单 分录
                if ("im_mdc_mftmanuinbill".equals(entity)) {
                    // The department field is chosen the same way as in getFactoutputSource: the
                    // entry's producedept when that property exists, otherwise the header bizdept.
                    Set<String> billentrySet = EntityPropertyHelper.getEntryPropertys("im_mdc_mftmanuinbill", "billentry");
                    String dept = "bizdept";
                    if (billentrySet.contains("producedept")) {
                        dept = "billentry".concat(".").concat("producedept");
                    }
                    return new QFilter(dept, "in", costCenterSources);

                }
                // 委外完工入库单 分录
                if ("im_mdc_omcmplinbill".equals(entity)) {
                    return new QFilter("billentry.producedept", "in", costCenterSources);
                }
                // 生产退料单/生产超领单，生产补料，委外退料单，委外超领单，委外补料单 表头
                if ("im_productinbill".equals(entity)) {
                    return new QFilter("bizdept", "in", costCenterSources);
                }
                // 工序调整单 分录
                if ("sfc_reportresource_adjust".equals(entity)) {
                    return new QFilter("productworkshop", "in", costCenterSources);
                }
                // 生产工序汇报单 分录
                if ("sfc_processreportbill".equals(entity)) {
                    return new QFilter("productworkshop", "in", costCenterSources);

                }
                // 工单汇报 分录
                if ("pom_mftorderreport".equals(entity)) {
                    return new QFilter("sumentry.producedept", "in", costCenterSources);
                }
                // 委外工序汇报单 分录
                if ("om_processreport".equals(entity)) {
                    return new QFilter("productworkshop", "in", costCenterSources);
                }
                // 领用单
                if ("im_materialreqoutbill".equals(entity)) {
                    return new QFilter("bizdept", "in", costCenterSources);
                }
                // 生产投料确认单 / 生产超领确认单 / 生产退料确认单/生产补料确认单
                if ("im_mdc_mftproorder".equals(entity)) {
                    return new QFilter("bizdept", "in", costCenterSources);
                }

                // 委外投料确认单 / 委外超领确认单 / 委外退料确认单/委外补料确认单
                if ("im_mdc_omoutbill".equals(entity)) {
                    return new QFilter("bizdept", "in", costCenterSources);
                }
                break;
            case "mpdm_workcentre" /*工作中心*/:
                // 生产订单 分录
                if ("pom_mftorder".equals(entity)) {
                    // Work-center scope for production orders. It matches entries that
                    // CostCenterHelper finds for these work centers, or entries whose own
                    // workcenter is listed when the transaction type is not process-based. The
                    // entry ids go to InFilterHelper with a batch size of 20000.
                    List<Long> entryIds = CostCenterHelper.getOrderEntryIds(costCenterSources);
                    QFilter entryIdQFilter = InFilterHelper.getQFilterByBachSize("treeentryentity.id", new ArrayList<>(entryIds), "in", 20000);
                    QFilter notProdQFilter = new QFilter("treeentryentity.workcenter", "in", costCenterSources).and(new QFilter("transactiontype.isprocedure", "=", false));
                    return entryIdQFilter.or(notProdQFilter);
                }
                // 完工入库单 分录
                if ("im_mdc_mftmanuinbill".equals(entity)) {
                    return new QFilter("billentry.workcenterid", "in", costCenterSources);
                }
                // 工序调整单 分录
                if ("sfc_reportresource_adjust".equals(entity)) {
                    return new QFilter("sumentry.workcenter", "in", costCenterSources);
                }
                // 生产工序汇报单 分录
                if ("sfc_processreportbill".equals(entity)) {
                    return new QFilter("sumentry.workcenter", "in", costCenterSources);
                }
                // 工单汇报 分录
                if ("pom_mftorderreport".equals(entity)) {
                    return new QFilter("sumentry.workcenter", "in", costCenterSources);
                }
                // 生产投料确认单 / 生产超领确认单 / 生产退料确认单/生产补料确认单
                if ("im_mdc_mftproorder".equals(entity)) {
                    return new QFilter("billentry.oprworkcenter", "in", costCenterSources);
                }
                break;
            default:
                return new QFilter("1", "!=", 1);
        }
        return new QFilter("1", "!=", 1);
    }


}
