/*
 * Provides the helpers for standard cost roll-up. It walks cost BOM trees through cad_costbom and
 * cad_bomsetting, deletes roll-up records together with their simulation results, and maintains
 * sales-order roll-up log rows: status, retry counts, messages and transmit times. It also calls
 * the manufacturing config-list service in batches, reads each batch's results from a distributed
 * cache, and looks up the default price plan and background parameters. getBomTreeKeycols first
 * climbs to the top level with getTheTopFloorKeyCol and then descends with getBomTreeAllKeyCols;
 * deleteResultRecordDatas builds on that walk. For each batch, getConfigBomInfoJsStrNew calls
 * getJsonObject, then getString, then clearConfigBomExpandCache. The methods share no state other
 * than the logger.
 */
package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 标准卷算工具类
 */
public class StdCalculateHelper {

    /**
     * Shared by every static method: the delete path logs failures here, and the configuration
     * query logs traces of each batch.
     */
    protected static final Log logger = LogFactory.getLog(StdCalculateHelper.class);

    /**
     * 根据传入的唯一标识获取整棵BOM树的唯一标识
     * @param costType 核算体系
     */
    public static Set<String> getBomTreeKeycols(Long costType, Set<String> keycols) {
        // A copy is passed because the upward walk removes and adds entries in the set it
        // receives, so the caller's set stays unchanged.
        Set<String> topFloorKeyCols = getTheTopFloorKeyCol(costType, new HashSet<>(keycols), 0);
        // A fresh set collects the result, and the top-level keycols from the upward walk become
        // the first frontier of the downward walk.
        Set<String> bomTreeAllKeyCols = getBomTreeAllKeyCols(costType, topFloorKeyCols, new HashSet<>(), 0);
        // The upward walk can replace the original entry keycols with their parent keycols, so
        // they are added back to make sure the caller's keys always appear in the result.
        bomTreeAllKeyCols.addAll(keycols);
        return bomTreeAllKeyCols;
    }

