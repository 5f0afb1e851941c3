/*
 * Copies manufacturing BOMs (pdm_mftbom) into cost BOMs (cad_costbom) for one costing org. syncBom
 * drives the run. It resolves the production orgs and loads the current user's saved sync rule. It
 * turns that rule into query filters, picks candidate BOM ids, and keeps only those whose
 * effective audit time differs from the sync time already stored. It then converts and saves them
 * in batches and finally deletes older, unused cost BOMs. Latest audit dates from the engineering
 * change entities feed both candidate selection and the synctime written on each new cost BOM, so
 * getPdm_eco must run before getBoms and doSynce. The outcome goes back as a string map with
 * "status", "qty", "tip" and "msg" keys, and progress is reported through ProgressHelper under the
 * given progressId.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Stateless helper: every method is static and the only shared field is the logger, so concurrent
 * runs share no data here.
 */
public class CostBomImportHelper {

    private static Log logger = LogFactory.getLog(CostBomImportHelper.class);
    /**
     * Only an initial sizing hint for the hash maps and sets below; it limits nothing.
     */
    private static final int MAP_INITIAL_CAPACITY = 16;

    /**
     * 自动执行-同步制造BOM
     * 
     * @param useOrgId
     *            核算组织ID
     * @param manuOrgIds
     *            生产组织ID集合。如果指定，则只同步该生产组织下的BOM。
     * @param progressId
     *            进度条ID
     * @return
     */
    public static Map<String, String> syncBom(Long useOrgId, List<Long> manuOrgIds, String progressId) {
        logger.info("自动执行-同步制造BOM开始。核算组织：{}", useOrgId);
        // Result map for the caller; "status" and "qty" are filled only after the org check, so an
        // empty useOrgId returns an empty map with no status key.
        Map<String, String> resultMsgMap = new HashMap<>(MAP_INITIAL_CAPACITY);
        try {
            // Returning here still runs the finally block, which closes the progress bar.
            if (CadEmptyUtils.isEmpty(useOrgId)) {
                return resultMsgMap;
            }
            // Progress step 1 of 4; step 2 follows once candidate BOMs are known.
            ProgressHelper.refreshProgress(ResManager.loadKDString("数据预处理", "CostBomImportHelper_1",
                "macc-cad-common"), 1, 4, Boolean.FALSE, progressId);
            // Defaults for every later early return: those returns add only a "tip", so the caller
            // sees success with quantity 0.
            resultMsgMap.put("status", "success");
            resultMsgMap.put("qty", String.valueOf(0));
            // 1:根据核算组织，获取生产组织
            List<Long> orgList = new ArrayList<>(10);
            // An explicit org list is used as given; otherwise the org relation service supplies
            // the orgs related to useOrgId, and includeSelf keeps useOrgId itself among them.
            if (CadEmptyUtils.isEmpty(manuOrgIds)) { // 未指定生产组织，则从委托管理查找
                OrgRelationParam param = new OrgRelationParam();
                param.setFromViewType("10");
                param.setToViewType("04");
                param.setOrgId(useOrgId);
                param.setDirectViewType("toorg");
                param.setIncludeSelf(true);
                orgList.addAll(OrgUnitServiceHelper.getBizRelationOrgIds(param));
            } else { // 指定生产组织
                orgList.addAll(manuOrgIds);
            }
            logger.info("同步制造BOM，获取的生产组织：{}", SerializationUtils.toJsonString(orgList));
            if (orgList.isEmpty()) {
                logger.info("当前核算组织未找到委托方生产组织，需要从系统云-基础服务-管控策略-业务单元间协作维护委托受托关系。");
                String tip = ResManager.loadKDString("当前核算组织未找到委托方生产组织，需要从“系统云>基础服务>管控策略>业务单元间协作”维护委托受托关系。",
                    "CostBomImportHelper_2", "macc-cad-common");
                resultMsgMap.put("tip", tip);
                return resultMsgMap;
            }

            // 2:根据用户查询同步规则
            Long user = Long.valueOf(RequestContext.get().getUserId());
            QFilter userFilter = new QFilter("user", "=", user);
            QFilter saveTypeFilter = new QFilter("savetype", "=", "A");
            DynamicObject syncRuleMS = QueryServiceHelper.queryOne("cad_syncrulesave",
                "isincrementsync,islatestaudittime,bomtype,matfilter,matfilter_tag,isreplace,isjumplevel",
                new QFilter[] {userFilter, saveTypeFilter});
            // orgList是查询出来的所有的生产组织
            if (syncRuleMS == null) {
                logger.info("未设置同步制造BOM规则，请点击按钮：更多-同步制造BOM规则来设置。");
                String tip = ResManager.loadKDString("您还未设置同步制造BOM规则，请先在【更多】->【同步制造BOM规则】中设置后再进行同步。",
                    "CostBomImportHelper_3", "macc-cad-common");
                resultMsgMap.put("tip", tip);
                return resultMsgMap;
            }

            // 3.1:获取需要同步的制造BOM
            // clearCadBomList记录清除成本BOM时的过滤条件
            List<QFilter> clearCadBomList = new ArrayList<>();
            // Besides returning the selection filters, this call fills clearCadBomList with the
            // BOM type and material filters, which clearCadBom later extends and uses to pick
            // deletion candidates.
            List<QFilter> qFilterList = getQFiltersBySyncRule(orgList, syncRuleMS, clearCadBomList);
            Boolean isLatestAuditTime = syncRuleMS.getBoolean("islatestaudittime");
            Boolean isReplace = syncRuleMS.getBoolean("isreplace");
            Boolean isJumpLevel = syncRuleMS.getBoolean("isjumplevel");

            // 遍历工程变更单的BOM明细，取最新的审核时间
            Map<Long, Date> bomSyncDate = getPdm_eco();
            // 过滤条件相同，审核时间不同，取最新审核时间的数据
            List<Long> fBomIds = getBoms(qFilterList, isLatestAuditTime, bomSyncDate);
            logger.info("自动执行-同步制造BOM，符合规则的制造BOM个数：{}", fBomIds.size());
            if (CadEmptyUtils.isEmpty(fBomIds)) {
                logger.info("没有需要同步的制造BOM。");
                String tip = ResManager.loadKDString("没有需要同步的制造BOM。", "CostBomImportHelper_4",
                    "macc-cad-common");
                resultMsgMap.put("tip", tip);
                return resultMsgMap;
            }

            // 3.2:转化成本BOM
            Map<String, String> matKeyColMap = new HashMap<>(MAP_INITIAL_CAPACITY);
            OperationResult msgResult = null;
            List<Object> successPkIds = new ArrayList<>(200);
            ProgressHelper.refreshProgress(
                ResManager.loadKDString("获取需要同步的制造BOM", "CostBomImportHelper_5", "macc-cad-common"), 2, 4,
                Boolean.FALSE, progressId);
            Set<Long> needSyncBomIds = new HashSet<>(10);
            // 成本BOM以来源id为键，来源id不存在时，取number为键
            Map<String, Date> existCadBOM = getCadBomSyncDate(manuOrgIds);
            // Loads only id, number and auditdate in slices of 10000 ids, keeping each "in" filter
            // and each load bounded.
            for (List<Long> fBomIdSubList : Lists.partition(fBomIds, 10000)) {
                QFilter filter = new QFilter("id", "in", fBomIdSubList);
                DynamicObject[] fBomDyos = BusinessDataServiceHelper.load("pdm_mftbom", "id,number,auditdate",
                    new QFilter[] {filter});
                needSyncBomIds.addAll(getNeedSyncBomIds(fBomDyos, bomSyncDate, existCadBOM));
            }
            logger.info("需要同步的BOM个数：{}", needSyncBomIds.size());
            if (CadEmptyUtils.isEmpty(needSyncBomIds)) {
                logger.info("已经同步到最新了。");
                String tip =
                    ResManager.loadKDString("已经同步到最新了。", "CostBomImportHelper_6", "macc-cad-common");
                resultMsgMap.put("tip", tip);
                return resultMsgMap;
            }

            int index = 1;
            // Batch size comes from a background parameter with default 500; for example 1200 ids
            // give batches of 500, 500 and 200. needSyncBomIds is a HashSet, so the order of BOMs
            // across batches is not fixed.
            int syncBomBatchSize = CadBgParamUtils.getCadParamForInt("syncBomBatchSize", 500);
            List<List<Long>> lists = Lists.partition(new ArrayList<>(needSyncBomIds), syncBomBatchSize);
            for (List<Long> needSyncBomIdList : lists) {
                // Step count 1 of 0 with the flag TRUE, unlike the numbered steps above; the text
                // carries the 1-based batch index.
                ProgressHelper.refreshProgress(
                    String.format(
                        ResManager.loadKDString("第%s批制造BOM正在同步。", "CostBomImportHelper_7", "macc-cad-common"),
                        index),
                    1, 0, Boolean.TRUE, progressId);
                List<DynamicObject> res =
                    doSynce(needSyncBomIdList, bomSyncDate, useOrgId, isReplace, isJumpLevel, matKeyColMap);
                // Each batch is saved on its own; a failing batch does not stop later ones, and
                // the success ids of every batch are collected.
                OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costbom",
                    res.toArray(new DynamicObject[0]), OperateOption.create());
                if (!CadEmptyUtils.isEmpty(operateResult.getSuccessPkIds())) {
                    successPkIds.addAll(operateResult.getSuccessPkIds());
                }
                // Failures from all batches are merged into the first failing result so the caller
                // gets one combined message.
                if (!operateResult.isSuccess()) {
                    if (msgResult == null) {
                        msgResult = operateResult;
                    } else {
                        msgResult.mergeOperateResult(operateResult);
                    }
                }
                index++;
            }
            matKeyColMap.clear();

            // 3.3:根据条件清除成本BOM
            // 核算组织对应的多个生产组织，上面同步完成后，用最新同步的数据来清除这些数据
            if (!CadEmptyUtils.isEmpty(successPkIds)) {
                clearCadBom(useOrgId, manuOrgIds, clearCadBomList);
            }
            // With any failure the serialized merged result goes under "msg" and no success tip is
            // set; "qty" below still reports the saved count.
            if (msgResult != null) {
                resultMsgMap.put("msg", SerializationUtils.toJsonString(msgResult));
            } else {
                logger.info("同步完成，已成功同步%s条数据。");
                String tip = String.format(
                    ResManager.loadKDString("同步完成，已成功同步%s条数据。", "CostBomImportHelper_8",
                        "macc-cad-common"),
                    successPkIds.size());
                resultMsgMap.put("tip", tip);
            }
            resultMsgMap.put("qty", String.valueOf(successPkIds.size()));
        } catch (Exception ex) {
            logger.error("同步制造BOM报错。", ex);
            String tip = String.format(
                ResManager.loadKDString("同步制造BOM报错：%s。", "CostBomImportHelper_9", "macc-cad-common"),
                ex.toString());
            resultMsgMap.put("status", "fail");
            resultMsgMap.put("tip", tip);
            return resultMsgMap;
        } finally {
            // 步骤数为-1，且弹出提示为false，即关闭进度条
            ProgressHelper.refreshProgress(
                ResManager.loadKDString("", "CostBomImportHelper_10", "macc-cad-common"), -1, 0,
                Boolean.FALSE, progressId);
        }
        return resultMsgMap;
    }

    /**
     * Returns the ids among fBomIds that have no cost BOM yet or whose effective audit time
     * differs from the stored synctime. Example: BOM id 7 with auditdate D1 and change date D2
     * later than D1 gives effective time D2; if existCadBOM maps "7" to D2 it is skipped, if it
     * maps "7" to D1 it is returned.
     */
    private static Set<Long> getNeedSyncBomIds(DynamicObject[] fBomIds, Map<Long, Date> bomSyncDate,
        Map<String, Date> existCadBOM) {
        Set<Long> bomIds = new HashSet<>(MAP_INITIAL_CAPACITY);
        if (CadEmptyUtils.isEmpty(fBomIds)) {
            return bomIds;
        }
        for (DynamicObject fBomId : fBomIds) {
            // The change-order date wins when present, else the BOM's own audit date; a BOM with
            // neither is skipped entirely.
            Date auditTime =
                bomSyncDate.get(fBomId.getLong("id")) == null ? fBomId.getDate("auditdate")
                    : bomSyncDate.get(fBomId.getLong("id"));
            if (auditTime != null) {
                // existCadBOM的键为来源id或number，值为同步时间；先按id取，取不到再按number取，都不存在的一定要同步
                long mftbomId = fBomId.getLong("id");
                String mftbomIdStr = String.valueOf(mftbomId);
                if (existCadBOM.containsKey(fBomId.getString("number"))
                    || existCadBOM.containsKey(mftbomIdStr)) {
                    // Takes the later of the change date and the BOM audit date, matching how
                    // doSynce computes synctime; otherwise a BOM whose change date predates its
                    // audit date would look changed on every run.
                    if (auditTime.before(fBomId.getDate("auditdate"))) {
                        auditTime = fBomId.getDate("auditdate");
                    }
                    // Same key order as getCadBomSyncDate stores them: source id first, then
                    // number for cost BOMs without a source id.
                    Date syncTime = existCadBOM.get(mftbomIdStr);
                    if (syncTime == null) {
                        syncTime = existCadBOM.get(fBomId.getString("number"));
                    }
                    // Any difference triggers a resync, whether the new time is earlier or later;
                    // Date.equals compares the exact millisecond value.
                    if (!auditTime.equals(syncTime)) {
                        bomIds.add(mftbomId);
                    }
                } else {
                    // No cost BOM under either the id or the number, so the BOM is new and is
                    // synced.
                    bomIds.add(fBomId.getLong("id"));
                }
            }
        }
        return bomIds;
    }

    /**
     * 进行单据的同步
     * 
     * @param bomIds
     *            制造BOMID
     * @param bomSyncDate
     *            制造BOM的id与工程变更单的最新审核日期
     * @param useOrg
     *            核算组织
     * @param isRePlace 是否导入可替代情况
     * @param isjumplevel 是否导入可跳层情况
     * @return
     */
    private static List<DynamicObject> doSynce(List<Long> bomIds, Map<Long, Date> bomSyncDate, Long useOrg,
        Boolean isRePlace, Boolean isjumplevel, Map<String, String> matKeyColMap) {

        // Builds unsaved cad_costbom objects, at most one per manufacturing BOM; syncBom saves
        // them. BOMs with no entries left after filtering produce nothing.
        List<DynamicObject> costBomBill = new ArrayList<>(10);
        DynamicObject createorg = null;
        // The costing org object is used as both createorg and useorg of every cost BOM in the
        // batch; it stays null when useOrg is empty.
        if (!CadEmptyUtils.isEmpty(useOrg)) {
            createorg = BusinessDataServiceHelper.loadSingle(useOrg, EntityMetadataCache
                .getDataEntityType("bos_org"));
        }

        // Full objects are loaded here, unlike the id-only loads in syncBom, because the header,
        // entry and copentry fields are all copied below.
        DynamicObject[] mfgbomBill = BusinessDataServiceHelper.load(bomIds.toArray(),
            EntityMetadataCache.getDataEntityType("pdm_mftbom"));
        logger.info("同步制造BOM，获取BOM个数：{}", (mfgbomBill == null ? 0 : mfgbomBill.length));
        if (CadEmptyUtils.isEmpty(mfgbomBill)) {
            return costBomBill;
        }

        //过滤用户选择做不导入数据时的数据
        removeInValidData(mfgbomBill, isRePlace, isjumplevel);

        // 查询所有启用辅助属性的物料，到时用于判断
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter auxptFilter = new QFilter("isuseauxpty", "=", Boolean.TRUE);
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,masterid as masterId",
            new QFilter[] {statusFilter, enableFilter, auxptFilter});
        Set<Long> matWithAuxpt = new HashSet<>(10);
        for (DynamicObject material : materials) {
            // Master ids are stored because the cost BOM material is set from material.masterid,
            // so matId below is compared in the same id space.
            matWithAuxpt.add(material.getLong("masterId"));
        }

        logger.info("同步制造BOM，转换成本BOM开始。");
        for (DynamicObject manu : mfgbomBill) {
            List<DynamicObject> entryentitys = manu.getDynamicObjectCollection("entry");
            if (!CadEmptyUtils.isEmpty(entryentitys)) {
                // 生成成本BOM
                DynamicObject costBom =
                    BusinessDataServiceHelper.newDynamicObject("cad_costbom");
                costBom.set("number", manu.get("number"));
                costBom.set("sourceid", manu.getPkValue());
                costBom.set("type", manu.getDynamicObject("type"));
                costBom.set("group", manu.getLong("group.id"));
                costBom.set("createorg", createorg);
                costBom.set("manuorg", manu.get("createorg")); // 生产组织
                costBom.set("useorg", createorg);
                costBom.set("enable", manu.getString("enable"));
                // Looked up per BOM with the same entity and org arguments each time.
                Object ctrlStrategyId = BaseDataServiceHelper.getBdCtrlStrgy("cad_costbom",
                    String.valueOf(useOrg));
                costBom.set("ctrlstrategy", ctrlStrategyId);
                // Material fields take the source material's masterid rather than its own id;
                // entry and co-product materials follow the same rule.
                costBom.set("material", manu.get("material.masterid"));
                costBom.set("version", manu.getDynamicObject("version"));
                costBom.set("replaceno", manu.getDynamicObject("replaceno"));
                costBom.set("yieldrate", manu.getBigDecimal("yieldrate"));
                // 物料启用辅助属性才赋值辅助属性
                costBom.set("auxproperty",
                    CalcDimenHelper.getAffectAuxpty(
                        costBom.getDynamicObject("material") == null ? null
                                : costBom.getLong("material.id"),
                        manu.getDynamicObject("auxproperty")));
                costBom.set("iscoproduct", manu.getBoolean("iscoproduct"));
                costBom.set("configuredcode", manu.getDynamicObject("configuredcode"));
                // 增量同步的判断同同步对象的(制造BOM或者工程变更单)的审核时间
                if (bomSyncDate.get(manu.getLong("id")) == null) {
                    costBom.set("synctime", manu.getDate("auditdate")); // 同步时间
                } else if (bomSyncDate.get(manu.getLong("id")).after(manu.getDate("auditdate"))) {
                    costBom.set("synctime", bomSyncDate.get(manu.getLong("id")));
                } else {
                    costBom.set("synctime", manu.getDate("auditdate"));
                }

                // Co-product rows are copied field by field, with the operation stored as an id
                // and aux property recomputed per row material.
                DynamicObjectCollection costCopentry = costBom.getDynamicObjectCollection("copentry");
                List<DynamicObject> copentrys = manu.getDynamicObjectCollection("copentry");
                for (DynamicObject entry : copentrys) {
                    DynamicObject addNew = costCopentry.addNew();
                    addNew.set("copentrytype", entry.getString("copentrytype"));
                    addNew.set("copentrymaterial", entry.get("copentrymaterial.masterid"));
                    addNew.set("copentryunit", entry.getDynamicObject("copentryunit"));
                    addNew.set("copentryqty", entry.getBigDecimal("copentryqty"));
                    addNew.set("copentryoperation", entry.getLong("copentryoperation.id"));
                    addNew.set("copentryvaliddate", entry.getDate("copentryvaliddate"));
                    addNew.set("copentryinvaliddate", entry.getDate("copentryinvaliddate"));
                    addNew.set("copentryversion", entry.getDynamicObject("copentryversion"));
                    addNew.set("copentryauxproperty",
                        CalcDimenHelper.getAffectAuxpty(
                            addNew.getDynamicObject("copentrymaterial") == null ? null
                                    : addNew.getLong("copentrymaterial.id"),
                            entry.getDynamicObject("copentryauxproperty")));
                }

                // Component rows are copied the same way; ownertype comes from entryownertype and
                // owner from the entryowner id.
                DynamicObjectCollection entryentity = costBom.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entryentitys) {
                    DynamicObject addNew = entryentity.addNew();
                    addNew.set("entrytype", entry.getString("entrytype"));
                    addNew.set("entrymaterial", entry.get("entrymaterial.masterid"));
                    addNew.set("ownertype", entry.get("entryownertype"));
                    addNew.set("entryqty", entry.getBigDecimal("entryqty"));
                    addNew.set("entryunit", entry.getDynamicObject("entryunit"));
                    addNew.set("entryversion", entry.getDynamicObject("entryversion"));
                    addNew.set("entryqtytype", entry.getString("entryqtytype"));
                    addNew.set("entryqtynumerator", entry.getBigDecimal("entryqtynumerator"));
                    addNew.set("entryqtydenominator", entry.getBigDecimal("entryqtydenominator"));
                    addNew.set("entryfixscrap", entry.getBigDecimal("entryfixscrap"));
                    addNew.set("entryscraprate", entry.getBigDecimal("entryscraprate"));
                    addNew.set("entryvaliddate", entry.getDate("entryvaliddate"));
                    addNew.set("entryinvaliddate", entry.getDate("entryinvaliddate"));
                    addNew.set("entryauxproperty",
                        CalcDimenHelper.getAffectAuxpty(
                            addNew.getDynamicObject("entrymaterial") == null ? null
                                    : addNew.getLong("entrymaterial.id"),
                            entry.getDynamicObject("entryauxproperty")));
                    addNew.set("owner", entry.getLong("entryowner.id"));
                    addNew.set("entryisjumplevel", entry.getBoolean("entryisjumplevel"));
                    addNew.set("entryisreplace", entry.getBoolean("entryisreplace"));
                    addNew.set("entryconfiguredcode", entry.get("entryconfiguredcode"));
                }
                
                costBom.set("creator", RequestContext.getOrCreate().getUserId());
                costBom.set("createtime", TimeServiceHelper.now());
                // 0L when there is no material, which can never be in matWithAuxpt, so such BOMs
                // take the audited branch.
                Long matId = costBom.get("material") == null ? 0L : costBom.getLong("material.id");

                // 导入数据的单据状态需要根据主物料、辅助属性来判断
                if (matWithAuxpt.contains(matId)
                    && (manu.getDynamicObject("auxproperty") == null
                        || manu.getDynamicObject("auxproperty").getLong("id") == 0)) {
                    costBom.set("status", "A");
                } else { // 导入的数据，默认为已审核
                    costBom.set("status", "C");
                    costBom.set("auditor", RequestContext.getOrCreate().getUserId());
                    costBom.set("auditdate", TimeServiceHelper.now());
                }
                costBomBill.add(costBom);
            }
        }
        logger.info("同步制造BOM，转换成本BOM结束。个数：{}", costBomBill.size());
        return costBomBill;
    }

    /**
     * 查询符合条件的制造BOM
     * 
     * @param qFilterList
     *            查询条件列表
     * @param isLatestAuditTime
     *            是否只取最新审核时间的制造BOM
     * @param bomSyncDate
     *            工程变更单中制造BOM的最晚审核时间
     * @return
     */
    private static List<Long> getBoms(List<QFilter> qFilterList, Boolean isLatestAuditTime,
        Map<Long, Date> bomSyncDate) {
        // Holds at most one id per grouping key when isLatestAuditTime is set; the order of ids is
        // not defined.
        List<Long> fBomIds = new ArrayList<>(200);
        if (isLatestAuditTime) {
            DataSet pdmBomDataSet = QueryServiceHelper.queryDataSet("getBoms#1", "pdm_mftbom",
                "id,createorg,material,auxproperty,version,type,auditdate",
                qFilterList.toArray(new QFilter[0]), null);
            Map<String, Long> keyAndBom = new HashMap<>(MAP_INITIAL_CAPACITY);
            Map<Long, Date> bomDateMap = new HashMap<>(10);
            while (pdmBomDataSet.hasNext()) {
                Row row = pdmBomDataSet.next();
                if (row == null) {
                    continue;
                }
                Long bomId = row.getLong("id");
                Long createOrg = row.getLong("createorg");
                Long material = row.getLong("material");
                Long auxpropertyId = row.getLong("auxproperty");
                Long versionId = row.getLong("version");
                Long bomtype = row.getLong("type");
                Date auditDate = row.getDate("auditdate");
                // Grouping key over org, material, aux property, version and BOM type; a null id
                // becomes the text "null", so rows lacking the same field still group together.
                String key = createOrg + "@" + material + "@" + auxpropertyId + "@" + versionId
                    + "@" + bomtype;
                if (!keyAndBom.containsKey(key)) {
                    keyAndBom.put(key, bomId);
                    bomDateMap.put(bomId, auditDate);
                } else {
                    Long nowBomid = keyAndBom.get(key);
                    // Compares effective times, with the change-order date first and the audit
                    // date second. Example: key K first sees BOM 1 audited D1, then BOM 2 with
                    // change date D3 later than D1, so BOM 2 replaces BOM 1. A tie, an earlier
                    // time, or a null on either side keeps the current BOM.
                    Date latestAduitTime =
                        bomSyncDate.get(bomId) == null ? auditDate : bomSyncDate.get(bomId);
                    Date nowLatestAuditTime = bomSyncDate.get(nowBomid) == null
                            ? bomDateMap.get(nowBomid)
                            : bomSyncDate.get(nowBomid);
                    if (latestAduitTime != null && nowLatestAuditTime != null
                        && nowLatestAuditTime.before(latestAduitTime)) {
                        keyAndBom.put(key, bomId);
                        // The winner's effective time is recorded so later rows with the same key
                        // compare against it.
                        bomDateMap.put(bomId, latestAduitTime);
                    }
                }
            }
            pdmBomDataSet.close();
            fBomIds.addAll(keyAndBom.values());
        } else {
            // Without the latest-audit option every matching BOM id is kept, including several per
            // grouping key.
            DataSet pdmBomDataSet = QueryServiceHelper.queryDataSet("getBoms#2", "pdm_mftbom", "id",
                qFilterList.toArray(new QFilter[0]), null);
            while (pdmBomDataSet.hasNext()) {
                Row row = pdmBomDataSet.next();
                if (row == null) {
                    continue;
                }
                fBomIds.add(row.getLong("id"));
            }
            pdmBomDataSet.close();
        }
        return fBomIds;
    }

    /**
     * 根据同步规则，返回查询条件
     * 
     * @param orgList
     *            组织列表，包括生产组织
     * @param syncRuleMS
     *            同步规则
     * @param clearCadBomList
     *            清除成本BOM时的过滤条件
     * @return
     */
    public static List<QFilter> getQFiltersBySyncRule(List<Long> orgList, DynamicObject syncRuleMS,
        List<QFilter> clearCadBomList) {
        // Base filters are org in orgList, status "C" and enable "1". Only the BOM type and
        // material filters are also added to clearCadBomList, so cleanup does not reuse the org,
        // increment, replace or jump-level filters.
        List<QFilter> qFilterList = new ArrayList<>(10);
        // 1、构建查询条件
        QFilter qFOrg = new QFilter("createorg", "in", orgList);
        QFilter qFilter = new QFilter("status", "=", "C");
        QFilter qFEnable = new QFilter("enable", "=", "1");
        qFilterList.add(qFOrg);
        qFilterList.add(qFilter);
        qFilterList.add(qFEnable);
        Boolean isIncrementSync = syncRuleMS.getBoolean("isincrementsync");
        Boolean isReplace = syncRuleMS.getBoolean("isreplace");
        Boolean isJumpLevel = syncRuleMS.getBoolean("isjumplevel");

        // 2、不同条件处理
        Long bomType = syncRuleMS.getLong("bomtype"); // bom类型
        // Added only when the rule names a BOM type.
        if (!CadEmptyUtils.isEmpty(bomType)) {
            QFilter bomtypefilter = new QFilter("type", "=", bomType);
            qFilterList.add(bomtypefilter);
            clearCadBomList.add(bomtypefilter);
        }

        // 2.1、物料条件
        String matFilterStr = syncRuleMS.getString("matfilter_tag");
        // matfilter_tag holds a JSON FilterCondition over materials; getMatQfilter turns it into a
        // material master id filter.
        if (!CadEmptyUtils.isEmpty(matFilterStr)) {
            QFilter bomfilter =
                getMatQfilter(SerializationUtils.fromJsonString(matFilterStr, FilterCondition.class));
            qFilterList.add(bomfilter);
            clearCadBomList.add(bomfilter);
        }
        // Excludes BOMs whose material master has configproperties "2"; this filter is not part of
        // cleanup.
        QFilter matTypeFilter = new QFilter("material.masterid.configproperties", "!=", "2");
        qFilterList.add(matTypeFilter);

        // 2.2、是否增量同步
        if (isIncrementSync) {
            Set<String> existMatNum = new HashSet<>(MAP_INITIAL_CAPACITY);
            Set<Long> sourceIdSet = getCadBomNum(existMatNum);
            if (!CadEmptyUtils.isEmpty(sourceIdSet)) {
                QFilter idQf = new QFilter("id", "not in", sourceIdSet);
                qFilterList.add(idQf);
            }
            if (!CadEmptyUtils.isEmpty(existMatNum)) {
                QFilter numQf = new QFilter("number", "not in", existMatNum);
                qFilterList.add(numQf);
            }
        }

        // 2.4、考虑可替代
        if (!isReplace) {
            qFilterList.add(new QFilter("entry.entryisreplace", "=", false));
        }

        // 2.5、可跳层
        if (!isJumpLevel) {
            qFilterList.add(new QFilter("entry.entryisjumplevel", "=", false));
        }
        return qFilterList;
    }

    /**
     * 获取成本BOM更新日期,构建该map是为了成本bom符合导入条件的情况下判断制造BOM是直接导入还是要做判断<br/>
     * 返回的Map以来源id为键，来源id为空时以number为键，值为最新的同步时间
     * 
     */
    private static Map<String, Date> getCadBomSyncDate(List<Long> manuOrgIds) {
        // Keys are the source id as text, or the number when the source id is empty; values are
        // the latest synctime.
        Map<String, Date> map = new HashMap<>(MAP_INITIAL_CAPACITY);
        // An empty filter array queries every cost BOM.
        QFilter[] qFilters = new QFilter[] {};
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            qFilters = new QFilter[] {new QFilter("manuorg", "in", manuOrgIds)};
        }

        // Sorted by synctime descending, so the first row seen per key is the newest and
        // containsKey keeps it. Example: two cost BOMs with source 7 and times T1 earlier than T2
        // give "7" mapped to T2.
        DynamicObjectCollection results =
            QueryServiceHelper.query("cad_costbom", "number,sourceid,synctime", qFilters,
                "synctime DESC");
        for (DynamicObject result : results) {
            String number = result.getString("number");
            Long sourceid = result.getLong("sourceid");
            if (CadEmptyUtils.isEmpty(sourceid)) {
                if (!map.containsKey(number)) {
                    map.put(number, result.getDate("synctime"));
                }
            } else {
                String sourceidStr = String.valueOf(sourceid);
                if (!map.containsKey(sourceidStr)) {
                    map.put(sourceidStr, result.getDate("synctime"));
                }
            }
        }

        return map;
    }

    /**
     * Edits the entry collections of the loaded objects in place; these objects only serve as the
     * copy source in doSynce and are not saved.
     */
    private static void removeInValidData(DynamicObject[] mfgbomBill, Boolean isRePlace,
        Boolean isjumplevel) {
        if (CadEmptyUtils.isEmpty(mfgbomBill)) {
            return;
        }
        for (DynamicObject dynamicObject : mfgbomBill) {
            DynamicObjectCollection entryTity = dynamicObject.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entryTity.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                // continue after a removal stops the jump-level check from calling remove a second
                // time on an entry flagged both ways.
                if (!isRePlace) {
                    boolean entryisreplace = entry.getBoolean("entryisreplace");
                    if (entryisreplace) {
                        iterator.remove();
                        continue;
                    }
                }
                if (!isjumplevel) {
                    boolean entryisjumplevel = entry.getBoolean("entryisjumplevel");
                    if (entryisjumplevel) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    // 分批收集物料id，每达到一定数量生成一个in条件，并用or连接
    private static QFilter getMatQfilter(FilterCondition filterCondition) {
        QFilter qFilter = null;
        if (filterCondition != null) {
            MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType("bd_material");
            FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
            filterBuilder.buildFilter();
            QFilter matFilter = filterBuilder.getQFilter();
            if (matFilter != null) {
                DataSet matDataSet = QueryServiceHelper.queryDataSet("getMatQfilter", "bd_material",
                    "id", new QFilter[] {matFilter}, null);
                Set<Long> matIds = null;
                while (matDataSet.hasNext()) {
                    Row row = matDataSet.next();
                    if (matIds == null) {
                        matIds = new HashSet<>(200);
                    }
                    matIds.add(row.getLong("id"));
                    // After a chunk is turned into a clause, matIds is reset so the next id starts
                    // a fresh set instead of growing the one already referenced.
                    if (matIds.size() >= 200000) {
                        if (qFilter == null) {
                            qFilter = new QFilter("material.masterid", "in", matIds);
                        } else {
                            qFilter = qFilter
                                .or(new QFilter("material.masterid", "in", matIds));
                        }
                        matIds = null;
                    }
                }
                matDataSet.close();
                if (!CadEmptyUtils.isEmpty(matIds)) {
                    if (qFilter == null) {
                        qFilter = new QFilter("material.masterid", "in", matIds);
                    } else {
                        qFilter = qFilter.or(new QFilter("material.masterid", "in", matIds));
                    }
                } else if (qFilter == null) { // 没有匹配的物料时，用不成立的条件使结果为空
                    qFilter = new QFilter("material.masterid", "=", -1L);
                }
            }
        }
        return qFilter;
    }

    /**
     * 获取成本Bom的source
     * 
     * @param existedNum
     *            记录来源为手工维护成本BOM的number
     * @return 记录符合的来源为同步过来的成本BOM的主键
     */
    private static Set<Long> getCadBomNum(Set<String> existedNum) {
        // Scans every cost BOM without a filter. Source ids go into the returned set, and numbers
        // of cost BOMs without a source id go into the caller's existedNum.
        HashSet<Long> sourceIdSet = new HashSet<Long>();
        DynamicObjectCollection results =
            QueryServiceHelper.query("cad_costbom", "number,sourceid", null);
        for (DynamicObject result : results) {
            long sourceid = result.getLong("sourceid");
            if (!CadEmptyUtils.isEmpty(sourceid)) {
                sourceIdSet.add(sourceid);
            } else {
                existedNum.add(result.getString("number"));
            }
        }
        return sourceIdSet;
    }

    /**
     * 清除成本BOM：<br/>
     * 只清除没有被成本BOM设置表用过的成本BOM
     * 
     * @param useOrg
     *            核算组织
     * @param manuOrgIds
     *            生产组织ID集合
     * @param clearCadBomList
     *            清除成本BOM的过滤条件
     */
    private static void clearCadBom(Long useOrg, List<Long> manuOrgIds,
        List<QFilter> clearCadBomList) {
        // Without a costing org nothing is deleted.
        if (CadEmptyUtils.isEmpty(useOrg)) {
            return;
        }

        // 将核算组织放入条件中
        clearCadBomList.add(new QFilter("createorg", "=", useOrg));
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            clearCadBomList.add(new QFilter("manuorg", "in", manuOrgIds));
        }
        List<Long> cadBomIds = new ArrayList<>(200);
        DataSet cadExistBomDataSet =
            QueryServiceHelper.queryDataSet("clearCadBom", "cad_costbom", "id,number,auditdate",
                clearCadBomList.toArray(new QFilter[0]), null);
        // The copy is read for ids while the original stays unread for the groupBy below.
        DataSet cpCadExistBomDataSet = cadExistBomDataSet.copy();
        while (cpCadExistBomDataSet.hasNext()) {
            Row row = cpCadExistBomDataSet.next();
            cadBomIds.add(row.getLong("id"));
        }
        cpCadExistBomDataSet.close();
        if (CadEmptyUtils.isEmpty(cadBomIds)) {
            cadExistBomDataSet.close();
            return;
        }

        // Cost BOMs referenced by cad_bomsetting.bom are never deleted here.
        DataSet cadBomSettings = QueryServiceHelper.queryDataSet("clearCadBom",
            "cad_bomsetting", "bom",
            new QFilter[] {new QFilter("bom", "in", cadBomIds)}, null);
        HashSet<Long> usedIdSet = new HashSet<>();
        while (cadBomSettings.hasNext()) {
            Row row = cadBomSettings.next();
            usedIdSet.add(row.getLong("bom"));
        }
        cadBomSettings.close();
        cadBomIds.removeAll(usedIdSet); // 去除成本Bom被成本BOM设置表使用的

        if (CadEmptyUtils.isEmpty(cadBomIds)) {
            cadExistBomDataSet.close();
            return;
        }

        // The highest id per number is kept, computed over all candidates including used ones.
        // Example: number B1 with ids 10, 12 and 15, where 12 is used, leaves 10 and 15 as
        // candidates; 15 is the max, so only 10 is deleted.
        DataSet dataSet =
            cadExistBomDataSet.groupBy(new String[] {"number"}).max("id").finish();
        List<Long> existBomIds = new ArrayList<>(200);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            existBomIds.add(row.getLong("id"));
        }
        dataSet.close();
        cadExistBomDataSet.close();
        cadBomIds.removeAll(existBomIds); // 去除按编码分组后最新（id最大）的数据
        // The count returned by the delete service is only logged.
        int deleteNum = DeleteServiceHelper.delete("cad_costbom",
            new QFilter[] {new QFilter("id", "in", cadBomIds)});
        logger.info("清除数据{}条", deleteNum);
    }

    /**
     * 构建需要判断工程变更的map，这里的key对应的为bom对象id，而非成本BOM<br/>
     * 后面通过该map判断 1.根据单据状态为已审核的工程变更 2.遍历对应工程变更单的BOM明细，取最新的审核时间 3.若工程变更单对应的生效制造BOM中有多个生效制造BOM即取其中最晚的审核时间
     */
    private static Map<Long, Date> getPdm_eco() {
        // Merges both change entities into one map; setPdm_eco keeps the latest date per BOM, so
        // each BOM ends up with the newest date across both.
        Map<Long, Date> map = new HashMap<>(16);
        setPdm_eco(map, "pdm_bom_eco");
        setPdm_eco(map, "pdm_eco");
        return map;
    }

    /**
     * Each row is one pentry line, keyed by its pentrybom id; for example BOM 7 listed in two
     * orders audited T1 and then T2, with T1 earlier, ends up mapped to T2.
     */
    private static void setPdm_eco(Map<Long, Date> map, String dataName) {
        // Only change orders with billstatus "C" and enable "1" count.
        QFilter statusQF = new QFilter("billstatus", "=", "C");
        QFilter enableQF = new QFilter("enable", "=", "1");
        DynamicObjectCollection pdmEcos = QueryServiceHelper.query(dataName,
            "type,pentry.pentrybom.id,auditdate", new QFilter[] {statusQF, enableQF});
        for (DynamicObject pdmEco : pdmEcos) {
            if (!map.containsKey(pdmEco.getLong("pentry.pentrybom.id"))) {
                map.put(pdmEco.getLong("pentry.pentrybom.id"), pdmEco.getDate("auditdate"));
            } else {
                if (map.get(pdmEco.getLong("pentry.pentrybom.id"))
                    .before(pdmEco.getDate("auditdate"))) {
                    map.put(pdmEco.getLong("pentry.pentrybom.id"), pdmEco.getDate("auditdate"));
                }
            }
        }
    }
}
