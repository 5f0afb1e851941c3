/*
 * Reads cost collection settings for older collection flows. getBillRangeMap chooses the system
 * parameter range field for a target entity and delegates to ImportServiceHelper.getInnerSys. When
 * no range check applies, it returns a map whose only key is "norange". getCollectBillBizIdsMap
 * groups the transaction type, business type and inventory scheme ids of cad_costcollectionsetting
 * entries by source bill. The local getInnerSys reads the comma-separated range values straight
 * from cad_sysparam, using the same mapping from entity to field plus a collection-type condition.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class OldCollectConfigHelper {

	public static Map<String, List<Long>> getBillRangeMap(Long accountOrg, List<Long> costCenters,String targetEntity,
			String appNum, CollectReport collectReport) {
		Map<String, List<Long>> billRangeMap = new HashMap<>(16);
		// An empty target entity returns an empty map with no "norange" key, unlike the default
		// branch.
		if (CadEmptyUtils.isEmpty(targetEntity)) {
			return billRangeMap;
		}
		switch (targetEntity) {
		case "cad_plannedoutputbill":
			if ("aca".equals(appNum)) {
				// aca 应用按计划归集范围取数
				billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,"plancollectrange",
						appNum, collectReport);
			}else {
				// 其他应用不需要筛选规则范围
				billRangeMap.put("norange", new ArrayList<>());
			}
			break;
		// Each of these cases differs only in the range field name passed to
		// ImportServiceHelper.getInnerSys.
		case "cad_factnedoutputbill":
			billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,"billrange",
			appNum, collectReport);
			break;
		case "sca_matusecollect":
		case "aca_matusecollect":
			billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,"matcollectrange",
					appNum, collectReport);
			break;
		case "sca_resourceuse":
			billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,"resourcerange",
					appNum, collectReport);
			break;
		//不需要做生单范围的
		default:
			// 非原料用量汇总表和非资源消耗汇总表，以及非计划产成品汇报单，均不需要判断单据范围
			billRangeMap.put("norange", new ArrayList<>());
			break;
		}
		return billRangeMap;
	}

	/**
	 * 获取成本归集业务配置
	 * 
	 * @return
	 */
	public static Map<String, Map<String, Set<Long>>> getCollectBillBizIdsMap(Long org, String collectionBillType,
			String appNum) {
		// Aliases flatten the entry paths so that each row is read by the short names below.
		String selectFields = "bizsettingentry.sourcebill sourcebill,"
				+ "bizsettingentry.transactiontype.fbasedataid.id transactiontype,"
				+ "bizsettingentry.biztype.fbasedataid.id biztype,"
				+ "bizsettingentry.invscheme.fbasedataid.id invscheme";
		Map<String, Map<String, Set<Long>>> resultMap = new HashMap<>(16);
		QFilter filter = new QFilter("org", "=", org);
		// Settings for the organization and app whose entry collects into the given bill type.
		filter.and("bizsettingentry.collectionbill", "=", collectionBillType);
		filter.and("appnum", "=", appNum);
		DataSet ccSetting = QueryServiceHelper.queryDataSet("getCollectBillBizIdsMap", "cad_costcollectionsetting",
				selectFields, new QFilter[] { filter }, null);
		// A null dataset returns an empty map; otherwise the dataset is closed in the finally
		// block.
		if (ccSetting == null) {
			return resultMap;
		}
		try {
		while (ccSetting.hasNext()) {
			Row row = ccSetting.next();
			String sourcebill = row.getString("sourcebill");
			// Later rows of a source bill add into its existing sets, and zero ids are never
			// added; rows (S,5,0,7) and (S,6,0,7) give S: transactiontype {5,6}, biztype {},
			// invscheme {7}.
			if (resultMap.containsKey(sourcebill)) {
				Long transactiontype = row.getLong("transactiontype");
				Long biztype = row.getLong("biztype");
				Long invscheme = row.getLong("invscheme");
				if (transactiontype!=0) {
					resultMap.get(sourcebill).get("transactiontype").add(transactiontype);
				}
				if (biztype!=0) {
					resultMap.get(sourcebill).get("biztype").add(biztype);
				}
				if (invscheme!=0) {
					resultMap.get(sourcebill).get("invscheme").add(invscheme);
				}
				continue;
			}
			Map<String, Set<Long>> entryMap = new HashMap<>(16);
			Long transactiontype = row.getLong("transactiontype");
			Long biztype = row.getLong("biztype");
			Long invscheme = row.getLong("invscheme");
			Set<Long> transactiontypeSet = new HashSet<>(16);
			Set<Long> biztypeSet = new HashSet<>(16);
			Set<Long> invschemeSet = new HashSet<>(16);
			if (transactiontype!=0) {
				transactiontypeSet.add(transactiontype);
			}
			if (biztype!=0) {
				biztypeSet.add(biztype);
			}
			if (invscheme!=0) {
				invschemeSet.add(invscheme);
			}
			
			// All three keys are always present, even when empty, so the get calls above never
			// return null for a source bill already seen.
			entryMap.put("transactiontype", transactiontypeSet);
			entryMap.put("biztype", biztypeSet);
			entryMap.put("invscheme", invschemeSet);
			resultMap.put(sourcebill, entryMap);
		}
		} finally {
			ccSetting.close();
		}
		return resultMap;
	}

	/**
	 * 获取系统范围
	 * 
	 * @return
	 */
	public static Set<String> getInnerSys(Long org, String billType,String appNum) {
		List<QFilter> filters = new ArrayList<>();
		QFilter orgQf = new QFilter("accountorg","=",org);
		// The organization condition is added only for a non-empty org; without it, rows for every
		// accounting organization of the app are read.
		if(!CadEmptyUtils.isEmpty(org)) {
			filters.add(orgQf);
		}
		filters.add(new QFilter("appnum","=",appNum));

		String field = "";
		// Each case adds the condition that the collection type uses the range, and names the
		// field to read.
		switch (billType) {
		case "cad_plannedoutputbill":
			filters.add(new QFilter("plancollecttype", "=", "OBJECTRULE"));
			field = "plancollectrange";
			break;
		case "cad_factnedoutputbill":
			filters.add(new QFilter("completetype", "=", "OBJECTRULE"));
			field = "billrange";
			break;
		case "sca_resourceuse":
			filters.add(new QFilter("resourceusetype", "=", "OBJECTRULE"));
			field = "resourcerange";
			break;
		case "sca_matusecollect":
		case "aca_matusecollect":
			filters.add(new QFilter("matcollectway", "=", "INNERSYSIMPORT"));
			field = "matcollectrange";
			break;
		default:
			break;
		}
		DynamicObjectCollection sysParam = QueryServiceHelper.query("cad_sysparam", field,
				filters.toArray(new QFilter[0]));
		Set<  String> rangeSets = new HashSet<>(16);
		for (DynamicObject dy : sysParam) {
			// Each row's value is split on commas, without trimming, and merged; "a,b" and "b,c"
			// give {a, b, c}.
			String[] ranges = dy.getString(field).split(",");
			rangeSets.addAll(Arrays.asList(ranges));
		}
		return rangeSets;
	}
}
