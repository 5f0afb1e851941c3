/*
 * Works out which dimension fields a cost account calculates by and stamps calculation-key ids
 * onto cost objects, material-allocation bills, WIP entry, initialisation and adjustment sub-rows,
 * and half-product structure rows. Dimension lists come from a cad_sysparam record (aca and the
 * reduct variant) or from an app parameter (sca) as comma strings, which are parsed into sorted
 * sets. Record-level methods build a sorted material-plus-dimension value map for each row. They
 * reuse a key already resolved for an identical map in the same call, otherwise ask
 * CalcKeyHelper.getCalcKey, and then write ids back with batch SQL updates on the "cal" route. A
 * JSON "setnull" list stored on a cost object removes dimensions from that object's set before its
 * keycolfield string is built.
 */
package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static helper: the logger, the dimension-name arrays and the update SQL strings are
 * its only fields, and all of them are static final.
 */
public class CalcKeycolHelper {

    private static final Log logger = LogFactory.getLog(CalcKeycolHelper.class);

    /**
     * 默认维度核算组织
     */
    public static final String DEFAULT_DIFFCOL = "calorg";

    /**
     * 物料核算维度（产品成本的）
     */
    private static final String[] CALCMATERIAL_DEFAULT_DIM_COLS = new String[] {"material", "auxpty",
            "configuredcode", "tracknumber", "project", "lot", "productnum",};

    /**
     * 核算维度
     */
    private static final String[] CLASSIFY_DIM = new String[] {"calorg", "storageorgunit", "ownertype", "owner",
            "warehouse", "location", "invtype", "invstatus",};

    /**
     * Parameters are bound in the order key id, keycolfield text, noupdatecostfields JSON, cost
     * object id; costobjectGenKeyCol builds its rows in exactly this order.
     */
    private static final String COSTOBJECT_UPDATE_CALCKEY_SQL =
        "update t_cad_costobject set fcalckeycolid=?,fkeycolfield=?,fnoupdatecostfields=? where fid=?";

    /**
     * Used when the account has no calculation dimensions: it rewrites only the dimension text and
     * the no-update JSON and leaves fcalckeycolid as it is.
     */
    private static final String COSTOBJECT_UPDATECOL_CALCKEY_SQL =
        "update t_cad_costobject set fkeycolfield=?,fnoupdatecostfields=? where fid=?";

    /**
     * The WIP statements take (new key id, detail id), matching the two-element rows that
     * dealKeyColGen produces.
     */
    private static final String WIPENTRY_UPDATE_CALCKEY_SQL =
        "update t_aca_ewipentersubentry set fcalckeycolid=? where FDetailID=?";

    private static final String WIPINIT_UPDATE_CALCKEY_SQL =
        "update t_aca_wipcostinitsubentry set fcalckeycolid=? where FDetailID=?";

    private static final String WIPADJUST_UPDATE_CALCKEY_SQL =
        "update t_aca_wipadjustbilldetail set fcalckeycolid=? where FDetailID=?";

    /**
     * Header-level update for half-product structures; the entry-level statement below writes the
     * sub key column instead.
     */
    private static final String HALFSTRUCTBILL_UPDATE_CALCKEY_SQL =
        "update t_sca_halfprdstructure set fcalckeycolid=? where fid=?";

    private static final String HALFSTRUCTENTRY_UPDATE_CALCKEY_SQL =
        "update t_sca_halfprdstructentry set fsubcalckeycolid=? where fentryid=?";

    /**
     * 获取成本账户所用的appnum
     */
    public static String getCostaccountAppnum(Long costaccountId) {
        // Matches start-standard-cost records whose entry rows reference the given cost account.
        QFilter filter = new QFilter("entryentity.costaccount", "=", costaccountId);
        DynamicObjectCollection costAccountIds =
            QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid,appnum",
                filter.toArray());

