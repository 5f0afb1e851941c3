/*
 * Looks up cost account books (the cal_bd_costaccount entity) and their enablement records
 * (sca_startstdcost) through ORM queries, and answers questions such as which books a cost type or
 * organization uses, which one is the main or default book, and the date range of a book's current
 * period. Most methods return 0L or an empty list when nothing matches, not null, and callers such
 * as getCostAccountByAccoutOrg build on the org-level queries. The one piece of shared state is a
 * static concurrent map that caches the multi-factory parameter per book for isEnableMulFactory
 * and isOrgEnableMulFactory.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本账簿的helper类
 */
public class CostAccountHelper {

	/**
	 * Static and shared by every thread and caller, keyed by cost account id, with an initial
	 * capacity of 200. Only TRUE values are put and entries are never removed here, so a book
	 * whose parameter is later turned off keeps answering true for the life of the class.
	 */
	private static Map<Long, Boolean> costaccountEnableMultiFactoryMap = new ConcurrentHashMap<Long, Boolean>(200);

	/**
	 * 根据成本类型查询对应的成本账簿
	 * 
	 * @param costTypeId
	 * @return
	 */
	public static List<Long> getCostAccountByCostType(Long costTypeId) {
		List<Long> matList = new ArrayList<Long>(10);
		// The "in" operator is given a single id here, so it matches just that cost type.
		QFilter idQF = new QFilter("costtype", "in", costTypeId);
		QFilter enableQF = new QFilter("enable", "=", Boolean.TRUE);
		QFilter statusQF = new QFilter("status", "=", "C");
		DynamicObjectCollection query = QueryServiceHelper
				.query("cal_bd_costaccount", "id", new QFilter[] { idQF, enableQF, statusQF });
		// Each result row adds one id, so no match yields an empty list rather than null.
		query.forEach(s -> matList.add(s.getLong("id")));
		return matList;
	}

