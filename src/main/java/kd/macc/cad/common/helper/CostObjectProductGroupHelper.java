/*
 * Finds or builds product merge groups (cad_productintogroup) for cost objects from production
 * order rows, and reads existing cost objects so callers can tell which order entries are already
 * covered. getProductGruopMainMatMap seeds a map of audited, currently effective groups under
 * composite material keys. getOrCreatPg then takes each parent-node group from getMatGroupMap and
 * either adds missing entries to a matching group or creates one and puts it in the same map.
 * dealProductGroup gives every group in that map a code-rule number before it is saved. Entry
 * weights come from getWeight, which normalises BOM co-product quantities from getProBillBomComp
 * into a map the caller passes in and shares.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description 成本核算对象产品合并组
 */
public class CostObjectProductGroupHelper {

    private static final Log logger = LogFactory.getLog(CostObjectProductGroupHelper.class);


    /**
     * Returns active type-1 groups of the org whose entries include one of the given material
     * master ids and whose probill is in the given list, keyed by the composite key of each
     * main-product (C) entry.
     */
    public static Map<String, DynamicObject> getProductGruopMainMatMap(String acctOrgId,
                                                                       Set<Object> mainMatIds,
                                                                       List<Long> mainProBillIds,
                                                                       boolean groupPOGen){
        // Taking the time once makes the effect-date and expiry-date conditions test the same
        // instant.
        final Date now = new Date();
        List<QFilter> qfList = new ArrayList<>(10);
        // 产品合并组的唯一性标识符为：核算组织+产品合并类型+主推产品+投入产品+
        // +使用有效 +当前日期 在 生效日期<=当前日期<失效日期之间 返回该合并组主表
        Map<String, DynamicObject> productGruopMap = new HashMap<>(16);
        // Type "1" and status "C" are the values creatProductGroup writes, so this query finds
        // groups built by this class.
        qfList.add(new QFilter("grouptype", "=", "1"));
        QFilter orgQF = new QFilter("calorg", "=", Long.valueOf(acctOrgId));
        qfList.add(orgQF);
        qfList.add(new QFilter("entryentity.material.masterid", "in", mainMatIds));
        qfList.add(new QFilter("probill", "in", mainProBillIds));
        qfList.add(new QFilter("status", "=", "C"));
        qfList.add(new QFilter("effectdate", "<=", now));
        qfList.add(new QFilter("expdate", ">", now));
        List<Object> pgIds = QueryServiceHelper.queryPrimaryKeys("cad_productintogroup"
                , qfList.toArray(new QFilter[0]), "", -1);
        // With no matching ids the load is skipped and an empty map is returned.
        if (CadEmptyUtils.isEmpty(pgIds)) {
            return productGruopMap;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cad_productintogroup");
        // Full objects are loaded because the entries and their material references are needed to
        // build the keys.
        DynamicObject[] productGruops = BusinessDataServiceHelper.load(pgIds.toArray(), dataEntityType);
        for (DynamicObject productGruop : productGruops) {
            DynamicObjectCollection pgEntryEntity = productGruop.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyn : pgEntryEntity) {
                // Only C entries are keyed, so a group is reachable through its main product, e.g.
                // "C@1001@7" with groupPOGen on. A later group with the same key replaces an
                // earlier one in the map.
                if ("C".equals(entryDyn.getString("producttype"))) {
                    long PROBILL = productGruop.getLong("probill");
                    String pgMatCompoKey = getPGMatCompoKey(entryDyn, PROBILL, groupPOGen);
                    productGruopMap.put(pgMatCompoKey, productGruop);
                }
            }
        }
        return productGruopMap;
    }

    /**
     * 设置产品分录 物料+类型+内容属性 返回唯一性标识符号
     *
     * @param pg
     * @return
     */
    private static String getPGMatCompoKey(DynamicObject pg) {
        // The material is loaded only to check whether it uses versions or auxiliary properties,
        // which decides how many parts the key has.
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(pg.getLong("material.id"),
                "bd_material");
        StringBuilder sb = new StringBuilder();
        long materialId = pg.getLong("material.id");
        // When the material reference has no loaded id, the raw material field is read as a long
        // instead.
        if (CadEmptyUtils.isEmpty(materialId)) {
            materialId = pg.getLong("material");
        }
        // The key starts as producttype@materialId, e.g. "C@1001", and each enabled feature adds
        // one more part.
        sb.append(pg.get("producttype")).append('@').append(materialId);
        // 存在物料版本
        if (BomRouterHelper.isEnableMatversion(material) && pg.get("matversion") != null)
            sb.append('@').append(pg.getLong("matversion.id"));
        // 存在辅助属性信息
        if (BomRouterHelper.isEnableAuxprop(material)) {
            // The auxiliary id is appended even when it is 0, so an entry without an auxiliary
            // value ends in "@0".
            sb.append('@').append(pg.getLong("auxpty.id"));
        }
        return sb.toString();
    }

