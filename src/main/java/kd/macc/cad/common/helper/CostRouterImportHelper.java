/*
 * Copies manufacturing process routes (pdm_route) into costing routes (cad_router) for one costing
 * organisation. syncRoute resolves the manufacturing orgs, reads the current user's saved sync
 * rule, and turns it into route filters through getQFiltersBySyncRule and getMatQfilter.
 * getRouteIds then picks candidate ids, and getToSyncIds compares them with the router numbers and
 * sync times from getCadRoute. The ids left over are built in batches by syncPdmProcessRoute and
 * fillBaseInfo and saved with the "save" operation. Progress is reported through progressId, and
 * the outcome comes back as a string map with the keys status, qty, tip and msg.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.EntityUtil;

/**
 * Stateless helper; every member is static and the only shared state is the logger and the list
 * capacity constant.
 */
public class CostRouterImportHelper {

    private static final Log logger = LogFactory.getLog(CostRouterImportHelper.class);
	private static final int LIST_INITIAL_CAPACITY = 10;

    /**
     * Returns an empty map when useOrgId is empty, before status is set. Every other early return
     * keeps status "success" and qty "0" and adds an explanatory tip. Only an exception sets
     * status to "fail".
     */
    public static Map<String,String> syncRoute(Long useOrgId, List<Long> manuOrgIds, String progressId){

        logger.info("自动执行-同步制造工艺路线开始。核算组织：{}", useOrgId);
        //同步结果信息
        Map<String,String> resultMsgMap = new HashMap<>(16);
        try {
            if(CadEmptyUtils.isEmpty(useOrgId)){
                return resultMsgMap;
            }

            // Progress is reported as step 1 of 4 here and step 2 of 4 later; each batch below
            // reports its own step.
            ProgressHelper.refreshProgress(ResManager.loadKDString("数据预处理", "CostRouterImportHelper_4", "macc-cad-common", new Object[0]), 1, 4, Boolean.FALSE, progressId);
            //是否同步成功，默认是成功
            resultMsgMap.put("status", "success");
            resultMsgMap.put("qty", "0");
            //核算组织存在生产组织
            List<Long> orgList = new ArrayList<>(LIST_INITIAL_CAPACITY);
            //如果没有传入生产组织，根据核算组织查找委托生产组织
            if(CadEmptyUtils.isEmpty(manuOrgIds)){

                OrgRelationParam param = new OrgRelationParam();
                param.setFromViewType("10");//submodel 10核算组织、toorg 04生产组织
                param.setToViewType("04");//submodel 10核算组织、toorg 04生产组织
                param.setOrgId(useOrgId);
                param.setDirectViewType("toorg");
                param.setIncludeSelf(true);
                // includeSelf makes the costing org itself count when it is also a production org.
                orgList.addAll(OrgUnitServiceHelper.getBizRelationOrgIds(param));
            }else{
                orgList.addAll(manuOrgIds);
            }

            logger.info("同步制造工艺路线，获取的生产组织：{}", SerializationUtils.toJsonString(orgList));
            //如果没有生产组织，目标基地没数据
            if(CollectionUtils.isEmpty(orgList)){
                logger.info("当前核算组织未找到委托方生产组织，需要从系统云-基础服务-管控策略-业务单元间协作维护委托受托关系。");

                String tip = ResManager.loadKDString("当前核算组织未找到委托方生产组织，需要从“系统云>基础服务>管控策略>业务单元间协作”维护委托受托关系。", "CostRouterImportHelper_0", "macc-cad-common", new Object[0]);
                resultMsgMap.put("tip",tip);

                return resultMsgMap;
            }

            //同步规则-获取同步用户数据
            Long user = Long.valueOf(RequestContext.get().getUserId());
            // The rule is looked up per user, so two users can sync the same org with different
            // rules.
            QFilter userFilter = new QFilter("user", "=", user);
            QFilter saveTypeFilter = new QFilter("savetype", "=", "B");
            // queryOne yields null when no row matches both filters, which the next check turns
            // into the "rule not set" tip.
            DynamicObject syncRuleMS = QueryServiceHelper.queryOne("cad_syncrulesave", "isincrementsync,islatestaudittime,ismainprocroute,processtype,matfilter_tag", new QFilter[]{userFilter, saveTypeFilter});
            //如果未保存同步制造工艺路线规则，提示
            if(syncRuleMS == null){
                logger.info("未设置同步制造工艺路线规则，请点击按钮：更多-同步制造工艺路线规则来设置。");
                String tip = ResManager.loadKDString("未设置同步制造工艺路线规则，请先在“更多>同步制造工艺路线规则”中设置后再进行同步。", "CostRouterImportHelper_1", "macc-cad-common", new Object[0]);
                resultMsgMap.put("tip",tip);
                return resultMsgMap;
            }
            ProgressHelper.refreshProgress(ResManager.loadKDString("获取需要同步的制造工艺路线", "CostRouterImportHelper_5", "macc-cad-common", new Object[0]), 2, 4, Boolean.FALSE, progressId);
            //根据同步规则获取制造工艺路线过滤条件，获取需同步的数据
            List<QFilter> qFilters = getQFiltersBySyncRule(orgList, syncRuleMS);
            //仅同步最新的工艺路线。勾选后，若存在重复的工艺路线，保留最新审核时间的
            Boolean isLatestAuditTime = syncRuleMS.getBoolean("islatestaudittime");
            //增量同步
            Boolean isIncrementSync = syncRuleMS.getBoolean("isincrementsync");
            //获取制造工艺路线id
            List<Long> routeIds = getRouteIds(qFilters, isLatestAuditTime);

		// Existing routes are looked up only under the manufacturing orgs in orgList, whether
		// passed in or found by relation.
		Map<String, Date> existCadRoute = getCadRoute(orgList);
		// A set, so an id returned by more than one partition is only built and saved once.
		Set<Long> needSyncRouteIds = new HashSet<>(LIST_INITIAL_CAPACITY);

		// Full route rows are loaded at most 10000 ids per call just to read number and audittime
		// for the comparison in getToSyncIds.
		Lists.partition(routeIds, 10000)
				.forEach(routeList -> {
					QFilter filter = new QFilter("id", "in", routeList);
					DynamicObject[] routes = BusinessDataServiceHelper.load("pdm_route", "id,number,audittime", new QFilter[] { filter });
					needSyncRouteIds.addAll(getToSyncIds(routes, existCadRoute, isIncrementSync));
				});
		logger.info("需要同步的制造工艺路线个数：{}", needSyncRouteIds.size());
		// An empty set here means every candidate already exists with a matching sync time, or
		// under increment sync simply exists.
		if(CadEmptyUtils.isEmpty(needSyncRouteIds)){
			String tip = ResManager.loadKDString("已经同步到最新了。", "CostRouterImportHelper_2", "macc-cad-common", new Object[0]);
			resultMsgMap.put("tip",tip);
			return resultMsgMap;
		}
		int index = 1;
		OperationResult msgResult = null;
		List<Object> successPkIds = new ArrayList<>(200);
		//获取需要分页同步的数据量
		final int syncRouteBatchSize = CadBgParamUtils.getCadParamForInt("syncRouteBatchSize",5000);
		for (List<Long> routeIdSubList : Lists.partition(new ArrayList<>(needSyncRouteIds), syncRouteBatchSize)) {

			ProgressHelper.refreshProgress(String.format(ResManager.loadKDString("第%s批制造工艺路线正在同步", "CostRouterImportHelper_6", "macc-cad-common", new Object[0]), index), 1, 0, Boolean.TRUE, progressId);

			// Each batch is built and saved separately, so a failing batch does not stop later
			// batches.
			List<DynamicObject> res = syncPdmProcessRoute(routeIdSubList, useOrgId);
			//调用保存操作
			OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_router", res.toArray(new DynamicObject[0]), OperateOption.create());
			// Successful ids are collected even from batches that report failure, so qty counts
			// every saved router.
			if (!CadEmptyUtils.isEmpty(operateResult.getSuccessPkIds())) {
				successPkIds.addAll(operateResult.getSuccessPkIds());
			}
			// Failures from all batches are merged into the first failing result, so msg carries
			// every batch's errors at once.
			if (!operateResult.isSuccess()) {
				if (msgResult == null) {
					msgResult = operateResult;
				} else {
					msgResult.mergeOperateResult(operateResult);
				}
			}
			index ++;
		}

		//结束循环，返回错误信息
		if(msgResult != null){
			// If any batch failed, no count tip is written; the serialized operation result is
			// returned instead.
			resultMsgMap.put("msg", SerializationUtils.toJsonString(msgResult));
		}else{
			logger.info("同步完成，已成功同步%s条数据。");
			String tip = String.format(ResManager.loadKDString("同步完成，已成功同步%s条数据。", "CostRouterImportHelper_3", "macc-cad-common", new Object[0]), successPkIds.size());
			resultMsgMap.put("tip",tip);
		}

		// qty is written after both branches, so it is present even when some batches failed.
		resultMsgMap.put("qty", String.valueOf(successPkIds.size()));
		} catch (Exception ex) {
			logger.error("同步制造工艺路线报错。", ex);
			String tip = String.format(ResManager.loadKDString("同步制造工艺路线报错：%s", "CostRouterImportHelper_7", "macc-cad-common", new Object[0]), ex.toString());
			// status is overwritten here, so a "fail" from the catch replaces the "success" set
			// earlier.
			resultMsgMap.put("status", "fail");
			resultMsgMap.put("tip",tip);
			return resultMsgMap;
        } finally {
            // The finally block runs on every exit, including the early returns and the catch, so
            // this closing progress call is always made.
            ProgressHelper.refreshProgress(ResManager.loadKDString("", "CostRouterImportHelper_8", "macc-cad-common", new Object[0]), -1, 0, Boolean.FALSE, progressId);
        }

        return resultMsgMap;
    }
	/**
	 * Two modes: either every matching id, or one id per route key when only the latest audit is
	 * wanted.
	 */
	private static List<Long> getRouteIds(List<QFilter> qFilters, Boolean isLatestAuditTime) {
		List<Long> routeIds = new ArrayList<>(LIST_INITIAL_CAPACITY);
		//仅同步最新的工艺路线。勾选后，若存在重复的工艺路线，保留最新审核时间的
		if (isLatestAuditTime) {
			// Rows come sorted by audittime descending, so the first row seen for a key is the
			// most recently audited one.
			try (DataSet results = QueryServiceHelper.queryDataSet("getRouteIds#1", "pdm_route", "id,material,auxproperty,materialgroup,processtype,group,createorg,audittime", qFilters.toArray(new QFilter[0]), "audittime DESC")) {
			List<String> existMatKey = new ArrayList<>(LIST_INITIAL_CAPACITY);
			while (results.hasNext()) {
				Row row = results.next();
				if (row == null) {
					continue;
				}
				Long createOrg = row.getLong("createorg");
				Long material = row.getLong("material");
				Long auxproperty = row.getLong("auxproperty");
				Long materialGroup = row.getLong("materialgroup");
				Long group = row.getLong("group");
				String processType = row.getString("processtype");
				// Routes with the same org, material, auxiliary property, material group, group
				// and process type share a key. If routes A (audited in March) and B (audited in
				// May) share a key, B is read first and kept and A is skipped. Null fields become
				// "null" in the key, so two nulls still match.
				String key = createOrg + "@" + material + "@" + auxproperty + "@" + materialGroup + "@" + group + "@" + processType;
				if (existMatKey.contains(key)) {
					continue;
				}
				routeIds.add(row.getLong("id"));
				existMatKey.add(key);
			}
			}
		} else {
			// No sort order is needed here because no duplicates are removed.
			try (DataSet results = QueryServiceHelper.queryDataSet("getRouteIds#2", "pdm_route", "id", qFilters.toArray(new QFilter[0]), null)) {
			while (results.hasNext()) {
				Row row = results.next();
				if (row == null) {
					continue;
				}
				routeIds.add(row.getLong("id"));
			}
			}
		}
		return routeIds;
	}

