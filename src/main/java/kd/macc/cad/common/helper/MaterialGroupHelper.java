/*
 * Finds the materials that belong to chosen material groups under a classification standard by
 * querying the material-to-group detail entity (bd_materialgroupdetail). getGroupFilter turns the
 * chosen groups into a filter that matches each group and its descendants by long number. The
 * query methods AND that filter with a standard filter, which falls back to BASE_MGS_ID when no
 * standard object is given. Results come back as material id collections, an id filter, or open
 * DataSets that the caller must close. getGroupStandard separately walks the org structure to list
 * the standards created by an org and its ancestors.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料分类的帮助类
 */
public class MaterialGroupHelper {

    private static final Log logger = LogFactory.getLog(MaterialGroupHelper.class);

    public static final String MATERIALGROUP = "mulmaterialgroup";// 物料分类
    public static final String MATERIALGROUPSTANDARD = "materialgrpstd";// 物料分类标准
    /**
     * Fallback standard id: each method that takes the standard as a DynamicObject uses this when
     * that object is null.
     */
    public static final long BASE_MGS_ID = 730148448254487552L;// 基础数据库的物料标准表ID

    /**
     * 获取分类后物料的id
     *
     * @param mulmaterialgroup    分类信息
     * @param notShowMaterialGroup 是否根据分类选择物料
     * @param materialgroupstandard 物料分类标准
     */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection mulmaterialgroup, boolean notShowMaterialGroup, DynamicObject materialgroupstandard, boolean isFromFilteInfo) {
        // Sized for large classification result sets.
        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(1024);
        if (notShowMaterialGroup) {// 如果是无分类的情况的话，配置物料的过滤都没有意义了
            // A null result means no group restriction at all; an empty set means the restriction
            // matched nothing, and getClassifiedMaterialIdFilter treats the two differently.
            return null;
        }
        Object pkValue = BASE_MGS_ID;
        if (materialgroupstandard != null) {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter filter = new QFilter("standard", "=", pkValue);
        // With no groups chosen, every material under the standard is returned.
        if (mulmaterialgroup != null && mulmaterialgroup.size() > 0) {
            filter.and(getGroupFilter(mulmaterialgroup, isFromFilteInfo, "group.longnumber"));
        }
        // Several columns are selected, but only material is read below.
        DataSet materialDataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(),
                "bd_materialgroupdetail", "group,group.number as groupnumber,material,material.number as materialnumber,material.materialtype as materialtype", filter.toArray(), "group desc");
        // A null DataSet yields an empty set rather than null, so callers see "nothing matched"
        // instead of "no restriction".
        if (materialDataSet == null) {
            return materialIds;
        }
        try {
            Iterator<Row> iterator = materialDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                materialIds.add(row.getLong("material"));// 物料ID
            }
        } finally {
            // Closed in finally so the DataSet is released even if reading a row throws.
            materialDataSet.close();
        }
        return materialIds;
    }

    /**
     * Turns the classified ids into a filter on field id. Null ids give 1=1. A set of 200000 or
     * more ids is passed to InFilterHelper with batch size 200000. A smaller set becomes a single
     * in clause, so an empty set matches no rows.
     */
    public static QFilter getClassifiedMaterialIdFilter(DynamicObjectCollection mulmaterialgroup, boolean notShowMaterialGroup, DynamicObject materialgroupstandard){
        // Passing false makes getGroupFilter read a group entry through its fbasedataid reference
        // whenever the row's entity has that property.
        Set<Long> materialIds = getClassifiedMaterialId(mulmaterialgroup, notShowMaterialGroup, materialgroupstandard, false);
        QFilter classifiedMaterialIdFilter = null;
        if(materialIds == null){
            // No group restriction applies.
            classifiedMaterialIdFilter = QFilter.of("1=1");
        }
        else if(materialIds.size() >= 200000){
            classifiedMaterialIdFilter = InFilterHelper.getQFilterByBachSize("id", new ArrayList<>(materialIds), "in", 200000);
        }
        else{
            classifiedMaterialIdFilter = new QFilter("id", "in", materialIds);
        }
        return classifiedMaterialIdFilter;
    }



    /**
     * 获取分类后物料的id
     *
     * @param mulmaterialgroup    分类信息
     * @param notShowMaterialGroup 是否根据分类选择物料
     * @param materialgroupstandard 物料分类标准
     */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection mulmaterialgroup, boolean notShowMaterialGroup, DynamicObject materialgroupstandard) {
        // Same as the four-argument form, with entry rows resolved through fbasedataid where
        // present.
        return getClassifiedMaterialId(mulmaterialgroup, notShowMaterialGroup, materialgroupstandard, false);
    }



    /**
     * 获得分类后的物料和物料分类
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection materialgroup, boolean notShowMaterialGroup, DynamicObject materialgroupstandard, Set<Long> matIds) {
        // Returns null when no classification is wanted; otherwise the DataSet is open and the
        // caller must close it.
        if (notShowMaterialGroup) {// 如果是无分类的情况的话，配置物料的过滤都没有意义了
            return null;
        }
        Object pkValue = BASE_MGS_ID;
        if (materialgroupstandard != null) {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter filter = new QFilter("standard", "=", pkValue);
        if (materialgroup != null && materialgroup.size() > 0) {
            // true means each row in materialgroup is read as a group record carrying longnumber
            // directly.
            filter.and(getGroupFilter(materialgroup, true, "group.longnumber"));
        }
        // Narrows the result to the given materials, handed to InFilterHelper in batches of 20000;
        // a null or empty matIds adds no restriction.
        if (!CadEmptyUtils.isEmpty(matIds)) {
            filter.and(InFilterHelper.getQFilterByBachSize("material", new ArrayList<>(matIds), "in", 20000));
        }
        return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(),
                "bd_materialgroupdetail", "group as materialgroup,group.longnumber longnumber,group.number as materialgroupnumber,group.name as materialgroupname,material,material.number as materialnumber,material.materialtype as materialtype", filter.toArray(),
                "group desc");
    }

    /**
     * 获得分类后的物料和物料分类
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection materialgroup, boolean notShowMaterialGroup, DynamicObject materialgroupstandard) {
        // Same query as the matIds variant but without a material restriction; the caller owns and
        // closes the returned DataSet.
        if (notShowMaterialGroup) {// 如果是无分类的情况的话，配置物料的过滤都没有意义了
            return null;
        }
        Object pkValue = BASE_MGS_ID;
        if (materialgroupstandard != null) {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter filter = new QFilter("standard", "=", pkValue);
        if (materialgroup != null && materialgroup.size() > 0) {
            filter.and(getGroupFilter(materialgroup, true, "group.longnumber"));
        }
        return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(),
                "bd_materialgroupdetail", "group as materialgroup,group.longnumber longnumber,group.number as materialgroupnumber,group.name as materialgroupname,material,material.number as materialnumber,material.materialtype as materialtype", filter.toArray(),
                "group desc");
    }

    /**
     * 获得分类后的物料和物料分类
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection materialgroup, boolean notShowMaterialGroup, DynamicObject materialgroupstandard, boolean isFromFilteInfo) {
        // The caller chooses how group rows are read: directly when isFromFilteInfo is true,
        // otherwise through fbasedataid when that property exists.
        if (notShowMaterialGroup) {// 如果是无分类的情况的话，配置物料的过滤都没有意义了
            return null;
        }
        Object pkValue = BASE_MGS_ID;
        if (materialgroupstandard != null) {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter filter = new QFilter("standard", "=", pkValue);
        if (materialgroup != null && materialgroup.size() > 0) {
            filter.and(getGroupFilter(materialgroup, isFromFilteInfo, "group.longnumber"));
        }
        return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(),
                "bd_materialgroupdetail", "group as materialgroup,group.longnumber longnumber,group.number as materialgroupnumber,group.name as materialgroupname,material,material.number as materialnumber,material.materialtype as materialtype", filter.toArray(),
                "group desc");

    }

    /**
     * Resolves group ids to their long numbers by querying bd_materialgroup, without checking the
     * groups' standard, then filters details by the given standard. An empty id list returns every
     * material of the standard.
     */
    public static DataSet getClassifiedMaterialDataSet(long materialgroupstandardId, List<Long> matlGroupIdList) {
        QFilter filter = new QFilter("standard", "=", materialgroupstandardId);
        if (!CadEmptyUtils.isEmpty(matlGroupIdList)) {
            QFilter groupFilter = new QFilter("id", "in", matlGroupIdList);
            DynamicObjectCollection materialgroup = QueryServiceHelper.query("bd_materialgroup"
                    , "id,parent,longnumber"
                    , groupFilter.toArray());
            filter.and(getGroupFilter(materialgroup, true, "group.longnumber"));
        }
        return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName()
                , "bd_materialgroupdetail"
                , "group as materialgroup,group.longnumber longnumber,group.number as materialgroupnumber,group.name as materialgroupname,material,material.number as materialnumber,material.materialtype as materialtype", filter.toArray(),
                "group desc");
    }

    /**
     * Returns material ids with one entry per matching detail row, so the list is not
     * deduplicated. It returns an empty list when no group ids are given, none of them exist under
     * the standard, or the query yields no DataSet.
     */
    public static List<Long> queryMaterialIdList(Long materialGroupStandardId, List<Long> matlGroupIdList) {

        if (CadEmptyUtils.isEmpty(matlGroupIdList)) {
            return new ArrayList<>();
        }

        QFilter groupFilter = new QFilter("standard", "=", materialGroupStandardId);
        groupFilter.and(new QFilter("id", "in", matlGroupIdList));

        DynamicObjectCollection materialgroup = QueryServiceHelper.query("bd_materialgroup"
                , "id,parent,longnumber"
                , groupFilter.toArray());

        // Needed because getGroupFilter returns 1=1 for an empty collection, which would otherwise
        // return every material of the standard.
        if (CadEmptyUtils.isEmpty(materialgroup)) {
            return new ArrayList<>();
        }

        QFilter materialFilter = new QFilter("standard", "=", materialGroupStandardId);
        materialFilter.and(getGroupFilter(materialgroup, true, "group.longnumber"));

        DataSet dataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName()
                , "bd_materialgroupdetail"
                , "material"
                , materialFilter.toArray()
                , null);
        if (dataSet == null) {
            return new ArrayList<>();
        }
        List<Long> materialIdList = new ArrayList<>();
        try {
            if (!dataSet.isEmpty()) {
                // Each row contributes its material id; the DataSet is closed in finally.
                dataSet.forEach(item -> materialIdList.add(item.getLong("material")));
            }
        } finally {
            dataSet.close();
        }
        return materialIdList;
    }

    /**
     * Unlike the other variants, this one can narrow by the id field of given material rows,
     * applied as one unbatched in clause, and selects no group long number or name.
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObject materialGroupStandard, DynamicObjectCollection materialGroup, DynamicObjectCollection matCollection) {
        Object pkValue = BASE_MGS_ID;
        if (materialGroupStandard != null) {
            pkValue = materialGroupStandard.getPkValue();
        }
        QFilter filter = new QFilter("standard", "=", pkValue);
        if (matCollection != null && !matCollection.isEmpty()) {
            Set<Long> ids = new HashSet<>();
            matCollection.forEach(o -> {
                ids.add(o.getLong("id"));
            });
            filter.and("material.id", "in", ids);
        }
        if (materialGroup != null && materialGroup.size() > 0) {
            filter.and(getGroupFilter(materialGroup, true, "group.longnumber"));
        }
        DataSet classifiedMaterialDataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(),
                "bd_materialgroupdetail", "group as materialgroup,group.number as materialgroupnumber,material,material.number as materialnumber,material.materialtype as materialtype", filter.toArray(),
                "group desc");
        return classifiedMaterialDataSet;

    }

    /**
     * Builds an OR of, for each group, a like on its long number plus the hierarchy delimiter plus
     * "%", and one in clause over all the long numbers. With a delimiter of ".", chosen group
     * "01.02" matches "01.02" exactly and "01.02.03" by prefix, but not "01.020". Appending the
     * delimiter is what keeps sibling numbers out.
     */
    public static QFilter getGroupFilter(DynamicObjectCollection materialgroupColl, boolean isFromFilteInfo, String fieldName) {
        if (materialgroupColl != null && materialgroupColl.size() > 0) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
            GroupProp group = (GroupProp) property;
            // Stays empty when the parent property is not a ParentBasedataProp, in which case the
            // like becomes a plain prefix match.
            String longNumberDLM = "";
            if (group instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp) group).getLongNumberDLM();
            }

            // Starts from an always-false clause so each group can be OR-ed onto it.
            QFilter groupFilter = QFilter.of("1 != 1");
            Set<String> groupNumSet = new HashSet<>(16);
            for (DynamicObject matgroup : materialgroupColl) {
                String longnumber;
                if (isFromFilteInfo) {
                    longnumber = matgroup.getString("longnumber");
                } else if (matgroup.getDataEntityType().getProperties().get("fbasedataid") == null) {
                    longnumber = matgroup.getString("longnumber");
                } else {
                    longnumber = matgroup.getDynamicObject("fbasedataid").getString("longnumber");
                }
                groupFilter.or(new QFilter(fieldName, "like", longnumber + longNumberDLM + "%"));
                groupNumSet.add(longnumber);
            }
            if (!groupNumSet.isEmpty()) {
                // Exact matches are collected into one in clause so the chosen groups themselves
                // are included, not only their descendants.
                groupFilter.or(new QFilter(fieldName, "in", groupNumSet));
            }
            return groupFilter;
        } else {
            // No groups means no restriction.
            return QFilter.of("1=1");
        }
    }

    /**
     * Same metadata lookup as in getGroupFilter, exposed for callers that build long-number
     * patterns themselves.
     */
    public static String getLongNumberDLM() {
        DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
        GroupProp group = (GroupProp) property;
        String longNumberDLM = "";
        if (group instanceof ParentBasedataProp) {
            longNumberDLM = ((ParentBasedataProp) group).getLongNumberDLM();
        }
        return longNumberDLM;
    }

    /**
     * Returns the ids of standards in the entityNumber + "groupstandard" entity that were created
     * by createOrg or any org on its long-number path in the entity's control view. The ids are in
     * ascending order without duplicates. Only enabled standards are returned when isAddEnable is
     * true. Any exception is logged, and the ids gathered so far are returned.
     */
    public static List<Long> getGroupStandard(String entityNumber, Long createOrg, boolean isAddEnable) {
        List<Long> standardSetIds = new ArrayList<>();
        try {
            DynamicObject ctrlview = null;
            ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
            if (ctrlview == null) {
                // An entity with no control view yields an empty list.
                return standardSetIds;
            }
            ORM ormOv = ORM.create();
            QFilter f1 = new QFilter("view.id", "=", Long.valueOf(ctrlview.getPkValue().toString()));
            QFilter f2 = new QFilter("org", "=", createOrg);
            Set<String> orglongnumberSets = new HashSet<>();
            try (
                    DataSet ds = ormOv.queryDataSet("MaterilaGroupHelper.getGroupStandard", "bos_org_structure", "longnumber", new QFilter[]{f1, f2})) {
                Iterator<Row> iter = ds.iterator();

                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    if (row.getString("longnumber") != null) {
                        orglongnumberSets.add(row.getString("longnumber"));
                    }
                }
            }
            Set<String> orgnumberSets = new HashSet<>();
            for (String orglongnumber : orglongnumberSets) {
                // A long number such as "A!B!C" yields org numbers A, B and C, so the org's
                // ancestors are included as well as the org itself.
                String[] orgnumbers = orglongnumber.split("!");
                orgnumberSets.addAll(new HashSet<>(Arrays.asList(orgnumbers)));
            }
            QFilter f = new QFilter("number", "in", orgnumberSets);
            // The enable filter is reused below for the standards when isAddEnable is true.
            f2 = new QFilter("enable", "=", "1");
            QFilter[] qFilters = {f, f2};
            Set<Long> orgIdSets = new HashSet<>();
            try (DataSet ds = ormOv.queryDataSet("MaterilaGroupHelper.getGroupStandard", "bos_org", "id", qFilters)) {
                Iterator<Row> iter = ds.iterator();

                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    if (row.getLong("id") != null) {
                        orgIdSets.add(row.getLong("id"));
                    }
                }
            }
            f = new QFilter("createorg", "in", orgIdSets);
            if (isAddEnable) {
                qFilters = new QFilter[]{f, f2};
            } else {
                qFilters = new QFilter[]{f};
            }
            try (DataSet ds = ormOv.queryDataSet("MaterilaGroupHelper.getGroupStandard", entityNumber + "groupstandard", "id", qFilters, "id asc,ispreset desc")) {
                Iterator<Row> iter = ds.iterator();

                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    // The contains check drops repeated ids while keeping the query's id order.
                    if (row.get("id") != null && !standardSetIds.contains(Long.valueOf(row.get("id").toString()))) {
                        standardSetIds.add(Long.valueOf(row.get("id").toString()));
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        return standardSetIds;
    }
}
