package kd.macc.cad.common.helper;
import com.google.common.collect.Sets;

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

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MfgfeeBillImportHelper {

	private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);


	/**
	 * 将科目转换为当前期间结束日期有效的科目版本，取不到时返回原科目
	 * @param origAccountViewIds 引入任务选择的科目
	 * @param currPeriod 当前期间
	 */
	public static Set<Long> tranAccountViewIds(Set<Long> origAccountViewIds, Long currPeriod) {
		// This returns a version of each account whose validity covers the period end date, where
		// startdate <= end date < enddate. If nothing is found, including when the period has no
		// dates, the original ids are returned.
		Set<Long> accountViewIds = new HashSet<>(16);
		QFilter qFilter = new QFilter("id", "in", origAccountViewIds);
		DynamicObject[] accountViews = BusinessDataServiceHelper.load("bd_accountview", "id", qFilter.toArray());
		Set<Long> accountViewMasterIds = new HashSet<>(16);
		for (DynamicObject accountView : accountViews) {
			accountViewMasterIds.add(accountView.getLong("masterid"));
		}
		if (!CadEmptyUtils.isEmpty(accountViewMasterIds)) {
			Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(currPeriod));
			if (dateByPeriod != null) {
				QFilter dateQFilter = new QFilter("startdate", "<=", dateByPeriod.get("enddate"));
				dateQFilter.and(new QFilter("enddate", ">", dateByPeriod.get("enddate")));
				QFilter midQFilter = new QFilter("masterid", "in", accountViewMasterIds);
				DataSet rows = QueryServiceHelper.queryDataSet("getAccountViewId",
						"bd_accountview", "id", new QFilter[]{dateQFilter, midQFilter}, null);
				rows.forEach(s -> accountViewIds.add(s.getLong("id")));
			}
		}
		if(CadEmptyUtils.isEmpty(accountViewIds)){
			return origAccountViewIds;
		}
		return accountViewIds;
	}


	/**
	 * paramMap holds "appnum" and, under each cost account id as a string, that account's period
	 * id. Each bill's voucherentry holds entry ids joined by "@".
	 */
	private static Set<Long> getImportedSrcBillEntryIds(Long orgId, Set<Long> costAccountSet,
	                                                    Map<String, Object> paramMap, Map<Long, Set<Long>> existBillGlVoucherIds,
	                                                    Map<Long, Map<Long, Date>> existMfgBills) {
		Set<Long> voucherEntryIds = new HashSet<>(16);
		String appNum = (String) paramMap.get("appnum");
		for (Long costAccountId : costAccountSet) {
			QFilter qf = new QFilter("org", "=", orgId);
			qf.and("costaccount", "=", costAccountId);
			qf.and("appnum", "=", appNum);
			qf.and("period", "=", paramMap.get(String.valueOf(costAccountId)));

			DynamicObjectCollection res = QueryServiceHelper.query("cad_mfgfeebill", "id,voucherentry,srcbilltype,createtime", new QFilter[]{qf});
			if (CadEmptyUtils.isEmpty(res)) {
				continue;
			}
			for (DynamicObject entry : res) {
				String srcBillEntryIds = entry.getString("voucherentry");
				String srcBillType = entry.getString("srcbilltype");
				long id = entry.getLong("id");
				if (StringUtils.isEmpty(srcBillEntryIds)) {
					continue;
				}
				for (String srcBillEntryId : srcBillEntryIds.split("@")) {
					long billEntryId = Long.parseLong(srcBillEntryId);
					voucherEntryIds.add(billEntryId);
					//需要获取已存在的当前科目组织下单据分录，以及单据创建日期
					if (existMfgBills != null) {
						Map<Long, Date> billDateMap = new HashMap<>(2);
						billDateMap.put(id, entry.getDate("createtime"));
						// If the same entry id appears in several bills, the bill read last
						// overwrites the earlier ones.
						existMfgBills.put(billEntryId, billDateMap);
					}
					// Only bills whose source type is VOUCHER are tracked by bill id.
					if ("VOUCHER".equals(srcBillType)) {
						existBillGlVoucherIds.computeIfAbsent(id, p -> new HashSet<>(16))
								.add(billEntryId);
					}
				}
			}
		}
		logger.info("获取到源单分录ID条数==>{}", voucherEntryIds.size());
		return voucherEntryIds;
	}


	private static void generateGroupBill(Map<String, DynamicObject> groupBillMap, DynamicObject bill, StringBuilder groupKey, Map<String, Integer> billCurrCountMap, Map<String, Set<String>> srcSysCombMap, Map<Long, Long> vouIdToAccountMap, Map<String, String> groupFieldSrcKeyMap) {
		String commonBillKey = getBillGroupKey(bill, groupKey, vouIdToAccountMap, groupFieldSrcKeyMap);
		if (!billCurrCountMap.containsKey(commonBillKey)) {
			billCurrCountMap.put(commonBillKey, 1);
		}
		// A group key is the common key plus a running counter, such as "...@1", so one common key
		// can spread over several bills once the entry id string grows long.
		String currBillKey = commonBillKey + "@" + billCurrCountMap.get(commonBillKey);
		String srcSys = bill.getString("srcsys");
		// The source system is recorded under the group key before merging, so every bill in a
		// group adds its system, including the first.
		srcSysCombMap.computeIfAbsent(currBillKey, s -> new HashSet<>()).add(srcSys);
		if (!groupBillMap.containsKey(currBillKey)) {
			groupBillMap.put(currBillKey, bill);
		} else {
			DynamicObject needSavedBill = groupBillMap.get(currBillKey);
			String srcBillEntryIds = needSavedBill.getString("voucherentry");

			// The length is checked before the current bill is merged, so this bill still joins
			// the full group. Only the bills after it move to a new key. For example, if K@1
			// already holds 1350 characters, this bill is merged into K@1, the counter becomes 2,
			// and the next bill starts K@2.
			if(srcBillEntryIds.length() > 1300){
				//分录ID串长度超出1300时,后续单据归并到新的分组key
				int currBillCount = billCurrCountMap.get(commonBillKey);
				billCurrCountMap.put(commonBillKey, currBillCount + 1);
			}

			String impSchIds = needSavedBill.getString("impschid");
			String srcBillIds = needSavedBill.getString("srcbillid");
			String socBillNumbs = needSavedBill.getString("srcbillnum");
			String vouchers = needSavedBill.getString("voucherentry");

			String currImpSchIds = bill.getString("impschid");
			String currSrcBillIds = bill.getString("srcbillid");
			String currSocBillNumbs = bill.getString("srcbillnum");
			String currVouchers = bill.getString("voucherentry");

			if (!impSchIds.contains(currImpSchIds)) {
				impSchIds = impSchIds + "@" + currImpSchIds;
				needSavedBill.set("impschid", impSchIds);
			}
			if (!srcBillIds.contains(currSrcBillIds)) {
				srcBillIds = srcBillIds + "@" + currSrcBillIds;
				needSavedBill.set("srcbillid", srcBillIds);
			}
			if (!socBillNumbs.contains(currSocBillNumbs)) {
				// Source bill numbers are joined with a comma, while scheme ids, source bill ids
				// and entry ids are joined with "@".
				socBillNumbs = socBillNumbs + "," + currSocBillNumbs;
				needSavedBill.set("srcbillnum", socBillNumbs);
			}
			if (!vouchers.contains(currVouchers)) {
				vouchers = vouchers + "@" + currVouchers;
				needSavedBill.set("voucherentry", vouchers);
			}

			BigDecimal totalAmount = needSavedBill.getBigDecimal("totalamount");
			BigDecimal currTotalAmount = bill.getBigDecimal("totalamount");
			// The merged bill keeps the sum of all amounts in its group.
			needSavedBill.set("totalamount", totalAmount.add(currTotalAmount));
		}
	}


	private static String getBillGroupKey(DynamicObject bill, StringBuilder groupKey, Map<Long, Long> vouIdToAccountMap, Map<String, String> groupFieldSrcKeyMap) {
		// The builder is shared between calls and must be cleared before each key is built.
		groupKey.setLength(0);
		char split = '@';
		Long orgId = bill.getLong("org.id");
		Long costAccountId = bill.getLong("costaccount.id");
		String period = bill.getString("period");
		String allocMold = bill.getString("allocmold");

		Long costCenterId = bill.getLong("costcenter");

		Long vouCherEntryId = bill.getLong("voucherentry");
		Long accountId = vouIdToAccountMap.get(vouCherEntryId);
		Long expenseItemId = bill.getLong("expenseitem");
		Long productGroupId = bill.getLong("productgroup");

		groupKey.append(orgId).append(split).append(orgId).append(split).append(costAccountId).append(split)
				.append(period).append(split).append(allocMold).append(split).append(costCenterId)
				.append(split).append(accountId).append(split).append(expenseItemId).append(split)
				.append(productGroupId);
		if(!CadEmptyUtils.isEmpty(groupFieldSrcKeyMap)){
			// Extra fields are added in the map's value order. A missing or null property adds 0,
			// so every key has the same number of segments.
			for(String srcField : groupFieldSrcKeyMap.values()){
				long otherFieldId = 0L;
				if(bill.containsProperty(srcField) && bill.get(srcField) != null){
					otherFieldId = bill.getLong(srcField);
				}
				groupKey.append(split).append(otherFieldId);
			}
		}
		return groupKey.toString();
	}

	private static Object[] toArrIds(DynamicObjectCollection idCollec) {
		// A null collection gives an empty array.
		if (idCollec == null) {
			return new Object[0];
		}
		int size = idCollec.size();
		Object[] ids = new Object[size];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((DynamicObject) idCollec.get(i)).get("id");
		}
		return ids;
	}

	/**
	 * <p>获取单据组织+成本账簿组合下已审核的引入方案</p>
	 *
	 * @param sys 来源业务系统编码
	 */
	private static DynamicObjectCollection getImpSchIdCollec(Long orgId, Set<Long> costAccountSet,
			Map<String, Object> paramMap, String sys) {
		QFilter orgQF = new QFilter("org", "=", orgId);
		QFilter costAccountQF = new QFilter("costaccount", "in", costAccountSet);
		QFilter billStatusQF = new QFilter("billstatus", "=", "C");
		QFilter appNumQF = new QFilter("appnum", "=", paramMap.get("appnum"));
		QFilter srcBizSysFilter = new QFilter("srcbizsys.number", "=", sys);
		QFilter[] mfgFeeImpSchQF = new QFilter[] { orgQF, costAccountQF, billStatusQF, appNumQF, srcBizSysFilter };
		// Only schemes with status "C" for this organization, application and source system are
		// returned, ordered by level ascending.
		return QueryServiceHelper.query("sca_mfgfeeimpsch", "id,costaccount,accountbook,srcbill", mfgFeeImpSchQF,
				"level asc");
	}

	private static void addCurrency(Map<String, Object> paramMap, Set<Long> costAccountSet) {
		DynamicObjectCollection costAccountCollec = QueryServiceHelper.query("cal_bd_costaccount",
				"id, calpolicy.currency AS currency",
				new QFilter[] { new QFilter("id", "in", costAccountSet) });
		if (CadEmptyUtils.isEmpty(costAccountCollec)) {
			return;
		}
		for (DynamicObject costAccount : costAccountCollec) {
			// The currency is stored under "currency" plus the cost account id. Nothing is added
			// when no accounts are found.
			paramMap.put("currency" + costAccount.getString("id"), costAccount.get("currency"));
		}
	}

	/**
	 * This needs each cost account's period id stored as a Long under the account id string. It
	 * writes the end date under "period@<id>", and a one-entry map from begin date to end date
	 * under "<id>".
	 */
	private static void addCurrentPeriodLastDate(Map<String, Object> paramMap, Set<Long> costAccountSet) {
		Set<Long> periodIdSet = new HashSet<>(16);
		for (Object costAccount : costAccountSet) {
			String costAccountId = costAccount.toString();
			Long periodId = (Long) paramMap.get(costAccountId);
			periodIdSet.add(periodId);
		}
		paramMap.put("periodIds", periodIdSet);
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id, begindate,enddate", new QFilter[]{new QFilter("id", "in", periodIdSet)});
		periods.forEach(e -> {
			String periodKey = getPeriodKey(e.getLong("id"));
			paramMap.put(periodKey, e.getDate("enddate"));
			//记录期间开始与结束日期
			Map<Date, Date> rangeMap = new HashMap<>();
			rangeMap.put(e.getDate("begindate"), e.getDate("enddate"));
			paramMap.put(e.getString("id"), rangeMap);
		});
	}

	private static String getPeriodKey(Long periodId) {
		return "period@" + periodId;
	}

	private static void toMfgFeeBill(DynamicObject mfgFeeImpSch, List<DynamicObject> billList, Map<String, List<DynamicObject>> voucherMap, Map<String, Object> paramMap, Map<String, List<String>> flexFieldMap, Map<String, List<DynamicObject>> costCenterSourceDataListMap) {
		DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
		// Only the first entry row of the scheme supplies the cost center and expense item
		// settings.
		DynamicObject mfgFeeImpSchRow = entreaties.get(0);
		String costCenterType = mfgFeeImpSchRow.getString("costcentertype");
		String expenseType = mfgFeeImpSchRow.getString("expenseitemtype");
		LinkedHashMap<String, Object> vAssgrpValueMap = new LinkedHashMap<>(16);

		//判断是否需要处理其他字段
		String groupField = mfgFeeImpSch.getString("groupfield");
		String srcField = mfgFeeImpSch.getString("srcfield");
		boolean isDealOtherField = !CadEmptyUtils.isEmpty(groupField) && !CadEmptyUtils.isEmpty(srcField);
		long assgrpValueId = 0l;
		for (Map.Entry<String, List<DynamicObject>> voucherEntry : voucherMap.entrySet()) {
			List<DynamicObject> vouchers = voucherEntry.getValue();
			for (DynamicObject voucher : vouchers) {
				DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");
				//解析凭证分录的辅助核算项
				vAssgrpValueMap.clear();
				String assgrpValue = voucher.getString("assgrpValue");

				if(!StringUtils.isEmpty(assgrpValue)){
					vAssgrpValueMap = (LinkedHashMap) SerializationUtils.fromJsonString(assgrpValue, Map.class);
				}
				logger.info("vAssgrpValueMap ==>{}", vAssgrpValueMap);

				//处理其他字段
				if(isDealOtherField){
					List<String> flexFields = flexFieldMap.get(groupField);

					assgrpValueId = getFlexFieldValue(flexFields, vAssgrpValueMap);
					mfgFeeBill.set(srcField, assgrpValueId);
				}

				if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(costCenterType)) {
					mfgFeeBill.set("costcenter", mfgFeeImpSchRow.getLong("costcenter.id"));
				} else if (ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(costCenterType)) {
					List<String> flexFields = flexFieldMap.get("bos_costcenter");
					long benCenter = getFlexFieldValue(flexFields, vAssgrpValueMap);
					if (CadEmptyUtils.isEmpty(benCenter)) {
						Object periodId = paramMap.get(mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
						// This key has the same form as getPeriodKey and is filled by
						// addCurrentPeriodLastDate.
						Date periodEndDate = (Date) paramMap.get("period@" + periodId);
						//通过工作中心反推成本中心
						flexFields = flexFieldMap.get("mpdm_workcentre");
						long workCenterId = getFlexFieldValue(flexFields, vAssgrpValueMap);
						List<DynamicObject> costCenterSourceList = costCenterSourceDataListMap.get("mpdm_workcentre@" + workCenterId);
						benCenter = getCostCenterBySrcBillDate(periodEndDate, costCenterSourceList);
						if (CadEmptyUtils.isEmpty(benCenter)) {
							//获取行政组织引入的成本中心
							flexFields = flexFieldMap.get("bos_adminorg");
							long adminOrgId = getFlexFieldValue(flexFields, vAssgrpValueMap);
							costCenterSourceList = costCenterSourceDataListMap.get("bos_adminorg@" + adminOrgId);
							benCenter = getCostCenterBySrcBillDate(periodEndDate, costCenterSourceList);
							if (CadEmptyUtils.isEmpty(benCenter)) {
								//获取业务组织引入的成本中心
								flexFields = flexFieldMap.get("bos_org");
								long orgId = getFlexFieldValue(flexFields, vAssgrpValueMap);
								costCenterSourceList = costCenterSourceDataListMap.get("bos_org@" + orgId);
								benCenter = getCostCenterBySrcBillDate(periodEndDate, costCenterSourceList);
							}
						}
						if (CadEmptyUtils.isEmpty(benCenter)) {
							logger.info("当前成本中心为空,自动跳过，凭证分录id -> {}", voucher.getLong("voucherentry"));
							continue;
						}
					}
					mfgFeeBill.set("costcenter", benCenter);
				}
				if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(expenseType)) {
					mfgFeeBill.set("expenseitem", mfgFeeImpSchRow.getLong("expenseitem.masterid"));
				} else if (ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(expenseType)) {
					List<String> flexFields = flexFieldMap.get("er_expenseitemedit");
					Long expenseItemId = 0l;
					for (String flexField : flexFields) {
						if (vAssgrpValueMap.get(flexField) == null) {
							continue;
						}
						long expId = Long.parseLong(String.valueOf(vAssgrpValueMap.get(flexField)));
						if (!CadEmptyUtils.isEmpty(expId)) {
							expenseItemId = expId;
							break;
						}
					}
					if (CadEmptyUtils.isEmpty(expenseItemId)) {
						logger.info("费用项目为空,自动跳过，凭证分录id -> {}", voucher.getLong("voucherentry"));
						continue;
					}
					mfgFeeBill.set("expenseitem", expenseItemId);
				}

				mfgFeeBill = setEntityValue(mfgFeeBill, Collections.singletonList(voucher), mfgFeeImpSch, paramMap);
				if (mfgFeeBill != null) {
					// A voucher entry is accepted once per cost account across the whole batch.
					// The check comes after setEntityValue, so the first voucher to reach it wins.
					String onlyKey = mfgFeeImpSch.getString("costaccount.id") + "@" + voucher.getString("voucherentry");
					if (isVoucherRepeat(onlyKey, paramMap)) {
						logger.info("批量引入,当前凭证已被引入成功,凭证key==>{}", onlyKey);
						continue;
					}
					billList.add(mfgFeeBill);
					logger.info("billList size ==>{}", billList.size());
				}
			}
		}

		//将费用项目ID转换为对应的主数据ID
		if(!CadEmptyUtils.isEmpty(billList)){
			List<Long> expenseitemIdList = new ArrayList<>();
			billList.forEach(x->expenseitemIdList.add(x.getLong("expenseitem")));
			Map<Long, Long> expenseitemMap = expenseitemIdToMasterId(expenseitemIdList);
			if(!CadEmptyUtils.isEmpty(expenseitemMap)){
				billList.forEach(x->x.set("expenseitem", expenseitemMap.get(x.getLong("expenseitem"))));
			}
		}
	}

	/**
	 * 通过业务日期获取有效的成本中心
	 */
	private static long getCostCenterBySrcBillDate(Date bizDate, List<DynamicObject> costCenterSourceList) {
		long costCenter = 0l;
		if (bizDate == null || CadEmptyUtils.isEmpty(costCenterSourceList)) {
			return costCenter;
		}
		for (DynamicObject costCenterSource : costCenterSourceList) {
			if (costCenterSource.getDate("effectdate").getTime() <= bizDate.getTime() && costCenterSource.getDate("expdate").getTime() > bizDate.getTime()) {
				costCenter = costCenterSource.getLong("costcenter.id");
				break;
			}
		}
		return costCenter;
	}

	/**
	 * This returns the first non-zero value among the given fields, in list order. Null and zero
	 * values are passed over, and the result is 0 when no field gives a value. A non-numeric value
	 * makes Long.parseLong throw.
	 */
	public static long getFlexFieldValue(List<String> flexFields, LinkedHashMap<String, Object> vAssgrpValueMap) {
		long flexFieldValue = 0;
		if (CadEmptyUtils.isEmpty(flexFields) || CadEmptyUtils.isEmpty(vAssgrpValueMap)) {
			return flexFieldValue;
		}
		for (String flexField : flexFields) {
			if (vAssgrpValueMap.get(flexField) == null) {
				continue;
			}
			flexFieldValue = Long.parseLong(String.valueOf(vAssgrpValueMap.get(flexField)));
			if (!CadEmptyUtils.isEmpty(flexFieldValue)) {
				break;
			}
		}
		return flexFieldValue;
	}

	/**
	 * paramMap must hold "repeatSchSet". The set is changed here, so each key is reported as new
	 * only the first time it is seen.
	 */
	private static boolean isVoucherRepeat(String onlyKey, Map<String, Object> paramMap) {
		Set<String> repeatSchSet = (HashSet<String>) paramMap.get("repeatSchSet");
		if (repeatSchSet.contains(onlyKey)) {
			return true;
		} else {
			repeatSchSet.add(onlyKey);
			return false;
		}
	}

}
