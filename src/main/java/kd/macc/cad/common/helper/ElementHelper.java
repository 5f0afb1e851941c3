/*
 * Resolves cost elements and sub-elements for bill rows and for materials. The form-side methods
 * copy a row's owning element when its sub-element changes, and make the element and sub-element
 * pick lists restrict each other. getAcaSubElementByOrg loads an org's sub-element settings that
 * are active in a booking period into a SubElementAndMatReturnDataParam. That object holds
 * per-material chains of dated entries, per-group entries ranked by how far the group sits above
 * the material, a sub-element-to-element map and a default pair. matToSubEleAndEle then reads that
 * object for one material and date; the group ranks come from climbing the material group tree one
 * level at a time.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.util.Pair;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.dto.SubElementAndMatParam;
import kd.macc.cad.common.dto.SubElementAndMatReturnDataParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ElementHelper {
    private final static Log logger = LogFactory.getLog(ElementHelper.class);
    /**
     * Copies the owning element of the row's sub-element into the same row. Only the first entry
     * of the change set is read for the row index. When cad_elementdetail has no row for the
     * sub-element, the element field is left unchanged.
     */
    public static void setElement(PropertyChangedArgs e, IFormView formView) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject subEle = (DynamicObject)formView.getModel().getValue("subelement", rowIndex);
        if (subEle == null) {
            return;
        }
        long subElementId = subEle.getLong("id");
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[] {qfSubElement});
        if (dySubElement != null) {
            formView.getModel().setValue("element", dySubElement.getLong("element"), rowIndex);
        }
    }

    /**
     * listF7 切换操作 动态设置 F7 成本要素和子成本要素
     * @param billPlugIn
     */
    public static void elementAndSubEleF7Setting(IDataModel model,
                                                 AbstractBillPlugIn billPlugIn,
                                                 Set<Long> selectedSubElementIds) {
        // Both listeners read the current row's value when the F7 opens, so they follow later
        // edits without being registered again; each call to this method adds two more listeners.
        BasedataEdit elementCtrl = billPlugIn.getControl("element");
        elementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 成本要素 f7 过滤处理, 选择 子成本要素所属的成本要素
            DynamicObject subElement = (DynamicObject)model.getValue("subelement", beforeF7SelectEvent.getRow());
            // 不为空 则需要过滤成本要素带出该子成本要素所属成本要素
            if (subElement != null) {
                // Limits the element list to the element that owns the chosen sub-element; with no
                // sub-element chosen, the list is left unfiltered.
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // 获取带出的成本要素
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", ElementRelationHelper.getElement(subElement.getLong("id"))));
            }
        });

        // 子成本要素 过滤处理, 选择 要素所属的子成本要素
        BasedataEdit subElementCtrl = billPlugIn.getControl("subelement");
        subElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Filters are appended to the list's existing QFilter list, so conditions set
            // elsewhere still apply.
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // 子成本要素 过滤处理, 选择 要素所属的子成本要素
            DynamicObject element = (DynamicObject)model.getValue("element", beforeF7SelectEvent.getRow());
            if (element != null) {
                // 获取带出的子成本要素
                Set<Long> subElementIds = ElementRelationHelper.getSubElement(element);
                if (selectedSubElementIds != null && selectedSubElementIds.size() > 0) {
                    // 已选择的子成本要素不再进行选择
                    subElementIds.removeAll(selectedSubElementIds);
                }
                // With an element chosen, only its sub-elements that are not already selected are
                // offered; e.g. an element owning {1,2,3} with {2} selected gives the filter id in
                // {1,3}.
                qList.add(new QFilter("id", "in", subElementIds));
            } else {
                // Without an element only the exclusion applies, and when nothing is selected no
                // filter is added at all.
                if (selectedSubElementIds != null && selectedSubElementIds.size() > 0) {
                    // 过滤掉已选择的子成本要素
                    qList.add(new QFilter("id", "not in", selectedSubElementIds));
                }
            }
        });
    }

    /**
     * 根据所有物料 获取子要素
     * 物料关联 物料分类关联
     * @param orgId 财务组织
     * @param matIds
     * @return
     */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> matIds) {
        // Same lookup with the default sub-element requested.
        return getDefSubEles(orgId, matIds, true);
    }

    /**
     *
     * @param orgId
     * @param matIds
     * @param isGetDefSubElement 是否获取默认子要素
     * @return
     */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> matIds, boolean isGetDefSubElement) {
        Map<Long, Long[]> matToSubEleMap = new HashMap<>(16);
        // A null or empty material set returns an empty map without calling the service; otherwise
        // the result comes from the remote cad service, evaluated at the current time.
        if (matIds == null || matIds.isEmpty()) {
            return matToSubEleMap;
        }
        return (Map<Long, Long[]>)DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService",
                "getSubElementByOrg", new Object[]{orgId, matIds, new Date(), isGetDefSubElement});
    }


    /**
     * Returns null when there are no materials or either date is missing, so callers must check
     * the result before passing it to matToSubEleAndEle.
     */
    public static SubElementAndMatReturnDataParam getAcaSubElementByOrg(Long orgId, Long manuorgId, Set<Long> matIdSet, Date startBookDate, Date endBookDate) {
        if (CollectionUtils.isEmpty(matIdSet) || startBookDate == null || endBookDate == null) {
            return null;
        }
        List<QFilter> qf = new ArrayList<>(10);
        qf.add(new QFilter("org", "=", orgId));
        // Together with the next filter, keeps every setting whose validity window overlaps the
        // period: it expires on or after the start and takes effect on or before the end.
        qf.add(new QFilter("expdate", ">=", startBookDate));
        qf.add(new QFilter("effectdate", "<=", endBookDate));
        qf.add(new QFilter("status", "=", "C"));

        // Rows stored with manuorg 0 have no production-org scope and are always read. They are
        // read together with either the given org or, when none is given, every production org the
        // user may use under the accounting org.
        if (manuorgId != null && manuorgId != 0) {
            ArrayList<Long> ids = new ArrayList<>();
            ids.add(0L);
            ids.add(manuorgId);
            qf.add(new QFilter("manuorg", "in", ids));
        } else {
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "aca_subelementandmat", "aca");
            manuorgList.add(0L);
            qf.add(new QFilter("manuorg", "in", manuorgList));
        }
        // Each result row is one entry line of a setting. Sorting by manuorg then effectdate means
        // that, for each key, entries are appended to chains in ascending effect date, so a lookup
        // that walks a chain from its head meets earlier windows first.
        DataSet subEleMatDataSet = QueryServiceHelper.queryDataSet("getAcaSubElementByOrg",
                "aca_subelementandmat",
                "manuorg,subelement,effectdate,expdate" +
                        ",entryentity.material as materialId, entryentity.matversion as matversionId,entryentity.auxpty as auxptyId" +
                        ", entryentity.materialgroup as materialgroupId",
                qf.toArray(new QFilter[]{}), "manuorg,effectdate");

        /**
         *  物料to subElement 存 物料+组织+版本+辅助属性 作唯一key
         *  所有 物料 设定 的子成本要素 集合
         */
        Map<String, SubElementAndMatParam> subEle2MatRelMap = new HashMap<String, SubElementAndMatParam>(matIdSet.size());

        /**
         *  物料分类to subElement 存 物料分类下的物料+组织 作唯一key,且表示 存在父子嵌套,所以需要存储  父子分类 关系,才可区分优先级
         *  存物料分类 设定的子成本要素 集合
         */
        Map<String, List<Tuple<Integer, SubElementAndMatParam>>> subEle2GroupMatRelMap = new HashMap<>(matIdSet.size());

        // Group rows are filtered from a copy so the main set stays available for the loop below;
        // only rows with a nonzero group id feed the tree walk.
        DataSet materialGroupDataSet = subEleMatDataSet.copy().filter("materialgroupId is not null and materialgroupId !=0");
        // 在 物料分类 的方式下  多层次分类 获取到的 分类层级 和 分类下 物料 的数据,存入map
        Map<Long, Map<Long, Integer>> groupToMatIdMap = getGroupToMatIdMap(materialGroupDataSet, matIdSet);
        logger.info("物料分类标准的层级结构的子要素数据 {}", groupToMatIdMap);

        HashSet<Long> subElementSetIds = new HashSet<>(64);

        for (Row row : subEleMatDataSet) {
            // 收集所有子成本要素id, 用于关联出要素
            Long subelement = row.getLong("subelement");
            if (subelement != null && subelement != 0) {
                subElementSetIds.add(subelement);
            }
            String materialId = row.getString("materialId");
            Long materialgroupId = row.getLong("materialgroupId");
            // A row with a material id is a material-level setting. Any other row is a group
            // setting and is expanded into one entry for each requested material under that group,
            // at that material's level; groups that matched no requested material are skipped.
            if (!StringUtils.isEmpty(materialId) && !"0".equals(materialId)) {
                // 维度为 物料
                setMatSubElementAndMatParam(row, subEle2MatRelMap, materialId);
            } else {
                // 维度为 物料分类组
                if (materialgroupId == null || 0 == materialgroupId) {
                    continue;
                }
                Map<Long, Integer> matIdToLevelMap = groupToMatIdMap.get(materialgroupId);
                if (matIdToLevelMap == null) {
                    continue;
                }
                for (Map.Entry<Long, Integer> matIdToLevel : matIdToLevelMap.entrySet()) {
                    // 按 物料分类 设置 -- 的子成本要素对 物料的分配优先级
                    setGroupMatSubElementAndMatParam(row, subEle2GroupMatRelMap, String.valueOf(matIdToLevel.getKey()), matIdToLevel.getValue());
                }
            }
        }


        Map<Long, Long> subEleToEleMap = new HashMap<>(64);
        // Only sub-elements that appear in the settings are mapped, and the query is skipped when
        // there are none.
        QFilter subQf = new QFilter("subelement", "in", subElementSetIds);
        if (!subElementSetIds.isEmpty()) {
            // 子要素 对应的 成本要素
            DynamicObjectCollection subEleRels = QueryServiceHelper.query("cad_elementdetail", "element, subelement",
                    new QFilter[]{subQf});
            subEleRels.forEach(s -> subEleToEleMap.put(s.getLong("subelement"), s.getLong("element")));
        }



        Long defaultSubElementId = null;
        Long defaultElementId = null;

        // The default pair is the sub-element flagged defaultvalue under
        // ElementConstant.MATERIAL_ID. If several match, the first returned row is used; if none
        // match, both defaults stay null.
        QFilter defSubEleQf = new QFilter("element", "=", ElementConstant.MATERIAL_ID);
        defSubEleQf.and(new QFilter("subelement.defaultvalue", "=", true));
        // 查询默认子要素
        DynamicObjectCollection subEleRels = QueryServiceHelper.query("cad_elementdetail", "element, subelement",
                new QFilter[]{defSubEleQf});
        if (!subEleRels.isEmpty()) {
            // 获取物料的默认成本要素,子要素
            DynamicObject subEleRel = subEleRels.get(0);
            defaultSubElementId = subEleRel.getLong("subelement");
            defaultElementId = subEleRel.getLong("element");
        }
        return new SubElementAndMatReturnDataParam(defaultSubElementId, defaultElementId,subEleToEleMap, subEle2MatRelMap,subEle2GroupMatRelMap);

    }

    /**
     * Material entries are keyed material@version@auxpty@manuorg. A later row for an existing key
     * is appended to the end of that key's chain instead of replacing it.
     */
    private static void setMatSubElementAndMatParam(Row row, Map<String, SubElementAndMatParam> subEle2MatRelMap, String materialId) {
        Long subelement = row.getLong("subelement");
        Long matVersionId = row.getLong("matversionId");
        Long auxptyId = row.getLong("auxptyId");
        Long manuorg = row.getLong("manuorg");
        Date effectdate = row.getDate("effectdate");
        Date expdate = row.getDate("expdate");
        materialId = getStrKey(materialId, matVersionId, auxptyId, manuorg, null);

        SubElementAndMatParam subElementAndMatParam = subEle2MatRelMap.get(materialId);
        SubElementAndMatParam subElementAndMatParamNow = new SubElementAndMatParam(subelement, effectdate, expdate);
        subEle2MatRelMap.put(materialId, nextTimeMatParamSetParam(subElementAndMatParam, subElementAndMatParamNow));
    }

    /**
     * Group entries keep one chain per level for each key. A row at a new level starts a new
     * tuple, while a row at an existing level extends that tuple's chain in place, so the map only
     * needs a put when a tuple is added. E.g. two level-1 group settings for material 100 in
     * manuorg 0 give key 100@0@0@0 one tuple whose chain has two entries.
     */
    private static void setGroupMatSubElementAndMatParam(Row row, Map<String, List<Tuple<Integer, SubElementAndMatParam>>> subEle2GroupMatRelMap, String materialId, Integer level) {
        Long subelement = row.getLong("subelement");
        Long manuorg = row.getLong("manuorg");
        Date effectdate = row.getDate("effectdate");
        Date expdate = row.getDate("expdate");
        // Group keys always carry 0 for version and auxiliary property, so every material under a
        // group shares one key per manuorg.
        materialId = getStrKey(materialId, 0L, 0L, manuorg, null);

        List<Tuple<Integer, SubElementAndMatParam>> tuples = subEle2GroupMatRelMap.get(materialId);
        Boolean isAddFlag = false;
        if (tuples == null) {
            tuples = new ArrayList<>();
            isAddFlag = true;
        }
        SubElementAndMatParam subElementAndMatParam = null;
        for (Tuple<Integer, SubElementAndMatParam> tuple : tuples) {
            // At most one tuple per level exists, since a tuple is only added when no level
            // matches.
            if (Integer.compare(level, tuple.item1) == 0) {
                subElementAndMatParam = tuple.item2;
            }
        }
        if (subElementAndMatParam == null) {
            isAddFlag = true;
        }
        SubElementAndMatParam subElementAndMatParamNow = new SubElementAndMatParam(subelement, effectdate, expdate);
        SubElementAndMatParam subElementAndMatParam1 = nextTimeMatParamSetParam(subElementAndMatParam,  subElementAndMatParamNow);

        if (isAddFlag) {
            tuples.add(new Tuple<>(level, subElementAndMatParam1));
            subEle2GroupMatRelMap.put(materialId, tuples);
        }

    }

    /**
     * Joins the ids with "@", writing 0 for any id that CadEmptyUtils reports as empty, and
     * appends epoch milliseconds only when a date is given. E.g. ("100", 5, null, 7, null) gives
     * 100@5@0@7. Writers and readers must build keys from the same pattern, because lookups are
     * exact string matches.
     */
    public static String getStrKey(String materialId, Long matVersionId, Long auxptyId, Long manuorg  ,Date createDate) {
        materialId = CadEmptyUtils.isEmpty(matVersionId) ? materialId + "@" +"0" :materialId + "@" + matVersionId;
        materialId = CadEmptyUtils.isEmpty(auxptyId) ? materialId + "@" + "0" : materialId + "@" + auxptyId;
        materialId = CadEmptyUtils.isEmpty(manuorg) ? materialId + "@" + "0" : materialId + "@" + manuorg;

        if (createDate != null) {
            materialId = materialId + "@" + createDate.getTime();
        }
        return materialId;
    }

    /**
     * 获取物料分类 和 层级to 物料
     * @param materialGroupDataSet 物品分组,和层级(和物料的对应关系)
     * @return  返回 物料分组 和 物料 { 物料分组ID: { 物料ID: 层级 } }
     *
     *    物料分类的 源编码1 源编码2的 父子结构树 如下, 不可用  表示 无法作为 子要素优先级
     *            group1 ---- group2 ---- group3 - mat1
     *                   ---- group4 ---- mat2
     *     mat3 - group1
     *      maxGroup: group1
     */
    private static Map<Long, Map<Long, Integer>> getGroupToMatIdMap(DataSet materialGroupDataSet, Set<Long> matIdSet) {
        // Pending configured groups; this set shrinks as groups are resolved, and whatever is left
        // at the end is logged as unmatched.
        HashSet<Long> materialGroupIdSet = new HashSet<>(32);
        // 收集设定的物料分类id
        materialGroupDataSet.forEach(o1 -> {
            materialGroupIdSet.add(o1.getLong("materialgroupId"));
        });


        QFilter matIdFilter = new QFilter("id", "in", matIdSet);
        // The direct group of each requested material is the base of the walk; only these groups'
        // materials are ever assigned to higher groups.
        DataSet tmpDataSet = QueryServiceHelper.queryDataSet(
                "getGroupToMatIdMap", "bd_material", "id,group",
                matIdFilter.toArray(), "group");

        HashMap<Long, Map<Long, Integer>> groupIdToMatIdReturnMap = new HashMap<>();
        // 物料分类 --> 物料 map
        HashMap<Long, Set<Long>> groupIdToMatIdMap = new HashMap<>();
        HashSet<Long> nowGroupIds = new HashSet<>();
        tmpDataSet.forEach(o1 -> {
            nowGroupIds.add(o1.getLong("group"));
            groupIdToMatIdMap.computeIfAbsent(o1.getLong("group"), s -> new HashSet<>()).add(o1.getLong("id"));
        });

        // 所有 物料分类id 对应的 物料 集合
        for (Map.Entry<Long, Set<Long>> entry : groupIdToMatIdMap.entrySet()) {
            Long group = entry.getKey();
            // A configured group that directly holds requested materials resolves at level 0.
            // Removing it from the pending set keeps it from being resolved again during the
            // climb.
            if (materialGroupIdSet.remove(group)) {
                Map<Long, Integer> matIdToLevelMap = new HashMap<>();
                entry.getValue().forEach(matId -> matIdToLevelMap.put(matId, 0));
                groupIdToMatIdReturnMap.put(group, matIdToLevelMap);
            }
        }

        HashMap<Long, Set<Long>> parentToSonGroups = new HashMap<>();
        // The climb starts at depth 1 from the materials' own groups. parentToSonGroups is filled
        // as it goes and so records only the edges on paths from those groups upward.
        getParentGroupData(materialGroupIdSet, groupIdToMatIdMap, nowGroupIds, parentToSonGroups, groupIdToMatIdReturnMap, 1);
        logger.info("未匹配上的物料分类范围 {}", materialGroupIdSet);
        return groupIdToMatIdReturnMap;
    }


    /**
     * Each call moves one level up the tree, recording parent-to-child edges and assigning
     * materials to configured ancestors; depth is the number of steps above the materials' own
     * groups.
     */
    private static void getParentGroupData(HashSet<Long> materialGroupIdSet,
                                           HashMap<Long, Set<Long>> groupIdToMatIdMap,
                                           HashSet<Long> nowGroupIds,
                                           HashMap<Long, Set<Long>> parentToSonGroups,
                                           HashMap<Long, Map<Long, Integer>> groupIdToMatIdReturnMap, int depth) {
        // 所有 父物料分类id 对应的 子物料分类
        if (CadEmptyUtils.isEmpty(materialGroupIdSet) && groupIdToMatIdReturnMap.isEmpty() || CadEmptyUtils.isEmpty(nowGroupIds)) {
            return;
        }
        DataSet nowGroupAndParentDataSet = QueryServiceHelper.queryDataSet(
                "getParentGroupData", "bd_materialgroup", "id,parent",
                new QFilter[]{new QFilter("id", "in", nowGroupIds)}, null);
        // The id set is reused as the next level up: it is cleared and refilled with the parents
        // of the current ids. The recursion ends when no parents remain, or when no configured
        // group is left to resolve and none has been resolved.
        nowGroupIds.clear();
        for (Row row : nowGroupAndParentDataSet) {
            Long id = row.getLong("id");
            Long parent = row.getLong("parent");
            // A group without a parent ends its branch and contributes nothing to the next level.
            if (CadEmptyUtils.isEmpty(parent)) {
                continue;
            }
            Set<Long> sonGroupSet = parentToSonGroups.get(parent);
            if (sonGroupSet == null) {
                sonGroupSet = new HashSet<>();
            }
            sonGroupSet.add(id);
            parentToSonGroups.put(parent, sonGroupSet);
            nowGroupIds.add(parent);
        }
        if (nowGroupIds.size() > 0) {
            // 存在父级分类
            logger.info("当前层的物料分类{}  父子关系结构 {}", nowGroupIds, parentToSonGroups);
            for (Long nowGroupId : nowGroupIds) {
                // A configured group is resolved when first reached, and each higher level adds the
                // materials of its deeper subgroups to it, at the depth they lie below the group.
                // Parents that were never configured are still climbed through, but they get no
                // entry of their own.
                Map<Long, Integer> resolved = groupIdToMatIdReturnMap.get(nowGroupId);
                if (!materialGroupIdSet.remove(nowGroupId) && resolved == null) {
                    continue;
                }
                // 获取当前 物料分类key 的最小子分类, 的集合
                Set<Long> minSonGroup = new HashSet<>();
                // Leaves are the groups below nowGroupId that have no recorded children, which are
                // the materials' own groups on the walked paths.
                int level = getNowGroupIdToMinSonGroup(nowGroupId, parentToSonGroups, minSonGroup, 0);
                // 到达最底层的子要素分类,获取底层分类 对应的子成本要素数据
                Set<Long> materialFromGroup = getMaterialFromGroup(minSonGroup, groupIdToMatIdMap);
                if (!CadEmptyUtils.isEmpty(materialFromGroup)) {
                    Map<Long, Integer> matIdToLevelMap = resolved != null ? resolved : new HashMap<>();
                    // A group reached for the first time takes the computed level; an already
                    // resolved group adds only new materials, at the current depth. Using the tree
                    // in getGroupToMatIdMap's doc with group1 configured: at depth 1 only group4
                    // is known under group1, so mat2 gets level 1; at depth 2 group2 links in, and
                    // mat1 is added at 2 while putIfAbsent keeps mat2 at 1.
                    int matLevel = resolved != null ? depth : level;
                    materialFromGroup.forEach(matId -> matIdToLevelMap.putIfAbsent(matId, matLevel));
                    groupIdToMatIdReturnMap.put(nowGroupId, matIdToLevelMap);
                } else {
                    // When no leaf holds requested materials, the group gets no entry and stays
                    // absent from the result.
                    logger.error("当前物料分类{}，未找到底层物料,请检查数据,和分类父子关系", nowGroupId, parentToSonGroups);
                }

            }
            // 递归获取当前的父分类
            getParentGroupData(materialGroupIdSet, groupIdToMatIdMap, nowGroupIds, parentToSonGroups, groupIdToMatIdReturnMap, depth + 1);
        }
    }

    /**
     * Returns null when there are no leaves; a leaf with no materials is logged and skipped, so
     * the result may be empty but not null.
     */
    private static Set<Long> getMaterialFromGroup(Set<Long> minSonGroup, Map<Long, Set<Long>> groupIdToMatIdMap) {
        // 到达最底层的子要素分类,获取底层分类 对应的子成本要素数据
        if (minSonGroup.size() < 1) {
            return null;
        }

        Set<Long> returnMatIds = new HashSet<>();
        for (Long minSonGroupId : minSonGroup) {
            Set<Long> matIds = groupIdToMatIdMap.get(minSonGroupId);
            if (CadEmptyUtils.isEmpty(matIds)) {
                logger.error("getMaterialFromGroup 通过最底层的物料分类{}未获取到 物料 , 检查 物料关系错误. groupIdToMatIdMap{}",
                        minSonGroupId, groupIdToMatIdMap);
                continue;
            }
            returnMatIds.addAll(matIds);
        }
        return returnMatIds;
    }

    /**
     * 获取 当前物料分类下，所有 没有父级的底层分类结构
     * @param nowGroupId 当前需要确认的 物料分类id
     * @param parentToSonGroups  物料分类父子 关系
     * @param minSonGroup 底层的子要素分类的 集合
     * @param level 所有物料分类所处的的 层级
     * @return 当前分类 相对底层分类的 层级
     */
    private static int getNowGroupIdToMinSonGroup(Long nowGroupId, HashMap<Long, Set<Long>> parentToSonGroups, Set<Long> minSonGroup, int level) {
        // Collects the leaves under nowGroupId into minSonGroup and counts steps down. A leaf
        // returns the level it was reached at, and a group with children returns the value of the
        // last child visited; e.g. group1→group2→group3 gives 2 for group1.
        Set<Long> sonGroups = parentToSonGroups.get(nowGroupId);
        // 无子集分类 该分类为  最底层
        // 层数越低,优先级越高
        int count = level;
        if (sonGroups != null) {
            level++;
            for (Long sonGroup : sonGroups) {
                count = getNowGroupIdToMinSonGroup(sonGroup, parentToSonGroups, minSonGroup, level);
            }
        } else {
            minSonGroup.add(nowGroupId);
        }
        return count;
    }


    /**
     * 将 当前子成本要素参数 追加到 已有参数链 的末尾
     * @param manuorgToMatMapParam 已有参数链, 为空则直接返回当前参数
     * @param subElementAndMatParamNow 当前子成本要素参数
     * @return 参数链 的首个参数
     */
    private static SubElementAndMatParam nextTimeMatParamSetParam(SubElementAndMatParam manuorgToMatMapParam, SubElementAndMatParam subElementAndMatParamNow) {
        // Appends recursively to the tail and returns the head. E.g. appending C to A→B sets B's
        // next to C and returns A; with no chain, C itself is returned.
        if (manuorgToMatMapParam == null) {
            return subElementAndMatParamNow;
        }
        SubElementAndMatParam nexTimeMatParam = manuorgToMatMapParam.getNexTimeMatParam();
        SubElementAndMatParam subElementAndMatParam = nextTimeMatParamSetParam(nexTimeMatParam, subElementAndMatParamNow);
        manuorgToMatMapParam.setNexTimeMatParam(subElementAndMatParam);
        return manuorgToMatMapParam;
    }


    /**
     * Tries, in order: the exact material key with no manuorg, the bare material key, the bare
     * group key, and then, if a manuorg is given, the exact key and the group key scoped to it. If
     * all fail, the defaults are used. Unscoped settings therefore win over org-scoped ones.
     * acaSubElementByOrg is dereferenced and must not be null.
     */
    public static Pair<Long, Long> matToSubEleAndEle(Long materialId, Long matVersionId, Long auxptyId, Long manuorgId,
                                                     Date bookdate, SubElementAndMatReturnDataParam acaSubElementByOrg) {
        // Returns null for a null or zero material or a missing date, before any lookup.
        if (materialId == null || materialId == 0 || bookdate == null) {
            // 物料 空  /  单据日期空
            return null;
        }
        //  物料的子成本要素, == map
        Map<String, SubElementAndMatParam> subEle2MatRelMap = acaSubElementByOrg.getSubEle2MatRelMap();
        // 物料分类 的子成本要素 子to物料 关联关系 map
        Map<String, List<Tuple<Integer, SubElementAndMatParam>>> subEle2GroupMatRelMap = acaSubElementByOrg.getSubEle2GroupMatRelMap();

        Map<Long, Long> subEleToEleMap = acaSubElementByOrg.getSubEleToEleMap();

        // 判断该物料 对应的子要素
        SubElementAndMatParam subElementAndMatParam;
        String materialIdStr = String.valueOf(materialId);
        // 获取该物料+版本+辅助属性+关联范围(0不关联) 的唯一key
        String materialManuorgStr = getStrKey(materialIdStr, matVersionId, auxptyId, 0L, null);
        // 该物料+版本+辅助属性+关联范围(0不关联) 唯一key 获取到的 该物料的子成本要素参数数据( 子成本要素 + 生效日期 + 失效日期 + 下一条子成本要素参数数据)
        subElementAndMatParam = subEle2MatRelMap.get(materialManuorgStr);
        // 该物料+版本+辅助属性+关联范围 子成本要素 + 生效 + 失效 + 下一条子成本要素参数数据, 在单据日期内的 子成本要素ID
        Long subElementId = getSubEleForSubElementAndMat(bookdate, subElementAndMatParam);

        if (subElementId == null) {
            // subElementId 为空, 表示 按 物料 +版本 +辅助属性 + 组织 未获取到, 那么降级按 物料获取
            // 清空所有的辅助关联关系, + 组织也为 无范围
            String strKeyWithOutAuxpty = getStrKey(materialIdStr, 0L, 0L, 0L, (Date) null);
            subElementAndMatParam = subEle2MatRelMap.get(strKeyWithOutAuxpty);
            subElementId = getSubEleForSubElementAndMat(bookdate, subElementAndMatParam);
        }

        if (subElementId == null) {
            // 降级未获取到,按  物料分类层级 获取
            String strGroupKey = getStrKey(materialIdStr, 0L, 0L, 0L, (Date) null);
            // The group map's keys always carry 0 for version and auxiliary property, so only the
            // material and manuorg parts can vary here.
            subElementId = getSubEleIdByGroup(bookdate, subEle2GroupMatRelMap, strGroupKey);
        }

        Long elementId = null;
        // Skipped when manuorgId is empty, so org-scoped settings are then never consulted.
        if (!CadEmptyUtils.isEmpty(manuorgId)) {
            String keyStrByOrg = getStrKey(materialIdStr, matVersionId, auxptyId, manuorgId, null);
            if (subElementId == null) {
                subElementAndMatParam = subEle2MatRelMap.get(keyStrByOrg);
                subElementId = getSubEleForSubElementAndMat(bookdate, subElementAndMatParam);
            }

            if (subElementId == null) {
                // 降级未获取到,按  物料分类层级 获取
                String strGroupKey = getStrKey(materialIdStr, 0L, 0L, manuorgId, (Date) null);
                subElementId = getSubEleIdByGroup(bookdate, subEle2GroupMatRelMap, strGroupKey);
            }
        }

        // With no setting matched, the default pair is taken as is and the element map is not
        // consulted.
        if (subElementId == null) {
            // 未获取则按 默认
            subElementId = acaSubElementByOrg.getDefaultSubElementId();
            elementId = acaSubElementByOrg.getDefaultElementId();
        } else{
            // A sub-element that has no cad_elementdetail row yields null here and is handled
            // below.
            elementId = subEleToEleMap.get(subElementId);
        }


        // Falls back to both defaults so the returned pair stays consistent; this replaces a found
        // sub-element that has no element. If no default is configured, both values in the pair
        // are null.
        if (elementId == null) {
            // 如果存在默认子成本要素 但还是 无法获取要素id, 则取默认要素和默认子成本要素
            elementId = acaSubElementByOrg.getDefaultElementId();
            subElementId = acaSubElementByOrg.getDefaultSubElementId();
            logger.info("成本要素为空,检查成本要素与子要素关系" + (subElementId == null ?  0 : subElementId));
        }

        return new Pair<>(elementId, subElementId);
    }

    /**
     * 根据 物料分类获取 子成本要素 Id
     * @param bookdate 单据日期
     * @param subEle2GroupMatRelMap 计算维度为物料分类的判定
     * @param strGroupKey (物料Id)@(物料版本Id)@(辅助属性Id)@(管理组织为空)
     * @return 子成本要素 Id
     */
    private static Long getSubEleIdByGroup(Date bookdate, Map<String, List<Tuple<Integer, SubElementAndMatParam>>> subEle2GroupMatRelMap, String strGroupKey) {
        List<Tuple<Integer, SubElementAndMatParam>> tuples = subEle2GroupMatRelMap.get(strGroupKey);
        Long subElementId = null;
        if (tuples != null) {
            // 多个分类在子成本要素参数中 升序 排列, 数字越小优先级越高
            Collections.sort(tuples, (o1, o2) -> o1.item1.compareTo(o2.item1));
            for (Tuple<Integer, SubElementAndMatParam> tuple : tuples) {
                // 多层次分类 ， 分类 中 物料基础数据来源方式为物品类的获取
                SubElementAndMatParam subElementAndMatParam = tuple.item2;
                subElementId = getSubEleForSubElementAndMat(bookdate, subElementAndMatParam);
                if (subElementId != null) {
                    break;
                }
            }
            logger.info("从 strGroupKey{} 获取获取的对应 层级结构为{}", strGroupKey, tuples);
            return subElementId;
        }
        logger.info("从 strGroupKey{} 获取获取的对应 层级结构为空", strGroupKey);
        return subElementId;

    }

    /**
     *
     * @param bookdate  日期
     * @param subElementAndMatParam {物料 +版本 +辅助属性 + 组织} 该唯一key 获取到的 该物料的子成本要素参数数据( 子成本要素 + 生效日期 + 失效日期 + 下一条子成本要素参数数据)
     * @return
     */
    private static Long getSubEleForSubElementAndMat(Date bookdate, SubElementAndMatParam subElementAndMatParam) {
        // Walks the chain recursively and returns the first entry whose window holds the date. The
        // window is half-open, so a book date equal to expdate moves on to the next entry; the
        // result is null when the chain ends without a match.
        if (subElementAndMatParam == null || bookdate == null) {
            return null;
        }
        Date effectdate = subElementAndMatParam.getEffectdate();
        Date expdate = subElementAndMatParam.getExpdate();
        // 生效日期 <= 数据时间 < 失效时间
        if (bookdate.compareTo(effectdate) >= 0 && bookdate.compareTo(expdate) < 0) {
            return subElementAndMatParam.getSubElementId();
        } else {
            return getSubEleForSubElementAndMat(bookdate, subElementAndMatParam.getNexTimeMatParam());
        }
    }

    /**
     * Collects the ids of cad_subelement rows with enable 1, type 001 and syncflag true. Null rows
     * are skipped, and the result is an empty set when nothing matches.
     */
    public static Set<Long> getMatSubElementIds() {
        Set<Long> subElementIds = Sets.newHashSetWithExpectedSize(16);

        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter typeFilter = new QFilter("type", "=", "001");
        QFilter syncFilter = new QFilter("syncflag", "=", true);

        DynamicObjectCollection costSubElements = QueryServiceHelper.query("cad_subelement", "id",
                new QFilter[]{typeFilter, enableFilter, syncFilter});
        if (costSubElements != null) {
            for (DynamicObject costSubElement : costSubElements) {
                if (costSubElement != null) {
                    subElementIds.add(costSubElement.getLong("id"));
                }
            }
        }
        return subElementIds;
    }


}