    /**
     * 根据分组，设置唯一性标识 -- 虚拟组下，物料不重复
     * @param pg
     * @param probill
     * @param groupPOGen
     * @return
     */
    private static String getPGMatCompoKey(DynamicObject pg, Long probill, boolean groupPOGen) {
        // Builds the same key as the single-argument overload, with the order id added when orders
        // are grouped one per group.
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(pg.getLong("material.id"),
                "bd_material");
        StringBuilder sb = new StringBuilder();
        long materialId = pg.getLong("material.id");
        if (CadEmptyUtils.isEmpty(materialId)) {
            materialId = pg.getLong("material");
        }
        sb.append(pg.get("producttype")).append('@').append(materialId);
        // 存在物料版本
        if (BomRouterHelper.isEnableMatversion(material) && pg.get("matversion") != null)
            sb.append('@').append(pg.getLong("matversion.id"));
        // 存在辅助属性信息
        if (BomRouterHelper.isEnableAuxprop(material)) {
            sb.append('@').append(pg.getLong("auxpty.id"));
        }
        // With groupPOGen on, the same material in orders 7 and 8 gives "C@1001@7" and "C@1001@8",
        // so each order gets its own group.
        if (groupPOGen) { //每个工单成为一个分组
            sb.append('@').append(probill);
        }
        return sb.toString();
    }

    /**
     * 获取工单的bom组合类型信息,如果有主产、副产产品的组合类型信息
     *
     * @param proBills
     * @return
     */
    public static Map<String, BigDecimal> getProBillBomComp(List<DynamicObject> proBills) {
        // Several orders can share one BOM, so each BOM id maps to the ids of all C-type orders
        // that use it.
        Map<Long, List<Long>> proBillToBomIdMap = new HashMap<>(16);
        for (DynamicObject proBill : proBills) {
            String productType = proBill.getString("producttype");
            // 组合类型物料
            if ("C".equals(productType)) {
                proBillToBomIdMap.computeIfAbsent(proBill.getLong("bomid"),
                        s -> new ArrayList<>()).add(proBill.getLong("id"));
            }
        }
        // Each row returned is one co-product entry of a BOM, flattened with the BOM id by the
        // aliases.
        String fields = "id,copentry.copentrytype AS copentrytype, copentry.copentrymaterial.masterid AS copentrymaterial, copentry.copentryqty AS copentryqty";
        DynamicObjectCollection boms = QueryServiceHelper.query("pdm_mftbom", fields,
                new QFilter[]{
                        // 组合类型物料的工单bom
                        new QFilter("id", "in", proBillToBomIdMap.keySet())
                });
        // The BOM co-product type codes are turned into the order product-type letters A and B, so
        // the keys match those getWeight builds from order rows.
        Map<String, String> bomTypeToMftType = new HashMap<>(2);
        bomTypeToMftType.put("10720", "A");
        bomTypeToMftType.put("10730", "B");
        Map<String, BigDecimal> bomMatMap = new HashMap<>(16);
        for (DynamicObject bom : boms) {
            // The list is never missing, because the query only asked for BOM ids taken from this
            // map's keys.
            List<Long> proBillIds = proBillToBomIdMap.get(bom.getLong("id"));
            for (Long proBillId : proBillIds) {
                StringBuilder matKey = new StringBuilder();
                // Key shape is orderId@type@materialMasterId, e.g. "501@A@2001" mapped to its
                // co-product quantity on the BOM.
                matKey.append(proBillId).append('@').append(
                        bomTypeToMftType.get(bom.get("copentrytype")))
                        .append('@').append(bom.get("copentrymaterial"));
                bomMatMap.put(matKey.toString(), bom.getBigDecimal("copentryqty"));
            }
        }
        return bomMatMap;
    }

