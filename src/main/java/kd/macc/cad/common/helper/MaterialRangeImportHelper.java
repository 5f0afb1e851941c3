/*
 * Builds and syncs the per-organization automatic costing material range table
 * cad_autocalcmatrange. getBomMaterialIdList collects the material master ids of the
 * organization's enabled, audited BOMs. queryMaterialProduceListByParam takes those ids as its
 * bomMaterialIdList argument. It keeps the ones that sit under the chosen groups and outside the
 * excluded groups and that have an enabled, audited, non-purchased production info record created
 * by the same organization. It returns maps with the keys id, materialattr and createorg, which is
 * the shape saveAndUpdateMaterialRange reads. That method compares the maps with the rows already
 * stored for the organization: it inserts missing materials, and it deletes and re-inserts
 * materials whose converted attribute changed.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadListUtils;

public class MaterialRangeImportHelper {

    private static final Log LOG = LogFactory.getLog(MaterialRangeImportHelper.class);

    /**
     * Key of the background parameter read in getBomMaterialIdList; its value is a comma-separated
     * list of BOM type ids whose BOMs are left out.
     */
    private static final String BOM_TYPE_ID = "bomTypeIdList";

    /**
     * 外购物料
     */
    private static final String ATTR_OUT_SOURCING = "10040";

    /**
     * Number of ids per bd_material query in queryMaterialBatchById; 12000 ids run as three
     * queries of 5000, 5000 and 2000.
     */
    private static final int QUERY_MATERIAL_BATCH_SIZE = 5000;



    /**
     * 查询当前账簿主groupStandard下对应的主群组集合下的物料，且关联pdm_mftbom生产附加数据
     * 且生产附加对应创建组织和账簿核算组织相同，才是生产物料
     *
     * 增加逻辑：外购物料不需要纳入自动核算
     *
     * @param materialGroupStandard
     * @param materialGroupList
     * @param produceOrgId
     * @param bomMaterialIdList
     * @return
     */
    public static List<Map<String, Object>> queryMaterialProduceListByParam(Long materialGroupStandard,
                                                                            List<Long> materialGroupList,
                                                                            Long produceOrgId,
                                                                            List<Long> bomMaterialIdList){
        // Both lists are dereferenced here, before the emptiness check, so callers must pass
        // non-null lists even when they have nothing in them.
        LOG.info("MaterialRangeImportHelper#queryMaterialProduceListByParam start produceOrgId={}, materialGroupStandard={},"
                        + "materialGroupList size={}, bomMaterialIdList size={}",
                produceOrgId, materialGroupStandard, materialGroupList.size(), bomMaterialIdList.size());
        List<Map<String, Object>> produceMaterialList = new ArrayList<>();
        // Any missing argument returns an empty, mutable list rather than null.
        if (CadEmptyUtils.isEmpty(materialGroupStandard) || CadEmptyUtils.isEmpty(materialGroupList)
                || CadEmptyUtils.isEmpty(produceOrgId) || CadEmptyUtils.isEmpty(bomMaterialIdList)) {
            return produceMaterialList;
        }
        // Works on a copy so that removing the excluded groups leaves the caller's list unchanged.
        List<Long> materialGroupTempList = new ArrayList<>(materialGroupList);
        List<Long > defaultFilterGroupIdList = new ArrayList<>();
        // 在途物资
        defaultFilterGroupIdList.add(1703587904586090496L);
        // 半成品
        defaultFilterGroupIdList.add(1675236224446617600L);
        // removeAll drops every occurrence of the two group ids; if only those were chosen, an
        // empty group list goes on to queryMaterialIdList.
        materialGroupTempList.removeAll(defaultFilterGroupIdList);
        LOG.info("MaterialRangeImportHelper#queryMaterialProduceListByParam after filter group materialGroupList size={}, defaultFilterGroupIdList={}",
                materialGroupTempList.size(),
                defaultFilterGroupIdList);
        long startTime = System.currentTimeMillis();
        List<Long> materialIdList = MaterialGroupHelper.queryMaterialIdList(materialGroupStandard, materialGroupTempList);
        if (CadEmptyUtils.isEmpty(materialIdList)) {
            LOG.info("MaterialRangeImportHelper#queryMaterialProduceListByParam materialIdList " +
                    " is empty, materialGroupStandard={}, materialGroupTempList={}, costTime={}",
                    materialGroupStandard, materialGroupTempList, System.currentTimeMillis() - startTime);
            return produceMaterialList;
        }

        // A second exclusion: materials under the same two groups, but within the fixed group
        // standard used in queryFilterMaterialIdByGroup.
        List<Long> filteredGroupMaterialIdList = queryFilterMaterialIdByGroup();
        LOG.info("MaterialRangeImportHelper#queryMaterialProduceListByParam before materialIdList size={},"
                +"bomMaterialIdList size={},filteredGroupMaterialIdList size={} costTime={}",
                materialIdList.size(), bomMaterialIdList.size(), filteredGroupMaterialIdList.size(),
                System.currentTimeMillis() - startTime);

        // Sets collapse duplicates (a material with several BOMs appears several times) and make
        // removeAll and retainAll hash lookups.
        Set<Long> bomMaterialIdSet = new HashSet<>(bomMaterialIdList);
        Set<Long> materialIdSet = new HashSet<>(materialIdList);
        Set<Long> filteredGroupMaterialIdSet = new HashSet<>(filteredGroupMaterialIdList);

        // Result is BOM materials ∩ (group materials − excluded materials); for example BOM
        // {1,2,3}, group {2,3,4} and excluded {3} leave {2}.
        materialIdSet.removeAll(filteredGroupMaterialIdSet);
        bomMaterialIdSet.retainAll(materialIdSet);

        if (CadEmptyUtils.isEmpty(bomMaterialIdSet)) {
            LOG.info("MaterialRangeImportHelper#queryMaterialProduceListByParam filtered materialIdList is empty.");
            return produceMaterialList;
        }

        // The list order follows HashSet iteration, not the order of any input.
        materialIdList = new ArrayList<>(bomMaterialIdSet);
        LOG.info("MaterialRangeImportHelper#queryMaterialProduceListByParam after materialIdList size={},"
                +"bomMaterialIdList size={}, costTime={}",
                materialIdList.size(), bomMaterialIdList.size(), System.currentTimeMillis() - startTime);

        QFilter qFilter = new QFilter("createorg", "=", produceOrgId);
        qFilter.and(new QFilter("materialattr", "!=", ATTR_OUT_SOURCING));
        // 可用
        qFilter.and(new QFilter("enable", "=", "1" ));
        // 已审核
        qFilter.and(new QFilter("status", "=", "C"));
        // Rows are matched on masterid, and each result map's id is that masterid, the same value
        // saveAndUpdateMaterialRange later stores in the material field.
        QFilter materialIdFilter = InFilterHelper.getQFilterByBachSize("masterid", new ArrayList<>(materialIdList), "in", 20000);
        qFilter.and(materialIdFilter);

        // 查询是否包含物料生产附加，且附加生效状态，且审核状态，对应生产组织与会计主体同名的数据
        DataSet produceDataSet =  QueryServiceHelper.queryDataSet(MaterialRangeImportHelper.class.getName(), "bd_materialmftinfo",
                "masterid,materialattr,createorg.id as createorg", qFilter.toArray(), null);
        // A null or empty result returns the empty list, closing the dataset first when there is
        // one.
        if (produceDataSet == null || produceDataSet.isEmpty()) {
            if (produceDataSet != null) {
                produceDataSet.close();
            }
            LOG.info("MaterialRangeImportHelper#queryMaterialProduceListByParam "
                    +" produceDataSet is empty costTime={}", System.currentTimeMillis() - startTime);
            return produceMaterialList;
        }

        // One map per production info row, so a master id with several matching rows for the
        // organization yields several maps.
        produceDataSet.forEach(item -> {
            Map<String, Object> material = new HashMap<>(3);
            material.put("id", item.getLong("masterid"));
            material.put("materialattr", item.getString("materialattr"));
            material.put("createorg", item.getLong("createorg"));
            produceMaterialList.add(material);
        });
        produceDataSet.close();

        LOG.info("MaterialRangeImportHelper#queryMaterialProduceListByParam end produceMaterialList size={}, costTime={}",
                produceMaterialList.size(), System.currentTimeMillis() - startTime);
        return produceMaterialList;
    }



    /**
     * 获取制造物料id列表
     * @param produceOrgId
     * @return
     */
    public static List<Long> getBomMaterialIdList(Long produceOrgId){
        LOG.info("getBomMaterialIdList start produceOrgId={}", produceOrgId);
        List<Long> bomMaterialIdList = new ArrayList<>();
        // The parameter defaults to empty, which means no type is excluded; "101,102" becomes
        // [101, 102], and each entry must be a plain number because Long.parseLong throws on
        // anything else, including spaces.
        String bomTypeIdStr = CadBgParamUtils.getCadBgParamForString(BOM_TYPE_ID,"");
        List<Long> typeList = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(bomTypeIdStr)) {
            String[] bomTypeIdArray = bomTypeIdStr.split(",");
            for (String bomTypeId : bomTypeIdArray) {
                typeList.add(Long.parseLong(bomTypeId));
            }
        }

        // BOMs created by the organization, whose type is outside the excluded list, and that are
        // enabled and audited.
        QFilter qFilter = new QFilter("createorg", "=", produceOrgId);
        qFilter.and(new QFilter("type", "not in", typeList));
        // 可用
        qFilter.and(new QFilter("enable", "=", "1" ));
        // 已审核
        qFilter.and(new QFilter("status", "=", "C"));

        // Each BOM row gives its material's master id; duplicates are kept and are merged later by
        // queryMaterialProduceListByParam's set.
        DataSet dataSet = QueryServiceHelper.queryDataSet(MaterialRangeImportHelper.class.getName(),
                "pdm_mftbom", "material.masterid as material", new QFilter[]{qFilter}, null);
        if (dataSet == null || dataSet.isEmpty()) {
            if (dataSet != null) {
                dataSet.close();
            }
            LOG.info("getBomMaterialIdList end dataSet is empty. produceOrgId={}", produceOrgId);
            return bomMaterialIdList;
        }

        dataSet.forEach(item -> bomMaterialIdList.add(item.getLong("material")));
        dataSet.close();
        LOG.info("getBomMaterialIdList end produceOrgId={}, bomMaterialIdList size={}",
                produceOrgId, bomMaterialIdList.size());
        return bomMaterialIdList;
    }

    /**
     * 删除物料自动核算范围表
     * @param materialIdList
     * @return
     */
    public static int deleteData(List<Long> materialIdList, Long manuOrg){
        // An empty list returns 0 without issuing a delete.
        if (CadEmptyUtils.isEmpty(materialIdList)) {
            LOG.info("delete material range materialIdList is empty.");
            return 0;
        }
        QFilter qFilter = new QFilter("manuorg", "=", manuOrg);
        qFilter.and(new QFilter("material", "in", materialIdList));
        DeleteServiceHelper.delete("cad_autocalcmatrange", qFilter.toArray());
        // Returns the number of ids requested, not the number of rows the delete actually removed.
        return materialIdList.size();
    }

    /**
     * 保存物料自动核算范围表
     * @param dynamicObjectList
     * @return
     */
    private static int saveData(List<DynamicObject> dynamicObjectList){
        if (CadEmptyUtils.isEmpty(dynamicObjectList)) {
            LOG.info("saveData dynamicObjectList is empty.");
            return 0;
        }

        // All objects are saved in one call; the return value is simply the count passed in.
        SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
        return dynamicObjectList.size();
    }

    /**
     * 保存、删除物料自动核算范围表
     * @param materialList
     * @return
     */
    public static int saveAndUpdateMaterialRange(List<Map<String, Object>> materialList,
                                                  Long produceOrgId){
        // materialList is dereferenced before the emptiness check, so it must not be null.
        LOG.info("saveAndUpdateMaterialRange start produceOrgId={}, materialList size={}",
                produceOrgId, materialList.size());
        if (CadEmptyUtils.isEmpty(materialList)) {
            return 0;
        }
        List<Long> materialIdList = new ArrayList<>();
        // Each map's id must hold a Long, or the cast throws ClassCastException.
        materialList.forEach( item ->
            materialIdList.add((Long) item.get("id"))
        );

        // Configuration flag for each id; ids with no bd_material row are absent, and
        // transToMaterialDbModel turns their null into FALSE.
        Map<Long, Boolean> materialMap = queryMaterialBatchById(materialIdList);

        Map<Long, Map<String, Object>> importHistoryMap = queryMaterialRangeImportHistory(produceOrgId, materialIdList);
        LOG.info("saveAndUpdateMaterialRange produceOrgId={}, importHistoryMap size={}",
                produceOrgId, importHistoryMap.size());
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        List<Long> deleteMaterialIdList = new ArrayList<>();
        for (Map<String, Object> material : materialList) {
            Long materialId = (Long) material.get("id");
            Long manuOrg = (Long) material.get("createorg");
            String materialAttr = (String) material.get("materialattr");

            // Three cases: no stored row means insert; a stored row with a different converted
            // attribute means delete and re-insert; an equal attribute leaves the row untouched.
            Map<String, Object> materialDb = importHistoryMap.get(materialId);
            if (CadEmptyUtils.isEmpty(materialDb)) {
                // 数据库不存在
                DynamicObject dynamicObject = transToMaterialDbModel(manuOrg, materialId ,
                        materialAttr, materialMap.get(materialId));
                dynamicObjectList.add(dynamicObject);
            } else if (!String.valueOf(materialDb.get("materialattr"))
                    .equals(matAttrTransTo(materialAttr))) {
                // 数据库已存在，且物料属性发生变更，删除后重新新增
                deleteMaterialIdList.add(materialId);
                DynamicObject dynamicObject = transToMaterialDbModel(manuOrg, materialId ,
                        materialAttr, materialMap.get(materialId));
                dynamicObjectList.add(dynamicObject);
            }
        }

        // Deletes run before the save, so a re-inserted material never sits next to its old row.
        // The delete is scoped by produceOrgId, while new rows take manuorg from each map's
        // createorg; these match for lists built by queryMaterialProduceListByParam for the same
        // organization.
        int deleteNum = deleteData(deleteMaterialIdList, produceOrgId);
        int addNum = saveData(dynamicObjectList);
        LOG.info("saveAndUpdateMaterialRange success produceOrgId={}, deleteNum={}, addNum={}",
                produceOrgId, deleteNum, addNum);
        // Only the insert count is returned; the delete count is only logged.
        return addNum;
    }

    /**
     * 参数变换自定义实体实体的动态对象
     * @param manuorg
     * @param materialId
     * @param materialAttr
     * @return
     */
    private static DynamicObject transToMaterialDbModel(Long manuorg, Long materialId, String materialAttr, Boolean configAttr){
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .newDynamicObject("cad_autocalcmatrange");
        dynamicObject.set("manuorg", manuorg);
        dynamicObject.set("material", materialId);
        // 定义物料属性，不与物料属性保持一致，类型不同
        dynamicObject.set("materialattr", matAttrTransTo(materialAttr));
        dynamicObject.set("syndate", new Date());
        // Every new or replaced row starts at status 0 and gets the current time as syndate.
        dynamicObject.set("status", 0);
        dynamicObject.set("configmat", configAttr == null ? Boolean.FALSE : configAttr);
        return dynamicObject;
    }

    /**
     * Maps each id to whether its bd_material configproperties equals "2". The lookup runs in
     * batches of QUERY_MATERIAL_BATCH_SIZE, and ids with no row are left out of the map.
     */
    private static Map<Long, Boolean> queryMaterialBatchById(List<Long> idList) {
        Map<Long, Boolean> materialMap = new HashMap<>();
        List<List<Object>> splitMaterialList = CadListUtils.splitLists(new ArrayList<>(idList), QUERY_MATERIAL_BATCH_SIZE);
        for (List<Object> materialList : splitMaterialList) {
            // Unchecked cast back from splitLists' List<Object>; the elements are the Long ids
            // copied from idList.
            List<Long> materialIdList = (List<Long>) (List) materialList;
            QFilter qFilter = new QFilter("id", "in", materialIdList);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_material",
                    "id,configproperties", qFilter.toArray());
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                continue;
            }
            dynamicObjects.forEach(item ->
                materialMap.put(item.getLong("id"), "2".equals(item.getString("configproperties")))
            );
        }
        return materialMap;
    }

    /**
     * Converts the numeric material attribute code into the letter code stored in the range table;
     * any unlisted code also gives "B", and a null argument throws NullPointerException from the
     * string switch.
     */
    public static String matAttrTransTo(String attrValue){
        switch (attrValue) {
            // 委外加工
            case "10020":
                return "D";
            // 自制
            case "10030":
                return "A";
            // 外购
            case "10040":
                return "B";
            // 虚拟件
            case "10050":
                return "C";
            default:
                return "B";
        }
    }

    /**
     * 查询物料自动核算范围表
     * @param manuOrg
     * @param materialIdList
     * @return
     */
    public static Map<Long, Map<String, Object>>
        queryMaterialRangeImportHistory(Long manuOrg, List<Long> materialIdList){
        // Existing range rows for the organization, limited to the given materials.
        QFilter qFilter = new QFilter("manuorg", "=", manuOrg);
        qFilter.and(new QFilter("material", "in", materialIdList));
        DataSet dataSetDb =  QueryServiceHelper.queryDataSet(MaterialRangeImportHelper.class.getName(),
                "cad_autocalcmatrange", "id,material,materialattr", qFilter.toArray(), null);
        if (dataSetDb == null || dataSetDb.isEmpty()) {
            if (dataSetDb != null) {
                dataSetDb.close();
            }
            return new HashMap<>();
        }
        Map<Long, Map<String, Object>> resultMap = new HashMap<>();
        // Keyed by material id; if several rows share a material, the last one read wins.
        dataSetDb.forEach(item -> {
            Map<String, Object> material = new HashMap<>(2);
            material.put("material", item.getLong("material"));
            material.put("materialattr", item.getString("materialattr"));
            resultMap.put(item.getLong("material"), material);
        });
        dataSetDb.close();
        return resultMap;
    }

    /**
     * Returns the material ids that queryMaterialProduceListByParam removes. It uses the same two
     * group ids that method drops, but under a fixed group standard instead of the caller's.
     */
    private static List<Long> queryFilterMaterialIdByGroup() {
        List<Long> defaultFilterGroupIdList = new ArrayList<>();
        // 在途物资
        defaultFilterGroupIdList.add(1703587904586090496L);
        // 半成品
        defaultFilterGroupIdList.add(1675236224446617600L);
        // 财务折旧设备
        List<Long> materialIdList = MaterialGroupHelper.queryMaterialIdList(730148448254487552L, defaultFilterGroupIdList);
        LOG.info("queryFilterMaterialIdByGroup materialIdList size={}",
                materialIdList.size());
        return materialIdList;
    }

}
