package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MfgfeeBillImportHelper {

	private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

	private static List<DynamicObject> buildGlBills(Long orgId, Set<Long> costAccountSet, List<Object> costCenterIdList,
			DynamicObjectCollection glCollect, Map<String, Object> paramMap) {
		List<DynamicObject> resultBillList = new ArrayList<>(10);
		// With no schemes given, this returns before any existing bill is deleted.
		if (CadEmptyUtils.isEmpty(glCollect)) {
			return resultBillList;
		}
		// 过程缓存
		Map<String, DynamicObjectCollection> cacheMap = new HashMap<>();
		// cacheMap and repeatSchSet are shared through paramMap with the later generation steps.
		paramMap.put("cacheMap", cacheMap);
		// 查询导入方案
		QFilter impIdQFilter = new QFilter("id", "in", toArrIds(glCollect));
		// Schemes are processed by level ascending, then the most recently audited first. The
		// generation loop below follows this order.
		DynamicObject[] mfgFeeImpSachs = BusinessDataServiceHelper.load("sca_mfgfeeimpsch",
				"id,billno,org,costaccount,manuorg,srcbizsys,accountbook,groupfield,srcfield,srcbill,"
						+ "accountview,accountviews,assgrp,assgrpcondition,entryentity.costcentertype,"
						+ "costcenter,expenseitemtype,expenseitem,amount,productgroup",
				impIdQFilter.toArray(), "level asc,auditdate desc");
		List<DynamicObject> dynamicObjects = Arrays.asList(mfgFeeImpSachs);
		Set<String> costCenterIdSet = new HashSet<>(16);
		if (costCenterIdList != null && !costCenterIdList.isEmpty()) {
			costCenterIdList.forEach(id -> {
				costCenterIdSet.add(id.toString());
			});
		}
		// 处理重复方案
		Set<String> repeatSchSet = new HashSet<>();
		paramMap.put("repeatSchSet",repeatSchSet);

		MfgFeeImportReport report = (MfgFeeImportReport) paramMap.get("report");
		// 获取已导入的单据
		report.logReportDetail(ResManager.loadKDString("获取已导入的源单。", "MfgfeeBillImportHelper_25", "macc-cad-common"));
		// mfgBillId,<凭证分录ID集合> 已存在的制造费用单ID和其凭证分录ID
		Map<Long, Set<Long>> existBillGlVoucherIds = new HashMap<>(16);
		// voucherEntryId,<mfgBillId,生成时间>
		Map<Long, Map<Long, Date>> existMfgBills = new HashMap<>(16);
		Set<Long> voucherEntryIds = getImportedSrcBillEntryIds(orgId, costAccountSet, paramMap, existBillGlVoucherIds,
				existMfgBills);
		// 校验时，不再进行重新生成的校验
		boolean isCheck = paramMap.get("operation") != null && "check".equals(paramMap.get("operation"));
		if (!isCheck) {

			// 源凭证 posttime 大于已存在单据生成时间的，或源凭证已被删除的，删除已生成的单据并重新生成
			QFilter idQFilter = new QFilter("entries.id", "in", voucherEntryIds);
			DataSet glVoucherIdsDs = QueryServiceHelper.queryDataSet("getGlVoucherIds", "gl_voucher",
					"entries.id entryid,posttime", idQFilter.toArray(), null);
			// 仍存在的凭证分录ID
			Set<Long> existVoucherEntryIds = new HashSet<>(16);
			Set<Long> deleteMfgBillIds = new HashSet<>(16);
			glVoucherIdsDs.forEach(s -> {
				long voucherEntryId = s.getLong("entryid");
				existVoucherEntryIds.add(voucherEntryId);
				Map<Long, Date> existBillDateMap = existMfgBills.get(voucherEntryId);
				if (s.get("posttime") != null && !CadEmptyUtils.isEmpty(existBillDateMap)) {
					// Only the first mapped bill and its generation time are compared; a voucher
					// posted after that bill was generated causes the bill to be deleted and
					// rebuilt.
					if (s.getDate("posttime").getTime() > existBillDateMap.values().iterator().next().getTime()) {
						// 当前的生成时间大于 已生成的源凭证分录的生成时间
						long mfgBillId = existBillDateMap.keySet().iterator().next();
						deleteMfgBillIds.add(mfgBillId);
						// Dropping all of the bill's voucher entry IDs from voucherEntryIds keeps
						// them out of the "not in" filter in getAllSrcBillByImpSch, so every entry
						// of a deleted bill is queried and imported again, not only the changed
						// one.
						if (!CadEmptyUtils.isEmpty(existBillGlVoucherIds.get(mfgBillId))) {
							// 移除重新生成的凭证分录ID（支持多次生成，先删除）
							voucherEntryIds.removeAll(existBillGlVoucherIds.get(mfgBillId));
						}
						logger.info("update voucherEntryId ==>{}", voucherEntryId);
					}
				}
			});

			logger.info("voucherEntryId update, deleteMfgBillIds size ==> {}", deleteMfgBillIds.size());
			// 已导入但凭证已不存在的分录
			Set<Long> deleteVoucherEntryIds = new HashSet<>(voucherEntryIds.size());
			deleteVoucherEntryIds.addAll(voucherEntryIds);
			deleteVoucherEntryIds.removeAll(existVoucherEntryIds);
			if (!CadEmptyUtils.isEmpty(deleteVoucherEntryIds)) {
				logger.info("delete voucherEntryIds size ==>{}", deleteVoucherEntryIds.size());
				deleteVoucherEntryIds.forEach(s -> {
					// 凭证已删除，对应的制造费用单也需删除
					Map<Long, Date> existBillDateMap = existMfgBills.get(s);
					if (!CadEmptyUtils.isEmpty(existBillDateMap)) {
						long mfgBillId = existBillDateMap.keySet().iterator().next();
						deleteMfgBillIds.add(mfgBillId);
						if (!CadEmptyUtils.isEmpty(existBillGlVoucherIds.get(mfgBillId))) {
							// 移除重新生成的凭证分录ID（支持多次生成，先删除）
							voucherEntryIds.removeAll(existBillGlVoucherIds.get(mfgBillId));
						}
					}
				});
			}
			if (!CadEmptyUtils.isEmpty(deleteMfgBillIds)) {
				logger.info("deleteMfgBillIds size ==>{}", deleteMfgBillIds.size());
				// Only the count is stored, for reporting; the IDs themselves are not kept.
				paramMap.put("deleteMfgBillIds", deleteMfgBillIds.size());
				MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
				// The deletion must happen before vouchers are queried. Otherwise the old bills
				// would exist alongside the regenerated ones.
				DeleteServiceHelper.delete(dt, deleteMfgBillIds.toArray());
			}
		}

		// 获取成本中心对应的源数据,在进行归集单生成的时候使用
		Map<String, List<DynamicObject>> costCenterSourceDataListMap = getCostCenterSourceDataMap(costCenterIdList);
		// The count reflects voucherEntryIds after the entries of deleted bills were removed.
		report.logCheckDesc(String.format(ResManager.loadKDString("获取到已存在的单据%s条。", "MfgfeeBillImportHelper_26",
				"macc-cad-common"), voucherEntryIds.size()));

		// 查询凭证，并按科目+期间对凭证数据分组
		report.logReportDetail(ResManager.loadKDString("查询凭证并按科目和期间对凭证数据分组。", "MfgfeeBillImportHelper_35", "macc-cad-common"));
		Map<Long, Long> vouIdToAccountMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> srcBillMap = getAllSrcBillByImpSch(mfgFeeImpSachs, paramMap, orgId,
                voucherEntryIds, vouIdToAccountMap);
		report.logCheckDesc(String.format(ResManager.loadKDString("共获得凭证分组数据%s组。", "MfgfeeBillImportHelper_36", "macc-cad-common"),
				srcBillMap.size()));
		logger.info("importMfgFeeBillBySys getAllSrcBillByImpSch size ==>{}", srcBillMap.keySet());
		// 获取科目核算维度
		Map<String, List<String>> flexFieldMap = getFlexFieldMap();
		logger.info("getFlexFieldMap result ==>{}", flexFieldMap);
		// 账簿核算体系,查询账簿核算体系类型：财务 管理
		Set<Long> booksTypeIds = new HashSet<>(10);
		Map<String, String> groupFieldSrcKeyMap = new HashMap<>(4);
		for (DynamicObject dynamicObject : dynamicObjects) {
			booksTypeIds.add(dynamicObject.getLong("accountbook.bookstype.id"));
			if (!CadEmptyUtils.isEmpty(dynamicObject.getString("groupfield"))
					&& !CadEmptyUtils.isEmpty(dynamicObject.getString("srcfield"))) {
				// A groupfield used by several schemes keeps the srcfield of the last scheme in
				// load order.
				groupFieldSrcKeyMap.put(dynamicObject.getString("groupfield"), dynamicObject.getString("srcfield"));
			}
		}
		if (!CadEmptyUtils.isEmpty(groupFieldSrcKeyMap)) {
			Map<String, List<String>> groupFlexFieldMap = getFlexFieldMap(
					groupFieldSrcKeyMap.keySet().toArray(new String[0]));
			flexFieldMap.putAll(groupFlexFieldMap);
			logger.info("groupFlexFieldMap result ==>{}", flexFieldMap);
		}
		if (!booksTypeIds.isEmpty()) {
			QFilter filter = new QFilter("id", "in", booksTypeIds);
			DynamicObjectCollection accountBookTypes = QueryServiceHelper.query("bd_accountbookstype",
					"id,accounttype",
					new QFilter[] { filter });
			for (DynamicObject accountBookType : accountBookTypes) {
				// The key has the form "accountBookType@<bookstype id>", for example
				// "accountBookType@12", and the value is that book type's accounttype.
				paramMap.put("accountBookType@" + accountBookType.getLong("id"), accountBookType.getString("accounttype"));
			}
		}
		// 根据导入方案生成单据
		List<DynamicObject> billList = new ArrayList<>();
		for (DynamicObject mfgFeeImpSch : dynamicObjects) {
			DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
			if (entreaties.size() == 0) {
				continue;
			}
			DynamicObject mfgFeeImpSchRow = entreaties.get(0);
			Long schCostCenterId = mfgFeeImpSchRow.getLong("costcenter.id");
			// 如果导入方案的成本中心不为空，并且导入方案中的成本中心不包含于当前制造费用归集单的成本中心，那么也需要跳过
			if (!CadEmptyUtils.isEmpty(schCostCenterId) && !costCenterIdSet.contains(schCostCenterId.toString())) {
				logger.info("符合的成本中心集合==>{},当前成本中心==>{}", costCenterIdSet, schCostCenterId);
				continue;
			}
			// 按导入方案匹配凭证
			report.logReportDetail(String.format(ResManager.loadKDString("导入方案“%s”开始匹配凭证。", "MfgfeeBillImportHelper_37",
					"macc-cad-common"), mfgFeeImpSch.getString("billno")));
			Map<String, List<DynamicObject>> voucherMap = getVoucher(mfgFeeImpSch, paramMap, srcBillMap);
			// 匹配出当前导入方案的凭证分组数据
			if (CadEmptyUtils.isEmpty(voucherMap)) {
				report.logCheckDesc(String.format(ResManager.loadKDString("导入方案“%s”未匹配到符合条件的凭证。",
						"MfgfeeBillImportHelper_38", "macc-cad-common"), mfgFeeImpSch.getString("billno")));
				logger.info("当前单据未匹配到符合条件的凭证==>{}", srcBillMap);
				continue;
			}
			report.logCheckDesc(String.format(ResManager.loadKDString("导入方案“%1$s”匹配凭证完成，分组数据%2$s条。",
					"MfgfeeBillImportHelper_59", "macc-cad-common"), mfgFeeImpSch.getString("billno"),
					voucherMap == null ? 0 : voucherMap.size()));

			// 开始生成
			report.logReportDetail(String.format(ResManager.loadKDString("导入方案“%s”生成归集单",
					"MfgfeeBillImportHelper_40", "macc-cad-common"), mfgFeeImpSch.getString("billno")));
			if (!CadEmptyUtils.isEmpty(voucherMap)) {
				toMfgFeeBill(mfgFeeImpSch, billList, voucherMap, paramMap, flexFieldMap, costCenterSourceDataListMap);
			}
			report.logCheckDesc(String.format(ResManager.loadKDString("导入方案“%1$s”生成归集单%2$s条。",
					"MfgfeeBillImportHelper_60", "macc-cad-common"), mfgFeeImpSch.getString("billno"), billList.size()));

		}

		// 对归集单进行合并
		report.logReportDetail(ResManager.loadKDString("开始合单", "MfgfeeBillImportHelper_42", "macc-cad-common"));
		Map<String, DynamicObject> groupBillMap = new HashMap<>(16);
		Map<String, Integer> billCurrCountMap = new HashMap<>(16);
		// One builder is shared across all generateGroupBill calls and is reused for each grouping
		// key.
		StringBuilder groupKey = new StringBuilder();
		Map<String, Set<String>> srcSysCombMap = new HashMap<>(16);
		for (DynamicObject bill : billList) {
			long costCenterId = bill.getLong("costcenter");
			// Only bills for the requested cost centers are merged. With a null or empty
			// costCenterIdList the set is empty, so every bill is dropped here.
			if (!costCenterIdSet.contains(Long.toString(costCenterId))) {
				logger.info("成本中心不满足要求,自动跳过==>{}", costCenterId);
				continue;
			}
			generateGroupBill(groupBillMap, bill, groupKey, billCurrCountMap, srcSysCombMap, vouIdToAccountMap,
					groupFieldSrcKeyMap);
		}
		// This runs after merging, so each merged bill gets exactly one source-system row. If no
		// deployed gl app is found, no rows are added.
		fillMulSrcSys(groupBillMap, srcSysCombMap);
		Map<String, DynamicObject> resultMap = groupBillMapFilterAmount(groupBillMap);
		if (!resultMap.isEmpty()) {
			resultBillList.addAll(resultMap.values());
		}
		report.logCheckDesc(String.format(ResManager.loadKDString("合单完成，合单后单据%s条。", "MfgfeeBillImportHelper_43",
				"macc-cad-common"), resultBillList.size()));
		return resultBillList;
	}

	private static Map<String, List<DynamicObject>> getCostCenterSourceDataMap(List<Object> costCenterIds) {
		Map<String, List<DynamicObject>> costCenterSourceDataListMap = new HashMap<>(16);
		QFilter ccFilter = new QFilter("costcenter", "in", costCenterIds);
		DynamicObject[] centerSourceMap = BusinessDataServiceHelper.load("bos_costcentersourcemap",
				"id,costcenter,effectdate,expdate,entryentity.sourcetype,entryentity.sourcedata", ccFilter.toArray());
		if (CadEmptyUtils.isEmpty(centerSourceMap)) {
			return costCenterSourceDataListMap;
		}
		for (DynamicObject sourceMap : centerSourceMap) {
			DynamicObjectCollection entryEntity = sourceMap.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
                // The key has the form sourcetype@sourcedata id. A cost center source map is added
                // once per matching entry row, and several maps can share a key.
                String mapKey = entry.getString("sourcetype") + "@" + entry.getLong("sourcedata.id");
				costCenterSourceDataListMap.computeIfAbsent(mapKey, s -> new ArrayList<>()).add(sourceMap);
			}
		}
		return costCenterSourceDataListMap;
	}

	/**
	 * 过滤单据金额为0的归集单
	 *
	 * @param groupBillMap
	 *            合单后的 Map
	 * @return 返回过滤后的单据
	 */
	private static Map<String, DynamicObject> groupBillMapFilterAmount(Map<String, DynamicObject> groupBillMap) {
		Map<String, DynamicObject> resultMap = new HashMap<>();
		for (Map.Entry<String, DynamicObject> entry : groupBillMap.entrySet()) {
			DynamicObject dynamicObject = entry.getValue();
			BigDecimal amount = dynamicObject.getBigDecimal("totalamount");
			// compareTo is used instead of equals so that scale is ignored; for example 0.00
			// counts as zero. Bills whose merged debits and credits cancel out are dropped.
			if (amount.compareTo(BigDecimal.ZERO) != 0) {
				resultMap.put(entry.getKey(), dynamicObject);
			} else {
				logger.info("当前归集单金额合并后为0,自动跳过");
			}
		}
		return resultMap;
	}

	private static void fillMulSrcSys(Map<String, DynamicObject> groupBillMap, Map<String, Set<String>> srcSysCombMap) {
		QFilter filter = new QFilter("number", "=", "gl");
		filter.and("deploystatus", "=", "2");
		// 查询已部署的名为gl的业务应用，存在时作为归集单的来源系统
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", filter.toArray());
		if (dynamicObject != null) {
			String sourceSysId = dynamicObject.getString("id");
			for (DynamicObject bill : groupBillMap.values()) {
				DynamicObjectCollection mulSrcSys = bill.getDynamicObjectCollection("mulsrcsys");
				DynamicObject srcSys = mulSrcSys.addNew();
				srcSys.set("fbasedataid", sourceSysId);
			}
		}

	}

	/**
	 * 按导入方案查询已过账的凭证并分组
	 *
	 * @param mfgFeeImpSchs
	 *            凭证导入方案
	 * @param paramMap
	 *            过程缓存
	 * @param orgId
	 *            制造组织ID
	 * @param voucherEntryIds
	 *            已生成的 voucher 分录 ID
	 * @param vouIdToAccountMap
	 *            凭证分录ID与科目ID的对应关系
	 * @return 返回凭证分组数据<科目ID@期间@会计核算体系@核算组织ID,凭证数据>
	 */
	private static Map<String, List<DynamicObject>> getAllSrcBillByImpSch(DynamicObject[] mfgFeeImpSchs,
			Map<String, Object> paramMap, Long orgId, Set<Long> voucherEntryIds,
			Map<Long, Long> vouIdToAccountMap) {
		Set<Long> accountViewIds = new HashSet<>(16);
		Set<Long> origAccountViewIds = new HashSet<>(16);
		Set<Long> periodIds = new HashSet<>(16);
		Set<Long> accountBookOrg = new HashSet<>(5);
		for (DynamicObject mfgFeeImpSch : mfgFeeImpSchs) {
			DynamicObjectCollection collection = mfgFeeImpSch.getDynamicObjectCollection("accountviews");
			for (DynamicObject dynamicObject : collection) {
				origAccountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
			}
			// The current period is read from paramMap under the cost account id as a string, for
			// example "100" for cost account 100.
			Long currPeriod = (Long) paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));
			Set<Long> transAccountViewIds = tranAccountViewIds(origAccountViewIds, currPeriod);
			accountViewIds.addAll(transAccountViewIds);
			periodIds.add(currPeriod);
			accountBookOrg.add(mfgFeeImpSch.getDynamicObject("accountbook").getLong("org.id"));
		}
		QFilter orgQF = new QFilter("org", "in", accountBookOrg);

		// Only leaf accounts are used to filter voucher entries, so parent accounts chosen in a
		// scheme are expanded to their leaves first.
		Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountViewIds);
		logger.info("原科目==>{},查询到的叶子节点科目==>{}", accountViewIds, leafAccountViewIds);
		QFilter accountViewQF = new QFilter("entries.account", "in", leafAccountViewIds);
		// Only posted vouchers are imported.
		QFilter billStatusQF = new QFilter("ispost", "=", Boolean.TRUE);
		QFilter currPeriodQF = new QFilter("period.id", "in", periodIds);
		logger.info("getAllSrcBillByImpSch periodIds==>{}", JSON.toJSONString(periodIds));
		QFilter idNotQF = null;
        if (!CadEmptyUtils.isEmpty(voucherEntryIds)) {
            if (paramMap.get("operation") == null || !"check".equals(paramMap.get("operation"))) {
                idNotQF = new QFilter("entries.id", "not in", voucherEntryIds);
            }
        }
		// 排除业务系统生成类型的凭证
		Set<String> numbers = new HashSet<>();
		numbers.add("sca");
		numbers.add("cad");
		QFilter sourceSysQF = new QFilter("sourcesys.number", "not in", numbers);
		String fields = "id,org.id as org,sourcesys,bookeddate,booktype.accounttype as accountType,"
				+ "sourcesys.number AS srcSysNum,period.id AS periodId,vouchertype,billno AS srcbillnum,"
                + "entries.id AS voucherentry,entries.account.id AS accountId,entries.assgrp.id AS assgrpId,entries.assgrp.value AS assgrpValue,"
				+ "entries.account.dc AS dc,entries.debitlocal AS debitlocal,entries.creditlocal AS creditlocal";
		QFilter[] qf = new QFilter[] { orgQF, accountViewQF, billStatusQF, currPeriodQF, idNotQF, sourceSysQF };
		DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", fields, qf);
		logger.info("获取到的未解析的凭证条数 : " + vouchers.size());
		Map<String, List<DynamicObject>> srcBillMap = new HashMap<>(16);
		// With no matching vouchers this returns an empty map, and every scheme then reports that
		// no voucher was matched.
		if (vouchers.isEmpty()) {
			return srcBillMap;
		}
		// <科目ID@期间@会计核算体系@核算组织ID,凭证数据>
		StringBuilder srcBillKeySb = new StringBuilder();
		for (DynamicObject srcBill : vouchers) {
			// The builder is reused per voucher row, so it must be cleared before each key is
			// built.
			srcBillKeySb.setLength(0);
			// Example key: account 1001, period 5, accounttype "1", org 100 gives "1001@5@1@100".
			long accountId = srcBill.getLong("accountId");
			srcBillKeySb.append(accountId).append('@')
					.append(srcBill.getString("periodId")).append('@')
					.append(srcBill.getString("accountType")).append('@')
					.append(srcBill.getString("org"));
			srcBillMap.computeIfAbsent(srcBillKeySb.toString(), s -> new ArrayList<>()).add(srcBill);
            // Each query row is one voucher entry, so this maps an entry ID to its account for the
            // grouping done by generateGroupBill.
            vouIdToAccountMap.put(srcBill.getLong("voucherentry"), accountId);
		}
		return srcBillMap;
    }

}