    /**
     * Groups order rows by tree: root rows (empty pnodeId) open a list under their nodeId, and
     * child rows join the list of their parent.
     */
    public static Map<Long, List<DynamicObject>> getMatGroupMap(List<DynamicObject> proBillList) {
        Map<Long, List<DynamicObject>> matGroupMap = new HashMap<>();
        for (DynamicObject row : proBillList) {
            if (CadEmptyUtils.isEmpty(row.getLong("pnodeId"))) {
                // Roots are added in the first pass, so each list starts with its root rows;
                // getOrCreatPg treats element 0 as the main row.
                matGroupMap.computeIfAbsent(row.getLong("nodeId"), r -> new ArrayList<>())
                        .add(row);
            }
        }

        // A second pass is needed so every root list exists before children are attached, whatever
        // the input order.
        for (DynamicObject row : proBillList) {
            if (CadEmptyUtils.isEmpty(row.getLong("pnodeId"))) {
                continue;
            } else {
                // Only children whose pnodeId is a root's nodeId are attached; rows under a
                // non-root node find no list.
                List<DynamicObject> groupMap = matGroupMap.get(row.getLong("pnodeId"));
                if (groupMap != null) {
                    groupMap.add(row);
                } else {
                    // A row whose parent has no list is logged and left out of the result.
                    logger.info("matGroupMap的value值为null所对应的key-父节点ID-pnodeId：" + row.getLong("pnodeId"));
                }
            }
        }
        return matGroupMap;
    }

    /**
     * Returns the merge group for one parent-node group, or null when the group has fewer than two
     * rows. It registers newly created groups in pgMainMap and adds this group's normalised
     * weights to weightMap.
     */
    public static DynamicObject getOrCreatPg(Map<String, DynamicObject> pgMainMap,
                                             Map.Entry<Long, List<DynamicObject>> proMainMatGroup
            , Map<String, BigDecimal> proBillBomComp, String acctOrgId, Map<Long, BigDecimal> weightMap, boolean groupPOGen) {
        // 这里只是取主产品的数据
        List<DynamicObject> proMainMatList = proMainMatGroup.getValue();
        DynamicObject productGroup = null;
        // 如果单据的主产品只有一行，不需要新增产品合并组的
        if (CollectionUtils.isNotEmpty(proMainMatList) && proMainMatList.size() > 1) {
            // 产品合并组的唯一性标识符为：正向生产开启以后，成本核算对象为每个工单一个核算对象，
            // 那么增加分单行号为唯一与校验组为：核算组织+产品合并类型+主推产品+投入产品+
            // +使用有效 +当前日期 在 生效日期<=当前日期<失效日期之间
            // 当且仅当以上所有均一致时，判断为一组
            DynamicObject mainMatRow = proMainMatList.get(0);
            // The root row's order entry id is the order part of the key when orders are grouped
            // one per group.
            Long probill = mainMatRow.getLong("entryid");
            String proMainMatIdKey = getProBillMatCompoKey(mainMatRow, probill, groupPOGen);
            // A group stored under the order id as a string is tried first; the composite material
            // key is the fallback.
            productGroup = pgMainMap.get(String.valueOf(probill));
            if (productGroup == null) {
                // 查看缓存map是否存在该产品合并组
                productGroup = pgMainMap.get(proMainMatIdKey);
            }
            // 已存在产品合并组时补充分录，否则新建
            if (productGroup != null) {
                // Keys of the existing entries are built with the group's own probill, so new rows
                // are compared in the same form.
                DynamicObjectCollection pgEntryEntity = productGroup.getDynamicObjectCollection("entryentity");
                Set<String> pgMatSet = new HashSet<>();
                long PROBILL = productGroup.getLong("probill");
                pgEntryEntity.forEach(pgRow -> {
                    pgMatSet.add(getPGMatCompoKey(pgRow, PROBILL, groupPOGen));
                });
                // 判断此Mat分录是否存在
                Map<Long, BigDecimal> groupWeightMap = new HashMap<>(proMainMatGroup.getValue().size());
                for (DynamicObject proMat : proMainMatGroup.getValue()) {
                    // The group's probill, not the row's entry id, goes into the key so it can
                    // match the keys built from the existing entries.
                    String proBillMatCompoKey = getProBillMatCompoKey(proMat,PROBILL, groupPOGen);
                    // The weight is read before the existence check so every row of the group ends
                    // up with a weight in the map.
                    BigDecimal weight = getWeight(proMainMatGroup.getValue(), proMat, proBillBomComp, groupWeightMap);
                    if (pgMatSet.contains(proBillMatCompoKey)) {
                        // 如果工单单据上的存在分录row.则不处理
                        continue;
                    } else {
                        // 如果工单单据上的不存在分单物料（包含BomVersion），但是存在不含辅助属性的组（兼容以前产品合并组）-更新产品合并组的辅助属性
                        String proBillMatCompoKeyByZeroAuxpty = getProBillMatCompoKeyByZeroAuxpty(proMat);
                        // An entry saved with auxiliary id 0 but otherwise equal is updated with
                        // the order's auxiliary value instead of getting a second entry.
                        if (pgMatSet.contains(proBillMatCompoKeyByZeroAuxpty)) {
                            updatePGEntryEntity(pgEntryEntity, proMat, proBillMatCompoKeyByZeroAuxpty,PROBILL,groupPOGen);
                        } else {
                            // The new key is recorded so a second row with the same material in
                            // this group is not added again.
                            fillPGEntryEntity(pgEntryEntity, proMat, weight);
                            pgMatSet.add(proBillMatCompoKey);
                        }
                    }
                }
                // 更新完产品合并组分录，更新权重map
                weightMap.putAll(groupWeightMap);
                groupWeightMap.clear();
            } else {
                // 需要新建一个产品合并组
                Map<Long, BigDecimal> groupWeightMap = new HashMap<>(proMainMatGroup.getValue().size());
                // The new group is stamped with the current time; creatProductGroup fills
                // groupWeightMap as a side effect.
                DynamicObject newPG = creatProductGroup(proMainMatGroup.getValue(), acctOrgId, new Date(), proBillBomComp, groupWeightMap, groupPOGen);
                weightMap.putAll(groupWeightMap);
                productGroup = newPG;
                // Registering the new group under its key lets later groups in the same run reuse
                // it and lets dealProductGroup number it.
                pgMainMap.put(proMainMatIdKey, newPG);
            }
        }
        return productGroup;
    }

