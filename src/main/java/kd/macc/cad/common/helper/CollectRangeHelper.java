/*
 * Decides whether the collection configuration for a target bill includes a given source bill,
 * using the org, app and cost centers carried by a LogarithmParam. The cost centers are first
 * narrowed by the current user's data rule. The cost-object rules of those cost centers then
 * supply the calculation dimensions. Collection configs for those dimensions and the target bill
 * are loaded, and the answer is true once a config's source bill number equals sourceEntity.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.LogarithmParam;

public class CollectRangeHelper
{

	/**
	 * 判断汇集配置中目标单据是否包含来源单据
	 * 
	 * @param logarithmParam
	 * @param targetEntity
	 * @param sourceEntity
	 */
	public static boolean checkContainsEntity(LogarithmParam logarithmParam, String targetEntity, String sourceEntity)
	{
		if (StringUtils.isBlank(targetEntity) || StringUtils.isBlank(sourceEntity))
		{
			return false;
		}
		boolean result = false;
		Long orgId = logarithmParam.getOrgId();
		String appNum = logarithmParam.getAppnum();
		List<Long> costCenterIds = logarithmParam.getCostCenterIds();
		if (costCenterIds == null)
		{
			return false;
		}
		// This filters the requested cost centers through the current user's data rule on
		// "cad_costobject". The result drives both the rule lookup and the source-data lookup
		// below.
		List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), Collections.singletonList(null), Sets.newHashSet(costCenterIds), "cad_costobject", null);
		Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(orgId, enableCostCenters);

		Set<Long> calcDimensionIds = new HashSet<>(10);
		objRules.values().forEach(p -> {
			// Only rules whose biztype equals "RO", ignoring case, contribute a calculation
			// dimension to the config query.
			if ("RO".equalsIgnoreCase(p.getString("biztype")))
			{
				calcDimensionIds.add(p.getLong("costcalcdimension"));
			}
		});
		Map<String, List<DynamicObject>> costCenterSourceDataMap = LogarithmHelper.getCostCenterSourceDataMap(enableCostCenters, logarithmParam);
		Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(16);
		costCenterSourceDataMap.forEach((ccs, obj) -> {
			// Keys without "@" are skipped. A key such as "X@1001" adds 1001 under "X", and a
			// non-numeric second part makes parseLong throw.
			String[] srcDataStr = ccs.split("@");
			if (srcDataStr.length < 2)
			{
				return;
			}
			String sourceType = srcDataStr[0];
			Long sourceData = Long.parseLong(srcDataStr[1]);
			// 按数据来源类型归集数据来源，键格式为 来源类型@来源数据
			costCentersourceTypeDataMap.computeIfAbsent(sourceType, p -> new HashSet<>(10)).add(sourceData);
		});
		// 获取汇集配置表
		List<DynamicObject> collconfigs = ImportServiceHelper.getCollConfigs(orgId, null, calcDimensionIds, targetEntity, appNum);
		// getCollConfigs gives null when no configuration is found: nothing matches then.
		if (collconfigs == null)
		{
			return result;
		}
		// The first config whose source bill number equals sourceEntity ends the search with true;
		// otherwise result stays false.
		for (DynamicObject collconfig : collconfigs)
		{
			String sourceNum = collconfig.getString("sourcebill.number");
			if (sourceEntity.equals(sourceNum))
			{
				return true;
			}
		}
		return result;
	}

}
