/*
 * Repairs computed key columns on cost-accounting records whose keycol is blank, and for most
 * entities also those whose keycolid is zero. Each entity method runs the same two-phase pass. A
 * DataSet query first collects only the ids that match the blank-key condition, and the id list is
 * split into batches of 1000. Each batch is loaded with the dimension fields
 * CalcKeyHelper.getCalcKey works from, the returned Keycol is written back to header and entry
 * rows, and the batch is saved with SaveServiceHelper.update. updateKeyColByCostType chains the
 * nine passes in a fixed sequence; they share only the constants and getKeyColNullFilter.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 刷新cad计算单据的keycol、keycolid
 **/
public class CalcKeyUpdateHelper {

    private static final Log logger = LogFactory.getLog(CalcKeyUpdateHelper.class);

    /**
     * Algorithm key passed to every queryDataSet call in this class to tag the id scans.
     */
    private static final String ALGOKEY =  "CalcKeyUpdate";
    /**
     * Maximum number of ids per load and save round, so no "in" filter carries more than 1000 ids;
     * for example, 2500 matching ids give batches of 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Runs the passes in sequence on the calling thread; if one pass throws, the passes after it
     * do not run.
     */
    public static void updateKeyColByCostType(Long costTypeId){
        updateForCalcCost(costTypeId);
        updateForEffectCalcCost(costTypeId);
        updateCostBom(costTypeId);
        updateBomSettingKeyCol(costTypeId);
        updatePurPricesKeyCol(costTypeId);
        updateOutSourcePriceKeyCol(costTypeId);
        updateMatCostInfoKeyCol(costTypeId);
        updateRouter(costTypeId);
        updateRouterSettingKeyCol(costTypeId);
    }