    /**
     * 构造工单标识符
     *
     * @param proBill
     * @param WORKORDER
     * @param groupPOGen
     * @return
     */
    private static String getProBillMatCompoKey(DynamicObject proBill, Long WORKORDER, boolean groupPOGen) {
        // Order-row key in the form producttype@material[@bomversion][@auxpty][@order], e.g.
        // "B@2001@33@0@7"; the optional parts follow the same material settings as the group-entry
        // keys.
        StringBuilder sb = new StringBuilder();
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(proBill.get("material"),
                "bd_material");
        sb.append(proBill.get("producttype")).append('@').append(proBill.get("material"));
        // 存在物料版本
        if (BomRouterHelper.isEnableMatversion(material)) {
            sb.append('@').append(proBill.get("bomversion"));
        }
        // 存在辅助属性信息
        if (BomRouterHelper.isEnableAuxprop(material)) {
            sb.append('@').append(proBill.get("auxpty"));
        }
        if (groupPOGen) { //每个工单一个组
            sb.append('@').append(WORKORDER);
        }
        return sb.toString();
    }

    /**
     * 构造工单标识符（辅助属性默认为0）
     *
     * @param proBill
     * @return
     */
    private static String getProBillMatCompoKeyByZeroAuxpty(DynamicObject proBill) {
        // Same as the order-row key but with the auxiliary part fixed to "0" and no order part,
        // e.g. "B@2001@33@0", to find entries saved without an auxiliary value.
        StringBuilder sb = new StringBuilder();
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(proBill.get("material"),
                "bd_material");
        sb.append(proBill.get("producttype")).append('@').append(proBill.get("material"));
        // 存在物料版本
        if (BomRouterHelper.isEnableMatversion(material)) {
            sb.append('@').append(proBill.get("bomversion"));
        }
        // 存在辅助属性信息时，辅助属性按0处理
        if (BomRouterHelper.isEnableAuxprop(material)) {
            sb.append('@').append("0");
        }
        return sb.toString();
    }

    private static void fillPGEntryEntity(DynamicObjectCollection productGroupEntry
            , DynamicObject proBill, BigDecimal weight) {
        // The row is added before seq is set, so seq is its 1-based position: the third entry gets
        // 3.
        DynamicObject row = productGroupEntry.addNew();
        row.set("seq", productGroupEntry.size());
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(proBill.get("material"),
                "bd_material");
        // 存在物料版本
        if (BomRouterHelper.isEnableMatversion(material)) {
            // The group entry's version comes from the order row's bomversion, the same value the
            // order-row key uses.
            row.set("matversion" + "_id", proBill.getLong("bomversion"));
        }
        // 存在辅助属性信息
        if (BomRouterHelper.isEnableAuxprop(material)) {
            // 取工单上辅助属性信息
            String billtype = proBill.getString("billtype");
            // The auxiliary value is read from the source bill's tree entry; when none is found
            // the id stays 0.
            DynamicObject srcAuxpty = getAuxptyByManuBill(billtype, proBill.getLong("entryId"));
            long auxptyId = 0L;
            if (srcAuxpty != null && !CadEmptyUtils.isEmpty(srcAuxpty)) {
                auxptyId = srcAuxpty.getLong("id");
            }
            row.set("auxpty" + "_id", auxptyId);
        }
        // A material that cannot be loaded from cache is stored as id 0.
        row.set("material" + "_id", material == null ? 0L : material.getLong("id"));
        row.set("producttype", proBill.get("producttype"));
        // Main (C) and A-type rows get allocation type "1"; every other type gets "3".
        if ("C".equals(proBill.getString("producttype")) || "A".equals(proBill.getString("producttype"))) {
            row.set("alloctype", "1");
        } else {
            row.set("alloctype", "3");
        }
        row.set("weight", weight);
        // Resolves the reference fields set by id, so later reads such as material.id on this row
        // see a loaded object.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{row}, row.getDynamicObjectType());
    }