	/**
	 * Builds unsaved cad_router objects from the given route ids; createOrg is the costing org
	 * that becomes each router's createorg.
	 */
	private static List<DynamicObject> syncPdmProcessRoute(List<Long> routeIds, Long createOrg){
		List<DynamicObject> cadrouters = new ArrayList<>(LIST_INITIAL_CAPACITY);
        //根据制造工艺路线id获取动态对象

        DynamicObject[] processroutes = BusinessDataServiceHelper.load(routeIds.toArray(), EntityMetadataCache.getDataEntityType("pdm_route"));
		// Returns an empty list when nothing loads; the caller then saves an empty array.
		if(CadEmptyUtils.isEmpty(processroutes)){
			return cadrouters;
		}

        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter auxptFilter = new QFilter("isuseauxpty","=",true);
        //获取已审核、启用且启用辅助属性的物料
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,masterid as masterId", new QFilter[]{statusFilter,enableFilter,auxptFilter});
        // Holds master ids, not material ids, because fillBaseInfo checks the loaded material's
        // masterid against this set.
        Set<Long> matWithAuxpt = new HashSet<>(LIST_INITIAL_CAPACITY);

        for(DynamicObject material : materials){
            matWithAuxpt.add(material.getLong("masterId"));
        }
		logger.info("同步制造制造工艺路线-查找启用辅助属性的物料，个数{}", matWithAuxpt.size());

        //封装成核算工艺路线
        for(DynamicObject processroute: processroutes){

            DynamicObject cadrouter = BusinessDataServiceHelper.newDynamicObject("cad_router");
            // Copies the route's fields and child entries into the new router, leaving its id
            // unset so the save operation creates a new record.
            EntityUtil.copyPropertiesWithOutId(cadrouter, processroute);

            //封装来源
            fillBaseInfo(createOrg, cadrouter, processroute, matWithAuxpt);
            //封装同步至系统的工艺路线中的工序阶段为核算组织下的【工序阶段】
            DynamicObjectCollection processentry = processroute.getDynamicObjectCollection("processentry");
            // The stage is copied by row position, so the router's processentry and actentryentity
            // rows must match the source's in count and order. Index i of one collection is read
            // together with index i of the other.
            DynamicObjectCollection cadroutprocessentry = cadrouter.getDynamicObjectCollection("processentry");
            if (processentry != null && processentry.size() > 0) {
                for (int i = 0; i < processentry.size(); i++) {
                    DynamicObjectCollection actentryentity = ((DynamicObject) processentry.get(i)).getDynamicObjectCollection("actentryentity");
                    DynamicObjectCollection cadroutentity = ((DynamicObject) cadroutprocessentry.get(i)).getDynamicObjectCollection("actentryentity");
                    if (actentryentity != null && actentryentity.size() >= 1) {
                        for (int j = 0; j < actentryentity.size(); j++) {
                            DynamicObject activity = ((DynamicObject) actentryentity.get(j)).getDynamicObject("activity");
                            if (activity != null) {
                                ((DynamicObject) cadroutentity.get(j)).set("processstage", activity.get("processstage"));
                            }
                        }
                    }
                }
            }

            //加入集合，后面更新到数据库
            cadrouters.add(cadrouter);
        }

        return cadrouters;
    }