	/**
	 * 查询使用标准成本的成本账簿
	 * 
	 * @return
	 */
	public static List<Long> getUseStdCostAccount() {
		List<Long> matList = new ArrayList<Long>(10);
		// Same enable and status conditions as getCostAccountByCostType, with enablestandardcost
		// in place of the cost type condition.
		QFilter stdCostQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);
		QFilter enableQF = new QFilter("enable", "=", Boolean.TRUE);
		QFilter statusQF = new QFilter("status", "=", "C");
		DynamicObjectCollection query = QueryServiceHelper.query("cal_bd_costaccount", "id",
				new QFilter[] { stdCostQF, enableQF, statusQF });
		query.forEach(s -> matList.add(s.getLong("id")));
		return matList;
	}

	/**
	 * 多工厂独立结账参数是否开启
	 * 
	 * @param costAccountId
	 * @return
	 */
	@Deprecated
	public static boolean isEnableMulFactory(Long costAccountId) {
		if (costAccountId == null)
			return false;
		// A cache hit skips both the data load and the parameter lookup; a miss is only ever
		// caused by a book not cached as TRUE.
		Boolean isEnable = costaccountEnableMultiFactoryMap.get(costAccountId);
		if (isEnable == null) {
			DynamicObject costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(costAccountId,
					"cal_bd_costaccount");
			if (costAcctObj != null) {
				// 启用独立账簿的成本中心组织
				long calorg = costAcctObj.getLong("calorg.id");
				// The parameter is read for the book's calorg organization, so books under the
				// same organization share one answer.
				isEnable = (Boolean) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",
						"10", calorg, 0L, "multifactoryaccount");
				// 只缓存已开启的结果
				if (Boolean.TRUE.equals(isEnable))
					costaccountEnableMultiFactoryMap.put(costAccountId, isEnable);
			}
		}
		// Covers a missing book and a null parameter value alike, so the method returns false
		// rather than throwing on unboxing.
		if (isEnable == null)
			return false;
		return isEnable;
	}

	/**
	 * Each result row is one enabled entry of a sca_startstdcost record for this organization and
	 * app, so a book listed in several matching entries appears once per entry. Unlike
	 * getOrgStdCostAccount there is no isinit condition, and the name column is selected but never
	 * read.
	 */
	public static List<Long> getOrgUseStdCostAccount(Long orgId, String appNum) {
		List<Long> matList = new ArrayList<Long>(10);
		QFilter orgQF = new QFilter("org", "=", orgId);
		QFilter enableQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter appNumQF = new QFilter("appnum", "=", appNum);
		DynamicObjectCollection query = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount.id id,entryentity.costaccount.name name",
				new QFilter[] { orgQF, enableQF, appNumQF });
		query.forEach(s -> matList.add(s.getLong("id")));
		return matList;
	}

	/**
	 * 根据成本中心查询对应是使用本中心颗启用成本账簿实际成本账簿
	 * 
	 * @param orgId
	 * @return
	 */
	public static List<Long> getOrgStdCostAccount(Long orgId, String appNum) {
		List<Long> matList = new ArrayList<Long>(10);
		QFilter orgQF = new QFilter("org", "=", orgId);
		QFilter enableQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		// The only difference from getOrgUseStdCostAccount: the entry must also have isinit set.
		QFilter isinitQF = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		QFilter appNumQF = new QFilter("appnum", "=", appNum);
		DynamicObjectCollection query = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount.id id,entryentity.costaccount.name name",
				new QFilter[] { orgQF, enableQF,isinitQF, appNumQF });
		query.forEach(s -> matList.add(s.getLong("id")));
		return matList;
	}

	/**
	 * 成本中心是否使用开启了多工厂独立参数的成本账簿
	 * 
	 * @param orgid
	 * @return
	 */
	public static boolean isOrgEnableMulFactory(Long orgid, String appNum) {
		List<Long> costAccounts = getOrgUseStdCostAccount(orgid, appNum);
		Boolean isEnableMulFactory = false;
		// Stops at the first book for which isEnableMulFactory is true; an organization with no
		// books returns false without any parameter lookup.
		for (Long costAccount : costAccounts) {

			if (isEnableMulFactory(costAccount)) {
				isEnableMulFactory = true;
				break;
			}
		}
		return isEnableMulFactory;
	}

	/**
	 * 根据当前核算组织，获取已启用成本账簿的主账簿，如果没有则返回0
	 * 
	 * @param accountOrgIds
	 * @param appNum
	 * @return
	 */
	public static Long getMainCostAccount(Long accountOrgIds, String appNum) {
		// "in" with one Long matches just that organization.
		QFilter orgFilter = new QFilter("org", "in", accountOrgIds);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
		QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
		QFilter ismainaccount = new QFilter("entryentity.costaccount.ismainaccount", "=", Boolean.TRUE);
		QFilter appNumQF = new QFilter("appnum", "=", appNum);
		QFilter[] filters = new QFilter[] { orgFilter, isEnabledFilter, isInitFilter, enable, ismainaccount,appNumQF };
		// queryOne yields a single row even if more than one main book passes the filters.
		DynamicObject result = QueryServiceHelper.queryOne("sca_startstdcost",
				"entryentity.costaccount.id id", filters);
		if (result != null)
			return result.getLong("id");

		// 0L means none found; getCostAccountByAccoutOrg tests it with CadEmptyUtils.isEmpty.
		return 0L;
	}

	/**
	 * 获取成本中心使用实际成本核算方式已启用成本账簿，优先取主账簿
	 * 
	 * @param accountOrgIds
	 * @param appNum
	 * @return
	 */
	public static Long getCostAccountByOrg(Long accountOrgIds, String appNum) {

		QFilter orgFilter = new QFilter("org", "in", accountOrgIds);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
		QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
		QFilter appNumQF = new QFilter("appnum", "=", appNum);
		QFilter[] filters = new QFilter[] { orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF };
		// The sort puts main books first, then the lowest number, so with a non-main book numbered
		// 01 and a main book numbered 02 the main book is returned.
		DynamicObjectCollection results = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount", filters,
				"entryentity.costaccount.ismainaccount desc,entryentity.costaccount.number asc");
		if (CadEmptyUtils.isEmpty(results))
			return 0L;
		return results.get(0).getLong("id");

	}

	/**
	 * 传入账簿组织，如果只启用了一个账簿，取启用的账簿，如果启用多个账簿，取启用主账簿
	 * 
	 * @param accountOrgId
	 * @param appnum
	 * @return
	 */
	public static Long getCostAccountByAccoutOrg(Long accountOrgId, String appnum) {
		// The candidate list comes from the query without isinit, whereas getMainCostAccount
		// requires isinit and an enabled book.
		List<Long> useActualCostAccountIds = CostAccountHelper.getOrgUseStdCostAccount(accountOrgId, appnum);
		if (useActualCostAccountIds.size() == 0) {
			return 0L;
		}
		// A single enabled book is returned even when it is not the main book.
		if (useActualCostAccountIds.size() == 1) {
			return useActualCostAccountIds.get(0);
		}

		Long mainCostAccountId = getMainCostAccount(accountOrgId, appnum);
		if (CadEmptyUtils.isEmpty(mainCostAccountId))
			return 0L;

		// Returns the main book only if it is also in the candidate list: candidates 5 and 7 with
		// main 7 give 7, while main 9 gives 0.
		for (Long costAccount : useActualCostAccountIds) {
			if (costAccount.equals(mainCostAccountId)) {
				return costAccount;
			}
		}

		return 0L;
	}

	/**
	 * 根据组织获取开启了实际成本核算的默认账簿
	 * 
	 * @param accountOrgId
	 * @param appnum
	 * @return
	 */
	public static Long getDefaultAccountByAcctOrg(Long accountOrgId, String appnum) {
		QFilter accountorgQF = new QFilter("org", "=", accountOrgId);
		QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		enablestdtQF.and("appnum", "=", appnum);
		QFilter isinitaccountQF = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		// The sort puts main books first and then the highest id; unlike getCostAccountByOrg, this
		// query has no condition on the book's own enable flag.
		DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
				new QFilter[] { accountorgQF, enablestdtQF, isinitaccountQF },
				"entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");
		if (CadEmptyUtils.isEmpty(result))
			return 0L;

		return result.get(0).getLong("costaccount");
	}

	/**
	 * 获取总账账簿信息
	 * 
	 * @param orgId
	 * @param costaccountId
	 * @return
	 */
	public static DynamicObject getGlAccountBook(Long orgId, Long costaccountId) {
		String fields = "id, accounttable, basecurrency,exratetable,bookstype";
		QFilter orgQF = new QFilter("org", "=", orgId);
		// Matches a general ledger book whose related book entry holds this cost account id.
		QFilter costaccountQF = new QFilter("b_entry.b_relatebook.fbasedataid", "=", costaccountId);
		QFilter accoTypeFilter = new QFilter("bookstype.accounttype", "=", "1");
		QFilter[] qf = new QFilter[] { orgQF, costaccountQF, accoTypeFilter };
		DynamicObject accountBook = QueryServiceHelper.queryOne("gl_accountbook", fields, qf);
		return accountBook;
	}

	/**
	 * 根据组织查询对应是应付初始化单
	 * 
	 * @param orgId
	 * @return
	 */
	public static DynamicObject getApInit(long orgId) {
		// Returns null when the organization has no finished ap_init record; the currency id is
		// read under the alias currency.
		QFilter qFilter = new QFilter("isfinishinit", "=", Boolean.TRUE).and("org", "=", Long.valueOf(orgId));
		return QueryServiceHelper.queryOne("ap_init", "standardcurrency.id as currency", new QFilter[] { qFilter });
	}

	/**
	 * 获取成本账簿中的最大启用开始日期
	 * 
	 * @param orgId
	 * @return
	 */
	public static Date getCostAccountBeginDate(long orgId, String appNum) {
		// The books come from StartCostHelper.getCostAccounts for this organization and app, and
		// each book's current period is looked up in turn.
		DynamicObjectCollection costAccounts = StartCostHelper
				.getCostAccounts(Long.valueOf(orgId), Boolean.valueOf(true), "entryentity.costaccount costaccount", appNum);
		Date accountBeginDate = null;
		if (costAccounts != null) {
			Date tempDate = null;
			for (DynamicObject costAccount : costAccounts) {
				long costAccountId = costAccount.getLong("costaccount");
				DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
				if (currentPeriod != null) {
					Date beginDate = currentPeriod.getDate("begindate");
					if (beginDate != null) {
						// Keeps the latest begindate seen: if two books' current periods begin on
						// d1 and d2 with d1 before d2, the result is d2. Books with no current
						// period or no begindate are skipped, and null is returned when none has
						// one.
						if (tempDate == null) {
							tempDate = beginDate;
						} else {
							if (beginDate.after(tempDate)) {
								tempDate = beginDate;
							}
						}
					}
				}
			}
			accountBeginDate = tempDate;
		}
		return accountBeginDate;
	}

	/**
	 * Returns a list holding at most one map with the keys start and end; appNum is not used.
	 */
	public static List<Map<String, Date>> getImportScopeDate(Long costAccountId, String appNum) {
		List<Map<String, Date>> resultMap = new ArrayList<>(1);
		// An empty account id returns the empty list without any period lookup.
		if (CadEmptyUtils.isEmpty(costAccountId)) {
			return resultMap;
		}
		DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		if (currentPeriod != null) {
			// Elements 0 and 1 of the returned array are used as the current period's start and
			// end.
			Date[] timeDate = PeriodHelper.getPeriodStartAndEndTime(Long.valueOf(currentPeriod.getLong("id")));
			// 需同时有起始日期和截止日期
			if (!CadEmptyUtils.isEmpty(timeDate) && timeDate.length > 1) {
				Map<String, Date> dateMap = new HashMap<>(2);
				dateMap.put("start", timeDate[0]);
				dateMap.put("end", timeDate[1]);
				resultMap.add(dateMap);
			}
		}
		return resultMap;
	}

	/**
	 * Returns null when the book has no current period or the period has no full date pair, so
	 * callers must check for null before combining the filter.
	 */
	public static QFilter getImportScopeDateQf(Long costAccountId, String field, String appNum) {
		QFilter timeQf = null;
		DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		if (currentPeriod != null) {
			Date[] timeDate = PeriodHelper.getPeriodStartAndEndTime(Long.valueOf(currentPeriod.getLong("id")));
			// 需同时有起始日期和截止日期
			if (!CadEmptyUtils.isEmpty(timeDate) && timeDate.length > 1) {
				// The range excludes its start and includes its end, so a value equal to the
				// period start is left out.
				timeQf = new QFilter(field, ">", timeDate[0]);
				timeQf.and(field, "<=", timeDate[1]);
			}
		}
		return timeQf;
	}
	
	/**
	 * 查询启用时成本账簿的信息
	 * @param costAccountId
	 * @param appNum
	 * @return
	 */
	public static DynamicObject getCostAccountInfo(Long costAccountId,String appNum) {
		// Matches cal_sysctrlentity entries for this book that have a nonzero startperiod and an
		// enabled book; appNum is not part of the filter.
		QFilter costAccountQf = new QFilter("entry.costaccount","=",costAccountId);
		QFilter costAccountEnableFilter = new QFilter("entry.costaccount.enable", "=", Boolean.TRUE);
		QFilter enableFilter = new QFilter("entry.startperiod","!=",0L);
		QFilter[] filters = new QFilter[] { costAccountQf, costAccountEnableFilter,enableFilter };
		String selectedFields = "entry.costaccount.id as id,entry.costaccount.number canumber, entry.costaccount.calpolicy.currency as currency,entry.currentperiod as currentperiod";
		return QueryServiceHelper.queryOne("cal_sysctrlentity", selectedFields, filters);
	}

}