    /**
     * 将辅助属性为0的分录更新为工单上的辅助属性
     *
     * @param productGroupEntry
     * @param proBill
     */
    private static void updatePGEntryEntity(DynamicObjectCollection productGroupEntry, DynamicObject proBill, String proBillMatCompoKeyByZeroAuxpty, Long WORKORDER, boolean groupPOGen) {
        // An empty entry collection has nothing to update.
        if (CadEmptyUtils.isEmpty(productGroupEntry)) {
            return;
        }
        // Every entry whose key equals the zero-auxiliary key is updated, not just the first.
        for (DynamicObject productGroupRow : productGroupEntry) {
            String pgMatCompoKey = getPGMatCompoKey(productGroupRow, WORKORDER, groupPOGen);
            // 找到原的、但是辅助属性为0的分录
            if (pgMatCompoKey.equals(proBillMatCompoKeyByZeroAuxpty)) {
                DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(proBill.get("material"),
                        "bd_material");
                if (BomRouterHelper.isEnableAuxprop(material)) {
                    // 取工单上辅助属性信息
                    String billtype = proBill.getString("billtype");
                    DynamicObject srcAuxpty = getAuxptyByManuBill(billtype, proBill.getLong("entryId"));
                    long auxptyId = 0L;
                    if (srcAuxpty != null && !CadEmptyUtils.isEmpty(srcAuxpty)) {
                        auxptyId = srcAuxpty.getLong("id");
                    }
                    productGroupRow.set("auxpty", auxptyId);
                    productGroupRow.set("auxpty", auxptyId);
                    productGroupRow.set("auxpty" + "_id", auxptyId);
                    // References are reloaded so the changed auxiliary field is seen by later key
                    // building on this row.
                    BusinessDataServiceHelper.loadRefence(new DynamicObject[]{productGroupRow}, productGroupRow.getDynamicObjectType());
                }
            }
        }
    }

    private static DynamicObject creatProductGroup(List<DynamicObject> proBills
            , String acctOrgId, Date currdDate, Map<String, BigDecimal> proBillBomComp, Map<Long, BigDecimal> weightMap, boolean groupPOGen) {
        // Builds an unsaved group with default dates, audited status and type "1", so it matches
        // the filters of getProductGruopMainMatMap once saved.
        DynamicObject productGroup = BusinessDataServiceHelper.newDynamicObject(
                "cad_productintogroup");
        DynamicObjectCollection productGroupEntry = productGroup.getDynamicObjectCollection("entryentity");
        // The generated id is also used as masterid.
        Long id = DB.genLongId("cad_productintogroup");
        Long orgId = Long.valueOf(acctOrgId);
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        productGroup.set("id", id);
        productGroup.set("masterid", id);
        productGroup.set("grouptype", "1");
        // Creator and modifier are both the current request user, and both times are the given
        // date.
        productGroup.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        productGroup.set("createtime", currdDate);
        productGroup.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        productGroup.set("modifytime", currdDate);
        productGroup.set("status", "C");
        productGroup.set("effectdate", DateUtils.getDefaultEffectDate());
        productGroup.set("expdate", DateUtils.getDeFaultExpDate());
        productGroup.set("enable", "1");
        productGroup.set("createorg", orgDy);
        productGroup.set("calorg", orgDy);
        productGroup.set("ctrlstrategy", BaseDataServiceHelper.getBdCtrlStrgy("cad_productintogroup", acctOrgId));
        // Tracks keys already added so duplicate rows in proBills give a single entry.
        Set<String> pgMatSet = new HashSet<>(10);
        Long probillId = 0L;
        // Only the first C row is used: it names the group, supplies the order id for every key
        // and becomes the first entry. Other C rows are skipped here and in the next loop. With no
        // C row, probillId stays 0 and the group gets no name.
        for (DynamicObject proBill : proBills) {
            if (!"C".equals(proBill.getString("producttype")))
                continue;
            productGroup.set("name", proBill.getString("materialName"));
            probillId = proBill.getLong("entryid");
            // 这里根据分组来确定  probill, srcbillrow
            if (groupPOGen) {
                productGroup.set("srcbillrow", proBill.getString("entryseq"));
                productGroup.set("srcbillnumber", proBill.getString("billno"));

                productGroup.set("probill", probillId);
            } else {
                //默认为0 将srcbillrow，billno, probill忽略掉
                productGroup.set("probill", 0L);
            }

            BigDecimal weight = getWeight(proBills, proBill, proBillBomComp, weightMap);
            String proBillMatCompoKey = getProBillMatCompoKey(proBill, probillId, groupPOGen);
            pgMatSet.add(proBillMatCompoKey);
            fillPGEntryEntity(productGroupEntry, proBill, weight);
            break;
        }
        // Adds the non-C rows after the main row; Set.add returns false for a key already present,
        // which skips duplicates.
        for (DynamicObject proBill : proBills) {
            if ("C".equals(proBill.getString("producttype")))
                continue;
            String proBillMatCompoKey = getProBillMatCompoKey(proBill, probillId, groupPOGen);
            if (pgMatSet.add(proBillMatCompoKey)) {
                BigDecimal weight = getWeight(proBills, proBill, proBillBomComp, weightMap);
                fillPGEntryEntity(productGroupEntry, proBill, weight);
            }
        }
        return productGroup;
    }