	/**
	 * Returns the ids of routes whose number has no router yet. Without increment sync it also
	 * returns routes whose audittime differs from the stored synctime.
	 */
	private static List<Long> getToSyncIds(DynamicObject[] routes, Map<String, Date> existCadRoute, Boolean isIncrementSync) {
		List<Long> ids = new ArrayList<>(LIST_INITIAL_CAPACITY);
		if (CadEmptyUtils.isEmpty(routes)) {
			return ids;
		}
		Set<String> existNumbers = existCadRoute.keySet();
		// Increment sync never refreshes an existing router, even if its source route was
		// re-audited.
		if (isIncrementSync) {
			for (DynamicObject route : routes) {
				String number = route.getString("number");
				if (!existNumbers.contains(number)) {
					ids.add(route.getLong("id"));
				}
			}
		} else {
			for (DynamicObject route : routes) {
				String number = route.getString("number");
				if (!existNumbers.contains(number)) {
					ids.add(route.getLong("id"));
				} else {
					// synctime is filled from the route's audittime in fillBaseInfo, so equal
					// values mean the route has not been re-audited. For example, audittime 10:00
					// against synctime 09:00 is re-synced. A null audittime on an existing number
					// is skipped.
					Date auditTime = route.getDate("audittime");
					Date syncTime = existCadRoute.get(number);
					if ((auditTime != null) && (!auditTime.equals(syncTime))) {
						ids.add(route.getLong("id"));
					}
				}
			}
		}
		return ids;
	}

