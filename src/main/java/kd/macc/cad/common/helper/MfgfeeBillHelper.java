/*
 * Turns approved general-ledger voucher entries into manufacturing-overhead collection bills
 * according to import schemes, then saves, submits and audits them. The public entry point checks
 * that the organisation has cost centers set to system import and caches each cost account's
 * current period in a shared parameter map. It then calls the second overload, which queries the
 * matching vouchers once for all schemes and filters them per scheme. It builds one bill per
 * voucher entry, merges bills by a group key for "sca", and numbers, saves, submits and audits the
 * result. The map is shared state throughout: it holds periods keyed by cost account id,
 * currencies, period end dates, the app number, a timestamp, a dedupe set and a cost-center
 * allocation cache, so current periods must be in it before the second overload runs.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class MfgfeeBillHelper {

	private static final Log logger = LogFactory.getLog(MfgfeeBillHelper.class);

	private static final String Field_AutoExecSchemeDto = "autoExecSchemeDTO";

	/**
	 * Length limit, in characters, of a merged bill's '@'-joined voucher entry id string; once a
	 * stored merged bill's string is longer than this, later bills with the same group key start a
	 * new bill under the next sequence number.
	 */
	private static final int idCapacity = 1900;

	// (成本参数) 制造费用归集引入分录
	public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountSet, String appNum,
			AutoExecSchemeDTO autoExecSchemeDTO) {

		// 没有按系统引入的成本中心时，返回错误
		QFilter orgQF = new QFilter("accountorg", "=", orgId);

		// Restricts cost centers to those whose "mfgfeebilltype" system parameter is the
		// system-import type for this organisation and app.
		QFilter sysParamCostCenterQF = SysParamHelper.getSysParamCostCenterQF(orgId, "mfgfeebilltype",
				SysParamEnum.COMPTYPE_SYS.getValue(), "id", appNum);

		DynamicObjectCollection costCenterDyc = QueryServiceHelper.query("bos_costcenter", "id",
				new QFilter[] { orgQF, sysParamCostCenterQF });

		// No cost center uses system import, so a failure notification is returned and nothing is
		// queried or saved.
		if (CadEmptyUtils.isEmpty(costCenterDyc)) { // 为手工

			ExecuteResult result = new ExecuteResult();
			result.setFalseNotification(ResManager.loadKDString(
					"“成本参数”中制造费用归集新增方式为手工录入。 ",
					"MfgfeeBillHelper_0", "macc-cad-common", new Object[0]));

			return result;
		}

		// 缓存成本账簿的当前期间
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put("autoExecSchemeDTO", autoExecSchemeDTO);
		QFilter sysOrgQF = new QFilter("org", "=", orgId);
		QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountSet);
		
		// Each row pairs a cost account with its current period; the period is stored under the
		// cost account id string, which later steps read back with String.valueOf(costaccount id).
		// A cost account with no row has no key and yields a null period.
		DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity",
				"id, entry.costaccount AS costaccount, entry.currentperiod AS currentperiod",
				new QFilter[] { sysOrgQF, costAccountQF });
		
		if(!CadEmptyUtils.isEmpty(res)) {
			for(DynamicObject costAccount : res) {
				paramMap.put(costAccount.getString("costaccount"), costAccount.get("currentperiod"));
			}
		}

		List<Object> costCenterList = new ArrayList<>();
		// The "0" entry lets bills whose cost center id reads as 0 pass the cost-center membership
		// checks in the second overload.
		costCenterList.add("0");
		costCenterList.addAll(SysParamHelper.getSysParamCostCenter(orgId.toString(), "mfgfeebilltype",
				SysParamEnum.COMPTYPE_SYS.getValue(), appNum));
		// The app number selects both the import schemes and the target bill entity.
		paramMap.put("appnum", appNum);
		return importMfgFeeBillBySys(orgId, costAccountSet, costCenterList, paramMap);
	}

	// 按引入方案将符合条件的凭证转换为制造费用归集单，保存后提交并审核
	public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountSet,
			List<Object> costCenterIdList, Map<String, Object> paramMap) {

		ExecuteResult result = new ExecuteResult();

		// Only schemes with billstatus "C" for this organisation, these cost accounts and this app
		// are used; if there are none, the method returns before any voucher query.
		DynamicObjectCollection idCollec = getImpSchIdCollec(orgId, costAccountSet, paramMap);
		if (CadEmptyUtils.isEmpty(idCollec)) {
			result.setFalseNotification(ResManager.loadKDString(
					"没有符合条件的引入方案。 ",
					"MfgfeeBillHelper_1", "macc-cad-common", new Object[0]));
			return result;
		}
		// One timestamp shared by every bill's create and modify time in this run.
		paramMap.put("currDate", new Date());

		addCurrency(paramMap, costAccountSet); // 获取币别和期间
		// Must run after current period ids are in paramMap, because it reads them by cost account
		// id to fetch period end dates.
		addCurrentPeriodLastDate(paramMap, costAccountSet);

		Map<String, DynamicObjectCollection> cacheMap = new HashMap<>();
		paramMap.put("cacheMap", cacheMap);

		Object[] ids = toArrIds(idCollec);
		MainEntityType mainEntityType = EntityMetadataCache
				.getDataEntityType("sca_mfgfeeimpsch");
		DynamicObject[] mfgFeeImpSchs = BusinessDataServiceHelper.load(ids, mainEntityType);
		Set<String> costCenterIdSet = new HashSet<>(16);
		if (costCenterIdList != null && !costCenterIdList.isEmpty()) {
			// Ids are compared as strings so list entries of any type match
			// costCenterId.toString().
			costCenterIdList.forEach(id -> costCenterIdSet.add(id.toString()));
		}
		Set<String> repeatSchSet = new HashSet<>();
		// One set for the whole run, so a given cost account and voucher entry pair produces at
		// most one bill across all schemes.
		paramMap.put("repeatSchSet", repeatSchSet);
		// 已引入过的制造费用归集单对应的凭证分录id的集合
		Set<Long> voucherEntryIds = getImportedSrcBillEntryIds(orgId, costAccountSet, (String) paramMap.get("appnum"));

		// Vouchers for all schemes come from a single query, grouped by "accountId@periodId" for
		// lookup per scheme.
		Map<String, List<DynamicObject>> srcBillMap = getAllSrcBillByImpSch(mfgFeeImpSchs, paramMap, orgId,
				voucherEntryIds);
		Map<String, String> flexFieldMap = getFlexFieldMap();

		List<DynamicObject> billList = new ArrayList<>();
		for (DynamicObject mfgFeeImpSch : mfgFeeImpSchs) {
			DynamicObjectCollection entryentity = mfgFeeImpSch
					.getDynamicObjectCollection("entryentity");
			// Only the first entry row of a scheme is read for its settings.
			DynamicObject mfgFeeImpSchRow = entryentity.get(0);

			Long schCostCenterId = mfgFeeImpSchRow.getLong("costcenter.id");

			// A scheme without a fixed cost center still runs, because its cost center may come
			// from voucher dimensions; the resulting bills are filtered by their own cost center
			// afterwards.
			if (CadEmptyUtils.isEmpty(schCostCenterId) || costCenterIdSet.contains(schCostCenterId.toString())) {
				Map<String, List<DynamicObject>> voucherMap = getVoucher(mfgFeeImpSch, paramMap, srcBillMap);
				if (!CadEmptyUtils.isEmpty(voucherMap)) {

					toMfgFeeBill(mfgFeeImpSch, billList, voucherMap, paramMap, flexFieldMap);
				}
			}
		}

		List<DynamicObject> saveBillList = new ArrayList<>(10);


		// For "sca" bills sharing a group key are merged; for any other app each bill is saved as
		// built.
		if ("sca".equals((String) paramMap.get("appnum"))) {

			// 按分组字段合并单据
			Map<String, DynamicObject> groupBillMap = new HashMap<>(16);
			Map<String, Integer> billCurrCountMap = new HashMap<>(16);
			// Reused builder that getBillGroupKey resets on every call.
			StringBuilder groupKey = new StringBuilder();


			// 合并后的单据记录全部来源系统
			Map<String, Set<String>> srcSysCombMap = new HashMap<>(16);
			for (DynamicObject bill : billList) {

				Long costCenterId = bill.getLong("costcenter");
				// Bills whose fixed or matched cost center is not an allowed system-import cost
				// center are dropped here.
				if (!costCenterIdSet.contains(costCenterId.toString())) {
					continue;
				}

				generateGroupBill(groupBillMap, bill, groupKey, billCurrCountMap, srcSysCombMap, paramMap);
			}

			// Runs after all merging, so each merged bill gets one source-system row per distinct
			// source system.
			fillMulSrcSys(groupBillMap, srcSysCombMap);

			if (!groupBillMap.isEmpty()) {
				for (DynamicObject bill : groupBillMap.values()) {

					saveBillList.add(bill);
				}
			}
		} else {
			for (DynamicObject bill : billList) {
				Long costCenterId = bill.getLong("costcenter");
				if (costCenterIdSet.contains(costCenterId.toString())) {
					saveBillList.add(bill);
				}
			}
		}

		if (CadEmptyUtils.isEmpty(saveBillList)) {
			// The four checklist items are each placed on a new line by the "\n" arguments.
			result.setFalseNotification(String.format(ResManager.loadKDString(
					"没有符合条件的引入数据。请检查："
							+ "%1$s 1、来源单据已经全部引入；" + "%2$s 2、成本中心对应关系维护的正确性；"
							+ "%3$s 3、数据规则方案配置的正确性；"
							+ "%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。",
					"MfgfeeBillHelper_6", "macc-cad-common", new Object[0]),
					"\n", "\n", "\n", "\n"));

			return result;
		}

		String mfgFeeEntity = getMfgFeeEntity((String) paramMap.get("appnum"));
		// Bills are new objects, so numbers are injected by code rule before the save.
		CodeRuleServiceHelper.injectNumbers(mfgFeeEntity, saveBillList);
		SaveServiceHelper.save(saveBillList.toArray(new DynamicObject[0]));

		// The count covers saved bills; submit and audit failures are reported separately through
		// the tips.
		result.setSuccessQty(saveBillList.size());
		result.setSuccessNotificatio(
				String.format(ResManager.loadKDString(
						"成功导入%s条数据。",
						"MfgfeeBillHelper_7", "macc-cad-common", new Object[0]),
						saveBillList.size()));

		// 提交并审核，未成功的提示错误信息
		submitAndAuditBill(saveBillList, result, mfgFeeEntity);
		
		return result;
	}

	/**
	 * Submits every saved bill and audits only those whose submit succeeded, collecting validation
	 * messages into the result. It then reloads the submitted bills and saves them again with the
	 * modifier and modify time cleared.
	 */
	private static void submitAndAuditBill(List<DynamicObject> billList, ExecuteResult result, String mfgFeeEntity) {

		List<Object> billIds = new ArrayList<>(16);
		for (DynamicObject bill : billList) {
			billIds.add(bill.getPkValue());
		}

		OperationResult submitRes = OperationServiceHelper.executeOperate("submit", mfgFeeEntity,
				billIds.toArray(new Object[0]), OperateOption.create());

		if (!submitRes.isSuccess()) {
			String submitTip = generateValidateErrMessage(submitRes);
			result.setSubmitTip(submitTip);
		} 

		List<Object> submitSuccessPkIds = submitRes.getSuccessPkIds();
		// If nothing was submitted, the audit and the modifier reset are both skipped.
		if(submitSuccessPkIds == null || submitSuccessPkIds.isEmpty()) {
			return;
		}

		OperationResult auditRes = OperationServiceHelper.executeOperate("audit", mfgFeeEntity,
				submitSuccessPkIds.toArray(new Object[0]), OperateOption.create());

		if (!auditRes.isSuccess()) {
			String aduitTip = generateValidateErrMessage(auditRes);
			result.setAduitTip(aduitTip);
		} 
		

		// 清空修改人和修改时间
		DynamicObject[] mfgfeebills = BusinessDataServiceHelper.load(submitSuccessPkIds.toArray(new Object[0]), EntityMetadataCache.getDataEntityType(mfgFeeEntity));
		for(DynamicObject mfgfeebill : mfgfeebills) {
			mfgfeebill.set("modifier", 0L);
			mfgfeebill.set("modifytime", null);
		}
		SaveServiceHelper.save(mfgfeebills);

	}

	/**
	 * Joins every message of every validation error, each followed by CRLF; with no errors the
	 * result is an empty string.
	 */
	private static String generateValidateErrMessage(OperationResult res) {
		List<ValidateResult> validateErrors = res.getValidateResult().getValidateErrors();

		StringBuilder tip = new StringBuilder();
		for (ValidateResult validateRes : validateErrors) {

			List<OperateErrorInfo> allErrorInfo = validateRes.getAllErrorInfo();

			for (OperateErrorInfo errorInfo : allErrorInfo) {

				String message = errorInfo.getMessage();
				tip.append(message).append("\r\n");

			}
		}
		return tip.toString();
	}

	/**
	 * Keys in both maps are the same "groupKey@count" strings built in generateGroupBill, so each
	 * merged bill receives one mulsrcsys row per source system id recorded for it.
	 */
	private static void fillMulSrcSys(Map<String, DynamicObject> groupBillMap,
			Map<String, Set<String>> srcSysCombMap) {
		for(Map.Entry<String, DynamicObject>  groupBill : groupBillMap.entrySet()) {

			String key = groupBill.getKey();

			DynamicObject bill = groupBill.getValue();

			Set<String> srcSysComb = srcSysCombMap.get(key);
			if(srcSysComb == null || srcSysComb.isEmpty()) {
				continue;
			}

			DynamicObjectCollection mulSrcSys = bill.getDynamicObjectCollection("mulsrcsys");

			for(String srcSysId : srcSysComb) {

				DynamicObject srcSys = mulSrcSys.addNew();
				srcSys.set("fbasedataid", srcSysId);

			}
		}
	}

	/**
	 * Collects the account views, current periods and business-date field names of all schemes,
	 * then queries voucher entries once and groups them by "accountId@periodId".
	 */
	private static Map<String, List<DynamicObject>> getAllSrcBillByImpSch(DynamicObject[] mfgFeeImpSchs,
			Map<String, Object> paramMap, Long orgId, Set<Long> voucherEntryIds) {

		Set<Long> accountViewIds = new HashSet<>(16);
		Set<Long> periodIds = new HashSet<>(16);
		Set<String> bizDateFields = new HashSet<>(16);

		// Starts true and turns false as soon as any scheme is not from GL.
		boolean allIsFromGl = true;

		for (DynamicObject mfgFeeImpSch : mfgFeeImpSchs) {

			if (!mfgFeeImpSch.getBoolean("isfromgl")) {
				allIsFromGl = false;
			}

			Long accountViewId = mfgFeeImpSch.getLong("accountview.id"); // 会计科目视图
			accountViewIds.add(accountViewId);
			Long currPeriod = (Long) paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));
			periodIds.add(currPeriod);
			DynamicObjectCollection entryentity = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
			String bizdate = entryentity.get(0).getString("bizdate");
			bizDateFields.add(bizdate);
		}

		QFilter orgQF = new QFilter("org", "=", orgId);
		QFilter accountViewQF = new QFilter("entries.account", "in", accountViewIds);
		QFilter billStatusQF = new QFilter("billstatus", "=", "C");
		QFilter currPeriodQF = new QFilter("period.id", "in", periodIds);

		// Stays null when no entry has been imported yet, so no exclusion is applied.
		QFilter idNotQF = null;
		if (!CadEmptyUtils.isEmpty(voucherEntryIds)) {

			idNotQF = new QFilter("entries.id", "not in", voucherEntryIds);
		}

		QFilter sourceSysQF = null;
		// If every scheme is from GL, only "gl" vouchers are fetched; otherwise everything except
		// "sca" is fetched, and getVoucher drops non-GL rows per scheme.
		if (allIsFromGl) {
			sourceSysQF = new QFilter("sourcesys.number", "=", "gl");
		} else {
			sourceSysQF = new QFilter("sourcesys.number", "!=", "sca");
		}
		StringBuilder bizDateFieldStr = new StringBuilder();

		bizDateFields.forEach(bizDateField -> {
			bizDateFieldStr.append(bizDateField).append(',');
		});
		String bizDateFieldSql = bizDateFieldStr.toString();
		// Each business-date field name ends with a comma, so the list stays valid, e.g. names a
		// and b give "id,a,b,sourcesys,..."; the fields are selected so setEntityValue can read
		// the date by that name. Each row is one voucher entry, so a voucher with several matching
		// entries gives several rows that share the same id.
		String fields = "id," + bizDateFieldSql + "sourcesys,sourcesys.number AS srcSysNum"
				+ ",period.id AS periodId,vouchertype,billno AS srcbillnum"
				+ ",entries.id AS voucherentry,entries.account.id AS accountId,entries.assgrp.id AS assgrpId,entries.assgrp.value AS assgrpValue"
				+ ",entries.account.dc AS dc,entries.debitlocal AS debitlocal,entries.creditlocal AS creditlocal";

		QFilter[] qf = new QFilter[] { orgQF, accountViewQF, billStatusQF, currPeriodQF, idNotQF, sourceSysQF };

		DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", fields,
				qf);

		logger.error("获取到的未解析的凭证条数 : " + vouchers.size());

		Map<String, List<DynamicObject>> srcBillMap = new HashMap<>(16);
		if (vouchers.isEmpty()) {
			return srcBillMap;
		}

		StringBuilder srcBillKeySb = new StringBuilder();


		// key：科目id@期间id
		for (DynamicObject srcBill : vouchers) {
			srcBillKeySb.setLength(0);
			// The key matches the lookup in getVoucher, e.g. account 101 and period 202 give
			// "101@202".
			srcBillKeySb.append(srcBill.getLong("accountId")).append('@').append(srcBill.getString("periodId"));
			srcBillMap.computeIfAbsent(srcBillKeySb.toString(), s -> new ArrayList<>()).add(srcBill);
		}

		return srcBillMap;
	}

	/**
	 * Reads the voucherentry field of existing bills, which holds several ids joined by "@" after
	 * merging; e.g. "11@12" adds 11 and 12, and empty values are skipped.
	 */
	private static Set<Long> getImportedSrcBillEntryIds(Long orgId, Set<Long> costAccountSet, String appNum) {
		Set<Long> voucherEntryIds = new HashSet<>(16);

		QFilter qf = new QFilter("org", "=", orgId);
		qf.and("costaccount", "in", costAccountSet);

		String fields = "mfgfeebillentry.voucherentry AS voucherentry";

		DynamicObjectCollection res = QueryServiceHelper.query(getMfgFeeEntity(appNum), fields, new QFilter[] { qf });

		if (CadEmptyUtils.isEmpty(res)) {
			return voucherEntryIds;
		}

		for (DynamicObject entry : res) {
			String srcBillEntryIds = entry.getString("voucherentry");
			if (StringUtils.isEmpty(srcBillEntryIds)) { // 没有来源凭证分录的跳过
				continue;
			}
			String[] srcBillEntryIdArr = srcBillEntryIds.split("@");

			for (String srcBillEntryId : srcBillEntryIdArr) {
				voucherEntryIds.add(Long.parseLong(srcBillEntryId));
			}
		}
		return voucherEntryIds;
	}

	/**
	 * Merges a bill into the stored bill under "groupKey@count", where count starts at 1. The
	 * first bill under a key is stored as is. Each later one appends its scheme ids, source ids,
	 * numbers and entry id to the stored bill, adds its total, and replaces the business date with
	 * the period end date when the dates differ.
	 */
	private static void generateGroupBill(Map<String, DynamicObject> groupBillMap, DynamicObject bill,
			StringBuilder groupKey, Map<String, Integer> billCurrCountMap, Map<String, Set<String>> srcSysCombMap,
			Map<String, Object> paramMap) {

		String commonBillKey = getBillGroupKey(bill, groupKey); // 单据分组key

		if (!billCurrCountMap.containsKey(commonBillKey)) {
			billCurrCountMap.put(commonBillKey, 1);
		}

		String currBillKey = commonBillKey + "@" + billCurrCountMap.get(commonBillKey);

		String srcSys = bill.getString("srcsys");
		srcSysCombMap.computeIfAbsent(currBillKey, s -> new HashSet<>()).add(srcSys);

		if (!groupBillMap.containsKey(currBillKey)) {
			groupBillMap.put(currBillKey, bill);

		} else {
			DynamicObject needSavedBill = groupBillMap.get(currBillKey);

			DynamicObjectCollection entryEntity = needSavedBill
					.getDynamicObjectCollection("mfgfeebillentry");

			String srcBillEntryIds = entryEntity.get(0).getString("voucherentry");

			// 分录id超长时，后续单据生成到新的一张单据
			if (srcBillEntryIds.length() > idCapacity) {

				int currBillCount = billCurrCountMap.get(commonBillKey);
				billCurrCountMap.put(commonBillKey, currBillCount + 1);

			}

			String impSchIds = needSavedBill.getString("impschid");
			String srcBillIds = needSavedBill.getString("srcbillid");

			String srcBillNums = needSavedBill.getString("srcbillnum");
			Date srcBillBizDate = needSavedBill.getDate("bizdate");
			String srcBillBizDateStr = DateUtils.formatDate(srcBillBizDate, null);

			String currImpSchIds = bill.getString("impschid");
			String currSrcBillIds = bill.getString("srcbillid");
			String currSrcBillNums = bill.getString("srcbillnum");

			Date currSrcBillBizDate = bill.getDate("bizdate");
			String currSrcBillBizDateStr = DateUtils.formatDate(currSrcBillBizDate, null);

			// The id is appended with '@' only when it is not already found in the stored string.
			if (impSchIds.indexOf(currImpSchIds) < 0) {
				// 相同的引入方案id不重复
				impSchIds = impSchIds + "@" + currImpSchIds;
				needSavedBill.set("impschid", impSchIds);

			}

			if (srcBillIds.indexOf(currSrcBillIds) < 0) {
				// 相同的来源单据id不重复
				srcBillIds = srcBillIds + "@" + currSrcBillIds;
				needSavedBill.set("srcbillid", srcBillIds);
			}
			if (srcBillNums.indexOf(currSrcBillNums) < 0) {
				// 相同的来源单据编号不重复
				srcBillNums = srcBillNums + "," + currSrcBillNums;
				needSavedBill.set("srcbillnum", srcBillNums);
			}

			// 相同的分录id不重复
			DynamicObjectCollection currEntryEntity = bill
					.getDynamicObjectCollection("mfgfeebillentry");

			String currSrcBillEntryIds = currEntryEntity.get(0).getString("voucherentry");
			// Wrapping both sides in '@' matches whole ids only, e.g. "12" is not found in
			// "@112@", so 12 is appended.
			if (("@" + srcBillEntryIds + "@").indexOf("@" + currSrcBillEntryIds + "@") < 0) {

				srcBillEntryIds = srcBillEntryIds + "@" + currSrcBillEntryIds;

				entryEntity.get(0).set("voucherentry", srcBillEntryIds);
			}

			// 累加总金额
			BigDecimal totalAmout = needSavedBill.getBigDecimal("totalamount");
			BigDecimal currTotalAmout = bill.getBigDecimal("totalamount");

			needSavedBill.set("totalamount", totalAmout.add(currTotalAmout));

			// The dates are compared through their DateUtils.formatDate strings; the period end
			// date comes from the "period@id" entry cached by addCurrentPeriodLastDate.
			if (!srcBillBizDateStr.equals(currSrcBillBizDateStr)) {
				// 来源单据日期不同时，业务日期取当前期间的结束日期
				Date currPeriodEndDate = (Date) paramMap
						.get(getPeriodKey(needSavedBill.getLong("period")));
				needSavedBill.set("bizdate", currPeriodEndDate);
			}
		}
	}

	private static String getBillGroupKey(DynamicObject bill, StringBuilder groupKey) {

		groupKey.setLength(0);

		char split = '@';

		Long orgId = bill.getLong("org.id");
		Long costAccountId = bill.getLong("costaccount.id");
		String period = bill.getString("period");

		String allocMold = bill.getString("allocmold");
		Long costCenterId = bill.getLong("costcenter");


		Long expenseItemId = bill.getLong("expenseitem");

		groupKey.append(orgId).append(split).append(orgId).append(split).append(costAccountId).append(split)
				.append(period).append(split).append(allocMold).append(split).append(costCenterId).append(split)
				.append(expenseItemId);

		DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("mfgfeebillentry");
		if (entryentity == null || entryentity.isEmpty()) {
			return groupKey.toString();
		}

		DynamicObject row = entryentity.get(0);

		Long elementId = row.getLong("element.id");

		Long subElementId = row.getLong("subelement.id");

		groupKey.append(split).append(elementId).append(split).append(subElementId);

		return groupKey.toString();
	}


	private static Object[] toArrIds(DynamicObjectCollection idCollec) {

		int size = idCollec.size();

		Object[] ids = new Object[size];

		for (int i = 0; i < ids.length; i++) {
			ids[i] = idCollec.get(i).get("id");
		}
		return ids;
	}

	/**
	 * The manuorg filter is added only when paramMap carries a non-empty "manuorg".
	 */
	private static DynamicObjectCollection getImpSchIdCollec(Long orgId, Set<Long> costAccountSet,
			Map<String, Object> paramMap) {
		QFilter orgQF = new QFilter("org", "=", orgId);
		QFilter costAccountQF = new QFilter("costaccount", "in", costAccountSet);
		QFilter billStatusQF = new QFilter("billstatus", "=", "C");
		QFilter appNumQF = new QFilter("appnum", "=", paramMap.get("appnum"));
		Long manuorg = (Long) paramMap.get("manuorg");

		if (!CadEmptyUtils.isEmpty(manuorg)) {
			orgQF.and("manuorg", "=", manuorg);
		}

		QFilter[] mfgFeeImpSchQF = new QFilter[] { orgQF, costAccountQF, billStatusQF, appNumQF };

		return QueryServiceHelper.query("sca_mfgfeeimpsch", "id",
				mfgFeeImpSchQF);
	}


	/**
	 * Caches the currency of each cost account's calculation policy under
	 * "currency"+costAccountId, which fillEntity reads.
	 */
	private static void addCurrency(Map<String, Object> paramMap, Set<Long> costAccountSet) {

		DynamicObjectCollection costAccountCollec = QueryServiceHelper.query("cal_bd_costaccount", "id, calpolicy.currency AS currency",
				new QFilter[] { new QFilter("id", "in", costAccountSet) });

		if (CadEmptyUtils.isEmpty(costAccountCollec)) {
			return;
		}

		for (DynamicObject costAccount : costAccountCollec) {
			paramMap.put("currency" + costAccount.getString("id"), costAccount.get("currency"));
		}

	}

	/**
	 * Gathers the current period id of each cost account from paramMap and caches each period's
	 * end date under "period@"+periodId.
	 */
	private static void addCurrentPeriodLastDate(Map<String, Object> paramMap, Set<Long> costAccountSet) {

		Set<Long> periodIdSet = new HashSet<>(16);

		for (Object costAccount : costAccountSet) {

			String costAccountId = costAccount.toString();
			Long periodId = (Long) paramMap.get(costAccountId);

			periodIdSet.add(periodId);

		}

		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id, enddate",
				new QFilter[] { new QFilter("id", "in", periodIdSet) });

		periods.forEach(e -> {
			String periodKey = getPeriodKey(e.getLong("id"));
			paramMap.put(periodKey, e.getDate("enddate"));
		});

	}

	private static String getPeriodKey(Long periodId) {
		return "period@" + periodId;
	}

	/**
	 * Builds one bill per voucher entry row. Cost center and expense item come either from the
	 * scheme's fixed value or from the voucher's dimension JSON through the flexfield map. Bills
	 * are skipped when a matched expense item is empty or when the cost account and voucher entry
	 * pair was already used.
	 */
	private static void toMfgFeeBill(DynamicObject mfgFeeImpSch, List<DynamicObject> billList,
			Map<String, List<DynamicObject>> voucherMap, Map<String, Object> paramMap,
			Map<String, String> flexFieldMap) {

		DynamicObjectCollection entryentity = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
		DynamicObject mfgFeeImpSchRow = entryentity.get(0);

		String costcentertype = mfgFeeImpSchRow.getString("costcentertype");

		String expenseitemtype = mfgFeeImpSchRow.getString("expenseitemtype");

		LinkedHashMap<String, Long> vAssgrpValueMap = new LinkedHashMap<>(16);

		
		for (Map.Entry<String, List<DynamicObject>> voucherEntry : voucherMap.entrySet()) {

			List<DynamicObject> vouchers = voucherEntry.getValue();

			for (DynamicObject voucher : vouchers) {

				DynamicObject mfgFeeBill = BusinessDataServiceHelper
						.newDynamicObject(getMfgFeeEntity((String) paramMap.get("appnum")));

				// Cleared before each row; when assgrpValue is empty the map stays empty and any
				// dimension match yields null.
				vAssgrpValueMap.clear();
				String assgrpValue = voucher.getString("assgrpValue");

				// 解析凭证的核算维度值

				if (!StringUtils.isEmpty(assgrpValue)) {
					vAssgrpValueMap = (LinkedHashMap) SerializationUtils.fromJsonString(assgrpValue, Map.class);
				}

				if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(costcentertype)) {
					mfgFeeBill.set("costcenter", mfgFeeImpSchRow.getLong("costcenter.id"));

				} else if (ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(costcentertype)) {

					String flexField = flexFieldMap.get("bos_costcenter"); //成本中心
					// The voucher dimension map is keyed by flexfield, and flexFieldMap gives the
					// flexfield whose value source is "bos_costcenter".
					mfgFeeBill.set("costcenter", vAssgrpValueMap.get(flexField));
				}

				if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(expenseitemtype)) { // 固定值
					mfgFeeBill.set("expenseitem", mfgFeeImpSchRow.getLong("expenseitem.id"));

				} else if (ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(expenseitemtype)) { // 匹配核算维度
					String flexField = flexFieldMap.get("er_expenseitemedit"); // 费用项目

					Long expenseItemId = vAssgrpValueMap.get(flexField);
					//  “匹配会计核算维度”在根据会计核算维度匹配支出项目时，如果带入的值不存在，单据不会自动新增的；
					if (CadEmptyUtils.isEmpty(expenseItemId)) {
						// The bill is discarded before it is filled, so no repeat key is recorded
						// for this entry.
						continue;

					}

					mfgFeeBill.set("expenseitem", expenseItemId);
				}

				// A single voucher entry per bill, so each new bill has exactly one entry row.
				setEntityValue(mfgFeeBill, Collections.singletonList(voucher), mfgFeeImpSch, paramMap);

				// 成本账簿id + 凭证分录id 作为唯一值，避免同一凭证分录生成多张单据
				String onlyKey = mfgFeeImpSch.getString("costaccount.id") + "@"
						+ voucher.getString("voucherentry");

				// The first bill for a key wins; a later scheme mapping the same cost account and
				// entry is skipped even though its bill was already filled.
				if (isVoucherRepeat(onlyKey, paramMap)) {
					// 重复的凭证分录跳过
					continue;
				}

				billList.add(mfgFeeBill);
			}

		}

	}

	/**
	 * Requires "repeatSchSet" in paramMap, which the second overload sets; the call also records
	 * the key as a side effect.
	 */
	private static boolean isVoucherRepeat(String onlyKey, Map<String, Object> paramMap) {

		// 已处理过的唯一值返回true，否则记录下来
		Set<String> repeatSchSet = (HashSet<String>) paramMap.get("repeatSchSet");

		if (repeatSchSet.contains(onlyKey)) {
			return true;
		}

		repeatSchSet.add(onlyKey);

		return false;
	}

	/**
	 * An allocmold already set is kept. An empty cost center gives "A". Otherwise the value is
	 * cached per cost center in "costCenterDutyMap", created lazily, and one lookup of the cost
	 * center's orgduty maps "4" to "C", "5" to "B" and anything else to "A".
	 */
	private static void fillAllocMold(DynamicObject mfgFeeBill, Map<String, Object> paramMap) {

		// 判断是否有赋过值，如果有，则不进行赋值逻辑
		if (!StringUtils.isEmpty(mfgFeeBill.getString("allocmold"))) {
			return;
		}
		Long costCenterId = mfgFeeBill.getLong("costcenter");

		if (CadEmptyUtils.isEmpty(costCenterId)) {
			mfgFeeBill.set("allocmold", "A");
			return;
		}

		Map<Long, String> costCenterDutyMap = (Map<Long, String>) paramMap.get("costCenterDutyMap");
		if (CadEmptyUtils.isEmpty(costCenterDutyMap)) {
			costCenterDutyMap = new HashMap<>();
			paramMap.put("costCenterDutyMap", costCenterDutyMap);
		}

		String allocMold = costCenterDutyMap.get(costCenterId);

		if (!StringUtils.isEmpty(allocMold)) {
			mfgFeeBill.set("allocmold", allocMold);
			return;
		}

		DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter",
				"orgduty.number AS orgduty", new QFilter[] { new QFilter("id", "=", costCenterId) });

		String orgduty = costCenter.getString("orgduty");
		// 按成本中心的组织职能类型确定分摊模型
		if ("4".equals(orgduty)) {
			allocMold = "C";
		} else if ("5".equals(orgduty)) {
			allocMold = "B";
		} else {
			allocMold = "A";
		}

		mfgFeeBill.set("allocmold", allocMold);
		costCenterDutyMap.put(costCenterId, allocMold);
	}

	/**
	 * fillEntity runs first so allocmold is set before fillEntryEntity reads it; the business date
	 * is read from the voucher field named in the scheme row, which was added to the voucher
	 * query.
	 */
	private static void setEntityValue(DynamicObject mfgFeeBill, List<DynamicObject> vouchers,
			DynamicObject mfgFeeImpSch, Map<String, Object> paramMap) {

		DynamicObjectCollection entryentity = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
		DynamicObject mfgFeeImpSchRow = entryentity.get(0);

		fillEntity(mfgFeeBill, mfgFeeImpSch, paramMap);

		String bizdate = mfgFeeImpSchRow.getString("bizdate");

		// 填充单据中的业务日期
		mfgFeeBill.set("bizdate", vouchers.get(0).getDate(bizdate));

		// 填充entry
		fillEntryEntity(mfgFeeBill, vouchers, mfgFeeImpSchRow, paramMap);

	}

	/**
	 * Source number, system and id come from the first voucher; each voucher adds one entry row
	 * with seq starting at 1.
	 */
	private static void fillEntryEntity(DynamicObject mfgFeeBill, List<DynamicObject> vouchers,
			DynamicObject mfgFeeImpSchRow, Map<String, Object> paramMap) {

		mfgFeeBill.set("srcbillnum", vouchers.get(0).getString("srcbillnum"));
		mfgFeeBill.set("srcsys", vouchers.get(0).get("sourcesys"));
		mfgFeeBill.set("srcbillid", vouchers.get(0).getLong("id"));

		String appNum = (String) paramMap.get("appnum");

		DynamicObjectCollection mfgFeeBillEntry = mfgFeeBill.getDynamicObjectCollection("mfgfeebillentry");

		int seq = 1;

		for (DynamicObject voucher : vouchers) {

			DynamicObject mfgFeeBillEntryRow = mfgFeeBillEntry.addNew();
			mfgFeeBillEntryRow.set("seq", seq);
			seq++;

			mfgFeeBillEntryRow.set("voucherentry", voucher.get("voucherentry"));

			mfgFeeBillEntryRow.set("element", mfgFeeImpSchRow.get("element"));
			mfgFeeBillEntryRow.set("subelement", mfgFeeImpSchRow.get("subelement"));

			// Relies on fillEntity having set allocmold and costcenter already.
			if ("aca".equalsIgnoreCase(appNum)
					&& !"C".equalsIgnoreCase(mfgFeeBill.getString("allocmold"))) {
				// 非标准分摊的时候需要填值
				mfgFeeBillEntryRow.set("benefcostcenter", mfgFeeBill.get("costcenter"));
			}

			List<String> amoutTypeList = getAmountTypeList(mfgFeeImpSchRow);

			BigDecimal amoutValue = BigDecimal.ZERO;
			String dc = voucher.getString("dc"); // 1 借	-1贷
			// Worked amounts: debit only with dc "-1" and debitlocal 50 gives -50; with both
			// types, dc "1", debit 100 and credit 30 give 70, and dc "-1" gives -70. Any other
			// count of types leaves the amount at zero.
			if (amoutTypeList.size() == 1) { // 只包含借方或贷方金额，借+，贷-
				if (ScaMfgFeeImpSchEnum.AMOUNT_DEBITLOCAL.getValue().equals(amoutTypeList.get(0))) {
					if ("1".equals(dc)) {amoutValue = voucher.getBigDecimal("debitlocal");}
					if ("-1".equals(dc)) {amoutValue = voucher.getBigDecimal("debitlocal").multiply(new BigDecimal(-1));}
				} else if (ScaMfgFeeImpSchEnum.AMOUNT_CREDITLOCAL.getValue().equals(amoutTypeList.get(0))) {
					if ("1".equals(dc)) {amoutValue = voucher.getBigDecimal("creditlocal").multiply(new BigDecimal(-1));}
					if ("-1".equals(dc)) {amoutValue = voucher.getBigDecimal("creditlocal");}
				}

			} else if (amoutTypeList.size() == 2) { // 同时包含借方和贷方金额，借-贷
				if ("1".equals(dc)) {amoutValue = (voucher.getBigDecimal("debitlocal")).subtract(voucher.getBigDecimal("creditlocal"));} //借-贷
				if ("-1".equals(dc)) {amoutValue = voucher.getBigDecimal("creditlocal").subtract(voucher.getBigDecimal("debitlocal"));} //贷-借
			}

			// Each row overwrites totalamount; with one voucher per bill the total equals that
			// row's amount.
			mfgFeeBill.set("totalamount", amoutValue);

		}

	}

	/**
	 * Splits the comma-separated "amount" setting and drops empty parts, e.g. "a,,b" gives [a, b].
	 */
	private static List<String> getAmountTypeList(DynamicObject mfgFeeImpSchRow) {
		String amoutTypes = mfgFeeImpSchRow.getString("amount");

		String[] amoutTypeArr = amoutTypes.split(",");

		List<String> amoutTypeList = new ArrayList<>();
		for (String amoutType : amoutTypeArr) {
			if (!StringUtils.isEmpty(amoutType)) {
				amoutTypeList.add(amoutType);
			}
		}
		return amoutTypeList;
	}

	/**
	 * Fills header fields: status "A", system source, scheme id, and the current user as creator
	 * and modifier with the shared run timestamp. Period and currency come from paramMap by cost
	 * account id. totalamount is null until fillEntryEntity sets it, and range is "A" when
	 * allocmold is "C".
	 */
	private static void fillEntity(DynamicObject mfgFeeBill, DynamicObject mfgFeeImpSch, Map<String, Object> paramMap) {

		mfgFeeBill.set("billstatus", "A");
		mfgFeeBill.set("source", SysParamEnum.COMPTYPE_SYS.getValue());
		mfgFeeBill.set("impschid", mfgFeeImpSch.getLong("id"));

		mfgFeeBill.set("creator", RequestContext.get().getUserId());
		mfgFeeBill.set("createtime", (Date) paramMap.get("currDate"));
		mfgFeeBill.set("modifier", RequestContext.get().getUserId());
		mfgFeeBill.set("modifytime", (Date) paramMap.get("currDate"));

		mfgFeeBill.set("org", mfgFeeImpSch.get("org"));

		mfgFeeBill.set("costaccount", mfgFeeImpSch.get("costaccount"));

		mfgFeeBill.set("manuorg", mfgFeeImpSch.get("manuorg"));


		mfgFeeBill.set("period", (Long) paramMap
				.get(mfgFeeImpSch.getDynamicObject("costaccount").getString("id")));


		mfgFeeBill.set("totalamount", null);

		// 币别取成本账簿会计政策的币别
		mfgFeeBill.set("currency", (Long) paramMap.get("currency"
				+ mfgFeeImpSch.getDynamicObject("costaccount").getString("id")));

		fillAllocMold(mfgFeeBill, paramMap);

		String allocMold = mfgFeeBill.getString("allocmold");
		if ("C".equals(allocMold)) {
			mfgFeeBill.set("range", "A");
		}

	}

	private static Map<String, String> getFlexFieldMap() {

		return getFlexFieldMap(
				// 成本中心 & 费用项目
				new String[] { "bos_costcenter", "er_expenseitemedit" });
	}

	/**
	 * Maps each value-source number to its dimension flexfield; if two dimension types share a
	 * value source, the last row read wins.
	 */
	private static Map<String, String> getFlexFieldMap(String[] entityArr) {


		DynamicObjectCollection asstactTypes = QueryServiceHelper.query("bd_asstacttype",
				"number, flexfield, valuesource.number AS valuesourceNum",
				new QFilter[] { new QFilter("valuesource.number", "in", entityArr) });

		Map<String, String> asstactTypeMap = new HashMap<>();

		for (DynamicObject asstactType : asstactTypes) {

			asstactTypeMap.put(asstactType.getString("valuesourceNum"), asstactType.getString("flexfield"));
		}

		return asstactTypeMap;
	}

	/**
	 * Looks up rows by the scheme's account view and current period, drops non-GL rows for GL-only
	 * schemes and zero-amount rows, and groups the rest by voucher id. It returns null when there
	 * are no rows and an empty map when all are filtered out; the caller's isEmpty check covers
	 * both.
	 */
	private static Map<String, List<DynamicObject>> getVoucher(DynamicObject mfgFeeImpSch,
			Map<String, Object> paramMap, Map<String, List<DynamicObject>> srcBillMap) {

		DynamicObjectCollection entryentity = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
		DynamicObject mfgFeeImpSchRow = entryentity.get(0);

		Long accountViewId = mfgFeeImpSch.getLong("accountview.id");

		Long currPeriod = (Long) paramMap.get(String
				.valueOf(mfgFeeImpSch.getLong("costaccount.id")));

		List<DynamicObject> srcBillList = srcBillMap
				.get(accountViewId + "@" + currPeriod);

		if (CadEmptyUtils.isEmpty(srcBillList)) {
			return null;
		}

		List<String> amoutTypeList = getAmountTypeList(mfgFeeImpSchRow);

		Map<String, List<DynamicObject>> voucherMap = new HashMap<>(16);
		for (DynamicObject voucher : srcBillList) {

			boolean isFromGL = mfgFeeImpSch.getBoolean("isfromgl");
			if (isFromGL && !"gl".equals(voucher.getString("srcSysNum"))) {

				continue;
			}

			if (isAmountZero(voucher, amoutTypeList)) { // 金额为0的凭证，不转换为制造费用归集单
				continue;
			}

			filterAssgrp(voucher, voucherMap, mfgFeeImpSch);

		}
		return voucherMap;

	}

	/**
	 * The scheme's assgrp JSON maps a dimension to its allowed ids. If it is empty, every voucher
	 * is accepted; otherwise the voucher must carry every listed dimension with a value in the
	 * list. E.g. scheme {"X":["5","6"]} and voucher {"X":6} compare "6" and accept.
	 */
	private static void filterAssgrp(DynamicObject voucher, Map<String, List<DynamicObject>> voucherMap,
			DynamicObject mfgFeeImpSch) {

		String assgrpValue = voucher.getString("assgrpValue");
		LinkedHashMap<String, Object> vAssgrpValueMap = new LinkedHashMap<>();

		if (!StringUtils.isEmpty(assgrpValue)) {
			vAssgrpValueMap = (LinkedHashMap) SerializationUtils.fromJsonString(assgrpValue, Map.class);
		}

		boolean isAll = false;
		String assgrp = mfgFeeImpSch.getString("assgrp");
		if (StringUtils.isEmpty(assgrp)) {
			isAll = true;

		} else {
			Map<String, List<String>> srcAssgrpMap = (Map) SerializationUtils.fromJsonString(assgrp, Map.class);
			if (CadEmptyUtils.isEmpty(srcAssgrpMap)) {
				isAll = true;

			}
		}

		if (isAll) {

			voucherMap.computeIfAbsent(voucher.getString("id"), s -> new ArrayList<>()).add(voucher);
			return;

		}

		Map<String, List<String>> assgrpMap = (Map) SerializationUtils.fromJsonString(assgrp, Map.class);

		// A voucher with no dimensions is rejected when the scheme has dimension rules.
		if (CadEmptyUtils.isEmpty(vAssgrpValueMap)) {
			return;
		}

		Set<String> assgrpNumSet = assgrpMap.keySet();
		Set<String> vAssgrpNumSet = vAssgrpValueMap.keySet();

		if (!vAssgrpNumSet.containsAll(assgrpNumSet)) {
			// 包含引入规则中所有的核算维度就OK
			return;
		}

		for (Map.Entry<String, List<String>> assgrpEntrySet : assgrpMap.entrySet()) {

			String assgrpNum = assgrpEntrySet.getKey();
			List<String> assgrpIds = assgrpEntrySet.getValue();

			String vAssgrpId = vAssgrpValueMap.get(assgrpNum).toString();
			if (!assgrpIds.contains(vAssgrpId)) {
				return;
			}
		}

		voucherMap.computeIfAbsent(voucher.getString("id"), s -> new ArrayList<>()).add(voucher);
	}

	/**
	 * A single amount type tests that side alone; with both types debit minus credit is tested
	 * without regard to dc, since the sign does not affect zero. E.g. debit 40 and credit 40 is
	 * skipped.
	 */
	private static boolean isAmountZero(DynamicObject voucher, List<String> amoutTypeList) {

		if (amoutTypeList.size() == 1) {
			if (ScaMfgFeeImpSchEnum.AMOUNT_DEBITLOCAL.getValue().equals(amoutTypeList.get(0))) {
				if (BigDecimal.ZERO.compareTo(voucher.getBigDecimal("debitlocal")) == 0) {
					return true;
				}
			} else if (ScaMfgFeeImpSchEnum.AMOUNT_CREDITLOCAL.getValue().equals(amoutTypeList.get(0))) {
				if (BigDecimal.ZERO.compareTo(voucher.getBigDecimal("creditlocal")) == 0) {
					return true;
				}
			}
		} else if (amoutTypeList.size() == 2) {
			BigDecimal amoutValue = (voucher.getBigDecimal("debitlocal")).subtract(voucher
					.getBigDecimal("creditlocal"));

			if (BigDecimal.ZERO.compareTo(amoutValue) == 0) {
				return true;
			}

		}

		return false;
	}

	/**
	 * "aca" in any letter case selects the aca bill entity; any other value, including null,
	 * selects the sca one.
	 */
	private static String getMfgFeeEntity(String appNum) {
		if ("aca".equalsIgnoreCase(appNum)) {
			return "aca_mfgfeebill";
		}
		return "sca_mfgfeebill";
	}

}
