/*
 * Turns report filter panels into parameter objects and then into lists of QFilter for
 * cost-calculation result queries. getRptParam fills StandardMacRptParam from the filter,
 * resolving the product set from one of three sources, and getOutFiltersBy and getCommonFiltersBy
 * read that object back into conditions. getMultiLevelRptParam and getMultiLevelCommonFiltersBy do
 * the same for the multi-level comparison report, which also carries a compared cost type. The
 * remaining methods pick result entities and collect root or parent material ids. They also supply
 * small value helpers for report rows: null-aware comparison, numeric conversion, row colours and
 * level indentation.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.StandardMacRptParam;
import kd.macc.cad.common.constants.StdMacMultiLevelAnalyRptParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MacRptHelper {

	/**
	 * Row background colours for levels 0 to 10, alternating between two values for even and odd
	 * levels; getRowColor reads it and never writes it.
	 */
	private static Map<Integer, String> mapColor = new HashMap<Integer, String>();

	static {
		mapColor.put(0, "#faebd7");
		mapColor.put(1, "#ffffff");
		mapColor.put(2, "#faebd7");
		mapColor.put(3, "#ffffff");
		mapColor.put(4, "#faebd7");
		mapColor.put(5, "#ffffff");
		mapColor.put(6, "#faebd7");
		mapColor.put(7, "#ffffff");
		mapColor.put(8, "#faebd7");
		mapColor.put(9, "#ffffff");
		mapColor.put(10, "#faebd7");
	}

	/*
	 * 获取param对象
	 */
	public static StandardMacRptParam getRptParam(ReportQueryParam reportQueryParam) {
		FilterInfo filter = reportQueryParam.getFilter();
		StandardMacRptParam rptParam = new StandardMacRptParam();
		// 成本类型
		rptParam.setCostType(filter.getDynamicObject("costtype"));
		// 查询物料模式旧字段
		rptParam.setMaterial(filter.getDynamicObject("querymaterial"));
		// 查询物料模式新字段
		DynamicObjectCollection productDc = filter.getDynamicObjectCollection("mulmaterial");
		Set<Long> productIds = new HashSet<>(2048);
		// Products come from the first source that is set: the mulmaterial selection, then the
		// comma-separated matIds item, then a bd_material query built from the cost type, version
		// and product groups.
		if (CadEmptyUtils.isEmpty(productDc)) {
			String matIds = reportQueryParam.getFilter().getFilterItem("matIds").getString();
			if (!CadEmptyUtils.isEmpty(matIds)) {
				// Each comma-separated part is trimmed and parsed, so "12, 34" becomes {12, 34}; a
				// part that is not a number throws NumberFormatException.
				rptParam.setCalcMatIds(Arrays.stream(matIds.split(",")).map(s -> Long.valueOf(s.trim())).collect(Collectors.toSet()));
				rptParam.setProducts(rptParam.getCalcMatIds());
			} else {
				// 查询分组模式
				DynamicObject ct = filter.getDynamicObject("costtype");
				DynamicObject matVer = filter.getDynamicObject("version");
				List<QFilter> filters = ElementRelationHelper.getMatFiltersBy(ct, matVer);
				DynamicObjectCollection mulProductGroup = filter.getDynamicObjectCollection("mulproductgroup");
				if (!CadEmptyUtils.isEmpty(mulProductGroup)) {
					DynamicObject productGrpStd = filter.getDynamicObject("productgrpstd");
					// Classified ids are split into "in" chunks of 20000, which are OR-ed, so the
					// query can take any number of ids.
					QFilter classifiedMaterialIdFilter = InFilterHelper.getQFilterByBachSize("id",
							new ArrayList<Object>(
									MaterialGroupHelper.getClassifiedMaterialId(mulProductGroup, false, productGrpStd)),
							"in", 20000);
					filters.add(classifiedMaterialIdFilter);
				}
				List<Object> materialIds = QueryServiceHelper.queryPrimaryKeys("bd_material",
						filters.toArray(new QFilter[filters.size()]), null, -1);
				if (!CadEmptyUtils.isEmpty(materialIds)) {
					materialIds
							.forEach(s -> productIds.add(Long.parseLong(String.valueOf(s))));
				}
				rptParam.setProducts(productIds);
			}
		} else {
			productDc.forEach(s -> {
				productIds.add(s.getLong("id"));
			});
			rptParam.setProducts(productIds);
		}
		// BOM版本
		rptParam.setVersion(filter.getDynamicObject("version"));
		// 辅助属性
		rptParam.setAuxprop(filter.getLong("auxprop"));
		// 查询时点
		rptParam.setQueryDate(filter.getDate("querydate"));
		// 物料分组标准
		DynamicObject materialgrpstd = filter.getDynamicObject("materialgrpstd");
		// When no grouping standard is chosen, the standard with a fixed id is loaded from cache
		// instead.
		if (materialgrpstd == null) {
			materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L,
					"bd_materialgroupstandard");
		}
		rptParam.setMaterialgrpstd(materialgrpstd);
		// 物料分组
		rptParam.setMulmaterialgroup(filter.getDynamicObjectCollection("mulmaterialgroup"));
		// 产品组
		rptParam.setMulgroupmaterial(filter.getDynamicObjectCollection("mulgroupmaterial"));
		// 查询期间
		DynamicObject queryPeriod = filter.getDynamicObject("queryperiod");
		if (queryPeriod != null) {
			rptParam.setQueryPeriodId(queryPeriod.getLong("id"));
		}
		// 核算记录
		String calcRecord = filter.getString("calcrecord");
		if (!CadEmptyUtils.isEmpty(calcRecord)) {
			rptParam.setCalcRecordName(calcRecord);
		}
		// 是否显示明细
		rptParam.setDateial(filter.getBoolean("isdetail"));
		// 是否显示合计
		rptParam.setShowsum(filter.getBoolean("showsum"));
		// 是否显示分组
		rptParam.setShowgroup(filter.getBoolean("showgroup"));
		// 配置编码
		DynamicObjectCollection mulConfiguredCode = filter.getDynamicObjectCollection("mulconfiguredcode");
		if (!CadEmptyUtils.isEmpty(mulConfiguredCode)) {
			List<Long> configuredCodeIds = mulConfiguredCode.stream().map(obj -> obj.getLong("id"))
					.collect(Collectors.toList());
			rptParam.setConfiguredCodeIds(configuredCodeIds);
		} else if (!CadEmptyUtils.isEmpty(rptParam.getProducts())) {
			rptParam.setConfiguredCodeIds(Collections.singletonList(0L));
		}
		// 跟踪号
		DynamicObjectCollection mulTracknumber = filter.getDynamicObjectCollection("multracknumber");
		if (!CadEmptyUtils.isEmpty(mulTracknumber)) {
			List<Long> trackNumberIds = mulTracknumber.stream().map(obj -> obj.getLong("id"))
					.collect(Collectors.toList());
			rptParam.setTrackNumberIds(trackNumberIds);
		} else if (!CadEmptyUtils.isEmpty(rptParam.getProducts())) {
			rptParam.setTrackNumberIds(Collections.singletonList(0L));
		}
		// 项目
		DynamicObjectCollection mulProjectNumber = filter.getDynamicObjectCollection("mulprojectnumber");
		// Unlike the two lists above, the project list is set even when the selection is empty,
		// and getting no selection leaves it unset; both filter builders skip an empty list.
		if (mulProjectNumber != null) {
			List<Long> projectNumberIds = mulProjectNumber.stream().map(obj -> obj.getLong("id"))
					.collect(Collectors.toList());
			rptParam.setProjectNumberIds(projectNumberIds);
		}
		// 批号
		String lots = filter.getString("mullot");
		if (!CadEmptyUtils.isEmpty(lots)) {
			rptParam.setLots(lots);
		}
		return rptParam;
	}

	/**
	 * Each condition is added only when its parameter is set; an auxiliary property of 0 counts as
	 * unset. Lots are split on commas, so "A,B" gives lot in [A, B].
	 */
	public static List<QFilter> getOutFiltersBy(StandardMacRptParam param) {
		List<QFilter> filters = new ArrayList<>(10);
		if (param.getCostType() != null) {
			filters.add(new QFilter("costtype", "=", param.getCostType().getPkValue()));
		}
		if (param.getVersion() != null) {
			filters.add(new QFilter("matversion", "=", param.getVersion().getPkValue()));
		}
		if (param.getAuxprop() != null && param.getAuxprop().longValue() != 0) {
			filters.add(new QFilter("auxpty", "=", param.getAuxprop()));
		}
		// 配置编码
		List<Long> configuredCodeIds = param.getConfiguredCodeIds();
		if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
			filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
		}
		// 跟踪号
		List<Long> trackNumberIds = param.getTrackNumberIds();
		if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
			filters.add(new QFilter("tracknumber", "in", trackNumberIds));
		}
		// 项目
		List<Long> projectNumberIds = param.getProjectNumberIds();
		if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
			filters.add(new QFilter("project", "in", projectNumberIds));
		}
		// 批号
		String lots = param.getLots();
		if (!CadEmptyUtils.isEmpty(lots)) {
			filters.add(new QFilter("lot", "in", lots.split(",")));
		}
		return filters;
	}

	/**
	 * Requires a non-null cost type, which is dereferenced without a check. Field names differ
	 * from getOutFiltersBy (matvers, auxproperty), so the result suits a different entity.
	 */
	public static List<QFilter> getCommonFiltersBy(StandardMacRptParam param) {
		List<QFilter> filters = new ArrayList<>(16);
		// 成本类型条件
		Long costTypeId = param.getCostType().getLong("id");

		boolean isAnalogCost = BomRouterHelper.isAnalogCostType(param.getCostType().getLong("id"));

		Set<Long> costTypeIds = new HashSet<>(2);
		costTypeIds.add(costTypeId);
		// For a cost type that is not analog and has track key columns, rows of the simulation
		// cost type are also read; the set keeps a single entry when both ids are equal.
		if (!isAnalogCost && !CadEmptyUtils.isEmpty(param.getTrackKeyCols())) {
			costTypeIds.add(param.getSimCosttypeId());
			filters.add(new QFilter("costtype", "in", costTypeIds));
		} else {
			filters.add(new QFilter("costtype", "=", costTypeId));
		}
		if (param.getVersion() != null) {
			filters.add(new QFilter("matvers", "=", param.getVersion().getPkValue()));
		}

		if (param.getAuxprop() != null && param.getAuxprop().longValue() != 0) {
			filters.add(new QFilter("auxproperty", "=", param.getAuxprop()));
		}
		// 配置编码
		List<Long> configuredCodeIds = param.getConfiguredCodeIds();
		if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
			filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
		}
		// 跟踪号
		List<Long> trackNumberIds = param.getTrackNumberIds();
		if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
			filters.add(new QFilter("tracknumber", "in", trackNumberIds));
		}
		// 项目
		List<Long> projectNumberIds = param.getProjectNumberIds();
		if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
			filters.add(new QFilter("project", "in", projectNumberIds));
		}
		// 批号
		String lots = param.getLots();
		if (!CadEmptyUtils.isEmpty(lots)) {
			filters.add(new QFilter("lot", "in", lots.split(",")));
		}
		return filters;
	}

	/*
	 * 获取param对象
	 */
	public static StdMacMultiLevelAnalyRptParam getMultiLevelRptParam(DynamicObject mainData) {
		StdMacMultiLevelAnalyRptParam rptParam = new StdMacMultiLevelAnalyRptParam();
		// 成本类型
		rptParam.setCostType(mainData.getDynamicObject("costtype"));
		rptParam.setCostTypeCP(mainData.getDynamicObject("costtypecp"));
		// 物料
		rptParam.setMaterial(mainData.getDynamicObject("querymaterial"));
		// BOM版本
		rptParam.setVersion(mainData.getDynamicObject("version"));
		// 辅助属性
		rptParam.setAuxprop(mainData.getLong("auxprop"));
		// 查询时点
		rptParam.setQueryDate(mainData.getDate("querydate"));
		// 是否显示明细
		rptParam.setDateial(Boolean.TRUE);
		// 是否多层级查看
		rptParam.setIsMultiQuery(mainData.getBoolean("ismultilevel"));
		// 查询层级
		rptParam.setQueryLevel(mainData.getInt("querylevel"));
		return rptParam;
	}

	public static List<QFilter> getMultiLevelCommonFiltersBy(StdMacMultiLevelAnalyRptParam param,
			boolean isCPCostType) {
		List<QFilter> filters = new ArrayList<>();
		// 成本类型条件
		if (isCPCostType) {
			filters.add(new QFilter("costtype", "=", param.getCostTypeCP().getPkValue()));
		} else {
			filters.add(new QFilter("costtype", "=", param.getCostType().getPkValue()));
		}
		// 物料条件
		if (param.getMaterial() != null) {
			filters.add(new QFilter("material", "=", param.getMaterial().getPkValue()));
		}
		// BOM版本条件
		if (param.getVersion() != null) {
			filters.add(new QFilter("matvers", "=", param.getVersion().getPkValue()));
		}
		// 辅助属性
		if (param.getAuxprop() != null && param.getAuxprop().longValue() != 0) {
			filters.add(new QFilter("auxproperty", "=", param.getAuxprop()));
		}
		// 查询层级
		if (param.getQueryLevel() != null) {
			filters.add(new QFilter("level", "=", param.getQueryLevel()));
		}
		// These two conditions are added on every call, so only rows with a BOM and an element in
		// their entry are returned.
		filters.add(new QFilter("bom", ">", 0L));
		filters.add(new QFilter("entryentity.element", ">", 0L));
		return filters;
	}

	/*
	 * 获取不同的顶级节点物料Id List
	 */
	public static List<Object> getUnCommonRootMatId(String entity, boolean isCPCostType,
			StdMacMultiLevelAnalyRptParam param) {
		List<QFilter> filters = new ArrayList<>();
		// 成本类型
		String costTypeId = isCPCostType ? param.getCostTypeCPId() : param.getCostTypeId();
		filters.add(new QFilter("costtype", "=", costTypeId));
		DataSet srcSet = QueryServiceHelper.queryDataSet("MacRptHelper.getUnCommonRootNodeId",
				entity, "level,material", filters.toArray(new QFilter[] {}), "level");
		// Grouping by material keeps each material's highest level, and only materials whose
		// highest level is 0 are kept. A material found at levels 0 and 2 is dropped, while one
		// found only at level 0 is returned.
		DataSet dateSet = srcSet.select(new String[] { "material", "level" }).groupBy(new String[] { "material" }).max("level")
				.finish();
		try {
			if (dateSet.isEmpty()) {
				// No rows gives null instead of an empty list; the finally block still closes both
				// DataSets.
				return null;
			}
			List<Object> matIdList = new ArrayList<>();
			while (dateSet.hasNext()) {
				Row row = dateSet.next();
				if (row.getInteger("level").intValue() == 0) {
					matIdList.add(row.get("material"));
				}
			}
			return matIdList;
		} finally {
			dateSet.close();
			srcSet.close();
		}
	}

	/*
	 * 获取子节点对应的所有唯一父节点
	 */
	public static Set<Object> getParentMatIds(StdMacMultiLevelAnalyRptParam param) {
		// 构建查询条件
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("costtype", "in",
				Arrays.asList(param.getCostTypeCPId(), param.getCostTypeId())));
		// Non-leaf rows are read from the result entity of the main cost type, and also from the
		// entity of the compared cost type when that entity differs.
		filters.add(new QFilter("isleaf", "=", "0"));
		String mainEntity = MacRptHelper.getCaclEntityBy(Long.valueOf(param.getCostTypeId()));
		DynamicObjectCollection rows = QueryServiceHelper.query(
				mainEntity, "material",
				filters.toArray(new QFilter[0]));
		if (rows == null) {
			return null;
		}
		Set<Object> matIdSet = new HashSet<>();
		rows.forEach(s -> matIdSet.add(s.get("material")));
		// With no compared cost type, only the main cost type's entity is read.
		if (!StringUtils.isEmpty(param.getCostTypeCPId())) {
			String cpEntity = MacRptHelper.getCaclEntityBy(Long.valueOf(param.getCostTypeCPId()));
			// When both cost types map to the same entity, the first query already covered both
			// ids through the "in" condition, so a second query would only repeat it.
			if (!mainEntity.equals(cpEntity)) {
				DynamicObjectCollection cpRows = QueryServiceHelper.query(cpEntity, "material",
						filters.toArray(new QFilter[0]));
				if (cpRows != null) {
					cpRows.forEach(s -> matIdSet.add(s.get("material")));
				}
			}
		}
		return matIdSet;
	}

	/**
	 * Two nulls count as equal; otherwise equals decides, so a null against a non-null value is
	 * unequal either way round.
	 */
	public static boolean getItemsIsEqual(Map row, Map secdRow, String field) {
		Object val = row.get(field);
		Object valNext = secdRow.get(field);
		if (val == null && valNext == null) {
			return true;
		}
		if (val != null && val.equals(valNext)) {
			return true;
		}
		return false;
	}

	/**
	 * Analog cost types read the simulation result entity; all others read the effective result
	 * entity.
	 */
	public static String getCaclEntityBy(Long costTypeId) {
		return BomRouterHelper.isAnalogCostType(costTypeId) ? "cad_calcsimulationresult"
				: "cad_calceffectiveresult";
	}

	public static int[] listToIntArr(List<Integer> list) {
		// Null or an empty list gives null, not an empty array.
		if (CadEmptyUtils.isEmpty(list)) {
			return null;
		}
		int[] arr = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			arr[i] = list.get(i).intValue();
		}
		return arr;
	}

	public static String getRowColor(int level) {
		String color = mapColor.get(level);
		// A level outside 0 to 10, such as 12 or -1, gets the colour of level 10.
		if (StringUtils.isEmpty(color)) {
			return mapColor.get(10);
		}
		return color;
	}

	/**
	 * Indents four spaces per level and then appends the flag and the level. Level 2 with flag "L"
	 * gives eight spaces followed by "L2"; a null level is treated as 0.
	 */
	public static String getLevelFmt(Integer level, String flag) {
		if (level == null) {
			level = 0;
		}
		StringBuilder sb = new StringBuilder();
		String str = "";
		for (int j = 0; j < level.intValue(); j++) {
			sb.append("    ");
		}
		sb.append(flag).append(level);
		return sb.toString();
	}

	public static Long getLongFromMapVal(Object val) {
		if (val == null) {
			return null;
		}
		// Integer values are widened to Long; any other non-null type is cast, so a value that is
		// not a Long throws ClassCastException.
		if (val instanceof Integer) {
			return Long.valueOf(val.toString());
		}
		return (Long) val;
	}

	public static BigDecimal getBigDecimalFromMapVal(Object val) {
		if (val == null) {
			// Null counts as zero, so sums over map values need no null checks.
			return BigDecimal.ZERO;
		}
		if (val instanceof Integer) {
			return new BigDecimal(((Integer) val).intValue());
		}
		return (BigDecimal) val;
	}

	public static Object getCompareMapVal(Map map, String field) {
		Object val = map.get(field);
		// The compared value is stored under the same key with the suffix "_cp".
		Object valCp = map.get(field + "_cp");
		return getCompareMapVal(val, valCp);
	}

	/**
	 * Keeps the main value unless it is null or its text is "0" or "null", in which case the
	 * compared value is used. For example, val 0 with valCp 5 gives 5; a BigDecimal 0.00 prints as
	 * "0.00" and is kept.
	 */
	public static Object getCompareMapVal(Object val, Object valCp) {
		if (valCp == null) {
			return val;
		}
		if (val == null && valCp != null) {
			return valCp;
		}
		String str = String.valueOf(val);
		if ("0".equals(str) || "null".equals(str)) {
			return valCp;
		}
		return val;
	}
}
