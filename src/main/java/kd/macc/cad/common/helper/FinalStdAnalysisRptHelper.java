/*
 * Converts the report's filter values into a FinalStdAnalysisRptParam, then turns that parameter
 * object into QFilter lists for querying either the A or the B cost type version. The wider
 * getCommonFiltersBy overload starts from the material and version filters of the narrower one,
 * then adds cost type, configured code, tracking number, project and lot filters. Those dimension
 * filters use the id lists that getRptParam fills, including the [0] fallbacks it sets when a
 * material is chosen. getItemsIsEqual compares one field of two rows, typed by a numeric code and
 * null-aware.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.constants.FinalStdAnalysisRptParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class FinalStdAnalysisRptHelper {
	
	/**
	 * 从ReportQueryParam中获得报表所需的参数
	 * @param reportQueryParam 报表的查询参数
	 * @return FinalStdAnalysisRptParam 封装后的查询参数
	 * */
	
	public static FinalStdAnalysisRptParam getRptParam(ReportQueryParam reportQueryParam) {
		FilterInfo filter = reportQueryParam.getFilter();
		FinalStdAnalysisRptParam rptParam = new FinalStdAnalysisRptParam();
		rptParam.setCostType_a(filter.getDynamicObject("costtype_a"));
		rptParam.setCostType_b(filter.getDynamicObject("costtype_b"));
		//从表单中获得物料 版本等信息
		rptParam.setMaterial(filter.getDynamicObject("querymat"));
		rptParam.setVersion(filter.getDynamicObject("version"));
		rptParam.setQueryDate(filter.getDate("querydate"));
		DynamicObject queryPeriod = filter.getDynamicObject("queryperiod");
		// The period id is stored only when a period is chosen and its id is nonzero; otherwise
		// the param keeps its own default.
		if(queryPeriod != null && queryPeriod.getLong("id") != 0) {
			rptParam.setQueryPeriodId(queryPeriod.getLong("id"));
		}
		DynamicObject materialgrpstd = filter.getDynamicObject("materialgrpstd");
		// With no material group standard in the filter, a fixed id is loaded from cache as the
		// default standard for the report.
		if(materialgrpstd == null) {
			long grpStd = 730148448254487552L;
			materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(grpStd, "bd_materialgroupstandard");
		}
		String calcRecordNumA = filter.getString("calcrecord_a");
		if(!CadEmptyUtils.isEmpty(calcRecordNumA)) {
			rptParam.setCalcRecordAName(calcRecordNumA);
		}
		String calcRecordNumB = filter.getString("calcrecord_b");
		if(!CadEmptyUtils.isEmpty(calcRecordNumB)) {
			rptParam.setCalcRecordBName(calcRecordNumB);
		}
		rptParam.setMaterialgrpstd(materialgrpstd);
		rptParam.setMulmaterialgroup(filter.getDynamicObjectCollection("mulmaterialgroup"));
		rptParam.setMulgroupmaterial(filter.getDynamicObjectCollection("mulgroupmaterial"));
		rptParam.setDateial(filter.getBoolean("issubmaterial"));
		rptParam.setShowsum(filter.getBoolean("showsum"));
		rptParam.setShowgroup(filter.getBoolean("showgroup"));;
		DynamicObjectCollection mulConfiguredCode = filter.getDynamicObjectCollection("mulconfiguredcode");
		// Chosen configured codes become a list of their ids. With none chosen but a material set,
		// the list is [0], so only rows without a configured code match. With neither, the list
		// stays unset and no configured code filter is added later.
		if(mulConfiguredCode != null) {
			List<Long> configuredCodeIds = mulConfiguredCode.stream().map(obj->obj.getLong("id")).collect(Collectors.toList());
			rptParam.setConfiguredCodeIds(configuredCodeIds);
		} else if(!CadEmptyUtils.isEmpty(rptParam.getMaterial())) { //若物料选择时，配置码未维度时，查询配置码为0的即可
            rptParam.setConfiguredCodeIds(Collections.singletonList(0L));
        }
		
		DynamicObjectCollection mulTracknumber = filter.getDynamicObjectCollection("multracknumber");
		// Tracking numbers follow the same rule: the chosen ids, or [0] when only a material is
		// set.
		if(mulTracknumber != null) {
			List<Long> trackNumberIds = mulTracknumber.stream().map(obj->obj.getLong("id")).collect(Collectors.toList());
			rptParam.setTrackNumberIds(trackNumberIds);
		} else if(!CadEmptyUtils.isEmpty(rptParam.getMaterial())) {//若物料选择时，跟踪号未维度时，查询跟踪号为0的
            rptParam.setTrackNumberIds(Collections.singletonList(0L));
        }

		DynamicObjectCollection mulProjectNumber = filter.getDynamicObjectCollection("mulprojectnumber");
		// Project numbers have no [0] fallback, so with no selection the project dimension stays
		// unfiltered.
		if(mulProjectNumber != null) {
			List<Long> projectNumberIds = mulProjectNumber.stream().map(obj->obj.getLong("id")).collect(Collectors.toList());
			rptParam.setProjectNumberIds(projectNumberIds);
		}
		
		// Lots are kept as the raw comma-separated string and are only split when the filter is
		// built.
		String lots = filter.getString("mullot");
		if(!CadEmptyUtils.isEmpty(lots)) {
			rptParam.setLots(lots);
		}
		return rptParam;
	}
	
	/**
	 * 获得报表查询时所需的通用过滤条件
	 * @param rptParam 封装维度后的报表参数
	 * @param category 获取哪个版本的分析项
	 * @return List<QFilter> 通用过滤条件集合
	 * */
	public static List<QFilter> getCommonFiltersBy(FinalStdAnalysisRptParam rptParam,String category,boolean isAnalogCost){
		// The returned list always begins with the material and version filters whenever those are
		// set.
		List<QFilter> commonFilters = getCommonFiltersBy(rptParam);
		// The set holds at most two ids; if the simulated cost type id equals the main one, only a
		// single id remains.
		final Set<Long> costTypeIds = new HashSet<>(2);
		// Any category other than "A" takes the B branch, not only "B" itself.
		if("A".equals(category)) {//如果查询成本类型为“A”版
			// For a non-analog query whose version has track key columns, rows of both the chosen
			// cost type and its simulated cost type match. Otherwise only the chosen cost type
			// matches.
			if(!isAnalogCost && !CadEmptyUtils.isEmpty(rptParam.getTrackKeyColsA())) {
				costTypeIds.add(rptParam.getCostType_a().getLong("id"));
				costTypeIds.add(rptParam.getSimCosttypeIdA());
				commonFilters.add(new QFilter("costtype", "in",costTypeIds));
			} else {
				commonFilters.add(new QFilter("costtype","=",rptParam.getCostType_a().getLong("id")));
			}
		} else {//如果查询成本类型为“B”版
			if(!isAnalogCost && !CadEmptyUtils.isEmpty(rptParam.getTrackKeyColsB())) {
				costTypeIds.add(rptParam.getCostType_b().getLong("id"));
				costTypeIds.add(rptParam.getSimCosttypeIdB());
				commonFilters.add(new QFilter("costtype", "in", costTypeIds));
			} else {
				commonFilters.add(new QFilter("costtype","=",rptParam.getCostType_b().getLong("id")));
			}
		}
		//物料维度的过滤条件添加，根据是否位空来判断
		List<Long> configuredCodeIds = rptParam.getConfiguredCodeIds();
		if(!CadEmptyUtils.isEmpty(configuredCodeIds)) {
			commonFilters.add(new QFilter("configuredcode","in",configuredCodeIds));
		}
		List<Long> trackNumberIds = rptParam.getTrackNumberIds();
		if(!CadEmptyUtils.isEmpty(trackNumberIds)) {
			commonFilters.add(new QFilter("tracknumber","in",trackNumberIds));
		}	
		List<Long> projectNumberIds = rptParam.getProjectNumberIds();
		if(!CadEmptyUtils.isEmpty(projectNumberIds)) {
			commonFilters.add(new QFilter("project","in",projectNumberIds));
		}
		String lots = rptParam.getLots();
		if(!CadEmptyUtils.isEmpty(lots)) {
			// Lots are split on commas, so "L1,L2" becomes in [L1, L2]; surrounding spaces are not
			// trimmed.
			commonFilters.add(new QFilter("lot","in",lots.split(",")));
		}
		return commonFilters;
	}
	/**
	 * 获得报表查询时所需的通用过滤条件
	 * @param rptParam 封装维度后的报表参数
	 * @return List<QFilter> 通用过滤条件集合
	 * */
	public static List<QFilter> getCommonFiltersBy(FinalStdAnalysisRptParam rptParam){
		List<QFilter> commonFilters = new ArrayList<>();
		// Both filters compare by primary key, and a null material or version adds no restriction.
		if(rptParam.getMaterial() != null) {
			commonFilters.add(new QFilter("material","=",rptParam.getMaterial().getPkValue()));
		}
		if(rptParam.getVersion() != null) {
			commonFilters.add(new QFilter("matvers","=",rptParam.getVersion().getPkValue()));
		}
		return commonFilters;
	}
	

	/**
	 * 判断排序时某列的上一行与下一行是否相等
	 * **/
	public static boolean getItemsIsEqual(Row row,Row secdRow,String field,int type) {
		// Type 1 compares the values as Long, type 2 as BigDecimal, and any other value as String.
		// Two nulls count as equal, while one null against a value does not. BigDecimal equals
		// also checks scale, so 1.0 and 1.00 differ.
		if(type == 1) {//代表Long类型的数据
			return row.getLong(field) == null?secdRow.getLong(field) == null: row.getLong(field).equals(secdRow.getLong(field));
		} else if(type == 2) {
			return row.getBigDecimal(field) == null?secdRow.getBigDecimal(field) == null:row.getBigDecimal(field).equals(secdRow.getBigDecimal(field));
		} else {//代表解析时其他所有类型的数据
			return row.getString(field) == null?secdRow.getString(field) == null:row.getString(field).equals(secdRow.getString(field));
		}
	}
	
	
	
}