	//查询已存在的核算工艺路线编码及其最新同步时间
	private static Map<String, Date> getCadRoute(List<Long> manuOrgs) {
		// Maps each router number to its latest synctime.
		Map<String, Date> map = new HashMap<>(16);
		QFilter[] qFilters = new QFilter[0];
		if (!CadEmptyUtils.isEmpty(manuOrgs)) {
			qFilters = new QFilter[] { new QFilter("manuorg", "in", manuOrgs) };
		}
		// An empty org list adds no filter, so routers of all manufacturing orgs would be read.
		DynamicObjectCollection results = QueryServiceHelper.query("cad_router", "number,synctime",
				qFilters, "synctime DESC");
		for (DynamicObject result : results) {
			String number = result.getString("number");
			// Because results are sorted by synctime descending, only the first, newest synctime
			// per number is kept.
			if (!map.containsKey(number)) {
				map.put(number, result.getDate("synctime"));
			}
		}
		return map;
	}

	//构建核算工艺路线信息
	private static void fillBaseInfo(Long createOrg, DynamicObject cadrouter, DynamicObject processRoute, Set<Long> matWithAuxpt){
		// The router starts as status C with the current user as creator and auditor; the
		// auxiliary property check below may reset it.
		cadrouter.set("status", "C");
		cadrouter.set("creator", RequestContext.getOrCreate().getUserId());
		cadrouter.set("creator_id", RequestContext.getOrCreate().getUserId());
		cadrouter.set("createtime", new Date());
		cadrouter.set("auditor", RequestContext.getOrCreate().getUserId());
		cadrouter.set("auditor_id", RequestContext.getOrCreate().getUserId());
		cadrouter.set("audittime", new Date());
		// synctime and synctimestamp both mirror the source route's audittime. synctimestamp is
		// left unset when there is no audittime.
		cadrouter.set("synctime", processRoute.getDate("audittime"));
		cadrouter.set("sourceid", processRoute.getLong("id"));
		if (processRoute.getDate("audittime") != null) {
			cadrouter.set("synctimestamp", processRoute.getDate("audittime").getTime());
	}
		// The route's BOM version is replaced by the cad_costbom with the same number and the
		// latest non-null synctime. For example, costboms with synctimes 1 June, null and 3 June
		// give the 3 June one.
		DynamicObject bomversion = processRoute.getDynamicObject("bomversion");
		if (bomversion != null) {
			String number = bomversion.getString("number");
			DynamicObject[] costbomData = BusinessDataServiceHelper.load("cad_costbom",
					"id,synctime", new QFilter[] { new QFilter("number", "=", number) });
			DynamicObject recentId = null;
			Date recentDate = null;
			// Rows with a null synctime are never chosen, so if all are null the router's
			// bomversion becomes null.
			for (DynamicObject costbomDatum : costbomData) {
				Date synctime = costbomDatum.getDate("synctime");
				if (synctime != null) {
					if (recentDate == null) {
						recentDate = synctime;
						recentId = costbomDatum;
					} else if (recentDate.compareTo(synctime) < 0) {
						recentDate = synctime;
						recentId = costbomDatum;
					}
				}
			}
			cadrouter.set("bomversion", recentId);
		}

		// createorg is the costing org, while manuorg keeps the route's own creating org.
		cadrouter.set("ctrlstrategy", BaseDataServiceHelper.getBdCtrlStrgy("cad_router", String.valueOf(createOrg)));
		DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		org.set("id", createOrg);
		cadrouter.set("createorg", org);
		cadrouter.set("manuorg", processRoute.get("createorg"));
		if(cadrouter.getDynamicObject("material") != null){
			Object materialId = cadrouter.getDynamicObject("material").getPkValue();
			DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId, EntityMetadataCache.getDataEntityType("bd_material"));
			cadrouter.set("material", material);

			// A material whose master uses auxiliary properties but whose route has no auxiliary
			// property (null or id 0) leaves the router at status A with the audit fields cleared.
			if(matWithAuxpt.contains(material.getLong("masterid"))) {

				if(processRoute.getDynamicObject("auxproperty") == null || processRoute.getDynamicObject("auxproperty").getLong("id") == 0){
					cadrouter.set("status", "A");
					cadrouter.set("auditor", 0l);
					cadrouter.set("auditor_id", 0l);
					cadrouter.set("audittime", null);
				}
			}
			// The auxiliary property is recalculated from the reloaded material, and keycol is
			// then built from the material master id and that property.
			cadrouter.set("auxproperty", CalcDimenHelper.getAffectAuxpty(cadrouter.get("material"), cadrouter.get("auxproperty")));
			Map<String,Object> keycolMap = new HashMap<>(16);
			keycolMap.put("material",cadrouter.get("material.masterid"));
			keycolMap.put("auxproperty",cadrouter.get("auxproperty"));
			cadrouter.set("keycol", CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol());
        }
    }

	//获取根据同步规则，查询制造工艺路线的过滤条件
	private static List<QFilter> getQFiltersBySyncRule(List<Long> productOrgs, DynamicObject syncRuleMS){

		// 获取是否是主工艺路线字段值
		Boolean isMainProcRoute = syncRuleMS.getBoolean("ismainprocroute");

		// 获取工艺路线类型字段值
		String processType = syncRuleMS.getString("processtype");

		// 获取物料过滤字段值
		String matFilterStr = syncRuleMS.getString("matfilter_tag");

		// 构建QFilter列表
		List<QFilter> qFilters = new ArrayList<>(10);
		// Every filter is added unconditionally except the material one, so an unset processtype
		// or ismainprocroute still becomes an equality condition.
		qFilters.add(new QFilter("createorg", "in", productOrgs));
		qFilters.add(new QFilter("processtype", "=", processType));
		qFilters.add(new QFilter("ismainprocess", "=", isMainProcRoute));
		qFilters.add(new QFilter("status", "=", 'C'));
		qFilters.add(new QFilter("enable", "=", '1'));

		// 根据物料过滤条件获取相应的物料过滤器
		if (!CadEmptyUtils.isEmpty(matFilterStr)) {
			// The saved material filter is stored as JSON and is parsed back into a
			// FilterCondition before it is evaluated against bd_material.
			QFilter matQfilter = getMatQfilter(
					SerializationUtils.fromJsonString(matFilterStr, FilterCondition.class));
			qFilters.add(matQfilter);
		}

		// The material.configproperties check applies to every sync, whatever the rule says.
		QFilter matTypeFilter = new QFilter("material.configproperties", "!=", "2");
		qFilters.add(matTypeFilter);

		return qFilters;
	}

	/**
	 * Turns a material FilterCondition into a route filter on material.masterid by running it
	 * against bd_material and listing the matching ids. Returns null when the condition is null or
	 * builds no filter.
	 */
	private static QFilter getMatQfilter(FilterCondition filterCondition) {
		QFilter qFilter = null;
		if (filterCondition != null) {
			MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType("bd_material");
			FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
			filterBuilder.buildFilter();
			QFilter matFilter = filterBuilder.getQFilter();
			if (matFilter != null) {
				try (DataSet matDataSet = QueryServiceHelper.queryDataSet("getMatQfilter", "bd_material", "id", new QFilter[] { matFilter },
						null)) {
				// matIds is created lazily and reset to null after each flush, so a fresh set
				// starts the next chunk.
				Set<Long> matIds = null;
				while (matDataSet.hasNext()) {
					Row row = matDataSet.next();
					if (matIds == null) {
						matIds = new HashSet<>(200);
					}
					matIds.add(row.getLong("id"));
					// Ids are flushed in chunks of 200000 joined with OR. For example, 450000
					// matches give three "in" conditions of 200000, 200000 and 50000 ids.
					if (matIds.size() >= 200000) {
						if (qFilter == null) {
							qFilter = new QFilter("material.masterid", "in", matIds);
						} else {
							qFilter = qFilter.or(new QFilter("material.masterid", "in", matIds));
						}
						matIds = null;
					}
				}
				// Adds the last partial chunk, if any ids remain after the loop.
				if (!CadEmptyUtils.isEmpty(matIds)) {
					if (qFilter == null) {
						qFilter = new QFilter("material.masterid", "in", matIds);
					} else {
						qFilter = qFilter.or(new QFilter("material.masterid", "in", matIds));
					}
				} else if (qFilter == null) {
					// When the material query matches nothing, this returns an equality on -1
					// rather than null, so the route query stays restricted.
					qFilter = new QFilter("material.masterid", "=", -1L);
				}
				}
			}
		}
		return qFilter;
	}
}