    /**
     * On the first call with an empty map, computes the weights of all rows in proBills at once,
     * keyed by order entry id; later calls only read the stored value for the given row.
     */
    private static BigDecimal getWeight(List<DynamicObject> proBills, DynamicObject proBill,
                                        Map<String, BigDecimal> proBillBomComp, Map<Long, BigDecimal> weightMap) {
        if (CadEmptyUtils.isEmpty(weightMap)) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject bill : proBills) {
                // Main-product rows always weigh 1 before normalising.
                if ("C".equals(bill.getString("producttype"))) {
                    // 组合类型物料权重为1
                    weightMap.put(bill.getLong("entryId"), new BigDecimal("1"));
                    total = total.add(BigDecimal.ONE);
                } else {
                    // Looked up by id@producttype@material, the same shape getProBillBomComp
                    // builds, e.g. "501@A@2001".
                    StringBuilder matKey = new StringBuilder();
                    matKey.append(bill.get("id")).append('@').append(
                            bill.get("producttype"))
                            .append('@').append(bill.get("material"));
                    BigDecimal matBomQty = proBillBomComp.get(matKey.toString());
                    if (matBomQty == null) {
                        // 未从bom获取到数据的，权重为1
                        weightMap.put(bill.getLong("entryId"), new BigDecimal("1"));
                        total = total.add(BigDecimal.ONE);
                    } else {
                        // bom上的数量为0时按1处理
                        if (BigDecimal.ZERO.compareTo(matBomQty) == 0) {
                            logger.info("获取到BOM上的数量为0，上游BOM配置错误");
                            matBomQty = BigDecimal.ONE;
                        }
                        // 权重= 1为基准
                        BigDecimal weight = BigDecimal.ONE.divide(matBomQty,
                                10, RoundingMode.HALF_UP);
                        weightMap.put(bill.getLong("entryId"), weight);
                        total = total.add(weight);
                    }
                }
            }
            // 计算归一化后的权重值
            if (BigDecimal.ZERO.compareTo(total) == 0) {
                logger.info("所有权重合为0，程序错误！");
                throw new KDBizException(
                        ResManager.loadKDString("所有权重和为0，程序错误。",
                                "CostObjectProductGroupHelper_0", "macc-cad-common", new Object[0]));
            }
            Long biggerId = 0L;
            BigDecimal biggerWeight = BigDecimal.ZERO;
            BigDecimal subTotal = BigDecimal.ZERO;
            // Each weight is divided by the total. Example: raw weights 1, 0.5 and 0.25 give a
            // total of 1.75 and normalised values 0.5714285714, 0.2857142857 and 0.1428571429.
            for (Map.Entry<Long, BigDecimal> weightEntry : weightMap.entrySet()) {
                BigDecimal qty = weightEntry.getValue();
                BigDecimal weight = qty.divide(total, 10, RoundingMode.HALF_UP);

                // Only a strictly larger weight replaces the current maximum, so among equal
                // weights the first one reached keeps it.
                if (weight.compareTo(biggerWeight) > 0) {
                    biggerWeight = weight;
                    biggerId = weightEntry.getKey();
                }
                weightMap.put(weightEntry.getKey(), weight);
                subTotal = subTotal.add(weight);
            }
            // Rounding can leave the sum short: three raw weights of 1 each become 0.3333333333,
            // summing to 0.9999999999, and the missing 0.0000000001 is added to the largest weight
            // so the group totals exactly 1.
            if (subTotal.compareTo(BigDecimal.ONE) != 0) {
                // 将差值，放置到权重最大上
                BigDecimal diff = BigDecimal.ONE.subtract(subTotal);
                BigDecimal adjustWeigth = weightMap.get(biggerId).add(diff);
                weightMap.put(biggerId, adjustWeigth);
            }
        }
        return weightMap.get(proBill.getLong("entryId"));
    }


    /**
     * <p/> 对核算对象产品合并组数据处理<br/>
     */
    public static List<DynamicObject> dealProductGroup(Map<String, DynamicObject> pgMainMap) {
        // An empty map returns an empty list; otherwise every group comes back, numbered or not.
        List<DynamicObject> pgMainObjects = new ArrayList<>(100);
        if (pgMainMap.isEmpty())
            return pgMainObjects;
        for (DynamicObject pg : pgMainMap.values()) {
            // Only groups without a number get one, so a loaded group keeps its existing number.
            if (StringUtils.isEmpty(pg.getString("number"))) {
                // A blank new group is passed as the object for the code rule, so the number does
                // not depend on the group's own fields.
                String number = CodeRuleServiceHelper.getNumber("cad_productintogroup",
                        BusinessDataServiceHelper.newDynamicObject("cad_productintogroup"), null);
                pg.set("number", number);
            }
        }
        pgMainObjects.addAll(pgMainMap.values());
        return pgMainObjects;
    }


    /**
     * <p/> 通过物料Id获取成DynamicObject对象
     */

    public static DynamicObject getMaterialById(Long matId) {
        // Reads the material from the base-data cache by id.
        return BusinessDataServiceHelper.loadSingleFromCache(matId, "bd_material");
    }

    public static DynamicObject getPropertyBySrcbill(String entity, String propertyField, QFilter qFilter) {
        // Loads the given field of the first entity matching the filter, going through the cache.
        return BusinessDataServiceHelper.loadSingleFromCache(entity, propertyField, new QFilter[]{qFilter});
    }

    /**
     * Returns the auxiliary property of the source bill's tree entry with the given id, or null
     * when the bill or that entry is not found.
     */
    public static DynamicObject getAuxptyByManuBill(String entity, Long entryId) {
        QFilter filter = new QFilter("treeentryentity.id", "=", entryId);
        DynamicObject srcAuxpty = getPropertyBySrcbill(entity, "treeentryentity.auxproperty", filter);
        if (srcAuxpty != null) {
            DynamicObjectCollection treeEntryEntity = srcAuxpty.getDynamicObjectCollection("treeentryentity");
            if (treeEntryEntity != null && !treeEntryEntity.isEmpty()) {
                // The loaded bill is scanned for the exact entry id so the auxiliary value comes
                // from that entry and not from another one on the same bill.
                for (DynamicObject dynamicObject : treeEntryEntity) {
                    if (entryId == dynamicObject.getLong("id")) {
                        return dynamicObject.getDynamicObject("auxproperty");
                    }
                }
            }
        }
        return null;
    }

    /**
     * <p/> 通过核算组织和成本中心Id，从载成本核算对标中获取已经被使用的工单分录Id Map<br/>
     * <h3>入参：</h3>
     * [<br/>  org, 会计核算组织Id <br/>  costCenter, 成本中心Id }<br/>]<br/>
     */
    public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(Long org,
                                                                           List<Long> costCenters, List<Long> mftOrderEntryIds) {
        // Result key is org id and cost-center id joined with no separator, e.g. "100" and "200"
        // give "100200"; the value holds the order entry ids of the matching cost objects.
        Map<String, Set<Long>> existCostObjectManuEntryIdsMap = new HashMap<>(16);
        QFilter filters = new QFilter("org", "=", org);
        filters.and(new QFilter("costcenter", "in", costCenters));
        filters.and(new QFilter("biztype", "in", "RO"));
        // The probill condition is only added when entry ids are given; an empty list reads every
        // matching cost object of the cost centers.
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            filters.and("probill", "in", mftOrderEntryIds);
        }
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject",
                "org,costcenter,probill",
                new QFilter[]{filters});
        costObjects.forEach(costObject ->
                existCostObjectManuEntryIdsMap.computeIfAbsent(costObject.getString("org")
                        .concat(costObject.getString("costcenter")), p -> new HashSet<>())
                        .add(costObject.getLong("probill"))
        );
        return existCostObjectManuEntryIdsMap;
    }

    /**
     * <p/> 通过工单分录Id获取成本核算对象主产Id<br/>
     * <h3>入参：</h3>
     * [<br/>  org, 会计核算组织Id <br/>  costCenter, 成本中心Id }<br/>]<br/>
     */
    public static Map<Long, Long> getExistEntryIdMainObjMap(Long org,
                                                            List<Long> costCenters, List<Object> entryIds) {
        // Maps each order entry id to the main-product cost object of its audited C-type cost
        // object; if several rows share an order entry, the last one read wins.
        Map<Long, Long> existEntryIdMainObjMap = new HashMap<>(16);
        QFilter filters = new QFilter("org", "=", org);
        filters.and(new QFilter("biztype", "in", "RO"));
        filters.and(new QFilter("billstatus", "=", "C"));
        filters.and(new QFilter("producttype", "=", "C"));
        // The in-condition on probill is built by InFilterHelper with a size of 20000.
        filters.and(InFilterHelper.getQFilterByBachSize("probill", entryIds, "in",
                20000));
        DynamicObjectCollection costObjects = QueryServiceHelper.query(
                "cad_costobject",
                "probill,mainproobj",
                new QFilter[]{filters});
        costObjects.forEach(costObject ->
                existEntryIdMainObjMap.put(costObject.getLong("probill"),
                        costObject.getLong("mainproobj"))
        );
        return existEntryIdMainObjMap;
    }

    /**
     * <p/> 保存成本核算对象<br/>
     */
    public static void save(List<DynamicObject> saveItems) {
        // An empty list returns without calling the save service.
        if (saveItems.isEmpty())
            return;
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_costobject");
        SaveServiceHelper.save(type, saveItems.toArray(new DynamicObject[0]));
    }

    public static Map<String, List<String>> getExistCostObjectMaterialMap(
            Long acctOrgId, List<Long> costCenterIds, Boolean isUnSettle) {
        // Result key is org and cost center joined with no separator; each value is a list of
        // "material@bomversion@auxpty" strings, e.g. "3001@0@0".
        Map<String, List<String>> matMap = new HashMap<>(200);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", acctOrgId));
        filters.add(new QFilter("costcenter", "in", costCenterIds));
        // Only when isUnSettle is true are the results limited to unsettled cost objects.
        if (isUnSettle) {
            filters.add(new QFilter("bizstatus", "=", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(
                "cad_costobject",
                "org,costcenter,material,bomversion,auxpty",
                filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(rows)) {
            return matMap;
        }
        for (DynamicObject row : rows) {
            matMap.computeIfAbsent(row.getString("org") + row.getString("costcenter"), p -> new ArrayList<>(1000))
                    .add(row.getString("material").concat("@").concat(
                            row.getString("bomversion")).concat("@")
                            .concat(row.getString("auxpty")));
        }
        return matMap;
    }


    public static Map<Long, DynamicObject> getExistCostObjectNoGroup(Long orgId, Set<Long> entryIds) {
        HashMap<Long, DynamicObject> returnMap = new HashMap<>();
        // With no entry ids the query is skipped, the case is logged and an empty map is returned.
        if (CadEmptyUtils.isEmpty(entryIds)) {
            logger.info("没有需要更新的成本核算对象");
            return returnMap;
        }
        QFilter productTypeQf = new QFilter("org", "=", orgId);
        // Ids are queried in chunks of 10000 to keep each in-condition bounded.
        List<List<Long>> partArrIds = Lists.partition(new ArrayList<>(entryIds), 10000);
        for (List<Long> list : partArrIds) {
            QFilter proBillIdQF = new QFilter("probill", "in", list);
            DynamicObject[] costObjects = BusinessDataServiceHelper.load(
                    "cad_costobject",
                    "billno,entity.srcbillnumber,probill,srcbillrow,productgroup,producttype,weight,mainproobj",
                    new QFilter[]{proBillIdQF, productTypeQf});
            if (CadEmptyUtils.isEmpty(costObjects)) {
                continue;
            }
            for (DynamicObject costObject : costObjects) {
                long proBill = costObject.getLong("probill");
                // Cost objects with no order entry id cannot be keyed, so they are logged and
                // skipped.
                if (CadEmptyUtils.isEmpty(proBill)) {
                    logger.info("成核算对象{}工单分录Id 或者源单编号为空", costObject.getString("billno"));
                    continue;
                }
                // When two cost objects share an order entry id, the one read later replaces the
                // earlier one.
                returnMap.put(proBill, costObject);
            }

        }
        return returnMap;
    }
}