    /**
     * 根据传入的BOM分录唯一标识递归查询父BOM的业务唯一标识
     */
    public static Set<String> getTheTopFloorKeyCol(Long costType, Set<String> keycols, int count) {
        // Finds the cost BOMs that have an entry carrying one of the keycols, which means the
        // parents of those items.
        QFilter entryKeycolFilter = new QFilter("entry.entrykeycol", QCP.in, keycols);
        DynamicObjectCollection boms = QueryServiceHelper.query("cad_costbom",
                "id,keycol,material,entry.entrymaterial entrymaterial,entry.entrykeycol entrykeycol",
                new QFilter[]{entryKeycolFilter});
        Set<Long> bomIds = new HashSet<>(10);
        // Each matched entry keycol is swapped for the parent BOM's own keycol, so the set climbs
        // one level per call; the set is changed in place and is also the return value.
        boms.forEach(bom -> {
            keycols.remove(bom.getString("entrykeycol"));
            keycols.add(bom.getString("keycol"));
            bomIds.add(bom.getLong("id"));
        });
        // If no parent BOM is found, the set already holds the top level and the walk ends.
        if (CadEmptyUtils.isEmpty(bomIds)) {
            return keycols;
        }
        // The parents also need BOM settings in this cost type; the keycols of those settings join
        // the set before the next round, and a parent with no setting stops the climb.
        QFilter filter = new QFilter("costtype", QCP.equals, costType);
        filter.and(new QFilter("bom", QCP.in, bomIds));
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting",
                "material,keycol",
                new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(bomSettings)) {
            return keycols;
        }
        bomSettings.forEach(bomSetting -> keycols.add(bomSetting.getString("keycol")));
        // Depth guard: calls with count 0 through 20 recurse and the call with count 21 returns,
        // so there are at most 22 rounds. Without it, a BOM that leads back to itself would
        // recurse without end.
        if (count > 20) {
            return keycols;
        }
        count++;
        return getTheTopFloorKeyCol(costType, keycols, count);
    }

    /**
     * 根据 bom 最上层的keycol，递归查询所有下层bom 的唯一标识
     */
    public static Set<String> getBomTreeAllKeyCols(Long costTypeId, Set<String> topFloorKeyCols,
                                                   Set<String> keycols, int count) {
        // An empty frontier ends the downward walk and returns everything collected so far.
        if (CadEmptyUtils.isEmpty(topFloorKeyCols)) {
            return keycols;
        }
        // The current level is recorded before its children are looked up.
        keycols.addAll(topFloorKeyCols);
        QFilter filter = new QFilter("costtype", QCP.equals, costTypeId);
        filter.and(new QFilter("keycol", QCP.in, topFloorKeyCols));
        // The level's keycols are resolved to BOM ids through this cost type's settings; a keycol
        // with no setting has no children here.
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting", "bom",
                new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(bomSettings)) {
            return keycols;
        }
        Set<Long> bomIds = new HashSet<>(10);
        bomSettings.forEach(bomSetting -> bomIds.add(bomSetting.getLong("bom")));
        filter = new QFilter("id", QCP.in, bomIds);
        DynamicObjectCollection boms = QueryServiceHelper.query("cad_costbom",
                "material,entry.entrymaterial entrymaterial,"
                        + "entry.entrykeycol entrykeycol,entry.entryisjumplevel entryisjumplevel",
                new QFilter[]{filter});
        // The frontier set is reused for the next level. Clearing it leaves only the children's
        // entry keycols, and it also changes the set the caller passed in.
        topFloorKeyCols.clear();
        boms.forEach(bom -> {
            topFloorKeyCols.add(bom.getString("entrykeycol"));
            keycols.add(bom.getString("entrykeycol"));
        });
        if (CadEmptyUtils.isEmpty(topFloorKeyCols)) {
            return keycols;
        }
        // Same depth guard as the upward walk: at most 22 levels are expanded.
        if (count > 20) {
            return keycols;
        }
        count++;
        return getBomTreeAllKeyCols(costTypeId, topFloorKeyCols, keycols, count);
    }

    /**
     * 卷算档案列表删除方法
     */
    public static int deleteResultRecordDatas(Object[] primaryKeyValues) {
        // Loads the selected records to learn their cost type, keycols and names.
        QFilter idFilter = new QFilter("id", QCP.in, primaryKeyValues);
        DynamicObjectCollection records = QueryServiceHelper.query("cad_stdcalcrecord",
                "name,costtype,keycol", new QFilter[]{idFilter});
        // The cost type is taken from the first record with a non-zero one, and every later query
        // filters on it, so selected records under another cost type are never matched.
        Long costType = 0L;
        Set<String> keycols = new HashSet<>(10);
        Set<String> recordName = new HashSet<>(10);
        // 取核算体系，并收集记录唯一标识及名称
        for (DynamicObject record : records) {
            if (CadEmptyUtils.isEmpty(costType)) {
                costType = record.getLong("costtype");
            }
            keycols.add(record.getString("keycol"));
            recordName.add(record.getString("name"));
        }
        try {
            // Widens the selection to the whole BOM tree. Any record whose keycol is in the tree
            // and whose name matches one of the selected names is deleted; for example, choosing
            // the record of a finished product also removes same-named records of its
            // sub-assemblies.
            Set<String> bomTreeKeycols = getBomTreeKeycols(costType, keycols);
            QFilter ctFilter = new QFilter("costtype", QCP.equals, costType);
            QFilter kcFilter = new QFilter("keycol", QCP.in, bomTreeKeycols);
            QFilter nameFilter = new QFilter("name", QCP.in, recordName);
            List<Object> recordIds = QueryServiceHelper.queryPrimaryKeys("cad_stdcalcrecord",
                    new QFilter[]{ctFilter, kcFilter, nameFilter}, null, -1);
            QFilter resultFilter = new QFilter("calcrecord", QCP.in, recordIds);
            // The simulation results that point at the records are deleted first, then the records
            // themselves; the returned count covers only the records.
            DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[]{ctFilter, resultFilter});
            int deleteSize = DeleteServiceHelper.delete("cad_stdcalcrecord",
                    new QFilter[]{new QFilter("id", QCP.in, recordIds)});
            return deleteSize;
        } catch (Exception e) {
            logger.error("卷算档案删除失败。", e);
        }
        return -1;
    }

    /**
     * 卷算更新销售订单计算成功标记
     */
    public static void updateSalOrderLogs(List<Long> salOrderLogEntryIds, List<String> existResultKcs,
                                          String status, Boolean isCalc, String errInfo, Long taskId) {
        // Loads every log row linked to the given sales-order entries; the fields listed are the
        // only ones read or written below.
        QFilter filter = new QFilter("salorderentryid", QCP.in, salOrderLogEntryIds);
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog",
                "material,auxpty,configuredcode,tracknumber,status,operationtype,trytimes,lastexecdate,execlog,calctaskid", new QFilter[]{filter});
        for (DynamicObject log : logs) {
            // An explicit status wins; when it is empty, the status is derived from whether a
            // roll-up result exists for the row's key.
            if (!CadEmptyUtils.isEmpty(status)) {
                log.set("status", status);
            } else {
                String material = log.getString("material.id");
                DynamicObject auxptyObj = log.getDynamicObject("auxpty");
                String auxpty = "0";
                if (auxptyObj !=null){
                    auxpty = auxptyObj.getString("id");
                }
                String configuredcode = log.getString("configuredcode.id");
                String tracknumber = log.getString("tracknumber.id");
                // The key has the form material@auxpty@configuredcode@tracknumber, with auxpty set
                // to "0" when the row has none, for example "101@0@55@77". existResultKcs must be
                // built the same way for a match.
                String key = material + "@" + auxpty + "@" + configuredcode + "@" + tracknumber;
                // A match gives "02" and anything else gives "03"; a null or empty existResultKcs
                // therefore marks every row "03".
                if (!CadEmptyUtils.isEmpty(existResultKcs) && existResultKcs.contains(key)) {
                    log.set("status", "02");
                } else {
                    log.set("status", "03");
                }
            }
            // Records whether this run was a calculation ("1") or otherwise ("2").
            log.set("operationtype", isCalc ? "1" : "2");
            String logStatus = log.getString("status");
            // Status "01" counts as another attempt. trytimes goes up and lastexecdate is stamped,
            // and updateDataStatus later compares that stamp with the current time.
            if ("01".equals(logStatus)) {
                int time = log.getInt("trytimes");
                log.set("trytimes", time + 1);
                log.set("lastexecdate", TimeServiceHelper.now());
            }
            // Only status "03" keeps the error text, cut to 2000 characters (a 2500-character
            // message keeps its first 2000). A missing message, or any other status, stores a
            // single space.
            if ("03".equals(logStatus)) {
                log.set("execlog", errInfo == null ? " " : errInfo.length() > 2000 ? errInfo.substring(0, 2000) : errInfo);
            } else {
                log.set("execlog", " ");
            }
            // Every loaded row is tagged with the task id, whatever status it ends with.
            log.set("calctaskid", taskId);
        }
        SaveServiceHelper.update(logs);
    }

    /**
     * 卷算通知更新标准成本状态
     */
    public static void updateLogStatusInfo(List<Long> salOrderLogEntryIds, String status, String errInfo, Boolean isCalc) {
        QFilter filter = new QFilter("salorderentryid", QCP.in, salOrderLogEntryIds);
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog",
                "status,execlog,updatestatu,updatelog", new QFilter[]{filter});
        for (DynamicObject log : logs) {
            // isCalc selects the field pair to write: the calculation status and execlog, or the
            // update status and updatelog. Both use the same 2000-character cut.
            if (isCalc) {
                log.set("status", status);
                log.set("execlog", errInfo == null ? " " : errInfo.length() > 2000 ? errInfo.substring(0, 2000) : errInfo);
            } else {
                log.set("updatestatu", status);
                log.set("updatelog", errInfo == null ? " " : errInfo.length() > 2000 ? errInfo.substring(0, 2000) : errInfo);
                // An update status of "F" also blanks the calculation message.
                if ("F".equals(status)) {
                    log.set("execlog", " ");
                }
            }
        }
        SaveServiceHelper.update(logs);
    }

    /**
     * 新选配接口查询
     */
    public static List<String> getConfigBomInfoJsStrNew(Long manuOrg, List<Long> configCodeIds, Date calcDate, boolean noConfigBomThrow, Set<Long> failMatId) {
        // Gets one JSON string for each batch that is processed without failure; each string maps
        // configuration id to its result object.
        List<String> configBomInfoJsStrList = new ArrayList<>(10);
        logger.info("调用制造新产品选配查询接口开始。生产组织id：{}，配置号id：{}，计算日期：{}", manuOrg, configCodeIds, calcDate);
        // Empty input returns an empty list before any service call and before the final check
        // that throws.
        if (CadEmptyUtils.isEmpty(configCodeIds)) {
            return configBomInfoJsStrList;
        }
        long start = System.currentTimeMillis();
        int count = 1;
        // 分片大小配置，默认200
        int partitionSize = CadBgParamUtils.getCadParamForInt("configBomPartitionSize", 200);
        try {
            for (List<Long> configCodeIdSubList : Lists.partition(configCodeIds, partitionSize)) {
                JSONObject paramObject = new JSONObject();
                paramObject.put("searchTime", calcDate);
                paramObject.put("isNeedProRoute", true);
                paramObject.put("model", "model_cost");
                paramObject.put("org", manuOrg);
                // The ids are sent as the list's text form, such as "[1, 2]", not as a JSON array.
                paramObject.put("configCodeList", configCodeIdSubList.toString());
                paramObject.put("purchaseExpand", Boolean.FALSE);
                // Each batch gets a new unique id. The same paramObject is later passed to
                // clearConfigBomExpandCache, so the cleanup targets this batch's request.
                paramObject.put("uuid", ID.genLongId());
                JSONObject returnJsonObject = getJsonObject(paramObject);
                String status = returnJsonObject.getString("status");
                JSONObject js = returnJsonObject.getJSONObject("data");
                logger.info("新选配接口，获取选配结果：{}", js == null ? "null" : js.toString());
                // A failed batch adds nothing and its cache is not cleared. The method throws for
                // this only when every batch ends up contributing nothing.
                if ("failed".equals(status)) {
                    // 批量出错不需要直接抛出异常
                    continue;
                }
                Set<Long> failIdSet = Sets.newHashSet();
                // 缓存数据重组
                JSONObject resultObject = new JSONObject();
                if (js != null) {
                    // The service returns keys into a distributed cache named by redisCachePath,
                    // and each result value is read from there.
                    Object configIdKeyListObj = js.get("configIdKeyList");
                    // 缓存服务key
                    String redisCachePath = js.getString("redisCachePath");
                    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                            .getDistributeSessionlessCache(redisCachePath);
                    if (configIdKeyListObj != null) {
                        // 兼容JSONArray与List两种返回类型
                        if (configIdKeyListObj instanceof JSONArray) {
                            JSONArray configIdKeyList = (JSONArray) configIdKeyListObj;
                            for (int i = 0; i < configIdKeyList.size(); i++) {
                                String cacheKeyString = configIdKeyList.getString(i);
                                String value = getString(cache, cacheKeyString);
                                // Unlike the List branch below, an empty cached value here is
                                // skipped and is not recorded as a failure.
                                if (CadEmptyUtils.isEmpty(value)) {
                                    continue;
                                }
                                // The configuration id is the text before the first underscore of
                                // the cache key; for example, key "12345_a" gives "12345".
                                String configId = cacheKeyString.substring(0, cacheKeyString.indexOf("_"));
                                JSONObject configBomInfoJSONObject = (JSONObject) JSON.parse(value);

                                // A result that is null or has status "failed" puts the
                                // configuration id in the failure set; otherwise the parsed object
                                // is stored under that id.
                                if (configBomInfoJSONObject == null || "failed".equals(
                                        configBomInfoJSONObject.get("status"))) {
                                    // 单个配置号选配失败
                                    logger.info("新选配接口，配置号：{}，获取选配结果失败。", configId);
                                    failIdSet.add(Long.parseLong(configId));
                                } else {
                                    logger.info("新选配接口，配置号：{}，获取选配结果：{}", configId, value);
                                    resultObject.put(configId, configBomInfoJSONObject);
                                }
                            }
                        } else {
                            List<String> configIdKeyList = (ArrayList) configIdKeyListObj;
                            for (int i = 0; i < configIdKeyList.size(); i++) {
                                String cacheKeyString = configIdKeyList.get(i);
                                String value = getString(cache, cacheKeyString);
                                JSONObject configBomInfoJSONObject = (JSONObject) JSON.parse(value);
                                String configId = cacheKeyString.substring(0, cacheKeyString.indexOf("_"));
                                if (configBomInfoJSONObject == null || "failed".equals(
                                        configBomInfoJSONObject.get("status"))) {
                                    // 单个配置号选配失败
                                    logger.info("新选配接口，配置号id：{}，获取选配结果失败。", configId);
                                    failIdSet.add(Long.parseLong(configId));
                                } else {
                                    logger.info("新选配接口，配置号：{}，获取选配结果：{}", configId, value);
                                    resultObject.put(configId, configBomInfoJSONObject);
                                }
                            }
                        }
                    }
                }
                // For failed ids, the configured codes are loaded and their material ids are added
                // to the caller's failMatId set. The numbers are joined with a leading comma, for
                // example ",C01,C02".
                if (failIdSet.size() > 0) {
                    QFilter qf = new QFilter("id", "in", failIdSet);
                    DynamicObject[] dyos = BusinessDataServiceHelper.load("bd_configuredcode", "material,number", qf.toArray());
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject dyo : dyos) {
                        sb.append(",").append(dyo.getString("number"));
                        failMatId.add(dyo.getLong("material.id"));
                    }
                    if (noConfigBomThrow) {
                        // This throw is caught by the outer catch, logged and rethrown, because
                        // noConfigBomThrow is true on this path.
                        throw new KDBizException(String.format(ResManager.loadKDString("新选配接口，配置号：%1$s，获取选配结果失败。", "StdCalculateHelper_0", "macc-cad-common", new Object[0]), sb));
                    }
                }
                // 清理分片选配的缓存
                clearConfigBomExpandCache(paramObject);
                String res = resultObject.toString();
                // When every configuration in a batch failed and nothing was thrown, the entry is
                // "{}". It still counts as a batch, so the final empty check does not fire.
                configBomInfoJsStrList.add(res);
                logger.info("分批获取产品选配结果--第{}批获取选配的结果：{}", count, res);
                count++;
            }

        } catch (Exception e) {
            logger.error("调用制造新产品选配查询接口失败。错误信息:", e);
            if (noConfigBomThrow) {
                throw e;
            }
        }
        // No batch collected means the method throws whatever noConfigBomThrow says, and the
        // message lists the numbers of all requested codes.
        if (configBomInfoJsStrList.isEmpty()) {
            QFilter qf = new QFilter("id", "in", configCodeIds);
            DynamicObject[] dyos = BusinessDataServiceHelper.load("bd_configuredcode", "number", qf.toArray());
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dyo : dyos) {
                sb.append(",").append(dyo.getString("number"));
            }
            throw new KDBizException(String.format(ResManager.loadKDString("新选配接口，配置号：%1$s，获取选配结果失败。", "StdCalculateHelper_0", "macc-cad-common", new Object[0]), sb));
        }
        logger.info("调用制造新产品选配查询接口结束。共获取{}批选配结果。", configBomInfoJsStrList.size());
        logger.info("获取选配结果耗时：{}。", System.currentTimeMillis() - start);
        return configBomInfoJsStrList;
    }

    /**
     * 清理 选配单展开的缓存
     */
    private static void clearConfigBomExpandCache(JSONObject paramObject) {
        // 清理cache
        DispatchServiceHelper.invokeBizService("mmc", "pdm",
                "proConfigListQueryService", "clearConfigBomExpandCache",
                new Object[]{paramObject.toString()});
    }


    /**
     * 获取分片缓存
     */
    private static String getString(DistributeSessionlessCache cache, String cacheKeyString) {
        // The value is cast to String, and callers parse it as JSON.
        String value = (String) cache.get(cacheKeyString);
        return value;
    }

    /**
     * 调用rpc接口。
     */
    private static JSONObject getJsonObject(JSONObject paramObject) {
        // Sends the parameters as JSON text to the getBatchProdConfigListByFeature method of
        // proConfigListQueryService; callers read "status" and "data" from the returned object.
        JSONObject returnJsonObject = (JSONObject) DispatchServiceHelper.invokeBizService(
                "mmc",
                "pdm",
                "proConfigListQueryService",
                "getBatchProdConfigListByFeature",
                new Object[]{paramObject.toString()});
        return returnJsonObject;
    }


    /**
     * 更新数据状态
     *
     */
    public static void updateDataStatus() {
        // The current time is taken once, so every row is measured against the same moment.
        Date now = TimeServiceHelper.now();
        // Only rows still in status "01" are examined.
        QFilter filter = new QFilter("status", QCP.equals, "01");
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog", "costtype,status,lastexecdate", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(logs)) {
            return;
        }
        // 按核算体系分组的日志记录
        Map<Long, Map<String, List<DynamicObject>>> costTypeLogObjListMap = new HashMap<>(16);
        // 开始遍历日志记录，分组处理
        for (DynamicObject log : logs) {
            long costType = log.getLong("costtype.id");
            Date lasteExecdDate = log.getDate("lastexecdate");
            // Rows are grouped by cost type, then split into stale ("needUpdate") and still-fresh
            // ("noNeedUpdate") lists.
            Map<String, List<DynamicObject>> groupLogsMap = costTypeLogObjListMap.computeIfAbsent(costType, p -> new HashMap<>());
            // 秒差
            long second = DateUtils.getSecond(lasteExecdDate, now);
            // 超过一个小时
            if (lasteExecdDate == null || second > 3600) {
                // 修改状态
                log.set("status", "03");
                groupLogsMap.computeIfAbsent("needUpdate", p -> new ArrayList<>()).add(log);
            } else {
                groupLogsMap.computeIfAbsent("noNeedUpdate", p -> new ArrayList<>()).add(log);
            }
        }
        // For each cost type, the stale rows are saved. A cost type with no stale rows is skipped
        // entirely, so its lock is left alone.
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> entry : costTypeLogObjListMap.entrySet()) {
            Long costTypeId = entry.getKey();
            Map<String, List<DynamicObject>> logObjsMap = entry.getValue();
            List<DynamicObject> needUpdateLogs = logObjsMap.get("needUpdate");
            if (CadEmptyUtils.isEmpty(needUpdateLogs)) {
                continue;
            }
            SaveServiceHelper.update(needUpdateLogs.toArray(new DynamicObject[0]));
            List<DynamicObject> noNeedUpdateLogs = logObjsMap.get("noNeedUpdate");
            // While fresh "01" rows remain for this cost type, its lock is kept.
            if (!CadEmptyUtils.isEmpty(noNeedUpdateLogs)) {
                continue;
            }
            // 释放独占锁
            MutexHelper.release("cad_stdcalcnew", "calculate", String.valueOf(costTypeId));
        }
    }

    /**
     * 根据生产工单的转通知时间更新销售订单卷算日志的转通知时间
     * @param ids 日志id
     * @param orgIds 组织id
     */
    public static void updateSalOrderLogTime(List<Long> ids, List<Long> orgIds) {
        // Choice of filter: when both arguments are null, every row without a transmit time is
        // loaded; when only ids is null, rows are chosen by organization; otherwise rows are
        // chosen by id and orgIds is ignored. Each case loads only rows that still lack a transmit
        // time.
        QFilter filter = null;
        if (ids == null && orgIds == null) {
            filter = new QFilter("transmittime", "is null", null);
        } else if (ids == null) {
            filter = new QFilter("org", QCP.in, orgIds);
            filter.and(new QFilter("transmittime", "is null", null));
        } else {
            filter = new QFilter("id", QCP.in, ids);
            filter.and(new QFilter("transmittime", "is null", null));
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog", "manuorg,material,configuredcode,tracknumber,transmittime", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(logs)) {
            return;
        }
        List<Long> manuOrgIds = new ArrayList<>(10);
        List<Long> materialIds = new ArrayList<>(10);
        List<Long> configuredCodeIds = new ArrayList<>(10);
        List<Long> tracknumberIds = new ArrayList<>(10);
        // Rows without a manufacturing organization or material are left out of the filter lists;
        // configured code and track number ids are added only when they are non-zero.
        for (DynamicObject log : logs) {
            long manuorg = log.getLong("manuorg.id");
            long material = log.getLong("material.id");
            if (CadEmptyUtils.isEmpty(manuorg) || CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            manuOrgIds.add(manuorg);
            materialIds.add(material);
            long configuredcode = log.getLong("configuredcode.id");
            if (!CadEmptyUtils.isEmpty(configuredcode)) {
                configuredCodeIds.add(configuredcode);
            }
            long tracknumber = log.getLong("tracknumber.id");
            if (!CadEmptyUtils.isEmpty(tracknumber)) {
                tracknumberIds.add(tracknumber);
            }
        }
        // Each list is matched on its own, so an order can pass with a combination no single row
        // has; the exact match happens later through the joined key.
        filter = new QFilter("org", QCP.in, manuOrgIds);
        filter.and(new QFilter("treeentryentity.material.masterid", QCP.in, materialIds));
        filter.and(new QFilter("treeentryentity.configuredcode", QCP.in, configuredCodeIds));
        filter.and(new QFilter("treeentryentity.tracknumber", QCP.in, tracknumberIds));
        filter.and(new QFilter("treeentryentity.transmittime", "is not null", null));
        // Both order entities are queried with the same filter and sorted by ascending transmit
        // time.
        DataSet mftOrders = QueryServiceHelper.queryDataSet("updateSalOrderLogTime", "pom_mftorder",
                "org,treeentryentity.material.masterid material,treeentryentity.configuredcode configuredcode,treeentryentity.tracknumber tracknumber,treeentryentity.transmittime transmittime",
                new QFilter[]{filter}, "treeentryentity.transmittime asc");
        DataSet omOrders = QueryServiceHelper.queryDataSet("updateSalOrderLogTime", "om_mftorder",
                "org,treeentryentity.material.masterid material,treeentryentity.configuredcode configuredcode,treeentryentity.tracknumber tracknumber,treeentryentity.transmittime transmittime",
                new QFilter[]{filter}, "treeentryentity.transmittime asc");
        // 每个键只保留最早的转通知日期
        Map<String, Date> matTrackDateMap = new HashMap<>(16);
        // 合并订单集合
        DataSet dataSet = mftOrders.union(omOrders);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (row == null) {
                    continue;
                }
                long manuorg = row.getLong("org");
                long material = row.getLong("material");
                long configuredcode = row.getLong("configuredcode");
                long tracknumber = row.getLong("tracknumber");
                // The key has the form org@material@configuredcode@tracknumber, built the same way
                // as the log-side key below.
                String key = manuorg + "@" + material + "@" + configuredcode + "@" + tracknumber;
                Date transmitTime = row.getDate("transmittime");
                Date existTime = matTrackDateMap.get(key);
                // The first row for a key is stored, and a later row replaces it only if its time
                // is strictly earlier. The union can bring an earlier time from the second entity;
                // for example, day 5 from one entity and then day 2 from the other keeps day 2.
                if (!matTrackDateMap.containsKey(key)
                        || (existTime != null && transmitTime != null && transmitTime.before(existTime))) {
                    matTrackDateMap.put(key, transmitTime);
                }
            }
        } finally {
            // The finally block closes all three DataSets even when reading fails.
            dataSet.close();
            mftOrders.close();
            omOrders.close();
        }
        // When no order matched, the method returns without saving.
        if (CadEmptyUtils.isEmpty(matTrackDateMap)) {
            return;
        }
        // Rows whose key found a time receive it; other rows are unchanged but are still saved
        // with the rest.
        for (DynamicObject log : logs) {
            long manuorg = log.getLong("manuorg.id");
            long material = log.getLong("material.id");
            long configuredcode = log.getLong("configuredcode.id");
            long tracknumber = log.getLong("tracknumber.id");
            String key = manuorg + "@" + material + "@" + configuredcode + "@" + tracknumber;
            if (matTrackDateMap.containsKey(key)) {
                log.set("transmittime", matTrackDateMap.get(key));
            }
        }
        SaveServiceHelper.update(logs);
    }

    /**
     * 卷算获取默认售价方案
     */
    public static Long getPriceSchemeId(Long costTypeId) {
        // Looks for the default, enabled plan of the cost type.
        QFilter filter = new QFilter("costtype", QCP.equals, costTypeId);
        filter.and(new QFilter("default", QCP.equals, Boolean.TRUE));
        filter.and(new QFilter("enable", QCP.equals, "1"));
        DynamicObject plan = QueryServiceHelper.queryOne("cad_calcruleplan", "id", new QFilter[]{filter});
        // When no such plan exists, the method returns 0L instead of null.
        if (plan == null) {
            return 0L;
        }
        return plan.getLong("id");
    }

    /**
     * 根据字段名称获取系统参数信息
     */
    public static Object getParamValue(String fieldKey) {
        // Reads one background parameter by key. An absent key returns null, and otherwise the raw
        // stored value is returned without conversion.
        QFilter filter = new QFilter("key", QCP.equals, fieldKey);
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{filter});
        if (param == null) {
            return null;
        }
        return param.get("value");
    }
}