        // Takes the appnum of the first returned row; if several records reference the account,
        // the query order decides which one is used.
        if (CollectionUtils.isNotEmpty(costAccountIds)) {
            return costAccountIds.iterator().next().getString("appnum");
        }
        // An empty string, not null, signals that no record was found, so callers can compare with
        // "sca"/"aca" without a null check.
        return "";
    }

    /**
     * Same parameter lookup as the aca branch of getCostaccountKeyCols, but it first checks a
     * reduction switch and returns null, not an empty set, when no parameter record exists or the
     * switch is off.
     */
    public static Set<String> getCostaccountReductKeyCols(Long orgId, Long costaccount, String appnum) {
        // 检查配置是否使用
        QFilter qFilter = new QFilter("org", "=", orgId);
        // The cost account narrows the parameter search only when one is given; otherwise any
        // account of the org can match.
        if (!CadEmptyUtils.isEmpty(costaccount)) {
            qFilter.and(new QFilter("costaccount", "=", costaccount));
        }
        // 限定新增是的维护数据
        qFilter.and(new QFilter("tab", "=", "costaccounttabpage"));
        if (!StringUtils.isEmpty(appnum)) {
            qFilter.and(new QFilter("appnum", "=", appnum));
        }
        // Parameters are read through the business-data cache, so the values seen here follow that
        // cache's refresh behaviour.
        Map<Object, DynamicObject> params =
            BusinessDataServiceHelper.loadFromCache("cad_sysparam", qFilter.toArray());
        if (params.isEmpty()) {
            return null;
        }

        // Only the first matching parameter record is used, even if the filter matches several.
        DynamicObject costParamDyn = params.values().iterator().next();
        boolean reductcalckeycol = false;
        // sca stores the switch in reductrestorekeycol; every other appnum reads reductcalckeycol.
        if ("sca".equals(appnum)) {
            reductcalckeycol = costParamDyn.getBoolean("reductrestorekeycol");
        } else {
            reductcalckeycol = costParamDyn.getBoolean("reductcalckeycol");
        }
        if (!reductcalckeycol) {
            return null;
        }
        // Once the switch is on, the dimension set is computed exactly as for normal calculation.
        return getCostaccountKeyCols(orgId, costaccount, appnum);
    }

    /**
     * 获取需要多维度核算的字段
     * 
     * @param orgId
     * @param costaccount
     * @param appnum
     * @return
     */
    public static Set<String> getCostaccountKeyCols(Long orgId, Long costaccount, String appnum) {
        // Stays null for any appnum other than sca or aca, in which case getKeySet(null) yields an
        // empty set.
        String costAccountKeyField = null;
        if ("sca".equals(appnum)){
            // For sca the dimensions come from the diffalloccols app parameter, which defaults to
            // "calorg".
            costAccountKeyField = getDiffAllocDimConfig(orgId);
            Set<String> fields = getKeySet(costAccountKeyField);
            // The parameter may name "assist"; it is stored as "auxpty" so it matches the names
            // used elsewhere in this helper.
            if (fields.remove("assist")) {
                fields.add("auxpty");
            }
            // 核算维度不参与计算
            fields.removeAll(Arrays.asList(CLASSIFY_DIM));
            // Returns early so the shared parse at the end of the method runs only for aca and
            // unknown appnums.
            return fields;
        } else if ("aca".equals(appnum)) {
            // 在产品成本计算 维度信息为成本账户设置中的
            // 检查配置是否使用
            QFilter qFilter = new QFilter("org", "=", orgId);
            if (!CadEmptyUtils.isEmpty(costaccount)) {
                qFilter.and(new QFilter("costaccount", "=", costaccount));
            }
            // 限定新增是的维护数据
            qFilter.and(new QFilter("tab", "=", "costaccounttabpage"));
            if (!StringUtils.isEmpty(appnum)) {
                qFilter.and(new QFilter("appnum", "=", appnum));
            }
            Map<Object, DynamicObject> params =
                BusinessDataServiceHelper.loadFromCache("cad_sysparam", qFilter.toArray());
            // A missing parameter record is treated the same as an empty setting: no dimensions.
            if (params.isEmpty()) {
                costAccountKeyField = "";
            } else {
                DynamicObject costParamDyn = params.values().iterator().next();
                costAccountKeyField = costParamDyn == null ? "" : costParamDyn.getString("calckeyfield");
            }
        }
        // The result is a TreeSet, so callers iterate the dimensions in alphabetical order.
        Set<String> fields = getKeySet(costAccountKeyField);
        return fields;
    }

    /**
     * 去除物料默认维度后的扩展维度
     * 
     * @param calcKeyCols
     * @return
     */
    public static List<String> getExtendKeyCol(Set<String> calcKeyCols) {
        // Works on a copy so the caller's set stays intact. For example, {auxpty, lot, warehouse}
        // yields [warehouse], because auxpty and lot are default material dimensions.
        List<String> copyKeyCols = new ArrayList<>(calcKeyCols);
        for (String key : CALCMATERIAL_DEFAULT_DIM_COLS) {
            copyKeyCols.remove(key);
        }
        return copyKeyCols;
    }

    /**
     * 2个字符串进行比较生成新的key字段的字符串，
     * 
     * @param costKeyFieldStr
     * @param srcKeyFieldStr
     * @return
     */
    public static Set<String> dealFeycolMerge(String costKeyFieldStr, String srcKeyFieldStr) {
        // Both strings become fresh sets here, so the in-place "assist" rename in the set overload
        // never touches caller-owned data on this path.
        Set<String> costKeyFields = getKeySet(costKeyFieldStr);

        Set<String> srcKeyFields = getKeySet(srcKeyFieldStr);

        return dealFeycolMerge(costKeyFields, srcKeyFields);
    }

    /**
     * Parses a comma list into a sorted, de-duplicated set: "b,,a,b" gives {a, b}. Tokens are not
     * trimmed, so " a" is kept with its leading space.
     */
    public static Set<String> getKeySet(String costKeyFieldStr) {
        Set<String> costKeyFields = new TreeSet<>();
        // Null or empty input gives an empty mutable set, never null, so callers can call
        // removeAll or retainAll at once.
        if (costKeyFieldStr == null || StringUtils.isEmpty(costKeyFieldStr)) {
            return costKeyFields;
        }
        String[] keys = costKeyFieldStr.split(",");
        for (String key : keys) {
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            costKeyFields.add(key);
        }
        return costKeyFields;
    }

    /**
     * 2个维度集合取交集生成新的key字段集合，
     * 
     * @param costKeyFields
     * @param srcKeyFields
     * @return
     */
    public static Set<String> dealFeycolMerge(Set<String> costKeyFields, Set<String> srcKeyFields) {

        // The source set passed in is changed in place: an "assist" entry is replaced by "auxpty"
        // before the intersection.
        if (srcKeyFields.remove("assist")) {
            srcKeyFields.add("auxpty");
        }

        // Copies the account set so retainAll below leaves costKeyFields unchanged.
        Set<String> newKeys = new TreeSet<>(costKeyFields);

        // 2个取交集
        newKeys.retainAll(srcKeyFields);
        // For example, cost {auxpty, lot, material} and source {assist, lot} give {auxpty, lot}.
        return newKeys;
    }

    /**
     * 看看系统参数中是否单独配置了相同的物料的核算维度，多个用逗号分隔，不配置，或者为空，默认使用核算组织
     * 
     * @param orgId 核算组织
     * @return 配置的核算维度，如果对应的key值在成本账户中没有配置，则需要过滤一遍。
     */
    public static String getDiffAllocDimConfig(Long orgId) {
        // Reads the org-level diffalloccols value from the app parameter identified by these fixed
        // arguments.
        String diffAllocDims = (String)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",
            "10", orgId, 0L, "diffalloccols");
        // Only a null or empty value falls back to "calorg"; a whitespace-only value is returned
        // unchanged.
        if (StringUtils.isEmpty(diffAllocDims)) {
            diffAllocDims = "calorg";
        }
        return diffAllocDims;
    }

    /**
     * 获取差异核算维度集合，只有返回中的字段，才参盘点差异
     * 
     * @param orgId 核算组织
     * @return 集合
     */
    public static Set<String> getDiffMaterialCalcDim(Long orgId) {
        // 配置项
        String diffAllocDims = CalcKeycolHelper.getDiffAllocDimConfig(orgId);

        // 拆分配置格式
        String[] diffAllocDimArr = diffAllocDims.split(",");
        // Unlike getKeySet this gives an unordered HashSet, skips whitespace-only tokens as well,
        // and keeps the classification dimensions, so the default configuration yields {calorg}.
        Set<String> pamFields = new HashSet<>(10);
        for (String dim : diffAllocDimArr) {
            if (StringUtils.isBlank(dim)) {
                continue;
            }
            pamFields.add(dim);
        }
        return pamFields;
    }

    /**
     * Fallback used when the account has no dimensions: it writes only the keycolfield text and
     * keeps each object's no-update JSON (t2) as it is, and only for ids in keycolfieldUpdateSet.
     */
    private static void updateCostobjectKeycolFields(Map<Long, Tuple2<String, String>> costobjectKeyColMap,
        Set<Long> keycolfieldUpdateSet, String appnum) {
        // The recalculation path passes null for the update set, so this fallback applies only to
        // callers that supply ids.
        if (CadEmptyUtils.isEmpty(keycolfieldUpdateSet)) {
            return;
        }

        String keycolfield = "material";
        List<Object[]> cbaddParams = new ArrayList<>(100);
        // sca objects always receive the plain "material" dimension text.
        if ("sca".equals(appnum)) {
            for (Map.Entry<Long, Tuple2<String, String>> entry : costobjectKeyColMap.entrySet()) {
                if (!keycolfieldUpdateSet.contains(entry.getKey())) {
                    continue;
                }
                cbaddParams.add(new Object[] {keycolfield, entry.getValue().t2, entry.getKey()});
            }
        } else {
            for (Map.Entry<Long, Tuple2<String, String>> entry : costobjectKeyColMap.entrySet()) {
                if (!keycolfieldUpdateSet.contains(entry.getKey())) {
                    continue;
                }
                // An aca object with no stored dimension text is also reset to "material".
                if (StringUtils.isBlank(entry.getValue().t1)) {
                    cbaddParams.add(new Object[] {keycolfield, entry.getValue().t2, entry.getKey()});
                    continue;
                }
                // Stored dimensions minus the "setnull" fields: "lot,material" with
                // {"setnull":["lot"]} leaves {material}, which gives "material".
                Set<String> calDims = getKeySet(entry.getValue().t1);
                Set<String> nullFields = getNotUpdateFields(entry.getValue().t2);

                calDims.removeAll(nullFields);

                cbaddParams.add(new Object[] {getKeycolField(calDims), entry.getValue().t2, entry.getKey()});
            }
        }
        if (!cbaddParams.isEmpty()) {
            // Updates are sent in slices of at most 1000 rows per batch call.
            List<List<Object[]>> groupList = Lists.partition(cbaddParams, 1000);
            for (List<Object[]> list : groupList) {
                executeBatch(DBRoute.of("cal"), COSTOBJECT_UPDATECOL_CALCKEY_SQL, list);
            }
        }
    }

    /**
     * 重新计算成本对象核算维度
     * 
     * @param orgId 组织
     * @param costaccount 成本账户
     * @param costobject 成本对象
     * @param appnum 应用编号
     */
    public static void costobjectRecalKeycol(Long orgId, Long costaccount, Set<Long> costobject, String appnum) {
        Set<Long> costobjectIds = new HashSet<>(10);
        Long costaccountId = costaccount;
        // Without an explicit account the org's account for this appnum is looked up; if there is
        // none, nothing is recalculated.
        if (CadEmptyUtils.isEmpty(costaccount)) {
            costaccountId = CostAccountHelper.getCostAccountByOrg(orgId, appnum);
            if (CadEmptyUtils.isEmpty(costaccountId)) {
                return;
            }
        }

        // 如果不传递核算参数，则重新查询所有的核算成本对象
        if (CadEmptyUtils.isEmpty(costobject)) {

            // 通过成本账户取得当前期间
            DynamicObject periodDyn = PeriodHelper.getCurrentPeriod(costaccountId);
            // Without a current period there is no range to collect objects from, so the method
            // stops.
            if (periodDyn == null) {
                return;
            }
            Long currentPeriodId = periodDyn.getLong("id");
            // For sca the object ids are the union of objects with results in the previous period
            // and objects booked on or after the current period start.
            if ("sca".equals(appnum)) {
                DynamicObject prePeriodDyn = PeriodHelper.getPreviousPeriod(currentPeriodId);
                // 上期结存的成本对象，重新核算是否核算维度
                if (prePeriodDyn != null) {
                    QFilter qFilter = new QFilter("org", "=", orgId);
                    qFilter.and("costaccount", "=", costaccountId);
                    qFilter.and("period", "=", prePeriodDyn.getLong("id"));

                    DataSet ds = QueryServiceHelper.queryDataSet("getCurDiffResult", "sca_calcresult", "costobject",
                        qFilter.toArray(), null);

                    // The DataSet is closed in finally so the cursor is released even if reading a
                    // row throws.
                    try {
                        for (Row row : ds) {
                            costobjectIds.add(row.getLong("costobject"));
                        }
                    } finally {
                        ds.close();
                    }
                }
                // 当前期间发生的成本对象，重新核算是否核算维度
                Date[] startDates = PeriodHelper.getPeriodStartAndEndTime(currentPeriodId);

                QFilter qFilter = new QFilter("org", "=", orgId);
                qFilter.and("bookdate", ">=", startDates[0]);
                DataSet ds = QueryServiceHelper.queryDataSet("getCurDiffResult", "cad_costobject", "id",
                    qFilter.toArray(), null);

                try {
                    for (Row row : ds) {
                        costobjectIds.add(row.getLong("id"));
                    }
                } finally {
                    ds.close();
                }
            } else if ("aca".equals(appnum)) {
                // For aca the ids come from a remote ActCostCalcService call, whose returned set
                // replaces the local one; any other appnum leaves the set empty.
                costobjectIds = (Set<Long>)DispatchServiceHelper.invokeBizService("macc", "aca", "ActCostCalcService",
                    "getPeriodCalcCostObjetIds", new Object[] {orgId, costaccountId, currentPeriodId, 0L});
            }
        } else {
            // Caller-supplied ids are copied rather than used directly, so the caller's set is
            // never mutated here.
            costobjectIds.addAll(costobject);
        }

        // Loads each object's stored dimension text and no-update JSON; these pairs drive the
        // per-object rules in costobjectGenKeyCol.
        QFilter qFilter = new QFilter("id", "in", costobjectIds);
        DataSet result =
            QueryServiceHelper.queryDataSet("getCurDiffResult", "cad_costobject", "id,keycolfield,noupdatecostfields",
                qFilter.toArray(), null);

        Map<Long, Tuple2<String, String>> costobjectKeyColMap = new HashMap<>(10);

        try {
            for (Row row : result) {
                costobjectKeyColMap.put(row.getLong("id"),
                    new Tuple2<>(row.getString("keycolfield"), row.getString("noupdatecostfields")));
            }
        } finally {
            result.close();
        }

        // Ids that no longer exist simply drop out; if none remain, there is nothing to write.
        if (costobjectKeyColMap.isEmpty()) {
            return;
        }
        // isRecal true recomputes keys even for objects that already have one.
        costobjectGenKeyCol(orgId, costaccountId, appnum, costobjectKeyColMap, null, true);
    }

    /**
     * 生产成本对象核算维度
     * 
     * @param orgId 组织
     * @param costaccount 成本账户
     * @param appnum 应用编号
     * @param costobjectKeyColMap 成本对象Id -> (维度字段, 不更新字段)
     * @param keycolfieldUpdateSet 无核算维度时需更新维度字段的成本对象Id
     */
    public static void costobjectGenKeyCol(Long orgId, Long costaccount, String appnum,
        Map<Long, Tuple2<String, String>> costobjectKeyColMap, Set<Long> keycolfieldUpdateSet) {
        // Incremental form: with isRecal false, only objects whose calckeycol is still 0 are given
        // a key.
        costobjectGenKeyCol(orgId, costaccount, appnum, costobjectKeyColMap, keycolfieldUpdateSet, false);
    }

    /**
     * 生产成本对象核算维度
     * 
     * @param orgId 组织
     * @param costaccount 成本账户
     * @param appnum 应用编号
     * @param costobjectKeyColMap 成本对象Id -> (维度字段, 不更新字段)
     * @param keycolfieldUpdateSet 无核算维度时需更新维度字段的成本对象Id
     * @param isRecal 是否全部重算
     */
    public static void costobjectGenKeyCol(Long orgId, Long costaccount, String appnum,
        Map<Long, Tuple2<String, String>> costobjectKeyColMap, Set<Long> keycolfieldUpdateSet, boolean isRecal) {
        if (CadEmptyUtils.isEmpty(costobjectKeyColMap)) {
            return;
        }
        // The account's dimension set decides whether keys are generated at all.
        Set<String> calcKeys = getCostaccountKeyCols(orgId, costaccount, appnum);
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            // With no dimensions no key can be built, so only the dimension text of the listed
            // objects is refreshed.
            updateCostobjectKeycolFields(costobjectKeyColMap, keycolfieldUpdateSet, appnum);
            return;
        }
        List<String> extCalcKeys = getExtendKeyCol(calcKeys);
        // Reads id, material and every account dimension; project and productnum are read from
        // projectnumber and producenum and aliased back to the dimension names.
        StringBuilder selectFields = new StringBuilder("id,").append("material");

        for (String key : calcKeys) {
            selectFields.append(",");

            if ("project".equals(key)) {
                selectFields.append("projectnumber as ").append(key);
            } else if ("productnum".equals(key)) {
                selectFields.append("producenum as ").append(key);
            } else {
                selectFields.append(key);
            }
        }

        // Ids are queried 1000 at a time; keyColMap lives across batches, so equal value maps
        // resolve to the same key with one getCalcKey call per call of this method.
        List<List<Long>> groupList = Lists.partition(new ArrayList<>(costobjectKeyColMap.keySet()), 1000);
        Map<String, Keycol> keyColMap = new HashMap<>(10);
        logger.info("成本对象：核算组织{}，获取到的维度信息{}，单据数{}，分批数{}", orgId, calcKeys, costobjectKeyColMap.size(), groupList.size());

        for (List<Long> group : groupList) {
            // 批量保存
            List<Object[]> cbaddParams = new ArrayList<>(100);

            QFilter filter = new QFilter("id", "in", group);

            // In incremental mode, objects that already carry a key are filtered out in the query.
            if (!isRecal) {
                filter.and("calckeycol", "=", 0L);
            }

            DynamicObjectCollection costobjectDs =
                QueryServiceHelper.query("cad_costobject", selectFields.toString(), filter.toArray());

            for (DynamicObject dynObj : costobjectDs) {
                Long id = dynObj.getLong("id");

                Set<String> cbDims = null;

                // The tuple is always present because every queried id comes from the map's own
                // key set.
                Tuple2<String, String> tuple = costobjectKeyColMap.get(id);
                Set<String> nullFields = getNotUpdateFields(tuple.t2);

                // 维度字段（维度完全一致，才更新）
                String keycolfield = "material";
                // sca uses the account dimensions minus the setnull fields. When there is nothing
                // to remove, the account set itself is used without a copy, and it is only read
                // afterwards.
                if ("sca".equals(appnum)) {
                    if (nullFields.isEmpty()) {
                        cbDims = calcKeys;
                    } else {
                        cbDims = new TreeSet<>(calcKeys);

                        cbDims.removeAll(nullFields);
                    }
                    keycolfield = getKeycolField(cbDims);
                } else if ("aca".equals(appnum)) {
                    // 和成本账户中做交集，
                    Set<String> calDims = getKeySet(tuple.t1);

                    calDims.removeAll(nullFields);
                    keycolfield = getKeycolField(calDims);

                    cbDims = dealFeycolMerge(calcKeys, calDims);
                }
                // Any other appnum leaves cbDims null, and the object is skipped.
                if (cbDims == null) {
                    continue;
                }

                // TreeMap keeps the entries sorted, so the same values always give the same
                // toString cache key, for example {auxproperty=..., lot=..., material=...}.
                Map<String, Object> values = new TreeMap<>();
                values.put("material", dynObj.get("material"));
                for (String key : cbDims) {
                    // The auxiliary-property dimension is passed to the key lookup under the name
                    // "auxproperty".
                    if ("auxpty".equals(key)) {
                        values.put("auxproperty", dynObj.get(key));
                        continue;
                    }
                    values.put(key, dynObj.get(key));
                }

                String valueKey = values.toString();
                Keycol keycol = keyColMap.get(valueKey);
                if (keycol == null) {
                    keycol = CalcKeyHelper.getCalcKey(values, extCalcKeys, true);
                }

                // A failed lookup is logged and the object keeps its current key; no row is added
                // for it.
                if (keycol == null || keycol.getId() == 0) {
                    logger.info("costobjectGenKeyCol error:{},{}", id, cbDims);
                    continue;
                }
                // Only successful keys are cached, so a failed value map is looked up again when
                // it recurs.
                keyColMap.putIfAbsent(valueKey, keycol);
                // Row order matches COSTOBJECT_UPDATE_CALCKEY_SQL; the no-update JSON is written
                // back unchanged.
                cbaddParams.add(new Object[] {keycol.getId(), keycolfield, tuple.t2, id});
            }

            if (!cbaddParams.isEmpty()) {
                executeBatch(DBRoute.of("cal"), COSTOBJECT_UPDATE_CALCKEY_SQL, cbaddParams);
            }
        }
    }

    /**
     * Builds the comma text with "material" first unless the set already contains it: {lot,
     * warehouse} gives "material,lot,warehouse", {lot, material} gives "lot,material", and null or
     * empty gives "material".
     */
    private static String getKeycolField(Set<String> dims) {
        StringBuilder sb = new StringBuilder();
        if (dims == null || !dims.contains("material")) {
            sb.append("material");
        }
        if (dims != null) {
            for (String dim : dims) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(dim);
            }
        }
        return sb.toString();
    }

    /**
     * 解析不需要更新的字段
     * 
     * @param noupdatecalfields 不需要更新的字段
     * @return 需要设空的字段
     */
    private static Set<String> getNotUpdateFields(String noupdatecalfields) {
        // A null or empty value means no fields are removed; the result is always a fresh mutable
        // set.
        if (StringUtils.isEmpty(noupdatecalfields)) {
            return new HashSet<>(10);
        }
        // 解析要设空的内容
        JSONObject jsonObj = JSON.parseObject(noupdatecalfields);
        // Expects a JSON object whose "setnull" array lists dimension names, for example
        // {"setnull":["lot"]} gives {lot}; other keys are ignored.
        JSONArray arr = jsonObj.getJSONArray("setnull");
        if (arr == null || arr.isEmpty()) {
            return new HashSet<>(10);
        }
        Set<String> nullFields = Sets.newHashSetWithExpectedSize(10);
        for (int i = 0; i < arr.size(); i++) {
            nullFields.add(arr.getString(i));
        }
        return nullFields;
    }

    /**
     * 物料归集，更新维度字段到单据上
     * 
     * @param calKeyStr 维度字段
     * @param noupdatecalfields 不需要更新的字段
     * @param matallocDyn 物料单据
     * @param appnum 应用编号
     */
    private static void updateMatAllocKeycolField(String calKeyStr, String noupdatecalfields,
        DynamicObject matallocDyn, String appnum) {
        // sca bills keep their dimension text untouched on this path, and so does any bill without
        // dimension text.
        if ("sca".equals(appnum)) {
            return;
        }
        if (StringUtils.isEmpty(calKeyStr)) {
            return;
        }

        Set<String> calDims = getKeySet(calKeyStr);
        Set<String> nullFields = getNotUpdateFields(noupdatecalfields);

        calDims.removeAll(nullFields);

        // Only the in-memory bill changes; saving it is left to the caller.
        matallocDyn.set("keycolfield", getKeycolField(calDims));
    }

    /**
     * 生成物料单据的核算维度
     * 
     * @param calcKeys 核算维度
     * @param calKeyStr 维度字段
     * @param noupdatecalfields 不需要更新的字段
     * @param matallocDyn 物料单据
     * @param matusercollectDyn 归集数据
     * @param appnum 应用编号
     */
    public static void genMatAllocCalcKey(Set<String> calcKeys, String calKeyStr, String noupdatecalfields,
        DynamicObject matallocDyn, DynamicObject matusercollectDyn, String appnum) {
        // No account dimensions means no key; only the dimension text may be refreshed.
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            updateMatAllocKeycolField(calKeyStr, noupdatecalfields, matallocDyn, appnum);
            return;
        }
        List<String> extCalcKeys = getExtendKeyCol(calcKeys);
        Set<String> cbDims = null;

        // Dimensions are chosen by the same sca/aca rules as in costobjectGenKeyCol.
        Set<String> nullFields = getNotUpdateFields(noupdatecalfields);
        // 维度字段（维度完全一致，才更新）
        String keycolfield = "material";
        if ("sca".equals(appnum)) {
            if (nullFields.isEmpty()) {
                cbDims = calcKeys;
            } else {
                cbDims = new TreeSet<>(calcKeys);

                cbDims.removeAll(nullFields);
            }
            keycolfield = getKeycolField(cbDims);
        } else if ("aca".equals(appnum)) {
            // 和成本账户中做交集，
            Set<String> calDims = getKeySet(calKeyStr);

            calDims.removeAll(nullFields);
            keycolfield = getKeycolField(calDims);

            cbDims = dealFeycolMerge(calcKeys, calDims);
        }

        // The text is set before the null check, so an unknown appnum still gets "material" even
        // though no key is made.
        matallocDyn.set("keycolfield", keycolfield);
        if (cbDims == null) {
            return;
        }

        // Unlike the cost-object path there is no cache here, so each call asks getCalcKey
        // directly.
        Map<String, Object> values = new HashMap<>(10);
        values.put("material", matallocDyn.get("material"));

        // Values are read from the allocation bill, with renamed sources for auxpty, lot and
        // productnum; extended dimensions come from the collection row instead.
        for (String key : cbDims) {
            if ("auxpty".equals(key)) {
                values.put("auxproperty", matallocDyn.get(key));
            } else if ("lot".equals(key)) {
                values.put("lot", matallocDyn.get("lotcoderule"));
            } else if ("productnum".equals(key)) {
                values.put("productnum", matallocDyn.get("subproductnum"));
            } else {
                if (extCalcKeys.contains(key)) {
                    values.put(key, matusercollectDyn.get(key));
                } else {
                    values.put(key, matallocDyn.get(key));
                }
            }
        }

        Keycol keycol = CalcKeyHelper.getCalcKey(values, extCalcKeys, true);

        // On failure the bill number is logged and calckeycol is left as it was.
        if (keycol == null || keycol.getId() == 0) {
            logger.info("genMatAllocCalcKey error:{},{}", matallocDyn.getString("billno"), cbDims);
            return;
        }
        // Only the in-memory bill gets the key id; the caller must save it.
        matallocDyn.set("calckeycol", keycol.getId());
    }

    /**
     * 在产品录入核算维度计算
     * 
     * @param orgId 组织
     * @param costaccountId 成本账户
     * @param ids 单据主键
     * @param calcKeys 维度，
     */
    public static void wipEntryGenKeycol(Long orgId, Long costaccountId, List<Long> ids, Set<String> calcKeys) {
        // Null means "load the aca account dimensions"; an explicitly empty set also ends the call
        // without work.
        if (calcKeys == null) {
            calcKeys = getCostaccountKeyCols(orgId, costaccountId, "aca");
        }
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            return;
        }
        List<String> extCalcKeys = getExtendKeyCol(calcKeys);

        // Entity metadata is needed to find the path under which each dimension field sits on the
        // bill.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_ewipenter");

        // The sub-entry id is aliased as id so dealKeyColGen updates sub-rows, and the current key
        // is read as calckeycolid so unchanged rows can be skipped.
        StringBuilder selectFields =
            new StringBuilder("entryentity.subentryentity.id id,entryentity.subentryentity.calckeycol calckeycolid")
                .append(",entryentity.subentryentity.submateriel material");

        // auxpty lives in subauxpty; other dimensions are resolved by getEntityUseFields, which
        // appends only " " when no matching property exists, so that dimension is not selected.
        for (String key : calcKeys) {
            if ("auxpty".equals(key)) {
                selectFields.append(",entryentity.subentryentity.subauxpty as auxpty");
            } else {
                selectFields.append(getEntityUseFields(entityType, key));
            }
        }

        // Keeps only joined rows that actually have a sub-entry.
        QFilter filter = new QFilter("entryentity.subentryentity.id", ">", 0L);

        // Header ids are processed 500 at a time.
        dealKeyColGen(ids, 500, calcKeys, extCalcKeys, "aca_ewipenter", selectFields.toString(), filter,
            WIPENTRY_UPDATE_CALCKEY_SQL);
    }

    /**
     * 在产品成本初始化核算维度计算
     * 
     * @param orgId 组织
     * @param costaccountId 成本账户
     * @param ids 单据主键
     * @param calcKeys 维度，
     */
    public static void wipCostInitGenKeycol(Long orgId, Long costaccountId, List<Long> ids, Set<String> calcKeys) {
        if (calcKeys == null) {
            calcKeys = getCostaccountKeyCols(orgId, costaccountId, "aca");
        }
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            return;
        }
        List<String> extCalcKeys = getExtendKeyCol(calcKeys);

        // Same flow as wipEntryGenKeycol, against the cost-initialisation bill and its update
        // statement.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_wipcostinit");

        StringBuilder selectFields =
            new StringBuilder("entryentity.subentryentity.id id,entryentity.subentryentity.calckeycol calckeycolid")
                .append(",entryentity.subentryentity.submateriel material");

        for (String key : calcKeys) {
            if ("auxpty".equals(key)) {
                selectFields.append(",entryentity.subentryentity.subauxpty as auxpty");
            } else {
                selectFields.append(getEntityUseFields(entityType, key));
            }
        }

        QFilter filter = new QFilter("entryentity.subentryentity.id", ">", 0L);

        dealKeyColGen(ids, 500, calcKeys, extCalcKeys, "aca_wipcostinit", selectFields.toString(), filter,
            WIPINIT_UPDATE_CALCKEY_SQL);
    }

    /**
     * 在产品费用调整成本组成
     * 
     * @param orgId 组织
     * @param costaccountId 成本账户
     * @param ids 单据主键
     * @param calcKeys 维度，
     */
    public static void wipAdjustGenKeycol(Long orgId, Long costaccountId, List<Long> ids, Set<String> calcKeys) {
        if (calcKeys == null) {
            calcKeys = getCostaccountKeyCols(orgId, costaccountId, "aca");
        }
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            return;
        }
        List<String> extCalcKeys = getExtendKeyCol(calcKeys);

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_wipadjustbill");

        StringBuilder selectFields =
            new StringBuilder("entryentity.subentryentity.id id,entryentity.subentryentity.calckeycol calckeycolid")
                .append(",entryentity.subentryentity.submaterial material");

        // No auxpty special case here; every dimension, auxpty included, is resolved through the
        // entity metadata.
        for (String key : calcKeys) {
            selectFields.append(getEntityUseFields(entityType, key));
        }

        QFilter filter = new QFilter("entryentity.subentryentity.id", ">", 0L);
        // Sub-rows whose data type is sysImport are excluded, so their keys are never rewritten by
        // this method.
        filter.and("entryentity.subentryentity.subdatatype", "!=", "sysImport");
        dealKeyColGen(ids, 500, calcKeys, extCalcKeys, "aca_wipadjustbill", selectFields.toString(), filter,
            WIPADJUST_UPDATE_CALCKEY_SQL);
    }

    /**
     * 半成品结构核算维度计算
     * 
     * @param orgId 组织
     * @param costaccountId 成本账户
     * @param ids 单据主键
     * @param appnum 应用编号
     * @param calcKeys 维度，
     */
    public static void halfPrdStructGenKeycol(Long orgId, Long costaccountId, List<Long> ids, String appnum,
        Set<String> calcKeys) {
        // Uses the reduct dimension lookup, so keys are generated only when the reduction switch
        // for this appnum is on.
        if (calcKeys == null) {
            calcKeys = getCostaccountReductKeyCols(orgId, costaccountId, appnum);
        }
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            return;
        }
        List<String> extCalcKeys = getExtendKeyCol(calcKeys);

        // First pass: header rows, where auxpty is read from auxprop.
        StringBuilder selectFields = new StringBuilder("id,material,calckeycol as calckeycolid");

        for (String key : calcKeys) {
            if ("auxpty".equals(key)) {
                selectFields.append(",auxprop as auxpty");
            } else {
                selectFields.append(",").append(key);
            }
        }

        // The header pass needs no extra filter and updates the structure header table.
        dealKeyColGen(ids, 500, calcKeys, extCalcKeys, "sca_halfprdstructure", selectFields.toString(), null,
            HALFSTRUCTBILL_UPDATE_CALCKEY_SQL);

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("sca_halfprdstructure");

        // Second pass: entry rows, with the entry id as id and subcalckeycol as the current key.
        selectFields =
            new StringBuilder(
                "entryentity.id id,entryentity.submaterial material,entryentity.subcalckeycol as calckeycolid");
        for (String key : calcKeys) {
            if ("auxpty".equals(key)) {
                selectFields.append(",entryentity.submaterialauxprop as auxpty");
            } else {
                // The "sub" prefix makes the lookup try the name with "_s" first, then "sub" plus
                // the name.
                selectFields.append(getEntityUseFields(entityType, key, "sub"));
            }
        }

        // Only entries with a material and with an element type in the listed value are keyed.
        QFilter extFilter = new QFilter("entryentity.submaterial", ">", 0L);
        extFilter.and("entryentity.subelement.type", "in", new String[] {"001"});

        // The entry pass uses smaller batches of 100 header ids, since each header can expand to
        // many entry rows.
        dealKeyColGen(ids, 100, calcKeys, extCalcKeys, "sca_halfprdstructure", selectFields.toString(), extFilter,
            HALFSTRUCTENTRY_UPDATE_CALCKEY_SQL);
    }

    private static void dealKeyColGen(List<Long> ids, int batch, Set<String> calcKeys, List<String> extCalcKeys,
        String entity, String selectFields, QFilter extFilter, String updateSql) {
        // Copies the ids before partitioning so the slices do not depend on later changes to the
        // caller's list.
        List<List<Long>> groupList = Lists.partition(new ArrayList<>(ids), batch);
        // Key cache per call, keyed by the sorted value map's text, as in costobjectGenKeyCol.
        Map<String, Keycol> keyColMap = new HashMap<>(10);
        logger.info("在产品成本初始化:获取到的维度信息{}，单据数{}，分批数{}", calcKeys, ids.size(), groupList.size());

        for (List<Long> group : groupList) {
            // 批量保存
            List<Object[]> cbaddParams = new ArrayList<>(100);

            // Filters on header id, while each result row's id alias may be a sub-entry or entry
            // id, depending on the select list.
            QFilter filter = new QFilter("id", "in", group);
            if (extFilter != null) {
                filter.and(extFilter);
            }
            DynamicObjectCollection resultDs =
                QueryServiceHelper.query(entity, selectFields, filter.toArray());

            for (DynamicObject dynObj : resultDs) {
                Long id = dynObj.getLong("id");
                // Rows whose id alias is empty, such as headers without sub-rows, cannot be
                // updated and are skipped.
                if (CadEmptyUtils.isEmpty(id)) {
                    continue;
                }

                // All account dimensions are used here, with no intersection and no setnull
                // handling.
                Map<String, Object> values = new TreeMap<>();
                values.put("material", dynObj.get("material"));
                for (String key : calcKeys) {
                    if ("auxpty".equals(key)) {
                        values.put("auxproperty", dynObj.get(key));
                        continue;
                    }
                    values.put(key, dynObj.get(key));
                }

                String valueKey = values.toString();
                Keycol keycol = keyColMap.get(valueKey);
                if (keycol == null) {
                    keycol = CalcKeyHelper.getCalcKey(values, extCalcKeys, true);
                }

                // Failed lookups are logged with the entity name and leave the row's key
                // unchanged.
                if (keycol == null || keycol.getId() == 0) {
                    logger.info("{} error:{},{}", entity, id, calcKeys);
                    continue;
                }
                keyColMap.putIfAbsent(valueKey, keycol);
                long calckeycolid = dynObj.getLong("calckeycolid");
                // A row is written only when its key changes, so re-running over unchanged data
                // produces no updates.
                if (keycol.getId() != calckeycolid) {
                    cbaddParams.add(new Object[] {keycol.getId(), id});
                }
            }

            if (!cbaddParams.isEmpty()) {
                executeBatch(DBRoute.of("cal"), updateSql, cbaddParams);
            }
        }
    }

    /**
     * Without a prefix the lookup is by the plain field name.
     */
    public static String getEntityUseFields(MainEntityType entityType, String fieldName) {
        return getEntityUseFields(entityType, fieldName, "");
    }

    /**
     * Returns a select fragment ",[entry.]name as fieldName", or " " when neither candidate name
     * exists, so appending it adds no column.
     */
    public static String getEntityUseFields(MainEntityType entityType, String fieldName, String keyPre) {
        IDataEntityProperty property =
            entityType.findProperty(fieldName + (StringUtils.isEmpty(keyPre) ? "" : "_s"));
        if (property == null) {
            property = entityType.findProperty(keyPre + fieldName);
            if (property == null) {
                return " ";
            }
        }
        IDataEntityType parentProp = property.getParent();
        // 是否是明细字段
        boolean isEntryProp = parentProp instanceof EntryType;

        StringBuilder exFileds = new StringBuilder();
        // 添加属性
        exFileds.append(",");
        // Entry properties are qualified by their entry, plus its parent entry when nested, for
        // example ",entryentity.subentryentity.x as lot"; header properties stay unqualified.
        if (isEntryProp) {
            if (parentProp.getParent() instanceof EntryType) {
                exFileds.append(parentProp.getParent().getName());
                exFileds.append('.');
            }
            exFileds.append(parentProp.getName());
            // 单据分录之间.链接
            exFileds.append('.');
        }
        exFileds.append(property.getName());
        exFileds.append(" as ");
        exFileds.append(fieldName);
        return exFileds.toString();
    }

    /**
     * Same two-step lookup as getEntityUseFields, but it returns the property alias, or null
     * instead of " " when nothing matches.
     */
    public static String getEntityUseDbFields(MainEntityType entityType, String fieldName, String keyPre) {
        IDataEntityProperty property =
            entityType.findProperty(fieldName + (StringUtils.isEmpty(keyPre) ? "" : "_s"));
        if (property == null) {
            property = entityType.findProperty(keyPre + fieldName);
        }
        if (property == null) {
            return null;
        }
        return property.getAlias();
    }

    /**
     * Every call site in this helper passes the "cal" route.
     */
    private static void executeBatch(DBRoute route, String sql, List<Object[]> entrys) {
        DB.executeBatch(route, sql, entrys);
    }

    /**
     * 获取在产品费用调整单 核算维度-》 字段对应
     * 
     * @param getMatField true 同时取物料、版本、辅助属性字段
     * @return
     */
    public static Map<String, Tuple2<String, IDataEntityProperty>> getWipAdjustKeyColFieldMap(Long orgId,
        Long costaccountId, boolean getMatField) {
        // Maps each aca account dimension to (property name, property) on the WIP adjustment bill.
        Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap = new HashMap<>(10);

        Set<String> calcKeys = getCostaccountKeyCols(orgId, costaccountId, "aca");

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_wipadjustbill");

        for (String keycol : calcKeys) {
            // material, version and auxpty are included only when getMatField is true; material
            // maps to submaterial.
            if ("material".equals(keycol) || "version".equals(keycol)
                || "auxpty".equals(keycol)) {
                if (!getMatField) {
                    continue;
                }
                String keyField = null;
                if ("material".equals(keycol)) {
                    keyField = "submaterial";
                } else if ("version".equals(keycol)) {
                    keyField = "version";
                } else if ("auxpty".equals(keycol)) {
                    keyField = "auxpty";
                }
                if (keyField == null) {
                    continue;
                }

                IDataEntityProperty entity = entityType.findProperty(keyField);
                if (entity == null) {
                    continue;
                }
                keycolFieldMap.put(keycol, new Tuple2<>(entity.getName(), entity));
                continue;
            }
            // Other dimensions try the plain name, then name+"_s", and are kept only if they sit
            // directly in the subentryentity entry.
            IDataEntityProperty entity = entityType.findProperty(keycol);
            if (entity == null) {
                entity = entityType.findProperty(keycol + "_s");
            }
            if (entity == null || !(entity.getParent() instanceof EntryType)) {
                continue;
            }
            if (!"subentryentity".equals(entity.getParent().getName())) {
                continue;
            }
            keycolFieldMap.put(keycol, new Tuple2<>(entity.getName(), entity));
        }
        return keycolFieldMap;
    }

    /**
     * 获取成本对象 核算维度-》 字段对应
     * 
     * @param getMatField true 同时取物料、版本、辅助属性字段
     * @return
     */
    public static Map<String, Tuple2<String, IDataEntityProperty>> getCostObjectKeyColFieldMap(Long orgId,
        Long costaccountId, boolean getMatField) {
        // Same mapping as getWipAdjustKeyColFieldMap, but on cad_costobject, where material keeps
        // its name.
        Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap = new HashMap<>(10);

        Set<String> calcKeys = getCostaccountKeyCols(orgId, costaccountId, "aca");

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cad_costobject");

        for (String keycol : calcKeys) {
            if ("material".equals(keycol) || "version".equals(keycol)
                || "auxpty".equals(keycol)) {
                if (!getMatField) {
                    continue;
                }
                String keyField = null;
                if ("material".equals(keycol)) {
                    keyField = "material";
                } else if ("version".equals(keycol)) {
                    keyField = "version";
                } else if ("auxpty".equals(keycol)) {
                    keyField = "auxpty";
                }
                if (keyField == null) {
                    continue;
                }

                IDataEntityProperty entity = entityType.findProperty(keyField);
                if (entity == null) {
                    continue;
                }
                keycolFieldMap.put(keycol, new Tuple2<>(entity.getName(), entity));
                continue;
            }
            // No entry-parent check here, so header and entry properties are both accepted.
            IDataEntityProperty entity = entityType.findProperty(keycol);
            if (entity == null) {
                entity = entityType.findProperty(keycol + "_s");
            }
            if (entity == null) {
                continue;
            }
            keycolFieldMap.put(keycol, new Tuple2<>(entity.getName(), entity));
        }
        return keycolFieldMap;
    }
}
