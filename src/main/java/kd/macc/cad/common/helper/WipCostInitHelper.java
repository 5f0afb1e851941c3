/*
 * Supports work-in-process cost initialization. It lists aca_wipcostinit rows for an org and cost
 * account that came from import sources, and maps loaded records by their production bill. It also
 * fetches opening weighted-average prices from the "fi" "cal" service, groups them by material
 * (and by cost element and sub-element when requested), and keeps only rows with positive quantity
 * and cost. getPriceDataSet removes from the caller's materials set every material whose summed
 * quantity is non-zero, leaving the materials that got no price.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在产成本初始化helper
 *
 */
public class WipCostInitHelper {

	private static final Log logger = LogFactory.getLog(WipCostInitHelper.class);

	/**
	 * GROUP_BY and SELECT_STR are used together when sub-items are viewed; otherwise the _SUM pair
	 * groups and selects by material only.
	 */
	private static final String[] GROUP_BY = new String[] { "material", "costelement", "costsubelement" };

	private static final String[] GROUP_BY_SUM = new String[] { "material" };

	private static final String SELECT_STR = "material,costelement,costsubelement,baseqty,actualcost";

	private static final String SELECT_STR_SUM = "material,baseqty,actualcost";

	/**
	 * 根据组织和成本账簿，查询在产成本初始化的列表
	 * 
	 * @param org         核算组织
	 * @param costaccount 成本账簿
	 * @return 在产成本初始化列表
	 */
	public static DynamicObjectCollection getWipCostInitDyCollection(Long org, Long costaccount) {
		// 构造查询条件
		QFilter filters = new QFilter("org", "=", org);
		// 成本账簿
		filters.and(new QFilter("costaccount", "=", costaccount));
		// 数据来源：导入完工入库、导入
		filters.and(new QFilter("source", "in", new String[] { "importmftstock", "import" }));
		// Returns plain rows with only the listed fields; the production bill is exposed under the
		// alias probill.
		DynamicObjectCollection wipCostInitDy = QueryServiceHelper.query("aca_wipcostinit",
				"id,org,costobject.probill probill,billstatus", new QFilter[] { filters });
		return wipCostInitDy;
	}

	/**
	 * 根据在产成本初始化ID，获取生产工单与在产成本初始化的对应关系
	 * 
	 * @param wipCostInitIdSet 在产成本初始化ID的集合
	 * @return 在产成本初始化的信息
	 */
	public static Map<Long, DynamicObject> getExistWipCostInit(Set<Long> wipCostInitIdSet) {

		// The map is keyed by production bill, so when two records share a bill, the one loaded
		// later replaces the earlier one.
		Map<Long, DynamicObject> returnMap = new HashMap<>();
		if (CadEmptyUtils.isEmpty(wipCostInitIdSet)) {
			return returnMap;
		}
		Object[] ids = wipCostInitIdSet.toArray();
		DynamicObject[] wipCostInitsDy = BusinessDataServiceHelper.load(ids,
				EntityMetadataCache.getDataEntityType("aca_wipcostinit"));
		if (CadEmptyUtils.isEmpty(wipCostInitsDy)) {
			return returnMap;
		}
		for (DynamicObject wipCostInitDy : wipCostInitsDy) {
			// Records whose production bill id is empty are logged by bill number and left out of
			// the map.
			long proBill = wipCostInitDy.getLong("costobject.probill");
			if (CadEmptyUtils.isEmpty(Long.valueOf(proBill))) {
				logger.info("成核算对象{}工单分录Id 或者源单编号为空", wipCostInitDy.getString("billno"));
				continue;
			}
			returnMap.put(proBill, wipCostInitDy);
		}
		return returnMap;
	}

	/**
	 * 查询期初加权平均价数据集
	 *
	 * @param costAccount 成本账簿id
	 * @param curPeriod   当前期间
	 * @param stoOrgs     库存组织
	 * @param materials   物料
	 * @param isViewSubItem 成本项目/成本子项目精度是否查看
	 * @return DataSet
	 */
	public static DataSet getPriceDataSet(Long costAccount, Long curPeriod, Set<Long> stoOrgs, Set<Long> materials,boolean isViewSubItem){
		logger.info("存货接口-期初加权平均价-存货接口-核算余额表-开始。参数：成本账簿：{}；当前期间：{}，库存组织：{}，物料：{}", costAccount, curPeriod, stoOrgs, materials);
		// The service returns a cache key rather than the data; the next line rebuilds the DataSet
		// from that cache.
		String result = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostPriceService",
				"getPeriodBeginCostPriceByCache", new Object[] { costAccount, curPeriod, stoOrgs, materials, isViewSubItem });
		DataSet groupRecordDS = Algo.getCacheDataSet(result).toDataSet(Algo.create(WipCostInitHelper.class.getName()),
				true);
		if (groupRecordDS.isEmpty()) {
			logger.info("存货接口-期初加权平均价-存货接口-核算余额表：获取缓存数据为空,缓存key:{}", result);
			// Returns null, not an empty DataSet, when the cache holds no rows, so callers must
			// check for null.
			return null;
		}
		logger.info("存货接口-期初加权平均价-存货接口-核算余额表-结果：{}", groupRecordDS);
		String[] groupByStr = GROUP_BY;
		String selectStr = SELECT_STR;
		if (!isViewSubItem) {
			groupByStr = GROUP_BY_SUM;
			selectStr = SELECT_STR_SUM;
		}
		// Quantities and costs are summed per group, then groups with zero total quantity are
		// dropped.
		DataSet dataSet = groupRecordDS.groupBy(groupByStr).sum("baseqty").sum("actualcost").finish();
		dataSet = dataSet.filter("baseqty!=0");
		// Iterating a copy leaves dataSet unread, so it can still be filtered and returned below.
		DataSet copyDataSet = dataSet.copy();
		Set<Long> priceMaterials = new HashSet<>(10);
		while (copyDataSet.hasNext()) {
			Row row = copyDataSet.next();
			if (row == null) {
				continue;
			}
			Long material = row.getLong("material");
			if (CadEmptyUtils.isEmpty(material)) {
				continue;
			}
			priceMaterials.add(material);
		}
		logger.info("存货接口-期初加权平均价-存货接口-核算余额表-结束。已取到价物料：{}", priceMaterials);
		// This changes the caller's set, so it must be mutable. A material with non-zero quantity
		// is removed even if the filter below then drops it, for example when quantity is 5 and
		// cost is -2.
		materials.removeAll(priceMaterials);
		if (!dataSet.isEmpty()) {
			// Only rows with positive quantity and positive cost are kept, ordered by material.
			// With sub-items, one material can span several rows, one per cost element and
			// sub-element.
			dataSet = dataSet.filter("baseqty >0 and actualcost>0").select(selectStr).orderBy(new String[]{"material"});
		}
		return dataSet;
	}

}