    /**
     * Refills the header keycol/keycolid and each entry's subkeycol/subkeycolid on
     * cad_calcsimulationresult. The header and every entry row get separate getCalcKey calls, each
     * on its own object, and the select loads the sub-prefixed dimension fields for entries.
     */
    public static void updateForCalcCost(Long costTypeId) {
        QFilter keyColNullFilter = getKeyColNullFilter();

        // Only ids are read here, so the full records with their entries are then loaded in
        // bounded batches rather than all at once.
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_calcsimulationresult", "id", new QFilter[]{keyColNullFilter}, null);
        List<Long> idList = Lists.newArrayList();
        for (Row row : ds) {
            idList.add(row.getLong("id"));
        }
        // The ids are copied into idList before the DataSet is closed, so the batches below no
        // longer depend on it.
        ds.close();
        // Lists.partition yields consecutive sublists; when no record matches, there are no
        // batches and nothing is loaded or saved.
        List<List<Long>> splitIdList = Lists.partition(idList, BATCH_SIZE);
        for (List<Long> list : splitIdList) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", list)
            };
            // The selection has to include every dimension field the key derivation reads and
            // every key field written below.
            DynamicObject[] dyos = BusinessDataServiceHelper.load("cad_calcsimulationresult", "id,keycol,keycolid,material,matvers,auxproperty,project,tracknumber,configuredcode,lot,entryentity.subkeycol,entryentity.subkeycolid,entryentity.submaterial,entryentity.submatvers,entryentity.subauxproperty,entryentity.subproject,entryentity.subtracknumber,entryentity.subconfiguredcode,entryentity.sublot", qFilters);
            for (DynamicObject dyo : dyos) {
                Keycol calcKey = CalcKeyHelper.getCalcKey(dyo, true);
                dyo.set("keycol", calcKey.getKeycol());
                // The id is written both to the keycolid reference and to its keycolid_id key
                // property, so both forms hold the same value.
                dyo.set("keycolid", calcKey.getId());
                dyo.set("keycolid_id", calcKey.getId());
                DynamicObjectCollection entryColl = dyo.getDynamicObjectCollection("entryentity");
                for(DynamicObject entry : entryColl) {
                    Keycol subCalcKey = CalcKeyHelper.getCalcKey(entry, true);
                    entry.set("subkeycol", subCalcKey.getKeycol());
                    entry.set("subkeycolid", subCalcKey.getId());
                    entry.set("subkeycolid_id", subCalcKey.getId());
                }
            }
            // Skips the save when none of the batch's ids load any more, for example after records
            // were deleted between the id scan and the load.
            if (dyos.length > 0) {
                SaveServiceHelper.update(dyos);
            }
        }
    }

    /**
     * Same header-plus-entry pass as updateForCalcCost, applied to cad_calceffectiveresult with an
     * identical set of dimension fields.
     */
    public static void updateForEffectCalcCost(Long costTypeId) {
        QFilter keyColNullFilter = getKeyColNullFilter();
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_calceffectiveresult", "id", new QFilter[]{keyColNullFilter}, null);
        List<Long> idList = Lists.newArrayList();
        for (Row row : ds) {
            idList.add(row.getLong("id"));
        }
        ds.close();
        List<List<Long>> splitIdList = Lists.partition(idList, BATCH_SIZE);
        // 构建加载数据所需 select
        String selectField = "id,keycol,keycolid,material,matvers,auxproperty,project,tracknumber,configuredcode,lot,entryentity.subkeycol,entryentity.subkeycolid,,entryentity.submaterial,entryentity.submatvers,entryentity.subauxproperty,entryentity.subproject,entryentity.subtracknumber,entryentity.subconfiguredcode ,entryentity.sublot";

        for (List<Long> list : splitIdList) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", list)
            };
            // 加载来源单据数据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_calceffectiveresult", selectField, qFilters);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Keycol calcKey = CalcKeyHelper.getCalcKey(dynamicObject,true);
                dynamicObject.set("keycol", calcKey.getKeycol());
                dynamicObject.set("keycolid", calcKey.getId());
                dynamicObject.set("keycolid_id", calcKey.getId());
                // 设置分录(子件)
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                for(DynamicObject obj : entryEntity) {
                    Keycol subCalcKey = CalcKeyHelper.getCalcKey(obj,true);
                    obj.set("subkeycol", subCalcKey.getKeycol());
                    obj.set("subkeycolid", subCalcKey.getId());
                    obj.set("subkeycolid_id", subCalcKey.getId());
                }
            }
            // 保存单据
            if (dynamicObjects.length > 0) {
                SaveServiceHelper.update(dynamicObjects);
            }
        }
    }



    /**
     * Rebuilds cost BOM keys. It matches on blank keycol only, with no keycolid condition, and
     * writes just the keycol string (no id) on the header, each copentry row and each entry row.
     */
    private static void updateCostBom(Long costTypeId){
        // Blank here means the empty string or a single space.
        QFilter qFilter = new QFilter("keycol", "in", Sets.newHashSet("", " "));
        DataSet  ds = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_costbom", "id", new QFilter[]{qFilter}, null);
        List<Long> idList = Lists.newArrayList();
        for (Row row : ds) {
            idList.add(row.getLong("id"));
        }
        ds.close();
        List<List<Long>> splitIdList = Lists.partition(idList, BATCH_SIZE);
        // 构建加载数据所需 select
        String selectField = "id,material,keycol,auxproperty,configuredcode,copentry.copentrymaterial,copentry.copentrykeycol,copentry.copentryauxproperty,entry.entrymaterial,entry.entrykeycol,entry.entryauxproperty,entry.entryconfiguredcode";

        for (List<Long> list : splitIdList) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", list)
            };
            // 加载来源单据数据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_costbom", selectField, qFilters);
            for (DynamicObject dyo : dynamicObjects) {
                // Header, co-product rows and component rows each get a key derived from their own
                // object's loaded fields.
                dyo.set("keycol", CalcKeyHelper.getCalcKey(dyo, true).getKeycol());
                DynamicObjectCollection copEntry = dyo.getDynamicObjectCollection("copentry");
                for(DynamicObject copDyo : copEntry) {
                    copDyo.set("copentrykeycol", CalcKeyHelper.getCalcKey(copDyo, true).getKeycol());
                }
                DynamicObjectCollection entry = dyo.getDynamicObjectCollection("entry");
                for(DynamicObject entryDto : entry) {
                    entryDto.set("entrykeycol", CalcKeyHelper.getCalcKey(entryDto, true).getKeycol());
                }
            }
            // 保存单据
            if (dynamicObjects.length > 0) {
                SaveServiceHelper.update(dynamicObjects);
            }
        }
    }

    /**
     * Header-only pass on cad_bomsetting; here the key is derived from fields that include
     * bomversion and auxprop.
     */
    public static void updateBomSettingKeyCol(Long costTypeId) {
        QFilter keyColNullFilter = getKeyColNullFilter();
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_bomsetting", "id", new QFilter[]{keyColNullFilter},null);
        List<Long> idList = Lists.newArrayList();
        for (Row row : ds) {
            idList.add(row.getLong("id"));
        }
        ds.close();
        List<List<Long>> splitIdList = Lists.partition(idList, BATCH_SIZE);
        // 构建加载数据所需 select
        String selectField = "id,keycol,keycolid,material,bomversion,auxprop,project,tracknumber,configuredcode,lot";

        for (List<Long> list : splitIdList) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", list)
            };
            // 加载来源单据数据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_bomsetting", selectField, qFilters);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Keycol calcKey = CalcKeyHelper.getCalcKey(dynamicObject,true);
                dynamicObject.set("keycol", calcKey.getKeycol());
                dynamicObject.set("keycolid", calcKey.getId());
                dynamicObject.set("keycolid_id", calcKey.getId());
            }
            // 保存单据
            if (dynamicObjects.length > 0) {
                SaveServiceHelper.update(dynamicObjects);
            }
        }
    }

    /**
     * Header-only pass on cad_purprices, loading matversion and auxpty as dimension fields.
     */
    public static void updatePurPricesKeyCol(Long costTypeId) {
        QFilter keyColNullFilter = getKeyColNullFilter();
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_purprices", "id", new QFilter[]{keyColNullFilter}, null);
        List<Long> idList = Lists.newArrayList();
        for (Row row : ds) {
            idList.add(row.getLong("id"));
        }
        ds.close();
        List<List<Long>> splitIdList = Lists.partition(idList, BATCH_SIZE);
        // 构建加载数据所需 select
        String selectField = "id,keycol,keycolid,material,matversion,auxpty,project,tracknumber,configuredcode,lot";

        for (List<Long> list : splitIdList) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", list)
            };
            // 加载来源单据数据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_purprices", selectField, qFilters);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Keycol calcKey = CalcKeyHelper.getCalcKey(dynamicObject,true);
                dynamicObject.set("keycol", calcKey.getKeycol());
                dynamicObject.set("keycolid", calcKey.getId());
                dynamicObject.set("keycolid_id", calcKey.getId());
            }
            // 保存单据
            if (dynamicObjects.length > 0) {
                SaveServiceHelper.update(dynamicObjects);
            }
        }
    }

    /**
     * Header-only pass on cad_outsourceprice, with the same field list as the purchase price pass.
     */
    public static void updateOutSourcePriceKeyCol(Long costTypeId) {
        QFilter keyColNullFilter = getKeyColNullFilter();
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_outsourceprice", "id", new QFilter[]{keyColNullFilter}, null);
        List<Long> idList = Lists.newArrayList();
        for (Row row : ds) {
            idList.add(row.getLong("id"));
        }
        ds.close();
        List<List<Long>> splitIdList = Lists.partition(idList, BATCH_SIZE);
        // 构建加载数据所需 select
        String selectField = "id,keycol,keycolid,material,matversion,auxpty,project,tracknumber,configuredcode,lot";

        for (List<Long> list : splitIdList) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", list)
            };
            // 加载来源单据数据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_outsourceprice", selectField, qFilters);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Keycol calcKey = CalcKeyHelper.getCalcKey(dynamicObject,true);
                dynamicObject.set("keycol", calcKey.getKeycol());
                dynamicObject.set("keycolid", calcKey.getId());
                dynamicObject.set("keycolid_id", calcKey.getId());
            }
            // 保存单据
            if (dynamicObjects.length > 0) {
                SaveServiceHelper.update(dynamicObjects);
            }
        }
    }

    /**
     * Header-only pass on cad_matcostinfo, with a background switch and extension dimension fields
     * on top of the common pattern.
     */
    public static void updateMatCostInfoKeyCol(Long costTypeId) {
        QFilter keyColNullFilter = getKeyColNullFilter();
        // The background parameter keyColFilter defaults to "1"; the value "0" replaces the
        // blank-key condition with null, so the id scan is no longer limited to blank keys.
        String keyColFilter = CadBgParamUtils.getCadBgParamForString("keyColFilter", "1");
        if ("0".equals(keyColFilter)){
            keyColNullFilter=null;
        }
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_matcostinfo", "id", new QFilter[]{keyColNullFilter}, null);
        List<Long> idList = Lists.newArrayList();
        for (Row row : ds) {
            idList.add(row.getLong("id"));
        }
        ds.close();
        List<List<Long>> splitIdList = Lists.partition(idList, BATCH_SIZE);

        // 在默认维度字段后追加实体中存在的扩展维度字段
        String selectField = "id,keycol,keycolid,material,matversion,auxpty,project,tracknumber,configuredcode,lot";
        // Extension columns are kept only if the cad_matcostinfo metadata defines them, so the
        // load never names a missing property. For example, extension columns [a, b] where only a
        // exists make selectField end with ",a".
        List<String> extColList = CalcKeyHelper.getExtColList();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_matcostinfo");
        extColList.removeIf(extCol -> mainEntityType.findProperty(extCol) == null);
        String costObjectFields = String.join(",", extColList);
        // When no extension column remains, the joined string is empty and nothing is appended,
        // which avoids a trailing comma.
        if(!CadEmptyUtils.isEmpty(costObjectFields)){
            selectField = selectField + "," + costObjectFields;
        }
        for (List<Long> list : splitIdList) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", list)
            };
            // 加载来源单据数据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_matcostinfo", selectField, qFilters);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Keycol calcKey = CalcKeyHelper.getCalcKey(dynamicObject,true);
                dynamicObject.set("keycol", calcKey.getKeycol());
                dynamicObject.set("keycolid", calcKey.getId());
                dynamicObject.set("keycolid_id", calcKey.getId());
            }
            // 保存单据
            if (dynamicObjects.length > 0) {
                SaveServiceHelper.update(dynamicObjects);
            }
        }
    }

    /**
     * Rebuilds cad_router keys, matching on blank keycol only and writing only the keycol string,
     * derived from material and auxproperty.
     */
    private static void updateRouter(Long costTypeId){
        QFilter qFilter = new QFilter("keycol", "in", Sets.newHashSet("", " "));
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_router", "id", new QFilter[]{qFilter}, null);
        List<Long> idList = Lists.newArrayList();
        for (Row row : ds) {
            idList.add(row.getLong("id"));
        }
        ds.close();
        List<List<Long>> splitIdList = Lists.partition(idList, BATCH_SIZE);
        // 构建加载数据所需 select
        String selectField = "id,keycol,material,auxproperty";

        for (List<Long> list : splitIdList) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", list)
            };
            // 加载来源单据数据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_router", selectField, qFilters);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Keycol calcKey = CalcKeyHelper.getCalcKey(dynamicObject, true);
                dynamicObject.set("keycol", calcKey.getKeycol());
            }
            // 保存单据
            if (dynamicObjects.length > 0) {
                SaveServiceHelper.update(dynamicObjects);
            }
        }
    }

    /**
     * Keys live on materialentry rows. A bill matches when any of its entries has a blank keycol
     * or a zero keycolid, and every entry of a matching bill is then recomputed, including ones
     * already filled.
     */
    public static void updateRouterSettingKeyCol(Long costTypeId) {
        QFilter qFilter = new QFilter("materialentry.keycol", "in", Sets.newHashSet("", " "));
        qFilter.or(new QFilter("materialentry.keycolid", "=", 0));
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_routersetting", "id", new QFilter[]{qFilter},null);
        List<Long> idList = Lists.newArrayList();
        for (Row row : ds) {
            idList.add(row.getLong("id"));
        }
        ds.close();
        List<List<Long>> splitIdList = Lists.partition(idList, BATCH_SIZE);
        // 构建加载数据所需 select
        String selectField = "id,keycol,keycolid,materialentry.material,materialentry.auxpty,materialentry.project,materialentry.tracknumber,materialentry.configuredcode,materialentry.lot";
        for (List<Long> list : splitIdList) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", list)
            };
            // 加载来源单据数据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_routersetting", selectField, qFilters);
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The header's keycol and keycolid are loaded but not changed here; only the entry
                // rows are written.
                DynamicObjectCollection materialEntry = dynamicObject.getDynamicObjectCollection("materialentry");
                for(DynamicObject entry : materialEntry) {
                    Keycol calcKey = CalcKeyHelper.getCalcKey(entry,true);
                    entry.set("keycol", calcKey.getKeycol());
                    entry.set("keycolid", calcKey.getId());
                    entry.set("keycolid_id", calcKey.getId());
                }
            }
            // 保存单据
            if (dynamicObjects.length > 0) {
                SaveServiceHelper.update(dynamicObjects);
            }
        }
    }

    /**
     * Blank-key condition used by most passes: keycol equal to "" or " ", OR keycolid equal to 0.
     * A fresh QFilter is built on each call because or() adds to the instance it is called on.
     */
    private static QFilter getKeyColNullFilter() {
        QFilter qFilter = new QFilter("keycol", "in", Sets.newHashSet("", " "));
        qFilter.or(new QFilter("keycolid", "=", 0));
        return qFilter;
    }
}
