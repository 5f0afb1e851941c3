// Stand-in replacement for another application's service (mmc/pdm proConfigListQueryService), written from
// its caller StdCalculateHelper (getJsonObject, clearConfigBomExpandCache, getConfigBomInfoJsStrNew).
// Not part of this project: it answers from the host stand-in's store.
package kd.bos.stub.bizservice;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * getBatchProdConfigListByFeature(json with org, configCodeList "[1, 2]", searchTime, uuid): expands the
 * manufacturing BOM (pdm_mftbom with that configuredcode, of the org as createorg when org is given) of
 * each configuration code (bd_configuredcode) into a JSON string kept in the common cache region
 * "proConfigListQuery_<uuid>" under "<configId>_<uuid>": {status "success", configuredcode, number,
 * material, bom, entry: [{material, auxproperty, configuredcode, qtytype, qtynumerator, qtydenominator,
 * qty, fixscrap, scraprate}]} with the entry rows valid at searchTime, or {status "failed",
 * configuredcode} for a code without a BOM. Answer: {status, data: {configIdKeyList, redisCachePath}};
 * status is "failed" when none of the codes exists. clearConfigBomExpandCache(same json) removes those
 * cache entries.
 */
public class ProConfigListQueryService {

    public static JSONObject getBatchProdConfigListByFeature(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        Set<Long> codeIds = codeIds(param);
        DistributeSessionlessCache cache = cache(param);
        JSONArray keys = new JSONArray();
        int found = 0;
        for (Long codeId : codeIds) {
            DynamicObject code = QueryServiceHelper.queryOne("bd_configuredcode", "id,number,material",
                    new QFilter[]{new QFilter("id", "=", codeId)});
            if (code == null) {
                continue;
            }
            found++;
            String key = codeId + "_" + param.getString("uuid");
            cache.put(key, expand(code, param.getLong("org"), param.getDate("searchTime")).toJSONString());
            keys.add(key);
        }
        JSONObject data = new JSONObject();
        data.put("configIdKeyList", keys);
        data.put("redisCachePath", region(param));
        JSONObject result = new JSONObject();
        result.put("status", found == 0 ? "failed" : "success");
        result.put("data", data);
        return result;
    }

    public static void clearConfigBomExpandCache(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        DistributeSessionlessCache cache = cache(param);
        for (Long codeId : codeIds(param)) {
            cache.remove(codeId + "_" + param.getString("uuid"));
        }
    }

    private static JSONObject expand(DynamicObject code, Long org, Date searchTime) {
        JSONObject result = new JSONObject();
        long codeId = code.getLong("id");
        result.put("configuredcode", codeId);
        QFilter filter = new QFilter("configuredcode", "=", codeId);
        if (org != null && org != 0L) {
            filter.and("createorg", "=", org);
        }
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id,material,configuredcode,createorg,entry",
                filter.toArray());
        if (boms.length == 0) {
            result.put("status", "failed");
            return result;
        }
        DynamicObject bom = boms[0];
        result.put("status", "success");
        result.put("number", code.getString("number"));
        result.put("material", code.getLong("material"));
        result.put("bom", bom.getLong("id"));
        JSONArray entries = new JSONArray();
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            Date valid = entry.getDate("entryvaliddate");
            Date invalid = entry.getDate("entryinvaliddate");
            if (searchTime != null && ((valid != null && valid.after(searchTime))
                    || (invalid != null && invalid.before(searchTime)))) {
                continue;
            }
            JSONObject row = new JSONObject();
            row.put("material", entry.getLong("entrymaterial"));
            row.put("auxproperty", entry.getLong("entryauxproperty"));
            row.put("configuredcode", entry.getLong("entryconfiguredcode"));
            row.put("qtytype", entry.getString("entryqtytype"));
            row.put("qtynumerator", entry.getBigDecimal("entryqtynumerator"));
            row.put("qtydenominator", entry.getBigDecimal("entryqtydenominator"));
            row.put("qty", entry.getBigDecimal("entryqty"));
            row.put("fixscrap", entry.getBigDecimal("entryfixscrap"));
            row.put("scraprate", entry.getBigDecimal("entryscraprate"));
            entries.add(row);
        }
        result.put("entry", entries);
        return result;
    }

    /** The ids of configCodeList, sent as a list's string form, e.g. "[1, 2]". */
    private static Set<Long> codeIds(JSONObject param) {
        Set<Long> ids = new LinkedHashSet<>();
        String list = param.getString("configCodeList");
        if (list == null) {
            return ids;
        }
        for (String id : list.replace("[", "").replace("]", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        return ids;
    }

    private static String region(JSONObject param) {
        return "proConfigListQuery_" + param.getString("uuid");
    }

    private static DistributeSessionlessCache cache(JSONObject param) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region(param));
    }
}
